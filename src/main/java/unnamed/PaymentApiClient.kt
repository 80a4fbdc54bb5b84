/*
 * Talks to two HTTPS services for the recharge flow: it checks that the recharge page looks real,
 * checks a queue endpoint with HMAC-signed headers, and queries membership status. The constructor
 * resolves both origins once and validates them, so a bad origin makes construction itself throw.
 * Every request goes through executeRequest, which runs validateResponse on the response before
 * reading the body. Each failure is raised through error() as an IllegalStateException with a
 * user-facing message, and none of them returns a partial result.
 */
package unnamed

import com.welrarex.sevennovel.data.SignUtils
import java.io.IOException
import java.net.URI
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class PaymentApiClient() {
    private val httpClient: OkHttpClient
    private val apiBaseUrl: HttpUrl
    private val vipBaseUrl: HttpUrl

    init {
        val baseHttpClient = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        val apiUrl = SignedDomainResolver.originFor("api")
        val vipUrl = SignedDomainResolver.originFor("vip")
        // Both builders turn off redirects, so a 3xx comes back as a plain response and
        // validateResponse rejects it instead of OkHttp following it to another host.
        httpClient = baseHttpClient.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        // parseBaseUrl throws here on a bad origin, so an instance never holds an invalid base
        // URL.
        apiBaseUrl = parseBaseUrl(apiUrl, "签名校验接口")
        vipBaseUrl = parseBaseUrl(vipUrl, "会员状态查询")
    }

    suspend fun fetchRechargePage() {
        val url = buildUrl(vipBaseUrl, "/buy.html")
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "text/html")
            .build()
        val html = executeRequest(request, "充值页面")

        // The page counts as a challenge only when both markers appear together; either one alone
        // passes this check.
        if (html.contains("__CBK") && html.contains("window.location")) {
            error("充值页面 返回了反爬挑战页，已拒绝展示付款入口；未展示充值二维码")
        }
        // The form id is accepted in either double-quoted or single-quoted attribute form.
        if (!html.contains("id=\"orderForm\"") && !html.contains("id='orderForm'")) {
            error("充值页面 缺少下单表单，已拒绝展示付款入口；未展示充值二维码")
        }
        if (!html.contains("/api/pay.php")) {
            error("充值页面 缺少支付提交地址，已拒绝展示付款入口；未展示充值二维码")
        }
    }

    suspend fun checkQueueHealth() {
        val url = buildUrl(apiBaseUrl, "/api/fanqie/queue")
        val requestBuilder = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")

        // The signed path is the URL path without its query string.
        var signPath = url.toString()
        // HttpUrl.toString() always starts with its scheme, so the URI branch is the normal path
        // and yields just the path, e.g. "/api/fanqie/queue". The fallbacks cut everything from
        // the first '?'.
        try {
            if (!signPath.startsWith("http://") && !signPath.startsWith("https://")) {
                val queryStart = signPath.indexOf('?')
                if (queryStart >= 0) {
                    signPath = signPath.substring(0, queryStart)
                }
            } else {
                signPath = URI(signPath).path ?: "/"
            }
        } catch (e: Exception) {
            val queryStart = signPath.indexOf('?')
            if (queryStart >= 0) {
                signPath = signPath.substring(0, queryStart)
            }
        }
        val timestamp = (System.currentTimeMillis() / 1000L).toString()
        // A dashless UUID is 32 hex characters; the first 12 are the nonce.
        val nonce = UUID.randomUUID().toString().replace("-", "").take(12)
        val method = "GET".uppercase(Locale.ROOT)
        // The payload is pipe-joined, e.g. "GET|/api/fanqie/queue|<seconds>|<12 hex>", and the
        // server must rebuild the same string to verify it.
        val payload = "$method|$signPath|$timestamp|$nonce"
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(SignUtils.signingKey.value, "HmacSHA256"))
        // "%02x" formats each byte as two lowercase hex digits, negative bytes included, so the
        // 32-byte HMAC-SHA256 result becomes 64 characters.
        val signature = mac.doFinal(payload.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        val signedHeaders = mapOf(
            "X-App-TS" to timestamp,
            "X-App-Nonce" to nonce,
            "X-App-Sign" to signature,
        )
        for ((name, value) in signedHeaders) {
            requestBuilder.header(name, value)
        }
        val request = requestBuilder.build()

        val body = executeRequest(request, "签名校验接口")
        if (body.contains("__CBK") && body.contains("window.location")) {
            error("签名校验接口 返回了反爬挑战页，未拿到真实数据；未展示充值二维码")
        }

        val json = parseJson(body, "签名校验接口")
        val pending = json.optJSONArray("pending")
        val tasks = json.optJSONArray("tasks")
        val nodes = json.optJSONArray("nodes")
        // opt returns the raw value, so source must be exactly the string "fanqie", and all three
        // fields must be JSON arrays.
        if (json.opt("source") != "fanqie" || pending == null || tasks == null || nodes == null) {
            error("签名校验接口 返回的队列结构异常，无法确认服务可用；未展示充值二维码")
        }

        // A numeric string such as "3" fails this cast and is rejected. toInt truncates fractional
        // values.
        val pendingCount = json.opt("pending_count") as? Number
        if (pendingCount == null) {
            error("签名校验接口 返回的队列结构异常，无法确认服务可用；未展示充值二维码")
        }
        // If pending_count is 2 but the pending array holds 3 entries, the response is refused as
        // inconsistent.
        if (pendingCount.toInt() != pending.length()) {
            error("签名校验接口 返回的队列计数不一致，已拒绝继续；未展示充值二维码")
        }
    }

    suspend fun queryVipStatus(machineId: String): ActivationResult {
        val url = buildUrl(vipBaseUrl, "/api/account.php", "action" to "vip_query")
        val requestBody = JSONObject().apply {
            // The same identifier is sent under both keys.
            put("machine_id", machineId)
            put("device_id", machineId)
        }
        val request = Request.Builder()
            .url(url)
            .post(requestBody.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .build()
        val body = executeRequest(request, "会员状态查询")
        val json = parseJson(body, "会员状态查询")
        // Only a real JSON boolean passes; "true" as a string yields null and is rejected like
        // false.
        val success = json.opt("success") as? Boolean
        if (success == null) {
            error("会员状态查询 未返回成功结果，无法确认会员状态；未展示充值二维码")
        }
        if (!success) {
            error("会员状态查询 未返回成功结果，无法确认会员状态；未展示充值二维码")
        }
        val isVip = json.opt("is_vip") as? Boolean
        if (isVip == null) {
            error("会员状态查询 未返回明确的会员状态（is_vip），已拒绝继续；未展示充值二维码")
        }
        // A missing or JSON-null license becomes "", a string is trimmed, and any other type
        // (number, object) aborts.
        val offlineLicenseValue = json.opt("offline_license")
        val offlineLicense = when {
            offlineLicenseValue == null || offlineLicenseValue == JSONObject.NULL -> ""
            offlineLicenseValue is String -> offlineLicenseValue.trim()
            else -> error("会员状态查询 返回的离线许可证格式异常，已拒绝继续；未展示充值二维码")
        }
        return ActivationResult(
            offlineLicense = offlineLicense,
            isVip = isVip,
        )
    }

    /**
     * Turns OkHttp's callback API into a suspend call. If the coroutine is cancelled, the
     * in-flight call is cancelled too.
     */
    private suspend fun executeRequest(request: Request, label: String): String {
        return suspendCancellableCoroutine { continuation ->
            val call = httpClient.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    continuation.resumeWith(
                        runCatching {
                            // use closes the response whether validation passes or throws.
                            response.use { ej ->
                                validateResponse(this@PaymentApiClient, request.url, ej, label)
                                ej.body?.string().orEmpty()
                            }
                        },
                    )
                }
            })
        }
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        private fun parseJson(body: String, label: String): JSONObject {
            return try {
                JSONObject(body)
            } catch (e: JSONException) {
                error("$label 返回内容不是有效 JSON，疑似被拦截；未展示充值二维码")
            }
        }

        /**
         * Accepts only a bare HTTPS origin: no credentials, query or fragment, and an encoded path
         * of exactly "/". An origin with any path segment is refused.
         */
        private fun parseBaseUrl(rawUrl: String, label: String): HttpUrl {
            val parsed = rawUrl.trim().toHttpUrlOrNull()
            if (parsed == null || parsed.username.isNotEmpty() || parsed.password.isNotEmpty() ||
                parsed.query != null || parsed.fragment != null || parsed.encodedPath != "/"
            ) {
                error("$label 地址配置无效，已中止；未展示充值二维码")
            }
            if (parsed.scheme != "https") {
                error("$label 仅允许 HTTPS，已拒绝不安全的连接；未展示充值二维码")
            }
            return parsed
        }

        /**
         * Swaps in the given path, appends the query pairs, then checks that scheme, host and port
         * are unchanged, the path survived unencoded, and exactly one query entry exists per pair.
         */
        private fun buildUrl(base: HttpUrl, path: String, vararg queryParams: Pair<String, String>): HttpUrl {
            val url = base.newBuilder().encodedPath(path).apply {
                queryParams.forEach { (name, value) -> addQueryParameter(name, value) }
            }.build()
            if (url.scheme != base.scheme || url.host != base.host || url.port != base.port ||
                url.encodedPath != path || url.querySize != queryParams.size
            ) {
                error("接口地址装配失败，已中止；未展示充值二维码")
            }
            return url
        }

        private fun validateResponse(
            client: PaymentApiClient,
            requestUrl: HttpUrl,
            response: Response,
            label: String,
        ) {
            // This is the URL of the request that produced the response, so it is compared field
            // by field with the URL that was sent.
            val responseUrl = response.request.url
            if (responseUrl.scheme != requestUrl.scheme || responseUrl.host != requestUrl.host ||
                responseUrl.port != requestUrl.port || responseUrl.encodedPath != requestUrl.encodedPath ||
                responseUrl.encodedQuery != requestUrl.encodedQuery
            ) {
                error("$label 的响应来自非预期地址，已拒绝；未展示充值二维码")
            }

            // Redirects and auth failures get their own messages first. A 401 or 403 is reported
            // as a signature or clock problem.
            when (response.code) {
                in 300..399 -> {
                    error("$label 被重定向，已拒绝跟随；未展示充值二维码")
                }
                401, 403 -> {
                    error("请求签名校验失败，请检查系统时间或更新官方安装包")
                }
            }
            // Any non-200 status is refused, 2xx codes such as 204 included. Codes of 500 and up
            // are worded as temporary.
            if (response.code != 200) {
                if (response.code >= 500) {
                    error("$label 服务器暂时不可用（HTTP ${response.code}），请稍后重试；未展示充值二维码")
                } else {
                    error("$label 返回异常状态（HTTP ${response.code}），已拒绝继续；未展示充值二维码")
                }
            }
        }
    }
}
