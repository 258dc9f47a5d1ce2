/*
 * Renders a row of live camera thumbnails, each passed through its own colour-mode effect, into
 * the TextureViews of a RecyclerView. updateTexture runs on a thread whose EGL context is current.
 * On first use it builds an EglCore from that context; on each call it draws the camera texture
 * center-cropped into an item-sized FBO and hands that FBO's texture to the one MorphoEffectFilter
 * shared by all items. Each holder's onDraw then makes its own WindowSurface current, sets the
 * filter to its effect, renders and swaps. updateTexture, onDraw and surface teardown all
 * synchronize on mLock.
 */
package com.taltato.camera.adapter;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galvetec.rapideffect.jni.MorphoEffectFilter;
import com.galvetec.util.render.ShaderHelper;
import com.taltato.camera.R;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.ui.commonui.RotateTextView;
import com.taltato.common.glcontext.TextureRecoder.EglCore;
import com.taltato.common.glcontext.TextureRecoder.WindowSurface;
import com.taltato.common.glcontext.glrender.BasicTexture;

public class ColorModeAdapter extends RecyclerView.Adapter<ColorModeAdapter.ColorModeHolder> {
    public static final String TAG = "ColorModeAdapter";
    /**
     * Degrees; onDraw checks for 90 or 270 to choose landscape glass parameters, and bind passes
     * it to each label.
     */
    protected int mOrientation;

    /**
     * An index into Effects.EffectNameList. Any value above 0 makes every item render that one
     * filter instead of its own colour mode, while 0 or less keeps the per-item modes. Only later
     * onDraw calls see the change.
     */
    public void setFilterIndex(int filter_index) {
        this.mFilterIndex = filter_index;

    }
    private int mFilterIndex;

    private int mUnCroppedRenderWidth;
    private int mUnCroppedRenderHeight;


    private boolean isFront;
    private boolean mShaderForCamHasInit = false;
    private ShaderHelper mShaderCamToTextureThumb;
    private ShaderHelper.TextureFBO mCamTextureThumb;

    public class ColorModeHolder extends RecyclerView.ViewHolder {
        public final View mRoot;
        public final TextureView mTextureView;
        public final RotateTextView mTextView;
        public SurfaceTexture mSurfaceTexture;
        private WindowSurface mInputWindowSurface;
        public String mEffectName;

        /**
         * Picks this position's effect name and label, then waits for the TextureView's surface;
         * onDraw returns early until onSurfaceTextureAvailable stores it.
         */
        public void bind(final int position) {
            mEffectName = Effects.ColorModeNameList[position];
            mTextView.setText(Effects.ColorModeIndicatorList[position]);
            mTextView.setOrientation(mOrientation,false);
            mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                    mSurfaceTexture = surfaceTexture;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    // Drops this item's window surface and lets the TextureView release the
                    // SurfaceTexture itself.
                    synchronized (mLock) {
                        release();
                        mSurfaceTexture = null;
                    }
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                }
            });
        }

        public ColorModeHolder(View view) {
            super(view);
            mRoot = view;
            mTextureView = (TextureView)view.findViewById(R.id.texture_view);
            mTextView =  view.findViewById(R.id.text_view);
        }

        public void release() {
            synchronized (mLock) {
                if(mInputWindowSurface != null) {
                    mInputWindowSurface.release();
                    mInputWindowSurface = null;
                }
            }
        }

        public void onDraw(final int position) {
            synchronized (mLock) {

                // Drawing is skipped, not failed, before updateTexture has created the EglCore or
                // before this item's surface exists.
                if(mSurfaceTexture == null
                        || mMorphoEffectFilter == null
                        || mEglCore == null){
                    return;
                }

                // Built lazily once per SurfaceTexture; the destroyed callback clears it, so a
                // replacement surface gets a new one.
                if(mInputWindowSurface == null) {
                    mInputWindowSurface = new WindowSurface(mEglCore, mSurfaceTexture);
                }
                mInputWindowSurface.makeCurrent();
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                // Example: with mFilterIndex 2, every item renders Effects.EffectNameList[2]. With
                // 0, item 3 renders ColorModeNameList[3] with getAutoVividParams(3), and the
                // "none" item gets no parameters.
                if(mFilterIndex > 0 ) {
                    String current_filter = Effects.EffectNameList[mFilterIndex];
                    mMorphoEffectFilter.setEffect(current_filter);
                    if ("glass".equals(current_filter)) {
                        Effects.GlassFilterParams paramsGlass = new Effects.GlassFilterParams();
                        // Glass gets fixed strengths and ro only at 90 or 270 degrees; other
                        // orientations keep a freshly built GlassFilterParams.
                        if (mOrientation == 90 || mOrientation == 270) {
                            paramsGlass.x_str = 80;
                            paramsGlass.y_str = 46;
                            paramsGlass.ro = 1;
                        }
                        mMorphoEffectFilter.setParameter(current_filter, paramsGlass);
                    } else {
                        mMorphoEffectFilter.setParameter(current_filter, Effects.getParamsByFilterName(current_filter));
                    }
                } else{
                    mMorphoEffectFilter.setEffect(mEffectName);
                    if(!"none".equals(mEffectName)) {
                        mMorphoEffectFilter.setParameter(mEffectName, Effects.getAutoVividParams(position));
                    }
                }
                // Renders into the current window surface and shows it, then detaches the context
                // so another holder or updateTexture can make its own surface current.
                mMorphoEffectFilter.rendering();
                mInputWindowSurface.swapBuffers();
                mEglCore.makeNothingCurrent();
            }
        }

        public void onOrientationChanged(int orientation) {
            mTextView.setOrientation(orientation,true);
        }
    }

    private final Object mLock = new Object(); // Object Lock;
    private MorphoEffectFilter mMorphoEffectFilter; // Color mode effect
    private EglCore mEglCore; // Hold a reference to GL context

    /**
     * isFront is still false here, so the filter starts at orientation 90 with setFlip(false,
     * true); setFront reapplies both later.
     */
    public ColorModeAdapter(){
        mMorphoEffectFilter = new MorphoEffectFilter(MorphoEffectFilter.PREVIEW_MODE); // Init with preview mode
        mMorphoEffectFilter.init();
        mMorphoEffectFilter.setOrientation(isFront?270:90);
        mMorphoEffectFilter.setFlip(isFront,true);
    }

    public void setFront(boolean isFront) {
        this.isFront = isFront;
        if(mMorphoEffectFilter!= null) {
            mMorphoEffectFilter.setOrientation(this.isFront?270:90);
            mMorphoEffectFilter.setFlip(this.isFront,true);
        }
    }

    @Override
    public ColorModeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ColorModeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.color_mode_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ColorModeHolder holder, int position) {
        // Each holder keeps its own surface listener and window surface, so it is kept out of
        // recycling. getItemViewType returning the position also stops reuse across positions.
        holder.setIsRecyclable(false);
        holder.bind(position);
    }

    public int getItemCount() {
        return Effects.ColorModeNameList.length;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Builds the crop shader and the render_w by render_h FBO on the first call, and again only
     * when the uncropped frame size changes. A new render_w or render_h alone does not rebuild
     * them.
     */
    public void initShaderForCamTex(int render_w,int render_h,int UnCroppedRenderWidth,int UnCroppedRenderHeight){
        if(mUnCroppedRenderWidth!= UnCroppedRenderWidth||mUnCroppedRenderHeight!= UnCroppedRenderHeight){
            mShaderForCamHasInit = false;
        }
        if(mShaderForCamHasInit) {
            return;
        }
        mShaderForCamHasInit = true;
        mUnCroppedRenderWidth= UnCroppedRenderWidth;
        mUnCroppedRenderHeight= UnCroppedRenderHeight;
        mShaderCamToTextureThumb = new ShaderHelper();
        // Center-crop the camera frame to a square thumbnail
        float left = 0.0F, bottom = 0.0F, right = 1.0F, top = 1.0F;
        // Keeps a centered square of the longer side in texture coordinates. Example: for
        // 1920x1080, left = 0.5 - 1080/1920/2 = 0.21875 and right = 0.78125, a span of 0.5625 of
        // the width. A square frame takes the else branch and keeps the range 0 to 1.
        if (mUnCroppedRenderWidth > mUnCroppedRenderHeight) {
            left = 0.5F - mUnCroppedRenderHeight * 1.0F / mUnCroppedRenderWidth / 2.0F;
            right = 0.5F + mUnCroppedRenderHeight * 1.0F / mUnCroppedRenderWidth / 2.0F;
        } else {
            bottom = 0.5F - mUnCroppedRenderWidth * 1.0F / mUnCroppedRenderHeight / 2.0F;
            top = 0.5F + mUnCroppedRenderWidth * 1.0F / mUnCroppedRenderHeight / 2.0F;
        }
        mShaderCamToTextureThumb.initShaderWithTexCoord(1, left, bottom, right, top);

        mCamTextureThumb = new ShaderHelper.TextureFBO(render_w, render_h);
    }

    /**
     * Needs the caller's EGL context current, since that context seeds the EglCore on the first
     * call. The steps run in order: crop into the FBO, set the viewport to the thumbnail size,
     * latch the next camera frame, then give the FBO texture to the filter.
     */
    public void updateTexture(Context context, BasicTexture texture, SurfaceTexture surfaceTexture, int UnCroppedRenderWidth, int UnCroppedRenderHeight) {
        synchronized (mLock) {
            if(mEglCore == null) {
                mEglCore = new EglCore(EGL14.eglGetCurrentContext(), 1);
            }
            int render_w = context.getResources().getDimensionPixelSize(R.dimen.filter_item_size);
            int render_h = context.getResources().getDimensionPixelSize(R.dimen.filter_item_size);
            initShaderForCamTex( render_w, render_h,UnCroppedRenderWidth,UnCroppedRenderHeight);
            ShaderHelper.activateFBO(mCamTextureThumb);
            mShaderCamToTextureThumb.renderTexture(texture.getId());
            ShaderHelper.inactivateFBO();
            GLES20.glViewport(0, 0, render_w, render_h);
            surfaceTexture.updateTexImage();
            mMorphoEffectFilter.setInputTexture(mCamTextureThumb.mTexture[0], render_w, render_h);
        }
    }

    /**
     * Affects only later binds and draws; labels already on screen change through
     * onOrientationChanged.
     */
    public void setOrientation(int orientation) {
        this.mOrientation = orientation;
    }
}
