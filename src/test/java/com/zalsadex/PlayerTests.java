package com.zalsadex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalsadex.common.GloabalConfig;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.webrtc.VideoFrame;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the player tests share: a recording observer, a local server, polling, private fields, cleanup. */
public class PlayerTests {
    /** A live room's conf; its dev keeps the center URL a test sets. */
    public static final String LIVE_CONF = "{\"live\":true,\"roomId\":\"r1\",\"mid\":\"m1\",\"appId\":\"a1\",\"classfy\":\"h\","
            + "\"code\":\"c1\",\"dev\":\"local\",\"classtype\":\"1\",\"role\":\"1\",\"classId\":\"1\",\"mthid\":\"1\","
            + "\"childid\":\"1\",\"grpid\":\"1\",\"appversion\":\"1.0\"}";

    /** An SDP answer as a signalling server gives it. */
    public static final String ANSWER_SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";

    /** A decoded 640x360 frame, as the engine hands it to a renderer. */
    public static final VideoFrame FRAME = new VideoFrame(new VideoFrame.Buffer() {
        @Override public int getWidth() { return 640; }
        @Override public int getHeight() { return 360; }
    }, 0);

    /** The center's answer for a live room whose only (default) line is vendor at url. */
    public static String liveCenter(String vendor, String url) {
        return "{\"code\":0,\"data\":{\"sectionId\":\"s1\",\"playUrls\":[{\"vf\":\"WEBRTC\",\"vendor\":\"" + vendor
                + "\",\"order\":0,\"url\":\"" + url + "\"}]}}";
    }

    /** Records each call as a word: "begin", "error:50002", "progress:65/0"... */
    public static class Rec extends SuperPlayerObserver {
        public final List<String> calls = new CopyOnWriteArrayList<>();
        public volatile Bitmap snapshot;

        @Override public void onInit(boolean ok, String msg) { calls.add("init:" + ok); }
        @Override public void onPlayBegin(String code) { calls.add("begin"); }
        @Override public void onPlayPause() { calls.add("pause"); }
        @Override public void onPlayStop() { calls.add("stop"); }
        @Override public void onPlayLoading() { calls.add("loading"); }
        @Override public void onPlayLoadEnd() { calls.add("loadEnd"); }
        @Override public void onPlayProgress(long current, long duration) { calls.add("progress:" + current + "/" + duration); }
        @Override public void onError(int code, String msg) { calls.add("error:" + code); }
        @Override public void onSnapshot(Bitmap bitmap) { snapshot = bitmap; calls.add("snapshot"); }
    }

    /** An HTTP server on 127.0.0.1: a path answers its text (404 if none); the last request to a path is kept as "type\nbody". */
    public static class Server {
        public final HttpServer http;
        public final Map<String, String> answers = new ConcurrentHashMap<>();
        public final Map<String, String> requests = new ConcurrentHashMap<>();

        public Server() throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.put(path, exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                        + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                String answer = answers.get(path);
                byte[] body = answer == null ? new byte[0] : answer.getBytes(UTF_8);
                exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }
    }

    /** Idles the main looper until the condition holds, failing after ms. */
    public static void waitFor(long ms, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        return declared(owner.getClass(), name).get(owner);
    }

    public static void setField(Object owner, String name, Object value) throws ReflectiveOperationException {
        declared(owner.getClass(), name).set(owner, value);
    }

    private static Field declared(Class<?> type, String name) throws NoSuchFieldException {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            if (type.getSuperclass() == null) {
                throw e;
            }
            return declared(type.getSuperclass(), name);
        }
    }

    /** The app's calls to Dart as "method", with ":success" or ":code" where the arguments carry one. */
    public static List<String> toDart(DartExecutor dart) {
        List<String> calls = new ArrayList<>();
        for (DartExecutor.CallToDart call : dart.callsToDart()) {
            if (call.arguments() instanceof Map<?, ?> args && (args.containsKey("success") || args.containsKey("code"))) {
                calls.add(call.method() + ":" + (args.containsKey("success") ? args.get("success") : args.get("code")));
            } else if (!call.channel().startsWith("flutter/")) {
                calls.add(call.method());
            }
        }
        return calls;
    }

    /** Clears the process-wide state the players keep. */
    public static void reset() {
        FlutterEngineCache.getInstance().clear();
        GloabalConfig config = GloabalConfig.getInstance();
        config.setmPlayer(null);
        config.setCentrUrl(null);
        config.setIpFromWsHttpDns("");
        config.setRefresh(false);
        config.setSwitchLine(false);
        config.setPlayerStop(true);
    }
}
