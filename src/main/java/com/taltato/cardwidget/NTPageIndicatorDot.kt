/*
 * Draws a row or column of dots for a ViewPager2, one per page, and cross-fades a highlight
 * between the current page's dot and the next as the pager scrolls. setPageListener finds the
 * pager among the parent's children by id and hooks a page-change callback and an adapter
 * observer. These feed mPosition, mPositionOffset and the dot list, which onDraw reads. Dot
 * centres come from the adapter count, or from the set page count in cycle mode, and are
 * recomputed when layout bounds change or items are inserted or removed. With fading on, the view
 * fades out once the pager has been idle for the configured delay and is shown again as soon as
 * scrolling starts.
 */
package com.taltato.cardwidget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.taltato.cardui.utils.ResourcesHelper

class NTPageIndicatorDot(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private var mDotRadius: Float
    private var mDotMargin: Float

    private var mRTL: Boolean

    private var mFadeDots: Boolean
    private var mFadeDelay: Int

    /**
     * When fading is on, true keeps the dots visible at first and schedules the first fade-out on
     * attach; false starts them at zero alpha.
     */
    private var mAppearBegin: Boolean = true

    private var mOrientation: Int

    private val mDefaultPaint = Paint().apply { isAntiAlias = true }

    private val mSelectPaint = Paint().apply { isAntiAlias = true }

    /**
     * Centre of each dot in view coordinates, filled by calculatePosition; its size is the dot
     * count that refreshDotIfItemCountChanged compares against.
     */
    private val mDotPosition = ArrayList<PointF>()

    /**
     * Posted and removed by identity, so this single instance is what lets cancelFadeout and
     * startFadeout drop a pending fade.
     */
    private val fadeout = Runnable { this@NTPageIndicatorDot.startFadeout() }

    /**
     * Before the first scroll report this is -1, so no dot matches it, and dot 0 only matches as
     * the next dot, where an offset of -1 gives alpha -255 and nothing is drawn.
     */
    private var mPosition = -1

    private var mPositionOffset = -1F

    private var mFadeOutAnimation: Animation? = null

    private var mViewPager: ViewPager2? = null

    private var mIsCyclePlay: Boolean = false

    /**
     * Only inserts and removals trigger a recalculation of the dots; other adapter notifications
     * leave the dot list as it is.
     */
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            invalidateDot()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            invalidateDot()
        }
    }

    private val pageObserver = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(
            scrolledPosition: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            val position = getScrolledPosition(scrolledPosition)
            // Skips the redraw when the pager reports the same page and fraction again.
            if (mPosition != position || mPositionOffset != positionOffset) {
                mPosition = position
                mPositionOffset = positionOffset
                invalidate()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            if (!mFadeDots) {
                return
            }

            // Idle schedules the fade after mFadeDelay ms; dragging or settling cancels it and
            // restores full alpha.
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                handler?.postDelayed(fadeout, mFadeDelay.toLong())
            } else {
                cancelFadeout()
            }
        }

        private fun getScrolledPosition(scrolledPosition: Int): Int {
            return if (!mIsCyclePlay || mPageCount == -1) {
                scrolledPosition
            } else {
                // In cycle mode the pager position may exceed the page count, so it is folded
                // back: with mPageCount 3, position 7 maps to dot 1.
                scrolledPosition % mPageCount
            }
        }
    }

    /**
     * -1 means unset, and getItemCount then falls back to the adapter count.
     */
    private var mPageCount = -1

    fun setCyclePlay(cyclePlay: Boolean) {
        this.mIsCyclePlay = cyclePlay
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Positions depend on width and height, so they are only recomputed when the bounds
        // changed.
        if (!changed) {
            return
        }
        calculatePosition()
    }

    private fun calculatePosition() {
        mDotPosition.clear()

        // no adapter
        val pager = mViewPager
        val adapter = pager?.adapter ?: return

        val dotCount = getItemCount(adapter)
        var offsetX = 0f
        var offsetY = 0f
        // Dots are laid from the origin, spaced 2*radius+margin along the chosen axis, so offsetX
        // or offsetY ends as the span from the first to the last centre: 3 horizontal dots with
        // radius 4 and margin 6 give centres 0, 14, 28.
        for (i in 0 until dotCount) {
            mDotPosition.add(PointF(offsetX, offsetY))
            if (i < dotCount - 1) {
                offsetX += (if (mOrientation == ORIENTATION_HORIZONTAL) 2 * mDotRadius + mDotMargin else 0F)
                offsetY += (if (mOrientation == ORIENTATION_VERTICAL) 2 * mDotRadius + mDotMargin else 0F)
            }
        }

        // Centres the span in the view: width 100 and span 28 give paddingX 36, so the centres
        // become 36, 50, 64, while the cross axis has span 0 and lands at half the height.
        val paddingX = (width.minus(offsetX)) / 2.0f
        val paddingY = (height.minus(offsetY)) / 2.0f

        mDotPosition.forEach { it.offset(paddingX, paddingY) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (mFadeDots && mAppearBegin) {
            handler?.postDelayed(fadeout, mFadeDelay.toLong())
        }
    }

    override fun onDraw(canvas: Canvas) {
        for ((i, pointF) in mDotPosition.withIndex()) {

            // draw the default
            canvas.drawCircle(pointF.x, pointF.y, mDotRadius, mDefaultPaint)

            // The current dot gets the select colour at 1-offset opacity and the next one at
            // offset opacity, so at offset 0.5 both get 127.
            val offsetAlpha = if (i == mPosition) {
                ((1F - mPositionOffset) * 255).toInt()
            } else if (i == mPosition + 1) {
                (mPositionOffset * 255).toInt()
            } else {
                0
            }

            // saveLayerAlpha limits the blend to the dot's bounding square, and restore composites
            // the select circle with that alpha over the default dot.
            if (offsetAlpha > 0) {
                canvas.saveLayerAlpha(
                    pointF.x - mDotRadius,
                    pointF.y - mDotRadius,
                    pointF.x + mDotRadius,
                    pointF.y + mDotRadius,
                    offsetAlpha
                )
                canvas.drawCircle(pointF.x, pointF.y, mDotRadius, mSelectPaint)
                canvas.restore()
            }
        }
    }

    fun setPageListener(id: Int) {
        val parent = parent as ViewGroup?
        if (parent == null) {
            Log.w(TAG, "no parent view")
            return
        }

        if (mViewPager != null) {
            Log.e(TAG, "Please check: why register too much times.")
        }

        val pager = parent.findViewById<ViewPager2>(id)
        mViewPager = pager
        mViewPager?.adapter?.run {
            // The pager registers its own observer, so this one is checked by itself: unregistering
            // first (it throws when not registered yet) keeps repeated calls from adding it twice.
            runCatching { unregisterAdapterDataObserver(adapterDataObserver) }
            registerAdapterDataObserver(adapterDataObserver)
        }

        // Unregistering first keeps repeated calls from adding the same callback twice.
        pager?.unregisterOnPageChangeCallback(pageObserver)
        pager?.registerOnPageChangeCallback(pageObserver)
        // Computed straight away so the dots exist without waiting for the next layout change.
        calculatePosition()
    }

    /**
     * Only read while cycle play is on, and only takes effect at the next recalculation, for
     * example through refreshDotIfItemCountChanged.
     */
    fun setPageCount(mPageCount: Int) {
        this.mPageCount = mPageCount
    }

    fun refreshDotIfItemCountChanged() {
        val pager = mViewPager ?: return
        val adapter = pager.adapter ?: return

        // In cycle mode the expected dot count is mPageCount; otherwise it is the adapter's item
        // count.
        if (mIsCyclePlay && mPageCount != mDotPosition.size) {
            invalidateDot()
            return
        }
        if (adapter.itemCount != mDotPosition.size) {
            invalidateDot()
        }
    }

    private fun invalidateDot() {
        calculatePosition()
        invalidate()
    }

    private fun getItemCount(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>): Int {
        return if (mIsCyclePlay && mPageCount != -1) mPageCount else adapter.itemCount
    }

    private fun showIndicator() {
        alpha = 1f
    }

    private fun hideIndicator() {
        alpha = 0f
    }

    /**
     * Clearing the listener before cancel keeps the cancelled animation from calling hideIndicator
     * after the view has been shown again.
     */
    private fun cancelFadeout() {
        handler?.removeCallbacks(fadeout)
        mFadeOutAnimation?.let {
            it.setAnimationListener(null)
            it.cancel()
        }
        showIndicator()
    }

    /**
     * The animation is loaded once by resource name and reused, and a running one is cancelled the
     * same way before it restarts. The listener set after startAnimation sets the view's alpha to
     * 0 at the end, so the view stays hidden once the animation is over.
     */
    private fun startFadeout() {
        handler?.removeCallbacks(fadeout)
        if (mFadeOutAnimation == null) {
            mFadeOutAnimation = AnimationUtils.loadAnimation(
                context,
                ResourcesHelper.getAnimId(context, "page_indicator_fade_out")
            )

        } else {
            mFadeOutAnimation!!.let {
                it.setAnimationListener(null)
                it.cancel()
            }
        }

        startAnimation(mFadeOutAnimation)
        mFadeOutAnimation!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                hideIndicator()
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
    }


    init {
        // Each name-based attribute id is paired with this module's R.attr id; the when below
        // switches on the R.attr keys and passes each entry's value to the matching
        // ResourcesHelper getter.
        val entries = mapOf(
            ResourcesHelper.getAttrId(context, "dotRadius") to R.attr.dotRadius,
            ResourcesHelper.getAttrId(context, "dotMargin") to R.attr.dotMargin,
            ResourcesHelper.getAttrId(context, "dotFadeDots") to R.attr.dotFadeDots,
            ResourcesHelper.getAttrId(context, "dotOrientation") to R.attr.dotOrientation,
            ResourcesHelper.getAttrId(context, "dotFadeDelay") to R.attr.dotFadeDelay,
            ResourcesHelper.getAttrId(context, "dotAppearBegin") to R.attr.dotAppearBegin,
            ResourcesHelper.getAttrId(context, "dotDefaultColor") to R.attr.dotDefaultColor,
            ResourcesHelper.getAttrId(context, "dotSelectColor") to R.attr.dotSelectColor
        )

        // Defaults for attributes absent from the XML; they are copied into the non-null fields
        // after the loop.
        var dotRadius = 0.0f
        var dotMargin = 0.0f
        var fadeDots = false
        var orientation = 0
        var fadeTimeout = 0

        mRTL = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

        ResourcesHelper.mapAttrs(attrs, entries).forEach { entry ->
            val value = entry.value
            when (entry.key) {
                R.attr.dotRadius -> dotRadius = ResourcesHelper.getDimension(context, attrs, value)
                R.attr.dotMargin -> dotMargin = ResourcesHelper.getDimension(context, attrs, value)
                R.attr.dotFadeDots -> fadeDots = ResourcesHelper.getBoolean(context, attrs, value, false)
                R.attr.dotOrientation -> orientation = ResourcesHelper.getInt(context, attrs, value, 0)
                R.attr.dotFadeDelay -> fadeTimeout = ResourcesHelper.getInt(context, attrs, value, 0)
                R.attr.dotAppearBegin -> mAppearBegin = ResourcesHelper.getBoolean(context, attrs, value, true)
                R.attr.dotDefaultColor -> mDefaultPaint.color = ResourcesHelper.getColor(context, attrs, value)
                R.attr.dotSelectColor -> mSelectPaint.color = ResourcesHelper.getColor(context, attrs, value)
            }
        }

        mDotRadius = dotRadius
        mDotMargin = dotMargin
        mOrientation = orientation

        mFadeDots = fadeDots
        mFadeDelay = fadeTimeout

        // Starts hidden when the dots should only appear after a scroll; cancelFadeout brings them
        // back to full alpha.
        if (mFadeDots && !mAppearBegin) {
            alpha = 0f
        }
    }

    companion object {
        private const val TAG = "NTPageIndicatorDot"

        /**
         * Values of the dotOrientation attribute; any other value leaves both offsets at 0 and
         * draws every dot at the same point.
         */
        private const val ORIENTATION_HORIZONTAL = 0
        private const val ORIENTATION_VERTICAL = 1
    }
}
