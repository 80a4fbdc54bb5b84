package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class MapThreadLocal extends InheritableThreadLocal {
    // a child thread gets its own copy of the parent's map
    @Override
    public final Object childValue(Object obj) {
        Map<String, Object> map = (Map) obj;
        if (map != null) {
            // A shallow copy; a null parent value stays null in the child.
            return new HashMap(map);
        }
        return null;
    }
}
