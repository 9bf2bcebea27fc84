/*
 * Checks the analysis panel of the chart screen: chosen scripts run against the chart and add
 * their output to resultView, a script that fails adds nothing, and with none chosen the panel is
 * hidden. installed writes each script into the bazi folder and builds its config entry with the
 * matching size and CRC32, and the served config lists those entries. chart sets the birth fields
 * directly, confirms, and waits until the panel has grown or been hidden.
 */
package com.obrevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.obrevel.AppTestBase;
import com.obrevel.model.PaipanModel;
import com.obrevel.util.AppInfo;
import com.obrevel.util.BaziScriptConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest extends AppTestBase {

    /**
     * References a property that does not exist, so the script fails when it runs; its title must
     * never show.
     */
    private static final String BROKEN = "({ title: \"坏脚本\", content: paipan.nothing.here });";

    /** A config entry for a script that is already in the bazi folder. */
    private static String installed(String udid, byte[] script) throws Exception {
        // Stored as <udid>.spt in the bazi folder, the file the config entry refers to.
        Files.write(new File(AppInfo.getBaziDir(), udid + ".spt").toPath(), script);
        CRC32 crc = new CRC32();
        // CRC32 over the exact bytes written, so the crc32 and size in the entry agree with the
        // file on disk.
        crc.update(script);
        // Every value is a JSON string, including size and crc32.
        return "{\"enable\":\"1\",\"udid\":\"" + udid + "\",\"size\":\"" + script.length + "\",\"crc32\":\"" + crc.getValue()
                + "\",\"owner\":\"o\",\"title\":\"" + udid + "\",\"brief\":\"b\",\"tags\":[\"t\"]}";
    }

    private static PaipanDetailActivity chart(MainActivity main, int year, int month, int day) {
        // Writes the fragment's model directly and skips the pickers; the time is always 10:30.
        PaipanModel.BaseData input = main.paipanFragment.baseData;
        input._year = year;
        input._month = month;
        input._day = day;
        input._hour = 10;
        input._minute = 30;
        PaipanDetailActivity detail = confirm(main);
        // Either scripts have added rows beyond the first three children or the panel has been
        // hidden, whichever this chart leads to.
        idleUntil(() -> detail.resultView.getChildCount() > 3 || detail.resultView.getVisibility() == View.GONE);
        return detail;
    }

    @Test
    public void chosenScriptsShowTheirResultsUnderTheChart() throws Exception {
        // Replaces the sample script config with one that lists the three installed scripts and
        // whose download url points at this server.
        server.answers.put("/configs/bazi.cfg.pak", "{\"enable\":\"1\",\"url\":\"" + server.base() + "/scripts\",\"scripts\":["
                + installed("wuxing", Files.readAllBytes(new File("stubs/server/scripts/wuxing.spt").toPath())) + ","
                + installed("broken", BROKEN.getBytes(StandardCharsets.UTF_8)) + ","
                + installed("rizhu", Files.readAllBytes(new File("stubs/server/scripts/rizhu.spt").toPath())) + "]}");
        MainActivity main = startMain();
        // From the empty selection TestApp leaves, each toggle chooses one script.
        BaziScriptConfig.getInstance().toggle("wuxing");
        BaziScriptConfig.getInstance().toggle("broken");
        BaziScriptConfig.getInstance().toggle("rizhu");

        PaipanDetailActivity detail = chart(main, 1990, 5, 17);
        assertEquals(View.VISIBLE, detail.resultView.getVisibility());
        // Two working scripts and one broken one give five children, so the broken script adds no
        // row.
        assertEquals(5, detail.resultView.getChildCount());
        assertNotNull(findText(detail.resultView, "五行统计"));
        // The wuxing line for this birth lists the four pillars and the count of each element.
        assertNotNull(findText(detail.resultView, "庚午 辛巳 壬午 乙巳: 木1 火4 土0 金2 水1"));
        assertNotNull(findText(detail.resultView, "日主壬, 坐午, 胎, 纳音杨柳木"));
        assertNull(findText(detail.resultView, "坏脚本"));

        PaipanDetailActivity other = chart(main, 1984, 2, 4);
        // Another birth gives a different day-master line, so the 1990 text must be gone while the
        // number of children stays five.
        assertNull(findText(other.resultView, "日主壬, 坐午, 胎, 纳音杨柳木"));
        assertEquals(5, other.resultView.getChildCount());
    }

    @Test
    public void withNoScriptChosenThePanelIsHidden() {
        // Nothing is toggled, so no script is chosen and the panel must be GONE.
        PaipanDetailActivity detail = chart(startMain(), 1990, 5, 17);
        assertEquals(View.GONE, detail.resultView.getVisibility());
    }
}
