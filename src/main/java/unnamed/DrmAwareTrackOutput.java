/*
 * Sits in front of another TrackOutput and either forwards calls to it or, once setFormat has
 * obtained a decoder from the factory, buffers incoming sample bytes itself. appendData and
 * readSource append to pendingBytes at writeOffset; outputSample then hands one finished sample's
 * byte range to the decoder with an OutputCallback and moves readOffset past it. setFormat must
 * run first, because drmSession, which picks between the two paths, is only assigned there, and on
 * the decoding path the downstream output receives a rewritten format instead of the original.
 */
package unnamed;

import java.io.EOFException;
import java.util.Objects;

public final class DrmAwareTrackOutput implements TrackOutput {
    /**
     * Null means pass-through; set or cleared only in setFormat when the format changes.
     */
    public SubtitleDecoder drmSession;
    public Format3 format;
    public final TrackOutput output;
    public final SubtitleDecoderFactory sessionManager;
    /**
     * readOffset..writeOffset is the span of pendingBytes not yet handed to the decoder; both go
     * back to zero once everything is consumed.
     */
    public int readOffset;
    public int writeOffset;
    public byte[] pendingBytes;
    public final ByteArrayReader scratch;

    public DrmAwareTrackOutput(TrackOutput output, SubtitleDecoderFactory sessionManager) {
        this.output = output;
        this.sessionManager = sessionManager;
        this.readOffset = 0;
        this.writeOffset = 0;
        this.pendingBytes = AndroidVersion.EMPTY_BYTES;
        this.scratch = new ByteArrayReader();
    }

    @Override
    public final void outputSample(long timeUs, int flags, int size, int offset, CryptoInfo cryptoData) {
        if (this.drmSession == null) {
            this.output.outputSample(timeUs, flags, size, offset, cryptoData);
            return;
        }
        // Samples carrying CryptoInfo are rejected on the decoding path.
        Checks.checkArgument("DRM on subtitles is not supported", cryptoData == null);
        // offset counts bytes appended after the sample's end, so the sample lies just before
        // them. Example: writeOffset 100, size 40, offset 10 gives start 50, bytes 50..89, and
        // readOffset becomes 90.
        int sampleStartOffset = (this.writeOffset - offset) - size;
        this.drmSession.decode(this.pendingBytes, sampleStartOffset, size, new OutputCallback(this, timeUs, flags));
        this.readOffset = sampleStartOffset + size;
        // Rewinding both offsets when nothing is left lets later appends reuse the array from its
        // start without copying.
        if (this.readOffset == this.writeOffset) {
            this.readOffset = 0;
            this.writeOffset = 0;
        }
    }

    @Override
    public final void appendData(ByteArrayReader data, int size, int offset) {
        if (this.drmSession == null) {
            this.output.appendData(data, size, offset);
            return;
        }
        ensureCapacity(size);
        data.append(this.pendingBytes, this.writeOffset, size);
        this.writeOffset += size;
    }

    @Override
    public final int readSource(DataReader input, int length, boolean allowEndOfInput) {
        try {
            int read;
            if (this.drmSession == null) {
                return this.output.readSource(input, length, allowEndOfInput);
            }
            // Room is reserved for the whole requested length, though the reader may return fewer
            // bytes.
            ensureCapacity(length);
            int read2 = input.read(this.pendingBytes, this.writeOffset, length);
            // The code treats -1 as end of input: EOFException unless the caller allows it, and
            // writeOffset stays unchanged.
            if (read2 == -1) {
                if (!allowEndOfInput) {
                    throw new EOFException();
                }
                read = -1;
            } else {
                this.writeOffset += read2;
                read = read2;
            }
            return read;
        } catch (Throwable throwable) {
            // Checked exceptions from the reader leave unchecked through sneakyThrow, since the
            // method declares none.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final void setFormat(Format3 format) {
        Objects.requireNonNull(format.sampleMimeType);
        String sampleMimeType = format.sampleMimeType;
        int trackType = MimeTypes.getTrackType(sampleMimeType);
        // Only formats whose MimeTypes track type is 3 are accepted; anything else fails the
        // argument check.
        Checks.checkArgument(trackType == 3);
        // The decoder is recreated only when the format differs from the previous one, so repeated
        // equal formats keep the existing instance and its state.
        if (!format.equals(this.format)) {
            this.format = format;
            if (this.sessionManager.supportsFormat(format)) {
                this.drmSession = this.sessionManager.create(format);
            } else {
                this.drmSession = null;
            }
        }
        SubtitleDecoder drmSession = this.drmSession;
        TrackOutput trackOutput = this.output;
        if (drmSession == null) {
            trackOutput.setFormat(format);
            return;
        }
        // Downstream sees the cues MIME type, with the original sample MIME type kept as container
        // type and the factory's cue replacement behavior.
        FormatBuilder formatBuilder = format.buildUpon();
        formatBuilder.sampleMimeType = MimeTypes.normalizeMimeType("application/x-media3-cues");
        formatBuilder.containerMimeType = sampleMimeType;
        formatBuilder.subsampleOffsetUs = Long.MAX_VALUE;
        formatBuilder.cueReplacementBehavior = sessionManager.getCueReplacementBehavior(format);
        trackOutput.setFormat(new Format3(formatBuilder));
    }

    /**
     * Makes size bytes fit after writeOffset by moving unread bytes to index 0, allocating max(2 *
     * unread, unread + size) only when that exceeds the array. Example: length 100, readOffset 60,
     * writeOffset 90, size 20: free space 10 is short, unread 30, need 60, so the same array is
     * reused with 30 bytes moved to the start and writeOffset 30.
     */
    public final void ensureCapacity(int size) {
        byte[] newBuffer;
        if (this.pendingBytes.length - this.writeOffset < size) {
            int bufferDataSize = this.writeOffset - this.readOffset;
            int requiredCapacity = Math.max(bufferDataSize * 2, bufferDataSize + size);
            if (requiredCapacity <= this.pendingBytes.length) {
                newBuffer = this.pendingBytes;
            } else {
                newBuffer = new byte[requiredCapacity];
            }
            // System.arraycopy handles the overlapping move when the same array is reused.
            System.arraycopy(this.pendingBytes, this.readOffset, newBuffer, 0, bufferDataSize);
            this.readOffset = 0;
            this.writeOffset = bufferDataSize;
            this.pendingBytes = newBuffer;
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
