package unnamed;

/**
 * A Flutter channel as MediaBridge's merged channel roles reach into it (an event or basic message
 * channel: messenger, name or the active sink, codec). Those members are private in Flutter, so
 * the roles use this holder; nothing in the program builds one.
 */
public abstract class ObjectTriple {
    public Object first;
    public Object second;
    public Object third;

    public abstract void setHandler(Object handler);

    public abstract void send(Object message, Object callback);
}
