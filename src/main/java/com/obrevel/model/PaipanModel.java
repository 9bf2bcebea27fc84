/*
 * Holds the input and computed output of one chart, and serialises it to and from JSON with Gson.
 * A caller builds a BaseData, passes it to initialize, which keeps it only if its birth data
 * passes BaseData.invalid. The computed strings and the FrameData arrays are then filled from
 * outside this code. from_json_string and to_json_string map the public fields directly and return
 * null instead of throwing. Each invalid() method returns true when a check fails, so false means
 * usable.
 */
package com.obrevel.model;

import com.obrevel.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;

public class PaipanModel implements Serializable {
	
	/* models */
	public static class BaseData implements Serializable {
		public String _name;
		public int _sex;
		public int _year;
		public int _month;
		public int _day;
		public int _hour;
		public int _minute;
		public int _second;
		public boolean _is_use_timediff;
		public ArrayList<String> _desc_table;
		
		/**
		 * The defaults are not a usable date: year 0 is below MIN_YEAR, so invalid() stays true
		 * until a real date is assigned.
		 */
		public BaseData() {
			_name = "未知";
			_sex = 1;
			_year = 0;
			_month = 0;
			_day = 0;
			_hour = -1;
			_minute = -1;
			_second = -1;
			_is_use_timediff = false;
			_desc_table = null;
		}
		
		/**
		 * Starts from the same defaults, so a null argument gives a default object; every field
		 * but _desc_table is copied, and _desc_table always stays null.
		 */
		public BaseData(BaseData data) {
			_name = "未知";
			_sex = 1;
			_year = 0;
			_month = 0;
			_day = 0;
			_hour = -1;
			_minute = -1;
			_second = -1;
			_is_use_timediff = false;
			_desc_table = null;
			if ( null != data ) {
				_name = data._name;
				_sex = data._sex;
				_year = data._year;
				_month = data._month;
				_day = data._day;
				_hour = data._hour;
				_minute = data._minute;
				_second = data._second;
				_is_use_timediff = data._is_use_timediff;
			}
		}
		
		public String get_date() {
			return ( "" + _year + "/" + _month + "/" + _day );
		}
		
		public String get_time() {
			return ( "" + _hour + ":" + _minute + ":" + _second );
		}
		
		/**
		 * Numbers are not padded, so defaults print as "0/0/0 -1:-1:-1".
		 */
		public String get_date_time() {
			return ( "" + _year + "/" + _month + "/" + _day + " " + _hour + ":" + _minute + ":" + _second );
		}
		
		/**
		 * Only sex, year, month and day are checked; hour, minute, second and the time-difference
		 * flag are accepted as they are.
		 */
		public boolean invalid() {
			do {
				if ( 0 == _sex || 1 == _sex ) {
				} else break;
				if ( _year < MIN_YEAR || _year > MAX_YEAR ) break;
				if ( _month <= 0 || _month > 12 ) break;
				// The upper bound follows the calendar, e.g. 1900/2/29 is rejected because
				// get_days_of_month(1900, 2) gives 28.
				if ( _day <= 0 || _day > get_days_of_month(_year, _month) ) break;
				return false;
			} while ( false );
			return true;
		}
	}
	public static final int MIN_YEAR = 1900;
	public static final int MAX_YEAR = 2050;
	/**
	 * Index 0 is padding so a month number indexes the table directly; the February entry is never
	 * read, because get_days_of_month handles month 2 itself.
	 */
	public static final int[] DAYS_OF_MONTH_TABLE = new int[] { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	public static int get_days_of_month(int year, int month) {
		do {
			if ( year < MIN_YEAR || year > MAX_YEAR ) break;
			if ( month <= 0 || month > 12 ) break;
			if ( 2 != month ) return DAYS_OF_MONTH_TABLE[month];
			// Gregorian leap rule: 2024 and 2000 give 29, while 1900 gives 28 because it divides
			// by 100 but not by 400.
			if ( (0 == year % 4) && (0 != year % 100) || (0 == year % 400) ) return 29;
			return 28;
		} while ( false );
		// Out-of-range year or month yields 0, so invalid() rejects every day for it.
		return 0;
	}
	
	public static class FrameData implements Serializable {
		public String ganshen;
		public String tiangan;
		public String dizhi;
		public String zhishen;
		public String[] canggan;
		public String[] cangshen;
		public String state;
		public String nayin;
		public int year;
		public int age;
		
		public FrameData() {
			ganshen = null;
			tiangan = null;
			dizhi = null;
			zhishen = null;
			// Both arrays start with three null slots, which fail invalid() until at least the
			// first entry is set.
			canggan = new String[3];
			cangshen = new String[3];
			state = null;
			nayin = null;
			year = 0;
			age = 0;
		}
		
		public boolean invalid() {
			do {
				if ( StringUtils.isEmpty(ganshen) ) break;
				if ( StringUtils.isEmpty(tiangan) ) break;
				if ( StringUtils.isEmpty(dizhi) ) break;
				if ( StringUtils.isEmpty(zhishen) ) break;
				if ( null == canggan || canggan.length <= 0 || StringUtils.isEmpty(canggan[0]) ) break;
				// canggan may have any nonzero length, but cangshen must have exactly three
				// entries; only the first entry of each is checked for text.
				if ( null == cangshen || cangshen.length != 3 || StringUtils.isEmpty(cangshen[0]) ) break;
				if ( StringUtils.isEmpty(state) ) break;
				if ( StringUtils.isEmpty(nayin) ) break;
				return false;
			} while ( false );
			return true;
		}
	}
	
	/* members */
	public BaseData basedata;
	public String yangli;
	public String yinli;
	public String qiyun;
	public String jiaoyun;
	public String kongwang;
	public String taiyuan;
	public String minggong;
	public String nayin;
	public String prev_jieqi;
	public String next_jieqi;
	public FrameData[] mingpan;
	public FrameData[] dayun;
	public FrameData[][] liunian;
	public int _selected_x;
	public int _selected_y;
	
	public PaipanModel() {
		basedata = null;
		yangli = null;
		yinli = null;
		qiyun = null;
		jiaoyun = null;
		kongwang = null;
		taiyuan = null;
		minggong = null;
		nayin = null;
		prev_jieqi = null;
		next_jieqi = null;
		mingpan = null;
		dayun = null;
		liunian = null;
		_selected_x = 0;
		_selected_y = 0;
	}
	
	/**
	 * Returns null for null or empty input and for any parse failure, including errors such as
	 * OutOfMemoryError, which are printed and swallowed.
	 */
	public static PaipanModel from_json_string(String json_str) {
		PaipanModel result = null;
		do {
			if ( null == json_str || json_str.equals("") ) break;
			Gson gson = new Gson();
			JsonReader reader = new JsonReader(new StringReader(json_str));
			// Lenient mode lets Gson accept relaxed JSON, such as unquoted names or single-quoted
			// strings.
			reader.setLenient(true);
			// The catches run from narrow to broad, since JsonSyntaxException extends
			// JsonParseException and a broader catch placed first would not compile.
			try {
				result = gson.fromJson(reader, PaipanModel.class);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		} while ( false );
		
		return result;
	}
	
	/**
	 * Returns null if Gson fails; otherwise the JSON holds every public field, so from_json_string
	 * can read it back.
	 */
	public String to_json_string() {
		String result = null;
		do {
			Gson gson = new Gson();
			try {
				result = gson.toJson(this);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		} while ( false );
		return result;
	}
	
	/**
	 * Checks only the computed results; basedata and the selection indices are not looked at.
	 */
	public boolean invalid() {
		do {
			if ( StringUtils.isEmpty(yangli) ) break;
			if ( StringUtils.isEmpty(yinli) ) break;
			if ( StringUtils.isEmpty(qiyun) ) break;
			if ( StringUtils.isEmpty(jiaoyun) ) break;
			if ( StringUtils.isEmpty(kongwang) ) break;
			if ( StringUtils.isEmpty(taiyuan) ) break;
			if ( StringUtils.isEmpty(minggong) ) break;
			if ( StringUtils.isEmpty(nayin) ) break;
			if ( StringUtils.isEmpty(prev_jieqi) ) break;
			if ( StringUtils.isEmpty(next_jieqi) ) break;
			if ( null == mingpan || mingpan.length <= 0 ) break;
			if ( null == dayun || dayun.length <= 0 ) break;
			if ( null == liunian || liunian.length <= 0 ) break;
			return false;
		} while ( false );
		return true;
	}
	
	/**
	 * Stores the given object itself, with no copy, and leaves basedata unchanged when bd is null
	 * or rejected.
	 */
	public boolean initialize(BaseData bd) {
		boolean result = false;
		do {
			if ( null == bd || bd.invalid() ) break;
			
			basedata = bd;
			result = true;
		} while ( false );
		return result;
	}
	
}
