/*
 * Imports a file chosen through a content Uri on a background thread, and in its second kind
 * reports an import failure back to Flutter. Kind 0 reads the display name and size, sanitizes the
 * name, checks extension and size limits, then either lists the entries of a CBZ/ZIP read in place
 * or copies the file into a fresh session directory and hands it to an ImportReadyTask. Any
 * exception makes kind 0 post a kind 1 ImportTask to the UI thread. That task answers the pending
 * call only if it is still current and not cancelled.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

public final class ImportTask implements Runnable {
    public final int kind;
    public final PickerState owner;
    public final Object data;
    /**
     * Selects the in-place CBZ path in kind 0 and the CBZ error wording in kind 1.
     */
    public final boolean flag;
    public final MethodChannel.Result callback;

    public ImportTask(PickerState owner, Uri uri, boolean isCbz, MethodChannel.Result callback) {
        this.kind = 0;
        this.owner = owner;
        this.data = uri;
        this.flag = isCbz;
        this.callback = callback;
    }

    public ImportTask(PickerState owner, MethodChannel.Result callback, Exception e, boolean isCbz) {
        this.kind = 1;
        this.owner = owner;
        this.callback = callback;
        this.data = e;
        this.flag = isCbz;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Uri uri = (Uri) this.data;
                boolean isCbz = this.flag;
                MethodChannel.Result callback = this.callback;
                // Non-null only while a session directory exists that the finally block still has
                // to release.
                File sessionDir = null;
                try {
                    Activity act = (Activity) this.owner.activity;
                    ImportSessionManager manager = (ImportSessionManager) this.owner.sessionManager;
                    ContentResolver resolver = act.getContentResolver();

                    Ref.ObjectRef name = new Ref.ObjectRef();
                    name.element = "";
                    // -1 means the provider gave no size; the size checks below then pass, and the
                    // space check reserves only the 64 MiB margin.
                    long rawSize = -1L;
                    Cursor cursor = resolver.query(uri, new String[]{"_display_name", "_size"}, null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                int nameIdx = cursor.getColumnIndex("_display_name");
                                int sizeIdx = cursor.getColumnIndex("_size");
                                if (nameIdx >= 0) {
                                    String displayName = cursor.getString(nameIdx);
                                    if (displayName == null) displayName = "";
                                    name.element = displayName;
                                }
                                if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) {
                                    rawSize = cursor.getLong(sizeIdx);
                                }
                            }
                        } catch (Throwable t) {
                            // On failure the cursor is closed with the error attached and the
                            // error rethrown; on success it is closed after the block.
                            ObjectUtils.closeFinally(cursor, t);
                            throw t;
                        }
                        cursor.close();
                    }

                    // Replace characters that are not allowed in file names
                    Pattern illegal = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1f]");
                    // Example: "a/b:c.TXT" becomes "a_b_c.TXT", whose extension lowercases to
                    // "txt". A missing display name stays "", gives an empty extension and is
                    // rejected.
                    String safeName = illegal.matcher((CharSequence) name.element).replaceAll("_");
                    safeName = TextUtils2.trim(safeName);
                    name.element = safeName;
                    String safeExt = TextUtils2.substringAfterLast(safeName, '.', "").toLowerCase(Locale.ROOT);
                    if (isCbz) {
                        String[] cbz = {"cbz", "zip"};
                        if (!CollectionsKt.listOf(cbz).contains(safeExt)) {
                            throw new IllegalArgumentException("请选择原CBZ / ZIP");
                        }
                        // 2147483648 bytes is 2 GiB. An unknown size of -1 passes this check, and
                        // the descriptor's own size is checked again below.
                        if (rawSize > 2147483648L) {
                            throw new IllegalArgumentException("原CBZ超过2GB上限");
                        }

                        InputStream stream = resolver.openInputStream(uri);
                        if (stream == null) throw new IllegalArgumentException("无法读取已授权文件");
                        try {
                            // Expect a ZIP local file header or an empty-archive signature
                            byte[] magic = new byte[4];
                            // A stream shorter than four bytes fails the same way as a wrong
                            // signature.
                            if (stream.read(magic) != 4 || !(magic[0] == (byte) 0x50 && magic[1] == (byte) 0x4B && ((magic[2] == (byte) 0x03 && magic[3] == (byte) 0x04) || (magic[2] == (byte) 0x05 && magic[3] == (byte) 0x06)))) {
                                throw new IllegalArgumentException("原CBZ格式与扩展名不符");
                            }
                        } catch (Throwable t) {
                            ObjectUtils.closeFinally(stream, t);
                            throw t;
                        }
                        stream.close();

                        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
                        if (descriptor == null) {
                            throw new IllegalArgumentException("无法读取原CBZ目录，请选择本地文件");
                        }
                        ArrayList entries;
                        try {
                            if (descriptor.getStatSize() > 2147483648L) {
                                throw new IllegalArgumentException("原CBZ超过2GB上限");
                            }
                            // Read the archive in place through the descriptor's proc path
                            entries = FontUtils.readCbzEntries(new File("/proc/self/fd/" + descriptor.getFd()));
                        } catch (Throwable t) {
                            ObjectUtils.closeFinally(descriptor, t);
                            throw t;
                        }
                        descriptor.close();

                        // Kind 8 DispatchRunnable delivers the entry list on the UI thread; no
                        // copy or session directory is made on this path.
                        act.runOnUiThread(new DispatchRunnable((Object) this.owner, (Object) callback, (Object) entries, 8));
                        return;
                    }

                    String[] book = {"cbz", "zip", "cbr", "rar"};
                    boolean isBook = CollectionsKt.listOf(book).contains(safeExt);
                    if (!safeExt.equals("txt") && !safeExt.equals("epub") && !isBook) {
                        throw new IllegalArgumentException("仅支持TXT、EPUB、CBZ、ZIP、CBR或RAR文件");
                    }
                    // Limits are 2 GiB for comic archives, 64 MiB (67108864) for EPUB and 32 MiB
                    // (33554432) for TXT. Example: a 70,000,000-byte EPUB exceeds 67,108,864 and
                    // gets the EPUB message.
                    long maxSize;
                    if (isBook) {
                        maxSize = 2147483648L;
                    } else if (safeExt.equals("epub")) {
                        maxSize = 67108864L;
                    } else {
                        maxSize = 33554432L;
                    }
                    // Only a reported size of exactly 0 counts as empty; an unknown size of -1
                    // continues.
                    if (rawSize == 0L) throw new IllegalArgumentException("文件为空");
                    if (rawSize > maxSize) throw new IllegalArgumentException(isBook ? "漫画压缩包超过2GB上限" : safeExt.equals("epub") ? "EPUB 超过64MB上限" : "TXT 超过32MB上限");

                    ImportSessionManager.cleanupStaleSessions(manager);
                    File session = manager.createSessionDir("pick_");
                    sessionDir = session;
                    long usable = session.getUsableSpace();
                    // Needs the reported size plus 64 MiB free; a 10,000,000-byte TXT needs
                    // 77,108,864 usable bytes.
                    if (usable < Math.max(0L, rawSize) + 67108864L) throw new IllegalArgumentException("存储空间不足，导入需保留至少64MB可用空间");

                    File sessionFile = new File(session, (String) name.element);
                    // Fails if the name already exists inside the new session directory.
                    if (!sessionFile.createNewFile()) throw new IllegalArgumentException("导入暂存已存在");
                    // The returned byte count goes to ImportReadyTask together with the file and
                    // the sanitized name.
                    long copied = FontUtils.copyLimitedStream(sessionFile, rawSize, maxSize,
                        new UriStreamOpener(resolver, uri, 0),
                        new SourceFactory2(6, session),
                        new SourceFactory2(7, this.owner));
                    manager.releaseSession(session);
                    // Cleared after this release so the finally block does not release the same
                    // session a second time.
                    sessionDir = null;
                    act.runOnUiThread(new ImportReadyTask(this.owner, callback, sessionFile, name, copied));
                } catch (Exception e) {
                    ((Activity) this.owner.activity).runOnUiThread(new ImportTask(this.owner, callback, e, isCbz));
                } finally {
                    // Still set only when an exception stopped the import after createSessionDir;
                    // errors from this release are ignored.
                    if (sessionDir != null) {
                        try { ((ImportSessionManager) this.owner.sessionManager).releaseSession(sessionDir); } catch (Exception ignored) {}
                    }
                }
                return;
            }
            case 1: {
                Exception exception = (Exception) this.data;
                boolean cbz = this.flag;
                // Answers only if the owner still waits on this very callback and no cancel was
                // flagged; clearing pending first makes a later failure for the same call do
                // nothing.
                if ((MethodChannel.Result) this.owner.pending == this.callback && !((AtomicBoolean) this.owner.cancelled).get()) {
                    this.owner.pending = null;
                    // An IllegalArgumentException carries the message set by the checks in kind 0;
                    // other exceptions get a generic message chosen by the CBZ flag.
                    String message = exception instanceof IllegalArgumentException
                        ? exception.getMessage()
                        : cbz ? "读取原CBZ目录失败，请选择本地CBZ / ZIP；原文件保留" : "读取失败，请检查授权及可用空间；原文件保留";
                    this.callback.error("read", message, null);
                }
                return;
            }
        }
    }
}
