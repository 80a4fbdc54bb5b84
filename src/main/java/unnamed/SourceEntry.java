package unnamed;

import org.json.JSONObject;

/**
 * One MyACG script source of the SourceRegistry index. type 2 is a manga source and type 4 a novel
 * source; builtin holds the flag SourceRegistry reads from its disk argument, true for entries of
 * the user index in the files directory.
 */
public final class SourceEntry {
    public final long id;
    public final String name;
    public final int type;
    public final String file;
    public final String baseUrl;
    public final JSONObject headers;
    public final int version;
    public final boolean builtin;
    public final String repoName;

    public SourceEntry(long id, String name, int type, String file, String baseUrl, JSONObject headers, int version,
            boolean builtin, String repoName) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.file = file;
        this.baseUrl = baseUrl;
        this.headers = headers;
        this.version = version;
        this.builtin = builtin;
        this.repoName = repoName;
    }

    public String getName() {
        return name;
    }

    /** "myacgm:<id>" for a manga source, "myacg:<id>" for a novel source. */
    public String getKey() {
        return (type == 2 ? "myacgm:" : "myacg:") + id;
    }
}
