/*
 * Immutable span holding start and end indexes, a label and a group number. The three-argument
 * constructor sets group to -1.
 */
package unnamed;

public final class TextSpan {
    public final int startIndex;
    public final int endIndex;
    public final String label;
    public final int group;

    public TextSpan(int startIndex, int endIndex, String label) {
        this.label = label;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.group = -1;
    }

    public TextSpan(int startIndex, int endIndex, int group, String label) {
        this.label = label;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.group = group;
    }
}
