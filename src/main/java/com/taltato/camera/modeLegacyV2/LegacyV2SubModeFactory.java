/*
 * Maps an integer sub-mode ID to a sub-mode class and a display name, builds an instance of that
 * class by reflection, and then hands the name to the analytics singleton. Each class picked here
 * must expose a public constructor taking (int, IModuleReference, IModuleRequester). If it does
 * not, the failure shows only at run time, as a RuntimeException from create. Unknown IDs are
 * logged and fall back to CameraPhotoMode with a null name.
 */
package com.taltato.camera.modeLegacyV2;

import com.taltato.camera.mode.TemplateRangeEvDumpCaptureMode;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.CameraPhotoMode;
import com.taltato.cameracore.context.module.submode.SubModeFactory;
import com.taltato.cameracore.context.module.submode.SubModeInterface;
import com.taltato.common.analytics.AnalyticsManager;
import com.taltato.common.utils.LogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class LegacyV2SubModeFactory extends SubModeFactory {
    private static final String TAG = "CustomSubModeFactory";

    /**
     * 根据子模式ID创建对应的子模式实例
     * @param subMode 子模式ID
     * @param moduleContext 模块上下文
     * @param subModeRequester 调用者
     * @return 子模式接口
     */
    @Override
    public SubModeInterface create(int subMode, IModuleReference moduleContext, IModuleRequester subModeRequester) {
        // 子模式 类型，未知ID时使用 CameraPhotoMode
        Class aClass = CameraPhotoMode.class;
        // Stays null for the IDs whose case sets no name (15, 17, 14, 30, 20, 21, 19, 18, 16) and
        // for unknown IDs, and that null is still passed on to analytics.
        String cameraModeName = null;
        // 获取子模式的 模式名  以及子模式的实现类，后面通过反射创建
        switch (subMode) {
            // The cases are not in numeric order, but each ID appears only once, so their order
            // does not change the result.
            case 0:
                // 如果是三方app调用了我们的相机 那么使用cameraPhotoMode 否则使用photoMode
                aClass = subModeRequester.isThirdParty() ? CameraPhotoMode.class : PhotoMode.class;
                cameraModeName = "Normal";
                break;
            case 2:
                //专业模式
                aClass = CameraManualMode.class;
                cameraModeName = "Professional";
                break;
            case 5:
                //    录制视频模式
                aClass = CameraVideoMode.class;
                cameraModeName = "Normal video";
                break;
            case 4:
                //   夜景模式
                aClass = NightLiteMode.class;
                cameraModeName = "Night";
                break;
            case 9:
                //  人像模式
                aClass = SingleCamBokehMode.class;
                cameraModeName = "Portrait";
                break;
            case 10:
                aClass = BokehMode.class;
                cameraModeName = "Bokeh";
                break;
            case 15:
                aClass = RemosaicMode.class;
                break;
            case 1:
                aClass = BeautyMode.class;
                cameraModeName = "Face Beauty";
                break;
            case 7:
                //   延时摄影
                aClass = CameraTimelapseMode.class;
                cameraModeName = "Time Lapse";
                break;
            case 11:
                aClass = CameraSlowMotionMode.class;
                cameraModeName = "Slow Motion";
                break;
            case 3:
                //   全景模式
                aClass = PanoramaMode.class;
                cameraModeName = "Panorama";
                break;
            case 12:
                //   微距模式
                aClass = MacroMode.class;
                cameraModeName = "Super Macro";
                break;
            case 17:
                aClass = TemplateSATCaptureMode.class;
                break;
            case 14:
                aClass = TemplateRawMMFCaptureMode.class;
                break;
            case 30:
                aClass = TemplateRangeEvDumpCaptureMode.class;
                break;
            case 6:
                aClass = PanoHDRMode.class;
                // Uses the same name as case 3, so analytics receive "Panorama" for both IDs 3 and
                // 6.
                cameraModeName = "Panorama";
                break;
            case 20:
                aClass = TemplateTurboNightMode.class;
                break;
            case 21:
                aClass = TemplateTurboFrontNightMode.class;
                break;
            case 19:
                aClass = TemplateRawHDRFrontMode.class;
                break;
            case 18:
                aClass = TemplateRawHDRMode.class;
                break;
            case 16:
                aClass = BeautyVideoMode.class;
                break;
            default:
                // Creation still goes ahead after this log, building the fallback CameraPhotoMode
                // with the unknown ID as its first argument.
                LogUtil.e(TAG, "create camera sub mode, but sub mode id is = " + subMode);
                break;
        }
        SubModeInterface subModeInterface;
        try {
            // 获取class对应的构造函数 然后创建子模式实例
            Constructor constructor = aClass.getConstructor(int.class, IModuleReference.class, IModuleRequester.class);
            // The caller's ID is forwarded unchanged. For example, ID 2 builds CameraManualMode(2,
            // moduleContext, subModeRequester).
            subModeInterface = (SubModeInterface) constructor.newInstance(subMode, moduleContext, subModeRequester);
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
            LogUtil.e(TAG, "create: ", e);
            // Rethrowing unchecked means a broken mode class fails the caller instead of yielding
            // null. Because of this, analytics are not updated when creation fails.
            throw new RuntimeException(e);
        }

        // Runs only after construction succeeds, so the name recorded belongs to the mode that was
        // actually created.
        AnalyticsManager.getInstance().setCameraModeName(cameraModeName);

        return subModeInterface;
    }
}
