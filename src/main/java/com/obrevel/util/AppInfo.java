/*
 * Process-wide static holder for the Application and the app facts derived from it. init must run
 * first: it stores the Application and creates the app's folders under external storage. Until
 * then the version, package-name and meta-data getters return 0 or null. Directory getters build
 * fixed paths beneath FileUtils.getExternalStoragePath() and return null when that path is empty.
 * The version code and name, the URL-encoded package name and the udid are fetched on first need
 * and cached in static fields.
 */
package com.obrevel.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.obrevel.push.PushHelper;
import com.obrevel.runtime.APPRuntime;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppInfo
{
	private static Application application = null;
	private static int versionCode = 0;
	private static String versionName = null;
	private static String encodedPackageName = null;
	public static Activity currentActivity = null;
	
	public static boolean isUninitialized()
	{
		return (null == application);
	}
	
	private static String udid = null;
	
    /**
     * 初始化Application
     * @param app application
     */
    public static boolean init(Application app)
    {
    	// Directory creation results are ignored, so true only means the Application was stored. A
    	// null app returns false and changes nothing.
    	boolean rc = false;
    	
    	if(app != null)
    	{
    		application = app;
    		
    		//创建目录
    		FileUtils.createDirectory(getCacheDir(),false);
    		FileUtils.createDirectory(getDataDir(),false);
    		FileUtils.createDirectory(getImageCacheDir(),false);
    		FileUtils.createDirectory(getDownloadDir(),false);
    		FileUtils.createDirectory(getUploadDir(),false);
    		FileUtils.createDirectory(getUpdateDir(),false);
    		FileUtils.createDirectory(getBaziDir(),false);
    		FileUtils.createDirectory(getCrashDir(),false);
    		
    		rc = true;
    	}
    	
    	return rc;
    }
    
	public static Application getApplication()
	{
		return application;
	}
	
	public static String getCacheDir()
	{
		String exDir = FileUtils.getExternalStoragePath();
		if (StringUtils.isEmpty(exDir))
		{
			return null;
		}
		
		// For example, an external path of /sdcard gives /sdcard/com.obrevel.paipan/cache. The
		// other directory getters follow the same pattern with their own subfolder.
		String cacheDir = exDir + "/com.obrevel.paipan/cache";
		return cacheDir;
	}
	
	public static String getImageCacheDir()
	{
		String exDir = FileUtils.getExternalStoragePath();
		if (StringUtils.isEmpty(exDir))
		{
			return null;
		}
		
		String cacheDir = exDir + "/com.obrevel.paipan/cache/image";
		return cacheDir;
	}
	
	public static String getDataDir()
	{
		String exDir = FileUtils.getExternalStoragePath();
		if (StringUtils.isEmpty(exDir))
		{
			return null;
		}
		
		String dataDir = exDir + "/com.obrevel.paipan/data";
		return dataDir;
	}
	
	public static String getDownloadDir()
	{
		String exDir = FileUtils.getExternalStoragePath();
		if (StringUtils.isEmpty(exDir))
		{
			return null;
		}
		
		String downloadsDir = exDir + "/com.obrevel.paipan/downloads";
		return downloadsDir;
	}
	
	public static String getUploadDir()
	{
		String exDir = FileUtils.getExternalStoragePath();
		if (StringUtils.isEmpty(exDir))
		{
			return null;
		}
		
		String upDir = exDir + "/com.obrevel.paipan/uploads";
		return upDir;
	}
	
	public static String getUpdateDir()
	{
		String exDir = FileUtils.getExternalStoragePath();
		if (StringUtils.isEmpty(exDir))
		{
			return null;
		}
		
		String updateDir = exDir + "/com.obrevel.paipan/update";
		return updateDir;
	}
	
	public static String getBaziDir()
	{
		String exDir = FileUtils.getExternalStoragePath();
		if (StringUtils.isEmpty(exDir))
		{
			return null;
		}
		
		String baziDir = exDir + "/com.obrevel.paipan/bazi";
		return baziDir;
	}
	
	public static String getCrashDir()
	{
		String exDir = FileUtils.getExternalStoragePath();
		if (StringUtils.isEmpty(exDir))
		{
			return null;
		}
		
		String crashDir = exDir + "/com.obrevel.paipan/crashes";
		return crashDir;
	}
	
	/**
	 * The do/while(false) is a block that can be left with break, and each break returns the
	 * current i. A cached code above 0 is returned directly. Otherwise both versionCode and
	 * versionName are filled from PackageInfo, so a later getVersionName needs no lookup. A real
	 * code of 0 never counts as cached and is looked up on every call.
	 */
	public static int getVersionCode()
	{
		int i = 0;
		
		do
		{
			if(isUninitialized())
			{
				break;
			}
			
			if (versionCode > 0)
			{
				i = versionCode;
				break;
			}
			
			try
			{
				PackageManager packageManager = application.getPackageManager();
				if (packageManager == null)
				{
					break;
				}
				
				PackageInfo packInfo = packageManager.getPackageInfo(application.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				if (packInfo == null)
				{
					break;
				}
				
				versionCode = packInfo.versionCode;
				versionName = packInfo.versionName;
			}
			catch (NameNotFoundException e)
			{
				// When the lookup fails, the previous static value is returned, which is 0 unless
				// it was set earlier.
				e.printStackTrace();
			}
			
			i = versionCode;
			
		}
		while (false);

		return i;
	}
	
	/**
	 * Mirrors getVersionCode, using an empty versionName as the sign that nothing is cached. It
	 * also refreshes both fields.
	 */
	public static String getVersionName()
	{
		String strVersion = null;
		
		do
		{
			if(isUninitialized())
			{
				break;
			}
			
			if (!StringUtils.isEmpty(versionName))
			{
				strVersion = versionName;
				break;
			}
			
			try
			{
				PackageManager packageManager = application.getPackageManager();
				if (packageManager == null)
				{
					break;
				}
				
				PackageInfo packInfo = packageManager.getPackageInfo(application.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				if (packInfo == null)
				{
					break;
				}
				
				versionCode = packInfo.versionCode;
				versionName = packInfo.versionName;
			}
			catch (NameNotFoundException e)
			{
				e.printStackTrace();
			}
			
			strVersion = versionName;
			
		}
		while (false);

		return strVersion;
	}
	
	/**
	 * Caches the package name after URL-encoding it as UTF-8, so a name of letters, digits, dots
	 * and underscores comes back unchanged. If the lookup or the encoding fails, the field stays
	 * null and the next call tries again.
	 */
	public static String getEncodedPackageName()
	{
		String strEncodedPackageName = null;
		
		do
		{
			if(isUninitialized())
			{
				break;
			}
			
			if (!StringUtils.isEmpty(encodedPackageName))
			{
				strEncodedPackageName = encodedPackageName;
				break;
			}
			
			PackageManager packageManager = application.getPackageManager();
			if(packageManager != null)
			{
				try
				{
					PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), PackageManager.GET_CONFIGURATIONS);
					encodedPackageName = URLEncoder.encode(packageInfo.packageName, "UTF-8");
				}
				catch (NameNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				
				strEncodedPackageName = encodedPackageName;
			}
		}
		while (false);
		
		return strEncodedPackageName;
	}
	
	/**
	 * Returns a manifest meta-data value through toString, so an integer value 12 comes back as
	 * "12". An empty name, no init, a missing meta-data bundle or a missing key each give null.
	 */
	public static String getMetaData(String name)
	{
		if(StringUtils.isEmpty(name))
		{
			return null;
		}
		
		String data = null;
		
		do
		{
			if(isUninitialized())
			{
				break;
			}
			
			PackageManager packageManager = application.getPackageManager();
			if(packageManager == null)
			{
				break;
			}
			
			try
			{
				ApplicationInfo appInfo = packageManager.getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
				if(appInfo == null || appInfo.metaData == null)
				{
					break;
				}
				
				Object object = appInfo.metaData.get(name);
				if(object != null)
				{
					data = object.toString();
				}
			}
			catch (NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		while(false);
		
		return data;
	}
	
	/**
	 * Falls back to the literal "unknow" when UMENG_CHANNEL is absent or empty.
	 */
	public static String getChannel()
	{
		String channel = getMetaData("UMENG_CHANNEL");
		if(StringUtils.isEmpty(channel))
		{
			return "unknow";
		}
		
		return channel;
	}
	
	/**
	 * An empty value from APPRuntime is not treated as cached, so it is fetched again on the next
	 * call.
	 */
	public static String getUdid()
	{
		if(!StringUtils.isEmpty(udid))
		{
			return udid;
		}
		
		udid = APPRuntime.get_udid();
		return udid;
	}
	
	public static String getPushToken()
	{
		return PushHelper.getRegistrationId(application);
	}
	
	/**
	 * 获取软件安装时间
	 * @param mContext
	 * @return
	 */
	public static String getFirstInstallTime(Context mContext)
	{
		// Formats the install timestamp in the default time zone as
		// year_month_day_hour_minute_second, with underscores between the fields. It returns an
		// empty string when the package lookup fails.
		PackageManager packageManager = mContext.getPackageManager();
		PackageInfo packageInfo = null;
		try
		{
			packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
			return "";
		}
		DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String time = dateFormat.format(new Date(packageInfo.firstInstallTime));
		if(time == null || time.equals(""))
		{
			time = packageInfo.firstInstallTime + "";
		}
		return time;
	}
	
	/**
	 * 获取软件最后一次更新时间
	 * @param mContext
	 * @return
	 */
	public static String getLastUpdateTime(Context mContext)
	{
		// Uses the same format as getFirstInstallTime, applied to lastUpdateTime.
		PackageManager packageManager = mContext.getPackageManager();
		PackageInfo packageInfo = null;
		try
		{
			packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
			return "";
		}
		DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String time = dateFormat.format(new Date(packageInfo.lastUpdateTime));
		if(time == null || time.equals(""))
		{
			time = packageInfo.lastUpdateTime + "";
		}
		return time;
	}
}
