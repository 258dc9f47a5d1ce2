/*
 * Converts parameter kinds between three forms: a sequential integer code, the Java class for that
 * kind, and the value itself. parser(typeIndex) and transform(classType) map between code and
 * class. parser(context, typeIndex, value) turns a stored value into the object to use, and
 * transform(typeIndex, value) turns that object back into its stored form. Both value methods hand
 * the enum-like and resource kinds to ValueType. All four methods branch on the same constants, so
 * adding a kind means adding a case to each when block to keep the mappings matched.
 */
package com.taltato.cardtransform.type

import android.animation.TimeInterpolator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BlendMode
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.text.TextUtils
import android.widget.ImageView
import org.json.JSONObject

class ParamType {
    companion object {
        /**
         * Each constant's initializer reads this counter and then increments it, so codes run from
         * 0 (BOOLEAN) to 16 (ICON) in declaration order.
         */
        private var index = 0
        /**
         * Lies outside the counter's range. transform(classType) returns it for classes that have
         * no code, and parser(typeIndex) throws for it.
         */
        const val UNKNOWN_TYPE = -1

        /**
         * Codes depend on position, so inserting or reordering a line shifts every later code. For
         * example, a constant placed before STRING would move STRING from 8 to 9, and codes stored
         * earlier would then map to a different kind.
         */
        val BOOLEAN = index++
        val BYTE = index++
        val CHARSEQUENCE = index++
        val DOUBLE = index++
        val FLOAT = index++
        val INTEGER = index++
        val LONG = index++
        val SHORT = index++
        val STRING = index++
        val SCALETYPE = index++
        val TRUNCATEAT = index++
        val BLENDMODE = index++
        val PORTERDUFF_MODE = index++
        val TIME_INTERPOLATOR_TYPE = index++
        val COLOR_STATE_LIST = index++
        val DRAWABLE = index++
        val ICON = index++

        fun parser(typeIndex: Int): Class<out Any> {
            // For Boolean, Byte, Double, Float, Int, Long and Short, ::class.java is the primitive
            // class (boolean, int and so on). A reflective lookup with the result therefore
            // matches parameters declared as primitives, not their boxed forms.
            return when (typeIndex) {
                BOOLEAN -> {
                    Boolean::class.java
                }
                BYTE -> {
                    Byte::class.java
                }
                CHARSEQUENCE -> {
                    CharSequence::class.java
                }
                DOUBLE -> {
                    Double::class.java
                }
                FLOAT -> {
                    Float::class.java
                }
                INTEGER -> {
                    Int::class.java
                }
                LONG -> {
                    Long::class.java
                }
                SHORT -> {
                    Short::class.java
                }
                STRING -> {
                    String::class.java
                }
                SCALETYPE -> {
                    ImageView.ScaleType::class.java
                }
                TRUNCATEAT -> {
                    TextUtils.TruncateAt::class.java
                }
                BLENDMODE -> {
                    BlendMode::class.java
                }
                PORTERDUFF_MODE -> {
                    PorterDuff.Mode::class.java
                }
                TIME_INTERPOLATOR_TYPE -> {
                    TimeInterpolator::class.java
                }
                COLOR_STATE_LIST -> {
                    ColorStateList::class.java
                }
                DRAWABLE -> {
                    Drawable::class.java
                }
                ICON -> {
                    Icon::class.java
                }
                else -> {
                    // Also reached for UNKNOWN_TYPE (-1) and for any code above ICON.
                    throw java.lang.UnsupportedOperationException("Error parse param type. typeIndex: $typeIndex")
                }
            }
        }

        /**
         * For enum-like and resource codes the value must be an Int, and a null or non-Int value
         * makes the cast throw.
         */
        fun parser(context: Context, typeIndex: Int, value: Any?): Any? {
            return when (typeIndex) {
                SCALETYPE -> {
                    ValueType.ScaleType.parser(value as Int)
                }
                TRUNCATEAT -> {
                    ValueType.TruncateAt.parser(value as Int)
                }
                BLENDMODE -> {
                    ValueType.BlendMode.parser(value as Int)
                }
                PORTERDUFF_MODE -> {
                    ValueType.PorterDuff.Mode.parser(value as Int)
                }
                TIME_INTERPOLATOR_TYPE -> {
                    ValueType.TimeInterpolatorType.parser(value as Int)
                }
                COLOR_STATE_LIST -> {
                    // For the three resource codes the Int is a resource id, which is resolved
                    // through the context.
                    ValueType.ResIdType.parserColorStateList(context, value as Int)
                }
                DRAWABLE -> {
                    ValueType.ResIdType.parserDrawable(context, value as Int)
                }
                ICON -> {
                    ValueType.ResIdType.parserIcon(context, value as Int)
                }
                else -> {
                    // Every other code passes the value through unchanged, except that null,
                    // JSONObject.NULL and any value whose toString() equals JSONObject.NULL's text
                    // "null" become null. For example, the String "null" yields null, while "none"
                    // is returned as is.
                    if (value == null || value == JSONObject.NULL || (JSONObject.NULL.toString() == value.toString())) {
                        null
                    } else {
                        value
                    }
                }
            }
        }

        /**
         * Matches by class equality, not assignability. Int::class.java (primitive int) gives
         * INTEGER, but the boxed java.lang.Integer class, or any subclass of Drawable, falls
         * through to UNKNOWN_TYPE.
         */
        fun transform(classType: Class<*>): Int {
            return when (classType) {
                Boolean::class.java -> {
                    BOOLEAN
                }
                Byte::class.java -> {
                    BYTE
                }
                CharSequence::class.java -> {
                    CHARSEQUENCE
                }
                Double::class.java -> {
                    DOUBLE
                }
                Float::class.java -> {
                    FLOAT
                }
                Int::class.java -> {
                    INTEGER
                }
                Long::class.java -> {
                    LONG
                }
                Short::class.java -> {
                    SHORT
                }
                String::class.java -> {
                    STRING
                }
                ImageView.ScaleType::class.java -> {
                    SCALETYPE
                }
                TextUtils.TruncateAt::class.java -> {
                    TRUNCATEAT
                }
                BlendMode::class.java -> {
                    BLENDMODE
                }
                PorterDuff.Mode::class.java -> {
                    PORTERDUFF_MODE
                }
                TimeInterpolator::class.java -> {
                    TIME_INTERPOLATOR_TYPE
                }
                ColorStateList::class.java -> {
                    COLOR_STATE_LIST
                }
                Drawable::class.java -> {
                    DRAWABLE
                }
                Icon::class.java -> {
                    ICON
                }
                else -> {
                    UNKNOWN_TYPE
                }
            }
        }

        /**
         * Reverses parser(context, typeIndex, value) only for the enum-like codes, converting the
         * object back through ValueType. Other codes, including COLOR_STATE_LIST, DRAWABLE and
         * ICON, return the object unchanged.
         */
        fun transform(typeIndex: Int, value: Any): Any? {
            return when (typeIndex) {
                SCALETYPE -> {
                    // Each cast assumes the object matches the code, and a mismatched object
                    // throws ClassCastException.
                    ValueType.ScaleType.transform (value as ImageView.ScaleType)
                }
                TRUNCATEAT -> {
                    ValueType.TruncateAt.transform(value as TextUtils.TruncateAt)
                }
                BLENDMODE -> {
                    ValueType.BlendMode.transform(value as android.graphics.BlendMode)
                }
                PORTERDUFF_MODE -> {
                    ValueType.PorterDuff.Mode.transform(value as PorterDuff.Mode)
                }
                TIME_INTERPOLATOR_TYPE -> {
                    ValueType.TimeInterpolatorType.transform(value as TimeInterpolator)
                }
                else -> {
                    value
                }
            }
        }
    }

}
