/*
 * Abstract checked exception that stores an integer code and a long duration beside its message
 * and cause, and runs a static key setup when loaded.
 */
package unnamed;

public abstract class ScriptException extends Exception {
    public ScriptException(String message, Throwable cause, int code, long duration) {
        super(message, cause);
        this.code = code;
        this.duration = duration;
    }

    public final int code;

    public final long duration;

    // Runs once when the class is loaded.
    static {
        CommonUtils.prepareKeys(0, 1, 2, 3, 4);
        IndexKeys.forIndex(5);
    }
}
