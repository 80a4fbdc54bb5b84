package unnamed;

import android.system.Os;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric's Os.rename moves no file; tests that publish an index through it use this one. */
@Implements(Os.class)
public class ShadowOsRename {
    @Implementation
    protected static void rename(String oldPath, String newPath) {
        new File(oldPath).renameTo(new File(newPath));
    }
}
