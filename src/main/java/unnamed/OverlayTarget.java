/*
 * Two overlay positions, each carrying a fixed string name.
 */
package unnamed;

public enum OverlayTarget {
    TOP_OVERLAYS("SystemUiOverlay.top"),
    BOTTOM_OVERLAYS("SystemUiOverlay.bottom");


    public final String overlayName;

    OverlayTarget(String id) {
        this.overlayName = id;
    }
}
