/*
 * Decides whether a TLS peer's leaf certificate covers a host name, using subject alternative
 * names and never the subject common name. verify rejects non-ASCII hosts and sessions whose peer
 * certificates cannot be read, then hands the first certificate to matchesCertificate. IP literals
 * get an exact, case-folded comparison against IP entries. Other names are made dot-terminated and
 * compared with DNS entries, allowing one leftmost wildcard label. getSubjectAltNames supplies the
 * filtered entries, and isAscii decides whether lower-casing applies.
 */
package unnamed;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/*
 * 主机名校验：只比对证书的主题备用名称（SAN）。
 * IP 地址比对类型 7 的条目，域名比对类型 2 的条目；通配符只能位于最左侧，且只匹配一级标签。
 */
public final class CertificateHostnameVerifier implements HostnameVerifier {

    /**
     * Shared instance created in the static initializer; the class has no other fields, so one
     * instance serves every caller.
     */
    public static final CertificateHostnameVerifier INSTANCE;

    @Override
    public final boolean verify(String str, SSLSession sSLSession) {
        // Non-ASCII names are rejected before any certificate is read, so verify never matches a
        // name written in Unicode form.
        if (isAscii(str)) {
            try {
                // Index 0 is the peer's own certificate at the head of the chain;
                // getPeerCertificates throws SSLPeerUnverifiedException, an SSLException, for an
                // unverified peer, and that maps to false.
                Certificate certificate = sSLSession.getPeerCertificates()[0];
                return matchesCertificate(str, (X509Certificate) certificate);
            } catch (SSLException e) {
                return false;
            }
        }
        return false;
    }

    static {
        INSTANCE = new CertificateHostnameVerifier();
    }

    /**
     * Each entry from getSubjectAlternativeNames is a list of type code and value; this keeps the
     * string values of entries whose code equals type.
     */
    public static List getSubjectAltNames(X509Certificate x509Certificate, int type) {
        try {
            Collection<List<?>> subjectAlternativeNames = x509Certificate.getSubjectAlternativeNames();
            if (subjectAlternativeNames != null) {
                ArrayList arrayList = new ArrayList();
                for (List<?> entry : subjectAlternativeNames) {
                    // Entries shorter than two elements, or with a null value, are skipped rather
                    // than failing the whole lookup.
                    if (entry != null && entry.size() >= 2 && ObjectUtils.areEqual(entry.get(0), type)) {
                        Object name = entry.get(1);
                        if (name == null) {
                            continue;
                        }
                        arrayList.add((String) name);
                    }
                }
                return arrayList;
            }
        } catch (CertificateParsingException e) {
        }
        // Reached when the certificate has no SAN extension (null collection) or cannot be parsed,
        // so callers see no entries and reject the host.
        return Empties.EMPTY;
    }

    // UTF-8 字节数与字符数相等，即全部为 ASCII 字符
    public static boolean isAscii(String str) {
        int length = str.length();
        int endIndex = str.length();
        if (endIndex >= 0) {
            if (endIndex <= str.length()) {
                long byteCount = 0;
                int index = 0;
                while (index < endIndex) {
                    char charAt = str.charAt(index);

                    // Counts bytes as UTF-8 encodes them: below 128 one byte, below 2048 two,
                    // other non-surrogates three. For example, "aé" has 2 chars but 1 + 2 = 3
                    // bytes, so the result is false.
                    if (charAt < 128) {
                        byteCount++;
                    } else if (charAt < 2048) {
                        byteCount += 2;
                    } else if (charAt < 55296 || charAt > 57343) {
                        byteCount += 3;
                    } else {
                        int nextIndex = index + 1;
                        char nextChar = nextIndex < endIndex ? str.charAt(nextIndex) : (char) 0;
                        if (charAt <= 56319 && '\udc00' <= nextChar && nextChar <= '\udfff') {
                            byteCount += 4;
                            // A high surrogate followed by a low one is a single 4-byte code
                            // point; both chars are consumed, and continue skips the shared
                            // increment.
                            index += 2;
                        } else {
                            byteCount++;
                            index = nextIndex;
                        }
                        continue;
                    }
                    index++;
                }
                return length == (int) byteCount;
            }
            Failures.failRange("endIndex > string.length: ", endIndex, " > ", str.length());
            return false;
        }
        Failures.fail(StringFormat.format("endIndex < beginIndex: ", endIndex, " < 0"));
        return false;
    }

    public static boolean matchesCertificate(String str, X509Certificate x509Certificate) {
        // Addresses are checked only against IP entries, so a wildcard DNS entry can never match
        // an address.
        if (IpAddresses.DEFAULT.isIpAddress(str)) {
            // Both sides are lower-cased so that hex digits in IPv6 text compare without regard to
            // case.
            String canonicalHost = ObjectUtils.toLowerAscii(str);

            List subjectAltNames = getSubjectAltNames(x509Certificate, 7);
            if (subjectAltNames.isEmpty()) {
                return false;
            }

            Iterator it = subjectAltNames.iterator();
            // Loops until an entry equals the host and returns false when entries run out; leaving
            // the loop means a match.
            do {
                if (!it.hasNext()) {
                    return false;
                }
            } while (!ObjectUtils.areEqual(canonicalHost, ObjectUtils.toLowerAscii((String) it.next())));
        } else {
            // Locale.US keeps case folding independent of the default locale, where rules such as
            // the Turkish dotless i would change letters.
            if (isAscii(str)) {
                str = str.toLowerCase(Locale.US);
            }

            List subjectAltNames2 = getSubjectAltNames(x509Certificate, 2);
            if (subjectAltNames2.isEmpty()) {
                return false;
            }
            Iterator it = subjectAltNames2.iterator();
            boolean matches;
            do {
                if (!it.hasNext()) {
                    return false;
                }
                String pattern = (String) it.next();
                matches = false;
                // 主机名与模式都不能为空、不能以 "." 开头、不能以 ".." 结尾
                if (str.length() != 0 && !StringUtils.startsWith(str, ".", false) && !StringUtils.endsWith(str, "..", false)
                        && pattern != null && pattern.length() != 0 && !StringUtils.startsWith(pattern, ".", false)
                        && !StringUtils.endsWith(pattern, "..", false)) {
                    // 两边都补成以 "." 结尾的绝对域名再比较
                    String absoluteHost;
                    // "a.example.com" becomes "a.example.com.", so host and pattern compare
                    // equally whether or not either was written with the trailing dot.
                    if (!StringUtils.endsWith(str, ".", false)) {
                        absoluteHost = str.concat(".");
                    } else {
                        absoluteHost = str;
                    }

                    if (!StringUtils.endsWith(pattern, ".", false)) {
                        pattern = pattern.concat(".");
                    }

                    if (isAscii(pattern)) {
                        pattern = pattern.toLowerCase(Locale.US);
                    }

                    // Without a '*', the host and the pattern must be identical after
                    // normalization.
                    if (!TextUtils2.contains(pattern, "*", false)) {
                        matches = absoluteHost.equals(pattern);
                    } else if (StringUtils.startsWith(pattern, "*.", false) && TextUtils2.indexOfChar(pattern, '*', 1, 4) == -1
                            && absoluteHost.length() >= pattern.length() && !"*.".equals(pattern)) {
                        // For "*.example.com." the suffix is ".example.com.". Host
                        // "a.example.com." leaves the prefix "a", which has no dot, so it matches;
                        // "a.b.example.com." leaves "a.b" and fails. "example.com." is shorter
                        // than the pattern and was rejected above.
                        String suffix = pattern.substring(1);
                        if (StringUtils.endsWith(absoluteHost, suffix, false)) {
                            int prefixLength = absoluteHost.length() - suffix.length();
                            // 通配符部分不能再含有 "."
                            matches = prefixLength <= 0
                                    || TextUtils2.lastIndexOfChar(absoluteHost, '.', prefixLength - 1, 4) == -1;
                        }
                    }
                }
            } while (!matches);
        }
        // Reached only after a loop found a matching entry.
        return true;
    }
}
