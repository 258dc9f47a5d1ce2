/*
 * Holds the settings passed beside ImageFusionData to MorphoPanorama.attachStillImage, as public
 * fields with no defaults or checks.
 */
package com.galvetec.app.sdk;

public class ImageRefinerInitParam {
    public int camera_id;
    public int width;
    public int height;
    public int stride;
    public int num_input;
    public int num_evs;
    public int enable_fine_exposure_fusion;
    public String format;
    public String params_cfg_file;

    public ImageRefinerInitParam() {
    }

    @Override
    public String toString() {
        // Lists every field, quoting only params_cfg_file, so an unset format prints as null while
        // an unset file prints as 'null'.
        return "InitParam {camera_id=" + this.camera_id + ", width=" + this.width + ", height=" + this.height + ", stride=" + this.stride + ", num_input=" + this.num_input + ", num_evs=" + this.num_evs + ", enable_fine_exposure_fusion=" + this.enable_fine_exposure_fusion + ", format=" + this.format + ", params_cfg_file='" + this.params_cfg_file + '\'' + '}';
    }
}
