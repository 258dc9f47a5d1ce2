/*
 * Wraps a CameraDevice and forwards every overridden call to it. When a boolean system property,
 * read once at construction, is true, it also logs the output surfaces of each session before the
 * session is created. Every session-creation method except createExtensionSession first passes its
 * Surface or OutputConfiguration list to the dump helpers and only then delegates, so the log
 * lines come before the real call. Surface format and size are looked up through static helpers in
 * ProxySession. Session parameters carried by a SessionConfiguration are logged through
 * ProxySession.dumpRequest.
 */
package android.hardware.camera2;

import android.hardware.camera2.params.ExtensionSessionConfiguration;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.view.Surface;

import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SystemProperties;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ProxyCameraDevice extends CameraDevice {
    /**
     * The wrapped device. Every call is delegated to it, and its getId labels each log line.
     */
    final CameraDevice mCameraDevice;

    private static final String NT_DUMP_CONFIGURE_PROP =
            "com.taltato.camera.configure.dump";
    final String TAG = "ProxyCameraDevice";
    /**
     * Read only in the constructor, so changing the property later has no effect on a wrapper that
     * already exists.
     */
    private final boolean mDumpEnabled;

    public ProxyCameraDevice(CameraDevice cameraDevice) {
        mCameraDevice = cameraDevice;
        mDumpEnabled = SystemProperties.getBoolean(NT_DUMP_CONFIGURE_PROP, false);
    }

    @Override
    public String getId() {
        return mCameraDevice.getId();
    }


    @Override
    public void createCaptureSession(List<Surface> list, CameraCaptureSession.StateCallback stateCallback, Handler handler) throws CameraAccessException {
        dumpSurface(list);
        mCameraDevice.createCaptureSession(list, stateCallback, handler);
    }

    @Override
    public void createCaptureSessionByOutputConfigurations(List<OutputConfiguration> list, CameraCaptureSession.StateCallback stateCallback, Handler handler) throws CameraAccessException {
        dumpSurfaceByOutputConfiguration(list);
        mCameraDevice.createCaptureSessionByOutputConfigurations(list, stateCallback, handler);
    }

    @Override
    public void createReprocessableCaptureSession(InputConfiguration inputConfiguration, List<Surface> list, CameraCaptureSession.StateCallback stateCallback, Handler handler) throws CameraAccessException {
        dumpSurface(list);
        mCameraDevice.createReprocessableCaptureSession(inputConfiguration, list, stateCallback, handler);
    }

    @Override
    public void createReprocessableCaptureSessionByConfigurations(InputConfiguration inputConfiguration, List<OutputConfiguration> list, CameraCaptureSession.StateCallback stateCallback, Handler handler) throws CameraAccessException {
        dumpSurfaceByOutputConfiguration(list);
        mCameraDevice.createReprocessableCaptureSessionByConfigurations(inputConfiguration, list, stateCallback, handler);
    }

    @Override
    public void createConstrainedHighSpeedCaptureSession(List<Surface> list, CameraCaptureSession.StateCallback stateCallback, Handler handler) throws CameraAccessException {
        dumpSurface(list);
        mCameraDevice.createConstrainedHighSpeedCaptureSession(list, stateCallback, handler);
    }

    @Override
    public void createCustomCaptureSession(InputConfiguration inputConfiguration, List<OutputConfiguration> list, int operatingMode, CameraCaptureSession.StateCallback stateCallback, Handler handler) throws CameraAccessException {
        dumpSurfaceByOutputConfiguration(list);
        mCameraDevice.createCustomCaptureSession(inputConfiguration, list, operatingMode, stateCallback, handler);
    }

    @Override
    public CaptureRequest.Builder createCaptureRequest(int templateType) throws CameraAccessException {
        CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(templateType);
        // Only the preview template is changed: its builder has JPEG_ORIENTATION set to null
        // before it is returned. Other templates, and the overload that takes a physical-id set,
        // return the device's builder untouched.
        if (templateType == TEMPLATE_PREVIEW) {
            builder.set(CaptureRequest.JPEG_ORIENTATION, null);
        }
        return builder;
    }


    @Override
    public CaptureRequest.Builder createReprocessCaptureRequest(TotalCaptureResult totalCaptureResult) throws CameraAccessException {
        return mCameraDevice.createReprocessCaptureRequest(totalCaptureResult);
    }

    @Override
    public void close() {
        mCameraDevice.close();
    }

    @Override
    public void createExtensionSession(ExtensionSessionConfiguration extensionSessionConfiguration) throws CameraAccessException {
        mCameraDevice.createExtensionSession(extensionSessionConfiguration);
    }

    @Override
    public void createCaptureSession(SessionConfiguration sessionConfiguration) throws CameraAccessException {
        CaptureRequest sessionParameters = sessionConfiguration.getSessionParameters();
        if (sessionParameters != null) {
            // The static ProxySession.dumpRequest has no dump-flag check of its own, so session
            // parameters are logged whenever they are present, whatever this wrapper's property
            // says. They are shown as request 1 of 1 and not as a burst.
            ProxySession.dumpRequest(sessionParameters, mCameraDevice.getId(), 1, 1, false,
                    ProxySession.RequestType.SessionTag);
        }
        dumpSurfaceBySessionConfiguration(sessionConfiguration);
        mCameraDevice.createCaptureSession(sessionConfiguration);
    }

    @Override
    public CaptureRequest.Builder createCaptureRequest(int templateType, Set<String> set) throws CameraAccessException {
        return mCameraDevice.createCaptureRequest(templateType, set);
    }

    @Override
    public boolean isSessionConfigurationSupported(SessionConfiguration sessionConfiguration) throws CameraAccessException {
        return mCameraDevice.isSessionConfigurationSupported(sessionConfiguration);
    }

    @Override
    public void setCameraAudioRestriction(int mode) throws CameraAccessException {
        mCameraDevice.setCameraAudioRestriction(mode);
    }

    @Override
    public int getCameraAudioRestriction() throws CameraAccessException {
        return mCameraDevice.getCameraAudioRestriction();
    }

    private void dumpSurfaceBySessionConfiguration(SessionConfiguration config) {
        if (!mDumpEnabled) {
            return;
        }
        dumpSurfaceByOutputConfiguration(config.getOutputConfigurations());
    }

    private void dumpSurfaceByOutputConfiguration(List<OutputConfiguration> outputConfig) {
        if (!mDumpEnabled) {
            return;
        }
        // Surfaces from all configurations go into one flat list, so the Surface[i/n] counters run
        // across every configuration. Two configurations with 2 and 1 surfaces log SurfaceCount:3,
        // then Surface[1/3] to Surface[3/3], then a list of two physical ids in configuration
        // order.
        List<Surface> aList = new ArrayList<>();
        List<String> outputConfigList = new ArrayList<>();
        for (OutputConfiguration tmpOutputConfig : outputConfig) {
            outputConfigList.add(getPhysicalId(tmpOutputConfig));
            aList.addAll(tmpOutputConfig.getSurfaces());
        }
        dumpSurface(aList);
        dumpPhysicalId(outputConfigList);
    }

    private void dumpPhysicalId(List<String> aList) {
        LogUtil.d(TAG, "dumpConfigureStreams CamId[" + mCameraDevice.getId() + "] dumpPhysicalId:" + aList);
    }

    /**
     * Reads the private mPhysicalCameraId field by reflection. Any exception is swallowed and the
     * method returns null, which appears as "null" in the logged id list.
     */
    private String getPhysicalId(OutputConfiguration outputConfig) {
        try {
            Field mPhysicalCameraIdF = OutputConfiguration.class.getDeclaredField(
                    "mPhysicalCameraId");
            mPhysicalCameraIdF.setAccessible(true);
            return (String) mPhysicalCameraIdF.get(outputConfig);
        } catch (Exception ignore) {
        }
        return null;
    }

    private void dumpSurface(List<Surface> aList) {
        if (!mDumpEnabled) {
            return;
        }
        // A null list logs nothing, and an empty list logs only the SurfaceCount:0 line.
        if (aList != null) {
            LogUtil.d(TAG, "dumpConfigureStreams CamId[" + mCameraDevice.getId() + "] SurfaceCount:" + aList.size());
            int i = 0;
            for (Surface tmpSurface : aList) {
                // Format falls back to 0 and size to null when ProxySession's reflective lookup
                // fails, and both are concatenated as they are.
                String desc = tmpSurface + " format:" + ProxySession.getSurfacesFormat(tmpSurface) + ",size:"
                        + ProxySession.getSurfacesSize(tmpSurface);
                LogUtil.d(TAG, "dumpConfigure CamId[" + mCameraDevice.getId() + "] Surface[" + (++i) + "/" + aList.size() + "]: "
                        + desc);
            }
        }
    }
}
