/*
 * Shows an end-side image in the preference's widget slot and forces the title to all caps. The
 * image comes from the icon_end attribute, or from ic_open_in_new if that is unset. It is resolved
 * once at construction and applied on every bind.
 */
package com.taltato.common.widgets.preference

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.taltato.common.widgets.R

class IconEndPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

    private val iconEnd: Drawable?

    init {
        widgetLayoutResource = R.layout.pref_settings_button

        // The drawable is read before recycle() releases the TypedArray.
        context.obtainStyledAttributes(attrs, R.styleable.IconEndPreference).let {
            iconEnd = it.getDrawable(R.styleable.IconEndPreference_icon_end)
                ?: ContextCompat.getDrawable(context, R.drawable.ic_open_in_new)
            it.recycle()
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // This depends on pref_settings_button containing an ImageView with id buttonWidget.
        val button = holder.findViewById(R.id.buttonWidget) as ImageView

        button.setImageDrawable(iconEnd)
        (holder.findViewById(android.R.id.title) as TextView).isAllCaps = true
    }
}
