/*
 * Acquires and releases MediaTek power HAL perf locks, reaching the HAL manager only through
 * reflection. executeSched records the start time and boost length in static fields, takes a key's
 * command array from CpuSchedConfig and acquires a lock timed by that length, returning the HAL's
 * handle. perfLockRelease logs the elapsed time against those fields and releases either that
 * handle or the holder's own registration handle. HAL calls run only when ProductConfig.isMTK is
 * set, through a holder created on first use that caches reflected methods by name.
 */
package com.taltato.camera.pipeline.boost;

import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CpuScheduler {
    private static final String TAG = "CpuScheduler";
    /**
     * Each executeSched overwrites these, so with overlapping locks the release log pairs with the
     * latest acquire.
     */
    private static long mStartTime;
    private static int mBoostTime;
    public static List<IAlgoNode.AlgoName> sNeedLimitHalAlgo = new ArrayList<>();

    static {
        sNeedLimitHalAlgo.add(IAlgoNode.AlgoName.Bokeh);
        sNeedLimitHalAlgo.add(IAlgoNode.AlgoName.YuvHdr);
        sNeedLimitHalAlgo.add(IAlgoNode.AlgoName.JpegEncode);
        sNeedLimitHalAlgo.add(IAlgoNode.AlgoName.Filter);
        sNeedLimitHalAlgo.add(IAlgoNode.AlgoName.Night);
        sNeedLimitHalAlgo.add(IAlgoNode.AlgoName.RemovePurpleEdge);
    }

    public static int executeSched(String key, int boostTime) {
        // Rejects the -1 that getDuration gives an unlisted node, before any state is touched.
        if (boostTime <= -1)
            return -1;
        mStartTime = System.currentTimeMillis();
        mBoostTime = boostTime;
        int ret = -1;
        // Off MTK nothing is acquired and -1 is returned, though the start time is already
        // recorded.
        if (ProductConfig.isMTK) {
            int[] cpuSchedMap = CpuSchedConfig.getCpuSchedMap(key);
            // The first call creates the holder; if that fails, an Error propagates from here
            // instead of -1. An unknown key sends a null array.
            ret = CpuSchedulerHolder.getCpuScheduler().perfLockAcquire(boostTime, cpuSchedMap);
            LogUtil.i(TAG, "perfLockAcquire " + key + ",duration:" + boostTime + " ret:" + ret);
        }
        return ret;
    }

    public static void perfLockRelease(int handler) {
        LogUtil.i(TAG, "AlgoRealCost[" + (System.currentTimeMillis() - mStartTime) + "],boostTime:["
                + mBoostTime + "], perfHandler:" + handler);
        if (ProductConfig.isMTK) {
            CpuSchedulerHolder.getCpuScheduler().perfLockRelease(handler);
        }
    }

    /**
     * Releases with the scenario handle from scnReg rather than a lock handle.
     */
    public static void perfLockRelease() {
        LogUtil.i(TAG, "AlgoRealCost[" + (System.currentTimeMillis() - mStartTime) + "],boostTime:["
                + mBoostTime + "]");
        if (ProductConfig.isMTK) {
            CpuSchedulerHolder.getCpuScheduler().perfLockRelease();
        }
    }

    /**
     * Class initialization builds one instance when getCpuScheduler first runs; a constructor
     * failure is rethrown, leaving the holder unusable.
     */
    private static class CpuSchedulerHolder {
        private static final CpuSchedulerHolder sCpuScheduler;

        static {
            try {
                sCpuScheduler = new CpuSchedulerHolder();
                LogUtil.i("CpuScheduler", "initial sCpuScheduler ok");
            } catch (Exception e) {
                LogUtil.e("CpuScheduler", "initial sCpuScheduler failed", e);
                throw new RuntimeException(e);
            }
        }

        private final Class<?> mPowerHalMgrImplClass;
        private final Object mPowerHalMgrImplInstance;
        private final Map<String, Method> mMethodMap = new HashMap<>();
        private final int mHandle;

        private CpuSchedulerHolder() throws Exception {
            // A null loader selects the bootstrap class loader; false defers the class's static
            // init until the constructor call below.
            mPowerHalMgrImplClass = Class.forName("com.mediatek.powerhalmgr.PowerHalMgrImpl", false, null);
            mPowerHalMgrImplInstance = mPowerHalMgrImplClass.getConstructor().newInstance();
            //we only need handle instance
            mHandle = invoked("scnReg");
        }

        public static CpuSchedulerHolder getCpuScheduler() {
            return sCpuScheduler;
        }

        /**
         * Caches by name only, so the first lookup of a name decides the overload for all later
         * calls. Argument classes come from the runtime objects, so ints are sought as Integer;
         * the perf-lock methods pre-cache int-parameter signatures for this reason. A null
         * argument throws NullPointerException.
         */
        private Method getMethod(String name, Object... params) {
            Method method = mMethodMap.get(name);
            if (method != null) {
                return method;
            }
            Class[] clazzes = null;
            if (params != null && params.length > 0) {
                clazzes = new Class[params.length];
                for (int i = 0; i < params.length; i++) {
                    clazzes[i] = params[i].getClass();
                }
            }
            try {
                method = mPowerHalMgrImplClass.getDeclaredMethod(name, clazzes);
            } catch (Exception e) {
                LogUtil.e(TAG, "find method failed", e);
                // invoked catches this, so callers see null rather than the exception.
                throw new RuntimeException(e);
            }
            method.setAccessible(true);
            mMethodMap.put(name, method);
            return method;
        }

        /**
         * Failures from lookup or the target are logged and become null; callers that unbox it, as
         * perfLockAcquire and perfCusLockHint do, then throw NullPointerException.
         */
        private <T> T invoked(String name, Object... params) {
            T res = null;
            try {
                res = (T) (getMethod(name, params).invoke(mPowerHalMgrImplInstance, params));
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "invoked " + name + " error", e);
            }
            return res;
        }

        public void scnConfig(int cmd, int param_1, int param_2, int param_3, int param_4) {
            invoked("scnConfig", mHandle, cmd, param_1, param_2, param_3, param_4);
        }

        public void scnUnreg() {
            invoked("scnUnreg", mHandle);
        }

        public void scnEnable(int timeout) {
            invoked("scnEnable", mHandle, timeout);
        }

        public void scnDisable() {
            invoked("scnDisable", mHandle);
        }

        public int perfLockAcquire(int timeoutMs, int[] list) {
            Method method = mMethodMap.get("perfLockAcquire");
            if (method == null) {
                try {
                    // Cached under the plain name so invoked reuses this int, int, int[]
                    // signature; if it fails, getMethod retries with boxed classes.
                    method = mPowerHalMgrImplClass.getDeclaredMethod("perfLockAcquire", int.class, int.class, int[].class);
                    method.setAccessible(true);
                    mMethodMap.put("perfLockAcquire", method);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return (int) invoked("perfLockAcquire", this.mHandle, timeoutMs, list);
        }

        public void perfLockRelease() {
            Method method = mMethodMap.get("perfLockRelease");
            if (method == null) {
                try {
                    method = mPowerHalMgrImplClass.getDeclaredMethod("perfLockRelease", int.class);
                    method.setAccessible(true);
                    mMethodMap.put("perfLockRelease", method);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            invoked("perfLockRelease", this.mHandle);
        }

        public void perfLockRelease(int perfHandle) {
            Method method = mMethodMap.get("perfLockRelease");
            if (method == null) {
                try {
                    method = mPowerHalMgrImplClass.getDeclaredMethod("perfLockRelease", int.class);
                    method.setAccessible(true);
                    mMethodMap.put("perfLockRelease", method);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Passes the caller's lock handle, where the overload above passes mHandle; both share
            // one cached method.
            invoked("perfLockRelease", perfHandle);
        }

        /**
         * No scenario handle is passed here, unlike the scn methods.
         */
        public void mtkPowerHint(int hintId, int data) {
            invoked("mtkPowerHint", hintId, data);
        }

        public int perfCusLockHint(int hintId, int duration) {
            return invoked("perfCusLockHint", hintId, duration);
        }
    }

}
