/*
 * Runs one of six suspend blocks in a single coroutine class, and caseIndex chooses which. The six
 * are: feeding a channel-backed flow into a collector, loading a feed or search page, a 15-second
 * first-frame check on a player, an IO-dispatched cache action, a VIP status request answered over
 * a Flutter MethodChannel, and a producer that forwards observer callbacks into a channel. create
 * copies the captured arguments into a fresh instance, and invoke then runs that copy's
 * invokeSuspend with a Unit result. label records where a suspended block resumes: 0 on first
 * entry and 1 after its one suspension point, except in case 1, which never suspends and keeps its
 * page number there.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import android.app.Activity
import androidx.media3.common.Player
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ConflatedBufferedChannel
import kotlinx.coroutines.channels.ProducerCoroutine
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChannelFlow
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.CancellationException

/**
 * Arity 2 is passed to SuspendLambda, so an instance can be called as a two-argument suspend
 * function; all working state lives in public fields that create copies.
 */
class SuspendTask : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Selects the block in both create and invokeSuspend; any value other than 0 to 4 is handled
     * as case 5.
     */
    @JvmField val caseIndex: Int
    /**
     * A var because, for cases 0 and 5, create fills it after construction with the value passed
     * to invoke.
     */
    @JvmField var arg1: Any? = null
    @JvmField val arg2: Any?
    @JvmField val arg3: Any?

    // Resume state of the coroutine; holds the requested page for case 1.
    @JvmField var label: Int = 0

    /**
     * Used for case 1 only: the page number is parked in label, which case 1 never reads as a
     * resume state.
     */
    constructor(query: String, cursor: String, source: String, page: Int, completion: Continuation<*>?) : super(2, completion as Continuation<Any?>?) {
        caseIndex = 1
        arg1 = query
        arg2 = cursor
        arg3 = source
        label = page
    }

    /**
     * create uses this form for cases 2, 3 and 4, so all three arguments are copied unchanged.
     */
    constructor(first: Any?, second: Any?, third: Any?, completion: Continuation<*>?, caseIndex: Int) : super(2, completion as Continuation<Any?>?) {
        this.caseIndex = caseIndex
        arg1 = first
        arg2 = second
        arg3 = third
    }

    /**
     * Leaves arg1 null; create assigns it right after construction from the invoke value.
     */
    constructor(second: Any?, third: Any?, completion: Continuation<*>?, caseIndex: Int) : super(2, completion as Continuation<Any?>?) {
        this.caseIndex = caseIndex
        arg2 = second
        arg3 = third
    }

    override fun invoke(value: Any?, completion: Any?): Any? {
        // Every call builds a new instance, so repeated invocations never share resume state or
        // labels.
        return (create(value, completion as Continuation<*>) as SuspendTask).invokeSuspend(Result.success<Any?>(Unit))
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return when (caseIndex) {
            0 -> {
                // For case 0 the invoke value becomes arg1 and is later read as the CoroutineScope
                // that hosts the producer.
                val instance = SuspendTask(arg2, arg3, completion, 0)
                instance.arg1 = value
                instance
            }

            // Passing label forward keeps the requested page number in the copy.
            1 -> SuspendTask(arg1 as String, arg2 as String, arg3 as String, label, completion)
            2 -> SuspendTask(arg1, arg2, arg3, completion, 2)
            3 -> SuspendTask(arg1, arg2, arg3, completion, 3)
            4 -> SuspendTask(arg1, arg2, arg3, completion, 4)
            else -> {
                // Case 5 receives its ProducerScope through the invoke value, in the same way as
                // case 0.
                val instance = SuspendTask(arg2, arg3, completion, 5)
                instance.arg1 = value
                instance
            }
        }
    }

    override fun invokeSuspend(resumed: Result<Any?>): Any? {
        // The resumed value as the compiled lambda reads it: the value itself or its failure.
        val result: Any? = resumed.value
        return when (caseIndex) {
            0 -> {
                val suspendPolicy = BufferOverflow.SUSPEND
                val suspended = COROUTINE_SUSPENDED
                // A label of 1 means the emit below already suspended once; any other nonzero
                // value is reported through Failures.illegalState and null is returned.
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState<Unit>("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    RuntimeSupport.throwOnFailure(result)
                } else {
                    RuntimeSupport.throwOnFailure(result)
                    val scope = arg1 as CoroutineScope
                    val player = arg2 as FlowCollector<Any?>
                    val source = arg3 as ChannelFlow<Any?>
                    val datasource = source.context as CoroutineContext
                    var playDurationMillis = source.capacity
                    // A capacity of -3 is folded into -2, so both reach the default-capacity
                    // branch below.
                    if (playDurationMillis == -3) {
                        playDurationMillis = -2
                    }
                    val overflowStrategy = source.onBufferOverflow as BufferOverflow
                    val startMode = CoroutineStart.ATOMIC
                    val block = CoroutineBlock(source, null, 1)
                    // Pick the channel implementation matching the requested capacity and overflow policy.
                    val channel: BufferedChannel<Any?>
                    // Example: capacity 0 with SUSPEND gives BufferedChannel(0). Capacity 0 with
                    // DROP_LATEST gives ConflatedBufferedChannel(1, DROP_LATEST). Capacity 5 with
                    // DROP_OLDEST gives ConflatedBufferedChannel(5, DROP_OLDEST).
                    if (playDurationMillis != -2) {
                        if (playDurationMillis != -1) {
                            channel = if (playDurationMillis != 0) {
                                if (playDurationMillis != Int.MAX_VALUE) {
                                    if (overflowStrategy == suspendPolicy) BufferedChannel(playDurationMillis) else ConflatedBufferedChannel(playDurationMillis, overflowStrategy)
                                } else {
                                    BufferedChannel(Int.MAX_VALUE)
                                }
                            } else {
                                if (overflowStrategy == suspendPolicy) BufferedChannel(0) else ConflatedBufferedChannel(1, overflowStrategy)
                            }
                        } else {
                            if (overflowStrategy != suspendPolicy) {
                                // A capacity of -1 paired with any policy other than SUSPEND is
                                // rejected before any coroutine starts.
                                Failures.argument<Unit>("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                                return null
                            }
                            channel = ConflatedBufferedChannel(1, BufferOverflow.DROP_OLDEST)
                        }
                    } else if (overflowStrategy == suspendPolicy) {
                        channel = BufferedChannel(Channel.CHANNEL_DEFAULT_CAPACITY)
                    } else {
                        channel = ConflatedBufferedChannel(1, overflowStrategy)
                    }
                    // The producer's context is the scope's context merged with the flow's own
                    // context.
                    val src = scope.newCoroutineContext(datasource)
                    val inflated = ProducerCoroutine(src, channel)
                    // ATOMIC start means the producer body begins running even if cancellation
                    // arrives before dispatch.
                    inflated.start(startMode, inflated, block as suspend ProducerScope<Any?>.() -> Unit)
                    // label is set before emitting, so a later resume lands in the label-1 branch
                    // instead of building a second channel.
                    label = 1
                    if (FlowSupport.emitAllFrom(player, inflated, true, this) == suspended) {
                        return suspended
                    }
                }
                Unit
            }

            1 -> {
                val lang = arg3 as String
                // The incoming result is checked before any request is made; a failure is rethrown
                // from here.
                RuntimeSupport.throwOnFailure(result)
                val query = arg1 as String
                // A blank query loads the feed, otherwise the search results page.
                val isFeed = query.isBlank()
                val params = if (isFeed) {
                    CoroutineLauncher.mapOf(Pair("cursor", arg2 as String), Pair("source", lang))
                } else {
                    CoroutineLauncher.mapOf(Pair("q", query), Pair("page", label.toString()), Pair("source", lang))
                }
                val endpoint = if (isFeed) "feed" else "search"
                val json = ShortDramaApi.requestApi(endpoint, params)
                val arr = json.getJSONArray("items")
                // At most 50 items are read; for example, a response with 80 items yields indices
                // 0 to 49.
                val limit = Math.min(arr.length(), 50)
                val range = RuntimeSupport.indexRange(0, limit)
                val items = ArrayList<DramaSeries>(CollectionSizes.sizeOrDefault(range))
                val iterator = range.iterator() as IntIterator
                while (iterator.hasNext()) {
                    val item = ShortDramaApi.parseShow(arr.getJSONObject(iterator.nextInt()))
                    // Every item must belong to the requested source. One mismatch aborts the
                    // whole page through Failures.argument and returns null instead of a partial
                    // list.
                    if (PlatformIds.platformOf(item.id) != lang) {
                        Failures.argument<Unit>("Failed requirement.")
                        return null
                    }
                    items.add(item)
                }
                // Deduplication by id keeps the first occurrence and preserves order: ids a, b, a
                // become a, b.
                val seen = HashSet<Any?>()
                val distinct = ArrayList<DramaSeries>()
                for (item in items) {
                    if (seen.add(item.id)) {
                        distinct.add(item)
                    }
                }
                // Paging details come from the same response, next to the filtered list.
                val hasMore = json.optBoolean("has_more")
                val nextCursor = json.optString("cursor")
                ActivationLog2(distinct, hasMore, nextCursor)
            }

            2 -> {
                val suspended = COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState<Unit>("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    RuntimeSupport.throwOnFailure(result)
                } else {
                    RuntimeSupport.throwOnFailure(result)
                    // label is set before the delay, so the resume after 15000 ms continues below
                    // instead of waiting again.
                    label = 1
                    if (Delays.delay(15000L, this as Continuation<Any?>) == suspended) {
                        return suspended
                    }
                }
                val q = arg1 as ActivationRequest
                // The check runs only after the wait, so a first frame or a close at any point
                // within those 15 seconds suppresses both the pause and the error event.
                if (!q.firstFrameRendered && !q.closed) {
                    (arg2 as Player).pause()
                    DramaPlayerBridge.sendEvent(arg3 as DramaPlayerBridge, q, "error", CoroutineLauncher.mapOf(Pair("code", "noframe"), Pair("message", "未收到视频画面，请重试或选择其他集")))
                }
                Unit
            }

            3 -> {
                if (label != 0) {
                    if (label == 1) {
                        RuntimeSupport.throwOnFailure(result)
                        // On resume, the value delivered by runWith is returned as this block's
                        // result.
                        result
                    } else {
                        Failures.illegalState<Unit>("call to 'resume' before 'invoke' with coroutine")
                        null
                    }
                } else {
                    RuntimeSupport.throwOnFailure(result)
                    val itemId = (arg2 as DramaSeries).id
                    val episodeId = (arg3 as EpisodeInfo).id
                    label = 1
                    // Whatever runWith returns, either the block's result or the suspension
                    // marker, is passed straight up to the caller.
                    CoroutineLauncher.runWith(Dispatchers.IO, CacheActionLambda(itemId, episodeId, null, 0), this as Continuation<Any?>)
                }
            }

            4 -> {
                val promise = arg1 as MethodChannel.Result
                val busyFlag = arg2 as PaymentRequest
                val suspended = COROUTINE_SUSPENDED
                // label is read once here, so the branches below see the state as it was on entry,
                // even though the first entry changes label to 1.
                val state = label
                if (state != 0 && state != 1) {
                    Failures.illegalState<Unit>("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                if (state == 0) {
                    // On first entry a failed incoming result is rethrown before the try, so it
                    // never reaches the error replies to Flutter.
                    RuntimeSupport.throwOnFailure(result)
                }
                try {
                    try {
                        var value = result
                        if (state == 1) {
                            RuntimeSupport.throwOnFailure(result)
                        } else {
                            val block = CoroutineBlock(arg3, busyFlag, null, 3)
                            label = 1
                            // The block runs on Dispatchers.IO. If it suspends, busy stays true
                            // until a resume finishes this method.
                            value = CoroutineLauncher.runWith(Dispatchers.IO, block as Function2<Any?, Any?, Any?>, this as Continuation<Any?>)
                            if (value == suspended) {
                                return suspended
                            }
                        }
                        // value is cast to a nullable map, so a null result reaches Flutter as
                        // success(null).
                        promise.success(value as Map<*, *>?)
                    } catch (e: CancellationException) {
                        // Cancellation is caught before the general Exception clause, so it gets
                        // its own "cancelled" error code.
                        promise.error("cancelled", "VIP状态读取已取消", null)
                    } catch (e: Exception) {
                        promise.error("vip", "VIP安全或服务校验未通过；未生成付款入口或授予权益，请检查官方签名及网络", null)
                    }
                } catch (e: Throwable) {
                    // busy is cleared on every path that ends the block: normal completion, either
                    // caught error, and any other throwable, which is rethrown afterwards.
                    busyFlag.busy = false
                    throw e
                }
                busyFlag.busy = false
                Unit
            }

            else -> {
                val manager = arg2 as SubscriptionManager
                val suspended = COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState<Unit>("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    RuntimeSupport.throwOnFailure(result)
                } else {
                    RuntimeSupport.throwOnFailure(result)
                    val r0 = arg1 as ProducerScope<Any?>
                    // Each value the observer receives is offered with trySend, so the callback
                    // never suspends, and the outcome of the send is ignored.
                    val observer = androidx.core.util.Consumer<Any?> { r0.trySend(it) }
                    (manager.backend as LicenseManager).register(arg3 as Activity, BillingFlow(1), observer)
                    // awaitClose runs this when the producer is closed or cancelled. It
                    // unregisters the same observer instance that was registered above.
                    val awaitLicense = { (manager.backend as LicenseManager).unregister(observer) }
                    label = 1
                    // label is 1 before waiting, so the resume after close goes to the result
                    // check and then finishes with Unit.
                    if (FlowSupport.awaitClose(r0, awaitLicense, this as Continuation<Any?>) == suspended) {
                        return suspended
                    }
                }
                Unit
            }
        }
    }
}
