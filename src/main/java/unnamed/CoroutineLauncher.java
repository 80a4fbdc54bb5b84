/*
 * Static bridges from Java to Kotlin map builders and kotlinx.coroutines: building maps from Pair
 * arguments, reading an entry that must be present, launching a job in a scope, cancelling a scope
 * and switching context inside a suspend body. Each method forwards straight to one library call
 * and keeps no state of its own.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/** Kotlin and kotlinx.coroutines outlines: maps from pairs, launching and cancelling. */
public final class CoroutineLauncher {
    private CoroutineLauncher() {
    }

    @SafeVarargs
    public static <K, V> Map<K, V> mapOf(Pair<? extends K, ? extends V>... pairs) {
        // Duplicate keys keep the value of the last pair, as Kotlin's mapOf does.
        return MapsKt.mapOf(pairs);
    }

    @SafeVarargs
    public static <K, V> Map<K, V> toMap(Pair<? extends K, ? extends V>... pairs) {
        // Makes the same call as mapOf, so the two give equal results.
        return MapsKt.mapOf(pairs);
    }

    @SafeVarargs
    public static <K, V> LinkedHashMap<K, V> toLinkedMap(Pair<? extends K, ? extends V>... pairs) {
        // Returns a LinkedHashMap, so iteration follows the order of the pairs.
        return MapsKt.linkedMapOf(pairs);
    }

    public static <K, V> V getValue(Map<K, ? extends V> map, K key) {
        // Throws NoSuchElementException when the key is absent, rather than returning null.
        return MapsKt.getValue(map, key);
    }

    /** launch(scope, context, start = DEFAULT, block); a null context is the empty one. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Job launch(CoroutineScope scope, CoroutineContext context, Function2 block, int defaultsMask) {
        return BuildersKt.launch(scope, context != null ? context : EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, block);
    }

    public static void cancelScope(CoroutineScope scope) {
        // Cancels the scope's Job with no cause; Kotlin throws IllegalStateException when the
        // scope's context holds no Job.
        CoroutineScopeKt.cancel(scope, null);
    }

    /** withContext(context, block) called with its continuation, as a suspend lambda's body does. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object runWith(CoroutineContext context, Function2 block, kotlin.coroutines.Continuation continuation) {
        // May return the suspension marker instead of a result, which the caller must pass back
        // up.
        return BuildersKt.withContext(context, block, continuation);
    }
}
