/*
 * Holds perf-lock command arrays for named camera events, plus a boost length per algorithm node.
 * The arrays are built once in the static block and read through getCpuSchedMap, which hands out
 * the shared array except for the two keys whose last slot must carry the calling thread's id.
 * getDuration yields a length in the form CpuScheduler.executeSched takes as boostTime: a lock
 * timeout in milliseconds, with -1 meaning no lock is taken.
 */
package com.taltato.camera.pipeline.boost;

import android.os.Process;

import com.taltato.camera.pipeline.node.BaseAlgoNode;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.common.utils.ProductConfig;

import java.util.HashMap;
import java.util.Map;

public class CpuSchedConfig {
    public static final String SENSE_ALGO_PROCESS = "algo_process";
    public static final String NCF_PROCESS = "ncf_process";
    public static final String SHUTTER_CLICK = "shutter_click";
    public static final String SWITCH_MODE = "switch_mode";
    public static final String LAUNCH_GALLERY = "launch_gallery";
    public static final String THERMAL_CONFIG_FOR_60FPS = "THERMAL_CONFIG_FOR_60FPS";
    public static final String THERMAL_CONFIG_FOR_30FPS = "THERMAL_CONFIG_FOR_30FPS";
    private static final Map<String, int[]> CPU_SCHED_MAP = new HashMap<>();

    // perf lock command/value pairs passed to the MediaTek power HAL
    static {
        // Each array alternates command and value, so its length must stay even. The thread id
        // stored here is replaced with the caller's thread id by getCpuSchedMap.
        CPU_SCHED_MAP.put(SENSE_ALGO_PROCESS, new int[]{
                12582912, 0, 12599296, 0, 16777216, 0,
                4194304, 2000000, 4194560, 2800000, 20972288, 0,
                4276224, 1, 21069824, Process.myTid()
        });
        // Same pairs as the algo-process entry except 3000000 in place of 2800000 and no trailing
        // thread-id pair, so getCpuSchedMap returns it uncopied.
        CPU_SCHED_MAP.put(NCF_PROCESS, new int[]{
                12582912, 0, 12599296, 0, 16777216, 0,
                4194304, 2000000, 4194560, 3000000, 20972288, 0,
                4276224, 1
        });
        CPU_SCHED_MAP.put(SHUTTER_CLICK, new int[]{
                4194304, 2000000, 4194560, 2800000,
                20972288, 0, 4276224, 1, 21069824,
                Process.myTid()
        });
        // The switch-mode and gallery-launch entries are identical: the shutter-click entry
        // without its thread-id pair.
        CPU_SCHED_MAP.put(SWITCH_MODE, new int[]{
                4194304, 2000000, 4194560, 2800000,
                20972288, 0, 4276224, 1
        });

        CPU_SCHED_MAP.put(LAUNCH_GALLERY, new int[]{
                4194304, 2000000, 4194560, 2800000,
                20972288, 0, 4276224, 1
        });

        CPU_SCHED_MAP.put(THERMAL_CONFIG_FOR_60FPS, new int[] {
                50331648, 2
        });
        // The policy value is read from ProductConfig once, when this class initializes; later
        // changes to that field are not seen here.
        CPU_SCHED_MAP.put(THERMAL_CONFIG_FOR_30FPS, new int[] {
                50331648, ProductConfig.sCameraPhotoModeThermalPolicy
        });
    }

    /**
     * Returns the stored array itself, so a caller's change alters it for every later user. The
     * algo-process and shutter-click entries are instead copied with the caller's thread id. An
     * unknown key gives null.
     */
    public static int[] getCpuSchedMap(String key) {
        int[] sched = CPU_SCHED_MAP.get(key);
        // Both keys are always present, so the clone never meets null; cloning leaves the shared
        // array's thread id from class init untouched for other callers.
        if (SENSE_ALGO_PROCESS.equals(key) || SHUTTER_CLICK.equals(key)) {
            sched = sched.clone();
            sched[sched.length - 1] = Process.myTid();
        }
        return sched;
    }

    /**
     * basicInput is read only for Reprocess, so other names accept a null input. Example:
     * Reprocess with offline mode 6 gives 800, any other mode gives 300.
     */
    public static int getDuration(IAlgoNode.AlgoName algoName, BaseAlgoNode.BasicInput basicInput) {
        switch (algoName) {
            case PortraitRepair:
            case SuperPortrait:
            case DistortionCorrection:
            case SuperResolution:
            case RemovePurpleEdge:
                return 400;
            case YuvHdr:
            case SingleCamBokeh:
                return 800;
            case Bokeh:
                return 3500;
            case Hdr5:
            case STRawHdr:
            case RawDeepDenoise:
                return 3000;
            case Night:
                return 5000;
            case Upscale:
            case Filter:
            case Beauty:
            case WaterMark:
            case NoteDetect:
            case HALJpegEncode:
            case JpegEncode:
                return 300;
            case Reprocess:
                if (basicInput.getOfflineMode() == 6)
                    return 800;
                return 300;
        }
        // Names without a case get -1, which executeSched rejects before taking a lock.
        return -1;
    }
}
