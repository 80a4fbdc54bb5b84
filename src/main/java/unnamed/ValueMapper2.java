/*
 * A single Function1 whose kind picks one of 29 numbered cases or the default. The cases cover: a
 * byte as two hex digits, a file opened as an input stream, a throwable's cause or "SimpleName
 * message", file tests (regular file, non-"meta." file, symbolic link), string key tests,
 * double-quoting a string, and cursor rows turned into maps or single columns. Several kinds do
 * identical work. Checked exceptions such as FileNotFoundException or ErrnoException leave invoke
 * unwrapped through sneakyThrow.
 */
package unnamed;

import android.database.Cursor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;

public final class ValueMapper2 implements Function1 {
    public final int kind;

    public ValueMapper2(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            boolean isLink;
            switch (this.kind) {
                case 0:
                    Byte hexByte = (Byte) obj;
                    // Unboxing throws on a null input. The Formatter prints a negative Byte as its
                    // unsigned value, so -1 gives "ff" and 10 gives "0a".
                    hexByte.byteValue();
                    return String.format("%02x", Arrays.copyOf(new Object[]{hexByte}, 1));
                case 1:
                    Byte hexByte2 = (Byte) obj;
                    hexByte2.byteValue();
                    return String.format("%02x", Arrays.copyOf(new Object[]{hexByte2}, 1));
                case 2:
                    File file = (File) obj;
                    file.getClass();
                    // A missing or unreadable file throws FileNotFoundException, which is rethrown
                    // unchanged.
                    return new FileInputStream(file);
                case 3:
                    Throwable th = (Throwable) obj;
                    th.getClass();
                    // The result may be null when the throwable has no cause.
                    return th.getCause();
                case 4:
                    Throwable th2 = (Throwable) obj;
                    th2.getClass();
                    String simpleName = th2.getClass().getSimpleName();
                    String message = th2.getMessage();
                    // A null message is replaced by an empty string, so the name is always
                    // followed by a space and then the message text if any.
                    return StringFormat.k(simpleName, " ", message == null ? "" : message);
                case 5:
                    File file2 = (File) obj;
                    file2.getClass();
                    boolean z = false;
                    if (file2.isFile()) {
                        String name = file2.getName();
                        name.getClass();
                        // True only for regular files whose name fails StringUtils.T with "meta.";
                        // directories and missing paths give false.
                        if (!StringUtils.T(name, "meta.", false)) {
                            z = true;
                        }
                    }
                    return Boolean.valueOf(z);
                case 6:
                    // Masking with 255 turns the byte into 0-255 before formatting, giving the
                    // same text as the Byte cases. For example, -1 becomes 255 and then "ff".
                    return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) obj).byteValue() & 255)}, 1));
                case 7:
                    return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) obj).byteValue() & 255)}, 1));
                case 8:
                    File file3 = (File) obj;
                    file3.getClass();
                    // Kinds 8 to 11 are identical: true only for an existing regular file.
                    return Boolean.valueOf(file3.isFile());
                case 9:
                    File file4 = (File) obj;
                    file4.getClass();
                    return Boolean.valueOf(file4.isFile());
                case 10:
                    File file5 = (File) obj;
                    file5.getClass();
                    return Boolean.valueOf(file5.isFile());
                case 11:
                    File file6 = (File) obj;
                    file6.getClass();
                    return Boolean.valueOf(file6.isFile());
                case 12:
                    Byte hexByte3 = (Byte) obj;
                    hexByte3.byteValue();
                    return String.format("%02x", Arrays.copyOf(new Object[]{hexByte3}, 1));
                case 13:
                    return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) obj).byteValue() & 255)}, 1));
                case 14:
                    Byte hexByte4 = (Byte) obj;
                    hexByte4.byteValue();
                    return String.format("%02x", Arrays.copyOf(new Object[]{hexByte4}, 1));
                case 15:
                    Throwable th3 = (Throwable) obj;
                    th3.getClass();
                    return th3.getCause();
                case 16:
                    File file7 = (File) obj;
                    file7.getClass();
                    try {
                        // lstat does not follow links, so this reports whether the path itself is
                        // a symbolic link. A link to a deleted target still gives true.
                        isLink = OsConstants.S_ISLNK(Os.lstat(file7.getPath()).st_mode);
                    } catch (ErrnoException e) {
                        // A missing path (ENOENT) counts as not a link; any other errno is thrown.
                        if (e.errno != OsConstants.ENOENT) {
                            throw e;
                        }
                        isLink = false;
                    }
                    return Boolean.valueOf(isLink);
                case 17:
                    Byte hexByte5 = (Byte) obj;
                    hexByte5.byteValue();
                    return String.format("%02x", Arrays.copyOf(new Object[]{hexByte5}, 1));
                case 18:
                    String str = (String) obj;
                    str.getClass();
                    // The text is wrapped as is, without escaping, so a"b becomes "a"b".
                    return "\"" + str + "\"";
                case 19:
                    Throwable th4 = (Throwable) obj;
                    th4.getClass();
                    return th4.getCause();
                case 20:
                    String str2 = (String) obj;
                    str2.getClass();
                    // An exact, case-sensitive match against "books".
                    return Boolean.valueOf(str2.equals("books"));
                case 21:
                    String str3 = (String) obj;
                    str3.getClass();
                    // True for the two exact keys, or for keys that pass StringUtils.T with
                    // "book_sec_" or "day_sec_".
                    return Boolean.valueOf(str3.equals("total_real_seconds") || str3.equals("reading_days_set") || StringUtils.T(str3, "book_sec_", false) || StringUtils.T(str3, "day_sec_", false));
                case 22:
                    String str4 = (String) obj;
                    str4.getClass();
                    // Builds a new three-key set on every call and tests exact membership.
                    return Boolean.valueOf(SetsKt.setOf(new String[]{"shelf", "tombstones", "last_sync_at"}).contains(str4));
                case 23:
                    Cursor cursor = (Cursor) obj;
                    cursor.getClass();
                    // Columns are read by position, so the query must select book id, payload,
                    // position and event time in that order, with the last two readable as longs.
                    return MapsKt.mapOf(new Pair[]{new Pair("bookId", cursor.getString(0)), new Pair("payload", cursor.getString(1)), new Pair("position", Long.valueOf(cursor.getLong(2))), new Pair("eventTime", Long.valueOf(cursor.getLong(3)))});
                case 24:
                    Cursor cursor2 = (Cursor) obj;
                    cursor2.getClass();
                    // Returns only the second column, index 1, of the current row.
                    return cursor2.getString(1);
                case 25:
                    Cursor cursor3 = (Cursor) obj;
                    cursor3.getClass();
                    // Expects columns in the order source, keyword, position.
                    return MapsKt.mapOf(new Pair[]{new Pair("source", cursor3.getString(0)), new Pair("keyword", cursor3.getString(1)), new Pair("position", Long.valueOf(cursor3.getLong(2)))});
                case 26:
                    Cursor cursor4 = (Cursor) obj;
                    cursor4.getClass();
                    // Expects columns in the order seriesId, payload, eventTime.
                    return MapsKt.mapOf(new Pair[]{new Pair("seriesId", cursor4.getString(0)), new Pair("payload", cursor4.getString(1)), new Pair("eventTime", Long.valueOf(cursor4.getLong(2)))});
                case 27:
                    Cursor cursor5 = (Cursor) obj;
                    cursor5.getClass();
                    return cursor5.getString(1);
                case 28:
                    Cursor cursor6 = (Cursor) obj;
                    cursor6.getClass();
                    // Checks only that the cursor is non-null and returns null for every row.
                    return null;
                default:
                    File file8 = (File) obj;
                    file8.getClass();
                    try {
                        // Same symbolic-link test as kind 16.
                        isLink = OsConstants.S_ISLNK(Os.lstat(file8.getPath()).st_mode);
                    } catch (ErrnoException e2) {
                        if (e2.errno != OsConstants.ENOENT) {
                            throw e2;
                        }
                        isLink = false;
                    }
                    return Boolean.valueOf(isLink);
            }
        } catch (Throwable undeclared) {
            // Every throwable, including a ClassCastException from an input of the wrong type, is
            // rethrown unchanged.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
