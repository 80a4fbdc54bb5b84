/*
 * Checks how one fixed host name resolves and connects. resolveAll first asks the system resolver
 * on a single background thread under a time limit, then asks each DNS-over-HTTPS provider in list
 * order through queryDoh and parseDnsAnswer. After each lookup that yields usable addresses,
 * probeResolver sends a request through a client built with those addresses, so each resolver's
 * answer is tried on its own. Every lookup and every probe appends one JSON object holding a
 * label, a status string and elapsed milliseconds, and the whole array is returned as text. Each
 * network call builds its own client and shuts down that client's pool and dispatcher afterwards.
 */
package unnamed

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object DnsResolver {
    private const val HOST = "service-host.example"

    // DNS-over-HTTPS providers as (label, query URL)
    private val providers = listOf(
        "阿里DNS" to "https://dns.alidns.com/resolve?name=$HOST&type=A",
        "腾讯DNS" to "https://doh.pub/dns-query?name=$HOST&type=A",
    )
    /**
     * One worker thread and a queue of one, so at most one system lookup runs and one waits; a
     * further submission while both are taken is rejected with RejectedExecutionException under
     * the default policy.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        30,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(1),
        ThreadFactory { Thread(it) },
    ).apply {
        // Lets the single thread end after 30 idle seconds instead of staying alive for the life
        // of the process.
        allowCoreThreadTimeOut(true)
    }

    /**
     * A fresh client per call with no redirects and no automatic retry, so one request is one
     * attempt; connect and read each get 4 seconds and the whole call 7 seconds.
     */
    private fun buildClient(): OkHttpClient = OkHttpClient.Builder().apply {
        followRedirects(false)
        followSslRedirects(false)
        retryOnConnectionFailure(false)
        connectTimeout(4, TimeUnit.SECONDS)
        readTimeout(4, TimeUnit.SECONDS)
        callTimeout(7, TimeUnit.SECONDS)
    }.build()

    @OptIn(InternalCoroutinesApi::class)
    suspend fun probeResolver(label: String, ips: List<InetAddress>): JSONObject {
        // Throws at once if the caller is already cancelled, before any client or timing is set
        // up.
        coroutineContext.ensureActive()
        val item = JSONObject().put("label", label)
        val start = System.nanoTime()
        // The client is given a DNS hook built from ips, so the request is tied to the addresses
        // this resolver returned.
        val client = buildClient().newBuilder().dns(ResolverInterceptor(ips)).build()
        val dispatcher = client.dispatcher
        val pool = client.connectionPool
        val request = Request.Builder()
            .url(SignedDomainResolver.originFor("api") + "/")
            .build()
        val call = client.newCall(request)
        // With invokeImmediately, a job that is already cancelling cancels the call at once;
        // otherwise a later cancellation aborts the blocking execute from another thread.
        val handle = coroutineContext[Job]
            ?.invokeOnCompletion(onCancelling = true, invokeImmediately = true, handler = { call.cancel() })
        try {
            call.execute().use { response ->
                item.put("result", "HTTP ${response.code} / ${response.message}")
            }
        } catch (e: Exception) {
            // If the failure came from cancelling the call, this rethrows the cancellation instead
            // of recording a status. In the mapping below, order matters: SocketTimeoutException
            // is an InterruptedIOException and ConnectException is a SocketException, so the
            // narrower cases must come first.
            coroutineContext.ensureActive()
            item.put(
                "result",
                when (e) {
                    is UnknownHostException -> "DNS失败"
                    is SSLException -> "TLS失败"
                    is SocketTimeoutException, is InterruptedIOException -> "超时"
                    is ConnectException -> "连接失败"
                    is SocketException ->
                        if (e.message?.contains("reset", ignoreCase = true) == true) "连接重置" else "连接中断"
                    else -> "请求失败"
                },
            )
        } finally {
            // Disposes the cancel hook before cleanup so a late cancellation does not touch a
            // finished call; the pool and dispatcher belong only to this client.
            handle?.dispose()
            pool.evictAll()
            (dispatcher.executorService as ThreadPoolExecutor).shutdown()
        }
        // Elapsed time includes client setup and cleanup; 1_500_000_000 ns becomes 1500 ms.
        return item.put("ms", (System.nanoTime() - start) / 1_000_000)
    }

    /**
     * Any failed check throws, either IllegalArgumentException from require or JSONException for
     * missing or mistyped fields; resolveAll catches both and reports them through its else
     * branch.
     */
    fun parseDnsAnswer(bytes: ByteArray): ArrayList<InetAddress> {
        // The upper bound matches the 16_384-byte cap enforced in queryDoh.
        require(bytes.size in 1..16_384)
        val answer = JSONObject(String(bytes, Charsets.UTF_8))
        // Status 0 means no DNS error; a TC flag marks a truncated answer, and a missing TC counts
        // as not truncated.
        require(answer.getInt("Status") == 0 && !answer.optBoolean("TC", false))
        // Providers may send the question as one object or as an array, and an array must hold
        // exactly one entry.
        val question = when (val rawQuestion = answer.get("Question")) {
            is JSONObject -> rawQuestion
            is JSONArray -> {
                require(rawQuestion.length() == 1)
                rawQuestion.getJSONObject(0)
            }

            else -> throw IllegalArgumentException("invalid DNS question")
        }
        // Record type 1 is an A record
        require(
            question.getString("name").trimEnd('.').equals(HOST, true) &&
                question.getInt("type") == 1,
        )
        // The Answer array must exist and hold 1 to 32 records, so a response with no records is
        // rejected instead of yielding an empty list.
        val rawAnswers = answer.getJSONArray("Answer")
        require(rawAnswers.length() in 1..32)
        val parsed = ArrayList<InetAddress>()
        for (index in 0 until rawAnswers.length()) {
            val record = rawAnswers.getJSONObject(index)
            // Records of other types, or for other names, are skipped, but a matching A record
            // with bad data rejects the whole answer. Names match case-insensitively after
            // trailing dots are trimmed, so "SERVICE-HOST.example." matches.
            if (
                record.getInt("type") == 1 &&
                record.getString("name").trimEnd('.').equals(HOST, true)
            ) {
                val ip = parseIpv4(record.getString("data")) ?: throw IllegalArgumentException("invalid DNS answer")
                // Duplicates are dropped while first-seen order is kept.
                if (ip !in parsed) parsed += ip
            }
        }
        // The 1..8 limit applies after duplicates are removed.
        require(parsed.isNotEmpty() && parsed.size <= 8)
        return parsed
    }

    // Parses a dotted IPv4 literal; null if malformed or in a private, reserved or documentation range.
    fun parseIpv4(value: String): InetAddress? {
        val parts = value.split('.')
        if (parts.size != 4) return null
        // Each part must be 0 or a number of one to three digits with no leading zero, so "010"
        // fails while "999" passes here and fails the 255 check.
        if (!parts.all { it.matches(Regex("0|[1-9][0-9]{0,2}")) }) return null
        val octets = parts.map { it.toInt() }
        if (!octets.all { it <= 255 }) return null
        val first = octets[0]
        val second = octets[1]
        val third = octets[2]
        if (
            first == 0 || first == 10 || first == 127 || first >= 224 ||
            first == 100 && second in 64..127 ||
            first == 169 && second == 254 ||
            first == 172 && second in 16..31 ||
            first == 192 && (second == 168 || second == 0 && (third == 0 || third == 2)) ||
            first == 198 && (second in 18..19 || second == 51 && third == 100) ||
            first == 203 && second == 0 && third == 113
        ) {
            return null
        }
        // Built from raw bytes, so no lookup is done; toByte maps 200 to -56, which keeps the same
        // bit pattern.
        return InetAddress.getByAddress(octets.map { it.toByte() }.toByteArray())
    }

    suspend fun resolveAll(): String {
        val out = JSONArray()
        val systemStart = System.nanoTime()
        // A lookup cannot be interrupted, so it runs as its own task and the timeout does not wait
        // for it. Null means timed out; empty means the host was unknown.
        val systemDns = withTimeoutOrNull(4_000) {
            // The scope is not a child of the caller, so a cancelled caller does not stop this
            // lookup.
            CoroutineScope(executor.asCoroutineDispatcher()).async {
                try {
                    InetAddress.getAllByName(HOST).toList()
                } catch (e: UnknownHostException) {
                    emptyList()
                }
            }.await()
        }
        // A cancellation during the wait surfaces here instead of being recorded as a timeout.
        coroutineContext.ensureActive()
        val system = systemDns.orEmpty()
        // substringBefore strips an IPv6 scope suffix, so "fe80::1%wlan0" is listed as "fe80::1".
        out.put(
            JSONObject().put("label", "系统DNS")
                .put(
                    "result",
                    when {
                        systemDns == null -> "超时"
                        systemDns.isEmpty() -> "DNS失败"
                        else -> "解析成功"
                    },
                ).put("ips", JSONArray(system.map { it.hostAddress?.substringBefore('%') }))
                .put("ms", (System.nanoTime() - systemStart) / 1_000_000),
        )
        val systemIps = if (systemDns == null) {
            emptyList()
        } else {
            // Only IPv4 addresses that pass parseIpv4 are probed, so a system answer made up only
            // of loopback or private addresses is listed but gets no connection row.
            system.filterIsInstance<Inet4Address>().filter { parseIpv4(it.hostAddress ?: "") != null }
        }
        if (systemIps.isNotEmpty()) out.put(probeResolver("系统DNS连接", systemIps))

        for (provider in providers) {
            coroutineContext.ensureActive()
            val start = System.nanoTime()
            val item = JSONObject().put("label", provider.first)
            val ips = try {
                // A non-200 reply, an oversize body or a malformed JSON answer all throw here, and
                // that provider's row then gets a status but no ips.
                val answer = parseDnsAnswer(queryDoh(provider.second))
                item.put("result", "解析成功").put("ips", JSONArray(answer.map { it.hostAddress }))
                answer
            } catch (e: Exception) {
                // Rethrows cancellation so it ends the whole loop instead of marking only this
                // provider as failed.
                coroutineContext.ensureActive()
                item.put(
                    "result",
                    when (e) {
                        is UnknownHostException -> "DNS失败"
                        is SSLException -> "TLS失败"
                        is SocketTimeoutException, is InterruptedIOException -> "超时"
                        is ConnectException -> "连接失败"
                        is SocketException ->
                            if (e.message?.contains("reset", ignoreCase = true) == true) "连接重置" else "连接中断"
                        else -> "请求失败"
                    },
                )
                null
            }
            out.put(item.put("ms", (System.nanoTime() - start) / 1_000_000))
            // The probe row always follows its lookup row, so the output alternates lookup and
            // probe for each provider that succeeded.
            if (!ips.isNullOrEmpty()) out.put(probeResolver(provider.first + "连接", ips))
        }
        return out.toString()
    }

    @OptIn(InternalCoroutinesApi::class)
    private suspend fun queryDoh(url: String): ByteArray {
        val client = buildClient()
        val dispatcher = client.dispatcher
        val pool = client.connectionPool
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/dns-json")
            .build()
        val call = client.newCall(request)
        val handle = coroutineContext[Job]
            ?.invokeOnCompletion(onCancelling = true, invokeImmediately = true, handler = { call.cancel() })
        try {
            return call.execute().use { response ->
                if (response.code != 200) throw IOException("DNS HTTP error")
                val body = response.body ?: throw IOException("empty DNS answer")
                // contentLength is -1 when the length is unknown, which passes here; the read loop
                // below enforces the cap in that case.
                if (body.contentLength() > 16_384) throw IOException("DNS size limit")
                val out = java.io.ByteArrayOutputStream()
                body.byteStream().use { input ->
                    val buffer = ByteArray(2_048)
                    while (true) {
                        // Checked before each read so a cancelled caller stops between chunks.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Counts bytes already kept, so 16_384 bytes are accepted and the first
                        // byte beyond that fails.
                        if (out.size() + read > 16_384) throw IOException("DNS size limit")
                        out.write(buffer, 0, read)
                    }
                }
                out.toByteArray()
            }
        } finally {
            handle?.dispose()
            // Runs on every path, so the per-call client leaves no pooled connections behind.
            pool.evictAll()
            (dispatcher.executorService as ThreadPoolExecutor).shutdown()
        }
    }

}
