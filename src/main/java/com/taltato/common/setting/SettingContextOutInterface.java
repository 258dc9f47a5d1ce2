/*
 * Declares what the settings layer offers to camera code. It provides preference repositories and
 * camera characteristics, read-only queries on the current capture state (sizes, orientations,
 * flash, HDR, mode), and hooks that write settings into a caller's CaptureRequest.Builder.
 * Repositories are fetched either by one of the GROUP_TYPE_ constants or by an explicit key array.
 * Callers that want change notifications register a SettingContextOutStatus, with a Handler,
 * through binderSettingContextOutStatusListenerForUi. The nested GroupType annotation lets lint
 * check the int passed to getDataRepository.
 */
package com.taltato.common.setting;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Handler;
import android.util.Range;
import android.util.Size;

import androidx.annotation.IntDef;

import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.DataRepository;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

public interface SettingContextOutInterface {
    /**
     * Group types accepted by getDataRepository(int): logical and params groups, each for photo
     * and video. The GroupType annotation below lists exactly these four values.
     */
    int GROUP_TYPE_LOGICAL_PHOTO = 100;
    int GROUP_TYPE_LOGICAL_VIDEO = 101;
    int GROUP_TYPE_PARAMS_PHOTO = 102;
    int GROUP_TYPE_PARAMS_VIDEO = 103;
    /**
     * Status type codes sit in the 200 range, so none of them equals a group type value (100 to
     * 103).
     */
    int TYPE_BATTERY  = 200;
    int TYPE_ASD_HDR  = 201;
    int TYPE_STATUS_DETECT  = 202;
    int TYPE_STICKER  = 203;  //贴纸
    int TYPE_CONTINUOUS_SHOT_START  = 203;
    int TYPE_CONTINUOUS_SHOT_STOP  = 204;
    /**
     * UI group ids are numbered on their own, apart from the group types and status types above.
     */
    int UI_GROUP_MORE_SETTING = 0;
    int UI_GROUP_TOP_SETTING = 1;
    int UI_GROUP_MODULE = 3;
    int UI_GROUP_ALL = 4;
    int UI_GROUP_EXPERT = 5;
    int UI_GROUP_DEBUG = 6;
    int UI_GROUP_WATERMARK = 7;
    /**
     * Returns the repository for one GROUP_TYPE_ constant. The String[] overload builds it from
     * explicit preference keys instead.
     */
    DataRepository getDataRepository(@SettingContextOutInterface.GroupType int type);
    DataRepository getDataRepository(String[] keys);
    CameraPreference getCameraPreference(String key);
    SettingCharacteristics getSettingCharacteristics();
    CameraCharacteristics getCameraCharacteristics();
    boolean isShutterSoundEnabled();
    boolean isThirdParty();
    boolean isSecureCamera();
    int getCameraId();
    Size getPictureSize();
    Size getPreviewSize();
    Size getThumbnailSize();
    boolean getIsMotionPhoto();
    boolean getIsActionMode();
    long getVideoSizeLimit();
    int getDeviceTotalMemoryMB();
    int getMaxVideoDurationInMs();
    int getCaptureOrientation();
    int getDisplayOrientation();
    int getSensorOrientation();
    int getEntryWay();
    Uri getMediaStoreOutPut();
    String getCameraFlash();
    String getRatio();
    String getResFps();
    String getCameraTimer();
    int getFilterId();
    String getCameraHDR();
    boolean isQuickCapture();
    String getWidgetId();
    String getWidgetQuality();
    boolean getWidgetFlag();
    boolean isDehazeOn();
    String getBeauty();
    String getEVValue();
    String getZoomValue();
    boolean getRaw();
    byte[] getBeautifyModel();
    byte[] getDetectModel();
    int getWaterMarkStatus();
    String getBokeh();
    int getColorModeId();
    String getSpeed();
    boolean isFilterOn();

    boolean isAsdOn();

    boolean isMirror();
    Location getCurLocation();
    boolean getWaterMark();
    boolean isScreenFlashActive();
    boolean isHdrActive();
    boolean isFlashRequired();
    boolean isQuickThumbnailDisabled();
    boolean isHdrAuto();
    int getSfeStatus();
    int getMacroSfeStatus();
    boolean isDetectedHdr();

    float getCropViewPortRatio();

    boolean isSupportPixelModeMaximumResolution(Size size, int homePageStatus);
    int getPixelMode(Size size, int homePageStatus);
    void checkPhotoRestriction(String key, String val);
    boolean isSupportFlashOnCurMode();

    LaunchTag getLaunchTag();

    CamcorderProfile getCurrentCamcorderProfile();
    Range<Integer> getVideoAeTargetFpsRange(int cameraId);

    CameraModeTag getCurrentModeTag();
    void onContinuousShotStatusChanged(int continuousShotStartOrStop, boolean isSuccess);
    boolean isHighPictureSizeOn();
    List<CaptureRequest.Key<?>> getAsdEffectParamKeys();
    void setSfeStatus(int snapShotStatus);
    void setMacroSfeStatus(int snapShotStatus);
    int getNextCameraId(int cameraId);
    void notifyPictureSizeChanged();
    int getCurrentSubMode();

    Size findMaxRawPictureSize();

    boolean isSupportBeautyVideo(String supportBeautyVideo);
    void onBrightValueChanged(boolean mIsBright);

    void updateFlashMode(String val, CaptureRequest.Builder setting);

    boolean isOnSettingOption(String option);

    void setPreferenceValueToKey(String key, String value);
    Size findMaxInputSize(int maxPicFormat);
    void updatePreferenceValueForced(String key, String value);

    void handleFlashStateChanged(int previousState, boolean isPreviewCallback);

    void updateValidatedStorageDirList(String[] strings);
    /**
     * Here the preference to apply is chosen by an int key, while the other preference methods in
     * this interface take String keys.
     */
    void applyPrefValueToCaptureRequestBuilder(CaptureRequest.Builder builder, int key);
    /**
     * Registers a UI-side SettingContextOutStatus together with a Handler.
     * SettingContextOutStatusDispatcher.setListener takes the same pair and uses the handler's
     * thread to deliver preference callbacks.
     */
    void binderSettingContextOutStatusListenerForUi(SettingContextOutStatus settingContextOutStatusListener, Handler handler);
    Handler getSettingHandler();
    void resetCameraIdInNormalResume();
    CameraCharacteristics getCameraCharacteristics(int cameraId);
    CameraManager getCameraManager();
    boolean isModeSupportSAT(int mode);
    void doRestoreDefaultSetting();
    String getCameraFilter();
    /**
     * The config methods return nothing and change the caller's builder in place, so the caller
     * must build the request only after they have run.
     */
    void configZslCaptureRequest(CaptureRequest.Builder builder, int captureTemplate, boolean isSessionStart);
    void configAeFpsRange(CaptureRequest.Builder request, CamcorderProfile profile, boolean isForVideo);
    void configPreviewRequestKeys(CaptureRequest.Builder builder);

    void configSessionKeys(CaptureRequest.Builder builder);

    void logVideoShotEvent();

    void logPictureShotEvent();

    void onCameraPreviewUpdated(CaptureRequest.Builder builder);

    String getPreferenceValueFromKey(String key);
    boolean isShortcutLaunched();

    void recordLocation(boolean shouldRecordLocation);

    boolean isLongPressContinuousShot();

    String fetchGoogleAssistTimerDuration();

    void handlePictureChangedForParamChanged(boolean isFromParamChanged);

    boolean isSettingStatusReachableForUi();

    void onFirstPreviewFrameArrived();

    /**
     * flag = true makes lint also accept values combined with |. SOURCE retention means the
     * annotation is gone after compiling and does no check at runtime. It may be placed on
     * parameters and on fields.
     */
    @IntDef(flag = true, value = {
            GROUP_TYPE_LOGICAL_PHOTO,
            GROUP_TYPE_LOGICAL_VIDEO,
            GROUP_TYPE_PARAMS_PHOTO,
            GROUP_TYPE_PARAMS_VIDEO
    })
    @Target({ElementType.PARAMETER, ElementType.FIELD})
    @Retention(RetentionPolicy.SOURCE)
    @interface GroupType {}
}
