/*
 * Checks SourceScriptEngine in two ways: transpileSource rewrites script text for the engine, and
 * browse rejects a disabled source or bad arguments with an IllegalArgumentException before
 * anything runs.
 */
package com.welrarex.sevennovel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.SourceConfig;

@RunWith(RobolectricTestRunner.class)
public class SourceScriptEngineTest {
    @Test
    public void transpilingDropsAsyncAndAwaitAndTurnsStaticFieldsIntoGetters() {
        String source = "class A extends ComicSource {\n  static name = 'x'\n  async load(p) { const r = await Promise.all([f(p), g()]); return r; }\n}";
        // The static field keeps the text after '=', leading space included, hence the two spaces
        // after return; 'await Promise.all' reduces to a bare parenthesised array.
        assertEquals("class A extends ComicSource {\n  static get name() { return  'x' }\n  load(p) { const r = ([f(p), g()]); return r; }\n}",
                SourceScriptEngine.INSTANCE.transpileSource(source));
    }

    /**
     * fail sits inside the try but throws an AssertionError, which the catch does not take, so a
     * browse that returns normally fails the test.
     */
    private static void assertRefused(String message, SourceConfig source, String action, int index, int page) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            SourceScriptEngine.INSTANCE.browse(context, source, action, index, page, null, new JSONObject());
            fail("browse ran");
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void browseChecksTheSourceAndItsArgumentsBeforeAnyScriptRuns() {
        SourceConfig enabled = new SourceConfig("src", "Src", "src.js", "1.0", true, "", "", "", "");
        SourceConfig disabled = new SourceConfig("src", "Src", "src.js", "1.0", false, "", "", "", "");
        assertRefused("书源已停用，请先启用", disabled, "explore", 0, 1);
        // Index 100 and page 0 are each refused with the same message; the disabled case uses
        // valid arguments, so only the enabled flag differs there.
        assertRefused("源浏览参数无效", enabled, "explore", 100, 1);
        assertRefused("源浏览参数无效", enabled, "explore", 0, 0);
        assertRefused("未知源浏览操作", enabled, "download", 0, 1);
    }
}
