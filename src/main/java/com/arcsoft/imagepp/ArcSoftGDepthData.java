/*
 * Holds a depth-map result as an image plus an optional buffer of extra data, and hands either out
 * as byte arrays. Copies taken from a ByteBuffer run from position 0 to its limit and rewind
 * afterwards, so repeated calls return the same bytes.
 */
package com.arcsoft.imagepp;

import java.nio.ByteBuffer;

/**
 - the intermediate result for calculating depth map
 - offscreen存放gdepth图数据，其format为{MASVLOffscreen#ASVL_PAF_GRAY} extraInfo存放的是附加数据
 */
public class ArcSoftGDepthData {
    public final MASVLOffscreen offscreen;
    public final ByteBuffer extraInfo;

    public ArcSoftGDepthData(MASVLOffscreen offscreen, ByteBuffer extraInfo) {
        this.offscreen = offscreen;
        this.extraInfo = extraInfo;
    }

    public ByteBuffer getExtraInfo() {
        return extraInfo;
    }

    /**
     * @return extra info data
     */
    public byte[] getExtraInfoData() {
        // Returns null when no extra buffer was given; otherwise the copy covers position 0 up to
        // limit, whatever position the caller left.
        if (extraInfo != null) {
            //强制从buffer 0位置开始
            extraInfo.rewind();
            byte[] innerExtra = new byte[extraInfo.limit()];
            extraInfo.get(innerExtra);
            //拷贝完毕后，将position置回0
            extraInfo.rewind();
            return innerExtra;
        }
        return null;
    }

    /**
     * @return gdepth data
     */
    public byte[] getGDepthData() {
        if (offscreen == null) {
            return null;
        }
        //gdepth is only returned in ASVL_PAF_GRAY format
        if (offscreen.getFormat() != MASVLOffscreen.ASVL_PAF_GRAY) {
            return null;
        }
        // A byte array is returned as is, not copied; only the first plane of a buffer-backed
        // image is copied, e.g. a limit of 640 gives 640 bytes.
        if (offscreen.getBytes() != null) {
            return offscreen.getBytes();
        } else {
            if ((offscreen.getBuffers() != null) && (offscreen.getBuffers()[0] != null)) {
                ByteBuffer img = offscreen.getBuffers()[0];
                //强制从buffer 0位置开始
                img.rewind();
                byte[] tmpData = new byte[img.limit()];
                img.get(tmpData);
                //拷贝完毕后，将position置回0
                img.rewind();
                return tmpData;
            }
        }
        return null;
    }

    public MASVLOffscreen getOffscreen() {
        return offscreen;
    }
}
