/*
 * Decides the VIP status and publishes it through a state flow. A signed offline license takes
 * priority; without one, a one-day trial bound to the machine id and the first launch time
 * applies. Clock reads are kept monotonic in shared preferences and record a sticky tamper flag
 * when the clock goes back; calibrateClock clears that flag when the local time agrees with a
 * server timestamp. The first launch time is also written to an anchor file, and the earlier of
 * the two stored values is used.
 */
package unnamed;

import com.welrarex.sevennovel.data.SecurityEngine;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import okhttp3.OkHttpClient;

public final class VipManager {
    private static final String TAG = "VipManager";
    private static final String PREFS_NAME = "h2read_vip_prefs";
    private static final String KEY_TRIAL_TOKEN_SIGNATURE = "trial_token_seal_v2";
    private static final String KEY_MAX_OBSERVED_TIME = "max_observed_time_v2";
    private static final String KEY_FIRST_LAUNCH = "first_launch_time";
    private static final String KEY_TIME_TAMPERED = "time_tamper_detected_v2";
    private static final String KEY_OFFLINE_LICENSE = "offline_rsa_license";
    private static final String KEY_TRIAL_GRANTED = "trial_granted";
    /**
     * Backward drift allowed before a reading counts as rollback: with a stored maximum of 1000,
     * readings down to 940 pass and 939 flags tampering.
     */
    private static final long CLOCK_ROLLBACK_TOLERANCE_SECONDS = 60L;
    /**
     * Used by calibrateClock as the largest gap, in seconds, between local and server time that
     * still clears the tamper flag.
     */
    private static final long TAMPER_COOLDOWN_SECONDS = 300L;
    /**
     * One day in seconds; also the divisor that turns remaining seconds into a day count.
     */
    private static final long TRIAL_DURATION_SECONDS = 86400L;
    private static final String ANCHOR_FILE_NAME = ".h2_sec_anchor";
    public static final VipManager INSTANCE = new VipManager();
    /**
     * Initial status with every flag false, zero expiry and zero days, shown until a check
     * publishes a real status.
     */
    public static final MutableStateFlow vipStatus = StateFlowKt.MutableStateFlow(new VipStatus(false, false, false, 0L, "未开通", 0));
    public static final StateFlow statusScheduler = FlowKt.asStateFlow(vipStatus);
    public static final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
    public static final OkHttpClient httpClient;

    static {
        // Redirects are returned to the caller rather than followed, and failed connections are
        // not retried.
        OkHttpClient.Builder config = new OkHttpClient.Builder();
        config.connectTimeout(15L, TimeUnit.SECONDS);
        config.readTimeout(20L, TimeUnit.SECONDS);
        config.followRedirects(false);
        config.followSslRedirects(false);
        config.retryOnConnectionFailure(false);
        httpClient = config.build();
    }

    public final void checkVipStatus(android.content.Context context) {
        SecurityEngine.INSTANCE.init(context);
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        // The clock is read first; its time never falls below the stored maximum, and its tamper
        // flag stays set until calibrateClock clears it.
        final Pair clockState = readClock(context);
        long now = ((Number) clockState.getFirst()).longValue();
        boolean tampered = (Boolean) clockState.getSecond();
        String machineId = getMachineId(context);
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0L);
        long anchorFirstLaunch = 0L;
        try {
            java.io.File anchorFile = new java.io.File(context.getFilesDir(), ANCHOR_FILE_NAME);
            if (anchorFile.exists()) {
                String anchorContent = FilesKt.readText(anchorFile, Charsets.UTF_8);
                // The anchor file holds the time and the token separated by a colon; only the part
                // before the first colon is parsed, and any read or parse failure leaves the
                // anchor at 0.
                String anchorTimeStr = (String) CollectionsKt.firstOrNull(TextUtils2.split(TextUtils2.trim(anchorContent).toString(), new String[]{":"}));
                if (anchorTimeStr != null) {
                    Long parsed = StringsKt.toLongOrNull(anchorTimeStr);
                    if (parsed != null) anchorFirstLaunch = parsed.longValue();
                }
            }
        } catch (java.lang.Throwable th) {
            anchorFirstLaunch = 0L;
        }
        // The earlier first-launch value wins: for example, preferences holding 2000 and an anchor
        // of 1500 give 1500, which is written back to the preferences.
        if (anchorFirstLaunch > 0 && (firstLaunch == 0 || firstLaunch > anchorFirstLaunch)) {
            firstLaunch = anchorFirstLaunch;
            prefs.edit().putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();
        }
        // A new trial starts only when neither store holds a first launch; it seals the current
        // time with the machine id and writes both stores, ignoring a failed anchor write.
        if (firstLaunch == 0L) {
            String firstToken = SecurityEngine.INSTANCE.computeTrialToken(machineId, now);
            prefs.edit().putLong(KEY_FIRST_LAUNCH, now).putString(KEY_TRIAL_TOKEN_SIGNATURE, firstToken).putBoolean(KEY_TRIAL_GRANTED, true).apply();
            try {
                FilesKt.writeText(new java.io.File(context.getFilesDir(), ANCHOR_FILE_NAME), now + ":" + firstToken, Charsets.UTF_8);
            } catch (java.lang.Throwable th2) {
            }
            firstLaunch = now;
        }
        String storedToken = prefs.getString(KEY_TRIAL_TOKEN_SIGNATURE, "");
        if (storedToken == null) {
            storedToken = "";
        }
        // The stored token matches only if it equals, ignoring case, the value computed now from
        // the same machine id and first launch.
        String expectedToken = SecurityEngine.INSTANCE.computeTrialToken(machineId, firstLaunch);
        boolean tokenValid = !TextUtils2.isEmpty(storedToken) && storedToken.equalsIgnoreCase(expectedToken);
        boolean trialValid = tokenValid;
        // A valid offline license publishes its own status and ends the check; the trial logic
        // runs only without one.
        if (!tryOfflineLicense(context)) {
            if (!tampered && trialValid) {
                long trialEnd = firstLaunch + TRIAL_DURATION_SECONDS;
                if (now < trialEnd) {
                    // With a one-day trial this is always 1; for example, 3600 seconds left gives
                    // 3600 / 86400 + 1 = 1.
                    int daysLeft = (int) (((trialEnd - now) / TRIAL_DURATION_SECONDS) + 1);
                    // Times are kept in seconds, so they are multiplied by 1000 for Date.
                    String endDateStr = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(new java.util.Date(trialEnd * 1000L));
                    vipStatus.setValue(new VipStatus(true, false, true, trialEnd, StringUtils.concat("免费体验至 ", endDateStr), daysLeft));
                    return;
                }
                vipStatus.setValue(new VipStatus(false, false, false, 0L, "试用已到期", 0));
                return;
            }
            // Tampering is reported ahead of a bad token when both apply.
            vipStatus.setValue(new VipStatus(false, false, false, 0L, tampered ? "时间异常，试用已失效" : "试用凭据异常", 0));
        }
    }

    public final boolean tryOfflineLicense(android.content.Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY_OFFLINE_LICENSE, null);
        if (raw == null) return false;
        // Full verification runs first; the payload is then decoded again here to read the expiry
        // and the license type.
        if (verifyLicense(context, raw) != LicenseResult.VALID) return false;
        org.json.JSONObject payload = null;
        try {
            List list = TextUtils2.split(TextUtils2.trim(raw).toString(), new String[]{"."});
            if (list.size() == 3) {
                // Flag 0 is Base64.DEFAULT.
                byte[] payloadBytes = android.util.Base64.decode((String) list.get(1), 0);
                payload = new org.json.JSONObject(new String(java.util.Objects.requireNonNull(payloadBytes), Charsets.UTF_8));
            }
        } catch (java.lang.Exception e) {
        }
        if (payload == null) return false;
        org.json.JSONObject json = payload;
        // expire_time is preferred; vip_expire_time is read only when expire_time is absent, and 0
        // is used when neither key exists.
        long expireTime = json.optLong(!json.has("expire_time") ? "vip_expire_time" : "expire_time", 0L);
        // An expiry at or above 9999999999 seconds, or a permanent type, counts as lifetime.
        boolean isPermanent = expireTime >= 9999999999L || ObjectUtils.areEqual(json.optString("vip_type"), "permanent");
        long now = ((Number) readClock(context).getFirst()).longValue();
        // For example, 100000 seconds left gives 100000 / 86400 + 1 = 2 days; any result below
        // zero is raised to 0 on the next line.
        int daysLeft = isPermanent ? 99999 : (int) (((expireTime - now) / TRIAL_DURATION_SECONDS) + 1);
        if (daysLeft < 0) daysLeft = 0;
        String desc = isPermanent ? "永久 VIP" : new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(new java.util.Date(expireTime * 1000L));
        vipStatus.setValue(new VipStatus(true, isPermanent, false, expireTime, (String) java.util.Objects.requireNonNull(desc), daysLeft));
        return true;
    }

    public final LicenseResult verifyLicense(android.content.Context context, String licenseKey) {
        if (TextUtils2.isEmpty(licenseKey)) return LicenseResult.INVALID_SIGN;
        List list = TextUtils2.split(TextUtils2.trim(licenseKey).toString(), new String[]{"."});
        // A license must be three dot-separated parts, LIC, a Base64 payload and a Base64
        // signature; any other shape is INVALID_SIGN.
        if (list.size() != 3 || !ObjectUtils.areEqual(list.get(0), "LIC")) return LicenseResult.INVALID_SIGN;
        try {
            byte[] payloadBytes = android.util.Base64.decode((String) list.get(1), 0);
            byte[] signatureBytes = android.util.Base64.decode((String) list.get(2), 0);
            // The key from SecurityEngine is tried first; the embedded key below is tried only
            // when that key is missing or empty, rejects the signature, or throws.
            byte[] internalDer = SecurityEngine.INSTANCE.getRsaPublicKeyDer(context);
            boolean verified = false;
            if (internalDer != null && !(internalDer.length == 0)) {
                try {
                    java.security.spec.X509EncodedKeySpec internalSpec = new java.security.spec.X509EncodedKeySpec(internalDer);
                    java.security.KeyFactory internalFactory = java.security.KeyFactory.getInstance("RSA");
                    java.security.PublicKey internalPublicKey = internalFactory.generatePublic(internalSpec);
                    java.security.Signature internalSignature = java.security.Signature.getInstance("SHA256withRSA");
                    internalSignature.initVerify(internalPublicKey);
                    internalSignature.update(payloadBytes);
                    verified = internalSignature.verify(signatureBytes);
                } catch (java.lang.Throwable th) {
                }
            }
            if (!verified) {
                try {
                    // Embedded X.509 DER public key used as the second verifier.
                    byte[] externalDer = android.util.Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAz/uVA/cr5qaIZ0/9bRhXuMsGNeKJ3UMme9p7Dr2cgzPYc6wllKKc7CnmY3UezxdRVvSy+Voi0//Q2s5qQpfxFBj7xyOC1N4tsS0W8nyq9AWgJg8ir/V4l5rwKUFg8LzP613NCTUFBT8VTRNFG13KID0kgIZM1fN/wEaJ40BY7kIMGbMxlzoZcq/uOQOUfGKEm+ZaoIIw0cR6OpZxWykMS9WarQydaMgEPtudTPjr5KELQG5T7F4xR1ZxIpQFSUMItSCsiuairbYtZdlWMfw5X382HMuIg4uBfjiPJW+ZqqoxLhzcjI0tTbzzYdkH4GoergdAluGwyOrSm2APlAOjjQIDAQAB", 0);
                    java.security.spec.X509EncodedKeySpec externalSpec = new java.security.spec.X509EncodedKeySpec(externalDer);
                    java.security.KeyFactory externalFactory = java.security.KeyFactory.getInstance("RSA");
                    java.security.PublicKey externalPublicKey = externalFactory.generatePublic(externalSpec);
                    java.security.Signature externalSignature = java.security.Signature.getInstance("SHA256withRSA");
                    externalSignature.initVerify(externalPublicKey);
                    externalSignature.update(payloadBytes);
                    verified = externalSignature.verify(signatureBytes);
                } catch (java.lang.Throwable th2) {
                }
            }
            // This result, and every later failure including unparsable JSON through the outer
            // catch, is reported as INVALID_SIGN.
            if (!verified) return LicenseResult.INVALID_SIGN;
            org.json.JSONObject payload = new org.json.JSONObject(new String(java.util.Objects.requireNonNull(payloadBytes), Charsets.UTF_8));
            String licenseDeviceId = payload.optString("machine_id", payload.optString("device_id", ""));
            String localMachineId = getMachineId(context);
            // A license with neither machine_id nor device_id is not bound to a device; a bound
            // license fails if the local id is empty or differs, ignoring case.
            boolean idMismatch = !TextUtils2.isEmpty(licenseDeviceId) && (TextUtils2.isEmpty(localMachineId) || !licenseDeviceId.equalsIgnoreCase(localMachineId));
            if (idMismatch) return LicenseResult.DEVICE_MISMATCH;
            long expireTime = payload.optLong(!payload.has("expire_time") ? "vip_expire_time" : "expire_time", 0L);
            long now = ((Number) readClock(context).getFirst()).longValue();
            // Lifetime expiry values skip the time check; otherwise the license stays valid
            // through its expiry second.
            if (expireTime < 9999999999L && now > expireTime) return LicenseResult.EXPIRED;
            return LicenseResult.VALID;
        } catch (java.lang.Throwable th3) {
            return LicenseResult.INVALID_SIGN;
        }
    }

    public final synchronized Pair readClock(android.content.Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        long now = System.currentTimeMillis() / 1000;
        long maxObserved = prefs.getLong(KEY_MAX_OBSERVED_TIME, 0L);
        boolean tampered = prefs.getBoolean(KEY_TIME_TAMPERED, false);
        // The flag is stored and stays set on later calls, since only calibrateClock clears it.
        if (maxObserved > 0 && now < maxObserved - CLOCK_ROLLBACK_TOLERANCE_SECONDS) {
            tampered = true;
            prefs.edit().putBoolean(KEY_TIME_TAMPERED, true).apply();
            android.util.Log.w(TAG, "Time rollback tampering detected: now=" + now + ", maxObserved=" + maxObserved);
        }
        // With a stored maximum of 1000 and a clock reading of 900, 1000 is returned and tampering
        // is flagged.
        long effectiveTime = java.lang.Math.max(now, maxObserved);
        // The maximum is written only when time has moved forward.
        if (effectiveTime > maxObserved) {
            prefs.edit().putLong(KEY_MAX_OBSERVED_TIME, effectiveTime).apply();
        }
        return new Pair(effectiveTime, tampered);
    }

    public final synchronized boolean calibrateClock(android.content.Context context, long serverTimestamp) {
        boolean changed;
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        TimeState current = new TimeState(prefs.getLong(KEY_MAX_OBSERVED_TIME, 0L), prefs.getBoolean(KEY_TIME_TAMPERED, false));
        long localTimestamp = System.currentTimeMillis() / 1000;
        TimeState updated = current;
        // Only a local clock within 300 seconds of the server's clears the flag, and a maximum
        // that ran ahead is lowered to local time; for example, maximum 5000, local 4000 and
        // server 4100 give 4000 with the flag cleared.
        if (java.lang.Math.abs(localTimestamp - serverTimestamp) <= TAMPER_COOLDOWN_SECONDS) {
            updated = new TimeState(java.lang.Math.min(current.maxObservedTime, localTimestamp), false);
        }
        // Preferences are written only when the new state differs, and the return value tells the
        // caller whether it did.
        changed = !updated.equals(current);
        if (changed) {
            prefs.edit().putLong(KEY_MAX_OBSERVED_TIME, updated.maxObservedTime).putBoolean(KEY_TIME_TAMPERED, updated.tampered).apply();
            android.util.Log.i(TAG, "Clock calibrated with server time: tampered " + current.tampered + "->" + updated.tampered);
        }
        return changed;
    }

    /**
     * Process-wide cache, set only after a usable id is obtained, so a failed lookup is tried
     * again on the next call.
     */
    public static String cachedMachineId;

    public static String getMachineId(android.content.Context context) {
        if (cachedMachineId != null) return cachedMachineId;
        // Without a successful SecurityEngine init, no id is read: Failures.fail is called and
        // null is returned.
        if (!SecurityEngine.INSTANCE.init(context)) {
            Failures.fail("VIP安全校验未通过");
            return null;
        }
        String androidId = SecurityEngine.nativeGetHardwareMachineId(context.getApplicationContext());
        // Empty results and the two sentinel strings count as unavailable and are never cached.
        if (TextUtils2.isEmpty(androidId) || androidId.equals("H2R-TAMPER-BLOCKED") || androidId.equals("H2R-FALLBACK-DEV")) {
            Failures.fail("机器码不可用");
            return null;
        }
        cachedMachineId = androidId;
        return androidId;
    }
}
