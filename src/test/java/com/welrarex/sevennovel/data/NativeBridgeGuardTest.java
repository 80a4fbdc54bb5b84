package com.welrarex.sevennovel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.cash.quickjs.QuickJs;
import app.cash.quickjs.QuickJsException;
import org.json.JSONArray;
import org.junit.Test;

public class NativeBridgeGuardTest {
    @Test
    public void scriptsUnderInspectionReachOnlyTheAllowListAndStubbedStorage() throws Exception {
        VeneraNativeBridge bridge = SourceScriptEngine.INSTANCE.createNativeBridge("guarded");
        try (QuickJs js = QuickJs.create()) {
            js.set("__native", VeneraNativeBridge.class, bridge);
            // Allowed: hashing runs on the real bridge (hex input is hashed as the bytes it encodes).
            assertEquals("900150983cd24fb0d6963f7d28e17f72", js.evaluate("__native.md5('616263')"));
            assertEquals("x", new JSONArray((String) js.evaluate("__native.select('<b>x</b>', 'tag.b')"))
                    .getJSONObject(0).getString("text"));
            // Storage and cookies answer fixed values without touching anything.
            assertEquals("", js.evaluate("__native.loadSetting('guarded', 'token')"));
            assertEquals(false, js.evaluate("__native.saveData('guarded', 'token', 'x')"));
            assertEquals("[]", js.evaluate("__native.getCookies('https://x.example/')"));
            assertEquals("null", js.evaluate("__native.cookie('{}')"));
            // Anything else, such as a network request, is refused.
            try {
                js.evaluate("__native.request('GET', 'https://x.example/', '', '{}', '')");
                fail("a request went through the guard");
            } catch (QuickJsException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("脚本检查期间禁止网络及外部操作"));
            }
        }
    }
}
