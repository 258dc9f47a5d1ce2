/*
 * Wraps a native rater library through JNI: static methods set the license and the debug mode and
 * read the library version, and each instance holds one native handle. init must succeed before
 * detect, reset, destroy or getModelVersion are useful, because those methods pass the stored
 * handle, which stays 0 until then. Every native integer status is turned into a ResultCode, and a
 * code with no matching constant becomes null.
 */
package com.beldatec.rater;

import com.beldatec.rater.model.InitParam;
import com.beldatec.rater.model.RaterResult;
import com.beldatec.rater.model.ResultCode;
import com.beldatec.rater.model.STMImage;

public class STMRater {
    /**
     * Native handle; 0 until init succeeds, and destroy leaves the old value in place.
     */
    private long handle = 0;

    /**
     * A null key is rejected in Java, so the native call never sees it.
     */
    public static ResultCode setLicense(String licenseKey) {
        if (licenseKey == null) {
            return ResultCode.STM_RATER_E_PARAM;
        }
        int libRet = setRaterLicense(licenseKey);
        // ResultCode.valueOf returns null for a status it does not know, so callers must handle
        // null as well as the error constants.
        return ResultCode.valueOf(libRet);
    }

    public static void setDebug(boolean isDebug) {
        setRaterDebug(isDebug);
    }

    private native static void setRaterDebug(boolean isDebug);

    public static String getVersion() {
        return getRaterVersion();
    }

    private native static String getRaterVersion();

    public String getModelVersion(long modelId) {
        return getModelVersion(handle, modelId);
    }

    private native static String getModelVersion(long handle, long modelId);

    public ResultCode init(InitParam param) {
        if (param == null) {
            return ResultCode.STM_RATER_E_PARAM;
        }
        // A one-element array works as an out-parameter, so the native call can return a status
        // code and also hand back the new handle.
        long[] handles = new long[1];
        int libRet = createRaterHandle(param, handles);
        // The handle is only overwritten on success, so a failed init keeps whatever handle was
        // stored before.
        if (libRet == ResultCode.STM_RATER_OK.getValue()) {
            handle = handles[0];
        }
        return ResultCode.valueOf(libRet);
    }

    private native static int setRaterLicense(String licenseKey);

    private native static int createRaterHandle(InitParam param, long[] handle);

    public RaterResult detect(STMImage image) {
        // The native side writes the status into results[0]; a null returned object is replaced by
        // an empty RaterResult, so the caller still gets the status.
        long[] results = new long[1];
        RaterResult result = detectImage(handle, image, results);
        if (result == null) {
            result = new RaterResult();
        }

        // The long status is narrowed to int before lookup, and an unknown code leaves resultCode
        // null.
        result.resultCode = ResultCode.valueOf((int) results[0]);

        return result;
    }

    private static native RaterResult detectImage(long handle, STMImage image, long[] result);

    public ResultCode reset() {
        int libRet = resetRaterHandle(handle);
        return ResultCode.valueOf(libRet);
    }

    private native static int resetRaterHandle(long handle);

    public ResultCode destroy() {
        int libRet = destroyRaterHandle(handle);
        return ResultCode.valueOf(libRet);
    }

    private native static int destroyRaterHandle(long handle);
}
