/*
 * Parses a video URL and returns it only if it passes strict shape checks and its host is allowed;
 * otherwise it reports one fixed failure message through Failures.fail. A host is allowed if it is
 * a subdomain of an ALLOWED_HOSTS entry, or, when allowCdnHosts is set, if it fully matches one of
 * two CDN host patterns.
 */
package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.CharsKt;
import kotlin.text.Regex;

import okhttp3.HttpUrl;

public final class VideoHostValidator {
    public static final List ALLOWED_HOSTS = CollectionsKt.listOf(new String[]{"fqnovelvod.com", "bytevod.com", "douyinvod.com"});
    public static final Regex CDN_HASH_PATTERN = new Regex("[0-9a-f]{32}\\.v\\.smtcdns\\.com");
    public static final Regex DY_CDN_PATTERN = new Regex("[a-z]{13}\\.dy\\.zzcdnx\\.com");

    public static HttpUrl parseAllowedUrl(String url, boolean allowCdnHosts) {
        // Stays null when the text does not parse as a URL, which leads to the failure path.
        HttpUrl parsed = null;
        try {
            HttpUrl.Builder builder = new HttpUrl.Builder();
            builder.parse$okhttp(null, url);
            parsed = builder.build();
        } catch (IllegalArgumentException ignored) {
        }
        // URLs longer than 8192 characters, or holding whitespace, control characters below space
        // or DEL, are rejected before the host is checked.
        if (url.length() <= 8192) {
            for (int i = 0; i < url.length(); i++) {
                char ch = url.charAt(i);
                if (CharsKt.isWhitespace(ch) || ch < ' ' || ch == '\u007f') {
                    Failures.fail("\u89c6\u9891\u57df\u540d\u4e0d\u5728\u5141\u8bb8\u8303\u56f4");
                    return null;
                }
            }
            if (parsed != null) {
                String host = parsed.host();
                // Only plain https URLs on port 443 without credentials or query are accepted.
                if (ObjectUtils.areEqual(parsed.scheme(), "https") && parsed.port() == 443 && parsed.username().length() <= 0
                        && parsed.password().length() <= 0 && parsed.query() == null) {
                    List allowedHosts = ALLOWED_HOSTS;
                    if (allowedHosts == null || !allowedHosts.isEmpty()) {
                        for (Object allowedHost : allowedHosts) {
                            // The added dot means a subdomain is required: host a.d matches
                            // allowed domain d, but d itself and ad do not.
                            if (StringUtils.endsWith(host, "." + (String) allowedHost, false)) {
                                return parsed;
                            }
                        }
                    }
                    // Each pattern must match the whole host: 32 lowercase hex digits, or 13
                    // lowercase letters, before a fixed suffix.
                    if (allowCdnHosts && (CDN_HASH_PATTERN.matches(host) || DY_CDN_PATTERN.matches(host))) {
                        return parsed;
                    }
                }
            }
        }
        Failures.fail("\u89c6\u9891\u57df\u540d\u4e0d\u5728\u5141\u8bb8\u8303\u56f4");
        return null;
    }
}
