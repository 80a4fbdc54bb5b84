package unnamed;

import java.io.File;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Small checks handed to the copy helpers; kind picks what target is and what is checked. Kind 6
 * gives the usable space of a directory; kinds 0, 7, 8 and 9 are cancel checks of the directory
 * export, the book picker, the shared-storage browser and the font import. Kind 4 fetches an online
 * episode's variants again (the refresher of a session's CachedVideoSource); kind 5 stops a read of
 * a CachedVideoSource that was closed or whose thread was interrupted.
 */
public final class SourceFactory2 implements Function0 {
    public final int kind;
    public final Object target;

    public SourceFactory2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ((ExportSession) this.target).ensureNotCancelled();
                return Unit.INSTANCE;
            case 4: {
                ActivationRequest session = (ActivationRequest) this.target;
                return ShortDramaApi.fetchVariants(session.seriesId, session.episodeId);
            }
            case 6:
                return Long.valueOf(((File) this.target).getUsableSpace());
            case 7:
                if (((PickerState) this.target).cancelled.get()) {
                    throw new CancellationException("已取消导入");
                }
                return Unit.INSTANCE;
            case 8:
                return ((FileImporter) this.target).cancelToken.invoke();
            case 5: {
                // Stops a read of an online episode's CachedVideoSource that was closed or whose
                // thread was interrupted.
                CachedVideoSource source = (CachedVideoSource) this.target;
                if (source.closed || Thread.currentThread().isInterrupted()) {
                    throw sneaky(new java.io.InterruptedIOException("视频已取消"));
                }
                return Unit.INSTANCE;
            }
            default:
                if (((FontImportState) this.target).disposed.get()) {
                    throw new CancellationException("已取消导入");
                }
                return Unit.INSTANCE;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
