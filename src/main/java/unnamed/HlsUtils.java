/*
 * Helpers for an offline HLS cache: they parse and validate playlists, check a cache directory's
 * playlist and segment files against a JSON manifest of hashes and sizes, confine segment names to
 * the cache directory, limit remote URLs to an https host allowlist, and write files through a
 * ".pending" rename. Failures are raised as IOException by throwError and pass through rethrow
 * unwrapped, while isCacheComplete and readJsonFile turn any failure into false or null. The one
 * shared state is a static OkHttpClient built with redirects off and fixed timeouts.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public abstract class HlsUtils {

    /**
     * Redirects are never followed, so a redirect response goes back to the caller instead of
     * leading to a host that checkAllowedDomain has not checked; connect, read and whole-call
     * limits are 8, 12 and 30 seconds.
     */
    public static final OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.connectTimeout(8L, TimeUnit.SECONDS);
        builder.readTimeout(12L, TimeUnit.SECONDS);
        builder.callTimeout(30L, TimeUnit.SECONDS);
        client = builder.build();
    }

    // Parses an attribute list; every match must follow the previous one directly
    public static LinkedHashMap parseAttributes(String input) {
        LinkedHashMap map = new LinkedHashMap();
        // A key is uppercase letters, digits and dashes; a value is either a quoted string that
        // may contain commas or unquoted text up to the next comma, and the match ends at a comma
        // or at end of input.
        Regex attributeRegex = new Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]+)(?:,|$)");
        Iterator it = attributeRegex.findAll(input, 0).iterator();
        int offset = 0;
        while (it.hasNext()) {
            MatchResult mr = (MatchResult) it.next();
            // A match that does not start exactly where the previous one ended means text was
            // skipped, so the list is rejected; for A=1,B="x,y" the offset goes 0, 4, 11 and the
            // result is {A=1, B=x,y}.
            if (mr.getRange().getFirst() == offset) {
                Object key = mr.getGroupValues().get(1);
                String rawValue = mr.getGroupValues().get(2);
                String str = rawValue;
                // Only a value quoted at both ends, at least two characters long, loses its outer
                // quotes.
                if (str.length() >= 2 && StringUtils.startsWith(str, "\"", false) && StringUtils.endsWith(str, "\"", false)) {
                    str = str.substring(1, str.length() - 1);
                }
                // A key that appears twice rejects the whole list.
                if (map.put(key, str) == null) {
                    offset = mr.getRange().getLast() + 1;
                } else {
                    throwError("短剧播放列表参数无效");
                    return null;
                }
            } else {
                throwError("短剧播放列表参数无效");
                return null;
            }
        }
        // Trailing text that no match covered is rejected, while an empty input passes with offset
        // 0 and yields an empty map.
        if (offset != input.length()) {
            throwError("短剧播放列表参数无效");
            return null;
        }
        return map;
    }

    // Verifies the cached playlist and all of its segments against the stored hashes and sizes
    public static boolean isCacheComplete(File directory) {
        Object obj;
        try {
            // A missing, empty, oversized or unparsable manifest means the cache is incomplete.
            JSONObject manifest = readJsonFile(new File(directory, "hls-complete.json"));
            if (manifest == null) {
                return false;
            }
            File file = new File(directory, "media.m3u8");
            long length = file.length();
            // The playlist must be between 1 and 1048576 bytes, the same limit parsePlaylist
            // enforces.
            if (length < 1 || length >= 1048577) {
                return false;
            }
            String sha256OfFile = sha256OfFile(file);
            String string = manifest.getString("playlist_sha256");
            if (!sha256OfFile.equals(string)) {
                return false;
            }
            ArrayList lines = parsePlaylist(FilesKt.readBytes(file));
            Object lastLine = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            // Without a final #EXT-X-ENDLIST line the playlist may still be growing, so it is not
            // treated as complete.
            if (!ObjectUtils.areEqual(lastLine, "#EXT-X-ENDLIST")) {
                return false;
            }
            if (!lines.isEmpty()) {
                Iterator it = lines.iterator();
                while (it.hasNext()) {
                    // Any line carrying a URI= attribute, such as the HLS key or map tags, would
                    // point at a resource the manifest does not cover, so the cache is refused.
                    if (TextUtils2.contains((String) it.next(), "URI=", false)) {
                        return false;
                    }
                }
            }
            ArrayList segmentUris = new ArrayList();
            Iterator it2 = lines.iterator();
            while (it2.hasNext()) {
                String line = (String) it2.next();
                // Every line not starting with '#' is taken as a segment reference.
                if (!TextUtils2.startsWithChar(line, '#')) {
                    segmentUris.add(line);
                }
            }
            JSONObject filesJson = manifest.getJSONObject("files");
            int segmentCount = segmentUris.size();
            // The playlist must list between 1 and 4000 segments, and the manifest needs exactly
            // one entry per distinct reference; three lines naming two distinct segments require
            // two entries.
            if (segmentCount < 1 || segmentCount >= 4001 || filesJson.length() != CollectionsKt.toList(new LinkedHashSet(segmentUris)).size()) {
                return false;
            }
            long totalSize = 0;
            Iterator segIterator = segmentUris.iterator();
            while (segIterator.hasNext()) {
                String relPath = (String) segIterator.next();
                // A malformed or escaping name makes resolveSegmentFile throw, and a missing
                // manifest entry makes getJSONObject throw; both end in false through the catch
                // below.
                File segmentFile = resolveSegmentFile(directory, relPath);
                JSONObject segInfo = filesJson.getJSONObject(relPath);
                if (!segmentFile.isFile() || segmentFile.length() != segInfo.getLong("size") || !sha256OfFile(segmentFile).equals(segInfo.getString("sha256"))) {
                    return false;
                }
                totalSize += segmentFile.length();
                // Sizes add up once per playlist line, repeats included, and the total may not
                // exceed 536870912 bytes.
                if (totalSize > 536870912) {
                    return false;
                }
            }
            obj = Boolean.TRUE;
        } catch (Throwable e) {
            // Any exception, including a JSON key that is missing or of the wrong type, becomes a
            // failure result and then false.
            obj = kotlin.ResultKt.createFailure(e);
        }
        if (obj instanceof kotlin.Result.Failure) {
            obj = Boolean.FALSE;
        }
        return ((Boolean) obj).booleanValue();
    }

    /**
     * Always throws an IOException with the given message, so the return null that callers place
     * after it is never reached.
     */
    public static void throwError(String input) {
        try {
            throw new IOException(input);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static ArrayList parsePlaylist(byte[] bytes) {
        // Playlists over 1048576 bytes are refused before decoding.
        if (bytes.length > 1048576) {
            throwError("短剧播放列表过大");
            return null;
        }
        Iterable lines = StringsKt.lines(TextUtils2.removePrefix(new String(bytes, Charsets.UTF_8), "\ufeff"));
        ArrayList linesList = new ArrayList(CollectionSizes.sizeOrDefault(lines));
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            linesList.add(StringsKt.trim((CharSequence) str).toString());
        }
        Iterator it2 = linesList.iterator();
        ArrayList linesList2 = new ArrayList();
        while (it2.hasNext()) {
            Object element = it2.next();
            if (((String) element).length() > 0) {
                linesList2.add(element);
            }
        }
        // The first non-blank line must be #EXTM3U; an input with no non-blank lines fails this
        // check too.
        if (!ObjectUtils.areEqual(CollectionsKt.firstOrNull(linesList2), "#EXTM3U")) {
            throwError("短剧播放列表无效");
            return null;
        }
        return linesList2;
    }

    // Resolves a segment name inside the cache directory, rejecting names that escape it
    public static File resolveSegmentFile(File cacheDir, String path) {
        try {
            // matches() must cover the whole name: hls_ followed by 64 lowercase hex characters, a
            // slash, four digits and ".ts", so no ".." or absolute path can pass.
            Pattern compile = Pattern.compile("hls_[a-f0-9]{64}/[0-9]{4}\\.ts");
            String input = path;
            if (!compile.matcher(input).matches()) {
                throwError("离线分片名称无效");
                return null;
            }
            // The child is built on the canonical cache directory, so its absolute path already
            // has no links or dot segments from the directory side.
            File file = new File(cacheDir.getCanonicalFile(), path);
            String canonicalPath = file.getCanonicalPath();
            String prefix = cacheDir.getCanonicalPath() + File.separator;
            // The canonical path must lie under the cache directory plus a separator, and must
            // equal the absolute path, so a symbolic link at the segment folder or file fails even
            // when its target stays inside.
            if (!StringUtils.startsWith(canonicalPath, prefix, false) || !ObjectUtils.areEqual(file.getCanonicalFile(), file.getAbsoluteFile())) {
                throwError("离线分片引用越界");
                return null;
            }
            return file;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void writeFileAtomically(File file, byte[] data) {
        try {
            // The data goes to a sibling named "<name>.pending" and only replaces the target
            // through renameTo, so readers see either the old content or the complete new one.
            File pending = new File(file.getParentFile(), file.getName() + ".pending");
            FileOutputStream fos = new FileOutputStream(pending);
            try {
                fos.write(data);
                fos.flush();
            } catch (Throwable e) {
                try {
                    // The write error is rethrown after closeFinally closes the stream; the rename
                    // is then skipped.
                    throw e;
                } finally {
                    ObjectUtils.closeFinally(fos, e);
                }
            }
            fos.close();
            // A false rename result is turned into an IOException instead of being ignored.
            if (!pending.renameTo(file)) {
                throwError("短剧缓存信息写入失败");
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static JSONObject readJsonFile(File file) {
        Object result;
        try {
            long length = file.length();
            // File.length is 0 for a missing file, so missing, empty and over-1048576-byte files
            // all give null without being read.
            if (1 <= length && length < 1048577) {
                result = new JSONObject(FilesKt.readText(file, Charsets.UTF_8));
            } else {
                result = null;
            }
        } catch (Throwable e) {
            result = kotlin.ResultKt.createFailure(e);
        }
        // An unreadable file or invalid JSON also gives null rather than an exception.
        if (result instanceof kotlin.Result.Failure) {
            return null;
        }
        return (JSONObject) result;
    }

    // Only plain https URLs on port 443 to the listed hosts are accepted
    public static void checkAllowedDomain(String url) {
        HttpUrl httpUrlOrNull;
        try {
            HttpUrl.Builder builder = new HttpUrl.Builder();
            builder.parse$okhttp(null, url);
            // A URL the parser rejects leaves null here and is refused below.
            httpUrlOrNull = builder.build();
        } catch (IllegalArgumentException e) {
            httpUrlOrNull = null;
        }
        // URLs longer than 8192 characters skip every check and go straight to the final error.
        if (url.length() <= 8192) {
            for (int i = 0; i < url.length(); i++) {
                char ch = url.charAt(i);
                // Whitespace, control characters and DEL are refused even where the URL parser
                // would have tolerated them.
                if (CharsKt.isWhitespace(ch) || ch < ' ' || ch == 127) {
                    throwError("七猫视频域名不在允许范围");
                    return;
                }
            }
            // The URL must be https on port 443, explicit or default, with no user name, password
            // or query, and its host must equal one of the two listed names exactly, so subdomains
            // fail.
            if (httpUrlOrNull != null && ObjectUtils.areEqual(httpUrlOrNull.scheme(), "https") && httpUrlOrNull.port() == 443 && httpUrlOrNull.username().length() <= 0 && httpUrlOrNull.password().length() <= 0 && httpUrlOrNull.query() == null
                    && SetsKt.setOf(new String[]{"cdn-vod-playlet.wtzw.com", "api-gw.wtzw.com"}).contains(httpUrlOrNull.host())) {
                return;
            }
        }
        throwError("七猫视频域名不在允许范围");
    }

    /**
     * Resolves a segment reference against the playlist URL with standard URL rules and requires
     * the result to pass checkAllowedDomain; base path /a/b.m3u8 and reference seg/1.ts give
     * /a/seg/1.ts on the same host, while an absolute reference replaces the base but is still
     * checked.
     */
    public static String resolveSegmentUrl(String basePlaylistUrl, String relativeOrAbsoluteUrl) {
        HttpUrl httpUrlOrNull;
        // Blank references and any backslash are refused before parsing.
        if (TextUtils2.isBlank(relativeOrAbsoluteUrl) || TextUtils2.containsChar(relativeOrAbsoluteUrl, '\\')) {
            throwError("短剧分片引用无效");
            return null;
        }
        try {
            HttpUrl.Builder builder = new HttpUrl.Builder();
            builder.parse$okhttp(null, basePlaylistUrl);
            httpUrlOrNull = builder.build();
        } catch (IllegalArgumentException e) {
            httpUrlOrNull = null;
        }
        if (httpUrlOrNull != null) {
            HttpUrl resolvedUrl = httpUrlOrNull.resolve(relativeOrAbsoluteUrl);
            if (resolvedUrl != null) {
                String urlString = resolvedUrl.toString();
                checkAllowedDomain(urlString);
                return urlString;
            }
        }
        // Reached when the base URL does not parse or the reference cannot be resolved against it.
        throwError("短剧分片地址无效");
        return null;
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks; the digest bytes are joined with no
     * separator and no length limit, each byte mapped by ValueMapper2(6), and isCacheComplete
     * compares this string with the manifest's stored value.
     */
    public static String sha256OfFile(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream fis = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            while (true) {
                int bytesRead = fis.read(buffer);
                if (bytesRead < 0) {
                    break;
                }
                digest.update(buffer, 0, bytesRead);
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                // The stream is closed before the read error propagates.
                ObjectUtils.closeFinally(fis, e);
            }
        }
        fis.close();
        byte[] digestBytes = digest.digest();
        return ArraysKt.joinToString(digestBytes, "", "", "", -1, "...", new ValueMapper2(6));
    }

    public static String sha256OfBytes(byte[] input) throws IOException, NoSuchAlgorithmException {
        // Hashes an in-memory array in one call; bytes are mapped by ValueMapper2(7) rather than
        // the mapper sha256OfFile uses.
        byte[] digestBytes = MessageDigest.getInstance("SHA-256").digest(input);
        return ArraysKt.joinToString(digestBytes, "", "", "", -1, "...", new ValueMapper2(7));
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
