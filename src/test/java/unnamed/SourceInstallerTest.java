/*
 * Robolectric tests of SourceInstaller on the application context, with the ShadowOsRename shadow
 * in place. Each test first seeds or reads the source index through SourceIndexStore, then calls
 * the installer. The tests check that removal goes through the index but keeps the built-in jm
 * source, and that URLs, source types, unstaged selections and repository names outside the rules
 * are refused with their exact messages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.Arrays;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOsRename.class)
public class SourceInstallerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Keeps every other key of the stored index and replaces only "items" with the given configs,
     * so a test starts from a known source list.
     */
    private void index(SourceConfig... items) throws Exception {
        JSONObject index = SourceIndexStore.readIndex(context);
        index.put("items", SourceManager.toJsonArray(Arrays.asList(items)));
        SourceIndexStore.writeIndex(context, index);
    }

    /**
     * The exception message must match exactly, so rewording a message in the installer fails
     * these tests.
     */
    private static void assertRefused(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
    }

    @Test
    public void sourcesAreRemovedThroughTheIndexButTheBuiltInJmStays() throws Exception {
        index(new SourceConfig("jm", "JM", "jm.js", "1.0", true, "", "", "", ""),
                new SourceConfig("demo", "Demo", "demo.js", "1.0", true, "", "", "", ""));
        SourceInstaller installer = new SourceInstaller(context);
        // Sources are addressed by "venera:" plus the config id, so "jm" here is the built-in
        // entry seeded above.
        assertRefused("JM 是内置必需源，不能移除", () -> installer.removeSource("venera:jm"));

        // removeSource answers with the remaining list as JSON; after removing demo only jm is
        // left, flagged required.
        JSONArray listed = new JSONArray(installer.removeSource("venera:demo"));
        assertEquals(1, listed.length());
        assertEquals("venera:jm", listed.getJSONObject(0).getString("key"));
        assertTrue(listed.getJSONObject(0).getBoolean("required"));
        // The removed built-in is recorded by its bare id, without the "venera:" prefix, so it is
        // not brought back.
        assertEquals("[\"demo\"]", SourceIndexStore.readIndex(context).getJSONArray("deleted_builtin_keys").toString());
    }

    @Test
    public void downloadsAndInstallsAreRefusedOutsideTheirRules() throws Exception {
        SourceInstaller installer = new SourceInstaller(context);
        // Index and script downloads take HTTPS URLs without account data only.
        assertRefused("源更新只接受不含账号信息的 HTTPS URL", () -> installer.importSourceIndex("http://127.0.0.1:9/index.json"));
        assertRefused("源更新只接受不含账号信息的 HTTPS URL", () -> installer.downloadText("https://user:pw@127.0.0.1:9/index.json"));
        // Only staged Venera sources can be installed, and a repository name must be path-safe.
        assertRefused("源类型错误", () -> installer.installSources(Collections.singletonList("myacg:1")));
        assertRefused("选择与预览不一致，请重新导入", () -> installer.installSources(Collections.singletonList("venera:nothing_staged")));
        assertRefused("订阅源名称不安全", () -> installer.installRepository("../x"));
        // A refused install adds nothing to the listed sources.
        assertFalse(new JSONArray(installer.listSourcesJson()).toString().contains("nothing_staged"));
    }
}
