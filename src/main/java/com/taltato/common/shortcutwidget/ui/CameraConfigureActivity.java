/*
 * Shows a preview card for one camera shortcut widget, with its label, mode and focal length,
 * above a CameraConfigFragment hosted for that widget id. onCreate reads the widget id from the
 * intent and caches the widget's theme colour scheme. It then tints the preview, registers
 * CameraViewModel observers and adds the fragment. onResume opens the widget's own
 * SharedPreferences file and fills the preview from it. The label and mode observers do nothing
 * until onResume has set mCameraWidgetData. Both paths send their text through
 * setModeAndLabelTypeFace, which picks a dot typeface or the default one from the locale and the
 * characters used.
 */
package com.taltato.common.shortcutwidget.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.taltato.cardservice.CardWidgetManager;
import com.taltato.common.R;
import com.taltato.common.shortcutwidget.NTFontUtils;
import com.taltato.common.shortcutwidget.ThemeColorUtil;
import com.taltato.common.shortcutwidget.config.CameraConfig;
import com.taltato.common.shortcutwidget.config.zoomconfig.ZoomConfigFactory;
import com.taltato.common.theme.ColorScheme;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.viewmodel.CameraViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Handles a single widget id per instance; of the two callback interfaces, onTouch only logs and
 * onTranslucent has an empty body.
 */
public class CameraConfigureActivity extends BaseActivity implements View.OnTouchListener,
        WidgetScollView.Translucentlistener {
    private static String TAG = "CameraConfigureActivity";

    private CollapsingToolbarLayout mToolLayout;
    private TextView mCameraLabel = null;
    private TextView mCameraMode = null;
    private TextView mCameraFocalLength = null;
    private LinearLayout linearLayout;
    private TextView mTextViewMM;

    private CameraViewModel mViewModel;
    /**
     * -1 means the intent carried no id; onCreate then reports CANCELED and finishes.
     */
    private int mWidgetId = -1; // Keep track of the widget being configured
    /**
     * Null until onResume opens the per-widget preferences; the label and mode observers return
     * early while it is null.
     */
    private SharedPreferences mCameraWidgetData;
    /**
     * Set by setModeAndLabelTypeFace: true selects the default typeface at text size 10, false
     * selects a dot typeface.
     */
    private boolean mCameraLabelHasCN;

    private NestedScrollView mScrollView;

    /**
     * Holds an entry only when theme colours apply to the widget; with no entry the colour setters
     * fall back to fixed resource colours.
     */
    private Map<Integer, ColorScheme> themeColorSchemeMap = null;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        LogUtil.i(TAG, "-----------onCreate---------");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Makes OK the result of any normal exit; it is replaced by CANCELED further down when no
        // widget id is present.
        setResult(RESULT_OK);
        setContentView(R.layout.activity_camera_shortcut_configure);
        // The status bar stops being translucent and is drawn by the window, and the layout flags
        // let content extend under it, so with the transparent colour below the header shows
        // through.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int oldVisibility = getWindow().getDecorView().getSystemUiVisibility();
        int vv = oldVisibility |  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(vv);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Calls setSystemUiVisibility again, which replaces rather than adds to the flags just
        // set, so its choice is the one that stays.
        setAndroidNativeLightStatusBar();
        mScrollView = (NestedScrollView) findViewById(R.id.scrollView);
        mScrollView.setNestedScrollingEnabled(true);
        setNDotTitle();
        final Intent intent = getIntent();
        mWidgetId = intent.getIntExtra("widget_id", -1);
        themeColorSchemeMap = new HashMap<>();
        // Must run before setBackgroundThemeColor and setTextThemeColor below, because both read
        // themeColorSchemeMap.
        checkBauhausStyle(mWidgetId);
        mViewModel = ViewModelProviders.of(this).get(CameraViewModel.class);
        mCameraLabel    = findViewById(R.id.camera_label_activity);
        linearLayout = findViewById(R.id.camera_layout_activity);
        setBackgroundThemeColor(linearLayout, mWidgetId);
        mCameraMode     = findViewById(R.id.camera_mode_activity);
        setTextThemeColor(mCameraMode, mWidgetId);
        mCameraFocalLength = findViewById(R.id.camera_focallength_activity);
        setTextThemeColor(mCameraFocalLength,mWidgetId);
        setTextThemeColor(mCameraLabel, mWidgetId);
        mTextViewMM = (TextView) findViewById(R.id.camera_zoom_mm);
        setTextThemeColor(mTextViewMM,mWidgetId);
        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setActionBar(toolbar);
        getActionBar().setTitle(NTFontUtils.toFirstLetterCaptital(getString(R.string.camera_title)));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setNDotTitle();
	mViewModel.getCameraWidgetLabelString().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String str) {

                // Values posted before onResume are dropped here; onResume fills the preview
                // itself once the preferences are open.
                if ((str == null) || (mCameraWidgetData == null)) {
                    // if there is no data or label, do nothing
                    return;
                }
                // The mode text comes from the stored entry index, parsed and used to index
                // camera_mode_entries; for example "2" selects the third entry, and a missing key
                // gives "0".
                String entry_index = mCameraWidgetData.getString(CameraConfigFragment.KEY_CAMERA_MODE_ENTRY_INDEX, "0");
                String[] modeList = getResources().getStringArray(R.array.camera_mode_entries);
                setModeAndLabelTypeFace(str, modeList[Integer.valueOf(entry_index)]);
                mCameraLabel.setText(str);
                mCameraMode.setText(modeList[Integer.valueOf(entry_index)]);
            }
        });

        mViewModel.getCameraWidgetModeString().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String str) {

                if (mCameraWidgetData == null || str == null) {
                    // if there is no data, do nothing
                    return;
                }

        // Here str is itself the entry index, so it must parse as an int within the array's
        // bounds; the label is reread from preferences so the font is chosen for both strings
        // together.
        String[] modeList = getResources().getStringArray(R.array.camera_mode_entries);
        String mode_str = modeList[Integer.valueOf(str)];
        mCameraMode.setText(mode_str);
        String label_str = mCameraWidgetData.getString(CameraConfigFragment.KEY_CAMERA_MODE_LABEL, getString(R.string.camera_label_default));
        mCameraLabel.setText(label_str);
        setModeAndLabelTypeFace(label_str, mode_str);
        }
        });

        mViewModel.getCameraWidgetFocalLengthString().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String str) {

                if (str == null) {
                    // if there is no data, do nothing
                    return;
                }
                // Only the first two characters are shown, for example "13mm" becomes "13", so str
                // must have at least two characters.
                mCameraFocalLength.setText(str.substring(0,2));
            }
        });

	LogUtil.i(TAG, "updateCardInfo is running 0 mWidgetId = " + mWidgetId + "");
        Bundle args = new Bundle();
        args.putInt("widget_id", mWidgetId);
        // On recreation the fragment manager restores the fragment already in place, so it is
        // added only on a fresh start.
        if (icicle == null) {
            CameraConfigFragment fragment = new CameraConfigFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.camera_settings, fragment)
                    .commit();
        }
        // Calling finish() inside onCreate makes the system skip onStart and onResume, so the
        // preference lookup never runs with the -1 id.
        if (mWidgetId == -1) {
            setResult(RESULT_CANCELED);
            finish();
            LogUtil.e(TAG, "Can not found the widgetId from the given intent");
        }
        mScrollView.scrollTo(0, 0);
    }

    /**
     * Open or close the Android Native Status Bar and its icons font color
     *
     * */
    public void setAndroidNativeLightStatusBar() {
        // Night mode is read from the application context's configuration.
        boolean isDarkMode = (getApplicationContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_YES) != 0;

        View decorView = getWindow().getDecorView();
        // Dark mode leaves out the light-status-bar flag so the icons stay light; light mode sets
        // it so the icons draw dark, and there LAYOUT_STABLE is dropped.
        if (isDarkMode) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Every resource lookup in this activity then sees a font scale of 1.
        Context context = getConfigurationContext(base);
        super.attachBaseContext(context);
    }
    private void checkBauhausStyle(int mWidgetId) {
        // A scheme is cached only when theme-colour mode is on and a scheme exists for this
        // widget.
        boolean isCameraBauhausStyle = CardWidgetManager.Companion.getInstance(this).isThemeColorModeEnabled();
        ColorScheme colorscheme = ThemeColorUtil.getThemeColorSchemeOnly(this, mWidgetId);
        if (isCameraBauhausStyle && colorscheme != null) {
            themeColorSchemeMap.put(mWidgetId, colorscheme);
        }
    }
    private void setBackgroundThemeColor(LinearLayout linearLayout, int mWidgetId) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // The radius is in pixels.
        gradientDrawable.setCornerRadius(40);
        // The colour comes from the cached scheme's background colour resource, otherwise from
        // analog_clock_bg_color.
        if (themeColorSchemeMap != null && themeColorSchemeMap.get(mWidgetId) != null) {
            gradientDrawable.setColor(getResources().getColor(themeColorSchemeMap.get(mWidgetId).getBackgroundColorRes()));
        } else {
            gradientDrawable.setColor(getResources().getColor(R.color.analog_clock_bg_color));
        }
        linearLayout.setBackgroundDrawable(gradientDrawable);
    }

    private void setTextThemeColor(TextView textView, int mWidgetId) {
        // Uses the same cached scheme as setBackgroundThemeColor, so text and background come from
        // one scheme or from the two fallbacks.
        if (themeColorSchemeMap != null && themeColorSchemeMap.get(mWidgetId) != null) {
            textView.setTextColor(getResources().getColor(themeColorSchemeMap.get(mWidgetId).getForegroundColorRes()));
        } else {
            textView.setTextColor(getResources().getColor(R.color.ql_card_style_primary_color));
        }
    }

    private static Context getConfigurationContext(Context context) {
        // Works on a copy so the base context's own Configuration is left unchanged; fontScale 1
        // makes sp sizes ignore the user's font size setting.
        final Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.fontScale = 1;
        return context.createConfigurationContext(configuration);
    }

    /**
     * Picks one typeface and size for both the label and mode views, based on the locale and on
     * the characters in str (the label) and mode_str.
     */
    private void setModeAndLabelTypeFace(String str, String mode_str) {
        LogUtil.d(TAG, "setModeAndLabelTypeFace ----- start");
        String systemLanguage = Locale.getDefault().getLanguage();
        // Starting value: Japanese, Korean and Arabic locales start with the default typeface, and
        // the checks below may override it.
        if ("ja".equals(systemLanguage) || "ko".equals(systemLanguage) || "ar".equals(systemLanguage)) {
            mCameraLabelHasCN = true;
        } else {
            mCameraLabelHasCN = false;
        }
        if(!"ja".equals(systemLanguage)) {
            Pattern p1 = Pattern
                    .compile("[\u4e00-\u9fa5\u0800-\u4e00\\s!-~\u00a5\u00a1\u00a3\u00a5\u00a8\u300a\u00ad\u00b4\u00b7\u00b8\u3008\u00bf\u00c1-\u00d6\u00d8-\u00f6\u00f9-\u00ff\u0131\u0141\u0142\u0152\u0153\u0160\u0161\u0178]+");
            Pattern p2 = Pattern
                    .compile("[\\s!-~\u00a5\u00a1\u00a3\u00a5\u00a8\u300a\u00ad\u00b4\u00b7\u00b8\u3008\u00bf\u00c1-\u00d6\u00d8-\u00f6\u00f9-\u00ff\u0131\u0141\u0142\u0152\u0153\u0160\u0161\u0178]+");
            // p1 accepts every character p2 accepts plus further ranges, so a string that matches
            // p1 but not p2 uses at least one character outside p2's set; either string doing so
            // selects the default typeface.
            if (str != null && p1.matcher(str).matches() && !p2.matcher(str).matches()
                    || mode_str != null && p1.matcher(mode_str).matches() && !p2.matcher(mode_str).matches()) {
                //has cn
                LogUtil.d(TAG, "setModeAndLabelTypeFace  has cn");
                mCameraLabelHasCN = true;
            } else if (str != null && p2.matcher(str).matches()
                    && mode_str != null && p2.matcher(mode_str).matches()) {
                // English character
                LogUtil.d(TAG, "setModeAndLabelTypeFace  has no cn");
                mCameraLabelHasCN = false;
            } else if (str != null && p2.matcher(str).matches() && mode_str.contains("-")) {
                LogUtil.d(TAG, "setModeAndLabelTypeFace  has no cn");
                mCameraLabelHasCN = false;
            }
            // The shared block after this if/else runs afterwards with the same flag and sets the
            // typefaces again, so its choice is the one left on the views.
            if (mCameraLabelHasCN) {
                LogUtil.d(TAG, "setModeAndLabelTypeFace default");
                Typeface nDotTypeface = Typeface.create("default", Typeface.NORMAL);
                mCameraLabel.setTypeface(nDotTypeface);
                mCameraMode.setTypeface(nDotTypeface);
                mCameraLabel.setTextSize(10);
                mCameraMode.setTextSize(10);
            } else {
                LogUtil.d(TAG, "setModeAndLabelTypeFace NDOT CCA");
                Typeface nDotTypeface = Typeface.create("ndot", Typeface.NORMAL);
                mCameraLabel.setTypeface(nDotTypeface);
                mCameraMode.setTypeface(nDotTypeface);
            }
        }else{
            // For Japanese the characters are not checked; the dot typeface is chosen only when
            // NTFontUtils reports support for the language, otherwise the true set by the locale
            // check stays.
            if(NTFontUtils.isNdotFontSupportLanguage() && "ja".equals(systemLanguage)) {
                //set NDOT
                mCameraLabelHasCN = false;
                LogUtil.d(TAG, "setModeAndLabelTypeFace  Locale language is jp");
            }
        }
        if (mCameraLabelHasCN) {
            LogUtil.d(TAG, "setModeAndLabelTypeFace default");
            Typeface nDotTypeface = Typeface.create("default", Typeface.NORMAL);
            mCameraLabel.setTypeface(nDotTypeface);
            mCameraMode.setTypeface(nDotTypeface);
            mCameraLabel.setTextSize(10);
            mCameraMode.setTextSize(10);
        } else {
            LogUtil.d(TAG, "setModeAndLabelTypeFace NDOT CCA2");
            // The dot typeface name is taken from NTFontUtils for the current language.
            Typeface nDotTypeface = Typeface.create(NTFontUtils.getNdotExpectTextTypeface(systemLanguage), Typeface.NORMAL);
            mCameraLabel.setTypeface(nDotTypeface);
            mCameraMode.setTypeface(nDotTypeface);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");

        // Each widget has its own preferences file; for example widget 7 uses KEY_CAMERA_WIDGET
        // followed by "_7".
        String sharepreferenceName = CameraConfigFragment.KEY_CAMERA_WIDGET + "_" + mWidgetId;
        // Assigning this field is what lets the label and mode observers start updating the
        // preview.
        mCameraWidgetData = getSharedPreferences(sharepreferenceName, Context.MODE_PRIVATE);

        String label_str = mCameraWidgetData.getString(CameraConfigFragment.KEY_CAMERA_MODE_LABEL, getString(R.string.camera_label_default));
        String entry_str = mCameraWidgetData.getString(CameraConfigFragment.KEY_CAMERA_MODE_ENTRY,getString(R.string.camera_mode_photo_entry_default));
        String entry_index_str = mCameraWidgetData.getString(CameraConfigFragment.KEY_CAMERA_MODE_ENTRY_INDEX, "0");
        String mode_str = mCameraWidgetData.getString(CameraConfigFragment.KEY_CAMERA_MODE_VALUE,getString(R.string.camera_mode_photo_value_default));
        String quality_str = mCameraWidgetData.getString(CameraConfigFragment.KEY_CAMERA_MODE_QUALITY_VALUE,getResources().getString(R.string.camera_quality_value_default));
        String[] modeList = getResources().getStringArray(R.array.camera_mode_entries);
	// The preview is skipped only when both label and entry are empty; the mode text comes from
	// the entry index, not from entry_str.
	if(!label_str.isEmpty() || !entry_str.isEmpty()) {
            setModeAndLabelTypeFace(label_str, modeList[Integer.valueOf(entry_index_str)]);
            mCameraLabel.setText(label_str);
            mCameraMode.setText(modeList[Integer.valueOf(entry_index_str)]);
        }
        String lens_str = mCameraWidgetData.getString(CameraConfigFragment.KEY_CAMERA_MODE_LENS_VALUE,getString(R.string.camera_mode_lens_value_default));

        //Zoom items are set with default value for front and back respectively
        String default_zoom_value = "";
        String zoom_value = "";
        // The stored zoom is kept only if it is among the product's zoom options for this mode and
        // lens; otherwise a threshold from ProductConfig is shown.
        if(lens_str.equals(CameraConfig.CAMERA_LENS_FRONT)) {
            default_zoom_value = mCameraWidgetData.getString(CameraConfigFragment.KEY_CAMERA_MODE_FRONT_ZOOM_ENTRY, getString(R.string.camera_front_zoom_entry_default));
            List<String> FrontZoomList = ZoomConfigFactory.getConfigStrategy(ProductConfig.getProductName()).getZoomOptions(mode_str, CameraConfig.CAMERA_LENS_FRONT, false, false);
            if(!FrontZoomList.contains(default_zoom_value)) {
                zoom_value = ProductConfig.frontFocalLenthDefaultThreshold;
                // Video, timelapse and portrait use a separate front threshold.
                if (mode_str.equals(CameraConfig.CAMERA_SUBMODE_VIDEO) || mode_str.equals(CameraConfig.CAMERA_SUBMODE_TIMELAPSE) || mode_str.equals(CameraConfig.CAMERA_SUBMODE_PORTRAIT)) {
                    zoom_value = ProductConfig.frontFocalLenthVidTimThreshold;
                }
            } else {
                zoom_value = default_zoom_value;
            }
        } else {
            // The macro entry has its own default back zoom when nothing is stored.
            if(entry_str.equals(getString(R.string.macro_mode))) {
                default_zoom_value = mCameraWidgetData.getString(CameraConfigFragment.KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, getString(R.string.camera_back_macro_zoom_entry_default));
            } else {
                default_zoom_value = mCameraWidgetData.getString(CameraConfigFragment.KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, getString(R.string.camera_back_zoom_entry_default));
            }
            List<String> BackZoomList = ZoomConfigFactory.getConfigStrategy(ProductConfig.getProductName()).getZoomOptions(mode_str, CameraConfig.CAMERA_LENS_BACK, false, false);
            // macro mode keeps its stored zoom value even when it is not among the options
            if(!BackZoomList.contains(default_zoom_value) && !entry_str.equals(getString(R.string.macro_mode))) {
                zoom_value = ProductConfig.backFocalLenthDefaultThreshold;
                // A quality value of "1", or an entry equal to the pano submode, uses the
                // high-quality or pano threshold instead of the plain back default.
                if((quality_str.equals("1")) || (entry_str.equals(CameraConfig.CAMERA_SUBMODE_PANO))) {
                    zoom_value = ProductConfig.backFocalLenthHighQualityPanoThreshold;
                }
            } else {
                zoom_value = default_zoom_value;
            }
        }
        // Empty only when the stored or default value was empty; otherwise the value is shown as
        // in the observer and needs at least two characters.
        if(!zoom_value.isEmpty()) {
            mCameraFocalLength.setText(zoom_value.substring(0,2));
        }
        // Letting the scroll view take focus before its descendants and then requesting focus
        // keeps any child from taking it on resume, and scrollTo returns the preview to the top.
        mScrollView.setDescendantFocusability(NestedScrollView.FOCUS_BEFORE_DESCENDANTS);
        mScrollView.setFocusable(true);
        mScrollView.setFocusableInTouchMode(true);
        mScrollView.requestFocus();
        mScrollView.scrollTo(0, 0);
    }

    /**
     * onCreate calls this both before and after the action bar is set up, and each call applies
     * the typeface to the expanded and collapsed titles.
     */
    private void setNDotTitle() {
        Typeface nDotTypeface = NTFontUtils.getNTypeFace();
        mToolLayout =  findViewById(R.id.collapsing_toolbar);
        mToolLayout.setExpandedTitleTypeface(nDotTypeface);
        mToolLayout.setCollapsedTitleTypeface(nDotTypeface);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rounds the corners by drawing an opaque rounded rectangle into a transparent ARGB_8888
     * bitmap of the same size, then drawing the source with SRC_IN so only pixels inside the
     * rectangle remain; roundPx is the corner radius in pixels.
     */
    private Bitmap bimapRound(Bitmap bitmap, float roundPx){
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        //set up output rectangle area
        Rect rect = new Rect(0, 0, bitmap.getWidth(),
                bitmap.getHeight());

        RectF rectF = new RectF(rect);

        // Keeps the area outside the rounded rectangle fully transparent.
        canvas.drawARGB(0, 0, 0, 0);
        //draw rounded rectangle
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // This mode draws source graphics where the source and target graphics overlap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Returns the centred square whose side is the shorter dimension; for example 400x300 gives
     * size 300, retX 50 and retY 0, so a 300x300 crop.
     */
    public static Bitmap cropBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int size = w < h ? w : h;
        int retX = (bitmap.getWidth() - size) / 2;
        int retY = (bitmap.getHeight() - size) / 2;
        return Bitmap.createBitmap(bitmap, retX, retY, size, size);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtil.i(TAG, "onTouchEvent  event = " + event.getAction());
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Apart from logging, the result is whatever the activity's own onTouchEvent returns for
        // this event.
        LogUtil.e(TAG, "onTouch  event = " + event.getAction());
        switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN:
            LogUtil.d(TAG, "onTouch onTouchEvent ACTION_DOWN");
            break;

        case MotionEvent.ACTION_MOVE:
            LogUtil.d(TAG, "onTouch onTouchEvent ACTION_MOVE");
            break;

        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onTranslucent(float alpha) {

    }
}
