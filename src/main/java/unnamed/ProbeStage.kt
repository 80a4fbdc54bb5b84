/*
 * OkHttp calls these hooks as a call advances, and each one overwrites label with the step now
 * under way. After a failure, label holds the last step that started, or the initial value if none
 * did.
 */
package unnamed

import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.EventListener

/** Records how far a probe call got, as the stage name NetworkProbe reports a failure under. */
class ProbeStage : EventListener() {
    /**
     * Volatile, so a thread other than the one running the call reads the latest step.
     */
    @Volatile
    var label = "准备"

    override fun dnsStart(call: Call, domainName: String) {
        label = "DNS"
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        label = "TCP"
    }

    override fun secureConnectStart(call: Call) {
        label = "TLS"
    }

    override fun requestHeadersStart(call: Call) {
        label = "HTTP发送"
    }

    override fun responseHeadersStart(call: Call) {
        label = "HTTP响应"
    }

    override fun responseBodyStart(call: Call) {
        label = "响应正文"
    }

    override fun callEnd(call: Call) {
        label = "完成"
    }
}
