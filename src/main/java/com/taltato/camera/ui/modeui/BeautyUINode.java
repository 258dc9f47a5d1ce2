/*
 * Builds the face-beauty panel, where five tabs each reveal one of five seek bars. The seek bar
 * positions are read from preferences through the setting context and written back to it.
 * onModeOpen inflates and wires the layout once through initAfterInflate, then loads the values
 * through initSeekbar on every open. onRefreshData reloads those values, but only after the first
 * inflation. An expand/collapse switch slides the tab row in or out with a clipped translate
 * animation, and its view tag records which direction the next click takes.
 */
package com.taltato.camera.ui.modeui;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.commonui.CustomSeekBar;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uipackage.CameraAnimationManager;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.preference.DataRepository;

public class BeautyUINode extends AbstractModeUINode{

    private static final String TAG = "BeautyUINode";

    /**
     * Tag values for the expand switch: EXPAND means the tab row is hidden and the next click
     * shows it, while COLLAPSE means the next click hides it.
     */
    private static final int SWITCH_TAG_EXPAND = 0;
    private static final int SWITCH_TAG_COLLAPSE = 1;

    private ViewGroup mFaceBeautyLayout;

    private View mSkinSmoothTab;
    private View mEyesBiggerTab;
    private View mFaceThinTab;
    private View mWhiteningTab;
    private View mRosyTab;

    private CustomSeekBar mCustomSkinSeek;
    private CustomSeekBar mCustomWhiteningSeek;
    private CustomSeekBar mCustomRosySeek;
    private CustomSeekBar mCustomEyesSeek;
    private CustomSeekBar mCustomThinSeek;
    private DataRepository mDataRepository;
    private ViewGroup mCustomSeekBarGroup;

    private ViewGroup mTabs;

    private ImageView mTabsExpendSwitch;

    /**
     * Same key strings that initSeekbar reads and the seek bar listener writes, so a key renamed
     * here must also be renamed in both of those places.
     */
    private final String[] keys = new String[]{
            "pref_fb_smoothskin_key", "pref_fb_whitening_key",
            "pref_fb_rosy_key", "pref_fb_bigeye_key",
            "pref_fb_thinface_key"};


    public BeautyUINode(ViewGroup parent, CameraUIContext context, UiEventProxy scheduler) {
        super(parent, context, scheduler);
    }

    /**
     * Parses each stored value as a decimal integer and applies it to its seek bar, so the views
     * must already be inflated. A non-numeric stored value makes parseInt throw. When no
     * repository comes back, the bars keep their current progress.
     */
    private void initSeekbar() {
        mDataRepository = mSettingContext.getDataRepository(keys);

        if (mDataRepository != null) {
            int skin = Integer.parseInt(mDataRepository.get("pref_fb_smoothskin_key").getValue());
            int white = Integer.parseInt(mDataRepository.get("pref_fb_whitening_key").getValue());
            int rosy = Integer.parseInt(mDataRepository.get("pref_fb_rosy_key").getValue());
            int bigEye = Integer.parseInt(mDataRepository.get("pref_fb_bigeye_key").getValue());
            int thinFace = Integer.parseInt(mDataRepository.get("pref_fb_thinface_key").getValue());

            mCustomSkinSeek.setProgress(skin);
            mCustomWhiteningSeek.setProgress(white);
            mCustomRosySeek.setProgress(rosy);
            mCustomEyesSeek.setProgress(bigEye);
            mCustomThinSeek.setProgress(thinFace);
        }
    }

    @Override
    public void onRefreshData() {
        super.onRefreshData();
        // Before the first onModeOpen the seek bars are still null, so reloading is skipped until
        // the layout exists.
        if (mContentView != null) {
            initSeekbar();
        }
    }

    private void initAfterInflate() {
        mTabs = mFaceBeautyLayout.findViewById(R.id.tabs);
        // When isBottomMode(1) is false, the tab row height is forced to bottom_mode_height. That
        // layout height is later the slide distance in translateAnim and one term of
        // getSubPanelHeight.
        if(!mCameraUI.isBottomMode(1)) {
            ViewGroup.LayoutParams params = mTabs.getLayoutParams();
            params.height = mTabs.getResources().getDimensionPixelSize(R.dimen.bottom_mode_height);
            mTabs.setLayoutParams(params);
        }

        mCustomSeekBarGroup = mFaceBeautyLayout.findViewById(R.id.seek_bar_group);
        // init tab
        mSkinSmoothTab = mFaceBeautyLayout.findViewById(R.id.skin_tab);
        mEyesBiggerTab = mFaceBeautyLayout.findViewById(R.id.eyes_tab);
        mFaceThinTab = mFaceBeautyLayout.findViewById(R.id.face_tab);
        mWhiteningTab = mFaceBeautyLayout.findViewById(R.id.whitening_tab);
        mRosyTab = mFaceBeautyLayout.findViewById(R.id.rosy_tab);

        mSkinSmoothTab.setOnClickListener(mBeautyCustomOnClickListener);
        mEyesBiggerTab.setOnClickListener(mBeautyCustomOnClickListener);
        mFaceThinTab.setOnClickListener(mBeautyCustomOnClickListener);
        mWhiteningTab.setOnClickListener(mBeautyCustomOnClickListener);
        mRosyTab.setOnClickListener(mBeautyCustomOnClickListener);

        // Only the tab selection is set here. Which seek bar is visible comes from the layout
        // until the first tab click calls showDegreeSettingsLayout.
        mEyesBiggerTab.setSelected(false);
        mFaceThinTab.setSelected(false);
        mWhiteningTab.setSelected(false);
        mRosyTab.setSelected(false);
        mSkinSmoothTab.setSelected(true);

        mCustomSkinSeek = (CustomSeekBar) mFaceBeautyLayout.findViewById(R.id.skin_smooth_seek_bar);
        mCustomSkinSeek.setOnSeekBarChangeListener(mProgressChangedListener);
        mCustomEyesSeek = (CustomSeekBar) mFaceBeautyLayout.findViewById(R.id.eyes_bigger_seek_bar);
        mCustomEyesSeek.setOnSeekBarChangeListener(mProgressChangedListener);
        mCustomThinSeek = (CustomSeekBar) mFaceBeautyLayout.findViewById(R.id.thin_face_seek_bar);
        mCustomThinSeek.setOnSeekBarChangeListener(mProgressChangedListener);
        mCustomWhiteningSeek = (CustomSeekBar) mFaceBeautyLayout.findViewById(R.id.whitening_seek_bar);
        mCustomWhiteningSeek.setOnSeekBarChangeListener(mProgressChangedListener);
        mCustomRosySeek = (CustomSeekBar) mFaceBeautyLayout.findViewById(R.id.rosy_seek_bar);
        mCustomRosySeek.setOnSeekBarChangeListener(mProgressChangedListener);

        mTabsExpendSwitch = mFaceBeautyLayout.findViewById(R.id.tabs_expend_switch);

        // The initial tag mirrors the tab row's visibility from the layout: a visible row means
        // the first click collapses it.
        if (mTabs.getVisibility() == View.VISIBLE) {
            mTabsExpendSwitch.setTag(SWITCH_TAG_COLLAPSE);
        } else {
            mTabsExpendSwitch.setTag(SWITCH_TAG_EXPAND);
        }
        mTabsExpendSwitch.setOnClickListener(mTabsExpandOnClickListener);

    }

    /**
     * All five tabs share this one listener. Comparing each tab's id with the clicked id selects
     * exactly the clicked tab and deselects the other four.
     */
    private View.OnClickListener mBeautyCustomOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            showDegreeSettingsLayout(id);

            mSkinSmoothTab.setSelected(mSkinSmoothTab.getId() == id);
            mFaceThinTab.setSelected(mFaceThinTab.getId() == id);
            mEyesBiggerTab.setSelected(mEyesBiggerTab.getId() == id);
            mRosyTab.setSelected(mRosyTab.getId() == id);
            mWhiteningTab.setSelected(mWhiteningTab.getId() == id);
        }
    };

    /**
     * The argument is a view id, not an index. Each bar becomes VISIBLE only when the id matches
     * its own tab, so any other id hides all five.
     */
    private void showDegreeSettingsLayout(int index) {
        mCustomSkinSeek.setVisibility(index == R.id.skin_tab ? View.VISIBLE : View.GONE);
        mCustomEyesSeek.setVisibility(index == R.id.eyes_tab ? View.VISIBLE : View.GONE);
        mCustomThinSeek.setVisibility(index == R.id.face_tab ? View.VISIBLE : View.GONE);
        mCustomWhiteningSeek.setVisibility(index == R.id.whitening_tab ? View.VISIBLE : View.GONE);
        mCustomRosySeek.setVisibility(index == R.id.rosy_tab ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        Utils.setOrientation(mContentView, orientation, true);
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup parent) {
        // The content view is kept across opens, so inflation and listener wiring run only on the
        // first open, while seek bar values reload on every open.
        mHasClosedNode = false;
        if (mContentView == null) {
            mFaceBeautyLayout = (ViewGroup) mInflater.inflate(R.layout.beauty_ui_layout, mParent, false);
            initAfterInflate();
            mContentView = mFaceBeautyLayout;
        }

        initSeekbar();
        return mContentView;
    }


    @Override
    public void onModeClose() {
        mHasClosedNode = true;
    }


    @Override
    public void onImageCaptureStart() {
        // Hides the whole parent container for the length of the capture, and onImageCaptureEnd
        // makes it visible again.
        mParent.setVisibility(View.INVISIBLE);
        mCameraUI.onImageProcessingStarted();
    }

    @Override
    public void onImageCaptureEnd() {
        mParent.setVisibility(View.VISIBLE);
        mCameraUI.onImageProcessingStopped();
    }

    @Override
    public void handleModeMessage(int type, int arg1, Object obj) {
        
    }

    @Override
    public float getSubPanelHeight() {
        // Adds the declared LayoutParams heights of the seek bar group and the tab row, counting
        // each only while it is VISIBLE. For example, a group of 100 plus a visible row of 80
        // gives 180, or 100 once the row is GONE. Before inflation it returns 0.
        int subPanelHeight = 0;
        if (mFaceBeautyLayout != null) {
            View subPanel = mFaceBeautyLayout.findViewById(R.id.seek_bar_group);
            if(subPanel != null && subPanel.getVisibility() == View.VISIBLE) {
                subPanelHeight += subPanel.getLayoutParams().height;
            }
            View mBarView = mFaceBeautyLayout.findViewById(R.id.tabs);
            if(mBarView != null && mBarView.getVisibility() == View.VISIBLE) {
                subPanelHeight += mBarView.getLayoutParams().height;
            }
        }
        return subPanelHeight;
    }

    @Override
    public boolean isHasPanelMode() {
        return true;
    }

    @Override
    public void onModeUiHide() {
        uninit(0);
    }

    @Override
    public void onModeUiShow() {
        show(mAnimType);
    }

    private final View.OnClickListener mTabsExpandOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The switch stays disabled until onAnimEnd re-enables it, so taps during a slide
            // cannot start a second animation. The tag picks the direction, then flips along with
            // the icon.
            mTabsExpendSwitch.setEnabled(false);
            if (SWITCH_TAG_EXPAND == (int) v.getTag()) {
                translateAnim(mTabs, true);
                v.setTag(SWITCH_TAG_COLLAPSE);
                mTabsExpendSwitch.setImageResource(R.drawable.collapse_icon);
            } else if (SWITCH_TAG_COLLAPSE == (int) v.getTag()) {
                translateAnim(mTabs, false);
                v.setTag(SWITCH_TAG_EXPAND);
                mTabsExpendSwitch.setImageResource(R.drawable.expend_icon);
            }
        }
    };

    /**
     * Animates the view between an offset equal to its layout height and 0. With a height of 120,
     * showing runs 120 to 0 and hiding runs 0 to 120. A parent that is not a View would fail the
     * cast, and a null parent is only skipped in the callbacks.
     */
    private void translateAnim(View viewTranslate, boolean show) {
        View parent = ((View)viewTranslate.getParent());
        final CameraAnimationManager.DefaultAnimCallback animCallback = new CameraAnimationManager.DefaultAnimCallback() {

            @Override
            public void onAnimUpdate(View v, ValueAnimator va) {
                super.onAnimUpdate(v, va);
                float translateY = (float) va.getAnimatedValue();
                if (parent != null) {
                    // Clips the parent to a rectangle whose top edge follows the animated offset
                    // and whose size is the tab row's measured size. onAnimEnd clears this clip.
                    parent.setClipBounds(new Rect(0, (int) translateY, viewTranslate.getMeasuredWidth(), viewTranslate.getMeasuredHeight()));
                }
            }

            @Override
            public void onAnimBegin() {
                super.onAnimBegin();
                // When showing, the row becomes visible at the start so it is drawn while it
                // slides in. When hiding, it stays visible until onAnimEnd sets it GONE.
                if (show) {
                    viewTranslate.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimEnd() {
                super.onAnimEnd();
                mTabsExpendSwitch.setEnabled(true);
                viewTranslate.setVisibility(show ? View.VISIBLE : View.GONE);

                if (parent != null) {
                    parent.setClipBounds(null);
                }

                /// change background
                if (mParent != null) {
                    // Reverses the colour swap made before the animation: the container gets the
                    // bottom background back, and the two sliding parts return to transparent.
                    mParent.setBackgroundColor(mParent.getResources().getColor(R.color.bottom_mode_background, null));
                }
                mCustomSeekBarGroup.setBackgroundColor(Color.TRANSPARENT);
                viewTranslate.setBackgroundColor(Color.TRANSPARENT);
            }
        };

        /// change background
        if (mParent != null) {
            // While the animation runs, the container is transparent and the seek bar group and
            // tab row carry the bottom background colour themselves.
            mParent.setBackgroundColor(Color.TRANSPARENT);
        }
        mCustomSeekBarGroup.setBackgroundColor(mCustomSeekBarGroup.getResources().getColor(R.color.bottom_mode_background, null));
        viewTranslate.setBackgroundColor(viewTranslate.getResources().getColor(R.color.bottom_mode_background, null));

        if (show) {
            CameraAnimationManager.translateAnim(viewTranslate, viewTranslate.getLayoutParams().height, 0.0F, animCallback);
        } else {
            CameraAnimationManager.translateAnim(viewTranslate, 0.0F, viewTranslate.getLayoutParams().height, animCallback);
        }
    }

    private final CustomSeekBar.OnSeekBarChangeListener mProgressChangedListener = new CustomSeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(CustomSeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Skips changes that do not come from the user, such as setProgress in initSeekbar, so
            // loading stored values never writes them back.
            if (!fromUser) {
                return;
            }
            // Matches the bar by identity to pick its key. Progress is stored as a decimal string,
            // the format initSeekbar parses back.
            if (seekBar == mCustomEyesSeek) {
                mSettingContext.setPreferenceValueToKey("pref_fb_bigeye_key", String.valueOf(progress));
            } else if(seekBar == mCustomRosySeek){
                mSettingContext.setPreferenceValueToKey("pref_fb_rosy_key", String.valueOf(progress));
            } else if (seekBar == mCustomSkinSeek) {
                mSettingContext.setPreferenceValueToKey("pref_fb_smoothskin_key", String.valueOf(progress));
            }else if(seekBar == mCustomThinSeek){
                mSettingContext.setPreferenceValueToKey("pref_fb_thinface_key", String.valueOf(progress));
            }else if(seekBar == mCustomWhiteningSeek){
                mSettingContext.setPreferenceValueToKey("pref_fb_whitening_key", String.valueOf(progress));
            }
        }
    };

}
