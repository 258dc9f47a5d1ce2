/*
 * Groups integer constants into two sets: command codes, each an offset from one shared base, and
 * view identifiers, with no methods or state.
 */
package com.taltato.camera.ui.glui;

public interface GLViewDefinition {
    /**
     * Every command code adds a small offset to this base, for example CMD_START_BLUR is 0x1500 +
     * 1 = 0x1501, so changing the base shifts all commands together.
     */
    public static final int CMD_BASE = 0x1500;
    public static final int CMD_BIND_FILTER_PREFERENCE = CMD_BASE + 17;
    public static final int CMD_CAPTURE_CAMERA_FUN_VIEW = CMD_BASE + 39;
    /**
     * The offset here is 99, giving 0x1563, the highest command code.
     */
    public static final int CMD_CHANGE_ORIENTATION = CMD_BASE + 99;
    public static final int CMD_FADE_IN = CMD_BASE + 5;
    /**
     * Offsets do not follow listing order: fade-out is 4 and fade-in is 5.
     */
    public static final int CMD_FADE_OUT = CMD_BASE + 4;
    public static final int CMD_HIDE_CAMERA_FUN_VIEW = CMD_BASE + 38;
    public static final int CMD_HIDE_DUAL_VIEW = CMD_BASE + 19;
    public static final int CMD_HIDE_PANORAMA_SMALL_VIEW = CMD_BASE + 31;
    public static final int CMD_INIT_FILTER = CMD_BASE + 40;
    public static final int CMD_PANORAMA_END_CAPTURE = CMD_BASE + 34;
    public static final int CMD_PANORAMA_START_CAPTURE = CMD_BASE + 33;
    public static final int CMD_SET_BLUR_LEVEL = CMD_BASE + 14;
    public static final int CMD_SET_PANORAMA_SMALL_VIEW_AREA = CMD_BASE + 32;
    public static final int CMD_SHOW_BACKGROUND = CMD_BASE + 35;
    public static final int CMD_SHOW_CAMERA_FUN_VIEW = CMD_BASE + 37;
    public static final int CMD_SHOW_DUAL_VIEW = CMD_BASE + 18;
    public static final int CMD_SHOW_PANORAMA_SMALL_VIEW = CMD_BASE + 30;
    public static final int CMD_SHOW_WATER_MARK_ODM_DEMO_VIEW = CMD_BASE + 36;
    public static final int CMD_START_BLUR = CMD_BASE + 1;
    public static final int CMD_START_SWITCH_CAMERA_ANIMATION = CMD_BASE + 3;
    public static final int CMD_STOP_BLUR = CMD_BASE + 2;
    /**
     * View identifiers are not built from CMD_BASE; they run from 0x50 up to 0xB00, all below the
     * lowest command code 0x1501, so no view identifier equals a command code.
     */
    public static final int VIEWID_CAMERA_DUAL_VIEW = 0x700;
    public static final int VIEWID_CAMERA_FILTER_VIEW = 0xB00;
    public static final int VIEWID_CAMERA_FUN_VIEW = 0xA00;
    public static final int VIEWID_CAMERA_PANO_VIEW = 0x800;
    public static final int VIEWID_CAMERA_VIEW = 0x50;
    public static final int VIEWID_CAMERA_WATER_MARK_VIEW = 0x900;
}
