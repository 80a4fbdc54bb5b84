/*
 * Prepares one episode for playback and starts an ExoPlayer on the request's surface. On the IO
 * dispatcher it prefers a complete stored episode; otherwise it fetches candidate variants and
 * picks one. finishCodec either records an encrypted variant and its directory in two Ref holders,
 * or builds, probes and verifies a video source and returns a DataRef. loadVideo then sends an
 * "allowance" event and builds the player from whichever path was taken. Non-cancellation failures
 * become an "error" event carrying the quota.
 */
package unnamed

import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import androidx.media3.exoplayer.util.EventLogger

/** 离线视频加载器：准备本地缓存的视频源并创建播放器。 */
class OfflineVideoLoader(
    private val bridge: DramaPlayerBridge,
    private val request: ActivationRequest
) {
    /**
     * Declared on CoroutineScope so that ensureActive checks this scope's job.
     */
    suspend fun CoroutineScope.loadVideo() {
        try {
            // These holders let finishCodec hand back the encrypted variant and its directory
            // beside its return value; both stay null on the DataRef path.
            val lockInfo = Ref.ObjectRef<Any?>()
            val request2 = Ref.ObjectRef<Any?>()
            val dataRef = withContext(Dispatchers.IO) {
                val episodeDir = DramaStore.episodeDir(bridge.context, request.seriesId, request.episodeId)
                // A stored episode that is not complete is treated as absent, so the variant list
                // is fetched instead.
                val readEpisode = DramaStore.readEpisode(bridge.context, episodeDir)?.takeIf { it.complete }
                if (readEpisode != null) {
                    finishCodec(readEpisode.variant, readEpisode, lockInfo, request2)
                } else {
                    val candidates = withContext(Dispatchers.IO) {
                        ShortDramaApi.fetchVariants(request.seriesId, request.episodeId) as List<CacheRequest>
                    }
                    // Encrypted variants skip the codec check. For example, with an unsupported
                    // plain variant followed by an encrypted one, the encrypted one is chosen.
                    val selected = candidates.firstOrNull { it.isEncrypted || CodecSupport.isSupported(it) }
                    if (selected == null) {
                        Failures.fail<Unit>("设备没有支持该集的系统解码器")
                        null
                    } else {
                        // readEpisode is null here, so finishCodec builds a CachedVideoSource, or
                        // stores a null directory for an encrypted variant.
                        finishCodec(selected, readEpisode, lockInfo, request2)
                    }
                }
            }
            request.dataRef = dataRef
            // Stops before sending events or creating a player if cancelled during the IO work.
            ensureActive()
            DramaPlayerBridge.sendEvent(bridge, request, "allowance", mapOf(
                "allowance" to DramaPlayerBridge.quotaToMap(bridge, ShortDramaApi.quota),
                "offline" to (request2.element != null || request.videoSource is LocalVideoSource)
            ))
            val encrypted = lockInfo.element as CacheRequest?
            // 加密缓存直接由目录创建播放器，否则使用已准备好的数据源
            val exoPlayer = if (encrypted != null) {
                SourceFactory.createEncryptedPlayer(bridge.context, encrypted.mediaId, request2.element as File?)
            } else {
                // If no encrypted variant was recorded and dataRef is null, the
                // NullPointerException is caught below and sent as an error event.
                SourceFactory.createPlayer(bridge.context, dataRef!!)
            }
            request.player = exoPlayer
            exoPlayer.addAnalyticsListener(EventLogger())
            exoPlayer.prepare()
            if (!exoPlayer.isReleased) {
                exoPlayer.setHandleAudioBecomingNoisy(true)
            }
            exoPlayer.setVideoSurface(request.surfaceProducer.surface)
            val reporter = PlaybackEventReporter(bridge, request, exoPlayer)
            exoPlayer.addListener(reporter)
            exoPlayer.prepare()
            exoPlayer.setPlayWhenReady(true)
        } catch (error: Exception) {
            // Cancellation is rethrown so it is not reported as a playback error.
            if (error is CancellationException) {
                throw error
            }
            val payload = DramaPlayerBridge.exceptionToError(bridge, error)
            DramaPlayerBridge.sendEvent(bridge, request, "error", mapOf(
                "code" to payload.first,
                "message" to payload.second,
                "allowance" to DramaPlayerBridge.quotaToMap(bridge, ShortDramaApi.quota)
            ))
        }
    }

    private suspend fun finishCodec(
        request2: CacheRequest,
        cacheFile: CacheFile?,
        p: Ref.ObjectRef<Any?>,
        q: Ref.ObjectRef<Any?>
    ): DataRef? {
        // Encrypted variants build no source here; the player is later created from the recorded
        // variant's mediaId and directory.
        if (request2.isEncrypted) {
            p.element = request2
            q.element = cacheFile?.dir
            return null
        }
        if (!CodecSupport.isSupported(request2)) {
            Failures.fail<Unit>("该离线视频不受此设备支持")
            return null
        }
        // A stored episode plays its directory's video.mp4; otherwise the variant is read through
        // a cached source.
        val source: VideoSource = if (cacheFile != null) LocalVideoSource(File(cacheFile.dir, "video.mp4"))
        else CachedVideoSource(request2, SourceFactory2(4, request))
        request.videoSource = source
        try {
            val dataRef = DataRef(source, SourceFactory.probe(source), request2.size)
            try {
                // If verification fails, both the DataRef and the source are closed, and
                // request.videoSource is cleared before rethrowing.
                CodecSupport.verify(dataRef, CallbackSink(0, coroutineContext))
                return dataRef
            } catch (error: Exception) {
                dataRef.close()
                throw error
            }
        } catch (error: Exception) {
            source.close()
            request.videoSource = null
            throw error
        }
    }
}
