/*
 * Gathers unrelated jobs behind one class whose constructors fill the untyped fields target and
 * state, so each method works only on an instance built for it. With a Context, it manages script
 * sources: downloadText fetches HTTPS text, importSourceIndex checks a downloaded index and stages
 * its entries, installSources downloads the chosen scripts and commits them, and updateSource and
 * removeSource change single entries, most of them returning listSourcesJson; the direct index
 * writes hold the SourceManager or SourceRegistry monitor. With a MediaCodec in target, thin
 * wrappers forward buffer calls, and the List constructor feeds caption tracks. Static helpers
 * decode bit-packed integers and map orientation, overlay and UI-mode names to codes.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.LoudnessCodecController;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.system.ErrnoException;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;
import android.view.inputmethod.InputMethodManager;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.CryptoInfo;
import androidx.media3.extractor.BinarySearchSeeker;
import androidx.media3.extractor.CeaUtil;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.ts.TsPayloadReader;

import com.github.junrar.io.Raw;
import com.github.junrar.unpack.vm.BitInput;

import java.io.InputStreamReader;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.io.TextStreamsKt;
import kotlin.ranges.IntRange;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;


import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SourceInstaller {
    /**
     * target and state have no fixed type: each constructor stores different objects there and
     * each method casts them, so a method called on an instance built by an unsuitable constructor
     * can fail with ClassCastException or NullPointerException.
     */
    public Object target, state;
    /**
     * Fixed at construction; only toString reads it, where 0 selects the "<target>: state" form.
     */
    public final int kind;


    /**
     * Source-management setup: the Context goes in target and one OkHttpClient in state, which
     * downloadText reuses for every request. Connect, read and whole-call limits are 15, 20 and 30
     * seconds. Redirects are turned off, so a 3xx answer reaches downloadText as an unsuccessful
     * response and is rejected; without this, the HTTPS and no-credentials check on the requested
     * URL would not cover the address actually fetched.
     */
    public SourceInstaller(Context context) {
        this.kind = 10;
        target = context;
        OkHttpClient.Builder httpClientSettings = new OkHttpClient.Builder();
        httpClientSettings.connectTimeout(15L, TimeUnit.SECONDS);
        httpClientSettings.readTimeout(20L, TimeUnit.SECONDS);
        httpClientSettings.callTimeout(30L, TimeUnit.SECONDS);
        httpClientSettings.followRedirects(false);
        state = httpClientSettings.build();
    }

    /**
     * Needs state to be the ParsableByteArray made by the TimestampAdjuster constructor; resetting
     * it to the shared empty array drops any bytes buffered before the seek and leaves a
     * zero-length reader.
     */
    public final void onSeekFinished() {
        ParsableByteArray reader = (ParsableByteArray) state;
        byte[] bArr = Util.EMPTY_BYTE_ARRAY;
        reader.reset(bArr, bArr.length);
    }

    @Override
    public String toString() {
        // Kind 0 expects both fields to be Strings set by the caller after the int constructor,
        // giving for example "<a>: b"; a non-String there throws ClassCastException, and every
        // other kind falls back to Object.toString.
        switch (kind) {
            case 0:
                return "<" + ((String) this.target) + ">: " + ((String) this.state);
            default:
                return super.toString();
        }
    }

    /**
     * Reads one variable-length integer from a junrar BitInput, where fgetbits peeks the next 16
     * bits without moving and faddbits advances; the top two bits of that window choose the width,
     * and each branch consumes exactly the bits it used.
     */
    public static int readCompactInt(BitInput buffer) {
        int x = buffer.fgetbits();

        // the two top bits select how the value is encoded
        int shiftedType = x & 0xC000;
        switch (shiftedType) {
            // Type 00: a 4-bit value follows the two type bits, 6 bits in all; for example the
            // window 0x2C00 gives (0x2C00 >>> 10) & 0xF = 11.
            case 0x0: {
                buffer.faddbits(6);
                return x >>> 10 & 0xf;
            }
            case 0x4000: {
                // Type 01 with the next four bits zero: the following 8 bits become a negative
                // number by filling the upper 24 bits with ones, so 14 bits are consumed and the
                // result lies in -256..-1; for example the window 0x4004 gives 0x01 | 0xFFFFFF00 =
                // -255.
                if ((x & 0x3c00) == 0) {
                    buffer.faddbits(14);
                    return x >>> 2 & 0xff | 0xffffff00;
                }
                // Otherwise type 01 carries an unsigned byte right after the type bits, 10 bits in
                // all, range 0..255.
                buffer.faddbits(10);
                return x >>> 6 & 0xff;
            }
            // Type 10: skip the type bits and return the next full 16 bits unsigned, 18 bits in
            // all.
            case 0x8000: {
                buffer.faddbits(2);
                int value = buffer.fgetbits();
                buffer.faddbits(16);
                return value;
            }
            // Type 11: two further 16-bit windows form a 32-bit value, high half first, 34 bits in
            // all.
            default: {
                buffer.faddbits(2);
                int high = buffer.fgetbits() << 16;
                buffer.faddbits(16);
                int value = high | buffer.fgetbits();
                buffer.faddbits(16);
                return value;
            }
        }
    }

    /**
     * Turns a JSON list of DeviceOrientation names into one integer code. Each name sets a bit in
     * count (portraitUp 1, landscapeLeft 2, portraitDown 4, landscapeRight 8), and key keeps the
     * bit of the first matched name, so for mixed masks the first-listed orientation decides. An
     * empty list gives -1; an unknown name raises NoSuchFieldException, rethrown unchecked through
     * sneakyThrow. Repeated names change nothing, since OR is idempotent.
     */
    public static int parseOrientations(SourceInstaller value, JSONArray jSONArray) {
        try {
            int count = 0;
            int key = 0;
            outer:
            for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                String string = jSONArray.getString(i2);
                for (int s : new int[]{1, 2, 3, 4}) {
                    String name;
                    if (s == 1) {
                        name = "DeviceOrientation.portraitUp";
                    } else if (s == 2) {
                        name = "DeviceOrientation.portraitDown";
                    } else if (s == 3) {
                        name = "DeviceOrientation.landscapeLeft";
                    } else if (s == 4) {
                        name = "DeviceOrientation.landscapeRight";
                    } else {
                        throw null;
                    }
                    if (name.equals(string)) {
                        // s - 1 maps the candidate index to a bit, and the bits are not in
                        // candidate order: portraitDown is 4 while landscapeLeft is 2.
                        switch (s - 1) {
                            case 0:
                                count |= 1;
                                break;
                            case 1:
                                count |= 4;
                                break;
                            case 2:
                                count |= 2;
                                break;
                            case 3:
                                count |= 8;
                                break;
                            default:
                                break;
                        }
                        // key is set only on the first match, because count is still zero only
                        // before any name matched.
                        if (key == 0) {
                            key = count;
                        }
                        // continue outer moves to the next array element after a match, so
                        // reaching the throw below means no candidate name matched.
                        continue outer;
                    }
                }
                throw new NoSuchFieldException(StringFormat.concat("No such DeviceOrientation: ", string));
            }
            if (count == 0) {
                return -1;
            }
            // Single-orientation masks map directly (2 gives 0, 4 gives 9, 8 gives 8, and 1 falls
            // to the default 1); the listed mixed masks defer to key. Example: [landscapeLeft,
            // portraitUp] gives count 3 and key 2, so the result is 0, while [portraitUp,
            // landscapeLeft] gives key 1 and the result 1.
            switch (count) {
                case 2:
                    return 0;
                case 3:
                case 6:
                case 7:
                case 9:
                case 12:
                case 13:
                case 14:
                    switch (key) {
                        case 2:
                            return 0;
                        case 4:
                            return 9;
                        case 8:
                            return 8;
                        default:
                            return 1;
                    }
                case 4:
                    return 9;
                case 5:
                    return 12;
                case 8:
                    return 8;
                case 10:
                    return 11;
                case 11:
                    return 2;
                case 15:
                    return 13;
                default:
                    return 1;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Packs text with its selection and composing ranges as base/extent pairs; the ints are
     * autoboxed and no range is checked, so a collapsed selection is just base equal to extent.
     */
    public static HashMap buildTextEditingState(String text, int selectionStart, int selectionEnd, int composingStart, int composingEnd) {
        HashMap hashMap = new HashMap();
        hashMap.put("text", text);
        hashMap.put("selectionBase", selectionStart); hashMap.put("selectionExtent", selectionEnd);
        hashMap.put("composingBase", composingStart); hashMap.put("composingExtent", composingEnd);
        return hashMap;
    }

    /**
     * Matches each JSON string against OverlayTarget.overlayName; ordinal 0 adds TOP_OVERLAYS and
     * ordinal 1 adds BOTTOM_OVERLAYS, while a name matching any other constant is accepted but
     * adds nothing. Duplicates are appended again, an empty array yields an empty list, and an
     * unknown name throws the declared NoSuchFieldException.
     */
    public static ArrayList parseSystemUiOverlays(SourceInstaller value, JSONArray jSONArray) throws NoSuchFieldException, JSONException {
        ArrayList arrayList = new ArrayList();
        outer:
        for (int i = 0; i < jSONArray.length(); i++) {
            String string = jSONArray.getString(i);
            for (OverlayTarget systemUiOverlay : OverlayTarget.values()) {
                if (systemUiOverlay.overlayName.equals(string)) {
                    int ordinal = systemUiOverlay.ordinal();
                    if (ordinal == 0) {
                        arrayList.add(OverlayTarget.TOP_OVERLAYS);
                    } else if (ordinal == 1) {
                        arrayList.add(OverlayTarget.BOTTOM_OVERLAYS);
                    }
                    continue outer;
                }
            }
            throw new NoSuchFieldException(StringFormat.concat("No such SystemUiOverlay: ", string));
        }
        return arrayList;
    }

    /**
     * Returns 1 to 4 for leanBack, immersive, immersiveSticky and edgeToEdge in that order; any
     * other string, null included, matches nothing and ends in NoSuchFieldException rethrown
     * unchecked.
     */
    public static int parseSystemUiMode(SourceInstaller value, String systemuimode) {
        try {
            for (int mode : new int[]{1, 2, 3, 4}) {
                String name;
                switch (mode) {
                    case 1:
                        name = "SystemUiMode.leanBack";
                        break;
                    case 2:
                        name = "SystemUiMode.immersive";
                        break;
                    case 3:
                        name = "SystemUiMode.immersiveSticky";
                        break;
                    case 4:
                        name = "SystemUiMode.edgeToEdge";
                        break;
                    default:
                        throw null;
                }

                if (name.equals(systemuimode)) {
                    int ordinal = mode - 1;
                    if (ordinal == 0) {
                        return 1;
                    } else if (ordinal == 1) {
                        return 2;
                    } else if (ordinal == 2) {
                        return 3;
                    }
                    return 4;
                }
            }
            throw new NoSuchFieldException(StringFormat.concat("No such SystemUiMode: ", systemuimode));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Describes one installed or staged SourceConfig: the key gains the "venera:" prefix that
     * updateSource, installSources and removeSource later match or strip, required is true only
     * for key jm, and user is false only when fileName is exactly jm.js, copy_manga.js or
     * manga_dex.js, since matches() needs the whole name.
     */
    public static JSONObject toPluginJson(SourceConfig value) throws JSONException {
        JSONObject other = new JSONObject()
                .put("key", "venera:" + value.key)
                .put("name", value.name)
                .put("version", value.version)
                .put("scriptVersion", value.scriptVersion)
                .put("enabled", value.enabled)
                .put("origin", "venera");
        boolean equals = value.key.equals("jm");
        return other
                .put("required", equals)
                .put("kind", "manga")
                .put(
                        "user",
                        !Pattern.compile("(jm|copy_manga|manga_dex)\\.js")
                                .matcher(value.fileName)
                                .matches()
                );
    }

    /**
     * Stores value as four little-endian bytes at index..index+3; Vector.set does not grow the
     * vector, so all four slots must already exist. Example: 0x12345678 writes 0x78, 0x56, 0x34,
     * 0x12.
     */
    public static void putIntLittleEndian(Vector vector, int index, int value) {
        vector.set(index, (byte) (value & 0xff));
        vector.set(index + 1, (byte) (value >>> 8 & 0xff));
        vector.set(index + 2, (byte) (value >>> 16 & 0xff));
        vector.set(index + 3, (byte) (value >>> 24 & 0xff));
    }

    /**
     * This and the wrappers below need target to hold a MediaCodec. Data always starts at offset 0
     * of the input buffer, so size counts from its start.
     */
    public final void queueInputBuffer(int index, int size, long presentationTimeUs, int flags) {
        ((MediaCodec) this.target).queueInputBuffer(index, 0, size, presentationTimeUs, flags);
    }

    public final void detachOutputSurface2() {
        ((MediaCodec) this.target).detachOutputSurface();
    }

    public final void flush() {
        ((MediaCodec) this.target).flush();
    }

    public final ByteBuffer getInputBuffer2(int index) {
        return ((MediaCodec) this.target).getInputBuffer(index);
    }

    public final ByteBuffer getOutputBuffer2(int index) {
        return ((MediaCodec) this.target).getOutputBuffer(index);
    }

    public final void setParameters2(Bundle parameters) {
        ((MediaCodec) this.target).setParameters(parameters);
    }

    /**
     * A zero timeout makes this a poll: it returns at once with a negative value when no input
     * buffer is free instead of blocking.
     */
    public final int dequeueInputBufferIndex() {
        return ((MediaCodec) this.target).dequeueInputBuffer(0L);
    }

    public final void setOutputSurface2(Surface surface){
        ((MediaCodec) this.target).setOutputSurface(surface);
    }



    public final void setVideoScalingMode2(int scalingMode) {
        ((MediaCodec)this.target)
                .setVideoScalingMode(scalingMode);
    }

    /**
     * Renders the buffer at the given system time in nanoseconds; note the argument order is
     * timestamp then index, the reverse of MediaCodec's. releaseOutputBuffer2 returns a buffer
     * without rendering it.
     */
    public final void renderOutputBuffer(long renderTimestampNs, int index) {
        ((MediaCodec)this.target)
                .releaseOutputBuffer(index, renderTimestampNs);
    }

    public final void releaseOutputBuffer2(int index) {
        ((MediaCodec) this.target).releaseOutputBuffer(index, false);
    }

    /**
     * Like queueInputBuffer, but converts the media3 CryptoInfo into the framework form for
     * encrypted samples, again from offset 0.
     */
    public final void queueSecureInputBuffer(int index, CryptoInfo encryption, long presentationTimeUs, int flags) {
        ((MediaCodec) this.target).queueSecureInputBuffer(index, 0, encryption.getFrameworkCryptoInfo(), presentationTimeUs, flags);
    }

    /**
     * Polls with zero timeout; the buffers-changed notice is swallowed, so callers see only a
     * buffer index, a format change or the try-again value.
     */
    public final int dequeueOutputBuffer2(MediaCodec.BufferInfo info) {
        int index;
        do {
            index = ((MediaCodec) this.target).dequeueOutputBuffer(info, 0L);
            // -3 means the output buffers changed; keep polling
        } while (index == -3);
        return index;
    }

    public final MediaFormat getOutputFormat2() {
        return ((MediaCodec)target).getOutputFormat();
    }

    /**
     * Caption setup: target keeps the caller's list of Formats, and state gets an equally sized
     * TrackOutput array whose slots stay null until createTracks fills them, so createTracks must
     * run before consumeUserData passes the array on.
     */
    public SourceInstaller(List outputs) {
        this.kind=15;
        this.target = outputs;
        state = new TrackOutput[outputs.size()];
    }

    /**
     * Kind 5 only allocates an eight-slot int array in state; no method in this class reads it.
     */
    public SourceInstaller()
    {
        this.kind=5;
        state = new int[8];
        target = null;
    }

    /**
     * Kind 4: the adjuster goes in target and a fresh empty ParsableByteArray in state, which
     * onSeekFinished resets.
     */
    public SourceInstaller(TimestampAdjuster outputProvider)
    {
        this.kind=4;
        target = outputProvider;
        state = new ParsableByteArray();
    }

    /**
     * Leaves target and state null; the caller must fill whatever later methods cast, such as two
     * Strings for kind 0 or a byte array for readBits and copyBytesInto.
     */
    public SourceInstaller(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 14: the extractor goes in state and target gets a four-byte ParsableBitArray.
     */
    public SourceInstaller(TsExtractor extractor) {
        this.kind = 14;
        this.state = extractor;
        this.target = new ParsableBitArray(new byte[4], 4);
    }

    /**
     * Forwards one user-data payload to CeaUtil.consumeCcData only when the leading int, the
     * second int and the type byte equal 434, 1195456820 and 3. With fewer than 9 bytes left (4 +
     * 4 + 1) nothing is read; otherwise the nine header bytes are consumed even on a mismatch, so
     * data's position moves either way.
     */
    public void consumeUserData(long timeUs, ParsableByteArray data) {
        if (data.bytesLeft() >= 9) {
            int startCode = data.readInt();
            int identifier = data.readInt();
            int typeCode = data.readUnsignedByte();
            if (startCode == 434 && identifier == 1195456820 && typeCode == 3) {
                CeaUtil.consumeCcData(timeUs, data, (TrackOutput[]) state);
            }
        }
    }

    /**
     * Copies from input, starting at srcOffset, into the byte array in target at destOffset, at
     * most byteCount bytes and no more than input holds past srcOffset. Nothing is copied when
     * destOffset is 262144 or more, and the loop also returns once i2 exceeds 262144 - destOffset.
     * Example: destOffset 0, srcOffset 2, byteCount 10 with a 5-byte input copies 3 bytes.
     */
    public final void copyBytesInto(int destOffset, int srcOffset, int byteCount, byte[] input) {
        if (destOffset >= 262144)
            return;
        for (int i2 = 0; i2 < Math.min(input.length - srcOffset, byteCount); i2++) {
            if (262144 - destOffset < i2)
                return;
            ((byte[]) target)[destOffset + i2] = input[srcOffset + i2];
        }
    }

    /**
     * Creates one track per Format held in target and stores each in the matching state slot, so
     * consumeUserData can write caption samples; index i keeps formats and outputs aligned.
     */
    public void createTracks(ExtractorOutput output, TsPayloadReader.TrackIdGenerator idGenerator) {
        TrackOutput[] outputs = (TrackOutput[]) this.state;
        for (int i = 0; i < outputs.length; i++) {
            // generateNewId must come before getTrackId and getFormatId on each pass, as
            // TrackIdGenerator requires, so every track gets a fresh id.
            idGenerator.generateNewId();
            TrackOutput trackOutput = output.track(idGenerator.getTrackId(), 3);
            Format format = (Format) ((List) this.target).get(i);
            String mimeType = format.sampleMimeType;
            // Only the CEA-608 and CEA-708 MIME types pass; anything else reaches
            // Checks.checkArgument with a false flag and the offending type in the message.
            boolean z = "application/cea-608".equals(mimeType) || "application/cea-708".equals(mimeType);
            Checks.checkArgument("Invalid closed caption MIME type provided: " + mimeType, z);
            // The output format takes only selection flags, language, accessibility channel and
            // initialization data from the supplied Format, plus the normalized MIME type and the
            // generator's format id.
            Format.Builder builder = new Format.Builder();
            builder.setId(idGenerator.getFormatId());
            builder.setSampleMimeType(MimeTypes.normalizeMimeType(mimeType));
            builder.setSelectionFlags(format.selectionFlags);
            builder.setLanguage(format.language);
            builder.setAccessibilityChannel(format.accessibilityChannel);
            builder.setInitializationData(format.initializationData);
            trackOutput.format(builder.build());
            outputs[i] = trackOutput;
        }
    }

    public final void onError(TimestampAdjuster timestampConverter, ExtractorOutput output, TsPayloadReader.TrackIdGenerator idGenerator) {
    }


    /**
     * Reads bitCount bits that start bitOffset bits after position in the target byte array,
     * treating four bytes as a little-endian int. Example: bitOffset 11, bitCount 5 loads from
     * position + 1, shifts right by 3 and masks with 0x1F.
     */
    public final int readBits(int position, int bitOffset, int bitCount) {
        int value = bitOffset / 8;
        byte[] data = (byte[]) this.target;
        int low = data[position + value] & 255;
        int offset = (data[value + 1 + position] & 255) << 8 | low | (data[value + 2 + position] & 255) << 16;
        // Four bytes from the computed index must exist. At most 32 bits are loaded, so a shift
        // plus bitCount above 32 loses top bits; bitCount 0 gives the mask -1 rather than 0,
        // because Java takes shift counts mod 32.
        return ((data[position + (value + 3)] & 255) << 24 | offset) >>> (bitOffset & 7) & -1 >>> 32 - bitCount;
    }


    /**
     * Writes value big-endian at offset: the target array goes through junrar's
     * Raw.writeIntBigEndian and any other array is written inline, with the same byte order both
     * ways. Example: 0x01020304 becomes 01 02 03 04.
     */
    public final void writeIntBigEndian(byte[] bytes, int offset, int value) {
        if (this.target == bytes) {
            Raw.writeIntBigEndian(bytes, offset, value);
            return;
        }
        bytes[offset] = (byte) ((value >>> 24) & 255);
        bytes[offset + 1] = (byte) ((value >>> 16) & 255);
        bytes[offset + 2] = (byte) ((value >>> 8) & 255);
        bytes[offset + 3] = (byte) (value & 255);
    }



    /**
     * Throws th unchanged, checked exceptions included: the cast to T is erased at runtime and T
     * is inferred as RuntimeException, so callers need not declare them. It never returns; the
     * RuntimeException return type lets callers write throw sneakyThrow(th) to end control flow.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Fetches srcUrl as UTF-8 text with a GET on the client built by the Context constructor.
     * Every failure, IOException included, leaves through sneakyThrow unchanged, so callers see
     * the original exception.
     */
    public final String downloadText(String srcUrl) throws IOException {
        try {
            Request.Builder requestBuilder = new Request.Builder();
            // Request.Builder.url rejects a string that is not a valid http or https URL with
            // IllegalArgumentException before the checks below.
            requestBuilder.url(srcUrl);
            requestBuilder.header("User-Agent", "h2read-source-manager/1");
            requestBuilder.method("GET", null);
            Request httpRequest = requestBuilder.build();

            HttpUrl httpUrl = httpRequest.url();
            // Only HTTPS URLs with empty user and password pass; otherwise Failures.fail is called
            // and null returned before any connection is made.
            if (!httpUrl.isHttps() || httpUrl.username().length() != 0 || httpUrl.password().length() != 0) {
                Failures.fail("\u6e90\u66f4\u65b0\u53ea\u63a5\u53d7\u4e0d\u542b\u8d26\u53f7\u4fe1\u606f\u7684 HTTPS URL");
                return null;
            }

            OkHttpClient httpClient = (OkHttpClient) this.state;
            // execute blocks the calling thread, bounded by the 30-second call timeout.
            Response response = httpClient.newCall(httpRequest).execute();
            String text;
            try {
                // Non-2xx responses, including redirects the client does not follow, raise
                // IllegalArgumentException carrying the HTTP code.
                if (!response.isSuccessful()) {
                    String message = "\u6e90\u76ee\u5f55\u8bf7\u6c42\u5931\u8d25\uff08HTTP " + response.code() + "\uff09";
                    throw new IllegalArgumentException(message);
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IllegalStateException("\u6e90\u76ee\u5f55\u4e3a\u7a7a");
                }
                InputStream stream = body.byteStream();
                // On a read failure the stream and then the response are closed with the error
                // attached before it propagates; on success they are closed in the same order
                // after the whole body is read.
                try {
                    text = TextStreamsKt.readText(new InputStreamReader(stream, Charsets.UTF_8));
                } catch (Throwable e) {
                    ObjectUtils.closeFinally(stream, e);
                    throw e;
                }
                stream.close();
            } catch (Throwable e) {
                ObjectUtils.closeFinally(response, e);
                throw e;
            }
            response.close();
            return text;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }


    /**
     * Lists every installed SourceConfig through toPluginJson first, then each cached registry
     * entry with the second origin string, kind manga when type is 2 and novel otherwise, and its
     * enabled flag looked up by key; here user is copied from builtin, while toPluginJson derives
     * it from the file name.
     */
    public String listSourcesJson() throws ErrnoException, IOException, NoSuchAlgorithmException, JSONException {
        JSONArray jSONArray = new JSONArray();
        SourceManager lock = SourceManager.INSTANCE;
        Context context = (Context) this.target;
        ArrayList installed = lock.installedItems(context);
        int size = installed.size();
        for (int i = 0; i < size; i++) {
            jSONArray.put(toPluginJson((SourceConfig) installed.get(i)));
        }
        for (SourceEntry entry : (List<SourceEntry>) SourceRegistry.instance.getCachedSources(context)) {
            jSONArray.put(new JSONObject().put("key", entry.getKey()).put("name", entry.name).put("version", String.valueOf(entry.version))
                    .put("enabled", SourceManager.isSourceEnabled(context, entry.getKey())).put("origin", "myacg")
                    .put("kind", entry.type == 2 ? "manga" : "novel")
                    .put("user", entry.builtin).put("repoName", entry.repoName));
        }
        return jSONArray.toString();
    }

    /**
     * First phase of a two-step import: downloads the index at str, checks it, and replaces the
     * staged list with its entries, which installSources later commits. Returns the staged list as
     * toPluginJson objects.
     */
    public String importSourceIndex(String str) throws ErrnoException, IOException, NoSuchAlgorithmException, JSONException {
        String downloadText = downloadText(str);
        JSONArray array = new JSONArray(downloadText);
        int length = array.length();
        // An index must hold 1 to 500 entries; an empty array or 501 entries calls Failures.fail
        // and returns null.
        if (length < 1 || length >= 501) {
            Failures.fail("\u6e90\u76ee\u5f55\u6570\u91cf\u5f02\u5e38");
            return null;
        }
        int count = array.length();
        // Every entry must be an object with a key of 1-100 letters, digits, underscores or
        // hyphens, and a fileName of 1-150 such characters or dots followed by .js; a missing
        // field throws JSONException from getString. All entries are checked before anything is
        // stored.
        for (int i = 0; i < count; i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            String key = jsonObject.getString("key");
            Pattern keyPattern = Pattern.compile("[A-Za-z0-9_-]{1,100}");
            if (!keyPattern.matcher(key).matches()) {
                Failures.fail("\u6e90\u7f16\u53f7\u4e0d\u5b89\u5168");
                return null;
            }
            String fileName = jsonObject.getString("fileName");
            Pattern fileNamePattern = Pattern.compile("[A-Za-z0-9_.-]{1,150}\\.js");
            if (!fileNamePattern.matcher(fileName).matches()) {
                Failures.fail("\u6e90\u6587\u4ef6\u540d\u4e0d\u5b89\u5168");
                return null;
            }
        }
        SourceManager lock = SourceManager.INSTANCE;
        Context context = (Context) this.target;
        // HttpUrl normalizes the URL, and that string becomes every entry's baseUrl, so script
        // files later resolve relative to the index URL itself.
        String normalizedUrl = HttpUrl.get(str).toString();
        // Holding the SourceManager monitor keeps this read-modify-write of the stored index from
        // interleaving with installSources and removeSource, which lock the same object.
        synchronized (lock) {
            String baseUrl = HttpUrl.get(normalizedUrl).toString();
            // The text is parsed again after stripping a leading byte-order mark and trimming;
            // this pass uses optString, so entries that are not objects or have a blank key or
            // fileName are skipped rather than rejected.
            JSONArray entries = new JSONArray(StringsKt.trim((CharSequence) StringsKt.removePrefix(downloadText, "\ufeff")).toString());
            ArrayList staged = new ArrayList<>();
            Set usedKeys = new LinkedHashSet<>();
            int entryCount = entries.length();
            for (int i = 0; i < entryCount; i++) {
                JSONObject object = entries.optJSONObject(i);
                if (object != null) {
                    String key = object.optString("key");
                    String fileName = object.optString("fileName");
                    if (!StringsKt.isBlank(key) && !StringsKt.isBlank(fileName)) {
                        // safeName is fileName without its last extension, with each run of
                        // characters outside letters, digits and underscore replaced by one
                        // underscore; for example my-src.v2.js gives my_src_v2.
                        int dot = StringsKt.lastIndexOf(fileName, '.', StringsKt.getLastIndex(fileName), false);
                        String baseName = dot == -1 ? fileName : fileName.substring(0, dot);
                        Pattern pattern = Pattern.compile("[^A-Za-z0-9_]+");
                        String safeName = pattern.matcher(baseName).replaceAll("_");
                        String uniqueKey;
                        // A repeated key becomes key_safeName, then key_safeName_2, _3 and so on
                        // until unused. Example: three entries keyed a with file x.js are staged
                        // as a, a_x and a_x_2.
                        if (!usedKeys.add(key)) {
                            uniqueKey = key + "_" + safeName;
                            int suffix = 2;
                            while (!usedKeys.add(uniqueKey)) {
                                uniqueKey = key + "_" + safeName + "_" + suffix;
                                suffix++;
                            }
                        } else {
                            uniqueKey = key;
                        }
                        // Staged entries are disabled and carry no script, script path or script
                        // version; name falls back to the key when absent.
                        staged.add(new SourceConfig(uniqueKey, Objects.requireNonNull(object.optString("name", key)), fileName,
                                Objects.requireNonNull(object.optString("version")), false, "", "", baseUrl, ""));
                    }
                }
            }
            // If nothing survived the filter, the import stops with IllegalArgumentException
            // before the stored index is touched.
            if (staged.isEmpty()) {
                throw new IllegalArgumentException("\u8fd9\u4e0d\u662f Venera index.json\uff0c\u8bf7\u9009\u62e9\u6b63\u786e\u7684\u6e90\u76ee\u5f55");
            }
            JSONObject index = SourceIndexStore.readIndex(context);
            // staged_items is overwritten, so a new import discards any earlier preview.
            index.put("staged_items", SourceManager.toJsonArray(staged));
            SourceIndexStore.writeIndex(context, index);
            staged.size();
        }
        JSONArray result = new JSONArray();
        // The result is read back from storage after the lock is released.
        ArrayList stagedItems = SourceManager.INSTANCE.stagedItems((Context) this.target);
        int size = stagedItems.size();
        for (int i = 0; i < size; i++) {
            result.put(toPluginJson((SourceConfig) stagedItems.get(i)));
        }
        return result.toString();
    }

    /**
     * Refreshes one source and returns listSourcesJson. Ids with the "venera:" prefix are
     * re-fetched from the index URL stored as their baseUrl; any other id is looked up in
     * SourceRegistry and reinstalled by repository name.
     */
    public String updateSource(String str) throws ErrnoException, IOException, URISyntaxException, NoSuchAlgorithmException, JSONException {
        SourceManager lock = SourceManager.INSTANCE;
        Context context = (Context) target;
        if (StringUtils.startsWith(str, "venera:", false)) {
            ArrayList installed = lock.installedItems(context);
            SourceConfig found = null;
            int size = installed.size();
            for (int i = 0; i < size; i++) {
                SourceConfig candidate = (SourceConfig) installed.get(i);
                if (("venera:" + candidate.key).equals(str)) {
                    found = candidate;
                    break;
                }
            }
            // An unknown id goes to Failures.failMissing and returns null.
            if (found == null) {
                Failures.failMissing("\u6e90\u4e0d\u5b58\u5728");
                return null;
            }
            String key = found.key;
            String baseUrl = found.baseUrl;
            String fileName = found.fileName;
            Pattern pattern = Pattern.compile("[A-Za-z0-9_.-]{1,150}\\.js");
            if (!pattern.matcher(fileName).matches()) {
                Failures.fail("\u6e90\u6587\u4ef6\u540d\u4e0d\u5b89\u5168");
                return null;
            }
            // Re-downloads the whole index; each element must be an object, or getJSONObject
            // throws JSONException.
            JSONArray array = new JSONArray(downloadText(HttpUrl.get(baseUrl).toString()));
            IntRange range = ObjectUtils.until(0, array.length());
            ArrayList entries = new ArrayList<>(CollectionSizes.sizeOrDefault(range));
            Iterator iterator = range.iterator();
            while (true) {
                IntIterator indexIterator = (IntIterator) iterator;
                if (!indexIterator.hasNext()) {
                    break;
                }
                entries.add(array.getJSONObject(indexIterator.nextInt()));
            }
            ArrayList matches = new ArrayList<>();
            int entryCount = entries.size();
            for (int i = 0; i < entryCount; i++) {
                JSONObject object = (JSONObject) entries.get(i);
                // An entry qualifies only when both key and fileName equal the installed ones;
                // zero or several matches stop the update through Failures.fail.
                if (ObjectUtils.areEqual(object.optString("key"), key) && ObjectUtils.areEqual(object.optString("fileName"), fileName)) {
                    matches.add(object);
                }
            }
            if (matches.size() != 1) {
                Failures.fail("\u6e90\u76ee\u5f55\u4e2d\u627e\u4e0d\u5230\u552f\u4e00\u7684\u5df2\u5b89\u88c5\u6e90\uff0c\u8bf7\u91cd\u65b0\u9884\u89c8\u5bfc\u5165");
                return null;
            }
            JSONObject entry = (JSONObject) CollectionsKt.single(matches);
            String entryFileName = entry.getString("fileName");
            // The script URL is fileName resolved against the index URL, so an index at
            // .../r/index.json with a.js fetches .../r/a.js.
            String script = downloadText(HttpUrl.get(baseUrl).resolve(entryFileName).toString());
            JSONObject header = com.welrarex.sevennovel.data.SourceScriptEngine.INSTANCE.inspectSourceScript(script);
            // The key declared inside the script must equal the installed key, otherwise the
            // stored version is left as it was.
            if (!ObjectUtils.areEqual(header.getString("key"), key)) {
                Failures.fail("\u811a\u672c\u6e90\u7f16\u53f7\u4e0e\u76ee\u5f55\u4e0d\u4e00\u81f4\uff0c\u5df2\u4fdd\u7559\u539f\u7248\u672c");
                return null;
            }
            String name = header.getString("name");
            String version = entry.getString("version");
            String scriptVersion = header.getString("version");
            // Name and scriptVersion come from the script header and version from the index entry;
            // key, fileName, enabled, baseUrl and the old script fields stay in the copy, while
            // the new script text goes to replaceSource separately.
            lock.replaceSource(context, found.copy(found.key, name, found.fileName, version, found.enabled, found.script, found.scriptFile, found.baseUrl, scriptVersion), script);
        } else {
            String repoName = SourceRegistry.instance.findSource(context, str).repoName;
            // A blank repository name ends in Failures.fail instead of an install.
            if (StringsKt.isBlank(repoName)) {
                Failures.fail("\u6b64\u6e90\u7f3a\u5c11\u8ba2\u9605\u4ed3\u5e93\u540d\uff0c\u8bf7\u4ece\u8ba2\u9605\u5217\u8868\u5b89\u88c5\u65b0\u7248\u672c");
                return null;
            }
            installRepository(repoName);
        }
        return listSourcesJson();
    }

    /**
     * Accepts a repository name of 1-200 characters with no slash or backslash, other than "." or
     * "..", and with no control character below space, then installs it and returns the refreshed
     * list. Any violation calls Failures.fail and returns null.
     */
    public String installRepository(String repoName) throws ErrnoException, IOException, NoSuchAlgorithmException, JSONException {
        int length = repoName.length();
        if (1 <= length && length < 201 && !TextUtils2.containsChar(repoName, '/') && !TextUtils2.containsChar(repoName, '\\')
                && !CollectionsKt.listOf(new String[]{".", ".."}).contains(repoName)) {
            for (int i = 0; i < repoName.length(); i++) {
                if (repoName.charAt(i) < ' ') {
                    Failures.fail("\u8ba2\u9605\u6e90\u540d\u79f0\u4e0d\u5b89\u5168");
                    return null;
                }
            }
            com.welrarex.sevennovel.data.myacg.MyAcgSources.installSource((Context) target, repoName);
            return listSourcesJson();
        }
        Failures.fail("\u8ba2\u9605\u6e90\u540d\u79f0\u4e0d\u5b89\u5168");
        return null;
    }

    /**
     * Second phase of the import: installs the chosen staged entries. All scripts are downloaded
     * and their declared keys checked before the lock is taken, so network waits do not hold the
     * SourceManager monitor, and a key mismatch throws before any script file or index is written.
     */
    public String installSources(List sources) throws ErrnoException, IOException, URISyntaxException, NoSuchAlgorithmException, JSONException {
        // More than 500 ids, or any id without the "venera:" prefix, calls Failures.fail and
        // returns null.
        if (sources.size() > 500) {
            Failures.fail("\u9009\u62e9\u6570\u91cf\u8fc7\u591a");
            return null;
        }
        ArrayList keys = new ArrayList<>(CollectionSizes.sizeOrDefault(sources));
        Iterator iterator = sources.iterator();
        while (iterator.hasNext()) {
            String source = (String) iterator.next();
            if (!StringUtils.startsWith(source, "venera:", false)) {
                Failures.fail("\u6e90\u7c7b\u578b\u9519\u8bef");
                return null;
            }
            keys.add(StringsKt.removePrefix(source, "venera:"));
        }
        Set selected = CollectionsKt.toSet(keys);
        ArrayList staged = SourceManager.INSTANCE.stagedItems((Context) this.target);
        ArrayList stagedKeys = new ArrayList<>(CollectionSizes.sizeOrDefault(staged));
        int stagedSize = staged.size();
        for (int i = 0; i < stagedSize; i++) {
            stagedKeys.add(((SourceConfig) staged.get(i)).key);
        }
        // Every selected key must be among the staged keys. An empty selection passes this
        // containsAll test, which is why the emptiness check follows it.
        if (!stagedKeys.containsAll(selected)) {
            Failures.fail("\u9009\u62e9\u4e0e\u9884\u89c8\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165");
            return null;
        }
        if (selected.isEmpty()) {
            Failures.fail("\u8bf7\u9009\u62e9\u8981\u5b89\u88c5\u7684\u6e90");
            return null;
        }
        LinkedHashMap scriptVersions = new LinkedHashMap<>();
        ArrayList chosen = new ArrayList<>();
        // chosen follows staged order, not the caller's, and repeated ids have already collapsed
        // in the set.
        for (int i = 0; i < stagedSize; i++) {
            Object o = staged.get(i);
            if (selected.contains(((SourceConfig) o).key)) {
                chosen.add(o);
            }
        }
        ArrayList downloads = new ArrayList<>(CollectionSizes.sizeOrDefault(chosen));
        int chosenSize = chosen.size();
        for (int i = 0; i < chosenSize; i++) {
            SourceConfig config = (SourceConfig) chosen.get(i);
            String script = downloadText(HttpUrl.get(config.baseUrl).resolve(config.fileName).toString());
            JSONObject header = com.welrarex.sevennovel.data.SourceScriptEngine.INSTANCE.inspectSourceScript(script);
            if (!ObjectUtils.areEqual(header.getString("key"), config.key)) {
                String message = config.name
                        + "\uff1a\u811a\u672c\u7f16\u53f7\u4e0e\u76ee\u5f55\u4e0d\u4e00\u81f4\uff1b\u672a\u5b89\u88c5\u4efb\u4f55\u6e90";
                throw new IllegalArgumentException(message);
            }
            // scriptVersions is keyed by source key and filled from each header before the commit
            // reads it back.
            scriptVersions.put(config.key, header.getString("version"));
            downloads.add(new Pair(config, script));
        }
        SourceManager lock = SourceManager.INSTANCE;
        Context context = (Context) this.target;
        synchronized (lock) {
            if (downloads.isEmpty() || downloads.size() > 500) {
                throw new IllegalArgumentException("\u8bf7\u9009\u62e9\u8981\u5b89\u88c5\u7684\u6e90");
            }
            ArrayList currentStaged = lock.stagedItems(context);
            int stagedCapacity = Checks.capacityFor(CollectionSizes.sizeOrDefault(currentStaged));
            LinkedHashMap stagedByKey = new LinkedHashMap<>(stagedCapacity < 16 ? 16 : stagedCapacity);
            int currentStagedSize = currentStaged.size();
            for (int i = 0; i < currentStagedSize; i++) {
                Object o = currentStaged.get(i);
                stagedByKey.put(((SourceConfig) o).key, o);
            }
            int downloadCount = downloads.size();
            ArrayList downloadKeys = new ArrayList<>(CollectionSizes.sizeOrDefault(downloads));
            for (int i = 0; i < downloadCount; i++) {
                downloadKeys.add(((SourceConfig) ((Pair) downloads.get(i)).getFirst()).key);
            }
            // Two downloads with the same key would overwrite each other in the merge, so that
            // case is rejected.
            if (CollectionsKt.toSet(downloadKeys).size() != downloads.size()) {
                throw new IllegalArgumentException("\u6240\u9009\u6e90\u91cd\u590d");
            }
            // Each downloaded config must still equal the current staged entry for its key, so an
            // import that replaced the preview after the downloads began aborts the install.
            for (int i = 0; i < downloadCount; i++) {
                SourceConfig config = (SourceConfig) ((Pair) downloads.get(i)).getFirst();
                if (!ObjectUtils.areEqual(stagedByKey.get(config.key), config)) {
                    throw new IllegalArgumentException("\u76ee\u5f55\u9884\u89c8\u5df2\u53d8\u66f4\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4");
                }
            }
            ArrayList installed = lock.installedItems(context);
            int installedCapacity = Checks.capacityFor(CollectionSizes.sizeOrDefault(installed));
            Map installedByKey = new LinkedHashMap<>(installedCapacity >= 16 ? installedCapacity : 16);
            int installedSize = installed.size();
            for (int i = 0; i < installedSize; i++) {
                Object o = installed.get(i);
                installedByKey.put(((SourceConfig) o).key, o);
            }
            // merged starts from the installed sources in their order; an already installed key is
            // replaced in place and a new key is appended, and each committed config is enabled
            // with its script, saved path and script version.
            LinkedHashMap merged = new LinkedHashMap<>(installedByKey);
            for (int i = 0; i < downloadCount; i++) {
                Pair pair = (Pair) downloads.get(i);
                SourceConfig config = (SourceConfig) pair.getFirst();
                String script = (String) pair.getSecond();
                // The script file is written here, inside the lock and before the index.
                String path = SourceManager.saveScript(context, config.key, script);
                String key = config.key;
                String scriptVersion = (String) scriptVersions.get(key);
                if (scriptVersion == null) {
                    scriptVersion = "";
                }
                merged.put(key, config.copy(config.key, config.name, config.fileName, config.version, true, script, path, config.baseUrl, scriptVersion));
            }
            JSONObject index = SourceIndexStore.readIndex(context);
            ArrayList installedKeys = new ArrayList<>(CollectionSizes.sizeOrDefault(downloads));
            for (int i = 0; i < downloadCount; i++) {
                installedKeys.add(((SourceConfig) ((Pair) downloads.get(i)).getFirst()).key);
            }
            Set installedKeySet = CollectionsKt.toSet(installedKeys);
            // Installing a key removes it from deleted_builtin_keys; getJSONArray throws
            // JSONException if the stored index lacks that array.
            JSONArray deleted = index.getJSONArray("deleted_builtin_keys");
            IntRange range = ObjectUtils.until(0, deleted.length());
            ArrayList deletedKeys = new ArrayList<>(CollectionSizes.sizeOrDefault(range));
            Iterator rangeIterator = range.iterator();
            while (((IntIterator) rangeIterator).hasNext()) {
                deletedKeys.add(deleted.getString(((IntIterator) rangeIterator).nextInt()));
            }
            ArrayList remainingDeleted = new ArrayList<>();
            int deletedCount = deletedKeys.size();
            for (int i = 0; i < deletedCount; i++) {
                Object o = deletedKeys.get(i);
                if (!installedKeySet.contains((String) o)) {
                    remainingDeleted.add(o);
                }
            }
            index.put("deleted_builtin_keys", new JSONArray(remainingDeleted));
            // items is rewritten and staged_items emptied in the same write, so one preview cannot
            // be committed twice.
            index.put("items", SourceManager.toJsonArray(CollectionsKt.toList(merged.values()))).put("staged_items", new JSONArray());
            SourceIndexStore.writeIndex(context, index);
            downloads.size();
        }
        return listSourcesJson();
    }

    /**
     * Removes one source and returns listSourcesJson. For "venera:" ids the config leaves items
     * and its key is added to deleted_builtin_keys; other ids are dropped from the registry index.
     */
    public final String removeSource(String str) throws ErrnoException, IOException, NoSuchAlgorithmException, JSONException {
        if (StringUtils.startsWith(str, "venera:", false)) {
            ArrayList installed = SourceManager.INSTANCE.installedItems((Context) this.target);
            SourceConfig found = null;
            int size = installed.size();
            for (int i = 0; i < size; i++) {
                SourceConfig candidate = (SourceConfig) installed.get(i);
                if (("venera:" + candidate.key).equals(str)) {
                    found = candidate;
                    break;
                }
            }
            if (found == null) {
                Failures.failMissing("\u6e90\u4e0d\u5b58\u5728");
                return null;
            }
            SourceManager lock = SourceManager.INSTANCE;
            // Key jm cannot be removed: Failures.fail is called and null returned.
            if (found.key.equals("jm")) {
                Failures.fail("JM \u662f\u5185\u7f6e\u5fc5\u9700\u6e90\uff0c\u4e0d\u80fd\u79fb\u9664");
                return null;
            }
            Context context = (Context) this.target;
            String key = found.key;
            synchronized (lock) {
                if (key.equals("jm")) {
                    lock.restoreRequired(context);
                } else {
                    // The installed list is re-read under the lock, so the filter works on current
                    // data rather than on the list searched above.
                    ArrayList current = lock.installedItems(context);
                    ArrayList kept = new ArrayList<>();
                    int currentSize = current.size();
                    for (int i = 0; i < currentSize; i++) {
                        Object o = current.get(i);
                        if (!ObjectUtils.areEqual(((SourceConfig) o).key, key)) {
                            kept.add(o);
                        }
                    }
                    JSONObject index = SourceIndexStore.readIndex(context);
                    JSONArray deleted = index.getJSONArray("deleted_builtin_keys");
                    IntRange range = ObjectUtils.until(0, deleted.length());
                    ArrayList deletedKeys = new ArrayList<>(CollectionSizes.sizeOrDefault(range));
                    Iterator rangeIterator = range.iterator();
                    while (((IntIterator) rangeIterator).hasNext()) {
                        deletedKeys.add(deleted.getString(((IntIterator) rangeIterator).nextInt()));
                    }
                    // LinkedHashSet keeps the existing order and holds the key once, even if it
                    // was already listed.
                    Set deletedSet = new LinkedHashSet<>(deletedKeys);
                    deletedSet.add(key);
                    index.put("deleted_builtin_keys", new JSONArray(CollectionsKt.toList(deletedSet)));
                    index.put("items", SourceManager.toJsonArray(kept));
                    SourceIndexStore.writeIndex(context, index);
                }
            }
        } else {
            SourceRegistry repository = SourceRegistry.instance;
            SourceEntry entry = repository.findSource((Context) this.target, str);
            // Only entries whose builtin flag is true go on to removal; others end in
            // Failures.fail.
            if (!entry.builtin) {
                Failures.fail("\u5185\u7f6e\u6e90\u4e0d\u80fd\u5378\u8f7d\uff0c\u53ef\u7528\u8ba2\u9605\u7248\u8986\u76d6\u66f4\u65b0");
                return null;
            }
            Context context = (Context) this.target;
            // Registry changes lock the SourceRegistry instance, not SourceManager.
            synchronized (repository) {
                List current = SourceRegistry.readVerifiedIndex(context);
                ArrayList kept = new ArrayList<>();
                Iterator iterator = current.iterator();
                while (iterator.hasNext()) {
                    Object o = iterator.next();
                    if (!((SourceEntry) o).getKey().equals(entry.getKey())) {
                        kept.add(o);
                    }
                }
                // The filtered list is saved before cachedIndex is cleared, and
                // archiveStaleScripts receives both the previous and the kept lists.
                SourceRegistry.saveIndex(context, kept);
                SourceRegistry.cachedIndex = null;
                SourceRegistry.archiveStaleScripts(context, current, kept);
            }
        }
        return listSourcesJson();
    }

}
