// Stands in for the app maker's software-update (SUS) server, which cannot be had: an HTTP server on
// 127.0.0.1 that answers the client's test connection with "OK", answers the version query from the
// APK files it is given (package, version code and name read with `aapt dump badging`, the file's real
// size, a download URL on itself that names the version) in the "SUS-..." form SusSession parses, with
// no entry for an unknown package, and serves the APK by that URL with Range resume (200 / 206). Point
// the client at it with the system property sus.server = baseUrl().
package susserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SusServer {
    private static final Pattern BADGING = Pattern.compile(
            "package: name='([^']*)' versionCode='([^']*)' versionName='([^']*)'");

    private static class Apk {
        File file;
        String packageName;
        String versionCode;
        String versionName;
        String description;
    }

    private final HttpServer server;
    private final Map<String, Apk> apks = new HashMap<String, Apk>();
    private volatile long cutAt = -1;
    private volatile long bytesServed = 0;

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public SusServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/adpserver/ctrl", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String query = ex.getRequestURI().getRawQuery();
                send(ex, query != null && query.contains("CtrlType=testConnect") ? "OK" : "");
            }
        });
        server.createContext("/adpserver/upgrade", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                send(ex, answer(query(ex).get("PackageName")));
            }
        });
        server.createContext("/adpserver/download/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                download(ex);
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Offers this APK as the newest version of its package. */
    public void addApk(File file, String description) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("aapt", "dump", "badging", file.getPath())
                .redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        Apk apk = null;
        for (String line; (line = r.readLine()) != null; ) {
            Matcher m = BADGING.matcher(line);
            if (apk == null && m.find()) {
                apk = new Apk();
                apk.file = file;
                apk.packageName = m.group(1);
                apk.versionCode = m.group(2);
                apk.versionName = m.group(3);
                apk.description = description;
            }
        }
        p.waitFor();
        if (apk == null) {
            throw new IOException("aapt found no package in " + file);
        }
        synchronized (apks) {
            apks.put(apk.packageName, apk);
        }
    }

    /** Makes the next download break off after that many bytes of the file (a cut connection). */
    public void cutNextDownloadAt(long bytes) {
        cutAt = bytes;
    }

    /** How many bytes of APK files the downloads have sent so far. */
    public long bytesServed() {
        return bytesServed;
    }

    public void stop() {
        server.stop(0);
    }

    private Apk find(String packageName) {
        synchronized (apks) {
            return packageName == null ? null : apks.get(packageName);
        }
    }

    private String answer(String packageName) throws IOException {
        Apk apk = find(packageName);
        if (apk == null) {
            return "SUS-";
        }
        return "SUS-VerCode=" + enc(apk.versionCode)
                + "&VerName=" + enc(apk.versionName)
                + "&Size=" + apk.file.length()
                + "&DownloadURL=" + enc(baseUrl() + "/adpserver/download/" + fileName(apk))
                + "&Desc=" + enc(apk.description);
    }

    private void download(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/adpserver/download/".length());
        Apk apk = find(name.substring(0, Math.max(0, name.lastIndexOf('-'))));
        if (apk == null || !fileName(apk).equals(name)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        long size = apk.file.length();
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
            ex.sendResponseHeaders(206, size - from);
        } else {
            ex.sendResponseHeaders(200, size);
        }
        long cut = cutAt;
        cutAt = -1;
        InputStream in = new FileInputStream(apk.file);
        OutputStream out = ex.getResponseBody();
        try {
            in.skip(from);
            byte[] buf = new byte[4096];
            long pos = from;
            for (int n; (n = in.read(buf)) != -1; pos += n) {
                if (cut >= 0 && pos + n > cut) {
                    int part = (int) Math.max(0, cut - pos);
                    out.write(buf, 0, part);
                    out.flush();
                    bytesServed += part;
                    break;
                }
                out.write(buf, 0, n);
                bytesServed += n;
            }
        } finally {
            in.close();
            ex.close();
        }
    }

    /** Each version's own file name, so that a client never takes one version's download for another's. */
    private static String fileName(Apk apk) {
        return apk.packageName + "-" + apk.versionCode + ".apk";
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static void send(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
