/*
 * Serves as one callback object for many unrelated jobs: each instance pairs an integer kind with
 * a target object, and whichever interface method is called casts the target to the type that kind
 * expects. onMethodCall routes Flutter platform-channel calls for an update manager, image and
 * book picking, a keep-alive notification service, export and sharing, comic import, a short-drama
 * player and legacy data migration. Most branches check arguments, record one pending result or
 * cancellation flag on the target, and then start an activity or hand the work to an executor or
 * coroutine. invoke replays a stored value into player or metrics listeners. The remaining methods
 * answer a key-event JSON reply, collect raw text from HTML nodes, supply factories and data
 * sources, turn FLAC times into sample indices and pass SEI payloads on.
 */
package unnamed;

import kotlinx.coroutines.Job;

import androidx.media3.common.PlaybackParameters;

import androidx.media3.exoplayer.ExoPlayer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.MediaMetricsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.ts.SeiReader;

import com.google.common.base.Supplier;

import com.welrarex.h2read_flutter.AudiobookKeepAliveService;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.CDataNode;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Node;
import org.jsoup.select.NodeVisitor;

import kotlin.Pair;
import kotlin.collections.ArraysKt;

/**
 * None of the methods checks its target's type before casting, so an instance must only be
 * registered where its kind and target match the interface method that will be called; a mismatch
 * fails with a ClassCastException at the cast.
 */
public final class ChannelHandler implements MethodChannel.MethodCallHandler, ResultCallback2, ListenerSet.Event, NodeVisitor, Supplier, DataSource.Factory, ResultCallback3 {
    /**
     * Selects the branch in invoke, onMethodCall, get and createDataSource. onMethodCall handles
     * 0, 1, 2, 3, 5, 12 and 26, and any other kind there falls to the legacy-migration branch.
     */
    public final int kind;
    /**
     * The object each callback works on. Its runtime type depends on kind and on the method
     * called, for example an ExportSession for method-call kind 3, a StringBuilder for head, or
     * FlacStreamMetadata for convertPosition.
     */
    public final Object target;

    /**
     * Only the kind and the second argument are kept. The event time is dropped, which is why
     * invoke passes null where a metrics callback expects an event time.
     */
    public ChannelHandler(AnalyticsListener.EventTime pluginBinding, Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Fixes kind 9 and keeps only the load data. invoke's case 9 then reports a load error
     * carrying that MediaLoadData, with null event time, load info and exception and false for the
     * cancellation flag.
     */
    public ChannelHandler(AnalyticsListener.EventTime context, LoadEventInfo session, MediaLoadData list, IOException resolver, boolean path) {
        this.kind = 9;
        this.target = list;
    }

    /**
     * Fixes kind 8 and keeps the object; the long argument is not stored.
     */
    public ChannelHandler(AnalyticsListener.EventTime pluginBinding, Object obj, long j) {
        this.kind = 8;
        this.target = obj;
    }

    /**
     * General constructor for callers with no event time. The kind given must match the method the
     * instance will later serve.
     */
    public ChannelHandler(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Answers a framework key-event reply: the target is another ChannelHandler whose own target
     * is the response handler. A null reply, or one whose "handled" field cannot be read as a
     * boolean, is reported as false, so a bad reply still completes the key event rather than
     * leaving it pending.
     */
    @Override
    public final void onResult(Object message) {
        ChannelHandler handler = (ChannelHandler) this.target;
        boolean z = false;
        if (message != null) {
            try {
                z = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventChannel.EventResponseHandler) handler.target).onFrameworkResponse(z);
    }

    /**
     * Visitor step that gathers the raw content of script-like data nodes, comments and CDATA
     * sections into the target StringBuilder, in document order. Element and ordinary text nodes
     * are skipped, so visiting a tree yields only this hidden text.
     */
    @Override
    public final void head(Node node, int depth) {
        StringBuilder sb = (StringBuilder) this.target;
        if (node instanceof DataNode) {
            sb.append(((DataNode) node).getWholeData());
        } else if (node instanceof Comment) {
            sb.append(((Comment) node).getData());
        } else if (node instanceof CDataNode) {
            sb.append(((CDataNode) node).text());
        }
    }

    /**
     * Replays the stored value into one listener, chosen by kind. Kinds 6 to 9 target a metrics
     * listener, and the rest target a Player.Listener.
     */
    @Override
    public final void invoke(Object obj) {
        int id = this.kind;
        Object value = this.target;
        switch (id) {
            // The error and decoder callbacks get a null event time because no event time is
            // stored on this object.
            case 6:
                ((MediaMetricsListener) obj).onPlayerError(null, (PlaybackException) value);
                return;
            case 7: {
                DecoderCounters offset = (DecoderCounters) value;
                MediaMetricsListener node = (MediaMetricsListener) obj;
                node.onVideoDisabled(null, offset);
                return;
            }
            case 8:
                return;
            case 9:
                ((MediaMetricsListener) obj).onLoadError(null, null, (MediaLoadData) value, null, false);
                return;
            case 18:
                ((Player.Listener) obj).onCues((CueGroup) value);
                return;
            case 19:
                ((Player.Listener) obj).onVideoSizeChanged((VideoSize) value);
                return;
            case 20:
                ((Player.Listener) obj).onMetadata((Metadata) value);
                return;
            // The metadata is read from the player when the event runs rather than stored
            // beforehand, so each listener sees the player's value at dispatch time.
            case 21:
                ((Player.Listener) obj).onMediaMetadataChanged(((Player) value).getMediaMetadata());
                return;
            case 22:
                ((Player.Listener) obj).onDeviceInfoChanged((DeviceInfo) value);
                return;
            // Any kind not listed above treats the target as a list of cues, using the list-based
            // onCues overload instead of CueGroup.
            default:
                ((Player.Listener) obj).onCues((List) value);
                return;
        }
    }

    /**
     * Dispatches a Flutter method call by kind. Every path ends the MethodChannel.Result exactly
     * once, either right here, through a stored pending result, or from the task handed off.
     * Unknown method names get notImplemented.
     */
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result resultStr) {
        int id = this.kind;
        switch (id) {
            case 0: {
                UpdateManager engine = (UpdateManager) this.target;
                // Only these three method names are accepted. The work runs on the manager's
                // executor so the platform thread is not blocked, and the runnable is given the
                // result to answer.
                if (!ArraysKt.asList(new String[]{"info", "download", "install"}).contains(call.method)) {
                    resultStr.notImplemented();
                } else {
                    engine.executor.execute(new DispatchRunnable(call, engine, resultStr, 0));
                }
                return;
            }
            case 1: {
                BackgroundState manager = (BackgroundState) this.target;
                String method = call.method;
                if (method.equals("pick")) {
                    // Only one pick may be in flight, because the single pendingPick slot is where
                    // the activity result is delivered. A second call gets "busy" instead of
                    // overwriting it.
                    if ((MethodChannel.Result) manager.pendingPick != null) {
                        resultStr.error("busy", "正在处理图片，请稍候", null);
                    } else {
                        // Stored before launching the picker, so the result is already in place
                        // when the picker returns.
                        manager.pendingPick = resultStr;
                        try {
                            Intent intent3 = new Intent("android.intent.action.OPEN_DOCUMENT");
                            intent3.addCategory("android.intent.category.OPENABLE");
                            intent3.setType("image/*");
                            intent3.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                            // Flag value 1 is Android's grant-read-URI-permission flag, letting
                            // the app read the chosen document.
                            intent3.addFlags(1);
                            ((Activity) manager.activity).startActivityForResult(intent3, 8252);
                        } catch (ActivityNotFoundException e) {
                            // Cleared on failure so the next pick is not refused as busy.
                            manager.pendingPick = null;
                            resultStr.error("picker", "设备没有系统文件选择器，无法选择图片", null);
                        } catch (Exception e2) {
                            manager.pendingPick = null;
                            resultStr.error("picker", "无法打开系统文件选择器", null);
                        }
                    }
                } else if (method.equals("retain")) {
                    // The name may be null. It is passed on unchanged, and the result is answered
                    // from the executor task.
                    String name = (String) call.argument("name");
                    ((ExecutorService) manager.executor).execute(new DispatchRunnable(manager, name, resultStr, 4));
                } else {
                    resultStr.notImplemented();
                }
                return;
            }
            case 2: {
                KeepAliveState filter = (KeepAliveState) this.target;
                Activity context = (Activity) filter.activity;
                String method = call.method;
                switch (method) {
                    case "enable": {
                        Integer sessionId = (Integer) call.argument("session");
                        int pageProgress;
                        // A missing session argument becomes 0.
                        if (sessionId != null) {
                            pageProgress = sessionId;
                        } else {
                            pageProgress = 0;
                        }
                        if (!filter.hasPermission()) {
                            // Permission is only requested when requestPermission is exactly
                            // Boolean.TRUE. Any other value, including null or a string, fails
                            // immediately with a permission error.
                            if (!Checks.equal(call.argument("requestPermission"), Boolean.TRUE)) {
                                resultStr.error("permission", "通知权限未授予，后台保活未开启", null);
                                return;
                            }
                            if ((MethodChannel.Result) filter.pendingPermission != null) {
                                resultStr.error("busy", "正在请求通知权限", null);
                                return;
                            }
                            // The result and session are kept on the state object before the
                            // system dialog is shown, so the request can be finished once the
                            // permission outcome arrives. A second request meanwhile is refused as
                            // busy.
                            filter.pendingPermission = resultStr;
                            filter.session = pageProgress;
                            try {
                                context.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1116);
                                return;
                            } catch (RuntimeException e3) {
                                // Cleared if the request throws, so a later enable call is not
                                // blocked.
                                filter.pendingPermission = null;
                                resultStr.error("permission", "无法请求通知权限，后台保活未开启", null);
                                return;
                            }
                        }
                        filter.startService(pageProgress, resultStr);
                        return;
                    }
                    case "update":
                        // Updates need granted permission, a live media session and a session id
                        // equal to MediaControl.session. A missing or stale id, for example 3
                        // while the current session is 4, drops through to the permission error
                        // below.
                        if (filter.hasPermission() && MediaControl.mediaSession != null) {
                            Integer sessionId2 = (Integer) call.argument("session");
                            int sessionId3 = MediaControl.session;
                            if (sessionId2 != null && sessionId2.intValue() == sessionId3) {
                                String book = (String) call.argument("book");
                                if (book == null) {
                                    book = "";
                                }
                                String chapter = (String) call.argument("chapter");
                                if (chapter == null) {
                                    chapter = "";
                                }
                                // Book and chapter are stored before the metadata is built. Null
                                // values become empty strings, so the session never gets null
                                // text.
                                MediaControl.title = book;
                                MediaControl.text = chapter;
                                MediaSession session2 = MediaControl.mediaSession;
                                if (session2 != null) {
                                    // The chapter becomes the title and the book becomes the
                                    // album. The artist is always the fixed app string.
                                    session2.setMetadata(new MediaMetadata.Builder().putString("android.media.metadata.TITLE", chapter).putString("android.media.metadata.ALBUM", book).putString("android.media.metadata.ARTIST", "氢电子书").build());
                                }
                                boolean playing = Checks.equal(call.argument("playing"), Boolean.TRUE);
                                boolean loading = Checks.equal(call.argument("loading"), Boolean.TRUE);
                                Number positionMsNum = (Number) call.argument("positionMs");
                                // A missing position becomes 0. Any Number is accepted and cut to
                                // long, so 1234.9 becomes 1234.
                                long positionMs = positionMsNum != null ? positionMsNum.longValue() : 0L;
                                MediaControl.updatePlayback(positionMs, playing, loading);
                                // The result is not answered here. It is wrapped in a pending
                                // callback that completes after the foreground state is refreshed,
                                // and it is completed with false if starting the service throws.
                                MediaControl.pendingCallback = new PlaybackCallback(1, resultStr);
                                try {
                                    Context applicationContext = context.getApplicationContext();
                                    AudiobookKeepAliveService service = AudiobookKeepAliveService.sInstance;
                                    // If the service instance already exists it refreshes itself
                                    // in place. Otherwise a start intent carries the current
                                    // session id.
                                    if (service != null) {
                                        service.updateForegroundState();
                                        return;
                                    }
                                    Intent intent = new Intent(applicationContext, AudiobookKeepAliveService.class).putExtra("session", MediaControl.session);
                                    // From API 26 a background start must go through
                                    // startForegroundService. Older versions use a plain
                                    // startService.
                                    if (Build.VERSION.SDK_INT >= 26) {
                                        ContextCompat.startForegroundService(applicationContext, intent);
                                        return;
                                    }
                                    applicationContext.startService(intent);
                                    return;
                                } catch (RuntimeException e4) {
                                    // The pending callback is taken and cleared before completing,
                                    // so it cannot be completed twice, and the keep-alive is then
                                    // stopped.
                                    PlaybackCallback pending = MediaControl.pendingCallback;
                                    MediaControl.pendingCallback = null;
                                    if (pending != null) {
                                        pending.complete(Boolean.FALSE);
                                    }
                                    ServiceHelper.stopKeepAlive(context.getApplicationContext());
                                    return;
                                }
                            }
                        }
                        resultStr.error("permission", "后台保活未注册或通知权限未授予", null);
                        return;
                    // Both names share the stop path below. Any permission request still waiting
                    // is answered with "cancelled" before the service is stopped, so that earlier
                    // call does not hang.
                    case "stopService":
                    case "disable":
                        break;
                    default:
                        resultStr.notImplemented();
                        return;
                }
                MethodChannel.Result pendingResult3 = (MethodChannel.Result) filter.pendingPermission;
                if (pendingResult3 != null) {
                    pendingResult3.error("cancelled", "后台保活已停止", null);
                }
                filter.pendingPermission = null;
                ServiceHelper.stopKeepAlive(context.getApplicationContext());
                resultStr.success(null);
                return;
            }
            case 3: {
                ExportSession link = (ExportSession) this.target;
                // The export session holds one in-flight export: its callback, target file,
                // request id, a cancellation flag and whether the flow is a share.
                AtomicBoolean cancelled = link.cancelled;
                Activity activity = link.activity;
                String method = call.method;
                switch (method) {
                    case "cancel":
                        // Cancel only acts when the id matches the pending request and an export
                        // is running. When no activity is open, or the ids differ, it still
                        // succeeds without doing anything.
                        if (Checks.equal(call.argument("id"), link.pendingName) && link.callback != null) {
                            cancelled.set(true);
                            if (!link.completed) {
                                // The activity to close is picked by the request code of the flow
                                // that started it. A completed export has no picker open, so
                                // nothing is finished.
                                activity.finishActivity(link.finishing ? 8244 : 8241);
                            }
                        }
                        resultStr.success(null);
                        return;
                    case "releaseShares":
                        try {
                            // Revokes the URI grants gathered from earlier shares. A failure is
                            // reported but leaves the staged files in place.
                            link.revokeGrants();
                            resultStr.success(null);
                            return;
                        } catch (Exception e6) {
                            resultStr.error("revoke", "分享授权清理失败，暂存仍受保护", null);
                            return;
                        }
                    case "directory":
                    case "save":
                    case "share":
                        break;
                    default:
                        resultStr.notImplemented();
                        return;
                }
                // Save, share and directory share one slot. While a callback is pending, any new
                // export is refused as busy.
                if (link.callback != null) {
                    resultStr.error("busy", "已有导出操作", null);
                    return;
                }
                try {
                    String path = (String) call.argument("path");
                    // The path is checked before anything else, with null treated as an empty
                    // string. A bad path throws into the catch while callback is still unset, so
                    // the error is answered directly.
                    File exportFile = link.validateExportPath(path == null ? "" : path);
                    String mime = (String) call.argument("mime");
                    if (mime == null) {
                        mime = "text/plain";
                    }
                    String displayName = (String) call.argument("name");
                    if (displayName == null) {
                        displayName = "电子书.txt";
                    }
                    // Only plain text and EPUB can be exported. The name defaults to a .txt file
                    // name when missing.
                    if (!mime.equals("text/plain") && !mime.equals("application/epub+zip")) {
                        throw new IllegalArgumentException("不支持的导出格式");
                    }
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType(mime);
                    intent.putExtra("android.intent.extra.TITLE", displayName);
                    boolean isText = mime.equals("text/plain");
                    String fileName = exportFile.getName();
                    // The file extension must match the format. For example, an EPUB mime with a
                    // staged file named book.txt, or text/plain with book.epub, is rejected before
                    // any state changes.
                    if (isText != StringUtils.endsWith(fileName, ".txt", false)) {
                        throw new IllegalArgumentException("导出格式不匹配");
                    }
                    // The state is set before any activity starts, because the activity result,
                    // cancel and the error path below all read these fields.
                    link.callback = resultStr;
                    link.exportFile = exportFile;
                    String requestId = (String) call.argument("id");
                    link.pendingName = requestId == null ? "" : requestId;
                    cancelled.set(false);
                    link.completed = false;
                    // finishing marks a share flow. It picks the request code cancel must close
                    // and tells the error path to revoke grants.
                    link.finishing = method.equals("share");
                    if (method.equals("save")) {
                        activity.startActivityForResult(intent, 8241);
                        return;
                    }
                    if (method.equals("share")) {
                        // The FileProvider authority is the package name, and the displayName
                        // query parameter carries the user-facing name. Each URI is recorded in
                        // grantedUris so releaseShares can revoke it later.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), exportFile).buildUpon().appendQueryParameter("displayName", displayName).build();
                        link.grantedUris.add(uri);
                        Intent shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType(mime);
                        shareIntent.putExtra("android.intent.extra.STREAM", uri);
                        // The read grant and clip data are set on both the share intent and the
                        // chooser, so the grant reaches whichever app is picked through the
                        // chooser.
                        shareIntent.setClipData(ClipData.newRawUri("电子书", uri));
                        shareIntent.addFlags(1);
                        Intent chooser = Intent.createChooser(shareIntent, "分享电子书");
                        chooser.setClipData(shareIntent.getClipData());
                        chooser.addFlags(1);
                        activity.startActivityForResult(chooser, 8244);
                        return;
                    }
                    // The directory method opens no activity. It is marked completed, so cancel
                    // will not try to finish one, and the write runs on the executor with the call
                    // and display name.
                    link.completed = true;
                    link.executor.execute(new BackgroundTask(link, call, displayName, exportFile, 0));
                    return;
                } catch (Exception e5) {
                    // If the state was already taken by this call, the shared failure path is
                    // used, after a best-effort revoke for shares. A missing documents UI on save
                    // gets its own error code.
                    if (link.callback == resultStr) {
                        if (link.finishing) {
                            try {
                                link.revokeGrants();
                            } catch (Throwable th) {
                            }
                        }
                        link.finishWithError(e5 instanceof ActivityNotFoundException && method.equals("save") ? "no_documents_ui" : "export", e5);
                        return;
                    }
                    // Failures before the state was taken report directly and leave any other
                    // export's state alone.
                    resultStr.error("export", "无法准备导出：" + e5.getMessage(), null);
                    return;
                }
            }
            case 5: {
                ComicImportStorage scope = (ComicImportStorage) this.target;
                Executor executor = scope.executor;
                File rootDir = scope.rootDir;
                String method = call.method;
                if (method.equals("extractRar")) {
                    // Refused while busy or while a cancellation flag from an earlier extraction
                    // is still set, so only one extraction runs at a time.
                    if (!scope.busy && scope.initialized == null) {
                        try {
                            // RAR import is refused below API 26 with a message asking for
                            // CBZ/ZIP. DataException messages are shown to the caller as they are.
                            if (Build.VERSION.SDK_INT < 26) {
                                throw new DataException("RAR导入需要Android8.0或更高版本，请先转换为CBZ/ZIP", null);
                            }
                            // Each path goes through resolvePath with its own mode value before
                            // use. The staging directory is fixed under rootDir rather than taken
                            // from the call.
                            File archive = ComicImportStorage.resolvePath(scope, (String) call.argument("archivePath"), 2);
                            File outputDir = ComicImportStorage.resolvePath(scope, (String) call.argument("outputDir"), 6);
                            File staging = ComicImportStorage.resolvePath(scope, new File(rootDir, ".Trash/comic_import").getPath(), 4);
                            String token = (String) call.argument("token");
                            // Without a caller token a random UUID is used. That token is then the
                            // only one cancel will accept.
                            if (token == null) {
                                token = UUID.randomUUID().toString();
                            }
                            AtomicBoolean cancelled = new AtomicBoolean(false);
                            Number maxTotalArg = (Number) call.argument("maxTotal");
                            long maxTotal;
                            if (maxTotalArg != null) {
                                maxTotal = maxTotalArg.longValue();
                            } else {
                                maxTotal = 2147483648L;
                            }
                            // The caller's total budget can only lower the cap. For example,
                            // 5000000000 is clamped to 2147483648, and a missing value uses the
                            // cap itself.
                            long maxBytes = Math.min(maxTotal, 2147483648L);
                            Number maxFileArg = (Number) call.argument("maxFile");
                            long maxFileValue;
                            if (maxFileArg != null) {
                                maxFileValue = maxFileArg.longValue();
                            } else {
                                maxFileValue = 33554432L;
                            }
                            // The per-file limit is likewise capped at 33554432, so a request for
                            // 100000000 becomes 33554432.
                            long maxFile = Math.min(maxFileValue, 33554432L);
                            Number reserveArg = (Number) call.argument("reserve");
                            long reserve;
                            if (reserveArg != null) {
                                reserve = reserveArg.longValue();
                            } else {
                                reserve = 67108864L;
                            }
                            // The reserve works the other way: it can only be raised. A request
                            // for 1000 becomes 67108864.
                            long requiredReserve = Math.max(reserve, 67108864L);
                            // Negative caller values get through min unchanged, so they are
                            // rejected here, as is a reserve above the total cap.
                            if (maxBytes < 0L || maxFile < 0L || requiredReserve > 2147483648L) {
                                throw new DataException("漫画桥接预算异常", null);
                            }
                            // The token and flag are published before the task starts, so a cancel
                            // that arrives at once can find the flag.
                            scope.pendingPath = token;
                            scope.initialized = cancelled;
                            executor.execute(new ExtractTask(archive, outputDir, staging, maxBytes, maxFile, requiredReserve, scope, cancelled, token, resultStr));
                            return;
                        } catch (Exception e7) {
                            resultStr.error("path", e7 instanceof DataException ? e7.getMessage() : "无法读取漫画私有目录，原文件保留", null);
                            return;
                        }
                    }
                    resultStr.error("busy", "正在解压漫画，请稍候", null);
                    return;
                } else if (method.equals("saveIndex")) {
                    try {
                        String generation = (String) call.argument("generation");
                        if (generation == null) {
                            generation = "";
                        }
                        // The generation must be 64 lowercase hex characters, a dash and digits,
                        // such as 64 hex characters followed by -12. This leaves no slash or dot
                        // in it, so metaPath stays one directory under books.
                        Pattern pattern = Pattern.compile("[a-f0-9]{64}-[0-9]+");
                        if (!pattern.matcher(generation).matches()) {
                            throw new IllegalArgumentException("漫画书库路径异常");
                        }
                        String metaPath = "books/" + generation + "/meta.json";
                        File metaFile = ComicImportStorage.resolvePath(scope, new File(rootDir, metaPath).getPath(), 4);
                        String expected = (String) call.argument("expected");
                        if (expected == null) {
                            expected = "";
                        }
                        String content = (String) call.argument("content");
                        if (content == null) {
                            content = "";
                        }
                        // The size limit is counted in UTF-8 bytes, not characters, so 4194304
                        // bytes of multi-byte text fit fewer characters.
                        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
                        if (bytes.length > 4194304) {
                            throw new IllegalArgumentException("漫画目录超过编辑预算");
                        }
                        // Both documents must parse as JSON, have source "comic_import" and share
                        // a bookId. optString returns an empty string for a missing key, so two
                        // objects that both lack bookId still match.
                        JSONObject expectedJson = new JSONObject(expected);
                        JSONObject contentJson = new JSONObject(content);
                        if (!Checks.equal(expectedJson.optString("source"), "comic_import")
                                || !Checks.equal(contentJson.optString("source"), "comic_import")
                                || !Checks.equal(expectedJson.optString("bookId"), contentJson.optString("bookId"))) {
                            throw new IllegalArgumentException("仅手动导入漫画可重新分章");
                        }
                        // The expected text goes with the write so the task can compare it with
                        // what is stored. Every failure above is folded into one generic index
                        // error.
                        executor.execute(new ReindexTask(scope, metaFile, expected, content, resultStr));
                        return;
                    } catch (Exception e8) {
                        resultStr.error("index", "仅手动导入漫画可重新分章，或目录不可用", null);
                        return;
                    }
                } else if (method.equals("cancel")) {
                    // Only the current token can cancel. The flag is only set here, and the
                    // running task must poll it. Cancel always succeeds.
                    if (Checks.equal(call.argument("token"), scope.pendingPath)) {
                        AtomicBoolean cancelFlag = scope.initialized;
                        if (cancelFlag != null) {
                            cancelFlag.set(true);
                        }
                    }
                    resultStr.success(null);
                    return;
                }
                resultStr.notImplemented();
                return;
            }
            case 12: {
                DramaPlayerBridge bridge = (DramaPlayerBridge) this.target;
                // Shared default for missing numeric arguments in the seek and open branches.
                Number zero = 0;
                switch (call.method) {
                    case "offlinePause": {
                        // Pausing offline downloads cancels the shared download job if one exists
                        // and succeeds either way.
                        Job downloadJob = DramaStore.downloadJob;
                        if (downloadJob != null) {
                            downloadJob.cancel((java.util.concurrent.CancellationException) null);
                        }
                        resultStr.success(null);
                        return;
                    }
                    case "offlineTrash":
                        bridge.launchAction(resultStr, new OfflineTask(null, bridge, call));
                        return;
                    case "offlineUsage":
                        bridge.launchAction(resultStr, new OfflineQuery(bridge, null, 1));
                        return;
                    case "capabilities":
                        bridge.launchAction(resultStr, new CapabilityTask(1, null));
                        return;
                    case "detail":
                        bridge.launchAction(resultStr, new OfflineTask(call, bridge, null, 1));
                        return;
                    case "offlineStatus":
                        resultStr.success(DramaPlayerBridge.downloadProgressToMap());
                        return;
                    case "identity": {
                        String token = (String) call.argument("token");
                        // Identity values go into static fields read by the API client, with null
                        // stored as an empty string.
                        ShortDramaApi.authToken = token == null ? "" : token;
                        String deviceId = (String) call.argument("deviceId");
                        ShortDramaApi.deviceId = deviceId != null ? deviceId : "";
                        resultStr.success(null);
                        return;
                    }
                    case "open": {
                        String sid = (String) call.argument("sid");
                        if (sid == null) {
                            sid = "";
                        }
                        String vid = (String) call.argument("vid");
                        if (vid == null) {
                            vid = "";
                        }
                        // Both ids are checked together before any playback state changes, so a
                        // bad pair leaves the current session playing.
                        if (!PlatformIds.isSameSource(sid, vid)) {
                            resultStr.error("format", "短剧编号无效", null);
                            return;
                        }
                        // Only one playback session exists at a time: the old one is stopped and
                        // the counter is increased, so the new session gets a fresh number.
                        bridge.stopCurrentSession();
                        int sessionNumber = ++bridge.sessionCounter;
                        Number startMs = (Number) call.argument("startMs");
                        Number start = startMs != null ? startMs : zero;
                        Pair[] values = new Pair[2];
                        long startPosition = start.longValue();
                        ActivationRequest session7 = new ActivationRequest(bridge, sessionNumber, sid, vid, startPosition);
                        bridge.currentSession = session7;
                        TextureRegistry.SurfaceProducer producer = session7.surfaceProducer;
                        // The texture is sized 720 by 1280 up front. Its callback is tied to this
                        // session object.
                        producer.setSize(720, 1280);
                        producer.setCallback(new ConnectionCleaner(16, session7));
                        // Preparation runs as a coroutine whose job is kept on the session, so
                        // closing or opening again can cancel it.
                        session7.prepareJob = CoroutineLauncher.launch(bridge.scope, null, new ChannelHandlerJob(session7, bridge, null), 3);
                        values[0] = new Pair("session", Integer.valueOf(sessionNumber));
                        values[1] = new Pair("textureId", session7.surfaceProducer.id());
                        // Returns at once with the session number and texture id, before
                        // preparation has finished.
                        resultStr.success(CoroutineLauncher.mapOf(values));
                        return;
                    }
                    case "page":
                        bridge.launchAction(resultStr, new OfflineTask(call, bridge, null, 0));
                        return;
                    case "play": {
                        ActivationRequest player2 = bridge.currentSession;
                        if (player2 != null) {
                            ExoPlayer delegatingFutureSync = player2.player;
                            if (delegatingFutureSync != null) {
                                // State 4 is Media3's ended state. Play after the end seeks to 0
                                // first, so playback restarts instead of doing nothing.
                                if (delegatingFutureSync.getPlaybackState() == 4) {
                                    delegatingFutureSync.seekTo(0L);
                                }
                                delegatingFutureSync.setPlayWhenReady(true);
                            }
                        }
                        resultStr.success(null);
                        return;
                    }
                    case "seek": {
                        ActivationRequest player4 = bridge.currentSession;
                        if (player4 != null) {
                            Number ms = (Number) call.argument("ms");
                            long j2 = (ms != null ? ms : zero).longValue();
                            // Seeks are ignored until the session is ready. Negative targets are
                            // clamped, so -500 becomes 0.
                            if (player4.ready) {
                                ExoPlayer user = player4.player;
                                if (user != null) {
                                    user.seekTo(j2 < 0L ? 0L : j2);
                                }
                            }
                        }
                        resultStr.success(null);
                        return;
                    }
                    case "close":
                        bridge.stopCurrentSession();
                        resultStr.success(null);
                        return;
                    case "pause": {
                        ActivationRequest player3 = bridge.currentSession;
                        if (player3 != null) {
                            ExoPlayer delegatingFutureSync2 = player3.player;
                            if (delegatingFutureSync2 != null) {
                                delegatingFutureSync2.setPlayWhenReady(false);
                            }
                        }
                        resultStr.success(null);
                        return;
                    }
                    case "speed": {
                        ActivationRequest player5 = bridge.currentSession;
                        if (player5 != null) {
                            Number speedArg = (Number) call.argument("value");
                            // A missing speed means 1. Values outside 0.25 to 3.0, such as 4, are
                            // ignored without error. The current pitch is kept.
                            float speed = (speedArg == null ? Integer.valueOf(1) : speedArg).floatValue();
                            if (0.25F <= speed && speed <= 3.0F) {
                                ExoPlayer player6 = player5.player;
                                if (player6 != null) {
                                    PlaybackParameters current = player6.getPlaybackParameters();
                                    PlaybackParameters rate = new PlaybackParameters(speed, current.pitch);
                                    // The player passes the parameters on only when they change.
                                    player6.setPlaybackParameters(rate);
                                }
                            }
                        }
                        // Answers success even when no session exists or the speed was ignored.
                        resultStr.success(null);
                        return;
                    }
                    case "offlineEmptyTrash":
                        bridge.launchAction(resultStr, new OfflineQuery(bridge, null, 2));
                        return;
                    case "allowance":
                        bridge.launchAction(resultStr, new OfflineTask(bridge, null));
                        return;
                    case "offlineDownload":
                        bridge.launchAction(resultStr, new OfflineDownloadTask(null, bridge, call));
                        return;
                    case "offlineList":
                        bridge.launchAction(resultStr, new OfflineQuery(bridge, null, 0));
                        return;
                    default:
                        break;
                }
                resultStr.notImplemented();
                return;
            }
            case 26: {
                PickerState picker = (PickerState) this.target;
                String method = call.method;
                // Both methods open the same picker. pickComicOrigins is only recorded as a flag
                // for handling the result.
                if (!method.equals("pick") && !method.equals("pickComicOrigins")) {
                    resultStr.notImplemented();
                    return;
                }
                // One import at a time, with the pending result slot holding the caller until the
                // picker returns.
                if ((MethodChannel.Result) picker.pending != null) {
                    resultStr.error("busy", "正在导入，请稍候", null);
                    return;
                }
                picker.pending = resultStr;
                picker.pickComicOrigins = method.equals("pickComicOrigins");
                try {
                    Intent intent2 = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent2.addCategory("android.intent.category.OPENABLE");
                    // The type is any file, and the MIME_TYPES extra narrows the picker to text,
                    // EPUB, ZIP-family and RAR-family archives. octet-stream is included so files
                    // without a specific type still show.
                    intent2.setType("*/*");
                    intent2.putExtra("android.intent.extra.MIME_TYPES", new String[]{"text/plain", "application/epub+zip", "application/octet-stream", "application/zip", "application/x-zip-compressed", "application/vnd.comicbook+zip", "application/x-cbz", "application/vnd.rar", "application/x-rar-compressed", "application/x-rar", "application/vnd.comicbook-rar", "application/x-cbr"});
                    intent2.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                    intent2.addFlags(1);
                    ((Activity) picker.activity).startActivityForResult(intent2, 8242);
                } catch (ActivityNotFoundException e9) {
                    picker.pending = null;
                    resultStr.error("picker", "设备没有系统文件选择器（DocumentsUI），无法选择书籍", null);
                } catch (Exception e10) {
                    picker.pending = null;
                    resultStr.error("picker", "无法打开系统文件选择器", null);
                }
                return;
            }
            // Any kind not handled above is treated as the legacy migration bridge. Each of its
            // four methods starts a migration task that is given the result.
            default: {
                LegacyMigration snapshots = (LegacyMigration) this.target;
                switch (call.method) {
                    case "snapshot":
                        snapshots.startUpgrade(resultStr, new LegacyMigrationTask(snapshots, call, 0));
                        return;
                    case "historyPage":
                        snapshots.startUpgrade(resultStr, new LegacyMigrationTask(snapshots, call, 1));
                        return;
                    case "supplementalSnapshot":
                        snapshots.startUpgrade(resultStr, new ReadingDataProvider(snapshots, 0));
                        return;
                    case "dramaSnapshot":
                        snapshots.startUpgrade(resultStr, new ReadingDataProvider(snapshots, 1));
                        return;
                    default:
                        break;
                }
                resultStr.notImplemented();
                return;
            }
        }
    }

    /**
     * Returns the target as the factory for this kind: a MediaSource.Factory for 16, otherwise a
     * RenderersFactory. The cast is the only type check.
     */
    @Override
    public final Object get() {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 16:
                return (MediaSource.Factory) obj;
            default:
                return (RenderersFactory) obj;
        }
    }

    /**
     * Converts microseconds to a sample index, clamped to the stream. For example, at 44100 Hz,
     * 2000000 µs gives 2000000 * 44100 / 1000000 = 88200; negative times clamp to 0, and times
     * past the end clamp to totalSamples - 1.
     */
    public final long convertPosition(long adaptItem) {
        FlacStreamMetadata timing = (FlacStreamMetadata) this.target;
        return Util.constrainValue(adaptItem * timing.sampleRate / 1000000L, 0L, timing.totalSamples - 1L);
    }

    @Override
    public final DataSource createDataSource() {
        // Kind 13 reads from a local File. Every other kind treats the target as a DataRef. Each
        // call makes a new source.
        if (this.kind != 13) {
            return new DataRefSource((DataRef) this.target);
        }
        return new MediaBridge((File) this.target);
    }

    /**
     * Passes the timestamp and buffer straight to the SEI reader's consume, which reads the
     * payload starting at the buffer's current position.
     */
    public final void seekTo(long positionUs, ParsableByteArray chunkIndex) {
        ((SeiReader) this.target).consume(positionUs, chunkIndex);
    }
}
