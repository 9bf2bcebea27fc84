/*
 * Tests the storage tab and the multi-chart screen. Charts saved through PaipanCache are listed
 * newest first, searched, opened, checked and deleted, and a checked pair opens
 * MultiDetailActivity, where shared toggles, cell selection and merged screenshots are checked.
 * storageTab seeds three charts and opens the tab, and row builds a fresh row from the adapter so
 * each check reads current data. NATIVE graphics mode draws real bitmaps, so the decoded
 * screenshots have real widths.
 */
package com.obrevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.AppTestBase;
import com.obrevel.model.PaipanModel;
import com.obrevel.paipan.R;
import com.obrevel.util.AppInfo;
import com.obrevel.util.FileUtils;
import com.obrevel.util.PaipanCache;
import com.obrevel.widget.PopupWindow;
import com.obrevel.widget.TextCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageTest extends AppTestBase {

    /**
     * The date parts are fixed at 5/17 10:30:00, so only name, sex, year and the time-difference
     * flag differ between charts. Each save goes through PaipanCache, which the storage list
     * reads.
     */
    private static void save(String name, int sex, int year, boolean timeDiff) {
        PaipanModel.BaseData data = new PaipanModel.BaseData();
        data._name = name;
        data._sex = sex;
        data._year = year;
        data._month = 5;
        data._day = 17;
        data._hour = 10;
        data._minute = 30;
        data._second = 0;
        data._is_use_timediff = timeDiff;
        PaipanCache.getInstance().save(data);
    }

    /** The storage tab with three saved charts, the newest last saved. */
    private static MainActivity storageTab() {
        save("张三", 1, 1990, false);
        save("李四", 0, 1984, true);
        save("张五", 1, 2000, false);
        MainActivity main = startMain();
        main.findViewById(R.id.base_layout_tabbar_2).performClick();
        // The tab switch finishes later on the looper, so the fragment is awaited until resumed
        // before any row is read.
        idleUntil(() -> main.storageFragment.isResumed());
        return main;
    }

    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.storage_listview);
        // A null convertView makes the adapter build a new row each time, so the row shows the
        // adapter's current list.
        return list.getAdapter().getView(position, null, list);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.item_storage_title)).getText().toString();
    }

    @Test
    public void savedChartsListNewestFirstSearchOpenAndDelete() {
        MainActivity main = storageTab();
        // The newest save comes first: 张五 is row 0, 李四 row 1 and 张三 row 2.
        assertEquals("张五", title(row(main, 0)));
        View lisi = row(main, 1);
        // Sex 0 shows as 女, the date is not zero-padded ("5/17", seconds "0"), and the
        // time-difference flag adds the note line.
        assertEquals("女: 1984/5/17 10:30:0", ((TextView) lisi.findViewById(R.id.item_storage_body)).getText().toString());
        assertEquals("(计算真太阳时时差)", ((TextView) lisi.findViewById(R.id.item_storage_timediff)).getText().toString());

        ((TextView) main.findViewById(R.id.storage_search_edit)).setText("张");
        // "张" matches 张五 and 张三.
        assertEquals(2, main.storageFragment.dataList.size());
        ((TextView) main.findViewById(R.id.storage_search_edit)).setText("三张");
        // "三张" is not a substring of 张三, yet 张三 is listed first, so the search does not need the
        // characters in that order.
        assertEquals("张三", title(row(main, 0)));
        ((TextView) main.findViewById(R.id.storage_search_edit)).setText("");

        // Row 2 is the oldest chart, 张三. Clicking it opens the detail screen, titled "男: 张三" for
        // sex 1.
        row(main, 2).performClick();
        PaipanDetailActivity detail = started(main, PaipanDetailActivity.class);
        assertEquals("男: 张三", detail.baseInfoView.titleView.getText().toString());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());

        // One checked row shows the header but not the multi button, and a second checked row
        // shows the button.
        row(main, 0).findViewById(R.id.item_storage_checkbox).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.storage_header).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.storage_multi_button).getVisibility());
        row(main, 1).findViewById(R.id.item_storage_checkbox).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.storage_multi_button).getVisibility());

        // Delete asks first: 取消 keeps all three, and 删除 removes the two checked rows, 张五 and 李四.
        // Only 张三 is left, in the list and in paipan.data.
        main.findViewById(R.id.storage_delete_button).performClick();
        clickText(dialog(main, "fragment_storage_save").contentView, "取消");
        assertEquals(3, main.storageFragment.dataList.size());
        main.findViewById(R.id.storage_delete_button).performClick();
        clickText(dialog(main, "fragment_storage_save").contentView, "删除");
        assertEquals(1, main.storageFragment.dataList.size());
        List<?> stored = (List<?>) FileUtils.readObject(AppInfo.getDataDir() + "/paipan.data");
        assertEquals(1, stored.size());
        assertEquals("张三", ((PaipanModel.BaseData) stored.get(0))._name);
    }

    @Test
    public void chosenChartsOpenTogetherWithSharedTogglesAndMergedScreenshots() throws IOException {
        MainActivity main = storageTab();
        // Checks rows 0 and 2, 张五 and 张三, which become the two items of the multi screen.
        row(main, 0).findViewById(R.id.item_storage_checkbox).performClick();
        row(main, 2).findViewById(R.id.item_storage_checkbox).performClick();
        main.findViewById(R.id.storage_multi_button).performClick();
        MultiDetailActivity multi = started(main, MultiDetailActivity.class);
        assertEquals(2, multi.items.size());
        MultiDetailActivity.PaipanItem first = multi.items.get(0), second = multi.items.get(1);
        assertEquals(3, first.container.getChildCount());

        // Each toggle acts on every item: one click of each hides the second item's top panel and
        // yun pan view, and a second click shows them again.
        multi.topCheckbox.performClick();
        multi.yunpanCheckbox.performClick();
        assertEquals(View.GONE, second.basePanel.root.getVisibility());
        assertEquals(View.GONE, second.yunPanView.getVisibility());
        multi.topCheckbox.performClick();
        multi.yunpanCheckbox.performClick();
        assertEquals(View.VISIBLE, second.basePanel.root.getVisibility());
        assertEquals(View.VISIBLE, first.yunPanView.getVisibility());
        // Cell coordinates are only real after layout, so the test waits until the view has been
        // measured.
        idleUntil(() -> second.yunPanView.getMeasuredWidth() > 0);

        // A tap at the centre of liunian cell [4][1] in the second chart sets x=4, y=1 in that
        // chart's model only. The first model stays at x 0.
        TextCell cell = second.yunPanView.liunianGrid[4][1];
        long t = SystemClock.uptimeMillis();
        float x = cell.x + cell.width / 2, y = cell.y + cell.height / 2;
        second.yunPanView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        second.yunPanView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(4, second.model._selected_x);
        assertEquals(1, second.model._selected_y);
        assertEquals(0, first.model._selected_x);

        // The horizontal merge puts the two containers side by side, giving 2×width. The vertical
        // merge stacks them, so the width stays that of one container.
        int width = first.container.getMeasuredWidth();
        assertEquals(2 * width, shot(multi, R.id.layout_shotcut_horizontal).getWidth());
        assertEquals(width, shot(multi, R.id.layout_shotcut_vertical).getWidth());
    }

    /** Takes the merged screenshot the button chooses, and decodes the JPEG it wrote. */
    private static Bitmap shot(MultiDetailActivity multi, int button) throws IOException {
        // Old JPEGs are removed first, so the single .jpg found afterwards is this shot.
        for (File old : new File(AppInfo.getCacheDir()).listFiles((dir, name) -> name.endsWith(".jpg"))) {
            old.delete();
        }
        multi.screenshotButton.performClick();
        dialog(multi, "fragment_multi_shotcut").contentView.findViewById(button).performClick();
        PopupWindow result = dialog(multi, "fragment_multi_shotcut_result");
        // The result dialog confirms the shot was written. It is dismissed before the cache folder
        // is read.
        assertNotNull(findText(result.contentView, "命盘截图已生成,请查看相册!"));
        result.dismissSafely();
        File[] shots = new File(AppInfo.getCacheDir()).listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, shots.length);
        byte[] jpeg = Files.readAllBytes(shots[0].toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
