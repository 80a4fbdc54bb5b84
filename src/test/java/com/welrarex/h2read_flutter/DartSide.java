package com.welrarex.h2read_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity under Robolectric and plays the Dart side through the Flutter stand-in:
 * a call goes in on a channel, and the main looper is idled until its reply is done.
 */
public final class DartSide {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final DartExecutor dart;

    private DartSide(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.dart = activity.getFlutterEngine().getDartExecutor();
    }

    public static DartSide start() {
        return new DartSide(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** A method call as Dart makes it; returns once the host has answered. */
    public DartExecutor.Reply call(String channel, String method, Object arguments) {
        return await(dart.dartCall(channel, method, arguments));
    }

    /** Idles the main looper (where the host answers) until the reply is done, for up to 10 s. */
    public static DartExecutor.Reply await(DartExecutor.Reply reply) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!reply.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!reply.done) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return reply;
    }

    /** What the host sent to Dart so far. */
    public List<DartExecutor.HostMessage> hostMessages() {
        return dart.getHostMessages();
    }
}
