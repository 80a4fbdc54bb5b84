/*
 * Hosts the Flutter engine and connects it to platform features through method channels.
 * configureFlutterEngine builds a state object for each channel and keeps it in a field. Activity
 * results and permission results are routed by request code to the pending Result held by the
 * matching object. onPause, onResume and onStop pass lifecycle changes on, and onDestroy disposes
 * the objects and nulls most fields. Generic scroll events are converted into deltas and sent to
 * Dart. setContentView can swap the FlutterView for an InputView attached to the same engine by
 * rewriting private delegate fields through reflection.
 */
package com.welrarex.h2read_flutter;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.embedding.android.FlutterActivity;
import unnamed.ChannelHandler;
import unnamed.ComicImportStorage;
import unnamed.ImeWindowHandler;
import unnamed.CoroutineLauncher;
import kotlinx.coroutines.CoroutineScope;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import unnamed.ScreenKeeper;
import io.flutter.embedding.android.FlutterActivityAndFragmentDelegate;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;
import unnamed.LazyFactory;
import kotlin.Lazy;
import kotlin.LazyKt;
import androidx.media3.exoplayer.ExoPlayer;
import unnamed.DramaStore;
import unnamed.ObjectUtils;
import unnamed.LocalImportState;
import unnamed.DispatchRunnable;
import unnamed.ArchiveImportTask;
import unnamed.BackgroundTask;
import unnamed.NativeCallDispatcher;
import unnamed.ImeDialogState;
import unnamed.ImportTask;
import unnamed.FontImportState;
import unnamed.PaymentRequest;
import unnamed.ActivationRequest;
import unnamed.ImeSubmitAction;
import unnamed.KeepAliveState;
import unnamed.PickerState;
import unnamed.UpdateManager;
import unnamed.BackgroundState;
import kotlin.Pair;
import kotlin.Unit;
import unnamed.LegacyMigration;
import io.flutter.plugin.common.MethodChannel.Result;
import unnamed.LanTransferChannel;
import kotlinx.coroutines.Job;
import unnamed.ExportSession;
import unnamed.DramaPlayerBridge;
import unnamed.SourceChannelHandler;
import unnamed.LogSink;
import unnamed.InputView;

public final class MainActivity extends FlutterActivity {
    public static final int INITIAL_VALUE = 0;
    /**
     * Each Lazy runs LazyFactory with its index on the first getValue() and caches the result.
     * onStop reads engineLazy as an ImeDialogState, setContentView and dispatchGenericMotionEvent
     * read imeCompatLazy and scrollInvertedLazy as Booleans, and getScrollHelper casts helperLazy
     * to ScreenKeeper.
     */
    public final Lazy engineLazy = LazyKt.lazy(new LazyFactory(this, 0));
    public final Lazy imeCompatLazy = LazyKt.lazy(new LazyFactory(this, 1));
    public final Lazy scrollInvertedLazy = LazyKt.lazy(new LazyFactory(this, 2));
    public final Lazy helperLazy = LazyKt.lazy(new LazyFactory(this, 3));
    /**
     * These fields are set in configureFlutterEngine; result and lifecycle callbacks skip any
     * field that is still or again null.
     */
    public DramaPlayerBridge dramaBridge;
    public ComicImportStorage comicArchive;
    public FontImportState fontImporter;
    public PaymentRequest vipChannel;
    public KeepAliveState audiobookKeepAlive;
    public LocalImportState localImport;
    /**
     * Send-only channel to Dart; no handler is ever set on it.
     */
    public MethodChannel scrollChannel;
    public LanTransferChannel lanTransfer;
    public SourceChannelHandler sourceBridge;
    public LegacyMigration legacyUpgrade;
    public MethodChannel imeChannel;
    public InputView imeCompatView;
    public UpdateManager appUpdates;
    public LogSink loggerSink;
    public ExportSession exporter;
    public PickerState documentPicker;
    public BackgroundState readerBackground;
    /**
     * A single thread, so endpoints calls run one at a time, in arrival order, off the main
     * thread.
     */
    private ExecutorService endpointsExecutor;

    /**
     * Forwards qualifying generic scroll events to Dart as a scaled delta and consumes them. Any
     * other event, and every event before scrollChannel exists, goes to super.
     */
    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        // Throws on a null event before doing any work.
        motionEvent.getClass();
        MethodChannel binderProxy = this.scrollChannel;
        if (binderProxy != null) {
            float density = getResources().getDisplayMetrics().density;
            // Before API 26 the scale falls back to 64 times the density.
            float scrollFactor = Build.VERSION.SDK_INT >= 26
                ? ViewConfiguration.get(this).getScaledVerticalScrollFactor()
                : 64.0f * density;
            Double valueOf = null;
            // Only finite, positive scale values and a finite, non-zero scroll axis produce a delta
            if (motionEvent.getActionMasked() == 8
                && motionEvent.isFromSource(4194304)
                && Math.abs(density) <= Float.MAX_VALUE
                && density > 0.0f
                && Math.abs(scrollFactor) <= Float.MAX_VALUE
                && scrollFactor > 0.0f) {
                float axisValue = motionEvent.getAxisValue(26);
                // Math.abs(x) <= MAX_VALUE is false for NaN and both infinities, so it also serves
                // as the finiteness test.
                if (Math.abs(axisValue) <= Float.MAX_VALUE && axisValue != 0.0f) {
                    // The sign is flipped and the scale is divided by density. For example, axis
                    // 1.0, factor 96 and density 2.0 give a delta of -48.0.
                    double delta = -(double) axisValue * scrollFactor / density;
                    if (Math.abs(delta) <= Double.MAX_VALUE && delta != 0.0) {
                        valueOf = delta;
                    }
                }
            }
            if (valueOf != null) {
                // When this flag is set, Dart receives a map with the delta and lowResolution set
                // to true; otherwise it receives the bare Double.
                if (((Boolean) scrollInvertedLazy.getValue()).booleanValue()) {
                    binderProxy.invokeMethod("scroll", CoroutineLauncher.mapOf(
                        new Pair[]{new Pair("delta", valueOf), new Pair("lowResolution", Boolean.TRUE)}
                    ), null);
                } else {
                    binderProxy.invokeMethod("scroll", valueOf, null);
                }
                return true;
            }
        }
        return super.dispatchGenericMotionEvent(motionEvent);
    }

    /**
     * Creates each handler and registers it on its channel. The UpdateManager, ExportSession,
     * ComicImportStorage, DramaPlayerBridge, LegacyMigration and LanTransferChannel constructors
     * register their own channels.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The DartExecutor is the messenger for every channel created below.
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        appUpdates = new UpdateManager(this, messenger);
        exporter = new ExportSession(this, messenger);
        comicArchive = new ComicImportStorage(this, messenger);
        // The bridge tells whether a drama plays; nothing in the host follows it.
        dramaBridge = new DramaPlayerBridge(this, messenger, flutterEngine.getRenderer(), playing -> Unit.INSTANCE);
        legacyUpgrade = new LegacyMigration(this, messenger);
        lanTransfer = new LanTransferChannel(this, messenger);
        // Each state object is built before its channel handler is set. Each ChannelHandler or
        // NativeCallDispatcher receives an index together with the object it serves.
        readerBackground = new BackgroundState(this);
        new MethodChannel(messenger, "h2read/reader_background").setMethodCallHandler(new ChannelHandler(1, readerBackground));
        MethodChannel keepAlive = new MethodChannel(messenger, "h2read/audiobook_keepalive");
        // Kept in a field because onRequestPermissionsResult and onDestroy answer its pending
        // permission Result.
        audiobookKeepAlive = new KeepAliveState(this, keepAlive);
        keepAlive.setMethodCallHandler(new ChannelHandler(2, audiobookKeepAlive));
        documentPicker = new PickerState(this);
        new MethodChannel(messenger, "h2read/book_picker").setMethodCallHandler(new ChannelHandler(26, documentPicker));
        localImport = new LocalImportState(this);
        new MethodChannel(messenger, "h2read/local_import").setMethodCallHandler(new NativeCallDispatcher(0, localImport));
        vipChannel = new PaymentRequest(this, new MethodChannel(messenger, "h2read/vip"));
        vipChannel.channel.setMethodCallHandler(new NativeCallDispatcher(2, vipChannel));
        fontImporter = new FontImportState(this);
        new MethodChannel(messenger, "h2read/font_import").setMethodCallHandler(new NativeCallDispatcher(4, fontImporter));
        sourceBridge = new SourceChannelHandler(this, new MethodChannel(messenger, "h2read/source_bridge"));
        sourceBridge.channel.setMethodCallHandler(new NativeCallDispatcher(5, sourceBridge));
        ExecutorService endpoints = Executors.newSingleThreadExecutor();
        endpointsExecutor = endpoints;
        // The handler only queues each call on the single-thread executor, so it returns at once
        // and calls are served in arrival order.
        new MethodChannel(messenger, "h2read/endpoints").setMethodCallHandler((call, result) -> endpoints.execute(new DispatchRunnable(call, this, result, 7)));
        // Kept in a field so onDestroy can detach its handler.
        imeChannel = new MethodChannel(messenger, "h2read/ime");
        imeChannel.setMethodCallHandler(new ImeWindowHandler(this, 0));
        new MethodChannel(messenger, "h2read/window").setMethodCallHandler(new ImeWindowHandler(this, 1));
        // Created last, so dispatchGenericMotionEvent forwards nothing until the engine has been
        // configured.
        scrollChannel = new MethodChannel(messenger, "h2read/rotary");
    }

    /**
     * The first call builds the helper, even when it comes from onPause, onResume or onDestroy.
     */
    public final ScreenKeeper getScrollHelper() {
        return (ScreenKeeper) helperLazy.getValue();
    }

    /**
     * Routes each result by request code: 8242 to the picker, 8251 to font import, 8252 to the
     * reader background, and 8241 and 8244 to export. A code is handled only while its field is
     * non-null, and a null pending Result means nothing is outstanding, so the result is dropped.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri data;
        Uri uri = null;
        super.onActivityResult(requestCode, resultCode, intent);
        PickerState documentPicker = this.documentPicker;
        if (documentPicker != null && requestCode == 8242) {
            Result callback = (Result) documentPicker.pending;
            if (callback == null) {
                return;
            }
            if (intent != null) {
                data = intent.getData();
            } else
                data = null;
            // A result code other than -1, or a missing Uri, counts as a cancelled pick and
            // answers null. On success the pending Result is not cleared here; it goes to
            // ImportTask together with the Uri.
            if (resultCode != -1 || data == null) {
                documentPicker.pending = null;
                callback.success(null);
            } else {
                // Only a content Uri delivered with bit 1 set in the intent flags is accepted;
                // anything else fails with a grant error. The intent cannot be null here because
                // data came from it.
                if (!ObjectUtils.equals(data.getScheme(), "content")
                    || (intent.getFlags() & 1) == 0) {
                    documentPicker.pending = null;
                    callback.error("grant", "未取得文件只读授权，请重新选择", null);
                    return;
                }
                ((ExecutorService) documentPicker.executor).execute(new ImportTask(documentPicker, data, documentPicker.pickComicOrigins, callback));
            }
        } else {
            FontImportState storage = this.fontImporter;
            if (storage != null && requestCode == 8251) {
                Result callback2 = storage.pendingResult;
                if (callback2 == null) {
                    return;
                }
                File file = storage.importTarget;
                if (intent != null) {
                    data = intent.getData();
                } else {
                    data = null;
                }
                // The cancel rule is the same as the picker's, and a missing import target fails
                // before the grant check.
                if (resultCode != -1 || data == null) {
                    storage.reset();
                    callback2.success(null);
                } else if (file == null) {
                    storage.reset();
                    callback2.error("path", "字体导入目录异常", null);
                } else if (!ObjectUtils.equals(data.getScheme(), "content")
                    || (intent.getFlags() & 1) == 0) {
                    storage.reset();
                    callback2.error("grant", "未取得文件只读授权，请重新选择字体", null);
                } else {
                    // BackgroundTask receives the Uri, the target file and the Result, and runs on
                    // the importer's executor.
                    storage.executor.execute(new BackgroundTask(storage, data, file, callback2));
                }
            } else {
                BackgroundState readerBackground = this.readerBackground;
                if (readerBackground != null && requestCode == 8252) {
                    Result callback2 = (Result) readerBackground.pendingPick;
                    if (callback2 == null) {
                        return;
                    }
                    if (intent != null) {
                        data = intent.getData();
                    } else {
                        data = null;
                    }
                    // This branch has no grant check; any picked Uri goes to DispatchRunnable with
                    // index 2 on the background executor.
                    if (resultCode != -1 || data == null) {
                        readerBackground.pendingPick = null;
                        callback2.success(null);
                        return;
                    }
                    ((ExecutorService) readerBackground.executor).execute(new DispatchRunnable(readerBackground, data, callback2, 2));
                    return;
                }
                ExportSession exporter = this.exporter;
                if (exporter != null) {
                    // Export results are ignored unless the exporter still holds a callback.
                    if (requestCode == 8241 || requestCode == 8244) {
                        if (exporter.callback != null) {
                            // For 8244 the export finishes as successful unless it was cancelled
                            // meanwhile; neither the result code nor the data is read.
                            if (requestCode == 8244) {
                                exporter.finishWithSuccess(!exporter.cancelled.get());
                                return;
                            }
                            if (intent != null) {
                                uri = intent.getData();
                            }
                            File file2 = exporter.exportFile;
                            // Without a destination Uri or a prepared export file, the export
                            // finishes with FALSE.
                            if (uri == null || file2 == null) {
                                exporter.finishWithSuccess(Boolean.FALSE);
                                return;
                            }
                            // The export is marked completed before the task is queued, and the
                            // task receives the raw result code.
                            exporter.completed = true;
                            exporter.executor.execute(new ArchiveImportTask(resultCode, exporter, uri, file2));
                        }
                    }
                }
            }
        }
    }

    /**
     * From API 28 the window lays out into a display cutout along the short edges.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT >= 28) {
            Window window = getWindow();
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
    }

    /**
     * Disposes each state object and nulls most fields afterwards, so a late result or lifecycle
     * callback finds nothing to act on.
     */
    @Override
    public final void onDestroy() {
        InputView imeCompat = this.imeCompatView;
        if (imeCompat != null) {
            imeCompat.hideInput();
        }
        MethodChannel imeChannel = this.imeChannel;
        if (imeChannel != null) {
            imeChannel.setMethodCallHandler(null);
        }
        this.imeChannel = null;
        this.imeCompatView = null;
        // Update work is cancelled before the field is dropped.
        if (this.appUpdates != null) {
            this.appUpdates.cancel();
        }
        this.appUpdates = null;
        // getScrollHelper builds the helper here if it was never used.
        ScreenKeeper helper = getScrollHelper();
        LinkedHashSet keepOnRequests = helper.keepOnRequests;
        // Pending keep-awake requests are dropped. Flag 128 (FLAG_KEEP_SCREEN_ON) goes back to
        // keepOn.
        if (!keepOnRequests.isEmpty()) {
            keepOnRequests.clear();
            if (helper.keepOn) {
                helper.window.addFlags(128);
            } else {
                helper.window.clearFlags(128);
            }
        }
        LanTransferChannel lanTransfer = this.lanTransfer;
        if (lanTransfer != null) {
            lanTransfer.dispose();
        }
        this.lanTransfer = null;
        KeepAliveState reporter = this.audiobookKeepAlive;
        if (reporter != null) {
            Result result = (Result) reporter.pendingPermission;
            // A permission request that is still waiting gets an error, so its Dart call receives
            // an answer.
            if (result != null) {
                result.error("cancelled", "页面已关闭，后台保活未开启", null);
            }
            reporter.pendingPermission = null;
        }
        ExportSession exporter = this.exporter;
        if (exporter != null) {
            exporter.dispose();
        }
        this.exporter = null;
        PickerState picker = this.documentPicker;
        if (picker != null) {
            picker.reset();
        }
        this.documentPicker = null;
        BackgroundState readerBackground = this.readerBackground;
        if (readerBackground != null) {
            readerBackground.dispose();
        }
        FontImportState storage = this.fontImporter;
        if (storage != null) {
            storage.dispose();
        }
        this.fontImporter = null;
        PaymentRequest vip = this.vipChannel;
        if (vip != null) {
            ((MethodChannel) vip.channel).setMethodCallHandler(null);
            CoroutineLauncher.cancelScope((CoroutineScope) vip.scope);
        }
        this.vipChannel = null;
        LegacyMigration migration = this.legacyUpgrade;
        if (migration != null) {
            migration.legacyUpgrade.setMethodCallHandler(null);
            CoroutineLauncher.cancelScope(migration.scope);
        }
        this.legacyUpgrade = null;
        DramaPlayerBridge bridge = this.dramaBridge;
        if (bridge != null) {
            bridge.dispose();
        }
        this.dramaBridge = null;
        LocalImportState localImport = this.localImport;
        if (localImport != null) {
            localImport.dispose();
        }
        this.localImport = null;
        ComicImportStorage comicImport = this.comicArchive;
        if (comicImport != null) {
            // The import is marked busy and its flag is set before the channel is detached.
            // Shutting down the executor lets queued work finish but accepts no new tasks.
            comicImport.busy = true;
            AtomicBoolean cancelFlag = comicImport.initialized;
            if (cancelFlag != null) {
                cancelFlag.set(true);
            }
            comicImport.archiveStore.setMethodCallHandler(null);
            comicImport.executor.shutdown();
        }
        this.comicArchive = null;
        SourceChannelHandler sourceHandler = this.sourceBridge;
        if (sourceHandler != null) {
            sourceHandler.dispose();
        }
        this.sourceBridge = null;
        // The endpoints executor is shut down after every channel handler above.
        if (this.endpointsExecutor != null) {
            this.endpointsExecutor.shutdown();
        }
        this.endpointsExecutor = null;
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        InputView imeCompat = this.imeCompatView;
        if (imeCompat != null) {
            imeCompat.hideInput();
        }
        ScreenKeeper helper = getScrollHelper();
        // resumed is cleared before apply(), so the helper reapplies its window state as paused.
        helper.resumed = false;
        if (!helper.keepOnRequests.isEmpty()) {
            helper.apply();
        }
        LanTransferChannel lanTransfer = this.lanTransfer;
        if (lanTransfer != null) {
            // LAN transfer stops and drops its connections on every pause.
            lanTransfer.running = false;
            lanTransfer.closeConnections();
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Throws on null arrays before doing any work.
        permissions.getClass();
        grantResults.getClass();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        KeepAliveState reporter = this.audiobookKeepAlive;
        // For 1116 the pending Result is cleared before anything else, so a second result for the
        // same request finds nothing. The grant is checked again through hasPermission rather than
        // by reading grantResults, and on success the service starts for the stored session with
        // the same Result.
        if (reporter != null && requestCode == 1116) {
            Result result = (Result) reporter.pendingPermission;
            if (result != null) {
                reporter.pendingPermission = null;
                if (reporter.hasPermission()) {
                    reporter.startService(reporter.session, result);
                } else {
                    result.error("permission", "通知权限未授予，后台保活未开启", null);
                }
            }
        }
        LocalImportState localImport = this.localImport;
        // For 8243 the Result is answered TRUE whatever grantResults hold.
        if (localImport != null && requestCode == 8243) {
            Result result2 = localImport.pendingPermission;
            localImport.pendingPermission = null;
            if (result2 != null) {
                result2.success(Boolean.TRUE);
            }
        }
    }

    @Override
    public final void onResume() {
        // super runs first here, while onPause calls super last.
        super.onResume();
        ScreenKeeper helper = getScrollHelper();
        // Mirrors onPause. The scroll handler is only flagged resumed here; closeConnections() is not
        // called.
        helper.resumed = true;
        if (!helper.keepOnRequests.isEmpty()) {
            helper.apply();
        }
        LanTransferChannel lanTransfer = this.lanTransfer;
        if (lanTransfer != null) {
            lanTransfer.running = true;
        }
    }

    /**
     * Cancels a pending IME submit, pauses the drama player, and cancels the drama download job;
     * the job is only reached when the bridge exists.
     */
    @Override
    public final void onStop() {
        DramaStore audioDownloadStore;
        // Reading engineLazy here builds it if it was never used.
        ImeSubmitAction submitCancel = ((ImeDialogState) this.engineLazy.getValue()).submitAction;
        if (submitCancel != null) {
            submitCancel.cancel();
        }
        DramaPlayerBridge bridge = this.dramaBridge;
        if (bridge != null) {
            ActivationRequest request = bridge.currentSession;
            if (request != null) {
                ExoPlayer exoPlayer = request.player;
                if (exoPlayer != null) {
                    // setPlayWhenReady(false) pauses the player but leaves it prepared for a later
                    // resume.
                    exoPlayer.setPlayWhenReady(false);
                }
            }
            audioDownloadStore = DramaStore.INSTANCE;
            Job job = DramaStore.downloadJob;
            if (job != null) {
                job.cancel(null);
            }
        }
        super.onStop();
    }

    /**
     * Passes Flutter's view to super, or an InputView on the same engine when compat mode is on
     * and the swap succeeds; imeCompatView records which one was used.
     */
    @Override
    public void setContentView(View view) {
        try {
            // Throws on a null view before doing any work.
            view.getClass();
            boolean imeCompatEnabled = ((Boolean) imeCompatLazy.getValue()).booleanValue();
            InputView inputView = null;
            // Swaps the Flutter surface for an InputView that takes over the same engine
            swap: {
                if (imeCompatEnabled) {
                    FlutterActivityAndFragmentDelegate delegate = this.delegate;
                    delegate.getClass();
                    RenderMode renderMode = getRenderMode();
                    // Only an opaque background, mapped to 1, allows the swap; other modes map to
                    // 2 and keep the FlutterView.
                    int backgroundMode = getBackgroundMode() == FlutterActivityLaunchConfigs.BackgroundMode.opaque ? 1 : 2;
                    if (view instanceof FlutterView) {
                        FlutterView surface = (FlutterView) view;
                        // The surface must not be in a hierarchy yet and must already have an
                        // engine attached.
                        if (surface.getParent() == null && backgroundMode == 1) {
                            FlutterEngine engine = surface.getAttachedFlutterEngine();
                            if (engine != null) {
                                Field viewField;
                                Field preDrawField;
                                FlutterUiDisplayListener displayListener;
                                try {
                                    // Reads three private delegate fields by reflection. A missing
                                    // field, failed access or a listener of the wrong type
                                    // abandons the swap and keeps the original view.
                                    viewField = FlutterActivityAndFragmentDelegate.class.getDeclaredField("flutterView");
                                    viewField.setAccessible(true);
                                    preDrawField = FlutterActivityAndFragmentDelegate.class.getDeclaredField("activePreDrawListener");
                                    preDrawField.setAccessible(true);
                                    Field displayListenerField = FlutterActivityAndFragmentDelegate.class.getDeclaredField("flutterUiDisplayListener");
                                    displayListenerField.setAccessible(true);
                                    // The delegate must still hold this exact view; otherwise
                                    // nothing is swapped.
                                    if (viewField.get(delegate) != view) {
                                        break swap;
                                    }
                                    Object listenerValue = displayListenerField.get(delegate);
                                    listenerValue.getClass();
                                    displayListener = (FlutterUiDisplayListener) listenerValue;
                                } catch (ReflectiveOperationException | ClassCastException e) {
                                    break swap;
                                }
                                // This read sits outside the inner try, so a failure here leaves
                                // setContentView through the outer catch.
                                Object preDrawValue = preDrawField.get(delegate);
                                ViewTreeObserver.OnPreDrawListener preDrawListener;
                                // A value that is not a listener, including null, is treated as no
                                // pre-draw listener.
                                if (preDrawValue instanceof ViewTreeObserver.OnPreDrawListener) {
                                    preDrawListener = (ViewTreeObserver.OnPreDrawListener) preDrawValue;
                                } else {
                                    preDrawListener = null;
                                }
                                // The replacement copies the surface's id and layout params, and
                                // gets new params of -1 by -1 when the surface has none.
                                InputView replacement = new InputView(Objects.requireNonNull(surface.getContext()), renderMode);
                                replacement.setId(surface.getId());
                                ViewGroup.LayoutParams layoutParams = surface.getLayoutParams();
                                replacement.setLayoutParams(layoutParams == null ? new ViewGroup.LayoutParams(-1, -1)
                                        : layoutParams);
                                try {
                                    // Order: the old surface loses its listeners and detaches from
                                    // the engine before the delegate points at the replacement and
                                    // the replacement attaches, so the engine is attached to only
                                    // one view at each step.
                                    if (preDrawListener != null) {
                                        surface.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                                    }
                                    surface.removeOnFirstFrameRenderedListener(displayListener);
                                    surface.detachFromFlutterEngine();
                                    viewField.set(delegate, replacement);
                                    // The delegate's pre-draw listener is cleared because it was
                                    // registered on the old surface's observer.
                                    preDrawField.set(delegate, null);
                                    replacement.addOnFirstFrameRenderedListener(displayListener);
                                    replacement.attachToFlutterEngine(engine);
                                    // inputView is set only after every step has succeeded.
                                    inputView = replacement;
                                } catch (Exception e) {
                                    // Restore the original surface if the swap fails halfway
                                    replacement.removeOnFirstFrameRenderedListener(displayListener);
                                    replacement.detachFromFlutterEngine();
                                    viewField.set(delegate, view);
                                    preDrawField.set(delegate, preDrawListener);
                                    surface.addOnFirstFrameRenderedListener(displayListener);
                                    surface.attachToFlutterEngine(engine);
                                    if (preDrawListener != null) {
                                        surface.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (inputView != null) {
                // Watch mode comes from the h2read_ime_compat preferences, key watch, and defaults
                // to true.
                inputView.setWatchMode(getSharedPreferences("h2read_ime_compat", 0).getBoolean("watch", true));
            }
            // Stays null when no swap happened, so onPause and onDestroy skip hideInput.
            this.imeCompatView = inputView;
            super.setContentView(inputView != null ? inputView : view);
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, is rethrown unchanged instead of being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked reflection exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception leave a method whose caller expects
        // only a RuntimeException; the declared return is never reached.
        throw (T) thrown;
    }
}
