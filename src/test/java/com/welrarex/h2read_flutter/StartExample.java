package com.welrarex.h2read_flutter;

import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

/**
 * The README's start command: starts MainActivity as the tests do, with the app's origins on an
 * empty stub server, sends the calls listed in examples/calls.json (or the file named by
 * -Dcalls=...), and prints every reply and every message the app sends back. Not part of the test
 * run; run it with -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        File file = new File(System.getProperty("calls", "examples/calls.json"));
        if (!file.isAbsolute() && !file.exists()) {
            file = new File(new File(System.getProperty("user.dir")).getParentFile(), file.getPath());
        }
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Every origin of the app points at an empty stub server on this machine.
        StubServer server = new StubServer();
        System.setProperty("h2read.server", server.url());
        System.out.println("stub server " + server.url());
        DartSide dart = DartSide.start();
        int printed = 0;
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            Object arguments = plain(call.opt("arguments"));
            DartExecutor.Reply reply = dart.call(call.getString("channel"), call.getString("method"), arguments);
            System.out.println("> " + call.getString("channel") + " " + call.getString("method") + " " + arguments);
            System.out.println("< " + reply);
            List<DartExecutor.HostMessage> messages = dart.hostMessages();
            for (; printed < messages.size(); printed++) {
                System.out.println("<< " + messages.get(printed));
            }
        }
        server.close();
    }

    /** JSON as the standard codec hands it over: maps, lists and plain values. */
    private static Object plain(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).opt(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
