/*
 * Collects the settings passed to MorphoPanoramaGP3.init as public, unchecked fields, most of them
 * preset to non-zero defaults here, and prints them all in one line for logging.
 */
package com.galvetec.app.sdk;

public class InitParam {
    public String input_format;
    public String output_format;
    public int direction;
    public int input_width;
    public int input_height;
    public double aovx;
    public double aovy;
    public int output_rotation;
    /**
     * goal_angle 360.0, sensor_rotation 90 and sensor_mode 1 have the same defaults as in
     * CaptureInitParam. Here, shrink_ratio is a double starting at 7.5.
     */
    public double goal_angle = 360.0D;
    public int preview_img_width;
    public int preview_img_height;
    public int sensor_rotation = 90;
    public int sensor_mode = 1;
    public double shrink_ratio = 7.5D;
    public int use_deform = 0;
    public int use_deghost = 1;
    public int projection_mode = 0;
    public double zrotation_coeff = 0.9D;
    public double draw_threshold = 0.5D;
    /**
     * All four distortion coefficients start at 0.0, while the ratio and gain fields below start
     * at 1.0.
     */
    public double distortion_k1 = 0.0D;
    public double distortion_k2 = 0.0D;
    public double distortion_k3 = 0.0D;
    public double distortion_k4 = 0.0D;
    public double rotation_ratio = 1.0D;
    public double aspect_ratio_gain = 1.0D;
    public double aov_gain = 1.0D;
    public int sensor_use_mode = 1;
    public int motion_detection_mode = 1;
    public int noiseReductionStrength = 0;
    public int unsharpStrength = 0;

    /**
     * Each warning default is half of its matching error default: 0.5 against 1.0 for reverse and
     * too_far. fast_warning has no error counterpart.
     */
    public double reverse_warning = 0.5D;
    public double reverse_error = 1.0D;
    public double too_far_warning = 0.5D;
    public double too_far_error = 1.0D;
    public double fast_warning = 1.0D;

    public InitParam() {
    }

    @Override
    public String toString() {
        // Only the two format strings are quoted, so unset ones appear as input_format='null'
        // while numbers print bare.
        return "InitParam{input_format='" + this.input_format + '\'' + ", output_format='" + this.output_format + '\'' + ", direction=" + this.direction + ", input_width=" + this.input_width + ", input_height=" + this.input_height + ", aovx=" + this.aovx + ", aovy=" + this.aovy + ", output_rotation=" + this.output_rotation + ", goal_angle=" + this.goal_angle + ", preview_img_width=" + this.preview_img_width + ", preview_img_height=" + this.preview_img_height + ", sensor_rotation=" + this.sensor_rotation + ", sensor_mode=" + this.sensor_mode + ", shrink_ratio=" + this.shrink_ratio + ", use_deform=" + this.use_deform + ", use_deghost=" + this.use_deghost + ", projection_mode=" + this.projection_mode + ", zrotation_coeff=" + this.zrotation_coeff + ", draw_threshold=" + this.draw_threshold + ", distortion_k1=" + this.distortion_k1 + ", distortion_k2=" + this.distortion_k2 + ", distortion_k3=" + this.distortion_k3 + ", distortion_k4=" + this.distortion_k4 + ", rotation_ratio=" + this.rotation_ratio + ", aspect_ratio_gain=" + this.aspect_ratio_gain + ", aov_gain=" + this.aov_gain + ", sensor_use_mode=" + this.sensor_use_mode + ", motion_detection_mode=" + this.motion_detection_mode + ", noiseReductionStrength=" + this.noiseReductionStrength + ", unsharpStrength=" + unsharpStrength + ", reverse_warning=" + this.reverse_warning + ", reverse_error=" + this.reverse_error + ", too_far_warning=" + this.too_far_warning + ", too_far_error=" + this.too_far_error + ", fast_warning=" + this.fast_warning + '}';
    }
}
