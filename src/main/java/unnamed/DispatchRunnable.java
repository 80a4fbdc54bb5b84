/*
 * Packs many short jobs into one Runnable whose branch is chosen by kind; the three untyped slots
 * mean different things per kind. Worker kinds do the work and post a follow-up to the main thread
 * to answer a Flutter MethodChannel.Result: kind 0 handles update calls and posts kind 1, kind 2
 * reads a background image and posts kind 3, and kind 7 resolves documents and posts a
 * BackgroundTask. Most UI-thread kinds answer only while their call is still the pending one and
 * not cancelled, so a stale call gets no reply.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.media3.exoplayer.analytics.AnalyticsCollector;
import androidx.media3.exoplayer.source.MediaSource;

import com.google.common.collect.ImmutableList;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch of run: 0 through 13 have their own case, and any other value shows the
     * soft keyboard.
     */
    public final int kind;
    /**
     * Kind 0, for example, keeps a MethodCall here, an UpdateManager in target and the Result in
     * callback. Kind 3 instead keeps the Result in target and the read outcome in callback.
     */
    public final Object payload;
    public final Object target;
    public final Object callback;

    public DispatchRunnable(Object payload, Object target, Object callback, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
        this.callback = callback;
    }

    /**
     * Same as the first constructor, but it takes the Result as the second argument and stores it
     * in callback.
     */
    public DispatchRunnable(Object payload, MethodChannel.Result callback, Object target, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.callback = callback;
        this.target = target;
    }

    /**
     * Builds the kind 1 reply, which hands map (null after an install) to callback unless the
     * UpdateManager was cancelled by then.
     */
    public DispatchRunnable(UpdateManager target, MethodChannel.Result callback, Map map) {
        this.kind = 1;
        this.target = target;
        this.callback = callback;
        this.payload = map;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int i = 0;
        Map map = null;
        switch (kind) {
            case 0:
                MethodCall call = (MethodCall) this.payload;
                UpdateManager update = (UpdateManager) this.target;
                Handler mainHandler = update.mainHandler;
                MethodChannel.Result callback = (MethodChannel.Result) this.callback;
                try {
                    String method = call.method;
                    // The "info" method answers with the status map from collectStatus.
                    if (method.equals("info")) {
                        map = update.collectStatus();
                    } else if (method.equals("download")) {
                        Object argument = call.argument("code");
                        if (argument != null) {
                            int intValue = ((Number) argument).intValue();
                            Object argument2 = call.argument("url");
                            if (argument2 != null) {
                                // The reply is a one-entry map holding the absolute path of the
                                // downloaded file.
                                map = Collections.singletonMap("path", update.downloadVersion((String) argument2, intValue).getAbsolutePath());
                                map.getClass();
                            } else {
                                throw new IllegalStateException("url");
                            }
                        } else {
                            throw new IllegalStateException("code");
                        }
                    } else {
                        // Any other method is handled as an install, and it needs both code and
                        // path.
                        Object argument3 = call.argument("code");
                        if (argument3 != null) {
                            int intValue2 = ((Number) argument3).intValue();
                            Object argument4 = call.argument("path");
                            if (argument4 != null) {
                                String str = (String) argument4;
                                File apkFile = update.getApkFile(intValue2);
                                Context context = update.context;
                                // only the APK this app downloaded for the given code may be installed
                                if (!Checks.areEqual(apkFile.getAbsolutePath(), str)) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                                update.verifyApk(apkFile, intValue2);
                                // From API 26 the app must be allowed to install unknown apps.
                                // Without that permission this package's settings screen is opened
                                // with FLAG_ACTIVITY_NEW_TASK (0x10000000), and the call fails
                                // with "permission".
                                if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
                                    context.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + context.getPackageName())).addFlags(268435456));
                                    throw new IllegalStateException("permission");
                                }
                                // The FileProvider authority used here is the package name itself.
                                Uri apkUri = FileProvider.getUriForFile(context, String.valueOf(context.getPackageName()), apkFile);
                                // 268435457 is FLAG_ACTIVITY_NEW_TASK plus
                                // FLAG_GRANT_READ_URI_PERMISSION (1), so the installer can read
                                // the content URI.
                                context.startActivity(new Intent("android.intent.action.VIEW").setDataAndType(apkUri, "application/vnd.android.package-archive").addFlags(268435457));
                            } else {
                                throw new IllegalStateException("path");
                            }
                        } else {
                            throw new IllegalStateException("code");
                        }
                    }
                    // Every successful branch, including an install that leaves map null, is
                    // answered on the main thread through kind 1.
                    mainHandler.post(new DispatchRunnable(update, callback, map));
                } catch (Exception e) {
                    // Any Exception, a missing argument included, is reported through
                    // DispatchRunnable2; the exception itself is not passed on.
                    mainHandler.post(new DispatchRunnable2(0, update, callback));
                }
                return;
            case 1:
                UpdateManager update2 = (UpdateManager) this.target;
                MethodChannel.Result callback2 = (MethodChannel.Result) this.callback;
                Object obj2 = this.payload;
                // A cancelled UpdateManager gets no reply at all.
                if (!update2.cancelled) {
                    callback2.success(obj2);
                    return;
                }
                return;
            case 2:
                BackgroundState backgroundState = (BackgroundState) this.payload;
                Uri uri = (Uri) this.target;
                MethodChannel.Result pending = (MethodChannel.Result) this.callback;
                Object result;
                try {
                    String text = backgroundState.readBackground(uri);
                    result = text;
                } catch (Throwable readError) {
                    // A read failure is wrapped as a failure value rather than thrown, so case 3
                    // receives either the text or the failure in the same slot.
                    result = ObjectUtils.createFailure(readError);
                }
                ((Activity) backgroundState.activity).runOnUiThread(new DispatchRunnable((Object) backgroundState, (Object) pending, result, 3));
                return;
            case 3:
                BackgroundState backgroundState2 = (BackgroundState) this.payload;
                MethodChannel.Result callback3 = (MethodChannel.Result) this.target;
                Serializable serializable = (Serializable) this.callback;
                AtomicBoolean atomicBoolean = (AtomicBoolean) backgroundState2.cancelFlag;
                // Only the pick that is still pending and not cancelled is answered. pendingPick
                // is cleared first, so a later reply for the same call is ignored.
                if ((MethodChannel.Result) backgroundState2.pendingPick == callback3 && !atomicBoolean.get()) {
                    backgroundState2.pendingPick = null;
                    Throwable failure = ObjectUtils.exceptionOrNull(serializable);
                    if (failure == null) {
                        callback3.success((String) serializable);
                    } else {
                        // An IllegalArgumentException's message reaches the caller as is. Any
                        // other failure, or one without a message, gets the generic read message.
                        IllegalArgumentException invalid = failure instanceof IllegalArgumentException
                                ? (IllegalArgumentException) failure
                                : null;
                        String message;
                        if (invalid == null || (message = invalid.getMessage()) == null) {
                            message = "无法读取这张图片，原背景保留";
                        }
                        callback3.error("read", message, (Object) null);
                    }
                }
                return;
            case 4:
                BackgroundState backgroundState3 = (BackgroundState) this.payload;
                Activity activity = (Activity) backgroundState3.activity;
                String str2 = (String) this.target;
                MethodChannel.Result activationCallback = (MethodChannel.Result) this.callback;
                try {
                    // listFiles returns null when the directory is missing or can't be read; then
                    // nothing is removed and success is still reported.
                    File[] listFiles = new File(activity.getFilesDir(), "h2read/appearance").listFiles();
                    if (listFiles != null) {
                        for (File file : listFiles) {
                            if (file.isFile()) {
                                String name = file.getName();
                                name.getClass();
                                // drop every stored background except the one still in use
                                if (StringUtils.startsWith(name, "bg_", false) && !Checks.areEqual(file.getName(), str2)) {
                                    // For example, with str2 "bg_2.png", the files "bg_1.png" and
                                    // "cover.png" give only bg_1.png moved to trash. The prefix
                                    // test is case-sensitive.
                                    SourceManager.INSTANCE.moveToTrash(activity, file);
                                }
                            }
                        }
                    }
                    // The code is 0 after a full sweep and 1 if an exception stops it part way;
                    // files already moved stay moved.
                    activity.runOnUiThread(new CleanupRunnable(backgroundState3, activationCallback, 0));
                    return;
                } catch (Exception e2) {
                    activity.runOnUiThread(new CleanupRunnable(backgroundState3, activationCallback, 1));
                    return;
                }
            case 5:
                ComicImportStorage comicImportStorage = (ComicImportStorage) this.payload;
                MethodChannel.Result activationCallback2 = (MethodChannel.Result) this.callback;
                Extraction extraction = (Extraction) this.target;
                // The import's in-progress fields are cleared before answering, here and in case 6
                // alike. No pending-call check is made for these kinds.
                comicImportStorage.initialized = null;
                comicImportStorage.pendingPath = null;
                Pair expandedBytes = new Pair("expandedBytes", extraction.expandedBytes);
                ArrayList pages = extraction.pages;
                // Each PageEntry becomes a map of name, size, crc and origin, kept in page order.
                // The reply pairs that list with expandedBytes.
                ArrayList pageMaps = new ArrayList<>(CollectionSizes.sizeOf(pages));
                int size = pages.size();
                while (i < size) {
                    Pair[] entries = new Pair[4];
                    Object item = pages.get(i);
                    i++;
                    PageEntry page = (PageEntry) item;
                    entries[0] = new Pair("name", page.name);
                    entries[1] = new Pair("size", page.size);
                    entries[2] = new Pair("crc", page.crc);
                    entries[3] = new Pair("origin", page.origin);
                    pageMaps.add(CoroutineLauncher.mapOf(entries));
                }
                activationCallback2.success(CoroutineLauncher.mapOf(expandedBytes, new Pair("pages", pageMaps)));
                return;
            case 6:
                ComicImportStorage comicImportStorage2 = (ComicImportStorage) this.payload;
                Throwable importError = (Exception) this.target;
                MethodChannel.Result activationCallback3 = (MethodChannel.Result) this.callback;
                comicImportStorage2.initialized = null;
                comicImportStorage2.pendingPath = null;
                // Messages from DataException and cancellation are passed through, and any other
                // error gets the generic damaged-archive text. The error code is "cancelled" for
                // cancellation and "rar" for everything else.
                String message2 = (importError instanceof DataException) || (importError instanceof CancellationException) ? importError.getMessage() : "漫画压缩包已损坏或无法读取，原文件保留";
                String str3 = importError instanceof CancellationException ? "cancelled" : "rar";
                activationCallback3.error(str3, message2, (Object) null);
                return;
            case 7:
                MethodCall call2 = (MethodCall) this.payload;
                Context context2 = (Context) this.target;
                MethodChannel.Result callback4 = (MethodChannel.Result) this.callback;
                final SignedDomainResolver signedDomainResolver = SignedDomainResolver.INSTANCE;
                Object outcome;
                try {
                    String method2 = call2.method;
                    // "initialize" refreshes the resolver, "diagnostics" reads its state, and any
                    // other method fetches the document at the required path.
                    if (method2.equals("initialize")) {
                        Context initContext = context2.getApplicationContext();
                        initContext.getClass();
                        outcome = signedDomainResolver.refresh(initContext);
                    } else if (method2.equals("diagnostics")) {
                        outcome = SignedDomainResolver.diagnostics();
                    } else {
                        Context applicationContext = context2.getApplicationContext();
                        applicationContext.getClass();
                        Object argument5 = call2.argument("path");
                        if (argument5 != null) {
                            outcome = signedDomainResolver.fetchDocument(applicationContext, (String) argument5);
                        } else {
                            throw new IllegalStateException("path");
                        }
                    }
                } catch (Throwable resolveError) {
                    // Any failure, a missing path included, becomes a failure value.
                    // BackgroundTask therefore always receives one Serializable outcome on the
                    // main looper.
                    outcome = ObjectUtils.createFailure(resolveError);
                }
                new Handler(Looper.getMainLooper()).post(new BackgroundTask((Serializable) outcome, callback4, call2, context2));
                return;
            case 8:
                PickerState pickerState = (PickerState) this.payload;
                MethodChannel.Result callback5 = (MethodChannel.Result) this.target;
                ArrayList arrayList = (ArrayList) this.callback;
                AtomicBoolean atomicBoolean2 = (AtomicBoolean) pickerState.cancelled;
                // This answers with the collected list only while this call is pending and not
                // cancelled, and it clears pending first.
                if ((MethodChannel.Result) pickerState.pending == callback5 && !atomicBoolean2.get()) {
                    pickerState.pending = null;
                    callback5.success(arrayList);
                    return;
                }
                return;
            case 9:
                LocalImportState action2 = (LocalImportState) this.payload;
                MethodChannel.Result callback6 = (MethodChannel.Result) this.callback;
                Serializable str4 = (Serializable) this.target;
                // Only pendingRead is compared, with no cancel flag, so a reply is dropped only
                // when another read has replaced this one.
                if (action2.pendingRead == callback6) {
                    action2.pendingRead = null;
                    callback6.success(str4);
                    return;
                }
                return;
            case 10:
                LocalImportState action22 = (LocalImportState) this.payload;
                MethodChannel.Result callback7 = (MethodChannel.Result) this.callback;
                Throwable browseError = (Exception) this.target;
                if (action22.pendingRead == callback7) {
                    action22.pendingRead = null;
                    // An IllegalArgumentException's message reaches the caller, and other errors
                    // get the generic permission-and-space message.
                    String message3 = browseError instanceof IllegalArgumentException ? browseError.getMessage() : "读取失败，请检查权限及可用空间；原文件保留";
                    callback7.error("browser", message3, (Object) null);
                    return;
                }
                return;
            case 11:
                // The queue tracker this fed is private to media3's DefaultAnalyticsCollector; its
                // public updateMediaPeriodQueueInfo does the same.
                AnalyticsCollector tracker = (AnalyticsCollector) this.payload;
                ImmutableList.Builder trackListBuilder = (ImmutableList.Builder) this.target;
                MediaSource.MediaPeriodId track = (MediaSource.MediaPeriodId) this.callback;
                // The builder is built when this runnable runs, not when it was posted.
                tracker.updateMediaPeriodQueueInfo(trackListBuilder.build(), track);
                return;
            case 12:
                FontImportState storage = (FontImportState) this.payload;
                MethodChannel.Result activationCallback4 = (MethodChannel.Result) this.target;
                Object obj3 = (Map) this.callback;
                // This answers only while this call is still pending and the state is not
                // disposed.
                if (storage.pendingResult == activationCallback4 && !storage.disposed.get()) {
                    // FontImportState is released before the callback runs, on success and on error alike.
                    storage.reset();
                    activationCallback4.success(obj3);
                    return;
                }
                return;
            case 13:
                FontImportState storage2 = (FontImportState) this.payload;
                MethodChannel.Result etRedState = (MethodChannel.Result) this.target;
                String str5 = (String) this.callback;
                if (storage2.pendingResult == etRedState && !storage2.disposed.get()) {
                    storage2.reset();
                    // Error replies use the code "read", with the message carried in the callback
                    // slot.
                    etRedState.error("read", str5, (Object) null);
                    return;
                }
                return;
            // Any kind not listed above, negative values included, lands here.
            default:
                ImeDialogState forumImeDialogState = (ImeDialogState) this.payload;
                Dialog dialog = (Dialog) this.target;
                EditText editText = (EditText) this.callback;
                // The keyboard is requested only if this dialog is still the state's current one
                // and is showing. The flag 1 is InputMethodManager.SHOW_IMPLICIT.
                if (forumImeDialogState.dialog == dialog && dialog.isShowing()) {
                    Object systemService = forumImeDialogState.activity.getSystemService("input_method");
                    systemService.getClass();
                    ((InputMethodManager) systemService).showSoftInput(editText, 1);
                    return;
                }
                return;
        }
    }
}
