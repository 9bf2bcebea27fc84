/*
 * Stand-in for the Umeng push SDK's PushAgent (the served 4.2.0 has another API). No push server
 * can be reached here, so these calls do nothing: messages reach the app when something starts
 * its UmengBaseIntentService with a "body" extra.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void enable() {
    }

    public void onAppStart() {
    }

    public void setNotificaitonOnForeground(boolean show) {
    }

    /**
     * Ignored here; Umeng's PushAgent hands received messages to this service class.
     */
    public void setPushIntentServiceClass(Class<? extends UmengBaseIntentService> serviceClass) {
    }
}
