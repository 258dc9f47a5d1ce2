package com.taltato.common.shortcutwidget.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

/**
 * The widget's label: an EditTextPreference that shows the label of one widget, whose settings
 * file is kept by the fragment; it opens DialogPrefFragCompat for that widget.
 */
public class LabelEditTextPreference extends EditTextPreference {

    public LabelEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
    }

    public void setValue(String value, int widgetId) {
        setText(value);
    }
}
