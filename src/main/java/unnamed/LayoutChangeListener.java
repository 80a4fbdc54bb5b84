/*
 * Relays every global layout pass to the InputView, which relayouts only when its own
 * shouldRelayout check says so.
 */
package unnamed;

import android.view.ViewTreeObserver;

public final class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final InputView container;

    public LayoutChangeListener(InputView layoutContainer) {
        this.container = layoutContainer;
    }

    @Override
    public final void onGlobalLayout() {
        InputView container = this.container;
        if (container.shouldRelayout()) container.relayout();
    }
}
