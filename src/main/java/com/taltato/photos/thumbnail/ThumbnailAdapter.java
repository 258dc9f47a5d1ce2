/*
 * Shows a row of media thumbnails whose items come from the shared MediaSetLoader, and loads each
 * one through Glide with a circular crop and a MediaStore signature. The loader's data-change
 * callbacks update the item count (mSize) and tell RecyclerView about inserts, removals and full
 * refreshes. Scroll events work out a visible range and a cache range and pass them back to the
 * loader. setThumbnailView must be called before data or scroll callbacks arrive, because most
 * paths use the list view. The selected index gets a border, and every bound view is turned to the
 * adapter's orientation.
 */
package com.taltato.photos.thumbnail;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.taltato.common.utils.LogUtil;
import com.taltato.photos.R;
import com.taltato.photos.data.MediaItem;
import com.taltato.photos.data.MediaSetLoader;
import com.taltato.photos.recycleview.RecyclerViewPreloader;
import com.taltato.photos.util.PhotosUtils;
import com.taltato.photos.widget.BorderThumbnailView;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ViewHolder>
        implements View.OnClickListener {
    private static final String TAG = "ThumbnailAdapter";
    private static final boolean DEBUG = false;

    private static final int JPEG_COMPRESS_QUALITY = 90;
    /**
     * Width of the cache window handed to the loader, centred on the visible range: 32 positions
     * on each side of its midpoint before the ends are bounded.
     */
    private static final int CACHE_SIZE = 64;

    /**
     * Passed to RecyclerViewPreloader as its preload count.
     */
    private static final int MAX_PRE_LOAD = 3;

    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * builds the adapter. Posting on it lets the animator check run after RecyclerView has taken
     * the insert or remove notification.
     */
    private Handler mHandler;

    private LayoutInflater mInflater;
    private MediaSetLoader mLoader;

    private final RequestManager mRequestManager;
    private final RecyclerViewPreloader<MediaItem> mPreloader;
    private final RequestBuilder<Drawable> mThumbnailBuilder;

    private OnItemListener mOnItemListener;

    /**
     * Item count reported to RecyclerView. It changes only through setSize, inside loader
     * callbacks and updateDataChanged, so the count RecyclerView sees never runs ahead of the
     * notifications it gets.
     */
    private int mSize;
    private int mOrientation = 0;
    /**
     * Index of the bordered, selected item; -1 means nothing is selected.
     */
    private int mCurrentIndex = -1;

    private boolean mCircleThumbnail = true;
    /**
     * Set by addLoaderListener and cleared by the next onDataUpdated, so the selected thumbnail is
     * scrolled back into place at most once after the listener is attached.
     */
    private boolean mRestoreScrollPosition = false;

    /**
     * Last view given the selection border, kept so the border can be cleared when a different
     * recycled view becomes the selected one.
     */
    private BorderThumbnailView mOldBorderView;
    private ThumbnailListView mThumbnailListView;

    private Bitmap mVideoIcon;
    private Bitmap mBurstShotIcon;
    private int mItemWidth;
    private int mItemHeight;
    private int mItemMargin;
    private int mEdgeMargin;
    private int mItemBorderWidth;
    /**
     * Visible range seen by the previous adjustItemOrientation call; both zero is treated as no
     * earlier range.
     */
    private int mVisibleStart;
    private int mVisibleEnd;

    private CircleBitmapTransformation mTransformation;
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener mItemAnimatorFinishedListener;

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            LogUtil.i(TAG, "onScrollStateChanged state: " + state);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            updateActiveWindow();
        }
    };

    private final MediaSetLoader.OnDataChangeListener mOnDataChangeListener
            = new MediaSetLoader.OnDataChangeListener() {
        @Override
        public void onDataEmpty() {
            setSize(0);
            if (mOnItemListener != null) {
                mOnItemListener.onSizeChanged(0);
            }
        }

        @Override
        public void onDataUpdated() {
            // The loader's size is read here. The active window is reset only when the count
            // really changed, but the list is always rebound because item contents may have
            // changed even when the size stayed the same.
            int newSize = mLoader.size();
            if (mSize != newSize) {
                setSize(newSize);
                if (mOnItemListener != null) {
                    mOnItemListener.onSizeChanged(mSize);
                }
                setActiveWindow();
            }
            notifyDataSetChanged();

            boolean isFullImageVisible = mOnItemListener != null && mOnItemListener.isFullImageVisible();
            // Restores the selected position only when the caller reports the full image as
            // visible and a restore is pending.
            if (mCurrentIndex >= 0 && isFullImageVisible && mRestoreScrollPosition) {
                mThumbnailListView.setCurrentThumbnail(mCurrentIndex, false);
            }
            mRestoreScrollPosition = false;
        }

        @Override
        public void insert(int index) {
            setSize(mLoader.size());
            if (mOnItemListener != null) {
                mOnItemListener.onSizeChanged(mSize);
            }

            // Running item animations are finished before the insert is announced, so the insert
            // animation starts from settled item positions.
            RecyclerView.ItemAnimator animator = mThumbnailListView.getItemAnimator();
            if (animator != null && animator.isRunning()) {
                animator.endAnimations();
            }

            notifyItemInserted(index);

            // Any scroll in progress is stopped first, so it cannot carry the list away from the
            // head after scrollToPosition(0).
            if (index == 0) {
                mThumbnailListView.stopAnimatorScroll();
                mThumbnailListView.stopScroll();
                mThumbnailListView.scrollToPosition(0);
            } else {
                mThumbnailListView.setCurrentThumbnail(index, true);
            }
            // Posted rather than run now, so the animator check happens after RecyclerView has
            // started the insert animation.
            mHandler.post(mRunnable);
        }

        @Override
        public void remove(int index) {
            setSize(mLoader.size());
            if (mOnItemListener != null) {
                mOnItemListener.onSizeChanged(mSize);
            }

            RecyclerView.ItemAnimator animator = mThumbnailListView.getItemAnimator();
            if (animator != null && animator.isRunning()) {
                animator.endAnimations();
            }

            // Keeps the selection inside the new range: with 5 items and index 4 selected, a
            // removal leaves size 4 and index 3. If the list empties, the index becomes -1,
            // meaning no selection.
            if (mCurrentIndex >= mSize) {
                mCurrentIndex = mSize - 1;
            }
            notifyItemRemoved(index);

            mHandler.post(mRunnable);
        }
    };

    // Registers the finished listener so the list is refreshed once item animations end.
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // ItemAnimator.isRunning(listener) calls the listener at once when no animation is
            // running, and otherwise when the animations end. Either way the listener's full
            // refresh happens once the insert or remove animation is over.
            boolean isRunning = mThumbnailListView.getItemAnimator().isRunning(mItemAnimatorFinishedListener);
            if (!isRunning) {
                LogUtil.w(TAG, "post item animator finished listener, isRunning = " + isRunning);
            }
        }
    };

    /**
     * Reads the item geometry from dimension resources, decodes the overlay icons once for reuse
     * on every bind, and builds the shared Glide request and preloader. The context must be an
     * Activity so Glide ties its requests to that Activity's lifecycle.
     */
    public ThumbnailAdapter(Activity activity) {
        Resources resources = activity.getResources();

        mItemWidth = resources.getDimensionPixelSize(R.dimen.thumbnail_item_width);
        mItemHeight = resources.getDimensionPixelSize(R.dimen.thumbnail_item_height);
        mItemMargin = resources.getDimensionPixelSize(R.dimen.thumbnail_item_margin);
        mEdgeMargin = resources.getDimensionPixelSize(R.dimen.thumbnail_edge_margin);
        mItemBorderWidth = resources.getDimensionPixelSize(R.dimen.thumbnail_item_border_width);

        mVideoIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_video_play);
        mBurstShotIcon = BitmapFactory.decodeResource(resources, R.drawable.burst_shot_overlay);
        mInflater = LayoutInflater.from(activity);
        mLoader = MediaSetLoader.getInstance(activity.getApplicationContext());
        mHandler = new Handler();

        mItemAnimatorFinishedListener = new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
            @Override
            public void onAnimationsFinished() {
                // RecyclerView throws if the adapter reports a change while it is computing
                // layout, so the refresh is skipped in that state.
                if (mThumbnailListView.isComputingLayout()) {
                    LogUtil.w(TAG, "thumbnail list view is computing layout.");
                    return;
                }
                notifyDataSetChanged();
            }
        };

        Glide glide = Glide.get(activity);
        mRequestManager = Glide.with(activity);

        BitmapEncoder encoder = new BitmapEncoder(glide.getArrayPool());

        // Base request shared by binding and preloading. The fixed override size and the disk
        // cache strategy mean both paths ask Glide for the same cached result.
        RequestBuilder<Drawable> requestBuilder = mRequestManager.asDrawable()
                .dontAnimate()
                .placeholder(R.drawable.empty_item_shape)
                .error(R.drawable.empty_item_shape)
                .override(mItemWidth, mItemHeight)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        // mCircleThumbnail starts true and is not reassigned in this class, so the circle
        // transformation is the branch taken.
        if (mCircleThumbnail) {
            mTransformation = new CircleBitmapTransformation();
            mThumbnailBuilder = requestBuilder.transform(mTransformation);
        } else {
            mThumbnailBuilder = requestBuilder.centerCrop();
        }

        mPreloader = new RecyclerViewPreloader<>(mRequestManager, new ListPreloader.PreloadModelProvider<MediaItem>() {
            @Override
            public List<MediaItem> getPreloadItems(int position) {
                int size = mLoader.size();
                // Each adapter position maps to a one-item list. At position 10 with 50 items this
                // asks for get(10, 11), and at the last position, 49, for get(49, 50).
                int to = Math.min(position + 1, size);
                return mLoader.get(position, to);
            }

            @Override
            public RequestBuilder getPreloadRequestBuilder(MediaItem item) {
                String mimeType = item.getMimeType();
                long dateModified = item.getDateModified();
                int orientation = item.getRotation();
                // Cloned so the shared builder is not changed. The signature, transformation and
                // size match onBindViewHolder, so a preloaded image has the same cache key the
                // later bind will request.
                return mThumbnailBuilder.clone()
                        .signature(new MediaStoreSignature(mimeType, dateModified, orientation))
                        .load(item.getUri());
            }
        }, new ListPreloader.PreloadSizeProvider<MediaItem>() {
            @Override
            public int[] getPreloadSize(MediaItem item, int adapterPosition, int perItemPosition) {
                // Matches the override size in the base request; a different size would make a
                // separate cache entry.
                return new int[]{mItemWidth, mItemHeight};
            }
        }, MAX_PRE_LOAD);
    }

    /**
     * Rereads the loader size and rebinds everything, without touching the active window.
     */
    public void updateDataChanged() {
        setSize(mLoader.size());
        notifyDataSetChanged();
    }

    /**
     * Marks a scroll restore as pending for the first onDataUpdated after attaching.
     */
    public void addLoaderListener() {
        mLoader.addOnDataChangeListener(mOnDataChangeListener);
        mRestoreScrollPosition = true;
    }

    public void removeLoaderListener() {
        mRestoreScrollPosition = false;
        mLoader.removeOnDataChangeListener(mOnDataChangeListener);
    }

    public void setThumbnailView(ThumbnailListView listView) {
        mThumbnailListView = listView;
    }

    public int getItemWidth() {
        return mItemWidth;
    }

    public int getItemHeight() {
        return mItemHeight;
    }

    public int getItemMargin() {
        return mItemMargin;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    public RecyclerViewPreloader<MediaItem> getPreloader() {
        return mPreloader;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout root gets no RecyclerView layout params.
        // onBindViewHolder creates them when they are missing.
        View view = mInflater.inflate(R.layout.thumbnail_item_view, null);
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int index) {
        // Width and height are set on every bind because recycled views may carry params from an
        // earlier layout.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();

        if (layoutParams == null) {
            layoutParams = new RecyclerView.LayoutParams(mItemWidth, mItemHeight);
            holder.itemView.setLayoutParams(layoutParams);
        } else {
            layoutParams.width = mItemWidth;
            layoutParams.height = mItemHeight;
        }

        // The first and last items use the wider edge margin on their outer side.
        int marginStart = mItemMargin;
        int marginEnd = mItemMargin;

        // This is an else-if, so with a single item (index 0 is also mSize - 1) only the start
        // side gets the edge margin.
        if (index == 0) {
            marginStart = mEdgeMargin;
        } else if (index == mSize - 1) {
            marginEnd = mEdgeMargin;
        }

        layoutParams.setMarginStart(marginStart);
        layoutParams.setMarginEnd(marginEnd);

        BorderThumbnailView imageView = holder.imageView;
        // Reapplied without animation, because a recycled view may still hold an older
        // orientation.
        imageView.setOrientation(mOrientation, false);

        MediaItem mediaItem = mLoader.get(index);

        // A position the loader cannot yet supply shows the empty shape with no border and no
        // overlay icon.
        if (mediaItem == null) {
            LogUtil.e(TAG, "onBindViewHolder position = " + index + ", mediaItem = " + mediaItem);
            imageView.setImageResource(R.drawable.empty_item_shape);
            imageView.setBorderWidth(0, mCircleThumbnail);
            imageView.setVideoIcon(null);
        } else {
            String mimeType = mediaItem.getMimeType();
            long dateModified = mediaItem.getDateModified();
            int orientation = mediaItem.getRotation();

            mThumbnailBuilder.clone()
                    .signature(new MediaStoreSignature(mimeType, dateModified, orientation))
                    .load(mediaItem.getUri())
                    .into(imageView);

            // The overlay is chosen by type: the burst-shot icon for burst images, nothing for
            // other images, and the play icon for anything that is not an image.
            if (mediaItem.isImage()) {
                if (mediaItem.isBurstShot()) {
                    imageView.setVideoIcon(mBurstShotIcon);
                } else {
                    imageView.setVideoIcon(null);
                }
            } else {
                imageView.setVideoIcon(mVideoIcon);
            }
        }

        // Only the bound view at the selected index gets the border. The border on the previously
        // selected view is cleared only when it is a different view object.
        if (mCurrentIndex == index) {
            if (mOldBorderView != null && mOldBorderView != imageView) {
                mOldBorderView.setBorderWidth(0, mCircleThumbnail);
            }
            imageView.setBorderWidth(mItemBorderWidth, mCircleThumbnail);
            mOldBorderView = imageView;
        } else {
            imageView.setBorderWidth(0, mCircleThumbnail);
        }
    }

    @Override
    public int getItemCount() {
        return mSize;
    }

    @Override
    public void onClick(View view) {
        if (mOnItemListener != null) {
            // The position comes from the list view, not from the holder, because one click
            // listener serves every item.
            int position = mThumbnailListView.getItemIndex(view);
            mOnItemListener.onItemClick(view, position);
        }
    }

    private void setSize(int size) {
        mSize = size;
        PhotosUtils.log(TAG + "." + "set size, size = " + mSize);
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * Rebinding all items moves the border to the new index. A negative index clears the selection
     * and does not scroll.
     */
    public void updateCurrentIndex(int index) {
        if (mCurrentIndex == index) {
            return;
        }
        mCurrentIndex = index;
        notifyDataSetChanged();

        if (mCurrentIndex < 0) return;
        mThumbnailListView.setCurrentThumbnail(index, true);
    }

    public void setOrientation(int orientation, boolean animation) {
        // Reduced modulo 360, so 450 and 90 count as the same orientation. Java's % keeps the
        // sign, so -90 stays -90.
        int newOrientation = orientation % 360;
        if (mOrientation == newOrientation) {
            return;
        }
        PhotosUtils.log(TAG + "." + "setOrientation old orientation = " + mOrientation + ", new orientation = "
                + newOrientation + ", animation = " + animation);
        mOrientation = newOrientation;

        // Only attached children are turned here; views bound later pick up mOrientation in
        // onBindViewHolder.
        int count = mThumbnailListView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mThumbnailListView.getChildAt(i);
            if (child == null) {
                LogUtil.w(TAG, "setOrientation child = " + child + ", i = " + i + ", count = " + count);
                continue;
            }
            ThumbnailAdapter.ViewHolder holder = (ViewHolder) mThumbnailListView.getChildViewHolder(child);
            if (holder == null) {
                LogUtil.w(TAG, "setOrientation holder = " + holder + ", i = " + i + ", count = " + count);
                continue;
            }
            holder.imageView.setOrientation(mOrientation, animation);
        }
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Returns {visibleStart, visibleEnd, cacheStart, cacheEnd}, or null when the list
     * has no width or no items.
     */
    public int[] getActiveIndexArray() {
        int viewWidth = mThumbnailListView.getWidth();
        if (viewWidth == 0) {
            LogUtil.w(TAG, "get active index, view width = " + viewWidth);
            return null;
        }
        if (mSize == 0) {
            LogUtil.w(TAG, "get active index, item count = " + mSize);
            return null;
        }

        int start = mThumbnailListView.getVisibleStart();
        int end = mThumbnailListView.getVisibleEnd();

        // Nothing laid out yet: estimate the visible range from the view width.
        if (start == end && end == 0) {
            // Counts how many item slots, each an item plus two margins, fill the width, rounding
            // up. A width of 1080 with items of 100 and margins of 10 gives 1080 / 120 = 9 slots,
            // so end = 8.
            int count = (int) Math.ceil((double) viewWidth / (mItemWidth + mItemMargin * 2));
            end = count - 1;
        }

        int[] array = new int[4];

        // For visible items 0..8 the midpoint is 4, so the strides are -28 and 36. They go to
        // PhotosUtils.clamp with bounds 0 and mSize before being returned.
        int mid = (start + end) / 2;
        int startStride = mid - CACHE_SIZE / 2;
        int endStride = mid + CACHE_SIZE / 2;
        int startIndex = PhotosUtils.clamp(startStride, 0, mSize);
        int endIndex = PhotosUtils.clamp(endStride, 0, mSize);

        array[0] = start;
        array[1] = end;
        array[2] = startIndex;
        array[3] = endIndex;
        return array;
    }

    /**
     * Used when the item count changes. Unlike updateActiveWindow it does not first check whether
     * the loader is active.
     */
    public void setActiveWindow() {
        int[] array = getActiveIndexArray();
        if (array == null) return;

        adjustItemOrientation(array);
        mLoader.setActiveWindow(array[0], array[1], array[2], array[3]);
    }

    /**
     * Called on every scroll. It does nothing while the loader reports itself inactive.
     */
    public void updateActiveWindow() {
        if (!mLoader.isActive()) {
            LogUtil.e(TAG, "update active window, loader is stop");
            return;
        }

        int[] array = getActiveIndexArray();
        if (array == null) return;

        adjustItemOrientation(array);
        mLoader.updateActiveWindow(array[0], array[1], array[2], array[3]);
    }

    // Applies the current orientation to items that became visible since the last update.
    private void adjustItemOrientation(int[] array) {
        if (array == null || array.length < 2) return;
        int start = array[0];
        int end = array[1];

        // A first call only records the range. If the new range overlaps the old one, only
        // positions outside the old range are turned. Going from 5..12 to 8..15, the first loop
        // does nothing and the second turns 12 through 15. With no overlap, the whole new range is
        // turned.
        if (mVisibleStart != 0 || mVisibleEnd != 0) {
            if (mVisibleStart < end && mVisibleEnd > start) {
                for (int i = start; i < mVisibleStart; i++) {
                    setItemOrientation(i);
                }
                for (int i = mVisibleEnd; i <= end; i++) {
                    setItemOrientation(i);
                }
            } else {
                for (int i = start; i <= end; i++) {
                    setItemOrientation(i);
                }
            }
        }
        mVisibleStart = array[0];
        mVisibleEnd = array[1];
    }

    private void setItemOrientation(int position) {
        // Positions that are not laid out return no holder and are skipped. They get the
        // orientation when they are bound.
        ViewHolder holder = (ViewHolder) mThumbnailListView.findViewHolderForLayoutPosition(position);
        if (holder != null) {
            holder.imageView.setOrientation(mOrientation, false);
        }
    }

    public void setOnItemClickListener(OnItemListener listener) {
        mOnItemListener = listener;
    }

    /**
     * equals, hashCode and the disk key all treat every instance as one and the same
     * transformation, so Glide can reuse memory-cache and disk-cache entries across adapter
     * instances.
     */
    static class CircleBitmapTransformation extends BitmapTransformation {
        private static final String ID =
                "com.taltato.photos.thumbnail.ThumbnailAdapter.CircleBitmapTransformation";
        private static final byte[] ID_BYTES = CircleBitmapTransformation.class.getCanonicalName()
                .getBytes(Charset.forName("UTF-8"));

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CircleBitmapTransformation;
        }

        @Override
        public int hashCode() {
            return ID.hashCode();
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform,
                                   int outWidth, int outHeight) {
            if (toTransform == null) {
                return null;
            }
            // Takes the centred square. A 400x300 bitmap gives shortSide 300, cropX 50 and cropY
            // 0. The shader is shifted left by 50 so the middle square lands on the output. The
            // result is sized to shortSide, not to outWidth and outHeight.
            int shortSide = Math.min(toTransform.getWidth(), toTransform.getHeight());
            int cropX = (toTransform.getWidth() - shortSide) / 2;
            int cropY = (toTransform.getHeight() - shortSide) / 2;

            // Reuses a pooled bitmap of the square size when the pool has one, and otherwise
            // allocates one.
            Bitmap bitmap = pool.get(shortSide, shortSide, Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(shortSide, shortSide, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
            if (cropX != 0 || cropY != 0) {
                Matrix matrix = new Matrix();
                matrix.setTranslate(-cropX, -cropY);
                shader.setLocalMatrix(matrix);
            }
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // A circle of radius shortSide / 2 at the centre fills the square edge to edge.
            // Anti-aliasing smooths the rim, and pixels outside the circle are not drawn.
            float radius = shortSide / 2f;

            canvas.drawCircle(radius, radius, radius, paint);
            return bitmap;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        BorderThumbnailView imageView;

        TextView id_textView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (BorderThumbnailView) itemView.findViewById(R.id.imageView);
            id_textView = (TextView) itemView.findViewById(R.id.text_id);
        }
    }

    /**
     * Callbacks to the host: clicks with the list-reported index, every count change, and whether
     * the full image is showing, which gates the scroll restore after data updates.
     */
    public interface OnItemListener {
        void onItemClick(View view, int index);
        void onSizeChanged(int size);
        boolean isFullImageVisible();
    }
}
