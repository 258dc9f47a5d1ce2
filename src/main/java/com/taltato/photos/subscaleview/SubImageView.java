package com.taltato.photos.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.taltato.common.utils.LogUtil;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A full-screen photo view: shows a preview bitmap at once and, once asked to load (the page in
 * front), the photo at the URI decoded on a worker thread, sampled down so neither side passes twice the maximum tile size. The photo is
 * turned by its orientation and shown whole (the minimum scale) around its centre; scale and
 * centre are in source-image pixels.
 */
public class SubImageView extends ImageView {
    private static final String TAG = "SubImageView";
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Matrix mMatrix = new Matrix();
    private int mMaxTileSize = 2048;
    private int mOrientation;
    private Uri mUri;
    private boolean mCanLoadTiles;
    private boolean mFullLoaded;
    private int mGeneration;
    private Bitmap mBitmap;
    private Bitmap mPreview;
    /** Source size as shown, after the orientation turn. */
    private int mSourceWidth;
    private int mSourceHeight;
    private float mScale;
    private final PointF mCenter = new PointF();

    public SubImageView(Context context) {
        this(context, null);
    }

    public SubImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setMaxTileSize(int maxTileSize) {
        mMaxTileSize = maxTileSize;
    }

    /** Shown until the full photo is decoded. */
    public void setPreviewImage(Bitmap preview) {
        mPreview = preview;
        if (mFullLoaded || preview == null) {
            return;
        }
        showBitmap(preview, preview.getWidth(), preview.getHeight());
    }

    public void setOrientation(int orientation) {
        // The shown size is turned back by the old orientation to give the source size.
        boolean swap = mOrientation % 180 != 0;
        mOrientation = ((orientation % 360) + 360) % 360;
        if (mBitmap != null) {
            int w = swap ? mSourceHeight : mSourceWidth;
            int h = swap ? mSourceWidth : mSourceHeight;
            showBitmap(mBitmap, w, h);
        }
    }

    public void setUri(Uri uri) {
        mUri = uri;
        mFullLoaded = false;
    }

    /** Whether the full photo may be loaded at all (videos show their preview only). */
    public void setCanLoadTilesImage(boolean canLoad) {
        mCanLoadTiles = canLoad;
    }

    /** Drops the full photo and shows the preview again. */
    public void releaseTilesImage() {
        mGeneration++;
        if (mFullLoaded) {
            mFullLoaded = false;
            if (mPreview != null) {
                showBitmap(mPreview, mPreview.getWidth(), mPreview.getHeight());
            }
        }
    }

    public void loadTilesImage() {
        final Uri uri = mUri;
        if (!mCanLoadTiles || uri == null || mFullLoaded) {
            return;
        }
        final int generation = ++mGeneration;
        final Context context = getContext().getApplicationContext();
        final int maxSize = mMaxTileSize * 2;
        DECODER.execute(() -> {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, bounds);
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxSize) {
                    options.inSampleSize *= 2;
                }
                Bitmap bitmap;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                }
                final Bitmap decoded = bitmap;
                mMainHandler.post(() -> {
                    if (generation != mGeneration || decoded == null) {
                        return;
                    }
                    mFullLoaded = true;
                    showBitmap(decoded, bounds.outWidth, bounds.outHeight);
                });
            } catch (Exception e) {
                LogUtil.w(TAG, "decode failed " + uri, e);
            }
        });
    }

    /** Shows bitmap standing for a source of sourceWidth x sourceHeight before turning. */
    private void showBitmap(Bitmap bitmap, int sourceWidth, int sourceHeight) {
        mBitmap = bitmap;
        boolean swap = mOrientation % 180 != 0;
        mSourceWidth = swap ? sourceHeight : sourceWidth;
        mSourceHeight = swap ? sourceWidth : sourceHeight;
        setImageBitmap(bitmap);
        resetScaleAndCenter();
    }

    /** Stops a pending decode and drops the picture. */
    public void recycle() {
        mGeneration++;
        mUri = null;
        mFullLoaded = false;
        mBitmap = null;
        mPreview = null;
        mSourceWidth = 0;
        mSourceHeight = 0;
        setImageDrawable(null);
    }

    public float getScale() {
        return mScale;
    }

    public PointF getCenter() {
        return new PointF(mCenter.x, mCenter.y);
    }

    public int getCurrentWidth() {
        return mSourceWidth;
    }

    public int getCurrentHeight() {
        return mSourceHeight;
    }

    /** The scale at which the whole photo fits the view. */
    public float getCurrentMinimumScale() {
        if (mSourceWidth <= 0 || mSourceHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return 1f;
        }
        return Math.min((float) getWidth() / mSourceWidth, (float) getHeight() / mSourceHeight);
    }

    public void resetScaleAndCenter() {
        mScale = getCurrentMinimumScale();
        mCenter.set(mSourceWidth / 2f, mSourceHeight / 2f);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetScaleAndCenter();
    }

    private void updateMatrix() {
        if (mBitmap == null || mSourceWidth <= 0) {
            return;
        }
        boolean swap = mOrientation % 180 != 0;
        float bitmapPerSource = (float) (swap ? mBitmap.getHeight() : mBitmap.getWidth()) / mSourceWidth;
        mMatrix.reset();
        // Turn the bitmap about its centre, then scale source pixels to the screen and put the
        // centre point in the middle of the view.
        mMatrix.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
        mMatrix.postRotate(mOrientation);
        float scale = mScale / bitmapPerSource;
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(getWidth() / 2f + (mSourceWidth / 2f - mCenter.x) * mScale,
                getHeight() / 2f + (mSourceHeight / 2f - mCenter.y) * mScale);
        setImageMatrix(mMatrix);
    }
}
