package unnamed;

/** A run of AES-CTR encrypted bytes in a video file: where it starts, how long it is, its IV. */
public final class EncryptedRange {
    public final long start;
    public final int length;
    public final byte[] iv;

    public EncryptedRange(long start, int length, byte[] iv) {
        this.start = start;
        this.length = length;
        this.iv = iv;
    }
}
