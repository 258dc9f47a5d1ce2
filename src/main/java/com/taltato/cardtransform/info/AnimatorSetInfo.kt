/*
 * Describes a group of animators as JSON under one animator id. Member animators are appended to
 * the animators array. Their ordering is given either as id lists through playTogether and
 * playSequentially, or through a BuilderInfo chain started by play and stored under builder_info
 * when build is called. start, cancel, pause, resume and reverse all write the same setControl
 * key, so only the last one called is kept.
 */
package com.taltato.cardtransform.info

import android.animation.TimeInterpolator

import com.taltato.cardtransform.key.AnimatorKey
import com.taltato.cardtransform.type.InfoType
import com.taltato.cardtransform.type.ValueType

import org.json.JSONArray

class AnimatorSetInfo(animatorId: Int) : AbsJsonInfo() {

    /**
     * Declared before init, so the array already exists when init puts it under animators.
     * setAnimators later appends to this same array object.
     */
    val animatorJsonArray = JSONArray()

    init {
        jsonInfo.put("id", animatorId)
        jsonInfo.put(AnimatorKey.ITEM_TYPE, InfoType.TYPE_ANIMATOR_SET)
        jsonInfo.put("animators", animatorJsonArray)
    }

    fun setDuration(duration: Long) {
        jsonInfo.put("setDuration", duration)
    }

    fun setInterpolator(interpolator: TimeInterpolator) {
        val value = ValueType.TimeInterpolatorType.transform(interpolator)
        jsonInfo.put("setInterpolator", value)
    }

    /**
     * Nothing is stored here. The returned builder reaches this set only when its build method
     * runs.
     */
    fun play(animatorInfo: AnimatorInfo) = BuilderInfo(animatorInfo)

    fun cancel() {
        jsonInfo.put("setControl", "cancel")
    }

    fun pause() {
        jsonInfo.put("setControl", "pause")
    }

    fun resume() {
        jsonInfo.put("setControl", "resume")
    }

    fun reverse() {
        jsonInfo.put("setControl", "reverse")
    }

    fun start() {
        jsonInfo.put("setControl", "start")
    }

    fun setStartStrategy(value: Int) {
        jsonInfo.put("startStrategy", value)
    }

    fun setPlayOnce(value: Boolean) {
        jsonInfo.put("playOnce", value)
    }

    fun setBuildInfo(builderInfo: BuilderInfo) {
        jsonInfo.put("builder_info", builderInfo)
    }

    fun playTogether(vararg animators: AnimatorInfo) {
        // Only ids are written, so animators with ids 3 and 7 give [3, 7]. Their full definitions
        // appear only if they are also passed to setAnimators.
        jsonInfo.put("playTogether", JSONArray(animators.map {
            return@map it.animatorId
        }))
    }

    fun playSequentially(vararg animators: AnimatorInfo) {
        // Same id list as playTogether, kept in the order given, under the key from
        // AnimatorKey.AnimatorSetKey.PLAY_SEQUENTIALLY.
        jsonInfo.put(AnimatorKey.AnimatorSetKey.PLAY_SEQUENTIALLY, JSONArray(animators.map {
            return@map it.animatorId
        }))
    }

    fun setAnimators(vararg animatorInfo: AnimatorInfo) {
        // Appends rather than replaces, so repeated calls accumulate and passing the same animator
        // twice adds it twice.
        animatorInfo.forEach {
            animatorJsonArray.put(it)
        }
    }

    /**
     * Wraps a single key/value pair as its own JSON object, for example {"with": 5}.
     */
    inner class NodeInfo(key: String, value: Any) : AbsJsonInfo() {

        init {
            jsonInfo.put(key, value)
        }

    }

    /**
     * The array starts with a node entry for the animator passed to play, then gets one entry per
     * chained call in call order. For example, play(a).with(b).after(c) with ids 1, 2 and 3 yields
     * node 1, with 2, after 3.
     */
    inner class BuilderInfo(nodeAnimator: AnimatorInfo) : AbsJsonArrayInfo() {

        init {
            jsonArrayInfo.put(NodeInfo("node", nodeAnimator.animatorId))
        }

        fun with(animatorInfo: AnimatorInfo): BuilderInfo {
            return save("with", animatorInfo.animatorId)
        }

        fun before(animatorInfo: AnimatorInfo): BuilderInfo {
            return save("before", animatorInfo.animatorId)
        }

        fun after(animatorInfo: AnimatorInfo): BuilderInfo {
            return save("after", animatorInfo.animatorId)
        }

        /**
         * Adds a delay value to the same node list where the other calls add animator ids.
         */
        fun afterWithDelay(delay: Long): BuilderInfo {
            return save("after_delay", delay)
        }

        fun build() {
            // Being an inner class lets the builder call the outer set's setBuildInfo. A later
            // chain that calls build replaces this one under builder_info.
            setBuildInfo(this)
        }

        private fun save(key: String, id: Any): BuilderInfo {
            jsonArrayInfo.put(NodeInfo(key, id))
            return this
        }

    }
}
