package vendor.noth.hardware.camera;

/** Stand-in for the vendor service's image buffer description: layout, handle and plane addresses. */
public class NtCamBuffer {
    public int format;
    public int width;
    public int height;
    public int phyCameraId;
    public int tuningSize;
    public NtCamHandle buffer;
    public int[] strides;
    public long yBufAddr;
    public long uBufAddr;
    public long vBufAddr;
}
