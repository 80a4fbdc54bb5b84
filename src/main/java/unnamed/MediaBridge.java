package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Trace;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.media3.common.DataReader;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.offline.FilterableManifest;
import androidx.media3.exoplayer.upstream.ParsingLoadable;
import androidx.media3.exoplayer.video.VideoFrameReleaseControl;
import androidx.media3.extractor.Extractor;

import io.flutter.embedding.android.KeyCharacterCombiner;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCodec;

import okhttp3.Dns;

import org.jsoup.SerializationException;

import kotlin.ExceptionsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import androidx.media3.common.util.Util;

/**
 * Each instance plays one role chosen by its constructor. What primary and secondary hold depends
 * on that role, and every method casts them on that assumption, so a method only works on an
 * instance built by the matching constructor.
 */
public final class MediaBridge implements MediaCodecAdapter.Factory, BasicMessageChannel.Reply, DataSource, PlaylistParserFactory, ParsingLoadable.Parser, DataReader, KeyResponder, MethodChannel.MethodCallHandler, BinaryMessenger.BinaryMessageHandler, Dns, PlayerBackend, TextSink {
	public static final Object sharedLock = new Object();
	public static Object sharedState;
	public static MediaBridge sharedInstance;
	public final int kind;
	public Object primary;
	public Object secondary;

	public MediaBridge(int i, byte b) {
		switch (i) {
			case 15:
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(512);
				this.primary = byteArrayOutputStream;
				this.secondary = new DataOutputStream(byteArrayOutputStream);
				this.kind = i;
				break;
			case 21:
				this.primary = new HashMap();
				this.kind = i;
				break;
			case 27:
				this.primary = new LongSparseArray();
				this.secondary = new PriorityQueue();
				this.kind = i;
				break;
			default:
				this.primary = new ReentrantLock();
				this.secondary = new LinkedHashMap();
				this.kind = i;
				break;
		}
	}

	public MediaBridge(int i, char c) {
		this.kind = i;
	}

	public MediaBridge(int i, Object obj, Object obj2) {
		this.kind = i;
		this.primary = obj;
		this.secondary = obj2;
	}

	public MediaBridge(Context context) {
		this.kind = 9;
		this.primary = context;
	}

	public MediaBridge(ConstructorSupplier reporter) {
		this.kind = 10;
		this.primary = reporter;
		this.secondary = new AtomicBoolean(false);
	}

	public MediaBridge(File file) {
		this.kind = 12;
		this.secondary = file;
		new ArrayList(1);
		this.primary = new FileDataSource();
	}

	public MediaBridge(VideoFrameReleaseControl host, VideoFrameReleaseControl.FrameTimingEvaluator options) {
		this.kind = 11;
		this.primary = host;
		this.secondary = options;
		androidx.media3.common.Format.Builder stateBox = new androidx.media3.common.Format.Builder();
		stateBox.build();
	}

	public MediaBridge(ImageDecodeState state) {
		this.kind = 23;
		this.secondary = state;
		this.primary = new HashMap();
	}

	public MediaBridge(Object obj) {
		this.kind = 13;
		this.primary = new CopyOnWriteArrayList();
		this.secondary = obj;
	}

	public MediaBridge(Object obj, Object obj2, int i, boolean flag) {
		this.kind = i;
		this.secondary = obj;
		this.primary = obj2;
	}

	public MediaBridge(Appendable appendable, ParserSettings settings) {
		this.kind = 29;
		this.primary = appendable;
		this.secondary = settings;
		CharsetEncoder newEncoder = settings.charset.newEncoder();
		settings.localState.set(newEncoder);
	}

	public MediaBridge(KeyEventChannel keyEventChannel) {
		this.kind = 22;
		this.secondary = new KeyCharacterCombiner();
		this.primary = keyEventChannel;
	}

	public MediaBridge(BinaryMessenger messenger) {
		this.kind = 24;
		ImageDecodeState handler = new ImageDecodeState(27, this);
		this.primary = new MethodChannel(messenger, "flutter/localization", MessageCodec.JSON_CODEC, null);
		((MethodChannel) this.primary).setMethodCallHandler(handler);
	}

	public MediaBridge(AudioSessionManager audioSessionManager) {
		this.kind = 25;
		this.primary = audioSessionManager;
		MediaPlayer createMediaPlayer = createMediaPlayer(audioSessionManager);
		createMediaPlayer.setAudioAttributes(audioSessionManager.audioContext.toAudioAttributes());
		this.secondary = createMediaPlayer;
	}

	public MediaBridge(ObjectTriple channel) {
		this.kind = 14;
		this.primary = channel;
		channel.setHandler(this);
	}

	public MediaBridge(MediaCodec.CryptoInfo cryptoInfo) {
		this.kind = 8;
		this.primary = cryptoInfo;
		this.secondary = new MediaCodec.CryptoInfo.Pattern(0, 0);
	}

	public MediaBridge(EventSource source, Format format) {
		this.kind = 28;
		this.primary = source;
		this.secondary = format;
		format.listener = new Format(5, this);
	}

	public MediaBridge(int i) {
		this.kind = 2;
		// media3's asynchronous adapter builds its two handler threads itself from the track type.
		this.primary = new DefaultMediaCodecAdapterFactory().forceEnableAsynchronous();
	}

	private static MediaPlayer createMediaPlayer(AudioSessionManager audioSessionManager) {
		MediaPlayer player = new MediaPlayer();
		player.setOnPreparedListener(new PlayerPreparedListener(audioSessionManager));
		player.setOnCompletionListener(new PlayerCompletionListener(audioSessionManager));
		player.setOnSeekCompleteListener(new PlayerSeekListener(audioSessionManager));
		player.setOnErrorListener(new PlayerErrorListener(audioSessionManager));
		player.setOnBufferingUpdateListener(new PlayerBufferingListener());
		return player;
	}

	@Override
	public final MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration config) throws IOException {
		String codecName = config.codecInfo.name;
		MediaCodecAdapter adapter = null;
		MediaCodec codec = null;
		try {
			Trace.beginSection("createCodec:" + codecName);
			// The factory creates the codec by name, configures it and starts its threads.
			// The two handler-thread suppliers are kept apart. secondary feeds the buffer enqueuer
			// and primary feeds the adapter.
			adapter = ((DefaultMediaCodecAdapterFactory) this.primary).createAdapter(config);
			Trace.endSection();
			return adapter;
		} catch (Exception e) {
			if (adapter == null) {
				if (codec != null) {
					codec.release();
				}
			} else {
				adapter.release();
			}
			throw e;
		}
	}

	/**
	 * Decrypts data in place, where data holds the bytes at absolute offset position. Ranges must
	 * be sorted by start for the search below. Any key that is not 16 bytes long fails. Every
	 * throwable, checked ones included, leaves through rethrowUnchecked.
	 */
	public final void decryptRange(long position, byte[] data, byte[] key) throws DecryptionException {
		try {
			List ranges = (List) this.primary;
			if (key.length == 16) {
				long end = position + data.length;
				int high = ranges.size();
				int low = 0;
				// find the first range starting after position, then step back one
				while (low < high) {
					int mid = (low + high) >>> 1;
					if (((EncryptedRange) ranges.get(mid)).start <= position) {
						low = mid + 1;
						continue;
					}
					high = mid;
				}
				// low is now the count of ranges starting at or before position. Stepping back one
				// gives the last such range, the only earlier one that can reach into data. With
				// none, the scan starts at 0.
				int index = low - 1;
				if (index < 0) {
					index = 0;
				}
				// Stops at the first range that starts at or after the end of data, since later
				// ranges cannot overlap it.
				while (index < ranges.size() && ((EncryptedRange) ranges.get(index)).start < end) {
					EncryptedRange range = (EncryptedRange) ranges.get(index);
					long rangeStart = range.start;
					long overlapStart = Math.max(position, rangeStart);
					int rangeLength = range.length;
					index++;
					long overlapEnd = Math.min(end, rangeLength + rangeStart);
					if (overlapStart < overlapEnd) {
						long offsetInRange = overlapStart - rangeStart;
						byte[] counter = new byte[16];
						ArraysKt.copyInto(range.iv, counter, 0, 0, range.iv.length);
						// advance the big-endian CTR counter by the number of skipped blocks
						long blocks = offsetInRange / 16L;
						for (int i = 15; -1 < i; i--) {
							int sum = (counter[i] & 0xff) + (int) (blocks & 0xffL);
							counter[i] = (byte) sum;
							blocks = (blocks >>> 8) + (sum >>> 8);
						}
						// A carry left over after all 16 bytes means the counter wrapped around,
						// so decryption is refused.
						if (blocks != 0L) {
							throw new DecryptionException("视频计数器溢出");
						}
						// CTR keystream is per 16-byte block. For an overlap 40 bytes into a
						// range, the counter is advanced 2 blocks and 8 filler bytes are put in
						// front. The real bytes then meet keystream bytes 8 onward, and the filler
						// is dropped when copying back.
						int blockOffset = (int) (offsetInRange % 16L);
						int dataOffset = (int) (overlapStart - position);
						int overlapLength = (int) (overlapEnd - overlapStart);
						int paddedLength = blockOffset + overlapLength;
						byte[] encrypted = new byte[paddedLength];
						ArraysKt.copyInto(data, encrypted, blockOffset, dataOffset, overlapLength + dataOffset);
						Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
						cipher.init(2, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
						byte[] decrypted = cipher.doFinal(encrypted);
						ArraysKt.copyInto(decrypted, data, dataOffset, blockOffset, paddedLength);
					}
				}
				// Patches are applied after decryption, so their plain bytes overwrite whatever
				// was decrypted at the same offsets.
				ArrayList patches = (ArrayList) this.secondary;
				int patchCount = patches.size();
				for (int i = 0; i < patchCount; i++) {
					PlainPatch patch = (PlainPatch) patches.get(i);
					long patchOffset = patch.offset;
					byte[] patchData = patch.data;
					long overlapStart = Math.max(position, patchOffset);
					long overlapEnd = Math.min(end, patchData.length + patchOffset);
					if (overlapStart < overlapEnd) {
						ArraysKt.copyInto(patchData, data, (int) (overlapStart - position), (int) (overlapStart - patchOffset), (int) (overlapEnd - patchOffset));
					}
				}
				return;
			}
			Failures.fail("Failed requirement.");
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	public final File exportFile(File root, File directory, String fileName, File source) throws IOException {
		// The name must be a bare file name: no path separators, no backslash, no leading dot. Its
		// text after the last dot must be txt or epub. A dotless name passes only if it is exactly
		// txt or epub.
		if (fileName.equals(new File(fileName).getName()) && !TextUtils2.containsChar(fileName, '\\') && !TextUtils2.startsWithChar(fileName, '.')
				&& SetsKt.setOf(new String[]{"txt", "epub"}).contains(TextUtils2.substringAfterLast(fileName, '.', fileName))) {
			byte[] nameBytes = fileName.getBytes(Charsets.UTF_8);
			// The limit counts UTF-8 bytes, not characters.
			if (nameBytes.length <= 240) {
				File targetDir = (File) ((PathGuard) this.primary).checkInside(root, directory);
				if (targetDir.isDirectory() && targetDir.canWrite()) {
					if (source.isFile() && source.length() > 0L) {
						long length = source.length();
						// at least 64 MB must stay free besides the exported file
						if (targetDir.getUsableSpace() >= length + 67108864L) {
							// This staging name starts with a dot, which an accepted fileName
							// never does, so the two cannot clash.
							File partFile = new File(targetDir, ".h2_export_" + UUID.randomUUID() + ".part");
							if (partFile.createNewFile()) {
								try {
									FileOutputStream output = new FileOutputStream(partFile);
									try {
										FileInputStream input = new FileInputStream(source);
										try {
											byte[] buffer = new byte[65536];
											long copied = 0L;
											// Each chunk checks for cancellation around the read
											// and re-checks that the directory is still inside
											// root. A long copy therefore stops when either
											// changes.
											while (true) {
												((CancellationToken) this.secondary).throwIfCancelled();
												((PathGuard) this.primary).checkInside(root, targetDir);
												int read = input.read(buffer);
												((CancellationToken) this.secondary).throwIfCancelled();
												if (read < 0) {
													break;
												}
												long readLength = read;
												copied += readLength;
												// Copying more than the length measured earlier
												// means the source grew. Free space is checked again
												// for every chunk.
												if (copied > length || targetDir.getUsableSpace() < readLength + 67108864L) {
													throw new IllegalArgumentException("导出内容改变或存储空间不足");
												}
												output.write(buffer, 0, read);
											}
											if (copied != length || source.length() != length) {
												throw new IllegalArgumentException("导出复制不完整");
											}
										} catch (Throwable e) {
											ObjectUtils.closeFinally(input, e);
											throw e;
										}
										input.close();
										// The data is flushed to disk before the file can be
										// published under its final name.
										output.getFD().sync();
									} catch (Throwable e) {
										ObjectUtils.closeFinally(output, e);
										throw e;
									}
									output.close();
									// Choosing a name and publishing are serialised across all
									// instances in this process, so two exports cannot claim the
									// same name.
									synchronized (sharedLock) {
										((CancellationToken) this.secondary).throwIfCancelled();
										((PathGuard) this.primary).checkInside(root, targetDir);
										// Names are tried in order: fileName, then "book (1).txt",
										// "book (2).txt" and so on for "book.txt". The export
										// gives up after 10000 attempts.
										for (int i = 0; i < 10000; i++) {
											((CancellationToken) this.secondary).throwIfCancelled();
											String candidateName;
											if (i == 0) {
												candidateName = fileName;
											} else {
												int dotIndex = fileName.lastIndexOf('.');
												candidateName = (dotIndex == -1 ? fileName : fileName.substring(0, dotIndex)) + " (" + i + ")."
														+ TextUtils2.substringAfterLast(fileName, '.', fileName);
											}
											File target = new File(targetDir, candidateName);
											// createNewFile reserves the name atomically. The
											// staged file is then renamed over that empty
											// placeholder. The length check refuses the rename if
											// something else has written into it.
											if (target.createNewFile()) {
												try {
													((CancellationToken) this.secondary).throwIfCancelled();
													((PathGuard) this.primary).checkInside(root, target);
													if (target.length() != 0L || !partFile.renameTo(target)) {
														throw new IllegalStateException("无法发布完整导出文件");
													}
													return target;
												} catch (Exception e) {
													try {
														recoverPartialFile(root, targetDir, target);
													} catch (Exception suppressed) {
														ExceptionsKt.addSuppressed(e, suppressed);
													}
													throw e;
												}
											}
										}
									}
									throw new IllegalStateException("同名文件过多，请更换目录");
								} catch (Exception e) {
									try {
										recoverPartialFile(root, targetDir, partFile);
									} catch (Exception suppressed) {
										ExceptionsKt.addSuppressed(e, suppressed);
									}
									throw e;
								}
							}
							Failures.fail("无法创建导出暂存");
							return null;
						}
						Failures.fail("存储空间不足，导出需保留至少64MB");
						return null;
					}
					Failures.fail("没有完整的导出内容");
					return null;
				}
				Failures.fail("目录不可写，请检查存储权限");
				return null;
			}
		}
		Failures.fail("导出文件名异常");
		return null;
	}

	/**
	 * Does nothing when the file is already gone. Otherwise it tries each recovery folder in
	 * order, and any failure falls through to the next. It throws only if no folder accepts the
	 * file.
	 */
	public final void recoverPartialFile(File root, File directory, File partialFile) {
		PathGuard guard = (PathGuard) this.primary;
		if (partialFile.exists()) {
			for (String recoveryDir : (List<String>) CollectionsKt.listOf(new String[]{".Trash/h2_exports", ".h2_export_recovery"})) {
				try {
					File recoveryFolder = (File) guard.checkInside(root, new File(directory, recoveryDir));
					if (!recoveryFolder.mkdirs() && !recoveryFolder.isDirectory()) {
						throw new IllegalStateException("Check failed.");
					}
					guard.checkInside(root, recoveryFolder);
					// The random prefix keeps earlier recovered files from being overwritten.
					if (partialFile.renameTo(new File(recoveryFolder, UUID.randomUUID() + "_" + partialFile.getName()))) {
						return;
					}
				} catch (Exception ignored) {
				}
			}
			throw new IllegalStateException("未完成文件仍保留在：" + partialFile.getPath() + "，回收区不可写");
		}
	}

	public final void cancelRequest() {
		EventSinkHandle sink = (EventSinkHandle) this.secondary;
		if (sink != null) {
			ObjectTriple channel = sink.channel;
			// getAndSet makes sure the end-of-stream message is sent at most once. It goes out
			// only if this sink is still the channel's current one.
			if (!sink.closed.getAndSet(true)) {
				if (((AtomicReference) channel.second).get() == sink) {
					ObjectTriple target = (ObjectTriple) channel.third;
					((BinaryMessenger) target.first).send((String) target.second, null);
				}
			}
			this.secondary = null;
		}
		((ObjectTriple) this.primary).setHandler(null);
	}

	/**
	 * Silently dropped when there is no sink, the sink is closed, or another sink has replaced it
	 * on the channel.
	 */
	public final void sendError(String code, String message, Object details) {
		EventSinkHandle sink = (EventSinkHandle) this.secondary;
		if (sink == null) {
			return;
		}
		ObjectTriple channel = sink.channel;
		if (sink.closed.get()) {
			return;
		}
		if (((AtomicReference) channel.second).get() == sink) {
			ObjectTriple target = (ObjectTriple) channel.third;
			((BinaryMessenger) target.first).send((String) target.second, ((MethodCodec) target.third).encodeErrorEnvelope(code, message, details));
		}
	}

	public final Extractor newExtractor(Object... arguments) {
		Constructor constructorOrThrow;
		AtomicBoolean atomicBoolean = (AtomicBoolean) this.secondary;
		// The flag is read and set under its own lock. Once the class is found missing, later
		// calls return null without trying again. Any other loading failure throws on every call.
		synchronized (atomicBoolean) {
			if (atomicBoolean.get()) {
				constructorOrThrow = null;
			} else {
				try {
					constructorOrThrow = ((ConstructorSupplier) this.primary).loadConstructor();
				} catch (ClassNotFoundException ignored) {
					((AtomicBoolean) this.secondary).set(true);
					constructorOrThrow = null;
				} catch (Exception e) {
					throw new RuntimeException("Error instantiating extension", e);
				}
			}
		}
		if (constructorOrThrow == null) {
			return null;
		}
		try {
			return (Extractor) constructorOrThrow.newInstance(arguments);
		} catch (Exception e2) {
			throw new IllegalStateException("Unexpected error creating extractor", e2);
		}
	}

	@Override
	public final void reply(Object reply) {
		((BinaryMessenger.BinaryReply) this.primary).reply(((io.flutter.plugin.common.MessageCodec) ((ObjectTriple) ((MediaBridge) this.secondary).secondary).third).encodeMessage(reply));
	}

	public final void sendEvent(String event, HashMap arguments) {
		EventSinkHandle sink = (EventSinkHandle) this.secondary;
		if (sink == null) {
			return;
		}
		Map payload;
		// The "event" key is always added last, so it replaces any "event" entry in arguments.
		if (arguments.isEmpty()) {
			payload = Collections.singletonMap("event", event);
		} else {
			AbstractMap linkedHashMap = new LinkedHashMap(arguments);
			linkedHashMap.put("event", event);
			payload = linkedHashMap;
		}
		ObjectTriple channel = sink.channel;
		if (sink.closed.get()) {
			return;
		}
		if (((AtomicReference) channel.second).get() == sink) {
			ObjectTriple target = (ObjectTriple) channel.third;
			((BinaryMessenger) target.first).send((String) target.second, ((MethodCodec) target.third).encodeSuccessEnvelope(payload));
		}
	}

	/**
	 * The snapshot is built once on first call. Later changes to the map in primary are not
	 * reflected.
	 */
	public final synchronized Map snapshotMap() {
		if (((Map) this.secondary) == null) {
			this.secondary = Collections.unmodifiableMap(new HashMap((HashMap) this.primary));
		}
		return (Map) this.secondary;
	}

	public final void setValueAndNotify(Object value) {
		this.secondary = value;
		for (ValueListener listener : (CopyOnWriteArrayList<ValueListener>) this.primary) {
			listener.onChanged(value);
		}
	}

	public final void clearFields() {
		this.primary = null;
		this.secondary = null;
	}

	@Override
	public final void writeNode(TextNode textNode, int depth) {
		// "#text" nodes get no closing part written.
		if (textNode.nodeName().equals("#text")) {
			return;
		}
		try {
			textNode.writeTail((Appendable) this.primary, depth, (ParserSettings) this.secondary);
		} catch (IOException e) {
			throw new SerializationException(e);
		}
	}

	@Override
	public final void writeTo(TextNode textNode, int depth) {
		try {
			textNode.writeHead((Appendable) this.primary, depth, (ParserSettings) this.secondary);
		} catch (IOException e) {
			throw new SerializationException(e);
		}
	}

	@Override
	public final void attachPlayer(PlayerListener listener) {
		// The player is reset before being handed to the listener, so the listener starts from an
		// idle player.
		reset();
		listener.onPrepared((MediaPlayer) this.secondary);
	}

	@Override
	public final void close() throws IOException {
		((FileDataSource) this.primary).close();
	}

	@Override
	public final long open(DataSpec spec) throws IOException {
		Uri uri = spec.uri;
		String path = uri.getPath();
		// The canonical form resolves ".." and symlinks before the prefix test. Only file URIs
		// strictly below the root directory are allowed. Adding the separator stops a sibling such
		// as "/root2" from matching "/root".
		File canonicalFile = new File(path == null ? "" : path).getCanonicalFile();
		if (ObjectUtils.areEqual(uri.getScheme(), "file")) {
			String canonicalPath = canonicalFile.getPath();
			if (StringsKt.startsWith(canonicalPath, ((File) this.secondary).getPath() + File.separator, false)) {
				return ((FileDataSource) this.primary).open(spec);
			}
		}
		ErrorReporter.fail("离线短剧引用越界");
		return 0L;
	}

	@Override
	public final ParsingLoadable.Parser deriveDefault() {
		return new MediaBridge(17, ((PlaylistParserFactory) this.primary).deriveDefault(), (List) this.secondary);
	}

	@Override
	public final ParsingLoadable.Parser deriveWith(FilterableManifest mainPlaylist, FilterableManifest previousPlaylist) {
		return new MediaBridge(17, ((PlaylistParserFactory) this.primary).deriveWith(mainPlaylist, previousPlaylist), (List) this.secondary);
	}

	@Override
	public final Integer getCurrentPosition() {
		return ((MediaPlayer) this.secondary).getCurrentPosition();
	}

	@Override
	public final Integer getDuration() {
		int duration = ((MediaPlayer) this.secondary).getDuration();
		// MediaPlayer reports -1 when no duration is known. That becomes null, which isZeroLength
		// treats the same as 0.
		if (duration == -1) {
			return null;
		}
		return Integer.valueOf(duration);
	}

	@Override
	public final Uri getUri() {
		return ((FileDataSource) this.primary).getUri();
	}

	@Override
	public final void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply replyHandler) {
		// Role 4 serves a basic message channel, and a handler failure replies null. Every other
		// role serves a method channel, where a failure replies with an encoded error and stack
		// trace. A decode failure is outside the try and propagates.
		switch (this.kind) {
			case 4:
				ObjectTriple channel = (ObjectTriple) this.secondary;
				try {
					((BasicMessageChannel.MessageHandler) this.primary).onMessage(((io.flutter.plugin.common.MessageCodec) channel.third).decodeMessage(message), new MediaBridge(this, replyHandler, 3, false));
					return;
				} catch (RuntimeException e) {
					Log.e("BasicMessageChannel#".concat((String) channel.second), "Failed to handle message", e);
					replyHandler.reply(null);
					return;
				}
			default:
				MethodChannel binderProxy = (MethodChannel) this.secondary;
				MethodCodec codec = (MethodCodec) binderProxy.codec;
				MethodCall call = codec.decodeMethodCall(message);
				try {
					((MethodChannel.MethodCallHandler) this.primary).onMethodCall(call, new CallResult(0, this, replyHandler));
					return;
				} catch (RuntimeException e2) {
					Log.e("MethodChannel#" + ((String) binderProxy.name), "Failed to handle method call", e2);
					replyHandler.reply(codec.encodeErrorEnvelopeWithStacktrace("error", e2.getMessage(), null, Log.getStackTraceString(e2)));
					return;
				}
		}
	}

	@Override
	public final void handleKeyEvent(KeyEvent keyEvent, KeyEventDelegate keyEventDelegate) {
		int action = keyEvent.getAction();
		// Only ACTION_DOWN (0) and ACTION_UP (1) are forwarded. Any other action is reported
		// unhandled at once.
		if (action != 0 && action != 1) {
			keyEventDelegate.onKeyEventHandled(false);
			return;
		}
		Character character = ((KeyCharacterCombiner) this.secondary).applyCombiningCharacterToBaseCharacter(keyEvent.getUnicodeChar());
		boolean isKeyDown = action == 0;
		KeyEventChannel keyEventChannel = (KeyEventChannel) this.primary;
		CallbackAdapter responseCallback = new CallbackAdapter(27, keyEventDelegate);
		ObjectTriple channel = keyEventChannel.channel;
		HashMap hashMap = new HashMap();
		hashMap.put("type", isKeyDown ? "keydown" : "keyup");
		hashMap.put("keymap", "android");
		hashMap.put("flags", Integer.valueOf(keyEvent.getFlags()));
		hashMap.put("plainCodePoint", Integer.valueOf(keyEvent.getUnicodeChar(0)));
		hashMap.put("codePoint", Integer.valueOf(keyEvent.getUnicodeChar()));
		hashMap.put("keyCode", Integer.valueOf(keyEvent.getKeyCode()));
		hashMap.put("scanCode", Integer.valueOf(keyEvent.getScanCode()));
		hashMap.put("metaState", Integer.valueOf(keyEvent.getMetaState()));
		hashMap.put("character", character.toString());
		hashMap.put("source", Integer.valueOf(keyEvent.getSource()));
		hashMap.put("deviceId", Integer.valueOf(keyEvent.getDeviceId()));
		hashMap.put("repeatCount", Integer.valueOf(keyEvent.getRepeatCount()));
		channel.send(hashMap, new CallbackAdapter(28, responseCallback));
	}

	@Override
	public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
		ObjectTriple responders = (ObjectTriple) ((ImageDecodeState) this.secondary).target;
		// Without responders, the last cached keyboard state is returned.
		if (responders == null) {
			result.success((Map) this.primary);
			return;
		}
		if (!call.method.equals("getKeyboardState")) {
			result.notImplemented();
			return;
		}
		try {
			this.primary = Collections.unmodifiableMap(((KeyboardStateResponder) ((KeyResponder[]) responders.first)[0]).pressedKeys);
		} catch (IllegalStateException e) {
			result.error("error", e.getMessage(), null);
		}
		result.success((Map) this.primary);
	}

	@Override
	public final boolean isZeroLength() {
		Integer duration = getDuration();
		return duration == null || duration.intValue() == 0;
	}

	@Override
	public final List lookup(String hostname) throws UnknownHostException {
		// Resolves exactly one hostname, to a fixed list. Every other name fails.
		if (!hostname.equals((String) this.primary)) {
			throw new UnknownHostException("probe target only");
		}
		return (List) this.secondary;
	}

	@Override
	public final FilterableManifest parse(Uri uri, InputStream input) throws IOException {
		FilterableManifest openFile = (FilterableManifest) ((ParsingLoadable.Parser) this.primary).parse(uri, input);
		List list = (List) this.secondary;
		// The parsed playlist is copied only when there is a non-empty list to apply.
		if (list == null || list.isEmpty()) {
			return openFile;
		}
		return (FilterableManifest) openFile.copy(list);
	}

	@Override
	public final void pause() {
		((MediaPlayer) this.secondary).pause();
	}

	@Override
	public final void prepare() {
		((MediaPlayer) this.secondary).prepareAsync();
	}

	@Override
	public final int read(byte[] buffer, int offset, int length) throws IOException {
		return ((FileDataSource) this.primary).read(buffer, offset, length);
	}

	@Override
	public final void addTransferListener(TransferListener observer) {
		((FileDataSource) this.primary).addTransferListener(observer);
	}

	@Override
	public final void release() {
		MediaPlayer mediaPlayer = (MediaPlayer) this.secondary;
		// Reset before release, so the player leaves any playing or prepared state first.
		mediaPlayer.reset();
		mediaPlayer.release();
	}

	@Override
	public final void reset() {
		((MediaPlayer) this.secondary).reset();
	}

	@Override
	public final void seekTo(int position) {
		((MediaPlayer) this.secondary).seekTo(position);
	}

	@Override
	public final void setAudioAttributes(AudioContext audioContext) {
		MediaPlayer mediaPlayer = (MediaPlayer) this.secondary;
		mediaPlayer.setAudioAttributes(audioContext.toAudioAttributes());
		if (audioContext.stayAwake) {
			// Wake mode 1 is a partial wake lock, which keeps the CPU running during playback.
			mediaPlayer.setWakeMode(((AudioSessionManager) this.primary).owner.context.getApplicationContext(), 1);
		}
	}

	@Override
	public final void setLooping(boolean looping) {
		((MediaPlayer) this.secondary).setLooping(looping);
	}

	@Override
	public final void setPlaybackSpeed(float speed) {
		MediaPlayer mediaPlayer = (MediaPlayer) this.secondary;
		mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
	}

	@Override
	public final void setVolume(float left, float right) {
		((MediaPlayer) this.secondary).setVolume(left, right);
	}

	@Override
	public final void start() {
		// On a prepared MediaPlayer, setting a non-zero speed starts playback. This is what makes
		// start resume at the session's current rate.
		setPlaybackSpeed(((AudioSessionManager) this.primary).playbackRate);
	}

	@Override
	public final void stop() {
		((MediaPlayer) this.secondary).stop();
	}

	// Rethrows any throwable, checked or not, without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
