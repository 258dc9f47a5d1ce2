/*
 * Maps a numeric sub-mode id to a camera sub-mode class, creates it by reflection with the id,
 * module reference and requester, and then records a display name for analytics. Several ids
 * choose between two classes based on the NCF remote-config switch or on product flags. Unknown
 * ids fall back to CameraPhotoMode after logging an error. Every chosen class needs a public
 * constructor taking (int, IModuleReference, IModuleRequester); otherwise creation throws a
 * RuntimeException and no mode name is recorded.
 */
package com.taltato.camera.mode;

import com.taltato.camera.modeLegacyV2.BeautyMode;
import com.taltato.camera.offlinealgo.ncf.NcfSimulationMode;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.CameraPhotoMode;
import com.taltato.cameracore.context.module.submode.SubModeFactory;
import com.taltato.cameracore.context.module.submode.SubModeInterface;
import com.taltato.common.analytics.AnalyticsManager;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.lang.reflect.InvocationTargetException;

public class CustomSubModeFactory extends SubModeFactory {
    private static final String TAG = "CustomSubModeFactory";

    @Override
    public SubModeInterface create(
            int modeId,
            IModuleReference moduleReference,
            IModuleRequester moduleRequester) {
        // Every switch branch reassigns this, so the value here only serves as an initialiser.
        Class<? extends SubModeInterface> subMode = CameraPhotoMode.class;

        // Stays null for ids whose branch sets no name (14, 15, 16 and 17 to 30), and that null is
        // then passed to analytics.
        String modeName = null;
        switch (modeId) {
            case 0:
                // Third-party requesters get the plain CameraPhotoMode; other requesters get the
                // NCF or the standard photo mode, depending on the switch.
                if (moduleRequester.isThirdParty()) {
                    subMode = CameraPhotoMode.class;
                } else {
                    if (NTCameraConfigCenter.NCF_SWITCH == 1) {
                        subMode = NcfPhotoMode.class;
                    } else {
                        subMode = PhotoMode.class;
                    }
                }
                // This check runs after the third-party choice. So with NCF on, simulation enabled
                // and dumping off, NcfSimulationMode replaces the mode even for third-party
                // requesters.
                if (NTCameraConfigCenter.NCF_SWITCH == 1) {
                    // For NCF simulation
                    if (ProductConfig.openNCFSimulation && !ProductConfig.dumpNcfSimulate) {
                        subMode = NcfSimulationMode.class;
                    }
                }
                modeName = "Normal";
                break;
            case 5:
                subMode = CameraVideoMode.class;
                modeName = "Normal video";
                break;
            case 2:
                subMode = CameraManualMode.class;
                modeName = "Professional";
                break;
            case 3:
                // The product flag picks the panorama implementation, and both report the same
                // name.
                if (ProductConfig.isSupportPanoramaV2) {
                    subMode = PanoramaModeV2.class;
                } else {
                    subMode = PanoramaMode.class;
                }
                modeName = "Panorama";
                break;
            case 9:
                // Only a switch value of exactly 1 selects the NCF variant; any other value falls
                // back to single-camera bokeh.
                if (NTCameraConfigCenter.NCF_SWITCH == 1) {
                    subMode = NcfPortraitMode.class;
                } else {
                    subMode = SingleCamBokehMode.class;
                }
                modeName = "Portrait";
                break;
            case 11:
                subMode = CameraSlowMotionMode.class;
                modeName = "Slow Motion";
                break;
            case 10:
                if (NTCameraConfigCenter.NCF_SWITCH == 1) {
                    subMode = NcfBokehMode.class;
                } else {
                    subMode = BokehMode.class;
                }
                modeName = "Bokeh";
                break;
            case 14:
                subMode = BokehModeV2.class;
                break;
            case 4:
                subMode = NightLiteMode.class;
                modeName = "Night";
                break;
            case 6:
                subMode = PanoHDRMode.class;
                // Shares the name Panorama with id 3, so analytics records the same name for both
                // ids.
                modeName = "Panorama";
                break;
            case 15:
                subMode = RemosaicMode.class;
                break;
            case 7:
                subMode = CameraTimelapseMode.class;
                modeName = "Time Lapse";
                break;
            case 1:
                subMode = BeautyMode.class;
                modeName = "Face Beauty";
                break;
            case 16:
                subMode = BeautyVideoMode.class;
                break;
            case 12:
                subMode = MacroMode.class;
                modeName = "Super Macro";
                break;
            case 17:
                subMode = TemplateSATCaptureMode.class;
                break;
            case 18:
                subMode = TemplateRawHDRMode.class;
                break;
            case 19:
                subMode = TemplateRawHDRFrontMode.class;
                break;
            case 20:
                subMode = TemplateTurboNightMode.class;
                break;
            case 21:
                subMode = TemplateTurboFrontNightMode.class;
                break;
            case 22:
                subMode = TemplateMtkSuperNightMode.class;
                break;
            case 23:
                subMode = TemplateMtkDarkVisionMode.class;
                break;
            case 24:
                subMode = TemplateMtkMotionMode.class;
                break;
            case 25:
                subMode = TemplateMtkMfnrJpegMode.class;
                break;
            case 26:
                subMode = TemplateMtkSuperResolutionMode.class;
                break;
            case 27:
                subMode = TemplateMtkRemovePurpleEdgeMode.class;
                break;
            case 28:
                subMode = TemplateMtkSrgbMode.class;
                break;
            case 29:
                subMode = TemplateMtkMonoMode.class;
                break;
            case 30:
                subMode = TemplateRangeEvDumpCaptureMode.class;
                break;
            // Ids with no case, for example 8, 13 or any negative value, still produce a photo
            // mode instead of failing; only the error log records the id.
            default:
                subMode = CameraPhotoMode.class;
                LogUtil.e(TAG, "create camera sub mode, but sub mode id is = " + modeId);
                break;
        }

        SubModeInterface instance;
        try {
            // getConstructor finds only public constructors, so each mode class must declare a
            // public (int, IModuleReference, IModuleRequester) constructor. The id, reference and
            // requester are passed to it unchanged.
            instance = subMode
                    .getConstructor(
                            int.class, IModuleReference.class, IModuleRequester.class)
                    .newInstance(modeId, moduleReference, moduleRequester);
        } catch (IllegalAccessException
                 | InstantiationException
                 | InvocationTargetException
                 | NoSuchMethodException e) {
            LogUtil.e(TAG, "create: ", e);
            // Checked reflection failures, including an exception thrown inside the constructor,
            // are logged and rethrown unchecked, so callers see a RuntimeException that wraps the
            // cause.
            throw new RuntimeException(e);
        }
        // Runs only after construction succeeds, so a failed create never updates the analytics
        // name.
        AnalyticsManager.getInstance().setCameraModeName(modeName);
        return instance;
    }
}
