/*
 * Holds settings-screen styling in observable holders. Integer values cover text, backgrounds,
 * check states, layout and UI mode, and drawables cover arrows, reset, hold-shutter options,
 * dividers and radio selectors. Callers set values through the holders the getters return and
 * views observe them, so one screen can restyle another without direct references. The view model
 * survives configuration changes, so the last values set remain after a rotation.
 */
package com.taltato.common.viewmodel;

import android.graphics.drawable.Drawable;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SettingsResourcesViewModel extends ViewModel {

    /**
     * These holders carry plain integers; what each number means is decided by whoever sets and
     * observes it.
     */
    private MutableLiveData<Integer> mTitle;
    private MutableLiveData<Integer> mDescription;
    private MutableLiveData<Integer> mBgUncheck;
    private MutableLiveData<Integer> mBgCheck;
    private MutableLiveData<Integer> mCircleUncheck;
    private MutableLiveData<Integer> mCircleCheck;
    private MutableLiveData<Integer> mBackground;
    private MutableLiveData<Integer> mTopTitleLayout;
    /**
     * Drawable holders keep a reference to the drawable objects set on them for as long as the
     * view model lives.
     */
    private MutableLiveData<Drawable> mDetailArrowRight;
    private MutableLiveData<Drawable> mArrowBack;
    private MutableLiveData<Drawable> mResetBg;
    private MutableLiveData<Drawable> mHoldShutterBurst;
    private MutableLiveData<Drawable> mHoldShutterRecord;
    private MutableLiveData<Drawable> mListDivider;
    private MutableLiveData<Drawable> mFirstRadioButtonSelector;
    private MutableLiveData<Drawable> mSecondRadioButtonSelector;
    private MutableLiveData<Integer> mUiMode;

    /**
     * Every holder starts with no value: getValue returns null and observers are not called until
     * the first set, so observers must not expect a default.
     */
    public SettingsResourcesViewModel() {
        mTitle = new MutableLiveData<>();
        mDescription = new MutableLiveData<>();
        mBgUncheck = new MutableLiveData<>();
        mBgCheck = new MutableLiveData<>();
        mCircleUncheck = new MutableLiveData<>();
        mCircleCheck = new MutableLiveData<>();
        mBackground = new MutableLiveData<>();
        mTopTitleLayout = new MutableLiveData<>();
        mDetailArrowRight = new MutableLiveData<>();
        mArrowBack = new MutableLiveData<>();
        mResetBg = new MutableLiveData<>();
        mHoldShutterBurst = new MutableLiveData<>();
        mHoldShutterRecord = new MutableLiveData<>();
        mListDivider = new MutableLiveData<>();
        mFirstRadioButtonSelector = new MutableLiveData<>();
        mSecondRadioButtonSelector = new MutableLiveData<>();
        mUiMode = new MutableLiveData<>();
    }

    public MutableLiveData<Integer> getTitle() {
        return mTitle;
    }

    public MutableLiveData<Integer> getDescription() {
        return mDescription;
    }

    public MutableLiveData<Integer> getBgUncheck() {
        return mBgUncheck;
    }

    public MutableLiveData<Integer> getBgCheck() {
        return mBgCheck;
    }

    public MutableLiveData<Integer> getCircleUncheck() {
        return mCircleUncheck;
    }

    public MutableLiveData<Integer> getCircleCheck() {
        return mCircleCheck;
    }

    public MutableLiveData<Integer> getBackground() {
        return mBackground;
    }

    public MutableLiveData<Integer> getTopTitleLayout() {
        return mTopTitleLayout;
    }

    public MutableLiveData<Drawable> getDetailArrowRight() {
        return mDetailArrowRight;
    }

    public MutableLiveData<Drawable> getArrowBack() {
        return mArrowBack;
    }

    public MutableLiveData<Drawable> getResetBg() {
        return mResetBg;
    }

    public MutableLiveData<Drawable> getHoldShutterBurst() {
        return mHoldShutterBurst;
    }

    public MutableLiveData<Drawable> getHoldShutterRecord() {
        return mHoldShutterRecord;
    }

    public MutableLiveData<Drawable> getListDivider() {
        return mListDivider;
    }

    public MutableLiveData<Drawable> getFirstRadioButtonSelector() {
        return mFirstRadioButtonSelector;
    }

    public MutableLiveData<Drawable> getSecondRadioButtonSelector() {
        return mSecondRadioButtonSelector;
    }

    /**
     * Like every other getter, returns the holder itself, so any caller may set the UI mode that
     * observers then react to.
     */
    public MutableLiveData<Integer> getUiMode() {
        return mUiMode;
    }
}
