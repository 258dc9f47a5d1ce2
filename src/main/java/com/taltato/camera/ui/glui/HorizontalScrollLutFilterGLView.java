/*
 * Renders the live camera preview through a LUT filter shader to draw a scrollable strip of filter
 * items, and tracks which filter is selected. A background task reads shader source from assets
 * and asks a partner content provider for filter names, ids, grayscale flags and LUT bitmaps. It
 * then orders them, inserts a "none" entry, stitches all LUT bitmaps side by side into one bitmap,
 * and builds item rectangles and preference entries. On the GL thread, render copies the camera
 * texture into an input target, runs the shader with the stitched LUT, the none icon and the
 * scroll progress into an output target, and draws that over the inflated scroll layout. Taps,
 * scroll changes and preference callbacks update the selected index and progress, while onPause
 * clears GL flags so the program and textures are rebuilt on the next frame.
 */
package com.taltato.camera.ui.glui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.taltato.camera.R;
import com.taltato.common.api.googlefilter.activities.LookupTable;
import com.taltato.common.api.googlefilter.activities.PartnerContentProviderCaller;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.LutTexture;
import com.taltato.common.glcontext.glrender.RawTexture;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.IconListPreference;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.FileUtils;
import com.taltato.common.utils.LogUtil;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the filter preference's out-status listener, so preference value and override changes
 * are turned into an index into mLuts.
 */
public class HorizontalScrollLutFilterGLView extends GLFilterView implements CameraPreference.PreferenceOutStatusInterface, LutFilterInterface {
    private static final String TAG = "HorizontalScrollLutFilter";
    private static final String DEBUG_TAG = "DEBUG_" + TAG;
    private static final String VERTEX_SHADER_CODE_FILENAME = "filter_vsh.glsl";
    private static final String FRAGMENT_SHADER_CODE_FILENAME = "sq_hscroll_filter_fsh.glsl";
    /**
     * Values for mScrollType, which decides how mTotalRows and mTotalCols are derived once the LUT
     * count is known.
     */
    public static final int HORIZONTAL = 1, VERTICAL = 0, NONE = -1;

    /**
     * Retained only in source, so it has no effect at runtime.
     */
    @Target({ElementType.PARAMETER, ElementType.FIELD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScrollType {
    }

    private static final int VERTEX_COUNT = 4;
    private static final int POSITION_COUNT = 2;
    private static final int TEXTURE_COORDINATE_COUNT = 2;
    private static final int BYTES_PER_FLOAT = 4;
    private static final int POSITION_OFFSET = 0;
    /**
     * Counted in floats, not bytes, because it is applied as a FloatBuffer position before
     * glVertexAttribPointer reads the buffer.
     */
    private static final int TEXTURE_COORDINATE_OFFSET = 2;
    /**
     * Each vertex holds two position floats followed by two texture floats, so (2 + 2) * 4 gives a
     * 16-byte step between vertices.
     */
    private static final int STRIDE_BYTES = (POSITION_COUNT + TEXTURE_COORDINATE_COUNT) * BYTES_PER_FLOAT;
    /**
     * isValidVersion rejects any provider version below this, which makes initRes fail.
     */
    private static final int MINIMIMUM_VALID_PROVIDER_VERSION = 1;
    public static final int NO_INDEX = -1;
    /**
     * Size of the grayscale flag array uploaded as one float-array uniform; LUTs past the 64th get
     * no flag set.
     */
    public static final int MAX_LUTS = 64;
    private int programHandle;
    private int positionHandle;
    private int mvpMatrixHandle;
    private int textureCoordinateHandle;
    private int textureHandle;
    private int isGrayscaleHandle;
    private int showNineTilesHandle;
    private int lutIndexHandle;
    private int lutsCountHandle;
    private int lutHandle;
    private int noneHandle;
    private int progressHandle;
    private int patchHVPaddingHandle;
    private int selectedHVEdgeHandle;
    private int shapeHandle;
    private String vertexShaderCode;
    private String fragmentShaderCode;
    private int mLutsCount;
    /**
     * Position of the "none" entry in mLuts; it starts at 0, which puts none first, and a
     * preferred order containing id 0 moves it.
     */
    private int mNoneIndex;
    private float[] mTransformMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    /**
     * One 1 or 0 per LUT position saying whether that LUT is grayscale, uploaded in full on every
     * filter pass.
     */
    private final float[] mGrayLutArray = new float[MAX_LUTS];

    private boolean mGLProgramCreated = false;

    private HorizontalScrollFilterLayout mTalkBackRoot;
    private List<FilterViewItem> mDatas;
    /**
     * Makes resetFilterPrefEntriesValues fill the preference only once, whichever of binding and
     * loading finishes last.
     */
    private boolean mPrefEntriesValuesReset;
    /**
     * Makes layoutFilterGrid build the item list only once, on the first call that has both a rect
     * and LUTs.
     */
    private boolean mHasRequestedLayout;
    /**
     * Index into mLuts of the selected filter; -1 (NO_INDEX) means nothing matched.
     */
    private int mCurrentLutIndex = -1;
    private int mParentBgColor;
    /**
     * Scroll fraction reported by the layout, uploaded as u_Progress.
     */
    private float mProgress = 0;

    private int mTotalRows, mTotalCols;
    private final int mItemContentSize;
    private int mEffectItemWidth, mEffectItemHeight;
    /**
     * Filter items that fit across the screen; the column value is replaced in the constructor by
     * screen width over item width.
     */
    private float mColInScreen = 5f, mRowInScreen = 1f;
    private int mScrollType = HORIZONTAL;
    private final float[] mHVPaddingRatio;
    private final float[] mSelectedHVEdgeRatio;
    /**
     * Holds {rows, columns} for u_Shape, captured once from mRowInScreen and mColInScreen in the
     * constructor.
     */
    private final float[] mShape;
    private final int mBgColor;

    private List<LookupTable> mLuts;
    private Bitmap mNoneBitmap;
    private Bitmap mStitchedLutBitmap;
    private IconListPreference mPrefer;
    private InitResTask mInitResTask;
    private final Context context;
    /**
     * Optional id order for sorting the LUTs; when it is null, the provider's order is kept.
     */
    private int[] mPreferredFilters = null;
    private Rect mPreviewRect;
    private float mRatio;

    private LutTexture mLutTex, mNoneTex;
    private RawTexture mFilterInputTex, mFilterOutputTex;
    /**
     * Where the camera frame lands inside the input target; recomputed together with the targets.
     */
    private int mScaledWidth, mScaledHeight, mScaledTop, mScaledLeft;
    /**
     * Set when the preview ratio or top changes and by onPause; render then reallocates both
     * render targets.
     */
    private boolean mNeedPrepareTexture;
    /**
     * A direct buffer in native order, as required when glVertexAttribPointer reads client memory
     * from Java.
     */
    private final FloatBuffer verticesBuffer;
    /**
     * Screen area the filtered output is drawn into, updated by the layout listener on the scroll
     * layout.
     */
    private Rect mDrawRect = new Rect();
    /**
     * Cleared by onPause so the LUT textures are uploaded again into the new GL context.
     */
    private boolean mLutTexLoaded;


    public HorizontalScrollLutFilterGLView(Context context, int viewId, CameraPreviewRender cameraPreviewRender) {
        super(context, viewId, cameraPreviewRender);
        LogUtil.i(TAG, "ScrollableFilterPreview: constructor+++");
        this.context = context;

        lutsCountHandle = 0;
        mLuts = null;

        // Four vertices of four floats at four bytes each gives a 64-byte buffer.
        verticesBuffer = ByteBuffer.allocateDirect(VERTEX_COUNT * (POSITION_COUNT + TEXTURE_COORDINATE_COUNT) * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The order bottom-left, bottom-right, top-left, top-right forms a two-triangle strip that
        // covers clip space, mapping texture coordinates 0..1 onto it.
        float[] mVerticesData = {
                // Position         TexCoord
                -1.0f, -1.0f,  0f, 0f,
                1.0f, -1.0f,  1f, 0f,
                -1.0f,  1.0f, 0f, 1f,
                1.0f,  1.0f,  1f, 1f
        };
        verticesBuffer.position(0);
        // Rewinds to 0 after put, so the first attribute pointer starts at the first vertex.
        verticesBuffer.put(mVerticesData).position(0);
        Resources resources = context.getResources();
        int hPadding = resources.getDimensionPixelOffset(R.dimen.filter_item_h_padding);
        int vPadding = resources.getDimensionPixelOffset(R.dimen.filter_item_v_padding);
        int selectedHVEdge = resources.getDimensionPixelOffset(R.dimen.filter_item_selected_edge);
        mItemContentSize = resources.getDimensionPixelOffset(R.dimen.filter_item_size);
        // For example, a 48 px item with 8 px horizontal padding gives a 64 px cell, and a
        // horizontal padding ratio of 8 / 64 = 0.125.
        mEffectItemWidth = hPadding * 2 + mItemContentSize;
        mEffectItemHeight = vPadding * 2 + mItemContentSize;
        mHVPaddingRatio = new float[]{(float) hPadding / mEffectItemWidth, (float) vPadding / mEffectItemHeight};
        mSelectedHVEdgeRatio = new float[]{(float) selectedHVEdge / mEffectItemWidth, (float) selectedHVEdge / mEffectItemHeight};
        // Kept fractional: a 1080 px screen with 64 px cells gives 16.875 columns.
        mColInScreen = ((float) ContextUtil.sScreenW) / mEffectItemWidth;
        mShape = new float[]{mRowInScreen, mColInScreen};
        mBgColor = mContext.getColor(R.color.bottom_mode_background);
        LogUtil.i(TAG, "ScrollableFilterPreview: constructor---");
    }

    /**
     * Runs on the background task in order: shader source, provider version, filter bundle, then
     * LUT processing. It returns false on any failure, including the "no luts" RuntimeException,
     * which the catch-all below absorbs.
     */
    private boolean initRes(Context context) {
        try {
            loadShaderFromAssets();
        } catch (IOException e) {
            return false;
        }
        try {
            final PartnerContentProviderCaller contentProviderCaller = new PartnerContentProviderCaller(context);
            if (!isValidVersion(contentProviderCaller.getVersionFromPhotos())) {
                LogUtil.e(TAG, "GLFilterPreview: invalid google filter version");
                return false;
            }
            final Bundle filtersBundle = contentProviderCaller.getFilters();
            if (filtersBundle == null) {
                LogUtil.e(TAG, "GLFilterPreview Error calling PartnerContentProvider");
                return false;
            }
            handleLookupTableRetrieval(filtersBundle);
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "GLFilterPreview: provider call error", e);
            return false;
        }
    }

    /**
     * Must run on the GL thread with a current context. After the flag is set, later calls skip
     * all compile and link work until onPause clears it. Failures throw, so they surface inside
     * render.
     */
    public void createGLProgram() {
        if (!mGLProgramCreated) {
            final int vertexShaderHandle = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
            if (vertexShaderHandle == 0) {
                throw new RuntimeException("Error creating vertex shader.");
            }

            final int fragmentShaderHandle = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
            if (fragmentShaderHandle == 0) {
                throw new RuntimeException("Error creating fragment shader.");
            }

            programHandle = linkProgram(vertexShaderHandle, fragmentShaderHandle);
            if (programHandle == 0) {
                throw new RuntimeException("Error creating program.");
            }

            // These names must match the shader source; a name the shader lacks yields -1, and GL
            // ignores uniform uploads to location -1.
            positionHandle = GLES20.glGetAttribLocation(programHandle, "a_Position");
            mvpMatrixHandle = GLES20.glGetUniformLocation(programHandle, "u_MVPMatrix");
            textureCoordinateHandle = GLES20.glGetAttribLocation(programHandle, "a_TexCoord");
            textureHandle = GLES20.glGetUniformLocation(programHandle, "u_Texture");
            isGrayscaleHandle = GLES20.glGetUniformLocation(programHandle, "u_LookIsGrayscale");
            showNineTilesHandle = GLES20.glGetUniformLocation(programHandle, "u_ShowNineTiles");
            lutIndexHandle = GLES20.glGetUniformLocation(programHandle, "u_LookIndex");
            lutsCountHandle = GLES20.glGetUniformLocation(programHandle, "u_LooksCount");
            lutHandle = GLES20.glGetUniformLocation(programHandle, "u_TextureLookupTable");
            noneHandle = GLES20.glGetUniformLocation(programHandle, "u_NoneFilterIcon");
            progressHandle = GLES20.glGetUniformLocation(programHandle, "u_Progress");
            patchHVPaddingHandle = GLES20.glGetUniformLocation(programHandle, "u_PatchHVPadding");
            selectedHVEdgeHandle = GLES20.glGetUniformLocation(programHandle, "u_SelectedHVEdge");
            shapeHandle = GLES20.glGetUniformLocation(programHandle, "u_Shape");
            mGLProgramCreated = true;
        }
    }

    /**
     * Reacts only when the aspect ratio (height / width, e.g. 1440 / 1080 = 1.333) or the top edge
     * changes. On the first call mRatio is 0, so the check short-circuits before reading
     * mPreviewRect.
     */
    @Override
    public synchronized void setPreviewRect(Rect rect) {
        LogUtil.v(TAG, "setPreviewRect " + rect);
        int width = rect.width();
        int height = rect.height();
        float ratio = (float) height / width;
        if (mRatio != ratio || rect.top != mPreviewRect.top) {
            mRatio = ratio;
            mNeedPrepareTexture = true;
            // Passes the new rect directly, because mPreviewRect is only replaced after this call.
            layoutFilterGrid(rect, mLuts);
            mPreviewRect = rect;
        }
    }

    /**
     * Builds one item per grid cell in row-major order, placing cell (i, j) at x = j * cell width
     * and y = i * cell height. With one row and 64 px cells, item 3 spans 192..256. It is called
     * from setPreviewRect and from LUT loading, and the first call that supplies both inputs wins.
     */
    public synchronized void layoutFilterGrid(Rect rect, List<LookupTable> luts) {
        if (!mHasRequestedLayout && rect != null && luts != null) {
            LogUtil.i(TAG, "layoutFilterGrid: ");
            List<FilterViewItem> filterViewItems = new ArrayList<>();
            for (int i = 0; i < mTotalRows; i++) {
                for (int j = 0; j < mTotalCols; j++) {
                    LookupTable currentLutObject = luts.get(i * mTotalRows + j);
                    String itemName = currentLutObject.getName();
                    int itemValue = currentLutObject.getId();
                    int left = j * mEffectItemWidth;
                    int top = i * mEffectItemHeight;
                    Rect screenPosition = new Rect(left, top, left + mEffectItemWidth, top + mEffectItemHeight);
                    // The item value is the filter id as a string; onItemClick later writes it
                    // back into the preference.
                    filterViewItems.add(new FilterViewItem(itemName, String.valueOf(itemValue), screenPosition));
                }
            }
            mDatas = filterViewItems;
            // The layout may not be inflated yet; in that case getOrInflateTalkBackRootIfNull
            // hands it mDatas later.
            if (mTalkBackRoot != null) mTalkBackRoot.setData(filterViewItems);
            mHasRequestedLayout = true;
        }
    }

    @Override
    public void render(GLCanvas canvas) {
        super.render(canvas);
        // Skips the frame while there is no preview rect or renderer, or while an animation is
        // running, and also when no camera texture is available.
        if (mPreviewRect == null || mCameraPreviewRender == null || mCameraPreviewRender.isAnimStarted()) {
            return;
        }
        ExtTexture cameraTexture = mCameraPreviewRender.getCameraTexture(mTransformMatrix);
        if (cameraTexture == null) return;
        int viewWidth = mPreviewRect.width();
        int viewHeight = mPreviewRect.height();
        // The width follows the preview and the height is scaled by the ratio, then centred. For a
        // 1080x1440 rect, the ratio of 1.333 gives a scaled height of 1920 and a top of (1440 -
        // 1920) / 2 = -240, so the frame overflows evenly above and below.
        if (mNeedPrepareTexture) {
            releaseInputOutputTex();
            mFilterInputTex = new RawTexture(viewWidth, viewHeight, true);
            mFilterInputTex.prepare(canvas);
            mFilterOutputTex = new RawTexture(viewWidth, viewHeight, false);
            mFilterOutputTex.prepare(canvas);
            mScaledWidth = viewWidth; mScaledLeft = mPreviewRect.left;
            mScaledHeight = (int) (mPreviewRect.height() * mRatio);
            mScaledTop = (mPreviewRect.height() - mScaledHeight) / 2;
            mNeedPrepareTexture = false;
        }
        // Runs before applyFilter because that binds mLutTex and mNoneTex by id, and the textures
        // only exist once the stitched bitmap is ready.
        loadLutTexture(canvas);
        // First pass draws the camera frame into the input target; the second filters it into the
        // output target with the tile flag on.
        canvas.beginRenderTarget(mFilterInputTex);
        canvas.drawTexture(cameraTexture, mTransformMatrix, mScaledLeft, mScaledTop, mScaledWidth, mScaledHeight);
        canvas.endRenderTarget();
        canvas.beginRenderTarget(mFilterOutputTex);
        applyFilter(mFilterInputTex, mLutTex, mCurrentLutIndex, true);
        canvas.endRenderTarget();
        // Draws the output with straight alpha blending, then switches to premultiplied-style
        // blending for whatever is drawn afterwards.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        mFilterOutputTex.draw(canvas, mDrawRect.left, mDrawRect.top, mDrawRect.width(), mDrawRect.height());
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void applyFilter(RawTexture input) {
        applyFilter(input, mLutTex, mCurrentLutIndex, false);
    }


    /**
     * Builds the program on first use, binds the interleaved vertex data and the three textures,
     * uploads every uniform, and draws the full-screen quad. Texture units 0, 1 and 2 match the
     * units loadLutTexture used for the LUT and none textures.
     */
    private void applyFilter(RawTexture rawTexture, RawTexture lutTex, int filterIndex, boolean showNineTiles) {
        // Create a GL program.
        createGLProgram();
        // Set the program.
        GLES20.glUseProgram(programHandle);
        // The same buffer is pointed at twice: position 0 for positions and position 2 for texture
        // coordinates, both with the 16-byte stride.
        verticesBuffer.position(POSITION_OFFSET);
        GLES20.glVertexAttribPointer(positionHandle, POSITION_COUNT, GLES20.GL_FLOAT, false, STRIDE_BYTES, verticesBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        verticesBuffer.position(TEXTURE_COORDINATE_OFFSET);
        GLES20.glVertexAttribPointer(textureCoordinateHandle, TEXTURE_COORDINATE_COUNT, GLES20.GL_FLOAT, false, STRIDE_BYTES, verticesBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordinateHandle);

        // Set the model view projection matrix.
        Matrix.setIdentityM(mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        // Uploads all 64 flags, so the shader can look up the grayscale state of any LUT index.
        GLES20.glUniform1fv(isGrayscaleHandle, mGrayLutArray.length, mGrayLutArray, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rawTexture.getId());
        GLES20.glUniform1i(textureHandle, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLutTex.getId());
        GLES20.glUniform1i(lutHandle, 1);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mNoneTex.getId());
        GLES20.glUniform1i(noneHandle, 2);

        // Set uniform values.
        GLES20.glUniform1f(lutsCountHandle, mLutsCount);
        GLES20.glUniform1f(lutIndexHandle, filterIndex);
        GLES20.glUniform1f(showNineTilesHandle, showNineTiles ? 1 : 0);
        GLES20.glUniform1f(progressHandle, mProgress);
        GLES20.glUniform1fv(patchHVPaddingHandle, mHVPaddingRatio.length, mHVPaddingRatio, 0);
        GLES20.glUniform1fv(selectedHVEdgeHandle, mSelectedHVEdgeRatio.length, mSelectedHVEdgeRatio, 0);
        GLES20.glUniform1fv(shapeHandle, mShape.length, mShape, 0);
        // Four strip vertices, matching VERTEX_COUNT, cover the whole target.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Recycles both render targets; the fields keep their references until render replaces them on
     * its next prepare.
     */
    private void releaseInputOutputTex() {
        if (mFilterInputTex != null) {
            mFilterInputTex.recycle();
        }
        if (mFilterOutputTex != null) {
            mFilterOutputTex.recycle();
        }
    }

    /**
     * Inflates the scroll layout once and caches it. Its scroll listener feeds mProgress, its
     * layout listener feeds mDrawRect, and taps go to mOnItemClickListener.
     */
    public ViewGroup getOrInflateTalkBackRootIfNull(ViewGroup parent) {
        if (mTalkBackRoot == null) {
            LogUtil.i(TAG, "inflateTalkBackRoot: ");
            mTalkBackRoot = (HorizontalScrollFilterLayout) LayoutInflater.from(mContext).inflate(R.layout.photo_ui_layout, parent, false);
            mTalkBackRoot.setScrollFilterListener(mOnItemClickListener);
            mTalkBackRoot.setData(mDatas);
            mTalkBackRoot.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // For example, a scrollX of 300 with a scroll range of 1200 gives a progress
                    // of 0.25.
                    mProgress = scrollX / (float)mTalkBackRoot.getScrollRange();
                    // Asks for a new frame so the shader receives the updated progress.
                    mListener.requestRender();
                }
            });

            mTalkBackRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Uses the parent's visible rect in global coordinates, so the output covers
                    // the parent's whole area on screen.
                    Rect rect = new Rect();
                    ((ViewGroup) v.getParent()).getGlobalVisibleRect(rect);
                    mDrawRect = rect;
                    LogUtil.i(TAG, "onLayoutChange: " + rect);
                }
            });
        }
        return mTalkBackRoot;
    }

    /**
     * Mirrors visibility onto the scroll layout, mapping INVISIBLE to GONE so the hidden layout
     * takes no space.
     */
    @Override
    public void setVisibility(int visibility) {
        if (mTalkBackRoot != null) {
            mTalkBackRoot.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
        super.setVisibility(visibility);
    }

    /**
     * Message 5393 carries a SettingContextOutInterface for binding. Message 5416 starts resource
     * loading only while no task exists, so repeats are ignored. Every message is reported as
     * handled.
     */
    @Override
    protected boolean onMessage(int what, int arg1, int arg2, Object obj) {
       LogUtil.i(TAG, "onMessage: " + what);
        if (what == 5393) {
            bindFilterPreference((SettingContextOutInterface) obj);
        } else if (what == 5416 && mInitResTask == null) {
            mInitResTask = new InitResTask();
            mInitResTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return true;
    }

    /**
     * A saved color of 0 is treated as nothing saved and is not reapplied.
     */
    private void restoreBackgroundColor(ViewGroup talkBackRoot) {
        if (mParentBgColor != 0) {
            talkBackRoot.setBackgroundColor(mParentBgColor);
        }
    }

    /**
     * Saves and clears only a plain ColorDrawable background; other drawables are left as they
     * are.
     */
    private void resetBackgroundColor(ViewGroup talkBackRoot) {
        Drawable background = talkBackRoot.getBackground();
        if (background instanceof ColorDrawable) {
            mParentBgColor = ((ColorDrawable) background).getColor();
            talkBackRoot.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Registers this view for preference callbacks, then tries to fill the entries; that step
     * waits for mLuts if loading has not finished.
     */
    public void bindFilterPreference(SettingContextOutInterface settingContext) {
        if (settingContext != null) {
            mPrefer = (IconListPreference) settingContext.getCameraPreference("pref_filter_key");
            if (mPrefer != null) {
                mPrefer.registerPreferenceOutStatusListener(this);
                resetFilterPrefEntriesValues();
            }
        }
    }

    /**
     * Synchronized because the background task and the message path both call it. When mNoneIndex
     * is negative, an extra "none" entry with value "0" is put first; for example, 3 LUTs give 4
     * entries. Otherwise the none LUT is already inside mLuts.
     */
    private synchronized void resetFilterPrefEntriesValues() {
        if (!mPrefEntriesValuesReset && mPrefer != null && mLuts != null) {
            int len = mLuts.size();
            if (mNoneIndex < 0) {
                len++;
            }
            String[] entries = new String[len];
            String[] entryValues = new String[len];
            int[] iconIds = new int[len];
            int start = 0;
            if (mNoneIndex < 0) {
                entries[0] = context.getResources().getString(R.string.pref_camera_coloreffect_entry_none);
                entryValues[0] = String.valueOf(0);
                iconIds[0] = R.drawable.ic_filter_drawable;
                start++;
            }
            for (int i = 0; i < mLuts.size(); i++) {
                entries[start] = mLuts.get(i).getName();
                entryValues[start] = String.valueOf(mLuts.get(i).getId());
                iconIds[start] = R.drawable.ic_filter_drawable;
                start++;
            }
            mPrefer.setEntries(entries);
            mPrefer.setIconIds(iconIds);
            mPrefer.setEntryValues(entryValues);
            mPrefEntriesValuesReset = true;
        }
    }

    /**
     * Releases the render targets and both LUT textures; unlike onPause, it also frees the none
     * texture.
     */
    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy: ");
        releaseInputOutputTex();
        if (mLutTex != null) {
            mLutTex.recycle();
            mLutTex = null;
        }
        if (mNoneTex != null) {
            mNoneTex.recycle();
            mNoneTex = null;
        }
    }


    /**
     * Returns 0 and deletes the program when linking fails, so callers only need to check for
     * zero.
     */
    private static int linkProgram(int vertexShaderHandle, int fragmentShaderHandle) {
        final int programHandle = GLES20.glCreateProgram();
        if (programHandle != 0) {
            GLES20.glAttachShader(programHandle, vertexShaderHandle);
            GLES20.glAttachShader(programHandle, fragmentShaderHandle);
            GLES20.glLinkProgram(programHandle);

            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(programHandle);
                return 0;
            }
        }
        return programHandle;
    }

    /**
     * Returns 0 and deletes the shader when compilation fails.
     */
    private static int compileShader(int type, String shaderCode) {
        final int shaderHandle = GLES20.glCreateShader(type);
        if (shaderHandle != 0) {
            GLES20.glShaderSource(shaderHandle, shaderCode);
            GLES20.glCompileShader(shaderHandle);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(shaderHandle);
                return 0;
            }
        }
        return shaderHandle;
    }

    /**
     * Zips four parallel lists by index; each must have at least names.size() entries, or an index
     * exception is thrown.
     */
    public static List<LookupTable> createLutObjects(List<String> names, boolean[] isGrayscales, List<Integer> indexes, List<Bitmap> lutBitmaps) {
        List<LookupTable> lutObjects = new ArrayList<>(names.size());
        for (int i = 0; i < names.size(); i++) {
            LookupTable currentLutObject = new LookupTable(names.get(i), isGrayscales[i], indexes.get(i), lutBitmaps.get(i));
            lutObjects.add(currentLutObject);
        }
        LogUtil.i(TAG, "createLutObjects: " + lutObjects);
        return lutObjects;
    }

    /**
     * Uploads the stitched LUT on unit 1 and the none icon on unit 2 once per GL context, then
     * restores unit 0 as active. Any old textures are recycled first.
     */
    @Override
    public void loadLutTexture(GLCanvas canvas) {
        if (!mLutTexLoaded && mStitchedLutBitmap != null) {
            LogUtil.i(TAG, "loadLutTexture: ");
            if (mLutTex != null) mLutTex.recycle();
            if (mNoneTex != null) mNoneTex.recycle();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            mLutTex = new LutTexture(mStitchedLutBitmap);
            mLutTex.prepare(canvas);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            mNoneTex = new LutTexture(mNoneBitmap);
            mNoneTex.prepare(canvas);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            mLutTexLoaded = true;
        }
    }

    /**
     * An IOException from either asset propagates, so initRes returns false before contacting the
     * provider.
     */
    private void loadShaderFromAssets() throws IOException {
        vertexShaderCode = FileUtils.getStringFromFileInAssets(context, VERTEX_SHADER_CODE_FILENAME);
        fragmentShaderCode = FileUtils.getStringFromFileInAssets(context, FRAGMENT_SHADER_CODE_FILENAME);
    }

    /**
     * Reads four parallel arrays from the bundle. If any is missing, it returns early and leaves
     * mLuts null.
     */
    private void handleLookupTableRetrieval(Bundle filtersBundle) {
        LogUtil.i(TAG, "handleLookupTableRetrieval: ");
        ArrayList<String> names = filtersBundle.getStringArrayList("filter_names");
        boolean[] isGrayScales = filtersBundle.getBooleanArray("filter_isGrayscale");
        ArrayList<Integer> ids = filtersBundle.getIntegerArrayList("filter_ids");
        List<Bitmap> bitmaps = filtersBundle.getParcelableArrayList("filter_bitmaps");

        if (names == null || isGrayScales == null || bitmaps == null || ids == null) {
            LogUtil.e(TAG, "Bundle contained a null value.");
            return;
        }

        List<LookupTable> lutObjects = createLutObjects(names, isGrayScales, ids, bitmaps);
        if (!lutObjects.isEmpty()) {
            if (mPreferredFilters != null && mPreferredFilters.length > 0) {
                SparseIntArray filters = new SparseIntArray();
                for (int i = 0; i < mPreferredFilters.length; i++) {
                    filters.append(mPreferredFilters[i], i);
                }
                // Ids found in mPreferredFilters sort by their position, and unlisted ids sort
                // after them in their original order. With {0, 5, 3}, id 5 comes before id 3, and
                // id 0 makes noneIndex 0.
                lutObjects.sort((o1, o2) -> filters.get(o1.getId(), mPreferredFilters.length) - filters.get(o2.getId(), mPreferredFilters.length));
                int noneIndex = filters.get(0, -1);
                if (noneIndex >= 0) mNoneIndex = noneIndex;
            }
            // The none LUT is a blank bitmap with the size and config of the provider's first
            // bitmap, so it stitches into a slot of the same width.
            if (mNoneIndex >= 0) { // insert none filter into default position or specific position
                Bitmap contoBit = bitmaps.get(0);
                Bitmap noneBit = Bitmap.createBitmap(contoBit.getWidth(), contoBit.getHeight(), contoBit.getConfig());
                String noneName = mContext.getResources().getString(R.string.pref_camera_coloreffect_entry_none);
                LookupTable noneLut = new LookupTable(noneName, false, 0, noneBit);
                // An index beyond the list end appends the none LUT instead of throwing.
                if (mNoneIndex < lutObjects.size()) {
                    lutObjects.add(mNoneIndex, noneLut);
                } else {
                    lutObjects.add(noneLut);
                }
            }
            // Flags follow the final order, including the none entry, so the flag index matches
            // the shader's LUT index.
            for (int i = 0; i < lutObjects.size() && i < MAX_LUTS; i++) {
                LookupTable lookupTable = lutObjects.get(i);
                mGrayLutArray[i] = lookupTable.isGray() ? 1 : 0;
            }
            // Selection starts on the none entry.
            mCurrentLutIndex = mNoneIndex;
            mLuts = lutObjects;
            mLutsCount = mLuts.size();
            // With horizontal scrolling, 13 LUTs give 1 row and ceil(13 / 1) = 13 columns.
            if (mScrollType == HORIZONTAL) {
                mTotalRows = (int)mRowInScreen;
                mTotalCols = (int)Math.ceil(mLutsCount / mRowInScreen);
            } else if (mScrollType == VERTICAL) {
                mTotalCols = (int) mColInScreen;
                mTotalRows = (int) Math.ceil(mLutsCount / mColInScreen);
            } else {
                mTotalCols = (int) mColInScreen;
                mTotalRows = (int) mRowInScreen;
            }

            // Recycles each LUT's own bitmap while stitching, so only the stitched bitmap stays
            // usable.
            mStitchedLutBitmap = stitchLutBitmaps(mLuts);
            Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.none_filter);
            // Centres the icon in an item-sized square: a 48 px square with a 24 px icon is
            // translated by 12 px on each axis.
            mNoneBitmap = Bitmap.createBitmap(mItemContentSize, mItemContentSize, Bitmap.Config.ARGB_8888);
            int intrWidth = drawable.getIntrinsicWidth();
            int intrHeight = drawable.getIntrinsicHeight();
            drawable.setBounds(0, 0, intrWidth, intrHeight);
            Canvas canvas = new Canvas(mNoneBitmap);
            canvas.translate((mNoneBitmap.getWidth() - intrWidth) / 2f, (mNoneBitmap.getHeight() - intrHeight) / 2f);
            drawable.draw(canvas);
            LogUtil.i(TAG, "handleLookupTableRetrieval: " + mNoneBitmap);
            // Uses whatever preview rect has arrived; if none has, setPreviewRect builds the
            // layout later.
            layoutFilterGrid(mPreviewRect, lutObjects);
        } else {
            // Caught by initRes's catch-all, which then reports failure.
            throw new RuntimeException("no luts");
        }

    }

    /**
     * Lays the bitmaps left to right: the width is the sum of widths and the height is the
     * tallest, so two 256x16 bitmaps give 512x16. It needs at least one entry, since it takes the
     * config from the first.
     */
    private static Bitmap stitchLutBitmaps(List<LookupTable> lookupTables) {
        LogUtil.i(TAG, "stitchBitmaps: begin");
        int stitchedLutWidth = 0;
        int stitchedLutHeight = 0;

        for (LookupTable lut : lookupTables) {
            final Bitmap bitmap = lut.getLutBitmap();
            stitchedLutWidth += bitmap.getWidth();
            stitchedLutHeight = Math.max(bitmap.getHeight(), stitchedLutHeight);
        }
        final Bitmap outputBitmap = Bitmap.createBitmap(stitchedLutWidth, stitchedLutHeight, lookupTables.get(0).getLutBitmap().getConfig());
        Canvas canvas = new Canvas(outputBitmap);

        float currentWidth = 0;
        for (LookupTable lut : lookupTables) {
            Bitmap bitmap = lut.getLutBitmap();
            canvas.drawBitmap(bitmap, currentWidth, 0, null);
            currentWidth += bitmap.getWidth();
            // Each source bitmap is recycled right after it is copied in.
            bitmap.recycle();
        }
        LogUtil.i(TAG, "setLutBitmap: end bytes=" + outputBitmap.getByteCount() + ", colorSpace=" + outputBitmap.getColorSpace());
        return outputBitmap;
    }


    /**
     * Marks the program and LUT textures as needing rebuild, frees the render targets and the LUT
     * texture, and forces target reallocation on the next render.
     */
    @Override
    public void onPause() {
        LogUtil.v(TAG, "freeResource");
        mGLProgramCreated = false;
        mLutTexLoaded = false;
        mNeedPrepareTexture = true;
        releaseInputOutputTex();
        if(mLutTex != null){
            mLutTex.recycle();
            mLutTex = null;
        }
    }

    /**
     * Maps the new filter id to its index, with -1 when no LUT matches; without a preference or a
     * value, it falls back to the none index.
     */
    @Override
    public void onValueChanged(CameraPreference pref, String key, String filterValue) {
        if (mPrefer != null && filterValue != null) {
            LogUtil.v(TAG, "onValueChanged filter value=" + filterValue);
            mCurrentLutIndex = findIndexOfFilterId(filterValue);
        } else {
            mCurrentLutIndex = mNoneIndex < 0 ? -1 : mNoneIndex;
        }
    }

    /**
     * Uses the stored preference value only while the override is enabled; otherwise the selection
     * falls back to the none index.
     */
    @Override
    public void onOverrideValueChanged(ListPreference pref, String key, boolean enabled, boolean[] override) {
        LogUtil.v(TAG, "onOverridedValueChanged mPrefer=" + mPrefer + " enabled=" + enabled);
        if (enabled && mPrefer != null && mPrefer.getValue() != null) {
            String filterValue = mPrefer.getValue();
            LogUtil.v(TAG, "onOverridedValueChanged filter value=" + filterValue);
            mCurrentLutIndex = findIndexOfFilterId(filterValue);
        } else {
            mCurrentLutIndex = mNoneIndex < 0 ? -1 : mNoneIndex;
        }
    }

    /**
     * Searches linearly for the LUT id, so "7" with ids [0, 3, 7] returns 2. A negative id returns
     * NO_INDEX, and a non-numeric value throws NumberFormatException from Integer.parseInt.
     */
    private int findIndexOfFilterId(String filterValue) {
        if (filterValue != null) {
            int filterId = Integer.parseInt(filterValue);
            if (filterId < 0) {
                return NO_INDEX;
            }
            if (mLuts != null) {
                for (int i = 0; i < mLuts.size(); i++) {
                    LookupTable curLut = mLuts.get(i);
                    if (curLut.getId() == filterId) {
                        LogUtil.i(TAG, "findIndexOfFilterId: " + curLut);
                        return i;
                    }
                }
            }
        }
        return NO_INDEX;
    }

    /**
     * Excludes the none entry: with 13 LUTs and none at 0, index 0 is false, 5 is true and 13 is
     * false.
     */
    public boolean isValidFilterIndex(int index) {
        return index >= 0 && index < mLutsCount && index != mNoneIndex;
    }

    /**
     * Sets the listener notified of filter changes and render requests.
     */
    @Override
    public void setListener(Listener l) {
        this.mListener = l;
    }

    public int getCurrentLutIndex() {
        return mCurrentLutIndex;
    }

    @Override
    public boolean isPreviewFilterOn() {
        return isValidFilterIndex(mCurrentLutIndex);
    }

    /**
     * The bitmaps these LookupTable objects gave to stitchLutBitmaps have already been recycled.
     */
    public List<LookupTable> getLuts() {
        return mLuts;
    }

    private boolean isValidVersion(int providerVersion) {
        return providerVersion >= MINIMIMUM_VALID_PROVIDER_VERSION;
    }


    /**
     * Ignores taps while the UI is not accessible or this view is hidden. The tapped grid index is
     * used directly as the LUT index, which relies on items being built in mLuts order.
     */
    private final HorizontalScrollFilterLayout.ScrollFilterListener mOnItemClickListener = new HorizontalScrollFilterLayout.ScrollFilterListener() {
        @Override
        public void onItemClick(View itemView, int index, FilterViewItem item) {
            if (!mListener.isUIAccessible()) {
                LogUtil.i(TAG, "onItemClick: skipped when capturing");
                return;
            }
            LogUtil.v(TAG, "onItemClick=" + index);
            if (getVisibility() == View.VISIBLE) {
                if (mPrefer != null) {
                    mPrefer.setValue(String.valueOf(item.getValue()));
                }
                mCurrentLutIndex = index;
                String title = mDatas.get(mCurrentLutIndex).getName();
                // Sends status 1001 with the filter title, or with null when the selection is none
                // or out of range.
                mListener.notifyGLViewStatus(mViewId, 1001, 0, 0, !isValidFilterIndex(mCurrentLutIndex) ? null : title);
            }
        }
    };

    /**
     * Loads resources off the main thread; mListener must already be set, because a successful
     * load reports status 1000 through it.
     */
    class InitResTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            final String TAG = HorizontalScrollLutFilterGLView.TAG;
            LogUtil.i(TAG, "doInBackground initRes: begin");
            if (initRes(context)) {
                // Fills the preference entries here too, in case the preference was bound before
                // the LUTs arrived.
                resetFilterPrefEntriesValues();
                mListener.notifyGLViewStatus(mViewId, 1000, 0, 0, null);
            } else {
                LogUtil.e(TAG, "doInBackground: initRes failed");
            }
            LogUtil.i(TAG, "doInBackground initRes: end");
            return null;
        }

    }
}
