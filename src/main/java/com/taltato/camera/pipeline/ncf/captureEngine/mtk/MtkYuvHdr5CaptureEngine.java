/*
 * Builds and submits one HDR burst on an MTK camera. It starts with unlocked 0 EV frames to the
 * raw and tuning surfaces, whose count and frame indices come from OfflinePostProc parameters.
 * Then comes one exposure-locked frame at the bracket's negative EV on those surfaces, and a last
 * frame to the YUV surface at a second EV. Every request comes from the shared captureBuilder,
 * which each step changes and snapshots with build(), so configureMnfrRequest must run before
 * configureRemainCapture, whose first frame inherits its targets and cleared keys. An
 * NcfAlgoPostTask sized to the request count collects each capture result and image from the
 * callbacks, along with the offline handler, feature map and NcfYuvHdr5Node for post-processing.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.mtk;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Rational;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.camera.mode.usecase.CombinationImageCapture;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.ncf.BeautyParams;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.INcfAlgoNode;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.PortraitParams;
import com.taltato.camera.pipeline.ncf.mtk.NcfYuvHdr5Node;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.common.Hdr5EvData;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MtkYuvHdr5CaptureEngine extends MtkCommonCaptureEngine {

	public MtkYuvHdr5CaptureEngine(
			NcfCaptureCommonParameter cameraCaptureParameter,
			CombinationImageCapture combinationImageCapture,
			OneShotPreviewFrameListener oneShotPreviewFrameListener) {
		// Passes null as the superclass's second argument; the combination capture and one-shot
		// preview listener are kept because processCapture hands both to captureBurstEx.
		super(cameraCaptureParameter, null);
		mCombinationImageCapture = combinationImageCapture;
		this.oneShotPreviewFrameListener = oneShotPreviewFrameListener;
	}

	@Override
	public boolean processCapture() {
		// Debug descriptions are appended only in debug mode; the same holder later receives the
		// feature map and supplies the preview result for the zoom check.
		CaptureHolder captureHolder = mCaptureParameter.getExtraBuilder().build().getCaptureHolder();
		if (mCaptureParameter.isDebugMode()) {
			captureHolder.getDescBuilder().append("YuvHdr5");
			captureHolder.getDescBuilder().append(mCaptureParameter.getCommonDebugDesc());
			captureHolder.getDescBuilder().append("_NCF");
		}

		// Runs before any request is built, so every frame of the burst starts from the
		// tuning-image configuration.
		mCombinationImageCapture.configCaptureRequestBuilderWithTuningImage(captureBuilder);

		// Defaults to 0 (off) when the key is absent; when on, the capture key is set on the
		// shared builder before any build(), so all requests of the burst carry it.
		boolean inSensorZoomStatus = SettingCharacteristics.tryGet(captureHolder.getPreviewResult(),
				SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0) == 1;
		LogUtil.d(TAG, "inSensorZoomStatus:  " + inSensorZoomStatus);

		if (inSensorZoomStatus) {
			SettingCharacteristics.trySet(captureBuilder,
					SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY,1);
		}

		// Filled in order with mMfnrNum MFNR frames, then the two bracket frames, so it holds
		// mMfnrNum + 2 requests, e.g. 6 when mfnrParams[10] is 4.
		List<CaptureRequest> captureRequests = new ArrayList<>();

		OfflineHandler offlineHandler = new OfflineHandler();
		// A true return means failure; configureMnfrRequest has already released the handler in
		// that case, so it is not released again here.
		if(configureMnfrRequest(offlineHandler, captureRequests)){
			LogUtil.e(TAG,"configureMfnrRequest failed");
			return false;
		}
		configureRemainCapture(captureRequests);

		// The filter is asked about the full frame count; on refusal the handler initialized above
		// is released because no task will own it.
		if (!CaptureFilter.getInstance().canTake(captureRequests.size())) {
			offlineHandler.release();
			return false;
		}

		ncfAlgoPostTask =
				NcfAlgoPostTask.Factory.createAlgoPostTask(
						captureRequests.size(),
						true,
						captureHolder.getSessionId());
		// Counts the requests that target the tuning surface. With multi-tuning that is every MFNR
		// frame plus the first bracket frame (mMfnrNum + 1, e.g. 5 for 4 MFNR frames); otherwise
		// only the first MFNR frame and the first bracket frame keep that target, giving 2.
		ncfAlgoPostTask.setTuningCount(ProductConfig.isOfflineSupportMultiTuning ? mMfnrNum + 1 : 2);
		ncfAlgoPostTask.setExtra(mCaptureParameter.getExtraBuilder().build());
		ncfAlgoPostTask.setOfflineHandler(offlineHandler);

		ncfAlgoPostTask.setCompletedListener(completedListener);
		ncfAlgoPostTask.setAlgoNode(new NcfYuvHdr5Node(mCaptureParameter));

		// Rebuilds featureMap from the current parameters before the holder takes it.
		initAdditionalFeatureMap();
		captureHolder.setFeatureMap(featureMap);
		updateThumbnail();

		// Each completed request's result is queued on the post task; the EV read here, defaulting
		// to 0, is only logged.
		CameraCaptureSession.CaptureCallback captureCallback =
				new CameraCaptureSession.CaptureCallback() {
					@Override
					public void onCaptureCompleted(
							CameraCaptureSession session,
							CaptureRequest request,
							TotalCaptureResult result) {

						int ev = SettingCharacteristics.tryGet(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
						LogUtil.i(TAG, "captureCallback onCaptureCompleted, EV:" + ev);
						ncfAlgoPostTask.addTotalCaptureResult(result);
					}
				};

		// Raw and YUV images are both wrapped in ImageBuffer and queued on the same post task; a
		// null acquire is skipped.
		ImageCapture.OnImageAvailableListener rawRecallListener =
				(reader, sequenceId) -> {
					LogUtil.i(TAG, "Image raw onImageAvailable: ");
					ImageReaderReference.ImageReference imageReference = reader.acquireNextImage();
					if (imageReference != null) {
						ImageBuffer imageBuffer = new ImageBuffer(imageReference);
						ncfAlgoPostTask.addImage(imageBuffer);
					}
				};

		ImageCapture.OnImageAvailableListener yuvRecallListener = (reader, sequenceId) -> {
			ImageReaderReference.ImageReference imageReference = reader.acquireNextImage();
			if (imageReference != null) {
				LogUtil.i(TAG, "Image yuv onImageAvailable: format:" + imageReference.getFormat()
						+ " class:" + imageReference.get().getClass().getName());
				ImageBuffer imageBuffer = new ImageBuffer(imageReference);
				ncfAlgoPostTask.addImage(imageBuffer);
			}
		};

		boostCapture();

		// Returns whatever the burst submission reports; the tuning listener comes from the
		// superclass.
		return mCombinationImageCapture.captureBurstEx(
				captureRequests,
				captureCallback,
				rawRecallListener,
				yuvRecallListener,
				tunningImageListener,
				oneShotPreviewFrameListener,
				mCaptureParameter.getAlgoHandler(),
				false,
				0);
	}

	/**
	 * Appends two bracket frames after the MFNR frames. The first keeps the raw target left by
	 * configureMnfrRequest, re-adds the tuning target when multi-tuning is off, locks AE and uses
	 * a negative EV. The second switches to the YUV surface and uses a second EV. EV values come
	 * from Hdr5EvData when available, else from whole-EV multiples of
	 * CONTROL_AE_COMPENSATION_STEP.
	 */
	private void configureRemainCapture(List<CaptureRequest> captureRequests){
		LogUtil.d(TAG, " configureRemainCapture invoke E");
		Hdr5EvData hdr5EvData = null;

		// Tuning-based EV is used only when the remote config flag is 1 and the preview result
		// carries at least 19 values. Indices 18 and 17 feed Hdr5EvData; otherwise hdr5EvData
		// stays null and the step-based fallback applies.
		if(NTCameraConfigCenter.CALC_HDR5_EV_BY_TUNING == 1){
			float[] aeCustomCalcInfo = SettingCharacteristics.tryGet(
					mCaptureParameter.getPreviewResult(),
					SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO,
					null, false);
			if(aeCustomCalcInfo != null&& aeCustomCalcInfo.length >= 19){
				hdr5EvData = new Hdr5EvData(aeCustomCalcInfo[18], aeCustomCalcInfo[17]);
			}
			LogUtil.d(TAG, "hdr5EvData " + hdr5EvData+" aeCustomCalcInfo:"+Arrays.toString(aeCustomCalcInfo));
		}

		// Compensation is set in steps of this rational, so one EV is denominator/numerator steps,
		// e.g. 6 for a 1/6 step.
		Rational aeCompensationStep = mCaptureParameter.getCameraCharacteristics().get(
				CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
		LogUtil.i(TAG,"aeCompensationStep = " + aeCompensationStep);

		// 获取TuningImage
		if (!ProductConfig.isOfflineSupportMultiTuning) {
			captureBuilder.addTarget(mCombinationImageCapture.getTuningImageSurface());
		}

		// Turned on only now, after the MFNR frames were built with AE lock off, so both bracket
		// frames are taken with AE locked.
		SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_AE_LOCK, true);

		SettingCharacteristics.trySetHintForCustomTuning(
				captureBuilder,
				SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
				37);
		int evCompensation = 0;

		// The tuning-supplied index is truncated to int.
		if(hdr5EvData != null){
			evCompensation = (int) hdr5EvData.mNegativeEvIndex;
		} else {
			Face[] faces = SettingCharacteristics.tryGet(mCaptureParameter.getPreviewResult(),
					CaptureResult.STATISTICS_FACES, null);
			// Lux index above 250 with at least one face, or the front camera, selects -4 EV;
			// otherwise -3 EV. With a 1/6 step that is -4 * (6 / 1) = -24 steps. The division runs
			// first and is integer, so a denominator that is not a multiple of the numerator is
			// truncated before multiplying.
			if ((SettingCharacteristics.getLuxIndex(mCaptureParameter.getPreviewResult()) > 250.0F && faces != null && faces.length > 0)
					|| mCaptureParameter.isFrontCam()) {// 有人脸且luxIndex大于250或前置摄像头时EV-4，否则EV-3
				evCompensation = -4 * (aeCompensationStep.getDenominator() / aeCompensationStep.getNumerator());
			} else {
				evCompensation = -3 * (aeCompensationStep.getDenominator() / aeCompensationStep.getNumerator());
			}
		}

		SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evCompensation);
		// build() snapshots the current settings, so later changes to captureBuilder do not alter
		// this request.
		captureRequests.add(captureBuilder.build());

		// 生成yuv图
		captureBuilder.addTarget(mCombinationImageCapture.getYuvImageSurface());
		// 不关心Raw图
		captureBuilder.removeTarget(mCombinationImageCapture.getRawImageSurface());
		// With the raw and tuning targets removed, the last frame goes to the YUV surface instead.
		captureBuilder.removeTarget(mCombinationImageCapture.getTuningImageSurface());

		// The front camera keeps hint 37 from the previous frame; the rear camera switches to 38.
		if (mCaptureParameter.isFrontCam()) {
			SettingCharacteristics.trySetHintForCustomTuning(
					captureBuilder,
					SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
					37);
		} else {
			SettingCharacteristics.trySetHintForCustomTuning(
					captureBuilder,
					SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
					38);
		}

		// With tuning data, the front camera uses half the negative index, truncated (e.g. -7
		// gives -3), and the rear camera the positive index. Without it, multiplication runs
		// before division: a 1/6 step gives -2*6/1 = -12 steps for the front camera and 6 steps
		// (+1 EV) for the rear.
		if (hdr5EvData != null) {
			evCompensation = (int) (mCaptureParameter.isFrontCam() ?
					hdr5EvData.mNegativeEvIndex / 2.0F :
					hdr5EvData.mPositiveEvIndex);
		} else if (mCaptureParameter.isFrontCam()) { // 自拍HDR -2EV
			evCompensation =  -2 * aeCompensationStep.getDenominator() / aeCompensationStep.getNumerator();
		} else {
			evCompensation = 1 * aeCompensationStep.getDenominator() / aeCompensationStep.getNumerator();
		}

		SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evCompensation);
		captureRequests.add(captureBuilder.build());

		LogUtil.d(TAG, " configureRemainCapture invoke X");
	}

	/*** @return true :  failed; false: success */
	private boolean configureMnfrRequest(OfflineHandler offlineHandler, List<CaptureRequest> captureRequests) {
		// Derives the MFNR frame count and per-frame indices from OfflinePostProc.buildMMFParams
		// using the ISO and exposure time. It initializes the offline handler and appends one raw
		// request per MFNR frame.
		LogUtil.d(TAG, "configureMfnrRequest invoke E");
		long[] mfnrParams = OfflinePostProc.buildMMFParams(
				mCommonMetaParameter.getIso(),
				mCommonMetaParameter.getExpTime(),
				mCaptureParameter.getPhysicalCameraId(),
				false);

		offlineHandler.initialize(32,
				mCombinationImageCapture.getPictureSize().getWidth(),
				mCombinationImageCapture.getPictureSize().getHeight(),
				35,
				mCombinationImageCapture.getPictureSize().getWidth(),
				mCombinationImageCapture.getPictureSize().getHeight(),
				6, mfnrParams);
		// Element 10 is the frame count; fewer than 1 frame releases the handler and reports
		// failure.
		mMfnrNum = (int) mfnrParams[10];
		if(mMfnrNum < 1){
			offlineHandler.release();
			return true;
		}
		// Sets the settings shared by every MFNR frame on the builder: noise reduction, scene
		// mode, AE lock and ZSL off, the ISP-tuning hint on, and 0 EV.
		SettingCharacteristics.trySetHintForCustomTuning(
				captureBuilder,
				SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
				36);
		SettingCharacteristics.setNoiseReduction(captureBuilder, false);
		SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
		SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_AE_LOCK, false);
		SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
		SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, 1);

		SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0);
		// MFNR frames go to the raw and tuning surfaces, not YUV.
		captureBuilder.removeTarget(mCombinationImageCapture.getYuvImageSurface());
		captureBuilder.addTarget(mCombinationImageCapture.getRawImageSurface());
		captureBuilder.addTarget(mCombinationImageCapture.getTuningImageSurface());
		SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
		for (int i = 0; i < mMfnrNum; i++) {
			// Without multi-tuning only frame i == 0 keeps the tuning target; it stays removed for
			// the rest of the loop.
			if (i != 0 && !ProductConfig.isOfflineSupportMultiTuning) {
				captureBuilder.removeTarget(mCombinationImageCapture.getTuningImageSurface());
			}
			// Each frame carries the total count, its own index from element 12 + i, and the
			// shared tuning index from element 11; with 4 frames, elements 12 to 15 are read.
			SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, mMfnrNum);
			SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, (int)mfnrParams[12 + i]);
			SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, mfnrParams[11]);
			captureRequests.add(captureBuilder.build());
		}

		// Clearing these keys to null keeps the MFNR-only hints off the bracket frames that
		// configureRemainCapture builds next from the same builder.
		SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, null);
		SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, null);
		SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, null);
		SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, null);
		SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, null);
		LogUtil.d(TAG, "configureMfnrRequest invoke X");
		return false;
	}



	@Override
	public void initAdditionalFeatureMap() {
		// A new map each call keeps flags from an earlier capture from carrying over. Each enabled
		// feature sets its request flag, and several also write a PROC entry to the maker note;
		// NT_YUV_HDR_CAPTURE is always added last.
		featureMap = new HashMap<>();
		if (ProductConfig.sSupportedRemovePurpleEdge
				&& !mCaptureParameter.isFrontCam()
				&& !mCaptureParameter.isEnableCut()) {
			mCaptureParameter
					.getExtraBuilder()
					.build()
					.getCaptureHolder()
					.getMakerNote()
					.put("PROC", "RPE");
			featureMap.put(SettingCharacteristics.NOTHING_DEPURPLE_ENABLE_REQUEST, 1);
		}
		if (isDistortionCorrectionOn() && !mCaptureParameter.isEnableCut()) {
			mCaptureParameter
					.getExtraBuilder()
					.build()
					.getCaptureHolder()
					.getMakerNote()
					.put("PROC", "LDC");
			featureMap.put(SettingCharacteristics.NOTHING_LDC_ENABLE_REQUEST, 1);
		}
		// Beauty applies only to the front camera with a positive level; the BeautyShotUtil arrays
		// are copied before being packed into bytes.
		if (mCaptureParameter.isFrontCam() && mCaptureParameter.getBeautyLevel() > 0) {
			int[] temp1 = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
			int[] temp2 = Arrays.copyOf(BeautyShotUtil.beautyKey, BeautyShotUtil.beautyKey.length);
			BeautyParams beautyParams = new BeautyParams(temp2, temp1);
			byte[] byteBeaturyParams = beautyParams.toByteArray();
			featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_ENABLE_REQUEST, 1);
			featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_PARAMS_REQUEST, byteBeaturyParams);
			mCaptureParameter
					.getExtraBuilder()
					.build()
					.getCaptureHolder()
					.getMakerNote()
					.put("PROC", "BU:" + mCaptureParameter.getBeautyLevel());
			LogUtil.v(TAG, "enable beauty shot: " + beautyParams);
		}
		// Portrait settings apply on either camera whenever the level is positive.
		if (mCaptureParameter.getPortraitLevel() > 0) {
			PortraitParams portraitParams =
					new PortraitParams(
							mCaptureParameter.getPortraitLevel(),
							mCaptureParameter.getShineThreshold(),
							mCaptureParameter.getShineLevel());
			byte[] byteBeaturyParams = portraitParams.toByteArray();
			featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_ENABLE_REQUEST, 1);
			featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_PARAMS_REQUEST, byteBeaturyParams);
			mCaptureParameter
					.getExtraBuilder()
					.build()
					.getCaptureHolder()
					.getMakerNote()
					.put("PROC", "SBK:" + mCaptureParameter.getPortraitLevel());
		}
		if (mCaptureParameter.getHighDefinitionOn()
				&& ProductConfig.isSupportPortraitRepair
				&& !mCaptureParameter.isEnableCut()) {
			featureMap.put(SettingCharacteristics.NOTHING_FRT_ENABLE_REQUEST, 1);
		}
		// A filter id of 0 or below means no filter.
		if (mCaptureParameter.getFilterId() > 0) {
			featureMap.put(SettingCharacteristics.NOTHING_FILTER_ENABLE_REQUEST, 1);
			featureMap.put(
					SettingCharacteristics.NOTHING_FILTER_MODE_REQUEST,
					mCaptureParameter.getFilterId());
			mCaptureParameter
					.getExtraBuilder()
					.build()
					.getCaptureHolder()
					.getMakerNote()
					.put("PROC", "Filter:" + mCaptureParameter.getFilterId());
		}
		if (mCaptureParameter.getWaterMarkStatus()) {
			featureMap.put(SettingCharacteristics.NOTHING_WATERMARK_ENABLE_REQUEST, 1);
		}

		featureMap.put(SettingCharacteristics.NT_YUV_HDR_CAPTURE, 1);
	}

	@Override
	public void updateThumbnail() {
		// 更新画廊缩略图
		if (mThumbnailRunnable != null) {
			// Does nothing when no thumbnail runnable has been set.
			ThumbnailUpdateManager.getInstance().postRunnableForThumbnail(mThumbnailRunnable);
		}
	}


	@Override
	public int getEngineType() {
		// Returned as an ordinal, so the value depends on the declaration order of
		// INcfAlgoNode.EngineType.
		return INcfAlgoNode.EngineType.NcfBokeh.ordinal();
	}

	/**
	 * Supplies the raw, YUV and tuning surfaces and submits the burst.
	 */
	private final CombinationImageCapture mCombinationImageCapture;

	/**
	 * Set by configureMnfrRequest from mfnrParams[10] and read by processCapture for the tuning
	 * count; 0 until the first capture.
	 */
	private int mMfnrNum = 0;

	private static final String TAG = "MtkYuvHdr5CaptureEngine";

}
