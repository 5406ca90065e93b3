/*
 * Sends one request per instance. The constructor fixes the method, URL, body, origin and content
 * type, and send starts a daemon thread. That thread writes the body if there is one, reads the
 * whole answer as UTF-8 and reports to either onHttpComplete or onHttpError, never both. A non-2xx
 * status and any exception both become an error string.
 */
package com.zalsadex.tcwebrtc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request to the signaling server, sent on its own background thread. The answer body or
 * the failure reaches the events on that thread.
 */
public class AsyncHttpURLConnection {
    /**
     * Used for both connecting and each wait for data while reading.
     */
    private static final int HTTP_TIMEOUT_MS = 8000;

    private final String method;
    private final String url;
    private final String message;
    private final String origin;
    private final String contentType;
    private final AsyncHttpEvents events;

    public interface AsyncHttpEvents {
        void onHttpError(String errorMessage);

        void onHttpComplete(String response);
    }

    /**
     * @param message     the body, or null for none
     * @param origin      sent as the "origin" header
     * @param contentType the body's type, or null for plain text
     */
    public AsyncHttpURLConnection(String method, String url, String message, String origin,
                                  String contentType, AsyncHttpEvents events) {
        this.method = method;
        this.url = url;
        this.message = message;
        this.origin = origin;
        this.contentType = contentType;
        this.events = events;
    }

    public void send() {
        // Each call starts a new thread, so calling send twice sends the same request twice.
        Thread thread = new Thread(this::sendHttpMessage, "AsyncHttpURLConnection");
        // Daemon, so an unfinished request does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void sendHttpMessage() {
        String response = null;
        String error = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod(method);
                connection.setConnectTimeout(HTTP_TIMEOUT_MS);
                connection.setReadTimeout(HTTP_TIMEOUT_MS);
                connection.setUseCaches(false);
                // The origin header goes out on every request, whether or not there is a body.
                connection.setRequestProperty("origin", origin);
                if (message != null) {
                    byte[] body = message.getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type",
                            contentType != null ? contentType : "text/plain; charset=utf-8");
                    // Content-Length is the UTF-8 byte count, not the character count, e.g. "é"
                    // counts 2.
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                int code = connection.getResponseCode();
                // Any status outside 200 to 299, e.g. 404, becomes an error carrying that code,
                // and the body is not read.
                if (code < 200 || code > 299) {
                    error = "Non-2xx response to " + method + " to URL: " + url + " : " + code;
                } else {
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            bytes.write(buffer, 0, n);
                        }
                        // Bytes are gathered first and decoded once, so a multi-byte character
                        // split across two reads stays whole.
                        response = bytes.toString("UTF-8");
                    }
                }
            } finally {
                // Runs on success, on a non-2xx status and on exceptions, after the input stream
                // is closed.
                connection.disconnect();
            }
        } catch (Exception e) {
            // Catches URL, connect, write and read failures, timeouts included, so nothing escapes
            // the background thread.
            error = "HTTP " + method + " to " + url + " error: " + e;
        }
        // Both events run on this background thread, not the main thread.
        if (error != null) {
            events.onHttpError(error);
        } else {
            events.onHttpComplete(response);
        }
    }
}
