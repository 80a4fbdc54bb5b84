package unnamed;

import java.io.InterruptedIOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Callbacks of an online episode's byte source. Kind 4 fetches the episode's variants again
 * (the refresher of a session's CachedVideoSource); kind 5 stops a read of a CachedVideoSource
 * that was closed or whose thread was interrupted.
 */
public final class SourceFactory2 implements Function0<Object> {
    public final int kind;
    public final Object target;

    public SourceFactory2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 4: {
                ActivationRequest session = (ActivationRequest) this.target;
                return ShortDramaApi.fetchVariants(session.seriesId, session.episodeId);
            }
            default: {
                CachedVideoSource source = (CachedVideoSource) this.target;
                if (source.closed || Thread.currentThread().isInterrupted()) {
                    throw sneaky(new InterruptedIOException("视频已取消"));
                }
                return Unit.INSTANCE;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
