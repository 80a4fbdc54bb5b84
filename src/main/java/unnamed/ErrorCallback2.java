/*
 * A callback for a not-yet-completed state that is told of a failure through onError.
 */
package unnamed;

import kotlinx.coroutines.NotCompleted;

public interface ErrorCallback2 extends NotCompleted {
    void onError(Throwable th);
}
