/*
 * Shows a just-recorded video for review: a cover image, a texture view that plays the video, and
 * delete, confirm and share buttons layered over the camera UI. setVideoUri stores the content Uri
 * and enables the buttons. show fades the layer in and reports to mUiEventProxy, and hide stops
 * playback, clears the Uri and reports again. Confirm, back press and the delayed not-found
 * timeout all run mConfirmRunnable, so each path disables the buttons, cancels any pending copy of
 * itself and hides. onPause cancels pending work and stops playback, while onResume rechecks that
 * the Uri still resolves to a non-trashed row before replaying it.
 */
package com.taltato.camera.ui.uinode;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentActivity;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractUINode;
import com.taltato.camera.ui.commonui.RotateImageView;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uipackage.CameraAnimationManager;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.analytics.AnalyticsManager;
import com.taltato.common.utils.LogUtil;
import com.taltato.photos.dialog.WhetherConfirmDialog;

public class CameraVideoReviewUINode extends AbstractUINode {
    private final static String TAG = "CameraVideoReviewUINode";

    /**
     * Milliseconds the not-found toast stays up before the mConfirmRunnable posted by onResume
     * closes the review.
     */
    public final static int VIDEO_NOT_FOUND_DELAYING = 2000;
    private ViewGroup mReviewContainer;
    private ImageView mReviewImage;
    private VideoTextureView mVideoTextureView;
    private RotateImageView mDeleteButton;
    private RotateImageView mConfirmButton;
    private RotateImageView mShareButton;

    /**
     * The delete confirmation currently shown, or null; each delete click dismisses the old one
     * before creating another, and onDismiss clears the field.
     */
    private WhetherConfirmDialog mDeleteDialog;

    /**
     * Content Uri of the video under review; null until setVideoUri gets a non-null value and
     * again after hide, and the actions that use it check for null first.
     */
    private Uri mVideoUri;

    /**
     * Views are inflated and wired inside the constructor, so the node is usable as soon as it
     * exists.
     */
    public CameraVideoReviewUINode(ViewGroup parent, CameraUIContext cameraUI, UiEventProxy agent) {
        super(parent, cameraUI, agent);
        initUINode(parent);
    }

    /**
     * Shared closing path for confirm, back press and the not-found timeout: buttons are disabled
     * first so a second tap cannot act on a closing review, and removing its own callbacks stops a
     * queued delayed run from hiding a second time.
     */
    private Runnable mConfirmRunnable = new Runnable() {
        public void run() {
            enableBottomButtons(false);
            if (mConfirmButton != null) {
                mConfirmButton.removeCallbacks(mConfirmRunnable);
            }
            hide();
        }
    };

    private View.OnClickListener mEditorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mVideoUri == null) {
                LogUtil.w(TAG, "onClick: Editor video uri = " + mVideoUri);
                return;
            }
            mUiEventProxy.onEditorClick(mVideoUri);
        }
    };

    private View.OnClickListener mConfirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtil.i(TAG, "onClick: Confirm");
            mConfirmRunnable.run();
        }
    };

    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps within 1000 ms on the content view are ignored, so a quick double tap cannot
            // stack two dialogs.
            if (Utils.isFastClick(mContentView, 1000)) return;

            // Dismissing any leftover dialog keeps at most one on screen before a fresh one
            // replaces it.
            if (mDeleteDialog != null)
                mDeleteDialog.dismiss();
            mDeleteDialog = new WhetherConfirmDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("title-res-id", R.string.delete_video_tips);
            mDeleteDialog.setArguments(bundle);
            mDeleteDialog.setConfirmListener(new WhetherConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    if (mVideoUri == null) {
                        LogUtil.w(TAG, "onConfirm: Delete video uri = " + mVideoUri);
                        return;
                    }
                    // Playback stops before the Uri is passed on for deletion; hide then clears
                    // mVideoUri and notifies the proxy.
                    stopPlayback();
                    mCameraUI.handleDeleteClick(mVideoUri);
                    hide();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onDismiss() {
                    // Clearing the field on dismiss lets the next click and onPause see that no
                    // dialog is open.
                    mDeleteDialog = null;
                }
            });
            // mContext must be a FragmentActivity here, because the dialog is shown through its
            // support fragment manager under the tag "delete_video".
            mDeleteDialog.show(((FragmentActivity)mContext).getSupportFragmentManager(), "delete_video");
        }
    };

    private View.OnClickListener mOnShareButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the same 1000 ms debounce as delete; with a null Uri the tap only logs.
            if (Utils.isFastClick(mContentView, 1000)) return;
            LogUtil.i(TAG, "onClick: Share" + mVideoUri);
            if (mVideoUri != null) {
                ShareCompat.IntentBuilder.from(((Activity) mContext)).setStream(mVideoUri).setType("video/*").startChooser();
                AnalyticsManager.getInstance().logShareMedia(true);
            }
        }
    };

    @Override
    public void initUINode(ViewGroup parent) {
        super.initUINode(parent);
        // Inflated with attachToRoot false, so the container is not added to mParent here; it
        // becomes mContentView, the view the debounce checks key on.
        mReviewContainer = (ViewGroup) mInflater.inflate(R.layout.camera_video_review_container, mParent, false);
        // review component
        initUiNodeComponent();
        mContentView = mReviewContainer;
    }

    /**
     * Looks up the child views by id and wires their listeners; with no container nothing is
     * bound, and every later null check on these fields short-circuits.
     */
    protected void initUiNodeComponent() {
        if (mReviewContainer != null) {
            mReviewImage = mReviewContainer.findViewById(R.id.review_image);
            mVideoTextureView = mReviewContainer.findViewById(R.id.texture_view);
            mDeleteButton = mReviewContainer.findViewById(R.id.btn_video_delete);
            mConfirmButton = mReviewContainer.findViewById(R.id.btn_video_ok);
            mShareButton = mReviewContainer.findViewById(R.id.btn_video_share);

            applyListener();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending closes and the listed camera UI messages are dropped first, so none of them
        // fires while paused.
        removeReviewMessages();
        if (mDeleteDialog != null) mDeleteDialog.dismiss();

        // If request video failed, need dismiss review UI.
        if (mVideoUri == null && isShowing()) {
            hide();
        }
        // Playback stops and the buttons are disabled on every pause; onResume re-enables them
        // only after the Uri passes its query.
        if (mVideoTextureView != null) {
            mVideoTextureView.stopPlayback();
        }
        enableBottomButtons(false);
    }

    /**
     * Called from onPause so that no queued close or camera UI message runs against a paused
     * review.
     */
    private void removeReviewMessages() {
        // Clean the message first.
        if (mConfirmButton != null) mConfirmButton.removeCallbacks(mConfirmRunnable);
        mCameraUI.removeMessages(24);
        mCameraUI.removeMessages(452);
        mCameraUI.removeMessages(453);
        mCameraUI.removeMessages(450);
    }

    @Override
    public void onResume() {
        LogUtil.i(TAG, "onResume: ");
        super.onResume();
        // Nothing to restore when the review is not on screen.
        if (!mShowing) {
            return;
        }

        // Starts pessimistic: only a query that finds a row whose is_trashed is 0 clears the flag.
        // A null Uri, an empty cursor, a trashed video or any exception all take the not-found
        // path.
        boolean errorHappened = true;
        if (mVideoUri != null) {
            try (Cursor cursor = mContext.getContentResolver().query(mVideoUri, null, null, null,
                    null)) {
                if (cursor != null && cursor.moveToNext()
                        && cursor.getInt(cursor.getColumnIndex("is_trashed")) == 0) {
                    if (mVideoTextureView != null) {
                        // Same call startPlayback uses, so the surviving video plays again.
                        mVideoTextureView.setVideoUri(mVideoUri);
                    }
                    enableBottomButtons(true);
                    errorHappened = false;
                }
            } catch (Exception e) {
                errorHappened = true;
                LogUtil.e(TAG, "failed query uri=" + mVideoUri, e);
            }
        }
        // Example: a video trashed elsewhere while paused shows the toast, then mConfirmRunnable
        // hides the review 2000 ms later; the earlier copy is removed first, so repeated resumes
        // leave only one posted.
        if (errorHappened) {
            Toast.makeText(mContext, R.string.short_video_not_found, Toast.LENGTH_SHORT).show();
            if (mConfirmButton != null) {
                mConfirmButton.removeCallbacks(mConfirmRunnable);
                mConfirmButton.postDelayed(mConfirmRunnable, VIDEO_NOT_FOUND_DELAYING);
            }
        }
    }

    /**
     * Hands the current Uri to the texture view again; the info listener also calls this for info
     * code 805.
     */
    public void startPlayback() {
        LogUtil.i(TAG, "startPlayback: ");
        if (mVideoTextureView != null) mVideoTextureView.setVideoUri(mVideoUri);
    }

    public void stopPlayback() {
        if (mVideoTextureView != null) mVideoTextureView.stopPlayback();
    }

    @Override
    public void hide() {
        LogUtil.i(TAG, "hide: ");
        enableBottomButtons(false);
        if (mVideoTextureView != null) {
            mVideoTextureView.stopPlayback();
        }
        if (mReviewImage != null) {
            mReviewImage.clearAnimation();
        }
        // Clearing the Uri here makes later delete, share and onResume checks treat the review as
        // empty.
        mVideoUri = null;
        // A paused node hides at once; otherwise it fades out.
        if (this.isPaused) {
            super.hide();
        } else {
            super.fadeOut();
        }
        mUiEventProxy.onVideoReviewHide();
    }

    @Override
    public void show() {
        // Share visibility is re-evaluated on each show from the secure-camera state, and the
        // cover image is made visible again because the info listener fades it out during
        // playback.
        updateStatus();
        if (mReviewImage != null) {
            mReviewImage.setVisibility(View.VISIBLE);
        }
        if (isPaused) {
            super.show();
        } else {
            super.fadeIn();
        }
        mUiEventProxy.onVideoReviewShow();
    }

    /**
     * Back behaves exactly like confirm: it closes the review without deleting anything.
     */
    public void onBackPress() {
        LogUtil.i(TAG, "onBackPress: ");
        mConfirmRunnable.run();
    }

    /**
     * Buttons start disabled and are enabled only by setVideoUri, by a successful onResume query,
     * or by enableBottomButtons(true).
     */
    public void applyListener() {
        if (mDeleteButton != null) {
            mDeleteButton.setEnabled(false);
            mDeleteButton.setOnClickListener(mDeleteClickListener);
        }
        if (mConfirmButton != null) {
            mConfirmButton.setEnabled(false);
            mConfirmButton.setOnClickListener(mConfirmClickListener);
        }
        if (mShareButton != null) {
            mShareButton.setEnabled(false);
            mShareButton.setOnClickListener(mOnShareButtonListener);
        }
        if (mVideoTextureView != null) {
            mVideoTextureView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    LogUtil.i(TAG, "onInfo: " + what);
                    switch (what) {
                        // Once the first frame renders, the cover image fades out, so the still
                        // stays visible until real video replaces it.
                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            if (mReviewImage != null) {
                                CameraAnimationManager.fadeOut(mReviewImage, null);
                            }
                            break;
                        // Info code 805 restarts playback by resending the Uri; returning false
                        // leaves the event unconsumed.
                        case 805:
                            startPlayback();
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
            // Errors are only logged; returning true marks them as handled under the MediaPlayer
            // contract, so no completion callback follows.
            mVideoTextureView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtil.i(TAG, "onError: " + what);
                    return true;
                }
            });
        }
        if (mReviewContainer != null) {
            // Make sure clicking at this area would not do anything on the
            // underlying layers.
            mReviewContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    @Override
    public void refresh() {
        onRefreshData();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        LogUtil.i(TAG, "onOrientationChanged:" + orientation);
        super.onOrientationChanged(orientation);
        // The whole container rotates with the device, and the texture view is told separately so
        // it can adjust its own content.
        Utils.setOrientation(mReviewContainer, orientation, true);
        if (mVideoTextureView != null)
            mVideoTextureView.onOrientationChanged(orientation);
    }

    private void updateStatus() {
        if (mShareButton == null) {
            return;
        }
        // In secure camera mode share is GONE rather than invisible, so it takes no layout space.
        int mode = mCameraUI.isSecureCamera() ? View.GONE : View.VISIBLE;
        mShareButton.setVisibility(mode);
    }

    public void setVideoUri(Uri uri) {
        LogUtil.i(TAG, "setPlayback: " + uri);
        // A null Uri is ignored, which keeps any previous Uri and button state.
        if (uri != null) {
            mVideoUri = uri;
            enableBottomButtons(true);
        }
    }

    /**
     * Every path in this class sets delete, share and confirm together through this method or in
     * applyListener.
     */
    public void enableBottomButtons(boolean enable) {
        if (mDeleteButton != null) {
            mDeleteButton.setEnabled(enable);
        }
        if (mShareButton != null) {
            mShareButton.setEnabled(enable);
        }
        if (mConfirmButton != null) {
            mConfirmButton.setEnabled(enable);
        }
    }

    public void setCoverImage(Bitmap bitmap) {
        if (mReviewImage != null) {
            // Wrapped with the context's resources so the drawable uses the screen density; this
            // is the still that the info listener fades out once video renders.
            mReviewImage.setImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
        }
    }

    /**
     * Callbacks a review host provides: show and hide notifications, plus confirm, editor and
     * delete actions that take the video Uri where one applies.
     */
    public interface CameraVideoReviewNodeInterface {
        void onVideoReviewShow();

        void onVideoReviewHide();

        void onConfirmClick();

        void onEditorClick(Uri uri);

        void onDeleteClick(Uri uri);
    }
}
