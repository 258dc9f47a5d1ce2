/*
 * Renders the tele helper TextureView from a second camera stream, which feeds its own
 * SurfaceTexture bound to an external OES texture. The outer node finds the view, wraps it in
 * TelGLRenderLayer and adds that layer to the preview view, and setVisible toggles both the view
 * and the layer. On the render thread, draw only sizes and creates resources: the OES texture, the
 * SurfaceTexture handed out through the UI event proxy, an EGL core sharing the current context, a
 * window surface on the view, and two shader helpers. Each new frame then triggers
 * onFrameAvailable, which draws the texture through an offscreen FBO into the view and swaps
 * buffers.
 */
package com.taltato.camera.ui.uicontext;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.galvetec.util.render.ShaderHelper;
import com.taltato.camera.R;
import com.taltato.camera.adapter.FilterAdapter;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractUINode;
import com.taltato.camera.ui.glui.GLRenderLayer;
import com.taltato.camera.ui.glui.MyShaderHelper;
import com.taltato.common.glcontext.TextureRecoder.EglCore;
import com.taltato.common.glcontext.TextureRecoder.WindowSurface;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.utils.LogUtil;

/**
 * 长焦辅助view 对应辅助TextureView
 */
public class TeleHelpViewUINode extends AbstractUINode {
    static final String TAG = "TeleHelpViewUINode";
    TextureView mTextureView;
    int mHeight;
    private final GLRenderLayer mRenderLayer;
    boolean isVisible = false;


    /**
     * Shares GL resources between draw, which builds them, and onFrameAvailable, which uses them;
     * mWidth and mHeight set in draw size both the FBO and the viewport.
     */
    static class TelGLRenderLayer extends GLRenderLayer implements SurfaceTexture.OnFrameAvailableListener {
        WindowSurface mWindowSurface;
        ShaderHelper mShaderHelper;
        ShaderHelper mShaderHelperOes;
        EglCore mEglCore;
        ExtTexture mExtTexture;
        ShaderHelper.TextureFBO mTextureFBO = null;
        TeleHelpViewUINode mViewUINode;
        int mWidth, mHeight;
        int mViewHeight;
        boolean isInitialized = false;
        private SurfaceTexture mImageWriterSurfaceTexture;

        protected TelGLRenderLayer(TeleHelpViewUINode viewUINode) {
            super(viewUINode.mContext, -1);
            mViewUINode = viewUINode;
        }

        @Override
        public void draw(ExtTexture mainPreviewTexture, SurfaceTexture mainPreviewSurfaceTexture, GLCanvas canvas) {
            // Nothing is set up until the proxy, the view and the view's own SurfaceTexture all
            // exist, so earlier calls leave every resource null.
            if (mViewUINode.mUiEventProxy == null || mViewUINode.mTextureView == null
                    || mViewUINode.mTextureView.getSurfaceTexture() == null) {
                return;
            }
            // Height is the view width times the main preview's width-to-height ratio: a 1920x1080
            // main texture and a 540-pixel-wide view give ratio 1.777… and height 960.
            float ratio = mainPreviewTexture.getWidth() * 1.0f / mainPreviewTexture.getHeight();
            mWidth = mViewUINode.mTextureView.getWidth();
            // A zero width, as before layout, would give a zero-sized texture, so the frame is
            // skipped.
            if (mWidth == 0) return;
            int height = (int) (mWidth * ratio);
            if (height != mHeight) {
                mHeight = height;
                mViewHeight = mViewUINode.mTextureView.getHeight();
                LogUtil.d(TAG, "ReSize :" + mWidth + "x" + mHeight + " mViewHeight:" + mViewHeight);
            }
            // Rebuilds when there is no texture yet, when its size no longer matches, or when the
            // SurfaceTexture was released; an existing texture object is reused and only resized.
            if (mExtTexture == null
                    || mExtTexture.getWidth() != mWidth
                    || mExtTexture.getHeight() != mHeight
                    || (mImageWriterSurfaceTexture != null && mImageWriterSurfaceTexture.isReleased())) {
                //重新初始化SurfaceTexture
                LogUtil.d(TAG, "ReSize E ");
                if (mExtTexture == null) {
                    mExtTexture = new ExtTexture(canvas, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
                }
                mExtTexture.setSize(mWidth, mHeight);
                // A fresh SurfaceTexture is made only when none exists or the old one is released;
                // it wraps the OES texture id so updateTexImage fills that texture, and this layer
                // listens for its frames.
                if (mImageWriterSurfaceTexture == null || mImageWriterSurfaceTexture.isReleased()) {
                    LogUtil.d(TAG, "ReSize new SurfaceTexture:" + mExtTexture.getId());
                    mImageWriterSurfaceTexture = new SurfaceTexture(mExtTexture.getId());
                    mImageWriterSurfaceTexture.setOnFrameAvailableListener(this);
                }
                mImageWriterSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
                // The proxy is told again after every rebuild, so the producer sees the new buffer
                // size or the new SurfaceTexture.
                mViewUINode.mUiEventProxy.onTeleHelperViewSurfaceTextureAvailable(mImageWriterSurfaceTexture);
            }
            if (mWindowSurface == null) {
                // The EglCore shares the context current on this thread, so the OES texture
                // created through the canvas is usable when the window surface is made current in
                // onFrameAvailable.
                mEglCore = new EglCore(EGL14.eglGetCurrentContext(), 1);
                mWindowSurface = new WindowSurface(mEglCore, mViewUINode.mTextureView.getSurfaceTexture());
            }
            // The helper initialized with 0 draws the FBO's 2D texture, and the one initialized
            // with 1 draws the external OES texture.
            if (mShaderHelper == null) {
                mShaderHelper = new MyShaderHelper();
                mShaderHelper.initShader(0);
            }
            if (mShaderHelperOes == null) {
                mShaderHelperOes = new MyShaderHelper();
                mShaderHelperOes.initShader(1);
            }
        }

        /**
         * The window surface is released before the EglCore it was created from.
         */
        void releaseAll() {
            if (mExtTexture != null) {
                mExtTexture.recycle();
            }
            if (mImageWriterSurfaceTexture != null) {
                mImageWriterSurfaceTexture.release();
            }
            if (mWindowSurface != null) {
                mWindowSurface.release();
            }
            if (mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }
            if (mTextureFBO != null) {
                mTextureFBO.release();
            }
            mShaderHelper.finalizeShader();
            mShaderHelperOes.finalizeShader();
            isInitialized = false;
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Relies on draw having created the window surface, the shader helpers and
            // mExtTexture; making the window surface current binds the shared context on the
            // thread delivering the frame.
            mWindowSurface.makeCurrent();
            try {
                // The matrix is reset first, so if latching throws before the transform is copied,
                // drawing goes on with the identity; any exception is swallowed and the frame is
                // still drawn.
                Matrix.setIdentityM(mShaderHelper.mMVPMatrix, 0);
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(mShaderHelper.mMVPMatrix);
            } catch (Exception ingore) {
            }
            // The FBO follows the size last computed in draw and is replaced, not resized, when
            // that size changes.
            if (mTextureFBO == null || mTextureFBO.mWidth != mWidth || mTextureFBO.mHeight != mHeight) {
                if (mTextureFBO != null) {
                    mTextureFBO.release();
                }
                mTextureFBO = new ShaderHelper.TextureFBO(mWidth, mHeight);
            }
            GLES20.glViewport(0, 0, mWidth, mHeight);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // The first pass renders the external texture into the FBO. The second pass draws the
            // FBO texture to the window using the SurfaceTexture transform shifted by one unit in
            // x and y.
            ShaderHelper.activateFBO(mTextureFBO);
            mShaderHelperOes.renderTexture(mExtTexture.getId());
            ShaderHelper.inactivateFBO();
            Matrix.translateM(mShaderHelper.mMVPMatrix, 0, 1.0f, 1.0f, 0.0f);
            mShaderHelper.renderTexture(mTextureFBO.mTexture[0]);
            mWindowSurface.swapBuffers();
        }
    }


    /**
     * Requires the layout to contain the view with id tele_help_view; the layer is registered with
     * the preview view at construction, before any visibility change.
     */
    public TeleHelpViewUINode(ViewGroup cameraUi, CameraUIContext context, UiEventProxy uiEventProxy) {
        super(cameraUi, context, uiEventProxy);
        mTextureView = cameraUi.findViewById(R.id.tele_help_view);
        mRenderLayer = new TelGLRenderLayer(this);
        mCameraPreviewView.addLayer(mRenderLayer);
    }

    public void setFilterAdapter(FilterAdapter mFilterAdapter) {
    }

    /**
     * Acts only on a real change and when a view is present; isVisible starts false, so a first
     * setVisible(false) does nothing. The view change is posted to the view's thread, while the
     * layer is set at once, to 0 for visible and 1 for hidden.
     */
    public void setVisible(boolean visible) {
        if (mTextureView != null && isVisible != visible) {
            isVisible = visible;
            LogUtil.d(TAG, "mTextureView : " + mTextureView + ",setVisible:" + visible);
            mTextureView.post(() -> {
                mTextureView.setVisibility(visible ? View.VISIBLE : View.GONE);
            });
            mRenderLayer.setVisibility(visible ? 0 : 1);
        }
    }
}
