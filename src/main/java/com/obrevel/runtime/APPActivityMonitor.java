/*
 * Keeps a rolling log of activity creations and destructions for crash reports. monitor_activity
 * registers application-wide lifecycle callbacks once; they add a "push" frame when an activity is
 * created and a "pop" frame when it is destroyed. Each frame records the activity class, its
 * calling activity and its intent extras. Frames go into a shared synchronized list capped at 32
 * entries, which to_json_string serializes and APPCrashHandler embeds directly in its report.
 */
package com.obrevel.runtime;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.obrevel.util.JsonUtil;
import com.obrevel.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class APPActivityMonitor {




    //Activity记录表
    public static List<ActivityMonitorModel> _activity_table = Collections.synchronizedList(new ArrayList<ActivityMonitorModel>());




    //添加监控标识
    public static AtomicBoolean _activity_monitored = new AtomicBoolean(false);




    //打点监控
    public static void monitor_activity(Application application){

        //仅执行一次
        if( ! _activity_monitored.compareAndSet(false,true) ){
            // compareAndSet lets only the first caller through, even under concurrent calls, so
            // the callbacks are never registered twice and frames are never doubled.
            return ;
        }

        //重置
        _activity_table.clear();

        // Activity lifecycle callbacks exist only from API 14; below that nothing is registered
        // and the table stays empty.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){

            //监控
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStopped(Activity activity){

                }

                @Override
                public void onActivityStarted(Activity activity){

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState){

                }

                @Override
                public void onActivityResumed(Activity activity){

                }

                @Override
                public void onActivityPaused(Activity activity){

                }

                @Override
                public void onActivityDestroyed(Activity activity){

                    //出栈
                    add_frame(activity,"pop");
                }

                // Only creation and destruction add frames; the other callbacks are left empty so
                // the table reads as a push/pop sequence.
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState){

                    //入栈
                    add_frame(activity,"push");
                }
            });

        }
    }


    //添加监控帧
    public static void add_frame(Activity activity,String type){

        // A null activity or an empty type is dropped without recording anything.
        if( activity==null ){
            return ;
        }
        if( StringUtils.isEmpty(type) ){
            return ;
        }
        if( _activity_table==null ){
            return ;
        }

        //创建
        ActivityMonitorModel model = new ActivityMonitorModel();

        //来源
        ComponentName componentName = activity.getCallingActivity();
        // getCallingActivity is non-null only when the activity was started for a result;
        // otherwise from keeps its default "".
        if( componentName != null ){

            model.from = componentName.getClassName();
        }

        model.type = type;
        model.name = activity.getClass().getName();

        //参数
        Intent intent = activity.getIntent();
        if( intent != null ){
            Bundle bundle = intent.getExtras();
            if( bundle != null ){

                //所有键值
                Set<String> keys = bundle.keySet();
                for( String key : keys ){

                    // Extras are stored as raw objects, so how they appear in the report depends
                    // on how JsonUtil serializes each value type.
                    Object obj = bundle.get(key);
                    model.args.put(key,obj);
                }
            }
        }

        //添加，最多保留32条
        synchronized( _activity_table ){
            // The add, size check and remove must run under one lock; the synchronized list makes
            // each call atomic but not the sequence. Example: the 33rd frame makes the size 33, so
            // the oldest entry is removed and 32 remain.
            _activity_table.add(model);
            if( _activity_table.size() > 32 ){
                _activity_table.remove(0);
            }
        }
    }


    //堆栈转为json
    public static String to_json_string(){

        // An empty string is returned both when the table is missing and when it has no frames.
        String json_string = "";

        if( _activity_table == null ){
            return json_string;
        }

        //同步
        synchronized( _activity_table ){

            // The emptiness check runs inside the lock so a frame added between the check and the
            // conversion cannot be missed.
            if( _activity_table.isEmpty() ){
                return json_string;
            }

            //转换
            json_string = JsonUtil.toJson(_activity_table);
        }

        return json_string;
    }



    //Activity对象结构
    public static class ActivityMonitorModel{
        /**
         * The string fields default to "" so unset fields serialize as empty strings rather than
         * null.
         */
        public String type = "";
        public String name = "";
        public String from = "";
        public HashMap<String,Object> args = new HashMap<>();
    }
}
