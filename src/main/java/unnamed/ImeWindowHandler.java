/*
 * Handles Flutter method calls for MainActivity in one of two modes fixed at construction. Mode 0
 * serves input-method calls: it opens a full-screen native text dialog, starts a timed focus wait
 * on the compat view, resets that view, stores the watch-mode preference and reports diagnostics.
 * Any other mode serves window calls: keep-screen-on, named download leases that keep the screen
 * on through ScreenKeeper, a round-screen query and brightness. Most branches reply at once, but
 * nativeInput passes the Result to the dialog's buttons, editor listener and dismiss listener
 * instead of replying itself. Unknown method names get notImplemented.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrarex.h2read_flutter.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.Map;
import java.util.Set;

public final class ImeWindowHandler implements MethodChannel.MethodCallHandler {
    // 0 handles the input method calls, anything else the window calls
    public final int mode;
    public final MainActivity mainActivity;

    public ImeWindowHandler(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, final MethodChannel.Result result) {
        switch (this.mode) {
            case 0:
                switch (methodCall.method) {
                    case "nativeInput":
                        // When the lazy compat check is false, the call fails with "unsupported";
                        // the message reads "only available on watches".
                        if (!((Boolean) this.mainActivity.imeCompatLazy.getValue()).booleanValue()) {
                            result.error("unsupported", "仅手表可用", null);
                            return;
                        }
                        // Any pending compat-view state is reset before the dialog opens.
                        if (this.mainActivity.imeCompatView != null) {
                            this.mainActivity.imeCompatView.reset();
                        }
                        final ImeDialogState imeDialogStateBp = (ImeDialogState) this.mainActivity.engineLazy.getValue();
                        Object obj = methodCall.arguments;
                        Map argsMap = obj instanceof Map ? (Map) obj : null;
                        final Activity activity = imeDialogStateBp.activity;
                        // Only one dialog may exist at a time. The field is set just below, so a
                        // second call while it is still set, or any call while the activity is
                        // finishing, gets "busy"; the message reads "system input temporarily
                        // unavailable".
                        if (imeDialogStateBp.dialog != null || activity.isFinishing()) {
                            result.error("busy", "系统输入暂不可用", null);
                            return;
                        }
                        // Each flag is set only when its argument is exactly Boolean.TRUE, and
                        // secret input is never multiline.
                        final boolean secret = argsMap != null && Intrinsics.areEqual(argsMap.get("secret"), Boolean.TRUE);
                        final boolean multiline = (argsMap != null && Intrinsics.areEqual(argsMap.get("multiline"), Boolean.TRUE)) && !secret;
                        String strT = "";
                        // Secret input is never prefilled, so the user retypes it (the hint reads
                        // "re-enter password"). Otherwise a missing or non-string "text" becomes
                        // "", and the text is cut by TextUtils2.truncate to 8192, the same limit
                        // the LengthFilter enforces.
                        if (!secret) {
                            Object str = argsMap != null ? argsMap.get("text") : null;
                            strT = str instanceof String ? (String) str : null;
                            if (strT == null) {
                                strT = "";
                            }
                            strT = TextUtils2.truncate(strT, 8192);
                        }
                        String str2 = strT;
                        // Sizes below are in dp multiplied by density; at density 2.0 the side
                        // padding is 44 px and the done button is 88 px tall.
                        float f = activity.getResources().getDisplayMetrics().density;
                        imeDialogStateBp.dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
                        LinearLayout linearLayout = new LinearLayout(activity);
                        // Vertical layout with children centred horizontally.
                        linearLayout.setOrientation(1);
                        linearLayout.setGravity(1);
                        int i2 = (int) (f * 22.0f);
                        linearLayout.setPadding(i2, (int) (26.0f * f), i2, (int) (f * 24.0f));
                        // Opaque black background.
                        linearLayout.setBackgroundColor(-16777216);
                        TextView textView = new TextView(activity);
                        textView.setText(secret ? "系统密码输入" : "系统输入");
                        textView.setTextSize(16.0f);
                        textView.setGravity(17);
                        textView.setTextColor(Color.rgb(235, 197, 115));
                        linearLayout.addView(textView);
                        final EditText editText = new EditText(activity);
                        editText.setId(android.R.id.edit);
                        // The input type is chosen in a fixed order: secret wins over everything,
                        // then type "number", "email" or "url", then multiline, and anything else
                        // gets plain 1.
                        editText.setInputType(secret ? 524417 : Intrinsics.areEqual(argsMap != null ? argsMap.get("type") : null, "number") ? 12290 : Intrinsics.areEqual(argsMap != null ? argsMap.get("type") : null, "email") ? 33 : Intrinsics.areEqual(argsMap != null ? argsMap.get("type") : null, "url") ? 17 : multiline ? 131073 : 1);
                        editText.setSingleLine(!multiline);
                        if (multiline) {
                            editText.setMaxLines(4);
                        }
                        editText.setImeOptions(16777222);
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8192)});
                        // Typed text is not kept in saved instance state, and on API 26 and later
                        // it is not offered to autofill.
                        editText.setSaveEnabled(false);
                        if (Build.VERSION.SDK_INT >= 26) {
                            editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                        }
                        editText.setTextColor(-1);
                        editText.setHintTextColor(-3355444);
                        editText.setHint(secret ? "重新输入密码" : "输入内容");
                        editText.setTextSize(16.0f);
                        editText.setText(str2);
                        // Puts the cursor after the prefilled text.
                        editText.setSelection(editText.length());
                        linearLayout.addView(editText, new LinearLayout.LayoutParams(-1, -2));
                        // One shared flag object is handed to the submit action, both buttons, the
                        // editor listener and the dismiss listener, so they all read and write the
                        // same value.
                        final Ref.BooleanRef holder = new Ref.BooleanRef();
                        final Dialog dialog = imeDialogStateBp.dialog;
                        // The submit action is kept on the shared dialog state, built from the
                        // same flag, field, result and dialog as the listeners.
                        imeDialogStateBp.submitAction = new ImeSubmitAction(holder, editText, result, dialog, 1);
                        Button button = new Button(activity);
                        button.setId(android.R.id.button1);
                        button.setText("完成");
                        // The done and cancel buttons use the same listener class and differ only
                        // in the order of the first two constructor arguments.
                        button.setOnClickListener(new ButtonClickListener(editText, holder, result, dialog));
                        linearLayout.addView(button, new LinearLayout.LayoutParams(-1, (int) (f * 44.0f)));
                        Button button2 = new Button(activity);
                        button2.setId(android.R.id.button2);
                        button2.setText("取消");
                        button2.setOnClickListener(new ButtonClickListener(holder, editText, result, dialog));
                        linearLayout.addView(button2, new LinearLayout.LayoutParams(-1, (int) (f * 40.0f)));
                        editText.setOnEditorActionListener(new EditorActionListener(editText, holder, result, dialog));
                        ScrollView scrollView = new ScrollView(activity);
                        scrollView.addView(linearLayout);

                        dialog.setContentView(scrollView);

                        // The dismiss listener also gets the dialog state, so it has access to the
                        // dialog field that the busy check reads.
                        dialog.setOnDismissListener(new DismissListener(imeDialogStateBp, editText, holder, result));
                        Window window = dialog.getWindow();
                        if (window != null) {
                            // Flag 8192 is FLAG_SECURE, which keeps the dialog contents out of
                            // screenshots and screen recordings.
                            window.addFlags(8192);
                        }
                        Window window2 = dialog.getWindow();
                        if (window2 != null) {
                            window2.setSoftInputMode(21);
                        }
                        dialog.show();
                        Window window3 = dialog.getWindow();
                        if (window3 != null) {
                            // Fills the screen both ways; the window is sized only after show().
                            window3.setLayout(-1, -1);
                        }
                        editText.requestFocus();

                        // Posted to the edit text's queue, so DispatchRunnable code 14 runs after
                        // the focus request and the current layout pass.
                        editText.post(new DispatchRunnable(imeDialogStateBp, dialog, editText, 14));
                        return;
                    case "focus":
                        // Does nothing but reply null unless a compat view exists and is in watch
                        // mode.
                        if (this.mainActivity.imeCompatView != null && this.mainActivity.imeCompatView.watchMode) {
                            FocusTimer focusTimer = this.mainActivity.imeCompatView.focusTimer;
                            focusTimer.reset();
                            focusTimer.waiting = true;
                            // The deadline is 1500 ms after the clock value, and the first check
                            // runs 300 ms from now; for example, a clock of 10,000 gives a
                            // deadline of 11,500. FocusTimeout receives the generation read at
                            // this moment.
                            focusTimer.deadlineMs = ((Number) focusTimer.clock.invoke()).longValue() + 1500;
                            focusTimer.trace.record("focus_wait");
                            int i = focusTimer.generation;
                            focusTimer.handler.postDelayed(new FocusTimeout(focusTimer, i), 300);
                        }
                        result.success(null);
                        return;
                    case "cancel":
                        if (this.mainActivity.imeCompatView != null) {
                            this.mainActivity.imeCompatView.reset();
                        }
                        result.success(null);
                        return;
                    case "mode":
                        // Only an argument of exactly Boolean.TRUE turns watch mode on. The
                        // preference is written asynchronously with apply() and also pushed to a
                        // live compat view if there is one.
                        boolean zEqual2 = Intrinsics.areEqual(methodCall.arguments, Boolean.TRUE);
                        this.mainActivity.getSharedPreferences("h2read_ime_compat", 0).edit().putBoolean("watch", zEqual2).apply();
                        if (this.mainActivity.imeCompatView != null) {
                            this.mainActivity.imeCompatView.setWatchMode(zEqual2);
                        }
                        result.success(null);
                        return;
                    // Replies with the full map when a compat view exists and with a three-key map
                    // otherwise; events is copied to a list so the reply is a snapshot.
                    case "diagnostics":
                        if (this.mainActivity.imeCompatView != null) {
                            InputMethodManager inputMethodManager = (InputMethodManager) this.mainActivity.imeCompatView.getContext().getSystemService("input_method");
                            result.success(MapsKt.mapOf(new Pair[]{
                                    new Pair("sdk", Build.VERSION.SDK_INT),
                                    new Pair("compatView", true),
                                    new Pair("watchMode", this.mainActivity.imeCompatView.watchMode),
                                    new Pair("windowFocused", this.mainActivity.imeCompatView.hasWindowFocus()),
                                    new Pair("viewFocused", this.mainActivity.imeCompatView.hasFocus()),
                                    new Pair("connected", this.mainActivity.imeCompatView.connection != null),
                                    new Pair("editable", this.mainActivity.imeCompatView.inputType != 0),
                                    new Pair("active", Boolean.valueOf(inputMethodManager.isActive(this.mainActivity.imeCompatView))),
                                    new Pair("imeVisible", Boolean.valueOf(this.mainActivity.imeCompatView.isImeVisible())),
                                    new Pair("fullscreen", Boolean.valueOf(inputMethodManager.isFullscreenMode())),
                                    new Pair("pending", Boolean.valueOf(this.mainActivity.imeCompatView.focusTimer.waiting)),
                                    new Pair("events", CollectionsKt.toList(this.mainActivity.imeCompatView.events))
                            }));
                        } else {
                            result.success(MapsKt.mapOf(new Pair[]{
                                    new Pair("sdk", Build.VERSION.SDK_INT),
                                    new Pair("compatView", false),
                                    new Pair("watchHardware", (Boolean) this.mainActivity.imeCompatLazy.getValue())
                            }));
                        }
                        return;
                    default:
                        result.notImplemented();
                        return;
                }
            default:
                switch (methodCall.method) {
                    case "keepOn":
                        ScreenKeeper wakeManager = this.mainActivity.getScrollHelper();
                        boolean on = Intrinsics.areEqual(methodCall.argument("on"), Boolean.TRUE);
                        // With no leases held, the keep-screen-on window flag (128) is set or
                        // cleared directly. While leases exist, the wanted state is only recorded
                        // in keepOn, and apply() decides.
                        if (wakeManager.keepOnRequests.isEmpty()) {
                            Window keepWindow = wakeManager.window;
                            if (on) {
                                keepWindow.addFlags(128);
                            } else {
                                keepWindow.clearFlags(128);
                            }
                        } else {
                            wakeManager.keepOn = on;
                            wakeManager.apply();
                        }
                        result.success(null);
                        return;
                    case "downloadLease":
                        ScreenKeeper leaseManager = this.mainActivity.getScrollHelper();
                        String id = (String) methodCall.argument("id");
                        if (id == null) {
                            id = "";
                        }
                        boolean active = Intrinsics.areEqual(methodCall.argument("active"), Boolean.TRUE);
                        Set leases = leaseManager.keepOnRequests;
                        // A blank id is ignored, but the call still replies success.
                        if (!TextUtils2.isBlank(id)) {
                            if (active) {
                                if (leases.isEmpty()) {
                                    // the first lease takes over the current keep-screen-on state
                                    leaseManager.keepOn = (leaseManager.window.getAttributes().flags & 0x80) != 0;
                                }
                                leases.add(id);
                                leaseManager.apply();
                            } else if (leases.remove(id)) {
                                leaseManager.apply();
                            }
                        }
                        result.success(null);
                        return;
                    case "isRound":
                        result.success(Boolean.valueOf(this.mainActivity.getResources().getConfiguration().isScreenRound()));
                        return;
                    case "brightness":
                        Double obj2 = (Double) methodCall.argument("value");
                        // A missing value becomes -1, which the window treats as "use the default
                        // brightness".
                        double d = obj2 != null ? obj2.doubleValue() : -1.0d;
                        Window window4 = this.mainActivity.getWindow();
                        WindowManager.LayoutParams attributes = window4.getAttributes();
                        float f2;
                        if (d < 0.0d) {
                            f2 = -1.0f;
                        } else {
                            float f3 = (float) d;
                            // Values are clamped to 0.02 to 1: 0.01 becomes 0.02, 1.5 becomes 1.0,
                            // and 0.5 stays 0.5.
                            f2 = f3 < 0.02f ? 0.02f : f3 > 1.0f ? 1.0f : f3;
                        }
                        attributes.screenBrightness = f2;
                        this.mainActivity.getWindow().setAttributes(attributes);
                        result.success(null);
                        return;
                    default:
                        result.notImplemented();
                        return;
                }
        }
    }
}
