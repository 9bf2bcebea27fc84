/*
 * Handles taps on, and dismissals of, the push notifications PushService posts. Both arrive here
 * with the raw message JSON and the notification id: the notification is cancelled, and the
 * message is rebuilt as a UMessage for tracking. A tap also opens MainActivity with the message
 * action and a tab id. It picks the feedback tab when is_reply_message finds a reply and the base
 * tab otherwise.
 */
package com.obrevel.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrevel.activity.MainActivity;
import com.obrevel.push.PushHelper;
import com.obrevel.paipan.R;
import com.obrevel.util.StringUtils;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBroadcastReceiver extends BroadcastReceiver {

	public static final String PUSH_BROADCAST_EXECUTE = "com.obrevel.action.push.execute";
	public static final String PUSH_BROADCAST_MISSING = "com.obrevel.action.push.missing";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action_name = intent.getAction();
		// Any action other than the missing one, including the execute action, is handled as a
		// tap.
		boolean is_missing = action_name.equals(PUSH_BROADCAST_MISSING);

		// 取得Intent内部的 Push内容
		int nid = intent.getIntExtra("nid", -1);
		
		do
		{
			// The do/while(false) block lets each failed step break out. An absent or non-positive
			// nid ends handling before anything is cancelled.
			if( nid <= 0 )
				break;

			// 取得jsonobj
			String jsonobj = intent.getStringExtra("data");
			
			// 移除通知
			PushService.cancel_notification(context, nid);
			
			if (StringUtils.isEmpty(jsonobj) == true)
				break;
	
			UMessage msg = null;
			try {
				msg = new UMessage(new JSONObject(jsonobj));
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

			if (is_missing == true) { // 消息被关闭
				PushHelper.trackDismiss(context, msg);
			} else // 消息被点击
			{
				PushHelper.trackClick(context, msg);
				
				// 判断是否是有新的反馈回复
				boolean is_reply = is_reply_message(context, msg);
				if( is_reply )
				{
					Intent msgintent = new Intent(context,MainActivity.class);
					msgintent.setAction(CenterBroadcastReceiver.APPLICATION_INTENT_MESSAGE);
					// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
					// receiver context, not an Activity. "tid" carries the view id of the tab to
					// open.
					msgintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					msgintent.putExtra("type", "reply");
					msgintent.putExtra("tid", R.id.base_layout_tabbar_3); // 切换到反馈模块
					context.startActivity(msgintent);
				}
				else
				{
					Intent msgintent = new Intent(context,MainActivity.class);
					msgintent.setAction(CenterBroadcastReceiver.APPLICATION_INTENT_MESSAGE);
					msgintent.putExtra("type", "normal");
					msgintent.putExtra("tid", R.id.base_layout_tabbar_1); // 切换到基础模块
					msgintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(msgintent);
				}
			}
		} while (false);
	}

	// 判断是否是有新的反馈回复,如果是点击跳转到新的Tab
	public static boolean is_reply_message(Context context, UMessage msg) {
		if (msg == null || StringUtils.isEmpty(msg.custom) == true)
			return false;

		JSONObject paramsjson = null;String type = null;

		boolean is_reply = false;
		do {
			try {
				// A custom value that is not JSON, or that lacks a "type" key, throws; the
				// exception is caught and the result stays false. For example,
				// {"type":"dev_reply"} gives true, while {"type":"other"} or the plain text exit
				// gives false.
				paramsjson = new JSONObject(msg.custom);
				type = paramsjson.getString("type");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (paramsjson == null)
				break;

			if (StringUtils.isEmpty(type) == true)
				break;

			if (type.equals("dev_reply") == false)
				break;

			is_reply = true;
		} while (false);
		
		return is_reply;
	}
}
