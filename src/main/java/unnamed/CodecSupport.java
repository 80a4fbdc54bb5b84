package unnamed;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.io.IOException;
import java.util.Locale;

import kotlin.jvm.functions.Function0;

/** Checks that this device can decode a short-drama variant and that a probed source is playable. */
public final class CodecSupport {
    private CodecSupport() {
    }

    /** True when the device has a decoder for the variant's video codec (H.264 or H.265). */
    public static boolean isSupported(CacheRequest request) {
        String codec = request.codec.toLowerCase(Locale.ROOT);
        String mime;
        if (codec.equals("h264") || codec.equals("avc") || codec.startsWith("avc1")) {
            mime = "video/avc";
        } else if (codec.equals("h265") || codec.equals("hevc") || codec.equals("bytevc1") || codec.startsWith("hvc1") || codec.startsWith("hev1")) {
            mime = "video/hevc";
        } else {
            return false;
        }
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Refuses a source whose probe found no container the player reads; checks for cancellation first. */
    public static void verify(DataRef dataRef, Function0 cancelCheck) throws IOException {
        cancelCheck.invoke();
        if (dataRef.mimeType == null) {
            throw new FormatException("该离线视频不受此设备支持");
        }
    }
}
