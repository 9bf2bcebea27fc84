/*
 * Null-tolerant text checks and number parsing that trims the input first and never throws.
 */
package com.obrevel.util;

/**
 * Text helpers. The parse methods answer the given default when the text is null or does not
 * parse.
 */
public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static int toInt(String str, int defValue) {
        try {
            // Trimming lets " 42 " parse as 42; a null str throws on trim, and that, like "4x" or
            // an out-of-range "3000000000", lands in the catch and yields defValue.
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static long parseLong(String str, long defValue) {
        try {
            return Long.parseLong(str.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static float parseFloat(String str, float defValue) {
        try {
            // Float.parseFloat also accepts forms such as "1e3" and "NaN", so these come back as
            // numbers rather than as defValue.
            return Float.parseFloat(str.trim());
        } catch (Exception e) {
            return defValue;
        }
    }
}
