/*
 * Hands push payloads to PushService by running it as an intent service with a "body" extra. It
 * then checks the notifications the service posts, the activity a tap starts, and the app exit a
 * special message causes. Taps and dismissals send the notification's PendingIntent and then idle
 * the main looper, so whatever that intent sets off has run before the assertions.
 */
package com.obrevel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obrevel.AppTestBase;
import com.obrevel.ExitTrap;
import com.obrevel.activity.MainActivity;
import com.obrevel.paipan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    private static void deliver(String body) {
        Intent intent = new Intent();
        // A null body leaves the extra out, which covers a message with no payload at all.
        if (body != null) {
            intent.putExtra("body", body);
        }
        // handleIntent runs the service's work on the test thread, so notifications exist as soon
        // as deliver returns.
        Robolectric.buildIntentService(PushService.class, intent).create().handleIntent();
    }

    private static ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Intent tap(Notification notification) throws Exception {
        // Sends contentIntent the way a tap would, then returns the activity that was started, or
        // null.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void messagesPostNotificationsAndTapsOpenTheirTab() throws Exception {
        deliver("{\"ticker\":\"新消息\",\"title\":\"标题\",\"text\":\"正文\"}");
        // Every message posts under NOTIFICATION_ID_MESSAGE, so each one replaces the one before.
        Notification normal = notifications().getNotification(PushService.NOTIFICATION_ID_MESSAGE);
        assertEquals("新消息", normal.tickerText.toString());
        assertEquals("标题", normal.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正文", normal.extras.getString(Notification.EXTRA_TEXT));

        // The tap clears the notification and starts MainActivity with tid set to tab 1's view id.
        Intent open = tap(normal);
        assertEquals(0, notifications().size());
        assertEquals(R.id.base_layout_tabbar_1, open.getIntExtra("tid", 0));
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals(0xFFFF6767, ((TextView) running.get().findViewById(R.id.tabbar_text_1)).getCurrentTextColor());

        // custom holds a JSON string inside the JSON. Its type dev_reply swaps in a fixed title,
        // and its tap, passed as a new intent to the running activity, selects tab 3.
        deliver("{\"custom\":\"{\\\"type\\\":\\\"dev_reply\\\"}\",\"title\":\"x\"}");
        Notification reply = notifications().getNotification(PushService.NOTIFICATION_ID_MESSAGE);
        assertEquals("您有一条新的反馈回复!", reply.extras.getString(Notification.EXTRA_TITLE));
        running.newIntent(tap(reply));
        assertEquals(0xFFFF6767, ((TextView) running.get().findViewById(R.id.tabbar_text_3)).getCurrentTextColor());

        deliver("{\"title\":\"被关掉\"}");
        // Dismissing through deleteIntent clears the notification and starts no activity.
        notifications().getNotification(PushService.NOTIFICATION_ID_MESSAGE).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications().size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void statisticIsOnlyTrackedAndBadMessagesPostNothing() {
        // A "statistic" custom is only logged under UTrack as "click" plus the title. A missing or
        // non-JSON body posts nothing either.
        deliver("{\"custom\":\"statistic\",\"title\":\"统计\"}");
        deliver(null);
        deliver("not json");
        assertEquals(0, notifications().size());
        assertEquals("click 统计", ShadowLog.getLogsForTag("UTrack").get(0).msg);
    }

    @Test
    public void exitMessageClosesTheRunningApp() {
        MainActivity main = startMain();
        assertThrows(ExitTrap.ExitException.class, () -> {
            // An "exit" custom finishes the running activity and exits with 0. The ExitException
            // may come from delivery or from idling, so both sit inside assertThrows.
            deliver("{\"custom\":\"exit\"}");
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertTrue(main.isFinishing());
        assertEquals(Integer.valueOf(0), ExitTrap.status);
    }
}
