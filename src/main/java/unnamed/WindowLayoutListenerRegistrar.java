/*
 * Registers a window layout listener on an object found at run time, using reflection and a
 * dynamic proxy instead of compile-time types. The proxy implements java.util.function.Consumer as
 * loaded by the given class loader and sends its calls to a ListenerProxy built from the callback
 * and holder. The returned ListenerRegistration keeps what is needed to remove the listener later.
 */
package unnamed;

import android.app.Activity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class WindowLayoutListenerRegistrar {
    public final ClassLoader classLoader;

    public WindowLayoutListenerRegistrar(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ListenerRegistration registerListener(Object component, LayoutCallback callback, Activity activity, LayoutHolder holder) {
        try {
            ListenerProxy listenerProxy = new ListenerProxy(callback, holder);
            ClassLoader classLoader = this.classLoader;
            Class consumerClass = classLoader.loadClass("java.util.function.Consumer");
            Object newProxyInstance = Proxy.newProxyInstance(classLoader, new Class[]{consumerClass}, listenerProxy);
            Class<?> componentClass = component.getClass();
            Class addConsumerClass = classLoader.loadClass("java.util.function.Consumer");
            // getMethod needs exact parameter types, so the Consumer class comes from the same
            // loader as the proxy's interface.
            Method addMethod = componentClass.getMethod("addWindowLayoutInfoListener", Activity.class, addConsumerClass);
            addMethod.invoke(component, activity, newProxyInstance);
            Class<?> componentClass2 = component.getClass();
            Class removeConsumerClass = classLoader.loadClass("java.util.function.Consumer");
            Method removeMethod = componentClass2.getMethod("removeWindowLayoutInfoListener", removeConsumerClass);
            // The removal method is kept with the very proxy instance that was added, so a later
            // removal passes the same object.
            return new ListenerRegistration(removeMethod, component, newProxyInstance);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked reflection exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
