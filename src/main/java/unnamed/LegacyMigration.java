/*
 * Reads an Android app's legacy SharedPreferences and history database and turns their contents
 * into plain maps, lists and primitives. A handler for these calls is registered on a Flutter
 * MethodChannel in the constructor. Preference reads go through openPrefs, and the database path
 * goes through resolveHistoryDbFile. Each of these rebuilds its path under the app's private data
 * root and rejects it when the canonical and absolute forms differ or an entry has the wrong file
 * type. Values are held to shared limits: 1024-char keys, 8388608 chars per string and per file
 * total, 65536 entries, and nesting depth 32. Failures surface as LegacyMigrationException
 * carrying a code string such as legacy_pref_corrupt.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrarex.sevennovel.data.SecurityEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

public final class LegacyMigration {

    public static final Set trustedPackages = SetsKt.setOf(new String[]{"com.example.novelreader",
            "com.example.novelreader.fluttermigrationprobe"});
    /**
     * Names of the legacy preference files as passed to openPrefs, which looks each one up as
     * shared_prefs/<name>.xml.
     */
    public static final List legacyPrefFiles = CollectionsKt.listOf(new String[]{"account", "app_settings", "reading_progress",
            "audiobook_progress", "reader_fonts", "shortdrama_shelf", "search_history_by_source", "reading_history",
            "device_id"});
    public static final Set allowedPrefKeys = SetsKt.setOf(new String[]{"net_tts_voice_id", "text_reader_mode",
            "continuous_scroll", "auto_read_interval", "auto_read_scroll_distance", "theme_mode", "font_size",
            "line_spacing", "keep_screen_on", "tap_page", "download_keep_screen_on", "background_audio_enabled"});
    /**
     * Maps each table name to its HistoryTable, iterating in the order reading, searches,
     * drama_history; filled by the static block.
     */
    public static final LinkedHashMap tableSpecs;
    public final Set packages;
    public final Context context;
    public final MethodChannel legacyUpgrade;
    public final CoroutineScope scope;

    static {
        // Each paged SELECT sorts by position or event_time and then by key columns, so rows with
        // equal sort values keep a fixed order from one LIMIT/OFFSET page to the next.
        Pair[] tables = new Pair[3];
        HistoryTable reading = new HistoryTable("reading",
                CollectionsKt.listOf(new String[]{"book_id", "payload", "position", "event_time"}),
                "SELECT book_id, payload, position, event_time FROM reading ORDER BY position ASC, book_id ASC LIMIT ? OFFSET ?",
                new ValueMapper2(23), new ValueMapper2(24));
        tables[0] = new Pair("reading", reading);
        HistoryTable searches = new HistoryTable("searches",
                CollectionsKt.listOf(new String[]{"source", "keyword", "position"}),
                "SELECT source, keyword, position FROM searches ORDER BY position ASC, source ASC, keyword ASC LIMIT ? OFFSET ?",
                new ValueMapper2(25), new ValueMapper2(28));
        tables[1] = new Pair("searches", searches);
        HistoryTable dramaHistory = new HistoryTable("drama_history",
                CollectionsKt.listOf(new String[]{"series_id", "payload", "event_time"}),
                "SELECT series_id, payload, event_time FROM drama_history ORDER BY event_time ASC, series_id ASC LIMIT ? OFFSET ?",
                new ValueMapper2(26), new ValueMapper2(27));
        tables[2] = new Pair("drama_history", dramaHistory);
        tableSpecs = CoroutineLauncher.toLinkedMap(tables);
    }

    public LegacyMigration(Context context, BinaryMessenger state) {
        Context applicationContext = context.getApplicationContext();
        this.packages = trustedPackages;
        // Only the application context is stored, so the instance never keeps the passed-in
        // context itself.
        this.context = applicationContext.getApplicationContext();
        this.legacyUpgrade = new MethodChannel(state, "h2read/legacy_upgrade");
        // Root job with no parent; every coroutine launched on scope runs on Dispatchers.Default
        // and can be cancelled through this job.
        Job job = JobKt.Job(null);
        scope = CoroutineScopeKt.CoroutineScope(job.plus(Dispatchers.getDefault()));
        // The handler is registered last, after scope exists, so no incoming call can find the
        // instance half built.
        this.legacyUpgrade.setMethodCallHandler(new ChannelHandler(29, this));
    }

    /**
     * Keys longer than 1024 chars throw legacy_pref_oversize: 1024 passes and 1025 throws. The
     * label becomes the start of the message.
     */
    public static void checkKeyLength(String key, String label) throws LegacyMigrationException {
        if (key.length() > 1024) {
            throw oversizeError(label.concat(" \u952e\u540d\u8fc7\u957f"));
        }
    }

    /**
     * The limit is 8388608 chars (8 × 1024 × 1024), counted in UTF-16 chars rather than encoded
     * bytes. Anything longer throws legacy_pref_oversize.
     */
    public static void checkValueSize(String value, String label) throws LegacyMigrationException {
        if (value.length() > 8388608) {
            throw oversizeError(label.concat(" \u8d85\u8fc7 8MiB \u4e0a\u9650"));
        }
    }

    /**
     * Accepts file only if its canonical path equals, or lies beneath, its own absolute parent
     * directory, so a link that leads out of that directory fails. A failed containment check and
     * a failed resolution both become legacy_snapshot_failed; on success the canonical file is
     * returned.
     */
    public static File requireTrustedFile(File file, String label) {
        try {
            try {
                File canonicalFile = file.getCanonicalFile();
                if (!isWithin(file.getAbsoluteFile().getParentFile(), canonicalFile)) {
                    throw new LegacyMigrationException("legacy_snapshot_failed", label.concat(" \u4e0d\u53ef\u4fe1"));
                }
                return canonicalFile;
            } catch (LegacyMigrationException e) {
                throw e;
            } catch (Throwable e) {
                throw new LegacyMigrationException("legacy_snapshot_failed",
                        label.concat(" \u65e0\u6cd5\u89c4\u8303\u5316"));
            }
        } catch (Throwable thrown) {
            // Lets the checked exception escape without a throws clause, via sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns false when the table does not exist and true when it has every column listed in its
     * HistoryTable. Throws legacy_history_db_corrupt when the table exists but lacks a required
     * column.
     */
    public static boolean hasRequiredColumns(SQLiteDatabase database, HistoryTable table)
            throws IOException, LegacyMigrationException {
        String[] args = new String[1];
        String name = table.name;
        args[0] = name;
        Cursor cursor = database.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1", args);
        boolean exists;
        // If moveToFirst fails, the cursor is closed with the exception attached and the exception
        // is rethrown; on success it is closed just below.
        try {
            exists = cursor.moveToFirst();
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                ObjectUtils.closeFinally(cursor, e);
            }
        }
        cursor.close();
        if (!exists) {
            return false;
        }
        Set columns = columnNames(database, table);
        boolean isReading = name.equals("reading");
        List required = table.columns;
        // Example: a reading table with only book_id, payload and position passes, while one that
        // lacks payload throws.
        if (isReading) {
            // event_time is optional in the reading table
            ArrayList list = new ArrayList<>();
            Iterator iterator = required.iterator();
            while (iterator.hasNext()) {
                Object column = iterator.next();
                if (!ObjectUtils.areEqual((String) column, "event_time")) {
                    list.add(column);
                }
            }
            required = list;
        }
        if (!columns.containsAll(required)) {
            throw new LegacyMigrationException("legacy_history_db_corrupt",
                    name.concat(" \u7f3a\u5c11\u5fc5\u8981\u5217"));
        }
        return true;
    }

    /**
     * Both paths are canonicalized first, so links on either side are resolved before the
     * comparison.
     */
    public static boolean isWithin(File root, File candidate) {
        try {
            File canonicalRoot = root.getCanonicalFile();
            File canonicalCandidate = candidate.getCanonicalFile();
            // The root itself counts as within.
            if (!ObjectUtils.areEqual(canonicalCandidate, canonicalRoot)) {
                String path = canonicalCandidate.getPath();
                // The appended separator keeps a sibling such as /data/app2 from matching the root
                // /data/app.
                if (!StringUtils.startsWith(path, canonicalRoot.getPath() + File.separator, false)) {
                    return false;
                }
            }
            return true;
        } catch (Throwable e) {
            // paths that cannot be resolved are treated as outside the root
        }
        return false;
    }

    /**
     * Converts value at depth 0 with toJavaValue. A JSONObject comes back as a LinkedHashMap;
     * null, JSON null, arrays and scalars all throw legacy_pref_corrupt.
     */
    public static Map requireMap(Object value, String label) throws LegacyMigrationException {
        Object converted = toJavaValue(0, value, label);
        Map map;
        if (converted instanceof Map) {
            map = (Map) converted;
        } else {
            map = null;
        }
        if (map == null) {
            throw new LegacyMigrationException("legacy_pref_corrupt", label.concat(" \u4e0d\u662f JSON \u5bf9\u8c61"));
        }
        return map;
    }

    /**
     * Shared factory for the legacy_pref_oversize code, used by the size, count and depth checks.
     */
    public static LegacyMigrationException oversizeError(String message) {
        return new LegacyMigrationException("legacy_pref_oversize", message);
    }

    /**
     * Builds one page result with keys table, offset, nextOffset, more and rows, in that order.
     * nextOffset is offset plus the number of rows: offset 200 with 50 rows gives 250. more is
     * taken from the caller, not computed here.
     */
    public static LinkedHashMap pageOf(HistoryTable table, int offset, List rows, boolean more) {
        Pair[] entries = new Pair[5];
        String name = table.name;
        entries[0] = new Pair("table", name);
        Integer offsetValue = offset;
        entries[1] = new Pair("offset", offsetValue);
        Integer nextOffset = rows.size() + offset;
        entries[2] = new Pair("nextOffset", nextOffset);
        Boolean moreValue = more;
        entries[3] = new Pair("more", moreValue);
        entries[4] = new Pair("rows", rows);
        return CoroutineLauncher.toLinkedMap(entries);
    }

    /**
     * Copies entries in the order keys() yields them and converts each value one level deeper,
     * with a child label of the form label.key. Throws past depth 32, on a key longer than 1024
     * chars, or once more than 65536 entries are held.
     */
    public static LinkedHashMap jsonObjectToMap(JSONObject object, String label, int depth)
            throws LegacyMigrationException {
        if (depth > 32) {
            throw oversizeError(label.concat(" \u5d4c\u5957\u8fc7\u6df1"));
        }
        LinkedHashMap map = new LinkedHashMap<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            checkKeyLength(key, label);
            map.put(key, toJavaValue(depth + 1, object.opt(key), StringFormat.joinPath(label, ".", key)));
            // Checked after each put, so the error fires when the 65537th entry is added.
            if (map.size() > 65536) {
                throw oversizeError(label.concat(" \u6761\u76ee\u8fc7\u591a"));
            }
        }
        return map;
    }

    /**
     * depth counts nesting: the root is 0 and each object or array adds one for its children, so a
     * container reached at depth 33 throws. Null and JSONObject.NULL become null and strings are
     * size-checked. Boolean, Integer, Long, Float and Double pass through unchanged.
     */
    public static Object toJavaValue(int depth, Object value, String label) throws LegacyMigrationException {
        if (value != null && !value.equals(JSONObject.NULL)) {
            if (value instanceof String) {
                checkValueSize((String) value, label);
                return value;
            }
            if (!(value instanceof Boolean) && !(value instanceof Integer) && !(value instanceof Long)
                    && !(value instanceof Float)) {
                if (value instanceof Double) {
                    return value;
                }
                // Objects keep the current depth here because jsonObjectToMap checks it and adds
                // one for their values.
                if (value instanceof JSONObject) {
                    return jsonObjectToMap((JSONObject) value, label, depth);
                }
                if (!(value instanceof JSONArray)) {
                    throw new LegacyMigrationException("legacy_pref_corrupt",
                            label.concat(" \u542b\u4e0d\u652f\u6301\u7684 JSON \u7c7b\u578b"));
                }
                JSONArray array = (JSONArray) value;
                // Arrays check their own depth, mirroring the check in jsonObjectToMap.
                if (depth > 32) {
                    throw oversizeError(label.concat(" \u5d4c\u5957\u8fc7\u6df1"));
                }
                if (array.length() > 65536) {
                    throw oversizeError(label.concat(" \u6761\u76ee\u8fc7\u591a"));
                }
                ArrayList list = new ArrayList<>(array.length());
                int length = array.length();
                for (int index = 0; index < length; index++) {
                    // Element labels take the form label[3], so errors point at the failing index.
                    list.add(toJavaValue(depth + 1, array.opt(index), label + "[" + index + "]"));
                }
                return list;
            }
            return value;
        }
        return null;
    }

    /**
     * Accepts only a String; any other type fails with legacy_pref_corrupt. Blank strings also
     * fail unless allowBlank is set, and the 8388608-char limit then applies.
     */
    public static void checkString(Object value, String label, boolean allowBlank) throws LegacyMigrationException {
        String string;
        if (value instanceof String) {
            string = (String) value;
        } else {
            string = null;
        }
        if (string == null) {
            throw new LegacyMigrationException("legacy_pref_corrupt", label.concat(" \u4e0d\u662f\u5b57\u7b26\u4e32"));
        }
        if (!allowBlank && TextUtils2.isBlank(string)) {
            throw new LegacyMigrationException("legacy_pref_corrupt", label.concat(" \u4e3a\u7a7a"));
        }
        checkValueSize(string, label);
    }

    /**
     * Reads every entry of the preference file name and keeps those whose key the filter accepts;
     * the filter must return a Boolean. Strings and string-set elements count toward an
     * 8388608-char total for the file, while Long, Integer, Boolean and Float values are copied
     * without counting. Any other value type stops the read with legacy_pref_type_mismatch.
     */
    public static final LinkedHashMap readFilteredPrefs(LegacyMigration migration, String name,
            Function1 filter) {
        try {
            Map<String, ?> all = migration.openPrefs(name).getAll();
            // The entry limit applies to the whole file, before filtering.
            if (all.size() > 65536) {
                throw oversizeError(name.concat(" \u952e\u8fc7\u591a"));
            }
            LinkedHashMap map = new LinkedHashMap<>();
            int totalLength = 0;
            for (Map.Entry entry : all.entrySet()) {
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                if ((Boolean) filter.invoke(key)) {
                    checkKeyLength(key, name);
                    if (value instanceof String) {
                        String string = (String) value;
                        checkValueSize(string, name);
                        totalLength += string.length();
                        map.put(key, value);
                    } else if (!(value instanceof Long) && !(value instanceof Integer) && !(value instanceof Boolean)
                            && !(value instanceof Float)) {
                        if (!(value instanceof Set)) {
                            throw new LegacyMigrationException("legacy_pref_type_mismatch",
                                    "\u65e7\u6570\u636e\u7c7b\u578b\u4e0d\u652f\u6301");
                        }
                        Iterable iterable = (Iterable) value;
                        // If the set holds a non-string element, this throws.
                        if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
                            for (Object element : iterable) {
                                if (element instanceof String) {
                                    continue;
                                }
                                Failures.fail("Failed requirement.");
                                return null;
                            }
                        }
                        // String sets are stored as lists. An empty set skips the element check
                        // and becomes an empty list.
                        map.put(key, CollectionsKt.toList(iterable));
                        int setLength = 0;
                        for (Object element : iterable) {
                            // Example: the set {"ab", "cde"} adds 5 to the running total.
                            setLength += String.valueOf(element).length();
                        }
                        totalLength += setLength;
                    } else {
                        map.put(key, value);
                    }
                    // Checked after each kept entry, so the read fails on the entry that pushes
                    // the sum past the limit.
                    if (totalLength > 8388608) {
                        throw oversizeError(name.concat(" \u8d85\u8fc7\u4e0a\u9650"));
                    }
                }
            }
            return map;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static LinkedHashSet columnNames(SQLiteDatabase database, HistoryTable table)
            throws IOException, LegacyMigrationException {
        LinkedHashSet set = new LinkedHashSet<>();
        String name = table.name;
        Cursor cursor = database.rawQuery("PRAGMA table_info(" + name + ")", null);
        try {
            int columnIndex = cursor.getColumnIndex("name");
            if (columnIndex < 0) {
                throw new LegacyMigrationException("legacy_history_db_corrupt",
                        name.concat(" \u7ed3\u6784\u4e0d\u53ef\u8bfb"));
            }
            while (cursor.moveToNext()) {
                set.add(cursor.getString(columnIndex));
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                ObjectUtils.closeFinally(cursor, e);
            }
        }
        cursor.close();
        return set;
    }

    public static LegacyMigrationException untrustedPathError(String message) {
        return new LegacyMigrationException("legacy_history_path_untrusted", message);
    }

    /**
     * Returns null when the key is absent. Otherwise the string is size-checked and parsed, and a
     * parse failure becomes legacy_pref_corrupt naming name/key.
     */
    public final JSONArray getJsonArray(String name, String key) throws LegacyMigrationException {
        String raw = getPrefString(name, key);
        if (raw == null) {
            return null;
        }
        checkValueSize(raw, name + "/" + key);
        try {
            return new JSONArray(raw);
        } catch (JSONException e) {
            throw new LegacyMigrationException("legacy_pref_corrupt",
                    name + "/" + key + " \u4e0d\u662f\u5408\u6cd5 JSON \u6570\u7ec4");
        }
    }

    /**
     * Locates shared_prefs/<name>.xml under the data root and checks that path before the platform
     * opens the file by name.
     */
    public final SharedPreferences openPrefs(String name) throws IOException, LegacyMigrationException {
        Context context = this.context;
        // The data root is the parent of the canonical files directory, so links in the files path
        // itself are resolved first.
        File dataRoot = context.getFilesDir().getCanonicalFile().getParentFile();
        if (dataRoot == null) {
            throw new LegacyMigrationException("legacy_snapshot_failed", "\u79c1\u6709\u6570\u636e\u6839\u5f02\u5e38");
        }
        File prefsDir = new File(dataRoot, "shared_prefs");
        File prefsFile = new File(prefsDir, name + ".xml");
        // reject symlinked or mistyped preference paths
        if (!ObjectUtils.areEqual(prefsDir.getCanonicalFile(), prefsDir.getAbsoluteFile())
                || !ObjectUtils.areEqual(prefsFile.getCanonicalFile(), prefsFile.getAbsoluteFile())
                || prefsDir.exists() && !prefsDir.isDirectory()
                || prefsFile.exists() && !prefsFile.isFile()) {
            throw new LegacyMigrationException("legacy_pref_corrupt",
                    "\u65e7\u504f\u597d\u6587\u4ef6\u5b89\u5168\u68c0\u67e5\u5931\u8d25");
        }
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPreferences = context.getSharedPreferences(name, 0);
        return sharedPreferences;
    }

    /**
     * Unlike readFilteredPrefs, this keeps every key and also allows Double, but rejects sets.
     * Only string lengths count toward the 8388608-char total, and type errors name
     * audiobook_progress/<key>.
     */
    public final LinkedHashMap readAudiobookProgress() {
        try {
            Map<String, ?> all = openPrefs("audiobook_progress").getAll();
            if (all.size() > 65536) {
                throw oversizeError("audiobook_progress \u952e\u8fc7\u591a");
            }
            LinkedHashMap map = new LinkedHashMap<>();
            int totalLength = 0;
            for (Map.Entry entry : all.entrySet()) {
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                checkKeyLength(key, "audiobook_progress");
                if (!(value instanceof Boolean) && !(value instanceof Integer) && !(value instanceof Long)
                        && !(value instanceof Float) && !(value instanceof Double)) {
                    if (!(value instanceof String)) {
                        throw new LegacyMigrationException("legacy_pref_type_mismatch",
                                StringFormat.join("audiobook_progress/", key,
                                        " \u7684\u504f\u597d\u7c7b\u578b\u4e0d\u88ab\u652f\u6301"));
                    }
                    String string = (String) value;
                    checkValueSize(string, "audiobook_progress/".concat(key));
                    totalLength = string.length() + totalLength;
                    map.put(key, value);
                } else {
                    map.put(key, value);
                }
                if (totalLength > 8388608) {
                    throw oversizeError("audiobook_progress \u8d85\u8fc7 8MiB \u4e0a\u9650");
                }
                if (map.size() > 65536) {
                    throw oversizeError("audiobook_progress \u952e\u8fc7\u591a");
                }
            }
            return map;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns both legacy JSON strings unparsed, under searchRaw and readingRaw, each null when
     * its key is absent. Only the 8388608-char limit is checked here.
     */
    public final LinkedHashMap readSearchAndHistoryRaw() throws LegacyMigrationException {
        String searchRaw = getPrefString("search_history_by_source", "history_root");
        String readingRaw = null;
        if (searchRaw != null) {
            checkValueSize(searchRaw, "search_history_by_source/history_root");
        } else {
            searchRaw = null;
        }
        String history = getPrefString("reading_history", "history_list");
        if (history != null) {
            checkValueSize(history, "reading_history/history_list");
            readingRaw = history;
        }
        return CoroutineLauncher.toLinkedMap(new Pair("searchRaw", searchRaw), new Pair("readingRaw", readingRaw));
    }

    /**
     * books must parse as a JSON object and is converted to a map from depth 0, while lastBook
     * stays a raw string. A missing key gives a null value in the result map.
     */
    public final LinkedHashMap readReadingProgress() {
        try {
            String booksRaw = getPrefString("reading_progress", "books");
            LinkedHashMap noBooks = null;
            JSONObject books;
            if (booksRaw == null) {
                books = null;
            } else {
                checkValueSize(booksRaw, "reading_progress/books");
                try {
                    books = new JSONObject(booksRaw);
                } catch (JSONException e) {
                    throw new LegacyMigrationException("legacy_pref_corrupt",
                            "reading_progress/books \u4e0d\u662f\u5408\u6cd5 JSON \u5bf9\u8c61");
                }
            }
            String lastBook = getPrefString("reading_progress", "last_book");
            if (lastBook != null) {
                checkValueSize(lastBook, "reading_progress/last_book");
            } else {
                lastBook = null;
            }
            LinkedHashMap bookMap = books != null ? jsonObjectToMap(books, "reading_progress/books", 0) : noBooks;
            return CoroutineLauncher.toLinkedMap(new Pair("books", bookMap), new Pair("lastBook", lastBook));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Uses the SecurityEngine machine id when init returns true and the id is non-blank and not
     * H2R-TAMPER-BLOCKED. Otherwise it falls back to device_id/id, which must pass the same
     * checks. If neither value passes, it throws legacy_device_id_unavailable instead of returning
     * anything.
     */
    public final String resolveDeviceId() throws LegacyMigrationException {
        Context context = this.context;
        boolean initialized = false;
        try {
            initialized = SecurityEngine.INSTANCE.init(context);
        } catch (Throwable e) {
            // native engine unavailable; fall back to the stored id
        }
        String deviceId = null;
        if (initialized) {
            String machineId = null;
            try {
                machineId = SecurityEngine.nativeGetHardwareMachineId(context);
            } catch (Throwable e) {
                // native lookup failed; fall back to the stored id
            }
            if (machineId != null && !TextUtils2.isBlank(machineId)
                    && !ObjectUtils.areEqual(machineId, "H2R-TAMPER-BLOCKED")) {
                checkValueSize(machineId, "deviceId");
                return machineId;
            }
        }
        String stored = getPrefString("device_id", "id");
        if (stored != null) {
            checkValueSize(stored, "device_id/id");
            deviceId = stored;
        }
        if (deviceId == null || TextUtils2.isBlank(deviceId) || ObjectUtils.areEqual(deviceId, "H2R-TAMPER-BLOCKED")) {
            throw new LegacyMigrationException("legacy_device_id_unavailable",
                    "native \u673a\u5668\u7801\u4e0d\u53ef\u7528\u4e14\u65e7 device_id \u7f3a\u5931\uff0c\u8fc1\u79fb\u4e2d\u6b62\uff08\u4e0d\u65b0\u5efa\u968f\u673a\u8eab\u4efd\uff09");
        }
        return deviceId;
    }

    /**
     * Wraps worker and the channel result in a PlaylistEntry and launches it on scope, so the work
     * runs on Dispatchers.Default.
     */
    public final void startUpgrade(MethodChannel.Result action, Function0 worker) {
        PlaylistEntry block = new PlaylistEntry(worker, action, null, 2);
        CoroutineLauncher.launch(scope, null, block, 3);
    }

    /**
     * SharedPreferences.getString throws ClassCastException when the key holds a non-string value,
     * and that is reported as legacy_pref_type_mismatch. An absent key gives null.
     */
    public final String getPrefString(String name, String key) {
        try {
            try {
                return openPrefs(name).getString(key, null);
            } catch (ClassCastException e) {
                throw new LegacyMigrationException("legacy_pref_type_mismatch",
                        name + "/" + key + " \u4e0d\u662f\u5b57\u7b26\u4e32");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Accepts the platform database path only if it names history.db inside a databases folder
     * whose parent, once canonicalized, is the data root. The databases folder, the database and
     * its -wal, -shm and -journal files must not resolve elsewhere and, where they exist, must be
     * of the right file type. Each failed check throws legacy_history_path_untrusted.
     */
    public final File resolveHistoryDbFile() throws IOException, LegacyMigrationException {
        Context context = this.context;
        File dbFile = context.getDatabasePath("history.db").getAbsoluteFile();
        File dbDir = dbFile.getParentFile();
        if (dbDir == null) {
            throw untrustedPathError("\u6570\u636e\u5e93\u76ee\u5f55\u7f3a\u5931");
        }
        File dataRoot = context.getFilesDir().getCanonicalFile().getParentFile();
        if (dataRoot == null) {
            throw untrustedPathError("\u79c1\u6709\u6570\u636e\u6839\u7f3a\u5931");
        }
        File dbRoot = dbDir.getParentFile();
        if (dbRoot == null) {
            throw untrustedPathError("\u6570\u636e\u5e93\u6839\u7f3a\u5931");
        }
        if (!ObjectUtils.areEqual(dbFile.getName(), "history.db") || !ObjectUtils.areEqual(dbDir.getName(), "databases")
                || !ObjectUtils.areEqual(dbRoot.getCanonicalFile(), dataRoot)) {
            throw untrustedPathError("\u6570\u636e\u5e93\u4e0d\u662f\u7cfb\u7edf\u79c1\u6709\u8def\u5f84");
        }
        // Rebuilt from dataRoot so that the checks below run on exactly the path that is returned.
        File databasesDir = new File(dataRoot, "databases");
        if (!ObjectUtils.areEqual(databasesDir.getCanonicalFile(), databasesDir.getAbsoluteFile())
                || databasesDir.exists() && !databasesDir.isDirectory()) {
            throw untrustedPathError("\u6570\u636e\u5e93\u76ee\u5f55\u542b\u94fe\u63a5");
        }
        // the database and its SQLite side files must not be links
        for (String suffix : (List<String>) CollectionsKt.listOf(new String[]{"", "-wal", "-shm", "-journal"})) {
            File candidate = new File(databasesDir, StringFormat.concat("history.db", suffix));
            if (!ObjectUtils.areEqual(candidate.getCanonicalFile(), candidate.getAbsoluteFile())
                    || candidate.exists() && !candidate.isFile()) {
                throw untrustedPathError("\u6570\u636e\u5e93\u6587\u4ef6\u542b\u94fe\u63a5");
            }
        }
        // The returned path is built from dataRoot, not taken from the path the platform reported.
        return new File(databasesDir, "history.db");
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
