/*
 * Reads an MPEG program stream and feeds each elementary stream to a reader. The read method works
 * as a state machine: 0 means call again, 1 means seek to seekPosition first, and -1 means the
 * input has ended. When the input length is known, a first phase jumps near the end to find the
 * last SCR and then to the start to find the first SCR, and the difference gives the duration.
 * Once, it then publishes either a seekable map backed by TimestampSeeker or an unseekable one.
 * After that, each call handles one header or PES packet, which is routed by stream ID to a
 * PesReader; new tracks are accepted only until a search limit is reached.
 */
package unnamed;

import android.util.SparseArray;

public final class MpegPsExtractor implements Extractor {
    public boolean hasAudio;
    public boolean hasVideo;

    /**
     * File position of the most recently discovered track. It is used to end track discovery.
     */
    public long firstPesPosition;
    /**
     * Once set, no new tracks are created and endTracks has already been called.
     */
    public boolean limitReached;
    public final TimestampAdjuster timestampAdjuster;
    public final ParsableByteArray scratch;
    /**
     * PES readers keyed by the stream ID byte.
     */
    public final SparseArray<PesReader> tracks;
    public final ScrReader scrReader;
    public boolean outputInitialized;
    public TimestampSeeker timestampSeeker;
    public ExtractorOutput output;

    public MpegPsExtractor() {
        TimestampAdjuster timestampAdjuster = new TimestampAdjuster(0L);
        this.timestampAdjuster = timestampAdjuster;
        this.scratch = new ParsableByteArray(4096);
        this.tracks = new SparseArray<>();
        this.scrReader = new ScrReader(0);
    }

    @Override
    public final boolean sniff(ExtractorInput extractorInput) {
        // 14 bytes cover the fixed part of a pack header.
        byte[] bArr = new byte[14];
        BufferedExtractorInput bufferedInput = (BufferedExtractorInput) extractorInput;
        bufferedInput.tryPeekFully(bArr, 0, 14, false);
        // Pack header start code followed by the MPEG-2 marker bits
        if (442 != (((bArr[0] & 255) << 24) | ((bArr[1] & 255) << 16) | ((bArr[2] & 255) << 8) | (bArr[3] & 255)) || (bArr[4] & 196) != 68 || (bArr[6] & 4) != 4 || (bArr[8] & 4) != 4 || (bArr[9] & 1) != 1 || (bArr[12] & 3) != 3) {
            return false;
        }
        // The low 3 bits of byte 13 give the stuffing length. For example, a value of 2 skips two
        // bytes before the next start code is checked.
        bufferedInput.advancePeekPosition(bArr[13] & 7, false);
        bufferedInput.tryPeekFully(bArr, 0, 3, false);
        // The pack must be followed by another 00 00 01 start-code prefix.
        if (1 == ((((bArr[0] & 255) << 16) | ((bArr[1] & 255) << 8)) | (bArr[2] & 255))) {
            return true;
        }
        return false;
    }

    /**
     * Resets the adjuster to target time j2 if no timestamp offset is known yet, or if a known
     * non-zero first sample time differs from j2. Per-track DTS state and readers are cleared so the next PTS
     * re-anchors timing.
     */
    @Override
    public final void seek(long j, long j2) {
        boolean z;
        SparseArray sparseArray = this.tracks;
        TimestampAdjuster timestampAdjuster = this.timestampAdjuster;
        // The offset is read under the adjuster's lock.
        synchronized (timestampAdjuster) {
            z = timestampAdjuster.getTimestampOffsetUs() == -9223372036854775807L;
        }
        if (z) {
            z = true;
        } else {
            long firstSampleTimestampUs;
            synchronized (timestampAdjuster) {
                firstSampleTimestampUs = timestampAdjuster.firstSampleTimestampUs;
            }
            z = (firstSampleTimestampUs == -9223372036854775807L || firstSampleTimestampUs == 0 || firstSampleTimestampUs == j2) ? false : true;
        }
        if (z) {
            timestampAdjuster.reset(j2);
        }
        // The pending seek operation is then resolved by handlePendingSeek on the next read.
        TimestampSeeker timestampSeeker = this.timestampSeeker;
        if (timestampSeeker != null) {
            timestampSeeker.startSeek(j2);
        }
        int i = 0;
        while (i < sparseArray.size()) {
            PesReader pesReader = (PesReader) sparseArray.valueAt(i);
            pesReader.seenDts = false;
            pesReader.reader.seek();
            i++;
        }
    }

    @Override
    public final int read(ExtractorInput extractInput, PositionHolder seekPosition) {
        MapsKt.checkNotNull(this.output);
        long length = extractInput.getLength();
        // This is 0 only when the length is unknown (-1). In that case the duration phase is
        // skipped and the input is read to the end.
        int lengthSign = length < -1L ? -1 : length == -1L ? 0 : 1;
        // -9223372036854775807L serves as the not-found or unset value in this method.
        long lastScr = -9223372036854775807L;
        ScrReader scrReader = this.scrReader;
        if (lengthSign != 0 && !scrReader.finished) {
            TimestampAdjuster timestampAdjuster = scrReader.timestampAdjuster;
            ParsableByteArray parsableByteArray = scrReader.scratch;
            if (!scrReader.lastScrDone) {
                // Search backwards from the end of the input for the last pack header
                long inputLength = extractInput.getLength();
                // At most the last 20000 bytes are searched. For example, a 1,000,000-byte input
                // is searched from 980,000.
                int searchLength = (int) Math.min(20000L, inputLength);
                long searchStart = inputLength - searchLength;
                if (extractInput.getPosition() != searchStart) {
                    seekPosition.position = searchStart;
                    // Asks the caller to reposition to searchStart and call read again.
                    return 1;
                }
                parsableByteArray.reset(searchLength);
                extractInput.resetPeekPosition();
                extractInput.peekFully(parsableByteArray.data, 0, searchLength);
                int start = parsableByteArray.position;
                // The scan starts at limit minus 4 so that the 4-byte code read stays inside the
                // buffer. The first valid SCR found from the end wins.
                for (int i = parsableByteArray.limit - 4; i >= start; i--) {
                    if (ScrReader.readPackStart(parsableByteArray.data, i) == 442) {
                        parsableByteArray.setPosition(i + 4);
                        long scrValue = ScrReader.readScrValue(parsableByteArray);
                        if (scrValue != -9223372036854775807L) {
                            lastScr = scrValue;
                            break;
                        }
                    }
                }
                // The result is recorded even when no SCR was found, so this search is never
                // repeated.
                scrReader.lastScr = lastScr;
                scrReader.lastScrDone = true;
                return 0;
            }
            // With no last SCR no duration can be derived, so consume is called instead of
            // searching for the first SCR.
            if (scrReader.lastScr == -9223372036854775807L) {
                scrReader.consume(extractInput);
                return 0;
            }
            if (!scrReader.firstScrDone) {
                // Search forwards from the start of the input for the first pack header
                int searchLength = (int) Math.min(20000L, extractInput.getLength());
                if (extractInput.getPosition() != 0L) {
                    seekPosition.position = 0L;
                    return 1;
                }
                parsableByteArray.reset(searchLength);
                extractInput.resetPeekPosition();
                extractInput.peekFully(parsableByteArray.data, 0, searchLength);
                int i = parsableByteArray.position;
                int limit = parsableByteArray.limit;
                long firstScr;
                while (true) {
                    // Stopping at limit minus 3 keeps the 4-byte read in bounds.
                    if (i >= limit - 3) {
                        firstScr = -9223372036854775807L;
                        break;
                    }
                    if (ScrReader.readPackStart(parsableByteArray.data, i) == 442) {
                        parsableByteArray.setPosition(i + 4);
                        firstScr = ScrReader.readScrValue(parsableByteArray);
                        if (firstScr != -9223372036854775807L) {
                            break;
                        }
                    }
                    i++;
                }
                scrReader.firstScr = firstScr;
                scrReader.firstScrDone = true;
                return 0;
            }
            long firstScr = scrReader.firstScr;
            if (firstScr == -9223372036854775807L) {
                scrReader.consume(extractInput);
                return 0;
            }
            long firstScrUs = timestampAdjuster.adjustTsTimestamp(firstScr);
            // For example, adjusted first and last SCRs of 1,000,000 and 61,000,000 give a
            // durationUs of 60,000,000.
            scrReader.durationUs = timestampAdjuster.adjustTsTimestamp(scrReader.lastScr) - firstScrUs;
            scrReader.consume(extractInput);
            return 0;
        }
        // The seek map is published only once, on the first read after the duration phase.
        if (!this.outputInitialized) {
            this.outputInitialized = true;
            long durationUs = scrReader.durationUs;
            if (durationUs != -9223372036854775807L) {
                TimestampAdjuster scrAdjuster = scrReader.timestampAdjuster;
                SeekTimeConverter converter = new SeekTimeConverter(19);
                PackTimestampSeeker packSeeker = new PackTimestampSeeker(scrAdjuster);
                TimestampSeeker seeker = this.timestampSeeker = new TimestampSeeker(converter, packSeeker, durationUs, durationUs + 1L, 0L, length, 188L, 1000);
                this.output.seekMap(seeker.seekMap);
            } else {
                this.output.seekMap(new UnseekableSeekMap(durationUs));
            }
        }
        TimestampSeeker timestampSeeker = this.timestampSeeker;
        // A pending seek takes priority over parsing until the seeker has finished it.
        if (timestampSeeker != null && timestampSeeker.seekOperation != null) {
            return timestampSeeker.handlePendingSeek(extractInput, seekPosition);
        }
        extractInput.resetPeekPosition();
        long remaining;
        if (lengthSign != 0) {
            remaining = length - extractInput.getPeekPosition();
        } else {
            remaining = -1L;
        }
        // Fewer than 4 bytes left, a failed peek, or a program end code all return -1.
        if (remaining == -1L || remaining >= 4L) {
            ParsableByteArray parsableByteArray2 = this.scratch;
            if (extractInput.tryPeekFully(parsableByteArray2.data, 0, 4, true)) {
                parsableByteArray2.setPosition(0);
                int readInt = parsableByteArray2.readInt();
                // 441 is the program end code
                if (readInt != 441) {
                    if (readInt == 442) {
                        extractInput.peekFully(parsableByteArray2.data, 0, 10);
                        parsableByteArray2.setPosition(9);
                        // Skips the 14-byte fixed header plus the stuffing length in the low 3
                        // bits of byte 9. For example, a stuffing length of 3 skips 17 bytes.
                        extractInput.skipFully((parsableByteArray2.readUnsignedByte() & 7) + 14);
                        return 0;
                    }
                    // A system header is skipped whole: its 2-byte length plus 6 for the start
                    // code and the length field. For example, a length of 12 skips 18 bytes.
                    if (readInt == 443) {
                        extractInput.peekFully(parsableByteArray2.data, 0, 2);
                        parsableByteArray2.setPosition(0);
                        extractInput.skipFully(parsableByteArray2.readUnsignedShort() + 6);
                        return 0;
                    }
                    // The top three bytes are not 00 00 01, so one byte is skipped to
                    // resynchronise.
                    if ((readInt & ~0xff) >> 8 != 1) {
                        extractInput.skipFully(1);
                        return 0;
                    }
                    int streamId = readInt & 255;
                    PesReader pesReader = this.tracks.get(streamId);
                    // Tracks are discovered only until the search limit is reached. After that,
                    // unknown streams are skipped.
                    if (!this.limitReached) {
                        if (pesReader == null) {
                            PlaybackListener esReader;
                            // ID 189 gets an AC-3 reader. IDs 192–223 (mask 224 equal to 192) get
                            // MPEG audio readers, and 224–239 (mask 240 equal to 224) get H.262
                            // video readers.
                            if (streamId == 189) {
                                esReader = new Ac3Reader();
                                this.hasAudio = true;
                                this.firstPesPosition = extractInput.getPosition();
                            } else if ((readInt & 224) == 192) {
                                esReader = new MpegAudioReader(null, 0);
                                this.hasAudio = true;
                                this.firstPesPosition = extractInput.getPosition();
                            } else if ((readInt & 240) == 224) {
                                esReader = new H262Reader(null);
                                this.hasVideo = true;
                                this.firstPesPosition = extractInput.getPosition();
                            } else {
                                esReader = null;
                            }
                            if (esReader != null) {
                                TrackIdGenerator idGenerator = new TrackIdGenerator(streamId, 256);
                                esReader.onLoaded(this.output, idGenerator);
                                pesReader = new PesReader(esReader, this.timestampAdjuster);
                                this.tracks.put(streamId, pesReader);
                            }
                        }
                        // Once both audio and video are found, the search ends 8192 bytes past the
                        // last new track; otherwise it ends at 1 MiB. For example, tracks found at
                        // 5000 and 6000 give a limit of 14192.
                        long maxSearchPosition = this.hasAudio && this.hasVideo ? this.firstPesPosition + 8192L : 1048576L;
                        if (extractInput.getPosition() > maxSearchPosition) {
                            this.limitReached = true;
                            this.output.endTracks();
                        }
                    }
                    extractInput.peekFully(parsableByteArray2.data, 0, 2);
                    parsableByteArray2.setPosition(0);
                    // The packet length field does not count the 4-byte start code or its own 2
                    // bytes, hence the +6.
                    int payloadLength = parsableByteArray2.readUnsignedShort() + 6;
                    if (pesReader == null) {
                        extractInput.skipFully(payloadLength);
                        return 0;
                    }
                    parsableByteArray2.reset(payloadLength);
                    extractInput.readFully(parsableByteArray2.data, 0, payloadLength);
                    // Position 6 skips the start code and the length field.
                    parsableByteArray2.setPosition(6);
                    PlaybackListener reader = pesReader.reader;
                    ParsableBitArray bits = pesReader.bits;
                    parsableByteArray2.readBytes(bits.data, 0, 3);
                    bits.setPosition(0);
                    // The first header byte is skipped. The next byte holds the PTS and DTS flags
                    // in its top two bits, and the third byte gives the header data length.
                    bits.skipBits(8);
                    pesReader.ptsFlag = bits.readBit();
                    pesReader.dtsFlag = bits.readBit();
                    bits.skipBits(6);
                    int headerDataLength = bits.readBits(8);
                    parsableByteArray2.readBytes(bits.data, 0, headerDataLength);
                    bits.setPosition(0);
                    TimestampAdjuster pesAdjuster = pesReader.timestampAdjuster;
                    // A packet without a PTS is passed on with a time of 0.
                    pesReader.timeUs = 0L;
                    if (pesReader.ptsFlag) {
                        // 33-bit PTS split into 3 + 15 + 15 bits with marker bits between
                        bits.skipBits(4);
                        long ptsHigh = (long) bits.readBits(3) << 30;
                        bits.skipBits(1);
                        long ptsMid = ptsHigh | bits.readBits(15) << 15;
                        bits.skipBits(1);
                        // For example, the parts 1, 2 and 3 give 1<<30 | 2<<15 | 3 = 1073807363.
                        long pts = ptsMid | bits.readBits(15);
                        bits.skipBits(1);
                        // The adjuster receives a DTS only once per track until seek clears
                        // seenDts, and it receives that DTS before the PTS. The return value is
                        // discarded.
                        if (!pesReader.seenDts && pesReader.dtsFlag) {
                            bits.skipBits(4);
                            long dtsHigh = (long) bits.readBits(3) << 30;
                            bits.skipBits(1);
                            int dtsMid = bits.readBits(15) << 15;
                            bits.skipBits(1);
                            long dts = dtsMid | dtsHigh | bits.readBits(15);
                            bits.skipBits(1);
                            pesAdjuster.adjustTsTimestamp(dts);
                            pesReader.seenDts = true;
                        }
                        pesReader.timeUs = pesAdjuster.adjustTsTimestamp(pts);
                    }
                    // The reader gets the time and flag 4 through onProgress, the remaining
                    // payload through onFailure, and then onBuffering(false).
                    reader.onProgress(pesReader.timeUs, 4);
                    reader.onFailure(parsableByteArray2);
                    reader.onBuffering(false);
                    // The limit is restored to the whole buffer before the scratch array is reused
                    // for the next packet.
                    parsableByteArray2.setLimit(parsableByteArray2.data.length);
                    return 0;
                }
            }
        }
        return -1;
    }

    @Override
    public final void init(ExtractorOutput extractorOutput) {
        // Must be called before read, which checks that output is not null.
        this.output = extractorOutput;
    }

    @Override
    public final void release() {
    }
}
