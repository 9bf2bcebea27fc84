/*
 * Stand-in for the Umeng push SDK's message entity: the fields the app reads, taken from the
 * message JSON.
 */
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {
    public String custom;
    public String ticker;
    public String title;
    public String text;

    public UMessage(JSONObject json) {
        custom = json.optString("custom", "");
        ticker = json.optString("ticker", "");
        title = json.optString("title", "");
        text = json.optString("text", "");
    }
}
