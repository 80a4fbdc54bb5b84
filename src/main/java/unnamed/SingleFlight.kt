package unnamed

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

/**
 * Results cached by key, at most [capacity] of them (least recently used go first). Callers asking
 * for a key that is being loaded wait for that load instead of starting another; only a result the
 * validator accepts is kept.
 */
class SingleFlight(private val capacity: Int) {
    val entries = object : LinkedHashMap<String, Any>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Any>?): Boolean = size > capacity
    }
    private val loading = HashMap<String, CompletableFuture<Any>>()

    fun <T : Any> getOrLoad(key: String, validator: (T) -> Boolean, loader: () -> T): Any {
        val pending = CompletableFuture<Any>()
        val running = synchronized(entries) {
            entries[key]?.let { return it }
            loading.putIfAbsent(key, pending)
        }
        if (running != null) {
            try {
                return running.get()
            } catch (e: ExecutionException) {
                throw e.cause ?: e
            }
        }
        try {
            val value = loader()
            synchronized(entries) {
                if (validator(value)) entries[key] = value
                loading.remove(key)
            }
            pending.complete(value)
            return value
        } catch (e: Throwable) {
            synchronized(entries) { loading.remove(key) }
            pending.completeExceptionally(e)
            throw e
        }
    }
}
