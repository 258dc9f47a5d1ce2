package com.taltato.camera.pipeline.thumbnail;

/**
 * NONE skips, IMMEDIATELY runs at once, DELAY waits getThumbnailParam() ms, and the rest wait for
 * isSatisfyUpdateThumbnail().
 */
public enum ThumbnailStrategy {
    NONE,  //不更新缩略图
    IMMEDIATELY,    //立即更新缩略图
    DELAY, //延迟更新缩略图
    FIXED_IMAGES, //收集指定数量的图像，进行更新
    ALL_IMAGES,   //收集所有的图像，进行更新
    COLLECTED, // 收集图像进行更新
    FIXED_IMAGES_WITHOUT_TUNING_IMAGE; //收集指定数量的图像，进行更新 ，无预览tuning图像

    /**
     * Logs the constant name.
     */
    public String toString() {
        return name();
    }
}
