/*
 * Holds a script list read from JSON-style fields. invalid() gates every other method: it needs
 * enable to read as 1, a non-empty url and at least one script. Calling build() removes null or
 * invalid scripts so that get and find only see usable entries.
 */
package com.obrevel.model;

import com.obrevel.util.StringUtils;

import java.util.ArrayList;

public class ScriptConfigModel {
	/* members */
	public String enable;
	public String url;
	public ArrayList<ScriptModel> scripts;
	
	
	public boolean invalid() {
		do {
			if ( 1 != StringUtils.toInt(enable, 0) ) break;
			if ( StringUtils.isEmpty(url) ) break;
			if ( null == scripts || scripts.isEmpty() ) break;
			return false;
		} while ( false );
		return true;
	}
	
	public int get_script_total() {
		do {
			if ( invalid() ) break;
			return scripts.size();
		} while ( false );
		return 0;
	}
	
	public void build() {
		do {
			if ( invalid() ) break;
			for ( int i = 0; i < scripts.size(); i++ ) {
				ScriptModel script = scripts.get(i);
				if ( null == script || script.invalid() ) {
					// Stepping i back after a removal keeps the element that shifted into slot i
					// from being skipped. If every script is removed, invalid() becomes true
					// afterwards.
					scripts.remove(i);
					i--;
					continue;
				}
			}
		} while ( false );
	}
	
	public ScriptModel get(int pos) {
		do {
			if ( invalid() ) break;
			if ( pos < 0 || pos >= scripts.size() ) break;
			return scripts.get(pos);
		} while ( false );
		return null;
	}
	
	public ScriptModel find(String udid) {
		do {
			if ( StringUtils.isEmpty(udid) ) break;
			if ( invalid() ) break;
			for ( int i = 0; i < scripts.size(); i++ ) {
				ScriptModel script = scripts.get(i);
				if ( null == script ) continue;
				if ( udid.equals( script.udid ) ) return script;
			}
		} while ( false );
		return null;
	}
}
