/*
 * Robolectric tests with native graphics for entering a birth on the main tab and for the chart
 * screen that confirm opens. They cover the date and time dialogs and pickers, input checking,
 * chart taps that move the selected year, how the chart views share vertical drags with
 * ScrollViewEx, charts held back until chosen scripts are downloaded, asking to save on leave, and
 * the JPEG screenshot. Tests read package-visible fields of the activities and views directly, and
 * field reads private ones by reflection. Each test starts from startMain, so it gets the per-test
 * config server and the reset app state.
 */
package com.obrevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.obrevel.AppTestBase;
import com.obrevel.model.PaipanModel;
import com.obrevel.paipan.R;
import com.obrevel.runtime.APPRuntime;
import com.obrevel.util.AppInfo;
import com.obrevel.util.BaziScriptConfig;
import com.obrevel.util.PaipanCache;
import com.obrevel.util.UiHelper;
import com.obrevel.widget.MingPanView;
import com.obrevel.widget.PickerViewEx;
import com.obrevel.widget.PopupWindow;
import com.obrevel.widget.ScrollViewEx;
import com.obrevel.widget.TextCell;
import com.obrevel.widget.YunPanView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest extends AppTestBase {

    /** Main with its input set to a man born 1990-05-17 10:30:00. */
    private static MainActivity mainWithBirth() {
        // Sets the birth fields directly on the fragment's model; _sex keeps its default.
        MainActivity main = startMain();
        PaipanModel.BaseData input = main.paipanFragment.baseData;
        input._year = 1990;
        input._month = 5;
        input._day = 17;
        input._hour = 10;
        input._minute = 30;
        input._second = 0;
        return main;
    }

    private static void swipe(View view, float fromY, float toY) {
        // All three events share one timestamp, so the drag has no elapsed time between its
        // points.
        long t = SystemClock.uptimeMillis();
        // Calls onTouchEvent directly, skipping dispatch and interception, with x fixed at the
        // view's horizontal center so only y changes.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, fromY, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, view.getWidth() / 2f, toY, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, view.getWidth() / 2f, toY, 0));
    }

    @Test
    public void inputFromSexDateTimeAndTimeDifference() {
        MainActivity main = startMain();
        PaipanFragment input = main.paipanFragment;
        // Choosing woman sets _sex to 0 and gives the woman label the highlight color.
        main.findViewById(R.id.paipan_sex_woman).performClick();
        assertEquals(0, input.baseData._sex);
        assertEquals(0xffff6767, input.sexWomanText.getCurrentTextColor());

        // Back closes the date dialog as its cancel button does
        main.findViewById(R.id.paipan_date).performClick();
        PopupWindow cancelled = dialog(main, "fragment_choose_date");
        // Back goes through the dialog's own onBackPressed, and it must dismiss the dialog just as
        // cancel does.
        cancelled.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Because the flag is now set, the next dialog call under this tag waits for a new
        // instance.
        assertTrue(cancelled.dismissed.get());

        // a picker draws before it has items, and with a single item
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
        PickerViewEx picker = new PickerViewEx(main);
        // Measured exactly 100 by 200, the same size as the canvas.
        picker.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        picker.draw(canvas);
        picker.setData(Collections.singletonList("1990"));
        picker.draw(canvas);

        main.findViewById(R.id.paipan_date).performClick();
        View dates = dialog(main, "fragment_choose_date").contentView;
        PickerViewEx years = dates.findViewById(R.id.pop_choose_date_year);
        years.draw(canvas);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // A 40 pixel upward drag, from y 100 to y 60, must move the year one step to thisYear + 1;
        // the model changes through posted work, hence idleUntil.
        swipe(years, 100, 60);
        idleUntil(() -> input.baseData._year == thisYear + 1);
        dates.findViewById(R.id.pop_choose_date_ok).performClick();
        // The date text must begin with the new year followed by a dash.
        assertTrue(input.dateText.getText().toString().startsWith((thisYear + 1) + "-"));

        // Set directly; opening the time dialog and confirming it unchanged must write them
        // zero-padded, so 9, 5 and 3 become "09:05:03".
        input.baseData._hour = 9;
        input.baseData._minute = 5;
        input.baseData._second = 3;
        main.findViewById(R.id.paipan_time).performClick();
        dialog(main, "fragment_choose_time").contentView.findViewById(R.id.pop_choose_time_ok).performClick();
        assertEquals("09:05:03", input.timeText.getText().toString());

        main.findViewById(R.id.paipan_timediff).performClick();
        // A single click must leave time difference switched on.
        assertTrue(input.baseData._is_use_timediff);

        // Day 0 makes the input incomplete, so confirm must only show the "信息输入不完整" toast.
        input.baseData._day = 0;
        main.findViewById(R.id.paipan_confirm).performClick();
        assertTrue(latestToast().startsWith("信息输入不完整"));
        // Idling lets any posted start be recorded before checking that none happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void confirmOpensTheChartAndAYearTapMovesTheSelection() throws Exception {
        PaipanDetailActivity detail = confirm(mainWithBirth());
        PaipanModel model = detail.paipanModel;
        assertEquals("男", detail.baseInfoView.titleView.getText().toString());
        assertEquals("纳音: 路旁土", detail.baseInfoView.nayinView.getText().toString());
        assertEquals(4, detail.container.getChildCount());

        YunPanView yun = detail.yunPanView;
        // Entry 1 of the year row follows dayun[1]: the year as text and the age followed by "岁".
        assertEquals("" + model.dayun[1].year, yun.liunianYears[1].text);
        assertEquals(model.dayun[1].age + "岁", yun.liunianAges[1].text);

        // The grid is indexed [x][y], so tapping cell [3][2] must set _selected_x to 3 and
        // _selected_y to 2.
        TextCell cell = yun.liunianGrid[3][2];
        long t = SystemClock.uptimeMillis();
        float x = cell.x + cell.width / 2, y = cell.y + cell.height / 2;
        // dispatchTouchEvent sends the taps through the view's full dispatch, not just
        // onTouchEvent.
        yun.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        yun.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(3, model._selected_x);
        assertEquals(2, model._selected_y);
        // tianganCells is private and so read by reflection. The indexes are swapped against the
        // grid: cell [3][2] selects dayun[3] and liunian[2][3].
        TextCell[] stems = (TextCell[]) field(detail.mingPanView, "tianganCells");
        assertEquals(model.dayun[3].tiangan, stems[4].text);
        assertEquals(model.liunian[2][3].tiangan, stems[5].text);

        // a tap that shakes a few pixels over several moves is still a tap
        cell = yun.liunianGrid[2][7];
        x = cell.x + cell.width / 2;
        y = cell.y + cell.height / 2;
        yun.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves of 3, 5 and 6 pixels to the right, then the up 6 pixels away; the test requires
        // this to still select cell [2][7].
        for (float shake : new float[] {3, 5, 6}) {
            yun.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + shake, y, 0));
        }
        yun.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + 6, y, 0));
        assertEquals(2, model._selected_x);
        assertEquals(7, model._selected_y);
    }

    @Test
    public void chartViewsRegisterOnceAndLeaveVerticalDragsToTheScrollView() {
        PaipanDetailActivity detail = confirm(mainWithBirth());
        ScrollViewEx scroll = (ScrollViewEx) detail.container.getParent();
        View[] charts = {detail.mingPanView, detail.yunPanView};
        for (View chart : charts) {
            // Another layout pass; the frequency check then requires each chart to be in
            // touchInterceptors exactly once, so a repeated layout must not register it again.
            chart.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, Collections.frequency(scroll.touchInterceptors, chart));

            long t = SystemClock.uptimeMillis();
            // From (100,40) to (102,70) is 2 pixels sideways and 30 down, a vertical drag, after
            // which interceptTouch(null) must answer false so the scroll view keeps the drag; with
            // null the answer comes only from the state these events left.
            chart.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 40, 0));
            chart.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 102, 70, 0));
            assertFalse(((ScrollViewEx.TouchInterceptor) chart).interceptTouch(null));
        }

        // outside any scroll view the charts measure as well
        FrameLayout frame = new FrameLayout(detail);
        MingPanView ming = new MingPanView(detail);
        // Each chart gets its model before measuring, so its height can come from its content.
        ming.bindModel(detail, detail.paipanModel);
        YunPanView yun = new YunPanView(detail);
        yun.setModel(detail, detail.paipanModel);
        frame.addView(ming);
        frame.addView(yun);
        // At most 600 wide and unbounded in height, so no parent fixes a height and each chart
        // must report a positive one itself.
        frame.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(ming.getMeasuredHeight() > 0 && yun.getMeasuredHeight() > 0);
    }

    @Test
    public void chosenScriptsMissingOrOutdatedBlockTheChartUntilDownloaded() {
        MainActivity main = mainWithBirth();
        BaziScriptConfig.getInstance().toggle("wuxing");
        BaziScriptConfig.getInstance().toggle("rizhu");
        // rizhu's download is served different bytes, so it cannot match the published checksum.
        server.answers.put("/scripts/rizhu.spt", "not the published script");

        // With chosen scripts missing, confirm opens the script list dialog instead of the chart,
        // and "更新" starts the downloads.
        main.findViewById(R.id.paipan_confirm).performClick();
        clickText(dialog(main, "fragment_script_list").contentView, "更新");
        // the loading indicator closes once both downloads have been checked
        idleUntil(() -> UiHelper.loadingPopup == null);
        File wuxing = new File(AppInfo.getBaziDir(), "wuxing.spt");
        // The downloaded wuxing file's CRC32, computed by APPRuntime, must equal the crc32 string
        // in its config entry.
        assertEquals(BaziScriptConfig.getInstance().findScript("wuxing").crc32, "" + APPRuntime.get_file_crc32(wuxing.getPath()));
        // The mismatching rizhu download must not remain in the bazi folder.
        idleUntil(() -> !new File(AppInfo.getBaziDir(), "rizhu.spt").exists());
        // No chart starts while a chosen script is still missing.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Toggling rizhu off leaves only wuxing, now downloaded, so confirm has to open the chart;
        // confirm times out if it does not.
        BaziScriptConfig.getInstance().toggle("rizhu");
        confirm(main);
    }

    @Test
    public void leavingANewChartAsksToSaveUnderAName() {
        PaipanDetailActivity detail = confirm(mainWithBirth());
        // Back on a new chart asks whether to save instead of finishing.
        detail.onBackPressed();
        clickText(dialog(detail, "fragment_storage_save").contentView, "保存");
        View naming = dialog(detail, "fragment_storage_changename").contentView;
        ((EditText) naming.findViewById(R.id.layout_save_edit)).setText("  ");
        naming.findViewById(R.id.layout_save_button).performClick();
        assertTrue(detail.isFinishing());
        // PaipanCache is new in each test, so entry 0 is the chart just saved.
        assertEquals("无名", PaipanCache.getInstance().getList().get(0)._name);

        PaipanDetailActivity other = confirm(mainWithBirth());
        other.onBackPressed();
        // Choosing not to save still finishes the screen, and the list stays at the one entry
        // saved above.
        clickText(dialog(other, "fragment_storage_save").contentView, "不保存");
        assertTrue(other.isFinishing());
        assertEquals(1, PaipanCache.getInstance().getList().size());
    }

    @Test
    public void headerButtonWritesAJpegOfTheChart() throws Exception {
        PaipanDetailActivity detail = confirm(mainWithBirth());
        View button = detail.findViewById(R.id.mingpan_header_shotcut);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The click must show the result dialog and write the shot into the cache folder.
        assertTrue(findText(dialog(detail, "fragment_shotcut_result").contentView, "命盘截图已生成,请查看相册!") != null);
        // Exactly one .jpg is allowed, so the click must write a single file.
        File[] shots = new File(AppInfo.getCacheDir()).listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, shots.length);
        try (FileInputStream in = new FileInputStream(shots[0])) {
            // A JPEG file begins with the bytes FF D8, so this shows a real JPEG was written and
            // not just a file with that name.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses; setAccessible
     * lets private fields be read.
     */
    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
