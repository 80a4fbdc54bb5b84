/*
 * Keeps the list of script sources by merging a bundled asset index with an index file in the
 * app's user directory, and serves script text and request headers for those sources. loadSources
 * runs both indexes through parseSources and merges them by key and version. getCachedSources
 * keeps that result per canonical files directory, and findSource and buildSourceConfig look
 * entries up in it. loadScriptContent reads a script from the user directory (falling back to
 * .Trash) or from assets, caches the text in contentCache and pairs it with a SHA-256 fingerprint.
 * saveIndex rewrites the user index through a synced temp file and an atomic move, while
 * archiveFile and archiveStaleScripts move scripts into .Trash instead of deleting them.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** Registry for MyACG script sources.
 * Sources come from the bundled asset index and from the user index
 * in the app's files directory. */
public final class SourceRegistry {

    public static final Set supportedSources = SetsKt.setOf(new String[]{"wenku8", "noveldl:aaatxt", "noveldl:biquge5", "myacgm:1695557862", "myacgm:1779942490"});
    /**
     * Shared instance; the synchronized getCachedSources and the synchronized block in
     * loadScriptContent lock on the instance they are called on, so callers should go through this
     * one.
     */
    public static final SourceRegistry instance = new SourceRegistry();

    // ── Cache ───────────────────────────────────────────────────────────────────

    public static Pair cachedIndex;

    /** Script contents keyed by files dir, origin flag and file name. */
    public static final LruStringCache contentCache = new LruStringCache(16, 0.75f, true, 4);
    // ── Directory ──────────────────────────────────────────────────────────────

    public static File getUserDir(Context context) {
        return new File(context.getFilesDir(), "myacg_user");
    }

    /**
     * Moves f into the .Trash folder under the user directory, keeping its name. A missing path or
     * a directory is ignored. If a file of that name is already in .Trash, the file is left where
     * it is and no failure is raised; only a failed rename is reported.
     */
    public static void archiveFile(Context context, File f) {
        if (!f.isFile()) {
            return;
        }
        File trash = new File(getUserDir(context), ".Trash");
        //noinspection ResultOfMethodCallIgnored
        trash.mkdirs();
        File dest = new File(trash, f.getName());
        if (!dest.exists() && !f.renameTo(dest)) {
            Failures.fail("归档旧书源失败");
        }
    }

    // ── Script ID ───────────────────────────────────────────────────────────────

    public static String encodeScriptId(SourceEntry entry, String content) {
        // URL-safe Base64 without padding of the UTF-8 bytes, e.g. id 7 and content "ab" give
        // "ma7_YWI".
        String encoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(content.getBytes(Charsets.UTF_8));
        return "ma" + entry.id + "_" + encoded;
    }

    /**
     * Reverses encodeScriptId, with the prefix built from the part of file before ':'. Throws
     * when id does not carry that prefix.
     */
    public static String decodeScriptId(String file, String id) {
        // For a file value of "7:x" the expected prefix is "ma7_", matching what encodeScriptId
        // builds for an entry with id 7.
        String prefix = StringFormat.concat("ma", TextUtils2.substringBefore(file, ':'), "_");
        if (StringUtils.startsWith(id, prefix, false)) {
            byte[] decoded = Base64.getUrlDecoder().decode(TextUtils2.removePrefix(id, prefix));
            return new String(decoded, Charsets.UTF_8);
        }
        Failures.fail("书源 ID 不匹配");
        return null;
    }

    // ── Utilities ──────────────────────────────────────────────────────────────

    public static File resolveScriptFile(Context context, String name) throws IOException {
        // Only plain names ending in .js are accepted, so no path separator can appear. A leading
        // dot is refused as well, which keeps hidden names such as ".x.js" out. Rejections throw.
        if (Pattern.compile("[A-Za-z0-9_.-]+\\.js").matcher(name).matches()
                && !StringUtils.startsWith(name, ".", false)) {
            // Canonical form so the parent comparison below is not fooled by symlinks or relative
            // parts of the files path.
            File dir = getUserDir(context).getCanonicalFile();
            File file = new File(dir, name);
            // The script has to stay directly inside the user directory
            if (ObjectUtils.equal(file.getCanonicalFile().getParentFile(), dir)) return file;
            Failures.fail("Failed requirement.");
            return null;
        }
        Failures.fail("无效的书源文件名");
        return null;
    }

    /**
     * Returns an empty list when the user index is missing. Otherwise every raw array element must
     * survive parseSources, so any unparsable entry or any entry of a type other than 2 or 4 stops
     * the read. Each file name must also pass resolveScriptFile.
     */
    public static List<SourceEntry> readVerifiedIndex(Context context) throws IOException, JSONException {
        File index = new File(getUserDir(context), "index.json");
        if (!index.exists()) {
            return CollectionsKt.emptyList();
        }
        String text = FilesKt.readText(index, Charsets.UTF_8);
        List<SourceEntry> sources = parseSources(text, true);
        // parseSources drops bad entries silently, so comparing its count with the raw array
        // length is what detects a damaged index.
        if (sources.size() != new JSONArray(text).length()) {
            Failures.fail("书源索引损坏，已停止修改");
            return null;
        }
        for (SourceEntry source : sources) {
            resolveScriptFile(context, source.file);
        }
        return sources;
    }

    public static String sha256Hex(String value) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Joins the digest bytes, each converted by ValueMapper2, with no separator, prefix or
        // postfix; the limit of -1 disables truncation.
        return ArraysKt.joinToString(digest.digest(value.getBytes(Charsets.UTF_8)), "", "", "", -1, "...", new ValueMapper2(0));
    }

    /**
     * Writes the whole text and syncs the descriptor before closing, so the bytes are on disk
     * before saveIndex moves the file into place.
     */
    public static void writeFileSync(File file, String content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(Charsets.UTF_8));
            out.getFD().sync();
        }
    }

    // ── Loading / persistence ─────────────────────────────────────────────────

    /** Loads sources: bundled defaults from assets + user index from disk.
     * User index entries with the same key override bundled ones unless
     * their {@code version} is lower.  Never returns null; unreadable
     * indexes count as empty. */
    public static ArrayList<SourceEntry> loadSources(Context context) {
        // A missing or malformed asset index is logged and treated as empty instead of aborting
        // the load.
        List<SourceEntry> defaults;
        try (InputStream in = context.getAssets().open("myacg/index.json");
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(in, Charsets.UTF_8))) {
            String data = ObjectUtils.readText(reader);
            defaults = parseSources(data, false);
        } catch (Throwable e) {
            Log.w("MyAcg", "index load failed", e);
            defaults = CollectionsKt.emptyList();
        }
        Iterable<SourceEntry> list;
        try {
            File file = new File(getUserDir(context), "index.json");
            // Any read or parse failure of the user index is swallowed and treated as an empty
            // user list.
            list = file.isFile() ? parseSources(FilesKt.readText(file, Charsets.UTF_8), true) : null;
        } catch (Throwable e) {
            list = null;
        }
        if (list == null) {
            list = CollectionsKt.emptyList();
        }

        // Merge: user entries override defaults unless their version is lower
        int capacity = Checks.capacityFor(CollectionSizes.sizeOf(list));
        Map<String, SourceEntry> preferred = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        // With duplicate keys in the user index, the later entry wins for the override.
        for (SourceEntry s : list) {
            preferred.put(s.getKey(), s);
        }
        List<SourceEntry> merged = new ArrayList<>(CollectionSizes.sizeOf(defaults));
        for (SourceEntry entry : defaults) {
            SourceEntry user = preferred.get(entry.getKey());
            // Defaults keep their order. A user entry replaces a default only with an equal or
            // higher version, e.g. default v2 with user v1 keeps the default, while user v2 or v3
            // wins.
            merged.add(user != null && user.version >= entry.version ? user : entry);
        }

        // Append user-only entries that have no matching default
        List<String> opaque = new ArrayList<>(CollectionSizes.sizeOf(merged));
        for (SourceEntry s : merged) {
            opaque.add(s.getKey());
        }
        Set<String> defaultKeys = CollectionsKt.toSet(opaque);
        List<SourceEntry> userOnly = new ArrayList<>();
        // User entries whose key matches no default are appended after the merged defaults, in
        // user-index order.
        for (SourceEntry s : list) {
            if (!defaultKeys.contains(s.getKey())) {
                boolean inDefaults = false;
                for (SourceEntry ds : defaults) {
                    if (ds.getKey().equals(s.getKey())) {
                        inDefaults = true;
                        break;
                    }
                }
                if (!inDefaults) {
                    userOnly.add(s);
                }
            }
        }
        return (ArrayList<SourceEntry>) CollectionsKt.plus(merged, userOnly);
    }

    /**
     * Parses each array element on its own; an element missing id, name, type or file, or holding
     * a wrong type, is skipped instead of failing the whole array. Only a top-level parse error
     * propagates.
     */
    public static ArrayList<SourceEntry> parseSources(String data, boolean disk) throws JSONException {
        JSONArray json = new JSONArray(data);
        List<SourceEntry> parsed = new ArrayList<>();
        for (int i = 0, n = json.length(); i < n; i++) {
            Object result;
            try {
                JSONObject e = json.getJSONObject(i);
                // baseUrl and repoName become empty strings when absent, headers default to an
                // empty object, and version defaults to 1. The disk flag is passed through
                // unchanged.
                result = new SourceEntry(e.getLong("id"), Objects.requireNonNull(e.getString("name")),
                        e.getInt("type"), Objects.requireNonNull(e.getString("file")),
                        Objects.requireNonNull(e.optString("baseUrl")),
                        Objects.requireNonNull(e.optJSONObject("headers") != null ? e.optJSONObject("headers") : new JSONObject()),
                        e.optInt("version", 1), disk,
                        Objects.requireNonNull(e.optString("repoName")));
            } catch (Throwable throwable) {
                result = ResultKt.createFailure(throwable);
            }
            SourceEntry entry = ObjectUtils.exceptionOrNull(result) != null ? null : (SourceEntry) result;
            if (entry != null) {
                parsed.add(entry);
            }
        }

        List<SourceEntry> filtered = new ArrayList<>();
        for (SourceEntry entry : parsed) {
            // Only types 2 and 4 are kept; readVerifiedIndex relies on this filter when it
            // compares counts.
            if (entry.type == 2 || entry.type == 4) {
                filtered.add(entry);
            }
        }
        return (ArrayList<SourceEntry>) filtered;
    }

    /**
     * Serializes the same fields parseSources reads back, so saved entries round-trip, apart from
     * the disk flag, which the reader supplies.
     */
    public static void saveIndex(Context context, ArrayList<SourceEntry> sources) throws IOException, JSONException {
        JSONArray arr = new JSONArray();
        for (SourceEntry s : sources) {
            arr.put(new JSONObject()
                    .put("id", s.id)
                    .put("name", s.name)
                    .put("type", s.type)
                    .put("file", s.file)
                    .put("baseUrl", s.baseUrl)
                    .put("headers", s.headers)
                    .put("version", s.version)
                    .put("repoName", s.repoName));
        }

        File dir = getUserDir(context);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Failures.fail("Check failed.");
            return;
        }
        // Writing to a sibling temp file and then moving it with ATOMIC_MOVE means readers never
        // see a half-written index.json.
        File temp = new File(dir, "index.json.tmp");
        try {
            writeFileSync(temp, arr.toString());
            Files.move(temp.toPath(), new File(getUserDir(context), "index.json").toPath(),
                    new CopyOption[]{StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING});
        } finally {
            try {
                // After a successful move the temp file no longer exists and archiveFile does
                // nothing; after a failed write, the leftover temp is moved to .Trash, and errors
                // from that step are dropped so the original exception is the one that propagates.
                archiveFile(context, temp);
            } catch (Throwable ignored) {}
        }
    }

    // ── Source lookup ──────────────────────────────────────────────────────────

    public final synchronized List getCachedSources(Context context) throws IOException {
        // The cache is keyed by the canonical files path, so a context with a different files
        // directory triggers a reload.
        String root = context.getFilesDir().getCanonicalPath();
        Pair pair = cachedIndex;
        if (pair != null && ObjectUtils.equal(pair.getFirst(), root)) {
            List cached = (List) pair.getSecond();
            if (cached != null) {
                return cached;
            }
        }
        List loaded = loadSources(context);
        cachedIndex = new Pair(root, loaded);
        return loaded;
    }

    /**
     * Returns the first cached entry whose key equals id, and fails when none does.
     */
    public final SourceEntry findSource(Context context, String id) throws IOException {
        List<SourceEntry> sources = getCachedSources(context);
        SourceEntry entry = null;
        for (SourceEntry source : sources) {
            if (source.getKey().equals(id)) {
                entry = source;
                break;
            }
        }
        if (entry != null) {
            return entry;
        }
        Failures.fail("MyACG 源不存在或已下架");
        return null;
    }

    /** Parses a request line and merges its headers over the headers of the
     * source with the given key; parsed headers replace same-named ones
     * regardless of case. Returns the parsed URL with the merged headers. */
    public final Pair buildSourceConfig(Context context, String appId, String content) throws IOException {
        Map headers;
        // A source with no matching key is not an error here: only the parsed headers are used.
        ParsedScript parsed = RequestLineParser.parse(content);
        headers = new LinkedHashMap();
        SourceEntry entry = null;
        for (SourceEntry source : (List<SourceEntry>) getCachedSources(context)) {
            if (source.getKey().equals(appId)) {
                entry = source;
                break;
            }
        }
        if (entry != null) {
            headers.putAll(buildHeaders(entry));
        }
        // Header names are matched regardless of case, so a parsed "user-agent" removes a source
        // "User-Agent" first. The parsed spelling is then stored at the end of the map's order.
        for (Map.Entry<String, String> entry2 : (Set<Map.Entry<String, String>>)
                parsed.headers.entrySet()) {
            String k = entry2.getKey();
            String v = entry2.getValue();
            String existing = null;
            Iterator iterator = headers.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                if (StringUtils.equalsIgnoreCase(key, k)) {
                    existing = key;
                    break;
                }
            }
            if (existing != null) {
                headers.remove(existing);
            }
            headers.put(k, v);
        }
        String baseUrl = parsed.url;
        return new Pair(baseUrl, headers);
    }

    // ── Script content loading ───────────────────────────────────────────────

    public final ScriptContent loadScriptContent(SourceEntry entry, Context context) throws IOException, NoSuchAlgorithmException {
        String root = context.getFilesDir().getCanonicalPath();
        // For example, files path "/f", builtin false and file "a.js" give the key
        // "/f|false|a.js", so asset and user copies of the same name are cached apart.
        String cacheKey = root + "|" + entry.builtin + "|" + entry.file;
        String content;
        synchronized (this) {
            content = (String) contentCache.get(cacheKey);
            if (content == null) {
                // When builtin is set, the text comes from the user directory, falling back to the
                // copy archived in .Trash; otherwise it comes from the bundled assets under
                // myacg/. resolveScriptFile still rejects bad names first.
                if (entry.builtin) {
                    File userFile = resolveScriptFile(context, entry.file);
                    File archivedFile = new File(getUserDir(context), ".Trash/".concat(entry.file));
                    File sourceFile = userFile.isFile() ? userFile : archivedFile;
                    content = FilesKt.readText(sourceFile, Charsets.UTF_8);
                } else {
                    try (InputStream input = context.getAssets().open("myacg/".concat(entry.file));
                         BufferedReader reader = new BufferedReader(
                                 new InputStreamReader(input, Charsets.UTF_8))) {
                        content = ObjectUtils.readText(reader);
                    }
                }
                contentCache.put(cacheKey, content);
            }
        }
        // Header keys are sorted so the fingerprint does not depend on the iteration order of the
        // JSON object.
        List<String> headerKeys = new ArrayList<>();
        Iterator<String> iterator = entry.headers.keys();
        while (iterator.hasNext()) {
            headerKeys.add(iterator.next());
        }
        Iterable sortedKeys;
        if (headerKeys.size() <= 1) {
            sortedKeys = CollectionsKt.toList(headerKeys);
        } else {
            Comparable[] keys = headerKeys.toArray(new Comparable[0]);
            if (keys.length > 1) {
                Arrays.sort(keys);
            }
            sortedKeys = Arrays.asList(keys);
        }
        List<Pair> headers = new ArrayList<>(CollectionSizes.sizeOf(sortedKeys));
        for (String key : (Iterable<String>) sortedKeys) {
            headers.add(new Pair(key, entry.headers.optString(key)));
        }
        // Any change to the files path, key, origin flag, file, version, base URL, headers or
        // script text changes the fingerprint.
        Object[] items = new Object[]{root, entry.getKey(), entry.builtin,
                entry.file, entry.version, entry.baseUrl, headers.toString(), content};
        List items2 = CollectionsKt.listOf(items);
        String fingerprint = sha256Hex(new JSONArray(items2).toString());
        return new ScriptContent(content, fingerprint);
    }

    // ── Header resolution ─────────────────────────────────────────────────────

    /** Resolves source headers, turning the {@code user-agent-system} and
     * {@code user-agent} keys into a User-Agent header and adding a default
     * User-Agent when none is set. */
    public static LinkedHashMap buildHeaders(SourceEntry source) {
        // Each key is checked without case. user-agent-system puts its value inside the
        // parentheses of a fixed desktop browser string, user-agent is used as given, and every
        // other key is copied unchanged. When both appear, whichever comes later in iteration
        // wins.
        LinkedHashMap headers = new LinkedHashMap();
        JSONObject json = source.headers;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = json.optString(key);
            if (StringUtils.equalsIgnoreCase(key, "user-agent-system")) {
                headers.put("User-Agent", "Mozilla/5.0 (" + value + ") AppleWebKit/537.36"
                        + " (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
            } else if (StringUtils.equalsIgnoreCase(key, "user-agent")) {
                headers.put("User-Agent", value);
            } else {
                headers.put(key, value);
            }
        }
        Set existingKeys = headers.keySet();
        boolean hasUserAgent = false;
        Iterator iterator = existingKeys.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (StringUtils.equalsIgnoreCase(key, "User-Agent")) {
                hasUserAgent = true;
                break;
            }
        }
        // The mobile browser string is added only when no header named User-Agent in any case is
        // present after the loop.
        if (!hasUserAgent) {
            headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile)"
                    + " AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
        }
        return headers;
    }

    /**
     * Archives each script file named by the old list but not the current one, taking every name
     * once. Names with no file in the user directory are skipped by archiveFile.
     */
    public static void archiveStaleScripts(Context context, List<SourceEntry> oldSources,
                                           ArrayList<SourceEntry> currentSources) {
        List<String> files = new ArrayList<>(CollectionSizes.sizeOf(currentSources));
        for (SourceEntry s : currentSources) files.add(s.file);
        Set<String> currentFiles = CollectionsKt.toSet(files);
        List<String> files2 = new ArrayList<>(CollectionSizes.sizeOf(oldSources));
        for (SourceEntry previous : oldSources) {
            files2.add(previous.file);
        }
        Iterable<String> all = CollectionsKt.toList(new LinkedHashSet<>(files2));
        List<String> stale = new ArrayList<>();
        for (String item : all) {
            if (!currentFiles.contains(item)) {
                stale.add(item);
            }
        }
        for (String name : stale) {
            try {
                // Each failure is logged on its own, so one bad name or failed move does not stop
                // the rest from being archived.
                archiveFile(context, resolveScriptFile(context, name));
            } catch (Throwable e) {
                Log.w("MyAcg", "Deferred old script archival", e);
            }
        }
    }
}
