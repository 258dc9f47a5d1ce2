/*
 * Provider used for the Mtk platform; its nameMapping returns null for every name.
 */
package com.taltato.camera.pipeline.platform;

class MtkVendorTagsProvider extends BasicVendorTagsProvider {

    @Override
    protected String nameMapping(String name, boolean isRequest) {
        return null;
    }
}
