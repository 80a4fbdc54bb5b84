/*
 * Exercises the h2read/legacy_upgrade channel, which reads an earlier install's shared preferences
 * and history.db. Under the program's own package, each method either reports itself disabled or
 * refuses its arguments. Under EarlierPackage, snapshot, historyPage, supplementalSnapshot and
 * dramaSnapshot return data, and each failed check maps to its own error code. call() starts
 * DartSide lazily, so preferences written before the first call are already on disk when the
 * channel reads them. Every reply must be complete by the time call() returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.welrarex.h2read_flutter.DartSide;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The earlier version's data over h2read/legacy_upgrade, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LegacyMigrationTest {
    /** Runs the app under the earlier version's package, one LegacyMigration.trustedPackages allows. */
    public static final class EarlierPackage extends Application {
        @Override
        public String getPackageName() {
            // Returning this name makes the program behave as though it were installed as the
            // earlier package.
            return "com.example.novelreader";
        }
    }

    private DartSide dart;

    private DartExecutor.Reply call(String method, Map<String, Object> arguments) {
        if (dart == null) {
            // The start is deferred to the first call, after the test has written its data.
            dart = DartSide.start();
        }
        DartExecutor.Reply reply = dart.call("h2read/legacy_upgrade", method, arguments);
        // The channel answers within the call, so an unfinished reply here is a failure.
        assertTrue(reply.done);
        return reply;
    }

    @Test
    public void underTheProgramsOwnPackageNothingIsRead() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("account", 0).edit().putString("token", "t").commit();
        // A token exists, yet the snapshot only reports that it is disabled at version 1, with no
        // data.
        assertEquals(Map.of("enabled", false, "version", 1), call("snapshot", Map.of()).value);
        // Under the program's own package, even a known table is refused with the bad-arguments
        // code.
        assertEquals("legacy_history_bad_arguments", call("historyPage", Map.of("table", "reading", "offset", 0)).errorCode);
        assertEquals(Map.of("enabled", false), call("dramaSnapshot", null).value);
    }

    @Test
    @Config(application = EarlierPackage.class)
    public void theEarlierVersionsDataIsReadWithItsChecks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("account", 0).edit().putString("username", "reader").putString("token", "tok").commit();
        context.getSharedPreferences("app_settings", 0).edit().putString("theme_mode", "dark").putInt("reader_font_size", 18)
                .putString("unlisted", "dropped").commit();
        context.getSharedPreferences("reading_progress", 0).edit().putString("books", "{\"b1\":{\"chapter\":2}}").commit();
        // Font entries are passed back as the raw JSON string, unlike reading progress, which is
        // parsed into maps.
        context.getSharedPreferences("reader_fonts", 0).edit().putString("entries", "[{\"id\":\"f1\",\"name\":\"Song\"}]").commit();
        context.getSharedPreferences("device_id", 0).edit().putString("id", "device-1").commit();
        context.getSharedPreferences("shortdrama_progress", 0).edit().putLong("s1", 42L).commit();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("history.db"), null);
        db.execSQL("CREATE TABLE reading(book_id TEXT, payload TEXT, position INTEGER, event_time INTEGER)");
        // 60 rows with positions 0 to 59 and event times 1000 to 1059 make the paging below span
        // two pages.
        for (int i = 0; i < 60; i++) {
            db.execSQL("INSERT INTO reading VALUES(?, ?, ?, ?)", new Object[]{"b" + i, "{}", i, 1000 + i});
        }
        db.execSQL("CREATE TABLE drama_history(series_id TEXT, payload TEXT, event_time INTEGER)");
        db.execSQL("INSERT INTO drama_history VALUES('s1', '{\"ep\":3}', 5)");
        db.close();

        Map snapshot = (Map) call("snapshot", Map.of()).value;
        assertEquals(Boolean.TRUE, snapshot.get("present"));
        assertEquals(Map.of("username", "reader", "token", "tok"), snapshot.get("account"));
        assertEquals(Map.of("theme_mode", "dark", "reader_font_size", 18), snapshot.get("settings"));
        assertEquals(Map.of("b1", Map.of("chapter", 2)), snapshot.get("progress"));
        assertEquals("[{\"id\":\"f1\",\"name\":\"Song\"}]", ((Map) snapshot.get("fonts")).get("entries"));
        assertEquals("device-1", snapshot.get("deviceId"));

        Map page = (Map) call("historyPage", Map.of("table", "reading", "offset", 0)).value;
        // Pages hold 50 rows: offset 0 gives 50 with "more" set, and offset 50 gives the last 10
        // without it.
        assertEquals(50, ((List) page.get("rows")).size());
        assertEquals(Boolean.TRUE, page.get("more"));
        // Columns come back in camelCase, and integer columns come back as Long.
        assertEquals(Map.of("bookId", "b0", "payload", "{}", "position", 0L, "eventTime", 1000L), ((List) page.get("rows")).get(0));
        page = (Map) call("historyPage", Map.of("table", "reading", "offset", 50)).value;
        assertEquals(10, ((List) page.get("rows")).size());
        assertEquals(Boolean.FALSE, page.get("more"));
        // Only known history tables are allowed, so a table name such as sqlite_master is refused.
        assertEquals("legacy_history_bad_arguments", call("historyPage", Map.of("table", "sqlite_master", "offset", 0)).errorCode);

        assertEquals("reader", ((Map) call("supplementalSnapshot", null).value).get("username"));
        Map drama = (Map) call("dramaSnapshot", null).value;
        // Drama progress comes from shortdrama_progress as longs, and history carries the payload
        // strings.
        assertEquals(Map.of("s1", 42L), drama.get("progress"));
        assertEquals(List.of("{\"ep\":3}"), drama.get("history"));

        // Each check has its code: corrupt JSON, a wrong type, nesting deeper than 32, more than
        // 8 MiB, and a preferences file reached through a link.
        context.getSharedPreferences("reading_progress", 0).edit().putString("books", "{not json").commit();
        assertEquals("legacy_pref_corrupt", call("snapshot", Map.of()).errorCode);
        // Each bad value is put back before the next check, so each snapshot fails on exactly one
        // problem.
        context.getSharedPreferences("reading_progress", 0).edit().putString("books", "{}").commit();
        // An int under a key of reader_fonts is enough to fail the type check for that preferences
        // file.
        context.getSharedPreferences("reader_fonts", 0).edit().putInt("selected", 1).commit();
        assertEquals("legacy_pref_type_mismatch", call("snapshot", Map.of()).errorCode);
        context.getSharedPreferences("reader_fonts", 0).edit().remove("selected").commit();
        // 34 nested objects exceed the depth limit of 32, and this case shares the oversize code
        // but has its own message suffix.
        context.getSharedPreferences("reading_progress", 0).edit().putString("books", "{\"a\":".repeat(34) + "1" + "}".repeat(34)).commit();
        DartExecutor.Reply deep = call("snapshot", Map.of());
        assertEquals("legacy_pref_oversize", deep.errorCode);
        assertTrue(deep.errorMessage, deep.errorMessage.endsWith("嵌套过深"));
        // 8,388,609 characters is one more than 8 MiB (8,388,608).
        context.getSharedPreferences("reading_progress", 0).edit().putString("books", "x".repeat(8388609)).commit();
        assertEquals("legacy_pref_oversize", call("snapshot", Map.of()).errorCode);
        context.getSharedPreferences("reading_progress", 0).edit().putString("books", "{}").commit();
        File prefs = new File(context.getFilesDir().getParentFile(), "shared_prefs/reading_progress.xml");
        File moved = new File(context.getCacheDir(), "reading_progress.xml");
        Files.move(prefs.toPath(), moved.toPath());
        // The preferences file is replaced by a symbolic link to a moved copy, so the content is
        // valid but the file's check fails.
        Files.createSymbolicLink(prefs.toPath(), moved.toPath());
        DartExecutor.Reply linked = call("snapshot", Map.of());
        assertEquals("legacy_pref_corrupt", linked.errorCode);
        assertEquals("旧偏好文件安全检查失败", linked.errorMessage);
    }
}
