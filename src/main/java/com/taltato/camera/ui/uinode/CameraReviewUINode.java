/*
 * Shows a review screen for a just-captured thumbnail, with cancel, done, retake and, in entry way
 * 2, play buttons. The constructor inflates the container, wires each button's click to this node
 * and subscribes to the view model's review-thumbnail live data. A non-null thumbnail shows the
 * node and displays its bitmap, rotated when it is landscape and mirrored for the front camera in
 * entry way 2; a null thumbnail hides the node. Clicks are forwarded to the UI event proxy or the
 * camera UI and are ignored while paused. The image height follows the preview ratio passed to
 * updateReviewImageLayout.
 */
package com.taltato.camera.ui.uinode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractUINode;
import com.taltato.camera.ui.commonui.RotateImageView;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.common.Thumbnail;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

public class CameraReviewUINode extends AbstractUINode implements View.OnClickListener {

    private static final String TAG = "CameraReviewNode";
    private ViewGroup mReviewContainer = null;
    private RotateImageView mCancelButton;
    private RotateImageView mOkButton;
    private RotateImageView mRetakeButton;
    private RotateImageView mPlayButton;
    private Thumbnail mThumbnail;
    private ImageView mReviewImage;
    private ConstraintLayout mBtnBar;
    /**
     * Last width-to-height ratio applied to the review image; it starts at 0, so the first call
     * with any non-zero ratio lays the image out.
     */
    private float mCurrentRatio;

    /**
     * Routes back through the cancel button's own click, so back takes the same path as tapping
     * cancel, including the paused check; it does nothing if the button was never found.
     */
    public void onBackPress() {
        if (mCancelButton != null) {
            mCancelButton.callOnClick();
        }
    }

    @Override
    public void onClick(View v) {
        // ignore all click event when pausing
        if (isPaused) return;

        switch (v.getId()) {
            case R.id.btn_play: {
                // Uses whichever thumbnail the observer delivered last; this button is only
                // visible in entry way 2.
                mCameraUI.launchVideoPlayer(mThumbnail);
                break;
            }
            case R.id.btn_cancel: {
                mUiEventProxy.onThirdPartyCancelClick();
                break;
            }
            case R.id.btn_done: {
                mUiEventProxy.onThirdPartyConfirmClick();
                break;
            }
            case R.id.btn_retake: {
                mUiEventProxy.onThirdPartyRedoClick();
                break;
            }
        }
    }

    public CameraReviewUINode(ViewGroup parent, CameraUIContext context, UiEventProxy uiEventProxy) {
        super(parent, context, uiEventProxy);
        // Runs from the constructor, so the views and the thumbnail observer exist as soon as the
        // node is built.
        initUINode(parent);
    }

    @Override
    public void initUINode(ViewGroup parent) {
        super.initUINode(parent);
        mReviewContainer = null;
        // Inflated without attaching to mParent; the tree is exposed through mContentView instead.
        mReviewContainer = (ViewGroup) mInflater.inflate(R.layout.camera_review_container, mParent, false);
        initUiNodeComponent();
        mContentView = (View) mReviewContainer;
        //观察预览的缩略图更新信息
        mCameraUI.getViewModel().getReviewThumb().observe(mCameraUI.getActivity(), new Observer<Thumbnail>() {
            @Override
            public void onChanged(Thumbnail thumbnail) {
                mThumbnail = thumbnail;

                if (mThumbnail != null) {
                    show();
                    if (mThumbnail.getBitmap() != null) {
                        boolean mirror = false;
                        Bitmap bitmap = mThumbnail.getBitmap();
                        //从缩略图中获取的bitmap数据，如果宽比高大，说明是静态横屏
                        if (bitmap.getWidth() > bitmap.getHeight()) {
                            // The angle is the capture orientation plus 90; for example, a capture
                            // orientation of 0 rotates the bitmap by 90 degrees.
                            bitmap = BitmapUtils.rotateBitmap(bitmap, mSettingContext.getCaptureOrientation() + 90, true);
                        }

                        // Mirroring applies only to front-camera captures in entry way 2; every
                        // other capture is shown as delivered.
                        if (mSettingContext.getEntryWay() == 2 && Utils.isFrontCamera(mCameraUI.getCameraId())) {
                            mirror = true;
                        }
                        bitmap = mirror ? BitmapUtils.mirrorConvert(bitmap) : bitmap;
                        mReviewImage.setImageBitmap(bitmap);
                    }
                } else {
                    hide();
                }
            }
        });
    }

    protected void initUiNodeComponent() {
        if (mReviewContainer != null) {
            mCancelButton = (RotateImageView) mReviewContainer.findViewById(R.id.btn_cancel);
            mCancelButton.setOnClickListener(this);
            mOkButton = (RotateImageView) mReviewContainer.findViewById(R.id.btn_done);
            mOkButton.setOnClickListener(this);
            mRetakeButton = (RotateImageView) mReviewContainer.findViewById(R.id.btn_retake);
            mRetakeButton.setOnClickListener(this);
            mPlayButton = (RotateImageView) mReviewContainer.findViewById(R.id.btn_play);
            // Visibility is fixed here from the entry way and is not re-evaluated later.
            mPlayButton.setVisibility(mSettingContext.getEntryWay() == 2 ? View.VISIBLE : View.GONE);
            mPlayButton.setOnClickListener(this);
            mReviewImage = mReviewContainer.findViewById(R.id.review_image);
            mBtnBar = mReviewContainer.findViewById(R.id.review_btn_bar);
        }
    }

    /**
     * The height is the screen width divided by the ratio, for example a width of 1080 and a ratio
     * of 0.75 give 1440; an equal ratio returns early to avoid a redundant relayout.
     */
    public void updateReviewImageLayout(float ratio) {
        if (mCurrentRatio == ratio) return;
        mCurrentRatio = ratio;
        int displayWidth = ContextUtil.sScreenW;
        FrameLayout.LayoutParams reviewImageParams = (FrameLayout.LayoutParams) mReviewImage.getLayoutParams();
        reviewImageParams.width = displayWidth;
        reviewImageParams.height = (int) (displayWidth / mCurrentRatio);
        mReviewImage.setLayoutParams(reviewImageParams);
        mReviewImage.setScaleType(ImageView.ScaleType.FIT_START);

    }

    /**
     * Compares where the bottom of a centered image would fall against the top edge of the button
     * bar. If the image would dip below the bar, it is pinned to the start for orientation 270 or
     * to the end for 90, and other orientations keep the current type. Example: maxHeight 2340, no
     * navigation bar, bar height 300 give a baseline of 2040; a 1440 image gives a center of 1170
     * + 720 = 1890, which is not past the baseline, so FIT_CENTER is used.
     */
    private void setScaleType(int orientation) {
        int imageDisplayHeight = getImageDisplayHeight(mReviewImage);
        int maxHeight = Math.max(ContextUtil.sScreenH, ContextUtil.sScreenW);
        int baseLine = maxHeight - mBtnBar.getHeight() - ContextUtil.sNavigationBarHeight;
        int center = (maxHeight - ContextUtil.sNavigationBarHeight) / 2 + imageDisplayHeight / 2;
        LogUtil.i(TAG, "setScaleType: bottom = " + center + "     baseLine = " + baseLine);

        ImageView.ScaleType scaleType = mReviewImage.getScaleType();
        if (center > baseLine) {
            if (orientation == 270) {
                scaleType = ImageView.ScaleType.FIT_START;
            }
            if (orientation == 90) {
                scaleType = ImageView.ScaleType.FIT_END;
            }
        } else {
            scaleType = ImageView.ScaleType.FIT_CENTER;
        }

        // Applies the scale type only when it changed.
        if (scaleType != mReviewImage.getScaleType()) {
            LogUtil.d(TAG, "setScaleType , scaleType = " + scaleType);
            mReviewImage.setScaleType(scaleType);
        }

    }

    /**
     * Multiplies the drawable's intrinsic size by the matrix scale entries, index 0 for x and
     * index 4 for y. When mOrientation is 90 or 270 the view is rotated, so the scaled width is
     * what appears as height. For example, an intrinsic width of 3000 at scale 0.36 gives 1080.
     */
    public int getImageDisplayHeight(ImageView imageView) {
        Matrix m = imageView.getImageMatrix();
        float[] value = new float[10];
        // 获得矩阵中的缩放元素
        m.getValues(value);
        // 获得imageView缩放后图片的实际宽和高

        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            // With no drawable set there is nothing to measure, so the height counts as 0.
            return 0;
        } else {
            float width = (float) drawable.getIntrinsicWidth();
            float height = (float) drawable.getIntrinsicHeight();

            int wInView = (int) (width * value[0]);
            int hInView = (int) (height * value[4]);

            int realHeightInView;
            realHeightInView = (mOrientation == 90 || mOrientation == 270) ? wInView : hInView;

            LogUtil.d(TAG, "getImageDisplayHeight, Height = " + realHeightInView);
            return realHeightInView;

        }


    }

    @Override
    public void refresh() {
        onRefreshData();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        // Rotates the whole review container to the new device orientation.
        com.taltato.camera.ui.utils.Utils.setOrientation(mContentView, orientation, true);
    }

    /**
     * Callbacks for the review actions: redo, confirm and cancel match the buttons above, plus
     * finishing with a result and launching a video player.
     */
    public interface CameraReviewNodeInterface {
        void onThirdPartyRedoClick();
        void onThirdPartyFinishClick(boolean success, Uri uri, Intent intent);

        void onThirdPartyConfirmClick();

        void onThirdPartyCancelClick();

        void launchVideoPlayer(FragmentActivity mActivity, Uri mPreviewThumblUri) ;
    }
}
