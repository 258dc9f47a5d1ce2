/*
 * Sets up a camera mode that shows a texture preview alongside two RAW_SENSOR outputs and captures
 * one RAW frame when the shutter is pressed. configOutputStream builds the list of output
 * configurations, and configPreview passes the session and builder to the preview helper.
 * onShutterButtonClick then sends a single capture request through the session held by the module
 * reference. The zoom ratio decides which RAW output receives that frame, and frames that arrive
 * are only logged by timestamp and then closed.
 */
package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.util.Size;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class TemplateBokehRawCaptureMode extends AbstractModeImpl {
	private static final String TAG = "TemplateBokehRawCapture";
	private final TexturePreview mTexturePreview;
	private final RawImageCapture mMainRawImageCapture;
	private final YuvImageCapture mMainYuvImageCapture;
	private final RawImageCapture mUWRawImageCapture;
	private final YuvImageCapture mUWYUVImageCapture;

	public TemplateBokehRawCaptureMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
		super(modeId, moduleReference, moduleRequester);
		mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
		mMainRawImageCapture = new RawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, 2);
		mUWRawImageCapture = new RawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, 2);
		mMainYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 2);
		mUWYUVImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 2);
	}

	@Override
	public boolean onShutterButtonClick() {
		CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
		// The boundary value goes to the main output: a zoom of 1.0 or 2.0 selects the main RAW
		// capture, while 0.6 selects the UW one.
		if (getZoomRatio() >= 1.0f) {
			mMainRawImageCapture.configCaptureRequestBuilder(builder, new ImageReader.OnImageAvailableListener() {
				@Override
				public void onImageAvailable(ImageReader reader) {
					// acquireLatestImage skips any older queued frames, and closing the image
					// gives its buffer back to the reader so that later captures can deliver
					// frames.
					Image image = reader.acquireLatestImage();
					if (image != null) {
						Log.i(TAG, "onImageAvailable: main ts=" + image.getTimestamp());
						image.close();
					}
				}
			}, null);
		} else {
			mUWRawImageCapture.configCaptureRequestBuilder(builder, new ImageReader.OnImageAvailableListener() {
				@Override
				public void onImageAvailable(ImageReader reader) {
					Image image = reader.acquireLatestImage();
					if (image != null) {
						Log.i(TAG, "onImageAvailable: uw ts=" + image.getTimestamp());
						image.close();
					}
				}
			}, null);
		}

		CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
			@Override
			public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
				// The label reads onImageAvailable, but this logs the sensor timestamp from the
				// completed result, which can be compared with the image timestamps logged above.
				LogUtil.i(TAG, "onImageAvailable: " + result.get(CaptureResult.SENSOR_TIMESTAMP));
			}
		};
		try {
			// A CameraAccessException makes the method return false. Otherwise it returns true as
			// soon as the request is submitted, before any image has arrived.
			mModuleReference.getCameraCaptureSession().capture(builder.build(), captureCallback, null);
		} catch (CameraAccessException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
		List<OutputConfiguration> outputConfigurations = new ArrayList<>();
		mTexturePreview.configOutputStream(outputConfigurations, surfaceTexture, previewSize, builder);
		// Both RAW outputs use pictureSize and are added after the preview output. The strings "0"
		// and "2" are passed to each helper as they are.
		mMainRawImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, builder, "0");
		mUWRawImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, builder, "2");
		return outputConfigurations;
	}

	@Override
	public void configPreview(CameraCaptureSession cameraCaptureSession, CaptureRequest.Builder builder, List<OutputConfiguration> outputConfigurations, SurfaceTexture surfaceTexture) {
		// Only the preview helper is configured here. The RAW outputs are attached to a request
		// only inside onShutterButtonClick.
		mTexturePreview.configPreview(cameraCaptureSession, builder, outputConfigurations, surfaceTexture);
	}
}
