/*
 * Abstract class that declares no members of its own and adds nothing to FontUtils.
 */
package unnamed;

public abstract class ShortDramaBase extends FontUtils {

}
