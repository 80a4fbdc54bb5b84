/*
 * Extends WindowInsetsBase with lazily cached conversions of the platform's system-gesture,
 * mandatory-gesture and tappable-element insets into InsetsCompat. Each getter reads
 * platformInsets on its first call and returns the stored value afterwards. consumeInsets does
 * nothing in this class.
 */
package unnamed;

import android.view.WindowInsets;

public class GestureWindowInsets extends WindowInsetsBase {
   
    public InsetsCompat systemGestureInsets = null;
    public InsetsCompat mandatoryGestureInsets = null;
    public InsetsCompat tappableInsets = null;

    public GestureWindowInsets(InsetsRootHolder insetsRootHolder, WindowInsets windowInsets) {
        super(insetsRootHolder, windowInsets);
    }

    @Override
    public void consumeInsets(InsetsCompat insets) {}

    @Override
    public InsetsCompat getMandatorySystemGestureInsets() {
        // A null field means the value has not been converted yet. The WindowInsets gesture and
        // tappable getters need API level 29 or later.
        if (this.mandatoryGestureInsets == null) {
            this.mandatoryGestureInsets = InsetsCompat.of(this.platformInsets.getMandatorySystemGestureInsets());
        }
        return this.mandatoryGestureInsets;
    }

    @Override
    public InsetsCompat getSystemGestureInsets() {
        if (this.systemGestureInsets == null) {
            this.systemGestureInsets = InsetsCompat.of(this.platformInsets.getSystemGestureInsets());
        }
        return this.systemGestureInsets;
    }

    @Override
    public InsetsCompat getTappableElementInsets() {
        if (this.tappableInsets == null) {
            this.tappableInsets = InsetsCompat.of(this.platformInsets.getTappableElementInsets());
        }
        return this.tappableInsets;
    }
}
