package com.taltato.cardtransform.key

/**
 * View Key
 */
class ViewKey {

    /**
     * The companion implements BaseKey, so VIEW_ID, ITEM_TYPE and PARAMS resolve on ViewKey too.
     * Most values are View setter names. The layout, margin and padding keys instead use
     * attribute-style names, because the padding keys are four separate keys while View.setPadding
     * takes all four sides in one call.
     */
    companion object : BaseKey {
        /**
         * Base Model Style
         */
        const val LAYOUT_HEIGHT = "layout_height"
        /**
         * The width and height keys take the "layout_" prefix of layout attributes. MATCH_PARENT
         * and WRAP_CONTENT below hold the matching words.
         */
        const val LAYOUT_WIDTH = "layout_width"

        /**
         * View -> setAlpha
         */
        const val ALPHA: String = "setAlpha"

        /**
         * View -> setVisibility
         */
        const val VISIBILITY: String = "setVisibility"

        /**
         * View -> setElevation
         */
        const val ELEVATION: String = "setElevation"

        /**
         * View -> setRotationX
         */
        const val ROTATION_X: String = "setRotationX"

        /**
         * View -> setRotationY
         */
        const val ROTATION_Y: String = "setRotationY"

        /**
         * View -> setPivotX
         */
        const val PIVOT_X: String = "setPivotX"

        /**
         * View -> setPivotY
         */
        const val PIVOT_Y: String = "setPivotY"

        /**
         * View -> setTranslationX
         */
        const val TRANSLATION_X: String = "setTranslationX"

        /**
         * View -> setTranslationY
         */
        const val TRANSLATION_Y: String = "setTranslationY"

        /**
         * View -> setTranslationZ
         */
        const val TRANSLATION_Z: String = "setTranslationZ"

        /**
         * Rotation is in degrees around the pivot set by PIVOT_X and PIVOT_Y.
         */
        const val ROTATION: String = "setRotation"
        /**
         * A scale of 1 is natural size. Scale 0.5 with the pivot at the center of a 200 px view
         * draws it 100 px wide around that center.
         */
        const val SCALE_X: String = "setScaleX"

        const val SCALE_Y: String = "setScaleY"

        /**
         * Clickable Switch
         */
        const val CLICKABLE: String = "setClickable"

        /**
         * Switch
         */
        const val ENABLED: String = "setEnabled"

        /**
         * content description
         */
        const val CONTENT_DESCRIPTION: String = "setContentDescription"

        /**
         * set Background color
         */
        const val SET_BACKGROUND_COLOR: String = "setBackgroundColor"

        /**
         * Takes a resource id, unlike SET_BACKGROUND_COLOR, which takes a color int.
         * View.setBackgroundResource(0) removes the background.
         */
        const val SET_BACKGROUND_RES: String = "setBackgroundResource"

        /**
         * The minimum height of a view (in pixels).
         */
        const val MIN_HEIGHT: String = "setMinimumHeight"

        /**
         * How much is added to the left of the object's padding
         * {@See android.view.View#setPadding}
         */
        const val PADDING_LEFT: String = "paddingLeft"

        /**
         * How much is added to the Top of the object's padding
         * {@See android.view.View#setPadding}
         */
        const val PADDING_TOP: String = "paddingTop"

        /**
         * How much is added to the right of the object's padding
         * {@See android.view.View#setPadding}
         */
        const val PADDING_RIGHT = "paddingRight"

        /**
         * How much is added to the bottom of the object's padding
         * {@See android.view.View#setPadding}
         */
        const val PADDING_BOTTOM = "paddingBottom"

        /**
         * Will call [android.view.View.setStateListAnimator]
         */
        const val STATE_LIST_ANIMATOR: String = "setStateListAnimator"

        /**
         * set View.setForceDarkAllowed() switch
         */
        const val FORCE_DARK_ALLOWED: String = "setForceDarkAllowed"

        /**
         * The minimum width of a view (in pixels).
         */
        const val MIN_WIDTH: String = "setMinimumWidth"

        /**
         * Margin system
         * Indicates how many pixels from the left margin to deviate. The default value is 0.
         * @See: marginRight
         * @See: marginEnd
         * @See: marginStart
         */
        const val MARGIN_LEFT = "layout_marginLeft"

        /**
         * Indicates how many pixels from the right margin to deviate. The default value is 0.
         * @See: marginLeft
         * @See: marginEnd
         * @See: marginStart
         */
        const val MARGIN_RIGHT = "layout_marginRight"

        /**
         * Indicates how many Top flags are offset. The default value is 0.
         * @See: MARGIN_BOTTOM
         */
        const val MARGIN_TOP = "layout_marginTop"

        /**
         * Indicates how many Bottom flags are offset. The default value is 0.
         * @See: marginTop
         */
        const val MARGIN_BOTTOM = "layout_marginBottom"

        /**
         * Indicates how many starting flags are offset. The default value is 0.
         * @See: marginRight
         * @See: marginLeft
         * @See: marginEnd
         */
        const val MARGIN_START = "layout_marginStart"

        /**
         * Indicates how many end flags are offset. The default value is 0.
         * @See: marginStart
         */
        const val MARGIN_END = "layout_marginEnd"

        /**
         * match parent
         */
        const val MATCH_PARENT = "match_parent"

        /**
         * wrap content
         */
        const val WRAP_CONTENT = "wrap_content"

        /**
         * The type of the view that will be directly passed back is provided by the host side, so there is no need to specify a
         * fixed type,
         * because it may not be an official type but a user-defined view
         */
        const val VIEW_TYPE: String = "view_type"

        /**
         * set View.setUpdateTimeStamp()
         */
        const val setUpdateTimeStamp: String = "setUpdateTimeStamp"

        /**
         * set View.setForegroundTintBlendMode()
         */
        const val setForegroundTintBlendMode: String = "setForegroundTintBlendMode"

        /**
         * set View.setForegroundTintList()
         */
        const val setForegroundTintList: String = "setForegroundTintList"

        /**
         * set View.setBackgroundTintBlendMode()
         */
        const val setBackgroundTintBlendMode: String = "setBackgroundTintBlendMode"

        /**
         * set View.setBackgroundTintList()
         */
        const val setBackgroundTintList: String = "setBackgroundTintList"

        /**
         * set View.setAnimationDrawable()
         */
        const val setAnimationDrawable: String = "setAnimationDrawable"

        const val invoke: String = "invoke"

    }

}
