/*
 * Represents one byte sequence spread over several arrays, each contributing a slice, without
 * joining them. Each override locates bytes through directory: a segment covers the logical range
 * from the previous cumulative end to its own, and its bytes begin at the stored position in its
 * array. Comparison, hashing and writing into an o8 walk the segments in order, taking from each
 * the bytes up to the segment's end or the requested count. Text conversion, g and toString first
 * flatten everything with copyBytes and hand the array to a plain b9.
 */
package unnamed;

// directory holds the cumulative end of each segment, followed by each segment's start position in its array.
public final class SegmentedByteString extends b9 {
    public final transient byte[][] segments;
    public final transient int[] directory;

    public SegmentedByteString(byte[][] segments, int[] directory) {
        super(b9.n.k);
        this.segments = segments;
        this.directory = directory;
    }

    @Override
    public final int a() {
        // The last cumulative end is the total length; an empty segments array would index
        // directory at -1 and throw.
        int last = segments.length - 1;
        return directory[last];
    }

    @Override
    public final String b() {
        return new b9(copyBytes()).b();
    }

    @Override
    public final byte[] c() {
        // Each call builds a new flattened array through copyBytes.
        return copyBytes();
    }

    @Override
    public final byte d(int pos) {
        byte[][] segments = this.segments;
        int last = segments.length - 1;
        int[] directory = this.directory;
        a8.g(directory[last], pos, 1L);
        // Byte pos lies in segments[s] at pos minus the previous cumulative end plus the segment's
        // start position: with directory {3, 8, 0, 2} and s = 1, pos 4 reads segments[1][3].
        int s = v70.X(this, pos);
        int segmentOffset = s == 0 ? 0 : directory[s - 1];
        int segmentPos = directory[segments.length + s];
        return segments[s][pos - segmentOffset + segmentPos];
    }

    @Override
    public final boolean e(int offset, int otherOffset, int byteCount, byte[] other) {
        // Returns false if either range falls outside its data, negative offsets included; a
        // byteCount of 0 within bounds returns true.
        if (offset >= 0 && offset <= a() - byteCount && otherOffset >= 0 && otherOffset <= other.length - byteCount) {
            int endOffset = byteCount + offset;
            int s = v70.X(this, offset);
            while (offset < endOffset) {
                int[] directory = this.directory;
                int segmentOffset;
                if (s == 0) {
                    segmentOffset = 0;
                } else {
                    segmentOffset = directory[s - 1];
                }
                int segmentSize = directory[s] - segmentOffset;
                byte[][] segments = this.segments;
                int segmentPos = directory[segments.length + s];
                // count stops at whichever comes first, the end of this segment or endOffset. With
                // directory {3, 8, 0, 2}, offset 1, byteCount 4 and s starting at 0, the first
                // round compares 2 bytes from index 1, and the second compares 2 bytes of
                // segments[1] from index 2.
                int count = Math.min(endOffset, segmentSize + segmentOffset) - offset;
                int startIndex = offset - segmentOffset + segmentPos;
                byte[] data = segments[s];
                for (int index = 0; index < count; index++) {
                    if (data[index + startIndex] != other[index + otherOffset]) {
                        return false;
                    }
                }
                otherOffset += count;
                offset += count;
                s++;
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean equals(Object other) {
        if (other != this) {
            if (other instanceof b9) {
                b9 byteString = (b9) other;
                // Equal lengths are checked first, so f compares the whole content rather than a
                // prefix.
                if (byteString.a() == a() && f(byteString, a())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final boolean f(b9 other, int byteCount) {
        // Compares the first byteCount bytes of this and other, returning false when this is
        // shorter than byteCount.
        if (a() - byteCount >= 0) {
            int s = v70.X(this, 0);
            int offset = 0;
            int otherOffset = 0;
            while (offset < byteCount) {
                int[] directory = this.directory;
                int segmentOffset;
                if (s == 0) {
                    segmentOffset = 0;
                } else {
                    segmentOffset = directory[s - 1];
                }
                int segmentSize = directory[s] - segmentOffset;
                byte[][] segments = this.segments;
                int segmentPos = directory[segments.length + s];
                int count = Math.min(byteCount, segmentSize + segmentOffset) - offset;
                // Each slice is handed to other.e, so the other side compares it against its own
                // layout; offset and otherOffset advance together.
                if (!other.e(otherOffset, offset - segmentOffset + segmentPos, count, segments[s])) {
                    return false;
                }
                otherOffset += count;
                offset += count;
                s++;
            }
            return true;
        }
        return false;
    }

    @Override
    public final b9 g() {
        return new b9(copyBytes()).g();
    }

    @Override
    public final int hashCode() {
        // l caches the hash, and a nonzero value is returned without walking the segments.
        int cached = this.l;
        if (cached != 0) {
            return cached;
        }
        byte[][] segments = this.segments;
        int length = segments.length;
        int s = 0;
        int result = 1;
        int segmentOffset = 0;
        while (s < length) {
            int[] directory = this.directory;
            int pos = directory[length + s];
            int nextSegmentOffset = directory[s];
            byte[] data = segments[s];
            int limit = nextSegmentOffset - segmentOffset + pos;
            for (; pos < limit; pos++) {
                // This is the same polynomial as java.util.Arrays.hashCode over the concatenated
                // bytes, starting from 1.
                result = result * 31 + data[pos];
            }
            s++;
            segmentOffset = nextSegmentOffset;
        }
        this.l = result;
        return result;
    }

    @Override
    public final void i(o8 buffer, int byteCount) {
        int s = v70.X(this, 0);
        int offset = 0;
        while (offset < byteCount) {
            int[] directory = this.directory;
            int segmentOffset;
            if (s == 0) {
                segmentOffset = 0;
            } else {
                segmentOffset = directory[s - 1];
            }
            int segmentSize = directory[s] - segmentOffset;
            byte[][] segments = this.segments;
            int segmentPos = directory[segments.length + s];
            int count = Math.min(byteCount, segmentSize + segmentOffset) - offset;
            int startIndex = offset - segmentOffset + segmentPos;
            byte[] data = segments[s];
            // Each segment slice becomes one wk0 over that segment's array, covering startIndex to
            // startIndex + count, with the flag set to true.
            wk0 segment = new wk0(data, startIndex, startIndex + count, true);
            wk0 head = buffer.k;
            // For an empty buffer the node becomes k, with both links pointing to itself;
            // otherwise it goes to b() on head.g.
            if (head == null) {
                segment.g = segment;
                segment.f = segment;
                buffer.k = segment;
            } else {
                wk0 tail = head.g;
                tail.b(segment);
            }
            offset += count;
            s++;
        }
        // The buffer's l grows by byteCount once, after all the nodes are added.
        buffer.l += (long) byteCount;
    }

    public final byte[] copyBytes() {
        byte[] result = new byte[a()];
        byte[][] segments = this.segments;
        int length = segments.length;
        int s = 0;
        int segmentOffset = 0;
        int resultPos = 0;
        while (s < length) {
            int[] directory = this.directory;
            int pos = directory[length + s];
            int nextSegmentOffset = directory[s];
            byte[] data = segments[s];
            // size is this segment's share of the total, taken from its array starting at its
            // stored position; resultPos advances by it so that the slices land back to back.
            int size = nextSegmentOffset - segmentOffset;
            j3.X(data, result, resultPos, pos, pos + size);
            resultPos += size;
            s++;
            segmentOffset = nextSegmentOffset;
        }
        return result;
    }

    @Override
    public final String toString() {
        return new b9(copyBytes()).toString();
    }
}
