/*
 * Host stand-in: the system's binding of the app's own bound services. Robolectric answers bindService with no
 * binder; as the system does, this has each bind of one of the app's manifest services create that service (once,
 * when first bound) and hand its onBind binder to the caller (Robolectric's real bound services); a service
 * that nobody starts or binds is not created. The launcher and the start's tests call it before the activity
 * starts.
 */
package com.taltato.host;

import android.app.Application;

public final class HostServices {
    private HostServices() {}

    public static void bindManifestServices(Application app) {
        System.setProperty("robolectric.bindRealServices", "true");
    }
}
