/*
 * Shows one battery card or a permission prompt inside a remote service view. The constructor
 * reads the attributes into AttributeHelper and then inflates and wires the layout. setPermission
 * switches between the battery cell and either the normal or the always-on-display (AOD) prompt.
 * setBatteryInfo picks one battery from a list, hands it to the cell, and fades it in when the
 * shown device changes. Clicks on the prompt and on the card are passed to listeners that callers
 * register.
 */
package com.taltato.cardwidget.battery.view

import android.animation.Animator
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.taltato.cardwidget.R
import com.taltato.cardwidget.RemoteServiceView
import com.taltato.cardwidget.battery.AttributeHelper
import com.taltato.cardwidget.battery.BatteryStateManager
import com.taltato.cardwidget.mediaplayer.utils.DisplayUtil
import com.taltato.cardwidget.util.UiUtil
import com.taltato.commBase.battery.CustomBattery
import java.util.ArrayList
import java.util.function.Consumer
import kotlin.comparisons.thenByDescending
import kotlin.math.roundToInt

class BatterySmallContainerView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RemoteServiceView(context, attributeSet, defStyleAttr, defStyleRes) {
    private val attributeHelper: AttributeHelper by lazy {
        AttributeHelper()
    }

    private var permissionClickListener: OnClickListener? = null
    private var iconClickConsumer: Consumer<Pair<View, String>>? = null

    private var batteryContainer: RelativeLayout? = null
    private var permissionContainer: RelativeLayout? = null //无权限UI
    private var aodPermissionContainer: RelativeLayout? = null //息屏授权Permission
    private var batteryView: BatteryCellView? = null

    /**
     * The battery shown at the last non-AOD update, used to decide whether the device changed.
     */
    private var lastInfo: CustomBattery? = null
    private var batteryPermissionIv: ImageView? = null
    private var batteryPermissionTv: TextView? = null
    private var aodPermissionIv: ImageView? = null

    companion object {
        private const val TAG = "SmallContainerView"
    }

    init {
        // This runs before initView, which reads drawables, strings and colors from the helper.
        attributeHelper.getRemoteResource(attributeSet, context)
        val contentView: View =
            LayoutInflater.from(context).inflate(R.layout.battery_small_container, this as ViewGroup, false)
        addView(contentView)
        initView(contentView)
    }

    override fun onDataChanged(data: Bundle) {

    }

    private fun initView(contentView: View) {
        batteryContainer = contentView.findViewById(R.id.battery_container)
        permissionContainer =
            contentView.findViewById<RelativeLayout>(R.id.layout_battery_permission).apply {
                // The listener is read at click time, so a listener set later through
                // setOnClickListener still gets prompt clicks.
                setOnClickListener { permissionClickListener?.onClick(it) }
            }
        aodPermissionContainer =
            contentView.findViewById<RelativeLayout?>(R.id.layout_battery_aod_permission)
        contentView.findViewById<ImageView>(R.id.iv_battery_permission)?.apply {
            background = attributeHelper.getPermissionBgDrawable()
        }.run {
            batteryPermissionIv = this
        }
        contentView.findViewById<ImageView>(R.id.iv_battery_aod_permission)?.apply {
            setImageDrawable(attributeHelper.getAodPermissionDrawable())
        }.run {
            aodPermissionIv = this
        }
        contentView.findViewById<BatteryCellView>(R.id.battery_small_view).apply {
            setAttributeHelper(attributeHelper)
        }.run {
            batteryView = this
        }
        contentView.findViewById<TextView>(R.id.tv_battery_permission).apply {
            attributeHelper.getPermissionStr()?.let { text = it }
            attributeHelper.getPermissionTvColor()?.let { setTextColor(it) }
        }.run {
            batteryPermissionTv = this
        }
    }

    private fun showBatteryUI() {
        permissionContainer?.visibility = View.INVISIBLE
        aodPermissionContainer?.visibility = View.INVISIBLE
        batteryView?.visibility = View.VISIBLE
    }

    private fun showPermissionUI() {
        batteryView?.visibility = View.INVISIBLE
        // The helper's AOD flag decides which of the two prompts is visible. The other prompt
        // stays INVISIBLE, so it keeps its layout space.
        if (attributeHelper.isAod() == true) {
            permissionContainer?.visibility = View.INVISIBLE
            aodPermissionContainer?.visibility = View.VISIBLE
        } else {
            aodPermissionContainer?.visibility = View.INVISIBLE
            permissionContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * The listener is stored for the permission prompt only and is not installed on this view
     * itself.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        permissionClickListener = l
    }


    fun setSmallBatteryDisplayRatio(ratio: Float) {
        // The !! throws if the permission icon was not found during initView.
        batteryPermissionIv!!.apply {
            // The 18 x 32 dp icon is scaled and rounded, so at ratio 1.5 it becomes 27 x 48 dp
            // worth of pixels.
            val width = (UiUtil.dp2px(context, 18) * ratio).roundToInt()
            val height = (UiUtil.dp2px(context, 32) * ratio).roundToInt()
            DisplayUtil.setViewSize(this, width, height)
        }
        batteryView?.updateRatio(ratio)
        // The text size is set in raw pixels, so ratio 0.5 gives 25.5 px.
        batteryPermissionTv?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 51 * ratio)
    }

    fun setPermission(isPermissionGranted: Boolean) {
        if (isPermissionGranted) {
            showBatteryUI()
        } else {
            showPermissionUI()
        }
    }

    fun setBatteryInfo(batteryInfoList: ArrayList<CustomBattery>) {
        // An empty list throws NoSuchElementException from first(). A single entry is used as it
        // is, without the combine step.
        val batteryInfo = if (batteryInfoList.size > 1) {
            // The sort puts connected entries before disconnected ones, then active before
            // inactive, then the newest connectedTime first. Each sorted entry goes through
            // earProductsOnCombine, and only the top one is kept.
            batteryInfoList.sortedWith(
                compareByDescending<CustomBattery> { it.isConnected }
                    .thenByDescending { it.isActive }
                    .thenByDescending { it.connectedTime }
            ).map {
                BatteryStateManager.earProductsOnCombine(it)
            }.first()
        } else {
            batteryInfoList.first()
        }
        Log.d(TAG, "setBatteryInfo batteryInfo: $batteryInfo")
        batteryView?.let { view ->
            crossFadeAnimation(view, lastInfo, batteryInfo)
        }
        // Each call replaces the card listener, so a click reports the address of the latest
        // battery.
        setBatteryClickListener(batteryInfo.address)
    }

    /**
     * This is created on first use, after initView has set batteryView. It is a clone, so the
     * helper's animator is not retargeted. If the helper gives no animator, nothing is animated.
     */
    private val animEnter: Animator? by lazy {
        attributeHelper
            .getAnimBatteryEnter()
            ?.clone()
            ?.apply {
                setTarget(batteryView)
            }
    }

    private fun crossFadeAnimation(
        view: BatteryCellView,
        old: CustomBattery?,
        new: CustomBattery?,
    ) {
        Log.d(TAG, "old: $old, new: $new")
        // In AOD mode the info is shown without animation and lastInfo is not updated.
        if(attributeHelper.isAod() == true) {
            view.setBatteryInfo(new)
            return
        }
        view.setBatteryInfo(new)
        // The animation runs only when a previous battery exists and its address differs. The
        // first call and updates for the same device are applied without it.
        if (old?.address == new?.address) {
            // no animate
        } else {
            if (old == null) {
                // no animate
            } else {
                animEnter?.start()
            }
        }
        lastInfo = new
    }

    private fun setBatteryClickListener(address: String) {
        batteryContainer?.setOnClickListener {
            iconClickConsumer?.accept(Pair(it, address))
        }
    }

    fun setClickEventConsumer(c: Consumer<Pair<View, String>>){
        iconClickConsumer = c
    }

}
