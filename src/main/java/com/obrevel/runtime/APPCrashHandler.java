/*
 * Turns an uncaught Java exception, or a native crash reported through NativeException, into a
 * JSON report saved as a zipped file in the app's crash directory. install makes the singleton the
 * default uncaught-exception handler and remembers the previous one. On a crash, JavaException
 * gathers the exception and its cause chain, app and device details, and the activity frames kept
 * by APPActivityMonitor. It saves them, hands the exception to the previous handler and then exits
 * the process. _is_handling lets only the first crash be written, and install must run before any
 * crash because the report helpers read the stored _context.
 */
package com.obrevel.runtime;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.text.format.Formatter;

import com.obrevel.util.AppInfo;
import com.obrevel.util.FileUtils;
import com.obrevel.util.JsonUtil;
import com.obrevel.util.NetworkUtil;
import com.obrevel.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class APPCrashHandler implements Thread.UncaughtExceptionHandler {


    public static final String CRASH_LOG_FILENAME = "msc.android.crash.log";

    //是否正在处理崩溃
    public static AtomicBoolean _is_handling = new AtomicBoolean(false);

    /**
     * Set by install; the app-info, build-date and memory helpers call into it while a report is
     * built.
     */
    public static Context _context = null;

    //默认
    public static Thread.UncaughtExceptionHandler _default_exception_handler = null;

    public static String _startup_datetime = null;
    public static String _crashed_datetime = null;

    /**
     * The underscore-only pattern keeps the timestamps usable inside crash file names.
     */
    public static DateFormat _datetime_formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

    //须在格式化器之后创建
    public static APPCrashHandler _app_crash_handler = new APPCrashHandler();


    //获取实例
    public static APPCrashHandler instance(){
        // Returns the one instance created when the class is initialized; the constructor is
        // private.
        return _app_crash_handler;
    }


    //构造函数
    private APPCrashHandler(){
        // The startup time is taken when the class is first initialized, not when install runs.
        _startup_datetime = _datetime_formatter.format(new Date());
    }


    //安装
    public boolean install(Context context){

        //避免重复
        if( Thread.getDefaultUncaughtExceptionHandler() == this ){

            // Returning here keeps a repeated install from saving this handler as the previous
            // one, which would make JavaException hand the exception back to itself.
            return true;
        }

        _context = context;

        //获取默认处理方式
        _default_exception_handler = Thread.getDefaultUncaughtExceptionHandler();

        //设置当前为默认
        Thread.setDefaultUncaughtExceptionHandler(this);

        return true;
    }


    //卸载
    public void uninstall(){

        //恢复
        if( _default_exception_handler != null ){
            // The previous handler is restored only if one was saved; otherwise this handler stays
            // the default.
            Thread.setDefaultUncaughtExceptionHandler(_default_exception_handler);
        }

        //空置
        _default_exception_handler = null;
    }


    /**
     * JavaException ends the process with System.exit after saving. If another crash is already
     * being handled, it returns -2 and this thread simply finishes.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable exception){

        //崩溃时间
        _crashed_datetime = _datetime_formatter.format(new Date());


        //运行时
        JavaException(thread,exception);
    }


    //格式化堆栈信息
    public static HashMap<String,Object> get_stack_info(String message,String localized_message,StackTraceElement[] frames){

        // Each value is concatenated with "", so a null message is stored as the text "null"
        // rather than omitted.
        HashMap<String,Object> container = new HashMap<String,Object>();

        if( container == null ){
            return null;
        }

        //基础信息
        container.put("message","" + message);
        container.put("localized","" + localized_message);

        // With no frames, the map holds only message and localized and has no "frames" key.
        if( frames == null ){
            return container;
        }

        //帧
        ArrayList<HashMap<String,Object>> frame_list = new ArrayList<HashMap<String,Object>>();

        if( frame_list == null ){
            return null;
        }

        //----------------------------------------------------
        //逐条解析堆栈信息
        //----------------------------------------------------
        for( int i=0;i<frames.length;++i ){


            HashMap<String,Object> item = new HashMap<String, Object>();

            if( item == null ){

                return null;
            }

            // All frame fields are stored as strings, including the line number; a native frame's
            // line number of -2 becomes "-2".
            item.put("class_name","" + frames[i].getClassName());
            item.put("method_name","" + frames[i].getMethodName());
            item.put("file_name","" + frames[i].getFileName());
            item.put("line_number","" + frames[i].getLineNumber());

            // The "native" key appears only on native frames, so readers must treat its absence as
            // false.
            if( frames[i].isNativeMethod() ){
                item.put("native","1");
            }

            frame_list.add(item);
        }

        container.put("frames",frame_list);

        return container;
    }


    //获取APP信息
    public static HashMap<String,Object> get_app_info(Context context){

        HashMap<String,Object> container = new HashMap<String,Object>();

        if( container == null ){
            return null;
        }

        // Every value is concatenated with "" so the map holds strings only, and null values
        // become "null".
        String package_name = AppInfo.getEncodedPackageName();
        String version_name = AppInfo.getVersionName();
        String version_code = "" + AppInfo.getVersionCode();

        container.put("package_name","" + package_name);
        container.put("version_name","" + version_name);
        container.put("version_code","" + version_code);

        container.put("channel","" + AppInfo.getChannel());

        // datetime_now is the crash time set by the crash path, not the time this map is built.
        container.put("datetime_startup","" + _startup_datetime);
        container.put("datetime_now","" + _crashed_datetime);
        // get_build_date opens the installed APK, so this entry can be "" when that fails.
        container.put("datetime_build","" + get_build_date(context));
        container.put("datetime_first_install","" + AppInfo.getFirstInstallTime(context));
        container.put("datetime_last_install","" + AppInfo.getLastUpdateTime(context));

        return container;
    }


    //获取设备信息
    @SuppressWarnings("deprecation")
    public static HashMap<String,Object> get_device_info(Context context) {

        //容器
        HashMap<String,Object> container = new HashMap<String,Object>();

        if( container == null ){
            return null;
        }

        //基础信息
        String udid = AppInfo.getUdid();

        // The memory entries are human-readable sizes or "UNKNOW", not raw numbers.
        container.put("UDID","" + udid);
        container.put("memory_avail","" + get_avail_memory(_context));
        container.put("memory_total","" + get_total_memory(_context));
        container.put("memory_process","" + get_process_memory(_context));


        //网络部分
        NetworkInfo active_network_info = NetworkUtil.getActiveNetworkInfo();
        // The network keys are present only when there is an active network, so a report made
        // offline has none of them.
        if( active_network_info != null ){

            //基础信息
            container.put("network_name","" + active_network_info.getTypeName());
            container.put("network_type","" + active_network_info.getType());

            //网络状态
            container.put("network_sub_name","" + active_network_info.getSubtypeName());
            container.put("network_sub_type","" + active_network_info.getSubtype());

            //是否有效
            container.put("network_is_connected","" + active_network_info.isConnected());

            //代理信息
            container.put("network_proxy_host","" + NetworkUtil.getProxyHost());
            container.put("network_proxy_port","" + NetworkUtil.getProxyPort());

        }



        container.put("android.os.Build.VERSION.SDK_INT","" + Build.VERSION.SDK_INT);//SDK Version
        container.put("android.os.Build.VERSION.RELEASE","" + Build.VERSION.RELEASE);
        container.put("android.os.Build.VERSION.CODENAME","" + Build.VERSION.CODENAME);
        container.put("android.os.Build.VERSION.INCREMENTAL","" + Build.VERSION.INCREMENTAL);
        container.put("android.os.Build.ID","" + Build.ID);
        container.put("android.os.Build.HOST","" + Build.HOST);
        container.put("android.os.Build.TAGS","" + Build.TAGS);
        container.put("android.os.Build.SERIAL","" + Build.SERIAL);
        container.put("android.os.Build.MODEL","" + Build.MODEL);
        container.put("android.os.Build.HARDWARE","" + Build.HARDWARE);
        container.put("android.os.Build.DEVICE","" + Build.DEVICE);
        container.put("android.os.Build.MANUFACTURER","" + Build.MANUFACTURER);
        container.put("android.os.Build.BOARD","" + Build.BOARD);
        container.put("android.os.Build.BRAND","" + Build.BRAND);
        container.put("android.os.Build.DISPLAY","" + Build.DISPLAY);
        container.put("android.os.Build.BOOTLOADER","" + Build.BOOTLOADER);
        container.put("android.os.Build.FINGERPRINT","" + Build.FINGERPRINT);
        container.put("android.os.Build.PRODUCT","" + Build.PRODUCT);
        container.put("android.os.Build.TYPE","" + Build.TYPE);
        container.put("android.os.Build.UNKNOWN","unknown");
        container.put("android.os.Build.USER","" + Build.USER);
        container.put("android.os.Build.TIME","" + Build.TIME);
        container.put("OS.ARCH","" + System.getProperty("os.arch"));

        //21以下
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){

            // Before API 21 the two single ABI fields are used. From API 21 the SUPPORTED_ABIS
            // arrays are written through Arrays.toString, in a form such as "[arm64-v8a,
            // armeabi-v7a]".
            container.put("android.os.Build.CPU_ABI_1","" + Build.CPU_ABI);
            container.put("android.os.Build.CPU_ABI_2","" + Build.CPU_ABI2);

        }else{

            container.put("android.os.Build.SUPPORTED_ABIS","" + Arrays.toString(Build.SUPPORTED_ABIS) );
            container.put("android.os.Build.SUPPORTED_32_BIT_ABIS","" + Arrays.toString( Build.SUPPORTED_32_BIT_ABIS) );
            container.put("android.os.Build.SUPPORTED_64_BIT_ABIS","" + Arrays.toString( Build.SUPPORTED_64_BIT_ABIS) );
        }

        return container;
    }


    //Java部分
    public static int JavaException(Thread thread,Throwable exception){

        //非法
        if( exception == null ){

            // Returns -1 for a null exception without touching the handling flag.
            return -1;
        }

        //重复
        if( ! _is_handling.compareAndSet(false,true) ){

            // Returns -2 when a Java or native crash is already being handled; nothing in this
            // class resets the flag, so only one report is written per process.
            return -2;
        }

        //----------------------------------------------------
        //时间赋值
        //----------------------------------------------------
        _crashed_datetime = _datetime_formatter.format(new Date());

        //----------------------------------------------------
        //堆栈存储
        //----------------------------------------------------
        HashMap<String,Object> container = new HashMap<String,Object>();
        if( container == null ){
            return -3;
        }

        //帧
        HashMap<String,Object> stack_container = get_stack_info(exception.getMessage(),exception.getLocalizedMessage(),exception.getStackTrace());

        if( stack_container != null ){
            container.put("stack_info",stack_container);
        }

        //含caused_by模式
        ArrayList<HashMap<String,Object>> frames_container = new ArrayList<HashMap<String,Object>>();

        // Walks the cause chain from the outermost exception inward. For A caused by B caused by
        // C, stack_info describes A and stack_info_ex holds B then C.
        Throwable child_exception = exception.getCause();
        while( child_exception != null ){

            //基础信息
            String child_message = child_exception.getMessage();
            String child_localized_message = child_exception.getLocalizedMessage();
            StackTraceElement[] child_stack_trace = child_exception.getStackTrace();

            //保存帧的过程
            if( child_stack_trace != null ){
                HashMap<String,Object> item = get_stack_info(child_message,child_localized_message,child_stack_trace);
                if( item != null ){
                    frames_container.add(item);
                }
            }

            //逐个获取
            child_exception = child_exception.getCause();
        }

        // stack_info_ex is always present, as an empty list when there is no cause.
        container.put("stack_info_ex",frames_container);

        //----------------------------------------------------
        //存入APP信息
        //----------------------------------------------------
        HashMap<String,Object> app_map = get_app_info(_context);
        if( app_map != null ){
            container.put("app_info",app_map);
        }

        //----------------------------------------------------
        //存入Device信息
        //----------------------------------------------------
        HashMap<String,Object> device_map = get_device_info(_context);
        if( device_map != null ){
            container.put("device_info",device_map);
        }

        //----------------------------------------------------
        //存入ActivityMonitor
        //----------------------------------------------------
        if( APPActivityMonitor._activity_table != null ){

            // The live frame list is stored, not a copy, so it is serialized as it stands when
            // save_crash_content runs.
            container.put("activity_monitor",APPActivityMonitor._activity_table);
        }


        //----------------------------------------------------
        //保存信息
        //----------------------------------------------------
        save_crash_content(container);




        //----------------------------------------------------
        //此处可以决定是否接着处理
        //----------------------------------------------------
        if( _default_exception_handler != null ){

            // The previous handler runs only after the report is on disk, so whatever it does
            // cannot stop the file being written. If it returns, System.exit ends the process.
            _default_exception_handler.uncaughtException(thread,exception);
        }


        //退出
        System.exit(-1);

        return 0;
    }


    //Native部分
    public static int NativeException(String backtrace){

        // A null or empty backtrace returns -1 before the handling flag is claimed, so a later
        // valid report can still be written.
        if( backtrace == null || backtrace.equals("") ){

            return -1;
        }

        //重复
        if( ! _is_handling.compareAndSet(false,true) ){

            return -2;
        }

        //----------------------------------------------------
        //时间赋值
        //----------------------------------------------------
        _crashed_datetime = _datetime_formatter.format(new Date());

        //----------------------------------------------------
        //堆栈存储
        //----------------------------------------------------
        HashMap<String,Object> container = new HashMap<String,Object>();
        if( container == null ){
            return -3;
        }

        //帧
        HashMap<String,Object> stack_container = get_stack_info("UNKNOW-NATIVE","UNKNOW-NATIVE",Thread.currentThread().getStackTrace());
        // With no Java exception, stack_info holds the current thread's Java stack under a fixed
        // placeholder message.
        if( stack_container != null ){

            container.put("stack_info",stack_container);
        }

        //----------------------------------------------------
        //存入APP信息
        //----------------------------------------------------
        HashMap<String,Object> app_map = get_app_info(_context);
        if( app_map != null ){
            container.put("app_info",app_map);
        }

        //----------------------------------------------------
        //存入Device信息
        //----------------------------------------------------
        HashMap<String,Object> device_map = get_device_info(_context);
        if( device_map != null ){
            container.put("device_info",device_map);
        }

        if( backtrace != null ){
            // The native backtrace string is stored unparsed beside the Java stack.
            container.put("backtrace",backtrace);
        }

        //----------------------------------------------------
        //保存信息
        //----------------------------------------------------
        save_crash_content(container);


        //退出
        System.exit(-1);

        return 0;
    }


    //保存崩溃信息容器
    public static int save_crash_content(HashMap<String,Object> info_map){

        //容器不能为空
        if( info_map == null ){
            // Returns -1 for a null map and -2 when serialization gives an empty string; otherwise
            // it returns the result of save_to_file.
            return -1;
        }

        //json串
        String json_string = JsonUtil.toJson(info_map);

        if( StringUtils.isEmpty(json_string) ){
            return -2;
        }

        return save_to_file(json_string);
    }


    //保存信息到文件
    public static int save_to_file(String crash_content){

        if (crash_content == null || crash_content.equals("")) {
            return -1;
        }

        // The name joins the crash time T, the current milliseconds M and the pid P into <crash
        // dir>/T.M.P. This gives T.M.P.log and T.M.P.zip, so two crashes in the same second still
        // get different files.
        String save_dir = AppInfo.getCrashDir();

        String full_name = save_dir + "/";
        full_name += _crashed_datetime;
        full_name += "." + System.currentTimeMillis();
        full_name += "." + android.os.Process.myPid();

        String zip_name = full_name + ".zip";
        String log_name = full_name + ".log";


        //写入日志
        File file = new File(log_name);
        // A leftover log with the same name is deleted first; if deletion fails the report is
        // dropped with -2.
        if( file.exists() ){

            boolean rc = file.delete();
            if( ! rc ){
                return -2;
            }
        }

        //覆盖写入
        boolean success = false;
        FileOutputStream outStream;

        try {
            // Opens in overwrite mode; -7 when the file cannot be created.
            outStream = new FileOutputStream(file, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -7;
        }

        try {
            // The JSON is written as UTF-8 so that extras and messages in any language survive.
            outStream.write(crash_content.getBytes("utf-8"));
            outStream.flush();
            success = true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            try {
                // The stream is closed on both success and failure; a close error is only printed.
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if( ! success ){
            // Any write failure returns -8 and leaves the partly written log in place.
            return -8;
        }

        //压缩文件
        int rc = FileUtils.zipFile(zip_name,log_name);
        // The plain log is deleted only after zipping succeeds, so if zipping fails the .log file
        // remains. Either way the method returns 0.
        if( rc == 0 ){
            FileUtils.deleteFile(log_name);
        }

        return 0;
    }


    //获取版本编译时间
    public static String get_build_date(Context context) {
        // Uses the modification time of the classes.dex entry inside the installed APK as the
        // build time. It returns "" if the package info, the APK or the entry cannot be read.
        PackageManager pm = context.getPackageManager();

        if( pm == null ){
            return "";
        }

        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if( ai == null ){
            return "";
        }

        ZipFile zf = null;
        try {
            zf = new ZipFile(ai.sourceDir);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        // The entry is read before the archive is closed; its time stays available on the ZipEntry
        // afterwards.
        ZipEntry ze = zf.getEntry("classes.dex");
        try {
            zf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if( ze == null ){
            return "";
        }

        long rc = ze.getTime();

        DateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String tmp_string = df.format(new Date(rc));

        // Falls back to the raw milliseconds if formatting yields an empty string.
        if( tmp_string == null || tmp_string.equals("")){
            tmp_string = "" + rc;
        }

        return tmp_string;
    }


    //命令运行
    public static String shell_run(String cmd,String workdir) throws IOException {

        StringBuffer tmpStringBuffer = new StringBuffer();

        try{

            // The whole cmd string is one program name with no arguments, so a value such as "ls
            // -l" is looked up as a single executable.
            ProcessBuilder tmpProcessBuilder = new ProcessBuilder(cmd);
            InputStream tmpInputStream = null;
            // Without a workdir the process runs in the current directory.
            if( workdir != null ){
                tmpProcessBuilder.directory(new File(workdir));
            }
            // Merging stderr into stdout lets one read loop drain both, so the child cannot block
            // on a full error pipe.
            tmpProcessBuilder.redirectErrorStream(true);

            tmpInputStream = tmpProcessBuilder.start().getInputStream();

            byte[] tmpBuffer = new byte[8192];
            while( true )
            {
                int read = tmpInputStream.read(tmpBuffer);
                // A negative count marks end of stream. Each chunk is decoded with the platform
                // default charset as it arrives.
                if( read < 0 ){
                    break;
                }
                if( read != 0 ){
                    tmpStringBuffer.append(new String(tmpBuffer, 0, read));
                }
            }

            if( tmpInputStream != null ){
                tmpInputStream.close();
            }

        }catch( Exception e ){

            // A failure reaches the caller as the declared IOException.
            e.printStackTrace();
            // Any failure, including a bad directory or a missing program, reaches the caller as
            // an IOException wrapping the original.
            throw new IOException(e);
        }

        return tmpStringBuffer.toString();
    }


    //获取可用运行内存大小
    public static String get_avail_memory(Context context) {

        // Returns "UNKNOW" without the activity service; otherwise the available bytes are
        // formatted by Formatter as a short size string.
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if( am == null ){
            return "UNKNOW";
        }

        //得到内存大小
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        //格式化字符串
        return Formatter.formatFileSize(context, mi.availMem);
    }


    //获取总运行内存
    public static String get_total_memory(Context context) {


        long totalMemorySize = 0;
        String path = "/proc/meminfo";
        try {
            FileReader fr = new FileReader(path);
            BufferedReader br = new BufferedReader(fr, 8192);

            String memoryLine = br.readLine();    //获得系统总内存，单位KB

            // The first line of /proc/meminfo reads like "MemTotal:  3878912 kB". Splitting on
            // whitespace gives "3878912" at index 1, and multiplying by 1024 converts it to bytes.
            // Any failure leaves 0, which is formatted as a zero size.
            totalMemorySize = Integer.valueOf(memoryLine.split("\\s+")[1])
                    .intValue() * 1024L;

            br.close();

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch ( NumberFormatException e) {
            e.printStackTrace();
        } catch ( IOException e ) {
            e.printStackTrace();
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return Formatter.formatFileSize(context, totalMemorySize);
    }


    //获取进程运行内存
    public static String get_process_memory(Context context) {

        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        if( activityManager == null ){
            return "UNKNOW";
        }

        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();

        String tmp_string = "UNKNOW";
        // Each process whose name contains the package name matches, and a later match overwrites
        // an earlier one. The result therefore describes the last matching process in the list.
        // Every process name and pid is also printed to standard output.
        for( ActivityManager.RunningAppProcessInfo proc : procList ){
            System.out.println( proc.processName + String.format(",pid = %d",proc.pid) );

            if( proc.processName.indexOf(context.getPackageName()) != -1 ){

                int[] pids = new int[]{proc.pid};
                // Only one pid is passed, so index 0 is the only entry read; Debug.MemoryInfo
                // reports these sizes in kilobytes.
                Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);

                StringBuffer buffer = new StringBuffer();
                buffer.append(" proccess Name:").append(proc.processName).append(" pid:").append(proc.pid)
                        .append(" dalvikPrivateDirty:").append(memoryInfo[0].dalvikPrivateDirty)
                        .append(" dalvikPss:").append(memoryInfo[0].dalvikPss)
                        .append(" dalvikSharedDirty:").append(memoryInfo[0].dalvikSharedDirty)
                        .append(" nativePrivateDirty:").append(memoryInfo[0].nativePrivateDirty)
                        .append(" nativePss:").append(memoryInfo[0].nativePss)
                        .append(" nativeSharedDirty:").append(memoryInfo[0].nativeSharedDirty)
                        .append(" otherPrivateDirty:").append(memoryInfo[0].otherPrivateDirty)
                        .append(" otherPss:").append(memoryInfo[0].otherPss)
                        .append(" otherSharedDirty:").append(memoryInfo[0].otherSharedDirty)
                        .append(" TotalPrivateDirty:").append(memoryInfo[0].getTotalPrivateDirty())
                        .append(" TotalPss:").append(memoryInfo[0].getTotalPss())
                        .append(" TotalSharedDirty:").append(memoryInfo[0].getTotalSharedDirty());

                tmp_string = buffer.toString();
            }
        }

        // Stays "UNKNOW" when no running process name contains the package name.
        return tmp_string;
    }


}
