// Stand-in for app.cash.quickjs.QuickJs, whose Android native library cannot load on the JVM: the
// calls the app makes (create, set, evaluate, close) hand on to Mozilla Rhino.
package app.cash.quickjs;

import java.io.Closeable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public final class QuickJs implements Closeable {
    private final Context context;
    private final ScriptableObject scope;

    private QuickJs() {
        context = Context.enter();
        context.setLanguageVersion(Context.VERSION_ES6);
        context.setOptimizationLevel(-1);
        scope = context.initStandardObjects();
    }

    public static QuickJs create() {
        return new QuickJs();
    }

    /** Exposes the methods of {@code type} on {@code object} to scripts under {@code name}. */
    public <T> void set(String name, Class<T> type, T object) {
        ScriptableObject.putProperty(scope, name, new NativeJavaObject(scope, object, type));
    }

    public Object evaluate(String script, String fileName) {
        try {
            return toJava(context.evaluateString(scope, script, fileName, 1, null));
        } catch (RhinoException e) {
            throw new QuickJsException(e.details() + " (" + fileName + ":" + e.lineNumber() + ")");
        }
    }

    public Object evaluate(String script) {
        return evaluate(script, "?");
    }

    private static Object toJava(Object value) {
        if (value == null || value instanceof Undefined) {
            return null;
        }
        if (value instanceof NativeJavaObject) {
            value = ((NativeJavaObject) value).unwrap();
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && Math.abs(number) <= Integer.MAX_VALUE) {
                return (int) number;
            }
            return number;
        }
        if (value instanceof Boolean || !(value instanceof Scriptable)) {
            return value;
        }
        return null;
    }

    @Override
    public void close() {
        Context.exit();
    }
}
