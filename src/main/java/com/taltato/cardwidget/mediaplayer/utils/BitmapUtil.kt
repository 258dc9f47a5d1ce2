/*
 * Produces bitmaps for the widget. It can recolour a bitmap, render any Drawable scaled to fit a
 * box that defaults to 73×73, or decode the first readable image from a list of URI strings. URIs
 * are tried in order. Each decode is limited to local schemes and uses software memory, and it
 * returns null rather than throwing when it fails.
 */
package com.taltato.cardwidget.mediaplayer.utils

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import java.io.IOException
import kotlin.math.min

object BitmapUtil {

    private const val TAG = "BitmapUtil"
    private const val WIDGET_APP_ICON_WIDTH = 73

    /**
     * SRC_IN keeps each pixel's alpha from the source and takes the colour from newColor, so the
     * result is a solid-coloured silhouette of the same size.
     */
    fun colorizeBitmap(bitmap: Bitmap, newColor: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        val resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(resultBitmap)

        val paint = Paint()
        val filter = PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN)
        paint.colorFilter = filter
        c.drawBitmap(bitmap, 0f, 0f, paint)
        return resultBitmap
    }


    /**
     * 将任意类型的Drawable 转出位图。
     */
    fun drawableToBitmap(
        drawable: Drawable,
        maxWidth: Int = WIDGET_APP_ICON_WIDTH,
        maxHeight: Int = WIDGET_APP_ICON_WIDTH
    ): Bitmap? {
        // For a BitmapDrawable the bitmap's pixel size is used instead of the intrinsic size,
        // which can be scaled by density. Drawables with no intrinsic size report -1, and those
        // skip the block below and return null.
        val intrinsicWidth =
            (if (drawable is BitmapDrawable) drawable.bitmap else null)?.width
                ?: drawable.intrinsicWidth

        val intrinsicHeight =
            (if (drawable is BitmapDrawable) drawable.bitmap else null)?.height
                ?: drawable.intrinsicHeight


        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
            // The scale preserves the aspect ratio and can enlarge the image. For example, 146×100
            // in a 73×73 box gives ratio min(0.5, 0.73) = 0.5, so the result is 73×50. A 36×36
            // image gives ratio 2.03, so the result is 73×73.
            val ratio = min(
                maxWidth / intrinsicWidth.toFloat(),
                maxHeight / intrinsicHeight.toFloat()
            )
            val dstWidth = (ratio * intrinsicWidth).toInt()
            val dstHeight = (ratio * intrinsicHeight).toInt()
            if (dstWidth > 0 && dstHeight > 0) {
                // Only opaque drawables get the cheaper RGB_565 config. Anything with transparency
                // needs ARGB_8888 to keep its alpha.
                val bitmap = Bitmap.createBitmap(
                    dstWidth,
                    dstHeight, if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
                )
                val canvas = Canvas(bitmap)
                // Setting the bounds changes the caller's drawable, so the old bounds are saved
                // here and restored after drawing.
                val oldBounds = drawable.copyBounds()
                drawable.setBounds(0, 0, dstWidth, dstHeight)
                drawable.draw(canvas)
                drawable.bounds = oldBounds
                return bitmap
            } else {
                Log.w(
                    TAG, "Attempted to resize ${drawable.javaClass.simpleName} from " +
                            "$intrinsicWidth x $intrinsicHeight to invalid " +
                            "$dstWidth x $dstHeight."
                )
            }
        }
        return null
    }


    /**
     * Empty strings are skipped. The first URI that decodes wins, and null is returned only when
     * none does.
     */
    suspend fun getAvailableBitmap(context: Context, uris: List<String>): Bitmap? {
        for (uri in uris) {
            if (!TextUtils.isEmpty(uri)) {
                val musicUri = Uri.parse(uri)
                val bitmap = loadBitmapFromUri(context, musicUri)
                if (bitmap != null) {
                    return bitmap
                }
            }
        }
        return null
    }


    private suspend fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap? {
        if (uri.scheme == null) {
            return null
        }
        // Only content, android.resource and file URIs are decoded. Any other scheme, such as
        // http, is rejected before a decoder is created.
        if (!uri.scheme!!.equals(ContentResolver.SCHEME_CONTENT) &&
            !uri.scheme!!.equals(ContentResolver.SCHEME_ANDROID_RESOURCE) &&
            !uri.scheme!!.equals(ContentResolver.SCHEME_FILE)
        ) {
            return null
        }
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        var bitmap: Bitmap? = null
        try {
            // The software allocator gives a bitmap whose pixels live in ordinary memory, so it
            // can be drawn with a software Canvas or recoloured.
            bitmap = ImageDecoder.decodeBitmap(
                source
            ) { decoder, _, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } catch (e: IOException) {
            Log.w(TAG, "Unable to load bitmap, error: " + e.message)
        } catch (e: RuntimeException) {
            Log.w(TAG, "Unable to load bitmap, error: " + e.message)
        }
        return bitmap
    }

}
