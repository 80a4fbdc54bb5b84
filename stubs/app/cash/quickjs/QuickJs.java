// Stand-in for app.cash.quickjs.QuickJs, whose Android native library cannot load on the JVM: the
// calls the app makes (create, set, evaluate, close) hand on to GraalVM's JavaScript engine, which
// reads the modern JavaScript (classes, ?? and spread) that the app's scripts are written in.
package app.cash.quickjs;

import java.io.Closeable;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

public final class QuickJs implements Closeable {
    private final Context context;

    private QuickJs() {
        context = Context.newBuilder("js").allowAllAccess(true).option("engine.WarnInterpreterOnly", "false").build();
    }

    public static QuickJs create() {
        return new QuickJs();
    }

    /** Exposes the methods of {@code type} on {@code object} to scripts under {@code name}. */
    public <T> void set(String name, Class<T> type, T object) {
        context.getBindings("js").putMember(name, object);
    }

    public Object evaluate(String script, String fileName) {
        try {
            return toJava(context.eval(Source.newBuilder("js", script, fileName).buildLiteral()));
        } catch (PolyglotException e) {
            throw new QuickJsException(e.getMessage());
        }
    }

    public Object evaluate(String script) {
        return evaluate(script, "?");
    }

    private static Object toJava(Value value) {
        if (value.isNull()) {
            return null;
        } else if (value.isBoolean()) {
            return value.asBoolean();
        } else if (value.isString()) {
            return value.asString();
        } else if (value.isNumber()) {
            return value.fitsInInt() ? (Object) value.asInt() : (Object) value.asDouble();
        } else if (value.isHostObject()) {
            return value.asHostObject();
        }
        return null;
    }

    @Override
    public void close() {
        context.close();
    }
}
