/*
 * Preview engine contract adding a process overload with main and sub output buffers.
 */
package com.arcsoft.imagepp;

import java.nio.ByteBuffer;

/**
 - the preview post-processing engine
 */
public interface IPreviewPPEngine extends IPPEngine {

    long process(ArcSoftInput inMainImg, ArcSoftInput inSubImg, Param param, ByteBuffer outMainImg, ByteBuffer outSubImg);

}
