package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** The sink of an event channel stream (Flutter's EventSinkImplementation): its channel and whether it ended. */
public final class EventSinkHandle {
    public final ObjectTriple channel;
    public final AtomicBoolean closed = new AtomicBoolean(false);

    public EventSinkHandle(ObjectTriple channel) {
        this.channel = channel;
    }
}
