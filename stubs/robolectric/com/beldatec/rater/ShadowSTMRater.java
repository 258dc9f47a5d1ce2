package com.beldatec.rater;

import com.beldatec.rater.model.InitParam;
import com.beldatec.rater.model.RaterResult;
import com.beldatec.rater.model.ResultCode;
import com.beldatec.rater.model.STMImage;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the rater's native libraries ("stmobile_rater", "jni_rater_api"): a Robolectric
 * shadow of the project's own JNI wrapper STMRater. It accepts no licence key (the real library
 * checks the key against its maker's licence, which is not here), so no rater handle can be made
 * and the licence check stays in force.
 */
@Implements(STMRater.class)
public class ShadowSTMRater {
    @Implementation
    protected static int setRaterLicense(String licenseKey) {
        return ResultCode.STM_RATER_E_LICENSE.getValue();
    }

    @Implementation
    protected static int createRaterHandle(InitParam param, long[] handle) {
        return ResultCode.STM_RATER_E_LICENSE.getValue();
    }

    @Implementation
    protected static RaterResult detectImage(long handle, STMImage image, long[] result) {
        result[0] = ResultCode.STM_RATER_E_HANDLE.getValue();
        return null;
    }

    @Implementation
    protected static int destroyRaterHandle(long handle) {
        return handle == 0 ? ResultCode.STM_RATER_E_HANDLE.getValue() : 0;
    }
}
