package unnamed;

/** The bridge MessageCodec's factory role makes: its configuration and options. */
public final class StandardBridge implements Bridge {
    public final BridgeConfig config;
    public final BridgeOptions options;

    public StandardBridge(BridgeConfig config, BridgeOptions options) {
        this.config = config;
        this.options = options;
    }
}
