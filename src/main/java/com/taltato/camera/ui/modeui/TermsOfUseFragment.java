/*
 * Shows the terms-of-use screen and controls the window's system bar colours around it. The
 * original status and navigation bar colours are saved when the activity is created. Both bars are
 * painted black on resume while the fragment is shown, and the saved colours are put back when it
 * is hidden at resume or when its view is destroyed. Ticking the check box enables the start
 * button. applyBottomInsets lifts the button above the bottom gesture area. Back pops the back
 * stack and always reports the press as handled.
 */
package com.taltato.camera.ui.modeui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.taltato.camera.R;
import com.taltato.camera.activity.BackPressHandler;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.viewmodel.CameraViewModel;

public class TermsOfUseFragment extends Fragment
        implements BackPressHandler.FragmentBackHandler, SharedPreferences.OnSharedPreferenceChangeListener,
        CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "TermsOfUseFragment";
    /**
     * If set, this listener registration is removed in onDestroyView.
     */
    private SharedPreferences mTermsOfUsePref;
    private View mTermsOfUseDesc;
    private View mStartToUseBtn;
    private CheckBox mAgreeTermsOfUseCheckBox;
    private CameraViewModel mCameraViewModel;
    /**
     * These are captured in onActivityCreated and used as restore targets. They stay 0 if the
     * activity was missing then.
     */
    private int statusBarColor;
    private int navigationBarColor;
    /**
     * Holds the last bottom gesture inset seen, so the inset listener can skip repeated values.
     */
    private int mBottomInsets;
    private int mMarginBottom;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.terms_of_use, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        if(activity != null){
            // The ViewModel is scoped to the activity, so other fragments of the same activity
            // share it.
            mCameraViewModel = ViewModelProviders.of(activity).get(CameraViewModel.class);
            navigationBarColor = activity.getWindow().getNavigationBarColor();
            statusBarColor = activity.getWindow().getStatusBarColor();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Works in two stages: it applies the current root insets at once, which are null when the
     * view is not attached, then installs a listener for later insets. mStartToUseBtn must be set,
     * and its layout params must be MarginLayoutParams, or the cast throws.
     */
    public void applyBottomInsets(View view) {
        View rootView = view;
        WindowInsets rootWindowInsets = rootView.getRootWindowInsets();
        if(rootWindowInsets != null){
            Insets mandatorySystemGestureInsets = rootWindowInsets.getMandatorySystemGestureInsets();
            mBottomInsets = mandatorySystemGestureInsets.bottom;
            int bottom = mandatorySystemGestureInsets.bottom;
            // A zero inset means no gesture area at the bottom, so the margin is left alone.
            if(bottom != 0){
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) mStartToUseBtn.getLayoutParams();
                int targetBottomMargin = bottom + mMarginBottom;
                // The margin only ever grows. With an inset of 48 and mMarginBottom of 16 the
                // target is 64: a margin of 20 is raised to 64, and a margin of 80 is kept.
                if(layoutParams.bottomMargin < targetBottomMargin){
                    layoutParams.bottomMargin = targetBottomMargin;
                    mStartToUseBtn.setLayoutParams(layoutParams);
                }
            }
            LogUtil.i(TAG, "onViewCreated: getMandatorySystemGestureInsets"+mandatorySystemGestureInsets);
        }
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                androidx.core.graphics.Insets mandatorySystemGestureInsets = insets.getMandatorySystemGestureInsets();
                LogUtil.d(TAG, "onApplyWindowInsets: " +mandatorySystemGestureInsets);
                int bottom = mandatorySystemGestureInsets.bottom;
                // A repeated inset value does nothing. A smaller inset updates mBottomInsets, but
                // the check below never lowers the margin.
                if(mBottomInsets != bottom){
                    mBottomInsets = bottom;
                    ViewGroup.MarginLayoutParams layoutParams =
                            (ViewGroup.MarginLayoutParams) mStartToUseBtn.getLayoutParams();
                    int targetBottomMargin = mBottomInsets + mMarginBottom;
                    if(layoutParams.bottomMargin < targetBottomMargin){
                        layoutParams.bottomMargin = targetBottomMargin;
                        mStartToUseBtn.setLayoutParams(layoutParams);
                    }
                }
                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mTermsOfUsePref!=null){
            mTermsOfUsePref.unregisterOnSharedPreferenceChangeListener(this);
        }
        // The bar colours are restored whenever the view goes away, whether or not the fragment
        // was shown.
        FragmentActivity activity = getActivity();
        if(activity != null){
            restoreSystemUI(activity);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The start button is enabled exactly while the box is checked.
        mStartToUseBtn.setEnabled(isChecked);
    }

    @Override
    public boolean onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager != null){
            // This pops the top back-stack entry synchronously. The method returns true even with
            // no manager, so back is always treated as handled here.
            fragmentManager.popBackStackImmediate();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }
        // isHidden is true after a FragmentTransaction hide, which sends this branch to restore
        // the colours instead.
        if(!isHidden()){
           resetSystemUI(activity);
        } else {
           restoreSystemUI(activity);
        }
    }

    public void resetSystemUI(FragmentActivity activity){
        // Tests the saved colours, not the current ones. Each bar is checked on its own.
        if(navigationBarColor != Color.BLACK) {
            activity.getWindow().setNavigationBarColor(Color.BLACK);
        }
        if(statusBarColor != Color.BLACK) {
            activity.getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Compares the live window colours with the saved ones and writes only the bars that differ.
     */
    public void restoreSystemUI(FragmentActivity activity){
        if(activity.getWindow().getNavigationBarColor() != navigationBarColor){
            activity.getWindow().setNavigationBarColor(navigationBarColor);
        }
        if(activity.getWindow().getStatusBarColor() !=  statusBarColor){
            activity.getWindow().setStatusBarColor(statusBarColor);
        }
    }


    /**
     * Preference changes have no effect on this screen.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
