package unnamed;

/** Flutter's key event channel: the channel key events are sent to Dart on. */
public final class KeyEventChannel {
    public final ObjectTriple channel;

    public KeyEventChannel(ObjectTriple channel) {
        this.channel = channel;
    }
}
