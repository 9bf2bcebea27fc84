/*
 * Fetches an update config, parses it into UPDateModel and shows a popup when the model passes its
 * check. Confirm reuses a downloaded package whose CRC32 matches the model, or downloads it into
 * the update directory and checks it. It then starts the system installer and ends the process.
 * checkingUpdate allows only one check in flight, and every completion path clears it. Cancel
 * closes the popup, or ends the process when the update is forced.
 */
package com.obrevel.util;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrevel.model.UPDateModel;
import com.obrevel.paipan.R;
import com.obrevel.runtime.APPHttp;
import com.obrevel.runtime.APPRuntime;
import com.obrevel.widget.PopupWindow;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateHelper
{
    /**
     * Set by compareAndSet in checkUpdate and cleared in both callbacks and when the request
     * cannot be started.
     */
    public static AtomicBoolean checkingUpdate = new AtomicBoolean(false);
    public static boolean updateAvailable = false;
    public static boolean restartPending = false;

    public static void checkUpdate(final Activity activity)
    {
        if(activity == null) return;

        // A call made while a check is in flight returns at once without sending a request.
        if(checkingUpdate.compareAndSet(false, true))
        {
            int res = APPHttp.perform_config("update.cfg.pak", new APPHttp.APPHttpResultListener()
            {
                @Override
                public void on_successed(APPHttp.APPHttpContext ctx)
                {
                    showUpdateFromJson(activity, ctx.response_buffer);
                    checkingUpdate.set(false);
                }

                @Override
                public void on_failed(APPHttp.APPHttpContext ctx)
                {
                    // An empty buffer produces no model, so a failed fetch shows no dialog.
                    showUpdateFromJson(activity, "");
                    checkingUpdate.set(false);
                }
            });
            // A nonzero result means the request was not started, so it is handled like a failure
            // and the flag is cleared here.
            if(res != 0)
            {
                showUpdateFromJson(activity, "");
                checkingUpdate.set(false);
            }
        }
    }

    public static void showUpdateFromJson(Activity activity, String responseBuffer)
    {
        UPDateModel model = null;
        if(StringUtils.isEmpty(responseBuffer) == false)
            model = JsonUtil.fromJson(responseBuffer, UPDateModel.class);
        showUpdateIfValid(activity, model);
    }

    public static void showUpdateIfValid(Activity activity, UPDateModel model)
    {
        // Nothing is shown for a missing model or one whose invalid() returns true.
        if(model != null && model.invalid() == false)
            showUpdateDialog(activity, model);
    }

    public static void showUpdateDialog(final Activity activity, final UPDateModel model)
    {
        final PopupWindow popup = new PopupWindow();
        View view = activity.getLayoutInflater().inflate(R.layout.layout_update, null);
        popup.setContent(view, true);

        TextView textView = (TextView) view.findViewById(R.id.layout_update_title);
        textView.setText(model.title);

        textView = (TextView) view.findViewById(R.id.layout_update_content);
        textView.setText(model.content);

        float size = StringUtils.parseFloat(model.size, 0);
        if(size > 0.0f)
            size = (int) (size / 1024f / 1024f * 100) / 100f;
        textView = (TextView) view.findViewById(R.id.layout_update_size);
        textView.setText("更新大小: " + size + "(MB)");

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.layout_update_progress);
        final TextView confirmButton = (TextView) view.findViewById(R.id.layout_update_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hidden at once so the same dialog cannot start a second download.
                confirmButton.setVisibility(View.GONE);
                final String apkPath = AppInfo.getUpdateDir() + "/" + model.version + ".apk";
                // The package path is built from the model's version, so a version whose segments
                // resolve outside the update directory is refused before any file is read or
                // written.
                if(!isInsideDir(AppInfo.getUpdateDir(), apkPath))
                {
                    UiHelper.showToast(activity, "下载安装包失败,请稍后重试!");
                    popup.dismissSafely();
                    return;
                }

                //本地版本就是更新版本,但已下载完毕,则直接安装最新版本,不用再次下载
                if(FileUtils.isFile(apkPath) && APPRuntime.get_file_crc32(apkPath) == StringUtils.parseLong(model.crc32, 0L))
                {
                    if(installApk(activity, apkPath) == false)
                    {
                        FileUtils.deleteFile(apkPath);
                        UiHelper.showToast(activity, "安装更新失败,请稍后重试!");
                    }
                    else
                        System.exit(0);
                }
                else
                {
                    APPHttp.APPHttpResultListener resultListener = new APPHttp.APPHttpResultListener()
                    {
                        @Override
                        public void on_successed(APPHttp.APPHttpContext ctx)
                        {
                            popup.dismissSafely();
                            // The checksum is checked after download, and a mismatched file is
                            // deleted so the next attempt downloads again.
                            if(APPRuntime.get_file_crc32(apkPath) != StringUtils.parseLong(model.crc32, 0L))
                            {
                                FileUtils.deleteFile(apkPath);
                                UiHelper.showToast(activity, "安装包已损坏,请稍后重试!");
                            }
                            else if(installApk(activity, apkPath) == false)
                            {
                                FileUtils.deleteFile(apkPath);
                                UiHelper.showToast(activity, "安装更新失败,请稍后重试!");
                            }
                            else
                                System.exit(0);
                        }

                        @Override
                        public void on_failed(APPHttp.APPHttpContext ctx)
                        {
                            UiHelper.showToast(activity, "下载安装包失败,请稍后重试," + ctx.error + "," + ctx.response_code);
                            popup.dismissSafely();
                        }
                    };

                    APPHttp.APPHttpProgressListener progressListener = new APPHttp.APPHttpProgressListener()
                    {
                        @Override
                        public void refresh(int downloadStep, int maxSize)
                        {
                            // Called with the running byte count and total, which drive the bar in
                            // the dialog.
                            progressBar.setProgress(downloadStep);
                            progressBar.setMax(maxSize);
                        }
                    };

                    int res = APPHttp.perform_download(model.url + "?v=" + model.version, apkPath, 3, 30000, 30000, 30000, resultListener, progressListener);
                    // A nonzero result means the download never started, so the dialog closes
                    // without a message.
                    if(res != 0) popup.dismissSafely();
                }
            }
        });

        TextView cancelButton = (TextView) view.findViewById(R.id.layout_update_cancel);
        // For a forced update, cancel becomes exit and ends the whole process.
        if(model.is_force_update())
            cancelButton.setText("退出");
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popup.dismissSafely();
                if(model.is_force_update())
                    System.exit(0);
            }
        });
        FragmentManager fragmentManager = activity.getFragmentManager();
        popup.show(fragmentManager, "update_helper");
    }

    /**
     * Canonical paths resolve "." and ".." segments before comparing. The target must start with
     * the base plus a separator, so /x/update2/a.apk does not count as inside /x/update, and
     * neither does the base itself. A null dir is treated as the empty path, and an IOException
     * gives false.
     */
    private static boolean isInsideDir(String dir, String path)
    {
        try
        {
            String base = new File(dir == null ? "" : dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True once startActivity returns without throwing for a file URI with the package archive
     * type; this means the installer was launched, not that installation finished.
     */
    public static boolean installApk(Context context, String apkPath)
    {
        boolean refVal = false;
        if(context != null && !StringUtils.isEmpty(apkPath))
        {
            File apkFile = new File(apkPath);
            if(apkFile.exists())
            {
                Uri uri = Uri.fromFile(apkFile);
                if(uri != null)
                {
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                    try
                    {
                        context.startActivity(installIntent);
                        refVal = true;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return refVal;
    }
}
