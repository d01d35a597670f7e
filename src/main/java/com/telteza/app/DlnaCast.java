/*
 * Finds DLNA media renderers and makes one of them play a URL. discover runs search off the main
 * thread. search sends one SSDP M-SEARCH for the AVTransport service and collects distinct
 * LOCATION headers for two seconds. It then fetches each location through describe, which keeps
 * only devices that list AVTransport. cast sends SetAVTransportURI and then Play as SOAP POSTs to
 * the device's controlUrl, both through http, which treats any status other than 200 as failure.
 */
package com.telteza.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** DLNA 投屏：SSDP 搜索媒体渲染器，再用 UPnP AVTransport 让它播放指定地址。 */
public class DlnaCast {
    /**
     * Service type used three ways: as the M-SEARCH target, to pick the service block in describe,
     * and as the SOAP namespace and action prefix.
     */
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    /** SSDP 组播地址；系统属性 dlna.ssdp（host:port）可改为别的地址。 */
    private static final String SSDP = "239.255.255.250:1900";
    /**
     * Length of the reply-gathering window in milliseconds, equal to the MX: 2 seconds asked of
     * responders.
     */
    private static final int SEARCH_MS = 2000;
    /**
     * Case-insensitive and per line, so Location: at the start of any header line matches; group 1
     * is the URL up to the first whitespace.
     */
    private static final Pattern LOCATION = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)");

    /**
     * A renderer found by search: name is the description's first friendlyName (empty if none) and
     * controlUrl is the absolute AVTransport control address.
     */
    public static class Device {
        public String name = "";
        public String controlUrl = "";
    }

    public interface Cb { void on(List<Device> devices); }

    /** 后台搜索，结果（没有或出错时为空列表）回到主线程只回调一次。 */
    public static void discover(Cb cb) {
        // A failed search is turned into an empty list, so cb never sees the exception.
        Async.io(DlnaCast::search, cb::on, e -> cb.on(new ArrayList<>()));
    }

    private static List<Device> search() throws Exception {
        // The target is split at ':' into host and port; a value without a port makes hp[1] throw,
        // which discover reports as an empty list.
        String[] hp = System.getProperty("dlna.ssdp", SSDP).split(":");
        String msg = "M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + AVT + "\r\n\r\n";
        // Insertion-ordered set: a renderer that answers several times is described once, in
        // first-answer order.
        Set<String> locations = new LinkedHashSet<>();
        try (DatagramSocket s = new DatagramSocket()) {
            byte[] b = msg.getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName(hp[0]), Integer.parseInt(hp[1])));
            long end = System.currentTimeMillis() + SEARCH_MS;
            byte[] buf = new byte[4096];
            // Answers are gathered until the window closes; each renderer is kept once by its LOCATION.
            while (System.currentTimeMillis() < end) {
                // The timeout shrinks to the time left so receive cannot overrun the window;
                // Math.max keeps it at least 1 because a timeout of 0 would block without limit.
                s.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                // A timeout means the window has run out, so the loop ends there.
                try { s.receive(p); } catch (SocketTimeoutException e) { break; }
                Matcher m = LOCATION.matcher(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                if (m.find()) locations.add(m.group(1));
            }
        }
        List<Device> out = new ArrayList<>();
        for (String loc : locations) {
            // A location that cannot be fetched or parsed is skipped, so one bad device does not
            // lose the others.
            try { Device d = describe(loc); if (d != null) out.add(d); } catch (Exception ignored) { }
        }
        return out;
    }

    /** 读设备描述：友好名称与 AVTransport 的控制地址；没有 AVTransport 的不算渲染器。 */
    private static Device describe(String location) throws Exception {
        String xml = http(location, null, null);
        // Each non-greedy match is one <service> block, and the first one that mentions AVT is
        // used.
        Matcher svc = Pattern.compile("(?s)<service>(.*?)</service>").matcher(xml);
        while (svc.find()) {
            String s = svc.group(1);
            if (!s.contains(AVT)) continue;
            Device d = new Device();
            // friendlyName is searched in the whole document rather than in the service block, so
            // the first one in the file is used.
            d.name = tag(xml, "friendlyName");
            // controlURL may be relative; resolving it against location gives a path-only value
            // the scheme, host and port of the description URL.
            d.controlUrl = new URL(new URL(location), tag(s, "controlURL")).toString();
            return d;
        }
        return null;
    }

    /** 让设备播放 url：SetAVTransportURI 后 Play，两步都回 200 才算成功。网络请求放在工作线程，至多等 8 秒。 */
    public static boolean cast(Device d, String url, String title) {
        // AtomicBoolean lets the caller read the worker's result after join.
        AtomicBoolean ok = new AtomicBoolean(false);
        Thread t = new Thread(() -> {
            try {
                String meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                        + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>"
                        + esc(title) + "</dc:title><upnp:class>object.item.videoItem</upnp:class><res protocolInfo=\"http-get:*:video/*:*\">"
                        + esc(url) + "</res></item></DIDL-Lite>";
                // With &&, Play is sent only after SetAVTransportURI succeeded; meta is escaped a
                // second time because it travels as text inside the SOAP element.
                ok.set(soap(d, "SetAVTransportURI", "<CurrentURI>" + esc(url) + "</CurrentURI><CurrentURIMetaData>" + esc(meta) + "</CurrentURIMetaData>")
                        && soap(d, "Play", "<Speed>1</Speed>"));
            } catch (Exception ignored) { }
        });
        // Daemon, so a worker still blocked on the network after the wait does not keep the JVM
        // alive.
        t.setDaemon(true);
        t.start();
        // join returns after 8 s even if the worker is still running; ok is then still false,
        // because it is set only after both calls return.
        try { t.join(8000); } catch (InterruptedException ignored) { }
        return ok.get();
    }

    private static boolean soap(Device d, String action, String args) {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + AVT + "\">"
                + "<InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>";
        // Any exception, including http's non-200 one, becomes false; the response body is not
        // looked at.
        try { http(d.controlUrl, "\"" + AVT + "#" + action + "\"", body); return true; } catch (Exception e) { return false; }
    }

    /** GET（body 为 null）或 SOAP POST；非 200 抛出。 */
    private static String http(String u, String soapAction, String body) throws Exception {
        // Connecting waits at most 3 s and each read at most 4 s; POST is chosen only when a body
        // is given.
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        try {
            c.setConnectTimeout(3000);
            c.setReadTimeout(4000);
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                // The value is the quoted service type and action joined by '#', e.g. the
                // AVTransport type followed by #Play.
                c.setRequestProperty("SOAPACTION", soapAction);
                try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            // The status is checked before reading, so an error reply is never returned as
            // content.
            if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Reads to the end of the stream, then decodes the whole body as UTF-8.
            try (InputStream is = c.getInputStream()) { byte[] buf = new byte[8192]; int n; while ((n = is.read(buf)) > 0) bo.write(buf, 0, n); }
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    private static String tag(String xml, String name) {
        // DOTALL lets the content span lines; the first non-greedy match is returned trimmed, and
        // no match gives an empty string.
        Matcher m = Pattern.compile("(?s)<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String esc(String s) {
        // & is replaced first so the entities made by the later replacements are not escaped
        // again; null becomes an empty string.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
