/*
 * Collapses change signals into one notice: onChange notifies the SecureSet only when the flag
 * flips from clean to dirty, and isDirty clears it. Because the flag starts dirty, no notice goes
 * out before the first isDirty call.
 */
package com.taltato.photos.data;

import java.util.concurrent.atomic.AtomicBoolean;

public class SecureSetObserver {
    private AtomicBoolean mContentDirty = new AtomicBoolean(true);
    private SecureSet mSecureSet;

    public SecureSetObserver(SecureSet secureSet) {
        mSecureSet = secureSet;
    }

    public boolean isDirty() {
        return mContentDirty.compareAndSet(true, false);
    }

    protected void onChange(boolean selfChange) {
        if (mContentDirty.compareAndSet(false, true)) {
            mSecureSet.notifyContentChanged();
        }
    }
}
