package unnamed;

import java.io.File;

/** Checks that a file lies inside a root directory and returns the file to use. */
public interface PathGuard {
    File checkInside(File root, File file);
}
