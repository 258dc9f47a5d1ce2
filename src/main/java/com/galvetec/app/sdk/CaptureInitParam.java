/*
 * Carries the settings given to MorphoPanorama.init as public fields with no checks. Fields not
 * assigned here keep Java's zero or null.
 */
package com.galvetec.app.sdk;

public class CaptureInitParam {
    public double angle_of_view_degree;
    public int direction;
    public int dst_img_height;
    public int dst_img_width;
    public String format;

    public int mode;
    /**
     * A new instance already has sensor_rotation 90, sensor_mode 1 and goal_angle 360.0 without
     * the caller assigning them.
     */
    public int sensor_rotation = 90;
    public int sensor_mode = 1;
    public double goal_angle = 360.0D;
    public int draw_cur_image = 0;
    public int output_rotation;
    public int output_rotationmode;
    public int preview_img_height;
    public int preview_img_width;
    public int preview_shrink_ratio;
    public int preview_rotation;
    public int use_threshold = 10;
    public int far_threshold = 50;
    public int use_sensor_thres = 0;
    public int motion_less_thres = 2000;
    public int use_sensor_awf = 0;
    /**
     * Each instance gets its own two-element array, so writes through one object never reach
     * another.
     */
    public long[] mDateTaken = new long[2];
    public int still_height;
    public int still_width;
    public int preview_width;
    public int preview_height;

    /**
     * These seven thresholds start at -1 rather than 0, so a caller that leaves them alone passes
     * -1 on.
     */
    public int too_far_error_threshold = -1;
    public int too_far_warning_threshold = -1;
    public int too_fast_threshold = -1;
    public int rotate_warning_threshold = -1;
    public int rotate_error_threshold = -1;
    public double reverse_warning_threshold = -1.0D;
    public double reverse_error_threshold = -1.0D;

    public CaptureInitParam() {
    }
}
