package unnamed;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/** The roots of shared storage: one for each storage volume the app has a files directory on. */
public final class StorageRoots {
    private StorageRoots() {
    }

    /**
     * Each external files directory is <volume>/Android/data/<package>/files; the part before
     * "/Android/" is the volume's root. Roots are canonical, in the system's order, without
     * repeats.
     */
    public static ArrayList listRoots(Context context) {
        ArrayList roots = new ArrayList();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) {
                continue;
            }
            String path = dir.getPath();
            int index = path.indexOf("/Android/");
            if (index <= 0) {
                continue;
            }
            try {
                File root = new File(path.substring(0, index)).getCanonicalFile();
                if (root.isDirectory() && !roots.contains(root)) {
                    roots.add(root);
                }
            } catch (Exception ignored) {
                // A volume whose path cannot be resolved is left out.
            }
        }
        return roots;
    }
}
