/*
 * Binds to a native portrait repair library and supplies its tuning parameters. Config names the
 * parameters, and native calls identify each one by its enum ordinal. Settings are sent as two
 * parallel arrays: DEFAULT_KEYS, and a value array from getDefaultValues chosen by product and
 * ISO. An optional extra string from getExtendStr goes with them. The handle from nativeInit is
 * passed to nativeConfig and nativeProcess and is released with nativeUninit.
 */
package com.taltato.algolib.portraitrepair;

import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;

public class PortraitRepairUtil {
    static {
        // There is no catch here, so if the library is missing, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("portraitRepair");
    }

    /**
     * Keys are sent as ordinal() values, so reordering or inserting constants changes the numbers
     * the native side receives.
     */
    public enum Config {
        STM_CONFIG_ISO_THRESHOLD,
        STM_CONFIG_SHARPEN_ALPHA,
        STM_CONFIG_SHARPEN_BETA,
        STM_CONFIG_SHARPEN_MOUTH,
        STM_CONFIG_SHARPEN_EYE,
        STM_CONFIG_SHARPEN_EYEBROW,
        STM_CONFIG_SMOOTHNESS,
        STM_CONFIG_QUALITY_STRENGTH,
        STM_CONFIG_MAX_FACES,
        STM_CONFIG_QUALITY_DEBUG,
        STM_CONFIG_BLEND_WEIGHT_MOUTH,
        STM_CONFIG_BLEND_WEIGHT_EYE,
        STM_CONFIG_BLEND_WEIGHT_EYEBROW,
        STM_CONFIG_BLEND_WEIGHT_FACE,
        STM_CONFIG_BLEND_WEIGHT_BORDER,
        STM_CONFIG_PRESMOOTH_SENSES,
        STM_CONFIG_NECK_DENOISE,
        STM_CONFIG_EXTEND,
        STM_CONFIG_BLEND_WEIGHT_MOUTH_BORDER,
        STM_CONFIG_BLEND_WEIGHT_JAW
    }

    /**
     * Entry i of each value array belongs to key i here. For example, DEFAULT_VALUES[0] = 20 goes
     * with SHARPEN_BETA, and the last entry 20000 goes with ISO_THRESHOLD. Every value array below
     * has 12 entries to match these 12 keys.
     */
    public static int[] DEFAULT_KEYS = new int[]{
            Config.STM_CONFIG_SHARPEN_BETA.ordinal(),Config.STM_CONFIG_SHARPEN_MOUTH.ordinal(),Config.STM_CONFIG_SHARPEN_EYE.ordinal(),Config.STM_CONFIG_SHARPEN_EYEBROW.ordinal(),Config.STM_CONFIG_BLEND_WEIGHT_BORDER.ordinal(),Config.STM_CONFIG_SMOOTHNESS.ordinal(),Config.STM_CONFIG_BLEND_WEIGHT_EYEBROW.ordinal(),Config.STM_CONFIG_BLEND_WEIGHT_EYE.ordinal(),Config.STM_CONFIG_BLEND_WEIGHT_MOUTH.ordinal(),Config.STM_CONFIG_BLEND_WEIGHT_FACE.ordinal(),Config.STM_CONFIG_QUALITY_STRENGTH.ordinal(),Config.STM_CONFIG_ISO_THRESHOLD.ordinal()
    };

    public static final int[] DEFAULT_VALUES = new int[]{
            20,50,50,50,80,100,100,100,100,80,0,20000
    };

    private static final int[] Product_Tetris_VALUES_UNDER_ISO_200 = new int[]{
            40,50,50,80,40,100,95,90,90,90,0,20000
    };

    private static final int[] Product_Tetris_VALUES_UNDER_ISO_800 = new int[]{
            70,50,50,60,40,100,95,90,90,90,0,20000
    };

    private static final int[] Product_Tetris_VALUES_ABOVE_UNDER_ISO_5600 = new int[]{
            90,70,70,60,40,100,85,90,90,90,0,20000
    };

    private static final int[] Product_Tetris_VALUES_ABOVE_ABOVE_ISO_5600 = new int[]{
            70,55,55,50,50,100,50,50,50,50,0,20000
    };

    private static final int[] Product_PacmanPro_VALUES = new int[]{
            30,30,35,30,100,100,85,85,85,85,0,20000
    };

    public static final String MODEL_PATH = "/vendor/etc/camera/facesr.sensetime.model";

    static {
        // This block runs after the field initializers above, so on P23114 this is the array
        // DEFAULT_KEYS keeps. Its order is the one the Tetris value arrays follow.
        if (ProductConfig.isProductOf(ProductConfig.ProductName.P23114)) {
            DEFAULT_KEYS = new int[]{
                    Config.STM_CONFIG_SHARPEN_BETA.ordinal(),Config.STM_CONFIG_SHARPEN_MOUTH.ordinal(),Config.STM_CONFIG_SHARPEN_EYE.ordinal(),Config.STM_CONFIG_SHARPEN_EYEBROW.ordinal(),Config.STM_CONFIG_BLEND_WEIGHT_BORDER.ordinal(),Config.STM_CONFIG_SMOOTHNESS.ordinal(),Config.STM_CONFIG_BLEND_WEIGHT_EYEBROW.ordinal(),Config.STM_CONFIG_BLEND_WEIGHT_EYE.ordinal(),Config.STM_CONFIG_BLEND_WEIGHT_MOUTH.ordinal(),Config.STM_CONFIG_BLEND_WEIGHT_FACE.ordinal(),Config.STM_CONFIG_QUALITY_STRENGTH.ordinal(),Config.STM_CONFIG_ISO_THRESHOLD.ordinal()
            };
        }
    }

    /**
     * On P23114 each ISO bound is exclusive: iso 199 uses the under-200 array, 200 to 799 the
     * under-800 array, 800 to 5599 the next one, and 5600 or more the last. P23111Pro ignores iso,
     * and other products get DEFAULT_VALUES. The static arrays are returned directly, so writing
     * into a result changes what later calls return.
     */
    public static int[] getDefaultValues(int iso) {
        if (ProductConfig.isProductOf(ProductConfig.ProductName.P23114)) {
            if (iso < 200) {
                return Product_Tetris_VALUES_UNDER_ISO_200;
            } else if (iso < 800) {
                return Product_Tetris_VALUES_UNDER_ISO_800;
            } else if (iso < 5600) {
                return Product_Tetris_VALUES_ABOVE_UNDER_ISO_5600;
            } else {
                return Product_Tetris_VALUES_ABOVE_ABOVE_ISO_5600;
            }
        } else if (ProductConfig.isProductOf(ProductConfig.ProductName.P23111Pro)) {
            return Product_PacmanPro_VALUES;
        }
        return DEFAULT_VALUES;
    }

    /**
     * Returns a fixed string only on P23114 and null on every other product. A caller passing the
     * result to nativeConfig therefore passes null there.
     */
    public static String getExtendStr(int iso) {
        if (ProductConfig.isProductOf(ProductConfig.ProductName.P23114)) {
            return "L2c6PTA+NSkLNCMwMRo2PToMNiogJi0+CyoyNDE2IBomMzY6O2ducm9jenR4cmA9Ozc5My4MMiQ3Nx0xOz0LJi0jCyoyNDE2IBomMzY6O2ducm9jenR4cmA9Ozc5My4MMiQ3NyA8LBokMyYMJiQgOy1xbmVlfHcu";
        }
        return null;
    }

    public static native long nativeInit(String modelPath);

    /**
     * params and values are parallel arrays, such as DEFAULT_KEYS paired with a getDefaultValues
     * result.
     */
    public static native int nativeConfig(long ptr, int[] params, int[] values, String extend);

    public static native int nativeProcess(long ptr, ByteBuffer rawImageBuffer, ByteBuffer uvBuffer, ByteBuffer grayScaleBuffer, int width, int height, int stride, int score, int[][] landmarks, int rectWidth, int rectHeight, int disableOutputJson);

    public static native void nativeUninit(long ptr);
}
