/*
 * Describes one downloadable script whose fields all arrive as strings. invalid() accepts it only
 * when enable is exactly "1" and every descriptive field and tag list is present. The chosen flag
 * is kept separately as "1" or "0".
 */
package com.obrevel.model;

import com.obrevel.util.StringUtils;

import java.util.ArrayList;

public class ScriptModel {
	/* members */
	public String chosen;
	public String enable;
	public String udid; // unique id
	public String size;
	public String crc32;
	public String owner;
	public String title;
	public String brief;
	public ArrayList<String> tags;
	
	public ScriptModel() {
		chosen = null;
		enable = null;
		udid = null;
		size = null;
		crc32 = null;
		owner = null;
		title = null;
		brief = null;
		tags = null;
	}
	
	public boolean invalid() {
		do {
			if ( StringUtils.isEmpty(enable) || !enable.equals("1") ) break;
			if ( StringUtils.isEmpty(udid) ) break;
			// size must read as a positive number and crc32 as a nonzero one; anything read as 0
			// is rejected.
			if ( StringUtils.toInt(size, 0) <= 0 ) break;
			if ( 0 == StringUtils.parseLong(crc32, 0L) ) break;
			if ( StringUtils.isEmpty(owner) ) break;
			if ( StringUtils.isEmpty(title) ) break;
			if ( StringUtils.isEmpty(brief) ) break;
			if ( null == tags || tags.isEmpty() ) break;
			return false;
		} while ( false );
		return true;
	}
	
	/**
	 * Only the exact text "1" counts as chosen, so null, "0" or any other text gives false.
	 */
	public boolean get_chosen() {
		do {
			if ( StringUtils.isEmpty(chosen) ) break;
			if ( !chosen.equals("1") ) break;
			return true;
		} while ( false );
		return false;
	}
	
	public void set_chosen(boolean b) {
		if ( b ) chosen = "1";
		else chosen = "0";
	}
}
