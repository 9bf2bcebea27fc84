/*
 * Wraps MobclickAgent: disables debug mode and automatic activity duration tracking, and reports
 * process kill on exit.
 */
package com.obrevel.analytics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class AnalyticsHelper {
	public static void init(Context context){
		MobclickAgent.setDebugMode(false);
		MobclickAgent.openActivityDurationTrack(false);
	}
	public static void onAppExit(Context context){
		MobclickAgent.onKillProcess(context);
	}
}
