/*
 * Drives the audiobook keep-alive channel from the Dart side and checks what the host does in
 * return. The first test takes enable through the notification permission: refused outright
 * without requestPermission, then a denied and a granted system answer to the request. The second
 * grants the permission up front and lets update start the foreground service. It then replays the
 * notification's action intents and a media-session play into that service and reads the resulting
 * messages to Dart in order, before disable stops the service. Both tests build their call
 * arguments with args and read MediaControl's static session state.
 */
package com.welrarex.h2read_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import unnamed.MediaControl;
import unnamed.MediaControlCallback;

/** The audiobook keep-alive channel (ChannelHandler kind 2), the service and the media controls. */
@RunWith(RobolectricTestRunner.class)
public class AudiobookKeepAliveServiceTest {
    private static final String CHANNEL = "h2read/audiobook_keepalive";
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    @Test
    public void enableAsksForTheNotificationPermission() {
        DartSide dart = DartSide.start();
        Application app = RuntimeEnvironment.getApplication();
        // Without requestPermission the call answers the permission error at once instead of
        // asking the system.
        assertEquals("permission", dart.call(CHANNEL, "enable", args("session", 7)).errorCode);

        DartExecutor.Reply denied = dart.dart.dartCall(CHANNEL, "enable", args("session", 7, "requestPermission", true));
        // A grant of -1 is PERMISSION_DENIED, so the pending reply ends with the same permission
        // error.
        answerPermission(dart, -1);
        assertEquals("permission", denied.errorCode);

        DartExecutor.Reply granted = dart.dart.dartCall(CHANNEL, "enable", args("session", 7, "requestPermission", true));
        // The grant is recorded on the application before the answer arrives, so a permission
        // check made after the answer finds it.
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        answerPermission(dart, 0);
        assertEquals(Boolean.TRUE, granted.value);
        // Once granted, MediaControl holds the session id from the arguments, 7.
        assertEquals(7, MediaControl.session);
    }

    @Test
    public void updateStartsTheServiceWhoseControlsReachDartAndDisableStopsIt() {
        DartSide dart = DartSide.start();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(NOTIFICATIONS);
        dart.call(CHANNEL, "enable", args("session", 3));

        DartExecutor.Reply update = dart.dart.dartCall(CHANNEL, "update",
                args("session", 3, "book", "Book", "chapter", "Chapter 1", "playing", true, "positionMs", 1000L));
        // The update reply stays pending until the service it asked for has started, so the
        // service is built by hand from the recorded start intent.
        assertFalse(update.done);
        Intent start = app.getNextStartedService();
        assertEquals(3, start.getIntExtra("session", -1));
        ServiceController<AudiobookKeepAliveService> service =
                Robolectric.buildService(AudiobookKeepAliveService.class, start).create().startCommand(0, 1);
        assertEquals(Boolean.TRUE, update.value);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Book", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chapter 1", notification.extras.getString(Notification.EXTRA_TEXT));
        // While playing is true, the second action, the play-pause one, carries the pause label.
        assertEquals("暂停", notification.actions[1].title);

        // The notification's next and play-pause buttons, a play from the media session, then stop.
        service.get().onStartCommand(shadowOf(notification.actions[2].actionIntent).getSavedIntent(), 0, 2);
        service.get().onStartCommand(shadowOf(notification.actions[1].actionIntent).getSavedIntent(), 0, 3);
        // The system hands media buttons to the session's callback.
        new MediaControlCallback().onPlay();
        service.get().onStartCommand(shadowOf(notification.actions[3].actionIntent).getSavedIntent(), 0, 4);
        // Each control reaches Dart as one host message, in the order fired, and the next message
        // carries the session id, 3, as its argument.
        List<DartExecutor.HostMessage> sent = dart.hostMessages();
        assertEquals("next", sent.get(0).method);
        assertEquals(3, sent.get(0).arguments);
        assertEquals("pause", sent.get(1).method);
        assertEquals("play", sent.get(2).method);
        assertEquals("stop", sent.get(3).method);

        // disable answers success, stops the service and clears the static media session.
        assertEquals("success", dart.call(CHANNEL, "disable", null).kind);
        assertEquals(AudiobookKeepAliveService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertNull(MediaControl.mediaSession);
    }

    /** The system's answer to the notification permission request (request 1116). */
    private static void answerPermission(DartSide dart, int grant) {
        ShadowActivity.IntentForResult request = shadowOf(dart.activity).getNextStartedActivityForResult();
        // The permission request is expected under request code 1116.
        assertEquals(1116, request.requestCode);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{NOTIFICATIONS})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant});
        shadowOf(dart.activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    /**
     * Turns alternating keys and values into a map, e.g. args("session", 3, "playing", true) gives
     * {session=3, playing=true}; an odd count fails on the missing value, and a repeated key keeps
     * its last value.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
