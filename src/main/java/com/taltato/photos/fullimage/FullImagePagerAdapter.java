/*
 * Shows the items of a shared MediaSetLoader as ViewPager pages in one of two modes, picked by
 * PhotosUtils.isFullImageView(). In one mode a pooled PhotoView gets the picture straight from
 * Glide. In the other, a pooled SubImageView gets a Glide preview bitmap through ImageTarget, and
 * its tiles load only while it is the primary page. A ring array holds the items within the
 * offscreen limit of the current data index, so a loader update that leaves that window unchanged
 * does not rebuild the pages. Call initCachedItems before any page or item is requested, and keep
 * setPrimaryDataIndex current, because both the caching and the update check are centred on that
 * index.
 */
package com.taltato.photos.fullimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pools;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.Rotate;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.github.chrisbanes.photoview.PhotoView;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.photos.R;
import com.taltato.photos.data.MediaItem;
import com.taltato.photos.data.MediaSetLoader;
import com.taltato.photos.subscaleview.SubImageView;
import com.taltato.photos.util.PhotosUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only one of the two placeholder maps is created, based on the mode at construction, so every
 * later mode check must give the same answer.
 */
public class FullImagePagerAdapter extends PagerAdapter {
    private static final String TAG = "FullImagePagerAdapter";

    /**
     * Stored as a SubImageView's tag when no item was found, so setPrimaryItem skips tile loading
     * for it; real pages store their position, which is never negative.
     */
    private static final int PLACEHOLDER_TAG = -1;
    /**
     * Caps each placeholder map; insertion order is kept, so the sixth distinct size drops the
     * oldest entry.
     */
    private static final int PLACEHOLDER_MAX_SIZE = 5;

    private Activity mActivity;
    private MediaSetLoader mLoader;

    /**
     * Each pool holds up to seven detached views; a release into a full pool drops the view, so
     * instantiateItem creates a new one.
     */
    private Pools.SimplePool<PhotoView> mCacheViews = new Pools.SimplePool<>(7);
    private Pools.SimplePool<SubImageView> mCacheViewsSub = new Pools.SimplePool<>(7);
    private LinkedHashMap<String, Drawable> mPlaceholderMap;
    private LinkedHashMap<String, BitmapDrawable> mPlaceholderMapSub;
    private PhotoView mCurrentView;
    private SubImageView mCurrentViewSub;
    private FullImageChangedListener mFullImageChangedListener;

    /**
     * Count snapshot taken only in updateDataChanged, so getCount changes only together with
     * notifyDataSetChanged, as ViewPager requires.
     */
    private int mSize;
    private int mCurrentIndex;

    /**
     * Window radius for mCacheItems; slot count is 2 * limit + 1.
     */
    private int mOffscreenItemLimit;
    /**
     * Ring buffer indexed by position modulo its length, so each position within the limit of the
     * current index has its own slot.
     */
    private MediaItem[] mCacheItems;

    public FullImagePagerAdapter(@NonNull Activity activity,
                                 @NonNull FullImageChangedListener listener) {
        mActivity = activity;
        mFullImageChangedListener = listener;
        mLoader = MediaSetLoader.getInstance(mActivity.getApplicationContext());
        if (PhotosUtils.isFullImageView()) {
            mPlaceholderMap = new LinkedHashMap<String, Drawable>() {
                @Override
                protected boolean removeEldestEntry(final Map.Entry<String, Drawable> eldest) {
                    return size() > PLACEHOLDER_MAX_SIZE;
                }
            };
        } else {
            mPlaceholderMapSub = new LinkedHashMap<String, BitmapDrawable>() {
                @Override
                protected boolean removeEldestEntry(final Map.Entry<String, BitmapDrawable> eldest) {
                    return size() > PLACEHOLDER_MAX_SIZE;
                }
            };
        }
    }

    public interface FullImageChangedListener {
        void onFullImageChanged();
    }

    /**
     * Insert, remove and empty events always rebuild the pages; a plain update rebuilds them only
     * when the cached window no longer matches the loader.
     */
    private final MediaSetLoader.OnDataChangeListener mOnDataChangeListener =
        new MediaSetLoader.OnDataChangeListener() {
        @Override
        public void insert(int i) {
            onDataChanged();
        }

        @Override
        public void remove(int i) {
            onDataChanged();
        }

        @Override
        public void onDataUpdated() {
            boolean isSameAs = isLoaderSameAsCached(mLoader, mCurrentIndex);
            if (isSameAs) {
                PhotosUtils.log(TAG.concat(".").concat("on data updated, isSameAs = " + isSameAs));
            } else {
                onDataChanged();
            }
        }

        @Override
        public void onDataEmpty() {
            onDataChanged();
        }
    };

    /**
     * Pages are rebuilt after this, because getItemPosition returns POSITION_NONE for every page.
     */
    protected void updateDataChanged() {
        mSize = mLoader.size();
        notifyDataSetChanged();
    }

    /**
     * Refreshes the adapter first so the listener sees the new count.
     */
    public void onDataChanged() {
        updateDataChanged();
        FullImageChangedListener listener = mFullImageChangedListener;
        if (listener != null) {
            listener.onFullImageChanged();
        }
    }

    /**
     * Takes a fresh count at once, since changes made before registration were never reported.
     */
    public void addLoaderListener() {
        mLoader.addOnDataChangeListener(mOnDataChangeListener);
        updateDataChanged();
    }

    /**
     * Ends with one more refresh and listener call after unregistering.
     */
    public void removeLoaderListener() {
        mLoader.removeOnDataChangeListener(mOnDataChangeListener);
        onDataChanged();
    }

    public void initCachedItems(int limit) {
        mOffscreenItemLimit = limit;
        // For example, a limit of 2 gives five slots, covering the current index and two on each
        // side.
        int length = 2 * limit + 1;
        mCacheItems = new MediaItem[length];
    }

    public void clearCachedItems() {
        int length = mCacheItems.length;
        for (int i = 0; i < length; i++) {
            mCacheItems[i] = null;
        }
    }

    /**
     * Returns false at the first position whose slot is empty or holds an item not equal to the
     * loader's; positions outside the loader's content are skipped.
     */
    private boolean isLoaderSameAsCached(MediaSetLoader loader, int index) {
        // Both ends are clamped to the loader range; with index 1, limit 2 and size 3 the loop
        // checks 0 to 2. With an empty loader the end is -1, the loop does not run and the result
        // is true.
        int startIndex = index - mOffscreenItemLimit;
        if (startIndex < 0) {
            startIndex = 0;
        }
        int endIndex = index + mOffscreenItemLimit;
        int loaderSize = loader.size();
        if (endIndex >= loaderSize) {
            endIndex = loaderSize - 1;
        }
        for (int i = startIndex; i <= endIndex; i++) {
            if (loader.isWithinContent(i)) {
                MediaItem cachedItem = mCacheItems[i % mCacheItems.length];
                if (cachedItem == null) {
                    PhotosUtils.log(TAG.concat(".")
                            .concat("is current media item same as cached, i = " + i
                            + ", cached item = " + cachedItem));
                    return false;
                }
                MediaItem loaderItem = loader.get(i);
                if (!cachedItem.equals(loaderItem)) {
                    PhotosUtils.log(TAG.concat(".")
                            .concat("is current media item same as cached, i = " + i
                            + ", cached item = " + cachedItem + ", loader item = " + loaderItem));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Loads from the loader when it has content at position; otherwise falls back to whatever the
     * ring slot for that position holds, which may be null.
     */
    private MediaItem getMediaItemAndCached(MediaSetLoader loader, int index, int position) {
        MediaItem item;
        if (loader.isWithinContent(position)) {
            item = loader.get(position);
            int delta = Math.abs(position - index);
            // Only positions within the limit of the current index are written, so the ring
            // describes the window that isLoaderSameAsCached later checks.
            if (delta <= mOffscreenItemLimit) {
                mCacheItems[position % mCacheItems.length] = item;
            } else{
                LogUtil.i(TAG, "get media item, index: "
                        + position + ", current index: " + index);
            }
        } else {
            LogUtil.i(TAG, "get media item, index: "
                    + position + " is out of loader's content");
            item = mCacheItems[position % mCacheItems.length];
        }
        return item;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Each branch reuses a pooled view when one is free and adds it to the container; the view
        // itself is the key object returned to ViewPager.
        if (PhotosUtils.isFullImageView()) {
            PhotoView subImageView = mCacheViews.acquire();
            if (subImageView == null) {
                subImageView = new FullImageView(mActivity);
            }
            MediaItem item = getMediaItemAndCached(mLoader, mCurrentIndex, position);
            if (item == null) {
                LogUtil.e(TAG, "instantiateItem position = " + position + ", item = " + item);
                subImageView.setImageResource(R.drawable.empty_full_image_shape);
            } else {
                String mimeType = item.getMimeType();
                long dateModified = item.getDateModified();
                int itemWidth = item.getWidth();
                int itemHeight = item.getHeight();
                int itemRotation = item.getRotation();
                boolean isImage = item.isImage();
                // For 90 or 270 degrees the stored width and height are swapped, so the
                // placeholder matches the picture as displayed; the thumbnail size still uses the
                // stored dimensions.
                boolean isWidthAlignedWithRotation = itemRotation % 180 == 0;
                int actualWidth = isWidthAlignedWithRotation ? itemWidth : itemHeight;
                int actualHeight = isWidthAlignedWithRotation ? itemHeight : itemWidth;
                Size screenThumbnailSize = getScreenThumbnailSize(itemWidth, itemHeight, isImage);
                Size maxImageDisplaySize =
                        PhotosUtils.clampMaxImageDisplaySize(screenThumbnailSize);
                int width = maxImageDisplaySize.getWidth();
                int height = maxImageDisplaySize.getHeight();
                Drawable placeholder = getPlaceholderDrawable(actualWidth, actualHeight);
                // The signature ties Glide's cache entry to the MIME type, modification time and
                // rotation, so a changed file or rotation is not served from an old entry.
                Glide.with(mActivity)
                        .asBitmap()
                        .load(item.getUri())
                        .placeholder(placeholder)
                        .signature(new MediaStoreSignature(mimeType, dateModified, itemRotation))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .thumbnail(0.3F) //缩略图
                        .override(width, height)
                        .into(subImageView);
            }
            container.addView(subImageView);
            return subImageView;
        } else {
            SubImageView subImageView = mCacheViewsSub.acquire();
            if (subImageView == null) {
                subImageView = new SubImageView(mActivity);
                // Tile size is set only on new views; pooled views keep it.
                subImageView.setMaxTileSize(1024);
            }
            // Set on every bind, since a pooled view may come back from an earlier use.
            subImageView.setClickable(true);
            MediaItem item = getMediaItemAndCached(mLoader, mCurrentIndex, position);
            if (item == null) {
                LogUtil.e(TAG, "instantiateItem position = " + position + ", item = " + item);
                // A 3x4 ratio gives a 64x85 grey-style placeholder (64 / 0.75 + 0.5 = 85.8,
                // truncated to 85).
                subImageView.setPreviewImage(getPlaceholderDrawableSub(3, 4).getBitmap());
                subImageView.setTag(PLACEHOLDER_TAG);
            } else {
                int itemWidth = item.getWidth();
                int itemHeight = item.getHeight();
                int itemRotation = item.getRotation();
                boolean isImage = item.isImage();
                Size screenThumbnailSize = getScreenThumbnailSize(itemWidth, itemHeight, isImage);
                Size maxImageDisplaySize =
                        PhotosUtils.clampMaxImageDisplaySize(screenThumbnailSize);
                int width = maxImageDisplaySize.getWidth();
                int height = maxImageDisplaySize.getHeight();
                subImageView.setOrientation(itemRotation);
                subImageView.setPreviewImage(getPlaceholderDrawableSub(itemWidth,
                        itemHeight).getBitmap());
                subImageView.setUri(item.getUri());
                subImageView.setCanLoadTilesImage(isImage);
                // The tag lets ImageTarget drop a bitmap that arrives after this view has been
                // rebound to another position, and lets setPrimaryItem tell real pages from
                // placeholders.
                subImageView.setTag(position);
                ImageTarget imageTarget = new ImageTarget(position, subImageView);
                Glide.with(mActivity)
                        .asBitmap()
                        .load(item.getUri())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .override(width, height)
                        .transform(new Rotate(itemRotation))
                        .into(imageTarget);
            }
            container.addView(subImageView);
            return subImageView;
        }
    }

    @Override
    public int getCount() {
        return mSize;
    }

    /**
     * True only for the same instance, because instantiateItem returns the view itself.
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Views are removed from the container before being pooled, so a pooled view never has a
     * parent.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View removedView = (View) object;
        container.removeView(removedView);
        if (PhotosUtils.isFullImageView()) {
            mCacheViews.release((PhotoView) removedView);
        } else {
            SubImageView subImageView = (SubImageView) removedView;
            // Tiles are freed before pooling, and the current-view reference is cleared so a
            // pooled view is never treated as the primary page.
            subImageView.recycle();
            if (mCurrentViewSub == subImageView) {
                mCurrentViewSub = null;
            }
            mCacheViewsSub.release(subImageView);
        }
    }

    /**
     * ViewPager calls this repeatedly for the same page; the identity check keeps tiles from being
     * reloaded each time.
     */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (PhotosUtils.isFullImageView()) {
            mCurrentView = (PhotoView) object;
        } else {
            SubImageView subImageView = (SubImageView) object;
            if (mCurrentViewSub == subImageView) {
                return;
            }
            // Only one page holds full tiles at a time; the previous primary page drops its tiles
            // before the new one loads.
            if (mCurrentViewSub != null) {
                mCurrentViewSub.releaseTilesImage();
            }
            mCurrentViewSub = subImageView;
            if (mCurrentViewSub == null) {
                return;
            }
            int index = (int) mCurrentViewSub.getTag();
            if (index == PLACEHOLDER_TAG) {
                return;
            }
            mCurrentViewSub.loadTilesImage();
        }
    }

    /**
     * Every page is treated as changed, so a data-set change destroys all of them and rebuilds
     * them from the loader.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    public PhotoView getPrimaryItem() {
        return mCurrentView;
    }

    public SubImageView getPrimaryItemSub() {
        return mCurrentViewSub;
    }

    /**
     * Moves the centre used for ring caching and for the update check; set it before pages or
     * items are requested for the new position.
     */
    public void setPrimaryDataIndex(int index) {
        mCurrentIndex = index;
    }

    public void releaseCurrentViewTilesImage() {
        if (!PhotosUtils.isFullImageView()) {
            if (mCurrentViewSub != null) {
                mCurrentViewSub.releaseTilesImage();
                mCurrentViewSub = null;
            }
        }
    }

    /**
     * Also fills the ring slot when index lies within the limit of the current index.
     */
    public MediaItem getData(int index) {
        return getMediaItemAndCached(mLoader, mCurrentIndex, index);
    }

    /**
     * Caps the width at half the screen width for images and the full screen width otherwise, then
     * scales the height by the aspect ratio. For example, 4000x3000 on a 1080-wide screen gives
     * 540 and 540 / 1.333 = 405.
     */
    private Size getScreenThumbnailSize(int width, int height, boolean isImage) {
        Size size;
        float ratio = width / (height * 1.0F);
        // The ratio above is computed before this check but is used only in the else branch, so a
        // zero height does no harm here.
        if ((width <= 0) || (height <= 0)) {
            LogUtil.w(TAG, "get screen thumbnail size, item width = "
                    + width + ", item height = " + height);
            size = new Size(Integer.MIN_VALUE, Integer.MIN_VALUE);
        } else {
            int maxWidth = width;
            if (isImage) {
                maxWidth = Math.min(maxWidth, ContextUtil.sScreenW / 2);
            } else {
                maxWidth = Math.min(maxWidth, ContextUtil.sScreenW);
            }
            int maxHeight = (int) (maxWidth / ratio);
            // Small pictures keep their own height instead of the scaled one.
            if (height < maxHeight) {
                maxHeight = height;
            }
            size = new Size(maxWidth, maxHeight);
        }
        return size;
    }

    /**
     * Builds a bitmap 64 pixels wide whose height follows the aspect ratio and is rounded to the
     * nearest pixel, and caches it under a "WxH" key. For example, 3000x4000 gives 64 / 0.75 + 0.5
     * = 85.8, which becomes 85. Invalid sizes fall back to a 64x64 square.
     */
    private Drawable getPlaceholderDrawable(int width, int height) {
        String key = String.valueOf(width).concat("x").concat(String.valueOf(height));
        Drawable drawable = mPlaceholderMap.get(key);
        if (drawable == null) {
            int newHeight = 0;
            if ((width <= 0) || (height <= 0)) {
                LogUtil.w(TAG, "get place holder drawable, width = "
                        + width + ", height = " + height);
                newHeight = 64;
            } else {
                float ratio = width / (height * 1.0F);
                newHeight = (int) (64 / ratio + 0.5F);
            }
            // Every pixel gets the same constant colour.
            int[] colors = new int[64 * newHeight];
            Arrays.fill(colors, -14737633);
            Bitmap placeHolder = Bitmap.createBitmap(colors, 64, newHeight, Bitmap.Config.ARGB_8888);
            drawable = new BitmapDrawable(mActivity.getResources(), placeHolder);
            mPlaceholderMap.put(key, drawable);
        }
        return drawable;
    }

    /**
     * Same scheme as getPlaceholderDrawable, but it returns the BitmapDrawable so callers can pass
     * its bitmap to setPreviewImage.
     */
    private BitmapDrawable getPlaceholderDrawableSub(int width, int height) {
        String key = String.valueOf(width).concat("x").concat(String.valueOf(height));
        BitmapDrawable drawable = mPlaceholderMapSub.get(key);
        if (drawable == null) {
            int newHeight = 0;
            if ((width <= 0) || (height <= 0)) {
                LogUtil.w(TAG, "get place holder drawable, width = "
                        + width + ", height = " + height);
                newHeight = 64;
            } else {
                float ratio = width / (height * 1.0F);
                newHeight = (int) (64 / ratio + 0.5F);
            }
            int[] colors = new int[64 * newHeight];
            Arrays.fill(colors, -14737633);
            Bitmap placeHolder = Bitmap.createBitmap(colors, 64, newHeight, Bitmap.Config.ARGB_8888);
            drawable = new BitmapDrawable(mActivity.getResources(), placeHolder);
            mPlaceholderMapSub.put(key, drawable);
        }
        return drawable;
    }

    /**
     * Glide target that sets the loaded bitmap as the SubImageView's preview only if the view's
     * tag still equals the position the load was started for.
     */
    private class ImageTarget extends CustomTarget<Bitmap> {
        private int index;
        private SubImageView view;

        private ImageTarget(int index, SubImageView view) {
            this.index = index;
            this.view = view;
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            int tagIndex = (int)view.getTag();
            // A mismatch means the view was reused for another position, or turned into a
            // placeholder, while this load was running.
            boolean isSame = this.index - tagIndex == 0;
            if (isSame) {
                view.setPreviewImage(resource);
            } else {
                LogUtil.i(TAG, "image target, on resource ready, index = "
                        + this.index + ", tag index = " + tagIndex);
            }
        }

        /**
         * Does nothing; whatever preview the view already shows stays in place.
         */
        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }
    }
}
