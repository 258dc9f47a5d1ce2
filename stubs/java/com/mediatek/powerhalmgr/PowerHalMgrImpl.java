/*
 * Stand-in for the MediaTek power HAL manager (a boot class of MTK devices, served by no registry),
 * which CpuScheduler reaches by reflection through the boot class loader. The host has no power HAL: scenarios
 * and performance locks are kept as handles with their settings and expiry, and nothing is applied to the CPUs.
 * The build copies this class to the JVM's boot class path (pom: boot-classes), so it uses java.* alone.
 */
package com.mediatek.powerhalmgr;

import java.util.HashMap;
import java.util.Map;

public class PowerHalMgrImpl {

    private final Map<Integer, int[]> mScenarios = new HashMap<>();
    private final Map<Integer, Long> mEnabledUntil = new HashMap<>();
    private final Map<Integer, int[]> mLocks = new HashMap<>();
    private final Map<Integer, Long> mLockedUntil = new HashMap<>();
    private int mNextHandle = 1;

    public synchronized int scnReg() {
        int handle = mNextHandle++;
        mScenarios.put(handle, new int[0]);
        return handle;
    }

    public synchronized void scnConfig(int handle, int cmd, int param1, int param2, int param3, int param4) {
        if (mScenarios.containsKey(handle)) {
            mScenarios.put(handle, new int[] {cmd, param1, param2, param3, param4});
        }
    }

    public synchronized void scnUnreg(int handle) {
        mScenarios.remove(handle);
        mEnabledUntil.remove(handle);
    }

    public synchronized void scnEnable(int handle, int timeoutMs) {
        if (mScenarios.containsKey(handle)) {
            mEnabledUntil.put(handle, until(timeoutMs));
        }
    }

    public synchronized void scnDisable(int handle) {
        mEnabledUntil.remove(handle);
    }

    /** Takes a lock with the given (command, value) list; returns its handle. */
    public synchronized int perfLockAcquire(int handle, int timeoutMs, int[] list) {
        int lock = handle > 0 && mLocks.containsKey(handle) ? handle : mNextHandle++;
        mLocks.put(lock, list == null ? new int[0] : list.clone());
        mLockedUntil.put(lock, until(timeoutMs));
        return lock;
    }

    public synchronized int perfLockRelease(int handle) {
        mLockedUntil.remove(handle);
        return mLocks.remove(handle) != null ? 0 : -1;
    }

    public synchronized void mtkPowerHint(int hintId, int data) {
        mLocks.put(-hintId, new int[] {data});
        mLockedUntil.put(-hintId, Long.MAX_VALUE);
    }

    public synchronized int perfCusLockHint(int hintId, int durationMs) {
        int lock = mNextHandle++;
        mLocks.put(lock, new int[] {hintId});
        mLockedUntil.put(lock, until(durationMs));
        return lock;
    }

    private static long until(int timeoutMs) {
        return timeoutMs <= 0 ? Long.MAX_VALUE : System.nanoTime() / 1_000_000L + timeoutMs;
    }
}
