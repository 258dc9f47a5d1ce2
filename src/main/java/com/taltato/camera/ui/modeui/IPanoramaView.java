/*
 * Declares the contract between a panorama view and the code that drives it. The driver calls init
 * with a listener and preview size, feeds preview bitmaps and move points, and starts and stops
 * capture. The view reports back through PanoramaViewListener: UI node requests, its laid-out size
 * and direction switching.
 */
package com.taltato.camera.ui.modeui;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Size;

public interface IPanoramaView {
    void handleSmallPreviewShow(boolean show);
    void init(PanoramaViewListener listener, Size previewSize);
    void updatePreview(Bitmap previewSmall);
    void initAnimation(PanoramaViewListener listener);
    void unInit();
    void startCapture();
    void onPanoSlowDownHint(boolean hint, boolean showInCapture);
    void stopCapture();
    void onMove(Point movePointInBuffer, int directionOri);
    /**
     * Same as the two-argument form but also carries the preview size for this move.
     */
    void onMove(Point movePointInBuffer, int directionOri, Size previewSize);

    interface PanoramaViewListener {
        void requestUINode(int nodeId, int messageId, int type, Object obj);
        void onPanoramaViewInited(int width, int height);
        void onPanoDirectionSwitchStart();
        void onPanoDirectionSwitchEnd(int directionOri);
        boolean isDirectionSwitchAccessible();
    }
}
