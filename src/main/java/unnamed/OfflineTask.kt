/*
 * Answers drama channel calls with a kind fixed when the object is built: the call-first
 * constructor takes any kind, the completion-first one fixes kind 2 and the bridge-only one fixes
 * kind 3 with no call. Steps that are compiled suspend lambdas, such as SuspendTask and
 * CacheActionLambda, go through runOnIo, which hands them with the caller's continuation to
 * CoroutineLauncher.runWith on the IO dispatcher; plain blocks use withContext. Each answer is
 * built with DramaPlayerBridge's converters.
 */
@file:Suppress("UNCHECKED_CAST")

package unnamed

import io.flutter.plugin.common.MethodCall
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs a compiled suspend lambda (a SuspendLambda taking a scope) on the IO dispatcher. */
internal suspend fun runOnIo(block: Function2<*, *, *>): Any? =
    suspendCoroutineUninterceptedOrReturn { CoroutineLauncher.runWith(Dispatchers.IO, block, it as Continuation<Any?>) }

/**
 * Drama channel calls that answer from the API or the offline store: kind 0 "page" (feed, or a
 * search when "query" is given), kind 1 "detail" (a drama and its episodes), kind 2
 * "offlineTrash" (moves an offline copy to the trash), kind 3 "allowance" (the daily quota).
 */
class OfflineTask private constructor(
    private val call: MethodCall?,
    private val bridge: DramaPlayerBridge,
    private val kind: Int,
) : suspend () -> Any? {
    /**
     * Takes any kind; kinds 0, 1 and 2 need a non-null call, since invoke dereferences it with !!.
     */
    constructor(call: MethodCall, bridge: DramaPlayerBridge, @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?, kind: Int) :
        this(call, bridge, kind)

    /**
     * Fixes kind 2, which reads sid and vid from call.
     */
    constructor(@Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?, bridge: DramaPlayerBridge, call: MethodCall) :
        this(call, bridge, 2)

    /**
     * Fixes kind 3 with a null call; the quota branch never reads call.
     */
    constructor(bridge: DramaPlayerBridge, @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?) :
        this(null, bridge, 3)

    override suspend fun invoke(): Any? = when (kind) {
        0 -> {
            val call = call!!
            // runOnIo suspends until the SuspendTask finishes on IO, and its result is cast to
            // ActivationLog2, the page with items, hasMore and cursor. Absent arguments become
            // empty strings and page 1, so a feed call with only page=3 passes "", "", "", 3.
            val page = runOnIo(
                SuspendTask(
                    call.argument<String>("query") ?: "",
                    call.argument<String>("cursor") ?: "",
                    call.argument<String>("source") ?: "",
                    call.argument<Number>("page")?.toInt() ?: 1,
                    null,
                ),
            ) as ActivationLog2
            mapOf(
                "items" to page.items.map { DramaPlayerBridge.dramaToMap(it) },
                "hasMore" to page.hasMore,
                "cursor" to page.cursor,
            )
        }
        1 -> withContext(Dispatchers.IO) {
            // A missing sid becomes "" and still goes through requireValidId before any request is
            // made.
            val sid = call!!.argument<String>("sid") ?: ""
            ShortDramaApi.requireValidId(sid)
            val json = ShortDramaApi.requestApi("detail/$sid", emptyMap<String, String>())
            // getJSONArray, getString and getInt throw JSONException when episodes, an id or a
            // number is missing, which fails the whole call; title and duration fall back through
            // opt*, and available defaults to true.
            val episodes = json.getJSONArray("episodes")
            mapOf(
                "drama" to DramaPlayerBridge.dramaToMap(ShortDramaApi.parseShow(json.getJSONObject("drama"))),
                "episodes" to (0 until episodes.length()).map { index ->
                    val episode = episodes.getJSONObject(index)
                    DramaPlayerBridge.episodeToMap(
                        EpisodeInfo(
                            episode.getString("id"),
                            episode.getInt("number"),
                            episode.optString("title"),
                            episode.optInt("duration"),
                            episode.optBoolean("available", true),
                        ),
                    )
                },
            )
        }
        2 -> {
            val call = call!!
            val item = withContext(Dispatchers.IO) {
                // Missing sid or vid become empty strings; requireNotNull throws
                // IllegalArgumentException when readEpisode finds nothing in that directory, so no
                // later step runs.
                val dir = DramaStore.episodeDir(bridge.context, call.argument<String>("sid") ?: "", call.argument<String>("vid") ?: "")
                requireNotNull(DramaStore.readEpisode(bridge.context, dir))
            }
            // CacheActionLambda kind 1 runs on IO with the found item and finishes before Dart is
            // notified.
            runOnIo(CacheActionLambda(bridge.context, item, null, 1))
            // The change counter tells Dart the offline list changed, from the main thread.
            withContext(Dispatchers.Main, ApiRequestContinuation(2, null, 2) as suspend CoroutineScope.() -> Any?)
            null
        }
        else -> DramaPlayerBridge.quotaToMap(bridge, runOnIo(ApiRequestContinuation(2, null, 0)) as ActivationLog)
    }
}
