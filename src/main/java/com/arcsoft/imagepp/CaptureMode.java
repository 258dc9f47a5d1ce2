package com.arcsoft.imagepp;

public enum CaptureMode {

    Default(1),

    Hdr(3);

    public final int flags;

    /**
     * @return whether the HDR bit is set
     */
    public boolean isHdr() {
        // Tests bit 2: Default gives 1 & 2 = 0, and Hdr gives 3 & 2 = 2.
        return (flags & 2) != 0;
    }

    CaptureMode(int flags) {
        this.flags = flags;
    }
}
