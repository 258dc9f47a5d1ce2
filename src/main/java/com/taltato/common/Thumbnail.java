/*
 * Builds the gallery-button thumbnail, which pairs a content URI with a downscaled bitmap. The
 * bitmap comes from capture bytes or a file, or from the newest camera-folder item in MediaStore.
 * For the MediaStore lookup, queryNewest finds the newest photo and video. Then decode shrinks the
 * photo to about TARGET_SIZE and rotateBitmap turns it by its orientation. When a video is newer,
 * the caller gets THUMBNAIL_NEWER_VIDEO and must call the three-argument overload, which takes a
 * video frame through createVideoThumbnailBitmap. rotateBitmap recycles its input whenever it
 * makes a new bitmap, so a bitmap passed in must not be used afterwards.
 */
package com.taltato.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.StorageTools;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * The picture on the gallery button: a small bitmap of the newest photo or video and the content
 * URI it opens. Made from a capture just saved, or looked up in MediaStore.
 */
public class Thumbnail {
    private static final String TAG = "Thumbnail";
    /** Results of getLastThumbnailFromContentResolver. */
    public static final int THUMBNAIL_NOT_FOUND = 0;
    public static final int THUMBNAIL_FOUND = 1;
    /**
     * Only the five-argument lookup returns this, and it leaves result[0] untouched.
     */
    public static final int THUMBNAIL_NEWER_VIDEO = 2;
    /**
     * Bounds decode's sampling: a photo keeps a longest side of roughly 512 to 1023 px, or its own
     * size when that is under 1024. It is also the frame width for video thumbnails.
     */
    private static final int TARGET_SIZE = 512;

    private final Uri mUri;
    /**
     * Not final, because rotate swaps in the turned bitmap.
     */
    private Bitmap mBitmap;
    private final boolean mFromShot;
    private final StoragePacket mStoragePacket;
    private boolean mNeedUpdateUI = true;
    private int mBurstShotIndex;

    public Thumbnail(Uri uri, Bitmap bitmap) {
        this(uri, bitmap, false, null);
    }

    /** fromShot: made from a capture just taken (its packet given), not read back from storage. */
    public Thumbnail(Uri uri, Bitmap bitmap, boolean fromShot, StoragePacket packet) {
        mUri = uri;
        mBitmap = bitmap;
        mFromShot = fromShot;
        mStoragePacket = packet;
    }

    public Uri getUri() {
        return mUri;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public StoragePacket getStoragePacket() {
        return mStoragePacket;
    }

    public void setNeedUpdateUI(boolean needUpdateUI) {
        mNeedUpdateUI = needUpdateUI;
    }

    public boolean isNeedUpdateUI() {
        return mNeedUpdateUI;
    }

    public void setBurstShotIndex(int index) {
        mBurstShotIndex = index;
    }

    public int getBurstShotIndex() {
        return mBurstShotIndex;
    }

    /** A capture whose packet asks for the shot to be shown at once. */
    public boolean isShot2See() {
        // Always false for the two-argument constructor, which passes fromShot false and no
        // packet.
        return mFromShot && mStoragePacket != null && mStoragePacket.mShot2See;
    }

    /** Turns the bitmap clockwise by degrees. */
    public void rotate(int degrees) {
        // rotateBitmap may recycle the old bitmap, so a reference taken earlier from getBitmap
        // must be fetched again.
        mBitmap = rotateBitmap(mBitmap, degrees);
    }

    @Override
    public String toString() {
        return "Thumbnail{" + mUri + ", " + mBitmap + ", burst " + mBurstShotIndex + "}";
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // A null bitmap, or any multiple of 360 (0, 360, -720), comes back as the same object with
        // nothing allocated.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        // The turn is about the centre, and createBitmap sizes the output to the turned bounds, so
        // a 400x300 bitmap turned 90 becomes 300x400.
        m.setRotate(degrees, bitmap.getWidth() * 0.5f, bitmap.getHeight() * 0.5f);
        try {
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, true);
            // createBitmap can hand back the same object when nothing changes; recycling it then
            // would destroy the result.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        } catch (OutOfMemoryError e) {
            // Out of memory leaves the original unturned bitmap in use instead of failing.
            LogUtil.w(TAG, "rotate failed", e);
            return bitmap;
        }
    }

    public static Thumbnail createThumbnail(Uri uri, Bitmap bitmap) {
        if (bitmap == null) {
            // A failed decode ends here, so the byte-array and path overloads also return null for
            // unreadable data.
            LogUtil.e(TAG, "Failed to create thumbnail from null bitmap");
            return null;
        }
        return new Thumbnail(uri, bitmap);
    }

    public static Thumbnail createThumbnail(byte[] jpeg, int inSampleSize, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // BitmapFactory shrinks each side by this factor: 4 turns a 4000x3000 JPEG into about
        // 1000x750. jpeg must be non-null, since its length is read.
        options.inSampleSize = inSampleSize;
        return createThumbnail(uri, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options));
    }

    public static Thumbnail createThumbnail(String path, int inSampleSize, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return createThumbnail(uri, BitmapFactory.decodeFile(path, options));
    }

    public static Bitmap createVideoThumbnailBitmap(String filePath, int targetWidth, int rotation) {
        return createVideoThumbnailBitmap(filePath, null, targetWidth, rotation);
    }

    /**
     * A frame of the video at filePath (or fd when filePath is null), scaled to targetWidth and
     * turned by rotation degrees; null if it cannot be read.
     */
    public static Bitmap createVideoThumbnailBitmap(String filePath, FileDescriptor fd,
            int targetWidth, int rotation) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A non-null filePath wins; fd is read only when filePath is null.
            if (filePath != null) {
                retriever.setDataSource(filePath);
            } else {
                retriever.setDataSource(fd);
            }
            // A negative time lets the retriever pick any frame it considers representative.
            bitmap = retriever.getFrameAtTime(-1);
        } catch (RuntimeException e) {
            // A source that cannot be read leaves bitmap null, so the method returns null.
            LogUtil.w(TAG, "createVideoThumbnailBitmap: cannot read " + filePath, e);
        } finally {
            try {
                // Runs whether or not reading worked; release is declared to throw, and its
                // failure is ignored so it cannot discard a frame already read.
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // Nothing more to free.
            }
        }
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Only shrinks: a 1920x1080 frame with targetWidth 512 scales by 0.2667 to 512x288. A
        // narrower frame, or a targetWidth of 0 or less, keeps its size.
        if (targetWidth > 0 && width > targetWidth) {
            float scale = (float) targetWidth / width;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(scale * width),
                    Math.round(scale * height), true);
        }
        // Scaling comes before turning, so targetWidth bounds the width before rotation; after a
        // 90-degree turn it bounds the height.
        return rotateBitmap(bitmap, rotation);
    }

    /**
     * Fills result[0] with the newest photo of the camera folder, or of safUri when given, whose
     * bitmap is packetThumbnail when there is one. Returns THUMBNAIL_FOUND, THUMBNAIL_NEWER_VIDEO
     * when a video is newer than every photo (ask the three-argument form), or THUMBNAIL_NOT_FOUND.
     */
    public static int getLastThumbnailFromContentResolver(Context context, ContentResolver resolver,
            Thumbnail[] result, Uri safUri, Bitmap packetThumbnail) {
        if (safUri != null) {
            // With safUri, MediaStore is not queried, and a given packetThumbnail is used as is,
            // with no decoding or rotation.
            Bitmap bitmap = packetThumbnail != null ? packetThumbnail : decode(resolver, safUri, 0);
            if (bitmap == null) {
                return THUMBNAIL_NOT_FOUND;
            }
            result[0] = new Thumbnail(safUri, bitmap);
            return THUMBNAIL_FOUND;
        }
        long[] image = queryNewest(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true);
        long[] video = queryNewest(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false);
        // On equal modified dates the photo wins, since the video must be strictly newer.
        if (video != null && (image == null || video[1] > image[1])) {
            return THUMBNAIL_NEWER_VIDEO;
        }
        if (image == null) {
            return THUMBNAIL_NOT_FOUND;
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image[0]);
        // The orientation column holds degrees, which rotateBitmap applies so the thumbnail stands
        // upright.
        Bitmap bitmap = decode(resolver, uri, (int) image[2]);
        if (bitmap == null) {
            return THUMBNAIL_NOT_FOUND;
        }
        result[0] = new Thumbnail(uri, bitmap);
        return THUMBNAIL_FOUND;
    }

    /** Fills result[0] with the newest video of the camera folder. */
    public static int getLastThumbnailFromContentResolver(Context context, ContentResolver resolver,
            Thumbnail[] result) {
        // Photos are ignored here; only the newest video counts.
        long[] video = queryNewest(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false);
        if (video == null) {
            return THUMBNAIL_NOT_FOUND;
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video[0]);
        Bitmap bitmap = null;
        // try-with-resources closes the descriptor. A missing file surfaces as an IOException and
        // is caught below.
        try (android.os.ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r")) {
            if (pfd != null) {
                // Rotation 0: the video frame is used as it comes, without turning.
                bitmap = createVideoThumbnailBitmap(null, pfd.getFileDescriptor(), TARGET_SIZE, 0);
            }
        } catch (IOException | RuntimeException e) {
            LogUtil.w(TAG, "video thumbnail failed " + uri, e);
        }
        if (bitmap == null) {
            return THUMBNAIL_NOT_FOUND;
        }
        result[0] = new Thumbnail(uri, bitmap);
        return THUMBNAIL_FOUND;
    }

    /** The thumbnail of the photo at uri (a content URI string); null if it cannot be read. */
    public static Thumbnail getLastThumbnailFromFile(Context context, String uri, long id) {
        // Uri.parse does not check the string, so a bad URI fails inside decode and gives null; id
        // only appears in the log.
        Uri contentUri = Uri.parse(uri);
        Bitmap bitmap = decode(context.getContentResolver(), contentUri, 0);
        if (bitmap == null) {
            LogUtil.w(TAG, "getLastThumbnailFromFile: nothing at " + uri + " (id " + id + ")");
            return null;
        }
        return new Thumbnail(contentUri, bitmap);
    }

    /** {id, date modified, orientation} of the newest item in the camera folder, or null. */
    private static long[] queryNewest(ContentResolver resolver, Uri table, boolean image) {
        String[] projection = image
                ? new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_MODIFIED,
                        MediaStore.Images.ImageColumns.ORIENTATION}
                : new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_MODIFIED};
        // The trailing % makes the LIKE match the camera folder and any subfolder under it.
        String selection = MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?";
        String[] args = {StorageTools.RELATIVE_PATH + "%"};
        // Items with the same modified time are ordered by higher _ID, so the last inserted comes
        // first.
        String order = MediaStore.MediaColumns.DATE_MODIFIED + " DESC, "
                + MediaStore.MediaColumns._ID + " DESC";
        try (Cursor cursor = resolver.query(table, projection, selection, args, order)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // Columns are read by position, in projection order; videos have no orientation column
            // and get 0.
            return new long[] {cursor.getLong(0), cursor.getLong(1), image ? cursor.getLong(2) : 0};
        } catch (RuntimeException e) {
            LogUtil.w(TAG, "query failed " + table, e);
            return null;
        }
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, int orientation) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions, not pixels; that consumes the stream,
            // which is why it is opened a second time.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                if (in == null) {
                    return null;
                }
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // When the bounds pass cannot read the image, both sizes are -1, the loop does not
            // run, and the second decode's result is passed on as is.
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            options.inSampleSize = 1;
            // Doubling stops once halving again would drop below TARGET_SIZE: for 4000 px, 4000/2
            // and 4000/4 pass, 4000/8=500 fails, so the sample is 4 and the longest side about
            // 1000.
            while (longest / (options.inSampleSize * 2) >= TARGET_SIZE) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = resolver.openInputStream(uri)) {
                // A null decode passes through rotateBitmap unchanged, so callers see null.
                return rotateBitmap(BitmapFactory.decodeStream(in, null, options), orientation);
            }
        } catch (IOException | RuntimeException e) {
            LogUtil.w(TAG, "decode failed " + uri, e);
            return null;
        }
    }
}
