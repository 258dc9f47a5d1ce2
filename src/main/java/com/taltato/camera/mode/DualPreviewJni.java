/*
 * Adapts the preview post-processing engine interface to the native dual-camera bokeh library.
 * init forwards the config, and destroy releases the native side. The three-argument process turns
 * the first image of each input, plus focus, faces and refocus levels, into one native bokeh call.
 * Every method returns 0 whatever the native calls do, and the metadata variant of process throws.
 */
package com.taltato.camera.mode;

import android.graphics.Point;
import android.graphics.Rect;

import com.arcsoft.imagepp.ArcSoftInput;
import com.arcsoft.imagepp.FaceInfo;
import com.arcsoft.imagepp.IPreviewPPEngine;
import com.arcsoft.imagepp.MASVLOffscreen;
import com.arcsoft.imagepp.Param;
import com.taltato.algolib.bokeh.DualBokehJni;

import java.nio.ByteBuffer;

public class DualPreviewJni implements IPreviewPPEngine {
  private static final String TAG = "DualPreviewJni";

  @Override
  public long init(byte[] config) {
    DualBokehJni.init(config);
    return 0;
  }

  @Override
  public long process(
      ArcSoftInput mainIn,
      ArcSoftInput auxIn,
      Param param,
      ByteBuffer inputMetadata,
      ByteBuffer outputMetadata) {
    throw new RuntimeException("Not impl");
  }

  @Override
  public long process(ArcSoftInput mainIn, ArcSoftInput auxIn, Param param) {
    int[] status;
    Param.BokehParam bokehParam = param.getBokehParam();
    // Crop sizes and image rotation are sent to the native side on every call, before the frame
    // data.
    DualBokehJni.setSetCameraImageInfo(
        bokehParam.getMainWidthCropNoScale(), bokehParam.getMainHeightCropNoScale(), bokehParam.getAuxWidthCropNoScale(), bokehParam.getAuxHeightCropNoScale(), bokehParam.imageDegree());

    // Only the first offscreen image of each input is used.
    MASVLOffscreen mainImage = mainIn.getImages()[0];
    MASVLOffscreen auxImage = auxIn.getImages()[0];
    Point focus = param.getFocus();
    FaceInfo[] faces = param.getFaces();
    Param.RefocusParam refocusParam = param.getRefocusParam();


    status = new int[1];

    Rect[] faceRects = null;
    int[] faceOrients = null;
    // With no faces, both arrays stay null. Otherwise each face becomes a copied Rect, with its
    // angle id at the same index.
    if (faces.length > 0) {
      faceRects = new Rect[faces.length];
      faceOrients = new int[faces.length];
      for (int i = 0; i < faces.length; i++) {
        faceRects[i] = new Rect();
        faceRects[i].set(faces[i].getRect());
        faceOrients[i] = faces[i].getAngle().id;
      }
    }
    // A nonzero depth flag becomes true, and the image's single stride fills both entries of each
    // two-element stride array.
    DualBokehJni.doBokehProcess(
        mainImage.getBuffers(),
        mainImage.getWidth(),
        mainImage.getHeight(),
        new int[] {mainImage.getStride(), mainImage.getStride()},
        auxImage.getBuffers(),
        auxImage.getWidth(),
        auxImage.getHeight(),
        new int[] {auxImage.getStride(), auxImage.getStride()},
        refocusParam.getblurLevel(),
        param.getDepthOn() != 0,
        refocusParam.getshineLevel(),
        focus.x,
        focus.y,
        faceRects,
        faceOrients,
        null,
        mainImage.getWidth(),
        mainImage.getHeight(),
        null,
        status);
    return 0;
  }

  @Override
  public long destroy() {
    DualBokehJni.release();
    return 0;
  }
}
