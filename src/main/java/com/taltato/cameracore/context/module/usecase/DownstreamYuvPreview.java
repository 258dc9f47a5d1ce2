/*
 * Relays camera preview frames to a SurfaceTexture supplied by the caller, through an image
 * writer, but only while zoom is at or above a configured threshold. setPreviewRequest registers
 * this object as the frame listener when zoom reaches the threshold. Otherwise it passes no
 * listener. setDownstream builds the writer that onImageAvailable feeds with each latest frame,
 * and release closes the writer and frees the texture after the parent class is released.
 */
package com.taltato.cameracore.context.module.usecase;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.ImageWriterReference;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

public class DownstreamYuvPreview extends YuvPreview implements YuvPreview.OnImageAvailableListener{
    private static final String TAG = "DownstreamYuvPreview";
    private SurfaceTexture mImageWriterSurfaceTexture;
    private ImageWriterReference mImageWriterReference;
    public DownstreamYuvPreview(IModuleReference moduleReference, IModuleRequester requester) {
        super(moduleReference, requester);
    }

    public void setPreviewRequest(float zoom, Handler handler) {
        // True when zoom is at or above the threshold, including the case where zoom equals it
        // exactly; only then are frames forwarded and the fixed tele zoom ratio written into the
        // request.
        boolean Belows = zoom >= ProductConfig.sTeleViewHelperVisibleZoomRatio;
        final CaptureRequest.Builder builder = mReference.getPreviewRequestBuilder();

        if(Belows) {
            // Forward preview frames downstream and pin the tele zoom ratio
            configPreviewEx(builder, this, handler);
            SettingCharacteristics.trySet(builder, SettingCharacteristics.NOTHING_TELEFIX_ZOOM_RATIO, ProductConfig.sTeleViewHelperFixedZoomRatio);
        } else {
            // Passing no listener means this object stops getting frame callbacks, and no fixed
            // zoom ratio is set on this path.
            configPreviewEx(builder, null, handler);
        }
    }
    public synchronized void setDownstream(SurfaceTexture surfaceTexture){
        LogUtil.d(TAG,"setDownstream surfaceTexture:"+surfaceTexture);
        // Any earlier writer is closed before it is replaced, so repeated calls keep at most one
        // writer open.
        if (mImageWriterReference != null) {
            mImageWriterReference.close();
        }
        // The texture is kept so that release() can free it later.
        mImageWriterSurfaceTexture = surfaceTexture;
        Surface writerSurface = new Surface(surfaceTexture);
        mImageWriterReference = ImageWriterReference.newInstance(writerSurface, 5);
        // Only the local Surface wrapper is released here; the SurfaceTexture stays alive in the
        // field.
        writerSurface.release();
    }

    @Override
    public void onImageAvailable(ImageReaderReference reference) {
        // Taking the latest image skips older queued frames.
        ImageReaderReference.ImageReference image = reference.acquireLatestImage();
        if (image != null) {
            if (mImageWriterReference != null) {
                // A queued image is not decremented here; it is only decremented when there is no
                // writer to take it.
                mImageWriterReference.queueInputImage(image);
            } else {
                image.decrement();
            }
        }
    }

    @Override
    public synchronized void release() {
        // The parent is released first, then the writer is closed, and the texture is released
        // last.
        super.release();
        if (mImageWriterReference != null) {
            mImageWriterReference.close();
            mImageWriterReference = null;
        }
        LogUtil.d(TAG,"ImageWriterSurfaceTexture release " + mImageWriterSurfaceTexture);
        if (mImageWriterSurfaceTexture != null) {
            mImageWriterSurfaceTexture.release();
            mImageWriterSurfaceTexture = null;
        }
    }
}
