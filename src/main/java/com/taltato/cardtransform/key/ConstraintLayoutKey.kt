package com.taltato.cardtransform.key

/**
 * ConstraintLayoutKey := ConstraintLayout (for ConstraintLayout)
 */
class ConstraintLayoutKey {

    /**
     * The companion implements BaseKey, so VIEW_ID, ITEM_TYPE and PARAMS resolve on
     * ConstraintLayoutKey as well. SET_MIN_HEIGHT and SET_MIN_WIDTH are "setMinHeight" and
     * "setMinWidth", not the "setMinimumHeight" and "setMinimumWidth" strings that ViewKey uses.
     */
    companion object : BaseKey {
        /**
         * ConstraintLayout -> ConstraintSet.applyTo()
         */
        const val APPLY_TO = "applyTo"

        /**
         * ConstraintLayout -> setLayoutParams()
         */
        const val SET_LAYOUT_PARAMS = "setLayoutParams"

        /**
         * ConstraintLayout -> setOptimizationLevel()
         */
        const val SET_OPTIMIZATION_LEVEL = "setOptimizationLevel"

        /**
         * ConstraintLayout -> max height
         */
        const val SET_MAX_HEIGHT: String = "setMaxHeight"

        /**
         * ConstraintLayout -> max width
         */
        const val SET_MAX_WIDTH: String = "setMaxWidth"

        /**
         * ConstraintLayout -> min height
         */
        const val SET_MIN_HEIGHT: String = "setMinHeight"

        /**
         * ConstraintLayout -> min width
         */
        const val SET_MIN_WIDTH: String = "setMinWidth"
    }


    /**
     * LayoutParams Key - Represents the LayoutParams properties for the View on the host side.
     */
    class LayoutParamsKey {

        companion object : BaseKey {

            const val CONSTRAINT_TAG: String = "constraintTag"

            /**
             * Orientation:
             * view_VERTICAL= 1
             * view_HORIZONTAL=0;
             */
            const val ORIENTATION: String = "orientation"
            const val GUIDELINE_USE_RTL: String = "guidelineUseRtl"
            /**
             * A guideline is placed by one of GUIDE_BEGIN, GUIDE_END or GUIDE_PERCENT. The first
             * two are offsets from an edge, and GUIDE_PERCENT is a fraction of the parent.
             */
            const val GUIDE_BEGIN: String = "guideBegin"

            const val GUIDE_END: String = "guideEnd"
            /**
             * A fraction from 0 to 1; 0.25 on a 400 px wide parent puts a vertical guideline at
             * 100 px.
             */
            const val GUIDE_PERCENT: String = "guidePercent"
            /**
             * Names the id of the view to orbit. CIRCLE_RADIUS is the distance to its center and
             * CIRCLE_ANGLE is the direction in degrees.
             */
            const val CIRCLE_CONSTRAINT: String = "circleConstraint"
            const val CIRCLE_RADIUS: String = "circleRadius"
            /**
             * In ConstraintLayout, 0 degrees points up and angles grow clockwise, so 90 puts the
             * view to the right of its anchor.
             */
            const val CIRCLE_ANGLE: String = "circleAngle"

            /**
             * ConstraintWidget.MATCH_CONSTRAINT_SPREAD = 0;
             * ConstraintWidget.MATCH_CONSTRAINT_WRAP = 1;
             * ConstraintWidget.MATCH_CONSTRAINT_PERCENT = 2;
             * ConstraintWidget.WRAP_CONTENT = -2;
             */
            const val CONSTRAINT_WIDTH = "width"

            /**
             * ConstraintWidget.WRAP_CONTENT = -2;
             * ConstraintWidget.MATCH_CONSTRAINT_SPREAD = 0;
             * ConstraintWidget.MATCH_CONSTRAINT_WRAP = 1;
             * ConstraintWidget.MATCH_CONSTRAINT_PERCENT = 2;
             */
            const val CONSTRAINT_HEIGHT = "height"
            const val CONSTRAINED_WIDTH: String = ConstraintSetKey.CONSTRAINED_WIDTH
            const val CONSTRAINED_HEIGHT: String = ConstraintSetKey.CONSTRAINED_HEIGHT
            /**
             * Weights share a chain's free space among MATCH_CONSTRAINT members. Weights 1 and 2
             * over 300 px give 100 px and 200 px.
             */
            const val HORIZONTAL_WEIGHT = "horizontalWeight"
            const val VERTICAL_WEIGHT = "verticalWeight"
            /**
             * Takes CHAIN_SPREAD, CHAIN_SPREAD_INSIDE or CHAIN_PACKED, as listed for
             * SET_HORIZONTAL_CHAIN_STYLE.
             */
            const val HORIZONTAL_CHAIN_STYLE = "horizontalChainStyle"
            const val VERTICAL_CHAIN_STYLE = "verticalChainStyle"
            /**
             * Bias runs from 0 to 1, and 0.5 centers the view. With 100 px of slack, 0.3 leaves 30
             * px on the start side and 70 px on the end side.
             */
            const val HORIZONTAL_BIAS = "horizontalBias"
            const val VERTICAL_BIAS = "verticalBias"
            /**
             * A ratio string such as "16:9"; a 320 px wide view with that ratio gets 180 px of
             * height.
             */
            const val DIMENSION_RATIO = "dimensionRatio"
            const val BASE_LINE_MARGIN = "baselineMargin"
            /**
             * Gone margins replace the normal margin only while the view on that side is GONE.
             */
            const val GONE_LEFT_MARGIN = "goneLeftMargin"
            const val GONE_TOP_MARGIN = "goneTopMargin"
            const val GONE_RIGHT_MARGIN = "goneRightMargin"
            const val GONE_BOTTOM_MARGIN = "goneBottomMargin"
            const val GONE_START_MARGIN = "goneStartMargin"
            const val GONE_END_MARGIN = "goneEndMargin"
            const val GONE_BASELINE_MARGIN = "goneBaselineMargin"

            /**
             * match constraint
             */
            const val MATCH_CONSTRAINT_MAX_WIDTH = "matchConstraintMaxWidth"
            /**
             * These limits act only when the dimension is MATCH_CONSTRAINT (0 in the
             * CONSTRAINT_WIDTH list above).
             */
            const val MATCH_CONSTRAINT_MAX_HEIGHT = "matchConstraintMaxHeight"
            const val MATCH_CONSTRAINT_MIN_WIDTH = "matchConstraintMinWidth"
            const val MATCH_CONSTRAINT_MIN_HEIGHT = "matchConstraintMinHeight"
            /**
             * A fraction of the parent, used when the default dimension is
             * MATCH_CONSTRAINT_PERCENT (2). A value of 0.5 on a 400 px parent gives 200 px.
             */
            const val MATCH_CONSTRAINT_PERCENT_WIDTH = "matchConstraintPercentWidth"
            const val MATCH_CONSTRAINT_PERCENT_HEIGHT = "matchConstraintPercentHeight"
            /**
             * The default takes the values from the CONSTRAINT_WIDTH list: 0 spread, 1 wrap, 2
             * percent.
             */
            const val MATCH_CONSTRAINT_DEFAULT_WIDTH = "matchConstraintDefaultWidth"
            const val MATCH_CONSTRAINT_DEFAULT_HEIGHT = "matchConstraintDefaultHeight"

            //ConstraintID
            const val LEFT_TO_LEFT_OF = "leftToLeft"
            /**
             * Each value is the constant name without its OF suffix and names the id of the target
             * view. Start and end sides swap in right-to-left layouts, while left and right do
             * not.
             */
            const val LEFT_TO_RIGHT_OF = "leftToRight"
            const val RIGHT_TO_LEFT_OF = "rightToLeft"
            const val RIGHT_TO_RIGHT_OF = "rightToRight"
            const val TOP_TO_TOP_OF = "topToTop"
            const val TOP_TO_BOTTOM_OF = "topToBottom"
            const val BOTTOM_TO_TOP_OF = "bottomToTop"
            const val BOTTOM_TO_BOTTOM_OF = "bottomToBottom"
            const val BASELINE_TO_BOTTOM_OF = "baselineToBottom"
            const val BASELINE_TO_TOP_OF = "baselineToTop"
            const val BASELINE_TO_BASELINE_OF = "baselineToBaseline"
            const val START_TO_END_OF = "startToEnd"
            const val START_TO_START_OF = "startToStart"
            const val END_TO_START_OF = "endToStart"
            const val END_TO_END_OF = "endToEnd"

            //Editor absolute position
            const val EDITOR_ABSOLUTE_X: String = "editorAbsoluteX"
            const val EDITOR_ABSOLUTE_Y: String = "editorAbsoluteY"

            const val WRAP_BEHAVIOR_IN_PARENT = "wrapBehaviorInParent"

        }

    }

    /**
     * ConstraintSetKey := the action mapping Id defined on the host side; readable; its subkey defines the ConstraintSet operation
     * on the host side
     *
     */
    class ConstraintSetKey {

        /**
         * Each string equals the name of the ConstraintSet method quoted in its comment. The
         * casing must be kept as is: ADD_TO_HORIZONTAL_CHAIN_RTL ends in "RTL", while
         * CENTER_HORIZONTALLY_RTL and CREATE_HORIZONTAL_CHAIN_RTL end in "Rtl". ConstraintSet
         * changes alter no view until ConstraintSet.applyTo runs, which APPLY_TO names. Several
         * values here, such as "setAlpha", "setVisibility", "setElevation" and "setTranslationX",
         * equal ViewKey values, so a key string alone does not say which class it belongs to.
         * Percent and bias values run from 0 to 1.
         */
        companion object : BaseKey {

            /**
             * ConstraintSet:: public void addToHorizontalChain (final int viewId, final int leftId, final int rightId)
             * Add a view to the internal chain
             */
            const val ADD_TO_HORIZONTAL_CHAIN = "addToHorizontalChain"

            /**
             * ConstraintSet:: public void addToHorizontalChainRTL (final int viewId, final int leftId, final int rightId)
             * Add a view to the internal chain
             */
            const val ADD_TO_HORIZONTAL_CHAIN_RTL = "addToHorizontalChainRTL"

            /**
             * ConstraintSet:: public void addToVerticalChain (final int viewId, final int topId, final int bottomId)
             * Add a view to the internal chain
             */
            const val ADD_TO_VERTICAL_CHAIN = "addToVerticalChain"

            /**
             * ConstraintSet:: public void center (int centerID, int firstID, int firstSide, int firstMargin,
             * int secondId, int secondSide, int secondMargin, float bias)
             * Center a view between two anchors
             */
            const val CENTER = "center"

            /**
             * ConstraintSet:: public void centerHorizontally (int centerViewId, int leftId, final int rightId)
             * center horizontally
             */
            const val CENTER_HORIZONTALLY = "centerHorizontally"

            /**
             * ConstraintSet:: public void centerHorizontallyRtl (final int centerViewId, final int startId, final
             * int endId)
             * same as [CENTER_HORIZONTALLY] but rtl
             */
            const val CENTER_HORIZONTALLY_RTL = "centerHorizontallyRtl"

            /**
             * ConstraintSet:: public void centerVertically (int centerViewId, int topId, final int bottomId)
             * center vertically
             */
            const val CENTER_VERTICALLY = "centerVertically"

            /**
             * ConstraintSet:: public void clear (int viewId, int anchor)
             * Clear the specified View attributes
             */
            const val CLEAR = "clear"

            /**
             * ConstraintSet:: public void connect (final int startId, final int startSide,
             * final int endId, final int endSide, final int margin)
             * Connect two Sourceview and destView
             */
            const val CONNECT = "connect"

            /**
             * ConstraintSet:: public void constrainCircle (int viewId, int id, final int radius, final float
             * angle)
             * constrain viewId position according to angle and distance
             */
            const val CONSTRAIN_CIRCLE = "constrainCircle"

            /**
             * ConstraintSet:: public void constrainDefaultHeight (final int viewId, final int height)
             * constrain viewId default height
             */
            const val CONSTRAIN_DEFAULT_HEIGHT = "constrainDefaultHeight"

            /**
             * ConstraintSet:: public void constrainHeight (final int viewId, final int height)
             * constrain viewId height
             * MATCH_CONSTRAINT/WRAP_CONTENT/{dp}
             */
            const val CONSTRAIN_HEIGHT = "constrainHeight"

            /**
             * ConstraintSet:: public void constrainDefaultWidth (final int viewId, final int width)
             * constrain viewId default width
             */
            const val CONSTRAIN_DEFAULT_WIDTH = "constrainDefaultWidth"

            /**
             * ConstraintSet:: public void constrainWidth (final int viewId, final int width)
             * constrain viewId width
             * MATCH_CONSTRAINT/WRAP_CONTENT/{dp}
             */
            const val CONSTRAIN_WIDTH = "constrainWidth"

            const val CONSTRAINED_WIDTH = "constrainedWidth"

            const val CONSTRAINED_HEIGHT = "constrainedHeight"

            /**
             * ConstraintSet:: public void constrainMaxHeight (final int viewId, final int height)
             * constrain viewId max height
             */
            const val CONSTRAIN_MAX_HEIGHT = "constrainMaxHeight"

            /**
             * ConstraintSet:: public void constrainMaxWidth (final int viewId, final int width)
             * constrain viewId max width
             */
            const val CONSTRAIN_MAX_WIDTH = "constrainMaxWidth"

            /**
             * ConstraintSet:: public void constrainMinHeight (final int viewId, final int height)
             * constrain viewId min height
             */
            const val CONSTRAIN_MIN_HEIGHT = "constrainMinHeight"

            /**
             * ConstraintSet:: public void constrainMinWidth (final int viewId, final int width)
             * constrain viewId min width
             */
            const val CONSTRAIN_MIN_WIDTH = "constrainMinWidth"

            /**
             * ConstraintSet:: public void constrainPercentHeight (final int viewId, final float percent)
             * constrain Percent height Size 0-1
             */
            const val CONSTRAIN_PERCENT_HEIGHT = "constrainPercentHeight"

            /**
             * ConstraintSet:: public void constrainPercentWidth (final int viewId, final float percent)
             * constrain Percent width Size 0-1
             */
            const val CONSTRAIN_PERCENT_WIDTH = "constrainPercentWidth"

            /**
             * ConstraintSet:: public void createBarrier (final int id, final int direction, final int margin, final int... referenced)
             * create a barrier
             */
            const val CREATE_BARRIER = "createBarrier"

            /**
             * ConstraintSet:: public void createHorizontalChain (final int leftId, final int leftSide, final int
             * rightId, final int rightSide, final int chainIds[], float[] weights, final int style)
             * Create a chain based on two ends
             */
            const val CREATE_HORIZONTAL_CHAIN = "createHorizontalChain"

            /**
             * same as [CREATE_HORIZONTAL_CHAIN] but rtl
             */
            const val CREATE_HORIZONTAL_CHAIN_RTL = "createHorizontalChainRtl"

            /**
             * ConstraintSet:: public void createVerticalChain (final int topId, final int topSide, final int
             * bottomId, final int bottomSide, final int chainIds[], float[] weights, final int style)
             * Create a chain based on two ends
             */
            const val CREATE_VERTICAL_CHAIN = "createVerticalChain"

            /**
             * ConstraintSet:: public void setAlpha (int viewId, float alpha)
             */
            const val SET_ALPHA = "setAlpha"

            /**
             * ConstraintSet:: public void setApplyElevation (int viewId, boolean apply)
             */
            const val SET_APPLY_ELEVATION = "setApplyElevation"

            /**
             * ConstraintSet:: public void setBarrierType (int widgetId, int type)
             */
            const val SET_BARRIER_TYPE = "setBarrierType"

            /**
             * ConstraintSet:: public void setElevation (int viewId, float elevation)
             */
            const val SET_ELEVATION = "setElevation"

            /**
             * ConstraintSet:: public void setGoneMargin (int viewId, int anchor, int value)
             * anchor: LEFT TOP RIGHT BOTTOM START END
             */
            const val SET_GONE_MARGIN = "setGoneMargin"

            /**
             * ConstraintSet:: public void setHorizontalBias (int viewId, float bias)
             * View offset value 0-1
             */
            const val SET_HORIZONTAL_BIAS = "setHorizontalBias"

            /**
             * ConstraintSet:: public void setHorizontalChainStyle (final int viewId, final int chainStyle)
             * CHAIN_SPREAD, CHAIN_SPREAD_INSIDE, CHAIN_PACKED
             */
            const val SET_HORIZONTAL_CHAIN_STYLE = "setHorizontalChainStyle"

            /**
             * ConstraintSet:: public void setHorizontalWeight (final int viewId, final float weight)
             */
            const val SET_HORIZONTAL_WEIGHT = "setHorizontalWeight"

            /**
             * ConstraintSet:: public void setLayoutWrapBehavior (int viewId, int behavior)
             */
            const val SET_LAYOUT_WRAP_BEHAVIOR = "setLayoutWrapBehavior"

            /**
             * ConstraintSet:: public void setMargin (int viewId, int anchor, int value)
             * anchor: LEFT TOP RIGHT BOTTOM START END
             */
            const val SET_MARGIN = "setMargin"


            /**
             * ConstraintSet:: public void setRotation (int viewId, float rotation)
             */
            const val SET_ROTATION = "setRotation"

            /**
             * ConstraintSet:: public void setRotationX (int viewId, float rotationX)
             */
            const val SET_ROTATION_X = "setRotationX"

            /**
             * ConstraintSet:: public void setRotationY (int viewId, float rotationY)
             */
            const val SET_ROTATION_Y = "setRotationY"

            /**
             * ConstraintSet:: public void setScaleX (int viewId, float scaleX)
             */
            const val SET_SCALE_X = "setScaleX"

            /**
             * ConstraintSet:: public void setScaleY (int viewId, float scaleY)
             */
            const val SET_SCALE_Y = "setScaleY"

            /**
             * ConstraintSet:: public void setTransformPivot (int viewId, float transformPivotX, float transformPivotY)
             * Pivot Point to rotate or scale around
             */
            const val SET_TRANSFORM_PIVOT = "setTransformPivot"

            /**
             * ConstraintSet:: public void setTransformPivotX (int viewId, float transformPivotX)
             * Pivot Point to rotate or scale around
             */
            const val SET_TRANSFORM_PIVOT_X = "setTransformPivotX"

            /**
             * ConstraintSet:: public void setTransformPivotY (int viewId, float transformPivotY)
             * Pivot Point to rotate or scale around
             */
            const val SET_TRANSFORM_PIVOT_Y = "setTransformPivotY"

            /**
             * ConstraintSet:: public void setTranslation (int viewId, float translationX, float translationY)
             * What Translation to apply for this view
             */
            const val SET_TRANSLATION = "setTranslation"

            /**
             * ConstraintSet:: public void setTranslationX (int viewId, float translationX)
             */
            const val SET_TRANSLATION_X = "setTranslationX"

            /**
             * ConstraintSet:: public void setTranslationY (int viewId, float translationY)
             */
            const val SET_TRANSLATION_Y = "setTranslationY"

            /**
             * ConstraintSet:: public void setTranslationZ (int viewId, float translationZ)
             */
            const val SET_TRANSLATION_Z = "setTranslationZ"

            /**
             * ConstraintSet:: public void setVerticalBias (int viewId, float bias)
             * View offset value 0-1
             */
            const val SET_VERTICAL_BIAS = "setVerticalBias"

            /**
             * ConstraintSet:: public void setVerticalChainStyle (final int viewId, final int chainStyle)
             * Set the chain style for a vertical chain
             * CHAIN_SPREAD CHAIN_SPREAD_INSIDE CHAIN_PACKED
             */
            const val SET_VERTICAL_CHAIN_STYLE = "setVerticalChainStyle"

            /**
             * ConstraintSet:: public void setVerticalWeight (final int viewId, final float weight)
             * Set the weight for a vertical chain
             */
            const val SET_VERTICAL_WEIGHT = "setVerticalWeight"

            /**
             * ConstraintSet:: public void setVisibility (final int viewId, final int visibility)
             */
            const val SET_VISIBILITY = "setVisibility"

            /**
             * ConstraintSet:: public void setVisibilityMode (int viewId, int visibilityMode)
             * VISIBILITY_MODE_NORMAL VISIBILITY_MODE_IGNORE
             */
            const val SET_VISIBILITY_MODE = "setVisibilityMode"
        }

    }

}
