/*
 * Robolectric shadow of Activity whose getCurrentFocus answers the focused view of the activity's
 * window, or null when nothing in it has focus.
 */
package com.obrevel;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host gap: Robolectric's Activity.getCurrentFocus answers only what a test set with
 * setCurrentFocus. This answers the window's focused view, as a phone does.
 */
@Implements(Activity.class)
public class ShadowPhoneActivity extends ShadowActivity {

    /**
     * Robolectric injects the real Activity this shadow belongs to.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected View getCurrentFocus() {
        // Reads focus from the window, so a view focused by requestFocus is seen without a
        // setCurrentFocus call.
        return activity.getWindow().getCurrentFocus();
    }
}
