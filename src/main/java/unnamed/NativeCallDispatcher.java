/*
 * Routes Flutter method-channel calls to one of several native back ends, and through accept adds
 * cues to an ImmutableList builder. Kind 0 handles local file import and storage permissions, 2
 * runs VIP status calls as coroutines, 4 opens the system document picker for fonts, 5 launches
 * per-task coroutine jobs that can be cancelled, and any other kind drives the LAN transfer
 * server. Each branch guards concurrent work with state on its target (a parked Result, a busy
 * flag or a task map). It replies through the given Result either directly or by handing that
 * Result to an executor task or coroutine.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Network;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.media3.common.util.Consumer;
import androidx.media3.extractor.text.CuesWithTiming;
import com.google.common.collect.ImmutableList;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * One object serves two callback interfaces. kind selects the onMethodCall branch, and target is
 * cast to the type that branch expects, so a kind paired with the wrong target fails with
 * ClassCastException.
 */
public final class NativeCallDispatcher implements MethodChannel.MethodCallHandler, Consumer {
    /**
     * Branch selector: 0, 2, 4 and 5 have their own cases, and every other value falls to the LAN
     * transfer branch.
     */
    public final int kind;
    /**
     * Back-end object for the chosen branch: LocalImportState, PaymentRequest, FontImportState,
     * SourceChannelHandler or LanTransferChannel, or an ImmutableList.Builder when the object is
     * used as a Consumer.
     */
    public final Object target;

    public NativeCallDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Appends each incoming CuesWithTiming to the builder in arrival order; kind is not checked
     * here.
     */
    @Override
    public void accept(Object obj) {
        ((ImmutableList.Builder) this.target).add((CuesWithTiming) obj);
    }

    /**
     * Dispatches first on kind, then on call.method within the branch. Checked exceptions from
     * file, asset and reader calls are not declared; they leave through the outer catch and
     * sneakyThrow.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (this.kind) {
                case 0: {
                    LocalImportState importer = (LocalImportState) this.target;
                    AtomicBoolean atomicBoolean = importer.cancelled;
                    Executor executor = importer.executor;
                    Activity activity = importer.activity;
                    String str = call.method;
                    // These three methods carry an export flag. exportMode is updated before
                    // dispatch, so the permission branch checks the write permission when export
                    // is true. A missing or non-true argument sets it to false.
                    Set set = SetsKt.setOf(new String[]{"permission", "requestPermission", "page"});
                    if (set.contains(str)) {
                        importer.exportMode = ObjectUtils.areEqual(call.argument("export"), Boolean.TRUE);
                    }
                    switch (str) {
                        case "cancel":
                            // Sets the shared cancelled flag; starting a new read clears it again.
                            atomicBoolean.set(true);
                            result.success(null);
                            return;
                        case "cacheRoot":
                            // The canonical cache directory plus a local_import child.
                            // getCanonicalFile can throw IOException, which escapes through
                            // sneakyThrow.
                            result.success(new File(activity.getCacheDir().getCanonicalFile(), "local_import").getPath());
                            return;
                        case "permission": {
                            // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the
                            // permission is held.
                            boolean z = activity.checkSelfPermission(importer.exportMode ? "android.permission.WRITE_EXTERNAL_STORAGE" : "android.permission.READ_EXTERNAL_STORAGE") == 0;
                            Pair[] pairArr = new Pair[3];
                            pairArr[0] = new Pair("granted", Boolean.valueOf(z));
                            pairArr[1] = new Pair("allFiles", Boolean.FALSE);
                            String packageName = activity.getPackageName();
                            String str2 = importer.exportMode ? "WRITE" : "READ";
                            // A shell command that grants the same permission by hand. For package
                            // p with exportMode false it is: adb shell pm grant p
                            // android.permission.READ_EXTERNAL_STORAGE.
                            pairArr[2] = new Pair("adb", "adb shell pm grant " + packageName + " android.permission." + str2 + "_EXTERNAL_STORAGE");
                            result.success(CoroutineLauncher.mapOf(pairArr));
                            return;
                        }
                        case "requestPermission":
                            // Only one permission request may be outstanding. The Result is parked
                            // in pendingPermission, and a second call made while it is set gets a
                            // busy error.
                            if (importer.pendingPermission != null) {
                                result.error("busy", "\u6b63\u5728\u7533\u8bf7\u6743\u9650", null);
                                return;
                            }
                            importer.pendingPermission = result;
                            try {
                                // 8243 is the request code matched when the permission result comes back.
                                activity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                                        "android.permission.WRITE_EXTERNAL_STORAGE"}, 8243);
                            } catch (Exception e) {
                                // Clearing the parked Result keeps later requests from being
                                // refused as busy after a failed request; the caller gets false.
                                importer.pendingPermission = null;
                                result.success(Boolean.FALSE);
                            }
                            return;
                        case "retainSource":
                        case "sweep":
                        case "release":
                        case "sessions":
                        case "discard":
                            // Housekeeping methods go straight to the executor without checking or
                            // setting pendingRead, so they can overlap a running read.
                            executor.execute(new FileBridgeTask(call, importer, result));
                            return;
                        case "copyFont":
                        case "copy":
                        case "page":
                        case "roots":
                        case "copyBatch":
                            // Only one read may run at a time.
                            if (importer.pendingRead != null) {
                                result.error("busy", "\u6b63\u5728\u8bfb\u53d6\uff0c\u8bf7\u7a0d\u5019", null);
                                return;
                            }
                            // Clears any earlier cancellation before the new read starts. The
                            // parked Result makes further reads get the busy error for as long as
                            // pendingRead is non-null.
                            atomicBoolean.set(false);
                            importer.pendingRead = result;
                            executor.execute(new FileBridgeTask(importer, call, result));
                            return;
                        default:
                            // An unknown method name gets notImplemented rather than an error.
                            result.notImplemented();
                            return;
                    }
                }
                case 2: {
                    PaymentRequest vip = (PaymentRequest) this.target;
                    // Only these four methods are accepted; any other name gets notImplemented.
                    if (!SetsKt.setOf(new String[]{"localStatus", "purchasePreflight", "refresh", "redeem"}).contains(call.method)) {
                        result.notImplemented();
                    } else if (vip.busy) {
                        result.error("busy", "\u6b63\u5728\u6838\u5b9eVIP\u72b6\u6001", null);
                    } else {
                        // busy is set before the coroutine is launched, so a second call arriving
                        // while the first is in flight gets the busy error. The Result goes with
                        // the SuspendTask into vip.scope, and the reply is sent from there.
                        vip.busy = true;
                        CoroutineLauncher.launch((CoroutineScope) vip.scope, null, new SuspendTask(result, vip, call, null, 4), 3);
                    }
                    return;
                }
                case 4: {
                    FontImportState fontImporter = (FontImportState) this.target;
                    // Only pick is handled.
                    if (!call.method.equals("pick")) {
                        result.notImplemented();
                    } else {
                        MethodChannel.Result pending = fontImporter.pendingResult;
                        Activity activity = fontImporter.activity;
                        // A non-null pendingResult means a picker from an earlier pick is still
                        // outstanding.
                        if (pending != null) {
                            result.error("busy", "\u6b63\u5728\u5bfc\u5165\u5b57\u4f53\uff0c\u8bf7\u7a0d\u5019", null);
                        } else {
                            File file;
                            try {
                                String incoming = (String) call.argument("incoming");
                                File filesDir = activity.getFilesDir();
                                // An IllegalArgumentException from resolving the incoming argument
                                // has its message passed to Flutter, with a fixed fallback when
                                // the message is null. Any other failure gets a separate fixed
                                // message. Both use the error code path.
                                file = FontUtils.resolveFontImportDir(filesDir, incoming);
                            } catch (IllegalArgumentException e) {
                                String message = e.getMessage();
                                result.error("path",
                                        message == null ? "\u5b57\u4f53\u5bfc\u5165\u8def\u5f84\u5f02\u5e38"
                                        : message, null);
                                return;
                            } catch (Exception e) {
                                result.error("path", "\u5b57\u4f53\u5bfc\u5165\u76ee\u5f55\u4e0d\u53ef\u7528", null);
                                return;
                            }
                            // The Result and target directory are stored before the picker
                            // launches; 8251 is the request code the activity result will carry.
                            fontImporter.pendingResult = result;
                            fontImporter.importTarget = file;
                            try {
                                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                                intent.addCategory("android.intent.category.OPENABLE");
                                intent.setType("*/*");
                                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                                // Grant read access to the picked document.
                                intent.addFlags(1);
                                activity.startActivityForResult(intent, 8251);
                            } catch (ActivityNotFoundException e) {
                                // reset runs before the error reply in both catch blocks, because
                                // pendingResult was set above and a non-null value makes later
                                // picks report busy.
                                fontImporter.reset();
                                result.error("picker",
                                        "\u8bbe\u5907\u6ca1\u6709\u7cfb\u7edf\u6587\u4ef6\u9009\u62e9\u5668\uff08DocumentsUI\uff09\uff1b\u624b\u8868\u53ef\u6539\u7528\u5171\u4eab\u6587\u4ef6\u6d4f\u89c8\u5bfc\u5165\u5b57\u4f53",
                                        null);
                            } catch (Exception e) {
                                fontImporter.reset();
                                result.error("picker", "\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u6587\u4ef6\u9009\u62e9\u5668",
                                        null);
                            }
                        }
                    }
                    return;
                }
                case 5: {
                    Job coroutineJob2;
                    SourceChannelHandler handler = (SourceChannelHandler) this.target;
                    ConcurrentHashMap map = handler.tasks;
                    String str = call.method;
                    // cancel removes the job for taskId from tasks and cancels it. A missing or
                    // unknown id still gets success with null.
                    if (str.equals("cancel")) {
                        Object a4 = call.argument("taskId");
                        coroutineJob2 = a4 != null ? (Job) map.remove(a4) : null;
                        if (coroutineJob2 != null) {
                            coroutineJob2.cancel(null);
                        }
                        result.success(null);
                    }
                    else {
                        // This flag is shared between the request job and the completion handler
                        // that reports on the Result.
                        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                        final BridgeRequestJob job = new BridgeRequestJob(call, handler, result, atomicBoolean);
                        // The job is created LAZY and started only after it has been stored in
                        // tasks and both completion handlers are attached. It therefore never runs
                        // before it can be cancelled by taskId or reported on.
                        final Job c = BuildersKt.launch(handler.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.LAZY, (Function2) (scope, continuation) -> job.invoke((Continuation) continuation));
                        String idString = (String) call.argument("taskId");
                        // Jobs without a taskId are not stored, so cancel cannot reach them.
                        if (idString != null) {
                            map.put(idString, c);
                            StorageQuota untrack = new StorageQuota(handler, idString, c, 1);
                            // invokeOnCompletion(onCancelling false, invokeImmediately true,
                            // handler) runs the handler once the job has fully completed, or at
                            // once if it already has.
                            c.invokeOnCompletion(false, true, untrack);
                        }
                        // A second handler receives the Result, the shared flag and the handler
                        // object; both handlers are registered before start.
                        StorageQuota report = new StorageQuota(result, atomicBoolean, handler, 2);
                        c.invokeOnCompletion(false, true, report);
                        // onMethodCall returns here without replying; the reply is left to the
                        // started job and its handlers.
                        c.start();
                    }
                    return;
                }
                default: {
                    LanTransferChannel lan = (LanTransferChannel) this.target;
                    // An empty default, used when a path has no parent or when release gets no
                    // directory argument.
                    String str = "";
                    Inet4Address inet4Address;
                    BufferedReader bufferedReader;
                    try {
                        switch (call.method) {
                            case "abandon":
                                lan.stopSession();
                                result.success(null);
                                return;
                            case "status":
                                result.success(lan.getStatus());
                                return;
                            case "retainSource": {
                                String path = (String) call.argument("path");
                                // A null path becomes an empty file name whose parent is null, so
                                // checkSessionPath receives an empty string. For /d/s1/a.bin, the
                                // parent /d/s1 is checked as a session and the file itself through
                                // checkPath.
                                File file = new File(path == null ? "" : path);
                                File parentFile = file.getParentFile();
                                if (parentFile != null) {
                                    String parentPath = parentFile.getPath();
                                    if (parentPath != null) {
                                        str = parentPath;
                                    }
                                }
                                lan.checkSessionPath(str);
                                lan.checkPath(file);
                                if (!file.isFile()) {
                                    // A missing or non-regular file raises
                                    // IllegalArgumentException, and its message reaches Flutter
                                    // through the catch below.
                                    throw new IllegalArgumentException("LAN\u6e90\u526f\u672c\u5df2\u5931\u6548\uff0c\u539f\u6587\u4ef6\u4fdd\u7559");
                                }
                                result.success(null);
                                return;
                            }
                            case "root":
                                // The transfer directory is checked before its path is returned.
                                lan.checkPath(lan.transferDir);
                                result.success(lan.transferDir.getPath());
                                return;
                            case "stop":
                                // Closes connections, then replies with the current status.
                                lan.closeConnections();
                                result.success(lan.getStatus());
                                return;
                            case "start": {
                                // running false refuses the start with an
                                // IllegalArgumentException.
                                if (!lan.running) {
                                    throw new IllegalArgumentException("\u9875\u9762\u5df2\u8fdb\u5165\u540e\u53f0\uff0c\u8bf7\u8fd4\u56de\u4f20\u8f93\u9875\u518d\u542f\u52a8");
                                }
                                LanTransferServer lanTransferServer2 = lan.session;
                                // A previous server must be stopped and emptied before a new one starts.
                                if (lanTransferServer2 != null) {
                                    // A server that is still running, or one that has stopped but
                                    // still holds completed files, blocks the start with the same
                                    // message. A stopped server with no completed files is
                                    // allowed, and the code goes on to stopSession.
                                    if (!lanTransferServer2.running) {
                                        List arrayList;
                                        synchronized (lanTransferServer2) {
                                            // completedFiles is copied while holding the server's
                                            // monitor, so the snapshot is taken while no block
                                            // synchronized on the server is changing it.
                                            arrayList = CollectionsKt.toList(lanTransferServer2.completedFiles);
                                        }
                                        if (!arrayList.isEmpty()) {
                                            throw new IllegalArgumentException("\u8bf7\u5148\u505c\u6b62\u670d\u52a1\u5668\u5e76\u5bfc\u5165\u5df2\u6536\u6587\u4ef6");
                                        }
                                    } else {
                                        throw new IllegalArgumentException("\u8bf7\u5148\u505c\u6b62\u670d\u52a1\u5668\u5e76\u5bfc\u5165\u5df2\u6536\u6587\u4ef6");
                                    }
                                }
                                lan.stopSession();
                                // getWifiAddress supplies the Network and the IPv4 address that
                                // the new server will bind to.
                                final Pair a6 = lan.getWifiAddress();
                                Network network = (Network) a6.getFirst();
                                inet4Address = (Inet4Address) a6.getSecond();
                                // The default network callback is registered at most once;
                                // callbackRegistered records this, so repeated starts do not
                                // register it again.
                                if (!lan.callbackRegistered) {
                                    lan.connectivity.registerDefaultNetworkCallback(lan.networkCallback);
                                    lan.callbackRegistered = true;
                                }
                                lan.network = network;
                                lan.stopping = false;
                                InputStream open = lan.activity.getAssets().open("flutter_assets/assets/lan-transfer.html");
                                // The transfer page is read from the Flutter asset bundle through
                                // an 8192-char buffer. The break leaves the switch, and reading
                                // and server creation continue after this try.
                                bufferedReader = new BufferedReader(new InputStreamReader(open, Charsets.UTF_8), 8192);
                                break;
                            }
                            case "handoff": {
                                // Closes connections first, then requires a session with at least
                                // one completed file. It replies with a map of directory (the
                                // session directory path) and files (describeFiles of the server).
                                lan.closeConnections();
                                LanTransferServer server = lan.session;
                                if (server == null) {
                                    throw new IllegalArgumentException("\u6ca1\u6709\u4f20\u8f93\u4f1a\u8bdd");
                                }
                                Collection collection;
                                synchronized (server) {
                                    collection = CollectionsKt.toList(server.completedFiles);
                                }
                                if (collection.isEmpty()) {
                                    throw new IllegalArgumentException("\u5c1a\u65e0\u5b8c\u6574\u6587\u4ef6\u53ef\u5bfc\u5165");
                                }
                                Pair[] pairArr = new Pair[2];
                                pairArr[0] = new Pair("directory", server.sessionDir.getPath());
                                ArrayList files = LanTransferChannel.describeFiles(server);
                                pairArr[1] = new Pair("files", files);
                                result.success(CoroutineLauncher.mapOf(pairArr));
                                return;
                            }
                            case "acknowledge":
                                // Marks the channel as stopping; start sets it back to false.
                                lan.stopping = true;
                                result.success(null);
                                return;
                            case "release": {
                                String directory = (String) call.argument("directory");
                                // Checks the directory argument with checkSessionPath, using the
                                // empty string when the argument is absent.
                                lan.checkSessionPath(directory != null ? directory : str);
                                result.success(null);
                                return;
                            }
                            case "sessions": {
                                lan.checkPath(lan.transferDir);
                                // listFiles returns null when transferDir is not a directory or
                                // cannot be read, and the reply is then an empty list.
                                File[] files = lan.transferDir.listFiles();
                                Object sessions;
                                if (files != null) {
                                    ArrayList list = new ArrayList<>();
                                    for (File file : files) {
                                        // A session counts only if its path is valid and it holds a batch.json.
                                        boolean valid;
                                        try {
                                            String path = file.getPath();
                                            lan.checkSessionPath(path);
                                            lan.checkPath(new File(file, "batch.json"));
                                            valid = new File(file, "batch.json").isFile();
                                        } catch (Throwable e) {
                                            // Any throwable from the checks only excludes that
                                            // entry; it does not fail the whole call.
                                            valid = false;
                                        }
                                        if (valid) {
                                            list.add(file);
                                        }
                                    }
                                    // The reply is the surviving session directories as path
                                    // strings, in the order listFiles returned them.
                                    ArrayList paths = new ArrayList<>(list.size());
                                    for (Object o : list) {
                                        paths.add(((File) o).getPath());
                                    }
                                    sessions = paths;
                                } else {
                                    sessions = null;
                                }
                                result.success(sessions == null ? CollectionsKt.emptyList() : sessions);
                                return;
                            }
                            default:
                                result.notImplemented();
                                return;
                        }
                    } catch (Exception e) {
                        // The message of an IllegalArgumentException is forwarded as is; any other
                        // exception gets one fixed message. Both use the error code lan.
                        result.error("lan",
                                e instanceof IllegalArgumentException ? e.getMessage()
                                : "\u5c40\u57df\u7f51\u670d\u52a1\u6216\u79c1\u6709\u5b58\u50a8\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u8bd5",
                                null);
                        return;
                    }
                    // Only start reaches this point, so bufferedReader and inet4Address are both
                    // set.
                    final String text;
                    try {
                        text = ObjectUtils.readText(bufferedReader);
                    } catch (Throwable e) {
                        try {
                            // closeFinally receives the reader and the read failure before the
                            // failure is rethrown into the catch below. That catch reports an
                            // Exception like the other errors, while an Error is not caught there
                            // and leaves through sneakyThrow.
                            ObjectUtils.closeFinally(bufferedReader, e);
                            throw e;
                        } catch (Exception e2) {
                            result.error("lan",
                                    e2 instanceof IllegalArgumentException ? e2.getMessage()
                                    : "\u5c40\u57df\u7f51\u670d\u52a1\u6216\u79c1\u6709\u5b58\u50a8\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u8bd5",
                                    null);
                            return;
                        }
                    }
                    try {
                        // The reader is closed after a successful read. The new server gets the
                        // files directory, the Wi-Fi address, FileTask objects naming lan's
                        // recycle and isLink methods, a ValueConverter and the page text. It
                        // becomes lan.session before the status reply.
                        bufferedReader.close();
                        final File fileDir = lan.filesDir;
                        final LanTransferServer server = new LanTransferServer(fileDir, inet4Address, new FileTask(1, lan, LanTransferChannel.class, "recycle", "recycle(Ljava/io/File;)V", 0, 0, 3), new ValueConverter(5), new FileTask(1, lan, LanTransferChannel.class, "isLink", "isLink(Ljava/io/File;)Z", 0, 0, 4), text);
                        lan.session = server;
                        result.success(lan.getStatus());
                        return;
                    } catch (Exception e) {
                        result.error("lan",
                                e instanceof IllegalArgumentException ? e.getMessage()
                                : "\u5c40\u57df\u7f51\u670d\u52a1\u6216\u79c1\u6709\u5b58\u50a8\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u8bd5",
                                null);
                        return;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, is rethrown unchanged to the channel's caller.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
