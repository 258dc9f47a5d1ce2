package com.taltato.common.shortcutwidget.ui;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the widget's configuration screens: a FragmentActivity, so that they host the
 * preference fragment and keep the platform action bar that they set from their own toolbar.
 */
public class BaseActivity extends FragmentActivity {
}
