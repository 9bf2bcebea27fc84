/*
 * Static helpers for network state and the JVM's HTTP proxy settings. getActiveNetworkInfo goes
 * through the Application stored in AppInfo. It returns null before AppInfo.init, when no network
 * is active, and when the query throws.
 */
package com.obrevel.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil
{
	public static NetworkInfo getActiveNetworkInfo()
	{
		Application application = AppInfo.getApplication();
		if (application == null)
		{
			return null;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			return null;
		}

		NetworkInfo info = null;
		try
		{
			info = connectivityManager.getActiveNetworkInfo();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			info = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			info = null;
		}

		return info;
	}

	@SuppressWarnings("unused")
	public static String getProxyHost()
	{
		// An empty http.proxyHost is reported as null, the same as an unset one.
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null)
		{
			if (proxyHost.equals("") || proxyHost.isEmpty())
			{
				proxyHost = null;
			}
		}
		return proxyHost;
	}

	//如果不设置，则返回0
	@SuppressWarnings("unused")
	public static int getProxyPort()
	{
		// An unset or empty http.proxyPort gives 0. A non-numeric value makes Integer.parseInt
		// throw a NumberFormatException, which is not caught in this method.
		int port = 0;
		String strPort = System.getProperty("http.proxyPort");
		if (strPort != null)
		{
			if (strPort.equals("") || strPort.isEmpty())
			{
				port = 0;
			}
			else
			{
				port = Integer.parseInt(strPort);
			}
		}

		return port;
	}
}
