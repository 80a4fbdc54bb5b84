/*
 * Stores a JSON index of sources in a private app directory and checks it on each read and write.
 * readIndex loads the index file, or on first use builds one from shared preferences, and
 * writeIndex persists it; both pass the index through validateIndex. Both also locate their files
 * through sourcesDir and indexChild, which refuse symbolic links and paths that resolve elsewhere.
 * A marker file written before the first index write records that the preferences were migrated,
 * so a later missing index is reported instead of being rebuilt from the old preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import okhttp3.HttpUrl;

public abstract class SourceIndexStore {
	/**
	 * Both item arrays are checked with the same rules in validateIndex.
	 */
	public static final List ITEM_ARRAY_KEYS = CollectionsKt.listOf(new String[]{"items", "staged_items"});

	// Resolves a file inside the sources directory, rejecting symbolic links and non-files
	public static File indexChild(File dir, String name) throws ErrnoException, IOException {
		boolean isLink;
		File file = new File(dir, name);
		// lstat reads the entry itself without following a link; ENOENT only means the file is not
		// created yet, and that case is accepted.
		try {
			isLink = OsConstants.S_ISLNK(Os.lstat(file.getAbsolutePath()).st_mode);
		} catch (ErrnoException e) {
			if (e.errno != OsConstants.ENOENT) {
				throw e;
			}
			isLink = false;
		}
		// Comparing the absolute and canonical paths also rejects a name such as ../x, because it
		// makes the two paths differ.
		if (isLink || !Intrinsics.areEqual(file.getAbsoluteFile(), file.getCanonicalFile())) {
			Failures.fail("\u6e90\u7d22\u5f15\u4e0d\u5141\u8bb8\u94fe\u63a5");
			return null;
		} else if (file.exists() && !file.isFile()) {
			Failures.fail("\u6e90\u7d22\u5f15\u5fc5\u987b\u662f\u6587\u4ef6");
			return null;
		} else {
			return file;
		}
	}

	public static JSONObject readIndex(Context context) throws ErrnoException, IOException, JSONException {
		File dir = sourcesDir(context);
		File indexFile = indexChild(dir, ".source-index-v2.json");
		File importedMarker = indexChild(dir, ".source-index-v2-imported");
		JSONObject index;
		if (indexFile.exists()) {
			// Files over 2097152 bytes (2 MiB) are refused before they are read into memory.
			if (indexFile.length() > 2097152) {
				Failures.fail("\u6e90\u7d22\u5f15\u8fc7\u5927");
				return null;
			}
			index = new JSONObject(FilesKt.readText(indexFile, Charsets.UTF_8));
		} else if (importedMarker.exists()) {
			Failures.fail("\u6e90\u7d22\u5f15\u7f3a\u5931\uff0c\u5df2\u505c\u6b62\u4fee\u6539\uff0c\u8bf7\u4fdd\u7559\u539f\u76ee\u5f55\u6062\u590d");
			return null;
		} else {
			// No index yet: migrate the data kept in shared preferences
			SharedPreferences sharedPreferences = context.getSharedPreferences("venera_sources", 0);
			String itemsJson = sharedPreferences.getString("items", "[]");
			String stagedItemsJson = "[]";
			// Null stored strings fall back to empty arrays.
			if (itemsJson == null) {
				itemsJson = stagedItemsJson;
			}
			String storedStagedItems = sharedPreferences.getString("staged_items", stagedItemsJson);
			if (storedStagedItems != null) {
				stagedItemsJson = storedStagedItems;
			}
			Set deletedKeys = sharedPreferences.getStringSet("deleted_builtin_keys", SetsKt.emptySet());
			if (deletedKeys == null) {
				deletedKeys = SetsKt.emptySet();
			}
			// The migrated index is only returned here; only writeIndex creates the file and the
			// marker.
			index = new JSONObject().put("schema", 2).put("prefs_imported", true).put("items", new JSONArray(itemsJson)).put("staged_items", new JSONArray(stagedItemsJson)).put("deleted_builtin_keys", new JSONArray(CollectionsKt.toList(deletedKeys))).put("builtin_seeded_v1", sharedPreferences.getBoolean("builtin_seeded_v1", false));
		}
		validateIndex(index);
		return index;
	}

	// Returns the canonical sources directory, rejecting it when it is a link or lies elsewhere
	public static File sourcesDir(Context context) throws ErrnoException, IOException {
		// getDir creates the directory if needed; its canonical path must equal app_venera_sources
		// under the canonical data directory, which is where getDir places it.
		File dir = context.getDir("venera_sources", 0);
		File dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalFile();
		File expectedDir = FilesKt.resolve(dataDir, "app_venera_sources");
		boolean isLink = false;
		try {
			isLink = OsConstants.S_ISLNK(Os.lstat(dir.getAbsolutePath()).st_mode);
		} catch (ErrnoException e) {
			if (e.errno != OsConstants.ENOENT) {
				throw e;
			}
		}
		if (isLink || !Intrinsics.areEqual(dir.getCanonicalFile(), expectedDir)) {
			Failures.fail("\u6e90\u76ee\u5f55\u4e0d\u5141\u8bb8\u94fe\u63a5");
			return null;
		}
		File canonicalDir = dir.getCanonicalFile();
		return canonicalDir;
	}

	public static void validateIndex(JSONObject index) throws JSONException {
		// Only schema 2 with prefs_imported exactly true is accepted; builtin_seeded_v1 must then
		// be a Boolean, or the last failure at the end is reported.
		if (index.optInt("schema") != 2 || !Intrinsics.areEqual(index.opt("prefs_imported"), true)) {
			Failures.fail("\u6e90\u7d22\u5f15\u7248\u672c\u5f02\u5e38");
			return;
		}
		Object seeded = index.opt("builtin_seeded_v1");
		if ((seeded instanceof Boolean)) {
			// Each array may hold at most 10000 items, and uniqueness is checked per array, so one
			// key may appear in both items and staged_items.
			for (Object arrayKey : ITEM_ARRAY_KEYS) {
				JSONArray items = index.getJSONArray((String) arrayKey);
				if (items.length() > 10000) {
					Failures.fail("\u6e90\u7d22\u5f15\u6761\u76ee\u8fc7\u591a");
					return;
				}
				Set<String> keys = new LinkedHashSet<>();
				int i = 0;
				int length = items.length();
				while (i < length) {
					JSONObject item = items.getJSONObject(i);
					Object key = item.get("key");
					Object fileName = item.get("fileName");
					// The checks run in nested order: key pattern, file name pattern, uniqueness,
					// name and version strings, then the optional fields; the first failure
					// returns.
					if ((key instanceof String) && Pattern.compile("[A-Za-z0-9_-]{1,180}").matcher((CharSequence) key).matches()) {
						if ((fileName instanceof String) && Pattern.compile("[A-Za-z0-9_.-]{1,150}\\.js").matcher((CharSequence) fileName).matches()) {
							// The multi-account script shares its key with the plain one, so it gets its own
							if (key.equals("copy_manga") && StringsKt.contains((CharSequence) fileName, "multi_accounts", false)) {
								key = "copy_manga_multi_accounts";
							}
							// The renamed key, not the stored one, is the one used for uniqueness
							// and for the scriptFile pattern.
							if (keys.add((String) key)) {
								if ((item.get("name") instanceof String) && (item.get("version") instanceof String)) {
									if (item.has("enabled") && !(item.get("enabled") instanceof Boolean)) {
										Failures.fail("\u6e90\u542f\u505c\u7c7b\u578b\u5f02\u5e38");
										return;
									} else if (item.has("scriptVersion") && !(item.get("scriptVersion") instanceof String)) {
										Failures.fail("\u811a\u672c\u7248\u672c\u7c7b\u578b\u5f02\u5e38");
										return;
									} else {
										// indexUrl must be a String that HttpUrl.get can parse; an
										// unparseable one makes it throw IllegalArgumentException
										// instead of reporting through Failures.
										if (item.has("indexUrl")) {
											if (item.get("indexUrl") instanceof String) {
												String indexUrl = item.getString("indexUrl");
												HttpUrl.get(indexUrl);
											} else {
												Failures.fail("\u6e90\u76ee\u5f55\u5730\u5740\u7c7b\u578b\u5f02\u5e38");
												return;
											}
										}
										if (item.has("scriptFile")) {
											Object scriptFile = item.get("scriptFile");
											if (scriptFile instanceof String) {
												CharSequence scriptName = (CharSequence) scriptFile;
												// An empty scriptFile passes; otherwise it must be
												// the key, an underscore, 64 lowercase hex digits
												// and .js, for example abc_ followed by 64 hex
												// digits and .js for the key abc.
												if (scriptName.length() != 0 && !Pattern.compile(Pattern.quote((String) key).concat("_[a-f0-9]{64}\\.js")).matcher(scriptName).matches()) {
													Failures.fail("\u6e90\u811a\u672c\u5f15\u7528\u5f02\u5e38");
													return;
												}
											} else {
												Failures.fail("\u6e90\u811a\u672c\u5f15\u7528\u5f02\u5e38");
												return;
											}
										}
										i++;
										continue;
									}
								}
								Failures.fail("\u6e90\u7d22\u5f15\u6587\u672c\u7c7b\u578b\u5f02\u5e38");
								return;
							}
							Failures.fail("\u6e90\u7d22\u5f15\u7f16\u53f7\u91cd\u590d");
							return;
						}
						Failures.fail("\u6e90\u6587\u4ef6\u540d\u4e0d\u5b89\u5168");
						return;
					}
					Failures.fail("\u6e90\u7f16\u53f7\u4e0d\u5b89\u5168");
					return;
				}
			}
			JSONArray deletedKeys = index.getJSONArray("deleted_builtin_keys");
			Set<Object> seenDeletedKeys = new LinkedHashSet<>();
			int j = 0;
			int deletedCount = deletedKeys.length();
			while (j < deletedCount) {
				Object deletedKey = deletedKeys.get(j);
				// Deleted keys follow the item key pattern and must not repeat.
				if (!(deletedKey instanceof String) || !Pattern.compile("[A-Za-z0-9_-]{1,180}").matcher((CharSequence) deletedKey).matches() || !seenDeletedKeys.add(deletedKey)) {
					Failures.fail("\u6e90\u5220\u9664\u8bb0\u5f55\u5f02\u5e38");
					return;
				}
				j++;
			}
			return;
		}
		Failures.fail("\u6e90\u64ad\u79cd\u72b6\u6001\u5f02\u5e38");
	}

	public static void writeIndex(Context context, JSONObject index) throws ErrnoException, IOException, JSONException {
		validateIndex(index);
		String json = index.toString();
		byte[] bytes = json.getBytes(Charsets.UTF_8);
		// The limit applies to the UTF-8 byte count, matching the check that readIndex makes on
		// the file length.
		if (bytes.length > 2097152) {
			Failures.fail("\u6e90\u7d22\u5f15\u8fc7\u5927");
			return;
		}
		File dir = sourcesDir(context);
		File indexFile = indexChild(dir, ".source-index-v2.json");
		File importedMarker = indexChild(dir, ".source-index-v2-imported");
		// The marker is written and synced before the first index is published, so a lost index
		// found later is reported by readIndex instead of being migrated again.
		if (!importedMarker.exists()) {
			FileOutputStream stream = new FileOutputStream(importedMarker);
			try {
				byte[] marker = "v2\n".getBytes(Charsets.UTF_8);
				stream.write(marker);
				stream.getFD().sync();
			} catch (Throwable th) {
				ObjectUtils.closeFinally(stream, th);
				throw th;
			}
			stream.close();
		}
		// Write to a temporary file first, then publish it with a rename in the same directory
		File tempFile = indexChild(dir, ".index-" + UUID.randomUUID() + ".tmp");
		try {
			FileOutputStream tempStream = new FileOutputStream(tempFile);
			try {
				tempStream.write(bytes);
				// Syncing before the rename means the published file already holds all of its
				// bytes.
				tempStream.getFD().sync();
			} catch (Throwable th) {
				ObjectUtils.closeFinally(tempStream, th);
				throw th;
			}
			tempStream.close();
			// A rename replaces the old index in one step only within one file system, hence the
			// same-parent check.
			if (Intrinsics.areEqual(tempFile.getParentFile(), indexFile.getParentFile())) {
				Os.rename(tempFile.getAbsolutePath(), indexFile.getAbsolutePath());
			} else {
				throw new IllegalArgumentException("\u6e90\u6587\u4ef6\u53ea\u5141\u8bb8\u540c\u76ee\u5f55\u539f\u5b50\u53d1\u5e03");
			}
		} finally {
			// If writing or renaming fails, the temporary file is removed; after a successful
			// rename it no longer exists.
			if (tempFile.exists()) {
				tempFile.delete();
			}
		}
	}
}
