/*
 * Converts between JSON text and objects with a new Gson on every call, printing the stack trace
 * of any exception and answering null in its place.
 */
package com.obrevel.util;

import com.google.gson.Gson;

/**
 * Gson wrappers that report failure as null instead of throwing.
 */
public class JsonUtil {
    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return new Gson().fromJson(json, cls);
        } catch (Exception e) {
            e.printStackTrace();
            // Null also comes back whenever Gson itself answers null, so a caller cannot tell a
            // parse failure from such a result.
            return null;
        }
    }

    public static String toJson(Object obj) {
        try {
            return new Gson().toJson(obj);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
