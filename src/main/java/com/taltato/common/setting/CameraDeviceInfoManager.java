/*
 * Sorts the device's camera ids into back, front, back-logical and front-logical lists once, sets
 * ProductConfig capability flags from the result, and answers id queries from those lists. init
 * must run before any query: it reads the id list from CameraManager, then tries to restore the
 * four lists from a string cached in preferences, which is skipped on SPRD. If that fails, it
 * probes each camera's characteristics with SPRD, MTK or QCOM checks. saveCameraIdInfo writes the
 * lists back in the same format configIdListFromLocal parses. Characteristics are cached per id
 * and fetched lazily when missing.
 */
package com.taltato.common.setting;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;

import com.taltato.common.preference.DefaultPreferenceUtils;
import com.taltato.common.preference.SprdSettingKeys;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CameraDeviceInfoManager {

    private static final String TAG = "CameraDeviceInfoManager";

    private static final String MTK_MULTI_CAM_FEATURE_AVAILABLE_MODE =
            "com.mediatek.multicamfeature.availableMultiCamFeatureMode";
    private static final int MTK_MULTI_CAM_FEATURE_MODE_VSDOF = 1;
    private static final String VSDOF_KEY = "com.mediatek.multicamfeature.multiCamFeatureMode";

    /**
     * Vendor key read as one byte; isQcSupportLogicalDualLens treats a value of 1 as a logical
     * camera.
     */
    public static CameraCharacteristics.Key<Byte> QC_LOGICAL_CAMERA_TYPE
            = new CameraCharacteristics.Key<>(
            "org.codeaurora.qcamera3.logicalCameraType.logical_camera_type", Byte.class);

    /**
     * Ids are kept as strings, so every int-based query converts with String.valueOf before
     * matching.
     */
    private List<String> mBackCameraList = new ArrayList<>();
    private List<String> mFrontCameraList = new ArrayList<>();
    private List<String> mFrontLogicCameraList = new ArrayList<>();
    private List<String> mBackLogicCameraList = new ArrayList<>();
    private String[] mCameraIds;
    private HashMap<String, CameraCharacteristics> mCameraCharacteristicsHashMap;
    private CameraManager mCameraManager;
    /**
     * Set to 1 by the cached string, an MTK dual-lens probe, or a QCOM camera that lists physical
     * ids; init enables bokeh only when this is 1 and a logic list is non-empty.
     */
    private int mIsSupportDualApp = 0;
    private int mNumberOfCameras = 0;
    /**
     * Once true, later init calls only swap in the new camera manager and log the lists.
     */
    private boolean mHasInit = false;

    /**
     * The holder class is loaded on the first getInstance call, so the instance is built lazily
     * and once by JVM class initialisation.
     */
    private static class InstanceHolder {
        private static CameraDeviceInfoManager instance = new CameraDeviceInfoManager();
    }

    private CameraDeviceInfoManager() {

    }

    public static CameraDeviceInfoManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Replaces the shared instance, so every later getInstance call returns the injected one.
     */
    public static void injectInstance(CameraDeviceInfoManager instance){
        InstanceHolder.instance = instance;
    }

    public void init(CameraManager cameraManager,Context context) {
        LogUtil.e(TAG, "init: ");
        if (cameraManager == null) {
            throw new NullPointerException("Camera manager must be not null.");
        }
        // Assigned before the mHasInit check, so a repeat call still changes the manager that
        // getCameraCharacteristics uses for lazy fetches.
        mCameraManager = cameraManager;
        if (mHasInit) {
            LogUtil.e(TAG, "mHasInit mBackCameraList = " + mBackCameraList + " mFrontCameraList = " +
                    mFrontCameraList + " mBackLogicCameraList = " + mBackLogicCameraList + " mFrontLogicCameraList = " + mFrontLogicCameraList);
            return;
        }

        try {
            mCameraIds = mCameraManager.getCameraIdList();
            LogUtil.e(TAG, "mCameraIds = " + Arrays.toString(mCameraIds));
        } catch (CameraAccessException e) {
            // On failure mCameraIds stays as it was, which on a first call is null and leads to
            // the exception below.
            LogUtil.e(TAG, "init: ", e);
        }

        if (ProductConfig.isSPRD){
            SprdSettingKeys.getInstance();
        }
        mNumberOfCameras = mCameraIds == null ? 0 : mCameraIds.length;
        if (mNumberOfCameras == 0) {
            throw new CameraSettingException("No camera id was obtained, some exceptions may have occurred.");
        }

        // Only the probe path fills this map; after a cache restore it starts empty and
        // getCameraCharacteristics fills it lazily.
        mCameraCharacteristicsHashMap = new HashMap<>();

        String cameraIdInfo = null;
        if (!ProductConfig.isSPRD) {
            cameraIdInfo = DefaultPreferenceUtils.getInstance(context).getCameraIdInfo();
            LogUtil.d(TAG, "SharedPreferences cameraIdInfo = " + cameraIdInfo);
        }
        // every time init, Attempt to get camera information from local
        if (!configIdListFromLocal(cameraManager,cameraIdInfo)){
            // There is no usable data stored in SharedPreferences, so query the camera manager
            // to set BackCameraList FrontCameraList BackLogicCameraList FrontLogicCameraList
            configIdListFromServer(cameraManager);
        }
        // Enable bokeh when a logic camera exists and physical ids are supported.
        if ((mBackLogicCameraList.size() > 0 || mFrontLogicCameraList.size() > 0) && mIsSupportDualApp == 1) {
            ProductConfig.isSupportBokeh = true;
            ProductConfig.isSupportLocalBokeh = true;
        }

        // Time-lapse is turned off when no back-facing camera was found.
        if (mBackCameraList.size() == 0) {
            ProductConfig.isSupportTimeLapseMode = false;

        }

        // SAT for photo, video and 4K60 is turned off without a back logic camera, even if
        // ProductConfig enabled it.
        if (mBackLogicCameraList.size() == 0) {
            ProductConfig.isSupportSAT = false;
            ProductConfig.isVideoSupportSAT = false;
            ProductConfig.is4k60SupportSat = false;
            LogUtil.e(TAG, "init: no back logic id, disable sat");
        }

        LogUtil.e(TAG, "init mBackCameraList = " + mBackCameraList + " mFrontCameraList = " +
                mFrontCameraList + " mBackLogicCameraList = " + mBackLogicCameraList + " mFrontLogicCameraList = " + mFrontLogicCameraList);
        // Set only after every step succeeded; the exception above leaves it false so the next
        // call retries.
        mHasInit = true;
    }

    /**
     * Works by position in mCameraIds, not by id value: positions 0 and 1 always go straight to
     * the physical lists by facing, and vendor logic checks apply from position 2 on.
     */
    private void configIdListFromServer(CameraManager cameraManager) {
        for (int i = 0; i < mNumberOfCameras; i++) {
            try {
                String id = mCameraIds[i];
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                mCameraCharacteristicsHashMap.put(id, characteristics);

                Integer lensDirection = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensDirection == null) {
                    LogUtil.d(TAG, "lensDirection is null");
                } else {
                    if (i > 1) {
                        if (ProductConfig.isSPRD && mBackLogicCameraList.size() == 0
                                && isSprdSupportLogicDualLens(characteristics)) {
                            ProductConfig.isSupportBokeh = true;
                            // On SPRD only the first qualifying camera counts, and it is recorded
                            // as the fixed id "24" backed by the characteristics stored for "0".
                            // The camera itself still falls through to the physical lists.
                            mBackLogicCameraList.add("24");
                            mCameraCharacteristicsHashMap.put("24", mCameraCharacteristicsHashMap.get("0"));
                        } else if (ProductConfig.isMTK && isMtkSupportLogicDualLens(characteristics)) {
                            ProductConfig.isSupportBokeh = true;
                            mIsSupportDualApp = 1;
                            if (lensDirection == CameraMetadata.LENS_FACING_BACK) {
                                mBackLogicCameraList.add(id);
                            } else if (lensDirection == CameraMetadata.LENS_FACING_FRONT) {
                                mFrontLogicCameraList.add(id);
                            }
                            // MTK logic cameras are not added to the physical camera lists
                            continue;
                        } else if (ProductConfig.isQCOM && isQcSupportLogicalDualLens(characteristics)) {
                            if (lensDirection == CameraMetadata.LENS_FACING_BACK) {
                                mBackLogicCameraList.add(id);
                            } else if (lensDirection == CameraMetadata.LENS_FACING_FRONT) {
                                mFrontLogicCameraList.add(id);
                            }
                        }
                    }
                    // Whatever id sits at position 4 joins the back logic list whatever its
                    // facing. For example, with ids [0,1,2,3,4] and no vendor match, "4" becomes a
                    // back logic id and is still added to the physical list for its facing.
                    if (i == 4 && !mBackLogicCameraList.contains(id)){
                        mBackLogicCameraList.add(id);
                    }

                    if (lensDirection == CameraMetadata.LENS_FACING_BACK) {
                        mBackCameraList.add(id);
                    } else if (lensDirection == CameraMetadata.LENS_FACING_FRONT) {
                        mFrontCameraList.add(id);
                    }
                }
            } catch (CameraAccessException e) {
                // A camera whose characteristics can't be read is left out of every list, and the
                // loop goes on with the next one.
                LogUtil.w(TAG, "Couldn't get characteristics of camera '" + i + "'", e);
            }
        }
    }

    /**
     * example format string "cameraIdNum=12;hasPhysicalIds=1;backIds=[0,1,2,3];frontIds=[1];backLogicIds=[4];frontLogicIds=[]"
     */
    private boolean configIdListFromLocal(CameraManager cameraManager, String cameraIdInfo) {
        // Returns false so init falls back to probing. Example with the documented string: arr[0]
        // "cameraIdNum=12" gives "12", which must equal the live camera count, and arr[1]
        // "hasPhysicalIds=1" gives 1.
        if (cameraIdInfo == null) {
            return false;
        }
        String[] arr = cameraIdInfo.split(";");
        String cameraNum = arr[0];
        LogUtil.i(TAG, "configIdListFromLocal: " + cameraNum);
        cameraNum = cameraNum.substring(cameraNum.indexOf("=") + 1);
        // If the number of cameras changes, you need to re-initialize.
        if (!String.valueOf(mNumberOfCameras).equals(cameraNum)) {
            return false;
        }
        String isSupportDualApp = arr[1];
        isSupportDualApp = isSupportDualApp.substring(isSupportDualApp.indexOf("=") + 1);
        try {
            // Parsing comes before any list is filled, so a bad number leaves all four lists empty
            // for the probe that follows.
            mIsSupportDualApp = Integer.parseInt(isSupportDualApp);
            configIdList(mBackCameraList, arr[2]);
            configIdList(mFrontCameraList, arr[3]);
            configIdList(mBackLogicCameraList, arr[4]);
            configIdList(mFrontLogicCameraList, arr[5]);
            return true;
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "configIdListFromLocal: ", e);
        }
        return false;
    }

    /**
     * Takes the part of a field such as "backIds=[0, 1, 2, 3]" between "=[" and the closing
     * bracket, giving "0, 1, 2, 3", then strips spaces and splits it into "0","1","2","3".
     * "frontLogicIds=[]" gives an empty string and adds nothing; "frontIds=[1]" adds "1".
     */
    private void configIdList(List<String> list, String param) {
        String id = param.substring(param.indexOf("=") + 2, param.length() - 1);
        if (id.length() > 0) {
            if (id.contains(",")) {
                // The spaces removed here come from List.toString in saveCameraIdInfo, which joins
                // entries with ", ".
                list.addAll(Arrays.asList(id.replace(" ", "").split(",")));
            } else {
                list.add(id);
            }
        }
    }

    /**
     * Cache relevant information of the camera locally
     * example format string "cameraIdNum=12;hasPhysicalIds=1;backIds=[0,1,2,3];frontIds=[1];backLogicIds=[4];frontLogicIds=[]"
     */
    public void saveCameraIdInfo(Context context) {
        // Field order must match the fixed positions arr[0] to arr[5] read by
        // configIdListFromLocal. Call this only after init has filled the lists.
        String info = "cameraIdNum=" + mNumberOfCameras + ";hasPhysicalIds=" + mIsSupportDualApp + ";backIds=" + mBackCameraList.toString() +
                ";frontIds=" + mFrontCameraList.toString() + ";backLogicIds=" + mBackLogicCameraList.toString() + ";frontLogicIds=" + mFrontLogicCameraList.toString();
        LogUtil.d(TAG, "saveCameraIdInfo: " + info);
        DefaultPreferenceUtils.getInstance(context).setCameraIdInfo(info);
    }

    /**
     * sprd custom method for testing support logic camera
     */
    private boolean isSprdSupportLogicDualLens(CameraCharacteristics characteristics) {
        if (SprdSettingKeys.ANDROID_SPRD_FEATURE_LIST != null) {
            // The feature list is an int array indexed by FeatureTagID ordinal; a positive
            // back-blur entry marks the camera as logical.
            int[] ints = SprdSettingKeys.getInstance().getCameraCharacteristicsKeyInts(characteristics, SprdSettingKeys.ANDROID_SPRD_FEATURE_LIST);
            if (ints != null && ints[SprdSettingKeys.FeatureTagID.BACKBLURVERSION.ordinal()] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * judge whether support dual lens
     */
    private boolean isMtkSupportLogicDualLens(CameraCharacteristics characteristics) {
        // Both must hold: VSDOF mode (1) appears among the available multi-cam modes, and the
        // VSDOF key is one of the session keys.
        boolean isSupportAvailableMode = isSupportAvailableMode(characteristics, MTK_MULTI_CAM_FEATURE_AVAILABLE_MODE,
                MTK_MULTI_CAM_FEATURE_MODE_VSDOF);
        boolean isVsdofKeyExist = getAvailableSessionKeys(characteristics, VSDOF_KEY);

        LogUtil.d(TAG, "isSupportAvailableMode:" + isSupportAvailableMode + " isVsdofKeyExist:" + isVsdofKeyExist);
        return isSupportAvailableMode && isVsdofKeyExist;
    }

    private boolean isQcSupportLogicalDualLens(CameraCharacteristics characteristics) {
        boolean isLogical;
        Byte type = characteristics.get(QC_LOGICAL_CAMERA_TYPE);
        // A missing vendor tag is treated like type 0.
        if (type == null) {
            type = 0;
        }
        // For type 0, a non-empty set of physical ids marks the camera as logical and also sets
        // mIsSupportDualApp as a side effect; a non-zero type counts only when it equals 1 and
        // does not touch that flag.
        if (type == 0) {
            Set<String> ids = characteristics.getPhysicalCameraIds();
            if (ids == null || ids.size() <= 0) {
                isLogical = false;
                LogUtil.d(TAG, "ids is null");
            } else {
                mIsSupportDualApp = 1;
                isLogical = true;
            }
        } else {
            isLogical = 0x01 == type;
        }
        return isLogical;
    }

    /**
     * Needs init to have created the map. An id missing from the cache is fetched and stored; if
     * the fetch throws, including for an unknown id, the result is null.
     */
    public CameraCharacteristics getCameraCharacteristics(int cameraId) {
        String camera_Id = String.valueOf(cameraId);
        if (!mCameraCharacteristicsHashMap.containsKey(camera_Id)) {
            try {
                LogUtil.d(TAG, "camera id:" + camera_Id + " has not contains, and try to get it.");
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(camera_Id);
                mCameraCharacteristicsHashMap.put(camera_Id, characteristics);
            } catch (CameraAccessException | IllegalArgumentException e) {
                LogUtil.w(TAG, "Couldn't get characteristics of camera '" + camera_Id + "'", e);
            }
        }
        return mCameraCharacteristicsHashMap.get(camera_Id);
    }

    /**
     * @return back camera id list
     */
    public List<String> getBackCameraList() {
        return mBackCameraList;
    }

    public List<String> getFrontCameraList() {
        return mFrontCameraList;
    }

    public boolean isFacingBack(int cameraId) {
        return mBackCameraList.contains(String.valueOf(cameraId));
    }

    public boolean isFacingFront(int cameraId) {
        return mFrontCameraList.contains(String.valueOf(cameraId));
    }

    /**
     * For example, with back logic ids ["4","5"], only camera 5 is the SAT camera.
     */
    public boolean isSatCamera(int cameraId) { //When the back logic cameraId is greater than two, the second logic cameraId is used as sat
        if (mBackLogicCameraList.size() >= 2 && mBackLogicCameraList.get(1).equals(String.valueOf(cameraId))) {
            return true;
        }
        return false;
    }

    public boolean isFacingLogicFront(int cameraId) {
        return mFrontLogicCameraList.contains(String.valueOf(cameraId));
    }

    public boolean isFacingLogicBack(int cameraId) {
        return mBackLogicCameraList.contains(String.valueOf(cameraId));
    }

    public boolean hasFrontLogicCamera() {
        return mFrontLogicCameraList.size() > 0;
    }

    public boolean hasBackLogicCamera() {
        return mBackLogicCameraList.size() > 0;
    }

    /**
     * With no back logic ids, returns -1 when bokeh is supported and 0 otherwise.
     */
    public int getFirstBackLogicCameraId() {
        if (mBackLogicCameraList.size() == 0) {
            return ProductConfig.isSupportBokeh ? -1 : 0;
        } else {
            return Integer.parseInt(mBackLogicCameraList.get(0));
        }
    }

    public int getFirstBackCameraId() {
        if (mBackCameraList.size() == 0) {
            return -1;
        } else {
            return Integer.parseInt(mBackCameraList.get(0));
        }
    }

    public int getFirstFrontCameraId() {
        if (mFrontCameraList.size() == 0) {
            return -1;
        } else {
            return Integer.parseInt(mFrontCameraList.get(0));
        }
    }

    /**
     * Returns the same second back id as getSuperMacroCameraId; only the ProductConfig flag
     * checked differs.
     */
    public int getWideAngleCameraId() {
        if (ProductConfig.isSupportLensSwitch && mBackCameraList.size() >= 2) {
            return Integer.parseInt(mBackCameraList.get(1));
        }
        return -1;
    }

    public int getSatCameraId() {
        if (mBackLogicCameraList.size() >= 2) { //When the back logic cameraId is greater than two, the second logic cameraId is used as sat
            return Integer.parseInt(mBackLogicCameraList.get(1));
        }
        return -1;
    }

    public int getSuperMacroCameraId() {
        if (ProductConfig.isSupportSuperMacro && mBackCameraList.size() >= 2) {
            return Integer.parseInt(mBackCameraList.get(1));
        }
        return -1;
    }

    /**
     * Returns the first front id, gated on the portrait flag.
     */
    public int getPortraitCameraId() {
        if (ProductConfig.isSupportPortrait && mFrontCameraList.size() > 0) {
            return Integer.parseInt(mFrontCameraList.get(0));
        }
        return -1;
    }

    /**
     * Matches only the literal id "3" in the back list, whatever its position.
     */
    public int getUltraWideAngleCameraId() {
        //return module3 id
        if (mBackCameraList.contains("3")) {
            return 3;
        }
        return -1;
    }

    /**
     * Returns the first reported id; it needs init to have succeeded, and the id must be numeric.
     */
    public int getValidCameraId() {
        return Integer.parseInt(mCameraIds[0]);
    }

    /**
     * Scans every key by name, since the vendor key has no constant here, and casts its value to
     * an int array. It returns true if the mode appears anywhere in that array.
     */
    private boolean isSupportAvailableMode(CameraCharacteristics characteristics, String key, int mode) {
        boolean isSupport = false;
        if (characteristics == null) {
            return isSupport;
        }
        for (CameraCharacteristics.Key keyGet : characteristics.getKeys()) {
            if (keyGet.getName().equals(key)) {
                int[] supportModes = (int[]) characteristics.get(keyGet);
                for (int supportMode : supportModes) {
                    if (supportMode == mode) {
                        isSupport = true;
                    }
                }
            }
        }
        return isSupport;
    }

    /**
     * True only when a session key has exactly this name; null characteristics or a null key list
     * give false.
     */
    private boolean getAvailableSessionKeys(CameraCharacteristics characteristics, String key) {
        boolean isExist = false;
        if (characteristics == null) {
            return false;
        }
        List<CaptureRequest.Key<?>> keys = characteristics.getAvailableSessionKeys();
        if (keys == null) {
            return false;
        }
        for (CaptureRequest.Key<?> requestKey : keys) {
            if (requestKey.getName().equals(key)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }
}
