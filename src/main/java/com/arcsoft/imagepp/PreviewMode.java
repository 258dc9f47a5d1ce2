/*
 * Preview post-processing mode; its single constant carries flags value 1.
 */
package com.arcsoft.imagepp;

/**
 * 预览post-processing mode
 */
public enum PreviewMode {

    Default(1);

    public final int flags;

    PreviewMode(int flags) {
        this.flags = flags;
    }
}
