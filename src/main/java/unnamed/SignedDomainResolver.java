/*
 * Resolves the app's service origins and control documents from signed JSON envelopes fetched over
 * plain HTTP from a fixed list of base URLs. refresh loads a cached envelope, tries each base URL
 * through fetchUrl, checks each reply with parseEnvelope and verifySignature, and rejects
 * rollbacks and same-version content changes. It commits the accepted envelope to shared
 * preferences and only then publishes origins and version into the static fields. fetchDocument
 * calls refresh first, then fetches a version or announcement document from the confirmed update
 * origin and the other base hosts, checks it with parseDocument, and records each signed download
 * URL with its SHA-256 in downloadTargets. All state is static; once completed is set, refresh
 * returns stored state without network access, and a non-empty h2read.server property replaces
 * every origin with one local server.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.ranges.IntRange;
import kotlin.sequences.Sequence;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignedDomainResolver {
    /**
     * Set at the end of refresh whether or not any manifest was accepted; while it is true,
     * refresh returns stateMap immediately, so a failed pass is not retried by later calls.
     */
    public static volatile boolean completed;
    /**
     * Version of the published manifest; stays at the default 0 until refresh commits an accepted
     * envelope.
     */
    public static volatile long version;
    public static volatile Context appContext;
    public static volatile boolean loading;
    /**
     * Wall-clock milliseconds, unlike the epoch seconds used for manifest and document time
     * checks.
     */
    public static volatile long checkedAt;
    public static final SignedDomainResolver INSTANCE = new SignedDomainResolver();
    /**
     * Manifest locations in the order refresh tries them: the primary URL first, then the mirrors
     * built in the static block.
     */
    public static final ArrayList baseUrls;
    /**
     * Built-in origin map; parseEnvelope requires the signed endpoints object to have exactly this
     * key set, and localOrigins copies its keys.
     */
    public static final Map defaultOrigins;
    /**
     * Replaced as a whole by a copy of an accepted manifest's map after a successful commit, so
     * readers see either the old map or the new one.
     */
    public static volatile Map origins;
    /**
     * One of built_in, verified_cache, verified_network or built_in_storage_error, as assigned in
     * the static block and refresh.
     */
    public static volatile String status;
    /**
     * A base URL with the /baseurl.json suffix removed; refresh sets it to the URL that served the
     * accepted manifest, and fetchDocument tries it first.
     */
    public static volatile String updatesUrl;
    public static volatile String lastAttempt;
    /**
     * Each tried URL is added as a map with url and result entries, read back through diagnostics.
     */
    public static volatile List attempts;
    /**
     * Runs each blocking HTTP call so fetchUrl can cap the caller's wait with Future.get.
     */
    public static final ExecutorService executor;
    /**
     * Keyed by versionCode, a pipe and the download URL; each value holds the expected lowercase
     * SHA-256 and the allowed redirect origins.
     */
    public static final ConcurrentHashMap downloadTargets;

    static {
        List primary = CollectionsKt.listOf("http://primary.endpoint-host.example/baseurl.json");
        List mirrorSuffixes = CollectionsKt.listOf("");
        // The empty suffix plus 1 through 9 gives ten mirror names, so baseUrls ends up with
        // eleven entries: the primary URL, the mirror with no number, then mirrors 1 to 9.
        IntRange numbers = new IntRange(1, 9);
        ArrayList numbered = new ArrayList<>(CollectionSizes.sizeOrDefault(numbers));
        IntIterator numberIterator = (IntIterator) numbers.iterator();
        while (numberIterator.hasNext()) {
            numbered.add(String.valueOf(numberIterator.nextInt()));
        }
        ArrayList suffixes = ListOps.plusAll(mirrorSuffixes, numbered);
        ArrayList mirrors = new ArrayList<>(CollectionSizes.sizeOrDefault(suffixes));
        for (int index = 0; index < suffixes.size(); index++) {
            mirrors.add("http://mirror" + (String) suffixes.get(index) + ".backup-host.example/baseurl.json");
        }
        baseUrls = ListOps.plusAll(primary, mirrors);
        defaultOrigins = MapOps.mapOf(new Pair("api", ""),
                new Pair("account", ""),
                new Pair("", ""),
                new Pair("", ""),
                new Pair("updates", "https://mirror.backup-host.example"), new Pair("vip", ""));
        origins = defaultOrigins;
        status = "built_in";
        // Starts as the primary base URL without its path, the same form refresh derives from
        // baseUrls with removeSuffix.
        updatesUrl = "http://primary.endpoint-host.example";
        lastAttempt = "";
        attempts = CollectionsKt.emptyList();
        executor = Executors.newCachedThreadPool(new DaemonThreadFactory(1));
        downloadTargets = new ConcurrentHashMap<>();
    }

    /**
     * Builds on stateMap and adds the progress fields, so the snapshot reflects the local-server
     * override as well as refresh's loading flag, last URL and attempt log.
     */
    public static LinkedHashMap diagnostics() {
        Map state = stateMap();
        return MapOps.plus(state, MapOps.mapOf(new Pair("loading", loading),
                new Pair("checkedAt", checkedAt),
                new Pair("lastAttempt", lastAttempt),
                new Pair("attempts", attempts),
                new Pair("completed", completed),
                new Pair("dnsMode", ""),
                new Pair("dnsProvider", "")));
    }

    /**
     * Fetches one control document body with a hard cap on the wait. The URL must be on the local
     * server, or use plain http on port 80 to a host taken from baseUrls. It must also have no
     * credentials, query or fragment, and one of four fixed paths. Anything else goes to
     * Failures.argument without a request being made.
     */
    public static String fetchUrl(OkHttpClient client, String url)
            throws InterruptedException, ExecutionException, TimeoutException {
        HttpUrl parsed = null;
        try {
            HttpUrl.Builder builder = new HttpUrl.Builder();
            builder.parse$okhttp(null, url);
            parsed = builder.build();
        } catch (IllegalArgumentException ignored) {
        }
        if (parsed != null) {
            // The allowed host set is rebuilt from baseUrls on every call, so it only ever
            // contains the primary and mirror host names.
            ArrayList hosts = new ArrayList<>(CollectionSizes.sizeOrDefault(baseUrls));
            for (int index = 0; index < baseUrls.size(); index++) {
                String baseUrl = (String) baseUrls.get(index);
                HttpUrl baseAddress = null;
                try {
                    HttpUrl.Builder builder = new HttpUrl.Builder();
                    builder.parse$okhttp(null, baseUrl);
                    baseAddress = builder.build();
                } catch (IllegalArgumentException ignored) {
                }
                hosts.add(baseAddress.host());
            }
            Set validHosts = ListOps.toSet(hosts);
            // Only plain requests to the known hosts and control documents are allowed
            if ((isLocalServer(parsed) || LangUtil.areEqual(parsed.scheme(), "http") && parsed.port() == 80 && validHosts.contains(parsed.host()))
                    && parsed.username().length() == 0 && parsed.password().length() == 0
                    && parsed.query() == null && parsed.fragment() == null
                    && ArrayUtil.toSet(new String[]{"/baseurl.json", "/announcement.json",
                    "/version.json", "/pre-test/version.json"}).contains(parsed.encodedPath())) {
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(url);
                requestBuilder.header("Accept", "application/json");
                requestBuilder.header("Cache-Control", "no-cache");
                Request request = requestBuilder.build();
                Call call = client.newCall(request);
                // The call runs on the shared executor through TaskWrapper; waiting on the Future
                // for 3000 ms bounds the caller even if the call itself does not return.
                Future task = executor.submit(new TaskWrapper(call));
                try {
                    // Callers build their clients with a 2800 ms call timeout, so the call
                    // normally ends itself before this 3000 ms wait expires.
                    Object result = task.get(3000L, TimeUnit.MILLISECONDS);
                    return (String) result;
                } catch (Exception e) {
                    // Cancelling both the OkHttp call and the future stops the network work as
                    // well as the waiting task before the original exception is rethrown to the
                    // caller.
                    call.cancel();
                    task.cancel(true);
                    throw e;
                }
            }
        }
        Failures.argument("Failed requirement.");
        return null;
    }

    /**
     * Verifies a control document envelope and returns its data object with its version. The
     * signed JSON must have exactly the six listed keys, schema 1 and a kind equal to channel. Its
     * version must be positive and not below the version stored under "version:" plus path.
     * issuedAt may be at most 300 seconds ahead of now, and expiresAt must lie after both now and
     * issuedAt.
     */
    public static final Pair parseDocument(String channel, SharedPreferences shared, String path, long now,
            String envelope) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, JSONException {
        JSONObject signed = new JSONObject(new String(verifySignature(envelope,
                ""),
                Charsets.UTF_8));
        Iterator<String> keys = signed.keys();
        if (SequenceUtil.toSet(SequenceUtil.fromIterator(keys))
                .equals(ArrayUtil.toSet(new String[]{"schema", "version", "issuedAt", "expiresAt", "kind", "data"}))) {
            long documentVersion = signed.getLong("version");
            long issuedAt = signed.getLong("issuedAt");
            long expiresAt = signed.getLong("expiresAt");
            // Example with stored version 7: a document with version 6 is rejected as a rollback,
            // while 7 or 8 passes this part of the check.
            if (signed.getInt("schema") == 1 && LangUtil.areEqual(signed.getString("kind"), channel)
                    && documentVersion > 0L
                    && documentVersion >= shared.getLong("version:".concat(path), 0L)
                    && issuedAt <= 300L + now && expiresAt > now && expiresAt > issuedAt
                    && expiresAt - issuedAt <= 2678400L) {
                return new Pair(signed.getJSONObject("data"), documentVersion);
            }
            Failures.argument("Failed requirement.");
            return null;
        }
        Failures.argument("Failed requirement.");
        return null;
    }

    /**
     * The h2read.server setting, a base URL such as http://127.0.0.1:8080: when it is set, every
     * origin and the one manifest mirror point at that server of this machine, for runs and tests.
     */
    public static String localServer() {
        return System.getProperty("h2read.server", "");
    }

    /** True for a URL on the server the h2read.server setting names. */
    static boolean isLocalServer(HttpUrl url) {
        // When the setting is unset or not a valid URL, parse yields null and nothing counts as
        // local; otherwise scheme, host and port must all match.
        HttpUrl local = HttpUrl.parse(localServer());
        return local != null && local.scheme().equals(url.scheme()) && local.host().equals(url.host()) && local.port() == url.port();
    }

    /**
     * Maps every built-in origin key to the local server, in the same key order as defaultOrigins.
     */
    static Map localOrigins() {
        LinkedHashMap local = new LinkedHashMap();
        for (Object key : defaultOrigins.keySet()) {
            local.put(key, localServer());
        }
        return local;
    }

    /**
     * The local server wins over everything; the updates key comes from updatesUrl rather than the
     * origins map; every other key is looked up in the currently published origins.
     */
    public static String originFor(String key) {
        if (!localServer().isEmpty()) {
            return localServer();
        }
        if (key.equals("updates")) {
            return updatesUrl;
        }
        return (String) MapOps.getValue(origins, key);
    }

    public static Map stateMap() {
        // With the h2read.server setting, its server stands in for every origin.
        Map origins = localServer().isEmpty() ? SignedDomainResolver.origins : localOrigins();
        String updatesUrl = localServer().isEmpty() ? SignedDomainResolver.updatesUrl : localServer();
        // Copies the origins before adding the updates entry taken from updatesUrl, so the
        // returned state does not depend on later changes to the published map.
        Map copy = MapOps.copyOf(origins);
        Map updates = Collections.singletonMap("updates", updatesUrl);
        LinkedHashMap merged = MapOps.plus(copy, updates);
        return MapOps.mapOf(new Pair("origins", merged),
                new Pair("version", version),
                new Pair("status", status));
    }

    /**
     * Turns a fetch or verification failure into the result text recorded in refresh's attempt
     * log, choosing it by exception type.
     */
    public static String describeError(Exception exception) {
        Throwable cause = exception;
        // Look at most four levels down the cause chain
        for (int index = 0; index < 4; index++) {
            Throwable next = cause.getCause();
            if (next != null) {
                cause = next;
            }
        }
        if (cause instanceof UnknownHostException) {
            return "";
        }
        // TimeoutException from the Future wait and SocketTimeoutException from the socket share
        // one result; SSL errors and socket errors are each told apart below.
        if (!(cause instanceof TimeoutException) && !(cause instanceof SocketTimeoutException)) {
            if (cause instanceof SSLException) {
                return "TLS证书或握手失败";
            }
            if (cause instanceof SocketException) {
                String message = cause.getMessage();
                // The reset check ignores case, so "Connection reset" and "RESET" both match.
                if (message != null && TextUtil.containsText(message, "reset", true)) {
                    return "";
                }
                return "";
            }
            return "";
        }
        return "";
    }

    /**
     * Converts a JSON object into nested Java maps and lists, keeping keys in iteration order.
     * JSONObject.NULL values become null and nested objects are converted recursively.
     */
    public static LinkedHashMap toMap(JSONObject data) throws JSONException {
        Iterator<String> keys = data.keys();
        Sequence sequence = SequenceUtil.fromIterator(keys);
        LinkedHashMap map = new LinkedHashMap<>();
        for (Iterator iterator = sequence.iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            Object value = data.get((String) key);
            if (LangUtil.areEqual(value, JSONObject.NULL)) {
                value = null;
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                // Array items that are objects are converted, while items that are arrays or
                // JSONObject.NULL are added unchanged.
                IntRange indices = LangUtil.until(0, array.length());
                ArrayList items = new ArrayList<>(CollectionSizes.sizeOrDefault(indices));
                IntIterator indexIterator = (IntIterator) indices.iterator();
                while (indexIterator.hasNext()) {
                    Object item = array.get(indexIterator.nextInt());
                    if (item instanceof JSONObject) {
                        item = toMap((JSONObject) item);
                    }
                    items.add(item);
                }
                value = items;
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Checks that a string is a bare public https origin and returns it without the trailing
     * slash. It needs 9 to 300 characters and a port from 1 to 65535, with no credentials, query,
     * fragment or path other than "/". The host must have no colon and no trailing dot, and must
     * not be localhost or end in .local. Any failure goes to Failures.argument, and a string that
     * does not parse is reported as "origin".
     */
    public static String validateOrigin(String origin) {
        int length = origin.length();
        if (9 <= length && length < 301) {
            // Only printable ASCII without spaces is accepted
            for (int index = 0; index < origin.length(); index++) {
                char element = origin.charAt(index);
                // The accepted range runs from '!' to '~', so spaces, control characters and any
                // non-ASCII character are refused before parsing.
                if ('!' > element || element >= '\u007f') {
                    Failures.argument("Failed requirement.");
                    return null;
                }
            }
            HttpUrl parsed = null;
            try {
                HttpUrl.Builder builder = new HttpUrl.Builder();
                builder.parse$okhttp(null, origin);
                parsed = builder.build();
            } catch (IllegalArgumentException ignored) {
            }
            if (parsed != null) {
                if (LangUtil.areEqual(parsed.scheme(), "https")) {
                    int port = parsed.port();
                    if (1 <= port && port < 65536 && parsed.username().length() == 0 && parsed.password().length() == 0
                            && parsed.query() == null && parsed.fragment() == null
                            && parsed.encodedPath().equals("/")) {
                        String host = parsed.host();
                        // Refusing a colon in the host leaves out IPv6 literals, so only names and
                        // dotted IPv4 hosts reach the checks below.
                        if (!TextUtil.containsChar(host, ':') && !TextUtil.endsWithChar(host, '.')
                                && !host.equals("localhost") && !StringUtils.endsWith(host, ".local", false)) {
                            // A host made only of digits and dots is treated as an IPv4 literal;
                            // any other character sends it through the name checks.
                            boolean numeric = true;
                            for (int index = 0; index < host.length(); index++) {
                                char element = host.charAt(index);
                                if (!Character.isDigit(element) && element != '.') {
                                    numeric = false;
                                    break;
                                }
                            }
                            if (!numeric) {
                                // Host names need at least one dot and well-formed labels
                                if (!TextUtil.containsChar(host, '.')) {
                                    Failures.argument("Failed requirement.");
                                    return null;
                                }
                                List labels = TextUtil.split(host, new char[]{'.'}, 6);
                                for (String label : (List<String>) labels) {
                                    int labelLength = label.length();
                                    // Each label needs 1 to 63 characters of lowercase letters,
                                    // digits and inner hyphens; "a-b" passes, while "-ab", "ab-"
                                    // and an empty label from ".." fail.
                                    if (1 <= labelLength && labelLength < 64) {
                                        Pattern pattern = Pattern.compile("[a-z0-9]([a-z0-9-]*[a-z0-9])?");
                                        if (pattern.matcher(label).matches()) {
                                            continue;
                                        }
                                    }
                                    Failures.argument("Failed requirement.");
                                    return null;
                                }
                            } else {
                                // IPv4 literals must be public addresses
                                Iterable parts = TextUtil.split(host, new char[]{'.'}, 6);
                                ArrayList octets = new ArrayList<>(CollectionSizes.sizeOrDefault(parts));
                                for (String part : (Iterable<String>) parts) {
                                    Integer value = StringsKt.toIntOrNull(part);
                                    // A part that is not an integer becomes -1, so it fails the 0
                                    // to 255 range check below instead of being skipped.
                                    octets.add(Integer.valueOf(value != null ? value.intValue() : -1));
                                }
                                if (octets.size() != 4) {
                                    Failures.argument("Failed requirement.");
                                    return null;
                                }
                                for (int index = 0; index < octets.size(); index++) {
                                    int octet = ((Number) octets.get(index)).intValue();
                                    if (octet < 0 || octet >= 256) {
                                        Failures.argument("Failed requirement.");
                                        return null;
                                    }
                                }
                                int first = ((Number) octets.get(0)).intValue();
                                int second = ((Number) octets.get(1)).intValue();
                                int third = ((Number) octets.get(2)).intValue();
                                if (!(!ArrayUtil.toSet(new Integer[]{0, 10, 127}).contains(first) && first < 224
                                        && (first != 100 || 64 > second || second >= 128)
                                        && (first != 169 || second != 254)
                                        && (first != 172 || 16 > second || second >= 32)
                                        && (first != 192 || !ArrayUtil.toSet(new Integer[]{0, 168}).contains(second))
                                        && (first != 198 || !ArrayUtil.toSet(new Integer[]{18, 19}).contains(second))
                                        && (first != 198 || second != 51 || third != 100)
                                        && (first != 203 || second != 0 || third != 113))) {
                                    Failures.argument("Failed requirement.");
                                    return null;
                                }
                            }
                            return TextUtil.removeSuffix(parsed.toString(), "/");
                        }
                        Failures.argument("Failed requirement.");
                        return null;
                    }
                }
                Failures.argument("Failed requirement.");
                return null;
            }
            Failures.argument("origin");
            return null;
        }
        Failures.argument("Failed requirement.");
        return null;
    }

    /**
     * Checks a signed envelope and returns the verified payload bytes, which callers then parse as
     * JSON. The UTF-8 envelope may be at most 24576 bytes, and it must be a JSON object with
     * exactly payload and signature keys. The decoded payload may be at most 8192 bytes, and the
     * signature exactly 256 bytes. The second argument is decoded as an X.509-encoded RSA public
     * key.
     */
    public static byte[] verifySignature(String documentPayload, String string) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        byte[] bytes = documentPayload.getBytes(Charsets.UTF_8);
        if (bytes.length <= 24576) {
            JSONObject docJSONObject = new JSONObject(documentPayload);
            Iterator<String> keys = docJSONObject.keys();
            if (SequenceUtil.toSet(SequenceUtil.fromIterator(keys)).equals(ArrayUtil.toSet(new String[]{"payload", "signature"}))) {
                // Flag 2 is Android's Base64.NO_WRAP, used for the payload, the signature and the
                // key alike.
                byte[] payload = Base64.decode(docJSONObject.getString("payload"), 2);
                if (payload.length <= 8192) {
                    byte[] signature = Base64.decode(docJSONObject.getString("signature"), 2);
                    // A 256-byte signature is the length produced by a 2048-bit RSA key, so any
                    // other length is rejected before the key is built.
                    if (signature.length == 256) {
                        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                        PublicKey publicKeyObject = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(string, 2)));
                        Signature signature1 = Signature.getInstance("");
                        signature1.initVerify(publicKeyObject);
                        signature1.update(payload);
                        if (signature1.verify(signature)) {
                            return payload;
                        }
                        Failures.argument("Failed requirement.");
                        return null;
                    }
                    Failures.argument("Failed requirement.");
                    return null;
                }
                Failures.argument("Failed requirement.");
                return null;
            }
            Failures.argument("Failed requirement.");
            return null;
        }
        Failures.argument("Failed requirement.");
        return null;
    }

    /**
     * Verifies an endpoint manifest and turns it into a Snapshot of version, expiry, validated
     * origins and payload digest. It uses the same schema, version and time-window rules as
     * parseDocument, but checks against the caller's highest accepted version. It also needs
     * exactly five keys and numeric version and time fields, so a value in string form is refused
     * rather than converted.
     */
    public static Snapshot parseEnvelope(SignedDomainResolver resolver, String envelope, long now, long highest)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, JSONException {
        byte[] document = verifySignature(envelope,
                "");
        JSONObject signed = new JSONObject(new String(document, Charsets.UTF_8));
        Iterator<String> keys = signed.keys();
        if (SequenceUtil.toSet(SequenceUtil.fromIterator(keys)).equals(ArrayUtil.toSet(new String[]{"schema", "version", "issuedAt", "expiresAt", "endpoints"}))) {
            if (LangUtil.areEqual(signed.get("schema"), 1) && signed.get("version") instanceof Number
                    && signed.get("issuedAt") instanceof Number && signed.get("expiresAt") instanceof Number) {
                long manifestVersion = signed.getLong("version");
                long issuedAt = signed.getLong("issuedAt");
                long expiresAt = signed.getLong("expiresAt");
                // Versions equal to highest pass, so a cache or mirror serving the current
                // manifest again is accepted; refresh then compares its content separately.
                if (manifestVersion > 0L && manifestVersion >= highest && issuedAt <= now + 300L && expiresAt > now
                        && expiresAt > issuedAt && expiresAt - issuedAt <= 2678400L) {
                    JSONObject endpoints = signed.getJSONObject("endpoints");
                    Iterator<String> endpointIterator = endpoints.keys();
                    Set endpointKeys = SequenceUtil.toSet(SequenceUtil.fromIterator(endpointIterator));
                    Map defaults = defaultOrigins;
                    // The signed endpoints must name exactly the built-in keys
                    if (endpointKeys.equals(defaults.keySet())) {
                        Iterable defaultKeys = defaults.keySet();
                        int capacity = MapOps.capacity(CollectionSizes.sizeOrDefault(defaultKeys));
                        LinkedHashMap validated = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                        // Every endpoint goes through validateOrigin in the built-in key order, so
                        // one bad origin rejects the whole manifest.
                        for (Object key : defaultKeys) {
                            String endpoint = endpoints.getString((String) key);
                            validated.put(key, validateOrigin(endpoint));
                        }
                        // The digest covers the verified payload bytes, letting refresh tell
                        // whether two manifests with the same version carry the same content.
                        byte[] hash = MessageDigest.getInstance("SHA-256").digest(document);
                        String digest = ArraysKt.joinToString(hash, "", "", "", -1, "...", new ValueMapper2(14));
                        return new Snapshot(manifestVersion, expiresAt, validated, digest);
                    }
                    Failures.argument("Failed requirement.");
                    return null;
                }
                Failures.argument("Failed requirement.");
                return null;
            }
            Failures.argument("Failed requirement.");
            return null;
        }
        Failures.argument("Failed requirement.");
        return null;
    }

    /**
     * Runs the resolution pass once, synchronized on the instance so concurrent callers wait and
     * then get the stored state. It restores the saved update origin, tries the cached envelope,
     * then fetches the manifest from each base URL in turn until one passes every check. It
     * persists the result and only then publishes origins and version. loading is true while the
     * pass runs.
     */
    public final synchronized Map refresh(Context context) {
        if (completed) {
            return stateMap();
        }
        loading = true;
        // Mode 0 is Context.MODE_PRIVATE; this file holds the envelope, highest accepted version
        // and confirmed update origin.
        SharedPreferences shared = context.getSharedPreferences("h2read_verified_endpoints", 0);
        // Manifest times are epoch seconds, so the clock is divided down from milliseconds.
        long now = System.currentTimeMillis() / 1000L;
        long highest = shared.getLong("highest", 0L);
        Snapshot manifest = null;
        String saved = shared.getString("control", null);
        // Restore the last confirmed update origin only if it still belongs to a known base URL
        for (int index = 0; index < baseUrls.size(); index++) {
            // Only a value equal to a base URL minus /baseurl.json is restored, so a stored string
            // outside the built-in list leaves updatesUrl unchanged.
            if (TextUtil.removeSuffix((String) baseUrls.get(index), "/baseurl.json").equals(saved)) {
                updatesUrl = saved;
                break;
            }
        }
        String cachedEnvelope = shared.getString("envelope", null);
        String envelope = null;
        if (cachedEnvelope != null) {
            // A cached envelope that has expired or fails verification is dropped without a
            // message, and the network pass continues from scratch.
            try {
                manifest = parseEnvelope(this, cachedEnvelope, now, highest);
                status = "verified_cache";
                envelope = cachedEnvelope;
            } catch (Throwable ignored) {
            }
        }
        // Redirects and retries are off and each phase is capped, so one slow or redirecting host
        // costs at most about 2.8 seconds before the next base URL is tried.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.followRedirects(false);
        clientBuilder.followSslRedirects(false);
        clientBuilder.retryOnConnectionFailure(false);
        clientBuilder.connectTimeout(2L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(2L, TimeUnit.SECONDS);
        clientBuilder.callTimeout(2800L, TimeUnit.MILLISECONDS);
        OkHttpClient client = clientBuilder.build();
        try {
            ArrayList urls = baseUrls;
            if (!localServer().isEmpty()) {
                urls = new ArrayList(Collections.singletonList(localServer() + "/baseurl.json"));
            }
            for (int index = 0; index < urls.size(); index++) {
                String url = (String) urls.get(index);
                lastAttempt = url;
                String document;
                Snapshot current;
                try {
                    document = fetchUrl(client, url);
                    // The clock is read again for each URL, since earlier attempts may have taken
                    // several seconds.
                    current = parseEnvelope(this, document, System.currentTimeMillis() / 1000L, highest);
                    // A manifest with the same version must carry the same content
                    if (manifest != null && current.version == manifest.version && !current.digest.equals(manifest.digest)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // When the fetched version equals the highest one ever accepted, its verified
                    // payload must match the cached one byte for byte, even if the cache itself
                    // failed to parse.
                    if (cachedEnvelope != null && current.version == highest && !Arrays.equals(verifySignature(cachedEnvelope,
                            ""),
                            verifySignature(document,
                            ""))) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                } catch (Exception e) {
                    attempts = ListOps.plusElement(attempts,
                            MapOps.mapOf(new Pair("url", url), new Pair("result", describeError(e))));
                    continue;
                }
                try {
                    status = "verified_network";
                    updatesUrl = TextUtil.removeSuffix(url, "/baseurl.json");
                    attempts = ListOps.plusElement(attempts,
                            MapOps.mapOf(new Pair("url", url), new Pair("result", "")));
                    manifest = current;
                    envelope = document;
                    break;
                } catch (Exception e) {
                    manifest = current;
                    envelope = document;
                    attempts = ListOps.plusElement(attempts,
                            MapOps.mapOf(new Pair("url", url), new Pair("result", describeError(e))));
                }
            }
        } finally {
            ((ThreadPoolExecutor) client.dispatcher().executorService()).shutdown();
            client.connectionPool().evictAll();
        }
        if (manifest != null) {
            // commit writes synchronously and reports success; the highest version only grows, for
            // example stored 5 with accepted 6 becomes 6. When the network fails, the cached
            // envelope is written back unchanged.
            if (shared.edit().putString("envelope", envelope).putLong("highest", Math.max(highest, manifest.version))
                    .putString("control", updatesUrl).commit()) {
                // Origins and version are published only after storage succeeds, so memory never
                // runs ahead of what a later process would reload.
                origins = MapOps.copyOf(manifest.origins);
                version = manifest.version;
            } else {
                status = "built_in_storage_error";
            }
        }
        // Reached even when nothing was accepted; the built-in origins then stay in use and the
        // attempt log explains why.
        completed = true;
        loading = false;
        checkedAt = System.currentTimeMillis();
        return stateMap();
    }

    /**
     * Returns a verified version or announcement document as nested maps. It accepts one of three
     * fixed paths and runs refresh first so the update origin is settled. It tries the candidate
     * hosts until a document verifies and is stored, and otherwise falls back to the stored copy.
     * For version documents it also records the signed download targets.
     */
    public final LinkedHashMap fetchDocument(Context context, String path) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        if (!ArrayUtil.toSet(new String[]{"/version.json", "/pre-test/version.json", "/announcement.json"}).contains(path)) {
            Failures.argument("Failed requirement.");
            return null;
        }
        refresh(context);
        // Stored under "envelope:" and "version:" plus the path, which gives each of the three
        // documents its own rollback state.
        SharedPreferences shared = context.getSharedPreferences("h2read_control_documents", 0);
        String channel;
        if (path.equals("/announcement.json")) {
            channel = "announcement";
        } else if (path.equals("/pre-test/version.json")) {
            channel = "";
        } else {
            channel = "stable";
        }
        long now = System.currentTimeMillis() / 1000L;
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.followRedirects(false);
        clientBuilder.followSslRedirects(false);
        clientBuilder.retryOnConnectionFailure(false);
        clientBuilder.connectTimeout(2L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(2L, TimeUnit.SECONDS);
        clientBuilder.callTimeout(2800L, TimeUnit.MILLISECONDS);
        OkHttpClient client = clientBuilder.build();
        JSONObject metadata = null;
        try {
            // The confirmed update origin is tried first, then the remaining base URLs
            List preferred = CollectionsKt.listOf(updatesUrl);
            ArrayList stripped = new ArrayList<>(CollectionSizes.sizeOrDefault(baseUrls));
            for (int index = 0; index < baseUrls.size(); index++) {
                stripped.add(TextUtil.removeSuffix((String) baseUrls.get(index), "/baseurl.json"));
            }
            ArrayList others = new ArrayList<>();
            for (int index = 0; index < stripped.size(); index++) {
                Object candidate = stripped.get(index);
                if (!LangUtil.areEqual((String) candidate, updatesUrl)) {
                    others.add(candidate);
                }
            }
            ArrayList candidates = ListOps.plusAll(preferred, others);
            if (!localServer().isEmpty()) {
                candidates = new ArrayList(Collections.singletonList(localServer()));
            }
            for (int index = 0; index < candidates.size(); index++) {
                String baseUrl = (String) candidates.get(index);
                try {
                    String document = fetchUrl(client, baseUrl + path);
                    Pair parsed = parseDocument(channel, shared, path, now, document);
                    JSONObject current = (JSONObject) parsed.getFirst();
                    long documentVersion = ((Number) parsed.getSecond()).longValue();
                    String previous = shared.getString("envelope:" + path, null);
                    // A fetched document with the same version as the stored one must carry an
                    // identical verified payload, or this host is skipped.
                    if (previous != null && documentVersion == shared.getLong("version:" + path, 0L)
                            && !Arrays.equals(verifySignature(previous,
                            ""),
                            verifySignature(document,
                            ""))) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // A failed commit counts as a failed host, so the document is only returned
                    // once it has been stored.
                    if (!shared.edit().putString("envelope:" + path, document)
                            .putLong("version:" + path, documentVersion).commit()) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    metadata = current;
                    break;
                } catch (Exception e) {
                }
            }
        } finally {
            ((ThreadPoolExecutor) client.dispatcher().executorService()).shutdown();
            client.connectionPool().evictAll();
        }
        if (metadata == null) {
            String stored = shared.getString("envelope:".concat(path), null);
            if (stored == null) {
                Failures.state("metadata unavailable");
                return null;
            }
            // The stored copy is rechecked against the current time, so an expired document goes
            // to Failures.argument instead of being returned.
            metadata = (JSONObject) parseDocument(channel, shared, path, now, stored).getFirst();
        }
        if (metadata == null) {
            Failures.argument("Required value was null.");
            return null;
        }
        // optInt yields 0 for a missing or non-numeric versionCode, so announcements and documents
        // without a positive code skip download registration.
        if (!channel.equals("announcement") && metadata.optInt("versionCode") > 0) {
            int versionCode = metadata.getInt("versionCode");
            JSONArray redirectOrigins = metadata.optJSONArray("downloadRedirectOrigins");
            Set allowed;
            if (redirectOrigins != null) {
                // At most five redirect origins are accepted, and each must pass validateOrigin,
                // so one invalid entry rejects the whole document.
                if (redirectOrigins.length() > 5) {
                    Failures.argument("Failed requirement.");
                    return null;
                }
                IntRange indices = LangUtil.until(0, redirectOrigins.length());
                ArrayList validated = new ArrayList<>(CollectionSizes.sizeOrDefault(indices));
                IntIterator indexIterator = (IntIterator) indices.iterator();
                while (indexIterator.hasNext()) {
                    String redirectOrigin = redirectOrigins.getString(indexIterator.nextInt());
                    validated.add(validateOrigin(redirectOrigin));
                }
                allowed = ListOps.toSet(validated);
            } else {
                allowed = SetsKt.emptySet();
            }
            for (Pair keys : (List<Pair>) ArraysKt.asList(new Pair[]{new Pair("downloadUrl", "sha256"),
                    new Pair("downloadUrl32", "sha25632"), new Pair("downloadUrl64", "sha25664")})) {
                String urlKey = (String) keys.getFirst();
                String shaKey = (String) keys.getSecond();
                String downloadUrl = metadata.optString(urlKey);
                // optString yields an empty string for a missing key, so absent download variants
                // are skipped rather than rejected.
                if (!TextUtil.isBlank(downloadUrl)) {
                    HttpUrl parsed = null;
                    try {
                        HttpUrl.Builder builder = new HttpUrl.Builder();
                        builder.parse$okhttp(null, downloadUrl);
                        parsed = builder.build();
                    } catch (IllegalArgumentException ignored) {
                    }
                    if (parsed == null) {
                        Failures.state("download URL");
                        return null;
                    }
                    // The download host itself must pass the origin rules
                    HttpUrl.Builder originBuilder = parsed.newBuilder();
                    originBuilder.encodedPath("/");
                    originBuilder.encodedFragment(null);
                    originBuilder.encodedQuery(null);
                    validateOrigin(originBuilder.build().toString());
                    if (parsed.fragment() == null && parsed.username().length() == 0 && parsed.password().length() == 0) {
                        String sha = metadata.optString(shaKey);
                        Pattern pattern = Pattern.compile("[0-9a-fA-F]{64}");
                        // The hash must be exactly 64 hex digits and is stored in lowercase, so
                        // the same hash in upper case maps to the same target.
                        if (pattern.matcher(sha).matches()) {
                            // Example: versionCode 42 stores its entry under "42|" followed by the
                            // full download URL, so the same URL under a new version code gets a
                            // separate entry.
                            downloadTargets.put(versionCode + "|" + downloadUrl,
                                    new DownloadTarget(sha.toLowerCase(Locale.ROOT), allowed));
                            continue;
                        }
                        Failures.argument("Failed requirement.");
                        return null;
                    }
                    Failures.argument("Failed requirement.");
                    return null;
                }
            }
        }
        // The whole verified data object is returned, including keys this method did not check.
        return toMap(metadata);
    }
}
