/*
 * Runs a small single-session HTTP/1.1 server on a site-local or loopback IPv4 address and takes
 * files from a LAN client into a private session directory. The constructor checks the address,
 * creates receiveDir/session_<token>, binds an ephemeral port, starts a daemon thread and
 * schedules a once-per-second task. handleConnection parses one request per socket, checks the
 * path, Host and Origin against baseUrl, then serves the page, reports resumable progress, takes
 * one chunk through receiveChunk, or takes a whole file through receiveUpload. Both write paths
 * share the reservedCount/reservedBytes quota in checkQuota and keep a 64 MiB free-space floor.
 * They publish a finished .part file by renaming it under the instance monitor, while the volatile
 * fields expose the current transfer and the last error.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class LanTransferServer {

    /**
     * Copied into timeoutMillis, which serves both as the socket read timeout and as the delay of
     * each connection's watchdog.
     */
    private static final long UPLOAD_TIMEOUT_MS = 120_000L;

    private static final String HTTP_HEADER_LINE_TERMINATOR = "\r\n";

    /**
     * Limits the header lines after the request line, each counted as its length plus 2 for CRLF.
     */
    private static final int MAX_HEADER_BYTES = 16_384;

    /**
     * The canonical root plus "lan_transfer"; every requireInside check in the write paths uses it
     * as the root.
     */
    public final File receiveDir;

    /**
     * A per-instance directory; construction fails if it already exists, so two instances never
     * share one.
     */
    public final File sessionDir;

    public final ServerSocket serverSocket;

    /**
     * A random UUID with its hyphens removed, so 32 hex characters; it is the only path prefix the
     * server answers.
     */
    public final String sessionToken;

    public final String baseUrl;

    public final String pageHtml;

    /**
     * A single thread runs both the per-second task and every connection watchdog, so a slow task
     * delays the others.
     */
    public final ScheduledExecutorService scheduler;

    public final long timeoutMillis;

    /**
     * Passed to requireInside as isLink and called with each path on the way up to the root.
     */
    public final FileTask fileValidator;

    /**
     * Called with sessionDir when binding fails and with a leftover .part file when a whole-file
     * upload fails.
     */
    public final FileTask cleaner;

    /**
     * Its Number result for sessionDir is treated as usable bytes by checkQuota and by the 64 MiB
     * check in both write loops.
     */
    public final ValueConverter diskProbe;

    public final ActivityTicker activityTicker;

    /**
     * CompletedUpload records from both upload paths, appended only inside the synchronized
     * publish blocks.
     */
    public final ArrayList completedFiles;

    /**
     * Chunked uploads not yet complete, by client key; an entry moves to completedByKey when its
     * last chunk is published.
     */
    public final LinkedHashMap pendingUploads;

    /**
     * Finished chunked uploads by client key, so a repeated last chunk can be answered 200 without
     * writing again.
     */
    public final LinkedHashMap completedByKey;

    public final Thread serverThread;

    public Socket clientSocket;

    /**
     * Count and bytes that make up the session quota; a new chunked key or a whole-file upload
     * adds to them, and only a failed whole-file upload gives them back.
     */
    public int reservedCount;

    public long reservedBytes;

    /**
     * Cleared from outside; both write loops and both publish blocks throw once it is false.
     */
    public volatile boolean running;

    /**
     * Status fields for other threads: writing is true during a write, currentUploadId holds the
     * original file name, and committedOffset is the byte count confirmed on disk.
     */
    public volatile boolean writing;

    public volatile String currentUploadId;

    public volatile long expectedSize;

    public volatile long committedOffset;

    /**
     * The message of the last failed request; a new upload resets it to "".
     */
    public volatile String lastError;

    /**
     * Every step below runs inside one try, so the checked IOException from getCanonicalFile or
     * ServerSocket is rethrown unchanged through sneakyThrow.
     */
    public LanTransferServer(
        File rootDir,
        Inet4Address allowedAddress,
        FileTask cleaner,
        ValueConverter diskProbe,
        FileTask fileValidator,
        String pageHtml
    ) {
        try {
            ActivityTicker ticker = new ActivityTicker();
            this.cleaner = cleaner;
            this.diskProbe = diskProbe;
            this.fileValidator = fileValidator;
            this.pageHtml = pageHtml;
            this.activityTicker = ticker;
            this.timeoutMillis = UPLOAD_TIMEOUT_MS;
            // A 36-character UUID becomes 32 characters once its four hyphens are gone.
            sessionToken = StringsKt.replace(UUID.randomUUID().toString(), "-", "", false);
            // Built from the canonical root, so that requireInside's File.equals comparison meets
            // the same path form.
            receiveDir = new File(rootDir.getCanonicalFile(), "lan_transfer");
            completedFiles = new ArrayList<>();
            pendingUploads = new LinkedHashMap<>();
            completedByKey = new LinkedHashMap<>();
            scheduler = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory(3));
            running = true;
            currentUploadId = "";
            lastError = "";
            if (
                allowedAddress.isAnyLocalAddress()
                    || (!allowedAddress.isSiteLocalAddress() && !allowedAddress.isLoopbackAddress())
            ) {
                // invalidArgument always throws
                Failures.argument("");
                throw null;
            }
            File canonicalRoot = rootDir.getCanonicalFile();
            // The chain from receiveDir up to the root is checked for links before anything is
            // created.
            requireInside(canonicalRoot, receiveDir, fileValidator);
            // An existing receiveDir is reused; mkdir, not mkdirs, so the root itself must already
            // exist.
            if (!receiveDir.isDirectory() && !receiveDir.mkdir()) {
                Failures.state("无法创建私有接收目录");
                throw null;
            }
            sessionDir = new File(receiveDir, "session_" + sessionToken);
            requireInside(receiveDir, sessionDir, fileValidator);
            // mkdir returns false for an existing directory, so a leftover or colliding session
            // directory stops construction.
            if (!sessionDir.mkdir()) {
                Failures.state("无法创建传输会话");
                throw null;
            }
            try {
                // Port 0 takes a free ephemeral port, with a backlog of 4, bound only to
                // allowedAddress so other interfaces cannot connect.
                serverSocket = new ServerSocket(0, 4, allowedAddress);
            } catch (Exception e) {
                // The session directory made just above is handed to cleaner before the bind error
                // is rethrown.
                this.cleaner.invoke(sessionDir);
                throw e;
            }
            baseUrl =
                "http://"
                    + allowedAddress.getHostAddress()
                    + ":"
                    + serverSocket.getLocalPort()
                    + "/"
                    + sessionToken
                    + "/";
            // ServerTask mode 0 gets its own daemon thread; mode 1 runs every second after a
            // one-second delay.
            Thread thread = new Thread(new ServerTask(this, 0), "lan-transfer");
            thread.setDaemon(true);
            thread.start();
            serverThread = thread;
            scheduler.scheduleAtFixedRate(new ServerTask(this, 1), 1L, 1L, TimeUnit.SECONDS);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Precondition: the caller has already reserved size bytes in the quota. Exactly size bytes go
     * into a fresh <uuid>.part, which is synced and then renamed to <uuid>.<safeName> and
     * recorded; on an Exception the part file goes to cleaner, and writing is cleared on every
     * exit.
     */
    public final void receiveUpload(
        BufferedInputStream input,
        String originalName,
        String safeName,
        long size
    ) throws IOException {
        // The random prefix keeps two uploads with the same sanitized name apart in sessionDir.
        String uploadId = UUID.randomUUID().toString();
        File part = new File(sessionDir, uploadId + ".part");
        // Both paths are checked before any file exists, with receiveDir as the root.
        requireInside(receiveDir, part, fileValidator);
        File finalFile = new File(sessionDir, uploadId + "." + safeName);
        requireInside(receiveDir, finalFile, fileValidator);
        writing = true;
        currentUploadId = originalName;
        expectedSize = size;
        long written = 0L;
        // Stays 0 until the rename block sets it to size, so a whole-file upload shows no partial
        // progress.
        committedOffset = 0L;
        lastError = "";
        try {
            try {
                // createNewFile is atomic and refuses an existing file instead of overwriting it.
                if (!part.createNewFile()) {
                    throw new IllegalStateException("私有文件已存在");
                }
                FileOutputStream output = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[65_536];
                    while (written < size) {
                        if (!running) {
                            throw new IllegalStateException("服务器已停止");
                        }
                        // Each read is capped at min(64 KiB, remaining), so no byte past the
                        // declared length is taken; for size 100000 the reads ask for at most
                        // 65536, then 34464.
                        int read = input.read(buffer, 0, (int) Math.min(65_536L, size - written));
                        // The peer closing early ends as an EOFException, which handleConnection
                        // answers with 503.
                        if (read < 0) {
                            throw new EOFException();
                        }
                        // Keep a 64 MiB reserve of free space
                        if (
                            (((Number) diskProbe.invoke(sessionDir)).longValue() < read + 67_108_864L)
                        ) {
                            throw new IllegalArgumentException("存储空间不足，需保留至少64MB");
                        }
                        output.write(buffer, 0, read);
                        written += read;
                        activityTicker.tick();
                    }
                    // The data is synced before the rename, so a published file has its bytes on
                    // disk.
                    output.getFD().sync();
                } catch (Throwable th) {
                    ObjectUtils.closeFinally(output, th);
                    throw th;
                }
                output.close();
                // The running check and the rename share this monitor with receiveChunk's publish
                // block, so the two paths never publish at the same time.
                synchronized (this) {
                    if (!running) {
                        throw new IllegalStateException("服务器已停止");
                    }
                    committedOffset = size;
                    requireInside(receiveDir, finalFile, fileValidator);
                    // renameTo reports failure by returning false; it is turned into an exception
                    // so that the catch below removes the part file.
                    if (!part.renameTo(finalFile)) {
                        throw new IllegalStateException("无法发布完整文件");
                    }
                    completedFiles.add(
                        new CompletedUpload(
                            uploadId,
                            originalName,
                            size,
                            Objects.requireNonNull(finalFile.getPath())
                        )
                    );
                }
            } catch (Exception e) {
                // Drop the partial file before rethrowing
                if (part.exists()) {
                    cleaner.invoke(part);
                }
                throw e;
            }
        } finally {
            writing = false;
        }
    }

    /**
     * Handles one POST to /chunk: the body of content-length bytes is written at the key's
     * confirmed offset in its part file. The final chunk, where offset plus length equals size,
     * also publishes the file, and every accepted request is answered through sendProgress.
     */
    public final void receiveChunk(
        Socket socket,
        BufferedInputStream input,
        URI target,
        LinkedHashMap headers
    ) throws IOException {
        // Exactly these four query keys must be present, each once.
        LinkedHashMap<String, String> query = parseQueryParams(
            target,
            SetsKt.setOf(new String[]{"key", "name", "size", "offset"})
        );
        String key = parseUploadKey(query);
        String name = (String) CoroutineLauncher.getValue(query, "name");
        String safeName = sanitizeFileName(name);
        // A missing or unparsable number becomes -1, so the range check below refuses it.
        Long size = StringsKt.toLongOrNull((String) CoroutineLauncher.getValue(query, "size"));
        if (size == null) {
            size = -1L;
        }
        long size2 = size.longValue();
        Long offset = StringsKt.toLongOrNull((String) CoroutineLauncher.getValue(query, "offset"));
        if (offset == null) {
            offset = -1L;
        }
        long offset2 = offset.longValue();
        String length = (String) headers.get("content-length");
        Long contentLength = length != null ? StringsKt.toLongOrNull(length) : null;
        if (contentLength == null) {
            contentLength = -1L;
        }
        long contentLength2 = contentLength.longValue();
        // Accepted ranges: size from 1 to 2,147,483,648 (2 GiB), offset from 0 to size, and a body
        // of 1 to 4,194,304 bytes that does not pass size. For size 5,000,000 at offset 4,194,304
        // the body may hold up to 805,696 bytes.
        if (
            (
                !headers.containsKey("transfer-encoding")
                    && !headers.containsKey("expect")
                    && 1 <= size2
                    && size2 < 2_147_483_649L
                    && 0 <= offset2
                    && offset2 <= size2
                    && 1 <= contentLength2
                    && contentLength2 < 4_194_305L
                    && contentLength2 <= size2 - offset2
            )
        ) {
            // For a finished key with the same name and size, the reply is 200 with offset=size
            // and complete=true, so retrying the last chunk does no harm.
            CompletedUpload completed = (CompletedUpload) completedByKey.get(key);
            if (completed != null) {
                if (!(completed.name.equals(name)) || completed.size != size2) {
                    Failures.argument("上传编号与文件不匹配");
                    return;
                }
                sendProgress(socket, size2, true, 200);
                return;
            }
            PendingDownload state = (PendingDownload) pendingUploads.get(key);
            // The first chunk of a key must start at 0, and it reserves the key's whole size at
            // once: with 19 files reserved it is accepted and the count becomes 20, and the next
            // new key is refused.
            if (state == null) {
                if (offset2 != 0) {
                    Failures.argument("新上传必须从零开始");
                    return;
                }
                checkQuota(
                    reservedCount,
                    reservedBytes,
                    size2,
                    ((Number) diskProbe.invoke(sessionDir)).longValue()
                );
                this.reservedCount++;
                this.reservedBytes += size2;
                // The random id names the part file, so the client's key is used only as a map
                // key.
                state = new PendingDownload(
                    size2,
                    Objects.requireNonNull(UUID.randomUUID().toString()),
                    name
                );
                (this.pendingUploads).put(key, state);
            }
            // Reusing a key with another name or size is refused.
            if (!(state.name.equals(name)) || state.size != size2) {
                Failures.argument("上传编号与文件不匹配");
                return;
            }
            // A wrong offset gets a 409 carrying the server's offset; a client at 4 MiB while the
            // server holds 8 MiB is told offset 8388608.
            if (offset2 != state.offset) {
                sendProgress(socket, state.offset, false, 409);
                return;
            }
            File part = new File(sessionDir, state.id + ".part");
            requireInside(receiveDir, part, fileValidator);
            File finalFile = new File(sessionDir, state.id + "." + safeName);
            requireInside(receiveDir, finalFile, fileValidator);
            this.writing = true;
            this.currentUploadId = name;
            this.expectedSize = size2;
            this.committedOffset = state.offset;
            this.lastError = "";
            activityTicker.tick();
            try {
                // Mode "rw" creates the file if needed; setLength cuts off any bytes past the
                // confirmed offset that an interrupted earlier chunk left behind, and seek puts
                // the write there.
                RandomAccessFile randomAccessFile = new RandomAccessFile(part, "rw");
                try {
                    randomAccessFile.setLength(state.offset);
                    randomAccessFile.seek(state.offset);
                    byte[] buffer = new byte[65_536];
                    long written = 0L;
                    // Bounded by content-length, with the same 64 KiB capped reads and 64 MiB
                    // free-space check as receiveUpload.
                    while (written < contentLength2) {
                        if (!running) {
                            throw new IllegalStateException("服务器已停止");
                        }
                        int read =
                            input.read(buffer, 0, (int) Math.min(65_536L, contentLength2 - written));
                        if (read < 0) {
                            throw new EOFException();
                        }
                        // Keep a 64 MiB reserve of free space
                        if (
                            (((Number) diskProbe.invoke(sessionDir)).longValue() < read + 67_108_864L)
                        ) {
                            throw new IllegalArgumentException("存储空间不足，需保留至少64MB");
                        }
                        randomAccessFile.write(buffer, 0, read);
                        written += read;
                        activityTicker.tick();
                    }
                    // The sync comes before the offset advances, so a confirmed offset always has
                    // its data on disk.
                    randomAccessFile.getFD().sync();
                } catch (Throwable th) {
                    ObjectUtils.closeFinally(randomAccessFile, th);
                    throw th;
                }
                randomAccessFile.close();
                synchronized (this) {
                    if (!running) {
                        throw new IllegalStateException("服务器已停止");
                    }
                    // Only the chunk that ends exactly at size publishes the file and moves the
                    // key from pendingUploads to completedByKey.
                    if (offset2 + contentLength2 == size2) {
                        requireInside(receiveDir, finalFile, fileValidator);
                        if (!part.renameTo(finalFile)) {
                            throw new IllegalStateException("无法发布完整文件");
                        }
                        CompletedUpload completedUpload = new CompletedUpload(
                            state.id,
                            name,
                            size2,
                            Objects.requireNonNull(finalFile.getPath())
                        );
                        this.completedFiles.add(completedUpload);
                        this.completedByKey.put(key, completedUpload);
                        this.pendingUploads.remove(key);
                    }
                    // Raised only after a successful write and sync; if a chunk fails, the offset
                    // stays, and a retry at the old offset rewrites the truncated region.
                    this.committedOffset =
                        state.offset += contentLength2;
                }
                // complete is true only once the offset has reached size.
                sendProgress(socket, state.offset, state.offset == size2, 200);
            } finally {
                this.writing = false;
            }
        } else {
            Failures.argument("");
        }
    }

    /**
     * Reads the request line and headers, checks them, and sends the request to one handler. Any
     * Exception becomes a JSON error reply with a 507, 503 or 400 status, and the watchdog is
     * cancelled on every exit.
     */
    public final void handleConnection(Socket socket) throws SocketException {
        // Each blocking read waits at most 120 s; separately, DispatchRunnable2 gets the flag and
        // the socket, runs once after the same delay unless cancelled, and the catch reads the
        // flag to label a timeout.
        socket.setSoTimeout((int) timeoutMillis);
        AtomicBoolean timedOut = new AtomicBoolean(false);
        Future watchdog =
            scheduler.schedule(
                new DispatchRunnable2(timedOut, this, socket),
                timeoutMillis,
                TimeUnit.MILLISECONDS
            );
        try {
            try {
                BufferedInputStream input = new BufferedInputStream(socket.getInputStream(), 65_536);
                String requestLine = readHeaderLine(input);
                // The line must split into exactly three space-separated parts with version
                // HTTP/1.1, as in "GET /<token>/ HTTP/1.1"; an extra space makes more parts and is
                // refused.
                List requestParts = TextUtils2.split(requestLine, new char[]{' '}, 6);
                if (
                    requestParts.size() != 3
                        || !(((String) requestParts.get(2)).equals("HTTP/1.1"))
                ) {
                    throw new IllegalArgumentException("请求协议无效");
                }
                LinkedHashMap<String, String> headers = new LinkedHashMap<>();
                int headerBytes = 0;
                while (true) {
                    String line = readHeaderLine(input);
                    // Lines are decoded as ISO-8859-1, so the length equals the byte count; once
                    // the running total passes 16384 the request is refused.
                    headerBytes += line.length() + HTTP_HEADER_LINE_TERMINATOR.length();
                    if (headerBytes <= MAX_HEADER_BYTES) {
                        if (!(line.length() == 0)) {
                            // The first colon splits the name from the value; a line without a
                            // colon, or one that starts with it, is refused.
                            int separator = TextUtils2.indexOfChar(line, ':', 0, 6);
                            if (separator <= 0) {
                                throw new IllegalArgumentException("");
                            }
                            String name = TextUtils2.take(line, separator);
                            Locale locale = Locale.ROOT;
                            // Lowercased with Locale.ROOT, so lookups such as "content-length"
                            // match any case whatever the default locale; a repeated name is
                            // refused.
                            String loweredName = name.toLowerCase(locale);
                            if (headers.containsKey(loweredName)) {
                                throw new IllegalArgumentException("");
                            }
                            headers.put(
                                loweredName,
                                TextUtils2.trim(line.substring(separator + 1))
                                    .toString()
                            );
                        } else {
                            break;
                        }
                    } else {
                        throw new IllegalArgumentException("");
                    }
                }
                URI target = new URI((String) requestParts.get(1));
                if (
                    (!target.isAbsolute() && target.getRawAuthority() == null
                        && target.getRawFragment() == null)
                ) {
                    Set allowedPaths = SetsKt.setOf(new String[]{
                        "/" + sessionToken + "/",
                        "/" + sessionToken + "/upload",
                        "/" + sessionToken + "/chunk",
                        "/" + sessionToken + "/upload-status"
                    });
                    // The raw path must equal one of the four session paths exactly; any other
                    // path, including another token, gets 404.
                    if (!(allowedPaths.contains(target.getRawPath()))) {
                        writeResponse(socket, 404, "会话地址已失效", "text/plain");
                    } else {
                        if (
                            !ObjectUtils.areEqual(
                                headers.get("host"),
                                TextUtils2.substringBefore(TextUtils2.removePrefix(baseUrl, "http://"), '/')
                            )
                        ) {
                            throw new IllegalArgumentException("");
                        }
                        if (headers.get("origin") != null) {
                            // Origin must be the base URL without the session path
                            String expectedOrigin = baseUrl;
                            int sessionIndex =
                                TextUtils2.indexOfText(expectedOrigin, "/" + sessionToken + "/", 0, false, 6);
                            if (sessionIndex != -1) {
                                expectedOrigin = expectedOrigin.substring(0, sessionIndex);
                            }
                            if (!ObjectUtils.areEqual(headers.get("origin"), expectedOrigin)) {
                                throw new IllegalArgumentException("");
                            }
                        }
                        if (
                            requestParts.get(0).equals("GET")
                                && target.getRawPath().equals("/" + sessionToken + "/")
                        ) {
                            activityTicker.tick();
                            writeResponse(socket, 200, pageHtml, "text/html");
                        } else if (
                            requestParts.get(0).equals("GET")
                                && target.getRawPath().equals("/" + sessionToken + "/upload-status")
                        ) {
                            // key is the only parameter; the offset is the full size once
                            // complete, the confirmed offset while pending, and 0 for an unknown
                            // key, which is still a 200.
                            LinkedHashMap<String, String> query =
                                parseQueryParams(target, SetsKt.setOf("key"));
                            String key = parseUploadKey(query);
                            CompletedUpload completedState = (CompletedUpload) completedByKey.get(key);
                            PendingDownload partState = (PendingDownload) pendingUploads.get(key);
                            long offset = 0L;
                            if (completedState != null) {
                                offset = completedState.size;
                            } else if (partState != null) {
                                offset = partState.offset;
                            }
                            sendProgress(socket, offset, (completedState != null), 200);
                        } else if (
                            requestParts.get(0).equals("POST")
                                && target.getRawPath().equals("/" + sessionToken + "/chunk")
                        ) {
                            receiveChunk(socket, input, target, headers);
                        } else if (
                            !requestParts.get(0).equals("POST")
                                || !target.getRawPath().equals("/" + sessionToken + "/upload")
                        ) {
                            throw new IllegalArgumentException("仅支持整文件POST");
                        } else {
                            // A whole-file upload needs a plain Content-Length body; chunked
                            // encoding and Expect are refused.
                            if (
                                headers.containsKey("transfer-encoding")
                                    || headers.containsKey("expect")
                            ) {
                                throw new IllegalArgumentException("请使用Content-Length整文件上传");
                            }
                            String sizeText = (String) headers.get("content-length");
                            if (sizeText == null) {
                                sizeText = "";
                            }
                            // Digits only, so signs and spaces fail; toLongOrNull still gives null
                            // for digit strings too large for a long.
                            Pattern pattern = Pattern.compile("[0-9]+");
                            if (!(pattern.matcher(sizeText).matches())) {
                                throw new IllegalArgumentException("文件长度无效");
                            }
                            Long sizeValue = StringsKt.toLongOrNull(sizeText);
                            if (sizeValue == null) {
                                throw new IllegalArgumentException("文件长度无效");
                            }
                            long size = sizeValue.longValue();
                            String query = target.getRawQuery();
                            // The query must be exactly one "name=" item; URLDecoder also turns
                            // '+' into a space.
                            List parameterItems = TextUtils2.split(query != null ? query : "", new char[]{'&'}, 6);
                            if (
                                (parameterItems.size() != 1
                                    || !StringsKt.startsWith((String) parameterItems.get(0), "name=", false))
                            ) {
                                throw new IllegalArgumentException("文件名路径拒绝，客户端不可指定落盘路径");
                            }
                            String encodedName = TextUtils2.substringAfter((String) parameterItems.get(0), '=');
                            String name = URLDecoder.decode(encodedName, "UTF-8");
                            String safeName = sanitizeFileName(name);
                            // The quota is reserved before the body is read and given back below
                            // if the upload fails.
                            checkQuota(
                                reservedCount,
                                reservedBytes,
                                size,
                                ((Number) diskProbe.invoke(sessionDir)).longValue()
                            );
                            this.reservedCount++;
                            this.reservedBytes += size;
                            try {
                                receiveUpload(input, name, safeName, size);
                            } catch (Exception failed) {
                                // A failed whole-file upload keeps no file, so it gives its place back.
                                this.reservedCount--;
                                this.reservedBytes -= size;
                                throw failed;
                            }
                            writeResponse(socket, 200, "已完整接收，请在手表批量导入", "text/plain");
                        }
                    }
                } else {
                    throw new IllegalArgumentException("地址路径拒绝");
                }
            } catch (Exception e) {
                // Order of labels: a stopped server first, then EOF, then timeout, then the
                // IllegalArgumentException's own message; any other exception leaves an empty
                // message.
                boolean timeout = timedOut.get()
                    || e instanceof SocketTimeoutException;
                boolean cancelled = !running;
                lastError =
                    cancelled
                        ? "服务器已停止，未完整文件已移入回收区"
                        : e instanceof EOFException
                            ? "上传中断，请查询已确认位置后续传"
                            : timeout
                                ? "上传超时，请查询已确认位置后续传"
                                : e instanceof IllegalArgumentException
                                    ? (e.getMessage() != null ? e.getMessage() : "")
                                    : "";
                try {
                    // 507 when the message is the storage text thrown by checkQuota or a write
                    // loop, 503 for EOF, otherwise 400.
                    int status = TextUtils2.contains(lastError, "存储空间不足")
                        ? 507
                        : e instanceof EOFException
                            ? 503
                            : 400;
                    // Backslashes are escaped before quotes so that the added backslashes are not
                    // doubled; CR and LF are dropped.
                    writeResponse(
                        socket,
                        status,
                        "{\"success\":false,\"message\":\""
                            + StringsKt.replace(
                                StringsKt.replace(
                                    StringsKt.replace(
                                        StringsKt.replace(lastError, "\\", "\\\\", false),
                                        "\"",
                                        "\\\"", false
                                    ),
                                    "\n",
                                    "", false
                                ),
                                "\r",
                                "", false
                            )
                            + "\"}",
                        "application/json"
                    );
                } catch (Throwable responseError) {
                    // Any failure while writing the error reply, such as a closed peer, is caught
                    // here instead of leaving the method.
                    ObjectUtils.createFailure(responseError);
                }
            }
        } finally {
            // false: a watchdog that is already running is not interrupted.
            watchdog.cancel(false);
        }
    }

    /**
     * Reads bytes up to LF and strips one trailing CR. A line of up to 4096 bytes before LF
     * passes; at 4097 the loop ends and the argument failure follows, and EOF before LF throws
     * EOFException.
     */
    public static String readHeaderLine(BufferedInputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while (buffer.size() <= 4096) {
            int value = input.read();
            if (value < 0) {
                throw new EOFException();
            }
            if (value == 10) {
                String str = buffer.toString("ISO-8859-1");
                return TextUtils2.removeSuffix(str, "\r");
            }
            buffer.write(value);
        }
        Failures.argument("");
        return null;
    }

    /**
     * The key must be a non-empty run of letters, digits, '_' or '-'.
     */
    public static String parseUploadKey(LinkedHashMap query) {
        String key = (String) CoroutineLauncher.getValue(query, "key");
        Pattern pattern = Pattern.compile("[A-Za-z0-9_-]+");
        if (!(pattern.matcher(key).matches())) {
            Failures.argument("上传编号无效");
            return null;
        }
        return key;
    }

    /**
     * Each item is split at its first '=', so a value may contain '='. A pair without '=', an
     * unknown or repeated key, or a missing key is refused; names are compared raw, and only
     * values are URL-decoded.
     */
    public static LinkedHashMap parseQueryParams(URI target, Set allowedKeys)
        throws UnsupportedEncodingException {
        LinkedHashMap parameters = new LinkedHashMap<>();
        String query = target.getRawQuery();
        if (query == null) {
            query = "";
        }
        List<String> pairs = (List<String>) TextUtils2.split(query, new char[]{'&'}, 6);
        for (String item : pairs) {
            List parts = TextUtils2.split(item, new char[]{'='}, 2);
            if (
                (parts.size() != 2
                    || !allowedKeys.contains(parts.get(0))
                    || parameters.containsKey(parts.get(0)))
            ) {
                Failures.argument("");
                return null;
            }
            String decodedValue = URLDecoder.decode((String) parts.get(1), "UTF-8");
            parameters.put(parts.get(0), decodedValue);
        }
        if (!(ObjectUtils.areEqual(parameters.keySet(), allowedKeys))) {
            Failures.argument("请求参数不完整");
            return null;
        }
        return parameters;
    }

    /**
     * success is true only for status 200; a 409 gives
     * {"success":false,"offset":8388608,"complete":false}.
     */
    public static void sendProgress(Socket socket, long offset, boolean complete, int status)
        throws IOException {
        writeResponse(
            socket,
            status,
            "{\"success\":"
                + (status == 200)
                + ",\"offset\":"
                + offset
                + ",\"complete\":"
                + complete
                + "}",
            "application/json"
        );
    }

    public static void writeResponse(
        Socket socket,
        int status,
        String body,
        String contentType
    ) throws IOException {
        // Content-Length is the UTF-8 byte count, not the character count, so bodies with Chinese
        // text still get the right length.
        byte[] bytes = body.getBytes(Charsets.UTF_8);
        OutputStream output = socket.getOutputStream();
        // The reason phrase is always "Result"; Connection: close matches the one request handled
        // per socket.
        String header =
            "HTTP/1.1 "
                + status
                + " Result\r\nContent-Type: "
                + contentType
                + "; charset=utf-8\r\nContent-Length: "
                + bytes.length
                + "\r\nConnection: close\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\n\r\n";
        byte[] bytes2 = header.getBytes(Charsets.ISO_8859_1);
        output.write(bytes2);
        output.write(bytes);
        output.flush();
    }

    /**
     * The file must be root itself or lie below it by plain path (no "." or ".." step), and no
     * path from the file up to root may be a symbolic link, as isLink tells.
     */
    public static void requireInside(File root, File file, Function1 isLink) {
        // For receiveDir/session_x/a.part the walk checks a.part, then session_x, then receiveDir,
        // and returns there; reaching the file system root without a match throws.
        for (File current = file; current != null; current = current.getParentFile()) {
            if (((Boolean) isLink.invoke(current)).booleanValue()) {
                throw new IllegalArgumentException("LAN拒绝符号链接");
            }
            // File.equals compares path strings, so root and file must be built in the same form.
            if (current.equals(root)) {
                return;
            }
            if (current.getName().equals(".") || current.getName().equals("..")) {
                break;
            }
        }
        throw new IllegalArgumentException("LAN私有路径异常");
    }

    /**
     * The client's name with the characters that file names may not hold replaced by '_'; a name
     * that is empty after trimming is refused.
     */
    public static String sanitizeFileName(String name) {
        // Trimming comes after the replacement, so a name made only of spaces is refused.
        String safeName = TextUtils2.trim(FontImportState.FILE_NAME_UNSAFE.replace(name, "_"));
        if (safeName.isEmpty()) {
            throw new IllegalArgumentException("文件名无效");
        }
        return safeName;
    }

    /**
     * The session rules of a batch import: at most 20 files and 2 GiB in a session, no empty file,
     * and 64 MiB of free space left besides the new file.
     */
    public static void checkQuota(int reservedCount, long reservedBytes, long size, long usableSpace) {
        // With 20 files reserved, every new upload is refused.
        if (reservedCount >= 20) {
            throw new IllegalArgumentException("每个会话最多20个文件");
        }
        // 1.5 GiB reserved plus a 600 MiB file makes 2,239,758,336 bytes, which is over
        // 2,147,483,648 and refused.
        if (size <= 0L || reservedBytes + size > 2_147_483_648L) {
            throw new IllegalArgumentException("会话总大小超过2GB或源文件为空");
        }
        // A 100 MiB file needs at least 164 MiB usable.
        if (usableSpace < size + 67_108_864L) {
            throw new IllegalArgumentException("存储空间不足，需保留至少64MB");
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased T is unchecked, so a checked exception passes without a throws
        // clause; the RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
