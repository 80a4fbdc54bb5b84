package unnamed;

/** The source half of MediaBridge's kind 28 pair; nothing in the program builds that role. */
public interface EventSource {
}
