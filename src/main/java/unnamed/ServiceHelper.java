package unnamed;

import android.content.Context;
import android.content.Intent;

import com.welrarex.h2read_flutter.AudiobookKeepAliveService;

/**
 * Ends the audiobook keep-alive: the media session is released first, so the stopping service
 * sends no "stop" back to Dart for it.
 */
public final class ServiceHelper {
    private ServiceHelper() {
    }

    public static void stopKeepAlive(Context context) {
        MediaControl.clearSession();
        context.stopService(new Intent(context, AudiobookKeepAliveService.class));
    }
}
