/*
 * OkHttp cookie jar backed by an in-memory map of cookies and a JSON copy in SharedPreferences
 * under storageKey. The constructor loads the stored JSON once. After that, each add or remove
 * changes the map and then rewrites the whole stored array through persist, while loadForRequest
 * answers from the map only. removeCookies, addCookies, getCookies and serialize hold the instance
 * lock; persist relies on its callers for that.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class PersistentCookieStore implements CookieJar {
    public final String storageKey;
    public final SharedPreferences preferences;
    /**
     * Keeps insertion order, so the first key is the oldest inserted; putting an existing key
     * again keeps its original position.
     */
    public final LinkedHashMap cookies;

    public PersistentCookieStore(
            Context context,
            String storageKey
    ) {
        storageKey.getClass();

        this.storageKey = storageKey;
        this.preferences = context.getSharedPreferences(
                "venera_cookies_v2",
                0
        );
        this.cookies = new LinkedHashMap();

        // Any failure during loading, including an invalid origin URL or more than 200 stored
        // entries, clears the map, so the store starts empty rather than partly loaded.
        Object result;
        try {
            JSONArray array = new JSONArray(
                    this.preferences.getString(storageKey, "[]")
            );

            if (array.length() > 200) {
                throw new IllegalArgumentException(
                        "Failed requirement."
                );
            }

            for (int index = 0, size = array.length(); index < size; index++) {
                JSONObject cookieJson = array.getJSONObject(index);
                String originText = cookieJson.getString("origin");
                HttpUrl origin = HttpUrl.get(originText);

                Cookie cookie = Cookie.parse(
                        origin,
                        cookieJson.getString("cookie")
                );

                // Cookie.parse returns null for cookie text it cannot accept for the origin. Such
                // entries are skipped without failing the load.
                if (cookie != null) {
                    this.cookies.put(
                            cookieKey(cookie),
                            cookie
                    );
                }
            }

            result = Unit.INSTANCE;
        } catch (Throwable error) {
            result = ResultKt.createFailure(error);
        }

        if (ObjectUtils.exceptionOrNull(result) != null) {
            this.cookies.clear();
        }
    }

    public static String cookieKey(Cookie cookie) {
        // Two cookies share a key only when domain, path and name all match, so a later put with
        // the same three values replaces the earlier cookie.
        return cookie.domain()
                + "\n"
                + cookie.path()
                + "\n"
                + cookie.name();
    }

    /**
     * Returns the JSON last written by persist or present at load, not a fresh rendering of the
     * map. A missing value reads as an empty array.
     */
    public synchronized String serialize() {
        String value = this.preferences.getString(
                this.storageKey,
                "[]"
        );

        return value == null ? "[]" : value;
    }

    public void removeCookies(HttpUrl url) throws JSONException {
        synchronized (this) {
            // A null url removes every cookie; otherwise only cookies that match the url are
            // removed.
            if (url == null) {
                this.cookies.clear();
            } else {
                Iterator iterator = this.cookies.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    if (((Cookie) entry.getValue()).matches(url)) {
                        iterator.remove();
                    }
                }
            }

            this.persist();
        }
    }

    /**
     * Rewrites the whole stored array from the map. Expired cookies are left out of storage but
     * stay in the map until they are replaced or removed.
     */
    public void persist() throws JSONException {
        JSONArray serialized = new JSONArray();

        ArrayList unexpired = new ArrayList();
        for (Object item : this.cookies.values()) {
            if (((Cookie) item).expiresAt() > System.currentTimeMillis()) {
                unexpired.add(item);
            }
        }

        for (Object item : unexpired) {
            Cookie cookie = (Cookie) item;
            // The origin is rebuilt from the secure flag, domain and path so that Cookie.parse can
            // check the cookie against it on the next load.
            String scheme = cookie.secure() ? "https" : "http";

            serialized.put(
                    new JSONObject()
                            .put(
                                    "origin",
                                    scheme
                                            + "://"
                                            + cookie.domain()
                                            + cookie.path()
                            )
                            .put(
                                    "cookie",
                                    cookie.toString()
                            )
            );
        }

        // commit writes synchronously and reports success, so a failed write is detected here and
        // reported through Failures.fail.
        boolean saved = this.preferences
                .edit()
                .putString(
                        this.storageKey,
                        serialized.toString()
                )
                .commit();

        if (!saved) {
            Failures.fail("源登录态保存失败");
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return getCookies(url);
    }

    public synchronized List<Cookie> getCookies(HttpUrl url) {
        url.getClass();

        ArrayList matching = new ArrayList();
        for (Object item : this.cookies.values()) {
            Cookie cookie = (Cookie) item;
            // Expired cookies are filtered out when read because the map can still hold them.
            if (cookie.expiresAt() > System.currentTimeMillis()
                    && cookie.matches(url)) {
                matching.add(item);
            }
        }
        return matching;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        try {
            addCookies(url, cookies);
        } catch (JSONException e) {
            // Kotlin declares no checked exceptions: a failed write goes up unchanged.
            throw ObjectUtils.<RuntimeException>sneaky(e);
        }
    }

    public void addCookies(
            HttpUrl url,
            List cookies
    ) throws JSONException {
        synchronized (this) {
            url.getClass();

            Iterator<Cookie> iterator = cookies.iterator();
            while (iterator.hasNext()) {
                Cookie cookie = iterator.next();

                // Only accept cookies whose domain is valid for the given url
                Cookie parsed = Cookie.parse(
                        url,
                        cookie.toString()
                );

                // Re-parsing against url gives back the same domain only when the cookie is
                // acceptable for that url. A null result or a different domain drops the cookie.
                if (ObjectUtils.areEqual(
                        parsed == null
                                ? null
                                : parsed.domain(),
                        cookie.domain()
                )) {
                    // An already-expired cookie acts as a deletion of any stored cookie with the
                    // same domain, path and name.
                    if (cookie.expiresAt() <= System.currentTimeMillis()) {
                        this.cookies.remove(
                                cookieKey(cookie)
                        );
                    } else {
                        this.cookies.put(
                                cookieKey(cookie),
                                cookie
                        );
                    }
                }
            }

            // Evicts the oldest-inserted keys until at most 200 remain, the same limit the loader
            // enforces.
            while (this.cookies.size() > 200) {
                this.cookies.remove(
                        CollectionsKt.first(this.cookies.keySet())
                );
            }

            this.persist();
        }
    }
}
