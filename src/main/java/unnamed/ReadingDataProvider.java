/*
 * Builds migration snapshots from a LegacyMigration source as maps when invoked. Kind 0 gathers
 * account, bookmark, reading-statistics, cloud-cache, reading-progress and audiobook-progress
 * data. Any other kind gathers a short-drama shelf, per-item progress and a history list. Both
 * kinds return only enabled=false when the running package is not in dataSource.packages. In the
 * short-drama kind each of the three parts is read in its own try, so a failure leaves that part
 * empty or partial while the others still return, and each part is capped in count and length.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

public final class ReadingDataProvider implements Function0 {
    /**
     * Picks the snapshot invoke builds: 0 for reading data, any other value for short-drama data.
     */
    public final int kind;
    public final LegacyMigration dataSource;

    public ReadingDataProvider(LegacyMigration legacyMigration, int i) {
        this.kind = i;
        this.dataSource = legacyMigration;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        LegacyMigration dataSource = this.dataSource;
        switch (kind) {
            case 0: {
                Context context = dataSource.context;
                // The package gate runs before any file or preference is read, so a package
                // outside the list gets only the disabled flag.
                if (!dataSource.packages.contains(context.getPackageName())) {
                    // singletonMap yields an immutable one-entry map.
                    Map<String, Object> map = Collections.singletonMap("enabled", Boolean.FALSE);
                    map.getClass();
                    return map;
                }
                // This branch has no catch, so a rejection from requireTrustedFile propagates out
                // of invoke.
                File filesRootDir = LegacyMigration.requireTrustedFile(context.getFilesDir(), "filesDir");
                Pair enabled = new Pair("enabled", Boolean.TRUE);
                Pair version = new Pair("version", 1);
                Pair filesRoot = new Pair("filesRoot", filesRootDir.getPath());
                String storedUsername = dataSource.getPrefString("account", "username");
                // A missing username becomes an empty string, so this value is never null.
                Pair username = new Pair("username", storedUsername != null ? storedUsername : "");
                // The three preference groups are each read through readFilteredPrefs with their
                // own ValueMapper2 instance.
                Pair bookmarks = new Pair("bookmarks", LegacyMigration.readFilteredPrefs(dataSource, "bookmarks", new ValueMapper2(20)));
                Pair readingStats = new Pair("readingStats", LegacyMigration.readFilteredPrefs(dataSource, "real_reading_stats_v2", new ValueMapper2(21)));
                Pair cloudCache = new Pair("cloudCache", LegacyMigration.readFilteredPrefs(dataSource, "cloud_sync", new ValueMapper2(22)));
                Pair readingProgress = new Pair("readingProgress", dataSource.readReadingProgress());
                Pair audiobookProgress = new Pair("audiobookProgress", dataSource.readAudiobookProgress());
                // Nine pairs with distinct keys, so no entry overwrites another.
                return CoroutineLauncher.toMap(new Pair[]{enabled, version, filesRoot, username, bookmarks, readingStats, cloudCache, readingProgress, audiobookProgress});
            }
            default: {
                if (!dataSource.packages.contains(dataSource.context.getPackageName())) {
                    Map<String, Object> map2 = Collections.singletonMap("enabled", Boolean.FALSE);
                    map2.getClass();
                    return map2;
                }
                ArrayList arrayList = new ArrayList();
                // Any failure in this block is swallowed; items already added stay in saved, so
                // the list may be partial.
                try {
                    String string = dataSource.openPrefs("shortdrama_shelf").getString("items", null);
                    if (string != null) {
                        // A string longer than 8,388,608 characters (8 × 1024 × 1024) is ignored
                        // whole rather than parsed.
                        if (string.length() <= 8388608) {
                            JSONArray jSONArray = new JSONArray(string);
                            // Only the first 500 array entries are examined. Entries that are not
                            // objects or have a blank id are skipped without a replacement, so
                            // fewer than 500 items may result.
                            int min = Math.min(jSONArray.length(), 500);
                            for (int index = 0; index < min; index++) {
                                JSONObject optJSONObject = jSONArray.optJSONObject(index);
                                if (optJSONObject != null) {
                                    // optString returns an empty string rather than null for a
                                    // missing key, so absent fields become empty strings.
                                    String id = optJSONObject.optString("id");
                                    id.getClass();
                                    if (!TextUtils2.isBlank(id)) {
                                        Pair idPair = new Pair("id", id);
                                        String title = optJSONObject.optString("title");
                                        title.getClass();
                                        // The limits passed to TextUtils2.truncate are 200 for
                                        // title, 4096 for cover and 2000 for intro.
                                        String truncate = TextUtils2.truncate(title, 200);
                                        Pair titlePair = new Pair("title", truncate);
                                        String cover = optJSONObject.optString("cover");
                                        cover.getClass();
                                        String truncate2 = TextUtils2.truncate(cover, 4096);
                                        Pair coverPair = new Pair("cover", truncate2);
                                        String intro = optJSONObject.optString("intro");
                                        intro.getClass();
                                        String truncate3 = TextUtils2.truncate(intro, 2000);
                                        Pair introPair = new Pair("intro", truncate3);
                                        int optInt = optJSONObject.optInt("episodeCount");
                                        // optInt reads a missing count as 0, and negative counts
                                        // are raised to 0.
                                        if (optInt < 0) {
                                            optInt = 0;
                                        }
                                        arrayList.add(CoroutineLauncher.toMap(new Pair[]{idPair, titlePair, coverPair, introPair, new Pair("episodeCount", optInt)}));
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable th) {
                }
                Map<String, Number> linkedHashMap = new LinkedHashMap();
                try {
                    Map<String, ?> valueObtain = dataSource.openPrefs("shortdrama_progress").getAll();
                    valueObtain.getClass();
                    for (Map.Entry<String, ?> entry : valueObtain.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // The cap is checked before each entry, so at most 2,000 progress entries
                        // are kept, in whatever order getAll's map iterates.
                        if (linkedHashMap.size() >= 2000) {
                            break;
                        }
                        // Only keys of up to 128 characters with Integer or Long values are kept,
                        // widened to Long; floats, strings and booleans are dropped.
                        if (key.length() <= 128 && (value instanceof Integer || value instanceof Long)) {
                            linkedHashMap.put(key, Long.valueOf(((Number) value).longValue()));
                        }
                    }
                } catch (Throwable th) {
                }

                ArrayList history = new ArrayList();
                try {
                    File dbFile = dataSource.resolveHistoryDbFile();
                    if (dbFile.isFile()) {
                        // Flag 1 is SQLiteDatabase.OPEN_READONLY, so the history database is
                        // opened read-only.
                        SQLiteDatabase database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, 1);
                        try {
                            // Checking sqlite_master first means a database without drama_history
                            // gives an empty history instead of a query error.
                            Cursor tableCursor = database.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='drama_history'", (String[]) null);
                            boolean hasTable;
                            try {
                                hasTable = tableCursor.moveToFirst();
                            } catch (Throwable cursorError) {
                                // ObjectUtils.closeSuppressed closes the cursor before the error
                                // is rethrown; the outermost catch swallows it.
                                ObjectUtils.closeSuppressed(tableCursor, cursorError);
                                throw cursorError;
                            }
                            tableCursor.close();
                            if (hasTable) {
                                // Returns the newest events first by event_time, limited to 2000
                                // rows by the bound parameter. Null payloads and payloads over
                                // 32,768 characters are skipped, so fewer rows may be kept.
                                Cursor payloadCursor = database.rawQuery("SELECT payload FROM drama_history ORDER BY event_time DESC LIMIT ?", new String[]{"2000"});
                                try {
                                    while (payloadCursor.moveToNext()) {
                                        String payload = payloadCursor.getString(0);
                                        if (payload != null && payload.length() <= 32768) {
                                            history.add(payload);
                                        }
                                    }
                                } catch (Throwable cursorError) {
                                    ObjectUtils.closeSuppressed(payloadCursor, cursorError);
                                    throw cursorError;
                                }
                                payloadCursor.close();
                            }
                        } catch (Throwable databaseError) {
                            ObjectUtils.closeSuppressed(database, databaseError);
                            throw databaseError;
                        }
                        database.close();
                    }
                } catch (Throwable th) {
                }

                // When the package check passes, the result carries enabled=true plus all three
                // parts, each possibly empty.
                Pair[] pairs = new Pair[4];
                Boolean enabled = Boolean.TRUE;
                pairs[0] = new Pair("enabled", enabled);
                pairs[1] = new Pair("saved", arrayList);
                pairs[2] = new Pair("progress", linkedHashMap);
                pairs[3] = new Pair("history", history);
                return CoroutineLauncher.toMap(pairs);
            }
        }
    }
}
