/*
 * Records a drawable resource and its playback state as JSON. start and stop overwrite the same
 * state key, so any later call replaces the choice made with startImmediately.
 */
package com.taltato.cardtransform.info

class AnimatedVectorDrawableInfo(drawableRes: Int, startImmediately: Boolean) : AbsJsonInfo() {

    init {
        jsonInfo.put("drawableRes", drawableRes)
        if (startImmediately) {
            start()
        } else {
            stop()
        }
    }

    fun start() {
        jsonInfo.put("state", "start")
    }

    fun stop() {
        jsonInfo.put("state", "stop")

    }

    fun setTint(color: Int) {
        jsonInfo.put("setTint", color)

    }

    fun setPlayOnce(playOnce: Boolean) {
        jsonInfo.put("playOnce", playOnce)

    }

    fun setAnimationCallback() {
        jsonInfo.put("setAnimationCallback", true)
    }

}
