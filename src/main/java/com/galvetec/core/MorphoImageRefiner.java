/*
 * Thin Java front for a native image refiner whose library loads once per class. init creates the
 * native object and keeps its handle in mNative. Each later call passes that handle and returns
 * the native int status unchanged, and uninit shuts the native side down and then frees the
 * object. No method here checks the handle, so init must run before any other call.
 */
package com.galvetec.core;

import android.util.Log;

import com.galvetec.app.sdk.ImageRefinerInitParam;
import com.galvetec.app.sdk.ImageRerfinerMetaData;
import com.galvetec.app.sdk.RectData;
import com.galvetec.app.LogFilter;

public class MorphoImageRefiner {
    public static final String TAG = "MorphoImageRefiner";

    /**
     * Native handle; zero until init stores the value createNativeObject returns.
     */
    private long mNative = 0;

    static {
        try {
            // A load failure is only logged, so the class still loads and the first native call
            // will then throw UnsatisfiedLinkError.
            System.loadLibrary("morpho_imagerefiner_jni");
        } catch (UnsatisfiedLinkError e) {
            LogFilter.e(TAG, "can't loadLibrary jni\n\n" + e.getMessage());
        }
    }

    public int init(ImageRefinerInitParam param) {
        // JNIオブジェクトの生成
        mNative = createNativeObject();
        Log.i(TAG, "Version:" + nativeGetVersion());
        
        // 初期化コール
        return nativeInit(mNative, param);
    }
    
    public int setParamsByCfgFile(ImageRerfinerMetaData metaData) {
    	return nativeSetParamsByCfgFile(mNative, metaData);
    }
    
    public int addImage(byte[] imgData, ImageRerfinerMetaData metaData) {
    	return nativeAddImage(mNative, imgData, metaData);
    }
    
    public int addFaceRect(RectData rect) {
    	return nativeAddFaceRect(mNative, rect);
    }
    
    public int process(byte[] img) {
    	return nativeProcess(mNative, img);
    }
    
    public int uninit() {
        // nativeUninit runs while the object is still alive; the object is deleted only
        // afterwards, and the uninit status is what gets returned.
        int ret = nativeUninit(mNative);
        deleteNativeObject(mNative);
        return ret;
    }

    // このクラス内で実装されたnativeメソッド
    
    private native long createNativeObject();
    private native void deleteNativeObject(long instance);

    private native int nativeInit(long instance, ImageRefinerInitParam param);
    private native int nativeSetParamsByCfgFile(long instance, ImageRerfinerMetaData metaData);
    private native int nativeAddImage(long instance,  byte[] imgData, ImageRerfinerMetaData metaData);
    private native int nativeAddFaceRect(long instance, RectData rect);
    private native int nativeProcess(long instance, byte[] img);
    private native int nativeUninit(long instance);
    private native static String nativeGetVersion();
}
