/*
 * Checks APPCrashHandler by crashing a thread or passing in a native backtrace, then reading the
 * one zipped JSON report in the crash folder. The exit is seen as ExitTrap.status -1. report()
 * reads only the first zip entry and asserts that there is exactly one zip, so each test must
 * produce exactly one report.
 */
package com.obrevel.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrevel.AppTestBase;
import com.obrevel.ExitTrap;
import com.obrevel.activity.MainActivity;
import com.obrevel.activity.PaipanDetailActivity;
import com.obrevel.util.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends AppTestBase {

    /** The one crash report in the crash folder, unzipped. */
    private static JsonObject report() throws Exception {
        File[] zips = new File(AppInfo.getCrashDir()).listFiles((dir, name) -> name.endsWith(".zip"));
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            return JsonParser.parseReader(new InputStreamReader(zip.getInputStream(zip.entries().nextElement()), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void uncaughtExceptionWritesAZippedReportAndEndsTheProcess() throws Exception {
        confirm(startMain());
        // The crash is thrown on its own thread, so the handler runs there. Any ExitException it
        // raises ends only that thread, and join returns before the status is read.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom", new RuntimeException("cause"));
        });
        worker.start();
        worker.join();

        assertEquals(Integer.valueOf(-1), ExitTrap.status);
        JsonObject report = report();
        // stack_info describes the thrown exception, and stack_info_ex lists its causes, first
        // cause at index 0.
        assertEquals("boom", report.getAsJsonObject("stack_info").get("message").getAsString());
        assertEquals("cause", report.getAsJsonArray("stack_info_ex").get(0).getAsJsonObject().get("message").getAsString());
        assertEquals("1.0", report.getAsJsonObject("app_info").get("version_name").getAsString());
        assertEquals(APPRuntime.get_udid(), report.getAsJsonObject("device_info").get("UDID").getAsString());
        assertTrue(report.getAsJsonObject("device_info").get("memory_process").getAsString().contains("pid:" + android.os.Process.myPid()));
        JsonArray history = report.getAsJsonArray("activity_monitor");
        // activity_monitor holds MainActivity and then PaipanDetailActivity, and the second
        // entry's type is push.
        assertEquals(2, history.size());
        assertEquals("push", history.get(1).getAsJsonObject().get("type").getAsString());
        assertEquals(MainActivity.class.getName(), history.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(PaipanDetailActivity.class.getName(), history.get(1).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void nativeCrashWritesItsBacktrace() throws Exception {
        // NativeException runs on the test thread, so its exit throws here. The report stores the
        // backtrace text unchanged.
        assertThrows(ExitTrap.ExitException.class, () -> APPCrashHandler.NativeException("#00 pc 0001 libapp.so"));
        assertEquals(Integer.valueOf(-1), ExitTrap.status);
        assertEquals("#00 pc 0001 libapp.so", report().get("backtrace").getAsString());
    }
}
