package com.taltato.cameracore.context.module.feature.aeafawb;

/**
 * AF lock of a long press: unlocked, lock asked for, locked once focus settled.
 */
public enum AfLockState {
    AF_STATE_UNLOCKED,
    AF_STATE_LOCKING,
    AF_STATE_LOCKED
}
