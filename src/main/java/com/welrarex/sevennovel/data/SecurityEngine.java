/*
 * Wraps the h2sec native library behind a singleton, and every query falls back to a default when
 * the native side is missing or throws. refreshSecurityStatus records the attempt time and result
 * code in static volatile fields. init reads those fields to avoid repeating a failed attempt.
 * init gates every native query except computeTrialToken. The machine code falls back to a random
 * id kept in SharedPreferences, and the public key falls back to a built-in Base64 value.
 */
package com.welrarex.sevennovel.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import unnamed.TextUtils2;

public final class SecurityEngine {
    public static final SecurityEngine INSTANCE = new SecurityEngine();

    private static final String TAG = "SecurityEngine";
    private static final String FALLBACK_PREF_NAME = "device_id";
    private static final String FALLBACK_KEY_ID = "id";

    /**
     * Set true only when the native init returned 1; after that init never calls native code
     * again.
     */
    private volatile static boolean isInitialized = false;
    private volatile static boolean initAttempted = false;
    private volatile static long lastAttemptMs = 0L;
    private volatile static int lastInitCode = 0;

    static {
        try {
            System.loadLibrary("h2sec");
        } catch (Throwable e) {
            Log.e(TAG, "Failed to load h2sec native library: " + e.getMessage());
        }
    }

    private SecurityEngine() {
    }

    public static final native int nativeInitSecurity(Context context);

    public static final native String nativeGetHardwareMachineId(Context context);

    public static final native byte[] nativeGetRsaPublicKeyDer(Context context);

    public static final native String nativeComputeTrialToken(String machineId, long nowMs);

    public static final native boolean nativeVerifyEnvironmentSafe(Context context);

    public static final native boolean nativeAuthorizeOfflinePlayback(Context context);

    public static final boolean verifyInstalledSignature(@NonNull Context context) {
        return InstalledSignatureVerifier.INSTANCE.verify(context);
    }

    // Retries native initialization at most once every 2 seconds after a failed attempt.
    public final synchronized boolean init(@NonNull Context context) {
        long now = SystemClock.elapsedRealtime();
        if (isInitialized) {
            return true;
        }
        // Example: a failed attempt at 10000 ms makes a call at 11500 ms return false at once,
        // while a call at 12000 ms retries.
        if (initAttempted && now - lastAttemptMs < 2000L) {
            return false;
        }
        // Only code 1 counts as success; -105, -106 and any other value are failures.
        return refreshSecurityStatus(context) == 1;
    }

    @NonNull
    public final String getHardwareMachineCode(@NonNull Context context) {
        if (!init(context)) {
            return getFallbackMachineCode(context);
        }
        try {
            String hardwareCode = nativeGetHardwareMachineId(context.getApplicationContext());
            // A blank id or the tamper marker is treated like a failure and replaced by the
            // fallback code.
            if (TextUtils2.isBlank(hardwareCode) || "H2R-TAMPER-BLOCKED".equals(hardwareCode)) {
                return getFallbackMachineCode(context);
            }
            return hardwareCode;
        } catch (Throwable e) {
            Log.e(TAG, "nativeGetHardwareMachineId fallback: " + e.getMessage());
            return getFallbackMachineCode(context);
        }
    }

    @NonNull
    public final String computeTrialToken(@NonNull String machineCode, long entitledUntilMs) {
        try {
            return nativeComputeTrialToken(machineCode, entitledUntilMs);
        } catch (Throwable e) {
            return "";
        }
    }

    @Nullable
    public final byte[] getRsaPublicKeyDer(@NonNull Context context) {
        byte[] result = null;;
        try {
            if (init(context)) {
                Context safeContext = context.getApplicationContext();
                if(safeContext != null) {
                    result = nativeGetRsaPublicKeyDer(safeContext);
                }
            }
        } catch (Throwable ignored) {
            result = null;
        }
        // A null or zero-length native key falls through to the built-in key.
        if (result != null && result.length != 0) {
            return result;
        }
        try {
            final String BUILTIN_PUBLIC_KEY_B64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuCc4KD7OWh2IAcZnpk5uCA3/+3kXk9Z6Mx/AxitJ+pthHCToizflV1nIqkqJwHrmEwJ+shFlYUamOoO6dfqXK6dJ2DlCSZ/oFuTlz4nynhWDmpR4OGyG2GhOEJnwOji/RgzrEmfxKN3d1RfzuzlmDZFdF9b/hEKpbd2hZN6abNGegUIK9MQHcxSuY/3t+2w64ejTC4RNuOHOj3kaEDkDEH34KBciLP5IEfpRetax39gsuk+/QUxrwplZzN8eYVZobiNo8gfE1jVGLxDt4/Gcs3pgnRwDblfOBAaEZ1iunqKL1W/6iuo7K9F3sls7DY+AOt5MZTpz/9jr7v+NYyAd6wIDAQAB";
            result = Base64.decode(BUILTIN_PUBLIC_KEY_B64, Base64.DEFAULT);
        } catch (Throwable ignored) {
            // Null is returned only if decoding the built-in key also throws.
            result = null;
        }
        return result;
    }

    public final boolean isEnvironmentSafe(@NonNull Context context) {
        // Starts false, so a failed init, a null application context or a thrown error all report
        // the environment as not safe.
        boolean result = false;
        if(init(context)) {
            try {
                Context safeContext = context.getApplicationContext();
                if(safeContext != null) {
                    result = nativeVerifyEnvironmentSafe(safeContext);
                }
            } catch (Throwable e) {
                result = false;
            }
        }
        return result;
    }

    public final boolean isOfflinePlaybackAuthorized(@NonNull Context context) {
        if (!init(context)) {
            return false;
        }
        try {
            return nativeAuthorizeOfflinePlayback(context.getApplicationContext());
        } catch (Throwable e) {
            return false;
        }
    }

    public final synchronized int refreshSecurityStatus(@NonNull Context context) {
        initAttempted = true;
        lastAttemptMs = SystemClock.elapsedRealtime();
        // Stays -106 when the native call throws an Exception other than UnsatisfiedLinkError;
        // other Errors are not caught and propagate.
        int result = -106;
        try {
            result = nativeInitSecurity(context.getApplicationContext());
        } catch (UnsatisfiedLinkError e) {
            result = -105;
        } catch (Exception ignored) {
        }
        lastInitCode = result;
        isInitialized = lastInitCode == 1;
        return lastInitCode;

    }

    @NonNull
    private String getFallbackMachineCode(@NonNull Context context) {
        try {
            Context appContext = context.getApplicationContext();
            SharedPreferences sharedPreferences = appContext.getSharedPreferences(FALLBACK_PREF_NAME, Context.MODE_PRIVATE);
            String value = sharedPreferences.getString(FALLBACK_KEY_ID, null);
            if (value == null || TextUtils2.isBlank(value)) {
                // Keeps the first 12 characters of a random UUID, i.e. 8 hex digits, a hyphen and
                // 3 hex digits, such as "123e4567-e89".
                value = UUID.randomUUID().toString();
                value = value.substring(0, 12);
                // apply writes asynchronously, but the same value is returned now and read back on
                // later calls.
                sharedPreferences.edit().putString(FALLBACK_KEY_ID, value).apply();
            }
            return value;
        } catch (Throwable e) {
            Log.e(TAG, "fallback machine code error: " + e.getMessage());
        }
        // Reached only when reading or writing the preferences throws.
        return "H2R-FALLBACK-DEV";
    }
}
