package com.galvetec.utils.graphics;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Graphics utilities<br>
 * <br>
 */
class ResizedBitmap {
    /**
     * Create resized bitmap.<br>
     * <br>
     *
     * @param resolver ContentResolver
     * @param uri    Uri
     * @param width  Integer
     * @param height Integer
     * @return Resized bitmap.<br>
     */
    public static Bitmap createResizedBitmap(ContentResolver resolver, Uri uri, int width, int height) {
        // Stays null if any argument is null, a size is not positive, the stream can't be opened, or
        // an IOException is thrown.
        Bitmap resized_bitmap = null;

        if (null != resolver && null != uri && 0 < width && 0 < height) {
            try {
                InputStream in = resolver.openInputStream(uri);
                if (null != in) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (null != bitmap) {
                            resized_bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

                            // Only the scaled copy is returned, so the full-size decode is recycled to
                            // free its pixels, unless scaling returned that same bitmap.
                            if (resized_bitmap != bitmap) {
                                bitmap.recycle();
                            }
                        }
                    } finally {
                        in.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resized_bitmap;
    }

    /**
     * Get picture size.<br>
     * <br>
     *
     * @param resolver ContentResolver
     * @param uri Uri
     * @param size width = size[0], height = size[1]
     * @return true:success, false:failure
     */
    public static boolean getPictureSize(ContentResolver resolver, Uri uri, int[] size) {
        // do/while(false) lets each validation failure break out to the single return.
        boolean result = false;

        do {
            if (null == resolver || null == uri || null == size) {
                break;
            }
            if (size.length < 2) {
                break;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the header: no pixels are allocated, and the size is reported through
            // outWidth/outHeight.
            options.inJustDecodeBounds = true;

            try {
                InputStream in = resolver.openInputStream(uri);
                if (null != in) {
                    BitmapFactory.decodeStream(in, null, options);
                    in.close();
                    result = 0 < options.outWidth && 0 < options.outHeight;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // size is written even when result is false; only a true result means the values came
            // from a decode.
            size[0] = options.outWidth;
            size[1] = options.outHeight;
        } while (false);

        return result;
    }
}
