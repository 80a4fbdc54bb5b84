/*
 * Callbacks for start, buffering on or off, progress, a finished load with its extractor output,
 * and failure.
 */
package unnamed;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ts.TsPayloadReader;

public interface PlaybackListener {
    void onStart();
    void onBuffering(boolean onBuffering);
    void onProgress(long position, int durationMs);
    void onLoaded(ExtractorOutput mkv, TsPayloadReader.TrackIdGenerator diag);
    void onFailure(ParsableByteArray data);
}
