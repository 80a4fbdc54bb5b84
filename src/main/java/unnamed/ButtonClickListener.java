/*
 * Each button click goes through ImeSubmitAction.answer. The click hands over the shared answered
 * flag, the text field, the pending channel result and the dialog, and the submit flag tells
 * answer which button was pressed.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

/**
 * The system input dialog's buttons: the text-first constructor makes the done button, which
 * submits the text; the flag-first one the cancel button.
 */
public final class ButtonClickListener implements View.OnClickListener {
    /**
     * Set only by the constructor used: true for the done button, false for cancel.
     */
    public final boolean submit;
    public final EditText editText;
    public final Ref.BooleanRef answered;
    public final MethodChannel.Result result;
    public final Dialog dialog;

    public ButtonClickListener(EditText editText, Ref.BooleanRef answered, MethodChannel.Result result, Dialog dialog) {
        this.submit = true;
        this.editText = editText;
        this.answered = answered;
        this.result = result;
        this.dialog = dialog;
    }

    /**
     * Same parameter types as the other constructor with the first two swapped, which is the only
     * thing telling the two overloads apart.
     */
    public ButtonClickListener(Ref.BooleanRef answered, EditText editText, MethodChannel.Result result, Dialog dialog) {
        this.submit = false;
        this.editText = editText;
        this.answered = answered;
        this.result = result;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Both buttons of one dialog can share the same answered ref.
        ImeSubmitAction.answer(this.answered, this.editText, this.result, this.dialog, this.submit);
    }
}
