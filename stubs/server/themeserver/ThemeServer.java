/*
 * Stand-in for the theme server (theme.example:16070 and theme-server.example:16070, which
 * stubs/hosts points at this machine). Not the real server: this project's own small HTTP server
 * for the tests and the start command, answering what the app asks of it.
 *   /getLockScreen?publishType=googleplay&packageName=P  JSON: status "ok", text the lock screen app's package
 *   /getLockScreen?publishType=china&packageName=P       the lock screen APK stand-in (target/lockscreen.apk)
 *   /themes                                              a plain page listing the theme files it holds
 *   /themes/NAME                                         one of those theme files
 */
package themeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class ThemeServer {
    public static final int PORT = 16070;
    public static final String LOCKSCREEN_PACKAGE = "com.zenvivel.flashlockscreen";

    private static ThemeServer running;

    /** The folder whose files are the theme files this server holds. */
    public final File themesDir;
    private final File lockscreenApk;
    private final HttpServer server;

    private ThemeServer(File themesDir, File lockscreenApk) throws IOException {
        this.themesDir = themesDir;
        this.lockscreenApk = lockscreenApk;
        themesDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/getLockScreen", this::lockScreen);
        server.createContext("/themes", this::themes);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the server once for this JVM (the APK stand-in from -Dlockscreen.apk) and returns it. */
    public static synchronized ThemeServer start() throws IOException {
        if (running == null) {
            File apk = new File(System.getProperty("lockscreen.apk", "target/lockscreen.apk"));
            running = new ThemeServer(Files.createTempDirectory("themes").toFile(), apk);
        }
        return running;
    }

    private void lockScreen(HttpExchange ex) throws IOException {
        String query = String.valueOf(ex.getRequestURI().getQuery());
        if (query.contains("publishType=googleplay")) {
            send(ex, 200, "application/json",
                    ("{\"status\":\"ok\",\"text\":\"" + LOCKSCREEN_PACKAGE + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (query.contains("publishType=china") && lockscreenApk.isFile()) {
            send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(lockscreenApk.toPath()));
        } else {
            send(ex, 404, "application/json", "{\"status\":\"error\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void themes(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/themes".length()).replaceFirst("^/", "");
        if (name.isEmpty()) {
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body><h1>Themes</h1><ul>");
            String[] names = themesDir.list();
            for (String file : names == null ? new String[0] : names) {
                page.append("<li><a href=\"/themes/").append(file).append("\">").append(file).append("</a></li>");
            }
            page.append("</ul></body></html>");
            send(ex, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(themesDir, new File(name).getName());
        if (file.isFile()) {
            send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1: an empty body goes out with Content-Length 0 (0 would mean chunked, with no length)
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
