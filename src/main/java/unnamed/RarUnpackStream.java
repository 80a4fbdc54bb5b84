/*
 * Streams the data of a file stored in a RAR archive, reading packed bytes through an Unpacker
 * and, when the data continues in another volume, switching volumes and picking up the
 * continuation header. setupFile must run before read: it positions the archive format at the
 * file's data, creates the decoder, resets both checksums and chooses CRC32, a hash filter or no
 * read check. read tracks a checksum over returned bytes and verifies it when a part ends; write
 * forwards decoded output and updates a write checksum, which computeHmacCrc can mix with the key.
 * Checked exceptions leave through sneakyThrow without being declared.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class RarUnpackStream {
    public final Archive archive;
    public RarFileHeader currentFile;
    public OutputStream output;
    public Unpacker decoder;
    /**
     * For legacy archives a sign-extended 16-bit sum; otherwise the inverted CRC32 of written
     * bytes as a sign-extended int.
     */
    public long writeCrc;
    /**
     * Inverted CRC32 of the bytes read from the current part, sign-extended; -1 before any bytes
     * are read.
     */
    public long readCrc;
    public CRC32 writeCrc32;
    public CRC32 readCrc32;
    /**
     * Used in place of CRC32 on writes when the file's method is 1; null otherwise.
     */
    public NetworkTypeReporter writeFilter;
    public NetworkTypeReporter readFilter;
    public byte[] key;
    /**
     * Packed bytes still unread in the current file part; read caps each request to this.
     */
    public long remainingBytes;

    public RarUnpackStream(Archive archive) {
        this.archive = archive;
    }

    // With a key set, the inverted CRC is run through HMAC-SHA256 and folded back into 32 bits.
    public final long computeHmacCrc() {
        long value = this.writeCrc;
        byte[] hmacKey = this.key;
        if (hmacKey == null) {
            return value;
        }

        // Inverting restores the plain CRC, whose four bytes are fed low byte first; for example,
        // 0x12345678 becomes 78 56 34 12.
        int crc = ~(int) value;
        byte[] digestInput = new byte[4];
        digestInput[0] = (byte) crc;
        digestInput[1] = (byte) (crc >>> 8);
        digestInput[2] = (byte) (crc >>> 16);
        digestInput[3] = (byte) (crc >>> 24);

        byte[] digest;
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
            digest = hmac.doFinal(digestInput);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }

        // Folds the 32-byte digest into 32 bits by XOR: byte i lands at bit offset (i mod 4)*8, so
        // bytes 0, 4, 8 and onward all land in the lowest byte.
        int folded = 0;
        for (int i = 0; i < 32; i++) {
            folded ^= (digest[i] & 0xFF) << ((i & 3) * 8);
        }
        // Inverted again and sign-extended, the same form writeCrc keeps.
        return (long) ~folded;
    }

    /**
     * Resets every per-file field, so it must run before the first read of a file and again for
     * each new file.
     */
    public final void setupFile(RarFileHeader file) {
        try {
            int method = file.attributes;
            boolean legacy = archive.hasVolumeHeader();
            long dataOffset = file.timeStamp;
            // A nonpositive stored offset means the data starts right after the header, so the
            // offset is header start plus header size.
            if (dataOffset <= 0) {
                dataOffset = file.headerOffset + file.headerSize(legacy);
            }

            remainingBytes = file.packedSize;
            archive.format.setOffset(dataOffset);
            decoder = new Unpacker(archive.format);
            currentFile = file;

            readCrc = -1L;
            // Legacy archives start the 16-bit sum at 0; others start at -1, which is the inverted
            // value of an empty CRC32.
            writeCrc = archive.isLegacyFormat() ? 0L : -1L;
            writeCrc32.reset();
            readCrc32.reset();

            writeFilter = (method == 1) ? new NetworkTypeReporter(2) : null;
            // A read hash filter is used only for encrypted files with method 1 and no hash data;
            // other encrypted files fall back to CRC32.
            readFilter = (file.isEncrypted() && method == 1 && file.getHashData() == null)
                    ? new NetworkTypeReporter(2)
                    : null;
            key = null;

            // Runs after the reset, so the fields already describe the new file when the
            // missing-password exception leaves.
            if (file.getHashData() != null) {
                throwMissingPassword(file);
            }

            // With flag bit 0x0004 set, the low byte of compressionMethod picks a decode setting;
            // only setting 4 installs a cipher on the decoder, and any other setting throws,
            // wrapped in MediaException.
            if ((file.flags & 0x0004) != 0) {
                try {
                    int digest = file.compressionMethod;
                    int decodeSetting;
                    if (!archive.isLegacyFormat()) {
                        switch (digest & 0xFF) {
                            case 13:
                                decodeSetting = 1;
                                break;
                            case 15:
                                decodeSetting = 2;
                                break;
                            case 26:
                            case 20:
                                decodeSetting = 3;
                                break;
                            default:
                                decodeSetting = 4;
                                break;
                        }
                    } else {
                        decodeSetting = 1;
                    }

                    if (decodeSetting == 4) {
                        byte[] salt = file.salt;
                        Cipher cipher = archive.cipherFactory.createCipher(null, salt);
                        decoder.cipher = cipher;
                        decoder.encrypted = true;
                    } else if (decodeSetting != 4) {
                        throw new InvalidKeyException("password should be specified");
                    } else {
                        throw new IllegalArgumentException("RAR30 is not a legacy cipher; use Rijndael");
                    }
                } catch (Exception e) {
                    throw new MediaException(e);
                }
            }
        } catch (Throwable t) {
            // Rethrows checked and unchecked failures alike without declaring them.
            throw sneakyThrow(t);
        }
    }


    /**
     * Fills buffer from offset and returns the number of bytes read, or -1 when no header follows
     * the end of a part. It usually makes one decoder read per call, looping only when an
     * encrypted file's part is used up and a following part must be opened.
     */
    public final int read(byte[] buffer, int offset, int length) {
        try {
            Archive storage = this.archive;
            VolumeRequest volumeHandler = storage.volumeHandler;
            int totalRead = 0;
            int bytesRead = 0;

            while (length > 0) {
                // Caps the request at the bytes left in the part; for example, length 8192 with
                // 100 bytes remaining asks for 100.
                int requestLength = (length > this.remainingBytes) ? (int) this.remainingBytes : length;
                Unpacker extractor = this.decoder;

                // With offset 0 the decoder fills buffer directly; otherwise it fills a zeroed
                // scratch outBuffer, grown as needed, and requestLength bytes are copied to
                // offset.
                if (offset == 0) {
                    bytesRead = extractor.readData(buffer, requestLength);
                } else {
                    if (extractor.outBuffer == null || extractor.outBuffer.length < requestLength) {
                        extractor.outBuffer = new byte[requestLength];
                    }
                    Arrays.fill(extractor.outBuffer, 0, requestLength, (byte) 0);
                    bytesRead = extractor.readData(extractor.outBuffer, requestLength);
                    System.arraycopy(extractor.outBuffer, 0, buffer, offset, requestLength);
                }

                if (bytesRead < 0) {
                    throw new EOFException();
                }

                // The read checksum is kept only for encrypted files, through the hash filter when
                // one exists and CRC32 otherwise.
                if (this.currentFile.isEncrypted()) {
                    if (this.readFilter != null) {
                        this.readFilter.update(buffer, offset, bytesRead);
                    } else {
                        this.readCrc32.update(buffer, offset, bytesRead);
                        this.readCrc = (long) (int) (~this.readCrc32.getValue());
                    }
                }

                totalRead += bytesRead;
                length -= bytesRead;
                offset += bytesRead;
                this.remainingBytes -= bytesRead;

                // Ends the call unless the part is used up and the file is encrypted; only that
                // case goes on to verify and change volumes.
                if (this.remainingBytes != 0 || !this.currentFile.isEncrypted()) {
                    break;
                }

                // Checks the finished part, then switches to the next volume and expects a
                // continuation header for the same file.
                if (this.currentFile.isStored()) {
                    RarFileHeader file = this.currentFile;

                    boolean verified = false;
                    if (file.getHashData() != null) {
                        verified = true;
                    } else if (file.attributes == 1) {
                        if (this.readFilter != null) {
                            byte[] hashBytes = this.readFilter.digest();
                            byte[] expectedHash = file.extraData;
                            verified = Arrays.equals(hashBytes, expectedHash != null ? expectedHash.clone() : null);
                        }
                    } else {
                        // Passes when there is no CRC flag; otherwise the read CRC must equal the
                        // inverted dataSize, both compared as sign-extended ints.
                        verified = !file.hasCrc || this.readCrc == (long) (int) (~file.dataSize);
                    }

                    if (!verified) {
                        throw new MediaException();
                    }

                    VolumeRequest nextVolume = volumeHandler.createRequest(storage, storage.volumeIndex);
                    try {
                        storage.switchVolume(nextVolume);
                    } catch (IOException e) {
                        throw new MediaException(e);
                    }

                    RarFileHeader nextFile = storage.readNextHeader();
                    // Only a header with flag bit 0x0001 continues the file; read state is reset
                    // as in setupFile, but writeCrc, writeFilter and the key carry over.
                    if (nextFile != null && (nextFile.flags & 0x0001) != 0) {
                        Format format = storage.format;
                        boolean hasVolumeHeader = storage.hasVolumeHeader();
                        long timestamp = nextFile.timeStamp;
                        if (timestamp <= 0) {
                            timestamp = nextFile.headerOffset + nextFile.headerSize(hasVolumeHeader);
                        }
                        format.setOffset(timestamp);
                        this.decoder = new Unpacker(storage.format);
                        this.currentFile = nextFile;
                        this.remainingBytes = nextFile.packedSize;
                        this.readCrc = -1L;
                        this.readCrc32.reset();
                        boolean hasReadFilter = nextFile.isEncrypted() && nextFile.attributes == 1 && nextFile.getHashData() == null;
                        this.readFilter = hasReadFilter ? new NetworkTypeReporter(2) : null;
                        if (nextFile.getHashData() != null) {
                            throwMissingPassword(nextFile);
                        }
                        continue;
                    }
                    throw new ContinuationException(
                            "Next volume lacks the split continuation header of '" + file.getFileName() + "'");
                }

                VolumeRequest nextVolume = volumeHandler.createRequest(storage, storage.volumeIndex);
                RarFileHeader file = this.currentFile;
                boolean checksumFailed = false;
                // Only compression method 0x14 and above with a dataSize other than -1 is checked
                // against the read CRC.
                if (file.compressionMethod >= 0x14 && file.dataSize != -1) {
                    checksumFailed = this.readCrc != ~file.dataSize;
                }
                if (checksumFailed) {
                    throw new MediaException();
                }

                try {
                    storage.switchVolume(nextVolume);
                } catch (IOException e) {
                    throw new MediaException(e);
                }
                RarFileHeader nextFile = storage.readNextHeader();
                // No further header ends the stream with -1; otherwise setupFile resets all state,
                // the write checksum included, for the next file.
                if (nextFile == null) {
                    return -1;
                }
                this.setupFile(nextFile);
                continue;
            }

            return bytesRead == -1 ? -1 : totalRead;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes the decoded bytes, then updates the write checksum in the archive's mode.
     */
    public final void write(byte[] data, int offset, int length) throws IOException {
        this.output.write(data, offset, length);
        if (this.archive.isLegacyFormat()) {
            // Legacy archives use a 16-bit add-and-rotate checksum.
            int crc = (int) this.writeCrc & 0xFFFF;
            // Caps the count at the bytes left in the array after offset.
            int bytesToProcess = data.length - offset;
            int count = length < bytesToProcess ? length : bytesToProcess;

            for (int i = 0; i < count; i++) {
                crc += (data[offset + i] & 255);
                crc &= 65535;
                // Adds each byte and rotates the 16-bit sum left by one; for example, 0x8000 plus
                // byte 1 gives 0x8001, which rotates to 0x0003.
                crc = (crc << 1 | crc >>> 15) & 65535;
            }
            // The short cast sign-extends, so 0x8000 is stored as -32768.
            this.writeCrc = (long) ((short) crc);
        } else if (this.writeFilter != null) {
            this.writeFilter.update(data, offset, length);
        } else {
            this.writeCrc32.update(data, offset, length);
            // Stored inverted and sign-extended, matching the -1 that setupFile starts with.
            this.writeCrc = (long)(int) (~this.writeCrc32.getValue());
        }
    }


    /**
     * Always throws; setupFile and read call it whenever a header carries hash data.
     */
    public final void throwMissingPassword(RarFileHeader header) throws MessageException {
        throw new MessageException("Missing password for encrypted RAR5 file " + header.getFileName());
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable leaves unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
