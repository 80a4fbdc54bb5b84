/*
 * Serves byte ranges of a local file, opening a RandomAccessFile on the first read and keeping it
 * open until close. Both methods are synchronized, and a read after close reopens the file.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** The bytes of a video file on this device (an offline copy's video.mp4, or a finished video.part). */
public final class LocalVideoSource implements VideoSource, AutoCloseable {
    public final File file;
    private RandomAccessFile input;

    public LocalVideoSource(File file) {
        this.file = file;
    }

    @Override
    public synchronized byte[] readBytes(long start, int size) throws IOException {
        if (input == null) {
            input = new RandomAccessFile(file, "r");
        }
        // Comparing start with length minus size avoids overflowing start + size; with length 100,
        // a start of 96 and a size of 8 is refused.
        if (start < 0 || size < 0 || start > input.length() - size) {
            throw new IOException("视频读取越界");
        }
        byte[] bytes = new byte[size];
        input.seek(start);
        input.readFully(bytes);
        return bytes;
    }

    @Override
    public synchronized void close() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ignored) {
        }
        input = null;
    }

    @Override
    public long getSize() {
        return file.length();
    }
}
