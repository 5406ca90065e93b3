// Stand-in for Flutter's embedding (not served by Maven Central): the standard codec, by name only
// (DartExecutor hands values over as this codec would decode them).
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
