@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

/** kotlin-stdlib's result and range helpers as compiled suspend lambdas call them. */
object RuntimeSupport {
    /** Rethrows the failure a resumed coroutine received; a plain value passes. */
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is Result.Failure) throw result.exception
    }

    @JvmStatic
    fun indexRange(from: Int, to: Int): IntRange = from until to
}
