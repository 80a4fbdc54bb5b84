/*
 * Handles one directory entry per call as the visitor of a paged listing. It checks for
 * cancellation, skips dot-names, resolves the entry under the root and adds matching folders and
 * files to results, up to 50 per page. SizeCounter keeps the running match count across calls, and
 * ResultHolder.hasMore is set once a page is full and another match appears. The returned Boolean
 * is true while the walk should go on.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class FileScanner implements Function1 {
    public final FileImporter importer;
    public final File root;
    public final boolean fontsOnly;
    public final boolean directoriesOnly;
    public final SizeCounter counter;
    /**
     * A zero-based page index; matches numbered below page * 50 are skipped.
     */
    public final int page;
    public final ArrayList results;
    public final ResultHolder holder;

    public FileScanner(FileImporter fileImporter, File root, boolean fontsOnly, boolean directoriesOnly, SizeCounter sizeCounter, int page, ArrayList results, ResultHolder resultHolder) {
        this.importer = fileImporter;
        this.root = root;
        this.fontsOnly = fontsOnly;
        this.directoriesOnly = directoriesOnly;
        this.counter = sizeCounter;
        this.page = page;
        this.results = results;
        this.holder = resultHolder;
    }

    @Override
    public final Object invoke(Object obj) {
        File root = this.root;
        File file = (File) obj;
        file.getClass();
        // cancelToken is called for every entry before any file checks are made.
        this.importer.cancelToken.invoke();
        String name = file.getName();
        name.getClass();
        // entries whose name starts with a dot are skipped
        if (!StringsKt.startsWith(name, '.', false)) {
            File candidate = null;
            try {
                // If resolveSafe rejects an entry with IllegalArgumentException, candidate stays
                // null, and the entry is neither counted nor listed.
                candidate = this.importer.resolveSafe(root, file);
            } catch (IllegalArgumentException e) {
                // an entry that cannot be resolved is left out
            }
            boolean contains;
            // With fontsOnly only .ttf files match; otherwise the book and archive types below
            // match. The extension is the text after the last dot, lowercased, so "A.TXT" matches
            // and a name without a dot gives "", which matches nothing.
            if (this.fontsOnly) {
                String candidateName = candidate != null ? candidate.getName() : null;
                if (candidateName == null) {
                    candidateName = "";
                }
                String extension = StringsKt.substringAfterLast(candidateName, '.', "").toLowerCase(Locale.ROOT);
                extension.getClass();
                contains = extension.equals("ttf");
            } else {
                String candidateName = candidate != null ? candidate.getName() : null;
                if (candidateName == null) {
                    candidateName = "";
                }
                Set extensions = SetsKt.setOf(new String[]{"txt", "epub", "cbz", "cbr", "zip", "rar"});
                String extension = StringsKt.substringAfterLast(candidateName, '.', "").toLowerCase(Locale.ROOT);
                extension.getClass();
                contains = extensions.contains(extension);
            }
            // matches before the requested page are only counted; a page holds at most 50 entries
            if (candidate != null
                    && (candidate.isDirectory() || (!this.directoriesOnly && candidate.isFile() && contains))
                    && this.counter.count++ >= this.page * 50L) {
                ArrayList arrayList = this.results;
                // The 51st match is not stored; it only sets hasMore, and the false return that
                // follows ends the walk.
                if (arrayList.size() == 50) {
                    this.holder.hasMore = true;
                } else {
                    Pair[] pair2Arr = new Pair[3];
                    pair2Arr[0] = new Pair("path", candidate.getPath());
                    pair2Arr[1] = new Pair("name", candidate.getName());
                    boolean isDirectory = candidate.isDirectory();
                    pair2Arr[2] = new Pair("directory", Boolean.valueOf(isDirectory));
                    arrayList.add(MapsKt.mapOf(pair2Arr));
                }
            }
        }
        return Boolean.valueOf(!this.holder.hasMore);
    }
}
