/*
 * Host stand-in: registers the vendor services that the app looks up through ServiceManager
 * (the NtCam offline-processing service, NtCamServiceStandIn) before each application starts.
 */
package com.taltato.host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowServiceManager;

import vendor.noth.hardware.camera.INtCamService;
import vendor.noth.hardware.camera.NtCamServiceStandIn;

public class VendorServicesPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowServiceManager.addBinderService(NtCamServiceStandIn.NAME, INtCamService.class, new NtCamServiceStandIn());
        ShadowServiceManager.setServiceDeclaredOrNot(NtCamServiceStandIn.NAME, true);
    }
}
