/*
 * Decides whether an offered update applies to this install. invalid() returns true if the offer
 * is disabled or incomplete, if this udid or channel is not in a non-empty target list, or if the
 * installed version is already current. is_force_update builds on invalid(): a valid offer is
 * forced unless allow_ignore lists the installed version code.
 */
package com.obrevel.model;

import com.obrevel.util.AppInfo;
import com.obrevel.util.StringUtils;
import com.obrevel.runtime.APPRuntime;

import java.util.ArrayList;

public class UPDateModel { // update
	
	public String url;
	public String enable;
	public String size;		// 文件绝对大小
	public String crc32;
	public String version; 	// 版本号(only number)
	public String title;
	public String content;
	public ArrayList<String> limit_udids; // 目标用户(only udid)
	public ArrayList<String> limit_channels; // 目标渠道(only name)
	public ArrayList<String> allow_ignore; // 允许忽略更新的版本号
	
	public boolean invalid() { // 更新失败的所有情况
		boolean result = true;
		do {
			if ( 1 != StringUtils.toInt(enable, 0) ) break;
			if ( StringUtils.isEmpty(url) ) break;
			if ( StringUtils.isEmpty(size) ) break;
			if ( StringUtils.isEmpty(crc32) ) break;
			if ( StringUtils.isEmpty(title) ) break;
			if ( StringUtils.isEmpty(content) ) break;
			do {
				if ( null == limit_udids || limit_udids.isEmpty() ) break;
				String udid = APPRuntime.get_udid();
				// With a target list present, an unknown udid counts as not targeted.
				if ( StringUtils.isEmpty(udid) ) return true;
				boolean is_limited = true;
				for ( int i = 0; i < limit_udids.size(); i++ ) {
					if ( udid.equals( "" + limit_udids.get(i) ) ) {
						is_limited = false;
						break;
					}
				}
				if ( is_limited ) return true;
			} while ( false );
			do {
				if ( null == limit_channels || limit_channels.isEmpty() ) break;
				String channel = AppInfo.getChannel();
				// The channel filter works the same way, so a missing channel excludes the device.
				if ( StringUtils.isEmpty(channel) ) return true;
				boolean is_limited = true;
				for ( int i = 0; i < limit_channels.size(); i++ ) {
					if ( channel.equals( "" + limit_channels.get(i) ) ) {
						is_limited = false;
						break;
					}
				}
				if ( is_limited ) return true;
			} while ( false );
			// Installed code 12 with version "15" continues to result = false; a missing or
			// unreadable version reads as 0, so any installed code stops here.
			if ( AppInfo.getVersionCode() >= StringUtils.toInt(version, 0) ) break;
			result = false;
		} while ( false );
		return result;
	}
	
	/**
	 * Example: if installed code 14 is listed in allow_ignore the update is optional, and if
	 * allow_ignore is empty any valid update is forced.
	 */
	public boolean is_force_update() {
		boolean result = false;
		do {
			if ( invalid() ) {
				result = false;
				break;
			}
			if ( null == allow_ignore || allow_ignore.isEmpty() ) { // allow_ignore never set
				result = true;
				break;
			}
			String code = "" + AppInfo.getVersionCode();
			result = true;
			for ( int i = 0; i < allow_ignore.size(); i++ ) {
				if ( code.equals( allow_ignore.get(i) ) ) {
					result = false;
					break;
				}
			}
		} while ( false );
		return result;
	}
}
