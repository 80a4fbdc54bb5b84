package unnamed;

import com.welrarex.sevennovel.data.InstalledSignatureVerifier;

import java.util.Collections;
import java.util.Set;

/** Whether a downloaded update APK may replace the installed app. */
public final class UpdateValidator {
    private UpdateValidator() {
    }

    /**
     * Throws unless the APK is this package, carries exactly the expected version code (above the
     * installed one) and a version name, is signed by the installed app's signers, which must be
     * the one pinned certificate, and holds libflutter.so for this process's ABI.
     */
    public static void checkCompatibility(String packageName, String apkPackageName, long currentCode, long apkCode,
            int expectedCode, String apkVersionName, Set currentSigners, Set apkSigners, boolean hasFlutterLibrary) {
        if (!packageName.equals(apkPackageName) || apkCode != expectedCode || apkCode <= currentCode
                || apkVersionName == null || TextUtils2.isBlank(apkVersionName)) {
            Failures.requirementFailed("Failed requirement.");
        }
        if (apkSigners.isEmpty() || !apkSigners.equals(currentSigners)
                || !apkSigners.equals(Collections.singleton(InstalledSignatureVerifier.OFFICIAL_SHA256))) {
            Failures.requirementFailed("Failed requirement.");
        }
        if (!hasFlutterLibrary) {
            Failures.requirementFailed("Failed requirement.");
        }
    }
}
