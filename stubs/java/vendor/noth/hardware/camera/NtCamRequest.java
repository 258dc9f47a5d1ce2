package vendor.noth.hardware.camera;

/** Stand-in for the vendor service's offline processing request. */
public class NtCamRequest {
    public long reqNumber;
    public NtCamBuffer[] inputBuffers;
    public NtCamBuffer[] outputBuffers;
    public byte[] settings;
    public int logicalCameraId;
    public int operationMode;
}
