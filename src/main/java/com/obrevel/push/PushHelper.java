/*
 * Static wrappers around the Umeng push SDK. PushAgent starts and enables push and sets the
 * receiving service class, UTrack reports message clicks and dismissals, and UmengRegistrar
 * supplies the registration id. Each call fetches the SDK singleton for the given context, so no
 * state is kept here.
 */
package com.obrevel.push;

import android.content.Context;

import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.UmengRegistrar;
import com.umeng.message.entity.UMessage;

public class PushHelper
{
	public static void start(Context context)
	{
		PushAgent.getInstance(context).onAppStart();
	}
	
	/**
	 * Besides enabling push, this turns off notification display while the app is in the
	 * foreground and then reports app start, so it also covers what start does.
	 */
	public static void enable(Context context)
	{
		//SDK开启推送服务
		PushAgent.getInstance(context).enable();
		
		//应用在前台时不展示通知栏
		PushAgent.getInstance(context).setNotificaitonOnForeground(false);
		
		PushAgent.getInstance(context).onAppStart();
	}
	
	public static void trackClick(Context context, UMessage msg)
	{
		UTrack.getInstance(context).trackMsgClick(msg);
	}
	
	public static void trackDismiss(Context context, UMessage msg)
	{
		UTrack.getInstance(context).trackMsgDismissed(msg);
	}
	
	/**
	 * 设置用于接收推送消息的自定义服务
	 * 
	 * @param context
	 * @param serviceClass
	 *            自定义intent Service
	 */
	public static void setIntentService(Context context, Class<? extends UmengBaseIntentService> serviceClass)
	{
		PushAgent.getInstance(context).setPushIntentServiceClass(serviceClass);
	}
	
	/**
	 * 获取友盟推送的注册ID
	 * 
	 * @param context
	 */
	public static String getRegistrationId(Context context)
	{
		return UmengRegistrar.getRegistrationId(context);
	}
}
