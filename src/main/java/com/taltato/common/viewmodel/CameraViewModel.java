/*
 * Holds the camera screen's state in lifecycle-aware observable holders that survive configuration
 * changes, so views and controllers share one copy by observing or setting the holders the getters
 * return. One value is derived: the gap between the bottom of the display cutout and the top of
 * the preview. A mediator recomputes it whenever the render area or the cutout height changes. The
 * camera id is a plain int and notifies no one. When the view model is cleared, the work handler,
 * if one exists, has its queue emptied and its looper stopped.
 */
package com.taltato.common.viewmodel;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.taltato.common.Hdr5EvData;
import com.taltato.common.HdrDetectDebugResult;
import com.taltato.common.Thumbnail;
import com.taltato.common.preference.CameraModePreference;
import com.taltato.common.preference.DataRepository;
import com.taltato.common.utils.LogUtil;

public class CameraViewModel extends ViewModel {
    private static final String TAG = "CameraViewModel";
    /**
     * Declared as MutableLiveData but built as a SingleLiveEvent in the constructor, so callers
     * see only the MutableLiveData type while any behaviour that subclass overrides still applies.
     */
    private MutableLiveData<Thumbnail> mThumbnail;

    private MutableLiveData<Thumbnail> mReviewThumb;
    private MutableLiveData<Integer> mDisplayCutoutHeight;
    private MutableLiveData<Rect> mRenderArea;
    private MutableLiveData<Rect> mPreviewUIArea;
    /**
     * Derived as render area top minus cutout height and fed only by the two sources added in the
     * constructor. Its sources are observed only while it has an active observer, so the value is
     * not recomputed while nothing watches it.
     */
    private MediatorLiveData<Integer> mDisplayCutoutBottomToPreviewTop;
    private MutableLiveData<CameraModePreference> mModePref;
    private MutableLiveData<DataRepository> mMoreSettingPrefList;
    private MutableLiveData<DataRepository> mTopSettingPrefList;
    private MutableLiveData<Boolean> mCapturing;
    private MutableLiveData<Boolean> mFilterMenuOn;
    private MutableLiveData<Boolean> mColorModeMenuOn;
    private MutableLiveData<Boolean> mManualSliderOn;
    private MutableLiveData<Boolean> mVideoSliderOn;
    private MutableLiveData<Boolean> mDebugDisplay;
    private MutableLiveData<String> mHdrConfMsg;

    private MutableLiveData<String> mAsdConfMsg;
    private MutableLiveData<String> mAsdDetectResult;
    private MutableLiveData<String> mPreviewFps;
    private MutableLiveData<String> motionDetect;
    private MutableLiveData<HdrDetectDebugResult> mHdrDetectDebugResult;
    private MutableLiveData<Hdr5EvData> mHdr5DebugResult;
    private MutableLiveData<String> mRaterDetect;

    /**
     * A plain int rather than LiveData: reads return the last value passed to setCameraId, or 0
     * before any call, and changes notify no observer.
     */
    private int mCameraId;
    /**
     * Final, unlike most holders here, so these two references can never be replaced after
     * construction.
     */
    private final MutableLiveData<DataRepository> mExpertSettingPrefList;
    private final MutableLiveData<DataRepository> mWatermarkSettingPrefList;

    private MutableLiveData<String> mPanoModeEnterValue;
    private MutableLiveData<String> mShutterTimerValue;
    private MutableLiveData<String> mCameraWidgetLabelString;
    private MutableLiveData<String> mCameraWidgetModeString;
    private MutableLiveData<String> mCameraWidgetFocalLengthString;

    /**
     * onCleared checks the handler for null before touching it, so a view model with no handler
     * clears without error.
     */
    private Handler mWorkHandler;
    private HandlerThread handlerThread;

    public CameraViewModel() {
        mThumbnail = new SingleLiveEvent<>();
        mReviewThumb = new MutableLiveData<>();
        mDisplayCutoutHeight = new MutableLiveData<>();
        mRenderArea = new MutableLiveData<>();
        mPreviewUIArea = new MutableLiveData<>();
        mDisplayCutoutBottomToPreviewTop = new MediatorLiveData<>();
        mModePref = new MutableLiveData<>();
        // Boolean flags start as false, so getValue gives false rather than null before the first
        // set, and a new observer receives false at once.
        mCapturing = new MutableLiveData<>(false);
        mFilterMenuOn = new MutableLiveData<>(false);
        mColorModeMenuOn = new MutableLiveData<>(false);
        mMoreSettingPrefList = new MutableLiveData<>();
        mTopSettingPrefList = new MutableLiveData<>();
        mManualSliderOn = new MutableLiveData<>(false);
        mVideoSliderOn = new MutableLiveData<>(false);
        mDebugDisplay = new MutableLiveData<>(false);
        mHdrConfMsg = new MutableLiveData<>();
        mAsdConfMsg = new MutableLiveData<>();
        mAsdDetectResult = new MutableLiveData<>();
        mPreviewFps = new MutableLiveData<>();
        motionDetect = new MutableLiveData<>();
        mRaterDetect = new MutableLiveData<>();
        mHdrDetectDebugResult = new MutableLiveData<>();
        mHdr5DebugResult = new MutableLiveData<>();
        mExpertSettingPrefList = new MutableLiveData<>();
        mWatermarkSettingPrefList = new MutableLiveData<>();
        mPanoModeEnterValue = new MutableLiveData<>();
        // Starts with an empty string, so reads are non-null even before the first set.
        mShutterTimerValue = new MutableLiveData<>("");
        // Recomputes when the render area changes. It subtracts the known cutout height from
        // rect.top, or uses rect.top alone while the height is still unknown. For example, top 120
        // with height 80 gives 40, and top 120 with no height gives 120.
        mDisplayCutoutBottomToPreviewTop.addSource(mRenderArea, new Observer<Rect>() {
            @Override
            public void onChanged(Rect rect) {
                Integer value = mDisplayCutoutHeight.getValue();
                LogUtil.d(TAG, "onChanged: " + rect + "     " + value);
                int height = value == null ? rect.top : rect.top - value;
                // postValue hands the value to the main thread, so several posts made before it
                // runs collapse into the last one.
                mDisplayCutoutBottomToPreviewTop.postValue(height);
            }
        });
        // Recomputes when the cutout height changes, but only once a render area exists. Before
        // that nothing is posted, and the first render area update fills the value in through the
        // other source.
        mDisplayCutoutBottomToPreviewTop.addSource(mDisplayCutoutHeight, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                LogUtil.i(TAG, "onChanged: " + integer);
                Rect previewRect = mRenderArea.getValue();
                if (previewRect != null) {
                    int captureButtonstatusBar = previewRect.top - integer;
                    mDisplayCutoutBottomToPreviewTop.postValue(captureButtonstatusBar);
                }
            }
        });

        mCameraWidgetLabelString = new MutableLiveData<>();
        mCameraWidgetModeString = new MutableLiveData<>();
        mCameraWidgetFocalLengthString = new MutableLiveData<>();

    }

    /**
     * Returns the holder itself, as every getter here does, so callers can both observe it and set
     * it.
     */
    public MutableLiveData<Thumbnail> getThumbnail() {
        return mThumbnail;
    }

    public MutableLiveData<Integer> getDisplayCutoutHeight() {
        return mDisplayCutoutHeight;
    }

    public MutableLiveData<Rect> getRenderArea() {
        return mRenderArea;
    }

    /**
     * Observers read the cutout-to-preview gap from here. A value set directly would be
     * overwritten on the next change of either source.
     */
    public MediatorLiveData<Integer> getDisplayCutoutBottomToPreviewTop() {
        return mDisplayCutoutBottomToPreviewTop;
    }

    public MutableLiveData<CameraModePreference> getModePref() {
        return mModePref;
    }

    public MutableLiveData<Boolean> getManualSliderOn() {
        return mManualSliderOn;
    }

    public int getCameraId() {
        return mCameraId;
    }

    /**
     * Notifies nothing, so readers must call getCameraId again to see the new id.
     */
    public void setCameraId(int cameraId) {
        mCameraId = cameraId;
    }

    public MutableLiveData<DataRepository> getMoreSettingPrefList() {
        return mMoreSettingPrefList;
    }

    public MutableLiveData<DataRepository> getTopSettingPrefList() {
        return mTopSettingPrefList;
    }

    public MutableLiveData<DataRepository> getExpertSettingPrefList() {
        return mExpertSettingPrefList;
    }

    public MutableLiveData<DataRepository> getWatermarkSettingPrefList() {
        return mWatermarkSettingPrefList;
    }

    public MutableLiveData<String> getPanoModeEnterValue() {
        return mPanoModeEnterValue;
    }

    /**
     * Runs when the owner is finished for good. removeCallbacksAndMessages with null drops every
     * pending task and message. Quitting the looper then ends its loop, so the handler's thread
     * does not keep running after the view model is gone.
     */
    @Override
    protected void onCleared() {
        if (mWorkHandler != null) {
            mWorkHandler.removeCallbacksAndMessages(null);
            mWorkHandler.getLooper().quit();
        }
    }

    public MutableLiveData<Rect> getPreviewUIArea() {
        return mPreviewUIArea;
    }

    public MutableLiveData<Thumbnail> getReviewThumb() {
        return mReviewThumb;
    }

    public MutableLiveData<Boolean> getCapturing() {
        return mCapturing;
    }

    public MutableLiveData<Boolean> getFilterMenuOn() {
        return mFilterMenuOn;
    }

    public MutableLiveData<Boolean> getColorModeMenuOn() {
        return mColorModeMenuOn;
    }

    public MutableLiveData<Boolean> getVideoSliderOn() {
        return mVideoSliderOn;
    }

    public MutableLiveData<Boolean> getDebugDisplay() {
        return mDebugDisplay;
    }

    public MutableLiveData<String> getHdrConfMsg() {
        return mHdrConfMsg;
    }

    public MutableLiveData<String> getAsdConfMsg() {
        return mAsdConfMsg;
    }

    public MutableLiveData<String> getAsdDetectResult() {
        return mAsdDetectResult;
    }

    public MutableLiveData<String> getPreviewFps() {
        return mPreviewFps;
    }

    public MutableLiveData<String> getMotionDetectResult() {
        return motionDetect;
    }

    public MutableLiveData<HdrDetectDebugResult> getHdrDetectDebugResult() {
        return mHdrDetectDebugResult;
    }

    public MutableLiveData<Hdr5EvData> getHdr5DebugResult() {
        return mHdr5DebugResult;
    }

    public MutableLiveData<String> getRaterDetect() {
        return mRaterDetect;
    }

    public MutableLiveData<String> getCameraWidgetLabelString() {
        return mCameraWidgetLabelString;
    }

    public MutableLiveData<String> getCameraWidgetModeString() {
        return mCameraWidgetModeString;
    }

    public MutableLiveData<String> getCameraWidgetFocalLengthString() {
        return mCameraWidgetFocalLengthString;
    }

    public MutableLiveData<String> getShutterTimerValue() {
        return mShutterTimerValue;
    }
}
