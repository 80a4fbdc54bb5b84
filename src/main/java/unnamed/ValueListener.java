package unnamed;

/** Told each new value of an observable MediaBridge (kind 13). */
public interface ValueListener {
    void onChanged(Object value);
}
