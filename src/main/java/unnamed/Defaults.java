/*
 * Holds the shared default timing and clock contexts, both taken from their singleton INSTANCE
 * fields.
 */
package unnamed;

public abstract class Defaults {
  public static final CoroutineContext2 DEFAULT_TIMING = CoroutineContext2.INSTANCE;
  public static final CoroutineContext3 DEFAULT_CLOCK;

  static {
    int sdkInt = BuildInfo.SDK_INT;
    DEFAULT_CLOCK = CoroutineContext3.INSTANCE;
  }
}
