/*
 * Runs MyAcg-style JavaScript sources through MyAcgEngine and MyAcgSources. script builds a source
 * whose manifest reports the given type and id, whose detail returns messy data, and whose search
 * always throws. One test writes that script into the user directory, then reads a book's detail
 * and makes a failing call. The other serves two scripts from a stub mirror, installs them and
 * checks which one the verified index keeps.
 */
package com.welrarex.sevennovel.data.myacg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.GraalSharingRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;
import unnamed.BookDetail;
import unnamed.ContentInfo;
import unnamed.SourceEntry;
import unnamed.SourceRegistry;

@RunWith(GraalSharingRunner.class)
public class MyAcgEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * detail's data exercises the cleaning rules. It has a padded name, the string 'null' as
     * author, a non-HTTP cover, a duplicate URL, an empty chapter name, a 'null' URL, and tables
     * of contents under both the chapters and chapter keys.
     */
    private static String script(int type, long id) {
        return "function manifest() { return JSON.stringify({id: " + id + ", name: 'Demo', type: " + type
                + ", baseUrl: 'https://demo.example/', version: 2}); }\n"
                + "function detail(url) { return JSON.stringify({name: ' Book ', author: 'null', coverUrl: 'ftp://x/c.jpg', tocs: ["
                + "{chapters: [{url: '/c3', name: '第3章'}, {url: '/c2', name: ''}, {url: '/c3', name: 'again'}]},"
                + "{chapter: [{url: '/c1', name: '第1章 起'}, {url: 'null', name: 'x'}]}]}); }\n"
                + "function search(key) { throw new Error('boom ' + key); }\n";
    }

    @Test
    public void detailReadsTheTableOfContentsDeduplicatedAndInReadingOrder() throws Exception {
        SourceEntry source = new SourceEntry(5, "Demo", 4, "u4_5.js", "https://demo.example/", new JSONObject(), 1, true, "demo");
        SourceRegistry.getUserDir(context).mkdirs();
        SourceRegistry.writeFileSync(SourceRegistry.resolveScriptFile(context, "u4_5.js"), script(4, 5));
        // The file name and the type 4, id 5 in the script match the entry, so the script that is
        // read is the one just written.
        BookDetail detail = MyAcgEngine.loadDetail(context, source, "/book/1");

        assertEquals("Book", detail.book.name);
        assertEquals("", detail.book.author);
        assertEquals("", detail.book.cover);
        // The book id is the entry combined with the detail URL through encodeScriptId, not the
        // raw URL.
        assertEquals(SourceRegistry.encodeScriptId(source, "/book/1"), detail.book.id);
        // "/c3" once (first name wins), the unnamed one numbered by position, the JSON "null" URL
        // dropped; 第3章 ... 第1章 runs backwards, so the list is reversed and renumbered.
        List<String> titles = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        for (Object o : detail.chapters) {
            ContentInfo chapter = (ContentInfo) o;
            // order must equal each chapter's position in the returned list, 0, 1, 2, after the
            // reversal.
            assertEquals(titles.size(), chapter.order);
            titles.add(chapter.title);
            urls.add(chapter.id);
        }
        assertEquals(Arrays.asList("第1章 起", "第2章", "第3章"), titles);
        assertEquals(Arrays.asList("/c1", "/c2", "/c3"), urls);

        // A script error comes back as the source's name and the script's message.
        try {
            MyAcgEngine.callSourceFunction(context, source, "search", Arrays.asList("k"), SourceRegistry.instance.loadScriptContent(source, context));
            fail("the script's error was swallowed");
        } catch (IllegalStateException e) {
            // The message is the source name, a full-width colon, then the JavaScript Error's
            // text, with the key appended by the script.
            assertEquals("Demo：boom k", e.getMessage());
        }
    }

    @Test
    public void installProbesTheManifestAndKeepsOnlyNovelAndMangaSources() throws Exception {
        try (StubServer server = new StubServer()) {
            // Every mirror is pointed at the stub, so whichever one the install uses serves the
            // /sources/<name>.js paths set up below.
            for (int i = 0; i < MyAcgSources.mirrorUrls.size(); i++) {
                MyAcgSources.mirrorUrls.set(i, server.url() + "/");
            }
            server.serve("/sources/audio.js", null, 200, "text/javascript", script(3, 9).getBytes(StandardCharsets.UTF_8));
            server.serve("/sources/novel.js", null, 200, "text/javascript", script(4, 12).getBytes(StandardCharsets.UTF_8));
            try {
                MyAcgSources.installSource(context, "audio");
                fail("a source of type 3 was installed");
            } catch (IllegalArgumentException e) {
                assertEquals("「Demo」不是小说/漫画源，暂不支持", e.getMessage());
            }
            // Type 4 is accepted. The entry's key takes the manifest id 12, repoName takes the
            // install name, and version takes the manifest's 2.
            MyAcgSources.installSource(context, "novel");
            List<SourceEntry> index = SourceRegistry.readVerifiedIndex(context);
            assertEquals(1, index.size());
            assertEquals("myacg:12", index.get(0).getKey());
            assertEquals("novel", index.get(0).repoName);
            assertEquals(2, index.get(0).version);
            // The stored file name is u4_12_ followed by 64 lowercase hex characters, not the
            // plain name written in the other test.
            assertTrue(index.get(0).file.matches("u4_12_[0-9a-f]{64}\\.js"));
            assertTrue(SourceRegistry.resolveScriptFile(context, index.get(0).file).isFile());
        }
    }
}
