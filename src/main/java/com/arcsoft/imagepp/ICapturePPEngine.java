package com.arcsoft.imagepp;

/**
 - Capture post-processing engine
 */
public interface ICapturePPEngine extends IPPEngine {

    /**
     - to calculate Depth map.
     * @param inMainImg  main image
     * @param inSubImg sub image
     * @param para  params needed to calculate.
     * @return the depth data
     */
    ArcSoftGDepthData calculateDepthMap(ArcSoftInput inMainImg, ArcSoftInput inSubImg, Param para);

    /**
     - to get the intermediate results for calculating depth map.
     */
    ArcSoftGDepthData getGDepthData();


    /**
     - HDR process
     * @param mainImg  primary image
     * @param para   param
     * @return ResultCode
     */
    long hdrProc(ArcSoftInput mainImg, Param para);

    /**
     - process the main image with depth data
     * @param mainImg  primary image
     * @param gDepth depth data
     * @param para   param
     * @return ResultCode
     * @see #calculateDepthMap
     */
    long process(MASVLOffscreen mainImg, ArcSoftGDepthData gDepth, Param para);


    /**
     * reset status of the PPEngine
     * @return ResultCode
     */
    long reset();

}
