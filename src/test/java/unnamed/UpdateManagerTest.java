package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.welrarex.h2read_flutter.DartSide;
import com.welrarex.sevennovel.data.InstalledSignatureVerifier;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

/** The app update channel (h2read/app_updates), with the stub server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    @After
    public void forgetTargets() {
        SignedDomainResolver.downloadTargets.clear();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /** An APK of the app's own package (the resource package the build makes), unsigned. */
    private static byte[] unsignedApk() throws Exception {
        return Files.readAllBytes(new File(System.getProperty("user.dir"), "target/resources.ap_").toPath());
    }

    @Test
    public void infoReportsTheInstalledAppAndTheReadAnnouncements() {
        DartSide dart = DartSide.start();
        dart.activity.getSharedPreferences("announcement", 0).edit()
                .putString("dismissed_ids", "3,x,-1").putString("read_ids_v2", "5,3").commit();
        Map info = (Map) dart.call("h2read/app_updates", "info", null).value;
        // Updates are enabled only for the package names the code lists, not this one.
        assertEquals(Boolean.FALSE, info.get("enabled"));
        assertEquals(java.util.List.of(3, 5), info.get("readIds"));
    }

    @Test
    public void downloadsGoOnlyOverHttpsToTheUpdatesHostAndMustVerify() throws Exception {
        byte[] apk = unsignedApk();
        try (StubServer plain = new StubServer()) {
            plain.serve("/app.apk", null, 200, "application/vnd.android.package-archive", apk);
            DartSide dart = DartSide.start();
            assertEquals("app_update", dart.call("h2read/app_updates", "download", Map.of("code", 2, "url", plain.url() + "/app.apk")).errorCode);
            assertEquals("app_update", dart.call("h2read/app_updates", "download", Map.of("code", 2, "url", "https://updates.invalid/app.apk")).errorCode);
            assertEquals(0, plain.requests().size());
        }

        // A signed update document's target (here put in place by the test) allows its URL; the
        // file is fetched and matches its hash, but verifyApk refuses it (not version 2 and not
        // signed by the pinned certificate), so no update APK is published.
        try (StubServer tls = new StubServer(0)) {
            tls.serve("/app.apk", null, 200, "application/vnd.android.package-archive", apk);
            System.setProperty("javax.net.ssl.trustStore", tls.trustStore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", StubServer.PASSWORD);
            String url = tls.url() + "/app.apk";
            SignedDomainResolver.downloadTargets.put("2|" + url, new DownloadTarget(sha256(apk), Set.of()));
            DartSide dart = DartSide.start();
            assertEquals("app_update", dart.call("h2read/app_updates", "download", Map.of("code", 2, "url", url)).errorCode);
            assertEquals(1, tls.requests().size());
            assertFalse(new File(dart.activity.getCacheDir().getCanonicalFile(), "app_updates/update-2.apk").exists());
        }
    }

    @Test
    public void onlyTheDownloadedApkSignedByThePinnedCertificateIsInstalled() throws Exception {
        DartSide dart = DartSide.start();
        File dir = new File(dart.activity.getCacheDir().getCanonicalFile(), "app_updates");
        dir.mkdirs();
        File apk = new File(dir, "update-2.apk");
        Files.write(apk.toPath(), unsignedApk());
        // Only the file download made for the code may be installed, and only once it verifies.
        assertEquals("app_update", dart.call("h2read/app_updates", "install", Map.of("code", 2, "path", new File(dir, "other.apk").getPath())).errorCode);
        assertEquals("app_update", dart.call("h2read/app_updates", "install", Map.of("code", 2, "path", apk.getPath())).errorCode);

        // With everything else in order, the signers must be the installed app's and be exactly
        // the pinned certificate.
        Set pinned = Set.of(InstalledSignatureVerifier.OFFICIAL_SHA256);
        UpdateValidator.checkCompatibility("p", "p", 1, 2, 2, "2.0", pinned, pinned, true);
        Set other = Set.of("00".repeat(32));
        for (Set[] signers : new Set[][]{{Set.of(), Set.of()}, {other, other}, {pinned, other}, {other, pinned}}) {
            try {
                UpdateValidator.checkCompatibility("p", "p", 1, 2, 2, "2.0", signers[0], signers[1], true);
                fail(signers[0] + " " + signers[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
