package com.obrevel.runtime;

import com.obrevel.model.ScriptResultModel;
import com.obrevel.util.JsonUtil;
import com.obrevel.util.StringUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Script engine: keeps the enabled script names, and runs each <workRoot>/<name>.spt as
 * JavaScript on the latest chart.
 */
public class APPBZScript {

    private static String workRoot = null;
    private static final List<String> enabled = new ArrayList<String>();


    //初始化
    public static synchronized int initialize(String workRoot) {
        APPBZScript.workRoot = workRoot;
        return 0;
    }



    //启用: the file may not be downloaded yet, so any name is taken once initialized.
    public static synchronized int enable(String fullName) {
        if (StringUtils.isEmpty(workRoot) || StringUtils.isEmpty(fullName)) {
            return -1;
        }
        if (!enabled.contains(fullName)) {
            enabled.add(fullName);
        }
        return 0;
    }



    //禁用
    public static synchronized int disable(String fullName) {
        enabled.remove(fullName);
        return 0;
    }



    //重置
    public static synchronized void reset() {
        enabled.clear();
    }



    //析构
    public native static void release();



    /**
     * 分析: runs the enabled scripts in the order they were enabled, with the global paipan
     * holding the latest chart. A script's value must be an object with title and content. Answers
     * {"table":[...]} with at most size entries (-1 for all), where a script that is missing,
     * fails or gives no title becomes {title: name, error: message}; "" with no script enabled or
     * before any chart.
     */
    public static String analyse(int size) {
        String chart = APPRuntime.latestChart;
        List<String> names;
        String root;
        synchronized (APPBZScript.class) {
            names = new ArrayList<String>(enabled);
            root = workRoot;
        }
        if (names.isEmpty() || StringUtils.isEmpty(chart)) {
            return "";
        }
        if (size >= 0 && names.size() > size) {
            names = names.subList(0, size);
        }

        ScriptResultModel result = new ScriptResultModel();
        result.table = new ArrayList<ScriptResultModel.ScriptResultData>();
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            for (String name : names) {
                ScriptResultModel.ScriptResultData data = new ScriptResultModel.ScriptResultData();
                try (Reader reader = new InputStreamReader(new FileInputStream(new File(root, name + ".spt")), StandardCharsets.UTF_8)) {
                    Scriptable scope = cx.initStandardObjects();
                    ScriptableObject.putProperty(scope, "paipan", new JsonParser(cx, scope).parseValue(chart));
                    Object value = cx.evaluateReader(scope, reader, name, 1, null);
                    if (!(value instanceof Scriptable)) {
                        throw new IllegalStateException("no result object");
                    }
                    Object title = ScriptableObject.getProperty((Scriptable) value, "title");
                    Object content = ScriptableObject.getProperty((Scriptable) value, "content");
                    if (!(title instanceof CharSequence) || title.toString().isEmpty()) {
                        throw new IllegalStateException("no title");
                    }
                    data.title = title.toString();
                    data.content = content instanceof CharSequence ? content.toString() : "";
                } catch (Exception e) {
                    data.title = name;
                    data.content = null;
                    data.error = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                result.table.add(data);
            }
        } finally {
            Context.exit();
        }
        return JsonUtil.toJson(result);
    }
}
