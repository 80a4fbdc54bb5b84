package unnamed;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for tests that run scripts through the QuickJs stand-in: GraalVM's classes come
 * from the test JVM's own class loader, since its native support library loads only once per JVM
 * (plain JUnit tests of the script engine load it there too).
 */
public class GraalSharingRunner extends RobolectricTestRunner {
    public GraalSharingRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.graalvm.")
                .doNotAcquirePackage("com.oracle.")
                .build();
    }
}
