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

public abstract class HlsUtils {

    public static final id0 client;

    static {
        // Built once when the class loads and shared by every caller.
        hd0 builder = new hd0();
        builder.h = false;
        builder.i = false;
        builder.b(8L);
        builder.e(12L);
        builder.a(30L, TimeUnit.SECONDS);
        client = new id0(builder);
    }

    // Parses an attribute list; every match must follow the previous one directly
    public static LinkedHashMap parseAttributes(String input) {
        LinkedHashMap map = new LinkedHashMap();
        // Quoted values may contain commas; unquoted values run to the next comma.
        di0 attributeRegex = new di0("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]+)(?:,|$)");
        kv it = new kv(di0.a(attributeRegex, input));
        int offset = 0;
        while (it.hasNext()) {
            c80 mr = (c80) it.next();
            // Each match must start exactly where the previous one ended, so stray text between
            // attributes rejects the whole list.
            if (mr.b().k == offset) {
                Object key = ((b80) mr.a()).get(1);
                String rawValue = (String) ((b80) mr.a()).get(2);
                String str = rawValue;
                // The length guard keeps a lone double quote from counting as both the opening and
                // the closing one.
                if (str.length() >= 2 && ip0.T(str, "\"", false) && ip0.O(str, "\"", false)) {
                    str = str.substring(1, str.length() - 1);
                }
                // A repeated key rejects the list instead of overwriting the earlier value.
                if (map.put(key, str) == null) {
                    // For A=1,B=2 the first match spans 0..3, so the next must start at 4; after
                    // B=2 (4..6) offset is 7, the input length.
                    offset = mr.b().l + 1;
                } else {
                    throwError("短剧播放列表参数无效");
                    return null;
                }
            } else {
                throwError("短剧播放列表参数无效");
                return null;
            }
        }
        // Unconsumed trailing text also rejects the list; an empty input yields an empty map.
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
            JSONObject manifest = readJsonFile(new File(directory, "hls-complete.json"));
            if (manifest == null) {
                return false;
            }
            File file = new File(directory, "media.m3u8");
            long length = file.length();
            // The playlist must be 1 to 1048576 bytes, the same cap parsePlaylist enforces.
            if (length < 1 || length >= 1048577) {
                return false;
            }
            String sha256OfFile = sha256OfFile(file);
            String string = manifest.getString("playlist_sha256");
            if (!sha256OfFile.equals(string)) {
                return false;
            }
            ArrayList lines = parsePlaylist(or.M(file));
            Object lastLine = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            // A playlist not ending in #EXT-X-ENDLIST counts as incomplete.
            if (!m20.d(lastLine, "#EXT-X-ENDLIST")) {
                return false;
            }
            if (!lines.isEmpty()) {
                Iterator it = lines.iterator();
                while (it.hasNext()) {
                    // Any line containing URI= makes the cache count as incomplete.
                    if (ap0.W((String) it.next(), "URI=", false)) {
                        return false;
                    }
                }
            }
            ArrayList segmentUris = new ArrayList();
            Iterator it2 = lines.iterator();
            while (it2.hasNext()) {
                String line = (String) it2.next();
                // Lines not starting with # are segment paths; duplicates stay in this list.
                if (!ap0.q0(line, '#')) {
                    segmentUris.add(line);
                }
            }
            JSONObject filesJson = manifest.getJSONObject("files");
            int segmentCount = segmentUris.size();
            // Allows 1 to 4000 segments, and the manifest must list exactly as many files as there
            // are distinct segment paths.
            if (segmentCount < 1 || segmentCount >= 4001 || filesJson.length() != lb.u0(new LinkedHashSet(segmentUris)).size()) {
                return false;
            }
            long totalSize = 0;
            Iterator segIterator = segmentUris.iterator();
            while (segIterator.hasNext()) {
                String relPath = (String) segIterator.next();
                File segmentFile = resolveSegmentFile(directory, relPath);
                JSONObject segInfo = filesJson.getJSONObject(relPath);
                // Each segment must be a regular file with the recorded size and hash; a path
                // missing from files throws and ends as false.
                if (!segmentFile.isFile() || segmentFile.length() != segInfo.getLong("size") || !sha256OfFile(segmentFile).equals(segInfo.getString("sha256"))) {
                    return false;
                }
                totalSize += segmentFile.length();
                // Fails once the segments together exceed 536870912 bytes (512 MiB).
                if (totalSize > 536870912) {
                    return false;
                }
            }
            obj = Boolean.TRUE;
        } catch (Throwable e) {
            obj = new ij0(e);
        }
        // Any exception, a malformed manifest or rejected segment name included, yields false
        // instead of propagating.
        if (obj instanceof ij0) {
            obj = Boolean.FALSE;
        }
        return ((Boolean) obj).booleanValue();
    }

    /**
     * Always throws an IOException unchecked, so the return statements callers place after it are
     * never reached.
     */
    public static void throwError(String input) {
        try {
            throw new IOException(input);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static ArrayList parsePlaylist(byte[] bytes) {
        if (bytes.length > 1048576) {
            throwError("短剧播放列表过大");
            return null;
        }
        Iterable lines = ap0.h0(ap0.k0(new String(bytes, ta.a), "\ufeff"));
        ArrayList linesList = new ArrayList(nb.c0(lines));
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            linesList.add(ap0.x0(str).toString());
        }
        Iterator it2 = linesList.iterator();
        ArrayList linesList2 = new ArrayList();
        while (it2.hasNext()) {
            Object element = it2.next();
            // Empty lines are dropped, so the returned list never holds an empty string.
            if (((String) element).length() > 0) {
                linesList2.add(element);
            }
        }
        if (!m20.d(lb.h0(linesList2), "#EXTM3U")) {
            throwError("短剧播放列表无效");
            return null;
        }
        return linesList2;
    }

    // Resolves a segment name inside the cache directory, rejecting names that escape it
    public static File resolveSegmentFile(File cacheDir, String path) {
        try {
            // Accepts only hls_ plus 64 lowercase hex characters, a slash and four digits with
            // .ts, which rules out .. and absolute paths before any file access.
            Pattern compile = Pattern.compile("hls_[a-f0-9]{64}/[0-9]{4}\\.ts");
            String input = path;
            if (!compile.matcher(input).matches()) {
                throwError("离线分片名称无效");
                return null;
            }
            File file = new File(cacheDir.getCanonicalFile(), path);
            String canonicalPath = file.getCanonicalPath();
            String prefix = cacheDir.getCanonicalPath() + File.separator;
            // The separator suffix stops a sibling such as cache2 from passing the prefix check;
            // canonical versus absolute also rejects a path reached through a symbolic link.
            if (!ip0.T(canonicalPath, prefix, false) || !m20.d(file.getCanonicalFile(), file.getAbsoluteFile())) {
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
            // Data goes to the .pending file first and is renamed over the target only after
            // close, so the target is never half-written; a failed rename throws and leaves the
            // pending file.
            File pending = new File(file.getParentFile(), file.getName() + ".pending");
            FileOutputStream fos = new FileOutputStream(pending);
            try {
                fos.write(data);
                fos.flush();
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    m20.l(fos, e);
                }
            }
            fos.close();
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
            // Files of 0 bytes or over 1048576 bytes, and any read or parse failure, give null.
            if (1 <= length && length < 1048577) {
                result = new JSONObject(or.N(file, ta.a));
            } else {
                result = null;
            }
        } catch (Throwable e) {
            result = new ij0(e);
        }
        if (result instanceof ij0) {
            return null;
        }
        return (JSONObject) result;
    }

    // Only plain https URLs on port 443 to the listed hosts are accepted
    public static void checkAllowedDomain(String url) {
        e00 httpUrlOrNull;
        try {
            c00 builder = new c00();
            builder.g(null, url);
            httpUrlOrNull = builder.b();
        } catch (IllegalArgumentException e) {
            httpUrlOrNull = null;
        }
        // URLs longer than 8192 characters are rejected outright.
        if (url.length() <= 8192) {
            for (int i = 0; i < url.length(); i++) {
                char ch = url.charAt(i);
                // Control characters below space and DEL reject the URL, as does any character
                // a8.x accepts.
                if (a8.x(ch) || ch < ' ' || ch == 127) {
                    throwError("七猫视频域名不在允许范围");
                    return;
                }
            }
            // Requires https, port 443, empty b and c, null g, and a host from the fixed two-name
            // list.
            if (httpUrlOrNull != null && m20.d(httpUrlOrNull.a, "https") && httpUrlOrNull.e == 443 && httpUrlOrNull.b.length() <= 0 && httpUrlOrNull.c.length() <= 0 && httpUrlOrNull.g == null
                    && a8.E(new String[]{"cdn-vod-playlet.wtzw.com", "api-gw.wtzw.com"}).contains(httpUrlOrNull.d)) {
                return;
            }
        }
        throwError("七猫视频域名不在允许范围");
    }

    public static String resolveSegmentUrl(String basePlaylistUrl, String relativeOrAbsoluteUrl) {
        e00 httpUrlOrNull;
        if (ap0.e0(relativeOrAbsoluteUrl) || ap0.X(relativeOrAbsoluteUrl, '\\')) {
            throwError("短剧分片引用无效");
            return null;
        }
        try {
            c00 builder = new c00();
            builder.g(null, basePlaylistUrl);
            httpUrlOrNull = builder.b();
        } catch (IllegalArgumentException e) {
            httpUrlOrNull = null;
        }
        if (httpUrlOrNull != null) {
            e00 resolvedUrl = httpUrlOrNull.i(relativeOrAbsoluteUrl);
            if (resolvedUrl != null) {
                String urlString = resolvedUrl.h;
                // The resolved URL is checked again, so an absolute reference to another host
                // fails even when the base was allowed.
                checkAllowedDomain(urlString);
                return urlString;
            }
        }
        throwError("短剧分片地址无效");
        return null;
    }

    public static String sha256OfFile(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream fis = new FileInputStream(file);
        try {
            // Hashes in 64 KiB chunks so large segments are never loaded whole.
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
                m20.l(fis, e);
            }
        }
        fis.close();
        byte[] digestBytes = digest.digest();
        return j3.b0(digestBytes, new ValueMapper2(6));
    }

    public static String sha256OfBytes(byte[] input) throws IOException, NoSuchAlgorithmException {
        byte[] digestBytes = MessageDigest.getInstance("SHA-256").digest(input);
        return j3.b0(digestBytes, new ValueMapper2(7));
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
