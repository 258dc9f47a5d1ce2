package com.taltato.common.google.android.apps.photos.api.generate;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;

/**
 * Builds the burst XMP a gallery groups burst shots by: the id shared by the shots of one burst
 * and whether this shot is the one shown for the group.
 */
public class OemXmpBuilder {
    public static final String NS_CAMERA = "http://ns.google.com/photos/1.0/camera/";
    public static final String PREFIX_CAMERA = "GCamera";
    public static final String BURST_ID = "BurstID";
    public static final String BURST_PRIMARY = "BurstPrimary";

    private String mBurstId;
    private boolean mPrimaryInBurst;

    public OemXmpBuilder setBurstId(String burstId) {
        mBurstId = burstId;
        return this;
    }

    public OemXmpBuilder setIsPrimaryInBurst(boolean primary) {
        mPrimaryInBurst = primary;
        return this;
    }

    public XMPMeta build() throws XMPException {
        XMPMetaFactory.getSchemaRegistry().registerNamespace(NS_CAMERA, PREFIX_CAMERA);
        XMPMeta meta = XMPMetaFactory.create();
        if (mBurstId != null) {
            meta.setProperty(NS_CAMERA, BURST_ID, mBurstId);
            meta.setPropertyInteger(NS_CAMERA, BURST_PRIMARY, mPrimaryInBurst ? 1 : 0);
        }
        return meta;
    }
}
