// Library roles of SourceInstaller (an R8-merged class) left out of the build: Flutter platform
// views, scribe, process-text, platform/text-input channel set-up and settings replies (engine
// internals the stand-in does not have), media3's loudness-controlled codec release, PsScrSeeker
// timestamp search and TS PAT reader (package-private or private media3 members, or classes that
// media3 1.4.1 lacks), the audioplayers SoundPool pool (no such library here) and jsoup's
// ParseError constructors (CharacterReader.posLineCol is package-private). Nothing in the program
// calls them. Kept verbatim from SourceInstaller.java; see the README.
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
 * Keeps two untyped slots, target and state, plus a kind code set by each constructor, and each
 * method casts the slots to the role it serves. The platform-view methods pass the view id to
 * state's trackView and then forward the call to target's handler. Other methods release a
 * MediaCodec, answer a settings reply by dropping a config generation from a queue, search a
 * buffer for a timestamp, cache one SoundPool per set of audio attributes, and read a program
 * table into per-PID readers. A method called on an instance built for another role fails with
 * ClassCastException.
 */
abstract class SourceInstallerLibraryRoles {
    public Object target, state;
    /**
     * Set by every constructor to 0, 3, 6, 7, 8, 9, 12, 16 or the value passed in; none of the
     * methods here read it.
     */
    public int kind;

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

    /**
     * Clears target's bridge first and then state's, the reverse of nothing shared: each
     * controller holds its own reference.
     */
    @Override
    public final void detachAccessibilityBridge() {
        ((ViewController) target).detachAccessibilityBridge();
        ((ViewHostController) state).detachAccessibilityBridge();
    }

    /**
     * Writes straight into the ViewController held in the handler's own target, without passing
     * the view through trackView.
     */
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
        // The registry is reached through state's owner, whose target is itself a
        // ViewHostController.
        FactoryRegistry registry = ((ViewHostController) ((ViewHostController) state).owner.target).registry;
        String viewType = request.viewType;
        // An unregistered view type is rejected here with an IllegalStateException that names the
        // type.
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

    /**
     * The same bridge object is stored on both controllers' accessibility holders.
     */
    @Override
    public final void attachAccessibilityBridge(io.flutter.view.b bridge) {
        ((ViewController) target).accessibility.bridge = bridge;
        ((ViewHostController) state).accessibility.bridge = bridge;
    }

    /**
     * Kind 0: target holds source.describe() and state holds the message as given.
     */
    public SourceInstaller(Describable source, String message) {
        this.kind = 0;
        this.target = source.describe();
        this.state = message;
    }

    /**
     * String.format runs at construction, so a format string that does not match args throws here
     * rather than later.
     */
    public SourceInstaller(Describable source, String format, Object[] args) {
        this.kind = 0;
        this.target = source.describe();
        this.state = String.format(format, args);
    }

    /**
     * On API 33 and up prepareInput runs on the host before it is stored; the reply callback's l
     * field is pointed at this instance.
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

    /**
     * Kind 3 registers a call handler on "flutter/processtext" with the standard codec; state
     * stays null.
     */
    public SourceInstaller(MessengerHost binaryMessenger, PackageManager packageManager) {
        this.kind = 3;
        k80 callHandler = new k80(18, this);
        this.target = packageManager;
        new f1(binaryMessenger, "flutter/processtext", CodecConstants.standard, null).v(callHandler);
    }

    /**
     * JSONObject.isNull is true for a missing key as well as a JSON null, so each absent color or
     * contrast flag becomes null and each absent brightness becomes 0. A present value of the
     * wrong type makes getInt, getBoolean or getString throw JSONException. For example,
     * {"statusBarColor": null} yields null for the status bar color and 0 for both brightness
     * values.
     */
    public static SystemBarAppearance parseSystemBarStyle(SourceInstaller value, JSONObject jSONObject) throws JSONException {
        return new SystemBarAppearance(jSONObject.isNull("statusBarColor") ? null : Integer.valueOf(jSONObject.getInt("statusBarColor")), jSONObject.isNull("statusBarIconBrightness") ? 0 : StringFormat.parseBrightness(jSONObject.getString("statusBarIconBrightness")), jSONObject.isNull("systemStatusBarContrastEnforced") ? null : Boolean.valueOf(jSONObject.getBoolean("systemStatusBarContrastEnforced")), jSONObject.isNull("systemNavigationBarColor") ? null : Integer.valueOf(jSONObject.getInt("systemNavigationBarColor")), jSONObject.isNull("systemNavigationBarIconBrightness") ? 0 : StringFormat.parseBrightness(jSONObject.getString("systemNavigationBarIconBrightness")), jSONObject.isNull("systemNavigationBarDividerColor") ? null : Integer.valueOf(jSONObject.getInt("systemNavigationBarDividerColor")), jSONObject.isNull("systemNavigationBarContrastEnforced") ? null : Boolean.valueOf(jSONObject.getBoolean("systemNavigationBarContrastEnforced")));
    }

    @Override
    public final void setOnFrameRenderedListener(CodecCallback codecCallback, Handler handler) {
        ((MediaCodec) this.target)
                .setOnFrameRenderedListener(new ListenerAdapter(this, codecCallback, 1), handler);
    }

    @Override
    public final void release() {
        // Only API 30 to 32 stop the codec first; the finally block makes sure unregistering (API
        // 35 and up, with a host) and release still run when stop throws.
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
        // With no FlutterJNI attached this reports false instead of failing.
        FlutterJNI flutterJNI = ((ViewHostController) this.state).flutterJNI;
        if (flutterJNI == null) {
            return false;
        }
        return flutterJNI.IsSurfaceControlEnabled();
    }

    @Override
    public void reply(Object result) {
        // Kind 8 state: the host whose queue holds pending config generations.
        CodecHost host = (CodecHost) this.state;
        ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue) host.queue;
        ConfigGeneration generation = (ConfigGeneration) this.target;
        // Removal is by equals on the generation held in target.
        queue.remove(generation);
        if (!((ConcurrentLinkedQueue) host.queue).isEmpty()) {
            Log.e("SettingsChannel", "The queue becomes empty after removing config generation " + generation.number);
        }
    }

    /**
     * Kind 6 starts state as a list holding one TrackEntry for the source with the array {1}.
     */
    public SourceInstaller(TrackSource source) {

        this.kind=6;
        this.target = source;
        this.state = new ArrayList();
        ((ArrayList) state)
                .add(new TrackEntry(source, new int[] {1}));

    }

    /**
     * Kind 13 registers a CallRouter on "flutter/textinput"; every other kind registers a k80
     * handler on "flutter/platform". Both use f30.r, and state stays null.
     */
    public SourceInstaller(MessengerHost binaryMessenger, int kind) {
        this.kind = kind;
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

    public SourceInstaller(CallRouter channel) {
        this.kind=16;
        // Kind 16 keeps the channel in target and a new MediaBridge in state.
        MediaBridge bridge = new MediaBridge(6, (byte) 0);
        this.target = channel;
        this.state = bridge;
    }

    public SourceInstaller(MediaCodec codec, CodecHost host) {
        this.kind = 12;
        this.target = codec;
        this.state = host;
        // On API 35 and up with a host, the codec joins the host's codecs set when there is no
        // controller or the controller accepts it; checkState fails if the same codec was already
        // in the set, since a duplicate add returns false.
        if (AndroidVersion.sdkInt >= 35 && host != null) {
            LoudnessCodecController controller = (LoudnessCodecController) host.controller;
            if (controller == null || controller.addMediaCodec(codec)) {
                Checks.checkState(((HashSet) host.codecs).add(codec));
            }
        }
    }

    /**
     * Kind 9: state maps AudioAttributes to PoolEntry and is filled by ensureSoundPool.
     */
    public SourceInstaller(AudioLogger logger) {
        this.kind = 9;
        this.target = logger;
        this.state = new HashMap<>();
    }

    public SourceInstaller(CodecHost host, ConfigGeneration generation) {
        this.kind = 8;
        this.state = host;
        this.target = generation;
    }

    @Override
    public final SearchResult searchTimestamp(PeekableInput input, long targetTimestamp) {
        // Peeks at most 20000 bytes from the current position without consuming them. Example:
        // length 50000 and position 45000 give 5000 bytes.
        long position = input.getPosition();
        int bytesToSearch = (int) Math.min(20000L, input.getLength() - position);
        ByteArrayReader buffer = (ByteArrayReader) this.state;
        buffer.resetTo(bytesToSearch);
        input.peekFully(buffer.data, 0, bytesToSearch);
        int lastPackEnd = -1;
        int lastPackStart = -1;
        // -9223372036854775807 marks "no timestamp yet"; it is also the unset value in each
        // returned result.
        long lastTimestamp = -9223372036854775807L;
        while (buffer.bytesLeft() >= 4) {
            // Bytes that do not start code 442 are skipped one at a time, so the scan
            // resynchronises after garbage.
            if (StartCodes.peekCode(buffer.data, buffer.position) != 442) {
                buffer.skipBytes(1);
                continue;
            }
            buffer.skipBytes(4);
            long scr = ScrReader.readScr(buffer);
            if (scr != -9223372036854775807L) {
                long adjusted = ((TimestampConverter) this.target).adjust(scr);
                // Passing the target on the first timestamp found gives result type -1 with that
                // timestamp; passing it later gives type 0 at the start of the last pack that was
                // still at or before the target.
                if (adjusted > targetTimestamp) {
                    if (lastTimestamp == -9223372036854775807L) {
                        return new SearchResult(-1, adjusted, position);
                    }
                    return new SearchResult(0, -9223372036854775807L, position + lastPackStart);
                }
                lastTimestamp = adjusted;
                lastPackStart = buffer.position;
                // A pack within 100000 below the target is close enough to stop. Example: target
                // 1000000 and adjusted 950000 give 1050000, which is above the target, so type 0
                // is returned at this pack.
                if (100000L + lastTimestamp > targetTimestamp) {
                    return new SearchResult(0, -9223372036854775807L, position + lastPackStart);
                }
            }
            // Skips the rest of the pack: 9 bytes, then stuffing whose length is the low 3 bits of
            // the next byte, an optional code-443 header with a 2-byte length, then packets
            // skipped by their 2-byte lengths. Any shortfall jumps to the limit, which ends the
            // scan.
            int limit = buffer.limit;
            skipPack:
            {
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
                            if (StartCodes.peekCode(buffer.data, buffer.position) == 443) {
                                buffer.skipBytes(4);
                                int headerLength = buffer.readUnsignedShort();
                                if (buffer.bytesLeft() < headerLength) {
                                    buffer.setPosition(limit);
                                    break skipPack;
                                }
                                buffer.skipBytes(headerLength);
                            }
                            while (buffer.bytesLeft() >= 4) {
                                int code = StartCodes.peekCode(buffer.data, buffer.position);
                                // Packet skipping stops at the next 442, at 441, or at any code
                                // whose value shifted right by 8 is not 1.
                                if (code == 442 || code == 441 || code >>> 8 != 1) {
                                    break;
                                }
                                buffer.skipBytes(4);
                                if (buffer.bytesLeft() < 2) {
                                    buffer.setPosition(limit);
                                    break;
                                }
                                int packetLength = buffer.readUnsignedShort();
                                // Packet lengths are capped at the limit so a bad length cannot
                                // move the position past the peeked data.
                                buffer.setPosition(Math.min(buffer.limit, buffer.position + packetLength));
                            }
                        } else {
                            buffer.setPosition(limit);
                        }
                    }
                }
            }
            // Recorded so that a search ending below the target can report where its last pack
            // ended.
            lastPackEnd = buffer.position;
        }
        // No pack passed the target: type -2 carries the last timestamp and the end of its pack;
        // with no timestamp at all the result is NO_RESULT.
        if (lastTimestamp != -9223372036854775807L) {
            return new SearchResult(-2, lastTimestamp, position + lastPackEnd);
        }
        return SearchResult.NO_RESULT;
    }

    /**
     * Keys by AudioAttributes equality, so equal attributes reuse one pool of up to 32 streams;
     * the load listener is attached before the entry is stored.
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

    @Override
    public final void onResult(ByteArrayReader reader) {

        bw0 extractor = (bw0) this.state;
        SparseArray sparseArray = extractor.h;
        SectionSyntaxReader sectionReader = (SectionSyntaxReader) this.target;
        // The table is read only when its first byte is 0 and the high bit of the second is set;
        // then 6 more bytes are skipped.
        if (reader.readUnsignedByte() == 0 && (reader.readUnsignedByte() & 128) != 0) {
            reader.skipBytes(6);
            // The remaining bytes are read as whole 4-byte entries, so 10 bytes give 2 entries.
            // Each entry is a 16-bit number, 3 skipped bits and a 13-bit PID. Example: 00 01 E1 00
            // gives number 1 and PID 256.
            int a = reader.bytesLeft() / 4;
            for (int i = 0; i < a; i++) {
                reader.readBytes(sectionReader.data, 0, 4);
                sectionReader.setPosition(0);
                int i2 = sectionReader.readBits(16);
                sectionReader.skipBits(3);
                // An entry numbered 0 is skipped without registering a reader.
                if (i2 == 0) {
                    sectionReader.skipBits(13);
                } else {
                    int i3 = sectionReader.readBits(13);
                    // A PID that already has a reader keeps it, so repeated tables do not add
                    // duplicates or raise the count n twice.
                    if (sparseArray.get(i3) == null) {
                        sparseArray.put(i3, new nk0(new PmtSectionHandler(extractor, i3)));
                        extractor.n++;
                    }
                }
            }
            // Unless extractor.a is 2, the reader at key 0 is removed once the table has been
            // read.
            if (extractor.a != 2) {
                sparseArray.remove(0);
            }
        }

    }

    @Override
    public final long createTexturePlatformView(ViewRequest request) {
        ((ViewController) this.target).handler.createTexturePlatformView(request);
        throw null;
    }
}
