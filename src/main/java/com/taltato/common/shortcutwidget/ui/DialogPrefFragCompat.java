package com.taltato.common.shortcutwidget.ui;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;
import androidx.preference.Preference;

/**
 * The label's edit dialog for one widget: the library's EditText dialog, whose confirmed text
 * goes to the target fragment's change listener, which saves it to the widget's settings.
 */
public class DialogPrefFragCompat extends EditTextPreferenceDialogFragmentCompat {

    public static DialogFragment newInstance(String key, int widgetId) {
        DialogPrefFragCompat fragment = new DialogPrefFragCompat();
        Bundle args = new Bundle(2);
        args.putString(ARG_KEY, key);
        args.putInt("widget_id", widgetId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        Fragment target = getTargetFragment();
        if (positiveResult && target instanceof Preference.OnPreferenceChangeListener) {
            EditTextPreference preference = (EditTextPreference) getPreference();
            ((Preference.OnPreferenceChangeListener) target).onPreferenceChange(preference, preference.getText());
        }
    }
}
