package unnamed;

/** Bytes that replace the decrypted data at an offset of the video file. */
public final class PlainPatch {
    public final long offset;
    public final byte[] data;

    public PlainPatch(long offset, byte[] data) {
        this.offset = offset;
        this.data = data;
    }
}
