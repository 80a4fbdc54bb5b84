/*
 * Builds the static services list once, at class load, from a fixed one-element array holding a
 * new b2. Its iterator is passed through jl0.J and jl0.M to produce the list. A failure while
 * creating b2 or its iterator is rethrown as ServiceConfigurationError.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

public abstract class ServiceLoaderHolder {
    public static final List services;

    static {
        Iterator iterator;
        try {
            iterator = Arrays.asList(new b2[]{new b2()}).iterator();
        } catch (Throwable th) {
            throw new ServiceConfigurationError(th.getMessage(), th);
        }
        services = jl0.M(jl0.J(iterator));
    }
}
