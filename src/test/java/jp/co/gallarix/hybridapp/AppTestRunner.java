package jp.co.gallarix.hybridapp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The Robolectric runner for every test that reaches LevelDB, directly or through the app's code
 * (the messaging plugin keeps its messages in LevelDB): {@code @RunWith(AppTestRunner.class)}.
 * A native library binds to one class loader per JVM, and each Robolectric sandbox loads the
 * app's classes anew, so LevelDB and its nested classes are left to the normal class loader,
 * where every sandbox shares the one LevelDB that loaded the library.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(LevelDB.class.getName())
                .doNotAcquirePackage(LevelDB.class.getName() + "$")
                .build();
    }
}
