/*
 * Checks the app's startup on Robolectric and that every layout resource inflates. The first test
 * reads process-wide state left by the app's onCreate, namely the default crash handler and the
 * created folders, then opens MainActivity through startMain and checks which tab is selected. The
 * second inflates every R.layout field that resolves to a real resource and requires each
 * resolvable R.id to occur in at least one of those layouts.
 */
package com.obrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obrevel.activity.MainActivity;
import com.obrevel.activity.PaipanFragment;
import com.obrevel.paipan.R;
import com.obrevel.runtime.APPCrashHandler;
import com.obrevel.util.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    @Test
    public void appBootsAndMainOpensOnTabOne() {
        // TestApp clears the default handler before the app's own onCreate runs, so this passes
        // only if startup installed APPCrashHandler again.
        assertSame(APPCrashHandler.instance(), Thread.getDefaultUncaughtExceptionHandler());
        for (String dir : new String[] {AppInfo.getCacheDir(), AppInfo.getDataDir(), AppInfo.getBaziDir(), AppInfo.getCrashDir(), AppInfo.getUpdateDir()}) {
            assertTrue(dir, new File(dir).isDirectory());
        }

        MainActivity main = startMain();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.base_layout_container) instanceof PaipanFragment);
        // Tab 1's label must carry the highlight color and tab 3's the unselected gray, which
        // shows tab 1 is the selected one.
        assertEquals(0xFFFF6767, ((TextView) main.findViewById(R.id.tabbar_text_1)).getCurrentTextColor());
        assertEquals(0xFFC7C7C7, ((TextView) main.findViewById(R.id.tabbar_text_3)).getCurrentTextColor());
    }

    @Test
    public void everyLayoutInflatesWithEveryIdOfR() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        List<View> layouts = new ArrayList<>();
        for (Field field : R.layout.class.getFields()) {
            // R can hold fields with no packaged resource behind them; exists filters those out so
            // only real layouts are inflated.
            if (exists(field.getInt(null))) {
                layouts.add(inflater.inflate(field.getInt(null), null));
            }
        }
        // Pins the number of layouts, so adding or removing a layout file means changing this
        // count.
        assertEquals(17, layouts.size());
        for (Field field : R.id.class.getFields()) {
            if (exists(field.getInt(null))) {
                View found = null;
                for (View layout : layouts) {
                    // Keeps the first layout that contains the id; later layouts are still visited
                    // but cannot replace it.
                    found = found != null ? found : layout.findViewById(field.getInt(null));
                }
                // The field name is the failure message, naming the id that no layout contains.
                assertNotNull(field.getName(), found);
            }
        }
    }

    private static boolean exists(int id) {
        try {
            // getResourceEntryName throws NotFoundException for an id with no entry, and that is
            // the only outcome counted as absent.
            RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
            return true;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }
}
