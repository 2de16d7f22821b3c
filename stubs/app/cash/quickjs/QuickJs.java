/*
 * JVM stand-in for app.cash.quickjs.QuickJs: the real library is Android-only native code, so on
 * the JVM (tests, the Robolectric start) this class hands the work to GraalJS (org.graalvm.polyglot)
 * instead. It offers only the members the app calls.
 */
package app.cash.quickjs;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public final class QuickJs {
    private final Context context;

    private QuickJs(Context context) {
        this.context = context;
    }

    public static QuickJs create() {
        return new QuickJs(Context.newBuilder("js")
                .allowHostAccess(HostAccess.ALL)
                .option("engine.WarnInterpreterOnly", "false")
                .build());
    }

    /** Binds object as the JS global name; like QuickJS, only the methods of type are visible. */
    public <T> void set(String name, Class<T> type, T object) {
        Object view = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            try {
                return m.invoke(object, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
        context.getBindings("js").putMember(name, view);
    }

    /** Returns a String, Integer, Double, Boolean, Object[] (for an array) or null. */
    public Object evaluate(String script, String fileName) {
        return toJava(context.eval(Source.newBuilder("js", script, fileName).buildLiteral()));
    }

    private static Object toJava(Value v) {
        if (v.isNull()) return null;
        if (v.isBoolean()) return v.asBoolean();
        if (v.isString()) return v.asString();
        if (v.isNumber()) return v.fitsInInt() ? (Object) v.asInt() : (Object) v.asDouble();
        if (v.hasArrayElements()) {
            Object[] out = new Object[(int) v.getArraySize()];
            for (int i = 0; i < out.length; i++) out[i] = toJava(v.getArrayElement(i));
            return out;
        }
        return null;
    }
}
