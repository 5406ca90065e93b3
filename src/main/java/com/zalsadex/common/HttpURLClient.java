package com.zalsadex.common;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asynchronous HTTP for the player: every request runs on a background thread, so a caller never
 * waits, and its outcome reaches the callback on that thread. A request that cannot be made (no
 * URL, bad URL, no network) or that answers other than 2xx goes to onError; nothing is thrown to
 * the caller.
 */
public class HttpURLClient {

    private static final String TAG = GloabalConfig.MainTag + "HttpURLClient:";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;
    private static final Pattern IPV4 = Pattern.compile(
            "(?<![\\d.])(?:(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(?!\\.?\\d)");

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "HttpURLClient");
        // Requests never keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    public interface OnHttpCallback {
        void onSuccess(String response);

        void onError(String error);
    }

    public static HttpURLClient getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static final HttpURLClient instance = new HttpURLClient();
    }

    public void get(String url, OnHttpCallback callback) {
        request("GET", url, null, callback);
    }

    /**
     * POSTs json as the body with Content-Type application/json.
     */
    public void postJson(String url, String json, OnHttpCallback callback) {
        request("POST", url, json, callback);
    }

    /**
     * Asks the config service whether HttpDNS is on; the answer goes to the callback as it is.
     */
    public void requestHttpDns(String url, OnHttpCallback callback) {
        request("GET", url, null, callback);
    }

    /**
     * Resolves the ALBERIO play domain through HttpDNS and keeps the first IPv4 address of the
     * answer in GloabalConfig (setIpFromWsHttpDns). An answer without one, or a failure, changes
     * nothing.
     */
    public void requestWSHttpDns(String url) {
        request("GET", url, null, new OnHttpCallback() {
            @Override
            public void onSuccess(String response) {
                Matcher matcher = IPV4.matcher(response);
                if (matcher.find()) {
                    GloabalConfig.getInstance().setIpFromWsHttpDns(matcher.group());
                } else {
                    Log.w(TAG, "no IPv4 address in httpdns answer: " + response);
                }
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "httpdns failed: " + error);
            }
        });
    }

    private void request(final String method, final String url, final String body, final OnHttpCallback callback) {
        mExecutor.execute(() -> {
            String response = null;
            String error = null;
            try {
                response = execute(method, url, body);
            } catch (Exception e) {
                error = e.toString();
            }
            if (callback == null) {
                return;
            }
            if (error != null) {
                Log.w(TAG, method + " " + url + " failed: " + error);
                callback.onError(error);
            } else {
                callback.onSuccess(response);
            }
        });
    }

    private String execute(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
