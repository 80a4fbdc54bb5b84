/*
 * Reassembles PSI sections from transport stream packet payloads and hands each complete section
 * to the consumer. consume first gathers a 3-byte header to learn the section length, then copies
 * bytes until the section is complete. It checks the CRC when section syntax is set and passes the
 * shared buffer limited to the section body. After seek, init, a 0xFF table id or a CRC failure,
 * it drops data until a packet flagged as starting a payload unit.
 */
package unnamed;

public final class SectionReader implements PayloadReader {
    public final ResultCallback consumer;
    /**
     * Reused for every section, so the consumer must finish with it before the next section
     * overwrites it.
     */
    public final ParsableByteArray buffer;

    /**
     * Bytes of the current section gathered so far, header included.
     */
    public int bytesRead;
    public int sectionLength;
    public boolean sectionSyntax;
    public boolean waitingForStart;

    public SectionReader(ResultCallback consumer) {
        this.consumer = consumer;
        this.buffer = new ParsableByteArray(32);
    }

    @Override
    public void seek() {
        this.waitingForStart = true;
    }

    @Override
    public void consume(
            int flags,
            ParsableByteArray data
    ) {
        int nextValidPosition = -1;
        // Bit 0 of flags marks a packet that starts a new section. Its first payload byte is the
        // pointer field, which says how far ahead that section begins.
        boolean payloadUnitStartIndicator =
                (flags & 1) != 0;

        if (payloadUnitStartIndicator) {
            int pointerField = data.readUnsignedByte();
            nextValidPosition = data.position + pointerField;
        }

        if (this.waitingForStart) {
            if (!payloadUnitStartIndicator) {
                return;
            }

            this.waitingForStart = false;
            // Skips the tail of a section begun in an earlier packet and lands on the first new
            // section.
            data.setPosition(nextValidPosition);
            this.bytesRead = 0;
        }

        while (data.bytesLeft() > 0) {
            if (this.bytesRead < 3) {
                if (this.bytesRead == 0) {
                    int tableId = data.readUnsignedByte();
                    // Peeks at the table id and steps back, so the byte is still copied into the
                    // header.
                    data.setPosition(data.position - 1);
                    // Table id 0xFF is stuffing, so the rest of the packet holds no section, and
                    // reading waits for the next start.
                    if (tableId == 255) {
                        this.waitingForStart = true;
                        return;
                    }
                }

                int bytesToRead = Math.min(
                        data.bytesLeft(),
                        3 - this.bytesRead
                );

                data.readBytes(
                        this.buffer.data,
                        this.bytesRead,
                        bytesToRead
                );
                this.bytesRead += bytesToRead;

                if (this.bytesRead == 3) {
                    this.buffer.setPosition(0);
                    this.buffer.setLimit(3);
                    this.buffer.skipBytes(1);

                    int byte1 = this.buffer.readUnsignedByte();
                    int byte2 = this.buffer.readUnsignedByte();
                    this.sectionSyntax = ((byte1 & 0x80) != 0);
                    // Example: header bytes 0xB0 and 0x0D give section syntax set and a length of
                    // 13 + 3 = 16 bytes, counting the 3 header bytes.
                    this.sectionLength =
                            ((byte1 & 0x0F) << 8 | byte2) + 3;

                    byte[] bufferData = this.buffer.data;
                    if (bufferData.length < this.sectionLength) {
                        int maximumCapacity = Math.max(
                                this.sectionLength,
                                bufferData.length * 2
                        );
                        // Grows to the needed size or to double the current size, capped at 4098:
                        // the largest 12-bit length, 4095, plus the header.
                        this.buffer.ensureCapacity(Math.min(4098, maximumCapacity));
                    }
                }

            } else {
                int bytesToRead = Math.min(
                        data.bytesLeft(),
                        this.sectionLength - this.bytesRead
                );

                data.readBytes(
                        this.buffer.data,
                        this.bytesRead,
                        bytesToRead
                );
                this.bytesRead += bytesToRead;

                if (this.bytesRead == this.sectionLength) {
                    if (this.sectionSyntax) {
                        // Run over the whole section including its trailing 4-byte CRC, the result
                        // is 0 when the data is intact.
                        if (AndroidVersion.crc32(
                                0,
                                this.sectionLength,
                                -1,
                                this.buffer.data
                        ) != 0) {
                            this.waitingForStart = true;
                            return;
                        }
                        // The limit leaves out the 4 CRC bytes, so the consumer sees only the
                        // section body.
                        this.buffer.setLimit(this.sectionLength - 4);
                    } else {
                        this.buffer.setLimit(this.sectionLength);
                    }

                    this.buffer.setPosition(0);
                    this.consumer.onResult(buffer);
                    // Reset for the next section, which may start later in the same packet.
                    this.bytesRead = 0;
                }
            }
        }
    }

    @Override
    public void init(
            TimestampAdjuster timestampAdjuster,
            ExtractorOutput extractorOutput,
            TrackMappingOutput trackMappingOutput
    ) {
        // Passes the init arguments on to the consumer, then waits for a payload unit start before
        // reading.
        this.consumer.onError(
                timestampAdjuster,
                extractorOutput,
                trackMappingOutput
        );
        this.waitingForStart = true;
    }
}
