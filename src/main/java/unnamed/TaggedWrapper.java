/*
 * Wraps a junrar BaseBlock by passing it to the base constructor and adds a mutable depth field.
 */
package unnamed;

import com.github.junrar.rarfile.BaseBlock;
import org.slf4j.LoggerFactory;

public final class TaggedWrapper extends BaseBlock {

    public int depth;

    public TaggedWrapper(BaseBlock record) {
        super(record);
        LoggerFactory.getLogger(TaggedWrapper.class.getName());
    }
}
