package com.welrarex.h2read_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;
import unnamed.SignedDomainResolver;
import unnamed.VipManager;
import unnamed.VipStatus;

/**
 * The VIP channel (NativeCallDispatcher kind 2) against an HTTPS stub of the account and payment
 * server. The native library h2sec is absent, so no machine id can be read: the code refuses
 * every status, purchase and redeem check before it sends a request, whatever the server would say.
 */
@RunWith(RobolectricTestRunner.class)
public class VipChannelTest {
    private static final String CHANNEL = "h2read/vip";
    private static final String REFUSED = "VIP安全或服务校验未通过；未生成付款入口或授予权益，请检查官方签名及网络";
    private final Map<?, ?> origins = SignedDomainResolver.origins;
    private final String updatesUrl = SignedDomainResolver.updatesUrl;
    private StubServer stub;
    private DartSide dart;

    @Before
    public void start() throws Exception {
        stub = new StubServer(0, "vip.test");
        System.setProperty("h2read.server", stub.url());
        // The stub answers as the real server does for a device that has not paid.
        stub.serveJson("/api/account.php", "action=vip_query", "{\"success\":true,\"is_vip\":false}");
        stub.serveJson("/api/account.php", "action=vip_redeem", "{\"success\":false,\"error\":\"卡密无效\"}");
        stub.serveJson("/api/fanqie/queue", null, new JSONObject().put("source", "fanqie").put("pending", new JSONArray())
                .put("tasks", new JSONArray()).put("nodes", new JSONArray()).put("pending_count", 0).toString());
        stub.serve("/buy.html", null, 200, "text/html", "<form id=\"orderForm\" action=\"/api/pay.php\"></form>".getBytes(StandardCharsets.UTF_8));
        VipManager.vipStatus.setValue(new VipStatus(false, false, false, 0L, "未开通", 0));
        dart = DartSide.start();
        // Trusted from here on, so that a request the code made would reach the stub.
        System.setProperty("javax.net.ssl.trustStore", stub.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", StubServer.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @After
    public void tearDown() {
        for (String name : new String[]{"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType", "h2read.server"}) {
            System.clearProperty(name);
        }
        stub.close();
        // The setting points the resolver's static origins at the stub; they are put back.
        SignedDomainResolver.origins = origins;
        SignedDomainResolver.updatesUrl = updatesUrl;
    }

    @Test
    public void localStatusGrantsNoTrialAndNoLicenceWithoutTheNativeLibrary() throws Exception {
        assertRefused(dart.call(CHANNEL, "localStatus", null));
        SharedPreferences prefs = dart.activity.getSharedPreferences("h2read_vip_prefs", Context.MODE_PRIVATE);
        assertFalse(prefs.contains("first_launch_time"));
        assertFalse(new File(dart.activity.getFilesDir(), ".h2_sec_anchor").exists());

        // A stored licence signed with a key that is not the app's changes nothing.
        byte[] payload = "{\"vip_type\":\"permanent\",\"expire_time\":9999999999}".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        signer.update(payload);
        prefs.edit().putString("offline_rsa_license", "LIC." + Base64.encodeToString(payload, Base64.NO_WRAP) + "."
                + Base64.encodeToString(signer.sign(), Base64.NO_WRAP)).commit();
        assertRefused(dart.call(CHANNEL, "localStatus", null));
    }

    @Test
    public void refreshPreflightAndRedeemAreRefusedBeforeAnyRequestEvenWhenTheServerSaysPaid() throws Exception {
        Map<?, ?> empty = (Map<?, ?>) dart.call(CHANNEL, "redeem", Map.of("card", "  ")).value;
        assertEquals(List.of(false, "请输入有效的激活卡密", false), List.of(empty.get("success"), empty.get("message"), empty.get("active")));
        assertRefused(dart.call(CHANNEL, "refresh", null));
        assertRefused(dart.call(CHANNEL, "purchasePreflight", null));
        assertRefused(dart.call(CHANNEL, "redeem", Map.of("card", "abcd-1234", "token", "t")));

        // Set by this test alone: the server answers paid, with a licence for any device.
        stub.serveJson("/api/account.php", "action=vip_query", "{\"success\":true,\"is_vip\":true,\"offline_license\":\"LIC.e30=.e30=\"}");
        stub.serveJson("/api/account.php", "action=vip_redeem", "{\"success\":true,\"is_permanent\":true}");
        assertRefused(dart.call(CHANNEL, "refresh", null));
        assertRefused(dart.call(CHANNEL, "redeem", Map.of("card", "abcd-1234")));
        assertEquals(List.of(), stub.requests());
    }

    private static void assertRefused(DartExecutor.Reply reply) {
        assertEquals(List.of("error", "vip", REFUSED), List.of(reply.kind, reply.errorCode, reply.errorMessage));
        assertFalse(((VipStatus) VipManager.vipStatus.getValue()).active);
    }
}
