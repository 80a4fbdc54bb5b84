/*
 * Serves the player's byte reads from a probed source held in a DataRef. open fixes a window that
 * starts at the requested position and is bounded by the ref's size and the spec length. read
 * copies chunks out of the VideoSource, advancing position and shrinking remaining, and close
 * reports the end of the transfer once. open must run before read, because read relies on the
 * position and remaining values that open sets.
 */
package unnamed;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;

/** The player's data source over a probed episode source: reads come from the DataRef's VideoSource. */
public final class DataRefSource extends BaseDataSource {
    public final DataRef ref;
    private Uri uri;
    private long position;
    private long remaining;
    private boolean opened;

    public DataRefSource(DataRef ref) {
        super(false);
        this.ref = ref;
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        uri = spec.uri;
        transferInitializing(spec);
        // A position equal to size is accepted and opens an empty window; any position past it
        // fails.
        if (spec.position > ref.size) {
            throw new DataSourceException(2008);
        }
        position = spec.position;
        remaining = ref.size - position;
        // Example: size 1000, position 200 and length 300 give remaining 300; with the length
        // unset, remaining is 800.
        if (spec.length != C.LENGTH_UNSET) {
            remaining = Math.min(remaining, spec.length);
        }
        opened = true;
        transferStarted(spec);
        return remaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (remaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        // Each call returns at most 131072 bytes, so a larger request takes several reads.
        int count = (int) Math.min(Math.min(length, remaining), 131072);
        byte[] bytes = ref.source.readBytes(position, count);
        System.arraycopy(bytes, 0, buffer, offset, count);
        position += count;
        remaining -= count;
        bytesTransferred(count);
        return count;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        uri = null;
        // The opened flag means a second close, or a close without a successful open, does not
        // call transferEnded.
        if (opened) {
            opened = false;
            transferEnded();
        }
    }
}
