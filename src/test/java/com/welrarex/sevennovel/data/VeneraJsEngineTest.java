/*
 * Exercises VeneraJsEngine.NativeBridgeImpl directly, with no script engine. It covers legacy
 * selector syntax, the cap on parsed documents, and the HTTPS rule for a bridge built with true.
 */
package com.welrarex.sevennovel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.junit.Test;

public class VeneraJsEngineTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own bridge and starts its
     * document count from zero.
     */
    private final VeneraJsEngine.NativeBridgeImpl bridge = new VeneraJsEngine.NativeBridgeImpl("src", true);

    @Test
    public void legacySelectQueriesTakePrefixesAndATrailingIndex() throws Exception {
        String html = "<ul id='list'><li class='item'>a</li><li class='item'>b</li><li class='item'>c</li></ul>";
        // item1 picks index 1 of three matches, giving b; li-1 counts from the end, giving c;
        // item9 is out of range, and all three matches are returned.
        assertEquals("b", new JSONArray(bridge.select(html, "class.item1")).getJSONObject(0).getString("text"));
        assertEquals("c", new JSONArray(bridge.select(html, "id.list@tag.li-1")).getJSONObject(0).getString("text"));
        assertEquals(3, new JSONArray(bridge.select(html, "class.item9")).length());
    }

    @Test
    public void parsedDocumentsAreCappedUntilDisposed() {
        for (int i = 0; i < 64; i++) {
            bridge.html("{\"function\":\"parse\",\"data\":\"<p>x</p>\"}");
        }
        try {
            bridge.html("{\"function\":\"parse\",\"data\":\"<p>x</p>\"}");
            fail("a 65th document was kept");
        } catch (IllegalArgumentException expected) {
        }
        bridge.html("{\"function\":\"dispose\",\"key\":0}");
        // Disposing key 0 frees room, yet the new key is 64, not 0, so keys keep counting instead
        // of reusing freed slots.
        assertEquals("64", bridge.html("{\"function\":\"parse\",\"data\":\"<p>x</p>\"}"));
    }

    @Test
    public void accountModeRefusesPlainHttp() throws Exception {
        try {
            bridge.request("GET", "http://x.example/login", "", "{}", "");
            fail("plain http was requested in account mode");
        } catch (IllegalArgumentException expected) {
            assertEquals("源账号仅允许 HTTPS", expected.getMessage());
        }
    }
}
