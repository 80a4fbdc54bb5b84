/*
 * Single-argument function whose behaviour is picked by kind: file checks (symbolic link, usable
 * space), URL encoding, byte-to-hex formatting, reading a number or order from a ContentInfo, and
 * checking JSON strings. Every exception, checked or not, is rethrown unchanged through
 * sneakyThrow, so callers may receive checked exceptions such as ErrnoException that invoke does
 * not declare.
 */
package unnamed;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.welrarex.sevennovel.data.SignUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class ValueConverter implements Function1 {
    public final int kind;

    public ValueConverter(int kind) {
        this.kind = kind;
    }

    /**
     * The argument type must match kind: File for 0 and 5, String for 1, 9 and 10, ContentInfo for
     * 7 and 8, and Byte for every other value. A wrong type ends in a ClassCastException.
     */
    @Override
    public final Object invoke(Object arg) {
        try {
            switch (kind) {
                case 0: {
                    File file = (File) arg;
                    boolean isLink = false;
                    try {
                        // lstat describes the link itself rather than its target, so a link to a
                        // missing file still counts as a link; errors other than ENOENT are
                        // rethrown.
                        isLink = OsConstants.S_ISLNK(Os.lstat(file.getPath()).st_mode);
                    } catch (ErrnoException e) {
                        // A missing file counts as not being a symbolic link
                        if (e.errno != OsConstants.ENOENT) {
                            throw e;
                        }
                    }
                    return Boolean.valueOf(isLink);
                }
                case 1: {
                    String encoded = URLEncoder.encode((String) arg, "UTF-8");
                    // URLEncoder turns spaces into '+', and this replacement gives %20. For
                    // example, "a b+c" encodes to "a+b%2Bc" and becomes "a%20b%2Bc"; a literal
                    // plus is already %2B, so it is not affected.
                    return StringsKt.replace(encoded, "+", "%20", false);
                }
                case 2:
                    // Masks to 0..255 before formatting, so byte -1 becomes 255 and prints "ff";
                    // the result is always two lowercase hex digits.
                    return String.format("%02x", Arrays.copyOf(new Object[] { Integer.valueOf(((Byte) arg).byteValue() & 255) }, 1));
                case 3:
                    // Formats the Byte directly; %x treats a negative byte as unsigned, so -1 also
                    // prints "ff". Kinds 6, 11, 12, 13 and the default use the same format.
                    return String.format("%02x", Arrays.copyOf(new Object[] { (Byte) arg }, 1));
                case 4: {
                    Byte value = (Byte) arg;
                    byte[] signKey = SignUtils.keyBytes;
                    return String.format("%02x", Arrays.copyOf(new Object[] { value }, 1));
                }
                case 5:
                    // Usable space in bytes on the file's partition, boxed as a Long.
                    return Long.valueOf(((File) arg).getUsableSpace());
                case 6:
                    return String.format("%02x", Arrays.copyOf(new Object[] { (Byte) arg }, 1));
                case 7: {
                    String str = ((ContentInfo) arg).title;
                    // Finds the first number in the title, with an optional decimal part: "Vol
                    // 12.5 part 3" gives 12.5. If there is no match or it does not parse, the
                    // result is Double.MAX_VALUE, above any parsed value.
                    Pattern pattern = Pattern.compile("(\\d+(?:\\.\\d+)?)");
                    Matcher matcher = pattern.matcher(str);
                    MatchResult match = new Regex(pattern.pattern()).find(str, 0);
                    double number = Double.MAX_VALUE;
                    if (match != null) {
                        String str2 = (String) match.getGroupValues().get(1);
                        if (str2 != null) {
                            Double d;
                            try {
                                d = StringsKt.toDoubleOrNull(str2);
                            } catch (NumberFormatException unused) {
                                d = null;
                            }
                            if (d != null) {
                                number = d.doubleValue();
                            }
                        }
                    }
                    return Double.valueOf(number);
                }
                case 8: {
                    ContentInfo contentInfo = (ContentInfo) arg;
                    return contentInfo.order;
                }
                case 9: {
                    // True only when the JSON has a "chapters" object with at least one key.
                    // Invalid JSON throws a JSONException, which the outer catch rethrows
                    // unchanged.
                    JSONObject chapters = new JSONObject((String) arg).optJSONObject("chapters");
                    return Boolean.valueOf(chapters != null && chapters.length() > 0);
                }
                case 10: {
                    boolean valid = false;
                    try {
                        JSONObject jSONObject = new JSONObject((String) arg);
                        JSONArray optJSONArray = jSONObject.optJSONArray("domains");
                        int length = optJSONArray != null ? optJSONArray.length() : 0;
                        // Requires 1 to 16 domains; a missing or non-array "domains" gives length
                        // 0 and fails.
                        if (1 <= length && length < 17) {
                            // Every listed domain must consist of host name characters only
                            boolean domainsValid = true;
                            for (int index = 0; index < optJSONArray.length(); index++) {
                                String domain = optJSONArray.optString(index);
                                // For example, "a.com" and "b-c.org" pass, but "a_b.com" fails
                                // because of the underscore.
                                if (!Pattern.compile("[a-zA-Z0-9.-]+").matcher(domain).matches()) {
                                    domainsValid = false;
                                    break;
                                }
                            }
                            if (domainsValid && StringUtils.startsWith(jSONObject.optString("image"), "https://", false)) {
                                valid = true;
                            }
                        }
                    } catch (Throwable e) {
                        // Any parse error or other failure here yields false instead of
                        // propagating.
                        valid = false;
                    }
                    return Boolean.valueOf(valid);
                }
                case 11:
                    return String.format("%02x", Arrays.copyOf(new Object[] { (Byte) arg }, 1));
                case 12:
                    return String.format("%02x", Arrays.copyOf(new Object[] { (Byte) arg }, 1));
                case 13:
                    return String.format("%02x", Arrays.copyOf(new Object[] { (Byte) arg }, 1));
                default:
                    return String.format("%02x", Arrays.copyOf(new Object[] { (Byte) arg }, 1));
            }
        } catch (Throwable thrown) {
            // Catches everything, including RuntimeExceptions, and passes it on unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so no ClassCastException occurs. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
