package unnamed;

/** What a BridgeFactory makes. */
public interface Bridge {
}
