/*
 * Holds five integer face-beauty levels in observable holders shared by whoever obtains the view
 * model. Each starts with no value, so observers are first called only once a caller sets one.
 * Getters return the holders themselves, for both reading and writing.
 */
package com.taltato.common.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FaceBeautyViewModel extends ViewModel {
    private MutableLiveData<Integer> mSkin;

    private MutableLiveData<Integer> mWhitening;

    private MutableLiveData<Integer> mRosy;

    /**
     * Named without the m prefix; getThin returns this holder.
     */
    private MutableLiveData<Integer> Thin;

    private MutableLiveData<Integer> mEyes;


    public FaceBeautyViewModel() {
        mSkin = new MutableLiveData<>();
        mWhitening = new MutableLiveData<>();
        Thin = new MutableLiveData<>();
        mRosy = new MutableLiveData<>();
        mEyes = new MutableLiveData<>();
    }

    public MutableLiveData<Integer> getEyes() {
        return mEyes;
    }

    public MutableLiveData<Integer> getRosy() {
        return mRosy;
    }

    public MutableLiveData<Integer> getSkin() {
        return mSkin;
    }

    public MutableLiveData<Integer> getThin() {
        return Thin;
    }

    public MutableLiveData<Integer> getWhitening() {
        return mWhitening;
    }
}
