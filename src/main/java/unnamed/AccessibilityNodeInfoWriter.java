/*
 * Fills in the accessibility role and range data for a node, based on the mode fixed at
 * construction. Modes 0 and 1 present the node as a spinner that can open a popup. Any other mode
 * presents it as a progress bar, with its range parsed as floats from the string attributes in
 * NodeAttributes.
 */
package unnamed;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityNodeInfoWriter extends SourceManager {
    /**
     * Picks the branch taken in handleAccessibilityNode; it never changes after construction.
     */
    public final int mode;

    public AccessibilityNodeInfoWriter(int i) {
        super();
        this.mode = i;
    }

    @Override // unnamed.SourceManager
    public final void handleAccessibilityNode(AccessibilityNodeInfo accessibilityNodeInfo, NodeAttributes nodeAttributes) {
        switch (this.mode) {
            case 0:
                accessibilityNodeInfo.setClassName("android.widget.Spinner");
                accessibilityNodeInfo.setCanOpenPopup(true);
                return;
            case 1:
                accessibilityNodeInfo.setClassName("android.widget.Spinner");
                accessibilityNodeInfo.setCanOpenPopup(true);
                return;
            default:
                float min;
                float max;
                accessibilityNodeInfo.setClassName("android.widget.ProgressBar");
                // Range info is set only when a current value exists; with a null rangeValue the
                // node gets just the progress-bar class name.
                String rangeValue = nodeAttributes.rangeValue;
                if (rangeValue != null) {
                    String rangeMin = nodeAttributes.rangeMin;
                    if (rangeMin != null) {
                        try {
                            // Each bound is parsed on its own, so a bad bound widens only its
                            // side: min "0", max "abc" and value "5" give a range from 0 to
                            // positive infinity with current value 5.
                            min = Float.parseFloat(rangeMin);
                        } catch (NumberFormatException e) {
                            min = Float.NEGATIVE_INFINITY;
                        }
                    } else {
                        min = Float.NEGATIVE_INFINITY;
                    }
                    String rangeMax = nodeAttributes.rangeMax;
                    if (rangeMax != null) {
                        try {
                            max = Float.parseFloat(rangeMax);
                        } catch (NumberFormatException e) {
                            max = Float.POSITIVE_INFINITY;
                        }
                    } else {
                        max = Float.POSITIVE_INFINITY;
                    }
                    try {
                        // Type 1 is RangeInfo.RANGE_TYPE_FLOAT, so a value such as "2.5" keeps its
                        // fraction.
                        accessibilityNodeInfo.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(1, min, max, Float.parseFloat(rangeValue)));
                    } catch (NumberFormatException e) {
                        // An unparsable current value is reported as an indeterminate range where supported.
                        if (Build.VERSION.SDK_INT >= 36) {
                            accessibilityNodeInfo.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(3, 0.0f, 0.0f, 0.0f));
                        } else {
                            accessibilityNodeInfo.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(1, 0.0f, 0.0f, 0.0f));
                        }
                    }
                }
                return;
        }
    }
}
