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

import unnamed.ColorSpaceHolder;
import unnamed.FileUtils;
import unnamed.Job2;
import unnamed.Logger2;
import unnamed.MessageCodec;
import unnamed.ObjectUtils;
import unnamed.SourceEntry;
import unnamed.SourceRegistry;
import unnamed.StringFormat;
import unnamed.TextUtils2;
import unnamed.ValueConverter;
import unnamed.aj0;
import unnamed.ej0;
import unnamed.gj0;
import unnamed.lb;
import unnamed.mb;
import unnamed.ta;
import unnamed.u2;

/**
 * MyACG 源仓库的拉取与安装：从镜像下载 sources/&lt;id&gt;.js，用 quickjs 执行 manifest() 取源信息，
 * 校验后写入脚本快照并更新源列表。
 */
public abstract class MyAcgSources {

    /** 源仓库镜像，按顺序逐个尝试。 */
    public static final List<String> mirrorUrls = mb.Y(new String[] {
        "https://cdn.jsdelivr.net/gh/exampleuser/MyACGSourceRepository@master/",
        "https://gitlab.com/exampleuser/MyACGSourceRepository/-/raw/master/",
        "https://raw.githubusercontent.com/exampleuser/MyACGSourceRepository/master/",
    });

    /**
     * 镜像逐个试，首个成功响应返回正文；全挂返回 null。
     * path 形如 "sources/&lt;id&gt;.js"。
     */
    public static String fetchText(String path) {
        final List<String> errors = new ArrayList<>();
        for (String base : mirrorUrls) {
            try {
                u2 reqBuilder = new u2();
                reqBuilder.l(base + lb.l0(TextUtils2.split(path, new char[]{'/'}, 6), "/", null, null, new ValueConverter(1), 30));
                reqBuilder.f("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
                aj0 request = reqBuilder.b();
                ej0 response = new Job2(request, MyAcgEngine.httpClient).execute();
                String text;
                try {
                    if (!response.c()) {
                        throw new IllegalStateException("HTTP " + response.n);
                    }
                    gj0 body = response.q;
                    if (body == null) throw new IllegalStateException("空响应");
                    InputStream stream = body.a();
                    try {
                        text = MessageCodec.readText(stream, 4);
                    } catch (Throwable f0) {
                        try { throw f0; }
                        catch (Throwable f1) { ObjectUtils.closeFinally(stream, f0); throw f1; }
                    }
                    stream.close();
                } catch (Throwable f0) {
                    try { throw f0; }
                    catch (Throwable f1) { ObjectUtils.closeFinally(response, f0); throw f1; }
                }
                response.close();
                return text;
            } catch (Exception e) {
                String host = TextUtils2.substringBefore(TextUtils2.substringAfter(base, "//"), '/');
                String reason;
                if (e.getMessage() != null) {
                    reason = e.getMessage();
                } else {
                    reason = e.getClass().getSimpleName();
                }
                errors.add(host + "：" + reason);
            }
        }
        Logger2.error(StringFormat.concat("所有镜像都连不上（", lb.l0(errors, "；", null, null, null, 62), "）"));
        return null;
    }

    /**
     * 下载并安装一个源：拉 sources/&lt;id&gt;.js → 临时 quickjs 取 manifest → 校验 → 写入脚本快照并更新源列表。
     */
    public static void installSource(Context context, String id) throws IOException, NoSuchAlgorithmException, JSONException {
        String scriptContent = fetchText("sources/" + id + ".js");
        SourceEntry probe = new SourceEntry(0, "probe", 4, "", "", new JSONObject(), 0, false, "");
        QuickJs quickJs = QuickJs.create();
        String manifestJson = "";
        try {
            quickJs.set("__myacg", MyAcgBridge.class, new MyAcgEngine.Bridge(probe, null, 2, null));
            quickJs.evaluate(MyAcgEngine.preludeScript, "myacg_prelude.js");
            quickJs.evaluate(scriptContent, "probe.js");
            Object result = quickJs.evaluate("manifest()", "probe_manifest.js");
            if (result != null) manifestJson = result.toString();
        } catch (Throwable f0) {
            try { throw f0; }
            finally { ObjectUtils.closeFinally(quickJs, f0); }
        }
        quickJs.close();
        JSONObject manifest = new JSONObject(manifestJson);

        int type = manifest.optInt("type");
        if (type != 2 && type != 4) {
            String sourceName = manifest.optString("name", id);
            Logger2.info(StringFormat.concat("「", sourceName, "」不是小说/漫画源，暂不支持"));
            return;
        }
        if (manifest.optBoolean("enableInvalid", false)) {
            String sourceName = manifest.optString("name", id);
            Logger2.info(StringFormat.concat("「", sourceName, "」已被标记失效"));
            return;
        }
        long remoteSourceId = manifest.optLong("id");
        if (remoteSourceId <= 0) {
            Logger2.warn("源缺少有效 ID");
            return;
        }
        String sourceName = manifest.optString("name");
        if (TextUtils2.isBlank(sourceName)) sourceName = id;
        String baseUrl = manifest.optString("baseUrl");
        JSONObject headers = manifest.optJSONObject("httpRequestHeaderList");
        JSONObject header;
        if (headers == null) {
            header = new JSONObject();
        } else {
            header = headers;
        }
        int sourceVersion = manifest.optInt("version", 1);

        synchronized (SourceRegistry.instance) {
            if (remoteSourceId <= 0 || !mb.Y(new Integer[] { 2, 4 }).contains(type)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            List<SourceEntry> existing = SourceRegistry.loadEntries(context);
            File dir = SourceRegistry.scriptDir(context);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("Check failed.");
            }
            String scriptFile = "u" + type + "_" + remoteSourceId
                + "_" + SourceRegistry.hash(scriptContent) + ".js";
            File sourceFile = SourceRegistry.resolveScript(context, scriptFile);
            File tempFile = new File(dir, scriptFile + ".tmp");
            boolean sourceExists = sourceFile.exists();

            try {
                if (sourceExists) {
                    // 同名快照已存在时内容必须一致
                    if (!FileUtils.readText(sourceFile, ta.a).equals(scriptContent)) {
                        throw new IllegalStateException("书源快照校验失败");
                    }
                } else {
                    SourceRegistry.writeText(tempFile, scriptContent);
                    ColorSpaceHolder.move(tempFile.toPath(), sourceFile.toPath(), new CopyOption[] { StandardCopyOption.ATOMIC_MOVE });
                }
                ArrayList result = new ArrayList();
                Iterator<SourceEntry> iterator = existing.iterator();
                while (iterator.hasNext()) {
                    SourceEntry entry = iterator.next();
                    String entryId = entry.key();
                    String expectedId;
                    if (type == 2) {
                        expectedId = "myacgm:" + remoteSourceId;
                    } else {
                        expectedId = "myacg:" + remoteSourceId;
                    }
                    if (!entryId.equals(expectedId)) {
                        result.add(entry);
                    }
                }
                List<SourceEntry> updated = lb.n0(result, new SourceEntry(remoteSourceId,
                    sourceName, type, scriptFile, baseUrl, header, sourceVersion, true, id));
                SourceRegistry.saveEntries(context, updated);
                SourceRegistry.sourceCache = null;
                SourceRegistry.notifyChanged(context, existing, updated);
            } catch (Throwable f0) {
                // 新写入的快照若没有任何已有条目引用，则删除
                if (f0 instanceof Exception && !sourceExists) {
                    boolean orphan = true;
                    if (!existing.isEmpty()) {
                        Iterator<SourceEntry> iterator = existing.iterator();
                        while (iterator.hasNext()) {
                            SourceEntry entry = iterator.next();
                            if (entry.scriptFileName.equals(scriptFile)) {
                                orphan = false;
                                break;
                            }
                        }
                    }
                    if (orphan) {
                        try { SourceRegistry.deleteFile(context, sourceFile); } catch (Throwable ignore) {}
                    }
                }
                try { SourceRegistry.deleteFile(context, tempFile); } catch (Throwable ignore) {}
                throw f0;
            }
            try { SourceRegistry.deleteFile(context, tempFile); } catch (Throwable ignore) {}
        }
    }
}
