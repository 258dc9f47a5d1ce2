/*
 * Adapts the camera extension binder interface to plain framework types. Each incoming call turns
 * its parcel arrays into lists of Image and TotalCaptureResult, keeping index order. The lists are
 * then handed to an abstract method that a subclass implements. Images are wrapped lazily in
 * ExtensionImage, which builds plane mappings only on the first getPlanes call. Its close releases
 * the graphic buffer, the HardwareBuffer and the fence held by the parcel. Capture results are
 * rebuilt together with their partial and physical results.
 */
package com.taltato.algolib.proxy;

import android.graphics.GraphicBuffer;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.extension.IExtensionsInterface;
import android.hardware.camera2.extension.ParcelCaptureResult;
import android.hardware.camera2.extension.ParcelImage;
import android.hardware.camera2.extension.ParcelTotalCaptureResult;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.media.Image;
import android.media.ImageReader;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ExtensionsInterfaceProxyStub extends IExtensionsInterface.Stub {

    /**
     * Only the capture result is converted; the three HardwareBuffers reach the subclass exactly
     * as received.
     */
    @Override
    public void processOfflineHardwareBuffer(int postProcType, HardwareBuffer inputImages, HardwareBuffer inputBuffers, ParcelTotalCaptureResult inputResults, HardwareBuffer metaBuffer) {
        processOfflineHardwareBuffer(postProcType, inputImages, inputBuffers, fromParcelTotalCaptureResult(inputResults), metaBuffer);
    }

    @Override
    public void processNight(ParcelImage[] inputImages, ParcelImage[] inputBuffers, ParcelTotalCaptureResult[] inputResults, ParcelImage outImage)
            throws RemoteException {
        // The lists keep parcel order, so index i in each list matches index i of the incoming
        // array. A null array throws NullPointerException when its length is read.
        List<Image> inputImageList = new ArrayList<>();
        List<Image> inputBufferList = new ArrayList<>();
        List<TotalCaptureResult> inputResultList = new ArrayList<>();

        for (int i = 0; i < inputImages.length; i++) {
            inputImageList.add(fromParcelImage(inputImages[i]));
        }

        for (int i = 0; i < inputBuffers.length; i++) {
            inputBufferList.add(fromParcelImage(inputBuffers[i]));
        }

        // Wrapping does not touch the buffer, so building the output image before converting the
        // results has no effect on them.
        Image outImg = fromParcelImage(outImage);

        for (int i = 0; i < inputResults.length; i++) {
            inputResultList.add(fromParcelTotalCaptureResult(inputResults[i]));
        }

        processNightAlgo(inputImageList, inputBufferList, inputResultList, outImg);
    }

    /**
     * Same conversion as processNight; width and height are passed through unchanged.
     */
    @Override
    public void processNightWithOutSize(ParcelImage[] inputImages, ParcelImage[] inputBuffers, ParcelTotalCaptureResult[] inputResults, ParcelImage outImage, int width, int height)
            throws RemoteException {
        List<Image> inputImageList = new ArrayList<>();
        List<Image> inputBufferList = new ArrayList<>();
        List<TotalCaptureResult> inputResultList = new ArrayList<>();

        for (int i = 0; i < inputImages.length; i++) {
            inputImageList.add(fromParcelImage(inputImages[i]));
        }

        for (int i = 0; i < inputBuffers.length; i++) {
            inputBufferList.add(fromParcelImage(inputBuffers[i]));
        }

        Image outImg = fromParcelImage(outImage);

        for (int i = 0; i < inputResults.length; i++) {
            inputResultList.add(fromParcelTotalCaptureResult(inputResults[i]));
        }

        processNightAlgoWithOutSize(inputImageList, inputBufferList, inputResultList, outImg, width, height);
    }

    /**
     * This overload takes parcel arrays. It delegates to the abstract processOffline of the same
     * name, which Java selects by its List parameter types.
     */
    @Override
    public void processOffline(int postProcType, ParcelImage[] inputImages, ParcelImage[] inputBuffers, ParcelTotalCaptureResult[] inputResults, ParcelImage outImage)
            throws RemoteException {
        List<Image> inputImageList = new ArrayList<>();
        List<Image> inputBufferList = new ArrayList<>();
        List<TotalCaptureResult> inputResultList = new ArrayList<>();

        for (int i = 0; i < inputImages.length; i++) {
            inputImageList.add(fromParcelImage(inputImages[i]));
        }

        for (int i = 0; i < inputBuffers.length; i++) {
            inputBufferList.add(fromParcelImage(inputBuffers[i]));
        }

        Image outImg = fromParcelImage(outImage);

        for (int i = 0; i < inputResults.length; i++) {
            inputResultList.add(fromParcelTotalCaptureResult(inputResults[i]));
        }

        processOffline(postProcType, inputImageList, inputBufferList, inputResultList, outImg);
    }

    public abstract void processOfflineHardwareBuffer(int postProcType, HardwareBuffer inputImages, HardwareBuffer inputBuffers, TotalCaptureResult inputResults, HardwareBuffer metaBuffer);

    public abstract void processNightAlgo(List<Image> inputImages, List<Image> inputBuffers, List<TotalCaptureResult> inputResults, Image outImage);

    public abstract void processNightAlgoWithOutSize(List<Image> inputImages, List<Image> inputBuffers, List<TotalCaptureResult> inputResults, Image outImage, int width, int height);

    public abstract void processOffline(int postProcType, List<Image> inputImages, List<Image> inputBuffers, List<TotalCaptureResult> inputResults, Image outImage);

    /**
     * Keeps a reference to the parcel instead of copying it, so the returned image reads, and
     * later closes, the parcel's own buffer and fence.
     */
    private Image fromParcelImage(ParcelImage parcelImage) {
        return new ExtensionImage(parcelImage);
    }

    private TotalCaptureResult fromParcelTotalCaptureResult(ParcelTotalCaptureResult inputResult) {
        // Starts as an empty array, so TotalCaptureResult always receives a non-null physical
        // result array, even when the parcel's list is null or empty.
        PhysicalCaptureResultInfo[] physicalResults = new PhysicalCaptureResultInfo[0];
        if (inputResult.physicalResult != null && !inputResult.physicalResult.isEmpty()) {
            physicalResults = new PhysicalCaptureResultInfo[inputResult.physicalResult.size()];
            physicalResults = inputResult.physicalResult.toArray(physicalResults);
        }

        // partials is read without a null check, so the parcel must carry a list, which may be
        // empty.
        List<CaptureResult> partials = new ArrayList<CaptureResult>(inputResult.partials.size());
        for (ParcelCaptureResult result : inputResult.partials) {
            // Each partial keeps its own camera id, sequence id and frame number rather than those
            // of the total result.
            partials.add(new CaptureResult(result.cameraId, result.results, result.parent, result.sequenceId, result.frameNumber));
        }

        return new TotalCaptureResult(inputResult.logicalCameraId, inputResult.results, inputResult.parent, inputResult.sequenceId,
                inputResult.frameNumber, partials, inputResult.sessionId, physicalResults);
    }

    // Formats are the raw ImageFormat / PixelFormat values
    public static int getNumPlanesForFormat(int format) {
        // Maps a format code to a plane count from this table alone. For example, 16 gives 2, 17
        // gives 3 and 34 gives 0, while a code not listed, such as 5, throws
        // UnsupportedOperationException.
        switch (format) {
            case 17:
            case 35:
            case 54:
            case 842094169:
                return 3;
            case 16:
                return 2;
            case 1:
            case 2:
            case 3:
            case 4:
            case 20:
            case 32:
            case 36:
            case 37:
            case 38:
            case 256:
            case 257:
            case 4098:
            case 4099:
            case 4101:
            case 538982489:
            case 540422489:
            case 1144402265:
            case 1212500294:
            case 1768253795:
                return 1;
            case 34:
                return 0;
            default:
                throw new UnsupportedOperationException(
                        String.format("Invalid format specified %d", format));
        }
    }

    /**
     * Validity uses the base class flag mIsImageValid, which is set true on construction and false
     * in close. After close, the checked getters fail through throwISEIfImageIsInvalid.
     */
    private class ExtensionImage extends android.media.Image {
        private final ParcelImage mParcelImage;
        private GraphicBuffer mGraphicBuffer;
        private ImageReader.ImagePlane[] mPlanes;

        private ExtensionImage(ParcelImage parcelImage) {
            mParcelImage = parcelImage;
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            throwISEIfImageIsInvalid();
            return mParcelImage.format;
        }

        @Override
        public int getWidth() {
            throwISEIfImageIsInvalid();
            return mParcelImage.width;
        }

        @Override
        public HardwareBuffer getHardwareBuffer() {
            throwISEIfImageIsInvalid();
            return mParcelImage.buffer;
        }

        @Override
        public int getHeight() {
            throwISEIfImageIsInvalid();
            return mParcelImage.height;
        }

        @Override
        public long getTimestamp() {
            throwISEIfImageIsInvalid();
            return mParcelImage.timestamp;
        }

        @Override
        public int getTransform() {
            throwISEIfImageIsInvalid();
            return mParcelImage.transform;
        }

        @Override
        public int getPlaneCount() {
            // Derived from the format through getNumPlanesForFormat, not from the parcel's
            // planeCount field. It is also computed without the validity check the other getters
            // make.
            return getNumPlanesForFormat(mParcelImage.format);
        }

        @Override
        public int getScalingMode() {
            throwISEIfImageIsInvalid();
            return mParcelImage.scalingMode;
        }
        @Override
        public Image.Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            // Planes are built once and cached, and later calls reuse them until close clears the
            // cache.
            if (mPlanes == null) {
                // Stays -1 when the parcel has no fence; otherwise it takes the fence's
                // descriptor.
                int fenceFd = -1;
                if (mParcelImage.fence != null) {
                    fenceFd = mParcelImage.fence.getFd();
                }


                Log.d("ExtensionImage",
                        "getPlanes planeCount: " + mParcelImage.planeCount + ",mGraphicBuffer：" + mGraphicBuffer + ",fenceFd:" + fenceFd + ",mParcelImage.format:" + mParcelImage.format + " this:" + this.hashCode() + ",Client ParcelImage->Image    parcelImage:" + mParcelImage.hashCode());
                // Kept in a field so that close can unlock and destroy it.
                mGraphicBuffer = GraphicBuffer.createFromHardwareBuffer(mParcelImage.buffer);
                // The plane count comes from getPlaneCount, so a format missing from the table
                // throws here before any planes are cached. The GraphicBuffer created just above
                // is still kept for close.
                mPlanes = ImageReader.initializeImagePlanes(getPlaneCount(), mGraphicBuffer, fenceFd, mParcelImage.format, mParcelImage.timestamp, mParcelImage.transform,
                        mParcelImage.scalingMode, mParcelImage.crop);
            }
            // Returns a copy of the array so callers cannot replace entries in the cache; the
            // Plane objects themselves are shared.
            return mPlanes.clone();
        }

        @Override
        protected final void finalize() throws Throwable {
            // An image that is never closed still releases its buffers when collected. A second
            // close skips resources already released, because each one is set to null after
            // release.
            try {
                close();
            } finally {
                super.finalize();
            }
        }

        @Override
        public boolean isAttachable() {
            throwISEIfImageIsInvalid();
            return true;
        }

        @Override
        public Rect getCropRect() {
            throwISEIfImageIsInvalid();
            return mParcelImage.crop;
        }

        @Override
        public void close() {

            // Marked invalid first, so the checked getters refuse use even if a later release step
            // throws.
            mIsImageValid = false;

            if (mGraphicBuffer != null) {
                try {
                    // A RuntimeException from unlocking is printed and does not stop destroy or
                    // the remaining steps.
                    ImageReader.unlockGraphicBuffer(mGraphicBuffer);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                mGraphicBuffer.destroy();
                mGraphicBuffer = null;
            }

            if (mPlanes != null) {
                mPlanes = null;
            }

            // Releases the parcel's own HardwareBuffer and clears the field, so the parcel no
            // longer refers to a closed buffer.
            if (mParcelImage.buffer != null) {
                mParcelImage.buffer.close();
                mParcelImage.buffer = null;
            }

            // An IOException while closing the fence is printed, and the field is cleared either
            // way.
            if (mParcelImage.fence != null) {
                try {
                    mParcelImage.fence.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                mParcelImage.fence = null;
            }
        }
    };
}
