/*
 * Fills a RarHeader from a block's bytes, reading extra fields by the base header's type. Type 2
 * reads flags and walks the extra area record by record. Type 5 reads the encryption version, KDF
 * count, salt and optional password check value. Type 6 reads one flag. Every number uses a
 * base-128 format of at most 10 bytes, decoded inline at each use. A truncated or over-long
 * number, a KDF count above 24 or a salt running past the data yield null after a Notifier.warn,
 * while a malformed extra record only stops the walk and keeps the fields read so far.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Arrays;

public final class RarHeader extends BaseHeader {
    public long flags;
    public long encryptionVersion;
    public boolean usePasswordCheck;
    public int kdfLog2Count;
    public byte[] salt;
    public byte[] passwordCheckValue;
    public boolean extraFlagSet;

    public RarHeader(BaseHeader base) {
        super(base);
    }

    public static RarHeader parse(BaseHeader base, byte[] data) {
        try {
            int pos;
            long align;
            int end;
            RarHeader header;
            header = new RarHeader(base);
            if (base.type == 2) {
                ByteCursor c;
                c = new ByteCursor(data, header.position, 9);
                header.flags = c.readVint();
                // Bit 2 of the flags says another number follows, which is read to move the cursor
                // past it.
                if ((header.flags & 2L) != 0L) c.readVint();
                // The extra area is the last extraSize bytes before headerEnd, so it starts at
                // headerEnd minus extraSize.
                if (header.extraSize != 0L) {
                    int end2 = header.headerEnd;
                    pos = end2 - (int) header.extraSize;
                    // Extra area: each record is a size, a type and type-specific data
                    while (end2 - pos >= 2) {
                        int vi;
                        int b;
                        long size;
                        size = 0;
                        // Decodes the record size: 7 bits per byte, lowest first, with a clear top
                        // bit ending the number; bytes 0x85 0x01 give 5 + 1*128 = 133. If ten
                        // bytes all carry the top bit, the loop exits with vi at 10, which is
                        // rejected below.
                        for (vi = 0; vi < 10; vi++) {
                            if (pos >= data.length) {
                                Notifier.warn("Truncated variable-length integer");
                                return null;
                            }
                            b = data[pos++] & 255;
                            size |= (long) (b & 127) << vi * 7;
                            if ((b & 128) == 0) break;
                        }
                        if (vi == 10) {
                            Notifier.warn("Variable-length integer exceeds 10 bytes");
                            return null;
                        }
                        // A zero size or one reaching past headerEnd ends the walk but still
                        // returns the header; otherwise end marks where the record stops, counted
                        // from just after the size field.
                        if (size <= 0 || size > end2 - pos) return header;
                        end = pos + (int) size;
                        align = 0;
                        // The second number is the record type, kept in align.
                        for (vi = 0; vi < 10; vi++) {
                            if (pos >= data.length) {
                                Notifier.warn("Truncated variable-length integer");
                                return null;
                            }
                            b = data[pos++] & 255;
                            align |= (long) (b & 127) << vi * 7;
                            if ((b & 128) == 0) break;
                        }
                        if (vi == 10) {
                            Notifier.warn("Variable-length integer exceeds 10 bytes");
                            return null;
                        }
                        // A type field that runs past the record's end also ends the walk.
                        if (pos > end) return header;

                        // Only file time records (type 2) are read, other records are skipped
                        int[] knownTypes = EnumOrdinals.values(2);
                        // Stays 0 when no candidate's code equals the type read, which sends the
                        // record to the skip branch.
                        int recordType = 0;
                        for (int candidate : knownTypes) {
                            long code;
                            if (candidate == 1) {
                                code = 1L;
                            } else if (candidate == 2) {
                                code = 2L;
                            } else {
                                throw null;
                            }
                            if (code == align) {
                                recordType = candidate;
                                break;
                            }
                        }
                        // Records of other types, and type 2 records with no body, are skipped by
                        // jumping to end.
                        if (recordType != 2 || pos >= end) {
                            pos = end;
                            continue;
                        }

                        // Bit field for the record body: bit 1 says a length-prefixed name
                        // follows, bit 2 says a time value follows, and bits 4 and 8 choose its
                        // encoding.
                        long ftype = 0;
                        int r;
                        for (r = 0; r < 10; r++) {
                            if (pos >= data.length) {
                                Notifier.warn("Truncated variable-length integer");
                                return null;
                            }
                            b = data[pos++] & 255;
                            ftype |= (long) (b & 127) << r * 7;
                            if ((b & 128) == 0) break;
                        }
                        if (r == 10) {
                            Notifier.warn("Variable-length integer exceeds 10 bytes");
                            return null;
                        }

                        if ((ftype & 1L) != 0 && pos < end) {
                            long n = 0;
                            int j;
                            for (j = 0; j < 10; j++) {
                                if (pos >= data.length) {
                                    Notifier.warn("Truncated variable-length integer");
                                    return null;
                                }
                                b = data[pos++] & 255;
                                n |= (long) (b & 127) << j * 7;
                                if ((b & 128) == 0) break;
                            }
                            if (j == 10) {
                                Notifier.warn("Variable-length integer exceeds 10 bytes");
                                return null;
                            }

                            // The name is taken only if its length is 1 to 65535 and fits in the
                            // record; otherwise pos is not advanced and the time value is read
                            // from just after the length.
                            if (n > 0 && n < 65536 && pos + n <= end) {
                                // A leading zero byte skips the text decoding, but the bytes are
                                // still stepped over.
                                if (data[pos] != 0) {
                                    String nameStr = new String(data, pos, (int) n, StandardCharsets.UTF_8);
                                }
                                pos += n;
                            }
                        }

                        if ((ftype & 2L) != 0) {
                            // With bits 4 and 8 both set, the 8 bytes are a nanosecond count:
                            // floorDiv and floorMod by 1,000,000,000 split it into seconds and a
                            // non-negative nanosecond part, so -1 becomes second -1 plus
                            // 999,999,999 ns.
                            if ((ftype & 4L) != 0 && (ftype & 8L) != 0) {
                                // Each time read requires the whole value to lie inside the
                                // record; otherwise it is left unread.
                                if (pos + 8 <= end) {
                                    long n8 = SourceFactory.readLong(data, pos);
                                    Instant high = Instant.ofEpochSecond(Math.floorDiv(n8, 1000000000L), Math.floorMod(n8, 1000000000L));
                                    FileTime high2 = FileTime.from(high);
                                }
                            } else if ((ftype & 4L) != 0) {
                                if (pos + 4 <= end) {
                                    long sec = SourceFactory.readInt(data, pos);
                                    Instant inst = Instant.ofEpochSecond(sec);
                                    FileTime mtimeFt = FileTime.from(inst);
                                }
                            } else {
                                // Otherwise 8 bytes count 100-nanosecond ticks: dividing by
                                // 10,000,000 gives seconds, from which a fixed offset is
                                // subtracted, and the remainder times 100 gives nanoseconds.
                                if (pos + 8 <= end) {
                                    long n8 = SourceFactory.readLong(data, pos);
                                    Instant inst = Instant.ofEpochSecond(Math.floorDiv(n8, 10000000L) - 11644473600L, Math.floorMod(n8, 10000000L) * 100L);
                                    FileTime mtimeFt = FileTime.from(inst);
                                }
                            }
                        }
                        // Every record resumes the walk at its declared end, whatever its body
                        // consumed, so unread trailing fields are skipped.
                        pos = end;
                    }
                }
            } else if (base.type == 5) {
                ByteCursor c = new ByteCursor(data, header.position, 9);
                header.encryptionVersion = c.readVint();
                if (header.encryptionVersion != 0) {
                    // Only version 0 is accepted; any other throws ContinuationException, which
                    // the catch below rethrows unchanged.
                    throw new ContinuationException("Unsupported RAR5 encryption version " + header.encryptionVersion);
                }
                // Only bit 1 of the flags number is used; it asks for a password check value.
                header.usePasswordCheck = (c.readVint() & 1) != 0;
                int off = c.position;
                if (off >= data.length) {
                    Notifier.warn("Truncated RAR5 CRYPT header");
                    return null;
                }
                // The byte after the two numbers is read directly from data at the cursor's
                // position rather than through the cursor.
                header.kdfLog2Count = data[off] & 255;
                if (header.kdfLog2Count > 24) {
                    Notifier.warn("RAR5 KDF Lg2Count exceeds 24");
                    return null;
                }
                if (off + 17 > data.length) {
                    Notifier.warn("Truncated RAR5 CRYPT header");
                    return null;
                }
                // The salt is the 16 bytes after the count byte, off+1 through off+16.
                header.salt = Arrays.copyOfRange(data, off + 1, off + 17);
                if (header.usePasswordCheck) {
                    // The check needs 12 more bytes after the salt, up to off+29; if they are
                    // missing, the header is still returned but with the check turned off.
                    if (off + 29 > data.length) {
                        header.usePasswordCheck = false;
                        return header;
                    }
                    byte[] storedValue = Arrays.copyOfRange(data, off + 17, off + 25);
                    byte[] checksum = Arrays.copyOfRange(data, off + 25, off + 29);
                    // The 8-byte value is kept only if eg.L accepts it together with the 4 bytes
                    // after it; otherwise the check is turned off.
                    if (eg.L(storedValue, checksum)) {
                        header.passwordCheckValue = storedValue;
                    } else {
                        header.usePasswordCheck = false;
                    }
                }
            } else if (base.type == 6) {
                // Type 6 reads one number at the header's position, and its bit 1 sets
                // extraFlagSet.
                pos = header.position;
                long v = 0;
                int b;
                int ni;
                for (ni = 0; ni < 10; ni++) {
                    if (pos >= data.length) {
                        Notifier.warn("Truncated variable-length integer");
                        return null;
                    }
                    b = data[pos++] & 255;
                    v |= (long) (b & 127) << ni * 7;
                    if ((b & 128) == 0) break;
                }

                if (ni == 10) {
                    Notifier.warn("Variable-length integer exceeds 10 bytes");
                    return null;
                }

                header.extraFlagSet = (v & 1L) != 0L;
            }
            return header;
        } catch (Throwable thrown) {
            // Rethrows any throwable, checked or not, as it is, so callers see the original
            // exception type.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked at runtime, so the throwable leaves unwrapped; the
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
