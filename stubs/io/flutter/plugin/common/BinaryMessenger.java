// Stand-in for Flutter's embedding (not served by Maven Central): the link between channels and Dart,
// carrying method calls as Java objects instead of bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sets the handler of calls from Dart on a channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the app to Dart on a channel. */
    void send(String channel, MethodCall call);
}
