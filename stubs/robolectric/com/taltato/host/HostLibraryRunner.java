/*
 * Host stand-in: the device runtime's native library loader. Robolectric turns System.loadLibrary into a no-op,
 * so on the host every library counts as installed. This runner (a RobolectricTestRunner with the same host
 * otherwise) loads libraries as the device's runtime does: System.loadLibrary(name) throws UnsatisfiedLinkError
 * for a library the device lacks, named by the JVM property camera.lib.<name>=absent (the property
 * HostDeviceLibraries reads), and stays a no-op for every other library, whose stand-in is its wrapper's shadow.
 */
package com.taltato.host;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

public class HostLibraryRunner extends RobolectricTestRunner {

    public HostLibraryRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** Robolectric's interceptors, with System.loadLibrary taken over (the later entry replaces its no-op). */
    @Override
    protected Collection<Interceptor> findInterceptors() {
        List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new LoadLibrary());
        return interceptors;
    }

    /** System.loadLibrary as the device's runtime answers it. */
    public static void loadLibrary(String name) {
        if ("absent".equals(System.getProperty("camera.lib." + name))) {
            throw new UnsatisfiedLinkError("dlopen failed: library \"lib" + name + ".so\" not found");
        }
    }

    public static final class LoadLibrary extends Interceptor {
        public LoadLibrary() {
            super(new MethodRef(System.class, "loadLibrary"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature methodSignature) {
            return (theClass, value, params) -> {
                loadLibrary((String) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(HostLibraryRunner.class, "loadLibrary",
                    MethodType.methodType(void.class, String.class));
        }
    }
}
