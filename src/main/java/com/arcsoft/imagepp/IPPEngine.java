package com.arcsoft.imagepp;

/**
 * Methods returning long give a ResultCode value, with MOK (0) meaning success.
 */
public interface IPPEngine {

    /**
     - init the algo
     * @param config binary configured data
     * @return ResultCode
     */
    long init(byte[] config);

    /**
     - process the input images
     * @param inMainImg  primary image
     * @param inSubImg  secondary image
     * @param para other params
     * @return ResultCode
     */
    long process(ArcSoftInput inMainImg, ArcSoftInput inSubImg, Param para);

    /**
     - destroy the algo
     * @return ResultCode
     */
    long destroy();
}
