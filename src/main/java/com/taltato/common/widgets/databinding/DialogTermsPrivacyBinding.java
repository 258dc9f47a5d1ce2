/*
 * Abstract binding for the dialog_terms_privacy layout that exposes its icon, title, content and
 * two button views as final fields. The inflate and bind overloads without a component argument
 * pass DataBindingUtil's default component to the deprecated overloads. Those hand the layout id
 * to ViewDataBinding and cast the result to this type, so they rely on the registered mapper to
 * build DialogTermsPrivacyBindingImpl for that layout.
 */
package com.taltato.common.widgets.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.taltato.common.widgets.R;

public abstract class DialogTermsPrivacyBinding extends ViewDataBinding {
  public final TextView alertContent;

  public final ImageView alertIcon;

  public final TextView alertNegative;

  public final TextView alertPositive;

  public final TextView alertTitle;

  /**
   * _localFieldCount is the number of observable fields the subclass tracks, and the
   * implementation passes 0.
   */
  protected DialogTermsPrivacyBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView alertContent, ImageView alertIcon, TextView alertNegative, TextView alertPositive,
      TextView alertTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.alertContent = alertContent;
    this.alertIcon = alertIcon;
    this.alertNegative = alertNegative;
    this.alertPositive = alertPositive;
    this.alertTitle = alertTitle;
  }

  public static DialogTermsPrivacyBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogTermsPrivacyBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return (DialogTermsPrivacyBinding) ViewDataBinding.inflateInternal(inflater, R.layout.dialog_terms_privacy, root, attachToRoot, component);
  }

  public static DialogTermsPrivacyBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogTermsPrivacyBinding inflate(LayoutInflater inflater,
      Object component) {
    // No parent is given, so the inflated root is not attached to any view group.
    return (DialogTermsPrivacyBinding) ViewDataBinding.inflateInternal(inflater, R.layout.dialog_terms_privacy, null, false, component);
  }

  public static DialogTermsPrivacyBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogTermsPrivacyBinding bind(View view, Object component) {
    // The view must be a root of this layout that carries its layout tag, or the mapper throws.
    return (DialogTermsPrivacyBinding)bind(component, view, R.layout.dialog_terms_privacy);
  }
}
