/*
 * Version 1 of the bokeh interface, implemented as thin Java wrappers over a native context
 * identified by a long handle. init() creates the context and setParam, processPreview, reset and
 * processPicture pass the handle to the matching native call. unInit() frees the context. Because
 * the handle is static, every instance of this class shares one native context. A handle of -1
 * means no context exists, and most entry points then return without doing anything. Capture
 * processing is timed, and the duration is reported to the analytics tracker.
 */
package com.taltato.algolib.singlecambokeh;

import com.taltato.common.analytics.NTCameraDataTracking;

import java.nio.ByteBuffer;

public class SingleCamBokehUtil implements ISingleCamBokeh {
    /**
     * Holds -1 when no native context exists. The field is static, so calling init() through any
     * instance replaces the context that all instances use.
     */
    private static long sHandle = -1;

    @Override
    public  void init(){
        // Releases any existing context before creating a new one. Without this step the old
        // native handle would be overwritten and never freed.
        if (sHandle != -1) {
            unInit();
        }
        sHandle =  native_init();
    }
    @Override
    public void setParam(int bokehLevel) {
        if(sHandle == -1){
            return;
        }
        native_setParam(sHandle,bokehLevel);
    }

    @Override
    public synchronized void process(byte[] image, int width, int height, int facing, int[][] faceRectArray, int zoom, int rotation) {
        native_process(image,width,height,facing,faceRectArray,zoom,rotation);
    }

    @Override
    public void processPreview(ByteBuffer yImage, ByteBuffer uImage, ByteBuffer vImage,
                               ByteBuffer depth,boolean isEnableDplusDepth,int yStride, int uvStride, int width, int height,
                               int facing, int sensorOrientation, int[][] faceRectArray, int zoomLevel, int blurLevel,boolean isCapture) {
        if(sHandle == -1){
            return;
        }
        native_processPreview(sHandle,yImage,uImage,vImage, depth, isEnableDplusDepth, yStride,uvStride,width,
                height,facing,sensorOrientation,faceRectArray,zoomLevel,blurLevel,isCapture);
    }


    @Override
    public void reset() {
        if(sHandle == -1){
            return;
        }
        native_reset(sHandle);
    }

    @Override
    public void unInit() {
        if(sHandle == -1){
            return;
        }
        native_unInit(sHandle);
        // Resets the handle to -1 after freeing it, so a second unInit() and any later setParam,
        // preview, reset or picture call return early.
        sHandle = -1;
    }

    @Override
    public void processPicture(ByteBuffer[] yuv, int yStride, int uvStride, int[] yuvBuffLen, int width, int height, int facing, int[][] faceRectArray, int zoomLevel, int blurLevel, boolean incRotate) {
        internalProcessPicture(yuv,yStride,uvStride,yuvBuffLen,width,height,facing,faceRectArray,zoomLevel,blurLevel, incRotate);
    }

    private static native void native_setParam(long handle,int bokehLevel);
    private static native long native_init();
    private static native void native_process(byte[] image, int width, int height, int facing, int[][] faceRectArray, int zoom, int rotation);

    private static native void native_process_directly(long handle, ByteBuffer[] yuv, ByteBuffer[] captureBuffer,
                                                       int yStride, int uvStride, int[] yuvBuff, int[] cbuff,
                                               int width, int height, int cameraID,
                                               int[][] faceRectArray,
                                                       int zoomLevel, int blurLevel, boolean incRotate);
    /**
     * Hands the planar YUV buffers to the native side in place. The capture-buffer array and its
     * length array are passed as null. The method returns silently when no context exists, and in
     * that case nothing is reported to analytics.
     */
    private static void internalProcessPicture(ByteBuffer[] yuv, int yStride, int uvStride, int[] yuvBuffLen,
                        int width, int height, int facing, int[][] faceRectArray,
                        int zoomLevel, int blurLevel, boolean incRotate) {
        if(sHandle == -1){
            return;
        }
        // Measures wall-clock time around the native call. For example, a call that takes 42 ms is
        // reported as "Algorithm:SINGLEBOKEH;ProcessTime:42" under the key "algorithm_time_info".
        long algoTime = System.currentTimeMillis();
        native_process_directly(sHandle,yuv, null,yStride,uvStride,yuvBuffLen,null,width,height,facing,faceRectArray,zoomLevel,blurLevel,incRotate);
        String analyticsData = "Algorithm:SINGLEBOKEH;ProcessTime:" + (System.currentTimeMillis() - algoTime);
        NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", analyticsData);
    }

    private static native void native_processPreview(long handle,ByteBuffer yImage, ByteBuffer uImage, ByteBuffer vImage,
                                                     ByteBuffer depth,boolean isEnableDplusDepth,int yStride, int uvStride, int width, int height,
                                                     int facing, int sensorOrientation, int[][] faceRectArray, int zoomLevel, int blurLevel,boolean isCapture);
    private static native void native_setFace(long handle,int x, int y,  int width, int height, int xStride, int yStride);
    private static native void native_reset(long handle);

    private static native void native_unInit(long handle);

}
