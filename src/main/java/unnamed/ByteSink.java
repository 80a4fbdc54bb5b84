/*
 * Okio Sink that is also a NIO WritableByteChannel, with chained write methods for primitives,
 * UTF-8 text, byte arrays and ByteStrings.
 */
package unnamed;

import java.nio.channels.WritableByteChannel;
import okio.ByteString;
import okio.Sink;

public interface ByteSink extends Sink, WritableByteChannel {
    ByteSink writeLong(long value);

    @Override
    void flush();

    ByteSink writeUtf8(String string);

    ByteSink write(byte[] source);

    ByteSink writeByte(int b);

    ByteSink writeInt(int i);

    ByteSink writeShort(int s);

    ByteSink writeSequence(ByteString bytes);
}
