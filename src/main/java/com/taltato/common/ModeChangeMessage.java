/*
 * Carries the parameters for switching the camera to another mode: the required next mode tag,
 * plus an optional preview size, picture size and video profile, and a flag for whether the stream
 * configuration changes. The constructor rejects a null tag, so isVideoMode and getNewMode can
 * read the tag's sub mode without checking. The other fields stay null or false until their
 * setters are called.
 */
package com.taltato.common;

import android.media.CamcorderProfile;
import android.util.Size;

import com.taltato.common.setting.CameraModeTag;

public class ModeChangeMessage {

    private static final String TAG = "ModeChangeMessage";

    // Next mode tag.
    private CameraModeTag mNextModeTag;
    // Preview size.
    private Size mPreviewSize;
    // Captured picture size.
    private Size mPictureSize;
    // Video record profile.
    private CamcorderProfile mProfile;
    // Whether the stream configuration changes with the mode.
    private boolean mStreamConfigChanged;

    public ModeChangeMessage(CameraModeTag nextModeTag) {

        // Fails at construction rather than later in a getter that dereferences the tag.
        if (nextModeTag == null) {
            throw new NullPointerException("next mode not be null...");
        }

        this.mNextModeTag = nextModeTag;
    }

    public void setPreviewSize(Size previewSize) {
        mPreviewSize = previewSize;
    }

    public void setPictureSize(Size pictureSize) {
        mPictureSize = pictureSize;
    }

    public void setProfile(CamcorderProfile profile) {
        mProfile = profile;
    }

    public void setStreamConfigChanged(boolean streamConfigChanged) {
        mStreamConfigChanged = streamConfigChanged;
    }

    public boolean isStreamConfigChanged() {
        return mStreamConfigChanged;
    }

    /**
     * Decided from the next tag's sub mode alone, not from whether a profile was set.
     */
    public boolean isVideoMode() {
        return CameraModeTag.isVideoMode(mNextModeTag.getSubMode());
    }

    public int getNewMode() {
        return mNextModeTag.getSubMode();
    }

    public CameraModeTag getNextModeTag() {
        return mNextModeTag;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public Size getPictureSize() {
        return mPictureSize;
    }

    public CamcorderProfile getProfile() {
        return mProfile;
    }

    @Override
    public String toString() {
        // The stream-config flag is printed under the label mIsRestartPreview.
        return "ModeChangeMessage{" +
                "mNextModeTag=" + mNextModeTag +
                ", mPreviewSize=" + mPreviewSize +
                ", mPictureSize=" + mPictureSize +
                ", mProfile=" + mProfile +
                ", mIsRestartPreview=" + mStreamConfigChanged +
                '}';
    }
}
