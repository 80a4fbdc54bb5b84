package unnamed

import android.app.Activity
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.CancellationException

class SuspendTask : SuspendLambdaBase, SuspendFunction2 {
    @JvmField val caseIndex: Int
    @JvmField var arg1: Any? = null
    @JvmField val arg2: Any?
    @JvmField val arg3: Any?

    // Resume state of the coroutine; holds the requested page for case 1.
    @JvmField var label: Int = 0

    constructor(query: String, cursor: String, source: String, page: Int, completion: TaskContinuation?) : super(2, completion) {
        caseIndex = 1
        arg1 = query
        arg2 = cursor
        arg3 = source
        // Case 1 never suspends, so label carries the requested page instead of a resume state.
        // create() copies it forward.
        label = page
    }

    constructor(first: Any?, second: Any?, third: Any?, completion: TaskContinuation?, caseIndex: Int) : super(2, completion) {
        this.caseIndex = caseIndex
        arg1 = first
        arg2 = second
        arg3 = third
    }

    constructor(second: Any?, third: Any?, completion: TaskContinuation?, caseIndex: Int) : super(2, completion) {
        this.caseIndex = caseIndex
        arg2 = second
        arg3 = third
    }

    override fun invoke(value: Any?, completion: Any?): Any? {
        // Each invoke builds a fresh instance, so label and args from an earlier run are never
        // reused.
        return (create(completion as TaskContinuation?, value) as SuspendTask).invokeSuspend(UnitResult.value)
    }

    override fun create(completion: TaskContinuation?, value: Any?): TaskContinuation {
        return when (caseIndex) {
            0 -> {
                // For cases 0 and 5 the invoke value becomes arg1. In case 0 it is read as the
                // scope, in case 5 as the DispatchTask.
                val instance = SuspendTask(arg2, arg3, completion, 0)
                instance.arg1 = value
                instance
            }

            1 -> SuspendTask(arg1 as String, arg2 as String, arg3 as String, label, completion)
            2 -> SuspendTask(arg1, arg2, arg3, completion, 2)
            3 -> SuspendTask(arg1, arg2, arg3, completion, 3)
            4 -> SuspendTask(arg1, arg2, arg3, completion, 4)
            else -> {
                val instance = SuspendTask(arg2, arg3, completion, 5)
                instance.arg1 = value
                instance
            }
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                val suspendPolicy = OverflowPolicy.SUSPEND
                val suspended = CoroutineState2.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    RuntimeSupport.throwOnFailure(result)
                } else {
                    RuntimeSupport.throwOnFailure(result)
                    val scope = arg1 as CoroutineScope2
                    val player = arg2 as DramaPlayerBridge2
                    val source = arg3 as ChannelFlowSource
                    val datasource = source.context as LoudnessControllerFactory2
                    var playDurationMillis = source.capacity
                    // A capacity of -3 is folded into -2, so both take the default-capacity branch
                    // below.
                    if (playDurationMillis == -3) {
                        playDurationMillis = -2
                    }
                    val overflowStrategy = source.overflow as OverflowPolicy
                    val startMode = StartMode.ATOMIC
                    val block = CoroutineBlock(source, null, 1)
                    // Pick the channel implementation matching the requested capacity and overflow policy.
                    val channel: ChannelBuffer
                    // Capacity -2 uses the default capacity when overflow suspends. Any other
                    // overflow policy gets a one-slot dropping buffer.
                    if (playDurationMillis != -2) {
                        if (playDurationMillis != -1) {
                            channel = if (playDurationMillis != 0) {
                                if (playDurationMillis != Int.MAX_VALUE) {
                                    if (overflowStrategy == suspendPolicy) ChannelBuffer(playDurationMillis) else DroppingChannelBuffer(playDurationMillis, overflowStrategy)
                                } else {
                                    ChannelBuffer(Int.MAX_VALUE)
                                }
                            } else {
                                // A zero-capacity channel cannot drop anything, so a
                                // non-suspending policy needs a buffer of one slot to drop from.
                                if (overflowStrategy == suspendPolicy) ChannelBuffer(0) else DroppingChannelBuffer(1, overflowStrategy)
                            }
                        } else {
                            // Capacity -1 is a single slot that keeps the newest value. It is only
                            // accepted with the suspending policy.
                            if (overflowStrategy != suspendPolicy) {
                                Failures.illegalArgument("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                                return null
                            }
                            channel = DroppingChannelBuffer(1, OverflowPolicy.DROP_OLDEST)
                        }
                    } else if (overflowStrategy == suspendPolicy) {
                        channel = ChannelBuffer(ChannelDefaults.defaultCapacity)
                    } else {
                        channel = DroppingChannelBuffer(1, overflowStrategy)
                    }
                    val src = ContextSupport.newCoroutineContext(scope, datasource)
                    val inflated = DispatchTask(src, channel)
                    inflated.start(startMode, inflated, block)
                    // The label is set before the call that may suspend, so that resuming lands in
                    // the label-1 branch.
                    label = 1
                    if (FlowSupport.emitAllFrom(player, inflated, true, this) == suspended) {
                        return suspended
                    }
                }
                UnitResult.value
            }

            1 -> {
                val lang = arg3 as String
                RuntimeSupport.throwOnFailure(result)
                val query = arg1 as String
                // A blank query loads the feed, otherwise the search results page.
                val isFeed = TextSupport.isBlank(query)
                val params = if (isFeed) {
                    CoroutineLauncher.mapOfPairs(KeyValue("cursor", arg2 as String), KeyValue("source", lang))
                } else {
                    CoroutineLauncher.mapOfPairs(KeyValue("q", query), KeyValue("page", label.toString()), KeyValue("source", lang))
                }
                val endpoint = if (isFeed) "feed" else "search"
                val json = HotTrendingCell2.fetch(endpoint, params)
                val arr = json.getJSONArray("items")
                // At most 50 items are parsed per response. For example, 80 returned items yield
                // 50 and 12 yield 12.
                val limit = Math.min(arr.length(), 50)
                val range = RuntimeSupport.indexRange(0, limit)
                val items = ArrayList<FeedItem>(CollectionSupport.sizeOrDefault(range))
                val iterator = range.iterator() as IntRangeIterator
                while (iterator.hasNextValue) {
                    val item = HotTrendingCell2.parseItem(arr.getJSONObject(iterator.nextInt()))
                    // Every item must belong to the requested source. One mismatch fails the whole
                    // page rather than skipping that item.
                    if (PlatformIds.sourceOf(item.id) != lang) {
                        Failures.illegalArgument("Failed requirement.")
                        return null
                    }
                    items.add(item)
                }
                // Duplicate ids are dropped and the first occurrence is kept. For example, ids a,
                // b, a give a, b.
                val seen = HashSet<Any?>()
                val distinct = ArrayList<FeedItem>()
                for (item in items) {
                    if (seen.add(item.id)) {
                        distinct.add(item)
                    }
                }
                val hasMore = json.optBoolean("has_more")
                val nextCursor = json.optString("cursor")
                ActivationLog2(distinct, hasMore, nextCursor)
            }

            2 -> {
                val suspended = CoroutineState2.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    RuntimeSupport.throwOnFailure(result)
                } else {
                    RuntimeSupport.throwOnFailure(result)
                    label = 1
                    // Waits 15 s and then reports the "noframe" error, but only if no frame has
                    // rendered and the request is not closed.
                    if (Delays.delay(15000L, this) == suspended) {
                        return suspended
                    }
                }
                val q = arg1 as ActivationRequest
                if (!q.frameRendered && !q.closed) {
                    (arg2 as PlaybackController).setLoading(false)
                    DramaPlayerBridge.sendEvent(arg3 as DramaPlayerBridge, q, "error", CoroutineLauncher.mapOfPairs(KeyValue("code", "noframe"), KeyValue("message", "未收到视频画面，请重试或选择其他集")))
                }
                UnitResult.value
            }

            3 -> {
                if (label != 0) {
                    if (label == 1) {
                        RuntimeSupport.throwOnFailure(result)
                        result
                    } else {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        null
                    }
                } else {
                    RuntimeSupport.throwOnFailure(result)
                    val itemId = (arg2 as FeedItem).id
                    val episodeId = (arg3 as EpisodeRef).id
                    label = 1
                    // The result of runWith is returned as is. This is either the suspend marker
                    // or the finished value.
                    CoroutineLauncher.runWith(Defaults.io, CacheActionLambda(itemId, episodeId, null, 0), this)
                }
            }

            4 -> {
                val promise = arg1 as PromiseCallback
                val busyFlag = arg2 as LicenseManagerLambda
                val suspended = CoroutineState2.COROUTINE_SUSPENDED
                val state = label
                if (state != 0 && state != 1) {
                    Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                // The state-0 check is done outside the try. A failed incoming result therefore
                // escapes without rejecting the promise and without clearing busy.
                if (state == 0) {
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
                            value = CoroutineLauncher.runWith(Defaults.io, block, this)
                            if (value == suspended) {
                                // This return skips both busy resets, so busy stays set while the
                                // call is suspended.
                                return suspended
                            }
                        }
                        promise.resolve(value as Map<*, *>?)
                    } catch (e: CancellationException) {
                        promise.reject("cancelled", "VIP状态读取已取消", null)
                    } catch (e: Exception) {
                        promise.reject("vip", "VIP安全或服务校验未通过；未生成付款入口或授予权益，请检查官方签名及网络", null)
                    }
                } catch (e: Throwable) {
                    busyFlag.busy = false
                    throw e
                }
                // This reset is reached after resolve or after either reject. Busy is therefore
                // cleared on every path that completes without suspending.
                busyFlag.busy = false
                UnitResult.value
            }

            else -> {
                val manager = arg2 as SubscriptionManager
                val suspended = CoroutineState2.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    RuntimeSupport.throwOnFailure(result)
                } else {
                    RuntimeSupport.throwOnFailure(result)
                    val r0 = arg1 as DispatchTask
                    val observer = DispatchRunnable(1, r0)
                    (manager.backend as LicenseManager).register(arg3 as Activity, BillingFlow(1), observer)
                    // The block handed to awaitClose holds the manager and the same observer that
                    // was registered above.
                    val awaitLicense = DispatchTask2(manager, observer)
                    label = 1
                    if (FontUtils.awaitClose(r0, awaitLicense, this) == suspended) {
                        return suspended
                    }
                }
                UnitResult.value
            }
        }
    }
}
