/*
 * Draws a filled pie wedge whose sweep shows a battery level as a share of a full circle.
 * onBoundsChange fits a centered square into the bounds, setBatteryLevel turns a percentage into a
 * fraction and requests a redraw, and draw paints the wedge from the top of that square.
 */
package com.taltato.cardwidget.battery.view

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.min

class BatteryLevelDrawable : Drawable() {

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var innerBoundsF: RectF? = null
    private var startAngle: Float = 0f
    private var progressLevel = 0.6f

    fun setColor(color: Int) {
        paint.color = color
    }

    override fun draw(canvas: Canvas) {
        canvas.save()
        // Rotating -90 degrees about the center moves angle 0 from three o'clock to twelve
        // o'clock, so the wedge grows clockwise from the top.
        canvas.rotate(-90f, bounds.centerX().toFloat(), bounds.centerY().toFloat())
        paint.style = Paint.Style.FILL

        val progressValue = progressLevel
        // With startAngle 0 and level 0.6 this is 216 degrees, which drawArc uses as the sweep.
        val endAngle = startAngle + progressValue * 360

        innerBoundsF?.let {
            canvas.drawArc(it, startAngle, endAngle, true, paint)
        }
        canvas.restore()
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Bounds of 100 x 60 give size 60, left 20 and top 0.
        val size = min(bounds.width(), bounds.height()).toFloat()
        val left = (bounds.width() - size) / 2
        val top = (bounds.height() - size) / 2
        innerBoundsF = RectF(left, top, left + size, top + size)
        // With the default stroke width of 0, each side is inset by 1 px.
        val offset = paint.strokeWidth / 2 + 1
        innerBoundsF?.inset(offset, offset)
    }


    fun setBatteryLevel(currentLevel: Int) {
        progressLevel = currentLevel / 100f
        invalidateSelf()
    }


    override fun setAlpha(alpha: Int) {
        paint.setAlpha(alpha)
    }

    override fun setColorFilter(cf: ColorFilter?) {
        paint.setColorFilter(cf)
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
