/*
 * Runs one method-channel call from the Flutter side and reports exactly one outcome to its result
 * callback. invoke sends the call to the dispatcher; calls whose method names are in a fixed list
 * must first take a permit from the dispatcher's shared source semaphore. Success, cancellation
 * and failure are each sent through RequestDispatcher.deliver, together with the finished flag the
 * caller shares with this job.
 */
package unnamed

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withPermit

class BridgeRequestJob(
    private val request: MethodCall,
    private val dispatcher: RequestDispatcher,
    private val callback: MethodChannel.Result,
    private val finished: AtomicBoolean
) {

    suspend operator fun invoke() {
        try {
            // Source-related calls share a semaphore so they don't run unbounded in parallel
            val result = if (listOf(
                    "jmRecommend", "sourceBrowse", "sources", "search", "detail", "chapters",
                    "pages", "content", "sourceAccount", "sourceLogin", "sourceLogout",
                    "sourceCookieLogin", "sourceSettings", "saveSourceSetting", "setSourceEnabled",
                    "managedSources", "stageSources", "commitSources", "removeSource", "updateSource",
                    "sourceRepository", "installSource"
                ).contains(request.method)
            ) {
                // The permit wait can suspend, so the check inside confirms the coroutine is still
                // active before any work starts.
                RequestDispatcher.sourcePermits.withPermit {
                    coroutineContext.ensureActive()
                    dispatcher.handle(request)
                }
            } else {
                dispatcher.handle(request)
            }
            // If the coroutine was cancelled while the work ran, this throws, and the caller is
            // told "cancelled" rather than getting a late result.
            coroutineContext.ensureActive()
            RequestDispatcher.deliver(finished, dispatcher) { callback.success(result) }
        } catch (e: CancellationException) {
            RequestDispatcher.deliver(finished, dispatcher) { callback.cancelled() }
        } catch (e: Throwable) {
            val rawMessage = e.message
            // Both a null message and the literal text "null" fall back to the class name. For
            // example, an IOException with no message becomes "IOException".
            val message = if (rawMessage != null && !rawMessage.equals("null", ignoreCase = true)) {
                rawMessage
            } else {
                e.javaClass.simpleName
            }
            val errorMessage = friendlyErrorMessage(message)
            RequestDispatcher.deliver(finished, dispatcher) { callback.failure(errorMessage) }
        }
    }

}
