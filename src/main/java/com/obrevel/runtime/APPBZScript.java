package com.obrevel.runtime;

/**
 * Native entry points; the library providing them must be loaded before any call.
 */
public class APPBZScript {




    //初始化
    public native static int initialize(String workRoot);



    //启用
    public native static int enable(String fullName);



    //禁用
    public native static int disable(String fullName);



    //重置
    public native static void reset();



    //析构
    public native static void release();



    //分析
    public native static String analyse(int size);





}
