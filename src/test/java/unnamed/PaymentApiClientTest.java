/*
 * Checks that PaymentApiClient's constructor refuses api and vip origins that are empty, plain
 * http, carry a path, user info or a query. Each case swaps the static
 * SignedDomainResolver.origins map, and @After puts the original back.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

public class PaymentApiClientTest {
    /**
     * The map in use when the test instance is created is captured so that restore can reinstate
     * it for later tests.
     */
    private final Map saved = SignedDomainResolver.origins;

    @After
    public void restore() {
        SignedDomainResolver.origins = saved;
    }

    private static void useOrigins(String api, String vip) {
        // Starting from a copy of the defaults keeps every other origin valid, so only api and vip
        // can cause the refusal.
        LinkedHashMap origins = new LinkedHashMap(SignedDomainResolver.defaultOrigins);
        origins.put("api", api);
        origins.put("vip", vip);
        SignedDomainResolver.origins = origins;
    }

    @Test
    public void baseUrlsMustBeBareHttpsOrigins() {
        String[][] refused = {{"", "https://vip.example.com"}, {"http://api.example.com", "https://vip.example.com"},
                {"https://api.example.com", "https://vip.example.com/shop/"}, {"https://u:p@api.example.com", "https://vip.example.com"},
                {"https://api.example.com?x=1", "https://vip.example.com"}};
        for (String[] pair : refused) {
            useOrigins(pair[0], pair[1]);
            try {
                new PaymentApiClient();
                fail("accepted " + pair[0] + " / " + pair[1]);
            } catch (IllegalStateException expected) {
                // Only a fragment of the message is checked, so the rest of the wording can
                // change.
                assertTrue(expected.getMessage().contains("未展示充值二维码"));
            }
        }
        // A lone trailing slash on the vip origin is accepted, unlike the "/shop/" path above.
        useOrigins("https://api.example.com", "https://vip.example.com/");
        new PaymentApiClient();
    }
}
