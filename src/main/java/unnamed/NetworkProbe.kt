/*
 * Runs network diagnostics: runFullCheck hands a shared JSONArray to NetworkDiagnosisJob under a
 * 110-second limit and returns the array as JSON text. The probe functions each open one TCP
 * connection, TLS handshake or HTTP request and return one JSONObject entry built by buildResult.
 * Each probe links cancellation of its coroutine to closing its socket or cancelling its call, so
 * blocking work stops early, and it rethrows cancellation instead of recording it. Failures become
 * short labels through describeError, and the HTTP probe takes its failed stage from its
 * ProbeStage listener.
 */
@file:OptIn(InternalCoroutinesApi::class)

package unnamed

import android.content.Context
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.ConnectionPool
import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.TlsVersion
import org.json.JSONArray
import org.json.JSONObject
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext

object NetworkProbe {

    suspend fun runFullCheck(context: Context): String {
        val stages = JSONArray()
        // Entries the job has already put into stages are kept after a timeout, because the array
        // is shared rather than returned from the block; a timeout only makes completed null.
        val completed = withTimeoutOrNull(110_000L) {
            NetworkDiagnosisJob(context, stages).invoke()
            true
        }
        if (completed == null) {
            // ms is 0 because this marker records that the time limit was reached, not a measured
            // duration.
            stages.put(buildResult(0L, "全检状态", "已到总时限"))
        }
        return stages.toString()
    }

    suspend fun probeTcp(label: String, address: InetAddress): JSONObject {
        val started = System.nanoTime()
        val socket = Socket()
        val jobContext = coroutineContext
        // onCancelling runs the handler as soon as cancellation starts, closing the socket so a
        // connect blocked for up to 3000 ms returns at once; invokeImmediately runs it right away
        // if the job is already cancelling.
        val cancelHandle = jobContext[Job]?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) {
            runCatching { socket.close() }
        }
        return try {
            socket.connect(InetSocketAddress(address, 443), 3000)
            buildResult(
                ms = (System.nanoTime() - started) / 1_000_000L,
                label = label,
                result = "连接成功"
            ).put("stage", "TCP")
        } catch (error: Exception) {
            // If the failure came from the handler closing the socket, this throws
            // CancellationException, so no result entry is produced; any other error is turned
            // into a label.
            jobContext.ensureActive()
            buildResult(
                ms = (System.nanoTime() - started) / 1_000_000L,
                label = label,
                result = describeError(error)
            ).put("stage", "TCP")
        } finally {
            // Removing the handler first means a finished probe leaves nothing attached to a job
            // that outlives it.
            cancelHandle?.dispose()
            socket.close()
        }
    }

    suspend fun probeTls(
        label: String,
        address: InetAddress,
        tlsVersion: String
    ): JSONObject {
        val started = System.nanoTime()
        // Records how far the probe got: it stays TCP if connect fails and becomes TLS once the
        // TLS layer is being set up, and the catch block reports it.
        var stage = "TCP"
        val socket = Socket()
        val jobContext = coroutineContext
        val cancelHandle = jobContext[Job]?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) {
            runCatching { socket.close() }
        }
        var tlsSocket: SSLSocket? = null
        return try {
            require(
                "api.app.example" in setOf("api.app.example", "site.app.example") &&
                    isPublicAddress(address)
            )
            socket.connect(InetSocketAddress(address, 443), 3000)
            // The handshake reads from this socket, so the read timeout bounds it; connect's
            // timeout does not.
            socket.soTimeout = 3000
            stage = "TLS"
            // Layers TLS over the already connected socket for the given host; autoClose true
            // means closing tlsSocket also closes socket.
            tlsSocket = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(socket, "api.app.example", 443, true) as SSLSocket
            // An unsupported version is returned as a result rather than thrown, and finally still
            // closes both sockets.
            if (tlsVersion !in tlsSocket.supportedProtocols) {
                return buildResult((System.nanoTime() - started) / 1_000_000L, label, "不支持")
                    .put("stage", "TLS")
            }
            // With only the requested version enabled, the handshake either negotiates that
            // version or fails.
            tlsSocket.enabledProtocols = arrayOf(tlsVersion)
            tlsSocket.sslParameters = tlsSocket.sslParameters.apply {
                // HTTPS identification makes the handshake check the certificate against the host
                // name, and the SNI entry sends that name to the server.
                endpointIdentificationAlgorithm = "HTTPS"
                serverNames = listOf(SNIHostName("api.app.example"))
            }
            tlsSocket.startHandshake()
            // session.protocol records the version actually negotiated.
            buildResult((System.nanoTime() - started) / 1_000_000L, label, "握手成功")
                .put("stage", "完成")
                .put("tls", tlsSocket.session.protocol)
        } catch (error: Exception) {
            jobContext.ensureActive()
            buildResult((System.nanoTime() - started) / 1_000_000L, label, describeError(error))
                .put("stage", stage)
        } finally {
            cancelHandle?.dispose()
            // The nested try makes socket.close still run if closing tlsSocket throws.
            try {
                tlsSocket?.close()
            } finally {
                socket.close()
            }
        }
    }

    suspend fun probeHttp(
        label: String,
        host: String,
        addresses: List<InetAddress>,
        protocol: Protocol = Protocol.HTTP_1_1,
        modernTls: Boolean = false,
        userAgent: Boolean = false,
        noProxy: Boolean = false,
        connectionClose: Boolean = false,
        path: String = "/",
        useHttps: Boolean = true
    ): JSONObject {
        // Only fixed host and path pairs are accepted, and plain http only for path /; anything
        // else fails require with IllegalArgumentException before any network work.
        val validPath = (host == "site.app.example" && path == "/") ||
            (host == "api.app.example" && path in setOf("/", "/api/jm/v2/chapters/9265604121141291"))
        require(validPath && (useHttps || path == "/"))

        val started = System.nanoTime()
        val stage = ProbeStage()
        stage.label = "准备"
        // Retries and redirects are off so a 3xx status or a first connection failure is reported
        // as it is; the pool keeps no idle connections, so each probe opens a fresh connection,
        // and callTimeout caps the whole call at 5 s.
        val clientBuilder = OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(3L, TimeUnit.SECONDS)
            .readTimeout(3L, TimeUnit.SECONDS)
            .callTimeout(5L, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(0, 1L, TimeUnit.SECONDS))
            .eventListener(stage)
            .protocols(if (protocol == Protocol.HTTP_2) {
                // OkHttp requires HTTP/1.1 in the list next to HTTP/2; ALPN decides which one is
                // used, and response.protocol reports it.
                listOf(Protocol.HTTP_2, Protocol.HTTP_1_1)
            } else {
                listOf(Protocol.HTTP_1_1)
            })
        if (addresses.isNotEmpty()) {
            // Resolve the probed host to the given addresses only.
            clientBuilder.dns(object : Dns {
                // Any other host name still goes to system DNS.
                override fun lookup(hostname: String): List<InetAddress> =
                    if (hostname == host) addresses else Dns.SYSTEM.lookup(hostname)
            })
        }
        if (noProxy) {
            clientBuilder.proxy(Proxy.NO_PROXY)
        }
        if (modernTls) {
            // Only a TLS 1.2 spec built on MODERN_TLS is given, so a server needing another
            // version fails, and with no cleartext spec an http URL is refused.
            clientBuilder.connectionSpecs(listOf(
                ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build()
            ))
        }
        val client = clientBuilder.build()
        val requestBuilder = Request.Builder()
            .url("${if (useHttps) "https" else "http"}://$host$path")
        if (userAgent) {
            requestBuilder.header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 Chrome/130.0.0.0 Mobile Safari/537.36"
            )
        }
        if (connectionClose) {
            requestBuilder.header("Connection", "close")
        }
        val request = requestBuilder.build()
        val call = client.newCall(request)
        val jobContext = coroutineContext
        // Cancelling the coroutine cancels the OkHttp call, which makes the blocking execute or
        // body read throw.
        val cancelHandle = jobContext[Job]?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) {
            call.cancel()
        }
        try {
            var result: JSONObject
            call.execute().use { response: Response ->
                val builtResult = buildResult(0L, label, "HTTP ${response.code}").put("protocol", response.protocol.toString())
                val handshake = response.handshake
                if (handshake != null) {
                    builtResult.put("tls", handshake.tlsVersion.javaName)
                    (handshake.peerCertificates.firstOrNull() as? X509Certificate)?.let { certificate ->
                        builtResult.put(
                            "certExpires",
                            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                                // UTC with Locale.US gives the same yyyy-MM-dd text on every
                                // device, whatever its zone or locale.
                                timeZone = TimeZone.getTimeZone("UTC")
                            }.format(certificate.notAfter)
                        )
                    }
                }
                response.body?.byteStream()?.use { input ->
                    val buffer = ByteArray(4096)
                    var total = 0
                    // Read at most 64 KiB of the body.
                    while (total < 65536) {
                        // Checked once per chunk, so cancellation also stops a slow body between
                        // reads.
                        jobContext.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        // Example: 16 full 4096-byte reads reach 65536 and end the loop; the rest
                        // of the body is not read before the stream closes.
                        total += count
                    }
                }
                result = builtResult.put("stage", "完成").put("ms", (System.nanoTime() - started) / 1_000_000L)
            }
            return result
        } catch (error: Exception) {
            jobContext.ensureActive()
            // As in probeTcp, cancellation is rethrown rather than recorded, and the stage comes
            // from the listener's label, falling back to 准备 when the label is not one of
            // STAGE_NAMES.
            return buildResult(
                ms = (System.nanoTime() - started) / 1_000_000L,
                label = label,
                result = describeError(error)
            ).put(
                "stage",
                stage.label.takeIf { it in STAGE_NAMES } ?: "准备"
            )
        } finally {
            cancelHandle?.dispose()
            // Each probe builds its own client, so its pool is emptied and its dispatcher threads
            // are shut down here instead of being left idle.
            client.connectionPool.evictAll()
            (client.dispatcher.executorService as ThreadPoolExecutor).shutdown()
        }
    }

    fun buildResult(ms: Long, label: String, result: String): JSONObject {
        return JSONObject()
            .put("label", label)
            .put("result", result)
            .put("ms", ms)
    }

    fun describeError(error: Exception): String {
        // generateSequence stops at the first null cause, and take(8) limits the walk to eight
        // throwables, so a long chain stays bounded.
        val flattened = generateSequence<Throwable>(error) { cause -> cause.cause }
            .take(8)
            .toList()
        // Message checks over the whole chain run before type checks on error itself, so an
        // SSLException caused by a connection reset yields 连接重置 rather than TLS失败.
        return when {
            // Matches messages mentioning CLEARTEXT, such as the one OkHttp raises when an http
            // URL is refused.
            flattened.any { cause ->
                cause.message?.contains("CLEARTEXT", ignoreCase = true) == true
            } -> "系统禁止明文"
            flattened.any { cause ->
                cause.message?.contains("reset", ignoreCase = true) == true
            } -> "连接重置"
            flattened.any { cause ->
                cause is SocketTimeoutException || cause is InterruptedIOException
            } -> "超时"
            // UnknownHostException and the types below are matched only on error itself, not on
            // its causes.
            error is UnknownHostException -> "DNS失败"
            error is SSLException -> "TLS失败"
            error is SocketTimeoutException || error is InterruptedIOException -> "超时"
            error is ConnectException -> "连接失败"
            error is SocketException ->
                if (error.message?.contains("reset", ignoreCase = true) == true) "连接重置" else "连接中断"
            else -> "请求失败"
        }
    }

    /**
     * Any address that is neither IPv4 nor IPv6 is rejected.
     */
    fun isPublicAddress(address: InetAddress): Boolean {
        when (address) {
            is Inet4Address -> {
                // An IPv4 address passes only if DnsResolver.parseIpv4 returns non-null for its
                // dotted text; a null hostAddress becomes empty text.
                if (DnsResolver.parseIpv4(address.hostAddress.orEmpty()) == null) return false
            }
            is Inet6Address -> {
                if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress || address.isMulticastAddress) return false
                // Masking with 0xFF turns the signed byte into 0 to 255.
                val first = address.address[0].toInt() and 0xFF
                val second = address.address[1].toInt() and 0xFF
                // Requires the 2000::/3 block: for fe80::1 the first byte 0xFE masked with 0xE0
                // gives 0xE0, not 0x20, so it is rejected, while 2606:4700:: gives 0x20 and
                // passes.
                if ((first and 0xE0) != 0x20) return false
                if (first == 0x20 && second == 0x01) {
                    val typeHash = listOf(
                        address.address[2].toInt() and 0xFF,
                        address.address[3].toInt() and 0xFF
                    )
                    // 2001:db8::/32 documentation range
                    if (typeHash == listOf(0x0D, 0xB8)) return false
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * Stage labels that probeHttp accepts from its listener when reporting where a request failed.
     */
    val STAGE_NAMES = setOf("准备", "DNS", "TCP", "TLS", "HTTP发送", "HTTP响应", "响应正文", "完成")

    // The names NetworkDiagnosisJob calls the probes by.
    fun entry(ms: Long, label: String, result: String): JSONObject = buildResult(ms, label, result)

    suspend fun tcpConnect(label: String, address: InetAddress): JSONObject = probeTcp(label, address)

    suspend fun tlsHandshake(label: String, address: InetAddress, tlsVersion: String): JSONObject =
        probeTls(label, address, tlsVersion)

    /** An unauthenticated probe asks for the chapter path; an HTTP redirect probe uses plain http. */
    suspend fun httpRequest(
        caseName: String,
        host: String,
        ipAddresses: List<InetAddress>,
        preferHttp2: Boolean = false,
        tls12Only: Boolean = false,
        browserUserAgent: Boolean = false,
        disableReuse: Boolean = false,
        noSystemProxy: Boolean = false,
        httpRedirect: Boolean = false,
        unauthenticated: Boolean = false,
    ): JSONObject = probeHttp(
        caseName,
        host,
        ipAddresses,
        protocol = if (preferHttp2) Protocol.HTTP_2 else Protocol.HTTP_1_1,
        modernTls = tls12Only,
        userAgent = browserUserAgent,
        noProxy = noSystemProxy,
        connectionClose = disableReuse,
        path = if (unauthenticated) "/api/jm/v2/chapters/9265604121141291" else "/",
        useHttps = !httpRedirect,
    )

    fun errorText(error: Exception): String = describeError(error)

    fun isUsableAddress(address: InetAddress): Boolean = isPublicAddress(address)
}
