package unnamed;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/**
 * The roots of the shared storage volumes: each app-specific external directory with its
 * "/Android/data/..." tail taken off.
 */
public final class StorageRoots {
    private StorageRoots() {
    }

    public static ArrayList<File> listRoots(Context context) {
        ArrayList<File> roots = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) {
                continue;
            }
            String path = dir.getPath();
            int index = path.indexOf("/Android/data/");
            File root = new File(index > 0 ? path.substring(0, index) : path);
            if (!roots.contains(root)) {
                roots.add(root);
            }
        }
        return roots;
    }
}
