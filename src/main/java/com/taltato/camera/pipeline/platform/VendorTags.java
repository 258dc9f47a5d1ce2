/*
 * Picks one vendor tag provider for the platform when the interface is initialized, and builds
 * shared request and result keys through it.
 */
package com.taltato.camera.pipeline.platform;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

public interface VendorTags {

    enum Platform {
        Qti,    // 高通
        Mtk,    // 联发科
        Sprd    // 紫光展锐
    }

    /**
     * Interface fields are initialized in textual order, so this provider is set before VENDOR and
     * AWB_RGAIN below use it.
     */
    VendorTagsProvider mVendorTagsProvider = createVendorTagsProvider(Platform.Mtk);

    interface VendorTagsProvider {

        <T> CaptureRequest.Key<T> getRequestVendorTag(String name, Class<T> type);

        <T> CaptureResult.Key<T> getResultVendorTag(String name, Class<T> type);
    }

    static VendorTagsProvider createVendorTagsProvider(Platform platform) {
        switch (platform) {
            case Mtk:
                return new MtkVendorTagsProvider();
            case Qti:
                return new QtiVendorTagsProvider();
            case Sprd:
            default:
                return EMPTY;
        }
    }

    CaptureRequest.Key<byte[]> VENDOR = mVendorTagsProvider.getRequestVendorTag("com.nt.camera.awb", byte[].class);

    CaptureResult.Key<Float> AWB_RGAIN = mVendorTagsProvider.getResultVendorTag("com.nt.camera.awb.mode", Float.class);

    // 空实现
    VendorTagsProvider EMPTY = new BasicVendorTagsProvider() {

        // Every lookup through EMPTY throws, because nameMapping runs before anything is cached.
        @Override
        protected String nameMapping(String name, boolean isRequest) {
            throw new RuntimeException();
        }
    };
}
