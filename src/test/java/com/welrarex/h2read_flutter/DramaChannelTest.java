/*
 * Exercises the short-drama channel against two stub servers: an API server made per test and
 * named by the h2read.server property, and one media server on port 443 kept for the whole class.
 * Each test registers a fake H.264 decoder, starts a fresh activity, calls the channel as Dart
 * would and reads the events and statuses pushed back as host messages. advance moves the main
 * looper's clock in 20 ms steps with short real sleeps so the other threads keep up; waitFor,
 * last, offlineStatus and pushedStatuses poll the messages.
 */
package com.welrarex.h2read_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import stubserver.StubServer;
import unnamed.ShortDramaApi;

/**
 * The short-drama channel (DramaPlayerBridge) against the stub server: the API on
 * http://127.0.0.1 (the code's own local-host rule) and the CDN host v1.fqnovelvod.com on port 443
 * of this machine (where the test run's hosts file sends it), served with a certificate the test
 * trusts.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the media clients are static, built once per sandbox, and must be built
// after the stub's certificate is trusted. The instrumented packages set it apart from
// SourceBridgeTest's sandbox (whose key they would otherwise equal), which shares GraalVM with
// the JVM.
@Config(instrumentedPackages = {"stubserver", "io.flutter"})
public class DramaChannelTest {
    private static final String CHANNEL = "h2read/drama";
    private static final String SID = "1234567890";
    private static final String VID = "9876543210";
    private static final String URL = "https://v1.fqnovelvod.com/ep.mp4";
    // Static so the media server and its file outlive each test: started in the first setup,
    // closed after the class.
    private static StubServer media;
    private static byte[] mp4;
    private StubServer api;
    private DartSide dart;

    @Before
    public void start() throws Exception {
        // Each BindException waits 500 ms, and the failure at tries == 240, the 241st attempt, is
        // rethrown, so port 443 is awaited for about 120 s at most.
        if (media == null) {
            // Started inside the sandbox, whose security provider both ends of the TLS use. Another
            // test run on this machine may hold port 443 for a while.
            for (int tries = 0; media == null; tries++) {
                try {
                    media = new StubServer(443, "v1.fqnovelvod.com");
                } catch (BindException e) {
                    if (tries == 240) {
                        throw e;
                    }
                    Thread.sleep(500);
                }
            }
            // Set before the first activity starts, so the media clients built in this sandbox
            // trust the stub's certificate.
            System.setProperty("javax.net.ssl.trustStore", media.trustStore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", StubServer.PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            // The episode is made and written once, then served at /ep.mp4, the path in URL.
            mp4 = TinyMp4.make(100);
            File file = File.createTempFile("episode", ".mp4");
            Files.write(file.toPath(), mp4);
            media.serveFile("/ep.mp4", "video/mp4", file);
        }
        // The device's H.264 decoder, as the system lists it (Robolectric's codec passes buffers on).
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // Input and output buffers of 1024 bytes each, and a codec that copies every input buffer
        // to the output unchanged.
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        api = new StubServer();
        // The property points the app's API calls at this test's server, and it is set before the
        // activity starts.
        System.setProperty("h2read.server", api.url());
        dart = DartSide.start();
    }

    @After
    public void tearDown() {
        // Closes whatever session the test left open before the API server goes away.
        dart.call(CHANNEL, "close", null);
        System.clearProperty("h2read.server");
        // The quota is static, so it is cleared to keep one test's allowance from reaching the
        // next.
        ShortDramaApi.quota = null;
        api.close();
    }

    @AfterClass
    public static void stopMedia() {
        media.close();
        media = null;
        // The trust store settings go once the media server is closed.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    @Test
    public void pageFindsTheStubsDramasAndDetailTheirEpisodes() throws Exception {
        api.serveJson("/api/shortdrama/search", "q=%E9%BE%99", new JSONObject().put("has_more", true).put("cursor", "")
                .put("items", new JSONArray().put(drama(SID, "龙王")).put(drama("1234567891", "龙女"))).toString());
        api.serveJson("/api/shortdrama/detail/" + SID, null, new JSONObject().put("drama", drama(SID, "龙王")).put("episodes",
                new JSONArray().put(new JSONObject().put("id", VID).put("number", 1).put("title", "第1集").put("duration", 60))).toString());

        // The search asks for page 2; the channel maps has_more to hasMore and keeps the stub's
        // item order.
        Map<?, ?> page = (Map<?, ?>) dart.call(CHANNEL, "page", Map.of("query", "龙", "source", "hongguo", "page", 2)).value;
        assertEquals(List.of("龙王", "龙女"), titles((List<?>) page.get("items")));
        assertEquals(true, page.get("hasMore"));
        // The page number reaches the API as a query parameter of the latest request.
        assertTrue(api.requests().get(api.requests().size() - 1).query.contains("page=2"));

        Map<?, ?> detail = (Map<?, ?>) dart.call(CHANNEL, "detail", Map.of("sid", SID)).value;
        assertEquals("龙王", ((Map<?, ?>) detail.get("drama")).get("title"));
        Map<?, ?> episode = (Map<?, ?>) ((List<?>) detail.get("episodes")).get(0);
        // The stub's episode has no available field, yet the channel reports it as true.
        assertEquals(List.of(VID, 1, "第1集", 60, true), List.of(episode.get("id"), episode.get("number"), episode.get("title"),
                episode.get("duration"), episode.get("available")));
    }

    @Test
    public void openPlaysTheStubsMp4AndPauseSeekSpeedAndCloseShowInItsEvents() throws Exception {
        servePlay(URL);
        Map<?, ?> opened = (Map<?, ?>) dart.call(CHANNEL, "open", Map.of("sid", SID, "vid", VID, "startMs", 0)).value;
        // The first session of a fresh activity is numbered 1.
        assertEquals(1, opened.get("session"));
        // The ready event gives the served file's duration in ms, 10000 here.
        assertEquals(10000L, waitFor("ready", 1).get("duration"));
        waitFor("position", 1);

        dart.call(CHANNEL, "pause", null);
        assertEquals(false, waitFor("playing", 1).get("value"));
        dart.call(CHANNEL, "seek", Map.of("ms", 2000));
        advance(600);
        // After a seek to 2000 while paused, 600 ms of clock is enough for a position event of
        // exactly 2000.
        assertEquals(2000L, last("position").get("ms"));

        // At twice the speed a second of the clock moves the position on by about two.
        dart.call(CHANNEL, "speed", Map.of("value", 2.0));
        dart.call(CHANNEL, "play", null);
        advance(600);
        long before = (Long) last("position").get("ms");
        advance(1000);
        long moved = (Long) last("position").get("ms") - before;
        // At speed 2.0, 1000 ms of clock should move the position by about 2000 ms; the 1600 to
        // 2400 window allows 20% either way for thread timing.
        assertTrue("moved " + moved, moved >= 1600 && moved <= 2400);

        dart.call(CHANNEL, "close", null);
        int sent = dart.hostMessages().size();
        advance(1000);
        // After close, not a single message of any kind is sent over a further second.
        assertEquals(sent, dart.hostMessages().size());
    }

    @Test
    public void anOfflineCopyIsListedPlaysWithoutTheServerAndGoesThroughTheTrash() throws Exception {
        servePlay(URL);
        File root = new File(dart.activity.getNoBackupFilesDir(), "shortdrama");
        // Registers 1 << 20 (1048576) total, free and available blocks for the shortdrama
        // directory, so a free-space query there finds room.
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 20, 1 << 20);
        assertEquals("success", dart.call(CHANNEL, "offlineDownload", Map.of("sid", SID, "vid", VID, "title", "龙王", "cover", "",
                "number", 1, "episodeTitle", "第1集")).kind);
        Map<?, ?> status = offlineStatus();
        // Once the copy has finished, bytes and total both equal the file's length.
        assertEquals(List.of(VID, (long) mp4.length, (long) mp4.length, ""), List.of(status.get("id"), status.get("bytes"),
                status.get("total"), status.get("message")));
        // Pushed statuses: the first while the copy runs, the last once it has ended.
        List<Object> pushed = pushedStatuses();
        assertEquals(List.of(true, false), List.of(pushed.get(0), pushed.get(pushed.size() - 1)));
        Map<?, ?> item = (Map<?, ?>) ((List<?>) dart.call(CHANNEL, "offlineList", null).value).get(0);
        assertEquals(true, item.get("complete"));
        assertEquals("第1集", ((Map<?, ?>) item.get("episode")).get("title"));
        long meta = new File(root, SID + "_" + VID + "/meta.json").length();
        // used counts the video plus the meta.json in the SID_VID folder, so the expected value
        // adds both lengths.
        assertEquals(Map.of("used", mp4.length + meta, "trash", 0L), dart.call(CHANNEL, "offlineUsage", null).value);

        // With the API closed and the media request count noted, the open can only succeed from
        // the offline copy, and that count must not grow.
        api.close();
        int mediaRequests = media.requests().size();
        dart.call(CHANNEL, "open", Map.of("sid", SID, "vid", VID));
        // The allowance event marks the session as playing offline.
        assertEquals(true, waitFor("allowance", 1).get("offline"));
        assertEquals(10000L, waitFor("ready", 1).get("duration"));
        assertEquals(mediaRequests, media.requests().size());
        dart.call(CHANNEL, "close", null);

        assertEquals("success", dart.call(CHANNEL, "offlineTrash", Map.of("sid", SID, "vid", VID)).kind);
        assertEquals(List.of(), dart.call(CHANNEL, "offlineList", null).value);
        // Trashing moves the whole amount from used to trash, and emptying the trash brings both
        // to 0.
        assertEquals(Map.of("used", 0L, "trash", mp4.length + meta), dart.call(CHANNEL, "offlineUsage", null).value);
        assertEquals("success", dart.call(CHANNEL, "offlineEmptyTrash", null).kind);
        assertEquals(Map.of("used", 0L, "trash", 0L), dart.call(CHANNEL, "offlineUsage", null).value);
        // Over the download, trash and empty-trash steps, exactly two offlineChanged pushes are
        // expected.
        assertEquals(2, dart.hostMessages().stream().filter(m -> m.method.equals("offlineChanged")).count());
    }

    @Test
    public void aQuotaOfZeroAndAMediaHostOffTheAllowListGiveTheCodesErrors() throws Exception {
        // Counted first, so the last assertion can show that neither attempt fetched anything from
        // the media server.
        int served = media.requests().size();
        // A 402 answer whose error text and quota object the channel is expected to pass on.
        api.serve("/api/shortdrama/play/" + SID + "/" + VID, null, 402, "application/json", new JSONObject().put("error", "今日免费集数已用完")
                .put("quota", new JSONObject().put("vip", false).put("used", 5).put("limit", 5).put("remaining", 0)).toString()
                .getBytes(StandardCharsets.UTF_8));
        dart.call(CHANNEL, "open", Map.of("sid", SID, "vid", VID));
        Map<?, ?> error = waitFor("error", 1);
        // The error event carries the code quota, the server's own message and the allowance with
        // 0 remaining.
        assertEquals(List.of("quota", "今日免费集数已用完", 0), List.of(error.get("code"), error.get("message"),
                ((Map<?, ?>) error.get("allowance")).get("remaining")));
        DartExecutor.Reply download = dart.call(CHANNEL, "offlineDownload", Map.of("sid", SID, "vid", VID));
        // With the quota spent, offlineDownload fails in its reply with the same code instead of
        // starting a job.
        assertEquals("quota", download.errorCode);

        // media.example.com is a host other than the CDN host the test serves.
        servePlay("https://media.example.com/ep.mp4");
        dart.call(CHANNEL, "open", Map.of("sid", SID, "vid", VID));
        // The second open is session 2, so waiting on session 2 skips the first session's error
        // event.
        error = waitFor("error", 2);
        // For this host the open ends in the format error with the code's fixed message.
        assertEquals(List.of("format", "短剧数据异常，请重试"), List.of(error.get("code"), error.get("message")));
        dart.call(CHANNEL, "offlineDownload", Map.of("sid", SID, "vid", VID));
        // The download reports the allow-list refusal in its status message instead.
        assertEquals("视频域名不在允许范围", offlineStatus().get("message"));
        assertEquals(served, media.requests().size());
    }

    private static JSONObject drama(String id, String title) throws Exception {
        // A drama record with two episodes and an empty cover and intro, as search and detail
        // return it.
        return new JSONObject().put("id", id).put("title", title).put("cover", "").put("intro", "").put("episode_count", 2);
    }

    private static List<Object> titles(List<?> items) {
        List<Object> titles = new ArrayList<>();
        for (Object item : items) {
            titles.add(((Map<?, ?>) item).get("title"));
        }
        return titles;
    }

    private void servePlay(String url) throws Exception {
        // Lowercase hex MD5 of the served bytes, two digits per byte (byte 0x0a becomes "0a"), 32
        // characters in all.
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(mp4)) {
            md5.append(String.format("%02x", b));
        }
        // The variant gives the file's real size and MD5, so the served bytes match what it
        // promises.
        JSONObject variant = new JSONObject().put("url", url).put("size", mp4.length).put("md5", md5).put("format", "mp4")
                .put("codec", "h264").put("width", 16).put("height", 16);
        // A quota of 4 remaining out of a limit of 5 leaves room to play.
        api.serveJson("/api/shortdrama/play/" + SID + "/" + VID, null, new JSONObject().put("series_id", SID).put("episode_id", VID)
                .put("quota", new JSONObject().put("vip", false).put("used", 1).put("limit", 5).put("remaining", 4))
                .put("variants", new JSONArray().put(variant)).toString());
    }

    /** Lets ms of the main looper's clock pass, giving the player's and the IO threads time to follow. */
    private static void advance(int ms) throws InterruptedException {
        // ms is split into 20 ms steps: advance(600) runs 30 steps with about 90 ms of real sleep,
        // and a value under 20 does nothing.
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(3);
        }
    }

    /** An event of the type for the session, waiting for it for up to 8 s of the clock. */
    private Map<?, ?> waitFor(String type, int session) throws InterruptedException {
        // 400 rounds of 20 ms make the 8 s limit; only an event whose session equals the given
        // Integer counts.
        for (int i = 0; i < 400; i++) {
            Map<?, ?> event = last(type);
            if (event != null && event.get("session").equals(session)) {
                return event;
            }
            advance(20);
        }
        throw new AssertionError("no " + type + " event in " + dart.hostMessages());
    }

    /** The download's status once its job has ended and its last status reached Dart. */
    private Map<?, ?> offlineStatus() throws InterruptedException {
        // Polls while the host still reports running, or while the last status pushed to Dart says
        // running with no ended one after it. An empty list gives -1 for both indexes, which ends
        // the second test. At most 400 rounds, 8 s of clock.
        for (int i = 0; i < 400 && ((Boolean) ((Map<?, ?>) dart.call(CHANNEL, "offlineStatus", null).value).get("running")
                || pushedStatuses().lastIndexOf(true) > pushedStatuses().lastIndexOf(false)); i++) {
            advance(20);
        }
        advance(20);
        return (Map<?, ?>) dart.call(CHANNEL, "offlineStatus", null).value;
    }

    /** "running" of each download status pushed to Dart, in order. */
    private List<Object> pushedStatuses() {
        // Keeps only the offlineStatus pushes, in the order they were sent.
        return dart.hostMessages().stream().filter(m -> m.method.equals("offlineStatus"))
                .map(m -> ((Map<?, ?>) m.arguments).get("running")).collect(Collectors.toList());
    }

    /** The latest event of the type sent to Dart, or null. */
    private Map<?, ?> last(String type) {
        Map<?, ?> found = null;
        for (DartExecutor.HostMessage message : dart.hostMessages()) {
            // Later matches overwrite earlier ones, so the newest event of the type wins, whatever
            // its session.
            if (message.method.equals("event") && type.equals(((Map<?, ?>) message.arguments).get("type"))) {
                found = (Map<?, ?>) message.arguments;
            }
        }
        return found;
    }
}
