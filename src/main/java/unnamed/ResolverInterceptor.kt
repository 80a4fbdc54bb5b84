package unnamed

import java.net.InetAddress
import okhttp3.Dns

/** Answers every host name with the given addresses, so a probe connects only to them. */
class ResolverInterceptor(private val ips: List<InetAddress>) : Dns {
    override fun lookup(hostname: String): List<InetAddress> = ips
}
