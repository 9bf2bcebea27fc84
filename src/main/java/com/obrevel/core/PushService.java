/*
 * Receives push payloads, parses the body JSON into a UMessage, and either handles a command
 * carried in its custom field or shows a notification. The custom values statistic and exit are
 * only tracked as clicks, and exit also posts the internal exit broadcast. Any other message is
 * posted under one fixed notification id, with execute and missing broadcast intents that pass the
 * same JSON to PushBroadcastReceiver on tap or dismissal. Reply messages, as judged by
 * is_reply_message, get fixed texts in place of the message's own.
 */
package com.obrevel.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.obrevel.push.PushHelper;
import com.obrevel.paipan.R;
import com.obrevel.util.StringUtils;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends UmengBaseIntentService {

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);
		
		String json = intent.getStringExtra("body");

		do
		{
			if (StringUtils.isEmpty(json) == true)
				break;
			
			UMessage msg = null;
			try {
				msg = new UMessage(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (msg == null)
				break;

			// 统计
			if (StringUtils.isEmpty(msg.custom) == false) {
				if (msg.custom.equals("statistic")) {
					PushHelper.trackClick(context, msg);
					break;
				}
				
				// 结束程序
				if( msg.custom.equals("exit"))
				{
					PushHelper.trackClick(context, msg);
					CenterBroadcastReceiver.post_broadcast(CenterBroadcastReceiver.CBR_ACTION_TYPE.CBR_ACTION_EXIT.get_id(), Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					break;
				}
			}
			
			// 默认通知ID
			final int nid = NOTIFICATION_ID_MESSAGE;
			
			Intent exec = new Intent(PushBroadcastReceiver.PUSH_BROADCAST_EXECUTE);
			exec.putExtra("data", json);
			exec.putExtra("nid", nid);
		
			Intent miss = new Intent(PushBroadcastReceiver.PUSH_BROADCAST_MISSING);
			miss.putExtra("data", json);
			miss.putExtra("nid", nid);
			
			// 弹出通知
			boolean is_reply = PushBroadcastReceiver.is_reply_message(context, msg);
			if( is_reply ) // 是回复信息
			{
				post_notification(context, exec, miss, nid, "您有一条新的反馈回复!", "您有一条新的反馈回复!", "点击查看回复内容.");
				break;
			}
			else
			{
				post_notification(context, exec, miss, nid, msg.ticker, msg.title, msg.text);
			}
		} while (false);
	}

	@SuppressLint("NewApi")
	public static void post_notification(Context context,Intent execute_intent, Intent miss_intent, final int nid, String ticker, String title,
			String text) {
		Resources res = context.getResources();
		NotificationManager nm = (NotificationManager) (context
				.getSystemService(Context.NOTIFICATION_SERVICE));
		
		Notification.Builder builder = new Notification.Builder(context);

		// Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT. Their actions differ,
		// so they stay separate, and each new message updates the extras of the existing ones
		// rather than adding more.
		PendingIntent execute_pending_intent = PendingIntent.getBroadcast(context,
				0, execute_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent miss_pending_intent = PendingIntent.getBroadcast(context, 0, miss_intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// The large icon is decoded once and cached in a static field. If decoding fails the field
		// stays null, the notification gets no large icon, and the next call tries again.
		if (notification_large_icon == null) {
			try {
				notification_large_icon = BitmapFactory.decodeResource(res,
						R.mipmap.ic_launcher);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception ec) {
				ec.printStackTrace();
			}
		}

		// Auto-cancel is off because PushBroadcastReceiver cancels the notification by nid when it
		// handles a tap.
		builder.setAutoCancel(false); // 点击后不自动清除
		builder.setTicker(ticker); // 信息流内容
		builder.setSmallIcon(R.mipmap.ic_launcher);
		builder.setContentIntent(execute_pending_intent); // 点击执行
		builder.setDeleteIntent(miss_pending_intent); // 点击清除
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setLargeIcon(notification_large_icon); // 大型图标
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL);

		// getNotification is used below API 16, where build is not available.
		nm.notify(nid, (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? builder.getNotification()
				: builder.build()));
	}

	public static void cancel_notification(Context context, final int nid) {
		NotificationManager nm = (NotificationManager) (context
				.getSystemService(Context.NOTIFICATION_SERVICE));
		nm.cancel(nid);
	}

	public static final int NOTIFICATION_ID_MESSAGE = 10001;
	public static Bitmap notification_large_icon = null;
}
