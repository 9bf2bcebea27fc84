package com.obrevel.core;

import android.app.Application;

import com.obrevel.push.PushHelper;
import com.obrevel.runtime.APPActivityMonitor;
import com.obrevel.runtime.APPCrashHandler;
import com.obrevel.runtime.APPRuntime;
import com.obrevel.util.AppInfo;

/**
 * Application主类
 */
public class App extends Application {
	
	@Override
	public void onCreate() {
		// The crash handler is installed before the other setup steps, so exceptions thrown by the
		// later steps can already be reported.
		super.onCreate();
		
		// monitor crash event for report
		APPCrashHandler.instance().install(this);

		// monitor app activity
		APPActivityMonitor.monitor_activity(this);
		
		// initialize APP runtime(in main UI thread)
		APPRuntime.initialize(this);
		
		// initialize APPInfo
		AppInfo.init(this);
		
		// register IntentService wrapper for realize message push
		PushHelper.setIntentService(this, PushService.class);
	}
}
