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

import io.flutter.embedding.engine.FlutterJNI;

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

/**
 * One class with many unrelated roles, picked by the constructor used. The constructor sets kind,
 * and kind decides what target and state hold. Each method casts those fields for one role only,
 * so calling it on an instance built for another role throws ClassCastException.
 */
public final class SourceInstaller implements PlatformViewHandler, PlatformViewDelegate, TimestampSearcher, SectionConsumer, CodecWrapper, ResultCallback, StreamComponent {
    public Object target, state;
    public final int kind;


    public SourceInstaller(Context context) {
        this.kind = 10;
        target = context;
        HttpClientBuilder httpClientSettings = new HttpClientBuilder();
        httpClientSettings.connectTimeout(15L);
        httpClientSettings.readTimeout(20L);
        // Only the whole-call limit names a unit here, 30 seconds.
        httpClientSettings.callTimeout(30L, TimeUnit.SECONDS);
        // Redirects are not followed, so only the URL checked in downloadText is ever requested.
        httpClientSettings.followRedirects = false;
        state = new HttpClient(httpClientSettings);
    }

    @Override
    public final void dispose(int viewId) {
        ((ViewHostController) state).trackView(viewId);
        ((ViewController) target).handler.dispose(viewId);
    }

    @Override
    public final void offset(int viewId, double top, double left) {
        ((ViewHostController) state).trackView(viewId);
        ((ViewController) target).handler.offset(viewId, top, left);
    }

    @Override
    public final void setDirection(int viewId, int direction) {
        ((ViewHostController) state).trackView(viewId);
        ((ViewController) target).handler.setDirection(viewId, direction);
    }

    @Override
    public final void onSeekFinished() {
        ByteArrayReader reader = (ByteArrayReader) state;
        byte[] bArr = AndroidVersion.EMPTY_BYTES;
        // Seeking drops buffered bytes by pointing the reader at an empty array.
        reader.resetData(bArr, bArr.length);
    }

    @Override
    public final void detachAccessibilityBridge() {
        ((ViewController) target).detachAccessibilityBridge();
        ((ViewHostController) state).detachAccessibilityBridge();
    }

    @Override
    public final void synchronizeToNativeViewHierarchy(boolean z) {
        ((ViewController) ((ViewController) target).handler.target).synchronizeToNativeHierarchy = z;
    }

    @Override
    public final void clearFocus(int viewId) {
        ((ViewHostController) state).trackView(viewId);
        ((ViewController) target).handler.clearFocus(viewId);
    }

    @Override
    public final void onTouch(TouchEvent touchEvent) {
        ((ViewHostController) state).trackView(touchEvent.viewId);
        ((ViewController) target).handler.onTouch(touchEvent);
    }

    @Override
    public final void createPlatformView(ViewRequest request) {
        ((ViewController) target).handler.createPlatformView(request);
        throw null;
    }

    @Override
    public final void trackView(int viewId) {
        ((ViewHostController) state).trackView(viewId);
        ((ViewController) target).trackView(viewId);
    }

    @Override
    public final boolean usesVirtualDisplay(int viewId) {
        ((ViewHostController) state).trackView(viewId);
        return ((ViewController) target).usesVirtualDisplay(viewId);
    }

    @Override
    public final void createHybridPlatformView(ViewRequest request) {
        FactoryRegistry registry = ((ViewHostController) ((ViewHostController) state).owner.target).registry;
        String viewType = request.viewType;
        // Only registered view types are accepted; otherwise IllegalStateException names the type.
        if (registry.factories.get(viewType) == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        }
        throw new ClassCastException();
    }

    @Override
    public final void resize(ResizeRequest resizeRequest, ResizeCallback resizeCallback) {
        ((ViewHostController) state).trackView(resizeRequest.viewId);
        ((ViewController) target).handler.resize(resizeRequest, resizeCallback);
    }

    @Override
    public final void attachAccessibilityBridge(io.flutter.view.b bridge) {
        ((ViewController) target).accessibility.bridge = bridge;
        ((ViewHostController) state).accessibility.bridge = bridge;
    }

    public SourceInstaller(Describable source, String message) {
        this.kind = 0;
        this.target = source.describe();
        this.state = message;
    }

    public SourceInstaller(Describable source, String format, Object[] args) {
        this.kind = 0;
        this.target = source.describe();
        this.state = String.format(format, args);
    }

    @Override
    public String toString() {
        switch (kind) {
            case 0:
                return "<" + ((String) this.target) + ">: " + ((String) this.state);
            default:
                return super.toString();
        }
    }

    /**
     * On API 33+, the input host is prepared before it is stored. This instance then becomes the
     * reply callback.
     */
    public SourceInstaller(InputHost value, InputMethodManager textInputManager, k80 channelReplyCallback) {
        this.kind = 7;
        if (Build.VERSION.SDK_INT >= 33) {
            CompatHelper.prepareInput(value);
        }
        this.state = value;
        this.target = textInputManager;
        channelReplyCallback.l = this;
    }

    public SourceInstaller(MessengerHost binaryMessenger, PackageManager packageManager) {
        this.kind = 3;
        k80 callHandler = new k80(18, this);
        this.target = packageManager;
        new f1(binaryMessenger, "flutter/processtext", CodecConstants.standard, null).v(callHandler);
    }

    /**
     * Reads one variable-length integer. The peeked value is used as 16 bits, and its top two bits
     * are a tag. The tag sets how many bits the value takes, so each case must skip exactly the
     * bits it read.
     */
    public static int readCompactInt(ParsableBuffer buffer) {
        int x = buffer.peekValue();

        // the two top bits select how the value is encoded
        int shiftedType = x & 0xC000;
        switch (shiftedType) {
            // Tag 00 is 2 tag bits plus a 4-bit value, 6 bits in all. Example: 0x1C00 gives 7.
            case 0x0: {
                buffer.skipBits(6);
                return x >>> 10 & 0xf;
            }
            case 0x4000: {
                // Tag 01 with a zero 4-bit field takes 14 bits. The 8 bits after the field come
                // back with the upper 24 bits set, so the result is in -256..-1. Example: 0x4014
                // gives 0xffffff05, which is -251.
                if ((x & 0x3c00) == 0) {
                    buffer.skipBits(14);
                    return x >>> 2 & 0xff | 0xffffff00;
                }
                // Tag 01 with a non-zero field is 2 tag bits plus an 8-bit value, 10 bits in all.
                // The value's top nibble is that non-zero field, so the result is in 16..255.
                // Example: 0x4400 gives 16.
                buffer.skipBits(10);
                return x >>> 6 & 0xff;
            }
            // Tag 10 drops the tag and uses the next 16 bits as the value.
            case 0x8000: {
                buffer.skipBits(2);
                int value = buffer.peekValue();
                buffer.skipBits(16);
                return value;
            }
            // Tag 11 takes the next 32 bits, read as two 16-bit halves with the high half first.
            default: {
                buffer.skipBits(2);
                int high = buffer.peekValue() << 16;
                buffer.skipBits(16);
                int value = high | buffer.peekValue();
                buffer.skipBits(16);
                return value;
            }
        }
    }

    /**
     * Each name sets a bit by the matched entry's ordinal: 0 sets 1, 1 sets 4, 2 sets 2 and 3 sets
     * 8. key keeps the bit of the first name listed. An empty array gives -1, and an unknown name
     * throws NoSuchFieldException.
     */
    public static int parseOrientations(SourceInstaller value, JSONArray jSONArray) {
        try {
            int count = 0;
            int key = 0;
            outer:
            for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                String string = jSONArray.getString(i2);
                for (int s : StringFormat.enumValues(4)) {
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
                        switch (StringFormat.ordinalOf(s)) {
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
                        if (key == 0) {
                            key = count;
                        }
                        continue outer;
                    }
                }
                throw new NoSuchFieldException(StringFormat.concat("No such DeviceOrientation: ", string));
            }
            if (count == 0) {
                return -1;
            }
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
                    // Sets with no combined value fall back to the first orientation listed.
                    // Example: landscapeLeft then portraitUp gives count 3 and key 2, so 0.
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

    public static HashMap buildTextEditingState(String text, int selectionStart, int selectionEnd, int composingStart, int composingEnd) {
        HashMap hashMap = new HashMap();
        hashMap.put("text", text);
        StringFormat.putRange(selectionStart, hashMap, "selectionBase", selectionEnd, "selectionExtent");
        StringFormat.putRange(composingStart, hashMap, "composingBase", composingEnd, "composingExtent");
        return hashMap;
    }

    /**
     * Unknown names throw. Only ordinals 0 and 1 add an entry, and repeated names are added again.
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
     * Returns 1 to 4 by ordinal; an unknown name throws.
     */
    public static int parseSystemUiMode(SourceInstaller value, String systemuimode) {
        try {
            for (int mode : StringFormat.enumValues(4)) {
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
                    int ordinal = StringFormat.ordinalOf(mode);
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
     * A null or missing key gives null, or 0 for brightness.
     */
    public static SystemBarAppearance parseSystemBarStyle(SourceInstaller value, JSONObject jSONObject) throws JSONException {
        return new SystemBarAppearance(jSONObject.isNull("statusBarColor") ? null : Integer.valueOf(jSONObject.getInt("statusBarColor")), jSONObject.isNull("statusBarIconBrightness") ? 0 : StringFormat.parseBrightness(jSONObject.getString("statusBarIconBrightness")), jSONObject.isNull("systemStatusBarContrastEnforced") ? null : Boolean.valueOf(jSONObject.getBoolean("systemStatusBarContrastEnforced")), jSONObject.isNull("systemNavigationBarColor") ? null : Integer.valueOf(jSONObject.getInt("systemNavigationBarColor")), jSONObject.isNull("systemNavigationBarIconBrightness") ? 0 : StringFormat.parseBrightness(jSONObject.getString("systemNavigationBarIconBrightness")), jSONObject.isNull("systemNavigationBarDividerColor") ? null : Integer.valueOf(jSONObject.getInt("systemNavigationBarDividerColor")), jSONObject.isNull("systemNavigationBarContrastEnforced") ? null : Boolean.valueOf(jSONObject.getBoolean("systemNavigationBarContrastEnforced")));
    }

    /**
     * required is true only for key "jm". user is false only when the whole file name is one of
     * the three listed scripts.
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
     * The vector must already reach index + 3. Example: 0x12345678 is stored as 78 56 34 12.
     */
    public static void putIntLittleEndian(Vector vector, int index, int value) {
        vector.set(index, (byte) (value & 0xff));
        vector.set(index + 1, (byte) (value >>> 8 & 0xff));
        vector.set(index + 2, (byte) (value >>> 16 & 0xff));
        vector.set(index + 3, (byte) (value >>> 24 & 0xff));
    }

    @Override
    public final void setOnFrameRenderedListener(CodecCallback codecCallback, Handler handler) {
        ((MediaCodec) this.target)
                .setOnFrameRenderedListener(new ListenerAdapter(this, codecCallback, 1), handler);
    }

    @Override
    public final void queueInputBuffer(int index, int size, long presentationTimeUs, int flags) {
        ((MediaCodec) this.target).queueInputBuffer(index, 0, size, presentationTimeUs, flags);
    }

    @Override
    public final void detachOutputSurface2() {
        ((MediaCodec) this.target).detachOutputSurface();
    }

    @Override
    public final void flush() {
        ((MediaCodec) this.target).flush();
    }

    @Override
    public final ByteBuffer getInputBuffer2(int index) {
        return ((MediaCodec) this.target).getInputBuffer(index);
    }

    @Override
    public final ByteBuffer getOutputBuffer2(int index) {
        return ((MediaCodec) this.target).getOutputBuffer(index);
    }

    @Override
    public final void setParameters2(Bundle parameters) {
        ((MediaCodec) this.target).setParameters(parameters);
    }

    @Override
    public final int dequeueInputBufferIndex() {
        // A zero timeout makes this non-blocking; it returns -1 when no buffer is free.
        return ((MediaCodec) this.target).dequeueInputBuffer(0L);
    }

    @Override
    public final void setOutputSurface2(Surface surface){
        ((MediaCodec) this.target).setOutputSurface(surface);
    }



    @Override
    public final void setVideoScalingMode2(int scalingMode) {
        ((MediaCodec)this.target)
                .setVideoScalingMode(scalingMode);
    }

    @Override
    public final void renderOutputBuffer(long renderTimestampNs, int index) {
        ((MediaCodec)this.target)
                .releaseOutputBuffer(index, renderTimestampNs);
    }

    @Override
    public final void releaseOutputBuffer2(int index) {
        ((MediaCodec) this.target).releaseOutputBuffer(index, false);
    }

    @Override
    public final void queueSecureInputBuffer(int index, EncryptionInfo encryption, long presentationTimeUs, int flags) {
        ((MediaCodec) this.target).queueSecureInputBuffer(index, 0, encryption.cryptoInfo, presentationTimeUs, flags);
    }

    @Override
    public final int dequeueOutputBuffer2(MediaCodec.BufferInfo info) {
        int index;
        do {
            index = ((MediaCodec) this.target).dequeueOutputBuffer(info, 0L);
            // -3 means the output buffers changed; keep polling
        } while (index == -3);
        return index;
    }

    @Override
    public final MediaFormat getOutputFormat2() {
        return ((MediaCodec)target).getOutputFormat();
    }

    /**
     * The codec is stopped first only on API 30 to 32. The finally block makes sure it is
     * unregistered on API 35+ and released even if stop throws.
     */
    @Override
    public final void release() {
        CodecHost codecHost = (CodecHost) this.state;
        MediaCodec mediaCodec = (MediaCodec) this.target;
        try {
            int i = AndroidVersion.sdkInt;
            if (i >= 30 && i < 33) {
                mediaCodec.stop();
            }
        } finally {
            if (AndroidVersion.sdkInt >= 35 && codecHost != null) {
                codecHost.unregister(mediaCodec);
            }
            mediaCodec.release();
        }
    }

    @Override
    public final boolean isSurfaceControlEnabled() {
        FlutterJNI flutterJNI = ((ViewHostController) this.state).flutterJNI;
        if (flutterJNI == null) {
            return false;
        }
        return flutterJNI.IsSurfaceControlEnabled();
    }

    @Override
    public void reply(Object result) {
        CodecHost host = (CodecHost) this.state;
        ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue) host.queue;
        ConfigGeneration generation = (ConfigGeneration) this.target;
        queue.remove(generation);
        // The generation leaves the queue when its reply arrives. The log fires only when other
        // generations remain.
        if (!((ConcurrentLinkedQueue) host.queue).isEmpty()) {
            Log.e("SettingsChannel", "The queue becomes empty after removing config generation " + generation.number);
        }
    }

    public SourceInstaller(TrackSource source) {

        this.kind=6;
        this.target = source;
        this.state = new ArrayList();
        ((ArrayList) state)
                .add(new TrackEntry(source, new int[] {1}));

    }

    public SourceInstaller(MessengerHost binaryMessenger, int kind) {
        this.kind = kind;
        // Kind 13 binds the text input channel. Any other kind binds the platform channel but
        // keeps the kind given.
        switch (kind) {
            case 13: {
                CallRouter router = new CallRouter(7, this);
                f1 channel = new f1(binaryMessenger, "flutter/textinput", f30.r, null);
                this.target = channel;
                channel.v(router);
                return;
            }
            default: {
                k80 callHandler = new k80(7, this);
                f1 channel = new f1(binaryMessenger, "flutter/platform", f30.r, null);
                this.target = channel;
                channel.v(callHandler);
                return;
            }
        }
    }

    public SourceInstaller(List outputs) {
        this.kind=15;
        this.target = outputs;
        state = new mv0[outputs.size()];
    }

    public SourceInstaller(CallRouter channel) {
        this.kind=16;
        MediaBridge bridge = new MediaBridge(6, (byte) 0);
        this.target = channel;
        this.state = bridge;
    }

    public SourceInstaller()
    {
        this.kind=5;
        state = new int[8];
        target = null;
    }

    public SourceInstaller(TimestampConverter outputProvider)
    {
        this.kind=4;
        target = outputProvider;
        state = new ByteArrayReader();
    }

    public SourceInstaller(MediaCodec codec, CodecHost host) {
        this.kind = 12;
        this.target = codec;
        this.state = host;
        // On API 35+, the codec joins the host's set when the controller is absent or accepts it.
        // Adding the same codec twice fails checkState. release undoes this.
        if (AndroidVersion.sdkInt >= 35 && host != null) {
            LoudnessCodecController controller = (LoudnessCodecController) host.controller;
            if (controller == null || controller.addMediaCodec(codec)) {
                Checks.checkState(((HashSet) host.codecs).add(codec));
            }
        }
    }

    public SourceInstaller(AudioLogger logger) {
        this.kind = 9;
        this.target = logger;
        this.state = new HashMap<>();
    }

    public SourceInstaller(int kind) {
        this.kind = kind;
    }

    public SourceInstaller(CodecHost host, ConfigGeneration generation) {
        this.kind = 8;
        this.state = host;
        this.target = generation;
    }

    public SourceInstaller(bw0 extractor) {
        this.kind = 14;
        this.state = extractor;
        this.target = new SectionSyntaxReader(new byte[4], 4);
    }

    /**
     * Scans at most 20000 bytes from the current position for start code 0x1BA (442). It keeps the
     * adjusted timestamp of the last one seen at or before targetTimestamp. -9223372036854775807L
     * marks "no timestamp yet" throughout.
     */
    @Override
    public final SearchResult searchTimestamp(PeekableInput input, long targetTimestamp) {
        long position = input.getPosition();
        int bytesToSearch = (int) Math.min(20000L, input.getLength() - position);
        ByteArrayReader buffer = (ByteArrayReader) this.state;
        buffer.resetTo(bytesToSearch);
        input.peekFully(buffer.data, 0, bytesToSearch);
        int lastPackEnd = -1;
        int lastPackStart = -1;
        long lastTimestamp = -9223372036854775807L;
        // Any byte that does not begin code 442 is skipped one at a time. This lets the scan start
        // at an arbitrary offset.
        while (buffer.bytesLeft() >= 4) {
            if (StartCodes.peekCode(buffer.data, buffer.position) != 442) {
                buffer.skipBytes(1);
                continue;
            }
            buffer.skipBytes(4);
            long scr = ScrReader.readScr(buffer);
            if (scr != -9223372036854775807L) {
                long adjusted = ((TimestampConverter) this.target).adjust(scr);
                // The first timestamp already past the target means the target lies before this
                // window, so the result is type -1 with the window start. A later one means the
                // target sits between the previous match and this one, so the result is type 0 at
                // the previous match.
                if (adjusted > targetTimestamp) {
                    if (lastTimestamp == -9223372036854775807L) {
                        return new SearchResult(-1, adjusted, position);
                    }
                    return new SearchResult(0, -9223372036854775807L, position + lastPackStart);
                }
                lastTimestamp = adjusted;
                lastPackStart = buffer.position;
                // Stops early when the target lies less than 100000 after this timestamp. Example:
                // with target 1000000, a match at 950000 returns here, because 1050000 > 1000000.
                if (100000L + lastTimestamp > targetTimestamp) {
                    return new SearchResult(0, -9223372036854775807L, position + lastPackStart);
                }
            }
            int limit = buffer.limit;
            skipPack:
            {
                // The 10th byte after the start code holds the stuffing length in its low 3 bits.
                // Any field that would run past the window ends the scan of this window.
                if (buffer.bytesLeft() < 10) {
                    buffer.setPosition(limit);
                } else {
                    buffer.skipBytes(9);
                    int stuffingLength = buffer.readUnsignedByte() & 7;
                    if (buffer.bytesLeft() < stuffingLength) {
                        buffer.setPosition(limit);
                    } else {
                        buffer.skipBytes(stuffingLength);
                        if (buffer.bytesLeft() >= 4) {
                            // An optional 0x1BB (443) block follows, with its own 2-byte length.
                            if (StartCodes.peekCode(buffer.data, buffer.position) == 443) {
                                buffer.skipBytes(4);
                                int headerLength = buffer.readUnsignedShort();
                                if (buffer.bytesLeft() < headerLength) {
                                    buffer.setPosition(limit);
                                    break skipPack;
                                }
                                buffer.skipBytes(headerLength);
                            }
                            // Skips each following block that starts with a 0x000001 prefix and
                            // has a 2-byte length. It stops at the next 0x1BA, at 0x1B9 (441), or
                            // at bytes without the prefix. A length that overshoots is clamped to
                            // the window end.
                            while (buffer.bytesLeft() >= 4) {
                                int code = StartCodes.peekCode(buffer.data, buffer.position);
                                if (code == 442 || code == 441 || code >>> 8 != 1) {
                                    break;
                                }
                                buffer.skipBytes(4);
                                if (buffer.bytesLeft() < 2) {
                                    buffer.setPosition(limit);
                                    break;
                                }
                                int packetLength = buffer.readUnsignedShort();
                                buffer.setPosition(Math.min(buffer.limit, buffer.position + packetLength));
                            }
                        } else {
                            buffer.setPosition(limit);
                        }
                    }
                }
            }
            lastPackEnd = buffer.position;
        }
        // Every timestamp found was before the target, so type -2 tells the caller to search after
        // the last match's end. NO_RESULT means no usable timestamp was found at all.
        if (lastTimestamp != -9223372036854775807L) {
            return new SearchResult(-2, lastTimestamp, position + lastPackEnd);
        }
        return SearchResult.NO_RESULT;
    }

    /**
     * Needs 9 bytes: two ints and a byte. They are consumed whether or not they match. Only data
     * with all three expected markers reaches the caption outputs.
     */
    public void consumeUserData(long timeUs, ByteArrayReader data) {
        if (data.bytesLeft() >= 9) {
            int startCode = data.readInt();
            int identifier = data.readInt();
            int typeCode = data.readUnsignedByte();
            if (startCode == 434 && identifier == 1195456820 && typeCode == 3) {
                Helpers.consumeCcData(timeUs, data, (mv0[]) state);
            }
        }
    }

    /**
     * Keeps one SoundPool per distinct AudioAttributes, each allowing up to 32 streams. The load
     * listener is set before the pool is stored.
     */
    public void ensureSoundPool(AudioAttributesSpec spec) {
        AudioAttributes attributes = spec.toAudioAttributes();
        HashMap pools = (HashMap) this.state;
        if (!pools.containsKey(attributes)) {
            SoundPool pool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(32).build();
            ((AudioLogger) this.target).log("Create SoundPool with " + attributes);
            PoolEntry entry = new PoolEntry(Objects.requireNonNull(pool));
            pool.setOnLoadCompleteListener(new LoadListener(this, entry));
            pools.put(attributes, entry);
        }
    }

    /**
     * Nothing is copied once destOffset reaches 262144. The count is the smaller of byteCount and
     * the bytes left in input after srcOffset. Example: 10 input bytes, srcOffset 4 and byteCount
     * 100 copy 6 bytes.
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

    @Override
    public final void onResult(ByteArrayReader reader) {

        bw0 extractor = (bw0) this.state;
        SparseArray sparseArray = extractor.h;
        SectionSyntaxReader sectionReader = (SectionSyntaxReader) this.target;
        // The first byte must be 0 and the top bit of the second must be set; otherwise the
        // section is ignored. If the first byte is non-zero, the second is not read.
        if (reader.readUnsignedByte() == 0 && (reader.readUnsignedByte() & 128) != 0) {
            reader.skipBytes(6);
            // The rest of the section is read as 4-byte entries: a 16-bit number, 3 skipped bits
            // and a 13-bit id. Number 0 is skipped. Every other id gets a PmtSectionHandler reader
            // once, and extractor.n counts each newly added reader.
            int a = reader.bytesLeft() / 4;
            for (int i = 0; i < a; i++) {
                reader.readBytes(sectionReader.data, 0, 4);
                sectionReader.setPosition(0);
                int i2 = sectionReader.readBits(16);
                sectionReader.skipBits(3);
                if (i2 == 0) {
                    sectionReader.skipBits(13);
                } else {
                    int i3 = sectionReader.readBits(13);
                    if (sparseArray.get(i3) == null) {
                        sparseArray.put(i3, new nk0(new PmtSectionHandler(extractor, i3)));
                        extractor.n++;
                    }
                }
            }
            // Unless extractor.a is 2, the reader at id 0 is dropped once a table has been
            // handled.
            if (extractor.a != 2) {
                sparseArray.remove(0);
            }
        }

    }

    /**
     * Each caption format gets a fresh track id and its output in the same slot index. The MIME
     * type must be CEA-608 or CEA-708, or checkArgument fails.
     */
    public void createTracks(OutputSink output, TrackIds idGenerator) {
        mv0[] outputs = (mv0[]) this.state;
        for (int i = 0; i < outputs.length; i++) {
            idGenerator.nextId();
            idGenerator.checkInitialized();
            mv0 trackOutput = output.track(idGenerator.trackId, 3);
            Format3 format = (Format3) ((List) this.target).get(i);
            String mimeType = format.mimeType;
            boolean z = "application/cea-608".equals(mimeType) || "application/cea-708".equals(mimeType);
            Checks.checkArgument("Invalid closed caption MIME type provided: " + mimeType, z);
            FormatBuilder builder = new FormatBuilder();
            idGenerator.checkInitialized();
            builder.id = idGenerator.formatId;
            builder.mimeType = MimeTypeHelper.normalize(mimeType);
            builder.selectionFlags = format.selectionFlags;
            builder.language = format.language;
            builder.accessibilityChannel = format.accessibilityChannel;
            builder.initializationData = format.initializationData;
            trackOutput.d(new Format3(builder));
            outputs[i] = trackOutput;
        }
    }

    @Override
    public final void onError(TimestampConverter timestampConverter, OutputSink output, TrackIds idGenerator) {
    }


    @Override
    public final long createTexturePlatformView(ViewRequest request) {
        ((ViewController) this.target).handler.createTexturePlatformView(request);
        throw null;
    }

    /**
     * Reads bitCount bits starting bitOffset bits into data at byte position, with bytes taken
     * little-endian. Four bytes from position + bitOffset/8 must exist. bitCount + (bitOffset & 7)
     * must not exceed 32. A bitCount of 0 gives a shift of 32, which Java reduces to 0, so every
     * bit is kept. Example: bytes B4 01 00 00 with bitOffset 2 and bitCount 4 give 13.
     */
    public final int readBits(int position, int bitOffset, int bitCount) {
        int value = bitOffset / 8;
        byte[] data = (byte[]) this.target;
        int low = data[position + value] & 255;
        int offset = (data[value + 1 + position] & 255) << 8 | low | (data[value + 2 + position] & 255) << 16;
        return ((data[position + (value + 3)] & 255) << 24 | offset) >>> (bitOffset & 7) & -1 >>> 32 - bitCount;
    }


    /**
     * Writes big-endian, for example 0x0A0B0C0D as 0A 0B 0C 0D. The target array itself goes
     * through ByteWriter.writeInt.
     */
    public final void writeIntBigEndian(byte[] bytes, int offset, int value) {
        if (this.target == bytes) {
            ByteWriter.writeInt(bytes, offset, value);
            return;
        }
        bytes[offset] = (byte) ((value >>> 24) & 255);
        bytes[offset + 1] = (byte) ((value >>> 16) & 255);
        bytes[offset + 2] = (byte) ((value >>> 8) & 255);
        bytes[offset + 3] = (byte) (value & 255);
    }



    /**
     * The generic cast is erased, so checked exceptions pass through without being declared.
     * Callers write "throw sneakyThrow(th)" so the compiler sees the method end; the throw itself
     * happens inside.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

    public final String downloadText(String srcUrl) throws IOException {
        try {
            BackgroundState requestBuilder = new BackgroundState();
            requestBuilder.url(srcUrl);
            requestBuilder.header("User-Agent", "h2read-source-manager/1");
            requestBuilder.method("GET", null);
            HttpRequest httpRequest = requestBuilder.build();

            // Before any network call, the request is refused with a failure unless the parsed
            // URL's i flag is set and both b and c are empty.
            e00 httpUrl = httpRequest.url;
            if (!httpUrl.i || httpUrl.b.length() != 0 || httpUrl.c.length() != 0) {
                Failures.fail("\u6e90\u66f4\u65b0\u53ea\u63a5\u53d7\u4e0d\u542b\u8d26\u53f7\u4fe1\u606f\u7684 HTTPS URL");
                return null;
            }

            HttpClient httpClient = (HttpClient) this.state;
            HttpResponse response = new Job2(httpRequest, httpClient).execute();
            String text;
            try {
                // A failed status throws IllegalArgumentException with the status code. A missing
                // body throws IllegalStateException. The stream and the response are closed on
                // both the success and the failure path.
                if (!response.isSuccessful()) {
                    String message = "\u6e90\u76ee\u5f55\u8bf7\u6c42\u5931\u8d25\uff08HTTP " + response.code + "\uff09";
                    throw new IllegalArgumentException(message);
                }
                ResponseContent body = response.body;
                if (body == null) {
                    throw new IllegalStateException("\u6e90\u76ee\u5f55\u4e3a\u7a7a");
                }
                InputStream stream = body.stream();
                try {
                    text = f30.A(stream, 6);
                } catch (Throwable e) {
                    LangUtils.closeFinally(stream, e);
                    throw e;
                }
                stream.close();
            } catch (Throwable e) {
                LangUtils.closeFinally(response, e);
                throw e;
            }
            response.close();
            return text;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }


    public String listSourcesJson() throws ErrnoException, IOException, NoSuchAlgorithmException, JSONException {
        JSONArray jSONArray = new JSONArray();
        SourceManager lock = SourceManager.lock;
        Context context = (Context) this.target;
        ArrayList installed = lock.installedItems(context);
        int size = installed.size();
        for (int i = 0; i < size; i++) {
            jSONArray.put(toPluginJson((SourceConfig) installed.get(i)));
        }
        // Installed venera sources come first, then repository entries. Kind 2 is manga and
        // anything else is novel.
        for (SourceEntry entry : (List<SourceEntry>) SourceRegistry.instance.listEntries(context)) {
            jSONArray.put(new JSONObject().put("key", entry.key()).put("name", entry.name).put("version", String.valueOf(entry.version))
                    .put("enabled", SourceManager.isSourceEnabled(context, entry.key())).put("origin", "myacg")
                    .put("kind", entry.kind == 2 ? "manga" : "novel")
                    .put("user", entry.userInstalled).put("repoName", entry.repoName));
        }
        return jSONArray.toString();
    }

    public String importSourceIndex(String str) throws ErrnoException, IOException, NoSuchAlgorithmException, JSONException {
        String downloadText = downloadText(str);
        JSONArray array = new JSONArray(downloadText);
        int length = array.length();
        // An index must hold 1 to 500 entries. Each entry must be an object with a key and a file
        // name matching the patterns; otherwise getJSONObject or getString throws before the
        // pattern check.
        if (length < 1 || length >= 501) {
            Failures.fail("\u6e90\u76ee\u5f55\u6570\u91cf\u5f02\u5e38");
            return null;
        }
        int count = array.length();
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
        SourceManager lock = SourceManager.lock;
        Context context = (Context) this.target;
        String normalizedUrl = Helpers.normalize(str);
        // The same text is parsed again after dropping a leading U+FEFF and trimming. Non-object
        // entries and blank fields are skipped here.
        synchronized (lock) {
            String baseUrl = Helpers.normalize(normalizedUrl);
            JSONArray entries = new JSONArray(StringHelpers.trimmed(StringHelpers.removePrefix(downloadText, "\ufeff")).toString());
            ArrayList staged = new ArrayList<>();
            Set usedKeys = new LinkedHashSet<>();
            int entryCount = entries.length();
            for (int i = 0; i < entryCount; i++) {
                JSONObject object = entries.optJSONObject(i);
                if (object != null) {
                    String key = object.optString("key");
                    String fileName = object.optString("fileName");
                    if (!StringHelpers.isBlank(key) && !StringHelpers.isBlank(fileName)) {
                        int dot = StringHelpers.lastIndexOf(fileName, '.', 0, 6);
                        // safeName is the file name up to the dot that lastIndexOf returns, or the
                        // whole name when it returns -1. Each run of other characters becomes one
                        // underscore, so "my-file.js" gives "my_file".
                        String baseName = dot == -1 ? fileName : fileName.substring(0, dot);
                        Pattern pattern = Pattern.compile("[^A-Za-z0-9_]+");
                        String safeName = pattern.matcher(baseName).replaceAll("_");
                        String uniqueKey;
                        // Keys must stay unique. A repeated key becomes key_safeName, then
                        // key_safeName_2, _3 and so on. Generated keys go into the same set, so a
                        // later entry can't reuse one. Example: three entries with key "a" and
                        // file "x.js" give "a", "a_x", "a_x_2".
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
                        staged.add(new SourceConfig(uniqueKey, Objects.requireNonNull(object.optString("name", key)), fileName,
                                Objects.requireNonNull(object.optString("version")), false, null, null, baseUrl, 352));
                    }
                }
            }
            if (staged.isEmpty()) {
                throw new IllegalArgumentException("\u8fd9\u4e0d\u662f Venera index.json\uff0c\u8bf7\u9009\u62e9\u6b63\u786e\u7684\u6e90\u76ee\u5f55");
            }
            // Staging replaces any earlier staged_items and installs nothing. The result is read
            // back from the store after the lock is released.
            JSONObject index = SourceIndexStore.readIndex(context);
            index.put("staged_items", SourceManager.toJsonArray(staged));
            SourceIndexStore.writeIndex(context, index);
            staged.size();
        }
        JSONArray result = new JSONArray();
        ArrayList stagedItems = SourceManager.lock.stagedItems((Context) this.target);
        int size = stagedItems.size();
        for (int i = 0; i < size; i++) {
            result.put(toPluginJson((SourceConfig) stagedItems.get(i)));
        }
        return result.toString();
    }

    public String updateSource(String str) throws ErrnoException, IOException, URISyntaxException, NoSuchAlgorithmException, JSONException {
        SourceManager lock = SourceManager.lock;
        Context context = (Context) target;
        if (StringChecks.startsWith(str, "venera:", false)) {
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
            JSONArray array = new JSONArray(downloadText(Helpers.normalize(baseUrl)));
            IndexRange range = LangUtils.range(0, array.length());
            ArrayList entries = new ArrayList<>(CollectionSizes.sizeOrDefault(range));
            Iterator iterator = range.iterator();
            while (true) {
                IndexIterator indexIterator = (IndexIterator) iterator;
                if (!indexIterator.hasNext) {
                    break;
                }
                entries.add(array.getJSONObject(indexIterator.nextInt()));
            }
            ArrayList matches = new ArrayList<>();
            int entryCount = entries.size();
            for (int i = 0; i < entryCount; i++) {
                JSONObject object = (JSONObject) entries.get(i);
                if (LangUtils.areEqual(object.optString("key"), key) && LangUtils.areEqual(object.optString("fileName"), fileName)) {
                    matches.add(object);
                }
            }
            // Exactly one index entry must match both the installed key and the file name. None
            // and duplicates both fail.
            if (matches.size() != 1) {
                Failures.fail("\u6e90\u76ee\u5f55\u4e2d\u627e\u4e0d\u5230\u552f\u4e00\u7684\u5df2\u5b89\u88c5\u6e90\uff0c\u8bf7\u91cd\u65b0\u9884\u89c8\u5bfc\u5165");
                return null;
            }
            JSONObject entry = (JSONObject) CollectionOps.single(matches);
            String entryFileName = entry.getString("fileName");
            String script = downloadText(Helpers.resolve(baseUrl, entryFileName));
            JSONObject header = com.welrarex.sevennovel.data.ScriptMetadata.parse(script);
            // A script whose header key differs is rejected and the installed version stays. The
            // stored version comes from the index entry, and scriptVersion comes from the script
            // header.
            if (!LangUtils.areEqual(header.getString("key"), key)) {
                Failures.fail("\u811a\u672c\u6e90\u7f16\u53f7\u4e0e\u76ee\u5f55\u4e0d\u4e00\u81f4\uff0c\u5df2\u4fdd\u7559\u539f\u7248\u672c");
                return null;
            }
            String name = header.getString("name");
            String version = entry.getString("version");
            String scriptVersion = header.getString("version");
            lock.replaceSource(context, SourceConfig.copy(found, name, version, false, null, null, null, scriptVersion, 245), script);
        } else {
            // Sources outside the "venera:" prefix update by reinstalling their whole repository,
            // which needs a non-blank repoName.
            String repoName = SourceRegistry.instance.findSource(context, str).repoName;
            if (StringHelpers.isBlank(repoName)) {
                Failures.fail("\u6b64\u6e90\u7f3a\u5c11\u8ba2\u9605\u4ed3\u5e93\u540d\uff0c\u8bf7\u4ece\u8ba2\u9605\u5217\u8868\u5b89\u88c5\u65b0\u7248\u672c");
                return null;
            }
            installRepository(repoName);
        }
        return listSourcesJson();
    }

    public String installRepository(String repoName) throws ErrnoException, IOException, NoSuchAlgorithmException, JSONException {
        int length = repoName.length();
        // A repository name must be 1 to 200 chars, with no '/' or '\', not "." or "..", and no
        // char below U+0020.
        if (1 <= length && length < 201 && !StringHelpers.containsChar(repoName, '/') && !StringHelpers.containsChar(repoName, '\\')
                && !ArrayHelpers.asList(new String[]{".", ".."}).contains(repoName)) {
            for (int i = 0; i < repoName.length(); i++) {
                if (repoName.charAt(i) < ' ') {
                    Failures.fail("\u8ba2\u9605\u6e90\u540d\u79f0\u4e0d\u5b89\u5168");
                    return null;
                }
            }
            com.welrarex.sevennovel.data.myacg.RepositoryInstaller.install((Context) target, repoName);
            return listSourcesJson();
        }
        Failures.fail("\u8ba2\u9605\u6e90\u540d\u79f0\u4e0d\u5b89\u5168");
        return null;
    }

    public String installSources(List sources) throws ErrnoException, IOException, URISyntaxException, NoSuchAlgorithmException, JSONException {
        // At most 500 selections, and each must carry the "venera:" prefix. The selected keys must
        // all be staged. The subset check runs before the empty check.
        if (sources.size() > 500) {
            Failures.fail("\u9009\u62e9\u6570\u91cf\u8fc7\u591a");
            return null;
        }
        ArrayList keys = new ArrayList<>(CollectionSizes.sizeOrDefault(sources));
        Iterator iterator = sources.iterator();
        while (iterator.hasNext()) {
            String source = (String) iterator.next();
            if (!StringChecks.startsWith(source, "venera:", false)) {
                Failures.fail("\u6e90\u7c7b\u578b\u9519\u8bef");
                return null;
            }
            keys.add(StringHelpers.removePrefix(source, "venera:"));
        }
        Set selected = CollectionOps.toSet(keys);
        ArrayList staged = SourceManager.lock.stagedItems((Context) this.target);
        ArrayList stagedKeys = new ArrayList<>(CollectionSizes.sizeOrDefault(staged));
        int stagedSize = staged.size();
        for (int i = 0; i < stagedSize; i++) {
            stagedKeys.add(((SourceConfig) staged.get(i)).key);
        }
        if (!stagedKeys.containsAll(selected)) {
            Failures.fail("\u9009\u62e9\u4e0e\u9884\u89c8\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165");
            return null;
        }
        if (selected.isEmpty()) {
            Failures.fail("\u8bf7\u9009\u62e9\u8981\u5b89\u88c5\u7684\u6e90");
            return null;
        }
        // Every selected script is downloaded and checked before the lock is taken. If any
        // script's key differs from its entry, the method throws before anything is written.
        LinkedHashMap scriptVersions = new LinkedHashMap<>();
        ArrayList chosen = new ArrayList<>();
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
            String script = downloadText(Helpers.resolve(config.baseUrl, config.fileName));
            JSONObject header = com.welrarex.sevennovel.data.ScriptMetadata.parse(script);
            if (!LangUtils.areEqual(header.getString("key"), config.key)) {
                String message = config.name
                        + "\uff1a\u811a\u672c\u7f16\u53f7\u4e0e\u76ee\u5f55\u4e0d\u4e00\u81f4\uff1b\u672a\u5b89\u88c5\u4efb\u4f55\u6e90";
                throw new IllegalArgumentException(message);
            }
            scriptVersions.put(config.key, header.getString("version"));
            downloads.add(new ValuePair(config, script));
        }
        SourceManager lock = SourceManager.lock;
        Context context = (Context) this.target;
        // Staging can change while the downloads run. Each chosen config must therefore still
        // equal the staged one by key, or the whole install is refused.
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
                downloadKeys.add(((SourceConfig) ((ValuePair) downloads.get(i)).first).key);
            }
            if (CollectionOps.toSet(downloadKeys).size() != downloads.size()) {
                throw new IllegalArgumentException("\u6240\u9009\u6e90\u91cd\u590d");
            }
            for (int i = 0; i < downloadCount; i++) {
                SourceConfig config = (SourceConfig) ((ValuePair) downloads.get(i)).first;
                if (!LangUtils.areEqual(stagedByKey.get(config.key), config)) {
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
            // Configs start from the installed ones in their order. A downloaded key that is
            // already installed keeps its position and gets the new config. A new key is appended.
            LinkedHashMap merged = new LinkedHashMap<>(installedByKey);
            for (int i = 0; i < downloadCount; i++) {
                ValuePair pair = (ValuePair) downloads.get(i);
                SourceConfig config = (SourceConfig) pair.first;
                String script = (String) pair.second;
                // Each script file is written before the index is saved. A failure while saving
                // the index leaves the files already written.
                String path = SourceManager.saveScript(context, config.key, script);
                String key = config.key;
                String scriptVersion = (String) scriptVersions.get(key);
                if (scriptVersion == null) {
                    scriptVersion = "";
                }
                merged.put(key, SourceConfig.copy(config, null, null, true, script, path, null, scriptVersion, 143));
            }
            JSONObject index = SourceIndexStore.readIndex(context);
            ArrayList installedKeys = new ArrayList<>(CollectionSizes.sizeOrDefault(downloads));
            for (int i = 0; i < downloadCount; i++) {
                installedKeys.add(((SourceConfig) ((ValuePair) downloads.get(i)).first).key);
            }
            Set installedKeySet = CollectionOps.toSet(installedKeys);
            // Keys just installed leave deleted_builtin_keys. The array must exist in the index,
            // or getJSONArray throws.
            JSONArray deleted = index.getJSONArray("deleted_builtin_keys");
            IndexRange range = LangUtils.range(0, deleted.length());
            ArrayList deletedKeys = new ArrayList<>(CollectionSizes.sizeOrDefault(range));
            Iterator rangeIterator = range.iterator();
            while (((IndexIterator) rangeIterator).hasNext) {
                deletedKeys.add(deleted.getString(((IndexIterator) rangeIterator).nextInt()));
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
            // Installing clears staged_items, so a new import is needed before the next install.
            index.put("items", SourceManager.toJsonArray(CollectionOps.toList(merged.values()))).put("staged_items", new JSONArray());
            SourceIndexStore.writeIndex(context, index);
            downloads.size();
        }
        return listSourcesJson();
    }

    public final String removeSource(String str) throws ErrnoException, IOException, NoSuchAlgorithmException, JSONException {
        if (StringChecks.startsWith(str, "venera:", false)) {
            ArrayList installed = SourceManager.lock.installedItems((Context) this.target);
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
            SourceManager lock = SourceManager.lock;
            // The "jm" source can never be removed, and this check runs before the lock is taken.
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
                    ArrayList current = lock.installedItems(context);
                    ArrayList kept = new ArrayList<>();
                    int currentSize = current.size();
                    for (int i = 0; i < currentSize; i++) {
                        Object o = current.get(i);
                        if (!LangUtils.areEqual(((SourceConfig) o).key, key)) {
                            kept.add(o);
                        }
                    }
                    JSONObject index = SourceIndexStore.readIndex(context);
                    JSONArray deleted = index.getJSONArray("deleted_builtin_keys");
                    IndexRange range = LangUtils.range(0, deleted.length());
                    ArrayList deletedKeys = new ArrayList<>(CollectionSizes.sizeOrDefault(range));
                    Iterator rangeIterator = range.iterator();
                    while (((IndexIterator) rangeIterator).hasNext) {
                        deletedKeys.add(deleted.getString(((IndexIterator) rangeIterator).nextInt()));
                    }
                    // A LinkedHashSet keeps the deleted keys in order and holds each key once.
                    Set deletedSet = new LinkedHashSet<>(deletedKeys);
                    deletedSet.add(key);
                    index.put("deleted_builtin_keys", new JSONArray(CollectionOps.toList(deletedSet)));
                    index.put("items", SourceManager.toJsonArray(kept));
                    SourceIndexStore.writeIndex(context, index);
                }
            }
        } else {
            SourceRegistry repository = SourceRegistry.instance;
            SourceEntry entry = repository.findSource((Context) this.target, str);
            // Only user-installed repository sources can be removed.
            if (!entry.userInstalled) {
                Failures.fail("\u5185\u7f6e\u6e90\u4e0d\u80fd\u5378\u8f7d\uff0c\u53ef\u7528\u8ba2\u9605\u7248\u8986\u76d6\u66f4\u65b0");
                return null;
            }
            Context context = (Context) this.target;
            synchronized (repository) {
                List current = SourceRegistry.loadInstalled(context);
                ArrayList kept = new ArrayList<>();
                Iterator iterator = current.iterator();
                while (iterator.hasNext()) {
                    Object o = iterator.next();
                    if (!((SourceEntry) o).key().equals(entry.key())) {
                        kept.add(o);
                    }
                }
                SourceRegistry.saveInstalled(context, kept);
                // The cache is cleared after saving, so the next read loads the new list.
                SourceRegistry.cache = null;
                SourceRegistry.cleanupRemoved(context, current, kept);
            }
        }
        return listSourcesJson();
    }

}
