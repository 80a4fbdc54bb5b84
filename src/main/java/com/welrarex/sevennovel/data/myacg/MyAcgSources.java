/*
 * Downloads a source script by trying each mirror base in list order, then installs it: the script
 * runs in a throwaway QuickJs runtime with a probe entry bridged in, and the object returned by
 * its manifest() function is validated. Installation runs while holding the
 * SourceRegistry.instance lock. The script is stored as a content-hashed snapshot, and the source
 * list is rewritten so that this source has exactly one entry, placed last. fetchText must succeed
 * before any JavaScript is evaluated, because installSource passes its returned text straight into
 * the runtime.
 */
package com.welrarex.sevennovel.data.myacg;

import android.content.Context;

import app.cash.quickjs.QuickJs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStreamReader;
import java.nio.file.Files;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import unnamed.Failures;
import unnamed.ObjectUtils;
import unnamed.SourceEntry;
import unnamed.SourceRegistry;
import unnamed.StringFormat;
import unnamed.TextUtils2;
import unnamed.ValueConverter;

/**
 * MyACG 源仓库的拉取与安装：从镜像下载 sources/&lt;id&gt;.js，用 quickjs 执行 manifest() 取源信息，
 * 校验后写入脚本快照并更新源列表。
 */
public abstract class MyAcgSources {

    /** 源仓库镜像，按顺序逐个尝试。 */
    public static final List<String> mirrorUrls = CollectionsKt.listOf(new String[] {
        "https://cdn.jsdelivr.net/gh/exampleuser/MyACGSourceRepository@master/",
        "https://gitlab.com/exampleuser/MyACGSourceRepository/-/raw/master/",
        "https://raw.githubusercontent.com/exampleuser/MyACGSourceRepository/master/",
    });

    /**
     * 镜像逐个试，首个成功响应返回正文；全挂返回 null。
     * path 形如 "sources/&lt;id&gt;.js"。
     */
    public static String fetchText(String path) {
        // Collects one "host：reason" string per failed mirror so that the final failure message
        // names every mirror that was tried.
        final List<String> errors = new ArrayList<>();
        for (String base : mirrorUrls) {
            try {
                Request.Builder reqBuilder = new Request.Builder();
                reqBuilder.url(base + CollectionsKt.joinToString(TextUtils2.split(path, new char[]{'/'}, 6), "/", "", "", -1, "...", new ValueConverter(1)));
                reqBuilder.header("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
                Request request = reqBuilder.build();
                // The call is synchronous, so each mirror is tried only after the previous one has
                // failed, and the first success ends the loop.
                Response response = MyAcgEngine.httpClient.newCall(request).execute();
                String text;
                try {
                    // A non-2xx status becomes an exception here, so the outer catch records it,
                    // for example as "HTTP 404", and the loop moves on to the next mirror.
                    if (!response.isSuccessful()) {
                        throw new IllegalStateException("HTTP " + response.code());
                    }
                    ResponseBody body = response.body();
                    if (body == null) throw new IllegalStateException("空响应");
                    InputStream stream = body.byteStream();
                    try {
                        text = TextStreamsKt.readText(new InputStreamReader(stream, Charsets.UTF_8));
                    } catch (Throwable f0) {
                        // On a read failure the stream is closed with the original throwable and
                        // that throwable is rethrown; on success it is closed explicitly below.
                        try { throw f0; }
                        catch (Throwable f1) { ObjectUtils.closeFinally(stream, f0); throw f1; }
                    }
                    // The body stream is closed before the response, and both are closed before
                    // the text is returned.
                    stream.close();
                } catch (Throwable f0) {
                    try { throw f0; }
                    catch (Throwable f1) { ObjectUtils.closeFinally(response, f0); throw f1; }
                }
                response.close();
                return text;
            } catch (Exception e) {
                // Takes the text after "//" up to the next "/", which is the host part of the
                // mirror base, so the error list stays short.
                String host = TextUtils2.substringBefore(TextUtils2.substringAfter(base, "//"), '/');
                String reason;
                if (e.getMessage() != null) {
                    reason = e.getMessage();
                } else {
                    // Some exceptions carry no message, so the class's simple name is used instead
                    // to keep the entry non-empty.
                    reason = e.getClass().getSimpleName();
                }
                errors.add(host + "：" + reason);
            }
        }
        // Reached only when every mirror threw; the failure is reported through Failures.fail, and
        // the method then returns null.
        Failures.fail(StringFormat.concat("所有镜像都连不上（", CollectionsKt.joinToString(errors, "；", "", "", -1, "...", null), "）"));
        return null;
    }

    /**
     * 下载并安装一个源：拉 sources/&lt;id&gt;.js → 临时 quickjs 取 manifest → 校验 → 写入脚本快照并更新源列表。
     */
    public static void installSource(Context context, String id) throws IOException, NoSuchAlgorithmException, JSONException {
        String scriptContent = fetchText("sources/" + id + ".js");
        // A placeholder entry that lets the bridge exist while the manifest is probed; it is never
        // saved.
        SourceEntry probe = new SourceEntry(0, "probe", 4, "", "", new JSONObject(), 0, false, "");
        QuickJs quickJs = QuickJs.create();
        String manifestJson = "";
        try {
            // The bridge and the prelude must be installed before the script is evaluated, since
            // the script may reference them at load time.
            quickJs.set("__myacg", MyAcgBridge.class, new Bridge(probe, null));
            quickJs.evaluate(MyAcgEngine.preludeScript, "myacg_prelude.js");
            quickJs.evaluate(scriptContent, "probe.js");
            Object result = quickJs.evaluate("manifest()", "probe_manifest.js");
            // If manifest() yields null, manifestJson stays "", and the JSONObject constructor
            // below throws JSONException.
            if (result != null) manifestJson = result.toString();
        } catch (Throwable f0) {
            try { throw f0; }
            finally { ObjectUtils.closeFinally(quickJs, f0); }
        }
        quickJs.close();
        JSONObject manifest = new JSONObject(manifestJson);

        int type = manifest.optInt("type");
        // Only types 2 and 4 are accepted; any other value, including a missing one that optInt
        // reads as 0, is rejected with the source's name, or the id if no name is given.
        if (type != 2 && type != 4) {
            String sourceName = manifest.optString("name", id);
            Failures.fail(StringFormat.concat("「", sourceName, "」不是小说/漫画源，暂不支持"));
            return;
        }
        if (manifest.optBoolean("enableInvalid", false)) {
            String sourceName = manifest.optString("name", id);
            Failures.fail(StringFormat.concat("「", sourceName, "」已被标记失效"));
            return;
        }
        long remoteSourceId = manifest.optLong("id");
        // A missing or non-numeric id reads as 0 and is rejected, because the id is part of both
        // the entry key and the file name.
        if (remoteSourceId <= 0) {
            Failures.fail("源缺少有效 ID");
            return;
        }
        String sourceName = manifest.optString("name");
        // A blank name falls back to the repository id passed in.
        if (TextUtils2.isBlank(sourceName)) sourceName = id;
        String baseUrl = manifest.optString("baseUrl");
        JSONObject headers = manifest.optJSONObject("httpRequestHeaderList");
        JSONObject header;
        if (headers == null) {
            header = new JSONObject();
        } else {
            header = headers;
        }
        // The version defaults to 1 when the manifest omits it.
        int sourceVersion = manifest.optInt("version", 1);

        synchronized (SourceRegistry.instance) {
            // The type and id checks are repeated inside the lock so that the registry update
            // never runs with invalid values.
            if (remoteSourceId <= 0 || !CollectionsKt.listOf(new Integer[] { 2, 4 }).contains(type)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            List<SourceEntry> existing = SourceRegistry.readVerifiedIndex(context);
            File dir = SourceRegistry.getUserDir(context);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("Check failed.");
            }
            // The file name is content-addressed. For example, type 4 with id 123 gives
            // "u4_123_<sha256 of script>.js", so identical script text always maps to the same
            // file.
            String scriptFile = "u" + type + "_" + remoteSourceId
                + "_" + SourceRegistry.sha256Hex(scriptContent) + ".js";
            File sourceFile = SourceRegistry.resolveScriptFile(context, scriptFile);
            File tempFile = new File(dir, scriptFile + ".tmp");
            boolean sourceExists = sourceFile.exists();

            try {
                if (sourceExists) {
                    // 同名快照已存在时内容必须一致
                    if (!FilesKt.readText(sourceFile, Charsets.UTF_8).equals(scriptContent)) {
                        throw new IllegalStateException("书源快照校验失败");
                    }
                } else {
                    // The script is written to a temporary file and then atomically moved into
                    // place, so the final name never points at a half-written file.
                    SourceRegistry.writeFileSync(tempFile, scriptContent);
                    Files.move(tempFile.toPath(), sourceFile.toPath(), new CopyOption[] { StandardCopyOption.ATOMIC_MOVE });
                }
                ArrayList result = new ArrayList();
                Iterator<SourceEntry> iterator = existing.iterator();
                while (iterator.hasNext()) {
                    SourceEntry entry = iterator.next();
                    String entryId = entry.getKey();
                    String expectedId;
                    if (type == 2) {
                        // Type 2 entries are keyed "myacgm:<id>" and type 4 entries "myacg:<id>";
                        // any existing entry with that key is dropped and replaced.
                        expectedId = "myacgm:" + remoteSourceId;
                    } else {
                        expectedId = "myacg:" + remoteSourceId;
                    }
                    if (!entryId.equals(expectedId)) {
                        result.add(entry);
                    }
                }
                // The new entry is appended at the end, so reinstalling a source moves it to the
                // last position.
                List<SourceEntry> updated = CollectionsKt.plus(result, new SourceEntry(remoteSourceId,
                    sourceName, type, scriptFile, baseUrl, header, sourceVersion, true, id));
                SourceRegistry.saveIndex(context, (ArrayList<SourceEntry>) updated);
                // Clears the cached index so that the next read reflects the saved list.
                SourceRegistry.cachedIndex = null;
                // Receives both the old and the new lists, so scripts referenced only by replaced
                // entries can be archived.
                SourceRegistry.archiveStaleScripts(context, existing, (ArrayList<SourceEntry>) updated);
            } catch (Throwable f0) {
                // 新写入的快照若没有任何已有条目引用，则删除
                if (f0 instanceof Exception && !sourceExists) {
                    boolean orphan = true;
                    if (!existing.isEmpty()) {
                        Iterator<SourceEntry> iterator = existing.iterator();
                        while (iterator.hasNext()) {
                            SourceEntry entry = iterator.next();
                            if (entry.file.equals(scriptFile)) {
                                orphan = false;
                                break;
                            }
                        }
                    }
                    if (orphan) {
                        try { SourceRegistry.archiveFile(context, sourceFile); } catch (Throwable ignore) {}
                    }
                }
                // The temporary file is archived on both the failure and the success path, and any
                // error from that cleanup is swallowed so the original throwable is what
                // propagates.
                try { SourceRegistry.archiveFile(context, tempFile); } catch (Throwable ignore) {}
                throw f0;
            }
            try { SourceRegistry.archiveFile(context, tempFile); } catch (Throwable ignore) {}
        }
    }
}
