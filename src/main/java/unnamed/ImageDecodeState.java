package unnamed;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The method call handler MediaBridge's Flutter roles hand to a channel (kind 27, the
 * localization channel's), and the keyboard channel's holder of the responders (target). No
 * localization handler is registered in this program, so every localization call is unanswered.
 */
public final class ImageDecodeState implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final Object target;

    public ImageDecodeState(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }
}
