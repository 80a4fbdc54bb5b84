/*
 * Runs one of two read-only jobs that hand legacy app data to a Flutter method call, chosen by the
 * mode given at construction. Mode 0 builds a snapshot map. It checks whether migration is enabled
 * for this package and whether a completion marker already exists. It then detects legacy data and
 * collects the filtered settings, account, progress, fonts, drama shelf, search and reading
 * history, history-database flags and device id. Any other mode returns one bounded page of a
 * single history table read from the legacy SQLite database. Both jobs rely on LegacyMigration for
 * file roots, preferences, limits and error construction, and every failure surfaces as a thrown
 * exception rather than a result value.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import io.flutter.plugin.common.MethodCall;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

/**
 * Implements Function0 so the work can be passed around as a no-argument callable, with all inputs
 * captured as fields at construction.
 */
public final class LegacyMigrationTask implements Function0 {
    /**
     * 0 selects the snapshot job; every other value selects the history-page job.
     */
    public final int mode;
    /**
     * Source of the call arguments: "localReadOnly" for the snapshot, "table" and "offset" for a
     * history page.
     */
    public final MethodCall arguments;
    public final LegacyMigration store;

    /**
     * Stores the inputs only; nothing is read until invoke runs, so the work can be scheduled off
     * the calling thread.
     */
    public LegacyMigrationTask(LegacyMigration store, MethodCall arguments, int mode) {
        this.mode = mode;
        this.store = store;
        this.arguments = arguments;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.mode) {
                case 0:
                    MethodCall arguments = this.arguments;
                    LegacyMigration store = this.store;
                    // Only an argument that equals Boolean.TRUE enables the relaxed device-id
                    // handling further down; a missing or non-boolean argument counts as false.
                    boolean areEqual = ObjectUtils.areEqual(arguments.argument("localReadOnly"), Boolean.TRUE);
                    // Migration is disabled unless this app's package name is in store.packages,
                    // and the reply then carries only enabled=false and version=1.
                    if (!store.packages.contains(store.context.getPackageName())) {
                        return CoroutineLauncher.mapOf(new Pair("enabled", Boolean.FALSE), new Pair("version", 1));
                    }
                    // Both roots are resolved before anything is read, so a failure here aborts
                    // the snapshot, and their paths are later echoed in the result.
                    File requireTrustedFile = LegacyMigration.requireTrustedFile(store.context.getFilesDir(), "filesDir");
                    File requireTrustedFile2 = LegacyMigration.requireTrustedFile(store.context.getNoBackupFilesDir(), "noBackupFilesDir");
                    File file = new File(requireTrustedFile, "h2read/originalUpgrade.json");
                    boolean z = false;
                    if (file.exists()) {
                        // The marker is rejected outright if its canonical and absolute paths
                        // differ, which happens when the path resolves through a link elsewhere,
                        // if it is not a regular file, or if it exceeds 8388608 bytes.
                        if (!ObjectUtils.areEqual(file.getCanonicalFile(), file.getAbsoluteFile()) || !file.isFile() || file.length() > 8388608) {
                            throw new LegacyMigrationException("legacy_snapshot_failed", "迁移标记安全检查失败");
                        }
                        JSONObject jSONObject = new JSONObject(FilesKt.readText(file, Charsets.UTF_8));
                        // A marker with version 1 and complete=true short-circuits with
                        // present=false and none of the data keys, so an already finished
                        // migration is not offered again.
                        if (jSONObject.optInt("version") == 1 && jSONObject.optBoolean("complete")) {
                            return CoroutineLauncher.mapOf(new Pair("enabled", Boolean.TRUE), new Pair("present", Boolean.FALSE));
                        }
                    }
                    // Reused below as the value for settings, account, audiobook progress and
                    // fonts, so it stays null for all of them when no legacy data is present.
                    LinkedHashMap linkedHashMap = null;
                    File file2 = new File(requireTrustedFile, "books");
                    // Presence detection checks books/index.json first. Failing that, it accepts
                    // any non-hidden subdirectory of books that holds a meta.json file. Each
                    // candidate is only considered when LegacyMigration.isWithin accepts it
                    // against its parent.
                    if (LegacyMigration.isWithin(requireTrustedFile, file2)) {
                        File file3 = new File(file2, "index.json");
                        if (LegacyMigration.isWithin(file2, file3) && file3.isFile()) {
                            z = true;
                        } else {
                            File[] listFiles = file2.listFiles();
                            if (listFiles != null) {
                                for (File file4 : listFiles) {
                                    if (file4.isDirectory()) {
                                        String name = file4.getName();
                                        // Directories whose names begin with a dot are skipped, so
                                        // hidden folders never count as a book.
                                        if (!StringUtils.startsWith(name, ".", false)) {
                                            File file5 = new File(file4, "meta.json");
                                            if (LegacyMigration.isWithin(file4, file5) && file5.isFile()) {
                                                z = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Without book files, presence falls back to an existing history database
                    // file, then to any legacy preference file that holds at least one entry.
                    if (!z) {
                        File resolveHistoryDbFile = store.resolveHistoryDbFile();
                        if (resolveHistoryDbFile.isFile()) {
                            z = true;
                        } else {
                            List list = LegacyMigration.legacyPrefFiles;
                            // An empty legacy preference list leaves presence false.
                            if (list.isEmpty()) {
                                z = false;
                            } else {
                                Iterator it = list.iterator();
                                while (true) {
                                    if (!it.hasNext()) {
                                        z = false;
                                        break;
                                    }
                                    Map all = store.openPrefs((String) it.next()).getAll();
                                    if (!all.isEmpty()) {
                                        z = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Insertion order is kept, so the reply lists its keys in the order they are
                    // added here and below.
                    LinkedHashMap mapOf = CoroutineLauncher.toLinkedMap(new Pair("enabled", Boolean.TRUE), new Pair("version", 1), new Pair("package", store.context.getPackageName()), new Pair("present", Boolean.valueOf(z)), new Pair("filesRoot", requireTrustedFile.getPath()), new Pair("noBackupRoot", requireTrustedFile2.getPath()));
                    if (z) {
                        LinkedHashMap linkedHashMap2 = new LinkedHashMap();
                        Map all2 = store.openPrefs("app_settings").getAll();
                        // The raw preference count is capped before any filtering, so a file with
                        // more than 65536 entries fails even if few of them would be kept.
                        if (all2.size() > 65536) {
                            throw LegacyMigration.oversizeError("app_settings 键过多");
                        }
                        int i2 = 0;
                        Iterator it2 = all2.entrySet().iterator();
                        while (it2.hasNext()) {
                            Map.Entry entry = (Map.Entry) it2.next();
                            String str = (String) entry.getKey();
                            Object value = entry.getValue();
                            // Only keys starting with reader_ or tts_, or listed in
                            // allowedPrefKeys, are copied; every other key is skipped silently.
                            if (StringUtils.startsWith(str, "reader_", false) || StringUtils.startsWith(str, "tts_", false) || LegacyMigration.allowedPrefKeys.contains(str)) {
                                LegacyMigration.checkKeyLength(str, "app_settings");
                                // Booleans and numeric values are copied as they are. Strings are
                                // size-checked and counted toward the total. Any other stored
                                // type, such as a string set, fails with
                                // legacy_pref_type_mismatch.
                                if (!(value instanceof Boolean) && !(value instanceof Integer) && !(value instanceof Long) && !(value instanceof Float) && !(value instanceof Double)) {
                                    if (value instanceof String) {
                                        LegacyMigration.checkValueSize((String) value, "app_settings/" + str);
                                        i2 += ((String) value).length();
                                        linkedHashMap2.put(str, value);
                                    } else {
                                        throw new LegacyMigrationException("legacy_pref_type_mismatch", "app_settings/" + str + " 的偏好类型不被支持");
                                    }
                                } else {
                                    linkedHashMap2.put(str, value);
                                }
                                // The 8388608 budget counts only the characters of kept string
                                // values, so numbers and booleans never add to it.
                                if (i2 > 8388608) {
                                    throw LegacyMigration.oversizeError("app_settings 超过 8MiB 上限");
                                }
                                if (linkedHashMap2.size() <= 65536) {
                                    continue;
                                } else {
                                    throw LegacyMigration.oversizeError("app_settings 键过多");
                                }
                            }
                        }
                        linkedHashMap = linkedHashMap2;
                    }
                    // When data is present, linkedHashMap holds the filtered settings assigned
                    // just above; otherwise an empty map is sent instead of null.
                    mapOf.put("settings", z ? linkedHashMap : MapsKt.emptyMap());
                    if (z) {
                        String prefString = store.getPrefString("account", "username");
                        if (prefString == null) {
                            prefString = "";
                        }
                        String prefString2 = store.getPrefString("account", "token");
                        if (prefString2 == null) {
                            prefString2 = "";
                        }
                        // An account is exported only when the token is non-blank. A blank token
                        // yields null even if a username exists, while a present token may come
                        // with an empty username.
                        if (TextUtils2.isBlank(prefString2)) {
                            linkedHashMap = null;
                        } else {
                            LegacyMigration.checkValueSize(prefString, "account/username");
                            LegacyMigration.checkValueSize(prefString2, "account/token");
                            linkedHashMap = CoroutineLauncher.toLinkedMap(new Pair("username", prefString), new Pair("token", prefString2));
                        }
                    }
                    // Null here means either that no legacy data is present or that the stored
                    // token is blank.
                    mapOf.put("account", linkedHashMap);
                    // Only the "books" entry of the reading-progress result is forwarded, and it
                    // is null when no legacy data is present.
                    mapOf.put("progress", z ? store.readReadingProgress().get("books") : null);
                    if (z) {
                        linkedHashMap = store.readAudiobookProgress();
                    }
                    mapOf.put("audiobookProgress", linkedHashMap);
                    if (z) {
                        // At most 12 font entries are accepted; a missing array is treated as an
                        // empty list, and a longer one fails as oversize.
                        JSONArray jsonArray = store.getJsonArray("reader_fonts", "entries");
                        if (jsonArray == null || jsonArray.length() <= 12) {
                            ArrayList arrayList = new ArrayList();
                            if (jsonArray != null) {
                                int length = jsonArray.length();
                                for (int i3 = 0; i3 < length; i3++) {
                                    String concat = "reader_fonts/entries[" + i3 + "]";
                                    // Each entry must be an object with a string id. The name,
                                    // when present, is checked with the flag set to true. The size
                                    // field "bytes" must be absent or an Integer or Long, so a
                                    // fractional value is rejected.
                                    Map requireMap = LegacyMigration.requireMap(jsonArray.opt(i3), concat);
                                    LegacyMigration.checkString(requireMap.get("id"), concat.concat(".id"), false);
                                    Object obj = requireMap.get("name");
                                    String concat2 = concat.concat(".name");
                                    if (obj != null) {
                                        LegacyMigration.checkString(obj, concat2, true);
                                    }
                                    Object obj2 = requireMap.get("bytes");
                                    if (obj2 == null || (obj2 instanceof Integer) || (obj2 instanceof Long)) {
                                        arrayList.add(requireMap);
                                    } else {
                                        throw new LegacyMigrationException("legacy_pref_type_mismatch", concat.concat(".bytes 类型错误"));
                                    }
                                }
                            }
                            String prefString3 = store.getPrefString("reader_fonts", "selected");
                            if (prefString3 == null) {
                                prefString3 = "";
                            }
                            LegacyMigration.checkValueSize(prefString3, "reader_fonts/selected");
                            // The checked entries are serialized back to JSON text, so fonts
                            // reaches the caller as an "entries" string plus the "selected"
                            // string, not as a nested list.
                            Object obj3 = CoroutineLauncher.mapOf(new Pair("entries", arrayList), new Pair("selected", prefString3)).get("entries");
                            linkedHashMap = CoroutineLauncher.toLinkedMap(new Pair("entries", new JSONArray((List) obj3).toString()), new Pair("selected", prefString3));
                        } else {
                            throw LegacyMigration.oversizeError("reader_fonts/entries 条目过多");
                        }
                    }
                    mapOf.put("fonts", linkedHashMap);
                    // With no legacy data, dramaSaved is still the empty JSON array text rather
                    // than null.
                    String jSONArray = "[]";
                    if (z) {
                        JSONArray jsonArray2 = store.getJsonArray("shortdrama_shelf", "items");
                        // Up to 500 shelf items are accepted. Each needs a string id, while title,
                        // cover and intro are checked only when present. An episodeCount, when
                        // present, must be a non-negative Integer or Long; for example, -1 fails
                        // as corrupt and 3.0 fails as a type mismatch.
                        if (jsonArray2 == null || jsonArray2.length() <= 500) {
                            ArrayList arrayList2 = new ArrayList();
                            if (jsonArray2 != null) {
                                int length2 = jsonArray2.length();
                                for (int i4 = 0; i4 < length2; i4++) {
                                    String concat3 = "shortdrama_shelf/items[" + i4 + "]";
                                    Map requireMap2 = LegacyMigration.requireMap(jsonArray2.opt(i4), concat3);
                                    LegacyMigration.checkString(requireMap2.get("id"), concat3.concat(".id"), false);
                                    Object obj4 = requireMap2.get("title");
                                    String concat4 = concat3.concat(".title");
                                    if (obj4 != null) {
                                        LegacyMigration.checkString(obj4, concat4, true);
                                    }
                                    Object obj5 = requireMap2.get("cover");
                                    String concat5 = concat3.concat(".cover");
                                    if (obj5 != null) {
                                        LegacyMigration.checkString(obj5, concat5, true);
                                    }
                                    Object obj6 = requireMap2.get("intro");
                                    String concat6 = concat3.concat(".intro");
                                    if (obj6 != null) {
                                        LegacyMigration.checkString(obj6, concat6, true);
                                    }
                                    Object obj7 = requireMap2.get("episodeCount");
                                    if (obj7 != null) {
                                        if ((obj7 instanceof Integer) || (obj7 instanceof Long)) {
                                            if (((Number) obj7).longValue() < 0) {
                                                throw new LegacyMigrationException("legacy_pref_corrupt", concat3.concat(".episodeCount 非法"));
                                            }
                                        } else {
                                            throw new LegacyMigrationException("legacy_pref_type_mismatch", concat3.concat(".episodeCount 类型错误"));
                                        }
                                    }
                                    arrayList2.add(requireMap2);
                                }
                            }
                            // The validated items are re-serialized as one JSON array string, just
                            // like the font entries.
                            Object obj8 = CoroutineLauncher.mapOf(new Pair("items", arrayList2)).get("items");
                            jSONArray = new JSONArray((List) obj8).toString();
                        } else {
                            throw LegacyMigration.oversizeError("shortdrama_shelf/items 条目过多");
                        }
                    }
                    mapOf.put("dramaSaved", jSONArray);
                    // readSearchAndHistoryRaw is called once for each key, so both calls read the
                    // same stored data independently.
                    mapOf.put("searchHistory", z ? store.readSearchAndHistoryRaw().get("searchRaw") : null);
                    mapOf.put("readingHistory", z ? store.readSearchAndHistoryRaw().get("readingRaw") : null);
                    // Reports whether the history database file exists, independent of whether it
                    // holds the migration table checked next.
                    mapOf.put("historyDatabase", z ? store.resolveHistoryDbFile().isFile() : Boolean.FALSE);
                    boolean z2 = false;
                    if (z) {
                        File resolveHistoryDbFile2 = store.resolveHistoryDbFile();
                        if (resolveHistoryDbFile2.isFile()) {
                            try {
                                // Flag 1 opens the database read-only. The check looks for a
                                // migration table first, then for a row named "preferences", and
                                // only a found row sets the flag to true.
                                SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(resolveHistoryDbFile2.getPath(), null, 1);
                                try {
                                    Cursor rawQuery = openDatabase.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='migration'", null);
                                    boolean moveToFirst;
                                    try {
                                        moveToFirst = rawQuery.moveToFirst();
                                    } catch (Throwable th) {
                                        // The cursor is closed before the error propagates, so a
                                        // failed read does not leave it open.
                                        ObjectUtils.closeSuppressed(rawQuery, th);
                                        throw th;
                                    }
                                    // Both cursors and the database are closed on the success path
                                    // as well as the failure path, which keeps this probe from
                                    // holding the file open.
                                    rawQuery.close();
                                    if (moveToFirst) {
                                        Cursor rawQuery2 = openDatabase.rawQuery("SELECT 1 FROM migration WHERE name=?", new String[]{"preferences"});
                                        boolean moveToFirst2;
                                        try {
                                            moveToFirst2 = rawQuery2.moveToFirst();
                                        } catch (Throwable th) {
                                            ObjectUtils.closeSuppressed(rawQuery2, th);
                                            throw th;
                                        }
                                        rawQuery2.close();
                                        z2 = moveToFirst2;
                                    }
                                } catch (Throwable th) {
                                    ObjectUtils.closeSuppressed(openDatabase, th);
                                    throw th;
                                }
                                openDatabase.close();
                            } catch (Exception unused) {
                                throw new LegacyMigrationException("legacy_history_db_corrupt", "旧历史迁移标记不可读");
                            }
                        }
                    }
                    mapOf.put("historyPreferencesMigrated", Boolean.valueOf(z2));
                    if (z) {
                        try {
                            mapOf.put("deviceId", store.resolveDeviceId());
                        } catch (LegacyMigrationException e) {
                            // An unavailable device id is tolerated only when localReadOnly was
                            // requested. The reply then carries an empty deviceId and
                            // localIdentityUnavailable=true, while every other error, or the same
                            // error without that flag, still aborts the snapshot.
                            if (!areEqual || !ObjectUtils.areEqual(e.code, "legacy_device_id_unavailable")) {
                                throw e;
                            }
                            mapOf.put("deviceId", "");
                            mapOf.put("localIdentityUnavailable", Boolean.TRUE);
                        }
                    }
                    return mapOf;
                default:
                    LegacyMigration store2 = this.store;
                    MethodCall arguments2 = this.arguments;
                    // History paging is refused with legacy_history_bad_arguments unless migration
                    // is enabled for this package, using the same package check as the snapshot.
                    if (store2.packages.contains(store2.context.getPackageName())) {
                        String str2 = (String) arguments2.argument("table");
                        // The table name must be a key of tableSpecs; an unknown or missing name
                        // fails before the offset is read.
                        HistoryTable historyTable = (HistoryTable) LegacyMigration.tableSpecs.get(str2);
                        if (historyTable != null) {
                            String str3 = historyTable.name;
                            Object obj9 = arguments2.argument("offset");
                            Integer num = null;
                            // The offset is coerced to an int. An Integer is taken as is, and a
                            // Long only within the int range. A Double only when it is whole and
                            // between 0 and 2147483647; for example, 20.0 becomes 20. Anything
                            // else leaves it null and fails as a missing offset.
                            if (obj9 != null) {
                                if (obj9 instanceof Integer) {
                                    num = (Integer) obj9;
                                } else if (obj9 instanceof Long) {
                                    Number number = (Number) obj9;
                                    if (-2147483648L <= number.longValue() && number.longValue() <= 2147483647L) {
                                        num = Integer.valueOf((int) number.longValue());
                                    }
                                } else if (obj9 instanceof Double) {
                                    Number number2 = (Number) obj9;
                                    if (number2.doubleValue() % ((double) 1) == 0.0d) {
                                        if (number2.doubleValue() >= 0.0d && number2.doubleValue() <= 2.147483647E9d) {
                                            num = Integer.valueOf((int) number2.doubleValue());
                                        }
                                    }
                                }
                            }
                            if (num != null) {
                                int intValue = num.intValue();
                                // A negative Long or Integer passes coercion and is rejected here,
                                // whereas a negative Double never gets this far and is reported as
                                // missing instead.
                                if (intValue < 0) {
                                    throw new LegacyMigrationException("legacy_history_bad_arguments", "historyPage offset 不能为负");
                                }
                                File resolveHistoryDbFile3 = store2.resolveHistoryDbFile();
                                if (!resolveHistoryDbFile3.isFile()) {
                                    // A missing database file is not an error; it yields an empty
                                    // page with hasMore=false at the requested offset.
                                    return LegacyMigration.pageOf(historyTable, intValue, CollectionsKt.emptyList(), false);
                                }
                                SQLiteDatabase openDatabase2;
                                try {
                                    openDatabase2 = SQLiteDatabase.openDatabase(resolveHistoryDbFile3.getPath(), null, 1);
                                } catch (Throwable unused3) {
                                    throw new LegacyMigrationException("legacy_history_db_corrupt", "history.db 无法以只读方式打开");
                                }
                                try {
                                    // If the table lacks its required columns, drama_history gets
                                    // an empty page, while reading and searches fail as corrupt.
                                    if (!LegacyMigration.hasRequiredColumns(openDatabase2, historyTable)) {
                                        if (str3.equals("drama_history")) {
                                            return LegacyMigration.pageOf(historyTable, intValue, CollectionsKt.emptyList(), false);
                                        }
                                        throw new LegacyMigrationException("legacy_history_db_corrupt", "旧历史缺少必要表");
                                    }
                                    // For a reading table without an event_time column, a
                                    // substitute query returns 0 in its place. Both this query and
                                    // the table's own query bind LIMIT first and OFFSET second.
                                    String str4 = str3.equals("reading") && !LegacyMigration.columnNames(openDatabase2, historyTable).contains("event_time") ? "SELECT book_id, payload, position, 0 AS event_time FROM reading ORDER BY position ASC, book_id ASC LIMIT ? OFFSET ?" : historyTable.query;
                                    ArrayList arrayList3 = new ArrayList(51);
                                    // One row beyond the page size is requested to detect a following page.
                                    Cursor rawQuery3 = openDatabase2.rawQuery(str4, new String[]{"51", String.valueOf(intValue)});
                                    boolean z3 = false;
                                    boolean hasMore = true;
                                    try {
                                        int i5 = 0;
                                        while (rawQuery3.moveToNext()) {
                                            Map map = (Map) historyTable.rowMapper.invoke(rawQuery3);
                                            String str5 = (String) historyTable.valueReader.invoke(rawQuery3);
                                            // The per-row size comes from the table's valueReader,
                                            // and a null value counts as zero characters.
                                            int length3 = str5 != null ? str5.length() : 0;
                                            if (length3 > 8388608) {
                                                throw new LegacyMigrationException("legacy_data_oversize", str3 + " 单条记录超过 8MiB 上限");
                                            }
                                            // A page stops at 50 rows, or earlier when adding the
                                            // row would push the running size past 4194304
                                            // characters. The first row is always taken, up to the
                                            // 8 MiB single-row limit. Example: with rows of 3 MiB
                                            // each, the first is kept, the second would make 6
                                            // MiB, so the loop stops with hasMore=true.
                                            if (arrayList3.size() == 50 || (!arrayList3.isEmpty() && i5 + length3 > 4194304)) {
                                                z3 = true;
                                                break;
                                            }
                                            i5 += length3;
                                            arrayList3.add(map);
                                        }
                                        // Without an early stop, hasMore is false whenever the
                                        // cursor returned at most 50 rows, which means the 51st
                                        // probe row was absent.
                                        if (z3 || rawQuery3.getCount() <= 50) {
                                            hasMore = z3;
                                        }
                                    } catch (Throwable th) {
                                        ObjectUtils.closeSuppressed(rawQuery3, th);
                                        throw th;
                                    }
                                    rawQuery3.close();
                                    return LegacyMigration.pageOf(historyTable, intValue, arrayList3, hasMore);
                                } catch (LegacyMigrationException e3) {
                                    throw e3;
                                } catch (Throwable unused4) {
                                    throw new LegacyMigrationException("legacy_history_db_corrupt", "history.db 读取失败或结构不符");
                                } finally {
                                    try {
                                        // The database is closed on every exit path, and an error
                                        // while closing is ignored so that it cannot replace the
                                        // result or the original error.
                                        openDatabase2.close();
                                    } catch (Throwable unused2) {
                                    }
                                }
                            } else {
                                throw new LegacyMigrationException("legacy_history_bad_arguments", "historyPage 缺少 offset");
                            }
                        } else {
                            throw new LegacyMigrationException("legacy_history_bad_arguments", "historyPage 只接受 reading/searches/drama_history");
                        }
                    } else {
                        throw new LegacyMigrationException("legacy_history_bad_arguments", "迁移未启用");
                    }
            }
        } catch (Throwable thrown) {
            // Every failure is rethrown unchanged, checked ones included, since invoke cannot
            // declare them; callers therefore see LegacyMigrationException codes as well as raw IO
            // or JSON errors.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast does nothing at runtime, so the original throwable is
        // thrown as is and the return type exists only to let callers write throw.
        throw (T) thrown;
    }
}
