/*
 * Runs one Flutter method call off the UI thread and posts the reply back through
 * activity.runOnUiThread. The constructor's argument order fixes the mode. (MethodCall,
 * LocalImportState, Result) gives mode 0, where the call is delegated to ImportSessionManager.
 * (LocalImportState, MethodCall, Result) gives mode 1, which lists and imports files from shared
 * storage through FileImporter. Each exception is caught and posted in place of the value, with
 * codes 7 and 8 in mode 0 and 9 and 10 in mode 1. In mode 1, every call other than "roots" must
 * name its root by a path string equal to one returned by loadRoots.
 */
package unnamed;

import android.app.Activity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

public final class FileBridgeTask implements Runnable {

    /**
     * Receives the reply only through the dispatch runnables posted to the UI thread, never
     * directly from this worker.
     */
    public final MethodChannel.Result result;

    // 0 handles the import session calls, anything else the shared storage calls
    public final int mode;
    public final LocalImportState bridge;
    public final MethodCall call;

    public FileBridgeTask(LocalImportState fileBridgeService, MethodCall methodCall, MethodChannel.Result result) {
        this.mode = 1;
        this.bridge = fileBridgeService;
        this.call = methodCall;
        this.result = result;
    }

    @Override
    public void run() {
        Activity activity;
        // Only "sessions" produces a value; every other mode-0 call replies with null.
        ArrayList rootPaths;
        File root;
        switch (this.mode) {
            case 0:
                activity = this.bridge.activity;
                ImportSessionManager importSessionManager = this.bridge.sessionManager;
                try {
                    // Any method name not listed here falls to the default branch and recycles the
                    // session named by "directory".
                    switch (this.call.method) {
                        case "sessions":
                            rootPaths = importSessionManager.listSessions();
                            break;
                        case "sweep":
                            ImportSessionManager.cleanupStaleSessions(importSessionManager);
                            rootPaths = null;
                            break;
                        case "release":
                            String path = (String) this.call.argument("directory");
                            // A missing argument becomes new File("") and is passed on rather than
                            // rejected.
                            importSessionManager.releaseSession(new File(path != null ? path : ""));
                            rootPaths = null;
                            break;
                        case "retainSource":
                            String path2 = (String) this.call.argument("path");
                            importSessionManager.acquireSession(new File(path2 != null ? path2 : ""));
                            rootPaths = null;
                            break;
                        default:
                            String path3 = (String) this.call.argument("directory");
                            importSessionManager.recycleSession(new File(path3 != null ? path3 : ""));
                            rootPaths = null;
                            break;
                    }
                    // Code 7 carries the value and code 8 the exception.
                    activity.runOnUiThread(new DispatchRunnable2(this.result, rootPaths, 7));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new DispatchRunnable2(this.result, e, 8));
                    return;
                }
            default:
                activity = this.bridge.activity;
                try {
                    // prepare() runs both before and after the work inside the try, so a failure
                    // in either call is reported through the error path.
                    this.bridge.prepare();
                    FileImporter fileImporter = this.bridge.importer;
                    // These roots are the only directories a mode-1 call may name.
                    List<File> roots = this.bridge.loadRoots();
                    Object roots2;
                    String str = this.call.method;
                    if (str.equals("roots")) {
                        // "roots" replies with the path string of each root, in loadRoots order.
                        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(roots, 10));
                        roots2 = arrayList2;
                        Iterator<File> it2 = roots.iterator();
                        while (it2.hasNext()) {
                            File file3 = it2.next();
                            arrayList2.add(file3.getPath());
                        }
                    } else if (!str.equals("copyBatch")) {
                        Iterator<File> it = roots.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                root = null;
                                break;
                            }
                            root = it.next();
                            // The root is picked by comparing its path with the "root" argument;
                            // when nothing matches, the call fails below.
                            if (ObjectUtils.areEqual(root.getPath(), this.call.argument("root"))) {
                                break;
                            }
                        }
                        if (root == null) {
                            // The message reads "cannot access paths outside shared storage".
                            throw new IllegalArgumentException("不能访问共享存储以外的路径");
                        }
                        String path = (String) this.call.argument("path");
                        File file = new File(path != null ? path : "");
                        // Any method other than "roots", "copyBatch", "page" and "copyFont" falls
                        // through to importSingle into the cache directory.
                        if (str.equals("page")) {
                            FileImporter fileImporter2 = this.bridge.importer;
                            // A missing page defaults to 0, and each flag is true only when its
                            // argument is exactly Boolean.TRUE.
                            Integer page = (Integer) this.call.argument("page");
                            roots2 = fileImporter2.listPage(root, file,
                                    page != null ? page : 0,
                                    ObjectUtils.areEqual(this.call.argument("directoriesOnly"), Boolean.TRUE),
                                    ObjectUtils.areEqual(this.call.argument("fontOnly"), Boolean.TRUE)
                            );
                        } else if (str.equals("copyFont")) {
                            Regex lockHandle = FontImportState.FILE_NAME_UNSAFE;
                            // Fonts are copied into the directory FontUtils.resolveFontImportDir
                            // derives from the app files directory.
                            roots2 = fileImporter.copyFont(root, file, FontUtils.resolveFontImportDir(activity.getFilesDir(), null));
                        } else {
                            roots2 = fileImporter.importSingle(root, file, activity.getCacheDir());
                        }
                    } else {
                        // A missing "sources" list becomes empty, so importBatch is then called
                        // with no pairs.
                        Iterable sources = (List) this.call.argument("sources");
                        if (sources == null) {
                            sources = CollectionsKt.emptyList();
                        }
                        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(sources, 10));
                        for (Map map : (Iterable<Map>) sources) {
                            Iterator<File> it = roots.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    root = null;
                                    break;
                                }
                                root = it.next();
                                if (ObjectUtils.areEqual(root.getPath(), map.get("root"))) {
                                    break;
                                }
                            }
                            // All roots are checked before importBatch runs, so one unknown root
                            // fails the whole batch before any file is imported.
                            if (root == null) {
                                throw new IllegalArgumentException("不能访问共享存储以外的路径");
                            }
                            String str2 = (String) map.get("path");
                            if (str2 == null) {
                                str2 = "";
                            }
                            File doc = new File(str2);
                            arrayList.add(new Pair(root, doc));
                        }
                        roots2 = fileImporter.importBatch(arrayList, activity.getCacheDir());
                    }
                    this.bridge.prepare();
                    // The value is cast to Serializable; code 9 carries the value and code 10 the
                    // exception.
                    activity.runOnUiThread(new DispatchRunnable(this.bridge, this.result, (Serializable) roots2, 9));
                    return;
                } catch (Exception e2) {
                    activity.runOnUiThread(new DispatchRunnable(this.bridge, this.result, e2, 10));
                    return;
                }
        }
    }

    public FileBridgeTask(MethodCall methodCall, LocalImportState fileBridgeService, MethodChannel.Result result) {
        this.mode = 0;
        this.call = methodCall;
        this.bridge = fileBridgeService;
        this.result = result;
    }

}
