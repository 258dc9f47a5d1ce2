/*
 * Draws the camera preview through the shared renderer into a computed render area, then lets its
 * children draw on top: the optional panorama and watermark views and any added layers. When the
 * renderer reports a change, onRenderAreaChange places the preview at the full view width, derives
 * its height from the source aspect ratio and takes the top offset from getScreenNailMarginTop. A
 * changed area is pushed to every child, the blur animation and the listener. onMessage starts
 * rotate, blur and fade animations and forwards orientation changes, and geGLView finds children
 * by the ids used at construction.
 */
package com.taltato.camera.ui.glui;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.taltato.camera.R;
import com.taltato.camera.ui.glui.animation.AlphaAnimation;
import com.taltato.camera.ui.glui.animation.BlurAnimation;
import com.taltato.camera.ui.glui.animation.RotateAnimation;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.List;

public class CameraGLView extends GLView {
    private static final String DEBUG_TAG = "DEBUG_CameraGLView";
    private static final String TAG = "CameraGLView";

    private GLView.Listener mGLViewListener;
    /**
     * Updated from the GL root's compensation on each layout and from the orientation message.
     */
    private int mRotation;

    RotateAnimation mRotateAnimation = new RotateAnimation(0, 360, 300);
    private BlurAnimation mBlurAnimation = new BlurAnimation(this);
    private AlphaAnimation mAlphaAnimation = new AlphaAnimation(0, 1);
    /**
     * The last area pushed to children; each newly computed area is compared against it so that an
     * unchanged area is not sent again.
     */
    protected Rect mRenderArea = new Rect();

    private CameraPanoGLView mPanoGLView;
    private CameraWaterMarkGLView mWaterMarkGLView;
    private int mRenderWidth;
    private int mRenderHeight;
    private int mRenderX;
    private int mRenderY;

    public CameraGLView(Context context, int id, CameraPreviewRender renderer) {
        super(context, id, renderer);

        // The overlays exist only when their product flags are on, so mPanoGLView and
        // mWaterMarkGLView may stay null and each use checks them.
        if (ProductConfig.isSupportPanorama) {
            mPanoGLView = new CameraPanoGLView(context, 2048, renderer);
            mPanoGLView.setVisibility(INVISIBLE);
            addChild(mPanoGLView);
        }

        if (ProductConfig.isSupportOdmDemoWaterMark) {
            mWaterMarkGLView = new CameraWaterMarkGLView(context, 2304, renderer);
            mWaterMarkGLView.setVisibility(INVISIBLE);
            addChild(mWaterMarkGLView);
        }

        // Render-area recomputation is driven by the renderer. setListener must have been called
        // before the first change yields a non-empty area, because the listener is used there
        // without a null check.
        renderer.setOnRenderAreaChangeListener(this::onRenderAreaChange);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;

        int rotation = getGLRoot().getCompensation();
        if (mRotation != rotation) {
            mRotation = rotation;
        }

        if (mPanoGLView != null) {
            // Children get the same bounds that were passed to this view.
            mPanoGLView.layout(left, top, right, bottom);
        }

        if (mWaterMarkGLView != null) {
            mWaterMarkGLView.layout(left, top, right, bottom);
        }
        LogUtil.v(TAG, "onLayout " + w + "x" + h);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
    }

    public void setListener(Listener listener) {
        mGLViewListener = listener;
    }


    @Override
    public void render(GLCanvas canvas) {
        // The preview is drawn first and the children afterwards through super.render, so the
        // overlays appear above it.
        if (mCameraPreviewRender != null) {
            mCameraPreviewRender.draw(canvas, mRenderX, mRenderY, mRenderWidth, mRenderHeight);
        }
        super.render(canvas);
    }

    @Override
    protected boolean onMessage(int what, int arg1, int arg2, Object obj) {
        switch (what) {
            case 5379:
                LogUtil.v(TAG, "CMD_START_SWITCH_CAMERA_ANIMATION mDir=" + arg1);
                // Each animation is configured and started between lockRendering and
                // unlockRendering.
                lockRendering();
                // An arg1 of 1 turns from 0 to 180 degrees and any other value turns from 180 back
                // to 0, over 500 ms about the view's centre.
                if (arg1 == 1) {
                    mRotateAnimation.setRotate(0f, 180f, 500, getWidth() / 2, getHeight() / 2);
                } else {
                    mRotateAnimation.setRotate(180f, 0f, 500, getWidth() / 2, getHeight() / 2);
                }
                startAnimation(mRotateAnimation);
                unlockRendering();
                break;
            case 5390:
                // obj must be a Float: null fails on unboxing with a NullPointerException and any
                // other type fails the cast.
                mBlurLevel = (Float) obj;
                LogUtil.v(TAG, "CMD_SET_BLUR_LEVEL " + mBlurLevel);
                break;
            case 5377:
                LogUtil.v(TAG, "CMD_START_BLUR mBlurAnimation=" + mBlurAnimation.hashCode());

                lockRendering();
                // arg1 is the duration and arg2 the target level. The blur runs from 0 up to arg2,
                // mBlurLevel takes the target at once and the last state is kept. The stop case
                // runs arg2 back to 0 and zeroes mBlurLevel immediately.
                mBlurAnimation.setAnimDuration(arg1);
                mBlurAnimation.setBlurLevel(0, arg2);
                mBlurLevel = arg2;
                mBlurAnimation.setKeepLastStatus(true);
                mBlurAnimation.startToBlur();
                startAnimation(mBlurAnimation);
                unlockRendering();
                break;
            case 5378:
                LogUtil.v(TAG, "CMD_STOP_BLUR");
                lockRendering();
                mBlurAnimation.setAnimDuration(arg1);
                mBlurAnimation.setBlurLevel(arg2, 0);
                mBlurAnimation.setKeepLastStatus(false);
                mBlurLevel = 0f;
                startAnimation(mBlurAnimation);
                unlockRendering();
                break;
            case 5380:
                LogUtil.v(TAG, "CMD_FADE_OUT=" + arg1);
                lockRendering();
                // The fade-out from 1 to 0 keeps its final state, while the fade-in from 0 to 1
                // sets keep-last-status to false; arg1 is the duration in both.
                mAlphaAnimation.setKeepLastStatus(true);
                mAlphaAnimation.setDuration(arg1);
                mAlphaAnimation.setAlpha(1, 0);
                startAnimation(mAlphaAnimation);
                unlockRendering();
                break;
            case 5381:
                LogUtil.v(TAG, "CMD_FADE_IN=" + arg1);
                lockRendering();
                mAlphaAnimation.setKeepLastStatus(false);
                mAlphaAnimation.setDuration(arg1);
                mAlphaAnimation.setAlpha(0, 1);
                startAnimation(mAlphaAnimation);
                unlockRendering();
                break;
            case 5475:
                if (Log.isLoggable(DEBUG_TAG, Log.DEBUG))
                    LogUtil.d(DEBUG_TAG, "change oritentation arg1=" + arg1);
                // The new orientation is stored and forwarded to the renderer if one is attached.
                mRotation = arg1;
                if(mCameraPreviewRender!=null) {
                    mCameraPreviewRender.onOrientationChange(arg1);
                }
                break;

            default:
                break;
        }
        // Every message, known or not, reports as handled.
        return true;
    }

    @Override
    protected void onResume() {
        LogUtil.d(TAG, "onResume: ");
        super.onResume();
    }

    @Override
    public void onPause() {
        LogUtil.d(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy: ");
        if(mBlurAnimation!=null) {
            // The blur animation is destroyed before the base class tears the view down.
            mBlurAnimation.destroy();
        }
        super.onDestroy();
    }

    /**
     * Returns the preview's top offset for a w by h source, chosen by its aspect ratio and the
     * device screen flags; a combination that no branch matches returns 0.
     */
    private int getScreenNailMarginTop(int w, int h) {

        float ratio = (float) w / h;
        float aspectRatio16v9 = 16.0f / 9;
        float aspectRatio4v3 = 4.0f / 3;
        float aspectRatio3v2 = 3.0f / 2;
        float aspectRatio11v9 = 11.0f / 9;

        float scaleFactor = 0.03f;
        float diff = Math.abs(ratio - aspectRatio11v9);//1.22

        int screenW = ContextUtil.sScreenW;
        int screenH = ContextUtil.sScreenH;

        boolean is11v9Preview;
        int t = 0;

        // 11:9 is matched within 0.03, while 1:1, 4:3 and 3:2 need exact float equality; 1440/1080
        // yields the same float as 4f/3, so that source takes the 4:3 branch.
        is11v9Preview = diff <= scaleFactor;
        // 1:1 is tested before 11:9. The 11:9 branch applies only on 18:9, 19:9 or 20:9 screens,
        // so elsewhere an 11:9 source falls through to the later tests.
        if (ratio == 1.0f) {
            if (ProductConfig.isDeviceSupport18_9 || ProductConfig.isDeviceSupport19_9 || ProductConfig.isDeviceSupport20_9) {
                t = screenH - screenW - mContext.getResources().getDimensionPixelSize(R.dimen.preview_margin_bottom_1_1);
            } else if (ProductConfig.isDeviceSupport16_10) {
                t = mContext.getResources().getDimensionPixelSize(R.dimen.top_bar_height);
            } else {
                // On a 1080-wide screen this is 1080*4/3 - 1080 = 360.
                t = screenW * 4 / 3 - screenW;
            }
        } else if (is11v9Preview && (ProductConfig.isDeviceSupport18_9 || ProductConfig.isDeviceSupport19_9 || ProductConfig.isDeviceSupport20_9)) {
            t = (screenH - screenW * 11 / 9) - mContext.getResources().getDimensionPixelSize(R.dimen.preview_margin_bottom_4_3);
        } else if (ratio == aspectRatio4v3) {
            if (ProductConfig.isDeviceSupport18_9 || ProductConfig.isDeviceSupport19_9 || ProductConfig.isDeviceSupport20_9) {
                // On a 1080x2160 screen a 4:3 source gives 2160 - 1440 minus the 4:3 bottom margin
                // dimension.
                t = screenH - (int) (screenW * ratio) - mContext.getResources().getDimensionPixelSize(R.dimen.preview_margin_bottom_4_3);
            } else if (ProductConfig.isDeviceSupport16_10) {
                t = mContext.getResources().getDimensionPixelSize(R.dimen.top_bar_height)
                        + mContext.getResources().getDimensionPixelSize(R.dimen.preview_16_10_margin_top_complement);
            } else {
                t = mContext.getResources().getDimensionPixelSize(R.dimen.top_bar_height);
            }
        } else if (Math.abs(ratio - aspectRatio16v9) < 0.03) {
            int w16_9 = screenW * 16 / 9;
            if (ProductConfig.isDeviceSupport18_9 || ProductConfig.isDeviceSupport20_9) {
                t = screenH - mContext.getResources().getDimensionPixelOffset(R.dimen.preview_margin_bottom_16_9) - w16_9;
            } else if (ProductConfig.isDeviceSupport19_9) {
                t = screenH - mContext.getResources().getDimensionPixelOffset(R.dimen.video_16v9_on_19v9screen_margin_bottom) - w16_9;
            }
        } else if (ratio == aspectRatio3v2) {
            if (ProductConfig.isDeviceSupport18_9 || ProductConfig.isDeviceSupport20_9) {
                t = mContext.getResources().getDimensionPixelOffset(R.dimen.video_3v2_top_bar_height);
            } else if (ProductConfig.isDeviceSupport19_9) {
                t = mContext.getResources().getDimensionPixelOffset(R.dimen.top_bar_height);
            }
        }
        return t;
    }

    private void onRenderAreaChange() {
        final CameraPreviewRender renderer = mCameraPreviewRender;
        if (renderer == null) {
            return;
        }

        final int srcW = renderer.getWidth();
        final int srcH = renderer.getHeight();
        mRenderX = 0;
        int t = getScreenNailMarginTop(srcW, srcH);
        mRenderY = t;
        // The preview spans the view's full width and its height scales by srcW/srcH: a 1440x1080
        // source in a 1080-wide view gives 1080 * 1.333 = 1440.
        mRenderWidth = getWidth();
        mRenderHeight = (int) (mRenderWidth * ((float) srcW / srcH));

        Rect render = new Rect(mRenderX, mRenderY, mRenderX + mRenderWidth,
                mRenderY + mRenderHeight);
        // The renderer gets the preview width but the view's full height, not the computed preview
        // height.
        renderer.setPreviewFrameLayoutSize(mRenderWidth, getHeight());
        if (LogUtil.isLoggable(Log.DEBUG)) {
            LogUtil.d(TAG, "onRenderAreaChange, camera screen nail size = (" + srcW + " x " + srcH
                    + "), render new = " + render + ", old = " + mRenderArea + "");
        }

        // Only update the render area if it has value and is different.
        if (mRenderWidth != 0 && mRenderHeight != 0 && !render.equals(mRenderArea)) {
            // Each child receives the same Rect instance, including layers added through the
            // wrapper, and so does the blur animation, before the listener is told and the area is
            // stored.
            List<GLView> childs = getChildren();
            if (childs != null) {
                for (GLView child : childs) {
                    child.setPreviewRect(render);
                }
            }

            if (mBlurAnimation != null) {
                mBlurAnimation.setPreviewRect(render);
            }
            mGLViewListener.notifyRenderAreaUpdate(render);
            mRenderArea = render;
        }
    }

    /**
     * Returns the overlay constructed with the given id, or null for any other id or when that
     * overlay's product flag was off.
     */
    public GLView geGLView(int type) {
        switch (type) {
            case 2048:
                return mPanoGLView;
            case 2304:
                return mWaterMarkGLView;
            default:
                return null;
        }
    }

}
