package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

/**
 * Answers a system input dialog once. The shared flag lets only the first answer through: the
 * typed text when it is submitted, null when it is cancelled.
 */
public final class ImeSubmitAction {
    public final Ref.BooleanRef answered;
    public final EditText editText;
    public final MethodChannel.Result result;
    public final Dialog dialog;

    /**
     * The kind is not stored: the action MainActivity keeps only ever cancels.
     */
    public ImeSubmitAction(Ref.BooleanRef answered, EditText editText, MethodChannel.Result result, Dialog dialog, int kind) {
        this.answered = answered;
        this.editText = editText;
        this.result = result;
        this.dialog = dialog;
    }

    public final void cancel() {
        answer(this.answered, this.editText, this.result, this.dialog, false);
    }

    public static void answer(Ref.BooleanRef answered, EditText editText, MethodChannel.Result result, Dialog dialog, boolean submit) {
        if (answered.element) {
            return;
        }
        answered.element = true;
        InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        result.success(submit ? editText.getText().toString() : null);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
