/*
 * Frees the shared dialog slots when the system input dialog closes, then passes the answered flag
 * to ImeSubmitAction so that a result not yet delivered is answered as cancelled.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

/**
 * A dismissed system input dialog frees its slot; if nothing answered it yet, it answers as
 * cancelled.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final ImeDialogState state;
    public final EditText editText;
    public final Ref.BooleanRef answered;
    public final MethodChannel.Result result;

    public DismissListener(ImeDialogState state, EditText editText, Ref.BooleanRef answered, MethodChannel.Result result) {
        this.state = state;
        this.editText = editText;
        this.answered = answered;
        this.result = result;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Both slots are cleared on every dismissal, including one that follows a submit that
        // already answered.
        this.state.dialog = null;
        this.state.submitAction = null;
        // Passes no dialog and false, unlike the action-key path, which passes the dialog and
        // true.
        ImeSubmitAction.answer(this.answered, this.editText, this.result, null, false);
    }
}
