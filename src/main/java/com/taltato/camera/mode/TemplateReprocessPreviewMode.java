/*
 * Streams preview frames as YUV images and forwards each one into a reprocess preview writer bound
 * to the display texture. configPreview starts the YUV preview with mPreviewYuvListener and asks
 * the module's ImageWriterManager to set up a YUV_420_888 writer on a Surface wrapping the
 * texture. Each available frame is then queued into that writer, or closed when none exists. Frame
 * handling and onClose both lock this mode instance, so closing the writer through the manager and
 * queuing a frame never run at the same time.
 */
package com.taltato.camera.mode;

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
import com.taltato.cameracore.context.module.usecase.YuvPreview;
import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class TemplateReprocessPreviewMode extends CameraBaseMode {

    private final YuvPreview mYuvPreview;

    private static final String TAG = "TemplateReprocessPreviewMode";

    public TemplateReprocessPreviewMode(int subMode, IModuleReference moduleReference,
            IModuleRequester moduleRequester) {
        super(subMode, moduleReference, moduleRequester);
        mYuvPreview = new YuvPreview(moduleReference, moduleRequester);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize,
            Size captureSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> configList = new ArrayList<>();
        // Only the YUV preview output is added; this mode configures no capture output.
        mYuvPreview.configOutputStream(configList, texture, previewSize, builder);
        return configList;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder,
            List<OutputConfiguration> configList, SurfaceTexture texture) {
        LogUtil.i(TAG, "configPreview: ");
        mYuvPreview.configPreview(builder, mPreviewYuvListener, null);
        // A new Surface wrapping the texture is created on every configPreview call.
        mModuleReference.getImageWriterManager()
                .configReprocessPreviewWriter(new Surface(texture), 3, ImageFormat.YUV_420_888);
    }

    private final ImageReader.OnImageAvailableListener mPreviewYuvListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (TemplateReprocessPreviewMode.this) {
                // The writer is fetched again for every frame, so a frame arriving after onClose
                // uses whatever the manager returns then, and the image is closed when that is
                // null.
                processPreviewImage(reader,
                        mImageWriterManager.getReprocessPreviewWriter());
            }
        }
    };

    private synchronized void processPreviewImage(ImageReader reader, ImageWriter writer) {
        LogUtil.i(TAG, "processPreviewImage: ");
        // Every acquired image is either handed to the writer or closed, so no reader buffer is
        // held after this method returns.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        if (writer != null) {
            // queueInputImage takes over the image, so it is not closed here.
            writer.queueInputImage(image);
        } else {
            image.close();
        }
    }

    @Override
    public void onClose(Bundle extra) {
        super.onClose(extra);
        synchronized (this) {
            // Holding the same lock as frame handling keeps the writer from being closed
            // mid-queue.
            mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mYuvPreview.release();
    }
}
