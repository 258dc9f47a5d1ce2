/*
 * Carries one bokeh capture's data as public mutable fields with no accessors. Nothing enforces
 * that mProcessType holds one of the two constants (0 or 1).
 */
package com.taltato.common.refocus;

import android.hardware.camera2.TotalCaptureResult;

import com.taltato.common.refocus.parser.Result;
import com.taltato.common.storage.StoragePacketCallback;

public class BokehPhotoAttribute {
    public static final int PROCESS_TYPE_BYHAL = 0;
    public static final int PROCESS_TYPE_BYHAPP = 1;

    public Object bokehParam;
    public TotalCaptureResult mTotalCaptureResult;
    public StoragePacketCallback mCallback;
    public int mProcessType;
    public byte[] mMainYuv;

    public byte[] mDualBokehData;
    public Result mResult;
    public int mDualBokehOrientation;
}
