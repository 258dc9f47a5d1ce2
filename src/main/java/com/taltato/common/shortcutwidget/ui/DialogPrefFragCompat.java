package com.taltato.common.shortcutwidget.ui;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;

/**
 * The label's edit dialog for one widget: the library's EditText dialog, whose result goes to the
 * preference's change listener (the fragment saves it to the widget's settings).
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
}
