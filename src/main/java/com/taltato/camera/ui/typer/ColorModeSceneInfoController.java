/*
 * Drives a status label and a typewriter text view through four states: hidden, detecting with
 * cycling dots, typing a scene description, and idle. Scene codes arrive through updateScene,
 * which posts state changes to the parent layout or schedules them with delays. A delayed runnable
 * moves detecting to typing, and the type-changed listener moves typing to idle, possibly
 * scheduling a return to detecting. Leaving a shown description fades its alpha, then collapses
 * its height to zero and hides it. mSceneState is only assigned inside changeStatus, and typing
 * shows text for whatever mCurrentScene holds at that moment.
 */
package com.taltato.camera.ui.typer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams;

import com.taltato.camera.R;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SystemProperties;

import java.util.HashMap;
import java.util.Objects;
import java.util.Random;

public class ColorModeSceneInfoController {
    private static final String TAG = "ColorModeSceneInfoController";
    /**
     * Time per dot step in ms, read from a system property with 300 as fallback; a full dots cycle
     * lasts four steps, 1200 ms by default.
     */
    private static final long DOTS_INTERVAL = SystemProperties.getInt("com.taltato.camera.color.mode.dots.interval",300);
    private static final long DISAPPEAR_ALPHA_DURATION = SystemProperties.getInt("com.taltato.camera.color.mode.disappear.alpha.duration",300);
    private static final long DISAPPEAR_HEIGHT_DURATION = SystemProperties.getInt("com.taltato.camera.color.mode.disappear.height.duration",600);
    /**
     * How long DETECTING lasts before mFinshDetecingRunnable switches to TYPING.
     */
    private static final int UPDATE_SCENE_DELAY = SystemProperties.getInt("com.taltato.camera.color.mode.update.delay",2000);
    /**
     * Wait before a description whose scene group no longer matches is faded out and detection
     * restarts.
     */
    private static final int TYPING_OR_IDLE_CHANGE_TO_DETECTING_DELAY = SystemProperties.getInt("com.taltato.camera.color.mode.changeToDetecting.delay",1000);
    private static final PathInterpolator sDisappearHeightInterpolator = new PathInterpolator(0.33f, 0f, 0.14f, 1f);
    /**
     * Last code passed to updateScene; "-1" means no scene and maps to empty text.
     */
    private String mCurrentScene = "-1";
    private SceneState mSceneState = SceneState.HIDE;
    /**
     * Suffixes appended to the detecting label in turn, from none up to three dots.
     */
    private final String[] mDetectingDots = new String[]{"", ".", "..", "..."};
    /**
     * Filled once in the constructor from the color mode entries; the "-1" entry maps to a single
     * empty string.
     */
    private final HashMap<String,String[]> mSceneDescMap;
    private final Random descSeed = new Random();
    private final TypewriterTextview mTvSceneInfo;
    private ValueAnimator mSceneInfoDisappearAlphaAnimation;
    private ValueAnimator mSceneInfoDisappearHeightAnimation;
    private ValueAnimator mDetectingDotsAnimation;
    private final TextView mTvStatus;
    private final ConstraintLayout mParent;
    /**
     * Posted with UPDATE_SCENE_DELAY on entering DETECTING, and removed on HIDE or when DETECTING
     * is entered again.
     */
    private final Runnable mFinshDetecingRunnable = new Runnable() {
        @Override
        public void run() {
            changeStatus(SceneState.TYPING);
        }
    };
    /**
     * Cancelling before starting makes the fade rebuild its height collapse from the current
     * height; the DETECTING change keeps the old text, because the state is not HIDE, so it fades
     * instead of vanishing.
     */
    private final Runnable mTypingOrIdleChangeToDetectingRunnable = new Runnable() {
        @Override
        public void run() {
            mTvSceneInfo.stop();
            mSceneInfoDisappearAlphaAnimation.cancel();
            mSceneInfoDisappearAlphaAnimation.start();
            changeStatus(SceneState.DETECTING);
        }
    };

    private ColorModeSceneInfoController(){
        throw new RuntimeException("don't call this method,call with three params method instead.");
    }

    /**
     * The description map is filled first, because typing reads it, and the animators are built
     * before the listener can fire.
     */
    public ColorModeSceneInfoController(ConstraintLayout cl, TextView tvStatus,
            TypewriterTextview tvSceneInfo) {
        mParent = cl;
        mTvStatus = tvStatus;
        mTvSceneInfo = tvSceneInfo;
        mSceneDescMap = new HashMap<>();
        String[] sceneArray = cl.getResources()
                .getStringArray(R.array.pref_color_mode_entries);
        for (String s : sceneArray) {
            int arrayId = getSceneTextGroup(s);
            // Only the "-1" code yields no array id; unknown codes fall back to the outdoor group.
            if(arrayId == -1){
                mSceneDescMap.put(s, new String[]{""});
            }else{
                mSceneDescMap.put(s, mParent.getResources().getStringArray(arrayId));
            }
        }

        initAnimation();
        // The listener's work is posted to the parent view, so state changes happen on its thread;
        // the scene is read when the post runs, not when the listener fires.
        mTvSceneInfo.setOnTypeChangedListener(() -> mParent.post(() -> {
            String s = mCurrentScene;
            LogUtil.d(TAG,"changeStatus IDLE state " + s);
            changeStatus(SceneState.IDLE);
            if (!"-1".equals(s)) {
                // A differing group schedules a return to detecting after
                // TYPING_OR_IDLE_CHANGE_TO_DETECTING_DELAY, replacing any pending one.
                if (!isSameDescGroupAsShowing(s)){
                    LogUtil.d(TAG,"changeStatus IDLE postDelayed ToDetecting");
                    mParent.removeCallbacks(mTypingOrIdleChangeToDetectingRunnable);
                    mParent.postDelayed(mTypingOrIdleChangeToDetectingRunnable, TYPING_OR_IDLE_CHANGE_TO_DETECTING_DELAY);
                }
            }
        }));
    }

    private boolean isSameDescAsShowing(String s) {
        String targetDesc = getSceneTextStr(s);
        String showingDesc = mTvSceneInfo.getShowingSceneInfo();
        return Objects.equals(targetDesc, showingDesc);
    }

    /**
     * Compares codes, not text: with "10000" showing, "10098" counts as different even though both
     * use the outdoor descriptions.
     */
    private boolean isSameDescGroupAsShowing(String s) {
        return Objects.equals(mTvSceneInfo.getScene(), s);
    }

    private void initAnimation() {
        final int startIndex = 0;
        // ofInt(0, 4) reaches 4 at the end of each cycle, so index % endIndex wraps it to 0 (no
        // dots) instead of indexing past the array.
        final int endIndex = mDetectingDots.length;
        mDetectingDotsAnimation = ValueAnimator.ofInt(startIndex, endIndex);
        mDetectingDotsAnimation.setInterpolator(new LinearInterpolator());
        mDetectingDotsAnimation.setRepeatCount(ValueAnimator.INFINITE);
        mDetectingDotsAnimation.setDuration(DOTS_INTERVAL * endIndex);
        mDetectingDotsAnimation.addUpdateListener(animation -> {
            // The label is reset on every frame before appending, so dots never pile up across
            // frames.
            mTvStatus.setText(R.string.color_mode_detecting);
            int index = (int) animation.getAnimatedValue();
            mTvStatus.append(mDetectingDots[index % endIndex]);
        });

        // Fades the description from 1 to 0; its listener creates a fresh height collapse at each
        // start and runs it once the fade ends.
        mSceneInfoDisappearAlphaAnimation = ValueAnimator.ofFloat(1f, 0f);
        mSceneInfoDisappearAlphaAnimation.setInterpolator(new LinearInterpolator());
        mSceneInfoDisappearAlphaAnimation.setDuration(DISAPPEAR_ALPHA_DURATION);
        mSceneInfoDisappearAlphaAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // Android calls onAnimationEnd after onAnimationCancel, so clearing the field here
                // stops the end handler from starting the collapse.
                if (mSceneInfoDisappearHeightAnimation != null
                        && mSceneInfoDisappearHeightAnimation.isRunning()) {
                    mSceneInfoDisappearHeightAnimation.cancel();
                }
                mSceneInfoDisappearHeightAnimation = null;
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mSceneInfoDisappearHeightAnimation != null) {
                    mSceneInfoDisappearHeightAnimation.start();
                }
            }
            @Override
            public void onAnimationStart(Animator animation) {
                // Uses the height at fade start, e.g. 120 px animated down to 0 over
                // DISAPPEAR_HEIGHT_DURATION.
                mSceneInfoDisappearHeightAnimation = ValueAnimator.ofInt(mTvSceneInfo.getHeight(), 0);
                mSceneInfoDisappearHeightAnimation.setInterpolator(sDisappearHeightInterpolator);
                mSceneInfoDisappearHeightAnimation.setDuration(DISAPPEAR_HEIGHT_DURATION);
                mSceneInfoDisappearHeightAnimation.addUpdateListener(animation1 -> {
                    LayoutParams params = (LayoutParams) mTvSceneInfo.getLayoutParams();
                    params.height = (int) animation1.getAnimatedValue();
                    mTvSceneInfo.setLayoutParams(params);
                });
                mSceneInfoDisappearHeightAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Restores WRAP_CONTENT so a later TYPING is not stuck at a partial
                        // height; Android then also calls onAnimationEnd, which hides the view.
                        resetSceneInfoToWrapContent();
                        mSceneInfoDisappearHeightAnimation = null;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The fixed pixel height is replaced by WRAP_CONTENT before hiding, so the
                        // next show measures the text again.
                        resetSceneInfoToWrapContent();
                        mSceneInfoDisappearHeightAnimation = null;
                        mTvSceneInfo.setVisibility(View.GONE);
                    }
                });
            }
        });
        mSceneInfoDisappearAlphaAnimation.addUpdateListener(
                animation -> mTvSceneInfo.setAlpha((float) animation.getAnimatedValue()));
    }

    private void resetSceneInfoToWrapContent() {
        if (mTvSceneInfo != null) {
            LayoutParams paramsfinish = (LayoutParams) mTvSceneInfo.getLayoutParams();
            paramsfinish.height = LayoutParams.WRAP_CONTENT;
            mTvSceneInfo.setLayoutParams(paramsfinish);
        }
    }

    /**
     * All state changes pass through here; callers in this class post it to the parent view.
     */
    public void changeStatus(SceneState newState) {
        // Repeats are ignored, so a second DETECTING neither restarts the dots nor re-arms the
        // typing delay.
        if (mSceneState == newState) {
            return;
        }

        LogUtil.d(TAG, "state change form " + mSceneState + " to " + newState);

        switch (newState) {
            case HIDE:
                // The label is reset so the next DETECTING starts from the detecting text.
                mTvStatus.setText(R.string.color_mode_detecting);
                mTvStatus.setVisibility(View.GONE);

                mTvSceneInfo.setAlpha(1f);
                // Clearing the scene makes isSameDescGroupAsShowing false for every real code
                // after a hide.
                mTvSceneInfo.setScene("-1");
                mTvSceneInfo.updateSceneInfo("");
                resetSceneInfoToWrapContent();

                // Both pending runnables are dropped so nothing revives the view after hiding.
                mParent.removeCallbacks(mFinshDetecingRunnable);
                mParent.removeCallbacks(mTypingOrIdleChangeToDetectingRunnable);
                mTvSceneInfo.setVisibility(View.GONE);

                if (mDetectingDotsAnimation.isRunning()) {
                    mDetectingDotsAnimation.cancel();
                }

                if (mSceneInfoDisappearAlphaAnimation != null
                        && mSceneInfoDisappearAlphaAnimation.isRunning()) {
                    mSceneInfoDisappearAlphaAnimation.cancel();
                }

                if (mSceneInfoDisappearHeightAnimation != null
                        && mSceneInfoDisappearHeightAnimation.isRunning()) {
                    mSceneInfoDisappearHeightAnimation.cancel();
                }
                mSceneState = newState;
                break;
            case DETECTING:
                // Cancel then start restarts the dots from none.
                mDetectingDotsAnimation.cancel();
                mDetectingDotsAnimation.start();
                mTvStatus.setVisibility(View.VISIBLE);

                // Only coming from HIDE clears the text at once; from TYPING or IDLE the old
                // description stays and fades out through mTypingOrIdleChangeToDetectingRunnable.
                if (mSceneState == SceneState.HIDE) {
                    mTvSceneInfo.setText("");
                    mTvSceneInfo.setVisibility(View.GONE);
                }

                mSceneState = newState;

                // Removing first keeps at most one pending switch to TYPING.
                mParent.removeCallbacks(mFinshDetecingRunnable);
                mParent.postDelayed(mFinshDetecingRunnable, UPDATE_SCENE_DELAY);
                break;
            case TYPING:
                mSceneState = newState;
                mDetectingDotsAnimation.cancel();
                mTvStatus.setText(R.string.color_mode_result);
                mTvStatus.setVisibility(View.VISIBLE);

                // Alpha and height are restored because an earlier fade or collapse may have left
                // them at 0.
                mTvSceneInfo.setAlpha(1f);
                LayoutParams params = (LayoutParams) mTvSceneInfo.getLayoutParams();
                params.height = LayoutParams.WRAP_CONTENT;
                mTvSceneInfo.setLayoutParams(params);
                mTvSceneInfo.setVisibility(View.VISIBLE);

                // Uses the latest code from updateScene, which may have changed during detection;
                // setScene records it for isSameDescGroupAsShowing, and the text is picked at
                // random from its group.
                String sceneStr = mCurrentScene;
                mTvSceneInfo.setScene(sceneStr);
                mTvSceneInfo.updateSceneInfo(getSceneTextStrRandom(sceneStr));
                break;
            // IDLE only records the state; its follow-up detection is scheduled by the listener or
            // updateScene.
            case IDLE:
                mSceneState = newState;
                break;
        }
    }

    /**
     * Updates the current scene and schedules the matching state change.
     */
    public void updateScene(String s) {
        String oldScene = mCurrentScene;
        LogUtil.d(TAG, "updateScene from " + oldScene + " to " + s +",state " + mSceneState);
        // s must not be null here; "-1" hides everything whatever the current state.
        if (s.equals("-1")) {
            mParent.post(() -> changeStatus(SceneState.HIDE));
        } else if (Objects.equals(s, oldScene)) {
            // A repeated scene starts detection from HIDE while the parent is visible. Otherwise it
            // only matters while text is typed or idle. If it matches the shown
            // group, a pending switch is dropped. Otherwise the switch is re-armed only in IDLE.
            // In TYPING, the type-change listener schedules it when typing ends.
            if (SceneState.TYPING == mSceneState || SceneState.IDLE == mSceneState) {
                // A repeated code is compared against the scene last handed to the typewriter,
                // which can differ if the code came in during detection.
                if(isSameDescGroupAsShowing(s)){
                    LogUtil.d(TAG, "updateScene 1");
                    mParent.removeCallbacks(mTypingOrIdleChangeToDetectingRunnable);
                }else{
                    LogUtil.d(TAG, "updateScene 2");
                    mParent.removeCallbacks(mTypingOrIdleChangeToDetectingRunnable);
                    if (SceneState.IDLE == mSceneState) {
                        LogUtil.d(TAG,"updateScene 2 postDelayed ToDetecting");
                        mParent.postDelayed(mTypingOrIdleChangeToDetectingRunnable, TYPING_OR_IDLE_CHANGE_TO_DETECTING_DELAY);
                    }
                }
            } else if (SceneState.HIDE == mSceneState
                    && mParent.getVisibility() == View.VISIBLE) {
                mParent.post(() -> changeStatus(SceneState.DETECTING));
            }
        } else {
            // While the parent is hidden a new code changes no state, but it is still stored below
            // and used once typing starts.
            if (mParent.getVisibility() == View.VISIBLE) {
                if (SceneState.HIDE == mSceneState) {
                    mParent.post(() -> changeStatus(SceneState.DETECTING));
                } else if (SceneState.TYPING == mSceneState || SceneState.IDLE == mSceneState) {
                    if(isSameDescGroupAsShowing(s)) {
                        LogUtil.d(TAG,"updateScene 3");
                        mParent.removeCallbacks(mTypingOrIdleChangeToDetectingRunnable);
                    }else{
                        LogUtil.d(TAG,"updateScene 4");
                        mParent.removeCallbacks(mTypingOrIdleChangeToDetectingRunnable);
                        if (SceneState.IDLE == mSceneState) {
                            LogUtil.d(TAG,"updateScene 4 postDelayed ToDetecting");
                            mParent.postDelayed(mTypingOrIdleChangeToDetectingRunnable, TYPING_OR_IDLE_CHANGE_TO_DETECTING_DELAY);
                        }
                    }
                }
            }
        }
        // Stored last so every comparison above sees the previous scene.
        mCurrentScene = s;
    }

    /**
     * Maps a code to one description string; "-1" gives empty text and unknown codes fall back to
     * outdoor.
     */
    private String getSceneTextStr(String value) {
        String result = "";
        switch (value) {
            case "10000":
            case "10098":
                result = mParent.getResources().getString(R.string.color_mode_outdoor_desc);
                break;
            case "10002":
            case "10095":
            case "10025":
            case "10097":
            case "10023":
                result = mParent.getResources().getString(R.string.color_mode_portrait_desc);
                break;
            case "10004":
                result = mParent.getResources().getString(R.string.color_mode_night_desc);
                break;
            case "10008":
            case "10096":
            case "10094":
                result = mParent.getResources().getString(R.string.color_mode_sky_desc);
                break;
            case "10019":
                result = mParent.getResources().getString(R.string.color_mode_gourmet_desc);
                break;
            case "10022":
            case "10024":
            case "10026":
                result = mParent.getResources().getString(R.string.color_mode_indoor_desc);
                break;
            case "10028":
            case "10029":
                result = mParent.getResources().getString(R.string.color_mode_flower_desc);
                break;
            case "10030":
                result = mParent.getResources().getString(R.string.color_mode_pet_desc);
                break;
            default:
                result = mParent.getResources().getString(R.string.color_mode_outdoor_desc);
                break;
            case "-1":
                result = "";
                break;
        }
        return result;
    }

    /**
     * Picks uniformly among the group's strings; for "-1" the single empty entry is returned
     * without logging.
     */
    private String getSceneTextStrRandom(String scene) {
        String[] descArray = mSceneDescMap.get(scene);
        if (descArray != null && descArray.length != 0) {
            int index;
            if (descArray.length > 1) {
                index = descSeed.nextInt(descArray.length);
            } else {
                index = 0;
            }
            return descArray[index];
        }
        // Reached for codes missing from the color mode entries; the Throwable only adds a stack
        // trace to the log.
        LogUtil.e(TAG,"getSceneTextStrRandom: no desc for " + scene,new Throwable());
        return "";
    }

    /**
     * Same code grouping as getSceneTextStr but returns the array resource id; -1 is returned only
     * for "-1".
     */
    private int getSceneTextGroup(String value) {
        int result = -1;
        switch (value) {
            case "10000":
            case "10098":
                result = R.array.color_mode_outdoor_desc_array;
                break;
            case "10002":
            case "10095":
            case "10025":
            case "10097":
            case "10023":
                result = R.array.color_mode_portrait_desc_array;
                break;
            case "10004":
                result = R.array.color_mode_night_desc_array;
                break;
            case "10008":
            case "10096":
            case "10094":
                result = R.array.color_mode_sky_desc_array;
                break;
            case "10019":
                result = R.array.color_mode_gourmet_desc_array;
                break;
            case "10022":
            case "10024":
            case "10026":
                result = R.array.color_mode_indoor_desc_array;
                break;
            case "10028":
            case "10029":
                result = R.array.color_mode_flower_desc_array;
                break;
            case "10030":
                result = R.array.color_mode_pet_desc_array;
                break;
            case "-1":
                result = -1;
                break;
            default:
                result = R.array.color_mode_outdoor_desc_array;
                break;
        }
        return result;
    }
}
