package unnamed;

public abstract class StorageConstants {
    public static final WorkerPolicy SHARED = new WorkerPolicy(6);
}
