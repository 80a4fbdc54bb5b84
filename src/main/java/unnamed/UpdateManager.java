/*
 * Downloads, checks and stores app update packages for the Flutter side, which reaches this class
 * through the method channel handler set in the constructor. downloadVersion accepts only a newer
 * version code. It reuses a cached package that still verifies and otherwise fetches one,
 * following redirects by hand so that each hop's URL is checked. The bytes go to a size-capped
 * .part file that is synced, hashed and verified before it is renamed. collectStatus reports
 * version, preference and announcement data, and cancel tears everything down.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

public final class UpdateManager {

    /**
     * Checked by the download loop before every read, so a cancel stops a transfer between chunks.
     */
    public volatile boolean cancelled;
    public final Context context;
    public final MethodChannel updateStore;
    public final ExecutorService executor;
    public final Handler mainHandler;
    public final OkHttpClient httpClient;

    public UpdateManager(Context context, BinaryMessenger flutterEngine) {
        this.context = context;
        this.updateStore = new MethodChannel(flutterEngine, "h2read/app_updates");
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Automatic redirects are off because downloadVersion follows them itself and checks each
        // hop's URL before requesting it.
        clientBuilder.followRedirects(false);
        clientBuilder.retryOnConnectionFailure(false);
        clientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(30L, TimeUnit.SECONDS);
        // callTimeout caps a whole call, body included, at ten minutes, while the two other
        // timeouts bound connecting and each read.
        clientBuilder.callTimeout(10L, TimeUnit.MINUTES);
        this.httpClient = clientBuilder.build();
        updateStore.setMethodCallHandler(new ChannelHandler(0, this));
    }

    public static long versionCodeOf(PackageInfo info) {
        // API level 28 added the long version code; older releases only have the int field.
        if (Build.VERSION.SDK_INT >= 28) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    public static final String sha256Of(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream stream = new FileInputStream(file);
        try {
            // The file is read in 64 KiB chunks, so a large package is never held in memory whole.
            byte[] buffer = new byte[65536];
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
        } catch (Throwable t) {
            Checks.closeWithSuppressed(stream, t);
            throw t;
        }
        stream.close();
        byte[] bytes = digest.digest();
        // Each digest byte is turned into text by ValueConverter and the results are joined with
        // no separator, prefix or postfix; a limit of -1 means nothing is truncated.
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", new ValueConverter(2));
    }

    public static final Set signatureHashes(PackageInfo packageInfo) throws IOException, NoSuchAlgorithmException {
        Signature[] signatures = packageInfo.signatures;
        // A null signature array yields an empty set, and duplicate hashes collapse into one
        // entry.
        if (signatures == null) {
            signatures = new Signature[0];
        }
        ArrayList<String> destination = new ArrayList<>(signatures.length);
        for (Signature signature : signatures) {
            byte[] signatureHash = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            destination.add(ArraysKt.joinToString(signatureHash, "", "", "", -1, "...", new ValueConverter(3)));
        }
        return CollectionsKt.toSet(destination);
    }

    /**
     * The flag is set first, so a download loop running on the executor stops at its next chunk
     * even if its call is already past the cancel below. The dispatcher cancels every queued and
     * running call under its lock, so the queues cannot change meanwhile.
     */
    public final void cancel() {
        cancelled = true;
        // Clearing the handler stops new channel calls from reaching this object while transfers
        // are torn down.
        updateStore.setMethodCallHandler(null);
        httpClient.dispatcher().cancelAll();
        executor.shutdownNow();
    }

    public final File downloadVersion(String latestUrl, int code)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
        // The requested code must be above the installed one; an equal or lower code is reported
        // through Failures.
        if (code <= versionCodeOf(packageInfo)) {
            Failures.requirementFailed("Failed requirement.");
            return null;
        }
        HttpUrl currentUrl = HttpUrl.get(latestUrl);
        // A target entry keyed by version code and URL, such as 42|<url>, supplies an expected
        // SHA-256 and the origins that redirects may reach. Without an entry, every hop must stay
        // on the updates origin.
        DownloadTarget dt = (DownloadTarget) SignedDomainResolver.downloadTargets.get(code + "|" + latestUrl);
        File apkFile = getApkFile(code);
        // A package already on disk is reused only if it still verifies and matches any expected
        // hash. Otherwise it is renamed aside with a nanoTime-unique rejected- name so a fresh
        // download can take its place.
        if (apkFile.exists()) {
            try {
                verifyApk(apkFile, code);
                if (dt != null && !sha256Of(apkFile).equals(dt.sha256)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                return apkFile;
            } catch (Exception e) {
                File destination = new File(getUpdatesDir(), "rejected-" + code + "-" + System.nanoTime() + ".apk");
                if (!apkFile.renameTo(destination)) {
                    Failures.checkFailed("Check failed.");
                    return null;
                }
            }
        }

        File temp = new File(getUpdatesDir(), StringFormat.concat("update-", code, ".part"));
        // A canonical path that differs from the absolute one means a link or relative component
        // changes where the file really lives; such paths are refused here and in the other file
        // helpers.
        if (!Checks.checkEquals(temp.getCanonicalFile(), temp.getAbsoluteFile())) {
            Failures.requirementFailed("Failed requirement.");
            return null;
        }

        int exit = 0;
        // exit counts the redirects taken. Hops 0 to 2 may redirect, so at most three redirects
        // are followed and a fourth redirect response fails. Every iteration, the first included,
        // re-checks the URL it is about to fetch.
        while (exit < 4) {
            if (dt == null) {
                if (!Checks.checkEquals(currentUrl.scheme(), "https")) {
                    Failures.requirementFailed("Failed requirement.");
                    return null;
                }
                SignedDomainResolver config = SignedDomainResolver.INSTANCE;
                String updatesOrigin = SignedDomainResolver.originFor("updates");
                HttpUrl originUrl = HttpUrl.get(updatesOrigin);
                // Without a target entry, the URL must be HTTPS on the updates origin's host at
                // port 443, with no user name, password or query.
                if (!Checks.checkEquals(currentUrl.host(), originUrl.host()) || currentUrl.port() != 443
                        || currentUrl.username().length() != 0 || currentUrl.password().length() != 0
                        || currentUrl.query() != null) {
                    Failures.requirementFailed("Failed requirement.");
                    return null;
                }
            } else {
                if (!Checks.checkEquals(currentUrl.scheme(), "https") || currentUrl.username().length() > 0
                        || currentUrl.password().length() > 0 || currentUrl.query() != null) {
                    Failures.requirementFailed("Failed requirement.");
                    return null;
                }
                HttpUrl.Builder rootBuilder = currentUrl.newBuilder();
                rootBuilder.encodedPath("/");
                rootBuilder.encodedQuery(null);
                // Reduces the URL to scheme, host and any non-default port without a trailing
                // slash, the form looked up in allowedPaths; the starting URL skips this origin
                // check.
                String resolverPath = StringsKt.removeSuffix(rootBuilder.build().toString(), "/");
                if (!currentUrl.toString().equals(latestUrl) && !dt.allowedPaths.contains(resolverPath)) {
                    Failures.requirementFailed("Failed requirement.");
                    return null;
                }
            }

            // tags is never filled, so the request always carries emptyMap as its tag map.
            Map tags = new LinkedHashMap<>();
            Headers.Builder headerBuilder = new Headers.Builder();
            // Asking for identity encoding keeps the body as the raw file bytes, so the written
            // count can be compared with Content-Length.
            headerBuilder.add("Accept-Encoding", "identity");
            headerBuilder.add("User-Agent", "H2Read-Flutter");
            Headers headers = headerBuilder.build();
            byte[] emptyBytes = Util.EMPTY_BYTE_ARRAY;
            Map immutableTags;
            if (tags.isEmpty()) {
                immutableTags = MapsKt.emptyMap();
            } else {
                immutableTags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
            }

            Request request = new Request(currentUrl, "GET", headers, null, immutableTags);
            OkHttpClient client = this.httpClient;
            Response response = client.newCall(request).execute();
            try {
                // 301, 302, 303, 307 and 308 take the redirect branch below; any other code
                // besides 200 fails.
                if (!CollectionsKt.listOf(new Integer[]{301, 302, 303, 307, 308}).contains(response.code())) {
                    if (response.code() != 200) {
                        throw new IllegalStateException("Check failed.");
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        throw new IllegalStateException("body");
                    }
                    // contentLength is -1 when the server sends no length. The 200 MiB (209715200
                    // byte) cap is applied up front to a declared length and again to the running
                    // count.
                    long total = body.contentLength();
                    if (total > 209715200L) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    long written = 0L;
                    // Progress is posted once at 0, then at most every 150 ms of elapsed realtime
                    // while reading, and once more after the file is complete.
                    this.mainHandler.post(new ProgressTask(this, code, 0L, total, 0));
                    FileOutputStream fos = new FileOutputStream(temp);
                    try {
                        InputStream stream = body.byteStream();
                        try {
                            byte[] buf = new byte[65536];
                            long lastProgress = 0L;
                            while (true) {
                                if (this.cancelled) {
                                    throw new IllegalStateException("Check failed.");
                                }
                                int count = stream.read(buf);
                                if (count < 0) {
                                    break;
                                }
                                written += (long) count;
                                if (written > 209715200L) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                                fos.write(buf, 0, count);
                                long now = SystemClock.elapsedRealtime();
                                // Throttle progress updates to the main thread
                                if (now - lastProgress >= 150L) {
                                    this.mainHandler.post(new ProgressTask(this, code, written, total, 0));
                                    lastProgress = now;
                                }
                            }
                        } catch (Throwable t) {
                            Checks.closeWithSuppressed(stream, t);
                            throw t;
                        }
                        stream.close();
                        fos.flush();
                        // Syncing before the rename below puts the bytes on disk before the file
                        // receives its final name.
                        fos.getFD().sync();
                    } catch (Throwable t) {
                        Checks.closeWithSuppressed(fos, t);
                        throw t;
                    }
                    fos.close();
                    // An empty body fails, and a known length must equal the bytes written; with
                    // -1 only the non-empty rule applies. Example: total 5000 with 4096 written
                    // fails.
                    if (written <= 0L || total >= 0L && total != written) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    this.mainHandler.post(new ProgressTask(this, code, written, total, 0));
                    // Hash and package checks run on the .part file, so a rejected download never
                    // takes the final name that the reuse path above looks for.
                    if (dt != null && !sha256Of(temp).equals(dt.sha256)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    this.verifyApk(temp, code);
                    if (!temp.renameTo(apkFile)) {
                        throw new IllegalStateException("Check failed.");
                    }
                    response.close();
                    return apkFile;
                }
                if (exit < 3) {
                    String location = response.header("Location");
                    if (location == null) {
                        throw new IllegalStateException("redirect");
                    }
                    // Location is resolved against the current URL, so relative redirects work; an
                    // unparsable value gives null and fails.
                    currentUrl = currentUrl.resolve(location);
                    if (currentUrl == null) {
                        throw new IllegalStateException("redirect");
                    }
                    response.close();
                    exit++;
                    continue;
                }
                throw new IllegalArgumentException("Failed requirement.");
            } catch (Throwable t) {
                Checks.closeWithSuppressed(response, t);
                throw t;
            }
        }
        Failures.checkFailed("redirect");
        return null;
    }

    public final Map collectStatus() throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), 64);
        SharedPreferences prefs = context.getSharedPreferences("update_prefs", 0);
        SharedPreferences announcementPrefs = context.getSharedPreferences("announcement", 0);
        String dismissedRaw = announcementPrefs.getString("dismissed_ids", "");
        if (dismissedRaw == null) {
            dismissedRaw = "";
        }
        String readRaw = announcementPrefs.getString("read_ids_v2", "");
        if (readRaw == null) {
            readRaw = "";
        }
        // Dismissed and read IDs are joined into one comma list, and only positive integers are
        // kept. Duplicates drop out in first-seen order, so "3,5" and "5,0,x" give [3, 5].
        Iterable idParts = TextUtils2.split(StringFormat.concat(dismissedRaw, ",", readRaw), new char[]{','}, 6);
        ArrayList<Integer> ids = new ArrayList<>();
        for (String part : (Iterable<String>) idParts) {
            Integer id = StringsKt.toIntOrNull(part);
            if (id == null || id.intValue() <= 0) {
                id = null;
            }
            if (id != null) {
                ids.add(id);
            }
        }
        List idList = CollectionsKt.toList(new LinkedHashSet<>(ids));
        // Updates are enabled only for one fixed package name or for names ending in either probe
        // suffix, compared case-sensitively.
        boolean enabled = Checks.checkEquals(context.getPackageName(), "com.example.sevennovel")
                || StringUtils.endsWith(context.getPackageName(), ".probe", false)
                || StringUtils.endsWith(context.getPackageName(), ".fluttermigrationprobe", false);
        return CoroutineLauncher.mapOf(new Pair[]{
                new Pair("enabled", enabled),
                new Pair("code", versionCodeOf(info)),
                new Pair("name", info.versionName != null ? info.versionName : ""),
                new Pair("abi", android.os.Process.is64Bit() ? "arm64-v8a" : "armeabi-v7a"),
                new Pair("autoCheck", prefs.getBoolean("auto_check_update", true)),
                new Pair("preTest", prefs.getBoolean("pre_test_updates", false)),
                new Pair("preTestConfigured", prefs.contains("pre_test_updates")),
                new Pair("readIds", idList)
        });
    }

    public final File getUpdatesDir() throws IOException {
        // Starting from the canonical cache directory lets the check below compare the canonical
        // and absolute forms of app_updates directly.
        File cacheDir = context.getCacheDir().getCanonicalFile();
        File dir = new File(cacheDir, "app_updates");
        if (!Checks.checkEquals(dir.getCanonicalFile(), dir.getAbsoluteFile())) {
            Failures.requirementFailed("Failed requirement.");
            return null;
        } else if (!dir.isDirectory() && !dir.mkdirs()) {
            Failures.checkFailed("Check failed.");
            return null;
        } else {
            return dir;
        }
    }

    public final File getApkFile(int code) throws IOException {
        // Version codes must be positive; the file is named update-<code>.apk inside the updates
        // directory.
        if (code <= 0) {
            Failures.requirementFailed("Failed requirement.");
            return null;
        } else {
            File file = new File(getUpdatesDir(), StringFormat.concat("update-", code, ".apk"));
            if (!Checks.checkEquals(file.getCanonicalFile(), file.getAbsoluteFile())) {
                Failures.requirementFailed("Failed requirement.");
                return null;
            } else {
                return file;
            }
        }
    }

    public final void verifyApk(File file, int expectedCode) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // Only a regular file whose canonical path equals its absolute path and whose parent is
        // exactly the updates directory is examined; anything else is reported through Failures.
        if (Checks.checkEquals(file.getCanonicalFile(), file.getAbsoluteFile())
                && Checks.checkEquals(file.getParentFile(), getUpdatesDir())
                && file.isFile()) {
            PackageManager pm = context.getPackageManager();
            PackageInfo currentInfo = pm.getPackageInfo(context.getPackageName(), 64);
            // A null archive info means the platform could not parse the package, and it is
            // reported as an apk check failure.
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getPath(), 64);
            if (archiveInfo != null) {
                Set currentHashes = signatureHashes(currentInfo);
                String abi = android.os.Process.is64Bit() ? "arm64-v8a" : "armeabi-v7a";
                ZipFile zip = new ZipFile(file);
                try {
                    String packageName = context.getPackageName();
                    // Receives the installed and archive package names and version codes, the
                    // expected code and the archive version name. It also gets both signature hash
                    // sets and whether the archive holds the Flutter library for this process's
                    // ABI.
                    UpdateValidator.checkCompatibility(
                            packageName,
                            archiveInfo.packageName,
                            versionCodeOf(currentInfo),
                            versionCodeOf(archiveInfo),
                            expectedCode,
                            archiveInfo.versionName,
                            currentHashes,
                            signatureHashes(archiveInfo),
                            zip.getEntry("lib/" + abi + "/libflutter.so") != null
                    );
                } catch (Throwable t) {
                    Checks.closeWithSuppressed(zip, t);
                    throw t;
                }
                zip.close();
            } else {
                Failures.checkFailed("apk");
            }
        } else {
            Failures.requirementFailed("Failed requirement.");
        }
    }
}
