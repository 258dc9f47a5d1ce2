package com.taltato.cameracore.context.module.feature.aeafawb;

import com.taltato.cameracore.context.module.feature.IFeatureInputListener;

/**
 * Touch and EV input that the AE/AF/AWB feature handles.
 */
public interface IAeAfAwbInput extends IFeatureInputListener {
}
