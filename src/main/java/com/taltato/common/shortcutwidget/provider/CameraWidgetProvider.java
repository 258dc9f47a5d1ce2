/*
 * Builds the card that describes each camera shortcut widget. It reads the widget's saved settings
 * from its own SharedPreferences file and replaces values the device cannot use. It then picks a
 * 2x2, 2x1 or 1x1 layout from the span in the widget options and fills in the texts, the theme
 * colours and a tap intent that opens the camera with those settings. Every host callback (resume,
 * size change, update request, theme change, config change) ends in buildCameraLayoutInfo, and the
 * serialized CardInfo goes to the card widget manager. The settings are held in instance fields
 * that setModeAndLabelTypeFace and buildCameraPendingIntentInfo read afterwards, so those helpers
 * must run after the fields are loaded for the same widget. Colour schemes are cached per widget
 * id, and theme changes and widget deletion invalidate that cache.
 */
package com.taltato.common.shortcutwidget.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.taltato.cardclient.BaseCardProvider;
import com.taltato.cardtransform.CardInfo;
import com.taltato.cardtransform.info.ActionInfo;
import com.taltato.cardtransform.info.IntentInfo;
import com.taltato.cardtransform.info.PendingIntentInfo;
import com.taltato.cardtransform.info.ScheduleInfo;
import com.taltato.cardtransform.info.TextViewInfo;
import com.taltato.cardtransform.info.ViewInfo;
import com.taltato.common.R;
import com.taltato.common.shortcutwidget.CameraWidgetManager;
import com.taltato.common.shortcutwidget.NTFontUtils;
import com.taltato.common.shortcutwidget.ThemeColorUtil;
import com.taltato.common.shortcutwidget.config.CameraConfig;
import com.taltato.common.shortcutwidget.config.zoomconfig.ZoomConfigFactory;
import com.taltato.common.shortcutwidget.listener.CameraSettingsListener;
import com.taltato.common.shortcutwidget.ui.CameraConfigFragment;
import com.taltato.common.theme.ColorScheme;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One provider instance serves every widget id. The mCamera* fields therefore hold only the values
 * of the widget built most recently. The class also listens to CameraWidgetManager for settings
 * changes.
 */
public class CameraWidgetProvider extends BaseCardProvider implements CameraSettingsListener {

    /**
     * Style codes returned by matchWidgetStyle. That method returns 0 for spans none of them fit,
     * and buildCameraLayoutInfo sends 0 to its final else branch, the 2x2 layout.
     */
    private final int CAMERA_WIDGET_2X2 = 1;
    private final int CAMERA_WIDGET_2X1 = 2;
    private final int CAMERA_WIDGET_1X1 = 3;
    /**
     * Package named in every CardInfo and in the tap intent.
     */
    public static String CAMERA_PKG_NAME = "com.taltato.camera";
    private static String TAG = "CameraWidgetProvider";
    /**
     * Base request code. buildCameraPendingIntentInfo adds the widget id to it, so widget 7 gets
     * request code 107 and widget 8 gets 108.
     */
    public static int REQUEST_CODE_TO_CAMERA = 100;

    /**
     * Id of the widget being built. buildCameraLayoutInfo sets it before the colour helpers and
     * the intent builder read it. It stays -1 until the first build.
     */
    private int mWidgetID = -1;
    /**
     * Reference width for computeTargetTextSize. Text sizes grow in proportion to the widget width
     * over 451, so a width of 902 with no padding doubles 45 to 90 px and 160 to 320 px.
     */
    private static float CARD_DEFAULT_HEIGHT = 451.0f;//451px
    private static float CARD_DEFAULT_TEXT_SIZE = 45.0f;//45px
    private static float CARD_ZOOM_TEXT_SIZE = 160.0f;


    /**
     * The setting fields below are loaded from the widget's preferences in buildCameraLayoutInfo.
     * The plain fields are sent as intent extras, and the Entry fields hold display strings. The
     * HDR photo fields are read only for photo, macro and portrait, and the HDR video fields only
     * for video. In other modes they keep whatever an earlier build left, or null.
     */
    private boolean mCameraMotionPhotoFlag;
    private boolean mCameraActionModeFlag;
    private String mCameraMode;
    private String mCameraModeEntry;
    private String mCameraLens;
    private String mCameraZoom;
    private String mCameraEV;
    private String mCameraFilter;
    private String mCameraFilterEntry;
    private String mCameraTimer;
    private String mCameraTimerEntry;
    private String mCameraQuality;
    private String mCameraQualityEntry;
    private String mCameraSpeed;
    private String mCameraSpeedEntry;
    private String mCameraResFPS;
    private String mCameraResFPSEntry;
    private String mCameraColorMode;
    private String mCameraRetouching;
    private String mCameraRetouchingEntry;
    private String mCameraBokeh;
    private String mCameraBokehEntry;
    private String mCameraHDRVideo;
    private String mCameraHDRVideoEntry;
    private String mCameraHDRPhoto;
    private String mCameraHDRPhotoEntry;
    private String mCameraFlash;
    private String mCameraFlashEntry;
    private String mCameraLabel;
    /**
     * setModeAndLabelTypeFace recomputes this on each call. True selects the default font at 3/5
     * of the mode size, false selects "ndot" at full size.
     */
    private boolean mCameraLabelHasCN;
    private String mCameraRatio;
    private String mCameraRatioEntry;
    private boolean mCameraRawFlag;
    private boolean mCameraWatermark;

    /**
     * Authority that each CardInfo carries together with the camera package.
     */
    private static String AUTHORITY = "com.taltato.camera.authority.APP_CAMERA.shortcut";
    /**
     * Cache of the ColorScheme per widget id, filled lazily by checkBauhausStyle. It is created in
     * onCreate, so every method that touches it assumes onCreate has already run.
     */
    private Map<Integer, ColorScheme> themeColorSchemeMap = null;


    @Override
    public boolean onCreate() {
        // Registering here lets CameraWidgetManager call onConfigChanged when a widget's settings
        // are saved. The map is created before the base class finishes its own onCreate.
        CameraWidgetManager.getInstance().registerSettingsListener(this);
        themeColorSchemeMap = new HashMap<>();
        LogUtil.d(TAG, "CameraWidgetManager  onCreate ");
        return super.onCreate();
    }

    @Override
    public void onWidgetDelete(int widgetId) {
        LogUtil.d(TAG, "CameraWidgetManager  onWidgetDelete ");
        // Drops the stored theme colour, the cached scheme and the widget's settings, so a reused
        // widget id starts afresh.
        ThemeColorUtil.removeThemeColor(getContext(), widgetId);
        themeColorSchemeMap.remove(widgetId);
        // The file name must match the one buildCameraLayoutInfo opens: KEY_CAMERA_WIDGET, an
        // underscore, then the widget id.
        getContext().deleteSharedPreferences(CameraConfigFragment.KEY_CAMERA_WIDGET + "_" + widgetId);
    }

    @Override
    public void onHostViewResumed(int widgetId, int extraId) {
        super.onHostViewResumed(widgetId, extraId);
        // The options bundle carries the width, height, span_x and span_y that the builder reads.
        // When the manager has no options for the widget, the resume does not rebuild the card.
        Bundle widgetOptions = getMCardWidgetManager().getWidgetOptions(widgetId);

        if (widgetOptions != null) {
            updateAppWidget(widgetId, widgetOptions);
        }
    }


    /**
     * Construct CardInfo
     *
     * @return CardInfo
     */

    public CardInfo buildCameraLayoutInfo(int widgetId, Bundle bundle) {
        // Loads every setting of the widget into the fields, derives the lens, zoom and HDR
        // values, and sizes the text from the widget width. It then fills one of three layouts and
        // attaches the tap intent and the resume schedule. A null bundle is allowed: the sizes
        // stay 0, the span stays 2x2 and the text sizes stay at their base values.
        int containerWidth;
        ActionInfo actionInfo;
        LogUtil.e(TAG, "buildCameraLayoutInfo   start  load ------------------- ");
        // Set first, because setTextThemeColor, setBackgroundThemeColor and
        // buildCameraPendingIntentInfo all read mWidgetID instead of taking the id as a parameter.
        mWidgetID = widgetId;
        // Each widget has its own preferences file, so widget 12 reads the key name followed by
        // "_12". A missing key falls back to a resource default, which is why a new widget builds
        // with default settings.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(CameraConfigFragment.KEY_CAMERA_WIDGET + "_" + widgetId, Context.MODE_PRIVATE);
        mCameraMode = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_VALUE, getContext().getString(R.string.camera_mode_photo_value_default));
        // The mode index is stored as a string and parsed. It must be a number and a valid index
        // into camera_mode_entries for the lookup below to succeed.
        String mCameraModeIndex = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_ENTRY_INDEX, "0");
        String[] cameraModeEntries = getContext().getResources().getStringArray(R.array.camera_mode_entries);
        mCameraModeEntry = cameraModeEntries[Integer.valueOf(mCameraModeIndex)];
        mCameraLabel = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_LABEL, getContext().getString(R.string.camera_label_default));
        //If the product is not support wide-angle, change the config of sp to main lens
        mCameraLens = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_LENS_VALUE, getContext().getResources().getString(R.string.camera_mode_lens_value_default));
        LogUtil.d(TAG,"buildCameraLayoutInfo  camera_lens = "+mCameraLens);
        // Lens "2" is remapped when the product has no wide lens: portrait mode moves to "3" and
        // every other mode to "0". Only the field changes here, and the stored preference keeps
        // "2".
        if (!ProductConfig.isSupportWideLens && (mCameraLens.equals("2"))) {
            if (mCameraMode.equals(CameraConfig.CAMERA_SUBMODE_PORTRAIT)) {
                mCameraLens = "3";
            } else {
                mCameraLens = "0";
            }
        }
        mCameraQuality = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_QUALITY_VALUE, getContext().getResources().getString(R.string.camera_quality_value_default));
        mCameraQualityEntry = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_QUALITY_ENTRY, getContext().getResources().getString(R.string.camera_quality_entry_default));
        LogUtil.d(TAG, "buildCameraLayoutInfo quality = " + mCameraQuality+"  qualityentry = "+mCameraQualityEntry);
        mCameraActionModeFlag = sharedPreferences.getBoolean(CameraConfigFragment.KEY_CAMERA_MODE_ACTION_MODE_VALUE, false);
        LogUtil.d(TAG, "buildCameraLayoutInfo mCameraActionModeFlag = " + mCameraActionModeFlag);
        mCameraColorMode = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_COLOR_MODE_VALUE, getContext().getResources().getString(R.string.pref_camera_color_mode_default));
        LogUtil.d(TAG, "buildCameraLayoutInfo front color_mode = " + mCameraColorMode);
        // The zoom source depends on the lens. Lens "1" reads the front zoom key and validates it.
        // Lens "2" in macro mode reads the back key with the macro default and does no validation.
        // Every other case reads the back key and validates it against the back options.
        if ("1".equals(mCameraLens)) {
            mCameraZoom = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_FRONT_ZOOM_ENTRY, getContext().getString(R.string.camera_front_zoom_entry_default));
            // The stored zoom must be one of the options the product's zoom strategy lists for
            // this mode and lens. Otherwise a product threshold replaces it, so a value saved for
            // another mode never reaches the card.
            if (!ZoomConfigFactory.getConfigStrategy(ProductConfig.getProductName())
                    .getZoomOptions(mCameraMode, mCameraLens, false, false).contains(mCameraZoom)) {
                mCameraZoom = ProductConfig.frontFocalLenthDefaultThreshold;
                // Video, time-lapse and portrait on the front lens take their own fallback instead
                // of the general front default.
                if (mCameraMode.equals(CameraConfig.CAMERA_SUBMODE_VIDEO)
                        || mCameraMode.equals(CameraConfig.CAMERA_SUBMODE_TIMELAPSE)
                        || mCameraMode.equals(CameraConfig.CAMERA_SUBMODE_PORTRAIT)) {
                    mCameraZoom = ProductConfig.frontFocalLenthVidTimThreshold;
                }
            }
            LogUtil.d(TAG,"buildCameraLayoutInfo front camera_zoom = "+mCameraZoom);
        } else if ("2".equals(mCameraLens) && mCameraMode.equals(CameraConfig.CAMERA_SUBMODE_MACRO)){
            mCameraZoom = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, getContext().getString(R.string.camera_back_macro_zoom_entry_default));
            LogUtil.d(TAG,"buildCameraLayoutInfo MACRO camera_zoom = "+mCameraZoom);
        } else {
            mCameraZoom = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, getContext().getString(R.string.camera_back_zoom_entry_default));
            // The check uses CAMERA_LENS_BACK rather than mCameraLens, so lenses "0", "3" and a
            // remapped "2" share one option list.
            if (!ZoomConfigFactory.getConfigStrategy(ProductConfig.getProductName())
                    .getZoomOptions(mCameraMode, CameraConfig.CAMERA_LENS_BACK, false, false).contains(mCameraZoom)) {
                mCameraZoom = ProductConfig.backFocalLenthDefaultThreshold;
                // Fallback order when the stored zoom is rejected: quality "1" or panorama takes
                // the high-quality/pano threshold, and video with action mode on takes the
                // action-mode threshold. Everything else keeps the default threshold set just
                // above.
                if (mCameraQuality.equals("1")
                        || mCameraMode.equals(CameraConfig.CAMERA_SUBMODE_PANO)) {
                    mCameraZoom = ProductConfig.backFocalLenthHighQualityPanoThreshold;
                } else if(mCameraMode.equalsIgnoreCase(CameraConfig.CAMERA_SUBMODE_VIDEO)) {
                    if(mCameraActionModeFlag) {
                        mCameraZoom = ProductConfig.backFocalLenthVideoActionModeThreshold;
                    }
                }
            }
            LogUtil.d(TAG,"buildCameraLayoutInfo back camera_zoom = "+mCameraZoom);
        }
        mCameraEV = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_EV_ENTRY, getContext().getResources().getString(R.string.camera_mode_ev_entry_default));
        LogUtil.d(TAG,"buildCameraLayoutInfo back ev = "+mCameraEV);
        // HDR photo applies only to these three modes, and HDR video only to video. Other modes
        // read neither pair.
        if (mCameraMode.equalsIgnoreCase(CameraConfig.CAMERA_SUBMODE_PHOTO)
                || mCameraMode.equalsIgnoreCase(CameraConfig.CAMERA_SUBMODE_MACRO)
                || mCameraMode.equalsIgnoreCase(CameraConfig.CAMERA_SUBMODE_PORTRAIT)) {
            mCameraHDRPhoto = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_HDR_PHOTO_VALUE, getContext().getResources().getString(R.string.camera_hdr_photo_default));
            mCameraHDRPhotoEntry = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_HDR_PHOTO_ENTRY, getContext().getResources().getString(R.string.camera_hdr_photo_default_summary));
            //If the product does not support forced HDR, fall back to the default HDR setting
            if ((!ProductConfig.isSupportForceHdr) && (mCameraHDRPhoto.equals("1"))) {
                mCameraHDRPhoto = getContext().getResources().getString(R.string.camera_hdr_photo_default);
                mCameraHDRPhotoEntry = getContext().getResources().getString(R.string.camera_hdr_photo_default_summary);
            }
            LogUtil.d(TAG,"buildCameraLayoutInfo mCameraHDRPhoto = "+mCameraHDRPhoto+"  mCameraHDRPhotoEntry = "+mCameraHDRPhotoEntry);
        } else if (mCameraMode.equalsIgnoreCase(CameraConfig.CAMERA_SUBMODE_VIDEO)) {
            mCameraHDRVideo = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_HDR_VIDEO_VALUE, getContext().getResources().getString(R.string.camera_hdr_video_default));
            mCameraHDRVideoEntry = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_HDR_VIDEO_ENTRY, getContext().getResources().getString(R.string.camera_hdr_video_default_summary));
            LogUtil.d(TAG,"buildCameraLayoutInfo mCameraHDRVideo = "+mCameraHDRVideo+"  mCameraHDRVideoEntry = "+mCameraHDRVideoEntry);
        }

        // Raw and motion photo default to false. The intent passes raw only for manual and macro,
        // and motion photo only for photo.
        mCameraRawFlag = sharedPreferences.getBoolean(CameraConfigFragment.KEY_CAMERA_MODE_RAW_VALUE, false);
        LogUtil.d(TAG, "buildCameraLayoutInfo mCameraRawFlag = " + mCameraRawFlag);
        mCameraMotionPhotoFlag = sharedPreferences.getBoolean(CameraConfigFragment.KEY_CAMERA_MODE_MOTION_PHOTO_VALUE, false);
        LogUtil.d(TAG, "buildCameraLayoutInfo mCameraMotionPhotoFlag = " + mCameraMotionPhotoFlag);
        mCameraRatio = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_RATIO_VALUE, getContext().getResources().getString(R.string.camera_picture_ratio_default));
        mCameraRatioEntry = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_RATIO_ENTRY, getContext().getResources().getString(R.string.camera_picture_ratio_default_entry));
        LogUtil.d(TAG, "buildCameraLayoutInfo  mCameraRatioStr = " + mCameraRatio + " mCameraRatioEntryStr =" + mCameraRatioEntry);

        mCameraResFPS = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_RESOLUTION_FPS_VALUE, getContext().getResources().getString(R.string.camera_video_size_fps_default_value));
        mCameraResFPSEntry = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, getContext().getResources().getString(R.string.camera_video_size_fps_default_entry));
        LogUtil.d(TAG, "buildCameraLayoutInfo  mCameraResFPSStr = " + mCameraResFPS + " mCameraResFPSEntryStr =" + mCameraResFPSEntry);

        mCameraFlash = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_FLASH_VALUE, getContext().getResources().getString(R.string.camera_flash_light_default));
        mCameraFlashEntry = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_FLASH_ENTRY, getContext().getResources().getString(R.string.camera_flash_light_summary));
        // The flash value may be remapped and written back to the preferences, so building a card
        // can itself change the stored settings.
        mCameraFlash = updateFlashValueFrom23114uToOthers(mCameraFlashEntry, mCameraFlash, sharedPreferences);
        LogUtil.d(TAG,"buildCameraLayoutInfo  mCameraFlash = "+mCameraFlash+"  mCameraFlashEntry = "+mCameraFlashEntry);

        mCameraTimer = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_TIMER_VALUE, getContext().getResources().getString(R.string.camera_timer_default));
        mCameraTimerEntry = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_TIMER_ENTRY, getContext().getResources().getString(R.string.camera_timer_summary));
        LogUtil.d(TAG,"buildCameraLayoutInfo  mCameraTimer = "+mCameraTimer+"  mCameraTimerEntry = "+mCameraTimerEntry);

        mCameraFilter = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_FILTER_VALUE, getContext().getResources().getString(R.string.camera_filter_default));
        mCameraFilterEntry = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_FILTER_ENTRY, getContext().getResources().getString(R.string.camera_filter_summary));
        LogUtil.d(TAG,"buildCameraLayoutInfo  mCameraFilter = "+mCameraFilter+"  mCameraFilterEntry = "+mCameraFilterEntry);

        mCameraRetouching = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_RETOUCHING_VALUE, getContext().getResources().getString(R.string.camera_retouching_default));
        mCameraRetouchingEntry = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_RETOUCHING_ENTRY, getContext().getResources().getString(R.string.camera_retouching_summary));
        LogUtil.d(TAG,"buildCameraLayoutInfo  mCameraRetouching = "+mCameraRetouching+"  mCameraRetouchingEntry = "+mCameraRetouchingEntry);

        mCameraBokeh = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_BOKEH_VALUE, getContext().getResources().getString(R.string.camera_bokeh_default));
        mCameraBokehEntry = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_BOKEH_ENTRY, getContext().getResources().getString(R.string.camera_bokeh_summary));
        LogUtil.d(TAG,"buildCameraLayoutInfo  mCameraBokeh = "+mCameraBokeh+"  mCameraBokehEntry = "+mCameraBokehEntry);

        mCameraSpeed = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_SPEED_VALUE, getContext().getResources().getString(R.string.camera_speed_default));
        mCameraSpeedEntry = sharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_SPEED_ENTRY, getContext().getResources().getString(R.string.camera_speed_summary));
        LogUtil.d(TAG,"buildCameraLayoutInfo  mCameraSpeed = "+mCameraSpeed+"  mCameraSpeedEntry = "+mCameraSpeedEntry);

        // The watermark flag is passed through in photo, portrait, manual, macro and panorama.
        // Time-lapse, slow motion and video always send false.
        mCameraWatermark = sharedPreferences.getBoolean(CameraConfigFragment.KEY_CAMERA_MODE_WATERMARK_VALUE, false);
        LogUtil.d(TAG, "buildCameraLayoutInfo mCameraWatermarkFlag = " + mCameraWatermark);


        // Both sizes scale with the widget width. The mode size drives the label and mode text,
        // and the zoom size drives the zoom digits and their suffix. With a null bundle they stay
        // at 45 and 160 px.
        float modeTextSize = computeTargetTextSize(bundle, CARD_DEFAULT_HEIGHT, CARD_DEFAULT_TEXT_SIZE, CameraConfig.TEXT_NO_PADDING);
        float camera_text_zoom_size = computeTargetTextSize(bundle, CARD_DEFAULT_HEIGHT, CARD_ZOOM_TEXT_SIZE, CameraConfig.TEXT_NO_PADDING);
        int textPaddingTop;
        // This padding depends on dot-font support. Only the 2x1 zoom view receives it.
        if (NTFontUtils.isNdotFontSupportLanguage()) {
            textPaddingTop = CameraConfig.TEXT_DOT_PADDING;
        } else {
            textPaddingTop = CameraConfig.TEXT_NO_PADDING;
        }
        LogUtil.d(TAG,"buildCameraLayoutInfo modeTextSize = "+modeTextSize);
        int containerHeight = 0;
        containerWidth = 0;

        // The spans default to 2x2 when there is no bundle. When a bundle lacks a key,
        // Bundle.getInt gives 0, which matchWidgetStyle also maps to 2x2.
        int spanX = 2;
        int spanY = 2;

        if (bundle != null) {
            containerWidth = computeContainerWidth(bundle);
            containerHeight = computeContainerHeight(bundle);
            spanX = bundle.getInt("span_x");
            spanY = bundle.getInt("span_y");
        }

        LogUtil.d(TAG, "buildCameraLayoutInfo is running   containerHeight = " + containerHeight+"  containerWidth = "+containerWidth);
        CardInfo cardInfo;

        // matchWidgetStyle receives spanX as its width and spanY as its height.
        int result = matchWidgetStyle(spanX, spanY);

        if (result == CAMERA_WIDGET_2X1) { // 2*1 Widget
            cardInfo = new CardInfo(R.layout.camera_shortcut_2x1, CAMERA_PKG_NAME, AUTHORITY);

            ViewInfo root = new ViewInfo(R.id.camera_layout_2x1, "view");
            // The root size is forced only when a width is known. Otherwise the layout keeps its
            // own dimensions.
            if (containerWidth > 0) {
                root.setLayoutWidth(containerWidth);
                root.setLayoutHeight(containerHeight);
            }
            TextViewInfo tv1 = new TextViewInfo(R.id.camera_label_2x1, "textview");

            if (!NTFontUtils.isNdotFontSupportLanguage()) {
                tv1.setTextSize(0, modeTextSize * 0.8f);
            } else {
                tv1.setTextSize(0, modeTextSize);
            }
            // The label takes 80 percent of the container width, so 400 px gives 320 px. A zero
            // width gives 0.
            tv1.setLayoutWidth((int) (containerWidth * 0.8));
            tv1.setPaddingTop(0);
            // Passing null as the second view makes the font choice apply to the label only,
            // because the 2x1 layout has no mode view.
            setModeAndLabelTypeFace(tv1,null,modeTextSize);
            tv1.setText(mCameraLabel);
            setTextThemeColor(tv1, mWidgetID);

            TextViewInfo tv2 = new TextViewInfo(R.id.camera_zoom_2x1, "textview");
            // The zoom text is 2.3 times the mode size, so a mode size of 45 px gives 103.5 px.
            // Unlike the other layouts, 2x1 shows the whole zoom string.
            tv2.setTextSize(0, modeTextSize * 2.3f);
            tv2.setPaddingTop(textPaddingTop);
            tv2.setText(mCameraZoom);
            tv2.setPaddingTop(15);

            setTextThemeColor(tv2, mWidgetID);

            actionInfo = new ActionInfo(R.id.camera_layout_2x1);
            // Each layout attaches the click to its own root id, so the whole card is the tap
            // target. The intent is built now, from the fields loaded above.
            PendingIntentInfo pendingIntent = buildCameraPendingIntentInfo();
            actionInfo.setOnClickListener(pendingIntent);

            setBackgroundThemeColor(root, mWidgetID);

            // Every view handed to CardInfo here has had its size, text and colour set above.
            cardInfo.setViewInfo(root, tv1, tv2);

        } else if (result == CAMERA_WIDGET_1X1) { // 1*1 Widget

            cardInfo = new CardInfo(R.layout.camera_shortcut_1x1, CAMERA_PKG_NAME, AUTHORITY);

            ViewInfo root = new ViewInfo(R.id.camera_layout_1x1, "view");

            // The 1x1 root is forced square with side min(width, height). For example, 300 by 250
            // becomes 250 by 250, and with no bundle both sides are 0.
            root.setLayoutWidth(containerWidth);
            root.setLayoutHeight(containerWidth);

            if (containerWidth > containerHeight) {
                root.setLayoutWidth(containerHeight);
                root.setLayoutHeight(containerHeight);
            }
            LogUtil.d(TAG, "buildCameraLayoutInfo is running   containerWidth = " + containerWidth);
            //Set Zoom
            TextViewInfo tv2 = new TextViewInfo(R.id.camera_zoom_1x1, "textview");
            tv2.setTextSize(0, camera_text_zoom_size);
            // The top padding is the zoom size divided by 2.1, so 160 px gives 76.
            tv2.setPaddingTop((int) (camera_text_zoom_size / 2.1f));
            // Only the first two characters of the zoom value are shown in this view. The zoom
            // value must therefore have at least two characters.
            tv2.setText(mCameraZoom.substring(0, 2));
            setTextThemeColor(tv2, mWidgetID);
            //Set Zoom MM
            TextViewInfo tv6 = new TextViewInfo(R.id.camera_zoom_mm, "textview");
            tv6.setTextSize(0, camera_text_zoom_size);
            tv6.setHeight((int) camera_text_zoom_size);
            // The cast binds before the division, so the padding is the integer size over 3,
            // negated. For 160.0 px this is -(160 / 3) = -53, which pulls the suffix view up under
            // the digits.
            tv6.setPaddingTop(-((int) camera_text_zoom_size / 3));
            setTextThemeColor(tv6, mWidgetID);

            actionInfo = new ActionInfo(R.id.camera_layout_1x1);
            PendingIntentInfo pendingIntent = buildCameraPendingIntentInfo();
            actionInfo.setOnClickListener(pendingIntent);

            setBackgroundThemeColor(root, mWidgetID);
            cardInfo.setViewInfo(root, tv2,tv6);

        } else { // other Widget
            // Also reached for style code 0, so spans that matchWidgetStyle does not recognise
            // render as 2x2.
            LogUtil.d(TAG, "buildCameraLayoutInfo 2x2");
            cardInfo = new CardInfo(R.layout.camera_shortcut_2x2, CAMERA_PKG_NAME, AUTHORITY);

            ViewInfo root = new ViewInfo(R.id.camera_layout_2x2, "view");
            if (containerWidth > 0) {
                root.setLayoutWidth(containerWidth);
                root.setLayoutHeight(containerHeight);
            }
            //Set Label
            TextViewInfo tv1 = new TextViewInfo(R.id.camera_label_2x2, "textview");
            tv1.setText(mCameraLabel);
            // The label width is 5/6 of the container in integer arithmetic, so 500 px gives 2500
            // / 6 = 416.
            tv1.setLayoutWidth((containerWidth * 5) / 6);
            setTextThemeColor(tv1, mWidgetID);
            //Set Mode
            TextViewInfo tv3 = new TextViewInfo(R.id.camera_mode_2x2, "textview");
            // Called after the mode view exists, so the label and the mode entry get the same font
            // decision. That decision depends on both mCameraLabel and mCameraModeEntry.
            setModeAndLabelTypeFace(tv1,tv3,modeTextSize);
            tv3.setText(mCameraModeEntry);
            setTextThemeColor(tv3, mWidgetID);
            //set Zoom
            TextViewInfo tv2 = new TextViewInfo(R.id.camera_zoom_2x2, "textview");
            tv2.setTextSize(0, camera_text_zoom_size);
            tv2.setText(mCameraZoom.substring(0, 2));
            tv2.setPaddingTop(13);
            // The digits and the suffix share one height, the zoom size minus 20, so 160 px gives
            // 140. The paddings here are fixed pixels and do not scale with the width.
            int zoomHeight = ((int) camera_text_zoom_size - 20);
            tv2.setHeight(zoomHeight);
            setTextThemeColor(tv2, mWidgetID);
            //Set Zoom MM
            TextViewInfo tv6 = new TextViewInfo(R.id.camera_zoom_mm, "textview");
            tv6.setTextSize(0, camera_text_zoom_size);
            tv6.setPaddingTop(-16);
            tv6.setHeight(zoomHeight);
            setTextThemeColor(tv6, mWidgetID);

            actionInfo = new ActionInfo(R.id.camera_layout_2x2);
            PendingIntentInfo pendingIntent = buildCameraPendingIntentInfo();
            actionInfo.setOnClickListener(pendingIntent);
            setBackgroundThemeColor(root, mWidgetID);

            cardInfo.setViewInfo(root, tv3, tv1, tv2, tv6);
        }

        // Every layout gets the same schedule, which asks for the view-resume callback. The card
        // is rebuilt in onHostViewResumed from the current options.
        ScheduleInfo scheduleInfo = new ScheduleInfo();
        scheduleInfo.configViewResumeCallback();
        cardInfo.setScheduleInfo(scheduleInfo);

        cardInfo.setActionInfo(actionInfo);

        LogUtil.d(TAG, "buildCameraLayoutInfo  end  load ------------------- ");
        return cardInfo;
    }

    /**
     * Sets the font, text size and height on the label (tv1) and, when it is not null, the mode
     * view (tv2). It also sets mCameraLabelHasCN as a side effect. It reads mCameraLabel and
     * mCameraModeEntry, so it must run after buildCameraLayoutInfo has loaded them.
     */
    private void setModeAndLabelTypeFace(TextViewInfo tv1, TextViewInfo tv2,float modeTextSize) {
        /*
         * Chooses the font and text size of the label and mode entry depending on whether
         * they contain CJK characters.
         */
        float targetTextSize = 0;
        String resultFont = "default";
        String mLocale = Locale.getDefault().getLanguage();
        // The locales ja, ko and ar start as true, which means the default font. Outside ja, the
        // pattern checks below may overwrite this flag in either direction. When none of them
        // match, the locale's value stands.
        if ("ja".equals(mLocale) || "ko".equals(mLocale) || "ar".equals(mLocale)) {
            mCameraLabelHasCN = true;
        }else{
            mCameraLabelHasCN = false;
        }
        if (!"ja".equals(mLocale)) {
            // The character class of chineseP holds every character of englishP plus more. A
            // string that matches chineseP but not englishP therefore uses only chineseP's set and
            // has at least one character outside englishP's set. Both patterns are compiled again
            // on each call.
            Pattern chineseP = Pattern.compile("[\u4e00-\u9fa5\u0800-\u4e00\\s!-~\u00a5\u00a1\u00a3\u00a5\u00a8\u300a\u00ad\u00b4\u00b7\u00b8\u3008\u00bf\u00c1-\u00d6\u00d8-\u00f6\u00f9-\u00ff\u0131\u0141\u0142\u0152\u0153\u0160\u0161\u0178]+");
            Pattern englishP = Pattern.compile("[\\s!-~\u00a5\u00a1\u00a3\u00a5\u00a8\u300a\u00ad\u00b4\u00b7\u00b8\u3008\u00bf\u00c1-\u00d6\u00d8-\u00f6\u00f9-\u00ff\u0131\u0141\u0142\u0152\u0153\u0160\u0161\u0178]+");
            LogUtil.d(TAG, "setModeAndLabelTypeFace ----- start");
            //label has chinese
            if (mCameraLabel != null && chineseP.matcher(mCameraLabel).matches() && !englishP.matcher(mCameraLabel).matches()) {
                LogUtil.d(TAG, "setModeAndLabelTypeFace  has cn");
                mCameraLabelHasCN = true;
            } else if (mCameraModeEntry != null && chineseP.matcher(mCameraModeEntry).matches() && !englishP.matcher(mCameraModeEntry).matches()) {
                LogUtil.d(TAG, "setModeAndLabelTypeFace  has cn");
                mCameraLabelHasCN = true;
            } else if (mCameraLabel != null && englishP.matcher(mCameraLabel).matches() && mCameraModeEntry != null && englishP.matcher(mCameraModeEntry).matches()) {
                LogUtil.d(TAG, "setModeAndLabelTypeFace  has no cn");
                mCameraLabelHasCN = false;
            } else if (mCameraLabel != null && englishP.matcher(mCameraLabel).matches() && mCameraModeEntry.contains("-")) {
                LogUtil.d(TAG, "setModeAndLabelTypeFace  has no cn");
                mCameraLabelHasCN = false;
            }
        }else {
            //Japanese locale with NDot font support uses the Japanese NDot font.
            if (NTFontUtils.isNdotFontSupportLanguage() && "ja".equals(mLocale)) {
                if (tv2!= null) {
                    tv2.setTypeface("NDot77JPExtended");
                    tv2.setTextSize(0, modeTextSize);
                    tv2.setHeight((int) modeTextSize);
                }
                tv1.setTypeface("NDot77JPExtended");
                tv1.setTextSize(0, modeTextSize);
                tv1.setHeight((int) modeTextSize);
                tv1.setMaxLines(1);
                LogUtil.d(TAG, "setModeAndLabelTypeFace  Locale language is jp");
                return;
            }
        }

        if (mCameraLabelHasCN) {
            LogUtil.d(TAG, "setModeAndLabelTypeFace default");
            //CJK text uses the default font at 3/5 of the size
            targetTextSize = (modeTextSize * 3) / 5;
            resultFont = "default";
        } else {
            targetTextSize = modeTextSize;
            resultFont = "ndot";
        }
        //Shrink the text size for long mode entries
        if (mCameraModeEntry != null) {
            int n = mCameraModeEntry.length();
            LogUtil.d(TAG, "setModeAndLabelTypeFace，m：" + mCameraMode + ", l:" + mLocale + ", n:" + mCameraModeEntry + ", l:" + n);
            if(n >= 11){
                targetTextSize = 8 * modeTextSize / 10;
            }
            if(n >= 16){
                targetTextSize = 7 * modeTextSize / 10;
            }
            if(n >= 18){
                targetTextSize = 6 * modeTextSize / 10;
            }
        }
        // The heights stay at the full mode size even when the text shrinks, so the row height
        // does not change with the entry length.
        if(tv2!= null) {
            tv2.setTypeface(resultFont);
            tv2.setTextSize(0, targetTextSize);
            tv2.setHeight((int) modeTextSize);
        }
        tv1.setTypeface(resultFont);
        tv1.setTextSize(0, targetTextSize);
        tv1.setHeight((int) modeTextSize);
        tv1.setMaxLines(1);
    }

    /**
     * Builds the tap intent from the fields set by buildCameraLayoutInfo. It is called once per
     * build, inside whichever layout branch is chosen.
     */
    private PendingIntentInfo buildCameraPendingIntentInfo() {
        LogUtil.d(TAG, "buildCameraPendingIntentInfo  goto camera");
        IntentInfo intentInfo = new IntentInfo("com.taltato.camera.WIDGET_CAMERA", CAMERA_PKG_NAME, null, null);

        // The lens string is parsed as the facing extra after any wide-lens remapping. It must
        // therefore be numeric.
        Integer extraFacingVal = Integer.valueOf(mCameraLens);
        intentInfo.putExtra("android.intent.extras.CAMERA_FACING", extraFacingVal.intValue());

        LogUtil.d(TAG, "buildCameraPendingIntentInfo is running   mCameraMode = " + mCameraMode);
        // Each mode branch sends its stored values only for the settings that mode uses, and fixed
        // neutral values ("0", "Original", false, the default quality) for the rest. The color
        // mode extra is sent only by photo. A mode that matches no branch sends only the facing
        // extra and the three extras added after this chain.
        if (mCameraMode.equalsIgnoreCase(CameraConfig.CAMERA_SUBMODE_PORTRAIT)) {
            if (CameraConfig.CAMERA_LENS_FRONT.equals(mCameraLens)) {
                // Lower-casing with Locale.ROOT keeps the sub mode string the same whatever the
                // device locale is.
                intentInfo.putExtra("android.intent.extras.CAMERA_SUB_MODE", CameraConfig.CAMERA_SUBMODE_FRONT_PORTRAIT.toLowerCase(Locale.ROOT));
            } else {
                intentInfo.putExtra("android.intent.extras.CAMERA_SUB_MODE", CameraConfig.CAMERA_SUBMODE_BACK_PORTRAIT.toLowerCase(Locale.ROOT));
            }
            intentInfo.putExtra("android.intent.extras.CAMERA_WATERMARK", mCameraWatermark);
            intentInfo.putExtra("android.intent.extras.CAMERA_SPEED", "0");/**Timelapse*/
            intentInfo.putExtra("android.intent.extras.CAMERA_BOKEH", mCameraBokeh);
            intentInfo.putExtra("android.intent.extras.CAMERA_RETOUCHING", mCameraRetouching);
            intentInfo.putExtra("android.intent.extras.CAMERA_FILTER", mCameraFilter);
            intentInfo.putExtra("android.intent.extras.CAMERA_TIMER", mCameraTimer);
            intentInfo.putExtra("android.intent.extras.CAMERA_RES_FPS", "0");/**VideoMode*/
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO", mCameraRatio);
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO_ENTRY", mCameraRatioEntry);
            intentInfo.putExtra("android.intent.extras.CAMERA_QUALITY_VALUE", this.getContext().getString(R.string.camera_quality_value_default));
            intentInfo.putExtra("android.intent.extras.CAMERA_RAW_VALUE", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_MOTION_PHOTO", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_ACTION_MODE", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_HDR", mCameraHDRPhoto);
            intentInfo.putExtra("android.intent.extras.CAMERA_FLASH", mCameraFlash);
        } else if (mCameraMode.equalsIgnoreCase(CameraConfig.CAMERA_SUBMODE_PHOTO)) {
            // A front-lens photo keeps its retouching value, and a back-lens photo sends "0".
            if (CameraConfig.CAMERA_LENS_FRONT.equals(mCameraLens)) {
                intentInfo.putExtra("android.intent.extras.CAMERA_RETOUCHING", mCameraRetouching);
            } else {
                intentInfo.putExtra("android.intent.extras.CAMERA_RETOUCHING", "0");
            }
            intentInfo.putExtra("android.intent.extras.CAMERA_SPEED", "0");/**Timelapse*/
            intentInfo.putExtra("android.intent.extras.CAMERA_BOKEH", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_FILTER", mCameraFilter);
            intentInfo.putExtra("android.intent.extras.CAMERA_TIMER", mCameraTimer);
            intentInfo.putExtra("android.intent.extras.CAMERA_FLASH", mCameraFlash);
            intentInfo.putExtra("android.intent.extras.CAMERA_RES_FPS", "0");/**VideoMode*/
            intentInfo.putExtra("android.intent.extras.CAMERA_HDR", mCameraHDRPhoto);
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO", mCameraRatio);
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO_ENTRY", mCameraRatioEntry);
            intentInfo.putExtra("android.intent.extras.CAMERA_MOTION_PHOTO", mCameraMotionPhotoFlag);
            intentInfo.putExtra("android.intent.extras.CAMERA_ACTION_MODE", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_QUALITY_VALUE", mCameraQuality);
            intentInfo.putExtra("android.intent.extras.CAMERA_RAW_VALUE", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_WATERMARK", mCameraWatermark);
            intentInfo.putExtra("android.intent.extras.CAMERA_SUB_MODE", "photo");
            intentInfo.putExtra("android.intent.extras.CAMERA_COLOR_MODE", mCameraColorMode);
        } else if (mCameraMode.equalsIgnoreCase(CameraConfig.CAMERA_SUBMODE_MANUAL)) {
            intentInfo.putExtra("android.intent.extras.CAMERA_SPEED", "0");/**Timelapse*/
            intentInfo.putExtra("android.intent.extras.CAMERA_BOKEH", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_RETOUCHING", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_FILTER", "Original");
            intentInfo.putExtra("android.intent.extras.CAMERA_TIMER", mCameraTimer);
            intentInfo.putExtra("android.intent.extras.CAMERA_FLASH", mCameraFlash);
            intentInfo.putExtra("android.intent.extras.CAMERA_RES_FPS", "0");/**VideoMode*/
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO", mCameraRatio);
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO_ENTRY", mCameraRatioEntry);
            intentInfo.putExtra("android.intent.extras.CAMERA_HDR", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_ACTION_MODE", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_QUALITY_VALUE", mCameraQuality);
            intentInfo.putExtra("android.intent.extras.CAMERA_RAW_VALUE", mCameraRawFlag);
            intentInfo.putExtra("android.intent.extras.CAMERA_WATERMARK", mCameraWatermark);
            intentInfo.putExtra("android.intent.extras.CAMERA_MOTION_PHOTO", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_SUB_MODE", "manual");
        } else if (mCameraMode.equalsIgnoreCase(CameraConfig.CAMERA_SUBMODE_MACRO)) {
            intentInfo.putExtra("android.intent.extras.CAMERA_SPEED", "0");/**Timelapse*/
            intentInfo.putExtra("android.intent.extras.CAMERA_BOKEH", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_RETOUCHING", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_FILTER", mCameraFilter);
            intentInfo.putExtra("android.intent.extras.CAMERA_TIMER", mCameraTimer);
            intentInfo.putExtra("android.intent.extras.CAMERA_FLASH", mCameraFlash);
            intentInfo.putExtra("android.intent.extras.CAMERA_RES_FPS", "0");/**VideoMode*/
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO", mCameraRatio);
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO_ENTRY", mCameraRatioEntry);
            intentInfo.putExtra("android.intent.extras.CAMERA_HDR", mCameraHDRPhoto);
            intentInfo.putExtra("android.intent.extras.CAMERA_ACTION_MODE", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_QUALITY_VALUE", mCameraQuality);
            intentInfo.putExtra("android.intent.extras.CAMERA_RAW_VALUE", mCameraRawFlag);
            intentInfo.putExtra("android.intent.extras.CAMERA_WATERMARK", mCameraWatermark);
            intentInfo.putExtra("android.intent.extras.CAMERA_MOTION_PHOTO", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_SUB_MODE", "macro");
        } else if (mCameraMode.equalsIgnoreCase(CameraConfig.CAMERA_SUBMODE_PANO)) {
            intentInfo.putExtra("android.intent.extras.CAMERA_SPEED", "0");/**Timelapse*/
            intentInfo.putExtra("android.intent.extras.CAMERA_BOKEH", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_RETOUCHING", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_FILTER", "Original");
            intentInfo.putExtra("android.intent.extras.CAMERA_TIMER", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_FLASH", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_RES_FPS", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO_ENTRY", "4:3");
            intentInfo.putExtra("android.intent.extras.CAMERA_HDR", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_ACTION_MODE", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_WATERMARK", mCameraWatermark);
            intentInfo.putExtra("android.intent.extras.CAMERA_QUALITY_VALUE", getContext().getString(R.string.camera_quality_value_default));
            intentInfo.putExtra("android.intent.extras.CAMERA_RAW_VALUE", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_MOTION_PHOTO", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_SUB_MODE", "panorama");
        } else if (mCameraMode.equalsIgnoreCase(CameraConfig.CAMERA_SUBMODE_TIMELAPSE)) {
            intentInfo.putExtra("android.intent.extras.CAMERA_SPEED", mCameraSpeed);/**Timelapse*/
            intentInfo.putExtra("android.intent.extras.CAMERA_BOKEH", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_RETOUCHING", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_FILTER", "Original");
            intentInfo.putExtra("android.intent.extras.CAMERA_TIMER", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_FLASH", mCameraFlash);
            intentInfo.putExtra("android.intent.extras.CAMERA_RES_FPS", mCameraResFPS);/**VideoMode*/
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO_ENTRY", "4:3");
            intentInfo.putExtra("android.intent.extras.CAMERA_HDR", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_ACTION_MODE", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_WATERMARK", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_QUALITY_VALUE", getContext().getString(R.string.camera_quality_value_default));
            intentInfo.putExtra("android.intent.extras.CAMERA_RAW_VALUE", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_MOTION_PHOTO", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_SUB_MODE", "timelapse");
        } else if (mCameraMode.equalsIgnoreCase(CameraConfig.CAMERA_SUBMODE_SLOW_MOTION)) {
            intentInfo.putExtra("android.intent.extras.CAMERA_SPEED", "0");/**Timelapse*/
            intentInfo.putExtra("android.intent.extras.CAMERA_BOKEH", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_RETOUCHING", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_FILTER", "Original");
            intentInfo.putExtra("android.intent.extras.CAMERA_TIMER", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_FLASH", mCameraFlash);
            intentInfo.putExtra("android.intent.extras.CAMERA_RES_FPS", mCameraResFPS);/**VideoMode*/
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO_ENTRY", "4:3");
            intentInfo.putExtra("android.intent.extras.CAMERA_HDR", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_ACTION_MODE", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_WATERMARK", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_QUALITY_VALUE", getContext().getString(R.string.camera_quality_value_default));
            intentInfo.putExtra("android.intent.extras.CAMERA_RAW_VALUE", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_MOTION_PHOTO", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_SUB_MODE", "slow_motion");
        } else if (mCameraMode.equalsIgnoreCase(CameraConfig.CAMERA_SUBMODE_VIDEO)) {
            // Action mode is forced off for the front lens. The back lens passes the stored flag,
            // which also chose the zoom fallback earlier.
            if (CameraConfig.CAMERA_LENS_FRONT.equals(mCameraLens)) {
                intentInfo.putExtra("android.intent.extras.CAMERA_ACTION_MODE", false);/**ActionMode*/
            } else {
                intentInfo.putExtra("android.intent.extras.CAMERA_ACTION_MODE", mCameraActionModeFlag);/**ActionMode*/
            }
            intentInfo.putExtra("android.intent.extras.CAMERA_FLASH", mCameraFlash);
            intentInfo.putExtra("android.intent.extras.CAMERA_SPEED", "0");/**Timelapse*/
            intentInfo.putExtra("android.intent.extras.CAMERA_BOKEH", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_RETOUCHING", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_FILTER", "Original");
            intentInfo.putExtra("android.intent.extras.CAMERA_TIMER", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_RES_FPS", mCameraResFPS);/**VideoMode*/
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO", "0");
            intentInfo.putExtra("android.intent.extras.CAMERA_RATIO_ENTRY", "4:3");
            intentInfo.putExtra("android.intent.extras.CAMERA_HDR", mCameraHDRVideo);
            intentInfo.putExtra("android.intent.extras.CAMERA_WATERMARK", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_QUALITY_VALUE", getContext().getString(R.string.camera_quality_value_default));
            intentInfo.putExtra("android.intent.extras.CAMERA_RAW_VALUE", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_MOTION_PHOTO", false);
            intentInfo.putExtra("android.intent.extras.CAMERA_SUB_MODE", "video");
        }
        LogUtil.d(TAG, "buildCameraPendingIntentInfo is running   mCameraSpeed = " + mCameraSpeed);
        LogUtil.d(TAG, "buildCameraPendingIntentInfo is running   mCameraEV = " + mCameraEV);
        LogUtil.d(TAG, "buildCameraPendingIntentInfo is running   mCameraZoom = " + mCameraZoom);
        LogUtil.d(TAG, "buildCameraPendingIntentInfo is running   mCameraActionModeFlag = " + mCameraActionModeFlag);
        LogUtil.d(TAG, "buildCameraPendingIntentInfo is running   mCameraMotionPhotoFlag = " + mCameraMotionPhotoFlag);
        LogUtil.d(TAG, "buildCameraPendingIntentInfo is running   mCameraHDRVideo = " + mCameraHDRVideo);
        LogUtil.d(TAG, "buildCameraPendingIntentInfo is running   mCameraHDRPhoto = " + mCameraHDRPhoto);
        LogUtil.d(TAG, "buildCameraPendingIntentInfo is running   mCameraRatio = " + mCameraRatio);


        // These three extras are added for every mode. The widget id goes in as a string, so
        // widget 7 sends "7".
        intentInfo.putExtra("android.intent.extras.CAMERA_EV_VALUE", mCameraEV);
        intentInfo.putExtra("android.intent.extras.CAMERA_FOCALLENGTH_VALUE", mCameraZoom);
        intentInfo.putExtra("android.intent.extras.CAMERA_FLAG_WIDGET", "" + mWidgetID);

        // The request code includes the widget id, so each widget keeps its own extras.
        return PendingIntentInfo.Companion.getActivity(REQUEST_CODE_TO_CAMERA + mWidgetID, intentInfo, 335544320, null, false, true);
    }

    @Override
    public void onThemeColorChange(int widgetId, Bundle newOptions, int widgetType) {
        themeColorSchemeMap.remove(widgetId);
        onWidgetRequestUpdate(widgetId, newOptions, widgetType);
        boolean enable = getMCardWidgetManager().isThemeColorModeEnabled();
        if (!enable) {
            ThemeColorUtil.removeThemeColor(getContext(), widgetId);
        }
        LogUtil.d(TAG, "onThemeColorChange " + enable);
    }

    /**
     * When theme colour mode is on, loads a widget's scheme only if none is cached yet. When it is
     * off, clears the cache for every widget, so turning the mode back on reloads each scheme.
     */
    private void checkBauhausStyle(int widgetId) {
        boolean enable = getMCardWidgetManager().isThemeColorModeEnabled();
        if (enable) {
            LogUtil.d(TAG, "checkBauhausStyle enable = " + enable+", widgetId = " + widgetId);
            LogUtil.d(TAG, "checkBauhausStyle themeColorSchemeMap.get(widgetId) = " + themeColorSchemeMap.get(widgetId));
            if(themeColorSchemeMap.get(widgetId) == null) {
                themeColorSchemeMap.put(widgetId, ThemeColorUtil.getThemeColorScheme(getContext(), widgetId));
            }

        }else{
            themeColorSchemeMap.clear();
            LogUtil.d(TAG, "checkBauhausStyle clear");
        }
    }

    /**
     * Uses the cached scheme's background colour only while theme mode is on and a scheme exists.
     * Otherwise it falls back to a fixed colour resource.
     */
    private void setBackgroundThemeColor(ViewInfo root, int widgetId) {
        checkBauhausStyle(widgetId);
        boolean enable = getMCardWidgetManager().isThemeColorModeEnabled();

        if (themeColorSchemeMap.get(widgetId) != null && enable) {
            LogUtil.d(TAG, "setBackgroundThemeColor color = " + themeColorSchemeMap.get(widgetId).getBackgroundColorRes()+", widgetId = " + widgetId);
            root.setBackgroundTintList(themeColorSchemeMap.get(widgetId).getBackgroundColorRes());
        } else {
            root.setBackgroundTintList(R.color.analog_clock_bg_color);
        }
    }


    /**
     * Same rule as the background, but applies the scheme's foreground colour to the text.
     */
    private void setTextThemeColor(TextViewInfo tv, int widgetId) {
        checkBauhausStyle(widgetId);
        boolean enable = getMCardWidgetManager().isThemeColorModeEnabled();

        if (themeColorSchemeMap.get(widgetId) != null && enable) {
            LogUtil.d(TAG, "setTextThemeColor color = " + themeColorSchemeMap.get(widgetId).getBackgroundColorRes()+", widgetId = " + widgetId);
            tv.setTextColorWithColorRes(themeColorSchemeMap.get(widgetId).getForegroundColorRes());
        } else {
            tv.setTextColorWithColorRes(R.color.ql_card_style_primary_color);
        }
    }

    /**
     * Both values are 0 when the key is absent, and that 0 leaves the root size unset in the 2x1
     * and 2x2 layouts.
     */
    private int computeContainerWidth(Bundle bundle) {
        return bundle.getInt("width");
    }

    private int computeContainerHeight(Bundle bundle) {
        return bundle.getInt("height");
    }

    /**
     * Returns baseSizePx × (width − padding) / baseH, and falls back to baseSizePx when that
     * difference is not positive. For example, width 300, padding 0 and base 160 give 160 × 300 /
     * 451 ≈ 106.4 px.
     */
    private float computeTargetTextSize(Bundle bundle, float baseH, float baseSizePx, float padding) {

        // Scales by the widget width; without options the base size is used
        int height = bundle != null ? bundle.getInt("width") : 0;
        LogUtil.d(TAG, "computeTargetTextSize  height = " + height);
        // A null bundle gives a width of 0, so the base size is returned.
        float availableHeight = height - padding;
        if (availableHeight > 0) {
            return (baseSizePx * availableHeight) / baseH;
        } else {
            return baseSizePx;
        }

    }


    /**
     * An update request and a size change both rebuild from the bundle the host supplies, not from
     * the stored options.
     */
    @Override
    public void onWidgetRequestUpdate(int widgetId, Bundle reqOptions, int widgetType) {
        LogUtil.d(TAG, "onWidgetRequestUpdate = " + widgetId);
        updateAppWidget(widgetId, reqOptions);
    }


    @Override
    public void onWidgetSizeChange(int widgetId, Bundle newOptions, int widgetType) {
        updateAppWidget(widgetId, newOptions);
    }


    /**
     * buildCameraLayoutInfo always returns a card. When the check passes, the card is sent as its
     * toString form.
     */
    public void updateAppWidget(int widgetId, Bundle newOptions) {
        CardInfo cardInfo = buildCardInfo(widgetId, newOptions);

        if (cardInfo == null) {
            return;
        }
        getMCardWidgetManager().updateAppWidget(widgetId, cardInfo.toString());
    }


    private CardInfo buildCardInfo(int widgetId, Bundle newOptions) {
        return buildCameraLayoutInfo(widgetId, newOptions);
    }

    /**
     * Called through CameraSettingsListener after a widget's settings change. It rebuilds with the
     * manager's current options, and a null bundle falls back to default sizes and a 2x2 layout.
     */
    @Override
    public void onConfigChanged(int widgetId) {
        Bundle bundle = getMCardWidgetManager().getWidgetOptions(widgetId);
        CardInfo cardInfo = buildCameraLayoutInfo(widgetId, bundle);
        getMCardWidgetManager().updateAppWidget(widgetId, cardInfo.toString());

    }

    /**
     * Update flash light value.
     * The 23114u values are 2:Auto, 3:On, 4:Torch.
     * They are mapped to 1:Auto, 2:On, 3:Torch and the new value is stored.
     */
    private String updateFlashValueFrom23114uToOthers(String flashLightEntry, String flashLight, SharedPreferences mSharedPreferences) {
        // A value is remapped only when the stored summary and the old value agree: the Auto
        // summary with "2" becomes "1", On with "3" becomes "2", and Torch with "4" becomes "3".
        // commit() writes synchronously, so the next build reads the new value and does not remap
        // it again. Pairs that do not agree, such as Auto with "1", are returned unchanged.
        String result = flashLight;
        if (flashLightEntry.equals(getContext().getString(R.string.pref_camera_flashmode_entry_auto)) && flashLight.equals("2")) {
            result = "1";
            mSharedPreferences.edit().putString(CameraConfigFragment.KEY_CAMERA_MODE_FLASH_VALUE, "1").commit();
        } else if (flashLightEntry.equals(getContext().getString(R.string.pref_camera_flashmode_entry_on)) && flashLight.equals("3")) {
            result = "2";
            mSharedPreferences.edit().putString(CameraConfigFragment.KEY_CAMERA_MODE_FLASH_VALUE, "2").commit();
        } else if (flashLightEntry.equals(getContext().getString(R.string.pref_camera_flashmode_entry_torch)) && flashLight.equals("4")) {
            result = "3";
            mSharedPreferences.edit().putString(CameraConfigFragment.KEY_CAMERA_MODE_FLASH_VALUE, "3").commit();
        }
        return result;

    }


    /**
     * Maps spans to style codes. For example, 4×2 gives 2x2, 3×1 gives 2x1 and 1×3 gives 1x1,
     * while any zero span gives 2x2. A negative span, or a width of 2 or more with a negative
     * height, gives 0.
     */
    private int matchWidgetStyle(int width, int height) {
        int i;
        if ((width == 0) || (height == 0)) {
            i = CAMERA_WIDGET_2X2;

        } else if (width >= 2 && height >= 2) {
            i = CAMERA_WIDGET_2X2;
        } else if (width >= 2 && height == 1) {
            i = CAMERA_WIDGET_2X1;
        } else if (width == 1 && height >= 1) {
            i = CAMERA_WIDGET_1X1;
        } else if (width == 1 && height == 1) {
            i = CAMERA_WIDGET_1X1;
        } else {
            i = 0;
        }

        return i;
    }

}
