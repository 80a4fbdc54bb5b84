/*
 * Dispatches on a kind code fixed at construction, with primary and secondary holding different
 * objects in each mode. The modes include a codec adapter factory that delegates to media3, an
 * in-place AES-CTR decryptor with plaintext overlays, and an exporter that stages a txt or epub
 * copy before renaming it to a free name. Other modes are a file DataSource confined to one root
 * directory, a DNS resolver that answers a single hostname, a lazily cached map snapshot and a
 * listener notifier. For the file source, open must succeed before read, getUri or close are
 * useful, since all four go to the same FileDataSource.
 */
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

import okhttp3.Dns;

import kotlin.ExceptionsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import androidx.media3.common.util.Util;

/**
 * Most methods cast primary and secondary to the types one particular constructor stores, so each
 * instance should only be used through the methods matching how it was built.
 */
public final class MediaBridge implements MediaCodecAdapter.Factory, DataSource, DataReader, Dns {
	/**
	 * Static, so the final naming and rename step of exportFile runs one export at a time across
	 * every instance in the process.
	 */
	public static final Object sharedLock = new Object();
	public static MediaBridge sharedInstance;
	public final int kind;
	public Object primary;
	public Object secondary;

	/**
	 * The byte argument only selects this overload. For kind 21, secondary stays null, which
	 * snapshotMap reads as no snapshot built yet.
	 */
	public MediaBridge(int i, byte b) {
		switch (i) {
			case 15:
				// Bytes written through the DataOutputStream in secondary accumulate in this
				// buffer, which starts at 512 bytes and grows as needed.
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

	/**
	 * The char argument only selects this overload, and both fields stay null.
	 */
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

	/**
	 * secondary is the root that open confines URIs to, and primary performs the actual file I/O.
	 */
	public MediaBridge(File file) {
		this.kind = 12;
		this.secondary = file;
		new ArrayList(1);
		this.primary = new FileDataSource();
	}

	/**
	 * A copy-on-write list lets listeners be added or removed while setValueAndNotify is
	 * iterating; secondary holds the initial value.
	 */
	public MediaBridge(Object obj) {
		this.kind = 13;
		this.primary = new CopyOnWriteArrayList();
		this.secondary = obj;
	}

	/**
	 * The first object goes to secondary and the second to primary. lookup reads primary as the
	 * hostname and secondary as the address list, decryptRange reads sorted ranges and patches,
	 * and exportFile reads a PathGuard and a CancellationToken; flag is ignored.
	 */
	public MediaBridge(Object obj, Object obj2, int i, boolean flag) {
		this.kind = i;
		this.secondary = obj;
		this.primary = obj2;
	}

	/**
	 * A Pattern of zero encrypted and zero skipped blocks is MediaCodec's way of saying no
	 * pattern.
	 */
	public MediaBridge(MediaCodec.CryptoInfo cryptoInfo) {
		this.kind = 8;
		this.primary = cryptoInfo;
		this.secondary = new MediaCodec.CryptoInfo.Pattern(0, 0);
	}

	/**
	 * The int argument is ignored and the kind is always 2.
	 */
	public MediaBridge(int i) {
		this.kind = 2;
		// media3's asynchronous adapter builds its two handler threads itself from the track type.
		this.primary = new DefaultMediaCodecAdapterFactory().forceEnableAsynchronous();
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
			// The adapter owns its codec, so it is released as a whole when present; a bare codec
			// is released only when no adapter exists.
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
	 * Decrypts in place the bytes of data that sit at absolute stream offset position, then copies
	 * plaintext patches over them. The binary search requires ranges sorted by ascending start,
	 * and any exception, checked or not, is rethrown undeclared.
	 */
	public final void decryptRange(long position, byte[] data, byte[] key) throws DecryptionException {
		try {
			List ranges = (List) this.primary;
			// Only 16-byte keys, that is AES-128, are accepted; any other length goes to
			// Failures.fail.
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
				// Example: with starts 0, 100 and 200 and position 150, low ends at 2, so index 1
				// is the range at 100, which may still cover 150. The index is clamped to 0 when
				// every range starts after position.
				int index = low - 1;
				if (index < 0) {
					index = 0;
				}
				// Stops at the first range starting at or beyond end. Ranges inside the window
				// that still do not overlap are skipped by the overlapStart check.
				while (index < ranges.size() && ((EncryptedRange) ranges.get(index)).start < end) {
					EncryptedRange range = (EncryptedRange) ranges.get(index);
					long rangeStart = range.start;
					long overlapStart = Math.max(position, rangeStart);
					int rangeLength = range.length;
					index++;
					// Example: a range at 100 with length 64, and position 150 with 40 bytes (end
					// 190), give the overlap 150 to 164.
					long overlapEnd = Math.min(end, rangeLength + rangeStart);
					if (overlapStart < overlapEnd) {
						long offsetInRange = overlapStart - rangeStart;
						// An IV shorter than 16 bytes leaves the trailing counter bytes zero.
						byte[] counter = new byte[16];
						ArraysKt.copyInto(range.iv, counter, 0, 0, range.iv.length);
						// advance the big-endian CTR counter by the number of skipped blocks
						long blocks = offsetInRange / 16L;
						// Each byte adds the low 8 bits of blocks plus the carry, then blocks
						// shifts right 8 and takes the carry. Example: offsetInRange 50 gives
						// blocks 3, which raises byte 15 by 3 and leaves blocks 0.
						for (int i = 15; -1 < i; i--) {
							int sum = (counter[i] & 0xff) + (int) (blocks & 0xffL);
							counter[i] = (byte) sum;
							blocks = (blocks >>> 8) + (sum >>> 8);
						}
						// A non-zero remainder means the 128-bit counter wrapped, and this fails
						// rather than reuse keystream.
						if (blocks != 0L) {
							throw new DecryptionException("视频计数器溢出");
						}
						// CTR keystream is block-aligned, so the ciphertext is placed after
						// blockOffset filler bytes and decryption starts at the block boundary.
						// Example: offset 50 gives blockOffset 2 in the fourth block.
						int blockOffset = (int) (offsetInRange % 16L);
						int dataOffset = (int) (overlapStart - position);
						int overlapLength = (int) (overlapEnd - overlapStart);
						int paddedLength = blockOffset + overlapLength;
						byte[] encrypted = new byte[paddedLength];
						ArraysKt.copyInto(data, encrypted, blockOffset, dataOffset, overlapLength + dataOffset);
						// Mode 2 is Cipher.DECRYPT_MODE, and a fresh cipher is built for each
						// overlap because each has its own counter.
						Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
						cipher.init(2, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
						byte[] decrypted = cipher.doFinal(encrypted);
						// Copies back only the real bytes, skipping the filler at the front of
						// decrypted.
						ArraysKt.copyInto(decrypted, data, dataOffset, blockOffset, paddedLength);
					}
				}
				// Patches are applied after decryption, so they override decrypted bytes. They are
				// scanned unsorted, and a later patch wins where two overlap.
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

	/**
	 * Copies source into directory under fileName through a hidden staging file, then publishes it
	 * under the first free name. Each step rechecks cancellation and that paths stay inside root.
	 */
	public final File exportFile(File root, File directory, String fileName, File source) throws IOException {
		// The name must be a bare name without separators or a leading dot, ending in txt or epub.
		// A name with no dot is compared whole, so "notes" fails while "book.epub" yields "epub".
		if (fileName.equals(new File(fileName).getName()) && !TextUtils2.containsChar(fileName, '\\') && !TextUtils2.startsWithChar(fileName, '.')
				&& SetsKt.setOf(new String[]{"txt", "epub"}).contains(TextUtils2.substringAfterLast(fileName, '.', fileName))) {
			byte[] nameBytes = fileName.getBytes(Charsets.UTF_8);
			// With a suffix of up to " (9999)" added later, a published name stays at most 247
			// bytes.
			if (nameBytes.length <= 240) {
				File targetDir = (File) ((PathGuard) this.primary).checkInside(root, directory);
				if (targetDir.isDirectory() && targetDir.canWrite()) {
					if (source.isFile() && source.length() > 0L) {
						long length = source.length();
						// at least 64 MB must stay free besides the exported file
						if (targetDir.getUsableSpace() >= length + 67108864L) {
							// A random UUID keeps concurrent exports from colliding on the staging
							// name.
							File partFile = new File(targetDir, ".h2_export_" + UUID.randomUUID() + ".part");
							if (partFile.createNewFile()) {
								try {
									FileOutputStream output = new FileOutputStream(partFile);
									try {
										FileInputStream input = new FileInputStream(source);
										try {
											byte[] buffer = new byte[65536];
											long copied = 0L;
											// Cancellation and containment are checked around the
											// blocking read so a long copy stops promptly.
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
												// copied exceeding length means the source grew
												// during the copy. Free space is rechecked for every
												// chunk so the 64 MB reserve holds throughout.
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
										// Syncing before the rename means the published name never
										// points at data that has not yet reached storage.
										output.getFD().sync();
									} catch (Throwable e) {
										ObjectUtils.closeFinally(output, e);
										throw e;
									}
									output.close();
									synchronized (sharedLock) {
										((CancellationToken) this.secondary).throwIfCancelled();
										((PathGuard) this.primary).checkInside(root, targetDir);
										// Tries "book.epub", then "book (1).epub", up to "book
										// (9999).epub".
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
											// createNewFile reserves the name atomically, and the
											// rename then replaces that still-empty placeholder.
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
	 * Moves a leftover file into the first recovery folder under directory that can be created and
	 * renamed into. A random prefix avoids name clashes, a failing folder is skipped for the next,
	 * and a missing file is a no-op.
	 */
	public final void recoverPartialFile(File root, File directory, File partialFile) {
		PathGuard guard = (PathGuard) this.primary;
		if (partialFile.exists()) {
			for (String recoveryDir : (List<String>) CollectionsKt.listOf(new String[]{".Trash/h2_exports", ".h2_export_recovery"})) {
				try {
					File recoveryFolder = (File) guard.checkInside(root, new File(directory, recoveryDir));
					// mkdirs returns false for an existing folder, so isDirectory decides.
					if (!recoveryFolder.mkdirs() && !recoveryFolder.isDirectory()) {
						throw new IllegalStateException("Check failed.");
					}
					guard.checkInside(root, recoveryFolder);
					if (partialFile.renameTo(new File(recoveryFolder, UUID.randomUUID() + "_" + partialFile.getName()))) {
						return;
					}
				} catch (Exception ignored) {
				}
			}
			throw new IllegalStateException("未完成文件仍保留在：" + partialFile.getPath() + "，回收区不可写");
		}
	}

	/**
	 * Builds an unmodifiable copy of the map once and reuses it until secondary is reset to null,
	 * so later changes to primary are not seen. The method is synchronized so only one copy is
	 * built.
	 */
	public final synchronized Map snapshotMap() {
		if (((Map) this.secondary) == null) {
			this.secondary = Collections.unmodifiableMap(new HashMap((HashMap) this.primary));
		}
		return (Map) this.secondary;
	}

	/**
	 * Listeners run on the calling thread in registration order, over a snapshot of the list, so a
	 * listener added during notification is not called this round.
	 */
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
	public final void close() throws IOException {
		((FileDataSource) this.primary).close();
	}

	@Override
	public final long open(DataSpec spec) throws IOException {
		Uri uri = spec.uri;
		String path = uri.getPath();
		File canonicalFile = new File(path == null ? "" : path).getCanonicalFile();
		if (ObjectUtils.areEqual(uri.getScheme(), "file")) {
			String canonicalPath = canonicalFile.getPath();
			// The trailing separator stops a sibling such as /r/drama2 from matching root
			// /r/drama.
			if (StringsKt.startsWith(canonicalPath, ((File) this.secondary).getPath() + File.separator, false)) {
				return ((FileDataSource) this.primary).open(spec);
			}
		}
		Failures.fail("离线短剧引用越界");
		return 0L;
	}

	@Override
	public final Uri getUri() {
		return ((FileDataSource) this.primary).getUri();
	}

	@Override
	public final List lookup(String hostname) throws UnknownHostException {
		// The match is exact and case-sensitive; every other hostname fails resolution.
		if (!hostname.equals((String) this.primary)) {
			throw new UnknownHostException("probe target only");
		}
		return (List) this.secondary;
	}

	@Override
	public final int read(byte[] buffer, int offset, int length) throws IOException {
		return ((FileDataSource) this.primary).read(buffer, offset, length);
	}

	@Override
	public final void addTransferListener(TransferListener observer) {
		((FileDataSource) this.primary).addTransferListener(observer);
	}

	// Rethrows any throwable, checked or not, without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates unchanged, and
		// callers write throw only to end the path for the compiler.
		throw (T) thrown;
	}
}
