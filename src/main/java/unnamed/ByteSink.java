package unnamed;

import java.nio.channels.WritableByteChannel;

/**
 * Each write returns a ByteSink so calls can be chained.
 */
public interface ByteSink extends DataSink, WritableByteChannel {
    ByteSink writeLong(long value);

    @Override
    void flush();

    ByteSink writeUtf8(String string);

    ByteSink write(byte[] source);

    ByteSink writeByte(int b);

    ByteSink writeInt(int i);

    ByteSink writeShort(int s);

    ByteSink writeSequence(ByteSequence bytes);
}
