/*
 * Describes one property animation as JSON: the target view id, the property name, an animator id,
 * and a method tag with its list of values. The value setters are private, so instances come from
 * the companion factories, which construct the object and then write the method and values. Each
 * timing or playback setter writes its own key. start, cancel, pause and resume each set a
 * separate flag to true, so more than one can be present at once. animatorId is public so that
 * AnimatorSetInfo can refer to this animator by id.
 */
package com.taltato.cardtransform.info

import android.animation.TimeInterpolator

import com.taltato.cardtransform.key.AnimatorKey
import com.taltato.cardtransform.type.InfoType
import com.taltato.cardtransform.type.ValueType

import org.json.JSONArray

class AnimatorInfo(
    val animatorId: Int,
    viewId: Int,
    propertyName: String
) : AbsJsonInfo() {

    init {
        jsonInfo.put(AnimatorKey.ITEM_TYPE, InfoType.TYPE_ANIMATOR)
        jsonInfo.put(AnimatorKey.VIEW_ID, viewId)
        jsonInfo.put("id", animatorId)
        jsonInfo.put("propertyName", propertyName)
    }

    /**
     * Copies each value into a new JSONArray in order. A second call would replace both the method
     * and values keys.
     */
    private fun setIntValues(values: IntArray) {
        jsonInfo.put("method", "ofInt")
        val valuesJsonObject = JSONArray()
        values.forEach {
            valuesJsonObject.put(it)
        }
        jsonInfo.put("values", valuesJsonObject)
    }

    private fun setFloatValues(values: FloatArray) {
        jsonInfo.put("method", "ofFloat")
        val valuesJsonObject = JSONArray()
        values.forEach {
            valuesJsonObject.put(it)
        }
        jsonInfo.put("values", valuesJsonObject)
    }

    /**
     * Stored the same way as the Int variant, and only the ofArgb tag sets it apart, in keeping
     * with Android's ofArgb for packed color values.
     */
    private fun setArgbValues(values: IntArray) {
        jsonInfo.put("method", "ofArgb")
        val valuesJsonObject = JSONArray()
        values.forEach {
            valuesJsonObject.put(it)
        }
        jsonInfo.put("values", valuesJsonObject)
    }

    /**
     * Writes an empty values array, so a control-only animator still has both the method and
     * values keys.
     */
    private fun setControl() {
        jsonInfo.put("method", "ofControl")
        val valuesJsonObject = JSONArray()
        jsonInfo.put("values", valuesJsonObject)
    }

    fun setDuration(duration: Long) {
        jsonInfo.put("setDuration", duration)

    }

    fun setStartDelay(startDelay: Long) {
        jsonInfo.put("setStartDelay", startDelay)

    }

    fun setRepeatCount(value: Int) {
        jsonInfo.put("setRepeatCount", value)

    }

    fun setRepeatMode(value: Int) {
        jsonInfo.put("setRepeatMode", value)

    }

    fun setCurrentPlayTime(value: Long) {
        jsonInfo.put("setCurrentPlayTime", value)

    }

    fun setCurrentFraction(value: Float) {
        jsonInfo.put("setCurrentFraction", value)

    }

    fun setStartStrategy(value: Int) {
        jsonInfo.put("startStrategy", value)
    }

    fun setPlayOnce(value: Boolean) {
        jsonInfo.put("playOnce", value)
    }

    fun setInterpolator(interpolator: TimeInterpolator) {
        // What gets stored is whatever ValueType.TimeInterpolatorType.transform returns for the
        // interpolator, not the interpolator object.
        val value = ValueType.TimeInterpolatorType.transform(interpolator)
        jsonInfo.put("setInterpolator", value)
    }

    fun start() {
        jsonInfo.put("start", true)
    }

    fun cancel() {
        jsonInfo.put("cancel", true)
    }

    fun pause() {
        jsonInfo.put("pause", true)
    }

    fun resume() {
        jsonInfo.put("resume", true)
    }

    companion object {
        /**
         * The vararg arrives as an IntArray, so ofInt(1, 2, "scrollX", 0, 200) produces method
         * ofInt with values [0, 200].
         */
        fun ofInt(animatorId: Int, viewId: Int, propertyName: String, vararg values: Int) =
            AnimatorInfo(animatorId, viewId, propertyName).apply {
                setIntValues(values)
            }

        fun ofFloat(animatorId: Int, viewId: Int, propertyName: String, vararg values: Float) =
            AnimatorInfo(animatorId, viewId, propertyName).apply {
                setFloatValues(values)
            }

        fun ofArgb(animatorId: Int, viewId: Int, propertyName: String, vararg values: Int) =
            AnimatorInfo(animatorId, viewId, propertyName).apply {
                setArgbValues(values)
            }

        fun ofControl(animatorId: Int, viewId: Int, propertyName: String) =
            AnimatorInfo(animatorId, viewId, propertyName).apply {
                setControl()
            }

    }
}
