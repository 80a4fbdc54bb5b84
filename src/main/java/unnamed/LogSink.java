package unnamed;

/**
 * MainActivity declares a field of this type and uses nothing of it.
 */
public final class LogSink {
}
