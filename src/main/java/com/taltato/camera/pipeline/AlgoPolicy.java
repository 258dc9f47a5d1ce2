/*
 * Decides how heavy new captures may be and whether new pictures should be refused. It does this
 * from static counters of in-flight post-processing tasks and the raw and YUV images those tasks
 * hold. Each task add or removal goes through updatePolicy, which delegates to
 * PolicyInterfaceByTaskNum. That implementation adjusts the shared buffer counters and the
 * per-scene, per-type task counts, then recomputes the global policy type (Full, Restrict or
 * Smallest) and the picture-disabled flag. Callers read the results through getGlobalPolicyType,
 * isPolicyPictureDisabled and getAlgoSceneRestrict, and ask a PolicyScene through isPolicyAllowed
 * whether its buffers fit, which also records the current scene. Limits and algorithm lists come
 * from IRestrictConfig, read once during class initialization.
 */
package com.taltato.camera.pipeline;

import android.util.Pair;

import androidx.annotation.IntDef;

import com.taltato.camera.pipeline.algorestrict.IRestrictConfig;
import com.taltato.camera.pipeline.node.BaseAlgoNode;
import com.taltato.camera.pipeline.node.BokehNode;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SystemProperties;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToIntFunction;

/**
 * All state is static, so every caller in the process shares one set of counters, one global
 * policy type and one disabled flag.
 */
public final class AlgoPolicy {
    private static final int PolicyImplDefault = 0;
    private static final int PolicyImplByScene = 1;
    /**
     * Chooses the implementation from a system property, defaulting to PolicyImplByScene. The
     * switch below builds PolicyInterfaceByTaskNum for either value, and only PolicyImplDefault
     * also replaces every scene's restrict list.
     */
    private static final int PolicyImpl = SystemProperties.getInt("vendor.picture.algo.policy.impl", PolicyImplByScene);
    /**
     * When true, updatePolicy returns -1 without counting, isPolicyAllowed returns OK, pictures
     * are never reported disabled, the global type reads as Full and getPolicyScene returns null.
     */
    private static final boolean PolicyDisable = SystemProperties.getBoolean("vendor.picture.algo.policy.disabled", false);
    private static final boolean PolicyResizeQueueEnable = true;
    private static final String TAG = "AlgoPolicy";

    public static final int sPolicyVersion;

    /**
     * Capacity both availability figures are measured against: free raw is this minus the raw
     * counter, and free YUV is this minus the YUV counter.
     */
    private static final int TOTAL_BUFFER_SCORE;

    /**
     * Both maxima equal the config's maxBuffer, as TOTAL_BUFFER_SCORE does, so a free count equal
     * to these means the matching counter is back at zero.
     */
    public static final int MAX_YUV_BUFFER;
    public static final int MAX_RAW_BUFFER;

    /**
     * Starts at Full, is changed only through changeGlobalPolicyType, and selects which list
     * getAlgoSceneRestrict returns.
     */
    private static PolicyType mGlobalPolicyType = PolicyType.Full;
    private static boolean PolicyPictureDisabled = false;

    /**
     * Last scene for which isPolicyAllowed returned OK; specialBokehPolicy returns -1 unless it is
     * Bokeh.
     */
    private static volatile PolicyScene sPolicyScene = PolicyScene.PhotoNormal;

    private final static PolicyInterface mPolicyInterfaceImpl;

    static {
        switch (PolicyImpl) {
            case PolicyImplDefault -> mPolicyInterfaceImpl = new PolicyInterfaceByTaskNum();
            default -> mPolicyInterfaceImpl = new PolicyInterfaceByTaskNum();
        }
    }

    private static final IRestrictConfig restrictConfig;
    static {
        // The config is read once here, and every limit and list assigned in this block is taken
        // from it.
        restrictConfig = IRestrictConfig.create();
        sPolicyVersion = restrictConfig.policyVersion();
        TOTAL_BUFFER_SCORE = restrictConfig.maxBuffer();

        MAX_YUV_BUFFER = restrictConfig.maxBuffer();
        MAX_RAW_BUFFER = restrictConfig.maxBuffer();

        // proportionOfLimitType is indexed 0, 1, 2 for Full, Restrict and Smallest. Outside policy
        // version 1, these three counts form the rotation that picks the global type per capture.
        MAX_FULL_POLICY_NUM = restrictConfig.proportionOfLimitType()[0];
        MAX_RESTRICT_POLICY_NUM =  restrictConfig.proportionOfLimitType()[1];
        MAX_SMALLEST_POLICY_NUM = restrictConfig.proportionOfLimitType()[2];

        FULL_LIST = restrictConfig.configLimitTypeFull();
        SMALLEST_LIST = restrictConfig.configLimitTypeSmallest();
        RestrictMap = restrictConfig.configLimitTypeRestrict();

        switch (PolicyImpl) {
        case PolicyImplDefault:
            LogUtil.i(TAG, "Restrict Config: use default");
            // Clears whatever restrict map the config supplied, so that only the fixed list below
            // applies, the same for each scene including Global.
            AlgoPolicy.RestrictMap.clear();
            // every scene shares the same default restrict list
            List<IAlgoNode.AlgoName> list = Arrays.asList(
                    IAlgoNode.AlgoName.SuperResolution,
                    IAlgoNode.AlgoName.PortraitRepair,
                    IAlgoNode.AlgoName.SuperPortrait,
                    IAlgoNode.AlgoName.YuvHdr,
                    IAlgoNode.AlgoName.STRawHdr,
                    IAlgoNode.AlgoName.RawDeepDenoise,
                    IAlgoNode.AlgoName.RemovePurpleEdge,
                    IAlgoNode.AlgoName.DistortionCorrection,
                    IAlgoNode.AlgoName.MMFPlaceholder);
            for (PolicyScene scene : PolicyScene.values()) {
                AlgoPolicy.RestrictMap.put(scene, list);
            }
            break;
        default:
            break;
        }

        LogUtil.i(TAG, "Restrict Config:" + restrictConfig.getConfigString());
    }

    /**
     * Running totals of raw and YUV images held by live tasks. A removal must use the same scene
     * and type as its add, because the charge depends on both; otherwise the totals drift.
     */
    private static final AtomicInteger mTotalRawBufferUsed = new AtomicInteger();
    private static final AtomicInteger mTotalYuvBufferUsed = new AtomicInteger();
    /**
     * Sum of algorithm scores of live tasks, changed only by the score-based policy and read by
     * the disabled-state log.
     */
    private static final AtomicInteger sCurrentScoreSum = new AtomicInteger(0);

    private static int sCurrentCameraId;

    public static synchronized void setModuleId(int moduleId) {
        LogUtil.e(TAG, "moduleId " + moduleId);
    }

    public static void setCurrentCameraId(int mCurrentCameraId) {
        AlgoPolicy.sCurrentCameraId = mCurrentCameraId;
        LogUtil.d(TAG, "sCurrentCameraId:" + AlgoPolicy.sCurrentCameraId);
    }

    /**
     * Returns the flag last computed by updatePolicy, and when it is set also logs current buffer
     * usage to show why.
     */
    public static synchronized boolean isPolicyPictureDisabled() {
        if (PolicyDisable) return false;
        if (PolicyPictureDisabled) {
            int sum = sCurrentScoreSum.get();
            int ava = TOTAL_BUFFER_SCORE - sum;
            LogUtil.d(TAG, "mGlobalPolicyType:" + mGlobalPolicyType
                    + ",:mTotalRawBufferUsed:" + mTotalRawBufferUsed.get()
                    + ",mTotalYuvBufferUsed:" + mTotalYuvBufferUsed.get()
                    + ",sum:" + sum + ", ava:" + ava);
        }
        return PolicyPictureDisabled;
    }

    public static synchronized PolicyType getGlobalPolicyType() {
        if (PolicyDisable) return PolicyType.Full;
        return mGlobalPolicyType;
    }
    public static PolicyScene getPolicyScene() {
        if (PolicyDisable) return null;
        return sPolicyScene;
    }

    /**
     * Bokeh rule used by the score-based policy: the global type follows the Bokeh count for the
     * given type after the update. A fifth task gives bokehNum 5 and Restrict. A count above 8, or
     * a negative one, selects Smallest unless at least two Smallest Bokeh tasks exist, in which
     * case it goes back to Full.
     */
    private static int specialBokehPolicy(boolean isAdd, PolicyType policyType, String algoPipeline) {
        int bokehNum = PolicyScene.Bokeh.updateTaskNum(policyType, isAdd);
        int res;
        if (bokehNum >= 0 && bokehNum <= 3) {
            res = 8;
            changeGlobalPolicyType(PolicyType.Full);
        } else if (bokehNum > 3 && bokehNum <= 8) {
            res = 8;
            changeGlobalPolicyType(PolicyType.Restrict);
        } else {
            res = 8;
            int numOfSmallest = PolicyScene.Bokeh.getTaskNum(PolicyType.Smallest);
            if (numOfSmallest >= 2) {
                changeGlobalPolicyType(PolicyType.Full);
            } else {
                changeGlobalPolicyType(PolicyType.Smallest);
            }
            LogUtil.w(TAG, (isAdd ? "++++":"----") + " ForcePolicy in bokeh getNumOfSmallest:" + numOfSmallest);
        }
        LogUtil.d(TAG, (isAdd ? "++++" : "----") + " ForcePolicy in bokeh when bokehNum:" + bokehNum + ", pipeline:" + algoPipeline);
        // The size 8 is returned only while the last allowed scene is Bokeh, otherwise -1.
        return sPolicyScene != PolicyScene.Bokeh ? -1 : res;
    }

    /**
     * Synchronized on the class, so the counters, global type and flag it writes are updated under
     * one lock for all tasks.
     */
    synchronized public static int updatePolicy(AlgoPostTask task, boolean isAdd) {
        return mPolicyInterfaceImpl.updatePolicy(task, isAdd);
    }

    /**
     * Not synchronized itself; its callers run inside updatePolicy, which holds the class lock.
     */
    private static void changeGlobalPolicyType(PolicyType policyType) {
        if (mGlobalPolicyType != policyType) {
            LogUtil.d(TAG, "changeGlobalPolicyType:" + mGlobalPolicyType + "->" + policyType);
            mGlobalPolicyType = policyType;
        }
    }

    /**
     * Task-count policy built for every PolicyImpl value. Policy version 1 derives the type from
     * the task's own scene counts against limit(), while other versions rotate the type by capture
     * count over the configured proportions. Both return 10 unless the policy is disabled.
     */
    static class PolicyInterfaceByTaskNum implements PolicyInterface {

        @Override
        public int updatePolicy(AlgoPostTask task, boolean isAdd) {
            if (PolicyDisable) return -1;

            PolicyType policyType = task.getPolicyType();
            PolicyScene policyScene = task.getPolicyScene();
            // A task is charged its scene's raw image count against the raw buffer; the branches
            // below override this for some Bokeh types.
            int preSize = policyScene.mNumOfRawImages;

            if (restrictConfig.policyVersion() == 1) {
                if (PolicyScene.Bokeh == policyScene && PolicyType.Restrict == policyType) {
                    // In version 1 a Restrict Bokeh task is charged 1 raw image instead of the
                    // scene's 8.
                    preSize = 1;
                }

                // addAndGet applies the charge and returns the new total atomically. With
                // maxBuffer 20 and 14 raw used, adding a PhotoNight task (8 raw) leaves 20 - 22 =
                // -2 free, which disables pictures below.
                int rawAvaBuffer = TOTAL_BUFFER_SCORE - mTotalRawBufferUsed.addAndGet((isAdd ? preSize : -preSize));
                int yuvAvaBuffer = TOTAL_BUFFER_SCORE - mTotalYuvBufferUsed.addAndGet((isAdd ? policyScene.mNumOfYuvImages : -policyScene.mNumOfYuvImages));

                // The count is updated before it is read, so the comparisons below already include
                // or exclude this task.
                policyScene.updateTaskNum(policyType, isAdd);

                int fullNum = policyScene.getTaskNum(PolicyType.Full);
                int restrictNum = policyScene.getTaskNum(PolicyType.Restrict);
                int smallestNum = policyScene.getTaskNum(PolicyType.Smallest);
                // Picks the first type whose per-scene count is still under its limit, so a scene
                // stays Full until it holds MAX_FULL_POLICY_NUM Full tasks.
                if (fullNum < limit(PolicyType.Full, policyScene)) {
                    changeGlobalPolicyType(PolicyType.Full);
                } else if (restrictNum < limit(PolicyType.Restrict, policyScene)) {
                    changeGlobalPolicyType(PolicyType.Restrict);
                } else {
                    changeGlobalPolicyType(PolicyType.Smallest);
                }

                int mNightNum = getNightNum();
                int mNormalNum = PolicyScene.PhotoNormal.getTaskNumAll() + PolicyScene.BokehNormal.getTaskNumAll();

                //policy disable rules:
                //night sum over 3 or normal sum 5 or smallest 2 or restrict sum 5 or ava buffer is not enough
                PolicyPictureDisabled = rawAvaBuffer <= 0 || yuvAvaBuffer <= 0
                        || smallestNum >= 2 || restrictNum >= 5
                        || mNormalNum >=5 || mNightNum > 3;
                int existTasks = AlgoPostTask.getTaskSize();
                LogUtil.d(TAG,  (isAdd? "++++ATask ":"----RTask ") + policyScene + ", taskType:" + policyType
                        + ",fullNum:[" + fullNum + "],restrictNum:[" + restrictNum + "],smallestNum:[" + smallestNum + "]"
                        + ",existTasks:[" + existTasks + "],normalNum:[" + mNormalNum + "],nightNum:[" + mNightNum + "]"
                        +",mGlobalPolicyType:" + mGlobalPolicyType
                        + ",PolicyPictureDisabled:" + PolicyPictureDisabled
                        + ",BufferRawAva[" + rawAvaBuffer + "/" + TOTAL_BUFFER_SCORE + "]"
                        + ",BufferYuvAva[" + yuvAvaBuffer + "/" + TOTAL_BUFFER_SCORE + "]"
                        + ", pipeline:" + task.getAlgoPipeline());
                return 10;
            }

            if (PolicyScene.Bokeh == policyScene && PolicyType.Full != policyType) {
                // Outside version 1, a Bokeh task of any type other than Full is charged 6 raw
                // images instead of 8.
                preSize = 6;
            }

            int rawAvaBuffer = TOTAL_BUFFER_SCORE - mTotalRawBufferUsed.addAndGet((isAdd ? preSize : -preSize));
            int yuvAvaBuffer = TOTAL_BUFFER_SCORE - mTotalYuvBufferUsed.addAndGet((isAdd ? policyScene.mNumOfYuvImages : -policyScene.mNumOfYuvImages));

            policyScene.updateTaskNum(policyType, isAdd);
            //count num
            PolicyScene.Global.updateTaskNum(policyType, isAdd);

            // Global mirrors every task of every scene, so these counts span all scenes; here they
            // feed only the log.
            int fullNum = PolicyScene.Global.getTaskNum(PolicyType.Full);
            int restrictNum = PolicyScene.Global.getTaskNum(PolicyType.Restrict);
            int smallestNum = PolicyScene.Global.getTaskNum(PolicyType.Smallest);

            if (isAdd) {
                // The position cycles over the sum of the three proportions. With proportions 3, 2
                // and 1 the sum is 6: positions 0 and 1 give Full, 2 and 3 give Restrict, 4 gives
                // Smallest, and 5 falls through to Full before the counter wraps.
                int position = takePictureCount.get() % (MAX_FULL_POLICY_NUM + MAX_RESTRICT_POLICY_NUM + MAX_SMALLEST_POLICY_NUM);
                if (position < MAX_FULL_POLICY_NUM - 1) {
                    changeGlobalPolicyType(PolicyType.Full);
                } else if (position < MAX_FULL_POLICY_NUM + MAX_RESTRICT_POLICY_NUM - 1) {
                    changeGlobalPolicyType(PolicyType.Restrict);
                } else if (position < MAX_FULL_POLICY_NUM + MAX_RESTRICT_POLICY_NUM + MAX_SMALLEST_POLICY_NUM - 1) {
                    changeGlobalPolicyType(PolicyType.Smallest);
                } else {
                    changeGlobalPolicyType(PolicyType.Full);
                }
                // The counter advances after the type is chosen, so the first capture after a
                // reset uses position 0.
                takePictureCount.getAndAdd(1);
            } else if ((rawAvaBuffer == MAX_RAW_BUFFER) && (yuvAvaBuffer == MAX_YUV_BUFFER)) {
                // The rotation restarts and the type returns to Full only when a removal brings
                // both counters back to zero; other removals leave the type unchanged.
                takePictureCount.set(0);
                changeGlobalPolicyType(PolicyType.Full);
            }

            int mNightNum = getNightNum();
            int mNormalNum = PolicyScene.PhotoNormal.getTaskNumAll() + PolicyScene.BokehNormal.getTaskNumAll();

            // The sum check trips when raw plus YUV used exceeds capacity by more than 8. With
            // capacity 20, 18 raw and 11 YUV used leave 2 + 9 = 11, below 12, so pictures are
            // disabled though both buffers still have room.
            boolean spaceNotEnough = rawAvaBuffer <= 0 || yuvAvaBuffer <= 0
                    || (rawAvaBuffer + yuvAvaBuffer < TOTAL_BUFFER_SCORE - 8); //normal take task disable when low ava buffer

            // Night and normal totals add up all policy types across their two scenes each and are
            // compared with the config maxima.
            PolicyPictureDisabled = spaceNotEnough
                    || mNormalNum >= restrictConfig.maxNormalSceneNumber()
                    || mNightNum >= restrictConfig.maxNightSceneNumber();
            int existTasks = AlgoPostTask.getTaskSize();
            LogUtil.d(TAG, (isAdd ? "++++ATask " : "----RTask ") + policyScene + ", taskType:" + policyType
                    + ",fullNum:[" + fullNum + "],restrictNum:[" + restrictNum + "],smallestNum:[" + smallestNum + "]"
                    + ",existTasks:[" + existTasks + "],normalNum:[" + mNormalNum + "],nightNum:[" + mNightNum + "]"
                    +",mGlobalPolicyType:(" + (isAdd? takePictureCount : "-") + ")" + mGlobalPolicyType
                    + ",PolicyPictureDisabled:" + PolicyPictureDisabled
                    + ",BufferRawAva[" + rawAvaBuffer + "/" + TOTAL_BUFFER_SCORE + "]"
                    + ",BufferYuvAva[" + yuvAvaBuffer + "/" + TOTAL_BUFFER_SCORE + "]"
                    + ", pipeline:" + task.getAlgoPipeline());
            return 10;
        }

        /**
         * Maps each type to its configured count; the scene argument does not change the result.
         */
        public int limit(PolicyType type, PolicyScene policyScene) {
        int result = 0;
        switch (type) {
            case Full -> result = MAX_FULL_POLICY_NUM;
            case Restrict -> result = MAX_RESTRICT_POLICY_NUM;
            case Smallest -> result = MAX_SMALLEST_POLICY_NUM;
        }
        return result;
    }
    }

    /**
     * Budgets by algorithm score rather than by buffered images. Each task's score is added to or
     * subtracted from a shared sum, and the free share of TOTAL_BUFFER_SCORE picks the global type
     * and a suggested queue size.
     */
    static class PolicyInterfaceByScore implements PolicyInterface {

        @Override
        public int updatePolicy(AlgoPostTask task, boolean isAdd) {
            if (PolicyDisable) return -1;
            PolicyType policyType = task.getPolicyType();
            PolicyScene policyScene = task.getPolicyScene();

            // Counts tasks per type across all scenes, stored on the PolicyType constant itself.
            int taskNum = policyType.updateTaskNum(isAdd);
            String pipeline = task.getAlgoPipeline();

            // Returns before any score is applied, so Bokeh tasks never change sCurrentScoreSum.
            if (policyScene == PolicyScene.Bokeh) {
                return specialBokehPolicy(isAdd, policyType, pipeline);
            }

            int score = task.getAlgoListScore();
            if (!isAdd) {
                score = -score;
            }

            int sum = sCurrentScoreSum.addAndGet(score);
            int ava = TOTAL_BUFFER_SCORE - sum;
            // More than four live tasks divides the free score by 5 instead of 3, shrinking the
            // suggested queue.
            int division = AlgoPostTask.getTaskSize() > 4 ? 5 : 3;
            // The queue size is ava / division clamped to at least 4 and at most 8, or at most 6
            // for BokehNight. For example, ava 21 with three tasks gives 7, while ava 6 gives 2,
            // which is raised to 4.
            int newSize = Math.max(4, Math.min(ava / division, policyScene == PolicyScene.BokehNight ? 6 : 8));

            // At least 65 percent free selects Full, at least 35 percent selects Restrict, and
            // anything less selects Smallest; with capacity 20 and sum 8, 0.60 gives Restrict.
            double percent = ava * 1.0 / TOTAL_BUFFER_SCORE;
            if (percent >= 0.65) {
                changeGlobalPolicyType(PolicyType.Full);
            } else if (percent >= 0.35) {
                changeGlobalPolicyType(PolicyType.Restrict);
            } else {
                changeGlobalPolicyType(PolicyType.Smallest);
            }

            // Pictures are refused only when three things hold together: Smallest is in force,
            // more than five tasks of this type exist, and fewer than 10 score units are free.
            PolicyPictureDisabled = (mGlobalPolicyType == PolicyType.Smallest && taskNum > 5) && ava < 10;
            LogUtil.d(TAG, (score > 0 ?  "==>>ATask" : "<<==RTask") +" score[" + String.format(score > 0 ? "+" + "%02d" : "-" + "%02d", Math.abs(score)) + "]" +
                    (PolicyResizeQueueEnable ? ",NewQueueSize[" + newSize + "]" : "") +
                    ",sum:" + String.format("%02d", sum) + ", ava:" + String.format("%02d", ava) + " total:" + TOTAL_BUFFER_SCORE  +
                    ",AvaPercent: " + String.format("%.2f", percent) + ",GlobalPolicyType:" + mGlobalPolicyType + ",CurrentPolicyType:" + policyType +
                    ",PolicyPictureDisabled:" + PolicyPictureDisabled + "," + pipeline);
            // PolicyResizeQueueEnable is a true constant, so the computed queue size is what gets
            // returned.
            return PolicyResizeQueueEnable ? newSize : 10;
        }
    }

    interface PolicyInterface {
        int updatePolicy(AlgoPostTask task, boolean isAdd);
    }

    /**
     * Policy levels; each constant also carries a process-wide task count, used by the score-based
     * policy.
     */
    public enum PolicyType {
        Full,
        Restrict,
        Smallest;

        int mTaskNum;

        /**
         * Synchronized on the enum constant; a removal without a prior add takes the count below
         * zero.
         */
        private synchronized int updateTaskNum(boolean isAdd) {
            mTaskNum = isAdd ? mTaskNum + 1 : mTaskNum - 1;
            return mTaskNum;
        }

        public synchronized int getTaskNum() {
            return mTaskNum;
        }
    }

    public static final int MAX_CAPTURE_NUM = 6;
    private static final int MAX_FULL_POLICY_NUM;
    private static final int MAX_RESTRICT_POLICY_NUM;
    private static final int MAX_SMALLEST_POLICY_NUM;
    /**
     * Capture counter driving the type rotation: it grows by one per added task and resets to 0
     * only when a removal leaves both buffers fully free.
     */
    private static final AtomicInteger takePictureCount = new AtomicInteger(0);
    private static final List<IAlgoNode.AlgoName> FULL_LIST;
    private static final List<IAlgoNode.AlgoName> SMALLEST_LIST;
    /**
     * Restrict lists per scene; a scene missing from the map makes getAlgoSceneRestrict return
     * null while the type is Restrict.
     */
    private static final Map<PolicyScene, List<IAlgoNode.AlgoName>> RestrictMap;

    /**
     * Returns the stored list for the current global type: a shared list for Full and Smallest,
     * and the scene's own list for Restrict.
     */
    public static synchronized List<IAlgoNode.AlgoName> getAlgoSceneRestrict(PolicyScene policyScene) {
        List<IAlgoNode.AlgoName> algoList = null;
        switch (mGlobalPolicyType) {
            case Full -> algoList = FULL_LIST;
            case Restrict -> algoList = RestrictMap.get(policyScene);
            case Smallest -> algoList = SMALLEST_LIST;
        }

        LogUtil.d(TAG, "getAlgoSceneRestrict:" + policyScene + ",mGlobalPolicyType:" + mGlobalPolicyType + ",Restrict:" + algoList);
        return algoList;
    }

    /**
     * Counts night tasks of every policy type in both night scenes.
     */
    public static int getNightNum() {
        return  PolicyScene.PhotoNight.getTaskNumAll() + PolicyScene.BokehNight.getTaskNumAll();
    }

    /**
     * Capture scenes, each naming its main algorithms and how many raw and YUV images one of its
     * tasks holds; Global has none and serves only to total counts across scenes.
     */
    public enum PolicyScene {
        PhotoNight(IAlgoNode.AlgoName.Night),
        ReMosaic,
        SuperResolution(IAlgoNode.AlgoName.SuperResolution),
        Motion(IAlgoNode.AlgoName.RawDeepDenoise),
        RawHdr(IAlgoNode.AlgoName.STRawHdr),
        YuvHdr(IAlgoNode.AlgoName.YuvHdr),
        YuvHdr5(IAlgoNode.AlgoName.Hdr5),
        NoteDetect(IAlgoNode.AlgoName.NoteDetect),
        MMFOffline(IAlgoNode.AlgoName.MMFPlaceholder),

        PhotoNormal,
        BokehNormal,
        Bokeh(IAlgoNode.AlgoName.Bokeh),
        SingleBokeh(IAlgoNode.AlgoName.SingleCamBokeh),
        BokehNight(IAlgoNode.AlgoName.Night),
        Global;
        static {
            // Scenes not set here hold 0 raw and 0 YUV images, so their tasks charge nothing and
            // pass checkBufferAva whenever the free counts are not negative.
            PhotoNight.setNumOfRawImages(8);
            Motion.setNumOfRawImages(2);
            BokehNight.setNumOfRawImages(6);
            BokehNormal.setNumOfRawImages(1);
            Bokeh.setNumOfRawImages(8);
            MMFOffline.setNumOfRawImages(6);
            RawHdr.setNumOfRawImages(9);
            YuvHdr5.setNumOfRawImages(7);

            PhotoNormal.setNumOfYuvImages(1);
            Bokeh.setNumOfYuvImages(1);
            YuvHdr5.setNumOfYuvImages(1);
            SingleBokeh.setNumOfYuvImages(1);
            SuperResolution.setNumOfYuvImages(8);
        }
        /**
         * Per-type task counts for this scene, guarded by the constant's own lock through the
         * synchronized accessors below.
         */
        final Map<PolicyType, Integer> mAlgoPolicyIntegerMap = new HashMap<>();
        final IAlgoNode.AlgoName[] mMain;
        private int mNumOfRawImages;
        private int mNumOfYuvImages;
        /**
         * Called with no arguments, mMain is an empty array, so contain returns false and
         * isPolicyAllowed finds no main algorithm.
         */
        PolicyScene(IAlgoNode.AlgoName ... algoNames) {
            mMain = algoNames;
        }

        /**
         * Checks whether the current free raw and YUV counts cover one more task of this scene
         * without reserving anything; only updatePolicy changes the counters.
         */
        boolean checkBufferAva() {
            int bufferRawAva = TOTAL_BUFFER_SCORE - mTotalRawBufferUsed.get();
            int bufferYuvAva = TOTAL_BUFFER_SCORE - mTotalYuvBufferUsed.get();

            boolean res = (bufferRawAva >= mNumOfRawImages) && (bufferYuvAva >= mNumOfYuvImages);
            LogUtil.d(TAG, this + " bufferRawAva:" + bufferRawAva +
                    ",bufferYuvAva:" + bufferYuvAva +
                    ",Need Raw:" + mNumOfRawImages +
                    ",Yuv:" + mNumOfYuvImages);
            return res;
        }

        private void setNumOfRawImages(int rawNum) {
            this.mNumOfRawImages = rawNum;
            LogUtil.v(TAG, this + " mNumOfRawImages:" + mNumOfRawImages);
        }
        private void setNumOfYuvImages(int numOfYuvImages) {
            this.mNumOfYuvImages = numOfYuvImages;
            LogUtil.v(TAG, this + " mNumOfYuvImages:" + mNumOfYuvImages);
        }

        private synchronized int getTaskNum(PolicyType policyType) {
            Integer res = mAlgoPolicyIntegerMap.get(policyType);
            return res == null ? 0 : res;
        }

        private synchronized int getTaskNumAll() {
            return mAlgoPolicyIntegerMap.values().stream().mapToInt(integer -> integer == null ? 0 : integer).sum();
        }

        /**
         * An absent entry becomes 1 on add and 0 on removal, while an existing 0 decremented
         * becomes -1.
         */
        private synchronized int updateTaskNum(PolicyType policyType, boolean isAdd) {
            Integer result;
            Integer res = mAlgoPolicyIntegerMap.get(policyType);
            if (res == null && isAdd) {
                result = 1;
            } else if (res == null) {
                result = 0;
            } else {
                result = isAdd ? res + 1 : res - 1;
            }
            mAlgoPolicyIntegerMap.put(policyType, result);
            return result;
        }

        /**
         * Matches each main algorithm's enum name as a substring, so any pipeline text containing
         * that name counts.
         */
        public boolean contain(String algoPipe) {
            if (null == algoPipe) return false;
            if (mMain == null) return false;
            for (IAlgoNode.AlgoName name : mMain) {
                if (algoPipe.contains(name.name())) return true;
            }
            return false;
        }

        /**
         * Returns SPACE_NOT_ENOUGH, POLICY_LIMIT or OK, and on OK records this scene as current.
         * Any main algorithm of this scene appearing in algoList makes the result POLICY_LIMIT.
         */
        @LimitResult
        public int isPolicyAllowed(List<IAlgoNode.AlgoName> algoList) {
            // With the policy disabled by property, OK is returned without recording the scene.
            if (PolicyDisable) return LimitResult.OK;

            boolean bufferAva = checkBufferAva();
            @LimitResult int res = LimitResult.SPACE_NOT_ENOUGH;
            if (bufferAva) {//all policy scene buffer satisfied
                switch (this) {
                    // Night and motion scenes are allowed whenever their buffers fit, whatever
                    // algoList holds.
                    case PhotoNight, BokehNight, Motion -> res = LimitResult.OK;
                    default -> {
                        // limited when one of the scene's main algos is in the given list
                        res = LimitResult.OK;
                        if (this.mMain != null && algoList != null) {
                            for (IAlgoNode.AlgoName name : this.mMain) {
                                if (algoList.contains(name)) {
                                    res = LimitResult.POLICY_LIMIT;
                                    break;
                                }
                            }
                        }
                    }
                };
            } else if (restrictConfig.policyVersion() == 1) {//policy version 1 reports a policy limit
                // Without enough buffer, version 1 reports POLICY_LIMIT instead of
                // SPACE_NOT_ENOUGH.
                res = LimitResult.POLICY_LIMIT;
            }

            if (res == LimitResult.OK) {
                sPolicyScene = this;
            }

            int[] array = new int[]{0, 0, 0};
            // The totals span every scene including Global, which the non-version-1 path also
            // increments, so in that mode each task appears twice in this log.
            for (PolicyScene policyScene : values()) {
                array[0] += policyScene.getTaskNum(PolicyType.Full);
                array[1] += policyScene.getTaskNum(PolicyType.Restrict);
                array[2] += policyScene.getTaskNum(PolicyType.Smallest);
            }

            LogUtil.d(TAG, this
                    + " isPolicyAllowed:" + res
                    + ",GlobalPolicyType:" + mGlobalPolicyType
                    + ",RawBufferUsed:" + mTotalRawBufferUsed.get()
                    + ",YuvBufferUsed:" + mTotalYuvBufferUsed.get()
                    + ",Full:" + array[0]
                    + ",Restrict:" + array[1]
                    + ",Smallest:" + array[2]
                    + ",sPolicyScene:" + sPolicyScene);
            return res;
        }
    }

    @IntDef(value = {
            LimitResult.SPACE_NOT_ENOUGH,
            LimitResult.POLICY_LIMIT,
            LimitResult.OK
    })
    public @interface LimitResult{
        // Plain int codes; the IntDef annotation lets lint check that annotated values are one of
        // these three.
        int SPACE_NOT_ENOUGH = 0;
        int POLICY_LIMIT = 1;
        int OK = 2;
    }

    /**
     * Buffer-based weight: SuperResolution and Night 8, MMFPlaceholder 6, STRawHdr 5, YuvHdr 3 and
     * anything else 1; the input half of the pair is ignored.
     */
    public static final ToIntFunction<Pair<IAlgoNode.AlgoName, BaseAlgoNode.BasicInput>> EVALUATION_SCORE_BY_BUFFER = (pair) -> {
        int score = 1;
        IAlgoNode.AlgoName algoName = pair.first;
        switch (algoName) {
            case SuperResolution, Night -> score = 8;
            case STRawHdr -> score = 5;
            case MMFPlaceholder -> score = 6;
            case YuvHdr -> score = 3;
        }
        return score;
    };

    public static final ToIntFunction<Pair<IAlgoNode.AlgoName, BaseAlgoNode.BasicInput>> EVALUATION_SCORE_BY_TIME = (pair) -> {
        int score;
        IAlgoNode.AlgoName algoName = pair.first;
        switch (algoName) {
            // A Bokeh node is scored by the algorithms its input actually runs, so the cast
            // requires every Bokeh pair to carry a BokehNode.NodeInput.
            case Bokeh ->
                    score = getScoreByAlgo(((BokehNode.NodeInput) pair.second).calRealAlgoList());
            default ->
                    score = getScoreByAlgo(algoName);
        }
        return score;
    };

    /**
     * Sums the single-algorithm weights, so [Night, YuvHdr] scores 8 + 4 = 12 and an empty list
     * scores 0.
     */
    private static int getScoreByAlgo(List<IAlgoNode.AlgoName> algoList) {
        return algoList.stream().mapToInt(AlgoPolicy::getScoreByAlgo).sum();
    }

    /**
     * Time-based weight per algorithm, from 8 for Night down to 1 for any algorithm not listed.
     */
    private static int getScoreByAlgo(IAlgoNode.AlgoName algoName) {
        int score;
        switch (algoName) {
            case Night -> score = 8;
            case SuperResolution -> score = 6;
            case STRawHdr, RawDeepDenoise, Bokeh, Hdr5 -> score = 5;
            case SuperPortrait, PortraitRepair, MMFPlaceholder, YuvHdr -> score = 4;
            case Reprocess, Upscale -> score = 3;
            case SingleCamBokeh, WaterMark, UltraHdr, RemovePurpleEdge, DistortionCorrection -> score = 2;
            default -> score = 1;
        }
        return score;
    }
}
