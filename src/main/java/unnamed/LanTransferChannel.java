/*
 * Bridges the Flutter method channel "h2read/lan_transfer" to one LAN receiving session kept in
 * the session field. The constructor installs a dispatcher on the channel, and the other methods
 * report on that session or tear it down. getStatus turns the session into a map of plain values
 * for the Dart side, and describeFiles copies the completed uploads while holding the session
 * lock. stopSession and dispose call closeConnections while the session field is still set, then
 * hand the old session to a single-thread executor. getWifiAddress picks the private IPv4 address
 * of the active Wi-Fi network, and checkSessionPath and checkPath keep paths inside the app's
 * files directory.
 */
package unnamed;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.welrarex.h2read_flutter.MainActivity;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class LanTransferChannel {
    public final Activity activity;
    public final MethodChannel channel;
    public final ConnectivityManager connectivity;
    public final File filesDir;
    public final File transferDir;
    public final ExecutorService executor;
    public final LanNetworkCallback networkCallback;
    /**
     * dispose unregisters the network callback only when this is true, because unregistering a
     * callback that was never registered makes ConnectivityManager throw.
     */
    public boolean callbackRegistered;
    /**
     * Null when no session exists; each method copies it into a local first, so a concurrent clear
     * cannot null it partway through.
     */
    public LanTransferServer session;
    public Network network;
    public boolean running;
    /**
     * Read and reset by stopSession; when true, the old session is not passed to the executor.
     */
    public boolean stopping;

    public LanTransferChannel(final MainActivity activity, final BinaryMessenger engine) {
        try {
            this.activity = activity;
            this.channel = new MethodChannel(engine, "h2read/lan_transfer");
            this.connectivity = activity.getSystemService(ConnectivityManager.class);
            // Canonical form matters: checkSessionPath compares parent paths with File equality,
            // which compares path strings, so only canonical session paths are accepted.
            this.filesDir = activity.getFilesDir().getCanonicalFile();
            this.transferDir = new File(this.filesDir, "lan_transfer");
            // One worker thread, so submitted tasks run one at a time in submission order; dispose
            // shuts it down.
            this.executor = Executors.newSingleThreadExecutor();
            this.networkCallback = new LanNetworkCallback(this);
            this.channel.setMethodCallHandler(new NativeCallDispatcher(8, this));
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * lstat examines the link itself, not its target; a missing file (ENOENT) counts as not a
     * link, so paths that do not exist yet pass, while any other errno propagates.
     */
    public static final boolean isLink2(
            final LanTransferChannel server,
            final File file
    ) throws ErrnoException {
        try {
            return OsConstants.S_ISLNK(Os.lstat(file.getPath()).st_mode);
        } catch (final ErrnoException exception) {
            if (exception.errno != OsConstants.ENOENT) {
                throw exception;
            }
            return false;
        }
    }

    public static ArrayList describeFiles(
            final LanTransferServer session
    ) {
        final Iterable completedFiles;
        // The lock is held only while the list is copied, and the maps are built outside it; for
        // example, two completed uploads yield two maps with the keys id, name, bytes and path.
        synchronized (session) {
            completedFiles = CollectionsKt.toList(session.completedFiles);
        }
        // 10 is only the fallback capacity, used when the size of the iterable is unknown.
        final ArrayList destination = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(completedFiles, 10));
        for (final Object element : completedFiles) {
            final CompletedUpload upload = (CompletedUpload) element;
            destination.add(CoroutineLauncher.mapOf(
                    new Pair("id", upload.id),
                    new Pair("name", upload.name),
                    new Pair("bytes", upload.size),
                    new Pair("path", upload.path)
            ));
        }
        return destination;
    }


    public final void stopSession() {
        final LanTransferServer session = this.session;
        if (session != null) {
            // closeConnections reads this.session, so it must run before the field is nulled, or
            // the sockets would stay open.
            closeConnections();
            this.session = null;
            // The stopping flag is consumed here, so the next stop takes the executor path again.
            boolean close = this.stopping;
            this.stopping = false;
            if (!close) {
                executor.execute(new DispatchRunnable2(13, this, session));
            }
        }
    }

    public final void dispose() {
        // Cleared before anything is closed; stopSession then closes the sockets a second time,
        // and errors from that are ignored.
        this.running = false;
        closeConnections();
        stopSession();
        if (this.callbackRegistered) {
            try {
                this.connectivity.unregisterNetworkCallback(this.networkCallback);
            } catch (Throwable unused) {
            }
        }
        // Detaching the handler keeps later channel calls from reaching this disposed object.
        channel.setMethodCallHandler(null);
        executor.shutdown();
    }

    public final void checkSessionPath(final String str) {
        final File file = new File(str);
        // Accepts only a direct child of transferDir named like "session_ab-1"; a name such as
        // "session_a.b" fails because '.' is outside the class, and a deeper path fails the parent
        // check.
        if (ObjectUtils.areEqual(file.getParentFile(), this.transferDir) &&
            Pattern.compile("session_[A-Za-z0-9_-]+").matcher(file.getName()).matches()
        ) {
            // The containment check runs before isDirectory, which follows links, so a linked
            // session directory is refused before its target is examined.
            checkPath(file);
            if (file.isDirectory()) {
                return;
            }
            // A matching path that is not an existing directory gets the expired-session failure;
            // a wrong parent or name gets the rejected-path failure.
            Failures.fail("LAN会话已失效");
            return;
        }
        Failures.fail("LAN会话路径拒绝");
    }


    // Checks that the file lies inside filesDir with no symbolic link on its path.
    public final void checkPath(final File file) {
        LanTransferServer.requireInside(this.filesDir, file, new FileTask(1,  this, LanTransferChannel.class, "isLink", "isLink(Ljava/io/File;)Z", 0, 0, 5));
    }

    public final Map getStatus() {
        final LanTransferServer session = this.session;
        // Each entry falls back to false, "", 0 or an empty list when there is no session, so the
        // Dart side always receives the same ten keys.
        final Pair running = new Pair("running", session != null ? session.running : false);
        final Pair receiving = new Pair("receiving", session != null ? session.writing : false);
        String url;
        if (session == null || (url = session.baseUrl) == null) {
            url = "";
        }
        final Pair urlPair = new Pair("url", url);
        File directory;
        String path;
        if (session == null || (directory = session.sessionDir) == null || (path = directory.getPath()) == null) {
            path = "";
        }
        final Pair directoryPair = new Pair("directory", path);
        String fileName;
        // The "name" key carries the session's currentUploadId.
        if (session == null || (fileName = session.currentUploadId) == null) {
            fileName = "";
        }
        final Pair namePair = new Pair("name", fileName);
        final Long received = session != null ? session.committedOffset : 0L;
        final Pair receivedPair = new Pair("received", received);
        final Long total = session != null ? session.expectedSize : 0L;
        final Pair totalPair = new Pair("total", total);
        String error = "";
        if (session != null && session.lastError != null) {
            error = session.lastError;
        }
        final Pair errorPair = new Pair("error", error);
        long inactiveMillis = 0L;
        if (session != null) {
            final ActivityTicker timer = session.activityTicker;
            if (timer != null) {
                // For example, a clock of 5000 and a lastActivity of 3200 give 1800 ms; a negative
                // difference leaves inactiveMillis at 0.
                final long elapsed = ((Number) timer.clock.invoke()).longValue() - timer.lastActivity;
                if (elapsed >= 0L) {
                    inactiveMillis = elapsed;
                }
            }
        }
        final Pair inactivePair = new Pair("inactiveMillis", Long.valueOf(inactiveMillis));
        final Object files = session != null ? describeFiles(session) : CollectionsKt.emptyList();
        return CoroutineLauncher.mapOf(running, receiving, urlPair, directoryPair, namePair, receivedPair,
                totalPair, errorPair, inactivePair, new Pair("files", files));
    }


    public final void closeConnections() {
        final LanTransferServer session = this.session;
        if (session != null) {
            // Holds the session lock while clearing running, then closes the server socket before
            // the client socket so no new client can be accepted; each close ignores its own
            // failure, so both are always tried.
            synchronized (session) {
                session.running = false;
                try {
                    session.serverSocket.close();
                } catch (Throwable unused) {
                }
                try {
                    final Socket clientSocket = session.clientSocket;
                    if (clientSocket != null) {
                        clientSocket.close();
                    }
                } catch (Throwable unused2) {
                }
            }
        }
    }

    /**
     * Returns the pair (network, IPv4 address); on the loopback path the network may be null,
     * because that check comes before the null check.
     */
    public final Pair getWifiAddress() {
        final ConnectivityManager connectivity = this.connectivity;
        final Network active = connectivity.getActiveNetwork();
        // Setting for runs and tests: with the system property h2read.lan.loopback set to true
        // the server listens on 127.0.0.1 of this device instead of its Wi-Fi address.
        if (Boolean.getBoolean("h2read.lan.loopback")) {
            return new Pair(active, (Inet4Address) InetAddress.getLoopbackAddress());
        }
        if (active == null) {
            Failures.fail("无Wi-Fi，请先连接Wi-Fi，手机和手表需在同一局域网");
            return null;
        }

        final NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(active);
        // Transport 1 is NetworkCapabilities.TRANSPORT_WIFI, so mobile or other networks fall
        // through to the final failure.
        if (capabilities != null && capabilities.hasTransport(1)) {
            final LinkProperties properties = connectivity.getLinkProperties(active);
            Inet4Address inet4Address = null;
            if (properties != null) {
                final Iterable linkAddresses = properties.getLinkAddresses();
                if (linkAddresses != null) {
                    final ArrayList addresses = new ArrayList(CollectionsKt.collectionSizeOrDefault(linkAddresses, 10));

                    for (final Object item : linkAddresses) {
                        addresses.add(((LinkAddress) item).getAddress());
                    }

                    final ArrayList ipv4Addresses = new ArrayList();
                    for (final Object element : addresses) {
                        if (element instanceof Inet4Address) {
                            ipv4Addresses.add(element);
                        }
                    }

                    for (final Object element : ipv4Addresses) {
                        final Inet4Address candidate = (Inet4Address) element;
                        final boolean local = candidate.isSiteLocalAddress();
                        if (local && !candidate.isLoopbackAddress()) {
                            inet4Address = candidate;
                            break;
                        }
                    }

                    if (inet4Address != null) {
                        return new Pair(active, inet4Address);
                    }
                }
            }

            // Reached on Wi-Fi when no private IPv4 address is found, including when link
            // properties are missing.
            Failures.fail("未获取当前Wi-Fi私有地址，请重新连接Wi-Fi");
            return null;
        }

        Failures.fail("无Wi-Fi，请先连接当前Wi-Fi");
        return null;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
