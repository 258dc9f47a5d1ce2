/*
 * Shows and hides a drop-down settings menu over the camera screen, backed by a vertical list of
 * level-one list preferences plus a trailing null row that opens more settings. Each update of the
 * view model's top-setting list refills mListPreferences, publishes the self-timer value and
 * animates the list height to 56dp per row. Item taps write the chosen value back through the
 * camera UI, send a toast event and may reset the automatic scene result. A tap on the background
 * or a fast upward fling on the list asks the camera UI to close the menu, while background flings
 * go to its fling handler. show and hide play the entry and exit animations.
 */
package com.taltato.camera.ui.uinode;

import android.animation.ValueAnimator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.adapter.CenterMenuAdapter;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractUINode;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.DataRepository;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.ContextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraCenterMenuUINode extends AbstractUINode {
    private static final String TAG = "CameraCenterMenuUINode";

    private RecyclerView mRvCenterMenu;
    private View mBackground;

    private CenterMenuAdapter mCenterMenuAdapter;
    /**
     * Refilled in place by the observer below and never replaced; a null element stands for the
     * more-settings row.
     */
    private List<ListPreference> mListPreferences = new ArrayList<>();
    private GestureDetector mGestureDetector;
    private ViewConfiguration mViewConfiguration;

    public CameraCenterMenuUINode(ViewGroup parent, CameraUIContext context, UiEventProxy proxy) {
        super(parent, context, proxy);
        initUINode(parent);
    }

    /**
     * mViewConfiguration is read only inside the list's fling listener, so assigning it after the
     * listeners are installed is enough.
     */
    @Override
    public void initUINode(ViewGroup parent) {
        super.initUINode(parent);
        initUiNodeComponent();
        mViewConfiguration = ViewConfiguration.get(mCameraUI.getActivity());
    }

    /**
     * Maps the chosen value to a state code sent with the preference's toast id. For stabilization
     * the code is 2 for super, 1 for standard and 0 otherwise; for flash it is 1 for led; for any
     * other key it is 1 for on. When the toast id is 0 or less the code stays 0, but the message
     * is still sent.
     */
    private void handleFunctionStateChange(ListPreference listPreference) {
        int uiEvent = 0;
        int toastEvent = listPreference.getToastId();
        if (toastEvent > 0) {
            if ("pref_video_stabilization_key".equals(listPreference.getKey())) {
                if ("super".equals(listPreference.getValue())) {
                    uiEvent = 2;
                }else if(!"standard".equals(listPreference.getValue())) {
                    uiEvent = 0;
                }else {
                    uiEvent = 1;
                }
            } else if ("pref_camera_flashmode_key".equals(listPreference.getKey())) {
                if ("led".equals(listPreference.getValue())) {
                    uiEvent = 1;
                }else {
                    uiEvent = 0;
                }
            } else {
                uiEvent = ("on".equals(listPreference.getValue()) ? 1 : 0);
            }
        }
        mCameraUI.sendMessageToUi(toastEvent, uiEvent, 0, null);
    }

    protected void initUiNodeComponent() {
        mRvCenterMenu = mParent.findViewById(R.id.rv_center_menu);
        mBackground = mParent.findViewById(R.id.center_menu_background);
        mContentView = mRvCenterMenu;
        // Scrolling is disabled both ways; instead the observer below sizes the list's height to
        // fit every row.
        mRvCenterMenu.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });
        mCenterMenuAdapter = new CenterMenuAdapter(new CenterMenuListener() {
            @Override
            public boolean isUIAccessible() {
                return mCameraUI.isUIAccessible();
            }

            @Override
            public void onItemClick(String key, ListPreference pref) {
                // The null row at the end opens the full settings screen.
                if (pref == null) {
                    mCameraUI.showMoreSettings();
                } else {
                    String preferKey = pref.getKey();
                    mCameraUI.setPreferenceValueToKey(preferKey, key);

                    // The self-timer choice is also published as the view model's shutter timer
                    // value.
                    if ("pref_camera_self_timer_key".equals(preferKey)) {
                        mViewModel.getShutterTimerValue().setValue(key);
                    }
                    handleFunctionStateChange(pref);

                    // When the automatic scene result is night or text and the changed key is in
                    // that scene's mutex list, the scene result is reset.
                    String asdSceneName = mCameraUI.getSettingContext().getPreferenceValueFromKey("pref_asd_select_result_key");
                    boolean needResetAsdSelectedScene = false;
                    if (AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(asdSceneName)) {
                        List<String> asdNightSmbMutexList = Arrays.asList(AsdHelper.SMB_MUTEX_IN_ASD_NIGHT);
                        needResetAsdSelectedScene = asdNightSmbMutexList.contains(preferKey);
                    } else if (AsdHelper.AsdSceneType.TEXT.getTypeName().equals(asdSceneName)) {
                        List<String> asdTextSmbMutexList = Arrays.asList(AsdHelper.SMB_MUTEX_IN_ASD_TEXT);
                        needResetAsdSelectedScene = asdTextSmbMutexList.contains(preferKey);
                    }
                    if (needResetAsdSelectedScene) {
                        mCameraUI.getSettingContext().getCameraPreference("pref_asd_select_result_key").resetValue();
                    }
                }
            }
        });
        mRvCenterMenu.setAdapter(mCenterMenuAdapter);
        mCenterMenuAdapter.setListPreferences(mListPreferences);
        mViewModel.getTopSettingPrefList().observe(mCameraUI.getActivity(), (DataRepository dataRepository) -> {
            // Updates that arrive before the list exists, or that carry no data, are ignored.
            if (mRvCenterMenu == null || dataRepository == null) {
                return;
            }
            List<CameraPreference> cameraPreferences = dataRepository.getAll();
            mListPreferences.clear();
            ListPreference listPreference = null;
            for (CameraPreference cameraPreference: cameraPreferences) {
                // Only enabled list preferences at level 1 are shown, in the repository's order.
                if (cameraPreference instanceof ListPreference
                        && ((ListPreference) cameraPreference).isEnabled()
                        && ((ListPreference) cameraPreference).getLevel() == 1) {
                    mListPreferences.add((ListPreference) cameraPreference);
                    if ("pref_camera_self_timer_key".equals(((ListPreference) cameraPreference).getKey())) {
                        listPreference = (ListPreference) cameraPreference;
                    }
                }
            }
            // Publishes "0" when no self-timer preference is shown, otherwise its current value.
            mViewModel.getShutterTimerValue().setValue(listPreference == null ? "0" : listPreference.getValue());
            if (!isThirdParty()) {
                mListPreferences.add(null);
            }
            // Animates over 200 ms from the measured height to 56dp per row; for example, four
            // settings plus the more row give 5 × 56dp = 280dp.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(mRvCenterMenu.getMeasuredHeight(), mListPreferences.size() * ContextUtil.dp2px(56));
            valueAnimator.addUpdateListener(animation -> {
                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mRvCenterMenu.getLayoutParams();
                layoutParams.height = value;
                mRvCenterMenu.setLayoutParams(layoutParams);
            });
            valueAnimator.setDuration(200);
            valueAnimator.start();
            // The adapter is notified at once, while the height animation is still running.
            mCenterMenuAdapter.notifyDataSetChanged();
        });
        // Background gestures: flings go to the camera UI's fling handler with horizontal speed
        // forced to 0, and a single tap closes the menu.
        mGestureDetector = new GestureDetector(mCameraUI.getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return mCameraUI.onFling(e1, e2, 0, velocityY);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                mCameraUI.handleCameraCenterMenuUINodeChange(false);
                return false;
            }
        }, null, true);
        mBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                // Consumes every touch on the background.
                return true;
            }
        });
        mRvCenterMenu.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                // Only flings faster than ten times the platform minimum fling velocity close the
                // menu; with a 50 px/s minimum the threshold is 500 px/s. Every fling is reported
                // as handled.
                if (velocityY > mViewConfiguration.getScaledMinimumFlingVelocity() * 10) {
                    mCameraUI.handleCameraCenterMenuUINodeChange(false);
                }
                return true;
            }
        });
        // The list cannot scroll, so it never flings by itself. Flings on it are detected here and
        // handed to the fling listener above, with the list's own sign convention.
        final GestureDetector listFlingDetector = new GestureDetector(mCameraUI.getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                RecyclerView.OnFlingListener listener = mRvCenterMenu.getOnFlingListener();
                // Negation turns an upward swipe, which the detector reports as a negative
                // velocityY, into a positive value that can pass the closing threshold above.
                return listener != null && listener.onFling((int) -velocityX, (int) -velocityY);
            }
        });
        mRvCenterMenu.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                listFlingDetector.onTouchEvent(e);
                // Returns false so the rows still receive the touches.
                return false;
            }
        });
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        if (mContentView != null) {
            Utils.setOrientation(mContentView, orientation, true);
        }
    }

    @Override
    public void show() {
        super.show();

        mBackground.bringToFront();
        mContentView.bringToFront();

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(200);
        animationSet.setInterpolator(new DecelerateInterpolator());

        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -ContextUtil.dp2px(48), 0);

        ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);

        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);

        mRvCenterMenu.startAnimation(animationSet);
        mBackground.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        mShowing = false;
        mBackground.setVisibility(View.GONE);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(150);
        animationSet.setInterpolator(new DecelerateInterpolator());

        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -ContextUtil.dp2px(24));
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.75f, 1f, 0.75f,
                                                Animation.RELATIVE_TO_SELF, 1f,
                                                Animation.RELATIVE_TO_SELF, 0f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);

        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mRvCenterMenu.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        mRvCenterMenu.startAnimation(animationSet);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mShowing) {
            mCameraUI.handleCameraCenterMenuUINodeChange(false);
            mShowing = false;
            mBackground.setVisibility(View.GONE);
            mRvCenterMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards value changes to the adapter; does nothing before the adapter exists.
     */
    public void onPreferenceChanged(String prefKey, String currentValue) {
        if (mCenterMenuAdapter != null) {
            mCenterMenuAdapter.onPreferenceChanged(prefKey, currentValue);
        }
    }



    /**
     * Callbacks from the adapter. onItemClick receives the chosen value and its preference, or a
     * null preference for the more-settings row.
     */
    public interface CenterMenuListener {
        boolean isUIAccessible();
        void onItemClick(String value, ListPreference pref);
    }
}
