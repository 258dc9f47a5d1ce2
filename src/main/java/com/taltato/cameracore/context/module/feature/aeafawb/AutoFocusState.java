package com.taltato.cameracore.context.module.feature.aeafawb;

/**
 * The camera2 AF state as the focus UI sees it: passive (continuous) or active (triggered).
 */
public enum AutoFocusState {
    AF_INACTIVE,
    AF_PASSIVE_SCAN,
    AF_PASSIVE_FOCUSED,
    AF_PASSIVE_UNFOCUSED,
    AF_ACTIVE_SCAN,
    AF_ACTIVE_FOCUSED,
    AF_ACTIVE_UNFOCUSED
}
