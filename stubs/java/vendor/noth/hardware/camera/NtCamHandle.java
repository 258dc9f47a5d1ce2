package vendor.noth.hardware.camera;

import android.os.ParcelFileDescriptor;

/** Stand-in for the vendor service's buffer handle: the file descriptors and ints of a native handle. */
public class NtCamHandle {
    public ParcelFileDescriptor[] fds;
    public int[] ints;
}
