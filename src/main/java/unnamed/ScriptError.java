/*
 * Unchecked error that passes its message and cause straight to Error.
 */
package unnamed;

public final class ScriptError extends Error {
    public ScriptError(String message, Throwable cause) {
        super(message, cause);
    }
}
