/*
 * Parser state for a reader of nested elements: a scope stack, a current scope, a state value, a
 * pending size and an element position, plus an 8-byte scratch array used to read multi-byte
 * numbers.
 */
package unnamed;

import java.util.ArrayDeque;

public final class ElementReader {

    // 描述：缓冲区大小为8。
    public final byte[] scratch = new byte[8];

    public final ArrayDeque scopeStack = new ArrayDeque();

    public final ParsableBuffer buffer = new ParsableBuffer(0);

    public ImageDecodeState currentScope;

    public int state;

    public int pendingSize;

    public long elementPosition;

    // Reads i bytes and combines them into a big-endian unsigned value
    public final long readUnsignedBytes(ExtractorInput2 extractorInput, int i) {
        byte[] bArr = this.scratch;
        extractorInput.readFully(bArr, 0, i);
        long j = 0;
        // Each step shifts the bytes read so far up by 8 bits and ORs in the next one, and the &
        // 255 stops a negative byte from sign-extending. For example, bytes 0x01, 0x02 give (1 <<
        // 8) | 2 = 258. i must not exceed 8, the scratch length, and with 8 bytes a set top bit
        // makes the long negative.
        for (int i2 = 0; i2 < i; i2++) {
            j = (j << 8) | (bArr[i2] & 255);
        }
        return j;
    }
}
