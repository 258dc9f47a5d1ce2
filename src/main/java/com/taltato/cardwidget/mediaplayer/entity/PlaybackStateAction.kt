/*
 * Treats the action codes 1, 2 and 4 as separate bits and tests a byte mask against them to decide
 * whether swiping to the next or previous track is allowed.
 */
package com.taltato.cardwidget.mediaplayer.entity

import kotlin.experimental.and

enum class PlaybackStateAction(val action: Long) {

    ACTION_NONE(0),
    ACTION_SKIP_TO_PREVIOUS(1),
    ACTION_SKIP_TO_NEXT(2),
    ACTION_SEEK_TO(4);

    companion object {

        /**
         * Each code is narrowed to a byte and ANDed with the mask, so any other set bits are
         * ignored.
         */
        private fun supportSeekAction(action:Byte):Boolean =
            (ACTION_SEEK_TO.action.toByte() and action) != 0.toByte()

        private fun supportPreviousAction(action:Byte):Boolean =
            (ACTION_SKIP_TO_PREVIOUS.action.toByte() and action) != 0.toByte()

        private fun supportNextAction(action:Byte):Boolean =
            (ACTION_SKIP_TO_NEXT.action.toByte() and action) != 0.toByte()

        //支持下一曲/上一曲或拖动进度时，才允许滑动切歌
        fun supportSlideNext(action:Byte):Boolean  =
            supportNextAction(action) || supportSeekAction(action)

        /**
         * For example, a mask of 4 (seek only) allows sliding both ways, while a mask of 2 allows
         * only next.
         */
        fun supportSlidePrevious(action:Byte):Boolean  =
            supportPreviousAction(action) || supportSeekAction(action)
    }
}
