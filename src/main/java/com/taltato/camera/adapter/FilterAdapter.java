/*
 * Shows one live camera thumbnail per entry of Effects.EffectNameList, each rendered with that
 * effect into its own TextureView. updateTexture runs with an EGL context current. It creates an
 * EglCore from that context once, renders the camera texture center-cropped into an item-sized
 * FBO, and sets that texture as input to the single shared MorphoEffectFilter. Each holder's
 * onDraw then targets its own WindowSurface, switches the filter to its effect and renders, all
 * under mLock.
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
import com.taltato.common.glcontext.TextureRecoder.EglCore;
import com.taltato.common.glcontext.TextureRecoder.WindowSurface;
import com.taltato.common.glcontext.glrender.BasicTexture;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterHolder>{
    public static final String TAG = "FilterAdapter";
    /**
     * Degrees; only 90 and 270 change what onDraw does, through the glass parameters.
     */
    protected int mOrientation;
    private int mUnCroppedRenderWidth;
    private int mUnCroppedRenderHeight;
    private boolean isFront;

    public class FilterHolder extends RecyclerView.ViewHolder {
        public final View mRoot;
        public final TextureView mTextureView;
        public SurfaceTexture mSurfaceTexture;
        private WindowSurface mInputWindowSurface;
        public String mEffectName;

        /**
         * Stores this position's effect name and records the SurfaceTexture once available; onDraw
         * does nothing until then.
         */
        public void bind(int position) {
            mEffectName = Effects.EffectNameList[position];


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
                    synchronized (mLock) {
                        release();
                        mSurfaceTexture = null;
                    }
                    // Returning true means the TextureView releases the SurfaceTexture
                    // itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                }
            });
        }

        public FilterHolder(View view) {
            super(view);
            mRoot = view;
            mTextureView = (TextureView)view.findViewById(R.id.texture_view);
        }

        /**
         * Also called from the destroyed callback under the same lock; a later onDraw recreates
         * the surface if one is present.
         */
        public void release() {
            synchronized (mLock) {
                if(mInputWindowSurface != null) {
                    mInputWindowSurface.release();
                    mInputWindowSurface = null;
                }
            }
        }

        public void onDraw() {
            synchronized (mLock) {

                // Skips drawing until updateTexture has built the EglCore and this item's surface
                // exists.
                if(mSurfaceTexture == null
                        || mMorphoEffectFilter == null
                        || mEglCore == null){
                    return;
                }

                // One window surface per SurfaceTexture; the destroyed callback clears both, so a
                // replacement surface gets a new one.
                if(mInputWindowSurface == null) {
                    mInputWindowSurface = new WindowSurface(mEglCore, mSurfaceTexture);
                }
                mInputWindowSurface.makeCurrent();
                GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                mMorphoEffectFilter.setEffect(mEffectName);
                // The filter is shared, so every draw sets its effect and parameters again. "none"
                // renders with no parameters, "glass" uses GlassFilterParams, and the rest take
                // Effects.getParamsByFilterName.
                if(!"none".equals(mEffectName)) {
                    if("glass".equals(mEffectName)) {
                        Effects.GlassFilterParams paramsGlass = new Effects.GlassFilterParams();
                        // Landscape orientations set fixed x and y strengths and ro; others keep a
                        // freshly built GlassFilterParams.
                        if(mOrientation == 90|| mOrientation == 270) {
                            paramsGlass.x_str = 80;
                            paramsGlass.y_str = 46;
                            paramsGlass.ro = 1;
                        }
                        mMorphoEffectFilter.setParameter(mEffectName, paramsGlass);
                    } else {
                        mMorphoEffectFilter.setParameter(mEffectName, Effects.getParamsByFilterName(mEffectName));
                    }
                }
                // Shows the rendered frame on the TextureView and detaches the context so another
                // holder's surface can be made current.
                mMorphoEffectFilter.rendering();
                mInputWindowSurface.swapBuffers();
                mEglCore.makeNothingCurrent();
            }
        }

    }

    /**
     * Shared by all holders and updateTexture, so texture upload, drawing and surface release
     * never run at the same time.
     */
    private final Object mLock = new Object(); // Object Lock;
    private MorphoEffectFilter mMorphoEffectFilter; // Filter effect
    private EglCore mEglCore; // Hold a reference to GL context

    public FilterAdapter(){
        mMorphoEffectFilter = new MorphoEffectFilter(MorphoEffectFilter.PREVIEW_MODE); // Init with preview mode
        mMorphoEffectFilter.init();
        // isFront is false during construction, so the initial orientation is 90 and the flip is
        // false; setFront applies the real value later.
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
    public FilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.effect_item, parent, false));
    }

    @Override
    public void onBindViewHolder(FilterHolder holder, int position) {
        // Each holder keeps its own listener and window surface, so it is not recycled.
        // getItemViewType returning the position also stops reuse across positions.
        holder.setIsRecyclable(false);
        holder.bind(position);
    }

    public int getItemCount() {
        return Effects.EffectNameList.length;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    private ShaderHelper mShaderCamToTextureThumb;
    private ShaderHelper.TextureFBO mCamTextureThumb;
    private boolean mShaderForCamHasInit = false;
    /**
     * Builds the crop shader and the render_w by render_h FBO on the first call and whenever the
     * uncropped frame size changes; other calls return at once.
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
        // Crops the longer side around its center. Example: 1080x1920 takes the else branch, with
        // bottom = 0.5 - 1080/1920/2 = 0.21875 and top = 0.78125, keeping the middle 0.5625 of the
        // height.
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
     * Needs the caller's EGL context current, since it seeds the EglCore on the first call and
     * carries the FBO pass. The steps run in order: crop into the FBO, set the viewport to the
     * thumbnail size, latch the next camera frame, then give the FBO texture to the filter.
     */
    public void updateTexture(Context context, BasicTexture texture, SurfaceTexture surfaceTexture, int UnCroppedRenderWidth, int UnCroppedRenderHeight) {
        synchronized (mLock) {
            if(mEglCore == null) {
                mEglCore = new EglCore(EGL14.eglGetCurrentContext(), 1);
            }
            // The same dimension for both sides gives a square thumbnail that matches the square
            // crop.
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
     * Read at the next onDraw; nothing is redrawn here.
     */
    public void setOrientation(int orientation) {
        this.mOrientation = orientation;
    }
}
