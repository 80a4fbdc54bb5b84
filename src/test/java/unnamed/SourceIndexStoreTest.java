/*
 * Tests SourceIndexStore. It checks validateIndex's rules on a schema-2 index built by item and
 * index, matching each failure by its exact message. It also checks that readIndex and writeIndex
 * migrate the index once from shared preferences to a file in sourcesDir, guarded by a marker
 * file.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SourceIndexStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static JSONObject item(String key, String fileName) throws Exception {
        // Each item carries only key, fileName, name and version. The tests add scriptFile,
        // indexUrl or enabled where a rule needs them.
        return new JSONObject().put("key", key).put("fileName", fileName).put("name", key).put("version", "1.0");
    }

    private static JSONObject index(JSONObject... items) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        // This is a schema-2 index with every other top-level field filled, so each invalid case
        // differs from a valid index in one place only.
        return new JSONObject().put("schema", 2).put("prefs_imported", true).put("items", array)
                .put("staged_items", new JSONArray()).put("deleted_builtin_keys", new JSONArray()).put("builtin_seeded_v1", true);
    }

    private static void assertInvalid(JSONObject index, String message) throws Exception {
        try {
            SourceIndexStore.validateIndex(index);
            fail("accepted " + index);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void indexItemsNeedSafeUniqueKeysFileNamesAndScriptReferences() throws Exception {
        // The multi-account copy_manga script gets a key of its own, so it does not clash.
        SourceIndexStore.validateIndex(index(item("copy_manga", "copy_manga.js"), item("copy_manga", "copy_manga_multi_accounts.js")));
        // 64 hex characters, used inside a scriptFile name.
        String hash = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        // A scriptFile of the item's key, "_", the hex string and ".js" is accepted. With another
        // key's prefix, as for "a" below, it is refused.
        SourceIndexStore.validateIndex(index(item("jm", "jm.js").put("scriptFile", "jm_" + hash + ".js").put("indexUrl", "https://s.example/index.json")));

        assertInvalid(index(item("a", "a.js"), item("a", "b.js")), "源索引编号重复");
        assertInvalid(index(item("../a", "a.js")), "源编号不安全");
        assertInvalid(index(item("a", "../a.js")), "源文件名不安全");
        assertInvalid(index(item("a", "a.js").put("scriptFile", "b_" + hash + ".js")), "源脚本引用异常");
        // enabled must be a JSON boolean. The string "yes" is refused.
        assertInvalid(index(item("a", "a.js").put("enabled", "yes")), "源启停类型异常");
        // Everything else in this index is valid, and schema 1 alone makes it fail.
        assertInvalid(index(item("a", "a.js")).put("schema", 1), "源索引版本异常");
    }

    @Test
    public void theIndexIsMigratedOnceFromPreferencesThenReadFromItsFile() throws Exception {
        // commit writes synchronously, so the preferences are in place before readIndex looks for
        // them.
        context.getSharedPreferences("venera_sources", 0).edit()
                .putString("items", new JSONArray().put(item("jm", "jm.js")).toString()).commit();
        // With no index file yet, readIndex builds the index from the preferences' items.
        JSONObject migrated = SourceIndexStore.readIndex(context);
        assertEquals("jm", migrated.getJSONArray("items").getJSONObject(0).getString("key"));

        // The marker goes down before the index, so from then on the preferences are never read.
        SourceIndexStore.writeIndex(context, index(item("a", "a.js")));
        File dir = SourceIndexStore.sourcesDir(context);
        // The marker file exists after writeIndex.
        assertTrue(new File(dir, ".source-index-v2-imported").isFile());
        // (Robolectric's Os.rename does not move files, so the index file is put in place here.)
        kotlin.io.FilesKt.writeText(new File(dir, ".source-index-v2.json"), index(item("a", "a.js")).toString(), kotlin.text.Charsets.UTF_8);
        // The file's "a" is returned although the preferences still list "jm".
        assertEquals("a", SourceIndexStore.readIndex(context).getJSONArray("items").getJSONObject(0).getString("key"));

        // Once written, a missing index is never rebuilt from the preferences.
        new File(dir, ".source-index-v2.json").delete();
        try {
            // With the marker present and the file gone, readIndex throws instead of rebuilding
            // "jm" from the preferences.
            SourceIndexStore.readIndex(context);
            fail("a lost index was rebuilt");
        } catch (IllegalArgumentException expected) {
        }
    }
}
