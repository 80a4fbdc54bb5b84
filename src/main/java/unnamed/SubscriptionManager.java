package unnamed;

/** Tracks window layout changes through a backend (androidx.window's WindowInfoTracker; not on the class path). */
public final class SubscriptionManager {
    public final LicenseManager backend;

    public SubscriptionManager(LicenseManager backend) {
        this.backend = backend;
    }
}
