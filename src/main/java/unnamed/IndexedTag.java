/*
 * Immutable pair of a string tag and an integer index.
 */
package unnamed;

import androidx.media3.common.util.Util;

public final class IndexedTag {
  public final String tag;
  public final int index;

  static {
    int sdkInt = Util.SDK_INT;
  }

  /**
   * Radix-36 keys: 0 and 1 give the strings "0" and "1".
   */
  public static final String FIELD_FIRST = Integer.toString(0, 36);
  public static final String FIELD_SECOND = Integer.toString(1, 36);

  public IndexedTag(String tag, int index) {
    this.tag = tag;
    this.index = index;
  }
}
