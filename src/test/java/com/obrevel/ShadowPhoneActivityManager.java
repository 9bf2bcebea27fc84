/*
 * Robolectric shadow of ActivityManager whose getProcessMemoryInfo answers one fresh,
 * default-valued Debug.MemoryInfo for each pid it is asked about.
 */
package com.obrevel;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Host gap: Robolectric's ActivityManager answers null to getProcessMemoryInfo, where a phone
 * answers one Debug.MemoryInfo per pid. This answers one (empty) MemoryInfo per pid, so the crash
 * report can read the app's own process.
 */
@Implements(ActivityManager.class)
public class ShadowPhoneActivityManager extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        // One entry per pid, in the same order; an empty array gives an empty result, and a null
        // array throws.
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            // A new MemoryInfo with every field at its default, not figures read from any process.
            infos[i] = new Debug.MemoryInfo();
        }
        return infos;
    }
}
