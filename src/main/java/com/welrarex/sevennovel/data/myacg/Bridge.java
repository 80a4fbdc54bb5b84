/*
 * Hosts a source script: it runs HTTP requests for the script, keeps a table of parsed HTML
 * elements that the script reaches by integer handle, joins relative links and offers encoding,
 * hashing and AES helpers. A script normally calls parse first to get a document handle, then
 * passes that handle and any handle returned by dom back into dom to read text, attributes or
 * related elements. Two pieces of state are shared by all calls: the nodes list, which is only
 * ever appended to, and a per-source cookie store that http and the util "cookie" operation both
 * use. Element results come back as handle strings, lists as JSON arrays of handles, and tests as
 * "1" or "0".
 */
package com.welrarex.sevennovel.data.myacg;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.jsoup.Jsoup;
import org.jsoup.helper.Validate;
import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Collector;
import org.jsoup.select.Elements;
import org.jsoup.select.Evaluator;
import org.jsoup.select.QueryParser;

import unnamed.CollectionSizes;
import unnamed.Failures;
import unnamed.ObjectUtils;
import unnamed.ParsedScript;
import unnamed.PersistentCookieStore;
import unnamed.RequestLineParser;
import unnamed.SourceRegistry;
import unnamed.SourceEntry;
import unnamed.StringUtils;
import unnamed.TextUtils2;

/** 源脚本的宿主桥：提供 DOM 节点操作、网络请求与编码工具。 */
final class Bridge implements MyAcgBridge {
    /**
     * Its name keys the cookie store, and SourceRegistry.buildHeaders turns it into headers that
     * go on every request.
     */
    private final SourceEntry source;
    /**
     * Null when no Context was given; http then fails at once and the util "cookie" operation
     * returns an empty string.
     */
    @Nullable private final PersistentCookieStore cookies;
    /**
     * The handle table: a handle is an index into this list. It only grows, so every handle stays
     * valid for the bridge's lifetime. The same element can be added many times and then holds
     * several handles.
     */
    private final ArrayList<Element> nodes = new ArrayList<>();

    public Bridge(SourceEntry source, @Nullable Context context) throws IOException {
        this.source = source;
        PersistentCookieStore store;
        if (context != null) {
            // 同一文件目录下的同名源共用一个 Cookie 存储
            ConcurrentHashMap stores = MyAcgEngine.scriptCache;
            // Key example: the canonical files directory, then ":" and the source name, so each
            // source name gets one store per files directory.
            String storeKey = context.getFilesDir().getCanonicalPath() + ":" + source.getName();
            Object existing = stores.get(storeKey);
            if (existing == null) {
                existing = new PersistentCookieStore(context, source.getName());
                // If another thread stored a value first, putIfAbsent returns that value and the
                // store built here is dropped, so one store remains per key.
                Object raced = stores.putIfAbsent(storeKey, existing);
                if (raced != null) {
                    existing = raced;
                }
            }
            // The cast throws ClassCastException if the shared map holds another kind of object
            // under this key.
            store = (PersistentCookieStore) existing;
        } else {
            store = null;
        }
        this.cookies = store;
    }

    @Override
    public String http(@NonNull String options, @NonNull String targetUrl) throws JSONException {
        // Without a context there is no cookie store, so this throws instead of returning a JSON
        // result.
        if (this.cookies == null) {
            Failures.fail("读取 manifest 期间禁止网络");
            return null;
        }
        // Parsing happens before the try, so a failure while splitting the options line reaches
        // the caller instead of the JSON error field.
        ParsedScript parsed = RequestLineParser.parse(options);
        Map<String, String> requestHeaders = parsed.headers;
        String requestUrl = parsed.url;
        // The result is filled in first, so the error path still returns code 0, an empty body,
        // the requested url and an empty message.
        JSONObject result = new JSONObject().put("code", 0).put("body", "").put("url", requestUrl).put("message", "");
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(requestUrl);
            // Source headers go on first; header() replaces any earlier value with the same name,
            // so a script header such as User-Agent overrides the source's.
            Map<String, String> injectedHeaders = SourceRegistry.buildHeaders(this.source);
            for (Map.Entry<String, String> header : injectedHeaders.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            // Only the exact string "POST" adds a body; any other method builds the builder's
            // default GET.
            if (parsed.method.equals("POST")) {
                Map.Entry<String, String> customContentType = null;
                // The Content-Type lookup ignores case, and the first matching header wins.
                Iterator<Map.Entry<String, String>> it = requestHeaders.entrySet().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Map.Entry<String, String> entry = it.next();
                    if (StringUtils.equalsIgnoreCase(entry.getKey(), "Content-Type")) {
                        customContentType = entry;
                        break;
                    }
                }
                Map.Entry<String, String> ct = customContentType;
                String mediaType = ct == null ? null : ct.getValue();
                if (mediaType == null) {
                    mediaType = "application/x-www-form-urlencoded";
                }
                String body = parsed.body;
                if (body == null) {
                    body = "";
                }
                MediaType contentType = null;
                // A media type that cannot be parsed leaves contentType null, so the body goes out
                // without a media type of its own.
                try {
                    contentType = MediaType.get(mediaType);
                } catch (IllegalArgumentException ignored) {
                }
                builder.method("POST", RequestBody.create(body, contentType));
            }
            Request request = builder.build();
            Response response;
            try {
                // A client is derived for each call, so it shares the engine client's settings but
                // stores cookies in this source's jar.
                OkHttpClient.Builder newBuilder = MyAcgEngine.httpClient.newBuilder();
                newBuilder.cookieJar(this.cookies);
                OkHttpClient client = newBuilder.build();
                response = client.newCall(request).execute();
            } catch (Exception e) {
                // 连接失败时，GET 请求改用备用客户端重试
                if (!(e instanceof ConnectException) || !ObjectUtils.isEqual(request.method(), "GET")) {
                    throw e;
                }
                OkHttpClient.Builder newBuilder2 = ((OkHttpClient) MyAcgEngine.executor.getValue()).newBuilder();
                newBuilder2.cookieJar(this.cookies);
                OkHttpClient client2 = newBuilder2.build();
                response = client2.newCall(request).execute();
            }
            try {
                // The first check passes an empty body and the original and final URLs, so a
                // rejection can stop the call before the body downloads; a non-null message
                // becomes an IOException.
                String describeError = MyAcgEngine.describeError(request.url(), response.request().url(), "");
                if (describeError != null) {
                    throw new IOException(describeError);
                }
                byte[] bodyBytes;
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    InputStream input = responseBody.byteStream();
                    try {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        // Reads 16 KiB at a time and checks the size after each write, so a body
                        // over 6291456 bytes (6 MiB) fails on the chunk that crosses the limit. A
                        // body of exactly that size passes.
                        byte[] buffer = new byte[16384];
                        while (true) {
                            int read = input.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            output.write(buffer, 0, read);
                            if (output.size() > 6291456) {
                                throw new IOException("响应过大");
                            }
                        }
                        bodyBytes = output.toByteArray();
                    } catch (Throwable t) {
                        ObjectUtils.closeSuppressed(input, t);
                        throw t;
                    }
                    input.close();
                } else {
                    bodyBytes = new byte[0];
                }
                // The charset comes from the response's Content-Type header.
                String decodeWithCharset = MyAcgEngine.decodeWithCharset(response.header("Content-Type"), bodyBytes);
                // Checked again now that the decoded body can be inspected; a non-null message
                // still becomes an error field.
                String describeError2 = MyAcgEngine.describeError(request.url(), response.request().url(), decodeWithCharset);
                if (describeError2 != null) {
                    throw new IOException(describeError2);
                }
                JSONObject headersJson = new JSONObject();
                for (String name : (Set<String>) response.headers().names()) {
                    // Names are lowercased and repeated headers joined with ", ", so two
                    // Set-Cookie headers "a=1" and "b=2" give "a=1, b=2".
                    String lowerCase = name.toLowerCase(Locale.ROOT);
                    headersJson.put(lowerCase, CollectionsKt.joinToString(response.headers().values(name), ", ", "", "", -1, "...", null));
                }
                // put returns the same object, so payload is result, and the error added below
                // ends up in the returned string. The url is the final URL after redirects.
                JSONObject payload = result.put("code", response.code()).put("message", response.message()).put("url", response.request().url().toString()).put("body", decodeWithCharset).put("headers", headersJson);
                    int code = response.code();
                // A status of 400 or more still returns the body, with an "error" such as "HTTP
                // 404" added rather than thrown.
                if (code >= 400) {
                    payload.put("error", "HTTP " + code);
                }
            } catch (Throwable t) {
                // The response is closed on any failure before the error is rethrown to the outer
                // handler.
                ObjectUtils.closeSuppressed(response, t);
                throw t;
            }
            response.close();
            return result.toString();
        } catch (Exception ex) {
            Log.w("MyAcg", "source request failed");
            // The exception text becomes the error; when it has none, the class name, such as
            // "SocketTimeoutException", is used.
            String message = ex.getMessage();
            if (message == null) {
                message = ex.getClass().getSimpleName();
            }
            return result.put("error", message).toString();
        }
    }

    @Override
    public void log(@NonNull String message) {
    }

    @Override
    public int parse(@NonNull String html, @NonNull String baseUrl) {
        Element doc = Jsoup.parse(html, baseUrl);
        this.nodes.add(doc);
        return this.nodes.size() - 1;
    }

    @NonNull
    @Override
    public String urlJoin(@NonNull String base, @NonNull String href) {
        // 链接尾部的 "@post->" 等请求选项不参与解析，解析后原样拼回
        Pattern pattern = Pattern.compile("@(post|get|header|enableFrameSource|imageWidth|imageHeight|imageDecoderFunctionName|charset)->");
        MatchResult match = new Regex(pattern).find(href, 0);
        String path = match == null ? href : href.substring(0, match.getRange().getStart());
        String suffix = match == null ? "" : href.substring(match.getRange().getStart());
        String baseTarget = RequestLineParser.parse(base).url;
        HttpUrl baseHttpUrl = null;
        try {
            baseHttpUrl = HttpUrl.get(baseTarget);
        } catch (IllegalArgumentException ignored) {
        }
        HttpUrl resolved;
        String joined;
        // HttpUrl.resolve returns null when the result is not http or https; java.net.URI then
        // tries, and if that throws, the path is returned as given.
        if (baseHttpUrl != null && (resolved = baseHttpUrl.resolve(path)) != null) {
            joined = resolved.toString();
        } else {
            try {
                joined = new URI(baseTarget).resolve(path).toString();
            } catch (Throwable e) {
                joined = path;
            }
        }
        return joined.concat(suffix);
    }

    @NonNull
    @Override
    public String dom(@NonNull String op, int handle, @NonNull String arg) {
        Element element = (Element) CollectionsKt.getOrNull(this.nodes, handle);
        if (element == null) {
            return op.equals("select") || op.equals("children") ? "[]" : "";
        }
        switch (op.hashCode()) {
            case -1549184699:
                if (op.equals("tagName")) {
                    return element.tagName();
                }
                break;
            case -1423923299:
                if (op.equals("absUrl")) {
                    // absUrl is empty when the attribute is missing or cannot be resolved; the raw
                    // attribute value is then returned instead.
                    String absUrl = element.absUrl(arg);
                    if (TextUtils2.isEmpty(absUrl)) {
                        absUrl = element.attr(arg);
                    }
                    return absUrl;
                }
                break;
            case -1055246893:
                if (op.equals("ownText")) {
                    return element.ownText();
                }
                break;
            case -995424086:
                if (op.equals("parent")) {
                    // The parent of a document's top element is the Document itself, which gets a
                    // handle; a node with no parent gives "-1".
                    return keyOf((Element) element.parent());
                }
                break;
            case -934610812:
                if (op.equals("remove")) {
                    // The element is detached from its tree, but its handle still points to it, so
                    // later operations see the detached subtree.
                    element.remove();
                    return "";
                }
                break;
            case -906021636:
                if (op.equals("select")) {
                    // A malformed selector throws out of dom here, unlike in "is" and "closest",
                    // which catch the error.
                    Elements selectElements = element.select(arg);
                    return keysOf(selectElements);
                }
                break;
            case -853547132:
                if (op.equals("wholeText")) {
                    return element.wholeText();
                }
                break;
            case -187015092:
                if (op.equals("firstChild")) {
                    return keyOf(element.firstElementChild());
                }
                break;
            case -9888733:
                if (op.equals("className")) {
                    // The raw class attribute is trimmed but not split, so "a b" comes back as one
                    // string.
                    return element.attr("class").trim();
                }
                break;
            case 3355:
                if (op.equals("id")) {
                    Attributes attributes = element.attributes();
                    // Attributes.get returns "" for a missing key, so an element without an id
                    // gives an empty string.
                    return attributes == null ? "" : attributes.get("id");
                }
                break;
            case 3370:
                if (op.equals("is")) {
                    boolean matches;
                    try {
                        // The evaluator is given the topmost node as root so that selectors about
                        // ancestors can match. Any parse or match error gives "0".
                        Evaluator evaluator = QueryParser.parse(arg);
                        Node root = element;
                        while (root.parentNode() != null) {
                            root = root.parentNode();
                        }
                        matches = evaluator.matches((Element) root, element);
                    } catch (Throwable e) {
                        matches = false;
                    }
                    return matches ? "1" : "0";
                }
                break;
            case 116513:
                if (op.equals("val")) {
                    // A textarea's value is its text content; for any other element it is the
                    // value attribute.
                    return element.nameIs("textarea") ? element.text() : element.attr("value");
                }
                break;
            case 3004913:
                if (op.equals("attr")) {
                    return element.attr(arg);
                }
                break;
            case 3076010:
                if (op.equals("data")) {
                    // The pooled builder only wraps element.data(), which is the content of
                    // script, style or comment data.
                    StringBuilder sb = StringUtil.borrowBuilder();
                    sb.append(element.data());
                    return StringUtil.releaseBuilder(sb);
                }
                break;
            case 3213227:
                if (op.equals("html")) {
                    return element.html();
                }
                break;
            case 3377907:
                if (op.equals("next")) {
                    return keyOf(element.nextElementSibling());
                }
                break;
            case 3449395:
                if (op.equals("prev")) {
                    // Walks back over text and comment nodes until an Element or the start, so in
                    // "<a/> text <b/>" the prev of b is a.
                    Node sibling = element;
                    while (true) {
                        Node previous = sibling.previousSibling();
                        if (previous != null && !(previous instanceof Element)) {
                            sibling = previous;
                        } else {
                            return keyOf((Element) previous);
                        }
                    }
                }
                break;
            case 3556653:
                if (op.equals("text")) {
                    return element.text();
                }
                break;
            case 110371416:
                if (op.equals("title")) {
                    String title = null;
                    // An element without an owner document gives an empty title.
                    Document document = element.ownerDocument();
                    if (document != null) {
                        title = document.title();
                    }
                    return title == null ? "" : title;
                }
                break;
            case 114734846:
                if (op.equals("hasClass")) {
                    return element.hasClass(arg) ? "1" : "0";
                }
                break;
            case 192047892:
                if (op.equals("selectFirst")) {
                    // An empty selector fails Validate.notEmpty and a malformed one fails parsing;
                    // neither is caught, so both throw out of dom.
                    Validate.notEmpty(arg);
                    return keyOf(Collector.findFirst(QueryParser.parse(arg), element));
                }
                break;
            case 696386475:
                if (op.equals("hasAttr")) {
                    return element.hasAttr(arg) ? "1" : "0";
                }
                break;
            case 866537049:
                // The search starts at the element itself, then walks up through its parents. No
                // match or a bad selector gives "-1".
                if (op.equals("closest")) {
                    Element closest;
                    try {
                        Evaluator evaluator = QueryParser.parse(arg);
                        Validate.notNull(evaluator);
                        Node root = element;
                        while (root.parentNode() != null) {
                            root = root.parentNode();
                        }
                        Element current = element;
                        while (current != null && !evaluator.matches((Element) root, current)) {
                            current = (Element) current.parent();
                        }
                        closest = current;
                    } catch (Throwable e) {
                        closest = null;
                    }
                    return keyOf(closest);
                }
                break;
            case 1659526655:
                if (op.equals("children")) {
                    return keysOf(element.children());
                }
                break;
            case 1856693958:
                if (op.equals("outerHtml")) {
                    return element.outerHtml();
                }
                break;
            case 1901043637:
                if (op.equals("location")) {
                    // The base URI comes from the baseUrl given to parse, unless the document
                    // changes it.
                    return element.baseUri();
                }
                break;
            case 1987092518:
                if (op.equals("lastChild")) {
                    return keyOf(element.lastElementChild());
                }
                break;
        }
        return "";
    }

    @NonNull
    @Override
    public String util(@NonNull String op, @NonNull String input, @NonNull String key, @NonNull String mode, @NonNull String iv) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        switch (op.hashCode()) {
            case -1421168245:
            case 96463:
                // "aes" decrypts (Cipher mode 2) and "aesEnc" encrypts (mode 1). Key, IV and input
                // are hex; 32 hex characters of key make a 16-byte key. The mode defaults to
                // AES/CBC/PKCS5Padding.
                if (op.equals("aesEnc") || op.equals("aes")) {
                    if (TextUtils2.isEmpty(mode)) {
                        mode = "AES/CBC/PKCS5Padding";
                    }
                    Cipher cipher = Cipher.getInstance(mode);
                    int cipherMode = op.equals("aes") ? 2 : 1;
                    SecretKeySpec secretKeySpec = new SecretKeySpec(unhex(key), "AES");
                    // No IV is passed when iv is empty or the mode names ECB, since ECB does not
                    // accept one.
                    if (TextUtils2.isEmpty(iv) || TextUtils2.contains(mode, "ECB", true)) {
                        cipher.init(cipherMode, secretKeySpec);
                    } else {
                        cipher.init(cipherMode, secretKeySpec, new IvParameterSpec(unhex(iv)));
                    }
                    return hex(cipher.doFinal(unhex(input)));
                }
                break;
            case -1354757532:
                if (op.equals("cookie")) {
                    // The input is the URL whose cookies are read; the result looks like "a=1;
                    // b=2", or "" when the URL does not parse or there is no store.
                    HttpUrl cookieUrl = null;
                    try {
                        cookieUrl = HttpUrl.get(input);
                    } catch (IllegalArgumentException ignored) {
                    }
                    if (cookieUrl == null || this.cookies == null) {
                        return "";
                    }
                    return CollectionsKt.joinToString(this.cookies.getCookies(cookieUrl), "; ", "", "", -1, "...",
                            cookie -> ((Cookie) cookie).name() + "=" + ((Cookie) cookie).value());
                }
                break;
            case -1274944108:
                if (op.equals("cleanHtml")) {
                    // Parsing and taking text() strips the tags and collapses whitespace.
                    return Jsoup.parse(input, "").text();
                }
                break;
            case -471314486:
                if (op.equals("hexToB64")) {
                    // Flag 2 is Base64.NO_WRAP, so the output has no line breaks.
                    return Base64.encodeToString(unhex(input), 2);
                }
                break;
            case -471296165:
                if (op.equals("hexToStr")) {
                    byte[] unhex = unhex(input);
                    Charset charset;
                    try {
                        // key names the charset; an empty key means UTF-8, and an unknown or
                        // invalid name also falls back to UTF-8.
                        charset = Charset.forName(TextUtils2.isEmpty(key) ? "UTF-8" : key);
                    } catch (Throwable e) {
                        charset = Charsets.UTF_8;
                    }
                    return new String(unhex, charset);
                }
                break;
            case -332625698:
                if (op.equals("baseUrl")) {
                    HttpUrl parsedUrl = null;
                    try {
                        parsedUrl = HttpUrl.get(input);
                    } catch (IllegalArgumentException ignored) {
                    }
                    if (parsedUrl == null) {
                        return "";
                    }
                    int port = parsedUrl.port();
                    String scheme = parsedUrl.scheme();
                    return scheme + "://" + parsedUrl.host() + (port != (scheme.equals("http") ? 80 : scheme.equals("https") ? 443 : -1) ? ":" + port : "");
                }
                break;
            case 107902:
                if (op.equals("md5")) {
                    MessageDigest instance = MessageDigest.getInstance("MD5");
                    // The digest is taken over UTF-8 bytes and returned as 32 lowercase hex
                    // characters.
                    byte[] bytes = input.getBytes(Charsets.UTF_8);
                    byte[] digest = instance.digest(bytes);
                    return hex(digest);
                }
                break;
            case 3560141:
                if (op.equals("time")) {
                    String time;
                    try {
                        // key is a SimpleDateFormat pattern, and Locale.US fixes month and day
                        // names. A pattern with a literal 'Z' is read as UTC, otherwise in the
                        // default zone. Example: "yyyy-MM-dd'T'HH:mm:ss'Z'" with
                        // "1970-01-01T00:00:01Z" gives "1000" (epoch milliseconds). Any failure
                        // gives "0".
                        DateFormat dateFormat = new SimpleDateFormat(key, Locale.US);
                        if (StringUtils.contains(key, "'Z'", false)) {
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        }
                        Date parse = dateFormat.parse(input);
                        time = parse != null ? String.valueOf(parse.getTime()) : null;
                    } catch (Throwable e) {
                        time = null;
                    }
                    return time == null ? "0" : time;
                }
                break;
            case 118507549:
                if (op.equals("urldecode")) {
                    try {
                        // key is the charset, UTF-8 when empty; a bad charset or malformed escape
                        // returns the input unchanged.
                        return URLDecoder.decode(input, TextUtils2.isEmpty(key) ? "UTF-8" : key);
                    } catch (Throwable e) {
                        return input;
                    }
                }
                break;
            case 155448389:
                if (op.equals("urlencode")) {
                    // Unlike urldecode, an unsupported charset here throws out of util.
                    return URLEncoder.encode(input, TextUtils2.isEmpty(key) ? "UTF-8" : key);
                }
                break;
            case 530542161:
                if (op.equals("substring")) {
                    // Returns the text between the first key and the next mode after it. Example:
                    // input "a[b]c", key "[", mode "]" finds 1, starts at 2, ends at 3, giving
                    // "b". With no key it gives ""; with an empty or missing mode it gives the
                    // rest of the input.
                    int indexOf = TextUtils2.indexOf(input, key, 0, false, 6);
                    if (indexOf < 0) {
                        return "";
                    }
                    int length = key.length() + indexOf;
                    int indexOf2 = mode.length() == 0 ? -1 : TextUtils2.indexOf(input, mode, length, false, 4);
                    if (indexOf2 < 0) {
                        return input.substring(length);
                    }
                    return input.substring(length, indexOf2);
                }
                break;
            case 1246950368:
                if (op.equals("b64ToHex")) {
                    // Flag 0 is Base64.DEFAULT; input that is not valid Base64 throws
                    // IllegalArgumentException.
                    byte[] decode = Base64.decode(input, 0);
                    return hex(decode);
                }
                break;
            case 1299010991:
                if (op.equals("utf8ToHex")) {
                    byte[] bytes2 = input.getBytes(Charsets.UTF_8);
                    return hex(bytes2);
                }
                break;
        }
        return "";
    }

    private final String hex(byte[] bytes) {
        // Masking with 0xff turns a negative byte such as -1 into "ff"; each byte gives exactly
        // two lowercase digits.
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", b -> String.format("%02x", (Byte) b & 0xff));
    }

    private final String keyOf(Element element) {
        // "-1" never matches a list index, so dom treats it as a missing element. A non-null
        // element is appended even if it already has a handle.
        if (element == null) {
            return "-1";
        }
        this.nodes.add(element);
        return String.valueOf(this.nodes.size() - 1);
    }

    private final String keysOf(List<? extends Element> elements) {
        // Each element gets a new handle; three matches added to a five-entry list give "[5,6,7]",
        // and no matches give "[]".
        ArrayList refs = new ArrayList(CollectionSizes.sizeOf(elements));
        for (Element element : elements) {
            this.nodes.add(element);
            refs.add(Integer.valueOf(this.nodes.size() - 1));
        }
        return new JSONArray(refs).toString();
    }

    private final byte[] unhex(String text) {
        // Two characters make one byte after trimming, so "0aFF" gives 0x0a and 0xff. An odd final
        // character is dropped.
        String trimmed = TextUtils2.trim(text).toString();
        byte[] bytes = new byte[trimmed.length() / 2];
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            int i2 = i * 2;
            bytes[i] = (byte) ((Character.digit(trimmed.charAt(i2), 16) << 4) | Character.digit(trimmed.charAt(i2 + 1), 16));
        }
        return bytes;
    }

    /** A cookie as the "name=value" part of a Cookie header (BridgeDispatcher kind 0). */
    static String formatKeyValue(Cookie cookie) {
        return cookie.name() + "=" + cookie.value();
    }

    /** One byte as two lowercase hex digits (BridgeDispatcher kind 1). */
    static String formatHexByte(byte b) {
        return String.format("%02x", b & 0xff);
    }
}
