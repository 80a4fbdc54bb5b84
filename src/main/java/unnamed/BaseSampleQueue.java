/*
 * Abstract base that adds nothing to the coroutines JobNode it extends.
 */
package unnamed;

import kotlinx.coroutines.JobNode;

public abstract class BaseSampleQueue extends JobNode {
}
