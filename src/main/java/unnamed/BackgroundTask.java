/*
 * Runs one of four background jobs chosen by taskKind, with four untyped argument slots whose
 * meaning depends on the kind. The jobs are mirroring a chosen directory under a shared-storage
 * root, flushing and releasing an AudioTrack, answering a method-channel call with a prepared
 * result, and importing a user-picked TTF font into app storage. The constructors fill the slots
 * that each branch casts back, so a slot mix-up shows up only as a ClassCastException inside run.
 * The directory and font branches catch their failures and send both outcomes to the activity's UI
 * thread, while the result branch answers the channel directly on the running thread.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;

import androidx.media3.exoplayer.audio.AudioSink;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import kotlin.text.Regex;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run; the two typed constructors set 2 and 3, and the general
     * constructor takes any value, with anything outside 0 to 2 falling to the font import.
     */
    public final int taskKind;
    /**
     * run casts these four slots according to taskKind, so each constructor must fill them in the
     * order that its branch reads them.
     */
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
    public final Object fourthArg;

    /**
     * The caller chooses the thread this runs on; the directory and font branches post their
     * replies to the UI thread, and the audio branch posts through the given Handler.
     */
    @Override
    public final void run() {
        // 0 links a shared directory, 1 releases an AudioTrack, 2 delivers an activation result,
        // and any other kind imports a font. The FontImportState constructor sets kind 3, which lands in
        // default.
        switch (this.taskKind) {
            case 0:
                {
                    // Case 0 slots are the session, the method call carrying the root and
                    // directory arguments, the link name and the target file.
                    ExportSession linker = (ExportSession) this.firstArg;
                    Activity activity = linker.activity;
                    MethodCall call = (MethodCall) this.secondArg;
                    String name = (String) this.thirdArg;
                    File target = (File) this.fourthArg;
                    Object match = null;
                    try {
                        // Preparation runs inside the try, so its failure is reported through the
                        // UI-thread error runnable like any other.
                        linker.prepare();
                        ArrayList roots = StorageRoots.listRoots(activity);
                        int count = roots.size();
                        int index = 0;
                        // Takes the first listed root whose path equals the call's root argument;
                        // a path that matches none of the listed roots leaves match null.
                        while (index < count) {
                            Object candidate = roots.get(index);
                            index++;
                            if (ObjectUtils.isEqual(((File) candidate).getPath(), call.argument("root"))) {
                                match = candidate;
                                break;
                            }
                        }
                        File root = (File) match;
                        if (root == null) {
                            // This rejection is caught below and delivered as an error, so it
                            // never leaves run.
                            throw new IllegalArgumentException("请选择共享存储中的目录");
                        }
                        LinkResolver resolver = new LinkResolver(
                                new FileTask(1, linker, ExportSession.class, "link", "link(Ljava/io/File;)Z", 0, 0, 0),
                                new IndexedLambda(0), new IndexedCallback(2), new SourceFactory2(0, linker));
                        String directory;
                        // A null directory argument becomes an empty string before the relative
                        // File is built, and the mirrored result is handed to the UI thread.
                        File linked = new DirectoryMirror(0,
                                new BiFunctionReference(2, resolver, LinkResolver.class, "checked",
                                        "checked(Ljava/io/File;Ljava/io/File;)Ljava/io/File;", 0, 0, 2),
                                new ActionTask(0, linker, ExportSession.class, "active", "active()V", 0, 0, 0))
                                .mirror(root, new File((directory = (String) call.argument("directory")) == null ? "" : directory), name, target);
                        activity.runOnUiThread(new EventsProvider1(2, linker, linked));
                        return;
                    } catch (Exception e) {
                        activity.runOnUiThread(new ExportErrorRunnable(linker, e, 0));
                    }
                    return;
                }
            case 1:
                {
                    final AudioTrack audioTrack = (AudioTrack) this.firstArg;
                    final AudioSink.Listener listener = (AudioSink.Listener) this.secondArg;
                    final Handler handler = (Handler) this.thirdArg;
                    final AudioSink.AudioTrackConfig cursor2 = (AudioSink.AudioTrackConfig) this.fourthArg;
                    // Case 1 flushes before it releases; the finally block notifies the listener
                    // even when flush or release throws, but only while the handler's looper
                    // thread is still alive.
                    try {
                        audioTrack.flush();
                        audioTrack.release();
                        return;
                    } finally {
                        if (listener != null && handler.getLooper().getThread().isAlive()) {
                            handler.post(new EventsProvider1(
                                3, listener, cursor2));
                        }
                        // The count of pending releases and their executor are private to media3's
                        // DefaultAudioSink, whose own release task keeps them.
                    }
                }
            case 2:
                {
                    Serializable thisResult = (Serializable)this.firstArg;
                    final MethodChannel.Result thisResultCallback = (MethodChannel.Result)this.thirdArg;
                    MethodCall thisParam = (MethodCall)this.secondArg;
                    Context pluginContext = (Context)this.fourthArg;
                    // Case 2 succeeds only when the stored result carries no exception, and the
                    // successful value is then cast to a Map for the channel.
                    if (ObjectUtils.exceptionOrNull(thisResult) == null) {
                        thisResultCallback.success((Map) thisResult);
                        // Only an initialize call under the one matching package name starts the
                        // boot report, and it runs on a daemon thread so it does not hold up this
                        // task.
                        if (thisParam.method.equals("initialize")) {
                            Context applicationContext = pluginContext.getApplicationContext();
                            final Context context2 = applicationContext.getApplicationContext();
                            if (ObjectUtils.isEqual(context2.getPackageName(), "com.example.sevennovel")) {
                                Thread thread = new Thread(() -> reportBoot(context2), "h2read-boot-report");
                                thread.setDaemon(true);
                                thread.start();
                            }
                        }
                    } else {
                        // Every failure collapses to one error code with a fixed message and no
                        // details.
                        thisResultCallback.error("endpoint_config", "地址配置不可用", null);
                    }
                    return;
                }
            default:
                {
                    final FontImportState holder = (FontImportState)firstArg;
                    Uri sourceUri = (Uri)secondArg;
                    File destinationRoot = (File)fourthArg;
                    // The FontImportState constructor stores the callback in thirdArg and the directory in
                    // fourthArg.
                    MethodChannel.Result cloudVersionCallback = (MethodChannel.Result)thirdArg;
                    // These defaults stay when the provider returns no row or lacks a column: a
                    // missing name then fails the TTF check, and a size of -1 means unknown.
                    String displayName = "";
                    long size = -1L;
                    try {
                        Activity act = holder.activity;
                        ContentResolver contentResolver = act.getContentResolver();
                        Cursor cursor = contentResolver.query(sourceUri, new String[]{"_display_name", "_size"}, null, null, null);
                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    int nameIdx = cursor.getColumnIndex("_display_name");
                                    int sizeIdx = cursor.getColumnIndex("_size");
                                    if (nameIdx >= 0) {
                                        String name = cursor.getString(nameIdx);
                                        if (name != null) {
                                            displayName = name;
                                        }
                                    }
                                    if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) {
                                        size = cursor.getLong(sizeIdx);
                                    }
                                }
                            } catch (Throwable e) {
                                // On failure the cursor is closed through closeWithSuppressed
                                // before the error is rethrown; on the normal path it is closed
                                // after the read.
                                Checks.closeWithSuppressed(cursor, e);
                                throw e;
                            }
                            cursor.close();
                        }
                        // Matching uses the root locale, so FONT.TTF passes whatever the device
                        // language is; only .ttf is accepted, and OTF, TTC or WOFF names get a
                        // message asking for conversion.
                        String loweredName = displayName.toLowerCase(Locale.ROOT);
                        if (!StringUtils.endsWith(loweredName, ".ttf", false)) {
                            String baseMsg = !StringUtils.endsWith(loweredName, ".otf", false) && !StringUtils.endsWith(loweredName, ".ttc", false)
                                    ? !StringUtils.endsWith(loweredName, ".woff", false) && !StringUtils.endsWith(loweredName, ".woff2", false)
                                    ? "仅支持 TTF 字体文件"
                                    : "不支持 WOFF 字体，请先转换为 TTF"
                                    : "不支持 OTF / TTC，请先转换为 TTF";
                            throw new IllegalArgumentException(baseMsg.toString());
                        }
                        // An unknown size of -1 passes both size checks, so only a known zero is
                        // refused; the cap is 20 × 1024 × 1024 bytes, so a file of 20971521 bytes
                        // is rejected.
                        if (size == 0L) {
                            throw new IllegalArgumentException("字体文件为空");
                        }
                        if (size > 20971520L) {
                            throw new IllegalArgumentException("字体超过20MB上限");
                        }
                        Regex lock = FontImportState.FILE_NAME_UNSAFE;
                        File priority = act.getFilesDir();
                        // The import directory is resolved against the app's private files
                        // directory and refused if it no longer exists or is a symbolic link.
                        final File priv = FontUtils.resolveFontImportDir(priority, destinationRoot.getPath());
                        if (!priv.isDirectory() || FontUtils.isSymlink(priv)) {
                            throw new IllegalArgumentException("字体导入目录已失效，请重试");
                        }
                        // keep 16 MB free on top of the font itself
                        if (priv.getUsableSpace() < Math.max(0L, size) + 16777216L) {
                            // An unknown size of -1 is clamped to 0, so 16777216 bytes must be
                            // free; a 5 MiB font needs 5242880 + 16777216 = 22020096 usable bytes.
                            throw new IllegalArgumentException("存储空间不足，导入字体需保留至少16MB可用空间");
                        }
                        // The copy reads through a stream opener on the source URI, and its map
                        // result reaches the UI thread as dispatch kind 12.
                        Map font = FontUtils.importFont(priv, displayName, size, new UriStreamOpener(contentResolver, sourceUri, 1), new CancelCheck(4), new SourceFactory2(9, holder));
                        act.runOnUiThread(new DispatchRunnable(holder, (Object) cloudVersionCallback, font, 12));
                    } catch (Exception ex) {
                        // Only IllegalArgumentException messages reach the user as written; any
                        // other Exception is replaced by a generic message, and both are
                        // dispatched as kind 13.
                        String str = ex instanceof IllegalArgumentException ? ex.getMessage()
                                : "读取字体失败，请检查授权及可用空间；原文件保留";
                        holder.activity.runOnUiThread(new DispatchRunnable(holder, (Object) cloudVersionCallback, str, 13));
                    }
                    return;
                }
        }
    }

    /**
     * The four arguments come first and the kind comes last, so positions map straight onto the
     * slots.
     */
    public BackgroundTask(Object firstArg, Object secondArg, Object thirdArg, Object fourthArg, int taskKind) {
        this.taskKind = taskKind;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
    }

    /**
     * Reorders the arguments into the slots that case 2 reads: result, call, callback, context.
     */
    public BackgroundTask(Serializable result, MethodChannel.Result callback, MethodCall pluginRef, Context context) {
        this(result, pluginRef, callback, context, 2);
    }

    public BackgroundTask(FontImportState storage, Uri uri, File importDir, MethodChannel.Result callback) {
        this.taskKind = 3; this.firstArg = storage; this.secondArg = uri; this.fourthArg = importDir; this.thirdArg = callback;
    }

    // A failed boot report ends its thread quietly; the pending count stays for the next report.
    private static void reportBoot(Context context) {
        try {
            FontUtils.reportBoot(context);
        } catch (Exception e) {
        }
    }
}
