// Stand-in for the Flutter engine's BinaryMessenger: the link between the Android channels and the
// Dart side. Calls travel as MethodCall objects instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Routes calls that the Dart side sends on channel to handler (null removes it). */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends call toward the Dart side on channel. */
    void send(String channel, MethodCall call);
}
