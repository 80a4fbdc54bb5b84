/*
 * Declares buffered reading over a byte source that is both an okio Source and a NIO
 * ReadableByteChannel, with peeking, skipping, requiring bytes, option selection, stream access
 * and decoding of numbers, lines and strings.
 */
package unnamed;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import okio.ByteString;
import okio.Options;
import okio.Source;

public interface BufferedSource2 extends Source, ReadableByteChannel {
    ByteString peek(long j);

    void skip(long j);

    long readDecimalLong() throws EOFException;

    byte readByte();

    short readShort();

    byte[] readByteArray() throws EOFException;

    String readUtf8Line() throws EOFException;

    void require(long j);

    InputStream inputStream();

    String readString(Charset charset);

    int select(Options options);

    String readUtf8(long j) throws EOFException;

    int readInt();
}
