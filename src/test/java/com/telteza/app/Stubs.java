package com.telteza.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Starts the stand-ins in stubs/ once per JVM, points the app at them, and waits on the main looper. */
final class Stubs {
    static final File SITE_LOG = new File("target/site.log"), RENDERER_LOG = new File("target/renderer.log");
    private static Process site, renderer;
    private static int sitePort;

    static synchronized void start() throws Exception {
        if (System.getProperty("api.base") != null) return;
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        sitePort = port;
        site = run(SITE_LOG, "stubs/site.py", "--port", String.valueOf(port));
        int udp;
        try (DatagramSocket s = new DatagramSocket(0)) { udp = s.getLocalPort(); }
        renderer = run(RENDERER_LOG, "stubs/renderer.py", "--port", String.valueOf(udp));
        System.setProperty("api.base", "http://127.0.0.1:" + port);
        System.setProperty("dlna.ssdp", "127.0.0.1:" + udp);
        Runtime.getRuntime().addShutdownHook(new Thread(Stubs::stop));
    }

    static synchronized void stop() {
        if (site != null) site.destroy();
        if (renderer != null) renderer.destroy();
    }

    /** Runs r while the site is down, then starts it again on the same port. */
    static synchronized void siteDown(Runnable r) throws Exception {
        site.destroy();
        site.waitFor();
        try { r.run(); } finally { site = run(SITE_LOG, "stubs/site.py", "--port", String.valueOf(sitePort)); }
    }

    private static Process run(File log, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "python3";
        System.arraycopy(args, 0, cmd, 1, args.length);
        log.getParentFile().mkdirs();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 10000;
        while (!log(log).contains(" on ")) {
            if (System.currentTimeMillis() > end || !p.isAlive()) throw new IllegalStateException("stand-in did not start: " + log(log));
            Thread.sleep(20);
        }
        return p;
    }

    static String log(File f) {
        try { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); } catch (Exception e) { return ""; }
    }

    /** The stand-in site's catalogue, read straight from its data file. */
    static List<JSONObject> data(String key) {
        try {
            JSONArray a = new JSONObject(log(new File("stubs/site_data.json"))).getJSONArray(key);
            List<JSONObject> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
            return out;
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /** Titles of items sorted by a numeric key, largest first (ties by id), as the site sorts. */
    static List<String> titlesBy(String kind, String key) {
        List<JSONObject> l = data(kind);
        l.sort(Comparator.comparingDouble((JSONObject o) -> -o.optDouble(key)).thenComparingInt(o -> o.optInt("id")));
        List<String> out = new ArrayList<>();
        for (JSONObject o : l) out.add(o.optString("title"));
        return out;
    }

    /** Runs the main looper (and its clock) until cond holds, as the screens' background results arrive. */
    static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The text of each shown TextView under v, in layout order, as "id: text". */
    static void dump(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.TextView) {
            CharSequence t = ((android.widget.TextView) v).getText();
            if (t.length() > 0) out.append(v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "text").append(": ").append(t).append('\n');
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), out);
    }
}
