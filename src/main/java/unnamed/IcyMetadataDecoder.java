/*
 * Turns a metadata buffer into a one-entry ChapterInfo. The bytes are decoded as UTF-8, with
 * ISO-8859-1 as the fallback, and the text is scanned for name='value'; pairs, keeping StreamTitle
 * and StreamUrl. The raw bytes are always copied into the IcyInfo entry. If neither charset
 * decodes, title and URL are both null.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IcyMetadataDecoder extends CoroutineIntrinsics {

    /**
     * Flag 32 is Pattern.DOTALL, so names and values may span line breaks, and the lazy groups
     * stop at the first quote-semicolon; for example, "StreamTitle='A';StreamUrl='u';" yields two
     * matches.
     */
    public static final Pattern metadataPattern =
            Pattern.compile("(.+?)='(.*?)';", 32);
    /**
     * Both decoders are kept and reused between calls, which is why every use is followed by
     * reset.
     */
    public final CharsetDecoder utf8Decoder = StandardCharsets.UTF_8.newDecoder();
    public final CharsetDecoder latin1Decoder = StandardCharsets.ISO_8859_1.newDecoder();

    @Override
    public final ChapterInfo decode(DecoderInputBuffer inputBuffer, ByteBuffer buffer) {
        CharsetDecoder decoder = latin1Decoder;
        String text;
        CharsetDecoder decoder2 = utf8Decoder;

        try {
            text = decoder2.decode(buffer).toString();
        } catch (CharacterCodingException e) {
            // The failed decode advanced the buffer, so it is reset and rewound before the
            // fallback attempt.
            decoder2.reset();
            ((Buffer) buffer).rewind();
            try {
                text = decoder.decode(buffer).toString();
            } catch (CharacterCodingException e2) {
                text = null;
            } finally {
                decoder.reset();
                ((Buffer) buffer).rewind();
            }
        } finally {
            // The outer finally rewinds again, so the copy below starts at position 0 whichever
            // path was taken.
            decoder2.reset();
            ((Buffer) buffer).rewind();
        }
        // Copies limit() bytes from position 0, which is the whole content whether or not decoding
        // worked.
        byte[] bytes = new byte[buffer.limit()];
        MetadataEntry entry;
        buffer.get(bytes);
        if (text == null) {
            entry = new IcyInfo(null, null, bytes);

        } else {
            Matcher matcher = metadataPattern.matcher(text);
            int i = 0;
            String title = null;
            String url = null;

            while (matcher.find(i)) {
                String name = matcher.group(1);
                String value = matcher.group(2);

                if (name != null) {

                    String lowerName;
                    // Names are matched case-insensitively through ASCII lowercasing, and a
                    // repeated key keeps its last value.
                    lowerName = FontUtils.toLowerAscii(name);
                    if (lowerName.equals("streamtitle")) {
                        title = value;
                    } else if (lowerName.equals("streamurl")) {
                        url = value;
                    }
                }
                i = matcher.end();
            }
            entry = new IcyInfo(title, url, bytes);
        }
        return new ChapterInfo(new MetadataEntry[]{entry});
    }
}
