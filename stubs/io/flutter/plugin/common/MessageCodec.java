// Stand-in for Flutter's embedding (not served by Maven Central): messages here stay Java objects, so a
// codec only names how they would be encoded.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
