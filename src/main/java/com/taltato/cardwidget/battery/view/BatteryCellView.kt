/*
 * Shows one device's battery state as a level gauge, a device icon and an optional charging or
 * power-save indicator, with separate drawables and rules for AOD mode. setBatteryInfo is the
 * entry point: it hides or shows the cell, redraws the gauge and icon at once, and pushes the info
 * into a shared flow. A main-scope collector, started on attach and cancelled on detach, debounces
 * that flow and only then updates the indicator, animating it in or out. The animators are lazily
 * cloned from the AttributeHelper, so setAttributeHelper has to be called before the first
 * indicator update.
 */
package com.taltato.cardwidget.battery.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.taltato.cardwidget.R
import com.taltato.cardwidget.battery.AttributeHelper
import com.taltato.cardwidget.battery.BatteryConfig
import com.taltato.cardwidget.mediaplayer.utils.DisplayUtil
import com.taltato.cardwidget.util.UiUtil
import com.taltato.commBase.battery.CustomBattery
import com.taltato.commBase.utils.IO_SCOPE
import com.taltato.commBase.utils.MAIN_SCOPE
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class BatteryCellView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var batteryView: RelativeLayout? = null
    private var batteryCellNormalView: RelativeLayout? = null
    private var batteryLevelIv: ImageView? = null
    internal var batteryDeviceIv: ImageView? = null
    internal var batteryIndicatorIv: ImageView? = null

    private var attrsHelper: AttributeHelper? = null
    // Most recent info passed to setBatteryInfo; the indicator exit animation compares against it
    // and it feeds the content description.
    private var lastBatteryInfo: CustomBattery? = null

    private var indicatorUpdateJob: Job? = null
    // replay = 1 lets a collector started on a later attach still receive the newest info, and
    // DROP_OLDEST means emit never suspends, keeping only the latest value when updates pile up.
    private var indicatorUpdateFilter = MutableSharedFlow<CustomBattery>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    private var emitJob: Job? = null

    companion object {
        private const val TAG = "BatteryCellView"
    }

    init {
        // Inflated with attachToRoot false and then added explicitly, so the layout's root becomes
        // the single child of this FrameLayout.
        val view = LayoutInflater.from(context).inflate(R.layout.battery_cell, this, false)
        addView(view)

        initView(view)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A fresh collector is started on every attach, and the old one is cancelled first, so
        // there is never more than one active collector.
        initIndicatorUpdateJob()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops both the pending emit and the collector; infos emitted while detached are kept
        // only as the single replayed value.
        emitJob?.cancel()
        indicatorUpdateJob?.cancel()
    }

    // Has to come before the first indicator update, because each lazy animator clones from this
    // helper once and keeps the result, even null.
    fun setAttributeHelper(attributeHelper: AttributeHelper) {
        attrsHelper = attributeHelper
    }

    private fun initView(view: View) {
        batteryView = view.findViewById(R.id.battery_view)
        batteryCellNormalView = view.findViewById(R.id.rv_battery_cell)
        batteryLevelIv = view.findViewById(R.id.iv_battery_level)
        batteryDeviceIv = view.findViewById(R.id.iv_battery_device)
        batteryIndicatorIv = view.findViewById(R.id.iv_battery_indicator)
    }

    private fun showView() {
        batteryView?.visibility = VISIBLE
    }

    private fun hideView() {
        batteryView?.visibility = GONE
    }

    // 更新界面
    private fun updateUI(batteryInfo: CustomBattery) {
        // The gauge and icon update right away, but the indicator waits for the debounced flow.
        batteryCellNormalView?.visibility = VISIBLE
        batteryLevelIv?.let { setBatteryLevel(it, batteryInfo) }
        batteryDeviceIv?.let { setBatteryDeviceIcon(it, batteryInfo) }
        // Cancelling the previous launch means an emit that has not yet run is replaced by the
        // newest info.
        emitJob?.cancel()
        emitJob = IO_SCOPE.launch { indicatorUpdateFilter.emit(batteryInfo) }
    }

    private fun initIndicatorUpdateJob() {
        indicatorUpdateJob?.cancel()
        indicatorUpdateJob = MAIN_SCOPE.launch {
            // Only infos that stay unchanged for 800 ms reach the indicator, so a burst of updates
            // such as 50, 51 and 52 within half a second applies just 52.
            indicatorUpdateFilter
                .debounce(800L)
                // 当主线程正执行 collect 期间，收到新值，无论当前的 collect 任务执行的如何，总是会自动转向新值
                .collectLatest { batteryInfo ->
                    if (attrsHelper?.isAod == true) {
                        // In AOD the indicator switches immediately without animation; otherwise
                        // the animated path is used.
                        batteryIndicatorIv?.let { setAodBatteryIndicator(it, batteryInfo) }
                    } else {
                        batteryIndicatorIv?.let { setBatteryIndicator(it, batteryInfo) }
                    }
                }
        }
    }

    private fun setBatteryLevel(batteryLevelView: ImageView, batteryInfo: CustomBattery) {
        // The current drawable is reused when it already has the right type for the mode;
        // otherwise a new one is created, so switching between AOD and normal replaces it.
        if (attrsHelper?.isAod == true) {
            val drawable = batteryLevelView.drawable
            if (drawable is BatteryAODLevelDrawable) {
                parseProgressbarColor(batteryInfo)?.let { drawable.setColor(it) }
                drawable.setBatteryLevel(batteryInfo.mainBattery)
            } else {
                val batteryLevelDrawable = BatteryAODLevelDrawable()
                parseProgressbarColor(batteryInfo)?.let { batteryLevelDrawable.setColor(it) }
                // Only the AOD gauge gets a 1f border width, converted using the view's display
                // metrics.
                batteryLevelDrawable.setBorderWidth(
                    1f,
                    batteryLevelView.resources.displayMetrics
                )
                batteryLevelDrawable.setBatteryLevel(batteryInfo.mainBattery)
                batteryLevelView.setImageDrawable(
                    batteryLevelDrawable
                )
            }
        } else {
            val drawable = batteryLevelView.drawable
            if (drawable is BatteryLevelDrawable) {
                parseProgressbarColor(batteryInfo)?.let { drawable.setColor(it) }
                drawable.setBatteryLevel(batteryInfo.mainBattery)
            } else {
                val batteryLevelDrawable = BatteryLevelDrawable()
                parseProgressbarColor(batteryInfo)?.let { batteryLevelDrawable.setColor(it) }
                batteryLevelDrawable.setBatteryLevel(batteryInfo.mainBattery)
                batteryLevelView.setImageDrawable(
                    batteryLevelDrawable
                )
            }
        }
    }

    private fun setBatteryDeviceIcon(batteryDevicelView: ImageView, batteryInfo: CustomBattery) {
        // The icon is fetched again on every update, with isAod defaulting to false while no
        // helper is set.
        val drawable = BatteryConfig.getDeviceIcon(batteryInfo, batteryDevicelView.context, attrsHelper?.isAod ?: false)
        batteryDevicelView.setImageDrawable(drawable)
    }

    internal fun setBatteryIndicator(indicatorView: ImageView, batteryInfo: CustomBattery) {
        val drawable = parseIndicator(batteryInfo)
        if (drawable != null) {
            // If the indicator is already showing, or in AOD, the drawable is swapped without
            // animation, and the device icon is moved up 22 pixels to leave room.
            if (indicatorView.visibility == View.VISIBLE || attrsHelper?.isAod == true) {
                indicatorView.visibility = VISIBLE
                indicatorView.setImageDrawable(drawable)
                batteryDeviceIv?.translationY = -22f
            } else {
                // Listeners are cleared before adding new ones so repeated calls do not stack
                // callbacks on the shared animator.
                animIndicatorEnter?.removeAllListeners()
                animIndicatorEnter?.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        batteryIndicatorIv?.visibility = VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        batteryIndicatorIv?.visibility = VISIBLE
                        batteryDeviceIv?.translationY = -22f
                    }
                })
                // Posted to the view's queue; running exit animators are cancelled first so enter
                // and exit never play at the same time.
                indicatorView.post {
                    cancelAnimator(animIndicatorExit)
                    cancelAnimator(animDeviceExit)
                    animIndicatorEnter?.start()
                    animDeviceEnter?.start()
                    batteryIndicatorIv?.setImageDrawable(drawable)
                }
            }
        } else {
            // The exit animation plays only when the indicator is visible, not in AOD, and the
            // globalImage matches the last stored info; with a null helper the isAod check is
            // false and the hide is immediate.
            if (indicatorView.visibility == View.VISIBLE &&
                lastBatteryInfo?.globalImage == batteryInfo.globalImage &&
                attrsHelper?.isAod == false
            ) {
                animIndicatorExit?.removeAllListeners()
                animIndicatorExit?.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        indicatorView.visibility = INVISIBLE
                        batteryDeviceIv?.translationY = 0f
                    }
                })
                indicatorView.post {
                    cancelAnimator(animIndicatorEnter)
                    cancelAnimator(animDeviceEnter)
                    animIndicatorExit?.start()
                    animDeviceExit?.start()
                }
            } else {
                // Immediate hide that puts the device icon back at translationY 0.
                indicatorView.visibility = INVISIBLE
                batteryDeviceIv?.translationY = 0f
            }
        }
    }

    // Each clone targets this view's own image, so several cells can share one helper's animator
    // templates; the value is computed on first access and then reused.
    private val animIndicatorEnter: Animator? by lazy {
        attrsHelper?.animChargingEnter?.clone()?.apply { setTarget(batteryIndicatorIv) }
    }

    private val animDeviceEnter: Animator? by lazy {
        attrsHelper?.animDeviceEnter?.clone()?.apply { setTarget(batteryDeviceIv) }
    }

    private val animIndicatorExit: Animator? by lazy {
        attrsHelper?.animChargingExit?.clone()?.apply { setTarget(batteryIndicatorIv) }
    }

    private val animDeviceExit: Animator? by lazy {
        attrsHelper?.animDeviceExit?.clone()?.apply { setTarget(batteryDeviceIv) }
    }

    private fun cancelAnimator(animator: Animator?) {
        // Only running animators are cancelled, so cancel listeners do not fire for idle ones.
        if (animator?.isRunning == true) {
            animator.cancel()
        }
    }

    // AOD uses GONE instead of INVISIBLE, so the hidden indicator takes up no layout space.
    private fun setAodBatteryIndicator(indicatorView: ImageView, batteryInfo: CustomBattery) {
        val drawable = parseIndicator(batteryInfo)
        if (drawable != null) {
            indicatorView.visibility = VISIBLE
            indicatorView.setImageDrawable(drawable)
        } else {
            indicatorView.visibility = GONE
        }
    }

    // Null hides the whole cell but still replaces lastBatteryInfo and the content description.
    fun setBatteryInfo(batteryInfo: CustomBattery?) {
        if (batteryInfo == null) {
            hideView()
        } else {
            showView()
            updateUI(batteryInfo)
        }
        lastBatteryInfo = batteryInfo
        contentDescription = context.resources.getString(
            R.string.battery_content_desc,
            lastBatteryInfo?.deviceName,
            lastBatteryInfo?.mainBattery.toString()
        )
    }

    private fun parseIndicator(batteryInfo: CustomBattery): Drawable? {
        // Only the status strings "CHARGING" and "POWER_SAVE" produce an indicator; every other
        // status, including unknown ones, returns null, which hides it.
        return when (batteryInfo.batteryStatus) {
            "CHARGING" -> {
                attrsHelper?.chargingDrawable
            }

            "POWER_SAVE" -> {
                attrsHelper?.powerSaveDrawable
            }

            else -> {
                null
            }
        }
    }

    private fun parseProgressbarColor(batteryInfo: CustomBattery): Int? {
        // Low battery as judged by BatteryConfig picks lowBatteryLevelColor; otherwise
        // normalLevelColor is returned, and a null helper gives null, so the gauge keeps its
        // previous color.
        return if (BatteryConfig.isLowBattery(batteryInfo)) {
            attrsHelper?.lowBatteryLevelColor
        } else {
            attrsHelper?.normalLevelColor?.let {
                if (attrsHelper?.isAod == false && !UiUtil.isDarkTheme(context)) {
                    // the dimmed color is computed here but the normal level color is returned
                    val color = context.getColor(android.R.color.system_neutral1_200)
                    val red = Color.red(color)
                    val green = Color.green(color)
                    val blue = Color.blue(color)
                    Color.argb(102.0.roundToInt(), red, green, blue)
                }
                it
            }
        }
    }

    fun updateRatio(ratio: Float) {
        // Every size is the dp2px result scaled by ratio and rounded; for example, if dp2px gives
        // 150 for 50 and ratio is 0.5, deviceSize is 75.
        val deviceSize = (UiUtil.dp2px(context, 50) * ratio).roundToInt()
        val devicePadding = (UiUtil.dp2px(context, 30) * ratio).roundToInt()
        val indicatorSize = (UiUtil.dp2px(context, 16) * ratio).roundToInt()
        val indicatorMargin = (UiUtil.dp2px(context, 48) * ratio).roundToInt()
        DisplayUtil.setViewSize(batteryDeviceIv!!, deviceSize, devicePadding)
        DisplayUtil.setViewSize(batteryIndicatorIv!!, indicatorSize, indicatorSize)
        DisplayUtil.setViewMargin(batteryIndicatorIv!!, "layout_marginTop", indicatorMargin)
    }
}
