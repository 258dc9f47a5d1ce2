/*
 * Takes one YUV still and runs it through a post-processing task that removes purple fringing and
 * encodes JPEG, then stores the result. configOutputStream checks whether the camera has more than
 * one physical ID and wires a main and a sub YUV stream to the first two, or only the main stream
 * otherwise. configPreview installs a callback that keeps the latest preview result. At shutter
 * time ImageCaptureWrapper uses those IDs and that result to pick which YUV stream captures. The
 * capture's result and image are fed into the AlgoPostTask, whose completion listener saves the
 * JPEG; a click returns false until at least one preview result has arrived.
 */
package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Size;

import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.node.RemovePurpleEdgeNode;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TemplateMtkRemovePurpleEdgeMode extends AbstractModeImpl {

    private static final String TAG = "TemplateMtkRemovePurpleEdgeMode";

    private final TexturePreview mTexturePreview;
    private final YuvImageCapture mMainYuvImageCapture;
    private final YuvImageCapture mSubYuvImageCapture;

    /**
     * Set in configOutputStream; a null or empty array is treated by ImageCaptureWrapper as a
     * single camera.
     */
    private String[] mPhysicalIds;
    /**
     * Overwritten by the preview callback on every frame and read at shutter time.
     */
    private TotalCaptureResult mPreviewResult;

    public TemplateMtkRemovePurpleEdgeMode(int modeId, IModuleReference moduleReference, IModuleRequester requester) {
        super(modeId, moduleReference, requester);

        mTexturePreview = new TexturePreview(moduleReference, requester);
        mMainYuvImageCapture = new YuvImageCapture(moduleReference, requester,
                ImageFormat.YUV_420_888, 10);
        mSubYuvImageCapture = new YuvImageCapture(moduleReference, requester,
                ImageFormat.YUV_420_888, 10);
    }


    @Override
    public boolean onShutterButtonClick() {
        // Image is not accepted
        if (!AlgoPostTask.isPictureAccepted()) {
            LogUtil.e(TAG, "onShutterButtonClick return by Not isPictureAccepted");
            return false;
        }

        LogUtil.i(TAG, "onShutterButtonClick E");
        if (mPreviewResult == null) {
            LogUtil.e(TAG, "onShutterButtonClick return for previewResult is null ");
            return false;
        }

        final CaptureRequest.Builder requestBuilder = createCaptureRequestBuilder(getCameraDevice());
        if (requestBuilder == null) {
            return false;
        }
        // Resets capture keys on the new builder before the target is added.
        SettingCharacteristics.resetCaptureKeys(requestBuilder);


        if (mPreviewResult == null) {
            LogUtil.i(TAG, "onShutterButtonClick: skipped for previewResult==null");
            return false;
        }

        // The wrapper is built before the extras because they take its physicalId.
        final ImageCaptureWrapper imageCaptureWrapper = new ImageCaptureWrapper();

        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
        extraBuilder.setMirror(isFrontCam() && isMirror());
        extraBuilder.setCameraId(imageCaptureWrapper.physicalId);
        extraBuilder.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        extraBuilder.setCaptureOri(getCaptureOrientation());
        extraBuilder.setDisplayOri(getDisplayOrientation());
        extraBuilder.setCaptureHolder(new CaptureHolder());

        AlgoPostTask task = AlgoPostTask.Factory.createAlgoPostTask(1, false);
        // Node inputs: purple-edge removal with AI disabled, then JPEG encoding.
        task.addNodeParameter(IAlgoNode.AlgoName.RemovePurpleEdge, new RemovePurpleEdgeNode.NodeInput().setAiEnable(false));
        task.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
        task.setExtra(extraBuilder.build());
        // The output is closed once its JPEG has been handed to storage.
        task.setCompletedListener(output -> {
            LogUtil.e(TAG, "onPostAlgoCompleted " + output);
            addPhotoToStorage(output.getResultJpegData(), "", true);
            output.close();
        });


        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: " + task);
                // The task gets the capture result and the image separately, through this callback
                // and the image listener.
                task.addTotalCaptureResult(result);
            }
        };

        ImageCapture.OnImageAvailableListener imageListener = (imageReader, outputId) -> {
            final ImageReaderReference.ImageReference imageRef =
                    imageReader.acquireNextImage();
            if (imageRef != null) {
                LogUtil.i(TAG, "yuv Image onImageAvailable: " + imageRef.get());
                task.addImage(new ImageBuffer(imageRef));
            }
        };


        // Only the chosen stream is targeted, so one image is expected per click.
        requestBuilder.addTarget(imageCaptureWrapper.yuvImageCapture.getImageReader().getSurface());

        return imageCaptureWrapper.yuvImageCapture.captureEx(requestBuilder.build(), captureCallback, imageListener, null,
                mModuleReference.getHandler(), true, 0);
    }

    /**
     * If support multi-camera: there will be two instance of YuvImageCapture.
     * Decide which instance will be used for taking picture.
     */
    private class ImageCaptureWrapper {
        YuvImageCapture yuvImageCapture;
        int physicalId;

        private ImageCaptureWrapper() {
            final boolean isSupportMultiCamera = mPhysicalIds != null && mPhysicalIds.length > 1;
            if (!isSupportMultiCamera) {
                physicalId = mModuleReference.getSettingProxy().getCameraId();
                yuvImageCapture = mMainYuvImageCapture;
            } else {
                int recommendMasterCameraId = SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
                if (recommendMasterCameraId < 0) {
                    recommendMasterCameraId = mModuleReference.getSettingProxy().getCameraId();
                }
                physicalId = recommendMasterCameraId;
                final boolean isMainCam = !Utils.isWideAngleCam(physicalId);
                yuvImageCapture = isMainCam ? mMainYuvImageCapture : mSubYuvImageCapture;

                // Free the unused instance
                if (isMainCam) {
                    mSubYuvImageCapture.discardFreeBuffers();
                } else {
                    mMainYuvImageCapture.discardFreeBuffers();
                }
            }
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture,
                                                        Size previewSize,
                                                        Size hdrPictureSize,
                                                        CaptureRequest.Builder builder) {
        isFrontCam();
        List<OutputConfiguration> configurations = new ArrayList<>();

        mTexturePreview.configOutputStream(configurations, surfaceTexture, previewSize, builder);

        // Physical IDs come from the logical camera's characteristics.
        Set<String> physicalCameraIds =
                mModuleReference.getSettingProxy().getCameraCharacteristics().getPhysicalCameraIds();

        // Index 0 feeds the main stream and index 1 the sub stream, in the set's iteration order.
        // A single physical ID is treated like none, on the logical camera ID.
        if (physicalCameraIds.size() > 1) {
            // Copies the set into the array that ImageCaptureWrapper later checks.
            mPhysicalIds = new String[physicalCameraIds.size()];
            physicalCameraIds.toArray(mPhysicalIds);

            mMainYuvImageCapture.configOutputStream(configurations, surfaceTexture, hdrPictureSize, builder, mPhysicalIds[0]);
            mSubYuvImageCapture.configOutputStream(configurations, surfaceTexture, hdrPictureSize, builder, mPhysicalIds[1]);
        } else {
            mPhysicalIds = new String[]{};
            mMainYuvImageCapture.configOutputStream(configurations, surfaceTexture, hdrPictureSize, builder);
            // With one or no physical IDs the sub stream is released and never configured.
            mSubYuvImageCapture.release();
        }

        return configurations;
    }

    @Override
    public void configPreview(CameraCaptureSession cameraCaptureSession, CaptureRequest.Builder builder, List<OutputConfiguration> configurations, SurfaceTexture surfaceTexture) {
        mTexturePreview.configPreview(cameraCaptureSession, builder, configurations, surfaceTexture);
        // Keeps the most recent preview result for onShutterButtonClick and ImageCaptureWrapper.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                mPreviewResult = result;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the preview and both YUV streams after the base teardown.
        super.onDestroy();
        mTexturePreview.release();
        mMainYuvImageCapture.release();
        mSubYuvImageCapture.release();
    }
}
