package unnamed;

import android.app.Activity;
import android.app.Dialog;

/**
 * The system input dialog of the IME channel: at most one is open, with the action that answers
 * it as cancelled.
 */
public final class ImeDialogState {
    public final Activity activity;
    public Dialog dialog;
    public ImeSubmitAction submitAction;

    public ImeDialogState(Activity activity) {
        this.activity = activity;
    }
}
