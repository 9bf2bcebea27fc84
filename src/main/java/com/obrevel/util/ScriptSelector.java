/*
 * Keeps the list of script udids a user has chosen, saved as a serialized ArrayList through
 * FileUtils, and reconciles it with a ScriptConfigModel listing the available scripts. load must
 * run first to set the storage path and the list. sync then merges scripts the config marks
 * chosen, drops udids the config no longer lists, and saves. Lookup, keyword search and URL
 * building work on the config set by sync. checkUpdates and downloadScripts instead read chosen
 * udids, scripts and URLs from the object returned by BaziScriptConfig.getInstance(), compare
 * local .spt files by CRC32, and re-download outdated ones through APPHttp behind a loading
 * indicator.
 */
package com.obrevel.util;

import android.app.Activity;
import android.view.View;

import com.obrevel.model.ScriptConfigModel;
import com.obrevel.model.ScriptModel;
import com.obrevel.runtime.APPHttp;
import com.obrevel.runtime.APPRuntime;
import com.obrevel.widget.PopupWindow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptSelector {
    /**
     * Remembers directory and name for later saves and reads the list from directory/name. If the
     * file is missing or cannot be read, the file is deleted and the list starts empty, so
     * selectedUdids is non-null afterwards. Returns false without changing state if either
     * argument is empty.
     */
    public boolean load(final String directory, final String name) {
        boolean ret = false;
        do {
            if(StringUtils.isEmpty(directory) || StringUtils.isEmpty(name)) {
                break;
            }
            this.directory = directory;
            this.name = name;

            String path = directory + "/" + name;
            selectedUdids = (ArrayList<String>)FileUtils.readObject(path);
            if(null == selectedUdids) {
                FileUtils.deleteFile(path);
                selectedUdids = new ArrayList<String>();
            }
            ret = true;
        }while (false);
        return ret;
    }
    /**
     * Needs load to have set selectedUdids, directory and name. It first adds every script the
     * config marks chosen without saving each one, then removes udids absent from the config, and
     * writes the whole list once at the end.
     */
    public void sync(ScriptConfigModel config) {
        // config is stored before the null check, so passing null clears the current config and
        // leaves the saved list unchanged.
        this.config = config;
        if(null == this.config) {
            return;
        }
        this.config.build();

        for(int i=0; i<this.config.get_script_total(); i++) {
            ScriptModel script = this.config.get(i);
            if(script.get_chosen()) {
                setSelected(script.udid, true, false);
            }
        }

        if(!selectedUdids.isEmpty()) {
            for(int index=0; index<selectedUdids.size(); index++) {
                boolean bFound = false;
                String curUdid = selectedUdids.get(index);
                for(int i=0; i<config.get_script_total(); i++) {
                    ScriptModel script = config.get(i);
                    if(curUdid.equals(script.udid)) {
                        bFound = true;
                        break;
                    }
                }
                if(false == bFound) {
                    // index-- makes up for the shift after removal: removing slot 2 of 5 moves the
                    // old slot 3 into slot 2, which is then checked next instead of skipped.
                    selectedUdids.remove(index);
                    index--;
                }
            }
        }
        FileUtils.writeObject(directory + "/" + name, selectedUdids, false);
    }

    /**
     * Builds config.url + "/" + udid + ".spt", so a udid of abc gives <config.url>/abc.spt.
     * Returns null when the config, its url or the script is missing.
     */
    public String getScriptUrl(ScriptModel script) {
        String url = null;
        do {
            if(null == config) {
                break;
            }
            if(StringUtils.isEmpty(config.url)) {
                break;
            }
            if(null == script) {
                break;
            }

            url = config.url + "/";
            url += script.udid;
            url += ".spt";
        }while (false);
        return url;
    }
    public List<ScriptModel> getScripts() {
        // Returns the config's own list object, so changes by the caller reach the config.
        return null == config ? null : config.scripts;
    }

    /**
     * Returns the position of udid in selectedUdids, or a negative code: -1 for an empty udid, -2
     * if no list is loaded, -3 for an empty list and -4 if not found. setSelected only tests for a
     * negative value.
     */
    public int indexOfUdid(final String udid) {
        int index = -1;
        do {
            if(StringUtils.isEmpty(udid)) {
                index = -1;
                break;
            }
            if(null == selectedUdids) {
                index = -2;
                break;
            }
            if(selectedUdids.isEmpty()) {
                index = -3;
                break;
            }

            for(int i=0; i<selectedUdids.size(); i++) {
                String curUdid = selectedUdids.get(i);
                if(udid.equals(curUdid)) {
                    index = i;
                    break;
                }
            }
            if(index < 0) {
                index = -4;
                break;
            }
        }while (false);
        return index;
    }
    /**
     * Adding an existing udid and removing an absent one both succeed without changing the list;
     * the removal case returns before any save. bImmediately saves to directory/name at once,
     * while sync passes false and saves once after its loop.
     */
    public boolean setSelected(final String udid, final boolean bSelected, boolean bImmediately) {
        boolean ret = false;
        do {
            if(StringUtils.isEmpty(udid)) {
                break;
            }
            int index = indexOfUdid(udid);
            if(bSelected) {
                if(index < 0) {
                    selectedUdids.add(udid);
                }
            }
            else {
                if(index < 0) {
                    ret = true;
                    break;
                }
                selectedUdids.remove(index);
            }
            if(bImmediately) {
                FileUtils.writeObject(directory + "/" + name, selectedUdids, false);
            }
            ret = true;
        }while (false);
        return ret;
    }
    /**
     * Linear scan for the first exact udid match; null when udid is empty, no config is set or
     * nothing matches.
     */
    public ScriptModel findScript(String udid) {
        ScriptModel script = null;
        do {
            if(StringUtils.isEmpty(udid)) {
                break;
            }
            if(null == config) {
                break;
            }
            for(int i=0; i<config.get_script_total(); i++) {
                ScriptModel cur = config.get(i);
                if(udid.equals(cur.udid)) {
                    script = cur;
                    break;
                }
            }
        }while (false);
        return script;
    }

    // A script matches when every character of the keyword occurs in its owner, title or brief.
    public List<ScriptModel> search(final String keyword) {
        do {
            if(StringUtils.isEmpty(keyword)) {
                break;
            }

            if(null == config) {
                break;
            }
            // An empty keyword, a missing config or an invalid config gives null, while a valid
            // search with no hits gives an empty list.
            if(config.invalid()) {
                break;
            }

            String str = null;
            List<ScriptModel> scripts = new ArrayList<ScriptModel>();
            for(int i=0; i<this.config.get_script_total(); i++) {
                ScriptModel script = this.config.get(i);
                str = null;
                do {
                    str = script.owner;
                    if(StringUtils.isEmpty(str)) {
                        str = null;
                        break;
                    }
                    // A field shorter than the keyword is rejected before the character test, so
                    // keyword "aab" needs a field of at least three characters even though only a
                    // and b must occur.
                    if(str.length() < keyword.length()) {
                        str = null;
                        break;
                    }
                    for(int c=0; c<keyword.length(); c++) {
                        if(!str.contains("" + keyword.charAt(c))) {
                            str = null;
                            break;
                        }
                    }
                }while (false);
                // str stays non-null only when every keyword character was found, and continue
                // keeps a script from being added twice when several of its fields match.
                if(null != str) {
                    scripts.add(script);
                    continue;
                }
                do {
                    str = script.title;
                    if(StringUtils.isEmpty(str)) {
                        str = null;
                        break;
                    }
                    if(str.length() < keyword.length()) {
                        str = null;
                        break;
                    }
                    for(int c=0; c<keyword.length(); c++) {
                        if(!str.contains("" + keyword.charAt(c))) {
                            str = null;
                            break;
                        }
                    }
                }while (false);
                if(null != str) {
                    scripts.add(script);
                    continue;
                }
                do {
                    str = script.brief;
                    if(StringUtils.isEmpty(str)) {
                        str = null;
                        break;
                    }
                    if(str.length() < keyword.length()) {
                        str = null;
                        break;
                    }
                    for(int c=0; c<keyword.length(); c++) {
                        if(!str.contains("" + keyword.charAt(c))) {
                            str = null;
                            break;
                        }
                    }
                }while (false);
                if(null != str) {
                    scripts.add(script);
                    continue;
                }
            }
            return scripts;
        }while (false);
        return null;
    }
    /**
     * A chosen script counts as outdated when its local .spt file is missing, its CRC32 is 0, or
     * its CRC32 differs from the config's crc32 string parsed as a long, with 0 when unparsable.
     * Udids with no matching script or a refused path are skipped. Returns true only when the
     * dialog is shown.
     */
    public boolean checkUpdates(final Activity activity) {
        boolean ret = false;
        do {
            final List<ScriptModel> outdated = new ArrayList<ScriptModel>();
            List<String> chosen = BaziScriptConfig.getInstance().selectedUdids;
            if(null == chosen) {
                break;
            }
            if(chosen.isEmpty()) {
                break;
            }
            for(int i=0; i<chosen.size(); i++) {
                String udid = chosen.get(i);
                ScriptModel script = BaziScriptConfig.getInstance().findScript(udid);
                if(null == script) {
                    continue;
                }
                String path = getScriptPath(udid);
                if(null == path) {
                    continue;
                }
                if(!FileUtils.isFile(path)) {
                    outdated.add(script);
                    continue;
                }
                long crc32_local = APPRuntime.get_file_crc32(path);
                long crc32_remote = StringUtils.parseLong(script.crc32, 0L);
                // A local CRC32 of 0 forces a download even when the remote value is also 0.
                if(0 != crc32_local) {
                    if(crc32_local != crc32_remote) {
                        outdated.add(script);
                        continue;
                    }
                }
                else {
                    outdated.add(script);
                    continue;
                }
            }
            if(outdated.isEmpty()) {
                break;
            }

            // The positive button dismisses the dialog and downloads the outdated list; the
            // negative button only dismisses it, and the message tells the user to remove items
            // from the list to stop these prompts.
            final PopupWindow popup = new PopupWindow();
            popup.buildContent(
                    activity,
                    "提示",
                    "您选择的命理分析项目已有新版本\n如您不想进行更新,请在命理分析项目列表中将其去除.",
                    "更新",
                    "不更新");
            popup.setListener(new PopupWindow.ButtonListener() {
                    @Override
                    public void onPositiveClick(PopupWindow dlg,
                            View view) {
                        popup.dismissSafely();
                        downloadScripts(activity, outdated);
                    }

                    @Override
                    public void onNegativeClick(PopupWindow dlg,
                            View view) {
                        popup.dismissSafely();
                    }
            });
            popup.show(activity.getFragmentManager(), "fragment_script_list");

            ret = true;
        }while (false);
        return ret;
    }
    /**
     * Starts one download per script and counts them in pendingCount. Scripts with no URL or a
     * refused path, and downloads whose start call returns nonzero, are subtracted at once. Each
     * callback subtracts one and hides the loading indicator at zero, and the check after the loop
     * hides it when nothing is left pending. A null list returns false; an empty one returns true
     * without showing the indicator.
     */
    public boolean downloadScripts(final Activity activity, final List<ScriptModel> scripts) {
        boolean ret = false;
        do {
            if(null == scripts) {
                break;
            }
            if(scripts.isEmpty()) {
                ret = true;
                break;
            }

            pendingCount = scripts.size();
            UiHelper.showLoading(activity);
            for(int i=0; i<scripts.size(); i++) {
                ScriptModel script = scripts.get(i);
                String url = BaziScriptConfig.getInstance().getScriptUrl(script);
                if(StringUtils.isEmpty(url)) {
                    pendingCount--;
                    continue;
                }
                final String localPath = getScriptPath(script.udid);
                if(null == localPath) {
                    pendingCount--;
                    continue;
                }
                final long expectedCrc32 = StringUtils.parseLong(script.crc32, 0L);
                int status = APPHttp.perform_download(
                        url,
                        localPath,
                        3,
                        10000,
                        10000,
                        10000,
                        new APPHttp.APPHttpResultListener() {
                                @Override
                                public void on_successed(APPHttp.APPHttpContext ctx) {
                                    do {
                                        long crc32 = APPRuntime.get_file_crc32(localPath);
                                        // A downloaded file whose CRC32 differs from the expected
                                        // value is deleted, so a later checkUpdates finds it
                                        // missing and offers it again.
                                        if(crc32 == expectedCrc32) {
                                            break;
                                        }
                                        FileUtils.deleteFile(localPath);
                                    }while (false);
                                    pendingCount--;
                                    if(pendingCount <= 0) {
                                        UiHelper.dismissLoading();
                                    }
                                }

                                @Override
                                public void on_failed(APPHttp.APPHttpContext ctx) {
                                    FileUtils.deleteFile(localPath);
                                    pendingCount--;
                                    if(pendingCount <= 0) {
                                        UiHelper.dismissLoading();
                                    }
                                }
                        },
                        null
                );
                // A nonzero status is handled here: the local file is deleted and its count
                // released, so pendingCount can reach zero without a callback.
                if(status != 0) {
                    FileUtils.deleteFile(localPath);
                    pendingCount--;
                }
            }
            if(pendingCount <= 0) {
                UiHelper.dismissLoading();
            }

            ret = true;
        }while (false);
        return ret;
    }

    /**
     * Builds <AppInfo.getBaziDir()>/udid.spt. Returns null if canonicalization fails or the
     * canonical path lies outside the canonical base, so a udid such as ../x is refused. The
     * separator is appended to the base so that a sibling directory like base2 does not pass the
     * prefix test.
     */
    private static String getScriptPath(final String udid) {
        final String base = AppInfo.getBaziDir();
        final String path = base + "/" + udid + ".spt";
        try {
            String baseDir = new File(base + "/").getCanonicalPath();
            if(!baseDir.endsWith(File.separator)) {
                baseDir += File.separator;
            }
            if(!new File(path).getCanonicalPath().startsWith(baseDir)) {
                return null;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return path;
    }

    /**
     * Downloads still waiting for a result; set by downloadScripts and decremented by its
     * callbacks and failure paths.
     */
    private long pendingCount = 0;

    /**
     * Set by sync and null until then, in which case lookup, URL building and search return null.
     */
    public ScriptConfigModel config;
    public String directory;
    public String name;
    /**
     * Null until load succeeds; sync and setSelected expect load to have run first.
     */
    public ArrayList<String> selectedUdids;
}
