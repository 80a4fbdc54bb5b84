/*
 * Decodes Huffman-coded LZ data into the window i. n() reads code lengths, coded as deltas and
 * runs, and rebuilds the decode tables through p(). o() turns input into symbols with such a
 * table, and m() copies a match within the window. j0 keeps the last lengths from one call to the
 * next.
 */
package unnamed;

import java.util.Arrays;

public abstract class ww0 extends vw0 {
	public static final int[] u0 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 16, 20, 24, 28, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224};
	public static final byte[] v0 = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
	public static final int[] w0 = {0, 1, 2, 3, 4, 6, 8, 12, 16, 24, 32, 48, 64, 96, 128, 192, 256, 384, 512, 768, 1024, 1536, 2048, 3072, 4096, 6144, 8192, 12288, 16384, 24576, 32768, 49152, 65536, 98304, 131072, 196608, 262144, 327680, 393216, 458752, 524288, 589824, 655360, 720896, 786432, 851968, 917504, 983040};
	public static final int[] x0 = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
	public static final int[] y0 = {0, 4, 8, 16, 32, 64, 128, 192};
	public static final int[] z0 = {2, 2, 3, 4, 5, 6, 6, 6};
	public e7[] i0;
	public byte[] j0;
	public int k0;
	public int l0;
	public int m0;
	public int n0;
	public h5[] o0;
	public e7 p0;
	public e7 q0;
	public e7 r0;
	public e7 s0;
	public e7 t0;

	public ww0(int i) {
		super(i);
	}

	// Builds a canonical Huffman decode table from the given code lengths
	public static void p(byte[] lengths, int offset, e7 table, int size) {
		table.a = size;
		int[] lengthCount = new int[16];
		for (int i = 0; i < size; i++) {
			lengthCount[lengths[offset + i] & 15]++;
		}
		// Length 0 marks an unused symbol, so it gets no slot and no code.
		lengthCount[0] = 0;
		int[] symbols = table.d;
		Arrays.fill(symbols, 0, size, 0);
		int[] positions = table.c;
		int[] limits = table.b;
		positions[0] = 0;
		limits[0] = 0;
		int code = 0;
		// limits[n] is the first code too long for length n, left-aligned to 16 bits, and
		// positions[n] is the first slot for that length in symbols; the lengths {1, 2, 2} give
		// limits of 32768 and 65536 and positions of 0 and 1.
		for (int bits = 1; bits < 16; bits++) {
			int limit = code + lengthCount[bits];
			code = limit * 2;
			limits[bits] = limit << (16 - bits);
			positions[bits] = positions[bits - 1] + lengthCount[bits - 1];
		}
		int[] nextPosition = Arrays.copyOf(positions, positions.length);
		for (int i = 0; i < size; i++) {
			int length = lengths[offset + i] & 15;
			if (length != 0) {
				symbols[nextPosition[length]] = i;
				nextPosition[length]++;
			}
		}
		int quickBits;
		// Tables of 298 or 299 symbols get a 9-bit quick lookup, and all others get 6 bits.
		if (size != 299 && size != 298) {
			quickBits = 6;
		} else {
			quickBits = 9;
		}
		table.e = quickBits;
		int quickSize = 1 << quickBits;
		int[] quickLengths = table.f;
		int[] quickSymbols = table.g;
		// The bit length only grows with the code, so the search continues where it stopped
		int bits = 1;
		for (int i = 0; i < quickSize; i++) {
			int bitField = i << (16 - quickBits);
			for (; bits < limits.length && bitField >= limits[bits]; bits++) {
			}
			quickLengths[i] = bits;
			int distance = (bitField - limits[bits - 1]) >>> (16 - bits);
			int position;
			if (bits < positions.length && (position = positions[bits] + distance) < size) {
				quickSymbols[i] = symbols[position];
			} else {
				quickSymbols[i] = 0;
			}
		}
	}

	// Copies a match of the given length from the given distance back in the window
	public final void m(int length, int distance) {
		// The distance also enters the four-entry ring j at o modulo 4; O and P keep the last
		// distance and length.
		this.j[this.o++ & 3] = distance;
		this.O = distance;
		this.P = length;
		this.h -= length;
		int position = this.k;
		int source = position - distance;
		if (source >= 0 && source < 4194004 && position < 4194004) {
			byte[] window = this.i;
			// When the distance is below the length, the byte loop re-reads bytes it has just
			// written, so a distance of 1 and a length of 5 repeat one byte five times.
			if (source + length <= position) {
				System.arraycopy(window, source, window, position, length);
				this.k += length;
				return;
			}
			int next = this.k = position + 1;
			window[position] = window[source];
			this.k = position + 2;
			window[next] = window[source + 1];
			int from = source + 2;
			while (length > 2) {
				length--;
				this.i[this.k++] = this.i[from];
				from++;
			}
			return;
		}
		// A distance that reaches before the written data, with m false or above 4194304, writes
		// zeros instead of copying.
		if (distance > position && (!this.m || distance > 4194304)) {
			while (length-- != 0) {
				int target = this.k;
				this.i[target] = 0;
				this.k = (target + 1) & 4194303;
			}
			return;
		}
		// Otherwise the indexes are masked with 4194303, so the copy wraps around the 4194304-byte
		// window.
		while (length-- != 0) {
			byte[] window = this.i;
			int target = this.k;
			window[target] = window[source & 4194303];
			this.k = (target + 1) & 4194303;
			source++;
		}
	}

	// Reads the next symbol using the given decode table
	public final int o(e7 table) {
		int bitField = c() & 65534;
		int bits = table.e;
		int[] limits = table.b;
		// Codes that fit the quick bits resolve in one lookup: f gives the length passed to a()
		// and g gives the symbol.
		if (bitField < limits[bits]) {
			int quickIndex = bitField >>> (16 - bits);
			a(table.f[quickIndex]);
			return table.g[quickIndex];
		}
		// Longer codes search limits upward, capped at 15, then index the symbol list the same way
		// p() does; a position past table.a yields symbols[0].
		do {
			if (++bits >= 15) {
				bits = 15;
				break;
			}
		} while (bitField >= limits[bits]);
		a(bits);
		int distance = (bitField - limits[bits - 1]) >>> (16 - bits);
		int position = table.c[bits] + distance;
		int symbolIndex = position >= table.a ? 0 : position;
		return table.d[symbolIndex];
	}

	// Reads the code length tables and rebuilds the decode tables
	public final boolean n() {
		e7 bitLengthTable = this.t0;
		byte[] oldTable = this.j0;
		byte[] bitLengths = new byte[19];
		byte[] table = new byte[1028];
		// If a is within 25 of g, l() must succeed, or n() returns false.
		if (this.a > this.g - 25 && !l()) {
			return false;
		}
		int bitField = c();
		this.k0 = bitField & 32768;
		// When bit 14 is clear, j0 is zeroed, so the new lengths are not added to the previous
		// ones.
		if ((bitField & 16384) == 0) {
			Arrays.fill(oldTable, (byte) 0);
		}
		a(2);
		int tableSize;
		// Bit 15 selects l0 tables of 257 lengths each, with l0 being bits 12-13 plus one;
		// otherwise 374 lengths cover three tables.
		if (this.k0 != 0) {
			int channels = ((bitField >>> 12) & 3) + 1;
			this.l0 = channels;
			if (this.m0 >= channels) {
				this.m0 = 0;
			}
			a(2);
			tableSize = this.l0 * 257;
		} else {
			tableSize = 374;
		}
		for (int i = 0; i < 19; i++) {
			bitLengths[i] = (byte) (c() >>> 12);
			a(4);
		}
		p(bitLengths, 0, bitLengthTable, 19);
		int i = 0;
		int inAddr;
		int readTop;
		while (true) {
			inAddr = this.a;
			readTop = this.g;
			if (i >= tableSize) {
				break;
			}
			if (inAddr > readTop - 5 && !l()) {
				return false;
			}
			int number = o(bitLengthTable);
			// Symbols 0-15 are added to the previous length modulo 16: a previous 14 and a symbol
			// of 5 give 3.
			if (number < 16) {
				table[i] = (byte) ((number + oldTable[i]) & 15);
				i++;
			} else if (number == 16) {
				if (i == 0) {
					return false;
				}
				int count = (c() >>> 14) + 3;
				a(2);
				while (count-- > 0 && i < tableSize) {
					table[i] = table[i - 1];
					i++;
				}
			} else {
				int count;
				if (number == 17) {
					count = (c() >>> 13) + 3;
					a(3);
				} else {
					count = (c() >>> 9) + 11;
					a(7);
				}
				while (count-- > 0 && i < tableSize) {
					table[i] = 0;
					i++;
				}
			}
		}
		// Once a has passed g, true is returned without rebuilding the tables or updating j0.
		if (inAddr > readTop) {
			return true;
		}
		if (this.k0 != 0) {
			for (int channel = 0; channel < this.l0; channel++) {
				p(table, channel * 257, this.i0[channel], 257);
			}
		} else {
			p(table, 0, this.p0, 298);
			p(table, 298, this.q0, 48);
			p(table, 346, this.s0, 28);
		}
		System.arraycopy(table, 0, oldTable, 0, oldTable.length);
		return true;
	}
}
