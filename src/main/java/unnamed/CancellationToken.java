package unnamed;

/** Throws when the work it was handed to has been cancelled. */
public interface CancellationToken {
    void throwIfCancelled();
}
