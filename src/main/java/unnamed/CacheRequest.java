package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One playable variant of a short-drama episode, as the play API lists it in "variants" and as an
 * offline copy keeps it under "variant" in its meta.json. parseVariant and variant() are exact
 * inverses: each member is stored under a key of its own name.
 */
public final class CacheRequest {
    /** Primary media URL: the MP4 file, or the HLS playlist. */
    public final String url;
    /** Other URLs serving the same bytes (mirrors), tried after url. */
    public final List<String> extraUrls;
    /** Total length in bytes of the MP4 file (0 when the server gives none, as for HLS). */
    public final long size;
    /** Hex MD5 of the MP4 file. */
    public final String md5;
    /** Container: "hls" or "mp4". */
    public final String format;
    public final String codec;
    public final int width;
    public final int height;
    /** The bytes are AES-CTR encrypted; mediaId names the media whose key decrypts them. */
    public final boolean isEncrypted;
    public final String mediaId;

    public CacheRequest(String url, List<String> extraUrls, long size, String md5, String format, String codec, int width, int height, boolean isEncrypted, String mediaId) {
        this.url = url;
        this.extraUrls = extraUrls;
        this.size = size;
        this.md5 = md5;
        this.format = format;
        this.codec = codec;
        this.width = width;
        this.height = height;
        this.isEncrypted = isEncrypted;
        this.mediaId = mediaId;
    }

    public boolean isHls() {
        return "hls".equalsIgnoreCase(format);
    }

    /** Reads a variant object; a missing url or format throws JSONException. */
    public static CacheRequest parseVariant(JSONObject json) throws JSONException {
        JSONArray extra = json.optJSONArray("extraUrls");
        List<String> extraUrls = new ArrayList<>();
        if (extra != null) {
            for (int i = 0; i < extra.length(); i++) {
                extraUrls.add(extra.getString(i));
            }
        }
        return new CacheRequest(json.getString("url"), Collections.unmodifiableList(extraUrls), json.optLong("size"), json.optString("md5"), json.getString("format"), json.optString("codec"), json.optInt("width"), json.optInt("height"), json.optBoolean("isEncrypted"), json.optString("mediaId"));
    }

    /** The object parseVariant reads back into an equal variant. */
    public JSONObject variant() {
        try {
            return new JSONObject()
                    .put("url", url)
                    .put("extraUrls", new JSONArray(extraUrls))
                    .put("size", size)
                    .put("md5", md5)
                    .put("format", format)
                    .put("codec", codec)
                    .put("width", width)
                    .put("height", height)
                    .put("isEncrypted", isEncrypted)
                    .put("mediaId", mediaId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
