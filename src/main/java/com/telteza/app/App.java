/*
 * Installs a process-wide uncaught-exception handler at startup that posts the device model, SDK
 * level and a truncated stack trace as JSON to the site's crash endpoint, then hands the crash to
 * whichever handler was installed before.
 */
package com.telteza.app;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        installCrashReporter();
    }

    /** 未捕获异常时把堆栈上报到 /api/appcrash，随后交给原处理器。 */
    private void installCrashReporter() {
        // The earlier default handler is kept so the platform's normal crash handling still runs
        // after reporting.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                String st = Log.getStackTraceString(e);
                // The trace is cut to 3000 characters before escaping, so the escaped text can end
                // up somewhat longer.
                if (st.length() > 3000) st = st.substring(0, 3000);
                final String body = "{\"model\":\"" + esc(Build.MANUFACTURER + " " + Build.MODEL)
                        + "\",\"sdk\":" + Build.VERSION.SDK_INT
                        + ",\"stack\":\"" + esc("v3.1.0 " + st) + "\"}";
                // Sending runs on a daemon thread with a bounded join, so a slow network cannot
                // hold the crash open for long; any failure here is swallowed so the previous
                // handler is still reached.
                Thread send = new Thread(() -> postCrash(body));
                send.setDaemon(true);
                send.start();
                send.join(2500); // 至多等待 2.5 秒
            } catch (Throwable ignore) { }
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    /** 把给定的 JSON 内容上报到 /api/appcrash。 */
    public static void reportCrash(String body) { postCrash(body); }

    private static void postCrash(String body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(Api.BASE + "/api/appcrash").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            c.setRequestProperty("Content-Type", "application/json");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends exactly the UTF-8 byte count; reading the response code
            // afterwards makes the request complete.
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = c.getOutputStream()) { os.write(bytes); }
            c.getResponseCode();
        } catch (Throwable ignore) { // 上报失败静默忽略，不能再抛
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Backslashes are doubled first; done later, this step would also double the backslashes
        // added for quotes and control characters.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
    }
}
