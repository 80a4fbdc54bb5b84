// Stand-in for app.cash.quickjs.QuickJsException: a script error raised by the QuickJs stand-in.
package app.cash.quickjs;

public final class QuickJsException extends RuntimeException {
    public QuickJsException(String message) {
        super(message);
    }
}
