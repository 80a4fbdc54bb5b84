// Stand-in for the Flutter engine's io.flutter.embedding.engine.dart.DartExecutor (the engine is
// the host and is not served here). Besides the host's side of the messenger it lets a caller
// play the Dart side: dartCall sends a method call on a named channel and gives its reply,
// getHostMessages lists what the host invoked on Dart, and setDartHandler answers those calls.
// As the engine does, it takes the host's calls to Dart and its replies only on the main thread.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> hostHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final List<HostMessage> hostMessages = new ArrayList<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            hostHandlers.remove(channel);
        } else {
            hostHandlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback) {
        ensureMainThread();
        synchronized (hostMessages) {
            hostMessages.add(new HostMessage(channel, method, arguments));
        }
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler != null) {
            Reply reply = new Reply(false);
            handler.onMethodCall(new MethodCall(method, arguments), callback != null ? callback : reply);
        } else if (callback != null) {
            callback.notImplemented();
        }
    }

    static void ensureMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Methods marked with @UiThread must be executed on the main thread. Current thread: "
                    + Thread.currentThread().getName());
        }
    }

    /** True when the host has a handler on the channel. */
    public boolean hasHandler(String channel) {
        return hostHandlers.containsKey(channel);
    }

    /** Dart's side: a method call on a channel, handled on the main thread as the engine does. */
    public Reply dartCall(String channel, String method, Object arguments) {
        Reply reply = new Reply(true);
        Runnable deliver = () -> {
            MethodChannel.MethodCallHandler handler = hostHandlers.get(channel);
            if (handler == null) {
                reply.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(new MethodCall(method, arguments), reply);
            } catch (RuntimeException e) {
                reply.error("error", e.getMessage(), null);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
        return reply;
    }

    /** Dart's side: answers the host's calls on a channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Every call the host made to Dart, in order. */
    public List<HostMessage> getHostMessages() {
        synchronized (hostMessages) {
            return new ArrayList<>(hostMessages);
        }
    }

    public static final class HostMessage {
        public final String channel;
        public final String method;
        public final Object arguments;

        HostMessage(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /** One reply to a call; the first answer counts. The host's replies to Dart need the main thread. */
    public static final class Reply implements MethodChannel.Result {
        private final boolean fromHost;
        public volatile boolean done;
        public volatile String kind;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Object errorDetails;

        Reply(boolean fromHost) {
            this.fromHost = fromHost;
        }

        private void checkThread() {
            if (fromHost) {
                ensureMainThread();
            }
        }

        @Override
        public synchronized void success(Object result) {
            checkThread();
            if (!done) {
                value = result;
                kind = "success";
                done = true;
            }
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            checkThread();
            if (!done) {
                errorCode = code;
                errorMessage = message;
                errorDetails = details;
                kind = "error";
                done = true;
            }
        }

        @Override
        public synchronized void notImplemented() {
            checkThread();
            if (!done) {
                kind = "notImplemented";
                done = true;
            }
        }

        @Override
        public String toString() {
            if (!done) {
                return "pending";
            }
            return "error".equals(kind) ? "error " + errorCode + ": " + errorMessage + (errorDetails != null ? " " + errorDetails : "")
                    : "success".equals(kind) ? "success " + value : kind;
        }
    }
}
