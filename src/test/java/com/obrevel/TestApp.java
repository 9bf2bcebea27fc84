/*
 * Resets everything the app keeps in static fields and then runs the app's own onCreate, so each
 * Robolectric test starts as a first launch. Storage is marked mounted and ExitTrap is installed
 * before any app code runs.
 */
package com.obrevel;

import android.os.Environment;

import com.obrevel.core.App;
import com.obrevel.core.CenterBroadcastReceiver;
import com.obrevel.runtime.APPActivityMonitor;
import com.obrevel.runtime.APPBZScript;
import com.obrevel.runtime.APPCrashHandler;
import com.obrevel.util.BaziScriptConfig;
import com.obrevel.util.LockChecker;
import com.obrevel.util.PaipanCache;
import com.obrevel.util.UiHelper;
import com.obrevel.util.UpdateHelper;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app as the tests start it: external storage mounted (Robolectric reports it removed), the
 * app's static singletons fresh (Robolectric keeps loaded classes from test to test), and the
 * app's System.exit calls caught.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        // Set before super.onCreate so the app's startup sees mounted storage when it creates its
        // folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Installed before app code so an exit during startup is already trapped.
        ExitTrap.install();
        // Robolectric keeps loaded classes between tests, so each singleton, flag and selection
        // below is put back to its first-launch value.
        PaipanCache.instance = new PaipanCache();
        BaziScriptConfig.instance.config = null;
        BaziScriptConfig.instance.selectedUdids = null;
        APPBZScript.reset();
        CenterBroadcastReceiver._self = null;
        APPActivityMonitor._activity_monitored.set(false);
        APPCrashHandler._is_handling.set(false);
        // Cleared so that only the app's own startup can install a default handler, which
        // AppStartTest relies on.
        Thread.setDefaultUncaughtExceptionHandler(null);
        LockChecker.checking.set(false);
        UpdateHelper.checkingUpdate.set(false);
        UiHelper.loadingPopup = null;
        // Runs last so the app starts from the reset values.
        super.onCreate();
    }
}
