package unnamed;

import java.lang.reflect.Constructor;

/** Loads an optional extractor's constructor (media3's private ExtensionLoader.ConstructorSupplier). */
public interface ConstructorSupplier {
    Constructor<?> loadConstructor() throws Exception;
}
