/*
 * Builds an MP4 file in memory as nested boxes, each made of its big-endian size, a four-letter
 * type and a body, joined by cat. make lays out ftyp, then moov describing one video track, then
 * mdat holding the samples back to back. The chunk offset inside moov must name where mdat's
 * payload starts. So make builds moov once with a zero offset to learn its size, then again with
 * the real offset.
 */
package com.welrarex.h2read_flutter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a small valid MP4: one 16x16 H.264 (baseline) video track of `frames` frames at 10 per
 * second, its SPS/PPS in avcC and each sample one length-prefixed slice. Enough for media3's
 * Mp4Extractor; the decoder the tests register does not decode.
 */
final class TinyMp4 {
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x0A, (byte) 0xDA, 0x79};
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x38, (byte) 0x80};

    static byte[] make(int frames) throws IOException {
        // Each sample is a 4-byte length of 12 followed by those 12 bytes, 16 bytes in all, which
        // is the size stsz records for every frame.
        byte[] sample = {0, 0, 0, 12, 0x65, (byte) 0x88, (byte) 0x84, 0, 0x33, (byte) 0xFF, 1, 2, 3, 4, 5, 6};
        // The timescale is 1000 and every sample lasts 100 ticks, so 10 frames give 1000 ticks,
        // one second.
        int duration = frames * 100;
        byte[] ftyp = box("ftyp", cat(ascii("isom"), i32(0x200), ascii("isomiso2avc1mp41")));
        byte[] avcC = box("avcC", cat(new byte[]{1, 0x42, (byte) 0xC0, 0x0A, (byte) 0xFF, (byte) 0xE1}, i16(SPS.length), SPS,
                new byte[]{1}, i16(PPS.length), PPS));
        byte[] avc1 = box("avc1", cat(new byte[6], i16(1), new byte[16], i16(16), i16(16), i32(0x480000), i32(0x480000),
                i32(0), i16(1), new byte[32], i16(0x18), i16(-1), avcC));
        byte[] sizes = new byte[0];
        for (int i = 0; i < frames; i++) {
            sizes = cat(sizes, i32(sample.length));
        }
        // Slot 4 is left null for stco and must be filled before stbl is joined, because cat
        // writes every part. stsc puts all frames in a single chunk, so stco needs only one
        // offset.
        byte[][] stblParts = {box("stsd", cat(i32(0), i32(1), avc1)), box("stts", cat(i32(0), i32(1), i32(frames), i32(100))),
                box("stsc", cat(i32(0), i32(1), i32(1), i32(frames), i32(1))), box("stsz", cat(i32(0), i32(0), i32(frames), sizes)), null};
        byte[] matrix = cat(i32(0x10000), i32(0), i32(0), i32(0), i32(0x10000), i32(0), i32(0), i32(0), i32(0x40000000));
        byte[] mvhd = box("mvhd", cat(i32(0), i32(0), i32(0), i32(1000), i32(duration), i32(0x10000), i16(0x100), new byte[10], matrix,
                new byte[24], i32(2)));
        byte[] tkhd = box("tkhd", cat(i32(3), i32(0), i32(0), i32(1), i32(0), i32(duration), new byte[8], i16(0), i16(0), i16(0),
                i16(0), matrix, i32(16 << 16), i32(16 << 16)));
        byte[] mdhd = box("mdhd", cat(i32(0), i32(0), i32(0), i32(1000), i32(duration), i16(0x55C4), i16(0)));
        byte[] hdlr = box("hdlr", cat(i32(0), i32(0), ascii("vide"), new byte[12], new byte[1]));
        byte[] dinf = box("dinf", box("dref", cat(i32(0), i32(1), box("url ", i32(1)))));
        byte[] vmhd = box("vmhd", cat(i32(1), new byte[8]));
        // stco points past ftyp, moov and the mdat header; moov's size does not depend on it.
        stblParts[4] = box("stco", cat(i32(0), i32(1), i32(0)));
        int moovSize = box("moov", cat(mvhd, box("trak", cat(tkhd, box("mdia", cat(mdhd, hdlr, box("minf", cat(vmhd, dinf,
                box("stbl", cat(stblParts)))))))))).length;
        // The payload starts after ftyp (8 + 4 + 4 + 16 = 32 bytes), moov and mdat's own 8-byte
        // header. The placeholder offset had the same fixed 4-byte width, so moovSize still holds.
        stblParts[4] = box("stco", cat(i32(0), i32(1), i32(ftyp.length + moovSize + 8)));
        byte[] moov = box("moov", cat(mvhd, box("trak", cat(tkhd, box("mdia", cat(mdhd, hdlr, box("minf", cat(vmhd, dinf,
                box("stbl", cat(stblParts))))))))));
        byte[] data = new byte[0];
        for (int i = 0; i < frames; i++) {
            data = cat(data, sample);
        }
        return cat(ftyp, moov, box("mdat", data));
    }

    /**
     * The size counts the 8-byte header too, so an empty body gives size 8.
     */
    private static byte[] box(String type, byte[] body) throws IOException {
        return cat(i32(body.length + 8), ascii(type), body);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] i32(int v) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeInt(v);
        return out.toByteArray();
    }

    private static byte[] i16(int v) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeShort(v);
        return out.toByteArray();
    }

    /**
     * Writes the parts in order; a null part throws, which is why stco is set before each use.
     */
    private static byte[] cat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }
}
