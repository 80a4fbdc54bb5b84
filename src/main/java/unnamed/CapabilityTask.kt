package unnamed

import kotlin.coroutines.Continuation
import org.json.JSONArray
import org.json.JSONObject

/** The drama channel's "capabilities" call: the server's capabilities, as maps and lists for Dart. */
class CapabilityTask(
    private val kind: Int,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = toDart(runOnIo(ApiRequestContinuation(2, null, kind)))

    private fun toDart(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toDart(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toDart(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
