package unnamed;

/** Extra options for a bridge. */
public final class BridgeOptions {
}
