/*
 * Checks APPBZScript, which runs the enabled .spt scripts from its folder against the chart
 * APPRuntime.calc last computed and returns their results as JSON. That JSON is parsed into
 * ScriptResultModel here. Before each test a fixed chart is computed, script state is reset and
 * the temporary folder becomes the script root, so script and enable take a file name without the
 * extension.
 */
package com.obrevel.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.obrevel.model.ScriptResultModel;
import com.obrevel.util.JsonUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class APPBZScriptTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void chart() {
        APPRuntime.calc(1, 1990, 5, 17, 10, 30, 0, false);
        APPBZScript.reset();
        APPBZScript.initialize(folder.getRoot().getPath());
    }

    private void script(String name, String source) throws Exception {
        Files.write(new File(folder.getRoot(), name + ".spt").toPath(), source.getBytes(StandardCharsets.UTF_8));
    }

    private static ScriptResultModel analyse(int size) {
        return JsonUtil.fromJson(APPBZScript.analyse(size), ScriptResultModel.class);
    }

    @Test
    public void runsEnabledScriptsInOrderOnTheChart() throws Exception {
        // b is enabled before a, and results follow that enable order rather than the order of the
        // names.
        script("b", "({ title: 'B', content: paipan.mingpan[0].tiangan + paipan.dayun.length })");
        script("a", "({ title: 'A', content: paipan.yangli })");
        assertEquals(0, APPBZScript.enable("b"));
        assertEquals(0, APPBZScript.enable("a"));

        ScriptResultModel result = analyse(-1);
        assertEquals("B", result.table.get(0).title);
        // The year stem 庚 of the fixed chart joined with its 10 luck periods gives "庚10".
        assertEquals("庚10", result.table.get(0).content);
        assertEquals("1990-05-17 10:30:00", result.table.get(1).content);
        // A size of 1 keeps one result, and -1 returned both.
        assertEquals(1, analyse(1).table.size());

        APPBZScript.disable("b");
        assertEquals("A", analyse(-1).table.get(0).title);
    }

    @Test
    public void failingMissingOrUntitledScriptsBecomeErrors() throws Exception {
        // A script that throws, a name with no file and a script without a title each give an
        // entry with null content and an error. The missing one keeps its name as the title, at
        // index 1 in enable order.
        script("throws", "({ title: 'T', content: paipan.nothing.here })");
        script("untitled", "({ content: 'c' })");
        for (String name : new String[] {"throws", "missing", "untitled"}) {
            APPBZScript.enable(name);
        }
        for (ScriptResultModel.ScriptResultData data : analyse(-1).table) {
            assertNull(data.content);
            assertNotEquals(null, data.error);
        }
        assertEquals("missing", analyse(-1).table.get(1).title);
    }

    @Test
    public void answersNothingWithoutScriptsOrChart() {
        // With nothing enabled the answer is the empty string. Enabling "a" returns 0 even though
        // no file exists. With no chart analyse gives "" again, and an empty name is refused with
        // a non-zero code.
        assertEquals("", APPBZScript.analyse(-1));
        assertEquals(0, APPBZScript.enable("a"));
        APPRuntime.latestChart = null;
        assertEquals("", APPBZScript.analyse(-1));
        assertNotEquals(0, APPBZScript.enable(""));
    }
}
