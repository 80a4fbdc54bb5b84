/*
 * Detects AVIF, HEIC or WebP images by peeking at their first header bytes, and leaves the actual
 * parsing to a MagicHeaderExtractor. kind picks the format for both steps: 0 is AVIF, 1 is
 * HEIF/HEIC, and any other value is WebP. sniff only peeks, comparing 4-byte words against fixed
 * tags. init, seek and read pass straight through to the delegate, and release does nothing.
 */
package unnamed;

public final class ImageFormatSniffer implements FormatExtractor {

    public final int kind;
    public final ByteArrayReader scratch;
    public final MagicHeaderExtractor delegate;

    /**
     * Each branch builds a 4-byte scratch buffer, one box-size or RIFF word wide, and a delegate
     * for the MIME type that matches what sniff checks for this kind.
     */
    public ImageFormatSniffer(int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                scratch = new ByteArrayReader(4);
                delegate = new MagicHeaderExtractor(-1, -1, "image/heif");
                return;
            case 2:
                scratch = new ByteArrayReader(4);
                delegate = new MagicHeaderExtractor(-1, -1, "image/webp");
                return;
            default:
                scratch = new ByteArrayReader(4);
                delegate = new MagicHeaderExtractor(-1, -1, "image/avif");
                return;
        }
    }

    private final void clearBuffer() {
    }

    private final void flushPending() {
    }

    private final void resetState() {
    }

    @Override
    public final boolean sniff(ReadableInput input) {
        int kind = this.kind;
        boolean matched = true;
        ByteArrayReader scratch = this.scratch;
        switch (kind) {
            case 0:
                {
                    // The cast throws ClassCastException if the input is not a PeekableInput.
                    PeekableInput peekable = (PeekableInput) input;
                    // Skips the 4-byte box size so that the next peek lands on the box type.
                    peekable.advancePeekPosition(4, false);
                    // The scratch is reset before each peek so that readUnsignedInt reads the
                    // freshly peeked 4 bytes from the start.
                    scratch.reset(4);
                    peekable.peekFully(scratch.data, 0, 4, false);
                    // "ftyp"
                    if (scratch.readUnsignedInt() == 1718909296L) {
                        scratch.reset(4);
                        // These 4 bytes are the major brand, and only avif is accepted. A file
                        // whose major brand differs is rejected even if avif appears later among
                        // its compatible brands.
                        peekable.peekFully(scratch.data, 0, 4, false);
                        // "avif"
                        if (scratch.readUnsignedInt() == 1635150182L) {
                            return matched;
                        }
                    }
                    return false;
                }
            case 1:
                {
                    PeekableInput peekable = (PeekableInput) input;
                    peekable.advancePeekPosition(4, false);
                    scratch.reset(4);
                    peekable.peekFully(scratch.data, 0, 4, false);
                    // "ftyp"
                    if (scratch.readUnsignedInt() == 1718909296L) {
                        scratch.reset(4);
                        // Only the heic major brand matches here, even though the delegate is
                        // labelled image/heif.
                        peekable.peekFully(scratch.data, 0, 4, false);
                        // "heic"
                        if (scratch.readUnsignedInt() == 1751476579L) {
                            return matched;
                        }
                    }
                    return false;
                }
            default:
                {
                    // The RIFF tag sits at offset 0, so nothing is skipped before the first peek.
                    scratch.reset(4);
                    byte[] data = scratch.data;
                    PeekableInput peekable = (PeekableInput) input;
                    peekable.peekFully(data, 0, 4, false);
                    // "RIFF"
                    if (scratch.readUnsignedInt() == 1380533830L) {
                        // Skips the 4-byte RIFF size to reach the form type at offset 8.
                        peekable.advancePeekPosition(4, false);
                        scratch.reset(4);
                        peekable.peekFully(scratch.data, 0, 4, false);
                        // "WEBP"
                        if (scratch.readUnsignedInt() == 1464156752L) {
                            return matched;
                        }
                    }
                    return false;
                }
        }
    }

    @Override
    public final void seek(long position, long timeUs) {
        // Every kind forwards to its own delegate in the same way, so the switch adds no per-kind
        // behavior.
        switch (kind) {
            case 0:
                delegate.seek(position, timeUs);
                return;
            case 1:
                delegate.seek(position, timeUs);
                return;
            default:
                delegate.seek(position, timeUs);
                return;
        }
    }

    @Override
    public final int read(ReadableInput input, SeekPosition seekPosition) {
        switch (this.kind) {
            case 0:
                return delegate.read(input, seekPosition);
            case 1:
                return delegate.read(input, seekPosition);
            default:
                return delegate.read(input, seekPosition);
        }
    }

    @Override
    public final void init(OutputSink output) {
        int kind = this.kind;
        MagicHeaderExtractor delegate = this.delegate;
        switch (kind) {
            case 0:
                delegate.init(output);
                return;
            case 1:
                delegate.init(output);
                return;
            default:
                delegate.init(output);
                return;
        }
    }

    @Override
    public final void release() {
    }
}
