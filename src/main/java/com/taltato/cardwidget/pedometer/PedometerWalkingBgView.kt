/*
 * Draws a horizontal row of up to 20 dots with a gap around a moving figure whose position follows
 * progress as a percentage. init supplies the figure width and both colors, and nothing is drawn
 * until it has run. refreshRtl does not invalidate, so a direction change appears at the next
 * redraw, while setProgress moves the gap and redraws. Dots before the gap use one color and dots
 * after it use the other, with color and radius swapped in RTL.
 */
package com.taltato.cardwidget.pedometer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.ceil
import kotlin.math.floor

class PedometerWalkingBgView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(
    context, attrs,
    defStyleAttr
) {

    companion object {
        private const val DESIGN_LEFT_GAP = 8
        private const val DESIGN_CIRCLE_WIDTH = 4
        private const val DESIGN_TOTAL_DOTS_COUNTER = 20

        private const val DESIGN_DIVIDER_WIDTH = 4

        private const val DESIGN_RADIUS = 2

        private const val DESIGN_TOTAL_WIDTH = 172f

        private const val INT_12 = 12
        private const val INT_8 = 8
    }

    private var progress: Int = 0
    private val shapePaint: Paint = Paint().apply { style = Paint.Style.FILL }

    private var humanWidth: Int = 0
    private var leftCircleColor: Int = 0
    private var rightDotColor: Int = 0
    private var isRtl: Boolean = false

    private var hasInit = false

    fun init(humanWidth: Int, leftCircleColor: Int, rightDotColor: Int) {
        hasInit = true
        this.humanWidth = humanWidth
        this.leftCircleColor = leftCircleColor
        this.rightDotColor = rightDotColor

        invalidate()
    }

    fun refreshRtl(isRtl: Boolean) {
        this.isRtl = isRtl
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!hasInit) return
        //----------------------x  px -------------------------//
        val fixRadio = width / DESIGN_TOTAL_WIDTH
        //----------------------y  px -------------------------//
        val rightArrayY = height / 2f
        // This is the gap centre at 0 progress. With humanWidth 40 and fixRadio 2, it is 20 + 16 =
        // 36.
        val selectIndexX = humanWidth / 2 + DESIGN_LEFT_GAP * fixRadio
        val isRtl = this.isRtl
        val startX = if (isRtl) width - selectIndexX else selectIndexX
        // In RTL, startX is near the right edge, so leftWidth is negative and the gap moves left
        // as progress grows. Progress is not clamped.
        val leftWidth = width - startX * 2
        val selectX = startX + (leftWidth * progress / 100f)
        val circleLeftX = selectX - humanWidth / 2
        val circleRightX = selectX + humanWidth / 2
        var firstLightSmallCircleIndex =
            floor(((circleLeftX / fixRadio - 12) / DESIGN_LEFT_GAP)).toInt()
        var lastDarkCircleIndex =
            ceil(((circleRightX / fixRadio - DESIGN_LEFT_GAP) / DESIGN_LEFT_GAP)).toInt()

        val lightColor = if (isRtl) rightDotColor else leftCircleColor
        val darkColor = if (isRtl) leftCircleColor else rightDotColor

        // rightArrayY is half the height, so a full-radius dot touches the top and bottom edges of
        // the view.
        val lightRadius = if (isRtl) rightArrayY / 2 else rightArrayY
        val darkRadius = if (isRtl) rightArrayY else rightArrayY / 2
        shapePaint.color = lightColor
        (0..firstLightSmallCircleIndex).forEach {
            canvas.drawCircle(
                (DESIGN_RADIUS + DESIGN_LEFT_GAP * (it + 1)) * fixRadio,
                rightArrayY,
                lightRadius,
                shapePaint
            )
        }
        shapePaint.color = darkColor
        for (i in lastDarkCircleIndex until DESIGN_TOTAL_DOTS_COUNTER) {
            canvas.drawCircle(
                (DESIGN_RADIUS + DESIGN_LEFT_GAP * (i + 1)) * fixRadio,
                rightArrayY,
                darkRadius,
                shapePaint
            )
        }

    }


}
