/*
 * Source-only annotation for parameters that carry UI state codes. Each end or enable value is the
 * bitwise complement of its start or disable partner, for example ~1 = -2 and ~32 = -33.
 */
package com.taltato.camera.ui.uiinterface;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.PARAMETER)
public @interface UIState {

    int MAIN_UI_ENABLED = -2;
    int MAIN_UI_DISABLED = 1;

    int UI_ANIM_MODE_BAR_SCROLLING_END = -3;
    int UI_ANIM_MODE_BAR_SCROLLING_STARTED = 2;

    int GL_ANIM_STARTED = 4;
    int GL_ANIM_ENDED = -5;
    int PANORAMA_SWITCH_DIRECT_START = 32;
    int PANORAMA_SWITCH_DIRECT_END = -33;

    int PAUSED = 8;
    int RESUMED = -9;

    /**
     * PREPAUSED has no complemented partner.
     */
    int PREPAUSED = 64;
}
