package vendor.noth.hardware.camera;

/** Stand-in for the vendor service's result notice for one request (message and status codes). */
public class NtCamResult {
    public long reqNumber;
    public int message;
    public int status;
}
