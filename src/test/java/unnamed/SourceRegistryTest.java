/*
 * Robolectric tests of SourceRegistry's user source directory and the index file in it. The tests
 * save an index and read it back through the verifying reader. They then damage the index file and
 * check that the whole read is refused. They also check which script names resolve inside the
 * directory, and that scripts dropped from the list are moved to a ".Trash" folder rather than
 * deleted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SourceRegistryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an entry whose name is "s" plus the id, with a fixed HTTPS URL, empty JSON, true flag
     * and "repo"; only id, type, file and version vary.
     */
    private static SourceEntry entry(long id, int type, String file, int version) {
        return new SourceEntry(id, "s" + id, type, file, "https://s.example/", new JSONObject(), version, true, "repo");
    }

    /**
     * Passes only if resolveScriptFile throws IllegalArgumentException; any other exception
     * propagates and fails the test.
     */
    private static void assertRefused(Context context, String name) throws Exception {
        try {
            SourceRegistry.resolveScriptFile(context, name);
            fail("accepted " + name);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void theUserIndexIsWrittenWholeAndReadOnlyWhenEveryEntryParses() throws Exception {
        SourceRegistry.saveIndex(context, new ArrayList<>(Arrays.asList(entry(7, 2, "u2_7.js", 3), entry(8, 4, "u4_8.js", 1))));
        List<SourceEntry> read = SourceRegistry.readVerifiedIndex(context);
        assertEquals(2, read.size());
        // The key prefix follows the type: type 2 gives "myacgm:", type 4 gives "myacg:", and the
        // id follows the colon.
        assertEquals("myacgm:7", read.get(0).getKey());
        assertEquals("myacg:8", read.get(1).getKey());
        assertEquals(3, read.get(0).version);
        // saveIndex writes through "index.json.tmp", and no temp file may be left after a
        // successful save.
        assertFalse(new File(SourceRegistry.getUserDir(context), "index.json.tmp").exists());

        // An entry of another type, or one that does not parse, stops any rewrite of the index.
        File index = new File(SourceRegistry.getUserDir(context), "index.json");
        // Appends an entry of type 3 to the saved array, so the file holds two valid entries and
        // one of another type.
        JSONArray broken = new JSONArray(kotlin.io.FilesKt.readText(index, kotlin.text.Charsets.UTF_8)).put(new JSONObject().put("id", 9).put("name", "x").put("type", 3).put("file", "x.js"));
        SourceRegistry.writeFileSync(index, broken.toString());
        try {
            SourceRegistry.readVerifiedIndex(context);
            fail("a damaged index was read");
        } catch (IllegalArgumentException expected) {
        }
        // parseSources with its flag set still returns the two valid entries and skips the type 3
        // one, while readVerifiedIndex refuses the whole file.
        assertEquals(2, SourceRegistry.parseSources(broken.toString(), true).size());
    }

    @Test
    public void scriptNamesStayPlainJsFilesInTheUserDirectory() throws Exception {
        // A plain ".js" name resolves inside the canonical user directory; path steps, a leading
        // dot and other extensions are refused.
        assertEquals(new File(SourceRegistry.getUserDir(context).getCanonicalFile(), "u2_7.js"), SourceRegistry.resolveScriptFile(context, "u2_7.js"));
        assertRefused(context, "../u2_7.js");
        assertRefused(context, ".hidden.js");
        assertRefused(context, "u2_7.txt");
    }

    @Test
    public void scriptsNoLongerListedAreMovedToTrash() throws Exception {
        File dir = SourceRegistry.getUserDir(context);
        dir.mkdirs();
        SourceRegistry.writeFileSync(new File(dir, "old.js"), "a");
        SourceRegistry.writeFileSync(new File(dir, "kept.js"), "b");
        // The first list is the previous index and the second is the new one; a file named only in
        // the first goes to ".Trash", and a file named in both stays.
        SourceRegistry.archiveStaleScripts(context, Arrays.asList(entry(1, 2, "old.js", 1), entry(2, 2, "kept.js", 1)),
                new ArrayList<>(Arrays.asList(entry(2, 2, "kept.js", 1))));
        assertTrue(new File(dir, ".Trash/old.js").isFile());
        assertFalse(new File(dir, "old.js").exists());
        assertTrue(new File(dir, "kept.js").isFile());
    }
}
