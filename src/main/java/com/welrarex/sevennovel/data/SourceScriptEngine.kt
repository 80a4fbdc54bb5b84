/*
 * Runs Venera-style comic source scripts in a new QuickJS engine on every call and turns what they
 * return into JSON text or app models. Each public entry point refreshes the source script,
 * rewrites it with transpileSource, puts apiShimScript in front of it, installs a native bridge as
 * __native, creates the ComicSource subclass as globalThis.__source and then evaluates one
 * expression. Setting defaults and API-domain handling run before that expression. Errors thrown
 * by the script come back as an __error object and are rethrown on the Kotlin side. The shared
 * maps and caches are keyed by source key or by hashes of script, settings and cookies, and
 * appContexts must hold a source's context before getAccountStore can be used.
 */
package com.welrarex.sevennovel.data

import android.content.Context
import android.util.Base64
import android.util.Log
import app.cash.quickjs.QuickJs
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import unnamed.ComicInfo
import unnamed.ComicSummary
import unnamed.ContentInfo
import unnamed.ErrorText
import unnamed.HostFailoverInterceptor
import unnamed.ImageFetcher
import unnamed.ImageInterceptor
import unnamed.ImageUrlRewriter
import unnamed.JmHostSource
import unnamed.PersistentCookieStore
import unnamed.RequestLogger
import unnamed.SingleFlight
import unnamed.SourceConfig
import unnamed.SourceManager

/**
 * Venera JS 运行时。
 */
object SourceScriptEngine {

    /**
     * Account cookie stores, keyed by the canonical files-dir path plus the source key.
     * getAccountStore fills this lazily, so each app data directory and source pair gets one store
     * instance.
     */
    val accountStores = ConcurrentHashMap<String, PersistentCookieStore>()

    /**
     * Application contexts by source key. evaluateScript, search, loadImage and
     * handleAccountAction record the context here, and getAccountStore fails if no entry exists
     * yet for the key.
     */
    val appContexts = ConcurrentHashMap<String, Context>()
    /**
     * OkHttp runs application interceptors in the order they are added, so host failover sees each
     * request before the image interceptor does. The network interceptors run only for calls that
     * actually reach the network. OkHttp does not silently retry a failed connection because
     * retryOnConnectionFailure is false.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(true)
        .addInterceptor(HostFailoverInterceptor.INSTANCE)
        .addInterceptor(ImageInterceptor.INSTANCE)
        .addNetworkInterceptor(RequestLogger)
        .addNetworkInterceptor(ImageInterceptor.imageCache)
        .build()
    /**
     * Both limiters are built lazily from httpClient.newBuilder(). They therefore share its
     * connection pool, dispatcher and interceptors and only differ in whatever is set later.
     */
    val primaryLimiter by lazy { httpClient.newBuilder().build() }
    val secondaryLimiter by lazy { httpClient.newBuilder().build() }

    // 域名探测结果按源和配置缓存。
    val domainCache = SingleFlight(4)

    /**
     * Memoises comic details JSON under keys from buildCacheKey. loadComicDetails and
     * loadChapterList pass a non-blank check as the validity test, and for the same comic id they
     * build the same key, so one loadInfo result can serve both.
     */
    val responseCache = SingleFlight(7)

    /**
     * Holds the most recent raw (untranspiled) script evaluated for each source key. It is written
     * after evaluateScript has loaded the source and again when search finishes.
     */
    val scriptSources = ConcurrentHashMap<String, String>()

    /**
     * Put in front of every source script before evaluation. It maps Venera's async API onto the
     * synchronous __native bridge: sendMessage dispatches on message.method, Network and fetch
     * return response objects whose then runs at once, and Convert passes values as JSON byte
     * arrays and decodes the results with __decodeConvert, where a leading '[' becomes a
     * Uint8Array. Saved source data gets a control-character plus 'venera-json:' prefix so that
     * loadData can tell JSON apart from plain strings. Timers call their callback immediately, and
     * the UI dialogs throw instead of choosing a default.
     */
    const val apiShimScript = """// Official Venera init.js API compatibility shims. The Android bridge is synchronous,
// so the source transformer removes async/await while these methods return immediate values.
const appVersion = '1.9.9';
  function sendMessage(message) {
  if (!message || !message.method) return null;
  if (message.method === 'http') return __native.request(message.http_method || 'GET', String(message.url || ''), typeof message.data === 'string' ? message.data : '', JSON.stringify(message.headers || {}), JSON.stringify(message.extra || {}));
  if (message.method === 'convert') return __decodeConvert(__native.convert(message.type || '', JSON.stringify(message.value === undefined ? [] : message.value), JSON.stringify(message.key === undefined ? [] : message.key), JSON.stringify(message.iv === undefined ? [] : message.iv), !!message.isEncode, Number(message.blockSize || 0), !!message.isString));
  if (message.method === 'html') return JSON.parse(__native.html(JSON.stringify(message)));
  if (message.method === 'cookie') return __native.cookie(JSON.stringify(message));
  if (message.method === 'random') return message.type === 'double' ? (Number(message.min || 0) + Math.random() * (Number(message.max || 1)-Number(message.min || 0))) : __native.randomInt(Number(message.min || 0), Number(message.max || 1));
  if (message.method === 'uuid') return __native.randomUUID();
  if (message.method === 'load_data') return __decodeSourceData(__native.loadData(message.key || '', message.data_key || ''));
  if (message.method === 'load_setting') return __native.loadSetting(message.key || '', message.setting_key || '');
  if (message.method === 'save_data') return __native.saveData(message.key || '', message.data_key || '', __encodeSourceData(message.data));
  if (message.method === 'delete_data') return __native.deleteData(message.key || '', message.data_key || '');
  return null;
}
class Comic {
  constructor(o) { Object.assign(this, o || {}); }
}
class ComicDetails {
  constructor(o) { Object.assign(this, o || {}); }
}
class Comment { constructor(o) { Object.assign(this, o || {}); } }
class ImageLoadingConfig { constructor(o) { Object.assign(this, o || {}); } }
function __encodeSourceData(v) { return '\u001evenera-json:' + JSON.stringify(v === undefined ? null : v); }
function __decodeSourceData(v) {
  if (v === '') return null;
  const marker = '\u001evenera-json:';
  if (v.indexOf(marker) === 0) return JSON.parse(v.substring(marker.length));
  // Legacy persisted objects were JSON encoded without type metadata.
  if (v[0] === '{' || v[0] === '[') { try { return JSON.parse(v); } catch(e) {} }
  return v;
}
class ComicSource {
  loadSetting(k) {
    const saved = __native.loadSetting(this.key || '', String(k));
    if (saved !== '') {
      const f = this.settings && this.settings[k];
      if (f && f.type === 'switch') return saved === 'true';
      return saved;
    }
    const def = this.settings && this.settings[k] ? this.settings[k].default : '';
    return def === undefined ? '' : def;
  }
  loadData(k) { return __decodeSourceData(__native.loadData(this.key || '', String(k))); }
  saveData(k,v) { return __native.saveData(this.key || '', String(k), __encodeSourceData(v)); }
  translate(k) { return (this.translation && this.translation[APP.locale] && this.translation[APP.locale][k]) || k; }
  get isLogged() { return __native.isLogged() || !!this.loadData('account'); }
  deleteData(k) { return __native.deleteData(this.key || '', String(k)); }
  get device() { return 'h2read'; }
  get pseudoid() { return 'h2read'; }
  get deviceinfo() { return 'Android'; }
  get copyRegion() { return '0'; }
}
function __normalize(x) {
  if (x === undefined || x === null) return {};
  // 已是标量时直接返回，避免把普通字符串包装成 {value:...}
  if (typeof x === 'string' || typeof x === 'number' || typeof x === 'boolean') return x;
  if (typeof Map !== 'undefined' && x instanceof Map) {
    let o = {};
    x.forEach((v, k) => { o[String(k)] = __normalize(v); });
    return o;
  }
  if (x instanceof Uint8Array || x instanceof ArrayBuffer) return Array.from(x);
  if (Array.isArray(x)) return x.map(__normalize);
  if (typeof x === 'object') { let o={}; for (let k in x) { if (typeof x[k] !== 'function') o[k]=__normalize(x[k]); } return o; }
  return String(x);
}
if (typeof JSON !== 'undefined' && !JSON.__mapSafe) {
  // 源大量使用 Map，JSON.stringify 默认会得到 {}；这里递归降级为对象。
  const rawStringify = JSON.stringify;
  JSON.stringify = function(value, replacer, space) {
    const convert = (v) => {
      if (v && typeof Map !== 'undefined' && v instanceof Map) { const o = {}; v.forEach((val, key) => { o[String(key)] = convert(val); }); return o; }
      if (Array.isArray(v)) return v.map(convert);
      if (v && typeof v === 'object') { const o = {}; for (const k in v) { if (typeof v[k] !== 'function') o[k] = convert(v[k]); } return o; }
      return v;
    };
    return rawStringify(convert(value), replacer, space);
  };
  JSON.__mapSafe = true;
}
const APP = { version: '1.9.9', locale: 'zh_CN', platform: 'android' };
// 某些旧 Venera 源把临时响应对象当作全局变量使用；浏览器/原版运行时会提供该槽位。
// 预置空槽位，避免 QuickJS 直接抛出“res is not defined”中断探索列表。
var res = null;
var response = null;
// 老版本 QuickJS 缺少 Array.prototype.at / String.prototype.at，官方源大量使用。
if (!Array.prototype.at) {
  Object.defineProperty(Array.prototype, 'at', { value: function(n) { n = Math.trunc(n) || 0; if (n < 0) n += this.length; return this[n]; }, writable: true, configurable: true });
}
if (!String.prototype.at) {
  Object.defineProperty(String.prototype, 'at', { value: function(n) { n = Math.trunc(n) || 0; if (n < 0) n += this.length; return this[n]; }, writable: true, configurable: true });
}
if (!Array.prototype.flat) {
  Object.defineProperty(Array.prototype, 'flat', { value: function(depth) { depth = depth === undefined ? 1 : Math.trunc(depth); const out = []; const walk = (arr, d) => { for (const v of arr) { if (Array.isArray(v) && d > 0) walk(v, d - 1); else out.push(v); } }; walk(this, depth); return out; }, writable: true, configurable: true });
}
if (!Object.hasOwn) {
  Object.hasOwn = function(obj, key) { return Object.prototype.hasOwnProperty.call(obj, key); };
}
if (!Array.prototype.findLast) {
  Object.defineProperty(Array.prototype, 'findLast', { value: function(fn) { for (let i = this.length - 1; i >= 0; i--) { if (fn(this[i], i, this)) return this[i]; } return undefined; }, writable: true, configurable: true });
}
function __response(s) { try { return JSON.parse(s); } catch(e) { return {status:599,body:s}; } }
function __headersObject(h) {
  if (!h) return {};
  if (typeof h === 'string') { try { return JSON.parse(h); } catch(e) { return {}; } }
  if (typeof h.forEach === 'function') { const o={}; h.forEach((v,k)=>o[k]=String(v)); return o; }
  return h;
}
function __bodyString(v) {
  if (v === undefined || v === null) return '';
  if (v instanceof Uint8Array || v instanceof ArrayBuffer || Array.isArray(v)) return Convert.decodeUtf8(v);
  return typeof v === 'string' ? v : JSON.stringify(v);
}
function __requestResponse(method, url, headers, body) {
  const r = __response(__native.request(String(method || 'GET'), String(url), __bodyString(body), JSON.stringify(__headersObject(headers)), ''));
  // 官方语义：网络失败时 result.error 非空，由源脚本决定重试或抛出；
  // 直接抛 Java Exception 会让源脚本无法 catch，也无法给出友好提示。
  if (r.error) throw String(r.error);
  return r;
}
function __response(s) {
  let r; try { r = JSON.parse(s); } catch(e) { r = {status:599,body:String(s)}; }
  r.status = Number(r.status || 0); r.ok = r.status >= 200 && r.status < 400;
  r.headers = r.headers || {}; r.bytes = new Uint8Array(r.bytes || []);
  // A synchronous thenable preserves the official fetch/Promise call shape after
  // the runtime's await-to-sync transformation.
  r.then = function(fn) { return fn(r); };
  r.catch = function(fn) { return r; };
  r.text = function() { return String(r.body == null ? '' : r.body); };
  r.json = function() { return JSON.parse(r.text() || '{}'); };
  r.arrayBuffer = function() { return new Uint8Array(r.bytes).buffer; };
  return r;
}
// 官方 Convert 返回字节数组或字符串（由 native 决定），这里按类型还原成 JS 值。
function __decodeConvert(raw) {
  const text = String(raw === undefined || raw === null ? '' : raw);
  if (text.length > 0 && (text[0] === '[')) { try { return new Uint8Array(JSON.parse(text)); } catch(e) {} }
  try { return JSON.parse(text); } catch(e) { return text; }
}
const Network = {
  get:(a,b,c)=>HTTP_METHODS.has(String(a).toUpperCase()) ? __requestResponse(a,b,c,null) : __requestResponse('GET',a,b,null),
  post:(a,b,c,d)=>HTTP_METHODS.has(String(a).toUpperCase()) ? __requestResponse(a,b,c,d) : __requestResponse('POST',a,b,c),
  put:(a,b,c,d)=>HTTP_METHODS.has(String(a).toUpperCase()) ? __requestResponse(a,b,c,d) : __requestResponse('PUT',a,b,c),
  delete:(a,b,c)=>HTTP_METHODS.has(String(a).toUpperCase()) ? __requestResponse(a,b,c,null) : __requestResponse('DELETE',a,b,null),
  patch:(a,b,c,d)=>HTTP_METHODS.has(String(a).toUpperCase()) ? __requestResponse(a,b,c,d) : __requestResponse('PATCH',a,b,c),
  fetchBytes:(a,b,c,d,e)=>{
    const r = HTTP_METHODS.has(String(a).toUpperCase()) ? __requestResponse(a,b,c,d) : __requestResponse('GET',a,b,null);
    // 官方语义：fetchBytes 的 body 是 ArrayBuffer（源码会 new Uint8Array(res.body) / DataView）。
    r.body = r.bytes;
    return r;
  },
  sendRequest:(a,b,c,d,e)=>{
    if (HTTP_METHODS.has(String(a).toUpperCase())) return __requestResponse(a,b,c,d);
    const o=b||{}; return __requestResponse(o.method||'GET',a,o.headers,o.body);
  },
  setCookies:(u,c)=>__native.setCookies(String(u), typeof c === 'string' ? c : JSON.stringify(c || [])),
  deleteCookies:(u)=>__native.deleteCookies(String(u)),
  getCookies:(u)=>{ try { return JSON.parse(__native.getCookies(String(u))); } catch(e) { return []; } }
};
const HTTP_METHODS = new Set(['GET','POST','PUT','PATCH','DELETE','HEAD','OPTIONS']);
// 官方 init.js 的 Cookie 是构造函数（源里会 new Cookie({name,value,domain})），
// 同时保留便捷静态方法。
function Cookie({ name, value, domain }) {
  this.name = name; this.value = value; this.domain = domain;
}
Cookie.get = (u) => Network.getCookies(u);
Cookie.set = (u, v) => Network.setCookies(u, v);
Cookie.delete = (u) => Network.deleteCookies(u);
Cookie.clear = (u) => Network.deleteCookies(u);
function fetch(u,o) {
  const r = Network.fetchBytes((o&&o.method)||'GET', String(u), (o&&o.headers)||{}, o&&o.body);
  return { ok:r.ok, status:r.status, statusText:r.statusText||'', headers:r.headers||{},
    body:r.bytes, arrayBuffer:()=>r.bytes, text:()=>Convert.decodeUtf8(r.bytes),
    json:()=>JSON.parse(Convert.decodeUtf8(r.bytes)) };
}
function compute(code, ...args) { const fn=(0,eval)(String(code));if(typeof fn!=='function')throw new Error('compute requires a function');return fn.apply(null,args); }
function randomInt(min,max) { return __native.randomInt(min|0,max|0); }
function randomDouble(min,max) { return Number(min) + (Number(max)-Number(min)) * Math.random(); }
function randomUUID() { return __native.randomUUID(); }
function createUuid() { return __native.randomUUID(); }
if (typeof globalThis.URL === 'undefined') {
  globalThis.URL = class URL { constructor(value, base) { this.href = String(base || '') + String(value); const m=this.href.match(/^(https?):\/\/([^/]+)(.*)$/); this.protocol=m?m[1]+':':''; this.host=m?m[2]:''; this.pathname=m?m[3]||'/':''; this.search=''; this.toString=()=>this.href; } };
}
if (typeof globalThis.URLSearchParams === 'undefined') {
  globalThis.URLSearchParams = class URLSearchParams { constructor(init) { this.map={}; if(typeof init==='string') init.replace(/^\?/,'').split('&').forEach(p=>{const a=p.split('=');if(a[0])this.map[decodeURIComponent(a[0])]=decodeURIComponent(a[1]||'');}); } get(k){return this.map[k]??null;} set(k,v){this.map[k]=String(v);} toString(){return Object.keys(this.map).map(k=>encodeURIComponent(k)+'='+encodeURIComponent(this.map[k])).join('&');} };
}
function setTimeout(callback, delay) { if (typeof callback === 'function') callback(); return 0; }
function clearTimeout(id) {}
function setInterval(callback, delay) { if (typeof callback === 'function') callback(); return 0; }
function clearInterval(id) {}
function fetchBytes(u,h) { const r=Network.fetchBytes(u,h); return r.bytes || r; }
const App = { randomInt:(a,b)=>__native.randomInt(a|0,b|0), randomDouble:(a,b)=>randomDouble(a,b), randomUUID:()=>__native.randomUUID() };
// QuickJS Android 没有浏览器 atob/btoa；Venera 源常用它们处理 token/签名。
const __b64 = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=';
function btoa(input) {
  let s = String(input), out = '', i = 0;
  while (i < s.length) {
    const a = s.charCodeAt(i++) & 255, b = i < s.length ? s.charCodeAt(i++) & 255 : NaN, c = i < s.length ? s.charCodeAt(i++) & 255 : NaN;
    out += __b64[a >> 2] + __b64[((a & 3) << 4) | (isNaN(b) ? 0 : b >> 4)] + (isNaN(b) ? '=' : __b64[((b & 15) << 2) | (isNaN(c) ? 0 : c >> 6)]) + (isNaN(c) ? '=' : __b64[c & 63]);
  }
  return out;
}
function atob(input) {
  let s = String(input).replace(/[^A-Za-z0-9+/=]/g, ''), out = '', i = 0;
  while (i < s.length) {
    const a = __b64.indexOf(s[i++]), b = __b64.indexOf(s[i++]), c = __b64.indexOf(s[i++]), d = __b64.indexOf(s[i++]);
    out += String.fromCharCode((a << 2) | (b >> 4));
    if (c !== 64 && c >= 0) out += String.fromCharCode(((b & 15) << 4) | (c >> 2));
    if (d !== 64 && d >= 0) out += String.fromCharCode(((c & 3) << 6) | d);
  }
  return out;
}
function __bytes(v) {
  if (v instanceof Uint8Array) return Array.from(v);
  if (v instanceof ArrayBuffer) return Array.from(new Uint8Array(v));
  if (Array.isArray(v)) return v.map(x => x & 255);
  if (v && typeof v.length === 'number' && typeof v !== 'string') { try { return Array.from(v).map(x => x & 255); } catch(e) { return null; } }
  return null;
}
function __toHexArg(v) {
  const bytes = __bytes(v);
  if (bytes) return __bytesToHex(bytes);
  const str = String(v);
  const arr = new Uint8Array(str.length);
  for (let i = 0; i < str.length; i++) arr[i] = str.charCodeAt(i) & 255;
  return __bytesToHex(arr);
}
function __hexToBytes(h) { h=String(h).replace(/^0x/,''); const a=[]; for(let i=0;i<h.length;i+=2) a.push(parseInt(h.substr(i,2),16)); return a; }
function __bytesToHex(b) { const arr = __bytes(b) || []; let s=''; for (let i=0;i<arr.length;i++) s+=('0'+ (arr[i]&255).toString(16)).slice(-2); return s; }
function loadSetting(k) { return globalThis.__source ? globalThis.__source.loadSetting(k) : ''; }
function loadData(k) { return globalThis.__source ? globalThis.__source.loadData(k) : ''; }
function saveData(k,v) { return globalThis.__source ? globalThis.__source.saveData(k,v) : false; }
function deleteData(k) { return globalThis.__source ? globalThis.__source.deleteData(k) : false; }
const Convert = {
  encodeUtf8: (s) => __decodeConvert(__native.convert('utf8', JSON.stringify(String(s)), '[]', '[]', true, 0, false)),
  decodeUtf8: (v) => __decodeConvert(__native.convert('utf8', JSON.stringify(__bytes(v) || []), '[]', '[]', false, 0, false)),
  encodeGbk: (s) => __decodeConvert(__native.convert('gbk', JSON.stringify(String(s)), '[]', '[]', true, 0, false)),
  decodeGbk: (v) => __decodeConvert(__native.convert('gbk', JSON.stringify(__bytes(v) || []), '[]', '[]', false, 0, false)),
  encodeBase64: (v) => __decodeConvert(__native.convert('base64', JSON.stringify(__bytes(v) || []), '[]', '[]', true, 0, false)),
  decodeBase64: (s) => __decodeConvert(__native.convert('base64', JSON.stringify(String(s)), '[]', '[]', false, 0, false)),
  md5: (v) => __decodeConvert(__native.convert('md5', JSON.stringify(__bytes(v) || []), '[]', '[]', true, 0, false)),
  sha1: (v) => __decodeConvert(__native.convert('sha1', JSON.stringify(__bytes(v) || []), '[]', '[]', true, 0, false)),
  sha256: (v) => __decodeConvert(__native.convert('sha256', JSON.stringify(__bytes(v) || []), '[]', '[]', true, 0, false)),
  sha512: (v) => __decodeConvert(__native.convert('sha512', JSON.stringify(__bytes(v) || []), '[]', '[]', true, 0, false)),
  hmac: (key, value, hash) => __decodeConvert(__native.convert('hmac-' + (hash || 'sha256'), JSON.stringify(__bytes(value) || []), JSON.stringify(__bytes(key) || []), '[]', true, 0, false)),
  hmacString: (key, value, hash) => __decodeConvert(__native.convert('hmac-' + (hash || 'sha256'), JSON.stringify(__bytes(value) || []), JSON.stringify(__bytes(key) || []), '[]', true, 0, true)),
  encryptAesEcb: (v, k) => __decodeConvert(__native.convert('aes-ecb', JSON.stringify(__bytes(v) || []), JSON.stringify(__bytes(k) || []), '[]', true, 0, false)),
  decryptAesEcb: (v, k) => __decodeConvert(__native.convert('aes-ecb', JSON.stringify(__bytes(v) || []), JSON.stringify(__bytes(k) || []), '[]', false, 0, false)),
  encryptAesCbc: (v, k, iv) => __decodeConvert(__native.convert('aes-cbc', JSON.stringify(__bytes(v) || []), JSON.stringify(__bytes(k) || []), JSON.stringify(__bytes(iv) || []), true, 0, false)),
  decryptAesCbc: (v, k, iv) => __decodeConvert(__native.convert('aes-cbc', JSON.stringify(__bytes(v) || []), JSON.stringify(__bytes(k) || []), JSON.stringify(__bytes(iv) || []), false, 0, false)),
  encryptAesCfb: (v, k, iv, bs) => __decodeConvert(__native.convert('aes-cfb', JSON.stringify(__bytes(v) || []), JSON.stringify(__bytes(k) || []), JSON.stringify(__bytes(iv) || []), true, Number(bs || 128), false)),
  decryptAesCfb: (v, k, iv, bs) => __decodeConvert(__native.convert('aes-cfb', JSON.stringify(__bytes(v) || []), JSON.stringify(__bytes(k) || []), JSON.stringify(__bytes(iv) || []), false, Number(bs || 128), false)),
  encryptAesOfb: (v, k, bs) => __decodeConvert(__native.convert('aes-ofb', JSON.stringify(__bytes(v) || []), JSON.stringify(__bytes(k) || []), '[]', true, 0, false)),
  decryptAesOfb: (v, k, bs) => __decodeConvert(__native.convert('aes-ofb', JSON.stringify(__bytes(v) || []), JSON.stringify(__bytes(k) || []), '[]', false, 0, false)),
  // 兼容旧源：hex 字符串 / hex 字节数组
  hexEncode: (v) => __toHexArg(v),
  hexDecode: (h) => __hexToBytes(String(h)),
  md: (v) => __hexToBytes(__native.md5(__toHexArg(v))),
  sha: (v) => __hexToBytes(__native.sha256(__toHexArg(v)))
};
class HtmlDocument {
  constructor(html) { this.key = sendMessage({method:'html',function:'parse',data:String(html)}); }
  querySelector(query) { const key=sendMessage({method:'html',function:'querySelector',key:this.key,query:query}); return key===null?null:new HtmlElement(key,this.key); }
  querySelectorAll(query) { return sendMessage({method:'html',function:'querySelectorAll',key:this.key,query:query}).map(k=>new HtmlElement(k,this.key)); }
  getElementById(id) { const k=sendMessage({method:'html',function:'getElementById',key:this.key,id:id});return k===null?null:new HtmlElement(k,this.key); }
  get text() { const body=this.querySelector('body');return body?body.text:''; }
  dispose() { sendMessage({method:'html',function:'dispose',key:this.key}); }
}
class HtmlElement {
  constructor(key,doc) { this.key=key;this.doc=doc; }
  _get(fn,extra) { return sendMessage(Object.assign({method:'html',function:fn,key:this.key,doc:this.doc},extra||{})); }
  _element(fn,extra) { const k=this._get(fn,extra);return k===null?null:new HtmlElement(k,this.doc); }
  querySelector(query) { return this._element('dom_querySelector',{query:query}); }
  querySelectorAll(query) { return (this._get('dom_querySelectorAll',{query:query})||[]).map(k=>new HtmlElement(k,this.doc)); }
  get text() { return this._get('getText'); }
  get attributes() { return this._get('getAttributes')||{}; }
  get children() { return (this._get('getChildren')||[]).map(k=>new HtmlElement(k,this.doc)); }
  get nodes() { return (this._get('getNodes')||[]).map(k=>new HtmlNode(k,this.doc)); }
  get innerHTML() { return this._get('getInnerHTML'); }
  get html() { return this.innerHTML; }
  get parent() { return this._element('getParent'); }
  get classNames() { return this._get('getClassNames')||[]; }
  get id() { return this._get('getId'); }
  get localName() { return this._get('getLocalName'); }
  get previousElementSibling() { return this._element('getPreviousSibling'); }
  get nextElementSibling() { return this._element('getNextSibling'); }
  attr(name) { return this.attributes[name]||''; }
  getAttribute(name) { return this.attributes[name]||null; }
}
class HtmlNode {
  constructor(key,doc) { this.key=key;this.doc=doc; }
  _get(fn) { return sendMessage({method:'html',function:fn,key:this.key,doc:this.doc}); }
  get text() { return this._get('node_text'); }
  get type() { return this._get('node_type'); }
  toElement() { const k=this._get('node_toElement');return k===null?null:new HtmlElement(k,this.doc); }
}
// 官方运行时里 document 就是一份可查询的 HTML 文档；旧源直接用全局 document。
if (typeof globalThis.document === 'undefined') {
  globalThis.document = new HtmlDocument('');
}
function __setDocument(html) { globalThis.document = new HtmlDocument(html); return globalThis.document; }
const Image = { empty:(w,h)=>({width:w||0,height:h||0,fillImageRangeAt:()=>{},fillImageAt:()=>{},copyRange:()=>null}) };
function __unsupportedUI(name) { throw new Error('原生书源交互尚未适配：'+name+'；未执行默认选项'); }
const UI = { showMessage:()=>{}, showDialog:()=>__unsupportedUI('对话框'), showInputDialog:()=>__unsupportedUI('输入框'), showSelectDialog:()=>__unsupportedUI('选择框'), launchUrl:()=>__unsupportedUI('外部链接'), showLoading:()=>0, cancelLoading:()=>{} };"""

    /**
     * Formats each byte as two lowercase hex digits. The Java formatter treats a negative Byte as
     * unsigned, so byte -1 becomes "ff", and [10, -1] becomes "0aff".
     */
    fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * Parses pairs of hex digits after trimming whitespace and removing a leading "0x". Integer
     * division drops an odd trailing digit: "0x0aFF" gives [0x0a, 0xff], while "abc" gives only
     * [0xab].
     */
    fun hexToBytes(hex: String): ByteArray {
        val digits = hex.trim().removePrefix("0x")
        val size = digits.length / 2
        // The array is sized from the digit count alone, so an empty or one-digit input returns an
        // empty array.
        val bytes = ByteArray(size)
        for (index in 0 until size) {
            val offset = index * 2
            // The first digit of each pair becomes the high nibble. For "a5", 10 shl 4 = 160, and
            // or-ing in 5 gives 165, stored as the signed byte -91.
            val high = Character.digit(digits[offset], 16) shl 4
            bytes[index] = (Character.digit(digits[offset + 1], 16) or high).toByte()
        }
        return bytes
    }

    /**
     * Runs one browse action against the source's explore, category, ranking, favorites, comments
     * or search objects and returns its result as JSON text produced by evaluateScript.
     */
    fun browse(
        context: Context,
        source: SourceConfig,
        action: String,
        index: Int,
        page: Int,
        next: String?,
        args: JSONObject,
    ): String {
        // A disabled source fails here, before any script is loaded or any network access happens.
        require(source.enabled) { "书源已停用，请先启用" }
        // These bounds limit the input that is spliced into the JS: index 0 to 99, page 1 to
        // 10000, cursor at most 8192 chars and args JSON at most 16384 chars. For example, page 0
        // or an index of 100 is rejected.
        require(index in 0..99 && page in 1..10000 && (next?.length ?: 0) <= 8192 && args.toString().length <= 16384) {
            "源浏览参数无效"
        }
        // Whitelisting the action keeps the JS dispatcher below from reaching its end without a
        // match, which would return undefined and be normalised to {}.
        require(
            action in setOf(
                "manifest", "explore", "category", "categoryComics", "categoryOptions", "ranking",
                "favoriteFolders", "favorites", "comments", "searchPage",
            ),
        ) { "未知源浏览操作" }
        // Both strings are JSON-quoted so they become valid JS string literals. A null cursor
        // becomes the bare literal null.
        val quotedAction = JSONObject.quote(action)
        val quotedNext = next?.let { JSONObject.quote(it) } ?: "null"
        // The IIFE decides per object whether it is page-based or cursor-based: if load exists it
        // gets page, otherwise loadNext or loadWithNext gets next. defaults() takes each option
        // group's default, or else the value of its first option, cutting a string at the first
        // '-' when that dash is not at index 0. So "popular-热门" yields "popular", while "-x" stays
        // "-x". call() throws a readable error when the method is missing. Explore parts of type
        // singlePageWithMultiPart or multiPartPage are called with no page argument.
        return evaluateScript(
            context,
            source,
            """
            (function(){
              const s=globalThis.__source,a=$args,action=$quotedAction,page=$page,index=$index,next=$quotedNext;
              function call(owner,method,params){if(!owner||typeof owner[method]!=='function')throw new Error('此源没有 '+method+' 接口');return owner[method].apply(owner,params);}
              function defaults(groups){return (groups||[]).map(function(g){
                function value(o){if(o&&typeof o==='object')return o.value;const text=String(o||'');const split=text.indexOf('-');return split>0?text.substring(0,split):text;}
                if(g.default!==undefined)return g.default;
                return value((g.options||[])[0]);
              });}
              function list(result,cursor){return {type:'multiPageComicList',cursor:!!cursor,page:page,result:result};}
              if(action==='manifest')return {
                explore:(s.explore||[]).map((e,i)=>({index:i,title:e.title,type:e.type,cursor:typeof e.loadNext==='function'})),
                category:!!s.category,favorites:!!s.favorites,comments:!!(s.comic&&s.comic.loadComments)
              };
              if(action==='explore'){
                const e=(s.explore||[])[index];if(!e)throw new Error('探索页不存在');
                const cursor=typeof e.load!=='function'&&typeof e.loadNext==='function';
                const result=cursor?e.loadNext(next):call(e,'load',(e.type==='singlePageWithMultiPart'||e.type==='multiPartPage')?[]:[page]);
                return {type:e.type,cursor:cursor,page:page,result:result};
              }
              if(action==='category'){
                if(!s.category)throw new Error('此源没有分类');
                return {title:s.category.title,ranking:!!s.category.enableRankingPage,parts:(s.category.parts||[]).map(function(p){
                  const part=Object.assign({},p);
                  if(p.type==='dynamic')part.categories=call(p,'loader',[]);
                  return part;
                })};
              }
              if(action==='categoryOptions'){
                const c=s.categoryComics;if(!c)throw new Error('此源没有分类列表');
                return {options:typeof c.optionLoader==='function'?c.optionLoader(a.category,a.param):c.optionList||[]};
              }
              if(action==='categoryComics'){
                const c=s.categoryComics;if(!c)throw new Error('此源没有分类列表');
                const groups=typeof c.optionLoader==='function'?c.optionLoader(a.category,a.param):c.optionList||[];
                return list(call(c,'load',[a.category,a.param,a.options||defaults(groups),page]),false);
              }
              if(action==='ranking'){
                const r=s.categoryComics&&s.categoryComics.ranking;if(!r)throw new Error('此源没有排行榜');
                const option=a.option===undefined?defaults([{options:r.options}])[0]:a.option;
                const cursor=typeof r.load!=='function';
                return list(call(r,cursor?'loadWithNext':'load',[option,cursor?next:page]),cursor);
              }
              if(action==='favoriteFolders')return {folders:call(s.favorites,'loadFolders',[a.comicId||null])};
              if(action==='favorites'){
                const f=s.favorites,cursor=!!f&&typeof f.loadComics!=='function';
                return list(call(f,cursor?'loadNext':'loadComics',[cursor?next:page,a.folder||null]),cursor);
              }
              if(action==='comments')return {result:call(s.comic,'loadComments',[a.comicId,a.subId||null,page,a.replyTo||null])};
              if(action==='searchPage'){
                const search=s.search,cursor=!!search&&typeof search.load!=='function';
                const options=a.options||defaults(search&&search.optionList);
                return list(call(search,cursor?'loadNext':'load',[a.keyword||'',options,cursor?next:page]),cursor);
              }
            })()
        """.trimIndent(),
            true,
        )
    }

    /**
     * Returns either the account-login schema (schemaOnly) or the setting descriptors, merged with
     * stored values. The script is evaluated only far enough to build the source object; no browse
     * or load call is made.
     */
    fun loadSourceSettings(context: Context, source: SourceConfig, schemaOnly: Boolean): String {
        val fileName = source.fileName
        val sourceKey = source.key

        // 脚本为空时读取内置的默认脚本
        val scriptContent = if (source.script.isNotBlank()) source.script else {
            // 安全拦截：防止目录遍历
            require(Pattern.compile("[A-Za-z0-9_.-]{1,150}\\.js").matcher(fileName).matches()) { "源文件名不安全" }

            // When the source has no script text of its own, a bundled default asset with the same
            // file name is read. The file-name pattern checked just above keeps the name to one
            // path segment of safe characters ending in .js.
            runCatching {
                context.assets.open("venera_defaults/$fileName").bufferedReader().use { it.readText() }
            }.getOrElse {
                // A missing or unreadable asset turns into a message asking the user to update the
                // script first, instead of the raw I/O exception.
                error("请先更新脚本，再读取设置")
            }
        }

        // The size limit is measured in encoded bytes, not chars, and is 2 × 1024 × 1024 = 2097152
        // bytes.
        require(scriptContent.toByteArray().size <= 2 * 1024 * 1024) { "脚本过大" }

        // Uses the proxied bridge from createNativeBridge, unlike the browse and load paths, which
        // pass a NativeBridgeImpl directly.
        val bridge = createNativeBridge(sourceKey)
        val settingsJson = try {
            // QuickJs is Closeable, so use() releases the engine even when evaluation throws.
            QuickJs.create().use { jsEngine ->
                jsEngine.set("__native", VeneraNativeBridge::class.java, bridge)

                // The source class is the first class declared as extending ComicSource. A script
                // without one fails inside the try and reaches the generic error below.
                val sourceClassName = Regex("class\\s+(\\w+)\\s+extends\\s+ComicSource")
                    .find(scriptContent)
                    ?.groupValues
                    ?.get(1)
                    ?: throw IllegalStateException("源类型不支持")
                val sanitizedScript = transpileSource(scriptContent)

                // Shim, transpiled script and instantiation are evaluated as one script so that
                // the class name is in scope. The key is assigned after construction because
                // loadSetting and loadData read this.key.
                jsEngine.evaluate(
                    "$apiShimScript\n$sanitizedScript\n;globalThis.__source = new $sourceClassName(); " +
                        "globalThis.__source.key = ${JSONObject.quote(sourceKey)};",
                    "source-settings.js",
                )

                // The schema reports whether account.login exists, whether a webview login is
                // requested, and whether cookie login is available (loginWithCookies with a
                // validate function), plus its field list. handleAccountAction relies on these
                // flags.
                if (schemaOnly) {
                    jsEngine.evaluate(
                        "(function(){const a=globalThis.__source.account||{};const c=a.loginWithCookies;\n" +
                            "  return JSON.stringify({supported:typeof a.login==='function',browserLoginRequired:!!a.loginWithWebview,\n" +
                            "    cookieLoginAvailable:!!(c&&typeof c.validate==='function'),\n" +
                            "    cookieFields:c&&Array.isArray(c.fields)?c.fields:[]});})()",
                    )?.toString() ?: "{}"
                } else {
                    // Caps the data taken from the script: at most 80 settings and 100 options per
                    // setting, and every text or scalar is cut to 2048 chars. Titles and option
                    // labels go through the zh_CN translation table when an entry exists, and a
                    // label falls back to the option value.
                    jsEngine.evaluate("(function(){\n" +
                        "    const s = globalThis.__source;\n" +
                        "    const tr = (s.translation || {}).zh_CN || {};\n" +
                        "    const st = s.settings || {};\n" +
                        "    const keys = Object.keys(st);\n" +
                        "    if(keys.length > 80) throw new Error('too many settings');\n" +
                        "    function text(x){return typeof x === 'string' ? x.substring(0,2048) : '';}\n" +
                        "    function scalar(x){return (typeof x === 'string' || typeof x === 'boolean' || typeof x === 'number') ? String(x).substring(0,2048) : '';}\n" +
                        "    return JSON.stringify(keys.map(function(k){\n" +
                        "        const f=st[k]||{};\n" +
                        "        const options=Array.isArray(f.options)?f.options:[];\n" +
                        "        if(options.length>100)throw new Error('too many options');\n" +
                        "        return {key:k, title:text(tr[f.title]||f.title||k), type:text(f.type),\n" +
                        "            defaultValue:scalar(f.default), hasValidator: f.validator !== undefined && f.validator !== null && f.validator !== \"\", validator:text(f.validator),\n" +
                        "            options:options.map(function(o){return {value:scalar(o.value),label:text(tr[o.text]||o.text)||scalar(o.value)};})};\n" +
                        "    }));\n" +
                        "})()")?.toString() ?: "[]"
                }
            }
        } catch (_: Throwable) {
            // Any failure during evaluation, including a missing ComicSource class or one of the
            // JS limits above, ends up as this single message.
            error("无法安全读取此源设置；未初始化或联网")
        }

        // The schema JSON goes back unchanged. The merge below applies only to the settings list.
        if (schemaOnly) return settingsJson
        // 256 × 1024 = 262144 chars is the most descriptor text that is parsed.
        require(settingsJson.length <= 256 * 1024) { "设置描述过大" }
        val settings = JSONArray(settingsJson)
        for (index in 0 until settings.length()) {
            val setting = settings.getJSONObject(index)
            val key = setting.getString("key")
            // Keys become part of the "sourceKey::key" preference name, so only short
            // alphanumeric, underscore and dash keys are accepted. One bad key rejects the whole
            // list.
            require(Pattern.compile("[A-Za-z0-9_-]{1,100}").matcher(key).matches()) { "设置编号不支持" }
            val type = setting.getString("type")
            // Every input field counts as sensitive, as does any key containing token, password,
            // cookie, secret or auth in any case, for example "apiToken".
            val sensitive = type == "input" ||
                Regex("token|password|cookie|secret|auth", RegexOption.IGNORE_CASE).containsMatchIn(key)
            // Saved values live in the shared venera_settings file under "sourceKey::settingKey",
            // the same naming the logout and rollback code filter on.
            val value = context.getSharedPreferences("venera_settings", Context.MODE_PRIVATE)
                .getString("$sourceKey::$key", "")
                .orEmpty()
            // hasValue reports that something is stored even when the value itself is hidden
            // further down.
            setting.put("sensitive", sensitive).put("hasValue", value.isNotEmpty())
            // When nothing is stored, the script default counts as the current value for the
            // switch and select checks.
            val resolvedValue = value.ifEmpty { setting.optString("defaultValue") }
            val options = setting.getJSONArray("options")
            // Switches and selects are editable unless the key is dailyCheckInTask. Inputs are
            // editable when they have no validator, or when the validator, after "\/" is unescaped
            // to "/", is one of the listed domain or URL patterns. Every other type is read-only.
            val editable = when (type) {
                "switch", "select" -> key != "dailyCheckInTask"
                "input" -> key != "dailyCheckInTask" && (
                    !setting.optBoolean("hasValidator") || (
                        setting.optString("validator").isNotEmpty() &&
                            setting.optString("validator").replace("\\/", "/") in setOf(
                                "",
                                "^(?!://)(?=.{1,253})([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}$",
                                "^(https?://).+$",
                                "^https?://[^/]+/?$",
                            )
                        )
                    )
                else -> false
            }
            // 敏感设置不回显已保存的值
            val storedValue = when {
                // Since every input is sensitive, input values are never sent back.
                sensitive -> ""
                // A switch only shows a literal "true" or "false"; any other stored text shows as
                // empty.
                type == "switch" && resolvedValue in setOf("true", "false") -> resolvedValue
                // A select shows its value only when that value matches one of the declared
                // options. A stale value left over from an older script shows as empty.
                type == "select" &&
                    (0 until options.length()).any { options.getJSONObject(it).getString("value") == resolvedValue } -> resolvedValue
                else -> ""
            }
            // The raw default is dropped from the output because the resolved value has already
            // been put into "value".
            setting.remove("defaultValue")
            setting.put("value", storedValue).put("editable", editable)
        }
        return settings.toString()
    }

    /**
     * Loads the refreshed script into a new engine, optionally applies defaults and domain setup,
     * and evaluates expression, returning its normalised JSON text. enableDefaults=false is used
     * for login, and in that mode the defaults and domain steps are skipped, with only the jm
     * branch below running.
     */
    fun evaluateScript(context: Context, source: SourceConfig, expression: String, enableDefaults: Boolean): String {
        val sourceKey = source.key
        // The application context, not the caller's context, is stored so that a later
        // getAccountStore call does not keep an Activity alive.
        appContexts[sourceKey] = context.applicationContext
        val refreshed = SourceManager.refreshSourceScript(context, source)
        val script = refreshed.script
        return QuickJs.create().use { jsEngine ->
            jsEngine.set("__native", VeneraNativeBridge::class.java, VeneraJsEngine.NativeBridgeImpl(sourceKey, !enableDefaults))
            // A script with no ComicSource subclass is rejected before anything is evaluated.
            val className = Regex("class\\s+(\\w+)\\s+extends\\s+ComicSource").find(script)?.groupValues?.get(1)
                ?: throw IllegalArgumentException("不是 Venera ComicSource 源")
            val sanitizedScript = transpileSource(script)

            // The file name given to evaluate is "sourceKey.js", so errors from the source script
            // are reported under that name.
            jsEngine.evaluate("$apiShimScript\n$sanitizedScript\n;globalThis.__source = new $className(); globalThis.__source.key = ${JSONObject.quote(sourceKey)};", "$sourceKey.js")
            scriptSources[sourceKey] = script
            // Writes each setting's non-null default through __native.saveDefault. Errors are
            // caught inside the JS, so a broken settings object does not stop the evaluation.
            if (enableDefaults) {
                jsEngine.evaluate("try { const st = globalThis.__source.settings || {}; for (const k in st) { const d = st[k] && st[k].default; if (d !== undefined && d !== null) __native.saveDefault(globalThis.__source.key || '', k, String(d)); } } catch(e) {}", "venera_defaults.js")
                // Sets __apiDomainsReady to '1' through saveDefault for sources that have
                // overwriteApiDomains and whose loadSetting for that key is still falsy.
                jsEngine.evaluate("try { if (typeof globalThis.__source.overwriteApiDomains === 'function' && !globalThis.__source.loadSetting('__apiDomainsReady')) { __native.saveDefault(globalThis.__source.key || '', '__apiDomainsReady', '1'); } } catch(e) {}", "venera_domains.js")
                // Domain setup has to run after the defaults and before the expression, because
                // the expression's network calls use the domains it installs.
                applyCachedDomains(jsEngine, context, refreshed)
            } else if (sourceKey == "jm") {
                // Without defaults, the jm source is pointed at a copy of its class's
                // fallbackServers, so login does not depend on the domain cache.
                jsEngine.evaluate("globalThis.__source.overwriteApiDomains(globalThis.__source.constructor.fallbackServers.slice());")
            }

            // __normalize turns undefined into {}, Maps into plain objects and byte arrays into
            // number arrays before stringify. A thrown error becomes {__error, __stack}. For
            // example, returning "abc" yields "\"abc\"", and throwing "boom" yields
            // {"__error":"boom",…}.
            val resultText = jsEngine.evaluate("(function(){ try { return JSON.stringify(__normalize($expression)); } catch(e) { return JSON.stringify({__error: String(e && e.message ? e.message : e), __stack: String(e && e.stack ? e.stack : '') }); } })()")?.toString() ?: "{}"
            // This substring test only triggers a log line. The decision that actually throws is
            // the parsed check below.
            if (resultText.contains("__error")) {
                Log.w("VeneraJs", "source evaluation failed")
            }
            val trimmed = resultText.trim()
            if (trimmed.startsWith("{")) {
                // Only a top-level object can carry the marker. A result such as a string
                // containing "__error" parses to an empty optString here and goes through
                // unchanged.
                val sessionError = try { JSONObject(trimmed).optString("__error", "") } catch (_: Exception) { "" }
                if (sessionError.isNotBlank()) {
                    if (sourceKey == "jm") {
                        // A failed jm evaluation drops its cached domain probe, so the next call
                        // probes again instead of reusing domains that may be bad.
                        val cacheKey = buildDomainCacheKey(context, refreshed)
                        synchronized(domainCache.entries) { domainCache.entries.remove(cacheKey) }
                    }
                    // The error text is wrapped in an exception only so that isSslFailure can
                    // inspect its message. For jm, an SSL failure gets a hint about the device
                    // clock and network; everything else goes through ErrorText.describe.
                    val message = if (sourceKey == "jm" && HostFailoverInterceptor.isSslFailure(IllegalStateException(sessionError))) {
                        "安全连接失败（证书链校验未通过），请检查手表日期时间；仍失败可更换网络或 JM 线路后重试"
                    } else {
                        ErrorText.describe(sessionError)
                    }
                    throw IllegalStateException("${source.name}：$message")
                }
            }
            // A blank result becomes "{}", so callers can always give the text to JSONObject or
            // JSONArray.
            trimmed.ifBlank { "{}" }
        }
    }

    /**
     * Returns a dynamic proxy implementing VeneraNativeBridge. Every call goes through
     * NativeBridgeGuard, which is given the delegate and the named set of bridge methods.
     */
    fun createNativeBridge(sourceKey: String): VeneraNativeBridge {
        val delegate = VeneraJsEngine.NativeBridgeImpl(sourceKey)
        val rawConcurrent = setOf("convert", "select", "html", "randomInt", "randomUUID", "md5", "sha1", "sha256", "sha512", "hmac", "aesDecryptCbc", "aesDecryptEcb")
        val proxy = Proxy.newProxyInstance(
            VeneraNativeBridge::class.java.classLoader,
            arrayOf(VeneraNativeBridge::class.java),
            NativeBridgeGuard(rawConcurrent, delegate),
        )
        return proxy as VeneraNativeBridge
    }

    /**
     * Builds a response-cache key from the source key, the refreshed script hash, a hash of five
     * feed-related settings, the source's cookie hash and the input. For example,
     * "jm:42:7:9:12345". Changing any of those settings or the cookies produces a new key.
     */
    fun buildCacheKey(context: Context, source: SourceConfig, input: String): String {
        val refreshed = SourceManager.refreshSourceScript(context, source)
        val sourceKey = source.key
        val settingsUsedByFeeds = listOf("base_url", "region", "apiDomain", "token", "search_api")
        // The hash is taken over the list in its fixed order, so swapping two settings' values
        // also changes it.
        val settingsHash = settingsUsedByFeeds.map { key ->
            context.getSharedPreferences("venera_settings", Context.MODE_PRIVATE).getString("$sourceKey::$key", "").orEmpty()
        }.hashCode()
        val cookieHash = (context.getSharedPreferences("venera_cookies_v2", Context.MODE_PRIVATE).getString(sourceKey, "") ?: "").hashCode()
        return "$sourceKey:${refreshed.script.hashCode()}:$settingsHash:$cookieHash:$input"
    }

    // 去掉 async/await 与 Promise.all 包装，并把类里的 static 字段改写成 static getter。
    fun transpileSource(script: String): String {
        // Removes "async" in front of function, in front of an arrow's parameter list, and in
        // front of a method name. So "async load(p)" becomes "load(p)" and "async (x) =>" becomes
        // "(x) =>", matching the synchronous bridge.
        val withoutAsync = Pattern.compile("\\basync\\s+(?=function\\b)").matcher(script).replaceAll("")
            .let { Pattern.compile("\\basync\\s+(?=\\()").matcher(it).replaceAll("") }
            .let { Pattern.compile("\\basync\\s+(?=[A-Za-z_$])").matcher(it).replaceAll("") }
        // Promise.all wrappers are removed before every "await " is dropped, so "await
        // Promise.all([a(), b()])" becomes "([a(), b()])". One fixed template-literal throw is
        // rewritten to read results[0].status in place of res.status.
        val source = Pattern.compile("\\bawait\\s+").matcher(unwrapPromiseAll(withoutAsync)).replaceAll("")
            .replace("throw `Invalid status code: \${res.status}`;", "throw `Invalid status code: \${results[0].status}`;")
        // Matches a class header up to its opening brace. Each match starts a brace scan, and the
        // body is then rewritten separately.
        val pattern = Regex("class\\s+[A-Za-z_$][\\w$]*[^{]*\\{")
        val output = StringBuilder(source.length)
        var cursor = 0
        while (true) {
            val match = pattern.find(source, cursor) ?: break
            // The scan starts on the '{' itself, so depth reaches 1 right away, while the copied
            // body starts one char later.
            val bodyStart = match.range.last + 1
            var bodyEnd = match.range.last
            var depth = 0
            var quote = '\u0000'
            // Brace counting skips string contents and comments so that braces inside them do not
            // change the depth. Regex literals are not recognised.
            while (true) {
                // An unbalanced class clamps to the last character, so the rest of the file is
                // treated as body.
                if (bodyEnd >= source.length) {
                    bodyEnd = source.length - 1
                    break
                }
                val character = source[bodyEnd]
                if (quote != '\u0000') {
                    // Inside a string, a backslash skips the next char, so an escaped quote such
                    // as \' does not end the string.
                    if (character == '\\') bodyEnd++ else if (character == quote) quote = '\u0000'
                } else if (character == '/' && bodyEnd + 1 < source.length && source[bodyEnd + 1] == '/') {
                    // A line comment jumps to its newline without advancing past it; the newline
                    // is then handled as an ordinary char.
                    bodyEnd = source.indexOf('\n', bodyEnd).let { if (it < 0) source.length else it }
                    continue
                } else if (character == '/' && bodyEnd + 1 < source.length && source[bodyEnd + 1] == '*') {
                    bodyEnd = source.indexOf("*/", bodyEnd + 2).let { if (it < 0) source.length else it + 2 }
                    continue
                } else if (character == '\'' || character == '`' || character == '"') {
                    quote = character
                } else if (character == '{') {
                    depth++
                } else if (character == '}' && --depth == 0) {
                    break
                }
                bodyEnd++
            }

            // The body text runs from just after '{' up to, but not including, the closing '}'.
            val original = source.substring(bodyStart, bodyEnd)
            output.append(source, cursor, bodyStart)
            // 注释替换为空格，保持下标与原文一致
            val sanitized = original.toCharArray().also { characters ->
                var index = 0
                // The sanitising pass blanks comments but leaves string contents untouched.
                // Blanking with spaces keeps every index the same as in original, so matches found
                // in sanitized can be copied from original.
                var currentQuote = '\u0000'
                while (index < characters.size) {
                    val character = characters[index]
                    if (currentQuote != '\u0000') {
                        // Inside a string a backslash consumes two chars; the closing quote ends
                        // the string mode.
                        if (character == '\\') index++ else if (character == currentQuote) currentQuote = '\u0000'
                        index++
                        continue
                    }
                    if (character == '\'' || character == '"' || character == '`') {
                        currentQuote = character
                        index++
                        continue
                    }
                    if (character == '/' && index + 1 < characters.size && characters[index + 1] == '/') {
                        // A line comment is blanked up to, but not including, its newline, so the
                        // line structure stays as it was.
                        while (index < characters.size && characters[index] != '\n') characters[index++] = ' '
                        continue
                    }
                    if (character == '/' && index + 1 < characters.size && characters[index + 1] == '*') {
                        // Both opening chars, every char inside and the two closing chars of a
                        // block comment become spaces. An unterminated block comment blanks to the
                        // end of the body.
                        characters[index++] = ' '
                        characters[index++] = ' '
                        while (index < characters.size) {
                            if (characters[index] == '*' && index + 1 < characters.size && characters[index + 1] == '/') break
                            characters[index++] = ' '
                        }
                        if (index < characters.size) characters[index++] = ' '
                        if (index < characters.size) characters[index++] = ' '
                        continue
                    }
                    index++
                }
            }.concatToString()
            // Matches "static name =" but not "static get", so a field such as "static base = 'x'"
            // is found while methods and getters are not. Each match is rewritten into a static
            // getter returning the same expression.
            val fieldPattern = Regex("static\\s+(?!get\\b)([A-Za-z_$][\\w$]*)\\s*=")
            var fieldCursor = 0
            val body = StringBuilder(original.length)
            while (true) {
                val fieldMatch = fieldPattern.find(sanitized, fieldCursor) ?: break
                val valueStart = fieldMatch.range.last + 1
                var valueEnd = valueStart
                var valueQuote = '\u0000'
                var nesting = 0
                var previousToken = '\u0000'
                // Finds where the initializer ends: at a top-level ';' (included), or at a
                // top-level newline when the previous significant char cannot continue an
                // expression. Nesting counts (), [] and {}, so multi-line object literals stay
                // whole.
                scan@ while (true) {
                    if (valueEnd >= sanitized.length) {
                        valueEnd = sanitized.length - 1
                        break
                    }
                    val character = sanitized[valueEnd]
                    if (valueQuote != '\u0000') {
                        if (character == '\\') valueEnd++ else if (character == valueQuote) valueQuote = '\u0000'
                    } else {
                        when (character) {
                            ' ', '\t', '\r' -> Unit
                            '\n' -> if (nesting <= 0 && previousToken !in ",+-*/%=&|?:.([{<>" && previousToken != '\u0000') {
                                // Stepping back one char leaves the newline outside the getter;
                                // fieldCursor then points at it, so it is copied after " }".
                                valueEnd--
                                break@scan
                            }
                            '"', '`', '\'' -> {
                                valueQuote = character
                                previousToken = character
                            }
                            '/' -> when {
                                // At nesting level zero a line comment ends the value just before
                                // the comment's newline. Inside brackets the scan jumps to the
                                // newline and goes on.
                                valueEnd + 1 < sanitized.length && sanitized[valueEnd + 1] == '/' -> {
                                    val lineEnd = sanitized.indexOf('\n', valueEnd)
                                    if (lineEnd >= 0) {
                                        if (nesting <= 0) {
                                            valueEnd = lineEnd - 1
                                            break@scan
                                        }
                                        valueEnd = lineEnd
                                    }
                                }
                                valueEnd + 1 < sanitized.length && sanitized[valueEnd + 1] == '*' -> {
                                    val commentEnd = sanitized.indexOf("*/", valueEnd)
                                    // A block comment is skipped by moving to its closing '/'. The
                                    // loop's increment then steps past it.
                                    if (commentEnd > 0) valueEnd = commentEnd + 1
                                }
                                else -> previousToken = character
                            }
                            ';' -> if (nesting <= 0) break@scan
                            '{', '(', '[' -> { nesting++; previousToken = character }
                            '}', ')', ']' -> { nesting--; previousToken = character }
                            else -> previousToken = character
                        }
                    }
                    valueEnd++
                }
                // Text between fields is copied from original, not sanitized, so comments outside
                // initializers are kept in the output.
                body.append(original, fieldCursor, fieldMatch.range.first)
                body.append("static get ").append(fieldMatch.groupValues[1]).append("() { return ")
                fieldCursor = valueEnd + 1
                body.append(original, valueStart, fieldCursor)
                body.append(" }")
            }
            // When no static fields were found the body is copied unchanged; otherwise the
            // rewritten prefix plus the unchanged rest is used.
            if (fieldCursor == 0) output.append(original) else output.append(body.append(original, fieldCursor, original.length))
            cursor = bodyEnd + 1
            // Appends the class's closing '}', which was left out of original, before the search
            // for the next class begins.
            output.append(source, bodyEnd, cursor)
        }
        return output.append(source, cursor, source.length).toString()
    }

    /**
     * Removes only the "Promise.all" name and keeps its parenthesised argument, so the array of
     * already-synchronous results remains as a grouped expression. Nested occurrences inside the
     * argument are copied without change.
     */
    private fun unwrapPromiseAll(script: String): String {
        var i = 0
        val output = StringBuilder(script.length)
        while (true) {
            // The search restarts after each copied argument. If there is no closing bracket,
            // findMatchingBracket returns the last index and the remainder is copied through.
            val start = script.indexOf("Promise.all(", i).takeIf { it >= 0 } ?: break
            val open = start + "Promise.all".length
            val close = findMatchingBracket(script, open, '(', ')')
            output.append(script, i, start)
            i = close + 1
            output.append(script, open, i)
        }
        return output.append(script, i, script.length).toString()
    }

    /**
     * Returns the index of the closer that balances the opener at open, skipping quoted text with
     * backslash escapes. Comments are not skipped, and an unbalanced input returns source.length -
     * 1.
     */
    private fun findMatchingBracket(source: String, open: Int, opener: Char, closer: Char): Int {
        var depth = 0
        var quote = '\u0000'
        var index = open
        while (index < source.length) {
            val c = source[index]
            if (quote != '\u0000') {
                if (c == '\\') index++ else if (c == quote) quote = '\u0000'
            } else {
                when (c) {
                    '\'', '"', '`' -> quote = c
                    // open points at the opener itself, so depth becomes 1 on the first step and
                    // the matching closer brings it back to 0.
                    opener -> depth++
                    closer -> if (--depth == 0) return index
                }
            }
            index++
        }
        return source.length - 1
    }

    /**
     * For the jm source, reads API domains and the image host from domainCache, or runs the
     * source's init() to find them, and pushes them back through the source's overwrite methods.
     * Other sources go to applyDomainFallbacks.
     */
    fun applyCachedDomains(jsEngine: QuickJs, context: Context, source: SourceConfig) {
        if (source.key != "jm") {
            applyDomainFallbacks(jsEngine)
            return
        }
        // 把源构造函数上只读的 getter 改成可写属性。
        jsEngine.evaluate(
            "(function(){const c=globalThis.__source.constructor; " +
                "['apiDomains','imageUrl'].forEach(function(k){ const d=Object.getOwnPropertyDescriptor(c,k); " +
                "if(d && d.get && !d.set) Object.defineProperty(c,k,{value:c[k],writable:true,configurable:true}); });})()",
            "jm_mutable_hosts.js",
        )
        val cacheKey = buildDomainCacheKey(context, source)
        // The loader runs s.init() inside this engine and returns {domains, image}. Only results
        // starting with '{' are passed as valid to the cache.
        val cached = domainCache.getOrLoad(
            cacheKey,
            { result: String -> result.startsWith("{") },
            {
                jsEngine.evaluate(
                    "(function(){const s=globalThis.__source;if(typeof s.init==='function')s.init();const c=s.constructor;" +
                        "return JSON.stringify({domains:c.apiDomains||[],image:c.imageUrl||''});})()",
                ).toString()
            },
        ) as String
        // A cached value that is not valid JSON, has no domains array, or has an empty one leaves
        // whatever the engine already holds.
        val payload = runCatching { JSONObject(cached) }.getOrNull() ?: return
        val domains = payload.optJSONArray("domains") ?: return
        if (domains.length() <= 0) return
        // A JSONArray's text is valid JS array syntax, so it is placed straight into the script as
        // a literal; the image host is quoted as a string literal.
        val domainsLiteral = payload.getJSONArray("domains")
        val imageLiteral = JSONObject.quote(payload.optString("image"))
        jsEngine.evaluate(
            "(function(){const s=globalThis.__source; " +
                "if(typeof s.overwriteApiDomains==='function') s.overwriteApiDomains($domainsLiteral); " +
                "if(typeof s.overwriteImgUrl==='function') s.overwriteImgUrl($imageLiteral);})()",
            "jm_cached_init.js",
        )
    }

    /** 执行源自身的 init()，域名列表为空时回退到 fallbackServers。 */
    fun applyDomainFallbacks(jsEngine: QuickJs) {
        // Acts only when the live source key is 'jm'; it makes apiDomains and imageUrl writable in
        // the same way applyCachedDomains does.
        jsEngine.evaluate(
            "(function(){const s=globalThis.__source; if(!s || s.key!=='jm') return; " +
                "const c=s.constructor; " +
                "['apiDomains','imageUrl'].forEach(function(k){ const d=Object.getOwnPropertyDescriptor(c,k); " +
                "if(d && d.get && !d.set) Object.defineProperty(c,k,{value:c[k],writable:true,configurable:true}); });})()",
            "venera_jm_mutable_hosts.js",
        )
        // The host list is spliced in as single-quoted entries, for example hosts h1 and h2 become
        // ['h1','h2']. refreshApiDomains is wrapped so that a call without a confirm dialog resets
        // to that list, while a dialog-driven refresh still runs the source's original method.
        jsEngine.evaluate(
            """(function(){
    const s = globalThis.__source;
    if (!s || s.key !== 'jm' || typeof s.overwriteApiDomains !== 'function') return;
    const live = __JM_HOSTS__;
    s.overwriteApiDomains(live.slice());
    if (typeof s.refreshApiDomains === 'function' && typeof s.refreshImgUrl === 'function') {
        const refresh = s.refreshApiDomains.bind(s);
        s.refreshApiDomains = function(showConfirmDialog) {
            // Native routing owns this same four-host pool; the old code fetched a
            // remote list then discarded it. Keep explicit user refresh available.
            if (showConfirmDialog) return refresh(showConfirmDialog);
            s.overwriteApiDomains(live.slice());
        };
    }
})()""".replace("__JM_HOSTS__", JmHostSource.apiHosts.joinToString(",", "[", "]") { "'$it'" }),
            "venera_jm_domains.js",
        )
        // init() runs after the host override, and its errors are swallowed so that a failing init
        // does not stop the source from loading.
        jsEngine.evaluate(
            "try { if (typeof globalThis.__source.init === 'function') globalThis.__source.init(); } catch(e) {}",
            "venera_init.js",
        )
        // When apiDomains is still missing or empty after init, the source gets a copy of its
        // class's non-empty fallbackServers.
        jsEngine.evaluate(
            """try { const s = globalThis.__source; const cls = s && s.constructor; if (s && typeof s.overwriteApiDomains === 'function' && cls && Array.isArray(cls.fallbackServers) && cls.fallbackServers.length) { const cur = cls.apiDomains; if (!cur || cur.length === 0) s.overwriteApiDomains(cls.fallbackServers.slice()); } } catch(e) {}""",
            "venera_domains_fallback.js",
        )
    }

    /**
     * Builds a domain-cache key from the app files path, the script hash, four domain-related
     * settings, a hash of the entire venera_settings map, the source's cookie hash and the current
     * host list. Because the whole map is hashed, a change to any setting of any source produces a
     * new key.
     */
    fun buildDomainCacheKey(context: Context, source: SourceConfig): String {
        val sourceKey = source.key
        val prefs = context.getSharedPreferences("venera_settings", Context.MODE_PRIVATE)
        val values = listOf("apiDomain", "imageStream", "refreshDomainsOnStart", "dailyCheckInTask")
            .map { prefs.getString("$sourceKey::$it", "") ?: "" }
        val initHash = prefs.all.hashCode()
        val cookieHash = context.getSharedPreferences("venera_cookies_v2", Context.MODE_PRIVATE)
            .getString(sourceKey, "")
            .orEmpty()
            .hashCode()
        val hosts = JmHostSource.apiHosts.joinToString(",")
        return "${context.filesDir.absolutePath}:${source.script.hashCode()}:${values}:${initHash}:${cookieHash}:$hosts"
    }

    /**
     * Tries a direct id lookup first. Otherwise it runs search.load on page 1 with default options
     * and maps each result object to a ComicSummary tagged "venera:sourceKey".
     */
    fun search(
        context: Context,
        source: SourceConfig,
        query: String,
    ): List<ComicSummary> {
        val refreshed = SourceManager.refreshSourceScript(context, source)
        val script = refreshed.script
        val sourceKey = source.key
        appContexts[sourceKey] = context.applicationContext
        // The query is an id only when comic.idMatch matches the whole trimmed query. With a
        // digits pattern, "12345" matches exactly, but "abc 123" only matches "123", so it is not
        // treated as an id.
        val idSearchExpression = "(function(){ try { const s=globalThis.__source; const pattern = (s.comic && s.comic.idMatch) ? String(s.comic.idMatch) : ''; if (!pattern) return ''; const re = new RegExp(pattern); const k = String(${JSONObject.quote(query)}).trim(); const m = re.exec(k); return (m && m[0] === k) ? k : ''; } catch(e) { return ''; } })()"
        val directId = try {
            // evaluateScript returns JSON text, so a string result such as "\"123\"" is unwrapped
            // by putting it inside {"v":…}. The literal null and blanks count as no id, and any
            // failure also falls back to a normal search.
            val raw = evaluateScript(context, refreshed, idSearchExpression, true).trim().let {
                if (it.startsWith("\"")) runCatching { JSONObject("{\"v\":${it}}").optString("v") }.getOrDefault("") else if (it == "null") "" else it
            }.trim().ifBlank { null }
            raw
        } catch (_: Throwable) {
            null
        }
        if (directId != null) {
            // Details are loaded only to decorate the single result. If the lookup fails, the id
            // itself is used as title and cover and intro are left empty.
            val loaded = runCatching { loadComicDetails(context, refreshed, directId) }.getOrNull()
            val safeTitle = loaded?.title?.ifBlank { directId } ?: directId
            return listOf(
                ComicSummary(
                    directId,
                    safeTitle,
                    "ID 直达",
                    "venera:$sourceKey",
                    loaded?.cover.orEmpty(),
                    loaded?.intro.orEmpty(),
                    "",
                ),
            )
        }

        // The default options are computed in a separate engine with the same setup steps, and a
        // failure yields an empty list. In the norm function, "hot-热门" becomes "hot", and an array
        // default is normalised item by item.
        val optionsArray = runCatching {
            JSONArray(
                QuickJs.create().use { jsEngine ->
                    jsEngine.set(
                        "__native",
                        VeneraNativeBridge::class.java,
                        VeneraJsEngine.NativeBridgeImpl(sourceKey),
                    )

                    val className = Regex("class\\s+(\\w+)\\s+extends\\s+ComicSource")
                        .find(script)
                        ?.groupValues
                        ?.get(1)
                        ?: throw IllegalArgumentException("不是 Venera ComicSource 源")

                    jsEngine.evaluate(
                        "$apiShimScript\n${transpileSource(script)}\n;globalThis.__source = new $className(); globalThis.__source.key = ${
                            JSONObject.quote(
                                sourceKey
                            )
                        };",
                        "$sourceKey.js",
                    )
                    jsEngine.evaluate(
                        "try { const st = globalThis.__source.settings || {}; for (const k in st) { const d = st[k] && st[k].default; if (d !== undefined && d !== null) __native.saveDefault(globalThis.__source.key || '', k, String(d)); } } catch(e) {}",
                        "venera_defaults.js",
                    )
                    jsEngine.evaluate(
                        "try { if (typeof globalThis.__source.overwriteApiDomains === 'function' && !globalThis.__source.loadSetting('__apiDomainsReady')) { __native.saveDefault(globalThis.__source.key || '', '__apiDomainsReady', '1'); } } catch(e) {}",
                        "venera_domains.js",
                    )
                    applyCachedDomains(jsEngine, context, refreshed)

                    jsEngine
                        .evaluate(
                            "JSON.stringify((globalThis.__source.search && globalThis.__source.search.optionList || []).map(function(g){ function norm(v){ const s = String(v); const i = s.indexOf('-'); return i > 0 ? s.substring(0, i) : s; } if (g && g.default !== undefined && g.default !== null) { if (Array.isArray(g.default)) return g.default.map(norm); return norm(g.default); } if (g && g.options && g.options.length) { const first = g.options[0]; if (first && typeof first === 'object') return String(first.value); return norm(first); } return ''; }))"
                        )
                        ?.toString()
                        ?: "[]"
                },
            )
        }.getOrElse { JSONArray() }

        // Each option is rendered with toString and quoted as a JS string, so an array default
        // such as ["a","b"] reaches search.load as its JSON text.
        val optionsLiteral = (0 until optionsArray.length()).joinToString(",", "[", "]") {
            JSONObject.quote(optionsArray.opt(it).toString())
        }
        val resultJson = evaluateScript(
            context,
            refreshed,
            "globalThis.__source.search.load(${JSONObject.quote(query)}, $optionsLiteral, 1)",
            true,
        )
        // The search result has to be a JSON object; any other shape throws here. Result entries
        // that are not objects are skipped.
        val resultObject = JSONObject(resultJson)
        val comics = resultObject.optJSONArray("comics") ?: JSONArray()

        return (0 until comics.length()).mapNotNull { index ->
            (comics.optJSONObject(index) ?: return@mapNotNull null).let { item ->
                ComicSummary(
                    item.optString("id"),
                    item.optString("title"),
                    item.optString("subTitle"),
                    "venera:$sourceKey",
                    item.optString("cover"),
                    item.optString("description"),
                    "",
                )
            }
        }.also { scriptSources[sourceKey] = script }
    }

    /**
     * Fetches comic.loadInfo through responseCache and maps title, author, description and cover
     * into a ComicInfo. The cache key matches the one loadChapterList uses for the same comic id.
     */
    fun loadComicDetails(context: Context, source: SourceConfig, comicId: String): ComicInfo {
        val refreshed = SourceManager.refreshSourceScript(context, source)
        val cacheKey = buildCacheKey(context, refreshed, comicId)
        val detailsJson = responseCache.getOrLoad(
            cacheKey,
            { result: String -> result.isNotBlank() },
            { evaluateScript(context, refreshed, "globalThis.__source.comic.loadInfo(${JSONObject.quote(comicId)})", true) },
        ) as String
        val resultObject = JSONObject(detailsJson)

        // subTitle is used as the author; when it is blank, the first entry of tags.Author is
        // used, and an empty string when neither exists.
        var author = resultObject.optString("subTitle")
        if (author.isBlank()) {
            val tags = resultObject.optJSONObject("tags")
            val authorArray = tags?.optJSONArray("Author")
            author = authorArray?.optString(0).orEmpty()
        }

        return ComicInfo(
            comicId,
            resultObject.optString("title"),
            author,
            resultObject.optString("description"),
            0,
            "",
            resultObject.optString("cover"),
        )
    }

    /**
     * Checks a downloaded script by instantiating its class with a bridge keyed "__inspect" and
     * reading its metadata flags. The key read back is the one the script sets itself, since none
     * is assigned here.
     */
    fun inspectSourceScript(scriptContent: String): JSONObject {
        require(!scriptContent.isBlank() && scriptContent.toByteArray().size <= 2 * 1024 * 1024) {
            "源脚本为空或过大"
        }
        val className = Regex("class\\s+([A-Za-z_$][\\w$]*)\\s+extends\\s+ComicSource")
            .find(scriptContent)
            ?.groupValues
            ?.get(1)
            ?: error("下载内容不是 Venera ComicSource 源")
        return QuickJs.create().use { jsEngine ->
            jsEngine.set("__native", VeneraNativeBridge::class.java, createNativeBridge("__inspect"))
            jsEngine.evaluate(
                "$apiShimScript\n${transpileSource(scriptContent)}\n" +
                    ";globalThis.__source = new $className();",
                "source-inspect.js",
            )
            val result = jsEngine.evaluate(
                "(function(){const s=globalThis.__source;return JSON.stringify({\n" +
                    "    key:s.key, name:s.name, version:s.version, minAppVersion:s.minAppVersion || '',\n" +
                    "    search:!!(s.search && typeof s.search.load==='function'),\n" +
                    "    explore:Array.isArray(s.explore)?s.explore.length:0,\n" +
                    "    category:!!s.category, favorites:!!s.favorites, account:!!s.account,\n" +
                    "    settings:Object.keys(s.settings||{}).length\n" +
                    "});})()",
            ).toString()
            JSONObject(result).also {
                // The key must be 1 to 180 alphanumeric, underscore or dash chars, and name and
                // version must not be blank; otherwise the script is rejected.
                require(it.optString("key").matches(Regex("[A-Za-z0-9_-]{1,180}"))) {
                    "脚本源编号无效"
                }
                require(it.optString("name").isNotBlank() && it.optString("version").isNotBlank()) {
                    "脚本缺少名称或版本"
                }
            }
        }
    }

    /**
     * Picks a chapter title from a string or object. A non-blank string is returned as is. An
     * object returns name, else "第 N 话" built from chapterNo or chapter: {"chapterNo":"12"} gives
     * "第 12 话". Anything else gives null, and the callers then fall back to the key.
     */
    fun extractTitle(value: Any?): String? {
        return when (value) {
            is String -> value.takeIf { it.isNotBlank() }
            is JSONObject -> {
                val name = value.optString("name")
                if (name.isNotBlank()) {
                    name
                } else {
                    val chapterNo = value.optString("chapterNo", "").ifBlank { value.optString("chapter", "") }
                    if (chapterNo.isNotBlank()) "第 $chapterNo 话" else null
                }
            }

            else -> null
        }
    }

    /**
     * Reads the chapters object from the cached loadInfo result. It may be flat (id → title) or
     * grouped (group → id → title); groups are flattened and the group names are dropped.
     */
    fun loadChapterList(context: Context, source: SourceConfig, comicId: String): List<ContentInfo> {
        val refreshed = SourceManager.refreshSourceScript(context, source)
        val cacheKey = buildCacheKey(context, refreshed, comicId)
        val detailsJson = responseCache.getOrLoad(
            cacheKey,
            { result: String -> result.isNotBlank() },
            { evaluateScript(context, refreshed, "globalThis.__source.comic.loadInfo(${JSONObject.quote(comicId)})", true) },
        ) as String
        // Details without a chapters object produce an empty list rather than an error.
        val chapters = JSONObject(detailsJson).optJSONObject("chapters") ?: return emptyList()
        val output = mutableListOf<ContentInfo>()
        var order = 0

        // order grows across all groups in the iteration order of keys(). For
        // {"A":{"1":"x"},"B":{"2":"y"}} the result is ids 1 and 2 with orders 0 and 1. The
        // latestChapterMarker key is skipped.
        chapters.keys().forEach { key ->
            if (key == "latestChapterMarker") return@forEach
            when (val value = chapters.opt(key)) {
                is JSONObject -> {
                    value.keys().forEach { subKey ->
                        val title = extractTitle(value.opt(subKey)) ?: subKey
                        output += ContentInfo(subKey, order++, title)
                    }
                }

                else -> {
                    val title = extractTitle(value) ?: key
                    output += ContentInfo(key, order++, title)
                }
            }
        }

        // Every order value is unique, so the id tie-break never decides the order and the list
        // keeps its insertion order.
        return output.sortedWith(
            compareBy<ContentInfo>(
                { it.order },
                { it.id },
            )
        )
    }

    /**
     * Runs comic.loadEp for one chapter, drops blank image entries and passes each remaining URL
     * through ImageUrlRewriter. A result without an images array gives an empty list.
     */
    fun loadChapterPages(context: Context, source: SourceConfig, comicId: String, chapterId: String): List<String> {
        val expression = "globalThis.__source.comic.loadEp(${JSONObject.quote(comicId)}, ${JSONObject.quote(chapterId)})"
        val chapterJson = evaluateScript(context, SourceManager.refreshSourceScript(context, source), expression, true)
        val chapterObject = JSONObject(chapterJson)
        val pagesArray = chapterObject.optJSONArray("images") ?: JSONArray()

        return (0 until pagesArray.length()).map { pagesArray.optString(it) }
            .filter { it.isNotBlank() }
            .map { ImageUrlRewriter.rewrite(it) }
    }

    /**
     * Needs appContexts to hold the source key already, which the entry points that run a script
     * take care of. The store is created once per files path and source, then reused.
     */
    fun getAccountStore(sourceKey: String): PersistentCookieStore {
        val context = appContexts[sourceKey] ?: error("书源上下文缺失")
        val storeKey = "${context.filesDir.canonicalPath}:$sourceKey"
        return accountStores.getOrPut(storeKey) { PersistentCookieStore(context, sourceKey) }
    }

    /**
     * Handles status, login, cookie login and logout. A login snapshots the source's settings and
     * cookies before running the script, and on any failure restores both before reporting the
     * error.
     */
    fun handleAccountAction(
        context: Context,
        source: SourceConfig,
        action: String,
        userInput: String,
        passwordInput: String,
        cookieValues: List<String>,
    ): String {
        // Unknown actions are rejected before any script runs.
        require(action in setOf("status", "login", "logout", "cookies")) { "账号操作无效" }
        val sourceKey = source.key
        val accountStatePreferences = context.getSharedPreferences("venera_account_state", Context.MODE_PRIVATE)
        // Reuses the schemaOnly path, so even a status query evaluates the script once.
        val accountSupport = JSONObject(loadSourceSettings(context, source, true))
        val supported = accountSupport.optBoolean("supported")
        if (action == "status") {
            // Status reports the schema flags plus the stored login flag, and whether a legacy
            // venera_cookies entry still exists for this source.
            return accountSupport
                .put("supported", supported)
                .put("loggedIn", accountStatePreferences.getBoolean(sourceKey, false))
                .put("legacyCookiesPreserved", context.getSharedPreferences("venera_cookies", Context.MODE_PRIVATE).contains(sourceKey))
                .toString()
        }
        // Cookie login needs cookieLoginAvailable, password login needs supported, and logout is
        // always allowed.
        require((action == "cookies" && accountSupport.optBoolean("cookieLoginAvailable")) || supported || action == "logout") {
            "此源未提供此登录方式"
        }
        appContexts[sourceKey] = context.applicationContext
        // Logout copies every "sourceKey::" setting plus scoped and legacy cookies into a temp
        // JSON file and hands it to SourceManager.moveToTrash. Only after that does it delete the
        // settings, cookies and login flag.
        if (action == "logout") {
            val settingsPreferences = context.getSharedPreferences("venera_settings", Context.MODE_PRIVATE)
            val previousSettings = JSONObject()
            val settingsEditor = settingsPreferences.edit()
            settingsPreferences.all.filterKeys { it.startsWith("$sourceKey::") }.forEach { (key, value) ->
                previousSettings.put(key, value)
                settingsEditor.remove(key)
            }
            previousSettings.put("scopedCookies", getAccountStore(sourceKey).serialize())
            // JSONObject.put with a null value removes the key, so a missing legacy cookie entry
            // leaves no legacyCookies field.
            previousSettings.put("legacyCookies", context.getSharedPreferences("venera_cookies", Context.MODE_PRIVATE).getString(sourceKey, null))
            if (previousSettings.length() > 0) {
                val settingsTemp = File(context.filesDir, ".source-account-${System.nanoTime()}.json")
                settingsTemp.outputStream().use {
                    it.write(previousSettings.toString().toByteArray(Charsets.UTF_8))
                    // Syncing the file descriptor pushes the backup to storage before it is moved
                    // and before the settings are removed.
                    it.fd.sync()
                }
                SourceManager.moveToTrash(context, settingsTemp)
            }
            // commit() is synchronous and returns false on failure, so a logout whose settings
            // could not be saved stops before the cookies are cleared.
            check(settingsEditor.commit()) { "源退出保存失败" }
            getAccountStore(sourceKey).removeCookies(null)
            check(accountStatePreferences.edit().remove(sourceKey).commit()) { "源退出保存失败" }
            return "{\"supported\":$supported,\"loggedIn\":false}"
        }
        if (action == "cookies") {
            val fields = accountSupport.optJSONArray("cookieFields") ?: JSONArray()
            // The number of cookie values must equal the declared fields (1 to 20), each value at
            // most 8192 chars with no control char below space.
            require(
                fields.length() in 1..20 && cookieValues.size == fields.length() &&
                    cookieValues.none { it.length > 8192 || it.any { character -> character < ' ' } },
            ) { "Cookie 字段或长度无效" }
        } else {
            // Usernames must be non-blank and at most 256 chars; passwords non-empty and at most
            // 1024 chars.
            require(!userInput.isBlank() && userInput.length <= 256 && passwordInput.isNotEmpty() && passwordInput.length <= 1024) {
                "账号或密码长度无效"
            }
        }
        val settingsPreferences = context.getSharedPreferences("venera_settings", Context.MODE_PRIVATE)
        val prefix = "$sourceKey::"
        // The settings and cookies are captured here, before the script can change them, and are
        // the state the catch block restores.
        val previousSettings = settingsPreferences.all.filterKeys { it.startsWith(prefix) }
        val previousCookies = getAccountStore(sourceKey).serialize()

        return try {
            // The stale jm uid is removed first, so the uid check below can only pass if this
            // login wrote one.
            if (sourceKey == "jm") {
                // 清掉旧 uid，只有本次登录写入的 uid 才算成功。
                context.getSharedPreferences("venera_settings", Context.MODE_PRIVATE)
                    .edit().remove("$sourceKey::uid").apply()
            }
            // enableDefaults=false skips the default and domain steps. The script must return
            // exactly true, so a false result or a Promise-like object from login throws instead.
            // Cookie login first requires validate(v) === true and then stores the values as
            // 'account' data.
            val saved = evaluateScript(
                context, source,
                if (action == "cookies") {
                    "(function(){const s=globalThis.__source;const v=${JSONArray(cookieValues)};" +
                        "if(s.account.loginWithCookies.validate(v)!==true)throw new Error('Cookie validation failed');s.saveData('account',v);return true;})()"
                } else {
                    "(function(){const r=globalThis.__source.account.login(${JSONObject.quote(userInput)},${JSONObject.quote(passwordInput)});" +
                        "if(r===false||r instanceof Promise)throw new Error('login failed');return true;})()"
                },
                false,
            )
            // The normalised boolean true serialises to the text "true"; any other result counts
            // as failure.
            if (saved != "true") {
                throw IllegalStateException("Check failed.")
            }
            if (sourceKey == "jm") {
                // The jm login counts only when loadData('uid') gives something other than null,
                // JSON null, blank, "0" or an empty object.
                val uid = JSONObject(evaluateScript(context, source, "({uid: globalThis.__source.loadData('uid')})", false)).opt("uid")
                if (uid == null || uid == JSONObject.NULL || uid.toString().isBlank() || uid.toString() == "0" || (uid is JSONObject && uid.length() == 0)) {
                    throw IllegalStateException("Check failed.")
                }
            }
            // The login flag is written last, so every earlier failure leaves it unset and is
            // rolled back.
            if (!accountStatePreferences.edit().putBoolean(sourceKey, true).commit()) throw IllegalStateException("Check failed.")
            "{\"supported\":true,\"loggedIn\":true}"
        } catch (_: Throwable) {
            // Rollback first deletes every current "sourceKey::" key, then writes back the old
            // ones. Only String values are restored; other value types from the snapshot are left
            // out.
            val settingsEditor = settingsPreferences.edit()
            settingsPreferences.all.keys.filter { it.startsWith(prefix) }.forEach { settingsEditor.remove(it) }
            previousSettings.forEach { (key, value) -> if (value is String) settingsEditor.putString(key, value) }
            if (settingsEditor.commit()) {
                val store = getAccountStore(sourceKey)
                // Locking on the store keeps the cookie restore in one block. Each serialized
                // entry is parsed against its origin URL; entries that Cookie.parse rejects are
                // dropped from memory but stay in the persisted text.
                synchronized(store) {
                    val savedCookies = JSONArray(previousCookies)
                    val restored = LinkedHashMap<String, Cookie>()
                    for (index in 0 until savedCookies.length()) {
                        val entry = savedCookies.getJSONObject(index)
                        val url = entry.getString("origin").toHttpUrl()
                        val cookie = Cookie.parse(url, entry.getString("cookie"))
                        if (cookie != null) {
                            restored[PersistentCookieStore.cookieKey(cookie)] = cookie
                        }
                    }
                    // The persisted text is committed before the in-memory map is replaced, so a
                    // failed commit leaves the live cookies as they were and reports a separate
                    // rollback error.
                    if (!store.preferences.edit().putString(store.storageKey, previousCookies).commit()) {
                        throw IllegalStateException("源登录态回滚失败")
                    }
                    store.cookies.clear()
                    store.cookies.putAll(restored)
                }
                error("书源登录未成功，请检查凭据或网络；登录前状态已恢复")
            } else {
                // Reached when the settings rollback could not be committed; the message warns the
                // user not to clear data.
                error("书源登录未完成，旧状态恢复失败，请勿清数据")
            }
        }
    }

    /**
     * Downloads one image through fetcher into file, letting the source's hooks supply the URL and
     * headers, pick fallback configs and optionally transform the bytes. Chapter images carry a
     * token bound to a source and chapter; other keys are treated as thumbnail URLs.
     */
    suspend fun loadImage(
        context: Context,
        source: SourceConfig,
        imageKey: String,
        chapterId: String,
        file: File,
        fetcher: ImageFetcher,
    ) {
        // The key length is capped at 65536 chars before any Base64 decoding.
        require(imageKey.length <= 65536) { "图片标识过长" }
        val isChapterImage = imageKey.startsWith("h2-venera-image:")
        val token = if (isChapterImage) {
            // substringAfter(':') takes everything after the first colon, which is the URL-safe,
            // unwrapped Base64 of a JSON object with source, chapter, image and book fields.
            val decoded = Base64.decode(imageKey.substringAfter(':'), Base64.URL_SAFE or Base64.NO_WRAP)
            JSONObject(String(decoded, Charsets.UTF_8))
        } else {
            null
        }
        // A token made for another source or chapter is refused, so one chapter cannot load
        // another's images through this call.
        require(token == null || (token.getString("source") == source.key && token.getString("chapter") == chapterId)) {
            "图片标识不属于当前书源或章节"
        }
        val imageUrl = token?.getString("image") ?: imageKey
        val bookId = token?.getString("book") ?: ""
        val sourceKey = source.key
        appContexts[sourceKey] = context.applicationContext
        val refreshed = SourceManager.refreshSourceScript(context, source)
        val script = refreshed.script
        QuickJs.create().use { jsEngine ->
            jsEngine.set("__native", VeneraNativeBridge::class.java, VeneraJsEngine.NativeBridgeImpl(sourceKey))
            val className = Regex("class\\s+(\\w+)\\s+extends\\s+ComicSource").find(script)?.groupValues?.get(1)
                ?: throw IllegalStateException("源类型不支持")
            jsEngine.evaluate(
                "$apiShimScript\n${transpileSource(script)}\n;globalThis.__source=new $className();globalThis.__source.key=${JSONObject.quote(sourceKey)};",
            )
            jsEngine.evaluate("try { const st = globalThis.__source.settings || {}; for (const k in st) { const d = st[k] && st[k].default; if (d !== undefined && d !== null) __native.saveDefault(globalThis.__source.key || '', k, String(d)); } } catch(e) {}", "venera_defaults.js")
            jsEngine.evaluate("try { if (typeof globalThis.__source.overwriteApiDomains === 'function' && !globalThis.__source.loadSetting('__apiDomainsReady')) { __native.saveDefault(globalThis.__source.key || '', '__apiDomainsReady', '1'); } } catch(e) {}", "venera_domains.js")
            applyCachedDomains(jsEngine, context, refreshed)
            // Chapter images call comic.onImageLoad and thumbnails call onThumbnailLoad, passing
            // the image URL, book id and chapter id. A missing hook or a falsy return leaves an
            // empty config, and the raw URL is then used.
            jsEngine.evaluate(
                """
                const __imageKey=${JSONObject.quote(imageUrl)};
                const __owner=globalThis.__source.comic||{};
                const __hook=__owner.${if (isChapterImage) "onImageLoad" else "onThumbnailLoad"};
                globalThis.__imageConfig=typeof __hook==='function'?__hook.call(__owner,__imageKey,${JSONObject.quote(bookId)},${JSONObject.quote(chapterId)}):{};
                if(!globalThis.__imageConfig)globalThis.__imageConfig={};
            """.trimIndent(),
            )

            // 下载失败时最多两次调用源的 onLoadFailed 换一份配置重试；鉴权或限流错误不重试。
            var attempt = 0
            // The config is read again on every attempt, because onLoadFailed replaces
            // __imageConfig.
            lateinit var config: JSONObject
            while (true) {
                config = JSONObject(
                    jsEngine.evaluate("JSON.stringify({url:__imageConfig.url||__imageKey,headers:__imageConfig.headers||{},method:__imageConfig.method||'GET',response:typeof __imageConfig.onResponse==='function',modify:!!__imageConfig.modifyImage,fallback:typeof __imageConfig.onLoadFailed==='function'})").toString(),
                )
                // Only GET is allowed; any other method stops before a request is made.
                require(config.getString("method").uppercase(Locale.ROOT) == "GET") { "图片请求仅支持GET，未执行其他请求" }
                // A config asking for modifyImage is accepted only for the jm source.
                require(!config.getBoolean("modify") || source.key == "jm") { "此源图片变换尚未适配" }
                val url = ImageUrlRewriter.rewrite(config.getString("url"))
                val headersJson = config.getJSONObject("headers")
                val headers = LinkedHashMap<String, String>()
                // getString throws for non-string header values, so such a header fails the load.
                for (name in headersJson.keys()) {
                    headers[name] = headersJson.getString(name)
                }
                try {
                    fetcher.fetch(url, headers)
                    break
                } catch (e: IOException) {
                    // With attempt capped below 2, there are at most three fetches: the first plus
                    // two fallback configs. Errors whose message contains HTTP 401, 403 or 429 are
                    // rethrown at once.
                    if (attempt < 2 && config.getBoolean("fallback") &&
                        !Regex("HTTP (401|403|429)").containsMatchIn(e.message ?: "")
                    ) {
                        // The fallback config replaces the current one; a falsy result throws
                        // inside the engine instead of fetching again.
                        jsEngine.evaluate("globalThis.__imageConfig=__imageConfig.onLoadFailed();if(!__imageConfig)throw new Error('图片回退配置为空');")
                        attempt++
                        continue
                    }
                    throw e
                }
            }

            // When the config has onResponse, the downloaded file is read and passed to it as
            // bytes, and its output replaces the file. 8388608 is 8 × 1024 × 1024, so input and
            // output are each limited to 8 MiB.
            if (config.getBoolean("response")) {
                val length = file.length()
                require(length in 1L..8388608L) { "图片响应解密超过8MB内存预算" }
                // The bytes travel into JS as a quoted Base64 string decoded by
                // Convert.decodeBase64; the hook's output comes back through __bytes and
                // Convert.encodeBase64.
                val decoded = Base64.decode(
                    jsEngine.evaluate(
                        "(function(){const input=Convert.decodeBase64(" +
                            JSONObject.quote(Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)) +
                            ");const output=__imageConfig.onResponse(input.buffer||input);return Convert.encodeBase64(__bytes(output));})()",
                    ).toString(),
                    Base64.DEFAULT,
                )
                require(decoded.size in 1..8388608) { "图片解密结果为空或过大" }
                // The file is overwritten only after the decoded size check has passed.
                FileOutputStream(file).use { it.write(decoded) }
            }
        }
    }
}
