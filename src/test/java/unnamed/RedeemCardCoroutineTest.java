package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RedeemCardCoroutineTest {
    private final Map saved = SignedDomainResolver.origins;
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restore() {
        SignedDomainResolver.origins = saved;
    }

    private Pair redeem(StubServer server, String card) throws Exception {
        LinkedHashMap origins = new LinkedHashMap(SignedDomainResolver.defaultOrigins);
        origins.put("vip", server.url());
        SignedDomainResolver.origins = origins;
        return (Pair) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new RedeemCardCoroutine(card, context, "", null));
    }

    @Test
    public void anEmptyCardAndAnyCardWithoutTheSecurityLibraryAreRefusedBeforeAnyRequest() throws Exception {
        try (StubServer server = new StubServer()) {
            server.serveJson("/api/account.php", "action=vip_redeem", "{\"success\":true,\"is_permanent\":true}");
            Pair empty = redeem(server, "   ");
            assertEquals(Boolean.FALSE, empty.getFirst());
            assertEquals("请输入有效的激活卡密", empty.getSecond());
            try {
                redeem(server, " ab12-cd34 ");
                fail("redeemed without a machine id");
            } catch (IllegalArgumentException expected) {
                assertEquals("VIP安全校验未通过", expected.getMessage());
            }
            assertTrue(server.requests().isEmpty());
            assertEquals(false, ((VipStatus) VipManager.vipStatus.getValue()).active);
        }
    }
}
