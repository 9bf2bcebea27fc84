/*
 * Starts HTTP GET, download, POST, upload and config requests and delivers their outcome to
 * listeners through an Android Handler. Each perform_* call checks its arguments and builds an
 * APPHttpContext holding the listeners and a Handler bound to the calling thread. It then passes
 * the context as an Object to a starter: native get, post or upload, or the Java download or
 * get_config thread. Workers report through on_http_progress_callback and on_http_result_callback,
 * which fill the context and post message 2 (progress) or 1 (result). The handler turns message 1
 * into on_successed or on_failed and then detaches the context, so perform_* must run on a thread
 * with a Looper.
 */
package com.obrevel.runtime;

import android.os.Handler;
import android.os.Message;

import com.obrevel.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class APPHttp {

    /**
     * get_config requests this value followed by "/" and the config name; being public and
     * non-final, it can be replaced before a request starts.
     */
    public static String URL_CONFIGS = "http://download.example/configs";

    /**
     * perform_post and perform_upload copy map entries into arrays of these for the native
     * starters.
     */
    public static class APPHttpItem {
        public String key = null;
        public String value = null;

        public APPHttpItem() {
        }

        public APPHttpItem(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Per-request state shared by the starting thread, the worker that fills error, response_code
     * and response_buffer, and the handler that reads them. Once the result is delivered or the
     * start fails, the handler and listeners are set to null, and both callbacks then drop any
     * later report.
     */
    public static class APPHttpContext {
        public APPHttpResultListener result_listener = null;
        public APPHttpProgressListener progress_listener = null;
        public Handler handler = null;
        public int error = 0;
        public int response_code = 0;
        /**
         * Body decoded as UTF-8; stays null when no bytes are passed, as for downloads, or when
         * decoding fails.
         */
        public String response_buffer = null;

        public String filename = null;

        public HashMap<String, String> args = null;
        public HashMap<String, String> files = null;
    }

    public interface APPHttpResultListener {
        void on_successed(APPHttpContext context);
        void on_failed(APPHttpContext context);
    }

    public interface APPHttpProgressListener {
        /**
         * size is the byte count received so far and capacity the expected total, which fetch
         * passes as -1 when the server sends no length.
         */
        void refresh(int size, int capacity);
    }

    // Called from native code; posts progress (what = 2) to the context's handler.
    public static void on_http_progress_callback(Object context, int size, int capacity) {
        if (context != null) {
            APPHttpContext http_context = (APPHttpContext)context;
            if (http_context.handler != null && http_context.progress_listener != null) {
                Message msg = http_context.handler.obtainMessage(2, http_context);
                msg.arg1 = size;
                msg.arg2 = capacity;

                http_context.handler.sendMessage(msg);
            }
        }
    }

    // Called from native code; posts the final result (what = 1) to the context's handler.
    public static void on_http_result_callback(Object context, int error, int response_code, byte[] response_buffer) {
        if (context != null) {
            APPHttpContext http_context = (APPHttpContext)context;
            if (http_context.handler != null && http_context.result_listener != null) {
                // Decoding runs on the worker's thread before posting; a failure is printed and
                // leaves response_buffer null, but the error and code are still delivered.
                if (response_buffer != null) {
                    try {
                        http_context.response_buffer = new String(response_buffer, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                http_context.error = error;
                http_context.response_code = response_code;

                // Message 1 is handled on the handler's looper thread, so listeners never run on
                // the worker.
                Message msg = http_context.handler.obtainMessage(1, http_context);
                http_context.handler.sendMessage(msg);
            }
        }
    }

    /**
     * Answers 0 once native get accepts the request, -1 for an empty url, -2 without a result
     * listener, -3 when get returns nonzero. Native progress is requested only when a progress
     * listener is given.
     */
    public static int perform_get(String url, int timeout, int retries, int encryption, int compression,
                                  APPHttpResultListener result_listener, APPHttpProgressListener progress_listener) {

        if (StringUtils.isEmpty(url)) return -1;
        if (null == result_listener) return -2;

        APPHttpContext http_context = new APPHttpContext();

        http_context.result_listener = result_listener;
        http_context.progress_listener = progress_listener;

        // Bound to the calling thread's Looper, so listener calls come back on the thread that
        // started the request.
        http_context.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                APPHttpContext http_context = (APPHttpContext)msg.obj;
                if (http_context != null) {
                    switch (msg.what) {
                        case 1: {
                            if (http_context.result_listener != null) {
                                // Success needs both a 200 code and error 0; a worker failure
                                // (error -1, code 0) or any other status, such as 404 with error
                                // 0, goes to on_failed.
                                if (http_context.response_code == 200 && http_context.error == 0) {
                                    http_context.result_listener.on_successed(http_context);
                                }
                                else {
                                    http_context.result_listener.on_failed(http_context);
                                }
                            }

                            // After detaching, later reports for this context are dropped and the
                            // listeners are no longer referenced.
                            http_context.handler = null;
                            http_context.result_listener = null;
                            http_context.progress_listener = null;
                        } break;
                        case 2: {
                            if (http_context.progress_listener != null) {
                                http_context.progress_listener.refresh(msg.arg1, msg.arg2);
                            }
                        } break;
                    }
                }
            }
        };

        int result = get(http_context, progress_listener != null, url, timeout, retries, encryption, compression);
        // A refused start detaches the context at once so a stray callback cannot reach the
        // listeners; no listener is called for this request.
        if (0 != result) {
            http_context.handler = null;
            http_context.result_listener = null;
            http_context.progress_listener = null;

            return -3;
        }

        return 0;
    }

    /**
     * Unlike perform_get, retries comes before timeout. Answers -1 for an empty url, -2 for an
     * empty path, -3 without a result listener, -4 when download returns nonzero, else 0. The body
     * goes only to the file, so response_buffer stays null.
     */
    public static int perform_download(String url, String path, int retries, int timeout, int encryption, int compression,
                                       APPHttpResultListener result_listener, APPHttpProgressListener progress_listener) {

        if (StringUtils.isEmpty(url)) return -1;
        if (StringUtils.isEmpty(path)) return -2;
        if (null == result_listener) return -3;

        APPHttpContext http_context = new APPHttpContext();

        http_context.result_listener = result_listener;
        http_context.progress_listener = progress_listener;

        http_context.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                APPHttpContext http_context = (APPHttpContext)msg.obj;
                if (http_context != null) {
                    switch (msg.what) {
                        case 1: {
                            if (http_context.result_listener != null) {
                                if (http_context.response_code == 200 && http_context.error == 0) {
                                    http_context.result_listener.on_successed(http_context);
                                }
                                else {
                                    http_context.result_listener.on_failed(http_context);
                                }
                            }

                            http_context.handler = null;
                            http_context.result_listener = null;
                            http_context.progress_listener = null;
                        } break;
                        case 2: {
                            if (http_context.progress_listener != null) {
                                http_context.progress_listener.refresh(msg.arg1, msg.arg2);
                            }
                        } break;
                    }
                }
            }
        };

        int result = download(http_context, progress_listener != null, url, path, retries, timeout, encryption, compression);
        if (0 != result) {
            http_context.handler = null;
            http_context.result_listener = null;
            http_context.progress_listener = null;

            return -4;
        }

        return 0;
    }

    /**
     * Answers -1 for an empty url, -2 for null or empty args, -3 without a result listener, -4
     * when native post returns nonzero, else 0. With no progress listener, the handler only
     * handles message 1.
     */
    public static int perform_post(String url, Map<String, String> args, int timeout, int retries, int encryption, int compression,
                                   APPHttpResultListener result_listener) {

        if (StringUtils.isEmpty(url)) return -1;
        if (null == args || args.isEmpty()) return -2;
        if (null == result_listener) return -3;

        APPHttpContext http_context = new APPHttpContext();

        http_context.result_listener = result_listener;

        http_context.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                APPHttpContext http_context = (APPHttpContext)msg.obj;
                if (http_context != null) {
                    switch (msg.what) {
                        case 1: {
                            if (http_context.result_listener != null) {
                                if (http_context.response_code == 200 && http_context.error == 0) {
                                    http_context.result_listener.on_successed(http_context);
                                }
                                else {
                                    http_context.result_listener.on_failed(http_context);
                                }
                            }

                            http_context.handler = null;
                            http_context.result_listener = null;
                            http_context.progress_listener = null;
                        } break;
                    }
                }
            }
        };

        // Filled in the map's iteration order, which for a HashMap is unspecified.
        APPHttpItem[] args_ptr = new APPHttpItem[args.size()];

        int index = 0;
        Set<Map.Entry<String, String>> set = args.entrySet();
        Iterator<Map.Entry<String, String>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            args_ptr[index] = new APPHttpItem();
            args_ptr[index].key = entry.getKey();
            args_ptr[index].value = entry.getValue();
            index++;
        }

        int result = post(http_context, url, args_ptr, timeout, retries, encryption, compression);
        if (0 != result) {
            http_context.handler = null;
            http_context.result_listener = null;
            http_context.progress_listener = null;
            return -4;
        }

        return  0;
    }

    /**
     * Answers -1 for an empty url, -3 for null or empty files, -4 without a result listener, -5
     * when native upload returns nonzero, else 0; there is no -2 because args may be absent.
     */
    public static int perform_upload(String url, Map<String, String> args, Map<String, String> files, int timeout, int retries,
                                     int encryption, int compression, APPHttpResultListener result_listener) {

        if (StringUtils.isEmpty(url)) return -1;
        if (null == files || files.isEmpty()) return -3;
        if (null == result_listener) return -4;

        APPHttpContext http_context = new APPHttpContext();

        http_context.result_listener = result_listener;

        http_context.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                APPHttpContext http_context = (APPHttpContext)msg.obj;
                if (http_context != null) {
                    switch (msg.what) {
                        case 1: {
                            if (http_context.result_listener != null) {
                                if (http_context.response_code == 200 && http_context.error == 0) {
                                    http_context.result_listener.on_successed(http_context);
                                }
                                else {
                                    http_context.result_listener.on_failed(http_context);
                                }
                            }

                            http_context.handler = null;
                            http_context.result_listener = null;
                            http_context.progress_listener = null;
                        } break;
                    }
                }
            }
        };

        // Stays null when args is null or has no entries, so native receives null rather than an
        // empty array.
        APPHttpItem[] args_ptr = null;

        if (null != args && args.size() > 0)
        {
            args_ptr = new APPHttpItem[args.size()];

            int index = 0;
            Set<Map.Entry<String, String>> args_set = args.entrySet();
            Iterator<Map.Entry<String, String>> arg_iterator = args_set.iterator();
            while (arg_iterator.hasNext()) {
                Map.Entry<String, String> entry = arg_iterator.next();
                args_ptr[index] = new APPHttpItem();
                args_ptr[index].key = entry.getKey();
                args_ptr[index].value = entry.getValue();
                index++;
            }
        }

        APPHttpItem[] files_ptr = new APPHttpItem[files.size()];

        int index = 0;
        Set<Map.Entry<String, String>> file_set = files.entrySet();
        Iterator<Map.Entry<String, String>> file_iterator = file_set.iterator();
        while (file_iterator.hasNext()) {
            Map.Entry<String, String> entry = file_iterator.next();
            files_ptr[index] = new APPHttpItem();
            files_ptr[index].key = entry.getKey();
            files_ptr[index].value = entry.getValue();
            index++;
        }

        int result = upload(http_context, url, args_ptr, files_ptr, timeout, retries, encryption, compression);
        if (0 != result) {
            http_context.handler = null;
            http_context.result_listener = null;
            http_context.progress_listener = null;
            return -5;
        }

        return  0;
    }

    /**
     * Answers -1 for an empty config name, -2 without a result listener, -3 when get_config
     * returns nonzero, else 0.
     */
    public static int perform_config(String configs, APPHttpResultListener result_listener) {
        if (StringUtils.isEmpty(configs)) return -1;
        if (null == result_listener) return  -2;

        APPHttpContext http_context = new APPHttpContext();
        http_context.result_listener = result_listener;

        http_context.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                APPHttpContext http_context = (APPHttpContext) msg.obj;
                if (http_context != null) {
                    switch (msg.what) {
                        case 1: {
                            if (http_context.result_listener != null) {
                                if (http_context.response_code == 200 && http_context.error == 0) {
                                    http_context.result_listener.on_successed(http_context);
                                } else {
                                    http_context.result_listener.on_failed(http_context);
                                }
                            }

                            http_context.handler = null;
                            http_context.result_listener = null;
                            http_context.progress_listener = null;
                        }
                        break;
                    }
                }
            }
        };

        int result = get_config(http_context, configs);
        if (0 != result) {
            http_context.handler = null;
            http_context.result_listener = null;
            http_context.progress_listener = null;
            return  -3;
        }

        return 0;
    }

    public static int initialize(String downloadDir, String cacheDir, String crashDir) {
        return 0;
    }

    public static native void release();

    public static native int get(Object context, boolean isProgressEnable, String url, int timeout, int retries, int encryption, int compression);
    public static native int post(Object context, String url, Object args, int timeout, int retries, int encryption, int compression);
    public static native int upload(Object context, String url, Object args, Object files, int timeout, int retries, int encryption, int compression);

    /**
     * GETs URL_CONFIGS + "/" + configs on a thread of its own and hands the outcome to
     * on_http_result_callback: error 0 with the response code and body when the exchange
     * completed, -1 when it did not.
     */
    public static int get_config(final Object context, final String configs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try {
                    // A 10-second timeout, no progress and no path, so the body collects in memory
                    // and no file is involved.
                    int code = fetch(context, URL_CONFIGS + "/" + configs, 10000, false, body, null);
                    // A non-200 answer leaves body empty, so response_buffer becomes an empty
                    // string while the code, for example 404, leads to on_failed.
                    on_http_result_callback(context, 0, code, body.toByteArray());
                } catch (IOException e) {
                    // Any IOException, a timeout included, becomes error -1 with code 0, which the
                    // handler reports through on_failed.
                    on_http_result_callback(context, -1, 0, null);
                }
            }
        }).start();
        return 0;
    }

    /**
     * Fetches url into path on a thread of its own, in up to retries attempts with timeout as the
     * connect and read timeout in milliseconds. A completed exchange reports error 0 with its
     * response code; only a 200 body is kept.
     */
    public static int download(final Object context, final boolean isProgressEnable, final String url, final String path,
                               final int retries, final int timeout, int encryption, int compression) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // retries counts total attempts: with 3, attempts 1 to 3 run and the third failure
                // is reported; with 0 or less the first failure is reported, so at least one
                // attempt is made.
                for (int attempt = 1; ; attempt++) {
                    try {
                        // Each attempt reopens path, truncating what an earlier attempt left;
                        // failing to open it is an IOException and counts as a failed attempt.
                        int code = fetch(context, url, timeout, isProgressEnable, new FileOutputStream(path), path);
                        // A completed exchange is not retried even when the code is not 200; fetch
                        // has then removed the file and the handler reports on_failed.
                        on_http_result_callback(context, 0, code, null);
                        return;
                    } catch (IOException e) {
                        if (attempt >= retries) {
                            on_http_result_callback(context, -1, 0, null);
                            return;
                        }
                    }
                }
            }
        }).start();
        return 0;
    }

    /**
     * Copies the body of a 200 answer into output and answers the response code. With a path, a
     * file that did not receive a whole 200 body is removed.
     */
    private static int fetch(Object context, String url, int timeoutMillis, boolean progress, OutputStream output, String path) throws IOException {
        // Set only after a 200 body is read to its end; the finally block uses it to decide
        // whether to delete the file.
        boolean complete = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            int code = connection.getResponseCode();
            if (code == 200) {
                int total = connection.getContentLength();
                int size = 0;
                InputStream input = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int count;
                // read answers -1 at end of stream, ending the loop. If each read fills the
                // 8192-byte buffer, a 20000-byte body reports sizes 8192, 16384 and 20000.
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                    size += count;
                    if (progress) {
                        on_http_progress_callback(context, size, total);
                    }
                }
                input.close();
                complete = true;
            }
            connection.disconnect();
            return code;
        } finally {
            // Runs on every path, exceptions included; closing get_config's ByteArrayOutputStream
            // has no effect, so its bytes stay readable.
            output.close();
            // With a path, a non-200 answer or an exception deletes the partial or empty file
            // before the code returns or the exception propagates.
            if (path != null && !complete) {
                new File(path).delete();
            }
        }
    }
}
