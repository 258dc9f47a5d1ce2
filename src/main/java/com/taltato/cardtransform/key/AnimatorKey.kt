package com.taltato.cardtransform.key

/**
 * AnimatorKey := Animator key
 *
 */
class AnimatorKey {

    /**
     * The companion implements BaseKey, so BaseKey members such as VIEW_ID and CALLBACK_RESULT
     * resolve as AnimatorKey.VIEW_ID. Every const value is inlined into callers when they compile,
     * so changing a string needs all users rebuilt.
     */
    companion object : BaseKey {

        const val ANIMATOR_METHOD = "method"

        /**
         * set Animator values for ValueAnimator
         */
        const val ANIMATOR_VALUES: String = "values"

        /**
         * ValueAnimator
         */
        const val PROPERTY_NAME: String = "propertyName"

        /**
         * Animator -> ID
         */
        const val ID: String = "id"

        /**
         * Animator -> start
         */
        const val START: String = "start"

        /**
         * Animator -> control
         */
        const val SET_CONTROL: String = "setControl"

        /**
         * START_STRATEGY about on AnimatorSetClass
         * distinguish between type of StartStrategy: PlayTogether / PlaySequentially
         */
        const val START_STRATEGY: String = "startStrategy"

        /**
         * about on AnimatorSetClass
         */
        const val PLAY_ONCE = "playOnce"

        const val CANCEL = "cancel"

        /**
         * ValueAnimator
         */
        const val REVERSE = "reverse"

        const val RESUME = "resume"

        const val PAUSE = "pause"

        /**
         * ValueAnimator play time is in milliseconds; with a 300 ms duration, 150 lands halfway.
         */
        const val SET_CURRENT_PLAY_TIME = "setCurrentPlayTime"

        const val SET_DURATION = "setDuration"

        const val SET_START_DELAY = "setStartDelay"

        const val SET_INTERPOLATOR = "setInterpolator"

        const val SET_ANIMATION_CALLBACK = "setAnimationCallback"

        /**
         * A fraction from 0 to 1 of one iteration; 0.5 on a 300 ms animator matches a play time of
         * 150 ms.
         */
        const val SET_CURRENT_FRACTION = "setCurrentFraction"

        /**
         * ValueAnimator.INFINITE is -1; a count of 2 plays the animation three times in all.
         */
        const val SET_REPEAT_COUNT = "setRepeatCount"

        /**
         * Takes ValueAnimator.RESTART or ValueAnimator.REVERSE, which is a different thing from
         * the REVERSE key above.
         */
        const val SET_REPEAT_MODE = "setRepeatMode"

    }


    /**
     * BuilderKey only AnimatorSet used for builder
     */
    class BuilderKey {

        companion object : BaseKey {
            /**
             * Builder -> with
             */
            const val WITH = "with"
            /**
             * Builder -> play anim before next
             */
            const val BEFORE = "before"
            /**
             * Builder -> play anim after next
             */
            const val AFTER = "after"
            /**
             * Builder -> play anim after next delay
             */
            const val AFTER_DELAY = "after_delay"

            /**
             * Builder -> anim node
             */
            const val NODE = "node"
        }
    }

    class AnimatorSetKey {

        companion object : BaseKey {
            /**
             * AnimatorSet PlayTogether Type
             */
            const val PLAY_TOGETHER = "playTogether"

            /**
             * AnimatorSet PlaySequentially Type
             */
            const val PLAY_SEQUENTIALLY = "playSequentially"

            const val ANIMATORS = "animators"

            /**
             * This value and AFTER_DELAY use snake_case while the other keys are camelCase, so
             * match them exactly.
             */
            const val BUILDER_INFO = "builder_info"
        }
    }

}
