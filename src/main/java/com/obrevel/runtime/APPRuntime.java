package com.obrevel.runtime;

public class APPRuntime {

    public static native int initialize(Object context);

    public static native String get_udid();

    public static native String get_file_md5(String path);

    public static native long get_file_crc32(String path);

    public static native String calc(
            int engs_year,
            int engs_month,
            int engs_day,
            int engs_hour,
            int engs_year2,
            int engs_month2,
            int engs_day2,
            boolean isDLY
    );

    static {
        // Runs when the class is first initialized, so the library is loaded before any native
        // method here is called.
        System.loadLibrary("app_runtime");
    }

}
