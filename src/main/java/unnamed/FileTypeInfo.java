/*
 * Carries an int file type and creator on a parsed entry and, when debug logging is on, adds both
 * to the parent's dump output.
 */
package unnamed;

public final class FileTypeInfo extends ParsedEntry {

    public static final DebugLogger log = LoggerProvider.forClass(FileTypeInfo.class);

    public int fileType;
    public int creator;

    public FileTypeInfo(ParsedEntry parent) {
        super(parent);
    }

    @Override
    public final void dump() {
        super.dump();
        if (log.isDebugEnabled()) {
            log.debug(this.fileType, "filetype: {}");
            log.debug(this.creator, "creator: {}");
        }
    }
}
