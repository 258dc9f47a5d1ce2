package com.taltato.cameracore.context.module.feature.aeafawb;

import com.taltato.cameracore.context.module.feature.IFeature;

/**
 * The AE/AF/AWB feature: a feature that takes part in the shutter chain (focus and precapture
 * before the shot).
 */
public interface IAeAfAwb extends IFeature, IFeature.IShutterListener {
}
