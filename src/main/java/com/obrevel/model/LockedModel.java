/*
 * Decides whether this device is blocked: is_locked returns true as soon as the device push token
 * equals an entry of regids, or else the device udid equals an entry of udids. A missing or empty
 * list, or an empty device value, skips that check.
 */
package com.obrevel.model;

import com.obrevel.util.AppInfo;
import com.obrevel.util.StringUtils;

import java.util.ArrayList;

public class LockedModel {
	
	public ArrayList<String> regids; // 被禁用推送的用户
	public ArrayList<String> udids; // 被禁用udid的用户
	
	public boolean is_locked() {
		boolean result = false;
		do {
			if ( null == regids || regids.isEmpty() ) break;
			String pushtoken = AppInfo.getPushToken();
			if ( StringUtils.isEmpty(pushtoken) ) break;
			int i = 0;
			for ( ; i < regids.size(); i++ )
				if ( pushtoken.equals( "" + regids.get(i) ) ) return true;
		} while ( false );
		do {
			if ( null == udids || udids.isEmpty() ) break;
			String udid = AppInfo.getUdid();
			if ( StringUtils.isEmpty(udid) ) break;
			int i = 0;
			for ( ; i < udids.size(); i++ )
				if ( udid.equals( "" + udids.get(i) ) ) return true;
		} while ( false );
		return result;
	}
}
