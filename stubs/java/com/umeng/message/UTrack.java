/*
 * Stand-in for the Umeng push SDK's UTrack: message tracking goes to the push vendor's server,
 * which cannot be reached here, so the tracked events are only logged.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {
    private static UTrack instance;

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack();
        }
        return instance;
    }

    public void trackMsgClick(UMessage msg) {
        // Only logs here; the Umeng SDK reports this click to its server.
        Log.i("UTrack", "click " + msg.title);
    }

    public void trackMsgDismissed(UMessage msg) {
        Log.i("UTrack", "dismiss " + msg.title);
    }
}
