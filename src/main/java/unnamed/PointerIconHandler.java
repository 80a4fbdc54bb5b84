/*
 * Callback that receives the PointerIcon to apply; one method only.
 */
package unnamed;

import android.view.PointerIcon;

public interface PointerIconHandler {
    void setPointerIcon(PointerIcon icon);
}
