/*
 * Tests NetworkProbe's checks without touching the network. It covers which host and flag
 * combinations httpRequest refuses, which resolved addresses count as usable, and how errorText
 * turns exceptions into short labels. The refusal checks call the suspend function from Java with
 * a continuation that does nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import javax.net.ssl.SSLHandshakeException;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import org.junit.Test;

public class NetworkProbeTest {
    /** The host and path check runs before the probe suspends, so no coroutine is needed to see it refuse. */
    private static void assertProbeRefused(String host, boolean httpRedirect, boolean unauthenticated) {
        // From Java, a Kotlin suspend function takes a Continuation as its last parameter. This
        // one is never resumed, because the refusal must happen as an exception from the call
        // itself.
        Continuation<Object> unused = new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
            }
        };
        try {
            // Only the last two flags vary, and the five booleans before them stay false. If the
            // call returns instead of throwing, fail reports the host.
            NetworkProbe.INSTANCE.httpRequest("case", host, Collections.emptyList(), false, false, false, false, false,
                    httpRedirect, unauthenticated, unused);
            fail("probed " + host);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void probesReachOnlyTheDiagnosedHostsAndPaths() {
        assertProbeRefused("evil.example", false, false);
        // site.app.example is refused when the call is unauthenticated. api.app.example is refused
        // when the call is both unauthenticated and follows an HTTP redirect.
        assertProbeRefused("site.app.example", false, true);
        assertProbeRefused("api.app.example", true, true);
    }

    @Test
    public void onlyPublicAddressesAreProbed() throws Exception {
        // One public IPv4 address and one public IPv6 address must be usable.
        assertTrue(NetworkProbe.INSTANCE.isUsableAddress(InetAddress.getByName("1.2.3.4")));
        assertTrue(NetworkProbe.INSTANCE.isUsableAddress(InetAddress.getByName("2a00:1450::1")));
        // The refused addresses are IPv4 loopback, two private ranges, shared address space
        // 100.64/10, IPv6 loopback, link-local, the 2001:db8 documentation prefix, and fc00
        // unique-local.
        for (String address : new String[]{"127.0.0.1", "10.1.2.3", "192.168.1.1", "100.64.0.1", "::1", "fe80::1", "2001:db8::1", "fc00::1"}) {
            assertFalse(address, NetworkProbe.INSTANCE.isUsableAddress(InetAddress.getByName(address)));
        }
    }

    @Test
    public void failuresAreNamedByCauseThenByType() {
        // The cause is examined first: an IOException wrapping a reset SocketException gets the
        // reset label, not the generic one.
        assertEquals("连接重置", NetworkProbe.INSTANCE.errorText(new IOException("x", new SocketException("Connection reset"))));
        // This label is chosen by the exception's message text, not its type.
        assertEquals("系统禁止明文", NetworkProbe.INSTANCE.errorText(new IOException("CLEARTEXT communication not permitted")));
        assertEquals("超时", NetworkProbe.INSTANCE.errorText(new IOException("x", new SocketTimeoutException())));
        assertEquals("DNS失败", NetworkProbe.INSTANCE.errorText(new UnknownHostException("h")));
        assertEquals("TLS失败", NetworkProbe.INSTANCE.errorText(new SSLHandshakeException("h")));
        assertEquals("连接失败", NetworkProbe.INSTANCE.errorText(new ConnectException("refused")));
        assertEquals("连接中断", NetworkProbe.INSTANCE.errorText(new SocketException("broken pipe")));
        // An IOException that matches no cause, message or type falls back to the generic label.
        assertEquals("请求失败", NetworkProbe.INSTANCE.errorText(new IOException("other")));
    }
}
