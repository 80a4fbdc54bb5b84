/*
 * Drives the source bridge channel end to end: most tests serve pages from the shared stub,
 * install or write a source script, start a fresh DartSide and check both the replies and the
 * requests the stub recorded. The stub and the trust-store properties are set up by the first
 * @Before and torn down once after the class, while h2read.server is cleared after every test.
 * install stages a one-entry repository index and commits it, so scripts are reached through the
 * same calls Dart makes. Static state the app code shares (source permits, the mirror host cache,
 * the registry's cached index) is reset or restored by the tests that touch it.
 */
package com.welrarex.h2read_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.net.BindException;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubserver.StubServer;
import unnamed.GraalSharingRunner;
import unnamed.HostFailoverInterceptor;
import unnamed.RequestDispatcher;
import unnamed.ShadowOsRename;
import unnamed.SourceEntry;
import unnamed.SourceRegistry;

/**
 * The source bridge (h2read/source_bridge) as Dart calls it, against one HTTPS stub server on port
 * 443 of this machine, where the test run's hosts file sends the JM mirrors and the network
 * diagnosis's targets. The source engines build their clients once per sandbox, so this class has
 * its own sandbox and trusts the stub's certificate before any of them is built.
 */
@RunWith(GraalSharingRunner.class)
@Config(shadows = ShadowOsRename.class, instrumentedPackages = "stubserver")
public class SourceBridgeTest {
    /**
     * The method channel every test calls; source ids put the engine before the key, as
     * venera:demo or myacg:7.
     */
    private static final String CHANNEL = "h2read/source_bridge";
    /**
     * Static so one server serves the whole class; startStub creates it once and stopStub closes
     * it.
     */
    private static StubServer stub;

    /**
     * Started by the first test, once Robolectric has installed its TLS provider, which the
     * server has to share with the app's clients. The certificate leaves out a.jm.test and the
     * second DNS-over-HTTPS resolver (doh.pub). Another test run on this machine may hold port 443
     * for a while.
     */
    @Before
    public void startStub() throws Exception {
        if (stub != null) {
            return;
        }
        // Retries a held port every 500 ms; the attempt with tries at 240 rethrows the
        // BindException, after about two minutes of waiting.
        for (int tries = 0; stub == null; tries++) {
            try {
                stub = new StubServer(443, "b.jm.test", "c.jm.test", "api.app.example", "site.app.example", "dns.alidns.com");
            } catch (BindException e) {
                if (tries == 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        // Set only once the server exists, since they name its trust store file.
        System.setProperty("javax.net.ssl.trustStore", stub.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", StubServer.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @AfterClass
    public static void stopStub() {
        // Nulling the field lets a later startStub in the same JVM build a new server.
        stub.close();
        stub = null;
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    @After
    public void tearDown() {
        // Only the network diagnosis test sets this property; clearing it after each test keeps it
        // from reaching later tests.
        System.clearProperty("h2read.server");
    }

    private void serve(String path, String type, String body) {
        // Every body served this way gets status 200 and UTF-8 bytes; other statuses go through
        // stub.serve directly.
        stub.serve(path, null, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** A Venera source script of the form the engine loads; body holds its members. */
    private static String venera(String key, String version, String body) {
        // Example: venera("demo", "1.0.0", "") declares class Src_demo with name 'DEMO', key
        // 'demo', version '1.0.0' and minAppVersion '1.0.0'; the JM tests rename the class to JM,
        // which one script then refers to as JM.apiDomains.
        return "class Src_" + key + " extends ComicSource {\n  name = '" + key.toUpperCase() + "'\n  key = '" + key + "'\n  version = '"
                + version + "'\n  minAppVersion = '1.0.0'\n" + body + "\n}\n";
    }

    /**
     * Linear search by key; returns null when no entry matches, which the removal test relies on,
     * and getString throws JSONException for an entry without a key.
     */
    private static JSONObject entry(JSONArray list, String key) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("key").equals(key)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray list(DartExecutor.Reply reply) throws Exception {
        // The reply's text is the assertion message; only a success value is parsed, as a JSON
        // array string.
        assertEquals(reply.toString(), "success", reply.kind);
        return new JSONArray((String) reply.value);
    }

    /** Installs a Venera source as Dart does: the stub's repository index lists it, then it is chosen. */
    private void install(DartSide dart, String key, String script) throws Exception {
        // Each source gets its own /key/ folder on the stub, which keeps one source's index and
        // script apart from another's.
        serve("/" + key + "/index.json", "application/json",
                "[{\"key\":\"" + key + "\",\"name\":\"" + key + "\",\"fileName\":\"" + key + ".js\",\"version\":\"1.0\"}]");
        serve("/" + key + "/" + key + ".js", "text/javascript", script);
        // Staging only reads the index; the commit with the venera:-prefixed key installs it, and
        // both replies must be success lists.
        list(dart.call(CHANNEL, "stageSources", Map.of("url", stub.url() + "/" + key + "/index.json")));
        list(dart.call(CHANNEL, "commitSources", Map.of("keys", List.of("venera:" + key))));
    }

    @Test
    public void aSourceIsInstalledFromTheRepositoryListedDisabledUpdatedAndRemoved() throws Exception {
        String index = "[{\"key\":\"demo\",\"name\":\"Demo\",\"fileName\":\"demo.js\",\"version\":\"1.0\"},"
                + "{\"key\":\"jm\",\"name\":\"JM\",\"fileName\":\"jm.js\",\"version\":\"1.0\"}]";
        serve("/repo/index.json", "application/json", index);
        serve("/repo/demo.js", "text/javascript", venera("demo", "1.0.0", ""));
        serve("/repo/jm.js", "text/javascript", venera("jm", "1.0.0", ""));
        DartSide dart = DartSide.start();

        // Staging lists both index entries without installing them.
        JSONArray staged = list(dart.call(CHANNEL, "stageSources", Map.of("url", stub.url() + "/repo/index.json")));
        assertEquals(2, staged.length());
        JSONArray managed = list(dart.call(CHANNEL, "commitSources", Map.of("keys", List.of("venera:demo", "venera:jm"))));
        assertTrue(entry(managed, "venera:demo").getBoolean("enabled"));
        // jm comes back flagged required, which is why its removal is refused below.
        assertTrue(entry(managed, "venera:jm").getBoolean("required"));
        // scriptVersion comes from the script's own version field (1.0.0), apart from the index's
        // 1.0.
        assertEquals("1.0.0", entry(list(dart.call(CHANNEL, "managedSources", null)), "venera:demo").getString("scriptVersion"));
        // The sources call lists installed engines by the bare script key, not the venera: id.
        assertEquals("demo", entry(list(dart.call(CHANNEL, "sources", null)), "demo").getString("key"));

        managed = list(dart.call(CHANNEL, "setSourceEnabled", Map.of("id", "venera:demo", "enabled", false)));
        assertFalse(entry(managed, "venera:demo").getBoolean("enabled"));

        // replaceFirst changes only the first 1.0 in the index, demo's entry, so jm stays at 1.0.
        serve("/repo/index.json", "application/json", index.replaceFirst("1\\.0", "1.1"));
        serve("/repo/demo.js", "text/javascript", venera("demo", "1.1.0", ""));
        managed = list(dart.call(CHANNEL, "updateSource", Map.of("id", "venera:demo")));
        assertEquals("1.1", entry(managed, "venera:demo").getString("version"));
        assertEquals("1.1.0", entry(managed, "venera:demo").getString("scriptVersion"));
        // Updating keeps the source disabled; the version fields take the index's 1.1 and the
        // script's 1.1.0.
        assertFalse(entry(managed, "venera:demo").getBoolean("enabled"));

        // A required source cannot be removed: the reply is the source error code with a fixed
        // message.
        DartExecutor.Reply refused = dart.call(CHANNEL, "removeSource", Map.of("id", "venera:jm"));
        assertEquals("source", refused.errorCode);
        assertEquals("JM 是内置必需源，不能移除", refused.errorMessage);
        managed = list(dart.call(CHANNEL, "removeSource", Map.of("id", "venera:demo")));
        assertEquals(null, entry(managed, "venera:demo"));
        assertTrue(entry(managed, "venera:jm") != null);
    }

    @Test
    public void searchDetailChaptersAndPagesComeFromTheStubPagesTheScriptParses() throws Exception {
        // Two comics whose ids, titles and covers the script reads from data-id, the link text and
        // the img src.
        serve("/search", "text/html", "<ul><li class='comic' data-id='c1'><a>First</a><img src='/c1.jpg'></li>"
                + "<li class='comic' data-id='c2'><a>Second</a><img src='/c2.jpg'></li></ul>");
        serve("/comic/c1", "text/html", "<h1>First</h1><p class='author'>Ann</p><p class='intro'>A story</p>"
                + "<ol><li><a data-ep='e1'>Start</a></li><li><a data-ep='e2'>Next</a></li></ol>");
        serve("/comic/c1/e2", "text/html", "<div id='pages'><img src='/p/1.jpg'><img src='/p/2.jpg'></div>");
        DartSide dart = DartSide.start();
        // The script's search, loadInfo and loadEp each fetch a stub page through its page helper
        // and read it with selectors.
        install(dart, "demo", venera("demo", "1.0.0", "  base = '" + stub.url() + "'\n"
                + "  page(path) { const doc = new HtmlDocument(Network.get(this.base + path, {}).body); return doc; }\n"
                + "  search = { load: (keyword, options, page) => {\n"
                + "    const doc = this.page('/search?q=' + encodeURIComponent(keyword));\n"
                + "    const comics = doc.querySelectorAll('li.comic').map(e => new Comic({ id: e.attributes['data-id'],\n"
                + "      title: e.querySelector('a').text, cover: this.base + (e.querySelector('img')?.attributes.src ?? '') }));\n"
                + "    doc.dispose(); return { comics: comics, maxPage: 1 } } }\n"
                + "  comic = {\n"
                + "    loadInfo: (id) => { const doc = this.page('/comic/' + id);\n"
                + "      const chapters = new Map(doc.querySelectorAll('ol a').map(a => [a.attributes['data-ep'], a.text]));\n"
                + "      return new ComicDetails({ title: doc.querySelector('h1').text, subTitle: doc.querySelector('.author').text,\n"
                + "        description: doc.querySelector('.intro').text, chapters: chapters }) },\n"
                + "    loadEp: (comicId, epId) => ({ images: [...this.page('/comic/' + comicId + '/' + epId).querySelectorAll('#pages img')]\n"
                + "      .map(img => this.base + img.attributes.src) })\n"
                + "  }"));

        DartExecutor.Reply search = dart.call(CHANNEL, "search", Map.of("source", "venera:demo", "query", "a b"));
        assertEquals(search.toString(), "success", search.kind);
        List<?> comics = (List<?>) search.value;
        assertEquals(2, comics.size());
        // Fields the script never sets come back as empty strings, and the cover is the base
        // joined with the relative src.
        assertEquals(Map.of("id", "c2", "title", "Second", "subTitle", "", "cover", stub.url() + "/c2.jpg", "description", ""), comics.get(1));
        // encodeURIComponent turns the space in "a b" into %20, which the stub records in the
        // query.
        assertEquals("q=a%20b", stub.requests().stream().filter(r -> r.path.equals("/search")).findFirst().get().query);

        Map<?, ?> detail = (Map<?, ?>) dart.call(CHANNEL, "detail", Map.of("source", "venera:demo", "id", "c1")).value;
        // The bridge maps the script's title, subTitle and description to title, author and intro.
        assertEquals("First", detail.get("title"));
        assertEquals("Ann", detail.get("author"));
        assertEquals("A story", detail.get("intro"));
        // Chapter order is the position in the script's Map, which keeps the page's link order: e1
        // is 0, e2 is 1.
        assertEquals(List.of(Map.of("id", "e1", "order", 0, "title", "Start"), Map.of("id", "e2", "order", 1, "title", "Next")),
                dart.call(CHANNEL, "chapters", Map.of("source", "venera:demo", "id", "c1")).value);
        assertEquals(List.of(stub.url() + "/p/1.jpg", stub.url() + "/p/2.jpg"),
                dart.call(CHANNEL, "pages", Map.of("source", "venera:demo", "id", "c1", "chapter", "e2")).value);
    }

    @Test
    public void aMyAcgSourceGivesTheBooksDetailAndTableOfContentsFromTheStubPage() throws Exception {
        serve("/book/9", "text/html; charset=utf-8", "<h1>Book</h1><p class='author'>Bea</p><p class='intro'>Long ago</p>"
                + "<img src='/cover.jpg'><ol><li><a href='/book/9/1'>第1章 起</a></li><li><a href='/book/9/2'>第2章 承</a></li></ol>");
        Context context = RuntimeEnvironment.getApplication();
        // The script and index are written straight to the registry's storage, so no staging call
        // is made for this source.
        SourceRegistry.getUserDir(context).mkdirs();
        SourceRegistry.writeFileSync(SourceRegistry.resolveScriptFile(context, "u4_7.js"),
                "function manifest() { return JSON.stringify({id: 7, name: 'Novel', type: 4, baseUrl: '" + stub.url() + "', version: 1}); }\n"
                + "function detail(url) {\n"
                + "  const doc = JavaUtils.httpRequest(JavaUtils.urlJoin(JavaUtils.getManifest().getBaseUrl(), url)).body().cssDocument();\n"
                + "  return JSON.stringify({ name: doc.selectFirst('h1').text(), author: doc.selectFirst('.author').text(),\n"
                + "    summary: doc.selectFirst('.intro').text(), coverUrl: doc.selectFirst('img').absUrl('src'),\n"
                + "    tocs: [{ chapters: doc.select('ol a').toArray().map(a => ({ url: a.attr('href'), name: a.text() })) }] });\n"
                + "}\n");
        // The entry carries id 7, which the bridge calls below address as myacg:7.
        SourceRegistry.saveIndex(context, new ArrayList<>(List.of(
                new SourceEntry(7, "Novel", 4, "u4_7.js", stub.url(), new JSONObject(), 1, true, "novel"))));
        SourceRegistry.cachedIndex = null;
        DartSide dart = DartSide.start();

        // For this engine the book id is the path the script joins to the base URL.
        Map<String, Object> book = Map.of("source", "myacg:7", "id", "/book/9");
        DartExecutor.Reply detail = dart.call(CHANNEL, "detail", book);
        assertEquals(detail.toString(), "success", detail.kind);
        Map<?, ?> info = (Map<?, ?>) detail.value;
        assertEquals("Book", info.get("name"));
        assertEquals("Bea", info.get("author"));
        assertEquals("Long ago", info.get("summary"));
        // absUrl resolves the relative src against the page URL, so the cover is an absolute https
        // URL on the loopback address.
        assertEquals("https://127.0.0.1/cover.jpg", info.get("cover"));
        // Each chapter id is the link's href and its order the index in the table of contents.
        assertEquals(List.of(Map.of("id", "/book/9/1", "order", 0, "title", "第1章 起"), Map.of("id", "/book/9/2", "order", 1, "title", "第2章 承")),
                dart.call(CHANNEL, "chapters", book).value);
    }

    @Test
    public void aLoginStoresTheCookiesTheNextRequestSends() throws Exception {
        serve("/acct/login", "application/json", "{\"token\":\"t0k3n\"}");
        serve("/acct/search", "application/json", "[]");
        DartSide dart = DartSide.start();
        install(dart, "acct", venera("acct", "1.0.0", "  base = '" + stub.url() + "'\n"
                + "  account = { login: (account, pwd) => {\n"
                + "    const res = Network.post(this.base + '/acct/login', { 'Content-Type': 'application/json' }, JSON.stringify({ account, pwd }));\n"
                + "    Network.setCookies(this.base, [new Cookie({ name: 'token', value: JSON.parse(res.body).token })]); return 'ok' } }\n"
                + "  search = { load: (keyword, options, page) => { Network.get(this.base + '/acct/search', {}); return { comics: [] } } }"));

        // The script's login posts the credentials and stores the returned token as a cookie for
        // the base URL.
        DartExecutor.Reply login = dart.call(CHANNEL, "sourceLogin", Map.of("source", "venera:acct", "user", "ann", "password", "pw"));
        // The reply value is a JSON string, not a map.
        assertEquals(login.toString(), "{\"supported\":true,\"loggedIn\":true}", login.value);
        assertEquals("{\"account\":\"ann\",\"pwd\":\"pw\"}", stub.requests().stream().filter(r -> r.path.equals("/acct/login")).findFirst().get().bodyText());
        assertEquals(List.of(), dart.call(CHANNEL, "search", Map.of("source", "venera:acct", "query", "x")).value);
        // The cookie the login stored is sent on the next request to the same host.
        assertEquals("token=t0k3n", stub.requests().stream().filter(r -> r.path.equals("/acct/search")).findFirst().get().header("Cookie"));
    }

    @Test
    public void aJmLoginThatStoresNoUidIsRefused() throws Exception {
        DartSide dart = DartSide.start();
        // The class is renamed to JM; this login returns 'ok' without storing anything, yet the
        // bridge refuses it with a fixed failure message.
        install(dart, "jm", venera("jm", "1.0.0", "  static fallbackServers = ['a.jm.test']\n  overwriteApiDomains(domains) {}\n  account = { login: (account, pwd) => 'ok' }").replace("Src_jm", "JM"));

        DartExecutor.Reply login = dart.call(CHANNEL, "sourceLogin", Map.of("source", "venera:jm", "user", "ann", "password", "pw"));
        assertEquals(login.toString(), "书源登录未成功，请检查凭据或网络；登录前状态已恢复", login.errorMessage);
    }

    @Test
    public void aSavedSettingIsWhatSourceSettingsShowAndWhatTheScriptSends() throws Exception {
        serve("/q", "application/json", "[]");
        DartSide dart = DartSide.start();
        install(dart, "opt", venera("opt", "1.0.0", "  base = '" + stub.url() + "'\n"
                + "  settings = { quality: { title: 'Quality', type: 'select', options: [{ value: 'lo' }, { value: 'hi' }], default: 'lo' } }\n"
                + "  search = { load: (keyword, options, page) => { Network.get(this.base + '/q?quality=' + this.loadSetting('quality'), {}); return { comics: [] } } }"));

        Map<String, Object> save = Map.of("source", "venera:opt", "key", "quality", "value", "hi");
        // Saving answers TRUE; the saved hi then replaces the default both in sourceSettings and
        // in the script's request.
        assertEquals(Boolean.TRUE, dart.call(CHANNEL, "saveSourceSetting", save).value);
        JSONArray settings = new JSONArray((String) dart.call(CHANNEL, "sourceSettings", Map.of("source", "venera:opt")).value);
        assertEquals("hi", settings.getJSONObject(0).getString("value"));
        assertEquals(List.of(), dart.call(CHANNEL, "search", Map.of("source", "venera:opt", "query", "x")).value);
        assertEquals("quality=hi", stub.requests().stream().filter(r -> r.path.equals("/q")).findFirst().get().query);
    }

    @Test
    public void cancelOfARunningCallAnswersItCancelled() throws Exception {
        DartSide dart = DartSide.start();
        // With every source permit taken the call stays running, waiting for one.
        for (int i = 0; i < 3; i++) {
            // tryAcquire must succeed each time, so a permit left held elsewhere fails here
            // instead of hanging the test.
            assertTrue(RequestDispatcher.sourcePermits.tryAcquire());
        }
        try {
            // dartCall does not wait; this reply is still pending when cancel for t1 is sent.
            DartExecutor.Reply running = dart.dart.dartCall(CHANNEL, "managedSources", Map.of("taskId", "t1"));
            // Cancelling a known task answers with a null value.
            assertEquals(null, DartSide.await(dart.dart.dartCall(CHANNEL, "cancel", Map.of("taskId", "t1"))).value);
            // A cancel that names no task still answers success.
            assertEquals("success", dart.call(CHANNEL, "cancel", Map.of()).kind);
            DartSide.await(running);
            // The waiting call ends with the cancelled code rather than running once a permit
            // frees.
            assertEquals("cancelled", running.errorCode);
            assertEquals("已取消", running.errorMessage);
        } finally {
            // The permits are static, so they are given back even when an assertion fails, or
            // later tests would wait on them.
            for (int i = 0; i < 3; i++) {
                RequestDispatcher.sourcePermits.release();
            }
        }
    }

    @Test
    public void anUnknownMethodAndAThrowingScriptAnswerTheCodesFailureMessage() throws Exception {
        DartSide dart = DartSide.start();
        install(dart, "bad", venera("bad", "1.0.0", "  comic = { loadInfo: (id) => { throw new Error('comic ' + id + ' is gone') } }"));

        // An unknown method is a source error whose message ends with the method name.
        DartExecutor.Reply unknown = dart.call(CHANNEL, "frobnicate", Map.of());
        assertEquals("source", unknown.errorCode);
        assertEquals("未知的源方法：frobnicate", unknown.errorMessage);
        DartExecutor.Reply thrown = dart.call(CHANNEL, "detail", Map.of("source", "venera:bad", "id", "c9"));
        assertEquals("source", thrown.errorCode);
        // A script's thrown error becomes a source error made of the source key, a full-width
        // colon and the error's message.
        assertEquals("bad：comic c9 is gone", thrown.errorMessage);
    }

    @Test
    public void jmRecommendListsTheStubsComicsFromTheNextMirrorWhenTheFirstFails() throws Exception {
        // The mirrors (h2read.jm.hosts: a/b/c.jm.test) are all the stub; the first one fails its
        // handshake, as the certificate does not name it.
        serve("/promote", "application/json", "[{\"id\":101,\"name\":\"Alpha\"},{\"id\":102,\"name\":\"Beta\"}]");
        // The mirror cache is static; clearing the preferred host and the failures keeps an
        // earlier test's choice from skipping a.jm.test.
        HostFailoverInterceptor.hostCache.preferred = null;
        HostFailoverInterceptor.hostCache.failedAt.clear();
        DartSide dart = DartSide.start();
        install(dart, "jm", venera("jm", "1.0.0", "  static apiDomains = ['a.jm.test', 'b.jm.test', 'c.jm.test']\n"
                + "  explore = [{ title: 'Promoted', type: 'multiPageComicList', load: (page) => {\n"
                + "    const res = Network.get('https://' + JM.apiDomains[0] + '/promote?page=' + page, {});\n"
                + "    return { comics: JSON.parse(res.body).map(c => new Comic({ id: String(c.id), title: c.name })), maxPage: 1 } } }]")
                .replace("Src_jm", "JM"));

        // Page 2 reaches the script, which puts it in the query checked below.
        DartExecutor.Reply reply = dart.call(CHANNEL, "jmRecommend", Map.of("page", 2));
        assertEquals(reply.toString(), "success", reply.kind);
        // The value is a JSON string whose result.comics hold only the id, as a string, and the
        // title.
        JSONArray comics = new JSONObject((String) reply.value).getJSONObject("result").getJSONArray("comics");
        assertEquals("[{\"id\":\"101\",\"title\":\"Alpha\"},{\"id\":\"102\",\"title\":\"Beta\"}]", comics.toString());
        StubServer.Request promote = stub.requests().stream().filter(r -> r.path.equals("/promote")).findFirst().get();
        // The Host header shows the request went to the second mirror after the first failed its
        // handshake.
        assertEquals("b.jm.test", promote.header("Host"));
        assertEquals("page=2", promote.query);
    }

    @Test
    public void networkDiagnosisReportsEachProbesOutcome() throws Exception {
        // Every probe target is the stub, which leaves out the second DNS-over-HTTPS resolver from
        // its certificate; nothing listens on the HTTP port.
        serve("/", "text/plain", "ok");
        // Only this path answers 401, which the last probe reports.
        stub.serve("/api/jm/v2/chapters/9265604121141291", null, 401, "text/plain", new byte[0]);
        // The DNS-over-HTTPS answer maps the service host to 127.0.0.1.
        serve("/resolve", "application/dns-json", "{\"Status\":0,\"Question\":[{\"name\":\"service-host.example.\",\"type\":1}],"
                + "\"Answer\":[{\"name\":\"service-host.example.\",\"type\":1,\"data\":\"127.0.0.1\"}]}");
        // Points the diagnosis at the stub; tearDown clears it.
        System.setProperty("h2read.server", stub.url());
        // The system's own HTTPS connections trust what the test run trusts now (the JVM fixes
        // their default when it first makes one).
        SSLSocketFactory systemDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        // A null KeyStore makes the factory use the default trust store, which now comes from the
        // javax.net.ssl properties startStub set.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init((KeyStore) null);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        DartSide dart = DartSide.start();

        DartExecutor.Reply reply = dart.call(CHANNEL, "networkDiagnosis", Map.of());
        // The saved default is put back right after the call, before any assertion can fail.
        HttpsURLConnection.setDefaultSSLSocketFactory(systemDefault);
        assertEquals(reply.toString(), "success", reply.kind);
        // Keyed by label in report order; a repeated label would keep only its last result.
        Map<String, String> outcomes = new LinkedHashMap<>();
        JSONArray report = new JSONArray((String) reply.value);
        for (int i = 0; i < report.length(); i++) {
            outcomes.put(report.getJSONObject(i).getString("label"), report.getJSONObject(i).getString("result"));
        }
        List<Map.Entry<String, String>> entries = new ArrayList<>(outcomes.entrySet());
        // A loopback answer is never connected to, from the system resolver or from DNS over HTTPS,
        // and no API address is public: the probes that need one say so.
        assertEquals("[\"127.0.0.1\"]", report.getJSONObject(6).getJSONArray("ips").toString());
        // The outcomes follow the comments above: the resolver missing from the certificate fails
        // TLS, the API address probes find no public address, the redirect probe cannot connect to
        // the closed HTTP port, and the last probe gets the 401 served above.
        assertEquals("[系统DNS=解析成功, 阿里DNS=请求失败, 腾讯DNS=TLS失败, TCP API IPv4=无IPv4, TCP API IPv6=无IPv6, 官网默认=HTTP 200, "
                + "系统HTTPS=HTTP 200, API HTTP1=HTTP 200, API HTTP2优先=HTTP 200, API TLS1.2 HTTP1=HTTP 200, API 浏览器UA=HTTP 200, "
                + "API 禁复用=HTTP 200, API 无系统代理=HTTP 200, API IPv6=无IPv6, API HTTP重定向=连接失败, API 未鉴权校验=HTTP 401]",
                entries.subList(6, entries.size()).toString());
    }
}
