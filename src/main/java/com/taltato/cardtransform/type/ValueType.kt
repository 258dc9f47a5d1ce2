/*
 * Converts Android framework values such as interpolators, blend and Porter-Duff modes, ellipsis
 * positions and image scale types to small integer codes and back. It also turns resource ids and
 * font family names into live objects. Each converter pairs a transform that maps an object to a
 * code with a parser that maps the code back. A parser throws UnsupportedOperationException on an
 * unknown code, while a transform may throw, return null or fall back, depending on the class.
 * Nothing is shared between calls except constants, so a code survives a round trip only while
 * both tables of a class agree.
 */
package com.taltato.cardtransform.type

import android.animation.TimeInterpolator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.os.Build
import android.text.TextUtils
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnticipateInterpolator
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.core.content.res.ResourcesCompat
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import java.util.Locale

/**
 * Acts only as a namespace: each nested class keeps its constants and functions in a companion
 * object, so nothing here is ever instantiated to use them.
 */
class ValueType {
    class AnimationState {
        companion object {
            const val START = "start"
            const val PAUSE = "pause"
            const val RESUME = "resume"
            const val CANCEL = "cancel"
            const val STOP = "stop"
        }
    }

    /**
     * There is no code 0, so an Int left at its default value matches neither strategy.
     */
    class AnimStartStrategy {
        companion object {
            const val START_REPLACE = 1
            const val START_KEEP = 2
        }
    }

    class ResIdType {
        companion object {
            /**
             * getColorStateList is called with a null theme, so theme attributes inside the list
             * are not resolved. runCatching catches any Throwable, so an unknown id, a non-color
             * resource or a missing platform method all return null instead of propagating.
             */
            fun parserColorStateList(
                context: Context,
                value: Int
            ): ColorStateList? {
                return runCatching {
                    val resource = context.resources
                    resource.getColorStateList(value, null)
                }.getOrNull()
            }

            /**
             * Like the color variant, this resolves with a null theme and turns every failure into
             * null, so callers must handle a missing drawable themselves.
             */
            fun parserDrawable(context: Context, value: Int): Drawable? {
                return runCatching {
                    ResourcesCompat.getDrawable(context.resources, value, null)
                }.getOrNull()
            }

            /**
             * Builds the Icon from the context and the id; any Throwable raised by that call is
             * swallowed and reported as null.
             */
            fun parserIcon(context: Context, value: Int): Icon? {
                return runCatching {
                    Icon.createWithResource(context, value)
                }.getOrNull()
            }
        }
    }

    class TypefaceType {
        companion object {
            const val MONOSPACE = "monospace"
            const val DEFAULT_BOLD = "default_bold"
            const val SANS_SERIF = "sans_serif"
            const val SERIF = "serif"
            const val DEFAULT = "default"
            /**
             * Three spellings, NDOT, NDOT57 and NDOT57_ALIGNED, share one branch in parser;
             * NDOT_JAPANESE is private because it is only chosen internally as a substitute.
             */
            const val NDOT57 = "ndot57"
            const val NDOT57_ALIGNED = "NDot57-Aligned"
            private const val NDOT_JAPANESE = "NDot77JPExtended"
            const val NDOT = "ndot"
            /**
             * Built-in names return the platform's shared Typeface singletons, and every other
             * name goes to Typeface.create with NORMAL style, so bold or italic never comes from
             * this path except through DEFAULT_BOLD. For example, "ndot57" under a Japanese
             * default locale becomes create("NDot77JPExtended", NORMAL), but under English it
             * becomes create("ndot57", NORMAL).
             */
            fun parser(familyName: String): Typeface {
                // The locale is read on every call rather than cached, so a change of the default
                // locale affects the next parse. Locale.language gives the lowercase ISO code
                // compared below.
                val language = Locale.getDefault().language
                return when (familyName) {
                    MONOSPACE -> Typeface.MONOSPACE
                    DEFAULT_BOLD -> Typeface.DEFAULT_BOLD
                    SANS_SERIF -> Typeface.SANS_SERIF
                    SERIF -> Typeface.SERIF
                    DEFAULT -> Typeface.DEFAULT
                    // The Japanese substitution applies only to these three names. Any other
                    // family, even under a "ja" locale, falls through to the else branch
                    // unchanged.
                    NDOT, NDOT57, NDOT57_ALIGNED -> {
                        if (language == "ja") {
                            Typeface.create(
                                NDOT_JAPANESE,
                                Typeface.NORMAL
                            )
                        } else {
                            Typeface.create(
                                familyName,
                                Typeface.NORMAL
                            )
                        }
                    }
                    else -> Typeface.create(familyName, Typeface.NORMAL)
                }
            }
        }
    }

    class SchedulerMethodType {
        companion object {
            const val ON_HOST_VIEW_RESUME = "onHostViewResumed"
            const val ON_HOST_VIEW_STOP = "onHostViewStopped"
            const val ON_PERIOD_REFRESH = "onPeriodRefresh"
            const val ON_CONFIG_CHANGED = "onConfigChanged"
        }
    }

    class AnimatorMethodType {
        companion object {
            const val OF_FLOAT = "ofFloat"
            const val OF_INT = "ofInt"
            const val OF_ARGB = "ofArgb"
            const val OF_CONTROL = "ofControl"
        }
    }

    /**
     * Codes run from 0 to 10 with no gaps. The declaration order is not numeric, since
     * ANTICIPATE_OVERSHOOT is 4 but is listed before 2 and 3, so new codes must be checked for
     * collisions by value.
     */
    class TimeInterpolatorType {
        companion object {
            const val LINEAR_INTERPOLATOR = 0
            const val ACCELERATE_DECELERATE_INTERPOLATOR = 1
            const val ANTICIPATE_OVERSHOOT_INTERPOLATOR = 4
            const val ACCELERATE_INTERPOLATOR = 2
            const val ANTICIPATE_INTERPOLATOR = 3
            const val BOUNCE_INTERPOLATOR = 5
            const val DECELERATE_INTERPOLATOR = 6
            const val FAST_OUT_LINEAR_IN_INTERPOLATOR = 7
            const val FAST_OUT_SLOW_IN_INTERPOLATOR = 8
            const val LINEAR_OUT_SLOW_IN_INTERPOLATOR = 9
            const val OVER_SHOOT_INTERPOLATOR = 10

            /**
             * The `is` checks also match subclasses, so a custom subclass of
             * DecelerateInterpolator maps to 6. Only the class is recorded: an
             * AccelerateInterpolator(2f) becomes 2, and parser(2) gives back a default
             * AccelerateInterpolator(), losing the factor. Any other interpolator type, a
             * PathInterpolator for example, throws instead of returning a fallback.
             */
            fun transform(timeInterpolator: TimeInterpolator): Int {
                return when (timeInterpolator) {
                    is LinearInterpolator -> LINEAR_INTERPOLATOR
                    is AccelerateDecelerateInterpolator -> ACCELERATE_DECELERATE_INTERPOLATOR
                    is AccelerateInterpolator -> ACCELERATE_INTERPOLATOR
                    is AnticipateInterpolator -> ANTICIPATE_INTERPOLATOR
                    is AnticipateOvershootInterpolator -> ANTICIPATE_OVERSHOOT_INTERPOLATOR
                    is BounceInterpolator -> BOUNCE_INTERPOLATOR
                    is DecelerateInterpolator -> DECELERATE_INTERPOLATOR
                    is FastOutLinearInInterpolator -> FAST_OUT_LINEAR_IN_INTERPOLATOR
                    is FastOutSlowInInterpolator -> FAST_OUT_SLOW_IN_INTERPOLATOR
                    is LinearOutSlowInInterpolator -> LINEAR_OUT_SLOW_IN_INTERPOLATOR
                    is OvershootInterpolator -> OVER_SHOOT_INTERPOLATOR
                    else -> throw UnsupportedOperationException("Unsupported TimeInterpolator type for current NTWidget Framework.")
                }
            }

            /**
             * Each call creates a new instance with its no-argument constructor, so parsed
             * interpolators are never shared and always use default tension or factor. Codes
             * outside 0..10 throw.
             */
            fun parser(type: Int): Interpolator {
                return when (type) {
                    LINEAR_INTERPOLATOR -> LinearInterpolator()
                    ACCELERATE_DECELERATE_INTERPOLATOR -> AccelerateDecelerateInterpolator()
                    ANTICIPATE_OVERSHOOT_INTERPOLATOR -> AnticipateOvershootInterpolator()
                    ACCELERATE_INTERPOLATOR -> AccelerateInterpolator()
                    ANTICIPATE_INTERPOLATOR -> AnticipateInterpolator()
                    BOUNCE_INTERPOLATOR -> BounceInterpolator()
                    DECELERATE_INTERPOLATOR -> DecelerateInterpolator()
                    FAST_OUT_LINEAR_IN_INTERPOLATOR -> FastOutLinearInInterpolator()
                    FAST_OUT_SLOW_IN_INTERPOLATOR -> FastOutSlowInInterpolator()
                    LINEAR_OUT_SLOW_IN_INTERPOLATOR -> LinearOutSlowInInterpolator()
                    OVER_SHOOT_INTERPOLATOR -> OvershootInterpolator()
                    else -> throw UnsupportedOperationException("Error transformed TimeInterpolator type for parse.")
                }
            }
        }
    }

    /**
     * Codes 0 to 28 cover every constant listed below. PLUS is 12 and MODULATE is 13 even though
     * they are declared in the other order, which must be kept in mind when reading the table.
     */
    class BlendMode {
        companion object {
            const val CLEAR = 0
            const val SRC = 1
            const val DST = 2
            const val SRC_OVER = 3
            const val DST_OVER = 4
            const val SRC_IN = 5
            const val DST_IN = 6
            const val SRC_OUT = 7
            const val DST_OUT = 8
            const val SRC_ATOP = 9
            const val DST_ATOP = 10
            const val XOR = 11
            const val MODULATE = 13
            const val PLUS = 12
            const val SCREEN = 14
            const val OVERLAY = 15
            const val DARKEN = 16
            const val LIGHTEN = 17
            const val COLOR_DODGE = 18
            const val COLOR_BURN = 19
            const val HARD_LIGHT = 20
            const val SOFT_LIGHT = 21
            const val DIFFERENCE = 22
            const val EXCLUSION = 23
            const val MULTIPLY = 24
            const val HUE = 25
            const val SATURATION = 26
            const val COLOR = 27
            const val LUMINOSITY = 28

            /**
             * Unlike the other transforms, this accepts null and returns null both for null and
             * for any constant not listed, instead of throwing. The Q requirement exists because
             * android.graphics.BlendMode is only present from API 29. Example: MODULATE gives 13,
             * and parser(13) returns MODULATE.
             */
            @RequiresApi(Build.VERSION_CODES.Q)
            fun transform(mode: android.graphics.BlendMode?): Int? {
                return when (mode) {
                    android.graphics.BlendMode.CLEAR -> CLEAR
                    android.graphics.BlendMode.SRC -> SRC
                    android.graphics.BlendMode.DST -> DST
                    android.graphics.BlendMode.SRC_OVER -> SRC_OVER
                    android.graphics.BlendMode.DST_OVER -> DST_OVER
                    android.graphics.BlendMode.SRC_IN -> SRC_IN
                    android.graphics.BlendMode.DST_IN -> DST_IN
                    android.graphics.BlendMode.SRC_OUT -> SRC_OUT
                    android.graphics.BlendMode.DST_OUT -> DST_OUT
                    android.graphics.BlendMode.SRC_ATOP -> SRC_ATOP
                    android.graphics.BlendMode.DST_ATOP -> DST_ATOP
                    android.graphics.BlendMode.XOR -> XOR
                    android.graphics.BlendMode.PLUS -> PLUS
                    android.graphics.BlendMode.MODULATE -> MODULATE
                    android.graphics.BlendMode.SCREEN -> SCREEN
                    android.graphics.BlendMode.OVERLAY -> OVERLAY
                    android.graphics.BlendMode.DARKEN -> DARKEN
                    android.graphics.BlendMode.LIGHTEN -> LIGHTEN
                    android.graphics.BlendMode.COLOR_DODGE -> COLOR_DODGE
                    android.graphics.BlendMode.COLOR_BURN -> COLOR_BURN
                    android.graphics.BlendMode.HARD_LIGHT -> HARD_LIGHT
                    android.graphics.BlendMode.SOFT_LIGHT -> SOFT_LIGHT
                    android.graphics.BlendMode.DIFFERENCE -> DIFFERENCE
                    android.graphics.BlendMode.EXCLUSION -> EXCLUSION
                    android.graphics.BlendMode.MULTIPLY -> MULTIPLY
                    android.graphics.BlendMode.HUE -> HUE
                    android.graphics.BlendMode.SATURATION -> SATURATION
                    android.graphics.BlendMode.COLOR -> COLOR
                    android.graphics.BlendMode.LUMINOSITY -> LUMINOSITY
                    else -> null
                }
            }

            /**
             * This is the exact inverse of transform for codes 0..28; any other value, including a
             * null result of transform that was stored as some placeholder, throws here.
             */
            @RequiresApi(Build.VERSION_CODES.Q)
            fun parser(transformValue: Int): android.graphics.BlendMode {
                return when (transformValue) {
                    CLEAR -> android.graphics.BlendMode.CLEAR
                    SRC -> android.graphics.BlendMode.SRC
                    DST -> android.graphics.BlendMode.DST
                    SRC_OVER -> android.graphics.BlendMode.SRC_OVER
                    DST_OVER -> android.graphics.BlendMode.DST_OVER
                    SRC_IN -> android.graphics.BlendMode.SRC_IN
                    DST_IN -> android.graphics.BlendMode.DST_IN
                    SRC_OUT -> android.graphics.BlendMode.SRC_OUT
                    DST_OUT -> android.graphics.BlendMode.DST_OUT
                    SRC_ATOP -> android.graphics.BlendMode.SRC_ATOP
                    DST_ATOP -> android.graphics.BlendMode.DST_ATOP
                    XOR -> android.graphics.BlendMode.XOR
                    PLUS -> android.graphics.BlendMode.PLUS
                    MODULATE -> android.graphics.BlendMode.MODULATE
                    SCREEN -> android.graphics.BlendMode.SCREEN
                    OVERLAY -> android.graphics.BlendMode.OVERLAY
                    DARKEN -> android.graphics.BlendMode.DARKEN
                    LIGHTEN -> android.graphics.BlendMode.LIGHTEN
                    COLOR_DODGE -> android.graphics.BlendMode.COLOR_DODGE
                    COLOR_BURN -> android.graphics.BlendMode.COLOR_BURN
                    HARD_LIGHT -> android.graphics.BlendMode.HARD_LIGHT
                    SOFT_LIGHT -> android.graphics.BlendMode.SOFT_LIGHT
                    DIFFERENCE -> android.graphics.BlendMode.DIFFERENCE
                    EXCLUSION -> android.graphics.BlendMode.EXCLUSION
                    MULTIPLY -> android.graphics.BlendMode.MULTIPLY
                    HUE -> android.graphics.BlendMode.HUE
                    SATURATION -> android.graphics.BlendMode.SATURATION
                    COLOR -> android.graphics.BlendMode.COLOR
                    LUMINOSITY -> android.graphics.BlendMode.LUMINOSITY
                    else -> throw UnsupportedOperationException("Error transformed BlendMode type for parse.")
                }
            }
        }
    }

    /**
     * Naming the companion Mode lets callers write ValueType.PorterDuff.Mode.ADD as well as
     * ValueType.PorterDuff.ADD. Codes 0..11 agree with BlendMode's codes for the same-named modes,
     * but from 12 on they diverge. Code 13 is MULTIPLY here but MODULATE in BlendMode, which uses
     * 24 for MULTIPLY. Codes must therefore only be parsed by the class that produced them.
     */
    class PorterDuff {
        companion object Mode {
            const val CLEAR = 0
            const val SRC = 1
            const val DST = 2
            const val SRC_OVER = 3
            const val DST_OVER = 4
            const val SRC_IN = 5
            const val DST_IN = 6
            const val SRC_OUT = 7
            const val DST_OUT = 8
            const val SRC_ATOP = 9
            const val DST_ATOP = 10
            const val XOR = 11
            const val ADD = 12
            const val MULTIPLY = 13
            const val SCREEN = 14
            const val OVERLAY = 15
            const val DARKEN = 16
            const val LIGHTEN = 17
            /**
             * The `when` lists all 18 PorterDuff.Mode constants without an else branch, which
             * Kotlin accepts as exhaustive for an enum, so this transform never returns a
             * fallback.
             */
            fun transform(mode: android.graphics.PorterDuff.Mode): Int {
                return when (mode) {
                    android.graphics.PorterDuff.Mode.CLEAR -> CLEAR
                    android.graphics.PorterDuff.Mode.SRC -> SRC
                    android.graphics.PorterDuff.Mode.DST -> DST
                    android.graphics.PorterDuff.Mode.SRC_OVER -> SRC_OVER
                    android.graphics.PorterDuff.Mode.DST_OVER -> DST_OVER
                    android.graphics.PorterDuff.Mode.SRC_IN -> SRC_IN
                    android.graphics.PorterDuff.Mode.DST_IN -> DST_IN
                    android.graphics.PorterDuff.Mode.SRC_OUT -> SRC_OUT
                    android.graphics.PorterDuff.Mode.DST_OUT -> DST_OUT
                    android.graphics.PorterDuff.Mode.SRC_ATOP -> SRC_ATOP
                    android.graphics.PorterDuff.Mode.DST_ATOP -> DST_ATOP
                    android.graphics.PorterDuff.Mode.XOR -> XOR
                    android.graphics.PorterDuff.Mode.ADD -> ADD
                    android.graphics.PorterDuff.Mode.DARKEN -> DARKEN
                    android.graphics.PorterDuff.Mode.LIGHTEN -> LIGHTEN
                    android.graphics.PorterDuff.Mode.MULTIPLY -> MULTIPLY
                    android.graphics.PorterDuff.Mode.SCREEN -> SCREEN
                    android.graphics.PorterDuff.Mode.OVERLAY -> OVERLAY
                }
            }

            /**
             * Accepts only 0..17, the range transform can produce, and throws for anything else.
             */
            fun parser(transformValue: Int): android.graphics.PorterDuff.Mode {
                return when (transformValue) {
                    CLEAR -> android.graphics.PorterDuff.Mode.CLEAR
                    SRC -> android.graphics.PorterDuff.Mode.SRC
                    DST -> android.graphics.PorterDuff.Mode.DST
                    SRC_OVER -> android.graphics.PorterDuff.Mode.SRC_OVER
                    DST_OVER -> android.graphics.PorterDuff.Mode.DST_OVER
                    SRC_IN -> android.graphics.PorterDuff.Mode.SRC_IN
                    DST_IN -> android.graphics.PorterDuff.Mode.DST_IN
                    SRC_OUT -> android.graphics.PorterDuff.Mode.SRC_OUT
                    DST_OUT -> android.graphics.PorterDuff.Mode.DST_OUT
                    SRC_ATOP -> android.graphics.PorterDuff.Mode.SRC_ATOP
                    DST_ATOP -> android.graphics.PorterDuff.Mode.DST_ATOP
                    XOR -> android.graphics.PorterDuff.Mode.XOR
                    ADD -> android.graphics.PorterDuff.Mode.ADD
                    MULTIPLY -> android.graphics.PorterDuff.Mode.MULTIPLY
                    SCREEN -> android.graphics.PorterDuff.Mode.SCREEN
                    OVERLAY -> android.graphics.PorterDuff.Mode.OVERLAY
                    DARKEN -> android.graphics.PorterDuff.Mode.DARKEN
                    LIGHTEN -> android.graphics.PorterDuff.Mode.LIGHTEN
                    else -> throw UnsupportedOperationException("Error transformed PorterDuff type for parse.")
                }
            }
        }
    }

    class TruncateAt {
        companion object {
            const val START = 0
            const val MIDDLE = 1
            const val END = 2
            const val MARQUEE = 3
            /**
             * Only START, MIDDLE and MARQUEE are matched explicitly, and every other constant, END
             * included, collapses to END (2). As a result this transform never throws, and any
             * further enum values are stored as END.
             */
            fun transform(where: TextUtils.TruncateAt): Int {
                return when (where) {
                    TextUtils.TruncateAt.START -> START
                    TextUtils.TruncateAt.MIDDLE -> MIDDLE
                    TextUtils.TruncateAt.MARQUEE -> MARQUEE
                    else -> END
                }
            }

            /**
             * Codes outside 0..3 throw. A value that transform folded into END comes back as END,
             * not as the original constant.
             */
            fun parser(transformValue: Int): TextUtils.TruncateAt {
                return when (transformValue) {
                    START -> TextUtils.TruncateAt.START
                    MIDDLE -> TextUtils.TruncateAt.MIDDLE
                    END -> TextUtils.TruncateAt.END
                    MARQUEE -> TextUtils.TruncateAt.MARQUEE
                    else -> throw UnsupportedOperationException("Error transformed TruncateAt type for parse.")
                }
            }
        }
    }

    class ScaleType {
        companion object {
            const val MATRIX = 0
            const val FIT_XY = 1
            const val FIT_START = 2
            const val FIT_CENTER = 3
            const val FIT_END = 4
            const val CENTER = 5
            const val CENTER_CROP = 6
            const val CENTER_INSIDE = 7
            /**
             * All eight ImageView.ScaleType constants are matched without an else branch, so every
             * scale type gets its own code from 0 to 7.
             */
            fun transform(type: ImageView.ScaleType): Int {
                return when (type) {
                    ImageView.ScaleType.MATRIX -> MATRIX
                    ImageView.ScaleType.FIT_XY -> FIT_XY
                    ImageView.ScaleType.FIT_START -> FIT_START
                    ImageView.ScaleType.FIT_CENTER -> FIT_CENTER
                    ImageView.ScaleType.FIT_END -> FIT_END
                    ImageView.ScaleType.CENTER -> CENTER
                    ImageView.ScaleType.CENTER_CROP -> CENTER_CROP
                    ImageView.ScaleType.CENTER_INSIDE -> CENTER_INSIDE
                }
            }

            /**
             * This is the exact inverse of transform for 0..7; any other code throws, so a stored
             * value outside that range cannot be silently mapped to a default.
             */
            fun parser(transformType: Int): ImageView.ScaleType {
                return when (transformType) {
                    MATRIX -> ImageView.ScaleType.MATRIX
                    FIT_XY -> ImageView.ScaleType.FIT_XY
                    FIT_START -> ImageView.ScaleType.FIT_START
                    FIT_CENTER -> ImageView.ScaleType.FIT_CENTER
                    FIT_END -> ImageView.ScaleType.FIT_END
                    CENTER -> ImageView.ScaleType.CENTER
                    CENTER_CROP -> ImageView.ScaleType.CENTER_CROP
                    CENTER_INSIDE -> ImageView.ScaleType.CENTER_INSIDE
                    else -> throw UnsupportedOperationException("Error transformed scale type for parse.")
                }
            }
        }
    }

    /**
     * These values, 0 to 3, equal the platform's Typeface.NORMAL, BOLD, ITALIC and BOLD_ITALIC
     * numbers, so they can be passed where a Typeface style int is expected. TypefaceType.parser
     * itself always uses NORMAL and never reads them.
     */
    class TypefaceStyleType {
        companion object {
            const val NORMAL = 0
            const val BOLD = 1
            const val ITALIC = 2
            const val BOLD_ITALIC = 3
        }
    }
}
