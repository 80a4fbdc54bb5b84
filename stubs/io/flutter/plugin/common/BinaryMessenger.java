// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger (the engine is the
// host and is not served here). Method calls cross it as objects; no binary codec runs.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers (or with null removes) the host's handler for calls arriving on a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from the host to the Dart side. */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback);
}
