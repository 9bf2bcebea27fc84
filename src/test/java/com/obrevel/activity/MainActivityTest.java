/*
 * Drives MainActivity under Robolectric through tab switches, launch and new intents, back
 * presses, touches, the script list, loaded configs and the update dialog. Each test checks views,
 * toasts, files or exit status. Configs come from the base class's server, whose answers are keyed
 * by path, so a test sets an answer before it builds the activity that fetches it. An app exit
 * shows up as ExitTrap.ExitException, which ends any wait, and ExitTrap.status holds the exit
 * code.
 */
package com.obrevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.obrevel.AppTestBase;
import com.obrevel.ExitTrap;
import com.obrevel.paipan.R;
import com.obrevel.runtime.APPRuntime;
import com.obrevel.util.AppInfo;
import com.obrevel.util.BaziScriptConfig;
import com.obrevel.util.LockChecker;
import com.obrevel.widget.ListViewEx;
import com.obrevel.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * setup() runs the activity through create, start and resume with the given launch intent, so
     * its fragment is chosen before get() returns it.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void tabsFollowClicksExtrasLinksAndNewIntents() {
        MainActivity main = startMain();
        main.findViewById(R.id.base_layout_tabbar_2).performClick();
        assertTrue(main.currentFragment instanceof StorageFragment);
        assertEquals(0xFFFF6767, ((TextView) main.findViewById(R.id.tabbar_text_2)).getCurrentTextColor());
        main.findViewById(R.id.base_layout_tabbar_3).performClick();
        // The looper is idled so posted work has run before the About tab's version text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("版本: 1.0", ((TextView) main.findViewById(R.id.about_version)).getText().toString());

        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("paipan://main?tid=x")));
        assertTrue(main.currentFragment instanceof PaipanFragment);
        // This message intent passes tid as a view id (R.id.base_layout_tabbar_3), not as a tab
        // number, and it still selects the About tab.
        Intent message = new Intent("com.obrevel.intent.message").putExtra("type", "reply").putExtra("tid", R.id.base_layout_tabbar_3);
        main.onNewIntent(message);
        assertTrue(main.currentFragment instanceof AboutFragment);

        // Launch extras and links also take tab numbers counted from 1: 2 opens storage and the
        // link tid=3 opens About. The out-of-range 7 falls back to the Paipan tab.
        assertTrue(start(new Intent().putExtra("tid", 2)).currentFragment instanceof StorageFragment);
        assertTrue(start(new Intent(Intent.ACTION_VIEW, Uri.parse("paipan://main?tid=3"))).currentFragment instanceof AboutFragment);
        assertTrue(start(new Intent().putExtra("tid", 7)).currentFragment instanceof PaipanFragment);
    }

    @Test
    public void backTwiceWithinWindowLeaves() {
        MainActivity main = startMain();
        // The first press only toasts and keeps the activity, and a second press straight after
        // finishes it.
        main.onBackPressed();
        assertEquals("再按一次退出!", latestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tapOutsideFocusedFieldHidesKeyboard() {
        MainActivity main = startMain();
        View edit = main.findViewById(R.id.paipan_script_search_edit);
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        int[] at = new int[2];
        // Window coordinates let the taps aimed at the field's centre go through the activity's
        // dispatchTouchEvent, as real input would.
        edit.getLocationInWindow(at);

        // a tap on the field focuses it and shows the keyboard; another keeps it
        main.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, at[0] + edit.getWidth() / 2f, at[1] + edit.getHeight() / 2f));
        main.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, at[0] + edit.getWidth() / 2f, at[1] + edit.getHeight() / 2f));
        assertTrue(edit.isFocused());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // A second DOWN on the field that already has focus must not hide the keyboard.
        main.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, at[0] + edit.getWidth() / 2f, at[1] + edit.getHeight() / 2f));
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // A DOWN 50 px below the field's bottom edge falls outside it, so the keyboard is hidden.
        main.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + edit.getHeight() + 50));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void scriptListLoadsRefreshesSearchesAndKeepsTheChoice() {
        MainActivity main = startMain();
        ListViewEx list = main.findViewById(R.id.paipan_script_listview);
        // rows counts only the wrapped adapter's items, so the list's header views do not count,
        // and the first load gives two scripts.
        assertEquals(2, rows(list));

        ((TextView) main.findViewById(R.id.paipan_script_search_edit)).setText("五行");
        // The search text filters the rows: "五行" leaves one script, and clearing the text brings
        // both back.
        assertEquals(1, rows(list));
        ((TextView) main.findViewById(R.id.paipan_script_search_edit)).setText("");
        assertEquals(2, rows(list));

        // a tap on the row head chooses the script and keeps the choice in bazi.chosen
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.item_script_preview_head).performClick();
        assertEquals(0, BaziScriptConfig.getInstance().indexOfUdid("wuxing"));
        assertTrue(new File(AppInfo.getBaziDir(), "bazi.chosen").isFile());

        // a downward drag of a list scrolled down from its top scrolls it back and pulls nothing
        list.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // A first visible position above 0 is the precondition for the drag below to scroll rather
        // than pull.
        assertTrue(list.getFirstVisiblePosition() > 0);
        list.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 10));
        list.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 60));
        // The state stays 0, the same value that is checked once the refresh has finished.
        assertEquals(0, list.get_state());
        list.onTouchEvent(touch(MotionEvent.ACTION_UP, 50, 60));
        // Back at the top, so the next drag starts at position 0 and counts as a pull.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        // pull to refresh loads the config again
        server.answers.put("/configs/bazi.cfg.pak", "{\"enable\":\"1\",\"url\":\"" + server.base() + "/scripts\",\"scripts\":["
                + "{\"enable\":\"1\",\"udid\":\"wuxing\",\"size\":\"1\",\"crc32\":\"1\",\"owner\":\"o\",\"title\":\"五行统计\",\"brief\":\"b\",\"tags\":[\"t\"]}]}");
        // With config cleared, idleUntil can tell when the refreshed config has been stored again.
        BaziScriptConfig.getInstance().config = null;
        long t = SystemClock.uptimeMillis();
        // Every event shares one time t. The moves go from y=60 to 1210 in 24 steps of 50 px, a
        // 1200 px drag from the DOWN at y=10.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 60; y <= 1210; y += 50) {
            list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1210, 0));
        idleUntil(() -> BaziScriptConfig.getInstance().config != null);
        // The new config lists one script, so one row is left, and the list state is back to 0.
        assertEquals(1, rows(list));
        assertEquals(0, list.get_state());

        // a restart reads the choice back
        BaziScriptConfig.getInstance().selectedUdids = null;
        // selectedUdids was cleared, so index 0 after this start can only come from the choice
        // this start reads back.
        startMain();
        assertEquals(0, BaziScriptConfig.getInstance().indexOfUdid("wuxing"));
    }

    @Test
    public void failedLoadToasts() {
        // An empty body for the config path makes the load fail. The failure shows only as a
        // toast, so the test waits for any toast before it checks the text.
        server.answers.put("/configs/bazi.cfg.pak", "");
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> latestToast() != null);
        assertEquals("加载数据失败,0,500", latestToast());
    }

    @Test
    public void lockNamingThisDeviceClosesTheApp() {
        // idleUntil(() -> false) never succeeds, so only the app's exit on finding this device's
        // udid ends the wait, by throwing ExitException inside assertThrows.
        server.answers.put("/configs/locked.cfg.pak", "{\"udids\":[\"" + APPRuntime.get_udid() + "\"]}");
        assertThrows(ExitTrap.ExitException.class, () -> {
            Robolectric.buildActivity(MainActivity.class).setup();
            idleUntil(() -> false);
        });
        assertEquals(Integer.valueOf(0), ExitTrap.status);

        // isLocked also matches the push token under "regids". It gives false for lists naming
        // only other ids, and for text that is not JSON, instead of throwing.
        assertTrue(LockChecker.isLocked("{\"regids\":[\"" + AppInfo.getPushToken() + "\"]}"));
        assertFalse(LockChecker.isLocked("{\"regids\":[\"other\"],\"udids\":[\"other\"]}"));
        assertFalse(LockChecker.isLocked("not json"));
    }

    @Test
    public void updateDownloadsChecksAndInstalls() {
        String apk = "new version of the app";
        server.answers.put("/update/app.apk", apk);
        // The CRC32 of the served APK text goes into the config, so the check after download
        // passes.
        server.answers.put("/configs/update.cfg.pak", update(crc(apk), "[\"1\"]"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PopupWindow dialog = dialog(main, "update_helper");
        // When allow_ignore lists "1" the cancel button reads 取消. With an empty list (tested
        // further down) it reads 退出 and exits.
        assertEquals("取消", ((TextView) dialog.contentView.findViewById(R.id.layout_update_cancel)).getText().toString());

        dialog.contentView.findViewById(R.id.layout_update_confirm).performClick();
        // Confirming starts the download, check and install, which end in an app exit, so a wait
        // that never succeeds can only end in ExitException.
        assertThrows(ExitTrap.ExitException.class, () -> idleUntil(() -> false));
        // The progress bar's maximum equals the downloaded length, 22 bytes, which matches the
        // "size" that update() writes.
        assertEquals(apk.length(), ((android.widget.ProgressBar) dialog.contentView.findViewById(R.id.layout_update_progress)).getMax());
        // Installing is an activity start with the APK MIME type and a file path that exists after
        // download.
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).isFile());
    }

    @Test
    public void updateWithWrongCrcDeletesTheFile() {
        server.answers.put("/update/app.apk", "broken download");
        // The CRC 12345 does not match this body, so the test expects a toast, no 2.apk left in
        // the update folder, and no exit.
        server.answers.put("/configs/update.cfg.pak", update(12345, "[\"1\"]"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog(main, "update_helper").contentView.findViewById(R.id.layout_update_confirm).performClick();
        idleUntil(() -> "安装包已损坏,请稍后重试!".equals(latestToast()));
        assertFalse(new File(AppInfo.getUpdateDir(), "2.apk").exists());
        assertNull(ExitTrap.status);
    }

    @Test
    public void updateCancelClosesAndForcedUpdateExits() {
        // No /update/app.apk answer is needed here, because the dialog opens from the config alone
        // and nothing is downloaded.
        server.answers.put("/configs/update.cfg.pak", update(1, "[\"1\"]"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PopupWindow dialog = dialog(main, "update_helper");
        // With allow_ignore ["1"], cancel only dismisses the dialog and the app does not exit.
        dialog.contentView.findViewById(R.id.layout_update_cancel).performClick();
        assertTrue(dialog.dismissed.get());
        assertNull(ExitTrap.status);

        // An empty allow_ignore makes the update forced: cancel reads 退出 and exits the app.
        server.answers.put("/configs/update.cfg.pak", update(1, "[]"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView cancel = dialog(main, "update_helper").contentView.findViewById(R.id.layout_update_cancel);
        assertEquals("退出", cancel.getText().toString());
        assertThrows(ExitTrap.ExitException.class, cancel::performClick);
    }

    /**
     * Builds an update config whose url points at the server's /update/app.apk, with size "22"
     * (the length of the download test's APK text) and version "2". allowIgnore is spliced in as
     * raw JSON array text.
     */
    private String update(long crc, String allowIgnore) {
        return "{\"enable\":\"1\",\"url\":\"" + server.base() + "/update/app.apk\",\"size\":\"22\",\"crc32\":\"" + crc
                + "\",\"version\":\"2\",\"title\":\"新版本\",\"content\":\"说明\",\"allow_ignore\":" + allowIgnore + "}";
    }

    private static long crc(String text) {
        // getBytes uses the default charset, but the texts hashed here are ASCII, so the value
        // does not depend on it.
        CRC32 crc = new CRC32();
        crc.update(text.getBytes());
        return crc.getValue();
    }

    /**
     * Unwraps the HeaderViewListAdapter so header rows are left out. The cast assumes the list's
     * adapter is wrapped.
     */
    private static int rows(ListViewEx list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * Down time and event time are both the current uptime, with meta state 0, as a fresh single
     * touch.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }
}
