/*
 * Checks that PersistentCookieStore persists cookies under Robolectric and keys them by the second
 * constructor argument. Each assertion reads through a newly built store, so it sees what was
 * stored rather than one instance's memory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.Arrays;
import java.util.List;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieStoreTest {
    private static Cookie cookie(String name, String domain, String path, long expiresAt) {
        // Each value is derived from its cookie's name. expiresAt is an absolute time in
        // milliseconds.
        return new Cookie.Builder().name(name).value("v-" + name).domain(domain).path(path).expiresAt(expiresAt).build();
    }

    @Test
    public void cookiesArePersistedPerSourceAndMatchedByDomainPathAndExpiry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpUrl site = HttpUrl.get("https://www.example.com/");
        // One hour ahead, so these cookies stay live for the whole test.
        long later = System.currentTimeMillis() + 3_600_000L;
        PersistentCookieStore store = new PersistentCookieStore(context, "src");
        store.saveFromResponse(site, Arrays.asList(
                cookie("session", "example.com", "/", later),
                cookie("comics", "example.com", "/comics", later),
                cookie("foreign", "other.example.org", "/", later)));

        // A new store for the same key reads them back; the cookie for another domain was dropped.
        PersistentCookieStore reloaded = new PersistentCookieStore(context, "src");
        assertEquals(2, reloaded.cookies.size());
        // At path "/" on api.example.com, only "session" matches. The "comics" cookie needs a path
        // under /comics.
        assertEquals(1, reloaded.loadForRequest(HttpUrl.get("https://api.example.com/")).size());
        // Both stored cookies match /comics/1.
        assertEquals(2, reloaded.loadForRequest(HttpUrl.get("https://www.example.com/comics/1")).size());
        // A store with a different key sees none of them, so each key keeps its own cookies.
        assertTrue(new PersistentCookieStore(context, "other").cookies.isEmpty());

        // An expired cookie with the same domain, path and name deletes the stored one.
        reloaded.saveFromResponse(site, Arrays.asList(cookie("session", "example.com", "/", 1L)));
        // A fresh store shows that the deletion was persisted. Only "comics" remains for this URL.
        List<Cookie> left = new PersistentCookieStore(context, "src").loadForRequest(HttpUrl.get("https://www.example.com/comics/"));
        assertEquals(1, left.size());
        assertEquals("comics", left.get(0).name());

        // removeCookies(null) empties this key's storage, so a new store serialises to an empty
        // JSON array.
        reloaded.removeCookies(null);
        assertEquals("[]", new PersistentCookieStore(context, "src").serialize());
    }
}
