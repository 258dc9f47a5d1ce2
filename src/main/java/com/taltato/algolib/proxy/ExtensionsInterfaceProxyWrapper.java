/*
 * Binds to an external service through an Intent, waits up to CONNECT_TIMEOUT ms for its binder,
 * sends one offline-processing request over IExtensionsInterface, and then unbinds. Each public
 * process method follows the same order. It converts the camera Images and TotalCaptureResults
 * into parcelable forms, calls connectToProxyLocked, checks mExtentionsInterface for null, makes
 * the remote call, and disconnects in a finally block. The binder, the connection and the
 * condition variable are instance state shared between the calling thread and the connection
 * callbacks. The methods return nothing, and a RemoteException is only printed.
 */
package com.taltato.algolib.proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.extension.IExtensionsInterface;
import android.hardware.camera2.extension.ParcelCaptureResult;
import android.hardware.camera2.extension.ParcelImage;
import android.hardware.camera2.extension.ParcelTotalCaptureResult;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.media.Image;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An instance holds at most one binding at a time, because disconnect clears it after every
 * request.
 */
public class ExtensionsInterfaceProxyWrapper {

    private static final String TAG = "ExtensionsInterfaceProxyWrapper";
    private static final String PROXY_PACKAGE_NAME = "com.taltato.camera";
    private static final String PROXY_SERVICE_NAME = PROXY_PACKAGE_NAME + ".pipeline.ExtensionsInterfaceProxyImplService";
    /**
     * This is the upper bound in milliseconds that connectToProxyLocked waits for the binder. It
     * is also the threshold for the late-connection log in onServiceConnected.
     */
    private static final long CONNECT_TIMEOUT = 3000L;

    /**
     * Raw flag bit ORed into the bind flags together with the public Context constants in
     * connectToProxyLocked.
     */
    private static final int BIND_NOT_VISIBLE = 0x40000000;
    /**
     * Gate between the calling thread and onServiceConnected. It is closed at the start of each
     * connect and opened once the binder arrives.
     */
    private final ConditionVariable mConditionVariable = new ConditionVariable();
    private Context mContext;
    private ServiceConnection mConnection;
    /**
     * Binder proxy set by onServiceConnected and cleared by disconnect. Callers treat null as not
     * connected.
     */
    private IExtensionsInterface mExtentionsInterface;


    public ExtensionsInterfaceProxyWrapper(Context context) {
        mContext = context;
    }

    /**
     * Unbinds and clears both the binder and the connection, so the next connectToProxyLocked
     * binds afresh. With no connection it only logs, so calling it twice does no harm.
     */
    private void disconnect() {
        Log.i(TAG, "disconnect E");
        if (mContext != null && mConnection != null) {
            mContext.unbindService(mConnection);
            mExtentionsInterface = null;
            mConnection = null;
        }
        Log.i(TAG, "disconnect X");
    }

    /**
     * Binds to the service when no connection exists, then blocks the calling thread for up to
     * CONNECT_TIMEOUT ms. The boolean returned by block is ignored, so callers judge success by
     * checking mExtentionsInterface for null afterward.
     */
    private void connectToProxyLocked() {
        long startTime = System.currentTimeMillis();
        // Closing first makes block wait for a fresh open. Without it, an open left over from an
        // earlier connection would let block return at once with a stale or null binder.
        mConditionVariable.close();
        // When a connection already exists, no bind is made. Since the gate was just closed, block
        // then waits until onServiceConnected opens it again or the full 3000 ms pass.
        if (mConnection == null) {
            Log.i(TAG, "connectToProxyLocked E");
            Intent intent = new Intent();
            intent.setClassName(PROXY_PACKAGE_NAME, PROXY_SERVICE_NAME);
            intent.setPackage(mContext.getApplicationContext().getPackageName());
            // The caller's own package name travels as the CallingPackageName extra for the
            // service side to read.
            intent.putExtra("CallingPackageName", mContext.getApplicationContext().getPackageName());
            mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                    mExtentionsInterface = IExtensionsInterface.Stub.asInterface(service);
                    mConditionVariable.open();
                    Log.i(TAG, "connectToProxyLocked X Connected mProxy:" + mExtentionsInterface);

                    // startTime is captured from the enclosing call. A connection arriving after
                    // 3000 ms comes after the caller has stopped waiting, so it is logged as an
                    // error.
                    if ((System.currentTimeMillis() - startTime) > CONNECT_TIMEOUT)
                        Log.e(TAG, "connectToProxyLocked X Timeout Connected mProxy:" + mExtentionsInterface);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.i(TAG, "connectToProxyLocked X onServiceDisconnected ");
                    // The binding is released and the connection cleared, so the next
                    // connectToProxyLocked binds again.
                    mContext.unbindService(this);
                    mConnection = null;
                }
            };

            // BIND_AUTO_CREATE starts the service if it is not running, and BIND_ABOVE_CLIENT and
            // BIND_IMPORTANT raise its priority relative to this client.
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT
                    | Context.BIND_IMPORTANT | BIND_NOT_VISIBLE;
            // The callbacks run on the AsyncTask thread pool rather than the main thread. A
            // main-thread caller blocking below therefore does not stop onServiceConnected from
            // running.
            mContext.bindService(intent, flags, AsyncTask.THREAD_POOL_EXECUTOR, mConnection);
        }
        mConditionVariable.block(CONNECT_TIMEOUT);

    }
    /**
     * Forwards already-allocated hardware buffers and a parcel capture result with no conversion,
     * holding the binding for this one call only. Nothing is returned and a RemoteException is
     * only printed, so the caller cannot tell failure from success.
     */
    public void processOfflineHardwareBuffer(int operationMode,
            HardwareBuffer inputHardwareBuffer, HardwareBuffer inputExtraHardwareBuffer,
            ParcelTotalCaptureResult result, HardwareBuffer output) {
        connectToProxyLocked();
        Log.i(TAG, "processOfflineHardware E");
        try {
            // Reached when block timed out or the binder was never set. The finally block still
            // runs and unbinds any pending bind.
            if (mExtentionsInterface == null) {
                Log.e(TAG, "processOfflineHardware: proxy not connected");
                return;
            }
            mExtentionsInterface.processOfflineHardwareBuffer(operationMode, inputHardwareBuffer, inputExtraHardwareBuffer, result, output);
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            disconnect();
        }
        Log.i(TAG, "processOfflineHardware X");
    }

    public void processOffline(int operationMode, Image[] inputImages,
            Image[] inputExtraImages, TotalCaptureResult[] inputCaptureResults,
            Image outputImage) {
        // Conversion happens before binding, so a null array or a null element throws before any
        // service connection is made. Empty arrays give empty parcel arrays.
        ParcelImage[] pInputImages = new ParcelImage[inputImages.length];
        ParcelImage[] pInputExtraImages = new ParcelImage[inputExtraImages.length];
        ParcelTotalCaptureResult[] pInputCaptureResults = new ParcelTotalCaptureResult[inputCaptureResults.length];
        for (int i = 0; i < inputImages.length; i++) {
            pInputImages[i] = initializeParcelImage(inputImages[i]);
        }
        for (int i = 0; i < inputExtraImages.length; i++) {
            pInputExtraImages[i] = initializeParcelImage(inputExtraImages[i]);
        }
        for (int i = 0; i <  inputCaptureResults.length; i++) {
            pInputCaptureResults[i] = initializeParcelable(inputCaptureResults[i]);
        }
        ParcelImage pOutputImage = initializeParcelImage(outputImage);
        connectToProxyLocked();
        Log.i(TAG, "processOffline E");
        try {
            if (mExtentionsInterface == null) {
                Log.e(TAG, "processOffline: proxy not connected");
                return;
            }
            mExtentionsInterface.processOffline(operationMode, pInputImages, pInputExtraImages, pInputCaptureResults, pOutputImage);
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            disconnect();
        }
        Log.i(TAG, "processOffline X");
    }

    /**
     * Same flow as processNight, with width and height handed to the remote method as extra
     * arguments.
     */
    public void processNightWithOutSize(Image[] inputImages, Image[] inputExtraImages,
            TotalCaptureResult[] inputCaptureResults, Image outputImage,
            int width, int height) {
        ParcelImage[] pInputImages = new ParcelImage[inputImages.length];
        ParcelImage[] pInputExtraImages = new ParcelImage[inputExtraImages.length];
        ParcelTotalCaptureResult[] pInputCaptureResults = new ParcelTotalCaptureResult[inputCaptureResults.length];
        for (int i = 0; i < inputImages.length; i++) {
            pInputImages[i] = initializeParcelImage(inputImages[i]);
        }
        for (int i = 0; i < inputExtraImages.length; i++) {
            pInputExtraImages[i] = initializeParcelImage(inputExtraImages[i]);
        }
        for (int i = 0; i <  inputCaptureResults.length; i++) {
            pInputCaptureResults[i] = initializeParcelable(inputCaptureResults[i]);
        }
        connectToProxyLocked();
        ParcelImage pOutputImage = initializeParcelImage(outputImage);
        Log.i(TAG, "processNight E");
        try {
            if (mExtentionsInterface == null) {
                Log.e(TAG, "processNight: proxy not connected");
                return;
            }
            mExtentionsInterface.processNightWithOutSize( pInputImages, pInputExtraImages, pInputCaptureResults, pOutputImage,width,height);
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            disconnect();
        }
        Log.i(TAG, "processNight X");
    }

    /**
     * Converts the night-mode inputs and the output image to parcels, connects, and sends them in
     * one remote call before unbinding. The arrays are passed in the order and lengths the caller
     * gave.
     */
    public void processNight(Image[] inputImages, Image[] inputExtraImages,
            TotalCaptureResult[] inputCaptureResults, Image outputImage) {
        ParcelImage[] pInputImages = new ParcelImage[inputImages.length];
        ParcelImage[] pInputExtraImages = new ParcelImage[inputExtraImages.length];
        ParcelTotalCaptureResult[] pInputCaptureResults = new ParcelTotalCaptureResult[inputCaptureResults.length];
        for (int i = 0; i < inputImages.length; i++) {
            pInputImages[i] = initializeParcelImage(inputImages[i]);
        }
        for (int i = 0; i < inputExtraImages.length; i++) {
            pInputExtraImages[i] = initializeParcelImage(inputExtraImages[i]);
        }
        for (int i = 0; i <  inputCaptureResults.length; i++) {
            pInputCaptureResults[i] = initializeParcelable(inputCaptureResults[i]);
        }
        connectToProxyLocked();
        ParcelImage pOutputImage = initializeParcelImage(outputImage);
        Log.i(TAG, "processNight E");
        try {
            if (mExtentionsInterface == null) {
                Log.e(TAG, "processNight: proxy not connected");
                return;
            }
            mExtentionsInterface.processNight( pInputImages, pInputExtraImages, pInputCaptureResults, pOutputImage);
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            disconnect();
        }
        Log.i(TAG, "processNight X");
    }
    /**
     * Builds a ParcelImage that references the Image's hardware buffer and copies its size,
     * format, timestamp, transform, scaling mode, plane count and crop.
     */
    private static ParcelImage initializeParcelImage(Image img) {
        ParcelImage pImag = new ParcelImage();
        pImag.buffer = img.getHardwareBuffer();
        try {
            // Get the fence from the Image, and duplicate any native fd contained
            // inside that fence.
            SyncFence fence = img.getFence();
            // An invalid fence leaves pImag.fence unset. An IOException from getFence or getFdDup
            // is logged, and the image is still sent without a fence.
            if (fence.isValid()) {
                pImag.fence = fence.getFdDup();
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to parcel buffer fence!");
        }
        Log.e(TAG, "getPlaneCount:" + img.getPlaneCount() + ",img:" + img);

        pImag.width = img.getWidth();
        pImag.height = img.getHeight();
        pImag.format = img.getFormat();
        pImag.timestamp = img.getTimestamp();
        pImag.transform = img.getTransform();
        pImag.scalingMode = img.getScalingMode();
        pImag.planeCount = img.getPlaneCount();
        pImag.crop = img.getCropRect();
        return pImag;
    }

    /**
     * Copies the identifying fields and native metadata of a total result. Each partial goes
     * through the CaptureResult overload, because the loop variable's static type is
     * CaptureResult, so the parcelled partials carry no session id or nested results.
     */
    private static ParcelTotalCaptureResult initializeParcelable(TotalCaptureResult totCapRes) {
        ParcelTotalCaptureResult pTotCapRes = new ParcelTotalCaptureResult();
        pTotCapRes.logicalCameraId = totCapRes.getCameraId();
        pTotCapRes.results = totCapRes.getNativeMetadata();
        pTotCapRes.parent = totCapRes.getRequest();
        pTotCapRes.sequenceId = totCapRes.getSequenceId();
        pTotCapRes.frameNumber = totCapRes.getFrameNumber();
        pTotCapRes.sessionId = totCapRes.getSessionId();
        List<CaptureResult> partials = totCapRes.getPartialResults();
        pTotCapRes.partials = new ArrayList<>(partials.size());
        for (CaptureResult partial : partials) {
            pTotCapRes.partials.add(initializeParcelable(partial));
        }
        // The map keys are dropped. Each physical entry keeps the camera id from its own result,
        // in the map's iteration order, with an empty map giving an empty list.
        Map<String, TotalCaptureResult> physicalResults = totCapRes.getPhysicalCameraTotalResults();
        pTotCapRes.physicalResult = new ArrayList<>(physicalResults.size());
        for (TotalCaptureResult r : physicalResults.values()) {
            pTotCapRes.physicalResult.add(new PhysicalCaptureResultInfo(r.getCameraId(),
                    r.getNativeMetadata()));
        }

        return pTotCapRes;
    }

    /**
     * Copies only the camera id, native metadata, request, sequence id and frame number.
     */
    private static ParcelCaptureResult initializeParcelable(CaptureResult result) {
        ParcelCaptureResult pResult = new ParcelCaptureResult();
        pResult.cameraId = result.getCameraId();
        pResult.results = result.getNativeMetadata();
        pResult.parent = result.getRequest();
        pResult.sequenceId = result.getSequenceId();
        pResult.frameNumber = result.getFrameNumber();

        return pResult;
    }
}
