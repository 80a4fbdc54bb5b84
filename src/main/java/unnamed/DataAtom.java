/*
 * Chunk header that also carries its payload bytes, which SampleReader later reads as a size
 * table.
 */
package unnamed;

public final class DataAtom extends ChunkHeader {
    public final ByteArrayReader data;

    public DataAtom(int i, ByteArrayReader parsableByteArray) {
        super(i, 1);
        this.data = parsableByteArray;
    }
}
