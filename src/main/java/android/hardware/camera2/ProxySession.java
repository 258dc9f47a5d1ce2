/*
 * Wraps a CameraCaptureSession and forwards each call to it. When a boolean system property, read
 * once at construction, is true, every capture or repeating request is logged before it is
 * submitted. A single request is logged as 1 of 1, and a burst list is framed by enter and exit
 * markers with its requests numbered from 1. Repeating calls are labelled Preview and one-shot
 * captures Capture. Each request dump lists the output surfaces with their format and size, every
 * key/value pair, and the physical and logical camera ids; the hidden parts are read by reflection
 * from CaptureRequest fields and SurfaceUtils methods.
 */
package android.hardware.camera2;

import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.util.ArraySet;
import android.util.Size;
import android.view.Surface;

import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SystemProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

public class ProxySession extends CameraCaptureSession {
    final CameraCaptureSession mCameraCaptureSession;
    private static final String TAG = "ProxySession";

    private static final String NT_DUMP_CAPTURE_REQUEST_PROP =
            "com.taltato.camera.capture.request.dump";
    private final boolean mDumpEnabled;
    /**
     * These values only label log lines: Preview for repeating requests, Capture for one-shot
     * ones, and SessionTag for session parameters logged by ProxyCameraDevice.
     */
    public enum RequestType {
        Preview,
        Capture,
        SessionTag
    }
    public ProxySession(CameraCaptureSession session) {
        mCameraCaptureSession = session;
        // When this is false, both instance dumpRequest overloads return before they touch the
        // device or the request.
        mDumpEnabled = SystemProperties.getBoolean(NT_DUMP_CAPTURE_REQUEST_PROP, false);
    }


    @Override
    public CameraDevice getDevice() {
        return mCameraCaptureSession.getDevice();
    }

    @Override
    public void prepare(Surface surface) throws CameraAccessException {
        mCameraCaptureSession.prepare(surface);
    }

    @Override
    public void prepare(int maxCount, Surface surface) throws CameraAccessException {
        mCameraCaptureSession.prepare(maxCount, surface);
    }

    @Override
    public void tearDown(Surface surface) throws CameraAccessException {
        mCameraCaptureSession.tearDown(surface);
    }

    @Override
    public void finalizeOutputConfigurations(List<OutputConfiguration> list) throws CameraAccessException {
        mCameraCaptureSession.finalizeOutputConfigurations(list);
    }

    @Override
    public int capture(CaptureRequest captureRequest, CaptureCallback captureCallback, Handler handler) throws CameraAccessException {
        dumpRequest(captureRequest, 1, 1, false, RequestType.Capture);
        return mCameraCaptureSession.capture(captureRequest, captureCallback, handler);
    }

    @Override
    public int captureBurst(List<CaptureRequest> list, CaptureCallback captureCallback, Handler handler) throws CameraAccessException {
        dumpRequest(list, RequestType.Capture);
        return mCameraCaptureSession.captureBurst(list, captureCallback, handler);
    }

    @Override
    public int setRepeatingRequest(CaptureRequest captureRequest, CaptureCallback captureCallback, Handler handler) throws CameraAccessException {
        dumpRequest(captureRequest, 1, 1, false, RequestType.Preview);
        return mCameraCaptureSession.setRepeatingRequest(captureRequest, captureCallback, handler);
    }

    @Override
    public int setRepeatingBurst(List<CaptureRequest> list, CaptureCallback captureCallback, Handler handler) throws CameraAccessException {
        dumpRequest(list, RequestType.Preview);
        return mCameraCaptureSession.setRepeatingBurst(list, captureCallback, handler);
    }

    @Override
    public void stopRepeating() throws CameraAccessException {
        mCameraCaptureSession.stopRepeating();
    }

    @Override
    public void abortCaptures() throws CameraAccessException {
        mCameraCaptureSession.abortCaptures();
    }

    @Override
    public boolean isReprocessable() {
        return mCameraCaptureSession.isReprocessable();
    }

    @Override
    public Surface getInputSurface() {
        return mCameraCaptureSession.getInputSurface();
    }


    @Override
    public void close() {
        mCameraCaptureSession.close();
    }

    @Override
    public int captureSingleRequest(CaptureRequest captureRequest, Executor executor, CaptureCallback captureCallback) throws CameraAccessException {
        dumpRequest(captureRequest, 1, 1, false, RequestType.Capture);
        return mCameraCaptureSession.captureSingleRequest(captureRequest, executor, captureCallback);
    }

    @Override
    public int captureBurstRequests(List<CaptureRequest> list, Executor executor, CaptureCallback captureCallback) throws CameraAccessException {
        dumpRequest(list, RequestType.Capture);
        return mCameraCaptureSession.captureBurstRequests(list, executor, captureCallback);
    }

    @Override
    public int setSingleRepeatingRequest(CaptureRequest captureRequest, Executor executor, CaptureCallback captureCallback) throws CameraAccessException {
        dumpRequest(captureRequest, 1, 1, false, RequestType.Preview);
        return mCameraCaptureSession.setSingleRepeatingRequest(captureRequest, executor, captureCallback);
    }

    @Override
    public int setRepeatingBurstRequests(List<CaptureRequest> list, Executor executor, CaptureCallback captureCallback) throws CameraAccessException {
        dumpRequest(list, RequestType.Preview);
        return mCameraCaptureSession.setRepeatingBurstRequests(list, executor, captureCallback);
    }

    @Override
    public CameraOfflineSession switchToOffline(Collection<Surface> collection, Executor executor, CameraOfflineSession.CameraOfflineSessionCallback cameraOfflineSessionCallback) throws CameraAccessException {
        return mCameraCaptureSession.switchToOffline(collection, executor, cameraOfflineSessionCallback);
    }

    @Override
    public boolean supportsOfflineProcessing(Surface surface) {
        return mCameraCaptureSession.supportsOfflineProcessing(surface);
    }

    @Override
    public void updateOutputConfiguration(OutputConfiguration outputConfiguration) throws CameraAccessException {
        mCameraCaptureSession.updateOutputConfiguration(outputConfiguration);
    }

    private static String getRequestType(RequestType type) {
        // Preview, for example, gives "dump{Preview}Request", the prefix used on most log lines.
        return "dump" + "{" + type + "}" + "Request";
    }

    private void dumpRequest(List<CaptureRequest> bList, RequestType type) {
        if (!mDumpEnabled) {
            return;
        }
        String camId = mCameraCaptureSession.getDevice().getId();
        // The E line and the burst line both carry the list size. An empty list produces only
        // these two lines and the X line.
        LogUtil.d(TAG, getRequestType(type) + " CamId[" + camId + "] E BurstSize[" + bList.size() +
                "]");
        LogUtil.d(TAG,
                getRequestType(type) + " CamId[" + camId + "] burst [" + bList.size() + "]");
        int i = 0;
        for (CaptureRequest tmp : bList) {
            // Pre-increment numbers the requests from 1 to n, so a burst of 3 logs [1/3], [2/3]
            // and [3/3], each with isBurst set to true.
            dumpRequest(tmp, ++i, bList.size(), true, type);
        }
        LogUtil.d(TAG, getRequestType(type) + " CamId[" + camId + "] X BurstSize[" + bList.size()
                + "]");
    }

    /**
     * 打印业务层透传下来request参数
     */
    private void dumpRequest(CaptureRequest request, int cur, int size, boolean isBurst,
                             RequestType type) {
        if (!mDumpEnabled) {
            return;
        }
        String camId = mCameraCaptureSession.getDevice().getId();
        dumpRequest(request, camId, cur, size, isBurst, type);
    }

    /**
     * Static and without any dump-flag check, so each caller decides whether to log. The request
     * must be non-null, because its hashCode and its keys are read.
     */
    public static void dumpRequest(CaptureRequest request, String camId, int cur, int size,
                                   boolean isBurst,
                                   RequestType type) {
        LogUtil.d(TAG, getRequestType(type) + " CamId[" + camId + "] E [" + cur + "/" + size +
                "] isBurst:" + isBurst);
        // The hex hash tags every key/value line, so lines from interleaved requests can be
        // grouped; a hashCode of 255, for example, shows as RequestHash@ff.
        String hashCode = Integer.toHexString(request.hashCode());
        Set<Surface> sf = getSurfaces(request);
        // A null set means the reflective read failed; the surface block is then skipped, but the
        // keys are still logged.
        if (sf != null) {
            LogUtil.d(TAG, getRequestType(type) + " CamId[" + camId + "] SurfaceCount:" + sf.size());
            int i = 0;
            for (Surface tmpSurface : sf) {
                String desc = tmpSurface + " format:" + getSurfacesFormat(tmpSurface) + ",size:"
                        + getSurfacesSize(tmpSurface);
                LogUtil.d(TAG, getRequestType(type) + " CamId[" + camId + "] Surface[" + (++i)
                        + "/" + sf.size() + "]: " + desc);
            }
        }
        // Key lines use the bare enum name, such as Capture, rather than the dump{...}Request
        // prefix. Values pass through toString below so that array contents are printed.
        for (CaptureRequest.Key<?> key : request.getKeys()) {
            String sKey = key.getName();
            Object value = request.get(key);
            String sValue = toString(value);
            LogUtil.d(TAG, type + " " + sKey + " = " + sValue + "  RequestHash@" + hashCode + ", "
                    + "[" + cur + "/" + size + "] isBurst:" + isBurst);
        }
        LogUtil.d(TAG,
                getRequestType(type) + "  CamId[" + camId + "] getPhysicalId [" + getPhysicalId(request)
                        + " ,getLogicCameraId [" + getLogicCameraId(request) + "] isBurst:" + isBurst);

        LogUtil.d(TAG, getRequestType(type) + " CamId[" + camId + "] X [" + cur + "/" + size +
                "] isBurst:" + isBurst);
    }

    private static String getLogicCameraId(CaptureRequest request) {
        try {
            // Reads a private field by reflection. On any exception it prints the stack trace and
            // returns null, which the caller concatenates as "null".
            Field filed = CaptureRequest.class.getDeclaredField("mLogicalCameraId");
            filed.setAccessible(true);
            return (String) filed.get(request);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Set<String> getPhysicalId(CaptureRequest request) {
        try {
            Field filed = CaptureRequest.class.getDeclaredField("mPhysicalCameraSettings");
            filed.setAccessible(true);
            // Only the key set of the physical-settings map is returned. A null map makes keySet
            // throw, and the catch turns that into null.
            HashMap<String, ?> mapS = (HashMap<String, ?>) filed.get(request);
            return mapS.keySet();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Set<Surface> getSurfaces(CaptureRequest request) {
        try {
            Field filed = CaptureRequest.class.getDeclaredField("mSurfaceSet");
            filed.setAccessible(true);
            // The field value is cast to ArraySet, so surfaces are logged in that set's iteration
            // order.
            return (ArraySet<Surface>) filed.get(request);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static int getSurfacesFormat(Surface surface) {
        try {
            // The class and method are looked up again on every call, and the static method is
            // invoked with a null receiver.
            Class<?> SurfaceUtilsClazz = Class.forName("android.hardware.camera2.utils" +
                    ".SurfaceUtils");
            Method setSurfacesAppFrameworkOrient =
                    SurfaceUtilsClazz.getDeclaredMethod("getSurfaceFormat",
                            Surface.class);
            setSurfacesAppFrameworkOrient.setAccessible(true);
            return (int) setSurfacesAppFrameworkOrient.invoke(null, surface);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 0 is returned when the lookup or the call fails, so a logged format of 0 can mean
        // failure.
        return 0;
    }

    static Size getSurfacesSize(Surface surface) {
        try {
            Class<?> SurfaceUtilsClazz = Class.forName("android.hardware.camera2.utils" +
                    ".SurfaceUtils");
            Method setSurfacesAppFrameworkOrient =
                    SurfaceUtilsClazz.getDeclaredMethod("getSurfaceSize", Surface.class);
            setSurfacesAppFrameworkOrient.setAccessible(true);
            return (Size) setSurfacesAppFrameworkOrient.invoke(null, surface);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null on failure, which string concatenation prints as "null".
        return null;
    }

    public static String toString(Object obj) {
        // Stays null for a null input, so a key with no value logs as "null".
        String value = null;
        if (obj != null) {
            value = obj.toString();
            // Calling toString on an array gives only a type-and-hash string, so each listed
            // primitive and boxed element type is printed with Arrays.toString instead; int[]{1,
            // 2}, for example, becomes "[1, 2]".
            if (obj.getClass().isArray()) {
                if (obj instanceof int[]) {
                    value = Arrays.toString((int[]) obj);
                } else if (obj instanceof Integer[]) {
                    value = Arrays.toString((Integer[]) obj);
                } else if (obj instanceof byte[]) {
                    value = Arrays.toString((byte[]) obj);
                } else if (obj instanceof Byte[]) {
                    value = Arrays.toString((Byte[]) obj);
                } else if (obj instanceof short[]) {
                    value = Arrays.toString((short[]) obj);
                } else if (obj instanceof Short[]) {
                    value = Arrays.toString((Short[]) obj);
                } else if (obj instanceof Long[]) {
                    value = Arrays.toString((Long[]) obj);
                } else if (obj instanceof long[]) {
                    value = Arrays.toString((long[]) obj);
                } else if (obj instanceof float[]) {
                    value = Arrays.toString((float[]) obj);
                } else if (obj instanceof Float[]) {
                    value = Arrays.toString((Float[]) obj);
                } else if (obj instanceof double[]) {
                    value = Arrays.toString((double[]) obj);
                } else if (obj instanceof Double[]) {
                    value = Arrays.toString((Double[]) obj);
                } else if (obj instanceof boolean[]) {
                    value = Arrays.toString((boolean[]) obj);
                } else if (obj instanceof Boolean[]) {
                    value = Arrays.toString((Boolean[]) obj);
                } else {
                    value = Arrays.toString((Object[]) obj);
                }
            }
        }
        return value;
    }
    public List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) throws CameraAccessException {
        // The cast throws ClassCastException unless the wrapped session is a
        // CameraConstrainedHighSpeedCaptureSession; isHighSpeedCaptureSession reports whether that
        // holds.
        return ((CameraConstrainedHighSpeedCaptureSession) mCameraCaptureSession).createHighSpeedRequestList(request);
    }

    public boolean isHighSpeedCaptureSession() {
        // Tests the wrapped session, not this proxy, which itself extends plain
        // CameraCaptureSession.
        if (mCameraCaptureSession instanceof CameraConstrainedHighSpeedCaptureSession) {
            return true;
        } else {
            return false;
        }
    }
}
