/*
 * Gives every test a fresh ConfigServer, started before it and closed after it, plus helpers that
 * drive the Robolectric main looper while the app's background threads work. idleUntil is the
 * core: it idles the looper, polls a condition and sleeps until the condition holds or ten seconds
 * pass. The other helpers build on it. startMain waits for the script list, started waits for a
 * recorded activity start and builds that activity, and confirm chains a confirm click into
 * started. dialog finds a live popup by fragment tag, and clickText and findText find views by
 * their exact text.
 */
package com.obrevel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevel.activity.MainActivity;
import com.obrevel.activity.PaipanDetailActivity;
import com.obrevel.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a config server per test, and ways to let the main looper run while the
 * app's background threads work.
 */
public abstract class AppTestBase {
    protected ConfigServer server;

    @Before
    public void startServer() throws IOException {
        // Building the server also points APPHttp.URL_CONFIGS at its port, so every app request in
        // this test goes to this instance.
        server = new ConfigServer();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once; the next test's server binds a new free port.
        server.close();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs whatever the background threads have posted to the main thread, so
            // the condition sees their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline in every pass, so one that holds just
            // as time runs out still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // The 20 ms pause gives background threads time to work and post before the next
                // idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A toast with a custom view is read from that view, which the cast requires to be a
        // TextView; a plain text toast is read from what ShadowToast recorded.
        return toast.getView() == null ? ShadowToast.getTextOfLatestToast() : ((TextView) toast.getView()).getText().toString();
    }

    /** The dialog shown under tag, once it is up. */
    public static PopupWindow dialog(Activity activity, String tag) {
        idleUntil(() -> {
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
            // Requiring an added fragment whose dismissed flag is false skips an earlier dialog
            // under the same tag that was already dismissed. The cast requires every fragment
            // under tag to be a PopupWindow.
            return fragment != null && fragment.isAdded() && !((PopupWindow) fragment).dismissed.get();
        });
        return (PopupWindow) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the first view of the dialog whose text is label. */
    public static void clickText(View root, String label) {
        View found = findText(root, label);
        if (found == null) {
            // fail throws, so performClick is never reached with null.
            fail("no view reads " + label);
        }
        found.performClick();
        // One idle lets the click's posted work run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View findText(View view, String label) {
        // Depth-first: a matching TextView is returned before its children are searched, and the
        // match is on the whole text, with no trimming.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity that from starts next, created as Android creates it. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded intent, so each call needs its own start,
        // and a call with no start fails after ten seconds.
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        // setup runs create, start, resume and visible in order.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** MainActivity started as Android starts it, with its script list loaded from the server. */
    public static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // TestApp sets config to null at each app start, so this waits for this test's own load
        // from the config server.
        idleUntil(() -> com.obrevel.util.BaziScriptConfig.getInstance().config != null);
        return activity;
    }

    /** Confirms the input and opens the chart screen that the confirm starts. */
    public static PaipanDetailActivity confirm(MainActivity main) {
        // When the input is incomplete nothing starts, and started then fails after ten seconds.
        main.findViewById(com.obrevel.paipan.R.id.paipan_confirm).performClick();
        PaipanDetailActivity detail = started(main, PaipanDetailActivity.class);
        // An extra idle lets the new activity's posted work run before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }
}
