// Stand-in for the yanmo app's backend and OSS storage (not the real server), for local runs and
// tests: one HTTP server on 127.0.0.1 answering the app's form-encoded API calls with
// {"code","msg","data"} JSON, the OSS bucket path-style, and "/" with a short privacy page.
// Data lives in memory, seeded from the folder named by -Dyanmo.stub.data (default stubs/server/data).
package yanmo.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private static final String PRIVACY = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>隐私政策</title></head><body>"
            + "<h2>研墨隐私政策</h2>"
            + "<p>我们只收集提供服务所必需的信息：手机号（账号）、昵称、简介、头像，以及购买、点赞、关注记录和钱包余额。</p>"
            + "<p>这些信息只用于登录、展示课程和完成支付，不会出售给第三方。支付宝账号仅用于提现。</p>"
            + "<p>你可以在“设置”中修改资料或注销账号。</p>"
            + "<p><small>本页由本地替身服务器提供，并非真实服务器。</small></p></body></html>";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Store store;
    private final Oss oss;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "yanmo-stub");
        t.setDaemon(true);
        return t;
    });

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("yanmo stand-in backend and OSS listening at " + server.url());
    }

    /** Starts a freshly seeded server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer(int port) throws IOException {
        Path data = Path.of(System.getProperty("yanmo.stub.data", "stubs/server/data"));
        store = new Store(data);
        oss = new Oss(data, store.courses());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last verification code the app asked to text to this username, or null. */
    public String smsCode(String username) {
        return store.smsCode(username);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            if (path.equals("/") && (method.equals("GET") || method.equals("HEAD"))) {
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                Oss.send(ex, 200, method.equals("HEAD") ? new byte[0] : PRIVACY.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && !path.startsWith("/" + Oss.BUCKET)) {
                Map<String, String> params = Oss.query(ex.getRequestURI().getRawQuery());
                params.putAll(Oss.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                JsonObject reply = store.call(path, params);
                int status = 200;
                if (reply == null) {
                    status = 404;
                    reply = new JsonObject();
                    reply.addProperty("code", 400);
                    reply.addProperty("msg", "没有这个接口: " + path);
                }
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                Oss.send(ex, status, GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.length() > 1) {
                oss.handle(ex);
            } else {
                Oss.send(ex, 405, new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Oss.send(ex, 500, new byte[0]);
        } finally {
            ex.close();
        }
    }
}
