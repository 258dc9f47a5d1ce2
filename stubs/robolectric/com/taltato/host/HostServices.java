/*
 * Host stand-in: the system's binding of the app's own bound services. Robolectric answers bindService with no
 * binder; as the system would, this creates each service that the manifest declares and whose onBind gives a
 * binder, and hands that binder to whoever binds the service's component. The launcher and the start's tests
 * call it before the activity starts.
 */
package com.taltato.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import org.robolectric.Robolectric;

public final class HostServices {
    private HostServices() {}

    public static void bindManifestServices(Application app) throws PackageManager.NameNotFoundException {
        ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
            ComponentName name = new ComponentName(app.getPackageName(), info.name);
            Class<? extends Service> cls;
            try {
                cls = Class.forName(info.name).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                continue; // a service still out of the build
            }
            Service service = Robolectric.buildService(cls, new Intent().setComponent(name)).create().get();
            IBinder binder = service.onBind(new Intent().setComponent(name));
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
                // a client that names the package as well (ExtensionsInterfaceProxyWrapper)
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent().setComponent(name).setPackage(app.getPackageName()), name, binder);
            }
        }
    }
}
