package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import kotlin.Pair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VipManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return context.getSharedPreferences("h2read_vip_prefs", Context.MODE_PRIVATE);
    }

    @After
    public void forgetMachineId() {
        VipManager.cachedMachineId = null;
    }

    @Test
    public void licenceThatDoesNotVerifyIsRejected() throws Exception {
        VipManager vip = VipManager.INSTANCE;
        // Without the native library no machine id can be read; a cached one lets the check
        // get past the signature.
        VipManager.cachedMachineId = "H2R-TEST";
        assertEquals(LicenseResult.INVALID_SIGN, vip.verifyLicense(context, ""));
        assertEquals(LicenseResult.INVALID_SIGN, vip.verifyLicense(context, "LIC.abc"));
        assertEquals(LicenseResult.INVALID_SIGN, vip.verifyLicense(context, "KEY.e30=.e30="));

        // Well formed, permanent and unbound, but signed with a key that is not the app's.
        byte[] payload = "{\"vip_type\":\"permanent\",\"expire_time\":9999999999}".getBytes(StandardCharsets.UTF_8);
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(other.getPrivate());
        signer.update(payload);
        String licence = "LIC." + Base64.encodeToString(payload, Base64.NO_WRAP) + "."
                + Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        assertEquals(LicenseResult.INVALID_SIGN, vip.verifyLicense(context, licence));

        prefs().edit().putString("offline_rsa_license", licence).commit();
        assertFalse(vip.tryOfflineLicense(context));
        assertFalse(((VipStatus) VipManager.vipStatus.getValue()).active);
    }

    @Test
    public void clockRollbackIsFlaggedAndStaysFlagged() {
        long now = System.currentTimeMillis() / 1000;
        prefs().edit().putLong("max_observed_time_v2", now + 3600).putBoolean("time_tamper_detected_v2", false).commit();
        Pair clock = VipManager.INSTANCE.readClock(context);
        assertEquals(now + 3600, ((Number) clock.getFirst()).longValue());
        assertEquals(Boolean.TRUE, clock.getSecond());

        // Within the 60 s tolerance nothing new is flagged, but the stored flag is kept.
        prefs().edit().putLong("max_observed_time_v2", now + 30).commit();
        assertEquals(Boolean.TRUE, VipManager.INSTANCE.readClock(context).getSecond());

        // A server time far from the local clock does not clear the flag; a close one does.
        assertFalse(VipManager.INSTANCE.calibrateClock(context, now + 100000));
        assertTrue(VipManager.INSTANCE.calibrateClock(context, now));
        assertEquals(Boolean.FALSE, VipManager.INSTANCE.readClock(context).getSecond());
    }
}
