// Stand-in for the Flutter engine's io.flutter.embedding.engine.systemchannels.KeyEventChannel:
// only the response handler that a key event's reply is handed to.
package io.flutter.embedding.engine.systemchannels;

public class KeyEventChannel {
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}
