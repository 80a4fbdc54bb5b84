package unnamed;

import io.flutter.plugin.common.BasicMessageChannel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The key event channel's reply callbacks: kind 27 tells the key delegate whether the framework
 * handled the event; kind 28 reads "handled" from the framework's reply and passes it to kind 27.
 */
public final class CallbackAdapter implements BasicMessageChannel.Reply<Object> {
    public final int kind;
    public final Object target;

    public CallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void onFrameworkResponse(boolean handled) {
        ((KeyEventDelegate) this.target).onKeyEventHandled(handled);
    }

    @Override
    public void reply(Object message) {
        boolean handled = false;
        if (message != null) {
            try {
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                handled = false;
            }
        }
        ((CallbackAdapter) this.target).onFrameworkResponse(handled);
    }
}
