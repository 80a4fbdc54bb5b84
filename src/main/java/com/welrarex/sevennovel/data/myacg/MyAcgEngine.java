/*
 * Runs a book source's JavaScript in a fresh QuickJS runtime and turns what it returns into a book
 * record and a chapter list. callSourceFunction evaluates four pieces in order: a prelude that
 * gives scripts Java-like string methods, a DOM wrapper and a JavaUtils helper object, all routed
 * through a bridge object named `__myacg`; then the source script; then `__init`; then one
 * `__call`. It reads back a JSON envelope with ok, error and net fields. loadDetail builds on
 * this: it checks a short-lived detail cache, calls the script's detail function, fills empty
 * fields from an override cache, deduplicates and orders chapters, and stores the result. All
 * script runs share one static lock, and each cache is locked on itself.
 */
package com.welrarex.sevennovel.data.myacg;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import app.cash.quickjs.QuickJs;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import unnamed.RequestLineParser;
import unnamed.TextUtils2;
import unnamed.StringFormat;
import unnamed.RequestLogger;
import unnamed.StringUtils;
import unnamed.OverrideEntry;
import unnamed.LruStringCache;
import unnamed.ObjectUtils;
import unnamed.ContentInfo;
import unnamed.ErrorText;
import unnamed.Failures;
import unnamed.TimestampedValue;
import unnamed.BookDetail;
import unnamed.SourceEntry;
import unnamed.ScriptContent;
import unnamed.BookInfo;
import unnamed.SourceRegistry;

/**
 * Every member is static, so all callers share the same HTTP clients, caches and script lock
 * across threads.
 */
public final class MyAcgEngine {

    /**
     * Elements are integer handles into a Java-side store behind `__myacg.dom`, and a negative
     * handle means "not found". `__el` turns that handle into null, or into an empty `__El(-1)`
     * while `__lenient` is on. Byte arrays cross the bridge as hex strings wrapped in `__Bytes`.
     * `__resp` looks up headers by lowercased name, so the bridge must send lowercase header keys.
     * getPreference always returns the supplied default. `__call` sets `net` to the last
     * `httpRequest` error seen during the call, even when the call itself succeeded.
     */
    public static final String preludeScript = "var __lastError = '';\n" +
            "var __manifest = {};\n" +
            // Java 字符串自带的 contains/equals/equalsIgnoreCase/isEmpty，QuickJS 字符串没有，补上做兼容。
            "String.prototype.contains = function (s) { return this.indexOf(s) >= 0; };\n" +
            "String.prototype.equals = function (s) { return String(this) === String(s); };\n" +
            "String.prototype.equalsIgnoreCase = function (s) { return String(this).toLowerCase() === String(s).toLowerCase(); };\n" +
            "String.prototype.isEmpty = function () { return this.length === 0; };\n" +
            // Bytes 字节数组桥：统一按十六进制在 JS 与 Java 间传递。
            "function __Bytes(hex) { this.__hex = String(hex); this.length = this.__hex.length / 2; }\n" +
            "function __hexOf(x) { return (x && x.__hex !== undefined) ? x.__hex : __myacg.util('utf8ToHex', String(x), '', '', ''); }\n" +
            "function __dataHex(x) { return (x && x.__hex !== undefined) ? x.__hex : __myacg.util('b64ToHex', String(x), '', '', ''); }\n" +
            // 为 true 时找不到的元素返回空元素而不是 null；调用因访问 null/undefined 出错后重试时开启。
            "var __lenient = false;\n" +
            "function __el(k) { k = Number(k); return k < 0 ? (__lenient ? new __El(-1) : null) : new __El(k); }\n" +
            "class __El {\n" +
            "  constructor(h) { this.__h = h; }\n" +
            "  __s(op, arg) { return __myacg.dom(op, this.__h, arg === undefined || arg === null ? '' : String(arg)); }\n" +
            "  select(q) { return new __Els(JSON.parse(this.__s('select', q))); }\n" +
            "  selectFirst(q) { return __el(this.__s('selectFirst', q)); }\n" +
            "  getElementsByTag(t) { return this.select(t); }\n" +
            "  getElementsByClass(c) { return this.select('.' + c); }\n" +
            "  getElementById(id) { return this.selectFirst('#' + id); }\n" +
            "  text() { return this.__s('text'); }\n" +
            "  ownText() { return this.__s('ownText'); }\n" +
            "  wholeText() { return this.__s('wholeText'); }\n" +
            "  html() { return this.__s('html'); }\n" +
            "  outerHtml() { return this.__s('outerHtml'); }\n" +
            "  attr(n) { return this.__s('attr', n); }\n" +
            "  absUrl(n) { return this.__s('absUrl', n); }\n" +
            "  hasAttr(n) { return this.__s('hasAttr', n) === '1'; }\n" +
            "  hasClass(n) { return this.__s('hasClass', n) === '1'; }\n" +
            "  tagName() { return this.__s('tagName'); }\n" +
            "  nodeName() { return this.__s('tagName'); }\n" +
            "  id() { return this.__s('id'); }\n" +
            "  className() { return this.__s('className'); }\n" +
            "  val() { return this.__s('val'); }\n" +
            "  data() { return this.__s('data'); }\n" +
            "  title() { return this.__s('title'); }\n" +
            "  location() { return this.__s('location'); }\n" +
            "  baseUri() { return this.__s('location'); }\n" +
            "  body() { return this.selectFirst('body'); }\n" +
            "  head() { return this.selectFirst('head'); }\n" +
            "  children() { return new __Els(JSON.parse(this.__s('children'))); }\n" +
            "  child(i) { return this.children().get(i); }\n" +
            "  parent() { return __el(this.__s('parent')); }\n" +
            "  nextElementSibling() { return __el(this.__s('next')); }\n" +
            "  previousElementSibling() { return __el(this.__s('prev')); }\n" +
            "  is(q) { return this.__s('is', q) === '1'; }\n" +
            "  closest(q) { return __el(this.__s('closest', q)); }\n" +
            "  firstElementChild() { return __el(this.__s('firstChild')); }\n" +
            "  lastElementChild() { return __el(this.__s('lastChild')); }\n" +
            "  remove() { this.__s('remove'); return this; }\n" +
            "  toString() { return this.outerHtml(); }\n" +
            "}\n" +
            "class __Els {\n" +
            "  constructor(a) { this.__a = a || []; this.length = this.__a.length; }\n" +
            "  size() { return this.__a.length; }\n" +
            "  isEmpty() { return this.__a.length === 0; }\n" +
            "  get(i) { return i < 0 || i >= this.__a.length ? __el(-1) : new __El(this.__a[i]); }\n" +
            "  eq(i) { return this.get(i); }\n" +
            "  first() { return this.get(0); }\n" +
            "  last() { return this.get(this.__a.length - 1); }\n" +
            "  __map(op, arg) { return this.__a.map(h => __myacg.dom(op, h, arg === undefined ? '' : String(arg))); }\n" +
            "  text() { return this.__map('text').filter(s => s.length).join(' '); }\n" +
            "  eachText() { return this.__map('text').filter(s => s.length); }\n" +
            "  html() { return this.__map('html').join('\\n'); }\n" +
            "  outerHtml() { return this.__map('outerHtml').join('\\n'); }\n" +
            "  attr(n) { for (const h of this.__a) if (__myacg.dom('hasAttr', h, n) === '1') return __myacg.dom('attr', h, n); return ''; }\n" +
            "  absUrl(n) { for (const h of this.__a) if (__myacg.dom('hasAttr', h, n) === '1') return __myacg.dom('absUrl', h, n); return ''; }\n" +
            "  eachAttr(n) { return this.__a.filter(h => __myacg.dom('hasAttr', h, n) === '1').map(h => __myacg.dom('attr', h, n)); }\n" +
            "  hasAttr(n) { return this.__a.some(h => __myacg.dom('hasAttr', h, n) === '1'); }\n" +
            "  select(q) { let all = []; for (const h of this.__a) all = all.concat(JSON.parse(__myacg.dom('select', h, String(q)))); return new __Els(all); }\n" +
            "  selectFirst(q) { for (const h of this.__a) { const k = Number(__myacg.dom('selectFirst', h, String(q))); if (k >= 0) return new __El(k); } return __el(-1); }\n" +
            "  remove() { this.__a.forEach(h => __myacg.dom('remove', h, '')); return this; }\n" +
            "  forEach(fn) { this.__a.forEach((h, i) => fn(new __El(h), i)); }\n" +
            "  toArray() { return this.__a.map(h => new __El(h)); }\n" +
            "  [Symbol.iterator]() { return this.toArray()[Symbol.iterator](); }\n" +
            "}\n" +
            "function __resp(r) {\n" +
            "  const body = {\n" +
            "    string() { return r.body; },\n" +
            "    getString() { return r.body; },\n" +
            "    text() { return r.body; },\n" +
            "    cssDocument() { return new __El(__myacg.parse(r.body, r.url)); },\n" +
            "    bytes() { return new __Bytes(__myacg.util('utf8ToHex', r.body, '', '', '')); }\n" +
            "  };\n" +
            "  const h = r.headers || {};\n" +
            "  return {\n" +
            "    code() { return r.code; },\n" +
            "    message() { return r.message || ''; },\n" +
            "    isSuccessful() { return r.code >= 200 && r.code < 300; },\n" +
            "    body() { return body; },\n" +
            "    header(n) { const v = h[String(n).toLowerCase()]; return v === undefined ? null : v; },\n" +
            "    headers() { return { get(n) { const v = h[String(n).toLowerCase()]; return v === undefined ? null : v; } }; },\n" +
            "    request() { return { url() { return r.url; } }; },\n" +
            "    url() { return r.url; }\n" +
            "  };\n" +
            "}\n" +
            "const JavaUtils = {\n" +
            "  httpRequest(spec) {\n" +
            "    const r = JSON.parse(__myacg.http(String(spec), '{}'));\n" +
            "    if (r.error) __lastError = r.error;\n" +
            "    return __resp(r);\n" +
            "  },\n" +
            "  urlJoin(a, b) { return __myacg.urlJoin(String(a), String(b)); },\n" +
            "  substring(s, a, b) { return __myacg.util('substring', String(s), String(a), b === undefined || b === null ? '' : String(b), ''); },\n" +
            "  getPreference() {\n" +
            "    return {\n" +
            "      getString(k, d) { return d === undefined ? '' : d; },\n" +
            "      getBoolean(k, d) { return !!d; },\n" +
            "      getInt(k, d) { return d | 0; },\n" +
            "      getLong(k, d) { return d | 0; },\n" +
            "      getFloat(k, d) { return Number(d) || 0; }\n" +
            "    };\n" +
            "  },\n" +
            "  getManifest() {\n" +
            "    const m = __manifest;\n" +
            "    return { getBaseUrl() { return m.baseUrl; }, getName() { return m.name; }, getId() { return m.id; } };\n" +
            "  },\n" +
            "  log(x) { __myacg.log(String(x)); },\n" +
            "  decryptAES(data, key, t, iv) { return new __Bytes(__myacg.util('aes', __dataHex(data), __hexOf(key), String(t || ''), iv === undefined || iv === null ? '' : __hexOf(iv))); },\n" +
            "  encryptAES(data, key, t, iv) { return new __Bytes(__myacg.util('aesEnc', __hexOf(data), __hexOf(key), String(t || ''), iv === undefined || iv === null ? '' : __hexOf(iv))); },\n" +
            "  base64Decode(s) { return new __Bytes(__myacg.util('b64ToHex', String(s), '', '', '')); },\n" +
            "  base64Encode(x) { return __myacg.util('hexToB64', __hexOf(x), '', '', ''); },\n" +
            "  bytesToStr(b, cs) { return __myacg.util('hexToStr', __hexOf(b), cs ? String(cs) : '', '', ''); },\n" +
            "  strToBytes(s) { return new __Bytes(__hexOf(String(s))); },\n" +
            "  hexStringToBytes(h) { return new __Bytes(String(h)); },\n" +
            "  bytesToHexString(b) { return __hexOf(b); },\n" +
            "  md5(s) { return __myacg.util('md5', String(s), '', '', ''); },\n" +
            "  encodeURI(s, cs) { return __myacg.util('urlencode', String(s), cs ? String(cs) : '', '', ''); },\n" +
            "  decodeURI(s, cs) { return __myacg.util('urldecode', String(s), cs ? String(cs) : '', '', ''); },\n" +
            "  isNetworkUrl(u) { return /^https?:\\/\\//i.test(String(u)); },\n" +
            "  isValidUrl(u) { return /^https?:\\/\\/[^\\s]+$/i.test(String(u)); },\n" +
            "  getBaseUrl(u) { return __myacg.util('baseUrl', String(u), '', '', ''); },\n" +
            "  stringToTime(s, f) { return Number(__myacg.util('time', String(s), String(f), '', '')); },\n" +
            "  cleanHtml(s) { return __myacg.util('cleanHtml', String(s), '', '', ''); },\n" +
            "  webViewEvalJS() { return ''; },\n" +
            "  getCookie(u) { return __myacg.util('cookie', String(u), '', '', ''); }\n" +
            "};\n" +
            // 解析源脚本的 manifest()，失败时置为空对象。
            "function __init() {\n" +
            "  try { __manifest = JSON.parse(manifest()); } catch (e) { __manifest = {}; }\n" +
            "}\n" +
            // 按清单 findList 中每个分类的第一个选项拼出参数调用 find；没有可用配置时返回空列表。
            "function __recommend() {\n" +
            "  const fl = __manifest.findList || {};\n" +
            "  const cat = fl.category || {};\n" +
            "  const page = Object.keys(fl).find(k => k !== 'category' && Array.isArray(fl[k]));\n" +
            "  if (!page || typeof find !== 'function') return '[]';\n" +
            "  const args = fl[page].map(p => { const m = cat[p] || {}; const k = Object.keys(m)[0]; return k === undefined ? '' : m[k]; });\n" +
            "  return find.apply(null, args);\n" +
            "}\n" +
            // 调用源函数并把返回值统一转为字符串；捕获异常，区分「真出错」与「仅无结果」。
            "function __call(fn, args, lenient) {\n" +
            "  __lastError = '';\n" +
            "  __lenient = !!lenient;\n" +
            "  try {\n" +
            "    const f = globalThis[fn];\n" +
            "    if (typeof f !== 'function') return JSON.stringify({ ok: null, net: '' });\n" +
            "    const out = f.apply(null, args);\n" +
            "    const ok = out === undefined || out === null ? null : (typeof out === 'string' ? out : JSON.stringify(out));\n" +
            "    return JSON.stringify({ ok: ok, net: __lastError });\n" +
            "  } catch (e) {\n" +
            "    return JSON.stringify({ error: String(e && e.message ? e.message : e), net: __lastError });\n" +
            "  }\n" +
            "}";

    // 详情缓存的有效期。
    private static final long REQUEST_TTL_MS = 180000L;
    private static final int SEARCH_CONCURRENCY = 3;

    public static final OkHttpClient httpClient;
    public static final Lazy executor;
    public static final ConcurrentHashMap scriptCache;
    /**
     * Holds OverrideEntry values keyed by "sourceId|bookId". loadDetail reads it under a lock on
     * the cache itself to fill in empty name, author, summary and cover fields.
     */
    public static final LruStringCache overrideCache;
    /**
     * Holds TimestampedValue entries keyed by "sourceId|bookUrl", each pairing the elapsedRealtime
     * at which it was stored with a BookDetail. loadDetail treats an entry as fresh for
     * REQUEST_TTL_MS, which is 3 minutes. A stale entry stays in the cache until it is overwritten
     * or evicted.
     */
    public static final LruStringCache detailCache;
    /**
     * callSourceFunction holds this lock for the whole script run, including any bridge work the
     * script triggers. Only one QuickJS runtime therefore executes at a time in the process.
     */
    public static final Object engineLock;

    static {
        scriptCache = new ConcurrentHashMap();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(12L, TimeUnit.SECONDS);
        builder.readTimeout(20L, TimeUnit.SECONDS);
        builder.callTimeout(35L, TimeUnit.SECONDS);
        builder.followRedirects(true);
        // A failed connection is reported to the caller at once instead of being silently retried
        // on another route.
        builder.retryOnConnectionFailure(false);
        RequestLogger interceptor = RequestLogger.INSTANCE;
        // Adding to interceptors() makes RequestLogger an application interceptor, so it sees each
        // call once, before redirects are followed.
        builder.interceptors().add(interceptor);
        httpClient = builder.build();
        // The client is built on first access. newBuilder shares the base client's connection pool
        // and dispatcher and copies its timeouts and interceptors.
        executor = LazyKt.lazy(() -> httpClient.newBuilder().build());
        overrideCache = new LruStringCache(128, 0.75F, true, 3);
        detailCache = new LruStringCache(8, 0.75F, true, 2);
        engineLock = new Object();
    }

    // 从章节标题中尽量提取“第N章/话/卷”里的数字，否则取标题开头的数字。
    public static Integer parseChapterNumber(String title) {
        // Matches "第", optional spaces, digits, optional spaces, then one of the chapter, episode,
        // section, volume or set characters, anywhere in the title. For example, "卷一 第 12 话 开始"
        // yields 12.
        Pattern re1 = Pattern.compile("\u7b2c\\s*(\\d+)\\s*[\u7ae0\u8bdd\u8a71\u56de\u8282\u96c6\u5377]");
        Matcher matcher1 = re1.matcher(title);
        MatchResult mResult = new Regex(re1).find(title, 0);
        if (mResult != null) {
            String g = (String) mResult.getGroupValues().get(1);
            if (g != null) {
                Integer i = StringsKt.toIntOrNull(g);
                // toIntOrNull returns null when the digits overflow an Int. In that case the
                // method falls through to the leading-digit pattern.
                if (i != null) return i;
            }
        }

        // Used only when the first pattern fails, and anchored to the start of the title. "03.
        // Prologue" yields 3, while "Prologue 3" and "Chapter 5" both yield null.
        Pattern re2 = Pattern.compile("^\\s*(\\d+)");
        Matcher matcher2 = re2.matcher(title);
        MatchResult mResult2 = new Regex(re2).find(title, 0);
        if (mResult2 != null) {
            String g = (String) mResult2.getGroupValues().get(1);
            if (g != null) {
                Integer i = StringsKt.toIntOrNull(g);
                if (i != null) return i;
            }
        }

        return null;
    }

    // 把脚本返回的字面量 null 转成空串，其余文本去掉首尾空白。
    public static String cleanText(String value) {
        // The comparison is exact and runs before trimming. A value of " null " therefore comes
        // back as "null", not as an empty string.
        if (value.equals("null")) return "";
        return TextUtils2.trim(value).toString();
    }

    // 根据响应头或 HTML meta 猜测正文编码，猜不出时按 UTF-8 解码。
    public static String decodeWithCharset(String contentType, byte[] body) {
        String charset = null;
        if (contentType != null) {
            // The Content-Type header wins over any meta tag. For example, "text/html;
            // charset=GBK" gives "GBK".
            Pattern re = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher matcher = re.matcher(contentType);
            MatchResult mResult = new Regex(re).find(contentType, 0);
            if (mResult != null) {
                charset = (String) mResult.getGroupValues().get(1);
            }
        }

        if (charset == null) {
            Pattern re2 = Pattern.compile("<meta[^>]+charset=[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            // Only the first 4096 bytes are scanned. They are decoded as ISO-8859-1, which maps
            // each byte to one character, so an ASCII meta tag stays readable whatever the real
            // encoding is.
            String prefix = new String(body, 0, Math.min(body.length, 4096), Charsets.ISO_8859_1);
            Matcher matcher2 = re2.matcher(prefix);
            MatchResult mResult2 = new Regex(re2).find(prefix, 0);
            if (mResult2 != null) {
                charset = (String) mResult2.getGroupValues().get(1);
            }
        }

        Charset charsetObj;
        if (charset != null) {
            // gb2312 按其超集 GBK 解码
            String name = charset.equalsIgnoreCase("gb2312") ? "GBK" : charset;
            Object charsetResult;
            // Charset.forName throws for illegal or unsupported names. The failure is captured and
            // turned into null, so a name such as "x-unknown" falls back to UTF-8 instead of
            // propagating.
            try {
                charsetResult = Charset.forName(name);
            } catch (Throwable tr) {
                charsetResult = ResultKt.createFailure(tr);
            }
            if (ObjectUtils.exceptionOrNull(charsetResult) != null) charsetResult = null;
            charsetObj = (Charset) charsetResult;
        } else {
            charsetObj = null;
        }

        if (charsetObj == null) charsetObj = Charsets.UTF_8;
        return new String(body, charsetObj);
    }

    // 加载书籍详情和目录：命中未过期的缓存直接返回，否则调用源脚本的 detail 并写入缓存。
    public static BookDetail loadDetail(Context context, SourceEntry source, String bookUrl) {
        try {
            // The cache key uses content.sourceId rather than source.id. evictDetail builds the
            // same key, so both must keep the same form.
            ScriptContent content = SourceRegistry.instance.loadScriptContent(source, context);
            String key = StringFormat.join(content.sourceId, "|", bookUrl);
            LruStringCache lock = detailCache;
            // The lock is held only for the lookup, and the script call happens outside it. Two
            // threads that miss at the same moment both run detail, and the later put replaces the
            // earlier one.
            synchronized (lock) {
                TimestampedValue timedValue = (TimestampedValue) detailCache.get(key);
                if (timedValue != null) {
                    TimestampedValue freshnessChecked;
                    // elapsedRealtime is monotonic, so changes to the wall clock do not affect
                    // freshness. For an entry stored at 1,000,000 ms, a read at 1,179,999 is a hit
                    // and a read at 1,180,000 is stale.
                    if (SystemClock.elapsedRealtime() - timedValue.timestamp >= REQUEST_TTL_MS) {
                        freshnessChecked = null;
                    } else {
                        freshnessChecked = timedValue;
                    }
                    if (freshnessChecked != null) {
                        return (BookDetail) freshnessChecked.value;
                    }
                }
            }

            // callSourceFunction returns null when the script yields null, undefined or the string
            // "null". It throws for script errors and for empty results that carry a network
            // error.
            String raw = callSourceFunction(context, source, "detail", CollectionsKt.listOf(bookUrl), content);
            if (raw == null) {
                Failures.fail(source.name + "：详情加载失败");
                // Failures.fail gets the message, and the method itself returns null.
                return null;
            }

            // A result that is not a JSON object, such as "" or "[]", makes this constructor
            // throw. The outer catch then rethrows that exception unchanged.
            JSONObject json = new JSONObject(raw);
            String bookId = SourceRegistry.encodeScriptId(source, bookUrl);
            String name = cleanText(json.optString("name"));
            String author = cleanText(json.optString("author"));
            String summary = cleanText(json.optString("summary"));
            String lastUpdateTime = cleanText(json.optString("lastUpdateTime"));
            String coverUrl = json.optString("coverUrl");
            // String.valueOf turns a missing scheme into the text "null", so relative or
            // scheme-less covers such as "//img.example/a.jpg" end up as an empty cover.
            String scheme = String.valueOf(Uri.parse(coverUrl).getScheme());
            String coverVal;
            if (StringUtils.startsWith(scheme, "http", false)) {
                coverVal = TextUtils2.trim(coverUrl).toString();
            } else {
                coverVal = "";
            }
            String cover = coverVal;
            BookInfo book = new BookInfo(bookId, name, author, summary, 0, lastUpdateTime, cover);
            OverrideEntry override;
            synchronized (overrideCache) {
                override = (OverrideEntry) overrideCache.get(content.sourceId + "|" + bookId);
            }
            // The override applies only when its own key matches this bookId. It replaces only
            // fields the script left empty, and lastUpdateTime is never overridden.
            if (override != null && ObjectUtils.areEqual(override.key, bookId)) {
                if (TextUtils2.isEmpty(name)) name = override.name;
                if (TextUtils2.isEmpty(author)) author = override.author;
                if (TextUtils2.isEmpty(summary)) summary = override.summary;
                if (TextUtils2.isEmpty(cover)) cover = override.cover;
                book = new BookInfo(bookId, name, author, summary, 0, lastUpdateTime, cover);
            }

            // Each group may list its chapters under "chapters" or, failing that, "chapter".
            // Groups with neither are skipped, and all groups are flattened into one list in
            // order.
            JSONArray groups = json.optJSONArray("tocs");
            boolean reverseOrder = json.optBoolean("enableChapterReverseOrder");
            List contents;
            if (groups == null) {
                contents = CollectionsKt.emptyList();
            } else {
                HashSet seen = new HashSet();
                ArrayList tmpList = new ArrayList();
                int n = groups.length();
                for (int i = 0; i < n; i++) {
                    JSONObject group = groups.optJSONObject(i);
                    if (group == null) continue;
                    JSONArray chapters = group.optJSONArray("chapters");
                    if (chapters == null) {
                        JSONArray fallback = group.optJSONArray("chapter");
                        if (fallback == null) continue;
                        chapters = fallback;
                    }
                    int m = chapters.length();
                    for (int j = 0; j < m; j++) {
                        JSONObject item = chapters.optJSONObject(j);
                        if (item == null) continue;
                        String url = item.optString("url");
                        if (TextUtils2.isEmpty(url)) continue;
                        if (url.equals("null")) continue;
                        // Deduplication is by URL across all groups. The first occurrence keeps
                        // its position and title.
                        if (!seen.add(url)) continue;
                        String chapterName = item.optString("name");
                        String trimmed = cleanText(chapterName);
                        if (TextUtils2.isEmpty(trimmed)) {
                            // The placeholder number is the count of chapters kept so far, taken
                            // before any reversal. An untitled fourth kept chapter is numbered 4
                            // even if the list is later reversed.
                            trimmed = StringFormat.format("第", tmpList.size() + 1, "章");
                        }
                        tmpList.add(new Pair(url, trimmed));
                    }
                }

                // The script's flag forces reversal. Otherwise the list is reversed only when both
                // end titles yield numbers and the first is larger; for example, "第120章" first and
                // "第1章" last reverses the list. A list with one chapter, or titles without
                // numbers, keeps the script's order.
                if (reverseOrder) {
                    Collections.reverse(tmpList);
                } else if (tmpList.size() > 1) {
                    Integer firstNumber = parseChapterNumber((String) ((Pair) CollectionsKt.first(tmpList)).getSecond());
                    Integer lastNumber = parseChapterNumber((String) ((Pair) CollectionsKt.last(tmpList)).getSecond());
                    if (firstNumber != null && lastNumber != null && firstNumber > lastNumber) {
                        Collections.reverse(tmpList);
                    }
                }

                // Each ContentInfo gets its zero-based position after reordering as its order
                // value. The first chapter shown is 0.
                ArrayList dst = new ArrayList(CollectionsKt.collectionSizeOrDefault(tmpList, 10));
                int index = 0;
                Iterator iterator = tmpList.iterator();
                while (iterator.hasNext()) {
                    Object at = iterator.next();
                    index++;
                    Pair pair = (Pair) at;
                    String url = (String) pair.getFirst();
                    String title = (String) pair.getSecond();
                    int order = index - 1;
                    dst.add(new ContentInfo(url, order, title));
                }
                contents = dst;
            }

            BookDetail detail = new BookDetail(book, contents);
            synchronized (detailCache) {
                // The timestamp is taken after the script run finishes, so the 3-minute window
                // starts when the detail is ready.
                detailCache.put(key, new TimestampedValue(SystemClock.elapsedRealtime(), detail));
                return detail;
            }
        } catch (Throwable tr) {
            // The call always throws, and the `throw` keyword only lets the compiler see that the
            // method ends here. Checked exceptions such as IOException and JSONException reach the
            // caller unwrapped.
            throw sneakyThrow(tr);
        }
    }

    // 清掉某本书的详情缓存，强制下次重新调用源脚本获取详情。
    public static void evictDetail(Context context, SourceEntry source, String bookKey) throws IOException, NoSuchAlgorithmException {
        // bookKey must be the same bookUrl that was passed to loadDetail, or the computed key will
        // miss the cached entry.
        ScriptContent content = SourceRegistry.instance.loadScriptContent(source, context);
        String key = StringFormat.join(content.sourceId, "|", bookKey);
        LruStringCache lock = detailCache;
        synchronized (lock) {
            detailCache.remove(key);
        }
    }

    /**
     * Returns the script function's result as a string: the script's text itself, or JSON when it
     * returned an object. It returns null when the function is missing, returns null or undefined,
     * or returns "null". It throws IllegalStateException when the envelope is not JSON, when the
     * script threw, or when the result looks empty ("", "[]", null) and a request failed during
     * the call. If data comes back despite a failed request, the data is returned.
     */
    public static String callSourceFunction(
            Context context,
            SourceEntry source,
            String function,
            List args,
            ScriptContent content
    ) throws IOException {
        synchronized (engineLock) {
            String script = content.script;
            // A new bridge is created for each call, bound to this source and context. Scripts
            // reach it as `__myacg` through the MyAcgBridge interface.
            Bridge bridge = new Bridge(source, context);
            String rawCall;
            // try-with-resources closes the runtime after every call. As a result, no script
            // globals carry over between calls, and the prelude and script are evaluated again
            // each time.
            try (QuickJs quickJs = QuickJs.create()) {
                quickJs.set("__myacg", MyAcgBridge.class, bridge);
                quickJs.evaluate(preludeScript, "myacg_prelude.js");
                // The order matters. The prelude must define JavaUtils and the helpers before the
                // script's top-level code runs, and `__init` calls the script's manifest(), so it
                // must come after the script.
                quickJs.evaluate(script, source.id + ".js");
                quickJs.evaluate("__init();", "myacg_init.js");
                String argsJson = new JSONArray(args).toString();
                String call1 = "__call(" + JSONObject.quote(function) + ", " + argsJson + ", false)";
                Object evalResult = quickJs.evaluate(call1, "myacg_call.js");
                rawCall = evalResult != null ? evalResult.toString() : null;
                // A null evaluation result becomes "". That text fails the JSON parse below and is
                // reported as an invalid script return.
                if (rawCall == null) rawCall = "";

                Object parseResult1;
                try {
                    parseResult1 = new JSONObject(rawCall).optString("error");
                } catch (Throwable tr) {
                    parseResult1 = ResultKt.createFailure(tr);
                }

                // If the first envelope cannot be parsed, the error text is treated as empty, and
                // no retry happens.
                String msg = (String) ((ObjectUtils.exceptionOrNull(parseResult1) != null) ? "" : parseResult1);
                // 脚本因访问 null/undefined 的属性出错时，放宽元素查找后再调用一次
                if (TextUtils2.contains(msg, "of null", false) || TextUtils2.contains(msg, "of undefined", false)) {
                    // The second attempt runs in the same runtime, so any globals the first
                    // attempt changed are still present. Only one retry is made, and its envelope
                    // replaces the first.
                    String call2 = "__call(" + JSONObject.quote(function) + ", " + argsJson + ", true)";
                    Object retry = quickJs.evaluate(call2, "myacg_call.js");
                    rawCall = retry != null ? retry.toString() : null;
                    if (rawCall == null) rawCall = "";
                }
            }

            Object parseResult;
            try {
                // The envelope is parsed after the runtime is closed but still inside engineLock.
                parseResult = new JSONObject(rawCall);
            } catch (Throwable tr) {
                parseResult = ResultKt.createFailure(tr);
            }
            if (ObjectUtils.exceptionOrNull(parseResult) != null) {
                throw new IllegalStateException(source.name + "：脚本返回无效");
            }
            JSONObject parsed = (JSONObject) parseResult;
            String net = parsed.optString("net");
            // When a request failed during the call, its message is shown instead of the script's
            // exception text. The log line carries no details of either.
            if (parsed.has("error")) {
                String displayError = parsed.optString("error");
                Log.w("MyAcg", "source evaluation failed");
                String display = TextUtils2.isEmpty(net) ? displayError : net;
                String summary = ErrorText.describe(display);
                throw new IllegalStateException(source.name + "：" + summary);
            }
            String ok;
            // isNull is true both for a missing "ok" key and for a JSON null. The envelope for an
            // absent function, {ok: null}, therefore gives null here.
            if (parsed.isNull("ok")) {
                ok = null;
            } else {
                ok = parsed.optString("ok");
            }
            // The four empty-looking forms count as "no result". They become an error only when a
            // network error was recorded; otherwise they are returned as they are, below.
            if (ok == null || TextUtils2.isEmpty(ok) || ok.equals("[]") || ok.equals("null")) {
                if (!TextUtils2.isEmpty(net)) {
                    throw new IllegalStateException(source.name + "：" + ErrorText.describe(net));
                }
            }
            // Only the literal "null" is turned into null. An empty string or "[]" is returned
            // unchanged.
            return ObjectUtils.areEqual(ok, "null") ? null : ok;
        }
    }

    // 不声明就把受检异常原样抛出。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so no ClassCastException can occur. Any
        // Throwable, checked or not, is thrown as it is.
        throw (T) thrown;
    }

    /**
     * The reason to refuse a source response, from the requested URL, the URL it ended at and the
     * decoded body, or null to accept it. The refusal rules are not part of this code, so every
     * response is accepted.
     */
    public static String describeError(HttpUrl requestUrl, HttpUrl finalUrl, String body) {
        return null;
    }
}
