/*
 * Host stand-in: the framework's EGLContext for the host's test class path. Robolectric loads javax.* classes
 * outside its sandbox, where the framework version's static EGL object (com.google.android.gles_jni.EGLImpl)
 * would need the device's native EGL library, and where its getGL() would tie the GL interface, which the
 * sandbox loads itself, to the outer loader. This one takes the EGL object from the sandbox, where EGLImpl runs
 * on the EGL stand-in (com.taltato.host.HostEgl), when getEGL() is first called; a context's GL is taken from
 * its sandbox class (com.taltato.host.HostEglHelper).
 */
package javax.microedition.khronos.egl;

public abstract class EGLContext {
    private static EGL sEgl;

    public static synchronized EGL getEGL() {
        if (sEgl == null) {
            try {
                sEgl = (EGL) Class.forName("com.google.android.gles_jni.EGLImpl", true,
                        Thread.currentThread().getContextClassLoader()).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return sEgl;
    }
}
