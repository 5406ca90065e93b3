// Stand-in for Flutter's embedding (not served by Maven Central): there is no Dart VM; the executor is the
// messenger of the engine's channels, and a host (the start, the tests) plays the Dart side through it:
//   Reply callFromDart(String channel, String method, Object arguments)
//       sends a method call as Dart would; the returned Reply fills in when the app answers (maybe later,
//       from another thread). Arguments arrive as StandardMessageCodec would decode them (HashMap,
//       ArrayList, Integer or Long, Double, ...). No handler on the channel, or a handler that throws,
//       answers as in Flutter: notImplemented, or error "error" with the exception's message.
//   List<CallToDart> callsToDart()
//       every call the app made to Dart so far, in order (a live list).
//   int createPlatformView(String viewType, Object creationArgs)
//       sends "create" {id, viewType, params} on "flutter/platform_views" with the next view id and
//       returns that id; "dispose" {id} on the same channel disposes the view.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final List<CallToDart> callsToDart = new CopyOnWriteArrayList<>();
    private boolean executingDart;
    private int nextViewId;

    /** A call the app made to Dart. */
    public record CallToDart(String channel, String method, Object arguments) {
    }

    /** The app's answer to a call from Dart. */
    public static final class Reply implements MethodChannel.Result {
        /** null until the app answers, then "success", "error" or "notImplemented". */
        public volatile String status;
        /** The success value, or the error details. */
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;

        @Override
        public void success(Object result) {
            value = result;
            status = "success";
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            value = details;
            status = "error";
        }

        @Override
        public void notImplemented() {
            status = "notImplemented";
        }
    }

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        /** The app's main(). */
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }

    /** Marks Dart as started; the host plays Dart from then on. */
    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        executingDart = true;
    }

    public boolean isExecutingDart() {
        return executingDart;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        callsToDart.add(new CallToDart(channel, call.method, call.arguments));
    }

    public List<CallToDart> callsToDart() {
        return callsToDart;
    }

    public Reply callFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, decoded(arguments)), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    public int createPlatformView(String viewType, Object creationArgs) {
        int id = nextViewId++;
        Map<String, Object> args = new HashMap<>();
        args.put("id", id);
        args.put("viewType", viewType);
        args.put("params", creationArgs);
        Reply reply = callFromDart("flutter/platform_views", "create", args);
        if (!"success".equals(reply.status)) {
            throw new IllegalArgumentException(reply.errorMessage);
        }
        return id;
    }

    /** A copy of value as StandardMessageCodec would decode it after encoding. */
    private static Object decoded(Object value) {
        if (value instanceof Map) {
            HashMap<Object, Object> map = new HashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(decoded(k), decoded(v)));
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(decoded(v)));
            return list;
        }
        if (value instanceof Float || value instanceof BigDecimal) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number && !(value instanceof Double)
                && (!(value instanceof BigInteger) || ((BigInteger) value).bitLength() < 64)) {
            long n = ((Number) value).longValue();
            return n == (int) n ? (Object) (int) n : (Object) n;
        }
        return value;
    }
}
