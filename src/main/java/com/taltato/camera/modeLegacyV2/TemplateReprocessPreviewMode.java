/*
 * Forwards each YUV preview frame from a YuvPreview reader into an ImageWriter that the module's
 * image writer manager sets up on a Surface wrapping the preview texture. The texture thus
 * displays frames that pass through the app. configOutputStream adds only the YUV preview stream,
 * configPreview registers the listener and sets up the writer, and onClose closes the writer. The
 * listener and onClose both lock on the mode instance, so no frame is queued while the writer is
 * being closed.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Bundle;
import android.util.Size;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.CameraBaseMode;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class TemplateReprocessPreviewMode extends CameraBaseMode {
    private static final String TAG = "TemplateReprocessPreviewMode";
    private final YuvPreview mYuvPreview;
    private final ImageReader.OnImageAvailableListener mPreviewYuvListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (TemplateReprocessPreviewMode.this) {
                // The writer is looked up on every frame rather than cached, so frames go to
                // whichever writer the manager currently holds.
                processPreviewImage(reader, mImageWriterManager.getReprocessPreviewWriter());
            }
        }
    };

    public TemplateReprocessPreviewMode(int id, IModuleReference moduleReference, IModuleRequester requester) {
        super(id, moduleReference, requester);
        mYuvPreview = new YuvPreview(moduleReference, requester);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        ArrayList<OutputConfiguration> list = new ArrayList<>();
        mYuvPreview.configOutputStream(list, texture, previewSize, builder);
        return list;
    }

    @Override
    public void configPreview(CameraCaptureSession captureSession, CaptureRequest.Builder builder,
                              List<OutputConfiguration> configs, SurfaceTexture texture) {
        LogUtil.i(TAG, "configPreview: ");

        mYuvPreview.configPreview(builder, mPreviewYuvListener, null);

        Surface textureSurface = new Surface(texture);
        // The writer targets the texture surface in YUV_420_888 with a maximum of 3 images.
        mModuleReference.getImageWriterManager().configReprocessPreviewWriter(textureSurface, 3, ImageFormat.YUV_420_888);
    }

    private synchronized void processPreviewImage(ImageReader reader, ImageWriter imageWriter) {
        LogUtil.i(TAG, "processPreviewImage: ");
        final Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        // Without a writer the frame is closed, so the reader does not run out of buffers.
        if (imageWriter != null) {
            imageWriter.queueInputImage(image);
        } else {
            image.close();
        }
    }

    @Override
    public void onClose(Bundle extra) {
        super.onClose(extra);
        synchronized (this) {
            mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mYuvPreview.release();
    }
}
