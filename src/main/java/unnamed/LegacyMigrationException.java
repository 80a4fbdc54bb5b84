package unnamed;

/**
 * A refused or failed read of the earlier version's data; code (such as legacy_pref_oversize) is
 * the error code the channel answers with.
 */
public final class LegacyMigrationException extends Exception {
    public final String code;

    public LegacyMigrationException(String code, String message) {
        super(message);
        this.code = code;
    }
}
