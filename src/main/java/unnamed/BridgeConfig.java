package unnamed;

/** A bridge configuration; DEFAULT is the one a default bridge gets. */
public final class BridgeConfig {
    public static final BridgeConfig DEFAULT = new BridgeConfig();
}
