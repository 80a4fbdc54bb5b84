/*
 * Describes one archive member header, either parsed from the bytes following a common header
 * block or assembled from a FileHeaderSpec or SubHeaderSpec. The parsing constructor reads fixed
 * little-endian fields, then optional high size halves, the name, sub-header data, salt and
 * extended times in that order, advancing one position through additionalData. Short data either
 * fails through Failures.fail or is clamped with the inherited truncated flag set. Names go
 * through decodeName and, with flag bit 512, a compressed wide-character form, and getFileName
 * picks between the two results.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;

public final class RarFileHeader extends TimedRecord {
    /**
     * Raw name as stored, possibly cut to the bytes available; with bit 512 it holds an 8-bit
     * name, a NUL and the encoded wide name.
     */
    public final byte[] nameBytes;
    public int unpackedSizeHigh;
    /**
     * Always eight bytes; stays zero-filled unless bit 1024 supplies a salt.
     */
    public final byte[] salt;
    public final int packedSizeHigh;
    public byte[] hashData;
    public final long packedSize;
    public final long unpackedSize;
    public boolean hasCrc;
    public byte unpackVersion;
    public byte compressionMethod;
    public final boolean isDirectory;
    public String name;
    public String unicodeName;
    public short nameSize;
    public byte[] subHeaderData;
    public int attributes;
    public long timeStamp;
    public long timestamp;
    public final int dataSize;
    public DataBuffer cipherState;
    /**
     * Index in additionalData just past the parsed fields, never beyond its length; zero for
     * headers built from specs.
     */
    public final int dataStart;
    public byte[] extraData;
    public static final Logger LOGGER = LoggerFactory.getLogger(RarFileHeader.class);

    public RarFileHeader(TimedRecord headerBlock, byte[] additionalData) {
        super(headerBlock);
        this.hasCrc = true;
        this.salt = new byte[8];
        if (additionalData.length < 21) {
            Failures.fail("File header shorter than its mandatory fields");
            throw null;
        }
        // Fixed layout: unpacked size low half at 0, a byte at 4, dataSize at 5, DOS modification
        // time at 9, method at 13, version at 14, name length at 15 and an int at 17 whose value
        // is discarded, 21 bytes in all.
        long unpackedLow = ByteReader.readUnsignedIntLe(additionalData, 0);
        byte hostByte = additionalData[4];
        this.dataSize = ByteReader.readIntLe(additionalData, 5);
        int modificationTime = ByteReader.readIntLe(additionalData, 9);
        this.compressionMethod |= additionalData[13] & 255;
        this.unpackVersion |= additionalData[14] & 255;
        this.nameSize = ByteReader.readShortLe(additionalData, 15);
        ByteReader.readIntLe(additionalData, 17);
        int position = 21;
        // Bit 256 adds two ints at 21 and 25 with the high halves of packed and unpacked size,
        // moving the name to 29.
        if ((this.flags & 256) != 0) {
            if (additionalData.length - 21 < 8) {
                Failures.fail("File header announces high size fields it does not hold");
                throw null;
            }
            this.packedSizeHigh = ByteReader.readIntLe(additionalData, 21);
            this.unpackedSizeHigh = ByteReader.readIntLe(additionalData, 25);
            position = 29;
        } else {
            this.packedSizeHigh = 0;
            this.unpackedSizeHigh = 0;
            // Without high halves, an unpacked low half of all ones sets the high half to
            // Integer.MAX_VALUE, so unpackedSize becomes (0x7FFFFFFF << 32) + 0xFFFFFFFF, which is
            // Long.MAX_VALUE.
            if (unpackedLow == 4294967295L) {
                this.unpackedSizeHigh = Integer.MAX_VALUE;
            }
        }
        // The low half of the packed size comes from the inherited startMillis.
        this.packedSize = this.startMillis | ((long) this.packedSizeHigh << 32);
        this.unpackedSize = ((long) this.unpackedSizeHigh << 32) + unpackedLow;
        // A negative high half read from the data makes the shifted size negative, which is
        // rejected here.
        if (this.packedSize < 0 || this.unpackedSize < 0) {
            Failures.fail("File header declares a size that does not fit a signed 64-bit count");
            throw null;
        }
        // Name length is capped at 4096; a stored value of 0x8000 or more reads as a negative
        // short and fails the next check.
        if (this.nameSize > 4096) {
            this.nameSize = 4096;
        }
        if (this.nameSize <= 0) {
            Failures.fail("Invalid file name with negative size");
            throw null;
        }
        // A name longer than the remaining bytes is cut to what is there with truncated set; if
        // nothing remains the header fails.
        if (this.nameSize > additionalData.length - position) {
            this.nameSize = (short) (additionalData.length - position);
            this.truncated = true;
        }
        if (this.nameSize <= 0) {
            Failures.fail("File header holds none of the name it announces");
            throw null;
        }
        this.nameBytes = new byte[this.nameSize];
        System.arraycopy(additionalData, position, this.nameBytes, 0, this.nameSize);
        int position2 = position + this.nameSize;
        if (HeaderType.FileHeader.matches(this.headerType)) {
            // Bit 512 means nameBytes holds an 8-bit name ended by NUL, optionally followed by an
            // encoded wide name; nul is the NUL index, or the full length when there is none.
            if ((this.flags & 512) != 0) {
                int nul = 0;
                while (true) {
                    if (nul >= this.nameBytes.length) {
                        break;
                    } else if (this.nameBytes[nul] == 0) {
                        break;
                    } else {
                        nul++;
                    }
                }
                this.name = decodeName(this.nameBytes, nul);
                if (nul != this.nameSize) {
                    // The Unicode name follows the NUL byte in a compressed form.
                    int encIndex = nul + 1;
                    // The first byte after NUL is the high byte used by ops 1 and 3; if the field
                    // ends right after NUL it is 0 and the loop below does not run.
                    int high = encIndex < this.nameBytes.length ? this.nameBytes[encIndex] & 255 : 0;
                    if (encIndex < this.nameBytes.length) {
                        encIndex++;
                    }
                    int flagbits = 0;
                    int flags = 0;
                    StringBuilder sb = new StringBuilder();
                    int decodedLen = 0;
                    while (encIndex < this.nameBytes.length) {
                        // Each flag byte supplies four 2-bit operations, taken from its top bits
                        // down as flags shifts left by two after each one.
                        if (flagbits == 0) {
                            int encIndex2 = encIndex + 1;
                            flags = this.nameBytes[encIndex] & 255;
                            encIndex = encIndex2;
                            flagbits = 8;
                        }
                        // 0 copies one byte as a char, 1 puts the high byte above the next byte, 2
                        // reads a little-endian two-byte char, 3 repeats characters from the 8-bit
                        // name starting at decodedLen. Example: bytes 04 40 30 after NUL set high
                        // to 0x04, read flag byte 0x40 whose top op is 1, and emit char 0x0430.
                        switch (flags >>> 6) {
                            case 0:
                                if (encIndex < this.nameBytes.length) {
                                    int encIndex3 = encIndex + 1;
                                    sb.append((char) (this.nameBytes[encIndex] & 255));
                                    decodedLen++;
                                    encIndex = encIndex3;
                                    break;
                                } else {
                                    Failures.fail("Truncated encoded file name");
                                    throw null;
                                }
                            case 1:
                                if (encIndex < this.nameBytes.length) {
                                    int encIndex4 = encIndex + 1;
                                    sb.append((char) ((high << 8) + (this.nameBytes[encIndex] & 255)));
                                    decodedLen++;
                                    encIndex = encIndex4;
                                    break;
                                } else {
                                    Failures.fail("Truncated encoded file name");
                                    throw null;
                                }
                            case 2:
                                if (encIndex + 1 < this.nameBytes.length) {
                                    int low = this.nameBytes[encIndex] & 255;
                                    sb.append((char) (((this.nameBytes[encIndex + 1] & 255) << 8) + low));
                                    decodedLen++;
                                    encIndex += 2;
                                    break;
                                } else {
                                    Failures.fail("Truncated encoded file name");
                                    throw null;
                                }
                            case 3:
                                if (encIndex < this.nameBytes.length) {
                                    int encIndex5 = encIndex + 1;
                                    int l = this.nameBytes[encIndex] & 255;
                                    // With bit 128 the next byte is a correction added modulo 256
                                    // to each copied byte and (l & 127) + 2 chars are produced
                                    // with the high byte on top; otherwise l + 2 bytes are copied
                                    // unchanged. Both stop once decodedLen reaches nul, so runs
                                    // never read past the 8-bit name.
                                    if ((l & 128) != 0) {
                                        if (encIndex5 < this.nameBytes.length) {
                                            int encIndex6 = encIndex5 + 1;
                                            int corr = this.nameBytes[encIndex5] & 255;
                                            for (int l2 = (l & 127) + 2; l2 > 0 && decodedLen < nul; l2--) {
                                                sb.append((char) ((high << 8) + (((this.nameBytes[decodedLen] & 255) + corr) & 255)));
                                                decodedLen++;
                                            }
                                            encIndex = encIndex6;
                                        } else {
                                            Failures.fail("Truncated encoded file name");
                                            throw null;
                                        }
                                    } else {
                                        int l3 = l + 2;
                                        while (l3 > 0 && decodedLen < nul) {
                                            sb.append((char) (this.nameBytes[decodedLen] & 255));
                                            decodedLen++;
                                            l3--;
                                        }
                                        encIndex = encIndex5;
                                        break;
                                    }
                                } else {
                                    Failures.fail("Truncated encoded file name");
                                    throw null;
                                }
                        }
                        flags = (flags << 2) & 255;
                        flagbits -= 2;
                    }
                    this.unicodeName = sb.toString();
                } else {
                    // No NUL means no encoded part, so the wide name is the whole field decoded
                    // like the plain name.
                    this.unicodeName = decodeName(this.nameBytes, this.nameSize);
                }
            } else {
                this.name = decodeName(this.nameBytes, this.nameSize);
                this.unicodeName = "";
            }
            // getCanonicalPath is called only to validate the name; an IOException becomes
            // InvalidFileException, rethrown unchecked because this constructor declares no
            // checked exceptions.
            try {
                new File(getFileName()).getCanonicalPath();
            } catch (IOException e) {
                throw sneakyThrow(new InvalidFileException("Invalid filename: " + getFileName()));
            }
        }
        if (HeaderType.NewSubHeader.matches(this.headerType)) {
            // Sub-header payload length is headerSize minus 32 and the name, minus 8 for each of
            // bits 1024 and 256. Example: headerSize 60, nameSize 10 and bit 256 give 10 bytes;
            // the result is clamped to the bytes left, setting truncated.
            int hSize = (this.headerSize - 32) - this.nameSize;
            if ((this.flags & 1024) != 0) {
                hSize -= 8;
            }
            if ((this.flags & 256) != 0) {
                hSize -= 8;
            }
            if (hSize > additionalData.length - position2) {
                hSize = additionalData.length - position2;
                this.truncated = true;
            }
            if (hSize > 0) {
                // These bytes precede the salt, so position2 must advance past them before the
                // salt is read.
                this.subHeaderData = new byte[hSize];
                for (int i = 0; i < hSize; i++) {
                    this.subHeaderData[i] = additionalData[position2];
                    position2++;
                }
            }
            if (Arrays.equals((byte[]) SubHeaderType.RECORD.signature, this.nameBytes)) {
                if (this.subHeaderData != null && this.subHeaderData.length >= 12) {
                    byte recordByte0 = this.subHeaderData[8];
                    byte recordByte1 = this.subHeaderData[9];
                    byte recordByte2 = this.subHeaderData[10];
                    byte recordByte3 = this.subHeaderData[11];
                }
            }
        }
        // Bit 1024 requires eight salt bytes at the current position.
        if ((this.flags & 1024) != 0) {
            if (additionalData.length - position2 < 8) {
                Failures.fail("File header announces a salt it does not hold");
                throw null;
            }
            for (int i2 = 0; i2 < 8; i2++) {
                this.salt[i2] = additionalData[position2];
                position2++;
            }
        }
        // The fixed DOS modification time becomes the base passed to the first extended-time
        // field.
        FileTime ft = FileTime.fromMillis(dosTimeToMillis(modificationTime));
        if ((this.flags & 4096) != 0) {
            short extFlags = 0;
            // The 16-bit extended-time flags need two bytes; when fewer remain the file name is
            // logged and the flags stay 0, so none of the four fields is read.
            if (position2 + 1 < additionalData.length) {
                extFlags = ByteReader.readShortLe(additionalData, position2);
                position2 += 2;
            } else {
                LOGGER.infoObject(getFileName());
            }
            // Each field's 4-bit flag is selected by shifting by 12, 8, 4 and 0, and each call
            // starts where the previous one stopped.
            ParseResult timeParseResult = readExtendedTime(12, extFlags, additionalData, position2, ft);
            ParseResult createTimeParseResult = readExtendedTime(8, extFlags, additionalData, timeParseResult.position, (FileTime) null);
            ParseResult accessTimeParseResult = readExtendedTime(4, extFlags, additionalData, createTimeParseResult.position, (FileTime) null);
            position2 = readExtendedTime(0, extFlags, additionalData, accessTimeParseResult.position, (FileTime) null).position;
        }
        // A directory needs all three bits of 224 set.
        this.isDirectory = (this.flags & 224) == 224;
        this.dataStart = Math.min(position2, additionalData.length);
    }

    /**
     * Builds a header from a FileHeaderSpec without parsing: header type is 122 for a sub-header
     * and 116 otherwise, and flag bits come from the spec (224 default, 1 and 2 split, 16
     * protected, 4 extra, which isEncrypted also reports). No bytes are read, so dataStart is 0.
     */
    public RarFileHeader(FileHeaderSpec spec) throws InvalidFileException {
        this.hasCrc = true;
        this.salt = new byte[8];
        this.headerType = (byte) (spec.subHeader ? 122 : 116);
        short flags = 0;
        if (spec.hasDefaultBits) {
            flags = (short) (0 | 224);
        }
        if (spec.splitBefore) {
            flags = (short) (flags | 1);
        }
        if (spec.splitAfter) {
            flags = (short) (flags | 2);
        }
        if (spec.isProtected) {
            flags = (short) (flags | 16);
        }
        if (spec.hasExtra) {
            flags = (short) (flags | 4);
        }
        this.flags = flags;
        // The packed size also fills startMillis and blockSize, consistent with the parsing
        // constructor taking the low half from startMillis.
        this.startMillis = spec.packedSize;
        this.blockSize = spec.packedSize;
        this.packedSize = spec.packedSize;
        this.packedSizeHigh = 0;
        this.unpackedSize = spec.unpackedSize;
        // dataSize is kept only when the spec has a CRC; otherwise it is 0.
        this.dataSize = spec.hasCrc ? spec.dataSize : 0;
        this.hasCrc = spec.hasCrc;
        this.unpackVersion = (byte) spec.unpackVersion;
        this.compressionMethod = spec.compressionMethod;
        this.timestamp = spec.timestamp;
        this.nameBytes = spec.nameBytes;
        this.name = spec.name;
        this.unicodeName = "";
        // The cast to short wraps for names longer than 32767 bytes.
        this.nameSize = (short) this.nameBytes.length;
        if (HeaderType.FileHeader.matches(this.headerType)) {
            try {
                new File(getFileName()).getCanonicalPath();
            } catch (IOException e) {
                throw new InvalidFileException("Invalid filename: " + getFileName());
            }
        }
        this.subHeaderData = spec.subHeaderData;
        this.extraData = spec.extraData;
        this.attributes = spec.attributes;
        // Any non-zero cipherType allocates DataBuffer(8); 0 leaves cipherState null.
        this.cipherState = spec.cipherType == 0 ? null : new DataBuffer(8);
        this.hashData = spec.hashData;
        this.isDirectory = (flags & 224) == 224;
        this.dataStart = 0;
    }

    /**
     * Like the FileHeaderSpec constructor, but the type is fixed at 116, headerSize comes from the
     * spec, no protected bit or CRC gating applies, and isDirectory is false even when the default
     * bits 224 are set.
     */
    public RarFileHeader(SubHeaderSpec spec) throws InvalidFileException {
        this.hasCrc = true;
        this.salt = new byte[8];
        this.headerType = (byte) 116;
        this.headerSize = (short) spec.headerSize;
        short flags = 0;
        if (spec.hasDefaultBits) {
            flags = (short) (0 | 224);
        }
        if (spec.splitBefore) {
            flags = (short) (flags | 1);
        }
        if (spec.splitAfter) {
            flags = (short) (flags | 2);
        }
        if (spec.hasExtra) {
            flags = (short) (flags | 4);
        }
        this.flags = flags;
        this.startMillis = spec.packedSize;
        this.blockSize = spec.packedSize;
        this.packedSize = spec.packedSize;
        this.packedSizeHigh = 0;
        this.unpackedSize = spec.unpackedSize;
        this.dataSize = spec.dataSize;
        this.unpackVersion = (byte) spec.unpackVersion;
        this.compressionMethod = spec.compressionMethod;
        this.nameBytes = spec.nameBytes;
        this.name = spec.name;
        this.unicodeName = "";
        this.nameSize = (short) this.nameBytes.length;
        if (HeaderType.FileHeader.matches((byte) 116)) {
            try {
                new File(getFileName()).getCanonicalPath();
            } catch (IOException e) {
                throw new InvalidFileException("Invalid filename: " + getFileName());
            }
        }
        this.isDirectory = false;
        this.dataStart = 0;
    }

    /**
     * Returns US-ASCII when the first nameLen bytes are all below 128, otherwise tries strict
     * UTF-8 and falls back to ISO-8859-1, which maps every byte to one char. Example: C3 A9
     * decodes through UTF-8 to é; a lone E9 is malformed UTF-8 and becomes é through ISO-8859-1.
     */
    public static String decodeName(byte[] name, int nameLen) {
        int byteArrayLen = 0;
        while (byteArrayLen < nameLen && name[byteArrayLen] >= 0) {
            byteArrayLen++;
        }
        if (byteArrayLen == nameLen) {
            return new String(name, 0, nameLen, StandardCharsets.US_ASCII);
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(name, 0, nameLen)).toString();
        } catch (CharacterCodingException e) {
            return new String(name, 0, nameLen, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Unpacks a DOS date-time in the default time zone: year from bits 25-31 plus 1980, month from
     * bits 21-24 less 1 for the zero-based Calendar month, day 16-20, hour 11-15, minute 5-10,
     * seconds bits 0-4 doubled. Example: 0x00210000 is 1980-01-01 00:00:00 local. The lenient
     * default Calendar rolls out-of-range fields such as day 0 into neighbouring dates.
     */
    public static long dosTimeToMillis(int dosTime) {
        Calendar dos = Calendar.getInstance();
        dos.set(1, (dosTime >>> 25) + 1980);
        dos.set(2, ((dosTime >>> 21) & 15) - 1);
        dos.set(5, (dosTime >>> 16) & 31);
        dos.set(11, (dosTime >>> 11) & 31);
        dos.set(12, (dosTime >>> 5) & 63);
        dos.set(13, (dosTime & 31) * 2);
        dos.set(14, 0);
        return dos.getTimeInMillis();
    }

    /**
     * The wide name wins only when bit 512 is set and it is non-empty; otherwise the 8-bit name is
     * returned.
     */
    public final String getFileName() {
        return ((flags & 512) == 0 || unicodeName == null || unicodeName.isEmpty()) ? name : unicodeName;
    }

    /**
     * Returns a copy so callers cannot change the stored hash bytes.
     */
    public final byte[] getHashData() {
        if (hashData == null) {
            return null;
        }
        return (byte[]) hashData.clone();
    }

    public final boolean isStored() {
        return compressionMethod == 50 || compressionMethod == 70;
    }

    public final boolean isEncrypted() {
        return (flags & 4) != 0;
    }

    /**
     * Reads one extended time whose 4-bit flag is extendedFlags shifted by option: bit 8 means
     * present, bit 4 adds one second, bits 0-1 count refinement bytes. Without baseTime a 4-byte
     * DOS time is read first; too few bytes set truncated and yield a null time at the same
     * position.
     */
    public final ParseResult readExtendedTime(int option, short extendedFlags, byte[] additionalData, int position, FileTime baseTime) {
        int flag = extendedFlags >>> option;
        if ((flag & 8) == 0) {
            return new ParseResult(position, baseTime);
        }
        long unixTime;
        if (baseTime != null) {
            unixTime = TimeUtil.toEpochSeconds(baseTime);
        } else {
            if (additionalData.length - position < 4) {
                this.truncated = true;
                return new ParseResult(position, null);
            }
            unixTime = dosTimeToMillis(ByteReader.readIntLe(additionalData, position)) / 1000;
            position += 4;
        }
        // Up to three extra bytes refine the time in units of 100 ns.
        int bytesCount = flag & 3;
        long percision = 0;
        // If the refinement bytes are missing, truncated is set, position jumps to the end and no
        // refinement is applied.
        if (bytesCount > additionalData.length - position) {
            this.truncated = true;
            position = additionalData.length;
        } else {
            for (int count = 0; count < bytesCount; count++) {
                // Each byte enters at bits 16-23 while earlier ones shift down, so bytes b0 b1 b2
                // end as b0 | b1 << 8 | b2 << 16; a single byte 0x01 gives 65536, that is
                // 6,553,600 ns.
                percision = (percision >>> 8) | ((additionalData[position] & 255) << 16);
                position++;
            }
        }
        long percision2 = percision * 100;
        if ((flag & 4) != 0) {
            // Instant.ofEpochSecond carries nanoseconds of a second or more over into the seconds.
            percision2 += 1000000000;
        }
        return new ParseResult(position, FileTime.from(Instant.ofEpochSecond(unixTime, percision2)));
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
