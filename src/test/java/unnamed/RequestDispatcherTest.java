/*
 * Drives RequestDispatcher through BridgeRequestJob as a Flutter method call would, recording what
 * it answers in Answer. The first test installs a one-source index whose script's search throws.
 * It then checks the replies to an unknown method, a script error and a source being switched off.
 * The second test takes every source permit so that a call waits, cancels that call, and checks
 * its reply.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.RuntimeEnvironment;

@RunWith(GraalSharingRunner.class)
public class RequestDispatcherTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records what a call answered, as the Dart side would see it. */
    static final class Answer implements MethodChannel.Result {
        /**
         * Replies are kept in arrival order. An error is stored as "code: message", so tests
         * compare code and message together, and each call should add exactly one entry.
         */
        final List<Object> replies = new ArrayList<>();

        @Override
        public void success(Object result) {
            replies.add(result);
        }

        @Override
        public void error(String code, String message, Object details) {
            replies.add(code + ": " + message);
        }

        @Override
        public void notImplemented() {
            replies.add("notImplemented");
        }
    }

    private Answer call(String method, Map<String, Object> args) throws Exception {
        Answer answer = new Answer();
        BridgeRequestJob job = new BridgeRequestJob(new MethodCall(method, args), new RequestDispatcher(context), answer, new AtomicBoolean());
        // runBlocking runs the job's suspend body on the test thread, so the answer is complete
        // when call returns. The Continuation cast bridges Java's lambda to the suspend signature.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> job.invoke((Continuation) continuation));
        return answer;
    }

    /**
     * Arguments alternate key then value. An odd count throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void methodsReachTheirEnginesAndFailuresCarryTheCodesMessage() throws Exception {
        SourceRegistry.getUserDir(context).mkdirs();
        // The script's search throws an error whose text includes the query, so the reply shows
        // how the error was wrapped.
        SourceRegistry.writeFileSync(SourceRegistry.resolveScriptFile(context, "u4_3.js"),
                "function manifest() { return '{}'; }\nfunction search(key) { throw new Error('no results for ' + key); }\n");
        SourceRegistry.saveIndex(context, new ArrayList<>(Arrays.asList(
                new SourceEntry(3, "Demo", 4, "u4_3.js", "https://demo.example/", new JSONObject(), 1, true, "demo"))));
        // Clearing the static cache makes the dispatcher read the index just saved instead of an
        // earlier one.
        SourceRegistry.cachedIndex = null;

        // An unknown method is answered as an error with code "source", not through
        // notImplemented.
        assertEquals(Arrays.asList("source: 未知的源方法：frobnicate"), call("frobnicate", args()).replies);
        // Key "myacg:3" selects the entry with id 3. The reply puts the source's name before the
        // script's error text.
        assertEquals(Arrays.asList("source: Demo：no results for cats"), call("search", args("source", "myacg:3", "query", "cats")).replies);

        // Switching a MyACG source off answers the managed list with it switched off.
        List<Object> replies = call("setSourceEnabled", args("id", "myacg:3", "enabled", false)).replies;
        // The reply is a JSON array in string form, and its first element describes the only
        // source.
        JSONObject listed = new JSONArray((String) replies.get(0)).getJSONObject(0);
        assertEquals("myacg:3", listed.getString("key"));
        assertEquals(false, listed.getBoolean("enabled"));
        // A later managedSources call answers the same text, so the change is kept and not just
        // echoed.
        assertEquals(replies, call("managedSources", args()).replies);
    }

    @Test
    public void aCancelledCallAnswersCancelled() throws Exception {
        // With every source permit taken, the call waits; cancelling it then answers cancelled.
        for (int i = 0; i < 3; i++) {
            // Every permit must be taken for the call to wait. tryAcquire is asserted so the test
            // stops if one is missing.
            assertTrue(RequestDispatcher.sourcePermits.tryAcquire());
        }
        try {
            Answer answer = new Answer();
            BridgeRequestJob bridgeJob = new BridgeRequestJob(new MethodCall("sources", args()), new RequestDispatcher(context), answer, new AtomicBoolean());
            Job job = BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault()), EmptyCoroutineContext.INSTANCE,
                    CoroutineStart.DEFAULT, (scope, continuation) -> bridgeJob.invoke((Continuation) continuation));
            // This fixed pause lets the launched coroutine start and block on a permit before it
            // is cancelled.
            Thread.sleep(200);
            job.cancel(null);
            // Joining waits until the cancelled job has written its answer.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> job.join((Continuation) continuation));
            assertEquals(Arrays.asList("cancelled: 已取消"), answer.replies);
        } finally {
            // sourcePermits is static, so the permits are released even on failure, or later tests
            // would block.
            for (int i = 0; i < 3; i++) {
                RequestDispatcher.sourcePermits.release();
            }
        }
    }
}
