/*
 * Holds a list of script result rows, each with title, content and error text.
 */
package com.obrevel.model;

import java.util.ArrayList;

public class ScriptResultModel {
	public static class ScriptResultData {
		public String title;
		public String content;
		public String error;
	}
	/* members */
	public ArrayList<ScriptResultData> table;
}
