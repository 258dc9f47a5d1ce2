/*
 * Provides the preview output for a camera session from a SurfaceTexture. When a texture is given
 * it is wrapped in a Surface; without one, a deferred OutputConfiguration is created from the size
 * and class, and configPreview later attaches a Surface to the first output lacking one and
 * finalizes the session outputs. mSurface holds the single current Surface, each replacement
 * releases the previous one, and release frees it. configCaptureRequestBuilder adds it to a
 * request only when ZSL is unsupported or the zsd preference is "off".
 */
package com.taltato.cameracore.context.module.usecase;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Size;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A TexturePreview describes a preview case.
 */
public class TexturePreview extends Preview {
    private static final String TAG = "TexturePreview";

    public TexturePreview(IModuleReference reference, IModuleRequester requester) {
        super(reference, requester);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> configs, SurfaceTexture st,
            Size sizes, CaptureRequest.Builder previewBuilder) {
        // A null list is replaced with a new one, so callers must use the returned list.
        if (configs == null) {
            configs = new ArrayList<>();
        }

        configs.add(getOutputConfiguration(st, sizes));
        return configs;
    }

    private OutputConfiguration getOutputConfiguration(SurfaceTexture st, Size sizes) {
        OutputConfiguration outputConfiguration;
        // Without a texture, the output is declared by size and class only, which leaves a
        // deferred surface for configPreview to fill in.
        if (st == null) {
            outputConfiguration = new OutputConfiguration(sizes, SurfaceTexture.class);
        } else {
            Surface surface = new Surface(st);
            outputConfiguration = new OutputConfiguration(surface);
            // The Surface for the previous texture is released, so only one preview Surface stays
            // alive.
            if (mSurface != null) {
                mSurface.release();
            }
            mSurface = surface;
        }
        return outputConfiguration;
    }

    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> configs, SurfaceTexture st,
                                                        Size sizes, CaptureRequest.Builder previewBuilder, String physicalCameraID) {
        if (configs == null) {
            configs = new ArrayList<>();
        }
        OutputConfiguration outConfig = getOutputConfiguration(st, sizes);
        outConfig.setPhysicalCameraId(physicalCameraID);
        configs.add(outConfig);
        return configs;
    }

    public Surface configPreview(
            CameraCaptureSession session,
            CaptureRequest.Builder previewBuilder,
            List<OutputConfiguration> outputs,
            SurfaceTexture textureSurface) {
        LogUtil.v(TAG, "configPreview: ");
        // Returns null without touching mSurface if the session, the outputs or the texture is
        // missing.
        if (session == null || outputs == null || textureSurface == null) {
            return null;
        }

        Surface newSurface = null;
        try {
            boolean needReconfigure = false;
            for (final OutputConfiguration output : outputs) {
                // Only the first output without a surface gets the new Surface; the loop stops
                // there.
                if (output.getSurface() == null) {
                    // set texture to surface session
                    newSurface = new Surface(textureSurface);
                    output.addSurface(newSurface);
                    needReconfigure = true;
                    break;
                }
            }
            if (needReconfigure) {
                // The session outputs are finalized only when a deferred surface was actually
                // attached.
                session.finalizeOutputConfigurations(outputs);
            }
        } catch (final CameraAccessException | IllegalStateException cae) {
            LogUtil.e(TAG, "finalizePreviewOutputConfigs", cae);
        }

        if (newSurface != null) {
            if (mSurface != null) {
                mSurface.release();
            }
            mSurface = newSurface;
        }

        // When no output lacked a surface, the target is the Surface kept from the earlier
        // configOutputStream call.
        previewBuilder.addTarget(mSurface);
        return mSurface;
    }

    public void configCaptureRequestBuilder(CaptureRequest.Builder previewBuilder) {
        // The preview Surface is added to the given request only when ZSL is unsupported or the
        // zsd preference value is "off".
        if (!ProductConfig.isSupportZSL
                || "off".equals(mRequester.getPreferenceValueForKey("pref_camera_zsd_key"))) {
            previewBuilder.addTarget(mSurface);
        }
    }


    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public void release() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    private Surface mSurface;
}
