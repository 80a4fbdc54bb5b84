/*
 * Builds a network diagnostic report by appending JSON entries to a caller-supplied array, in a
 * fixed order. It first records local facts from ConnectivityManager, proxy settings and the OS
 * version. Then it adds the entries from DnsResolver.resolveAll. It resolves the API and site
 * hosts on the IO dispatcher, each with a timeout, and runs TCP, TLS and HTTP probes against the
 * usable addresses. It also makes one direct HttpsURLConnection request. The caller reads the
 * results from the array it passed in.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

class NetworkDiagnosisJob(
    private val context: Context,
    private val array: JSONArray
) {

    @OptIn(InternalCoroutinesApi::class)
    suspend operator fun invoke(): Boolean {

        // The local facts are collected here and added to the array in one pass, before any DNS or
        // network probe entry.
        val data = mutableListOf<JSONObject>()
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

        // VPN is tested before WiFi and cellular, so a VPN running over WiFi is reported as VPN.
        val netType = when {
            capabilities == null -> "未知"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "移动网络"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "以太网"
            else -> "其他"
        }

        data.add(NetworkProbe.entry(0L, "网络类型", netType))

        // This only checks whether a default proxy is set. It does not try to reach the proxy.
        val systemProxyReachable = if (connectivityManager.defaultProxy != null) "已配置" else "未配置"
        data.add(NetworkProbe.entry(0L, "系统代理", systemProxyReachable))

        val proxyTypes = try {
            ProxySelector.getDefault()?.select(URI("https://api.app.example/"))
        } catch (e: Exception) {
            null
        }

        // A null list, from a missing selector or a thrown exception, gives the "unknown" label.
        // An empty list counts as direct, and a single non-DIRECT entry is enough to count as
        // proxied.
        val nativeProxyChoice = when {
            proxyTypes.isNullOrEmpty() -> if (proxyTypes == null) "未知" else "直连"
            proxyTypes.any { it.type() != Proxy.Type.DIRECT } -> "代理"
            else -> "直连"
        }

        data.add(NetworkProbe.entry(0L, "原生代理选择", nativeProxyChoice))

        val backgroundRestrictionStatus = when (connectivityManager.restrictBackgroundStatus) {
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> "限制后台"
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> "应用豁免"
            else -> "未限制"
        }

        data.add(NetworkProbe.entry(0L, "省流量策略", backgroundRestrictionStatus))

        val linkProperties = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)

        // Private DNS status needs API 28 (P) or later. Missing link properties count as not
        // enabled.
        val privateDnsStatus = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> "不支持"
            linkProperties?.isPrivateDnsActive == true -> "已启用"
            else -> "未启用"
        }

        data.add(NetworkProbe.entry(0L, "系统私有DNS", privateDnsStatus))

        data.add(NetworkProbe.entry(0L, "系统版本", "Android ${Build.VERSION.SDK_INT}"))

        data.forEach { array.put(it) }

        val extraEntries = JSONArray(DnsResolver.resolveAll())
        for (i in 0 until extraEntries.length()) {
            array.put(extraEntries.getJSONObject(i))
        }

        // A timeout and a lookup failure both give an empty list, so neither case is told apart
        // from "no addresses" further down.
        val systemIpAddresses = withTimeoutOrNull(4000L) {
            CoroutineScope(Dispatchers.IO).async {
                try { InetAddress.getAllByName("api.app.example").toList() } catch (e: Exception) { emptyList() }
            }.await()
        } ?: emptyList()

        val addresses = systemIpAddresses.filter { NetworkProbe.isUsableAddress(it) }

        val siteIpAddresses = withTimeoutOrNull(4000L) {
            CoroutineScope(Dispatchers.IO).async {
                try { InetAddress.getAllByName("site.app.example").toList() } catch (e: Exception) { emptyList() }
            }.await()
        } ?: emptyList()

        val siteAddresses = siteIpAddresses.filter { NetworkProbe.isUsableAddress(it) }

        val ipv4Addresses = addresses.filterIsInstance<Inet4Address>()
        val ipv6Addresses = addresses.filterIsInstance<Inet6Address>()

        // The TCP and TLS probes use only the first IPv4 address. With no IPv4 address, only a
        // placeholder entry is written and the TLS entries are skipped.
        if (ipv4Addresses.isEmpty()) {
            array.put(NetworkProbe.entry(0L, "TCP API IPv4", "无IPv4"))
        } else {
            array.put(NetworkProbe.tcpConnect("TCP API IPv4", ipv4Addresses.first()))
            array.put(NetworkProbe.tlsHandshake("TLS API 1.2", ipv4Addresses.first(), "TLSv1.2"))
            array.put(NetworkProbe.tlsHandshake("TLS API 1.3", ipv4Addresses.first(), "TLSv1.3"))
        }
        if (ipv6Addresses.isEmpty()) array.put(NetworkProbe.entry(0L, "TCP API IPv6", "无IPv6")) else array.put(NetworkProbe.tcpConnect("TCP API IPv6", ipv6Addresses.first()))

        array.put(NetworkProbe.httpRequest(caseName =  "官网默认", host = "site.app.example", ipAddresses = siteAddresses))
        if (ipv4Addresses.isNotEmpty()) {
            // Sends the site request to the first API IPv4 address, as a comparison with the
            // site's own addresses resolved above.
            array.put(NetworkProbe.httpRequest(caseName =  "官网同IP对照", host = "site.app.example", ipAddresses = ipv4Addresses.take(1)))
        }

        // Elapsed time is computed in nanoseconds and divided by 1,000,000 to get milliseconds.
        // For example, 250,000,000 ns is recorded as 250.
        val startTime = System.nanoTime()
        val connection = URL(SignedDomainResolver.originFor("api") + "/").openConnection() as HttpsURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        // With redirects turned off, a 3xx answer is recorded as its own status code.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Connection", "close")
        // Drop the connection as soon as the coroutine is cancelled
        val cancelHandle = coroutineContext[Job]?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) {
            connection.disconnect()
        }
        val systemHttpsResult = try {
            val status = "HTTP " + connection.responseCode
            NetworkProbe.entry((System.nanoTime() - startTime) / 1000000L, "系统HTTPS", status)
        } catch (e: Exception) {
            // A disconnect caused by cancellation shows up here as an I/O error. Rethrowing the
            // cancellation stops that error from being recorded as a probe result.
            coroutineContext.ensureActive()
            val status = NetworkProbe.errorText(e)
            NetworkProbe.entry((System.nanoTime() - startTime) / 1000000L, "系统HTTPS", status)
        } finally {
            // The handler is removed before the final disconnect, so a later cancel doesn't act on
            // this connection again.
            cancelHandle?.dispose()
            connection.disconnect()
        }
        array.put(systemHttpsResult)

        // The API variants below all get the full IPv4 list, even when it is empty. Each flag
        // changes a single aspect of the request, so the results can be compared with one another.
        array.put(NetworkProbe.httpRequest(caseName =  "API HTTP1", host = "api.app.example", ipAddresses = ipv4Addresses))
        array.put(NetworkProbe.httpRequest(caseName =  "API HTTP2优先", host = "api.app.example", ipAddresses = ipv4Addresses, preferHttp2 = true))
        array.put(NetworkProbe.httpRequest(caseName =  "API TLS1.2 HTTP1", host = "api.app.example", ipAddresses = ipv4Addresses, tls12Only = true))
        array.put(NetworkProbe.httpRequest(caseName =  "API 浏览器UA", host = "api.app.example", ipAddresses = ipv4Addresses, browserUserAgent = true))
        array.put(NetworkProbe.httpRequest(caseName =  "API 禁复用", host = "api.app.example", ipAddresses = ipv4Addresses, disableReuse = true))
        array.put(NetworkProbe.httpRequest(caseName =  "API 无系统代理", host = "api.app.example", ipAddresses = ipv4Addresses, noSystemProxy = true))
        if (ipv6Addresses.isEmpty()) {
            array.put(NetworkProbe.entry(0L, "API IPv6", "无IPv6"))
        } else {
            array.put(NetworkProbe.httpRequest(caseName =  "API IPv6", host = "api.app.example", ipAddresses = ipv6Addresses))
        }
        array.put(NetworkProbe.httpRequest(caseName =  "API HTTP重定向", host = "api.app.example", ipAddresses = ipv4Addresses, httpRedirect = true))
        array.put(NetworkProbe.httpRequest(caseName =  "API 未鉴权校验", host = "api.app.example", ipAddresses = ipv4Addresses, unauthenticated = true))

        // Once the code reaches this point it always returns true. Exceptions from the steps above
        // propagate to the caller instead.
        return true
    }

}
