/*
 * Implements the native side of a script bridge for one source, named by sourceKey: scripts call
 * it with JSON-encoded strings and get JSON-encoded strings back. Cookie calls go through the
 * per-source account store, which request and fetchBytes also install as the cookie jar, so
 * cookies a script sets are sent on its later requests. Settings and data live in one shared
 * preferences file under "sourceKey::key" keys. HTML work needs an order: a script calls parse,
 * queries with the returned key, and calls dispose to free one of 64 slots. Hash and cipher
 * helpers accept hex, JSON byte arrays or text, and answer with hex or JSON arrays of unsigned
 * bytes.
 */
package com.welrarex.sevennovel.data

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Comment
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import unnamed.HtmlDocument
import unnamed.HostFailoverInterceptor
import unnamed.SourceSettings
import com.welrarex.sevennovel.data.SourceScriptEngine.appContexts
import com.welrarex.sevennovel.data.SourceScriptEngine.getAccountStore as accountStore
import com.welrarex.sevennovel.data.SourceScriptEngine.httpClient
import com.welrarex.sevennovel.data.SourceScriptEngine.primaryLimiter
import com.welrarex.sevennovel.data.SourceScriptEngine.secondaryLimiter

/**
 * Holds no state of its own; the private constructor leaves it only as the enclosing scope for
 * NativeBridgeImpl.
 */
internal class VeneraJsEngine private constructor() {
    /**
     * One instance serves one source; with accountMode set, request and fetchBytes refuse any URL
     * that is not HTTPS. Parsed HTML documents are held per instance, so two bridges do not see
     * each other's document keys.
     */
    class NativeBridgeImpl(
        private val sourceKey: String,
        private val accountMode: Boolean = false,
    ) : VeneraNativeBridge {
        /**
         * Parsed documents by the key returned from the html parse command; an entry stays until
         * dispose removes it, and parse refuses new documents while 64 are held.
         */
        private val htmlDocs = ConcurrentHashMap<Int, HtmlDocument>()
        /**
         * Counts up from 0 for each parse, so a key freed by dispose is not handed out again.
         */
        private val htmlDocKey = AtomicInteger(0)

        /**
         * Both bounds are inclusive: randomInt(3, 5) draws nextInt(3), which is 0..2, and adds 3,
         * giving 3, 4 or 5. When max <= min the range has no room, and min is returned.
         */
        override fun randomInt(min: Int, max: Int): Int = if (max <= min) {
            min
        } else {
            Random().nextInt(max - min + 1) + min
        }

        override fun randomUUID(): String = UUID.randomUUID().toString()
        /**
         * Returns the cookies the account store would send to url, as a JSON array of
         * name/value/domain/path/secure objects; a URL that does not parse yields "[]" rather than
         * an error.
         */
        override fun getCookies(url: String): String {
            val httpUrl = url.toHttpUrlOrNull() ?: return "[]"
            val store = accountStore(sourceKey)
            // Locks the store object, so the list is read in one piece relative to any other code
            // that synchronizes on the same store.
            synchronized(store) {
                val result = JSONArray()
                store.getCookies(httpUrl).forEach { cookie ->
                    result.put(
                        JSONObject()
                            .put("name", cookie.name)
                            .put("value", cookie.value)
                            .put("domain", cookie.domain)
                            .put("path", cookie.path)
                            .put("secure", cookie.secure),
                    )
                }
                return result.toString()
            }
        }

        /**
         * Parses a JSON array of cookie objects and adds them to the account store for url. Every
         * entry is built and checked inside map before addCookies runs, so one bad entry (missing
         * name or value, or a foreign domain) throws and none are stored. More than 200 entries
         * are refused outright.
         */
        override fun setCookies(url: String, cookies: String) {
            val httpUrl = url.toHttpUrlOrNull() ?: error("设置 Cookie 需要有效 URL")
            val store = accountStore(sourceKey)
            val input = JSONArray(cookies)
            require(input.length() <= 200) { "Cookie 数量过多" }
            val okHttpCookies = (0 until input.length()).map { index ->
                val item = input.getJSONObject(index)
                val builder = Cookie.Builder()
                    .name(item.getString("name"))
                    .value(item.getString("value"))
                    .path(item.optString("path", "/"))
                // A leading dot is dropped, so ".example.com" and "example.com" both become a
                // domain cookie for example.com.
                val domainInput = item.optString("domain").removePrefix(".")
                // 未给出域时按请求主机设置为仅主机 Cookie
                if (domainInput.isBlank()) builder.hostOnlyDomain(httpUrl.host) else builder.domain(domainInput)
                // Without an explicit secure flag, a cookie set for an https URL is marked secure
                // and one set for an http URL is not.
                if (item.optBoolean("secure", httpUrl.isHttps)) builder.secure()
                val okHttpCookie = builder.build()
                // Round-trips the cookie through OkHttp's parser for this URL; the parser returns
                // null when the URL's host may not set that domain, and that null becomes an error
                // here.
                val parsed = Cookie.parse(httpUrl, okHttpCookie.toString()) ?: error("Cookie 域不匹配")
                // Also rejects the case where parsing succeeds but lands on a different domain
                // than the one the script asked for.
                require(parsed.domain == okHttpCookie.domain) { "Cookie 域不匹配" }
                okHttpCookie
            }
            store.addCookies(httpUrl, okHttpCookies)
        }

        /**
         * Hands the parsed URL to the store's removeCookies; a URL that does not parse throws
         * instead of being ignored.
         */
        override fun deleteCookies(url: String) {
            val value = url.toHttpUrlOrNull()
            if (value != null) {
                accountStore(sourceKey).removeCookies(value)
            } else {
                error("删除 Cookie 需要有效 URL")
            }
        }

        /**
         * Reads the value stored by saveData or saveDefault for this source. With no registered
         * context, or with nothing stored, the result is an empty string rather than null. The
         * dataKey argument is not part of the preference key.
         */
        override fun loadData(dataKey: String, key: String): String? {
            val context = appContexts[sourceKey] ?: return ""
            val settingsKey = "$sourceKey::$key"
            return context.getSharedPreferences("venera_settings", Context.MODE_PRIVATE)
                .getString(settingsKey, "").orEmpty()
        }

        /**
         * Uses the same file and key scheme as loadData, so a setting and a data entry with the
         * same key read the same stored value.
         */
        override fun loadSetting(dataKey: String, key: String): String {
            val context = appContexts[sourceKey] ?: return ""
            val settingsKey = "$sourceKey::$key"
            return context.getSharedPreferences("venera_settings", Context.MODE_PRIVATE)
                .getString(settingsKey, "").orEmpty()
        }

        /**
         * Stores dataJson unchanged under "sourceKey::key". apply writes asynchronously, so true
         * means the edit was queued; false only means no context is registered for this source.
         */
        override fun saveData(dataKey: String, key: String, dataJson: String): Boolean {
            val context = appContexts[sourceKey] ?: return false
            context.getSharedPreferences("venera_settings", Context.MODE_PRIVATE)
                .edit().putString("$sourceKey::$key", dataJson).apply()
            return true
        }

        /**
         * Seeds a value once: if "sourceKey::lang" is absent or empty and value is "en", "en" is
         * stored, and a later call with "fr" leaves "en" in place. An empty value never writes.
         */
        override fun saveDefault(dataKey: String, key: String, value: String) {
            val context = appContexts[sourceKey] ?: return
            val current = context.getSharedPreferences("venera_settings", Context.MODE_PRIVATE)
                .getString("$sourceKey::$key", "").orEmpty()
            // 仅在尚未保存过值时写入默认值
            if (current.isEmpty() && value.isNotEmpty()) {
                context.getSharedPreferences("venera_settings", Context.MODE_PRIVATE)
                    .edit().putString("$sourceKey::$key", value).apply()
            }
        }

        /**
         * Removes the stored entry; as with saveData, true only reports that a context existed and
         * the edit was queued.
         */
        override fun deleteData(dataKey: String, key: String): Boolean {
            val context = appContexts[sourceKey] ?: return false
            context.getSharedPreferences("venera_settings", Context.MODE_PRIVATE)
                .edit().remove("$sourceKey::$key").apply()
            return true
        }

        /**
         * Reads a per-source flag from a separate preferences file; it is false when absent or
         * when no context is registered.
         */
        override fun isLogged(): Boolean {
            val context = appContexts[sourceKey] ?: return false
            return context.getSharedPreferences("venera_account_state", Context.MODE_PRIVATE)
                .getBoolean(sourceKey, false)
        }

        /**
         * Sends one HTTP request for a script and answers with the JSON built by execute or
         * networkError. Only I/O failures become networkError JSON; a malformed URL, or a
         * non-HTTPS URL in account mode, still throws. Header text that is not a JSON object is
         * treated as no headers.
         */
        override fun request(method: String, url: String, data: String, headers: String, extra: String): String? {
            val requestHeaders = try {
                JSONObject(headers)
            } catch (e: Exception) {
                JSONObject()
            }
            val builder = Request.Builder().url(url)
            // Building here makes OkHttp parse the URL, so the HTTPS check sees the parsed scheme
            // before any headers are copied.
            if (accountMode && !builder.build().url.isHttps) {
                throw IllegalArgumentException("源账号仅允许 HTTPS")
            }
            val httpUrl = builder.build().url
            // MangaDex API 使用专用 UA，其他请求使用移动端 Chrome UA
            val useMangaDex = httpUrl.isHttps && httpUrl.host == "api.mangadex.org" && httpUrl.port == 443
            val fallbackUserAgent = if (useMangaDex) {
                "h2read/1.0 (MangaDex source)"
            } else {
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
            }
            var contentType = ""
            var userAgentExists = false
            // Copies script headers onto the request while noting Content-Type and whether a
            // usable User-Agent was given. Accept-Encoding, Host and Content-Length are never
            // copied.
            for (key in requestHeaders.keys()) {
                val value = requestHeaders.optString(key)
                if (key.equals("Content-Type", ignoreCase = true)) contentType = value
                if (key.equals("User-Agent", ignoreCase = true)) {
                    // A blank User-Agent is neither copied nor counted, so the fallback agent
                    // takes its place.
                    if (value.isBlank()) continue
                    userAgentExists = true
                }
                if (!key.equals("Accept-Encoding", ignoreCase = true) &&
                    !key.equals("Host", ignoreCase = true) &&
                    !key.equals("Content-Length", ignoreCase = true)
                ) {
                    builder.header(key, value)
                }
            }
            if (!userAgentExists) builder.header("User-Agent", fallbackUserAgent)
            // Only PUT, POST and PATCH send data as a body, with a normalized type:
            // "multipart/form-data; boundary=x" becomes text/plain, and no Content-Type at all
            // means JSON. Other methods send no body and ignore data.
            if (method == "PUT" || method == "POST" || method == "PATCH") {
                contentType = when {
                    contentType.contains("json", ignoreCase = true) -> "application/json; charset=utf-8"
                    contentType.contains("urlencoded", ignoreCase = true) -> "application/x-www-form-urlencoded; charset=utf-8"
                    contentType.contains("form-data", ignoreCase = true) -> "text/plain; charset=utf-8"
                    contentType.isNotBlank() -> contentType
                    else -> "application/json; charset=utf-8"
                }
                builder.method(method, data.toRequestBody(contentType.toMediaType()))
            } else {
                builder.method(method, null)
            }
            // Requests for the jm source carry a default SourceSettings tag and are sent through
            // primaryLimiter instead of httpClient.
            if (sourceKey == "jm") builder.tag(SourceSettings::class.java, SourceSettings())
            val request = builder.build()
            return try {
                execute(request, if (sourceKey == "jm") primaryLimiter else httpClient)
            } catch (error: UnknownHostException) {
                Log.w("VeneraJs", "source network request failed")
                networkError(error, url)
            } catch (error: IOException) {
                // For the jm source, for SSL failures and for every method other than GET, the
                // first I/O failure is final; only the remaining GET failures get a try on
                // secondaryLimiter.
                if (sourceKey == "jm" || HostFailoverInterceptor.isSslFailure(error)) return networkError(error, url)
                Log.w("VeneraJs", "source network request failed")
                if (method != "GET") return networkError(error, url)
                // 非 jm 源的 GET 请求在非 SSL 错误时改用备用客户端重试
                try {
                    // If this try also fails, the reported error is the first failure, not
                    // retryError.
                    execute(request, secondaryLimiter)
                } catch (retryError: IOException) {
                    Log.w("VeneraJs", "source network request failed")
                    networkError(error, url)
                }
            }
        }

        /**
         * Runs request through client with the account store as cookie jar and returns JSON with
         * status, statusText, final url, UTF-8 body, headers and raw bytes. Non-2xx responses are
         * returned, not thrown; only an I/O failure on the last attempt throws.
         */
        private fun execute(request: Request, client: OkHttpClient = httpClient): String {
            // 非 jm 源的 GET 请求在 429/5xx 或网络异常时重试一次
            val attempts = if (request.method == "GET" && sourceKey != "jm") 2 else 1
            var lastError: IOException? = null
            // With two attempts the first waits 350 ms before retrying. The last attempt never
            // retries, so a 429 or 5xx on it comes back as an ordinary result.
            for (attempt in 0 until attempts) {
                val canRetry = attempt < attempts - 1
                try {
                    val response = client.newBuilder().cookieJar(accountStore(sourceKey)).build()
                        .newCall(request).execute()
                    val responseHeaders = response.headers
                    val code = response.code
                    if (canRetry && (code == 429 || code in 500..599)) {
                        lastError = IOException("HTTP $code")
                        // The skipped response is closed before sleeping so its connection is
                        // released.
                        response.close()
                        Thread.sleep((attempt + 1) * 350L)
                        continue
                    }
                    response.use {
                        val bytes = response.body?.bytes() ?: ByteArray(0)
                        // A UTF-8 byte-order mark at the start is removed from body but stays in
                        // bytes.
                        val body = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
                        if (!response.isSuccessful) {
                            Log.w("VeneraJs", "source network request failed")
                        }
                        val headers = JSONObject()
                        for (name in responseHeaders.names()) {
                            // Repeated headers such as Set-Cookie are merged into one comma-joined
                            // string per name.
                            headers.put(name, responseHeaders.values(name).joinToString(", "))
                        }
                        // bytes lists each byte as 0..255, so a byte read as -1 appears as 255.
                        return JSONObject().put("status", code).put("statusText", response.message)
                            .put("url", response.request.url.toString())
                            .put("body", body).put("headers", headers)
                            .put("bytes", JSONArray(bytes.map { byte -> byte.toInt() and 0xff })).toString()
                    }
                } catch (error: IOException) {
                    lastError = error
                    if (!canRetry) throw error
                    Log.w("VeneraJs", "source network request failed")
                    Thread.sleep((attempt + 1) * 350L)
                }
            }
            throw lastError ?: IOException("请求失败")
        }

        /**
         * Builds a result shaped like execute's, with status 0, empty body, headers and bytes, the
         * requested URL, and the exception's message, or its class name when it has none.
         */
        private fun networkError(error: Throwable, url: String): String = JSONObject()
            .put("status", 0)
            .put("statusText", "")
            .put("url", url)
            .put("body", "")
            .put("headers", JSONObject())
            .put("bytes", JSONArray())
            .put("error", error.message ?: error.javaClass.simpleName)
            .toString()

        /**
         * Downloads url and returns only the body as a JSON array of unsigned bytes; the status
         * code is not checked, so an error page's bytes come back too. Unlike request, failures
         * throw, and the same client is not tried twice.
         */
        override fun fetchBytes(url: String, headers: String): String? {
            // A URL that does not parse counts as non-HTTPS here, so account mode throws before
            // Request.Builder sees it.
            if (accountMode && url.toHttpUrlOrNull()?.isHttps != true) {
                throw IllegalArgumentException("源账号仅允许 HTTPS")
            }
            val requestHeaders = try {
                JSONObject(headers)
            } catch (e: Exception) {
                JSONObject()
            }
            val builder = Request.Builder().url(url)
            requestHeaders.keys().forEach { key ->
                if (!key.equals("Host", ignoreCase = true) &&
                    !key.equals("Content-Length", ignoreCase = true)
                ) {
                    builder.header(key, requestHeaders.optString(key))
                }
            }
            // The fallback agent is added only when no User-Agent key exists at all; a blank one
            // given by the script is kept.
            if (requestHeaders.keys().asSequence().none { it.equals("User-Agent", ignoreCase = true) }) {
                builder.header("User-Agent", "Mozilla/5.0 (Linux; Android 13)")
            }
            val request = builder.build()
            val response = try {
                httpClient.newBuilder().cookieJar(accountStore(sourceKey)).build().newCall(request).execute()
            } catch (error: IOException) {
                // SSL failures are rethrown at once; other I/O errors get one try on
                // secondaryLimiter, whose own failure is replaced by the original error.
                if (HostFailoverInterceptor.isSslFailure(error)) throw error
                // 非 SSL 错误时改用备用客户端重试，失败则抛出原始错误
                try {
                    secondaryLimiter.newBuilder().cookieJar(accountStore(sourceKey)).build()
                        .newCall(request).execute()
                } catch (retryError: IOException) {
                    throw error
                }
            }
            return response.use {
                val bytes = response.body?.bytes() ?: ByteArray(0)
                JSONArray(bytes.map { byte -> byte.toInt() and 0xff }).toString()
            }
        }

        /**
         * Input goes through decodeInput: "abcd" is valid hex and is hashed as the two bytes 0xab
         * 0xcd, while "hello" is not hex and is hashed as its five UTF-8 bytes. The digest comes
         * back as lower-case hex.
         */
        override fun md5(value: String): String = MessageDigest.getInstance("MD5")
            .digest(decodeInput(value)).toHex()

        override fun sha1(value: String): String = MessageDigest.getInstance("SHA-1")
            .digest(decodeInput(value)).toHex()

        override fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(decodeInput(value)).toHex()

        override fun sha512(value: String): String = MessageDigest.getInstance("SHA-512")
            .digest(decodeInput(value)).toHex()

        /**
         * Applies the codec, hash, HMAC or AES operation named by type to value, read through
         * bytesOf. utf8 and gbk decoding, base64 encoding and hex HMAC output answer with a quoted
         * JSON string; everything else answers with an array of unsigned bytes. bits matters only
         * for aes-cfb and hexOutput only for HMAC; an unknown type echoes the input bytes.
         */
        override fun convert(
            type: String,
            value: String,
            key: String,
            iv: String,
            isEncode: Boolean,
            bits: Int,
            hexOutput: Boolean,
        ): String {
            val bytes = bytesOf(value)
            return when (type.lowercase()) {
                "utf8" -> if (isEncode) {
                    jsonBytes(String(bytes, Charsets.UTF_8).toByteArray(Charsets.UTF_8))
                } else {
                    JSONObject.quote(String(bytes, Charsets.UTF_8))
                }
                "gbk" -> if (isEncode) {
                    // Encoding reads the bytes as UTF-8 text and re-encodes it as GBK; decoding
                    // reads the bytes as GBK.
                    jsonBytes(String(bytes, Charsets.UTF_8).toByteArray(Charset.forName("GBK")))
                } else {
                    JSONObject.quote(String(bytes, Charset.forName("GBK")))
                }
                "base64" -> if (isEncode) {
                    JSONObject.quote(Base64.encodeToString(bytes, Base64.NO_WRAP))
                } else {
                    // Decoding reads the bytes as Base64 text; the DEFAULT flag accepts line
                    // breaks inside it.
                    jsonBytes(Base64.decode(String(bytes, Charsets.UTF_8), Base64.DEFAULT))
                }
                "md5" -> jsonBytes(MessageDigest.getInstance("MD5").digest(bytes))
                "sha1" -> jsonBytes(MessageDigest.getInstance("SHA-1").digest(bytes))
                "sha256" -> jsonBytes(MessageDigest.getInstance("SHA-256").digest(bytes))
                "sha512" -> jsonBytes(MessageDigest.getInstance("SHA-512").digest(bytes))
                "hmac-sha256", "hmac-sha512", "hmac", "hmac-sha1", "hmac-md5" -> {
                    // Checked in this order, so plain "hmac" and "hmac-sha256" both fall through
                    // to HmacSHA256.
                    val algorithm = when {
                        type.lowercase().contains("md5") -> "HmacMD5"
                        type.lowercase().contains("sha1") -> "HmacSHA1"
                        type.lowercase().contains("sha512") -> "HmacSHA512"
                        else -> "HmacSHA256"
                    }
                    val digest = Mac.getInstance(algorithm).apply {
                        init(SecretKeySpec(bytesOf(key), algorithm))
                    }.doFinal(bytes)
                    if (hexOutput) JSONObject.quote(digest.toHex()) else jsonBytes(digest)
                }
                "aes-ecb" -> jsonBytes(cipherRaw("AES/ECB/NoPadding", bytes, bytesOf(key), null, isEncode))
                "aes-cbc" -> jsonBytes(cipherRaw("AES/CBC/NoPadding", bytes, bytesOf(key), bytesOf(iv), isEncode))
                // 仅支持 8/64/128 位 CFB，其他位数按 128 处理
                "aes-cfb" -> jsonBytes(
                    cipherRaw(
                        "AES/CFB${if (bits in intArrayOf(8, 64, 128)) bits else 128}/NoPadding",
                        bytes,
                        bytesOf(key),
                        bytesOf(iv),
                        isEncode,
                    ),
                )
                "aes-ofb" -> jsonBytes(cipherRaw("AES/OFB/NoPadding", bytes, bytesOf(key), bytesOf(iv), isEncode))
                else -> jsonBytes(bytes)
            }
        }

        /**
         * Hex HMAC of value under key, both read by decodeInput. Any hash name containing "sha1",
         * in any case, selects HmacSHA1; every other name, "md5" included, selects HmacSHA256.
         */
        override fun hmac(hash: String, key: String, value: String): String {
            val algorithm = if (hash.contains("sha1", ignoreCase = true)) "HmacSHA1" else "HmacSHA256"
            val digest = Mac.getInstance(algorithm).apply { init(SecretKeySpec(decodeInput(key), algorithm)) }
                .doFinal(decodeInput(value))
            return digest.toHex()
        }

        /**
         * Key, IV and ciphertext are hex, and the plaintext is returned as hex. The key is not
         * resized here, so it must already be 16, 24 or 32 bytes for AES.
         */
        override fun aesDecryptCbc(value: String, key: String, iv: String): String {
            val keyBytes = key.hexToBytes()
            val input = value.hexToBytes()
            // Tries standard PKCS#5 unpadding first; any exception sends the input through a
            // no-padding pass, which may throw in turn.
            val bytes = try {
                Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv.hexToBytes()))
                }.doFinal(input)
            } catch (e: Exception) {
                // 标准填充校验失败时改用无填充解密，再手动去除填充
                stripPadding(
                    Cipher.getInstance("AES/CBC/NoPadding").apply {
                        init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv.hexToBytes()))
                    }.doFinal(input),
                )
            }
            return bytes.toHex()
        }

        /**
         * Same two-pass scheme as aesDecryptCbc, without an IV.
         */
        override fun aesDecryptEcb(value: String, key: String): String {
            val keyBytes = key.hexToBytes()
            val input = value.hexToBytes()
            val bytes = try {
                Cipher.getInstance("AES/ECB/PKCS5Padding").apply {
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"))
                }.doFinal(input)
            } catch (e: Exception) {
                stripPadding(
                    Cipher.getInstance("AES/ECB/NoPadding").apply {
                        init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"))
                    }.doFinal(input),
                )
            }
            return bytes.toHex()
        }

        // 去掉末尾的零字节；若剩余末字节不大于 16，再去掉这一字节
        private fun stripPadding(bytes: ByteArray): ByteArray {
            // Input ending 0x41 0x03 0x00 0x00 loses its two zeros, then 0x03 since 3 <= 16,
            // leaving the 0x41 as the last byte; an all-zero input comes out empty.
            var length = bytes.size
            while (length > 0 && bytes[length - 1].toInt() == 0) length--
            return bytes.copyOf(if (length > 0 && (bytes[length - 1].toInt() and 0xff) <= 16) length - 1 else length)
        }

        /**
         * Dispatches one DOM command from JSON with a "function" name. parse returns a new
         * document key and dispose frees one; the other commands find a document by "doc", falling
         * back to "key". Answers are JSON text: indices, quoted strings, arrays, or null for
         * anything missing or failing.
         */
        override fun html(data: String): String? {
            val value = runCatching { JSONObject(data) }.getOrNull() ?: return "null"
            val functionName = value.optString("function")
            val key = value.optInt("key", -1)
            if (functionName == "parse") {
                // Counts only live documents, so each dispose frees a slot for another parse.
                require(htmlDocs.size < 64) { "HTML 文档未释放，已达运行时上限" }
                val docKey = htmlDocKey.getAndIncrement()
                htmlDocs[docKey] = HtmlDocument(Jsoup.parse(value.optString("data")))
                return docKey.toString()
            }
            if (functionName == "dispose") {
                htmlDocs.remove(key)
                return "null"
            }
            // Without a "doc" field, key names the document for the three document-level queries
            // below.
            val current = htmlDocs[value.optInt("doc", key)] ?: return "null"
            fun elementKeyOrNull(element: Element?): String =
                if (element == null) "null" else current.nodeKey(element).toString()
            // 文档级查询作用于根元素
            when (functionName) {
                "querySelectorAll" -> {
                    return JSONArray(current.root.select(value.optString("query")).map(current::nodeKey)).toString()
                }
                "getElementById" -> return elementKeyOrNull(current.root.getElementById(value.optString("id")))
                "querySelector" -> return elementKeyOrNull(current.root.selectFirst(value.optString("query")))
            }
            // When "doc" is absent, the one "key" value chooses both the document and the node
            // inside it.
            val document = htmlDocs[value.optInt("doc", -1)] ?: htmlDocs[key] ?: return "null"
            val nodes = document.nodes
            val elements = document.elements
            val nodeKey = value.optInt("key", -1)
            // Each branch wraps its lookup in runCatching, so a bad index or a failing selector
            // gives "", [], {} or null instead of throwing. getNodes appends every child to nodes
            // and returns the new indices, so calling it twice on one element adds the children
            // again under fresh indices.
            return when (functionName) {
                "node_type" -> {
                    // An index outside nodes gives "unknown" rather than an error.
                    val node = nodes.getOrNull(nodeKey)
                    JSONObject.quote(when (node) { is Document -> "document"; is Element -> "element"; is TextNode -> "text"; is Comment -> "comment"; else -> "unknown" })
                }
                "node_text" -> JSONObject.quote(runCatching { val node = nodes[nodeKey]; when (node) { is TextNode -> node.wholeText; is Element -> node.text(); is Comment -> node.data; else -> node.toString() } }.getOrDefault(""))
                "node_toElement" -> elementKeyOrNull(runCatching { nodes[nodeKey] as Element }.getOrNull())
                "getId" -> JSONObject.quote(runCatching { elements[nodeKey].id() }.getOrDefault(""))
                "getClassNames" -> JSONArray(runCatching { elements[nodeKey].classNames().toList() }.getOrDefault(emptyList<String>())).toString()
                "getLocalName" -> JSONObject.quote(runCatching { elements[nodeKey].tagName() }.getOrDefault(""))
                "getAttributes" -> JSONObject(runCatching { elements[nodeKey].attributes().associate { it.key to it.value } }.getOrDefault(emptyMap<String, String>())).toString()
                "getNextSibling" -> elementKeyOrNull(runCatching { elements[nodeKey].nextElementSibling() }.getOrNull())
                "getPreviousSibling" -> elementKeyOrNull(runCatching { elements[nodeKey].previousElementSibling() }.getOrNull())
                "getParent" -> elementKeyOrNull(runCatching { elements[nodeKey].parent() }.getOrNull())
                "getNodes" -> JSONArray(runCatching { elements[nodeKey].childNodes().map { node -> nodes.add(node); nodes.size - 1 } }.getOrDefault(emptyList())).toString()
                "getText" -> JSONObject.quote(runCatching { elements[nodeKey].text() }.getOrDefault(""))
                "getInnerHTML" -> JSONObject.quote(runCatching { elements[nodeKey].html() }.getOrDefault(""))
                "getChildren" -> JSONArray(runCatching { elements[nodeKey].children().map(document::nodeKey) }.getOrDefault(emptyList())).toString()
                "dom_querySelector" -> elementKeyOrNull(runCatching { elements[nodeKey].selectFirst(value.optString("query")) }.getOrNull())
                "dom_querySelectorAll" -> JSONArray(runCatching { elements[nodeKey].select(value.optString("query")).map(document::nodeKey) }.getOrDefault(emptyList())).toString()
                else -> "null"
            }
        }

        /**
         * Parses html and returns each matched element as an object with outer html, inner html,
         * tag, text and attributes. Queries starting with ":scope > " are resolved here against
         * one container; any other query goes to selectNodes.
         */
        override fun select(html: String, query: String): String {
            val path = query.trim()
            // ":scope > " 以 body 的第一个子元素（没有则 body 本身）为作用域
            val selected: Iterable<Element> = if (path == ":scope > *") {
                val document = Jsoup.parse(html)
                (document.body().children().firstOrNull() ?: document.body()).children()
            } else if (path.startsWith(":scope > ")) {
                val document = Jsoup.parse(html)
                val container = document.body().children().firstOrNull() ?: document.body()
                val selector = path.removePrefix(":scope > ").trim()
                // Matching direct children win; if none match, any descendant of the container is
                // taken, so ":scope > a" on a div wrapping p > a still finds the link.
                val direct = container.children().filter { child -> child.`is`(selector) }
                direct.ifEmpty { container.select(selector) }
            } else {
                selectNodes(html, query)
            }
            return JSONArray(selected.map { element ->
                // script/style 取原始数据文本，为空时退回普通文本
                val text = if (element.tagName() == "script" || element.tagName() == "style") {
                    element.data().ifBlank { element.text() }
                } else {
                    element.text()
                }
                JSONObject()
                    .put("html", element.outerHtml())
                    .put("innerHtml", element.html())
                    .put("tag", element.tagName())
                    .put("text", text)
                    .put("attrs", JSONObject(element.attributes().associate { it.key to it.value }))
            }).toString()
        }

        // 查询按 @ 分段，每段可带 class./id./tag. 前缀或为 CSS 选择器，末尾数字为下标（负数从末尾计）
        private fun selectNodes(html: String, query: String): List<Element> {
            val document = Jsoup.parse(html)
            val tokens = query.trim().split("@").map { it.trim() }.filter { !it.isBlank() }
            if (tokens.isEmpty()) return emptyList()
            // Starts from the whole document, so the first segment searches everything.
            var output: List<Element> = listOf(document)
            for (token in tokens) {
                // Any trailing digits, with an optional minus, become the index: "tag.a-1" gives
                // base "tag.a" and index -1.
                val position = Regex("(-?\\d+)$").find(token)?.groupValues?.get(1)?.toIntOrNull()
                val base = token.replace(Regex("(-?\\d+)$"), "")
                val selector = when {
                    base.startsWith("class.") -> ".${base.removePrefix("class.")}"
                    base.startsWith("id.") -> "#${base.removePrefix("id.")}"
                    base.startsWith("tag.") -> base.removePrefix("tag.")
                    base.startsWith("[") || base.isNotBlank() -> base
                    else -> null
                }
                if (selector != null) {
                    // Each segment searches inside every current match and concatenates the
                    // results in order.
                    output = output.flatMap { node -> node.select(selector) }
                }
                // A positive index applies only when in range: with 5 matches, index 7 keeps all
                // 5. Index -1 keeps (5 - 1) mod 5 = 4, the last; indices below -size wrap, so -7
                // keeps (5 - 7) mod 5 = 3.
                if (position != null && output.size > position && output.isNotEmpty()) {
                    output = listOf(output[(output.size + position).mod(output.size)])
                }
            }
            return output
        }

        /**
         * A JSON number array becomes those bytes (255 becomes the signed byte -1, 256 wraps to 0,
         * non-numbers become 0). A JSON string literal becomes its UTF-8 bytes after unescaping.
         * Anything else, malformed JSON included, is taken as its trimmed UTF-8 text.
         */
        private fun bytesOf(value: String): ByteArray {
            val text = value.trim()
            if (text.isEmpty()) return byteArrayOf()
            if (text.startsWith("[")) {
                return try {
                    val array = JSONArray(text)
                    ByteArray(array.length()) { array.optInt(it).toByte() }
                } catch (e: Exception) {
                    text.toByteArray()
                }
            }
            if (text.startsWith("\"")) {
                val decoded = try {
                    JSONArray("[$text]").optString(0)
                } catch (e: Exception) {
                    null
                }
                return (decoded ?: text).toByteArray()
            }
            return text.toByteArray()
        }

        private fun cipherRaw(
            transformation: String,
            input: ByteArray,
            keyBytes: ByteArray,
            ivBytes: ByteArray?,
            isEncode: Boolean,
        ): ByteArray {
            // Fits the key to an AES size and the input to whole blocks before running the cipher.
            // A 20-byte key becomes its first 16 bytes, a 10-byte key gets 6 zero bytes appended,
            // and a 20-byte input is zero-filled to 32 bytes, so the output has the padded length.
            val cipher = Cipher.getInstance(transformation)
            val keySize = when {
                keyBytes.size >= 32 -> 32
                keyBytes.size >= 24 -> 24
                keyBytes.size >= 16 -> 16
                else -> 16
            }
            val key = keyBytes.copyOf(keySize)
            val mode = if (isEncode) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE
            // ECB is called without an IV; the other modes need a 16-byte IV, or init throws.
            if (ivBytes != null) cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(ivBytes))
            else cipher.init(mode, SecretKeySpec(key, "AES"))
            val padded = if (input.size % 16 == 0) input else input.copyOf(((input.size / 16) + 1) * 16)
            return cipher.doFinal(padded)
        }

        /**
         * Input that is wholly hex, optionally after "0x", is decoded to bytes; anything else,
         * such as an odd count or non-hex letters, falls back to the UTF-8 bytes of the untrimmed
         * text.
         */
        private fun decodeInput(input: String): ByteArray = try {
            input.trim().removePrefix("0x").hexToBytes()
        } catch (e: Exception) {
            input.toByteArray()
        }

        /**
         * Each byte as an unsigned 0..255 number, matching the bytes field of request results.
         */
        private fun jsonBytes(bytes: ByteArray): String =
            JSONArray(bytes.map { byte -> byte.toInt() and 0xff }).toString()

        /**
         * Routes a JSON cookie command: set takes url and a cookies array, get returns getCookies'
         * JSON, and delete removes the URL's cookies. set and delete answer the text null, and
         * their errors, such as an invalid URL, propagate to the caller.
         */
        override fun cookie(data: String): String {
            val value = runCatching { JSONObject(data) }.getOrNull() ?: return "null"
            return when (value.optString("function")) {
                "set" -> {
                    setCookies(value.optString("url"), value.optJSONArray("cookies")?.toString() ?: "[]")
                    "null"
                }
                "get" -> getCookies(value.optString("url"))
                "delete" -> {
                    deleteCookies(value.optString("url"))
                    "null"
                }
                else -> "null"
            }
        }
    }

}

/** Two lower-case hex digits per byte. */
@OptIn(ExperimentalStdlibApi::class)
private fun ByteArray.toHex(): String = toHexString()

/** Decodes hex digits in pairs; an odd count or any other character throws. */
@OptIn(ExperimentalStdlibApi::class)
private fun String.hexToBytes(): ByteArray = hexToByteArray()
