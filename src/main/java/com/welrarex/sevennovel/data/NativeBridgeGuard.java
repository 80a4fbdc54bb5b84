/*
 * Intercepts every call made through a proxy and decides by method name alone. The two load
 * methods return an empty string, saveData, deleteData and isLogged return false, the cookie
 * writers and saveDefault return null, getCookies returns "[]" and cookie returns the text "null".
 * These stubs are checked first, so such names never reach the bridge even if allowed. Any other
 * name is forwarded to the wrapped bridge only when allowedMethods contains it.
 */
package com.welrarex.sevennovel.data;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import unnamed.Failures;
import unnamed.ObjectUtils;

// Proxy handler that stubs storage and cookie calls and only forwards allowed methods to the bridge.
public final class NativeBridgeGuard implements InvocationHandler {

    /**
     * Holds method names compared with Method.getName, so every overload of a listed name is
     * allowed.
     */
    public final Set allowedMethods;
    public final VeneraJsEngine.NativeBridgeImpl bridge;

    public NativeBridgeGuard(Set allowedMethods, VeneraJsEngine.NativeBridgeImpl bridge) {
        this.allowedMethods = allowedMethods;
        this.bridge = bridge;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        String name = method.getName();
        if (!ObjectUtils.areEqual(name,"loadSetting") && !ObjectUtils.areEqual(name,"loadData")) {
            if (ObjectUtils.areEqual(name,"saveData") || ObjectUtils.areEqual(name,"deleteData") || ObjectUtils.areEqual(name,"isLogged")) {
                // Autoboxed to Boolean, which fits the boolean-returning methods these names
                // declare.
                return false;
            }

            if (ObjectUtils.areEqual(name,"saveDefault") || ObjectUtils.areEqual(name,"setCookies") || ObjectUtils.areEqual(name,"deleteCookies")) {
                return null;
            }

            if (ObjectUtils.areEqual(name,"getCookies")) {
                return "[]";
            }

            if (ObjectUtils.areEqual(name,"cookie")) {
                return "null";
            }

            // A name outside the allowlist throws instead of reaching the bridge.
            if(!allowedMethods.contains(name)) {
                Failures.fail("脚本检查期间禁止网络及外部操作");
                return null;
            } else {
                // args is null for a method with no parameters, so an empty array keeps invoke
                // working.
                Object[] currentArgs = (args != null) ? args : new Object[0];
                Object[] argsCopy = java.util.Arrays.copyOf(currentArgs, currentArgs.length);
                // A bridge exception arrives wrapped in InvocationTargetException; the interface
                // methods do not declare it, so the proxy's caller receives
                // UndeclaredThrowableException.
                return method.invoke(bridge, argsCopy);
            }
        } else {
            return "";
        }
    }
}
