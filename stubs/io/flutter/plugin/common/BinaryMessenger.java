// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger (the engine is the
// host and is not served here). Method calls cross it as objects; no binary codec runs.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers (or with null removes) the host's handler for calls arriving on a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from the host to the Dart side. */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback);

    /** Sends a binary message to Dart (real Flutter name); the stand-in passes calls as objects and drops these. */
    default void send(String channel, java.nio.ByteBuffer message) {
    }

    /** A reply to a binary message (real Flutter name; the stand-in sends no binary messages). */
    interface BinaryReply {
        void reply(java.nio.ByteBuffer reply);
    }

    /** Handles binary messages arriving on a channel (real Flutter name). */
    interface BinaryMessageHandler {
        void onMessage(java.nio.ByteBuffer message, BinaryReply reply);
    }
}
