/*
 * Submits the dialog's text through ImeSubmitAction when the keyboard's action key fires. It
 * passes the dialog and true, unlike the dismiss path, and shares the answered flag so the result
 * is delivered through that one routine.
 */
package unnamed;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

/**
 * The keyboard's action key in the system input dialog submits the text.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final EditText editText;
    public final Ref.BooleanRef answered;
    public final MethodChannel.Result result;
    public final Dialog dialog;

    public EditorActionListener(EditText editText, Ref.BooleanRef answered, MethodChannel.Result result, Dialog dialog) {
        this.editText = editText;
        this.answered = answered;
        this.result = result;
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        ImeSubmitAction.answer(this.answered, this.editText, this.result, this.dialog, true);
        // Returning true consumes the action for every actionId, so the keyboard's default
        // handling is skipped.
        return true;
    }
}
