/*
 * Decodes a 32-bit MPEG audio frame header into version, sample rate, samples per frame, bitrate,
 * frame size and channel count. Sync, version, layer, bitrate-index and sample-rate-index checks
 * each return false before any field is written, so the fields hold meaningful values only after a
 * true result. Rates and bitrates come from kd0 lookup tables indexed by the header's bit fields.
 */
package unnamed;

import java.io.Serializable;

public final class FrameHeaderState {
    public int bitrate;
    public int channels;
    public int frameSize;
    public int samplesPerFrame;
    public int sampleRate;
    public Serializable sampleRateHolder;
    public int version;

    public boolean parseHeader(int i) {
        int i4;
        // The mask keeps the top 11 bits, the frame-sync pattern, which must all be ones.
        if ((-2097152 & i) != -2097152) {
            return false;
        }
        // Version bits 19-20: 3 is MPEG-1, 2 is MPEG-2, 0 is MPEG-2.5, and the reserved value 1 is
        // rejected.
        int i6 = (i >>> 19) & 3;
        if (i6 == 1) {
            return false;
        }
        // Layer bits 17-18: 3 is Layer I, 2 is Layer II, 1 is Layer III, and the reserved value 0
        // is rejected.
        int i7 = (i >>> 17) & 3;
        if (i7 == 0) {
            return false;
        }
        // Index 0 (free format) and 15 are rejected. Valid indexes 1-14 are used as i8 - 1 into
        // the bitrate tables.
        int i8 = (i >>> 12) & 15;
        if (i8 == 0 || i8 == 15) {
            return false;
        }
        // Sample-rate index 3 is reserved.
        int i9 = (i >>> 10) & 3;
        if (i9 == 3) {
            return false;
        }
        this.version = i6;
        this.sampleRateHolder = kd0.k[3 - i7];
        int i10 = kd0.l[i9];
        this.sampleRate = i10;
        // The table holds MPEG-1 rates. Version 2 halves the rate and version 0 quarters it, with
        // integer division.
        if (i6 == 2) {
            this.sampleRate = i10 / 2;
        } else if (i6 == 0) {
            this.sampleRate = i10 / 4;
        }
        // The padding bit adds one slot to the frame size.
        int i11 = (i >>> 9) & 1;
        if (i7 != 1) {
            if (i7 != 2) {
                if (i7 != 3) {
                    InternalErrors.a();
                    return false;
                }
                i4 = 384;
            } else {
                i4 = 1152;
            }
        } else if (i6 == 3) {
            i4 = 1152;
        } else {
            i4 = 576;
        }
        this.samplesPerFrame = i4;
        if (i7 == 3) {
            int i12 = i6 == 3 ? kd0.m[i8 - 1] : kd0.n[i8 - 1];
            this.bitrate = i12;
            this.frameSize = ((i12 * 12) / this.sampleRate) + i11;
            this.frameSize *= 4;
        } else {
            // The multiplier is 72 only for Layer III outside MPEG-1 and 144 otherwise. For
            // example, 144 * 128000 / 44100 = 417 with integer division, plus the padding.
            int i13 = 72;
            if (i6 == 3) {
                this.bitrate = i7 == 2 ? kd0.o[i8 - 1] : kd0.p[i8 - 1];
                this.frameSize = 144 * this.bitrate;
                this.frameSize = (this.frameSize / this.sampleRate) + i11;
            } else {
                int[] iArr = kd0.q;
                this.bitrate = iArr[i8 - 1];
                if (i7 != 1) {
                    i13 = 144;
                }
                this.frameSize = ((i13 * iArr[i8 - 1]) / this.sampleRate) + i11;
            }
        }
        // Channel-mode bits 6-7 equal to 3 mean a single channel; every other mode counts as two.
        this.channels = ((i >> 6) & 3) == 3 ? 1 : 2;
        return true;
    }
}
