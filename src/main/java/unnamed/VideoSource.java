package unnamed;

import java.io.IOException;

/** Random-access bytes of one episode's video, remote (CachedVideoSource) or local. */
public interface VideoSource {
    byte[] readBytes(long start, int size) throws IOException;

    void close();

    long getSize();
}
