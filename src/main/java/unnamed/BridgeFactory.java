package unnamed;

/** Makes bridges, with the default configuration or a given one (MessageCodec's factory role). */
public interface BridgeFactory {
    Bridge createDefaultBridge();

    Bridge createBridge(BridgeConfig config, BridgeOptions options);
}
