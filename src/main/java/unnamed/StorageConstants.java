/*
 * Holds one coroutine semaphore shared by callers, with six permits, none taken.
 */
package unnamed;

import kotlinx.coroutines.sync.Semaphore;
import kotlinx.coroutines.sync.SemaphoreKt;

public abstract class StorageConstants {
    public static final Semaphore SHARED = SemaphoreKt.Semaphore(6, 0);
}
