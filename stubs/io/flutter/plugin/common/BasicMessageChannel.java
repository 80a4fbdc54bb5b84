// Stand-in for the Flutter engine's io.flutter.plugin.common.BasicMessageChannel: only its handler
// and reply interfaces, which app classes implement.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private BasicMessageChannel() {
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
