/*
 * Draws one small marker for each day of the current month in a Monday-first grid, with a row of
 * weekday initials along the bottom. onDataChanged passes per-day step records; when they differ
 * from the last list, initMonthShape places a plain dot for every day, and updateStepsMonthShape
 * swaps each recorded day's dot for a shape chosen by whether its goal was met. It also joins
 * neighbouring goal-reached circles with bars. onDraw paints dotShapes and then the initials.
 * Positions are design units times fixRadio, captured when the shapes are built, so setFixRatio
 * must come before data arrives.
 */
package com.taltato.cardwidget.pedometer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import com.taltato.common.utils.isRtl

class PedometerCalendarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr) {

    /**
     * This is the scale from design units to pixels. It stays 0 until setFixRatio is called, which
     * collapses every position to 0. setFixRatio does not rebuild existing shapes, so they keep
     * the scale that was current when they were built.
     */
    private var fixRadio = 0f
    /**
     * These radii are in design units and are multiplied by fixRadio at draw time.
     */
    private val circleRadius = 3f
    private val dotRadius = 1f

    /**
     * -1 is opaque white as an ARGB int. Shapes copy the color when they are created, so colors
     * set after data arrives only show after the next rebuild.
     */
    var goalNotReachedColor = -1
    var goalReachedColor = -1
    var currentDayColor = -1
    var weeklyDesColor = -1

    /**
     * These hold SHAPE_ codes. addStepShape turns SHAPE_RECTANGLE and any unknown code into a Dot.
     */
    var goalNotReachedShape = SHAPE_CIRCLE
    var goalReachedShape = SHAPE_CIRCLE
    var currentDayShape = SHAPE_CIRCLE

    /**
     * Connector bars are gathered here during updateStepsMonthShape and then appended to
     * dotShapes.
     */
    private var rectangles: MutableList<Shape> = mutableListOf()
    /**
     * Index i holds the marker for day i+1 of the month, and any connector bars follow the day
     * markers. onDraw paints the list in order, so the bars land on top of the circles.
     */
    private var dotShapes: MutableList<Shape> = mutableListOf()
    private var weeklySimpleHead: Array<String> = arrayOf("M", "T", "W", "T", "F", "S", "S")


    private val shapePaint: Paint = Paint().apply { style = Paint.Style.FILL_AND_STROKE }
    private val weeklyDesTextSize = 11F
    /**
     * The initial size is 11sp converted with the display metrics. setFixRatio later replaces it
     * with 11 times the ratio, with no sp conversion.
     */
    private val weeklyDesPaint: TextPaint = TextPaint().apply {
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            weeklyDesTextSize, context.resources.displayMetrics
        )
    }

    companion object {
        private const val TAG = "PedometerCalendarView"
        const val KEY_MONTH_STEPS_LIST = "month_steps_list"

        /**
         *  dots in calendar view
         *  dot base shape
         *  @property SHAPE_DOT draw dot in calendar
         *  @property SHAPE_RING draw ring in calendar
         *  @property SHAPE_CIRCLE draw circle in calendar
         */
        const val SHAPE_DOT = 1
        const val SHAPE_RING = 2
        const val SHAPE_CIRCLE = 3
        const val SHAPE_RECTANGLE = 4

        private const val RECTANGLES_LIMIT = 5
    }

    /**
     * X_MARGIN is the column pitch, the row pitch and the top offset of the grid, all in design
     * units.
     */
    private val X_INITIAL_MARGIN = 20
    private val X_MARGIN = 22f
    private val WEEKLY_BOTTOM_MARGIN = 16f

    init {
        setWeeklyStr(getShortWeekdays())
    }


    fun setFixRatio(radio: Float) {
        fixRadio = radio
        weeklyDesPaint.textSize = weeklyDesTextSize * radio
    }

    /**
     * Lists with fewer than 7 entries are rejected and the defaults are kept. Null entries leave
     * the default initial at that index.
     */
    private fun setWeeklyStr(weeklyStr: Array<String?>?) {
        if (weeklyStr == null || weeklyStr.isEmpty()
            || weeklyStr.size < 7
        ) {
            Log.e(
                TAG,
                "setWeeklyStr si error, weeklyStr is $weeklyStr"
            )
            return
        }
        var maxLengthStr = ""
        weeklyStr.forEachIndexed { index, s ->
            if (s != null) {
                if (s.length > maxLengthStr.length) {
                    maxLengthStr = s
                }
                weeklySimpleHead[index] = s
            }
        }
        // drawWeeklyStr always places index 0 leftmost, so reversing the array puts the first
        // weekday on the right in RTL layouts.
        if (isRtl(context)) {
            weeklySimpleHead.reverse()
        }

    }

    fun onDataChanged(monthStepsList: List<PedometerStepsInfo>) {
        maybeUpdateShapes(monthStepsList)
    }

    private var lastItemInfos: List<PedometerStepsInfo>? = null
    private fun maybeUpdateShapes(monthStepsList: List<PedometerStepsInfo>) {
        try {
            // An update is needed when there is no earlier list or the new list is not equal to it
            // element by element. Passing the same mutable list again after changing it compares
            // equal to itself and is skipped.
            val needUpdateShape = ((lastItemInfos == null || lastItemInfos!!.isEmpty())
                    || !(lastItemInfos != null && lastItemInfos!!.size == monthStepsList.size
                    && lastItemInfos == monthStepsList))
            if (needUpdateShape) {
                // The list is stored before building. If building throws, a later call with an
                // equal list is treated as unchanged.
                lastItemInfos = monthStepsList
                initMonthShape()
                updateStepsMonthShape()
                invalidate()
            }

        } catch (e: Exception) {
            Log.e(TAG, "PedometerCalendarView onDataChanged parse json failure~")
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawStepShape(canvas)
        drawWeeklyStr(canvas)
    }

    private fun drawStepShape(canvas: Canvas) {
        dotShapes.forEach {
            shapePaint.color = it.color
            // The style is reset on each pass because RingShape switches the shared paint to
            // STROKE.
            shapePaint.style = Paint.Style.FILL
            when (it) {
                is Dot -> {
                    canvas.drawCircle(it.pivotX, it.pivotY, dotRadius * fixRadio, shapePaint)
                }
                is CircleShape -> {
                    canvas.drawCircle(it.pivotX, it.pivotY, circleRadius * fixRadio, shapePaint)
                }
                is Rectangle -> {
                    canvas.drawRect(
                        it.left,
                        it.top,
                        it.right,
                        it.bottom,
                        shapePaint
                    )
                }
                is RingShape -> {
                    // The paint's default stroke width is 0, so the ring is drawn as a hairline.
                    shapePaint.style = Paint.Style.STROKE
                    canvas.drawCircle(it.pivotX, it.pivotY, circleRadius * fixRadio, shapePaint)
                }
            }
        }
    }

    private fun drawWeeklyStr(canvas: Canvas) {
        weeklyDesPaint.color = weeklyDesColor
        for (i in 0..6) {
            val offsetX = weeklyDesPaint.measureText(weeklySimpleHead[i])
            // This centres each initial on its column. For example, with fixRadio 2 and i = 3 the
            // column centre is (20 + 66) * 2 = 172 px, and half the text width is subtracted from
            // that.
            val startX = ((X_INITIAL_MARGIN + X_MARGIN * i) * fixRadio - offsetX / 2)
            val startY = height - (WEEKLY_BOTTOM_MARGIN * fixRadio)
            canvas.drawText(weeklySimpleHead[i], startX, startY, weeklyDesPaint)
        }

    }

    /**
     * DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 2 gives Monday 0 through
     * Saturday 5, and Sunday's -1 becomes 6. If the 1st is a Wednesday (4), the result is column
     * 2.
     */
    private fun getMonthOneDayWeek(day: Int): Int {
        val calendar: Calendar = Calendar.getInstance()
        calendar[Calendar.DAY_OF_MONTH] = day
        val week = calendar[Calendar.DAY_OF_WEEK]
        var result = week - 2
        if (result < 0) {
            result = 6
        }
        return result
    }

    /**
     * The month length always comes from today's date, not from the data's dates.
     */
    private fun initMonthShape() {
        dotShapes.clear()
        val length = LocalDate.now().lengthOfMonth()
        var offsetDay: Int = getMonthOneDayWeek(1)
        var heightLineNum = 0
        // When the 1st is a Monday, the first pass sits in column 0 without starting a new row.
        // Every later column-0 day moves down one row.
        var dayMark = offsetDay == 0
        val endDay = offsetDay + length

        // Worked example: the 1st is a Wednesday and the month has 30 days. offsetDay runs from 2
        // to 31, rows advance at 7, 14, 21 and 28, and the result is rows 0 to 4.
        while (offsetDay < endDay) {
            var col = offsetDay
            if (offsetDay >= 7) {
                col %= 7
            }
            if (dayMark) {
                dayMark = false
            } else if (col == 0) {
                heightLineNum++
            }
            // In LTR, column 0 sits at 20 and column 6 at 152 design units. In RTL, column 0 sits
            // at 150 and column 6 at 18.
            val x = if (isRtl(context)) {
                ((150 - X_MARGIN * col) * fixRadio)
            } else {
                ((X_INITIAL_MARGIN + X_MARGIN * col) * fixRadio)
            }
            // Row 0 is at 22 design units and each further row adds 22, so row 4 is at 110.
            val y = ((X_MARGIN + X_MARGIN * heightLineNum) * fixRadio)
            dotShapes.add(Dot(x, y, goalNotReachedColor))
            offsetDay += 1
        }
    }

    private fun updateStepsMonthShape() {
        // The -1 result only occurs for a null or empty list. Entries are matched to days by list
        // position, whatever date the first entry carries.
        if (findFirstDayIndex(lastItemInfos) == -1) return
        if (dotShapes.isEmpty()) return

        rectangles.clear()

        lastItemInfos!!.forEachIndexed { index: Int, it: PedometerStepsInfo ->

            if (index >= dotShapes.size) return@forEachIndexed
            if (index < 0) return@forEachIndexed
            val shape = dotShapes[index]
            val isReachGoal = it.steps >= it.target!!
            // The final entry always gets the current-day style, whether or not its goal was met,
            // and it never gets a connector bar.
            if (index == lastItemInfos!!.size - 1) {
                addStepShape(
                    lastItemInfos!!.size - 1,
                    shape,
                    currentDayShape,
                    currentDayColor
                )
            } else if (!isReachGoal) {
                addStepShape(
                    index,
                    shape,
                    goalNotReachedShape,
                    goalNotReachedColor
                )
            } else {
                addStepShape(
                    index,
                    shape,
                    goalReachedShape,
                    goalReachedColor
                )
                // This runs after the day's own shape is replaced, so addRectangleShape sees the
                // new circle at this index.
                addRectangleShape(index, shape)
            }

        }
        dotShapes.addAll(rectangles)

    }

    /**
     * updata time date shape
     */
    private fun addStepShape(dateIndex: Int, shape: Shape, type: Int, color: Int) {

        // The replacement keeps the old marker's centre.
        dotShapes[dateIndex] = when (type) {
            SHAPE_DOT -> {
                Dot(shape.pivotX, shape.pivotY, color)
            }
            SHAPE_RING -> {
                RingShape(shape.pivotX, shape.pivotY, color)
            }
            SHAPE_CIRCLE -> {
                CircleShape(shape.pivotX, shape.pivotY, color)
            }
            else -> {
                Dot(shape.pivotX, shape.pivotY, color)
            }
        }
    }

    /**
     * updata rect shape
     */
    private fun addRectangleShape(index: Int, shape: Shape) {
        // A bar is added only when both this day and the previous day are CircleShape in
        // goalReachedColor. If goalReachedShape is not SHAPE_CIRCLE, no bars appear. The position
        // check fails when the current day wraps to a new row. The bar runs between the two
        // centres with height 2 * circleRadius * fixRadio. For example, with fixRadio 2 and LTR
        // columns 1 and 2, it spans x 84 to 128.
        if (index >= 1) {
            val previousShape = dotShapes[index - 1]
            val nowShape = dotShapes[index]
            val isPreviousCircle =
                previousShape is CircleShape && previousShape.color == goalReachedColor
            val isNowShapeCircle =
                nowShape is CircleShape && nowShape.color == goalReachedColor
            val isDate = isPreviousCircle && isNowShapeCircle
            var isRightOrder = false
            if (isRtl(context)) {
                isRightOrder = previousShape.pivotX > nowShape.pivotX
            } else {
                isRightOrder = previousShape.pivotX < nowShape.pivotX
            }
            // No bar is added when getMonthOneDayWeek(index - 1) returns 5.
            val isNotLast = getMonthOneDayWeek(index-1)!=5

            if (isDate && isRightOrder && isNotLast) {
                rectangles.add(
                    Rectangle(
                        previousShape.pivotX, previousShape.pivotY - circleRadius * fixRadio,
                        nowShape.pivotX, previousShape.pivotY + circleRadius * fixRadio,
                        shape.pivotX, shape.pivotY, goalReachedColor
                    )
                )
            }

        }
    }

    private fun findFirstDayIndex(itemInfos: List<*>?): Int {
        if (itemInfos == null || itemInfos.isEmpty()) {
            return -1
        }
        // This cast throws for elements of any other type, and maybeUpdateShapes catches the
        // exception.
        val itemInfo = itemInfos[0] as PedometerStepsInfo

        // The date is read as epoch milliseconds in the default time zone, and the result is the
        // day of the month minus one.
        val days: Date = Date(itemInfo.date)
        val calendar: Calendar = Calendar.getInstance()
        calendar.time = days
        val firstDay = calendar[Calendar.DAY_OF_MONTH]
        return firstDay - 1

    }
}
