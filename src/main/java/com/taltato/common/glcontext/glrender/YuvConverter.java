/*
 * Converts between GL textures and YUV frames in both directions. toI420 and toNV21 render a
 * source texture through ToYuvGlShader into an offscreen RGBA target in which each pixel packs
 * four consecutive Y, U or V bytes. They then read the target back with glReadPixels and slice the
 * buffer into plane views for a VideoFrame. drawYuv goes the other way: it uploads a frame's
 * planes into YuvTexture objects bound on texture units 0 to 2 and draws them with
 * YuvDRawGlShader, which samples those units and converts to RGB. One shared instance holds the
 * lazily created shader, the reusable copy buffer and the plane textures, and every method here
 * issues GL calls that need a current context.
 */
package com.taltato.common.glcontext.glrender;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class YuvConverter
{
    /**
     * Holder idiom: the single instance is created when getInstance first touches this class.
     */
    private static class YuvConverterHolder
    {
        private static YuvConverter instance = new YuvConverter();
    }

    /**
     * Fragment effect that turns plane textures back into RGB, reading Y from unit 0 and chroma
     * from units 1 and 2; yuv_type chooses between separate U and V planes and one interleaved VU
     * plane.
     */
    private static class YuvDRawGlShader extends BasicEffect
    {

        private static final String TEXTURE_Y = "y_tex";
        private static final String TEXTURE_U = "u_tex";
        private static final String TEXTURE_V = "v_tex";
        private static final String YUV_TYPE = "yuv_type";

        /**
         * main uses sample1, which scales Y by 1.16438 and folds the chroma centring into constant
         * offsets; for yuv_type 1 the second texture is LUMINANCE_ALPHA, so .r holds V and .a
         * holds U, and the result is multiplied by uAlpha.
         */
        private static final String FRAGMENT_SHADER =
                        "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform float uAlpha;\n" +
                        "uniform int yuv_type;\n" +
                        "uniform sampler2D y_tex;\n" +
                        "uniform sampler2D u_tex;\n" +
                        "uniform sampler2D v_tex;\n" +
                        "vec4 sample1(vec2 p) {\n" +
                        "    float y, u, v;\n" +
                        "    if (0 == yuv_type) {\n" +
                        "        y = texture2D(y_tex, p).r * 1.16438;\n" +
                        "        u = texture2D(u_tex, p).r;\n" +
                        "        v = texture2D(v_tex, p).r;\n" +
                        "    } else if (1 == yuv_type) {\n" +
                        "        y = texture2D(y_tex, p).r * 1.16438;\n" +
                        "        v = texture2D(u_tex, p).r;\n" +
                        "        u = texture2D(u_tex, p).a;\n" +
                        "    }\n" +
                        "    return vec4(y + 1.59603 * v - 0.874202,\n" +
                        "        y - 0.391762 * u - 0.812968 * v + 0.531668,\n" +
                        "        y + 2.01723 * u - 1.08563, 1);\n" +
                        "}\n" +
                        "vec4 sample2(vec2 p) {\n" +
                        "    vec3 yuv, rgb;\n" +
                        "    if (0 == yuv_type) {  // i420\n" +
                        "        yuv.r = texture2D(y_tex, p).r;\n" +
                        "        yuv.g = texture2D(u_tex, p).r - 0.5;\n" +
                        "        yuv.b = texture2D(v_tex, p).r - 0.5;\n" +
                        "    } else if (1 == yuv_type) { // nv21\n" +
                        "        yuv.r = texture2D(y_tex, p).r;\n" +
                        "        yuv.g = texture2D(u_tex, p).a - 0.5;\n" +
                        "        yuv.b = texture2D(u_tex, p).r - 0.5;\n" +
                        "    }\n" +
                        "    rgb = mat3(1.0,          1.0,     1.0,\n" +
                        "               0.0,     -0.39465, 2.03211,\n" +
                        "           1.13983,     -0.58060,     0.0)*yuv;\n" +
                        "    return vec4(rgb, 1.0);\n" +
                        "}\n" +
                        "void main() {\n" +
                        "    gl_FragColor = sample1(vTextureCoord);\n" +
                        "    gl_FragColor *= uAlpha;\n" +
            "}\n";
        /**
         * Fixed per texture; decides which yuv_type value setParaValue sends.
         */
        private final VideoFrame.VideoFormat format;

        YuvDRawGlShader(VideoFrame.VideoFormat format)
        {
            this.format = format;
        }

        /**
         * Order matters: setParaValue addresses the sampler and type uniforms by index 5 to 8, so
         * inserting an entry earlier would shift them.
         */
        private GLES20Canvas.ShaderParameter[] mYuvParameters = new GLES20Canvas.ShaderParameter[]{
                new GLES20Canvas.AttributeShaderParameter("aPosition"),
                new GLES20Canvas.UniformShaderParameter("uMatrix"),
                new GLES20Canvas.UniformShaderParameter("uTextureMatrix"),
                new GLES20Canvas.UniformShaderParameter("uTextureSampler"),
                new GLES20Canvas.UniformShaderParameter("uAlpha"),
                new GLES20Canvas.UniformShaderParameter(TEXTURE_Y),
                new GLES20Canvas.UniformShaderParameter(TEXTURE_U),
                new GLES20Canvas.UniformShaderParameter(TEXTURE_V),
                new GLES20Canvas.UniformShaderParameter(YUV_TYPE)
        };

        @Override
        public GLES20Canvas.ShaderParameter[] getParameter()
        {
            return mYuvParameters;
        }

        @Override
        public void setParaValue()
        {
            // Sampler uniforms take texture unit numbers; the planes are uploaded while units 0, 1
            // and 2 are active, so these values point each sampler at its plane.
            GLES20.glUniform1i(mYuvParameters[5].handle, 0);
            GLES20.glUniform1i(mYuvParameters[6].handle, 1);
            GLES20.glUniform1i(mYuvParameters[7].handle, 2);
            switch (format)
            {
                case I420:
                    GLES20.glUniform1i(mYuvParameters[8].handle, 0);
                    break;
                case NV21:
                    GLES20.glUniform1i(mYuvParameters[8].handle, 1);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected String getFragmentShader()
        {
            return FRAGMENT_SHADER;
        }

    }

    /**
     * Readback effect: each output fragment converts four horizontally adjacent source samples
     * with the coefficient vectors and stores them in its r, g, b and a bytes, so one RGBA pixel
     * carries four plane bytes.
     */
    private static class ToYuvGlShader extends BasicEffect
    {

        private static final String YUV_XUNIT = "xUnit";
        private static final String YUV_COEFFS0 = "coeffs0";
        private static final String YUV_COEFFS1 = "coeffs1";

        /**
         * Each vector holds weights for R, G and B followed by a constant that is added to the dot
         * product, giving one plane byte in the 0..1 range.
         */
        private static final float[] yCoeffs =
                new float[] { 0.256788f, 0.504129f, 0.0979059f, 0.0627451f };
        private static final float[] uCoeffs =
                new float[] { -0.148223f, -0.290993f, 0.439216f, 0.501961f };
        private static final float[] vCoeffs =
                new float[] { 0.439216f, -0.367788f, -0.0714274f, 0.501961f };

        /**
         * Samples sit at -1.5, -0.5, +0.5 and +1.5 steps of xUnit around the fragment centre; r
         * and b use coeffs0 while g and a use coeffs1, which is what lets NV21 interleave V and U
         * bytes.
         */
        private static final String FRAGMENT_SHADER =
                        "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform float uAlpha;\n" +
                        "uniform samplerExternalOES uTextureSampler;\n" +
                        "uniform vec2 xUnit;\n" +
                        "uniform vec4 coeffs0;\n" +
                        "uniform vec4 coeffs1;\n" +
                        "\n" +
                        "void main() {\n" +
                        "  gl_FragColor.r = coeffs0.a + dot(coeffs0.rgb,\n" +
                        "      texture2D(uTextureSampler, vTextureCoord - 1.5 * xUnit).rgb" +
                        " *uAlpha);\n" +
                        "  gl_FragColor.g = coeffs1.a + dot(coeffs1.rgb,\n" +
                        "      texture2D(uTextureSampler, vTextureCoord - 0.5 * xUnit).rgb" +
                        " *uAlpha);\n" +
                        "  gl_FragColor.b = coeffs0.a + dot(coeffs0.rgb,\n" +
                        "      texture2D(uTextureSampler, vTextureCoord + 0.5 * xUnit).rgb" +
                        " *uAlpha);\n" +
                        "  gl_FragColor.a = coeffs1.a + dot(coeffs1.rgb,\n" +
                        "      texture2D(uTextureSampler, vTextureCoord + 1.5 * xUnit).rgb" +
                        " *uAlpha);\n" +
            "}\n";

        private GLES20Canvas.ShaderParameter[] mYuvParameters = new GLES20Canvas.ShaderParameter[]{
                new GLES20Canvas.AttributeShaderParameter("aPosition"),
                new GLES20Canvas.UniformShaderParameter("uMatrix"),
                new GLES20Canvas.UniformShaderParameter("uTextureMatrix"),
                new GLES20Canvas.UniformShaderParameter("uTextureSampler"),
                new GLES20Canvas.UniformShaderParameter("uAlpha"),
                new GLES20Canvas.UniformShaderParameter(YUV_XUNIT),
                new GLES20Canvas.UniformShaderParameter(YUV_COEFFS0),
                new GLES20Canvas.UniformShaderParameter(YUV_COEFFS1)
        };
        /**
         * Per-draw state written by toI420, toNV21 and drawYuvView before each drawTexture and
         * read in setParaValue: drawYUV counts the draws of the current readback, stepSize is the
         * sample step in source pixels, and frameWidth turns that step into texture coordinates.
         */
        private VideoFrame.VideoFormat format;
        private int drawYUV;
        private float stepSizeX;
        private float stepSizeY;
        private int frameWidth;

        @Override
        public GLES20Canvas.ShaderParameter[] getParameter()
        {
            return mYuvParameters;
        }

        @Override
        public void setParaValue()
        {
            // Blending must be off because the alpha channel carries a plane byte; blending would
            // mix it with the target's existing contents.
            GLES20.glDisable(GLES20.GL_BLEND);
            switch (format)
            {
                case I420:
                    // drawYUV 0, 1 and 2 select the Y, U and V vector; both uniforms get the same
                    // vector, so all four packed bytes belong to one plane.
                    float[] coeffs = null;
                    if (drawYUV == 0)
                    {
                        coeffs = yCoeffs;
                    }
                    else if (drawYUV == 1)
                    {
                        coeffs = uCoeffs;
                    }
                    else if (drawYUV == 2)
                    {
                        coeffs = vCoeffs;
                    }
                    GLES20.glUniform4fv(mYuvParameters[6].handle, 1, coeffs, 0);
                    GLES20.glUniform4fv(mYuvParameters[7].handle, 1, coeffs, 0);
                    // Dividing by the frame width turns pixels into texture units: with stepSizeX
                    // 1 and width 1280, xUnit is 1/1280, one source pixel. The chroma draws pass
                    // scale 2 and so step two pixels per sample.
                    GLES20.glUniform2f(mYuvParameters[5].handle, stepSizeX / frameWidth, stepSizeY / frameWidth);
                    break;
                case NV21:
                    float[] coeffs0;
                    float[] coeffs1;
                    // The first draw is Y; the second (drawYUV 1) writes V into r and b and U into
                    // g and a, so each pixel's bytes come out as V, U, V, U.
                    if (drawYUV == 0)
                    {
                        coeffs0 = yCoeffs;
                        coeffs1 = yCoeffs;
                    }
                    else
                    {
                        coeffs0 = vCoeffs;
                        coeffs1 = uCoeffs;
                    }
                    GLES20.glUniform4fv(mYuvParameters[6].handle, 1, coeffs0, 0);
                    GLES20.glUniform4fv(mYuvParameters[7].handle, 1, coeffs1, 0);
                    GLES20.glUniform2f(mYuvParameters[5].handle, stepSizeX / frameWidth, stepSizeY / frameWidth);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected String getFragmentShader()
        {
            return FRAGMENT_SHADER;
        }

    }

    /**
     * Created on the first readback and shared by toI420 and toNV21; its fields are overwritten on
     * every call.
     */
    private ToYuvGlShader yuvShader;
    /**
     * Only ever grown, never shrunk; reused across frames for repacking strided planes.
     */
    private ByteBuffer copyBuffer;
    /**
     * Created on first use with the first frame's size and reused afterwards; Release drops them,
     * and the next drawYuv recreates them.
     */
    private YuvTexture[] i420Textures;
    private YuvTexture[] nv21Textures;

    public static YuvConverter getInstance()
    {
        return YuvConverterHolder.instance;
    }

    // Renders the texture into an RGBA target packed as Y, U and V planes and reads it back.
    public VideoFrame toI420(GLCanvas canvas, float[] mtx, BasicTexture mTexture, boolean mirror, boolean flip, int mWidth, int mHeight)
    {
        if (yuvShader == null)
            yuvShader = new ToYuvGlShader();
        yuvShader.frameWidth = mWidth;
        // The row stride rounds the width up to a multiple of 8, so each row maps to a whole
        // number of RGBA pixels and the chroma halves split evenly: 1283 becomes 1288, giving
        // destWidth 322 and halves of 161.
        int strideY = (mWidth + 7) / 8 * 8;
        // Rounded up so that an odd height keeps its last chroma row: 721 gives 361.
        int chromaHeight = (mHeight + 1) / 2;

        // Holds the whole target, since (mHeight + chromaHeight) rows of destWidth pixels at 4
        // bytes each equals (mHeight + chromaHeight) × strideY bytes.
        ByteBuffer buffery420 = ByteBuffer.allocateDirect((mHeight + chromaHeight) * strideY);
        int destWidth = strideY / 4;
        RawTexture target = new RawTexture(destWidth, (mHeight + chromaHeight), true);
        canvas.beginRenderTarget(target);

        mTexture.setEffect(yuvShader);
        yuvShader.drawYUV = 0;
        yuvShader.format = VideoFrame.VideoFormat.I420;
        // The draw order drives drawYUV: Y fills the top mHeight rows at full width, then U fills
        // the left half of the chroma rows and V the right half, each chroma draw stepping two
        // source pixels per sample.
        drawYuvView(canvas, mTexture, mtx, 0, 0, destWidth, mHeight, mirror, flip, 1.0f);
        drawYuvView(canvas, mTexture, mtx, 0, mHeight, destWidth / 2, chromaHeight, mirror, flip, 2.0f);
        drawYuvView(canvas, mTexture, mtx, destWidth / 2, mHeight, destWidth / 2, chromaHeight, mirror, flip, 2.0f);

        // Must run while the target is still bound; it reads every packed byte into the direct
        // buffer.
        GLES20.glReadPixels(0, 0, target.getWidth(), target.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffery420);
        canvas.endRenderTarget();
        mTexture.setEffect(null);
        target.recycle();

        int yLength = strideY * mHeight;
        int halfStride = strideY / 2;
        // U and V share each chroma row: U in the left half, V in the right half.
        int uOffset = yLength;
        int vOffset = yLength + halfStride;
        // Each chroma slice ends after its last row's half. The U slice stops at the end of that
        // half, and the V slice, starting halfStride later, reaches exactly the end of the buffer:
        // with strideY 1280 and chromaHeight 360, uvLength is 359 × 1280 + 640.
        int uvLength = (chromaHeight - 1) * strideY + halfStride;

        // Generate an I420 frame.
        buffery420.position(0);
        buffery420.limit(yLength);
        ByteBuffer dataY = buffery420.slice();

        buffery420.position(uOffset);
        buffery420.limit(uOffset + uvLength);
        ByteBuffer dataU = buffery420.slice();

        buffery420.position(vOffset);
        buffery420.limit(vOffset + uvLength);
        ByteBuffer dataV = buffery420.slice();

        // U and V both get strideY as their stride, so a reader moving from one row to the next
        // skips the other plane's half.
        return new VideoFrame(mWidth,mHeight,VideoFrame.VideoFormat.I420,mtx,dataY,strideY,dataU,strideY,dataV,strideY);
    }

    // Renders the texture into an RGBA target packed as a Y plane and an interleaved VU plane and reads it back.
    public VideoFrame toNV21(GLCanvas canvas, float[] mtx, BasicTexture mTexture, boolean mirror, boolean flip, int mWidth, int mHeight)
    {
        if (yuvShader == null)
            yuvShader = new ToYuvGlShader();
        yuvShader.frameWidth = mWidth;
        int strideY = (mWidth + 7) / 8 * 8;
        int chromaHeight = (mHeight + 1) / 2;

        ByteBuffer bufferY420 = ByteBuffer.allocateDirect((mHeight + chromaHeight) * strideY);
        int destWidth = strideY / 4;
        RawTexture target = new RawTexture(destWidth, (mHeight + chromaHeight), true);
        canvas.beginRenderTarget(target);

        mTexture.setEffect(yuvShader);
        yuvShader.drawYUV = 0;
        yuvShader.format = VideoFrame.VideoFormat.NV21;
        drawYuvView(canvas, mTexture, mtx, 0, 0, destWidth, mHeight, mirror, flip, 1.0f);
        // A single chroma draw at full width: each pixel packs V, U, V, U, so every chroma row is
        // an interleaved VU row of strideY bytes.
        drawYuvView(canvas, mTexture, mtx, 0, mHeight, destWidth, chromaHeight, mirror, flip, 2.0f);

        GLES20.glReadPixels(0, 0, target.getWidth(), target.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bufferY420);
        canvas.endRenderTarget();
        mTexture.setEffect(null);
        target.recycle();

        int yStride = strideY;
        int uvStride = strideY;

        int yLength = yStride * mHeight;
        int uvOffset = yLength;
        int uvLength = uvStride * chromaHeight;

        bufferY420.position(0);
        bufferY420.limit(uvOffset);
        ByteBuffer dataY = bufferY420.slice();

        bufferY420.position(uvOffset);
        bufferY420.limit(uvOffset + uvLength);
        ByteBuffer dataVU = bufferY420.slice();

        // The same chroma bytes viewed from the first U byte, one byte shorter at the start; it
        // shares memory with dataVU.
        bufferY420.position(uvOffset + 1);
        bufferY420.limit(uvOffset + uvLength);
        ByteBuffer dataUV = bufferY420.slice();

        // The UV view goes in the U slot and the VU view in the V slot, both with the same stride;
        // drawYuv's NV21 path takes the V slot as its second plane.
        return new VideoFrame(mWidth,mHeight,VideoFrame.VideoFormat.NV21,mtx,dataY,yStride,dataUV,uvStride,dataVU,uvStride);
    }

    /**
     * Draws the source into one region of the render target, mirrored or flipped about the
     * region's centre, and sets the sample step the shader uses. scale is 1 for Y and 2 for
     * chroma. Each call then advances drawYUV so that the next call packs the next plane.
     */
    private void drawYuvView(GLCanvas canvas, BasicTexture mTexture, float[] mtx, int x, int y, int w, int h, boolean mirror, boolean flip, float scale)
    {
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
        canvas.translate(x + w / 2, y + h / 2);
        canvas.scale(mirror ? -1 : 1, flip ? -1 : 1, 1);
        canvas.translate(-(x + w / 2), -(y + h / 2));

        if (flip)
        {
            // With flip, the texture matrix is applied and the step follows its first column, so
            // samples advance along the transformed x direction. Otherwise the step is plain +x.
            // Mirroring reverses the step so packed samples keep the mirrored order.
            yuvShader.stepSizeX = mtx[0] * (mirror ? -scale : scale);
            yuvShader.stepSizeY = mtx[1] * (mirror ? -scale : scale);
            canvas.drawTexture(mTexture, mtx, x, y, w, h);
        }
        else
        {
            yuvShader.stepSizeX = 1.0f * (mirror ? -scale : scale);
            yuvShader.stepSizeY = 0.0f * scale;
            canvas.drawTexture(mTexture, x, y, w, h);
        }

        // Advanced only after drawTexture, so the value set before this call stays in effect for
        // this draw.
        yuvShader.drawYUV++;
        canvas.restore();
    }

    // Uploads the frame's planes to textures and draws them vertically flipped.
    public void drawYuv(GLCanvas canvas, VideoFrame frame, int x, int y, int w, int h)
    {
        if (VideoFrame.VideoFormat.I420 == frame.getFormatType())
        {
            final int[] strides = {frame.getStrideY(), frame.getStrideU(), frame.getStrideV()};
            final ByteBuffer[] planes = {frame.getDataY(), frame.getDataU(),  frame.getDataV()};
            prepareI420Data(canvas, frame.getWidth(), frame.getHeight(), strides, planes);
        }
        else
        {
            // For NV21, V is listed before U so that slot 1 holds the interleaved VU buffer the
            // LUMINANCE_ALPHA texture expects; prepareNV21Data uploads slots 0 and 1.
            final int[] strides = {frame.getStrideY(), frame.getStrideV(), frame.getStrideU()};
            final ByteBuffer[] planes = {frame.getDataY(), frame.getDataV(),frame.getDataU()};
            prepareNV21Data(canvas, frame.getWidth(), frame.getHeight(), strides, planes);
        }

        // Only the Y texture is drawn; its effect samples the other planes from units 1 and 2,
        // where the upload loop left them bound.
        YuvTexture mTexture = null;
        if (VideoFrame.VideoFormat.I420 == frame.getFormatType())
            mTexture = i420Textures[0];
        else
            mTexture = nv21Textures[0];

        canvas.save();
        canvas.translate(x + w / 2, y + h / 2);
        // Flips vertically about the rectangle's centre, on top of frame.getTransform(), which is
        // applied to the texture coordinates.
        canvas.scale(1f, -1f, 1);
        canvas.translate(-(x + w / 2), -(y + h / 2));

        canvas.drawTexture(mTexture,frame.getTransform(),x,y,w,h);
        canvas.restore();

        // Unbinds units 0 to 2 so that later draws on this canvas do not sample the plane
        // textures.
        for (int i = 0; i < 3; ++i)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    /**
     * Uploads the three I420 planes to units 0, 1 and 2, with chroma planes of width/2 by height/2
     * (1280x720 gives 640x360). A plane whose stride equals its width is uploaded as is; otherwise
     * its rows are first packed tightly into copyBuffer.
     */
    private void prepareI420Data(GLCanvas canvas, int i420Width, int i420Height, int[] strides, ByteBuffer[] planes)
    {
        final int[] planeWidths =
                new int[] { i420Width, i420Width / 2, i420Width / 2 };
        final int[] planeHeights =
                new int[] { i420Height, i420Height / 2, i420Height / 2 };
        // Size the copy buffer for the largest plane that needs repacking.
        int bufferCapacity = 0;
        for (int i = 0; i < 3; ++i)
        {
            boolean needsRepack = strides[i] > planeWidths[i];
            if (needsRepack)
            {
                bufferCapacity = Math.max(bufferCapacity, planeWidths[i] * planeHeights[i]);
            }
        }

        if (bufferCapacity > 0)
        {
            if (copyBuffer == null || copyBuffer.capacity() < bufferCapacity)
            {
                copyBuffer = ByteBuffer.allocateDirect(bufferCapacity);
            }
        }

        if (i420Textures == null)
            i420Textures = new YuvTexture[3];

        // Copy the planes to their respective textures.
        for (int i = 0; i < 3; ++i)
        {
            final ByteBuffer byteBuffer;
            if (strides[i] == planeWidths[i])
            {
                byteBuffer = planes[i];
            }
            else
            {
                // copyBuffer is shared by all planes; glTexImage2D copies the data during the
                // upload, so the next plane can overwrite the buffer.
                copyPlane(planes[i], strides[i], copyBuffer, planeWidths[i], planeWidths[i], planeHeights[i]);
                byteBuffer = copyBuffer;
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            if (i420Textures[i] == null)
            {
                // The texture size is fixed here from the first frame, and later frames upload
                // into it at that size.
                i420Textures[i] = new YuvTexture(planeWidths[i], planeHeights[i], GLES20.GL_LUMINANCE);
                i420Textures[i].setEffect(new YuvDRawGlShader(VideoFrame.VideoFormat.I420));
                i420Textures[i].prepare(canvas);
            }
            i420Textures[i].uploadYuv(byteBuffer);
        }
    }

    /**
     * Copies height rows of width bytes from src, spaced srcStride apart, into dst's backing array
     * at dstStride spacing; it moves src's position as it goes.
     */
    private void copyPlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int width, int height)
    {
        for (int y = 0; y < height; ++y)
        {
            src.position(y * srcStride);
            src.get(dst.array(), y * dstStride, width);
        }
    }

    /**
     * NV21 has two planes: Y, and a VU plane of height/2 rows that are each width bytes long.
     * planeWidths therefore counts bytes, and the upload loop covers only the first two entries.
     */
    private void prepareNV21Data(GLCanvas canvas, int width, int height, int[] strides, ByteBuffer[] planes)
    {
        final int[] planeWidths =
                new int[] { width, width, width };
        final int[] planeHeights =
                new int[] { height, height / 2, height / 2 };
        // Size the copy buffer for the largest plane that needs repacking.
        int bufferCapacity = 0;
        for (int i = 0; i < 3; ++i)
        {
            boolean needsRepack = strides[i] > planeWidths[i];
            if (needsRepack)
            {
                bufferCapacity = Math.max(bufferCapacity, planeWidths[i] * planeHeights[i]);
            }
        }
        if (bufferCapacity > 0)
        {
            if (copyBuffer == null || copyBuffer.capacity() < bufferCapacity)
            {
                copyBuffer = ByteBuffer.allocateDirect(bufferCapacity);
            }
        }
        if (nv21Textures == null)
            nv21Textures = new YuvTexture[2];

        for (int i = 0; i < 2; ++i)
        {
            final ByteBuffer byteBuffer;
            if (strides[i] == planeWidths[i])
            {
                byteBuffer = planes[i];
            }
            else
            {
                copyPlane(planes[i], strides[i], copyBuffer, planeWidths[i], planeWidths[i], planeHeights[i]);
                byteBuffer = copyBuffer;
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            if (nv21Textures[i] == null)
            {
                // The VU plane becomes a LUMINANCE_ALPHA texture of width/2 by height/2 texels of
                // two bytes each, so V lands in .r and U in .a, as sample1 reads them.
                int textureFormat = i == 0 ? GLES20.GL_LUMINANCE : GLES20.GL_LUMINANCE_ALPHA;
                if (i == 0)
                    nv21Textures[i] = new YuvTexture(width, height, textureFormat);
                else
                    nv21Textures[i] = new YuvTexture(width / 2, height / 2, textureFormat);
                nv21Textures[i].setEffect(new YuvDRawGlShader(VideoFrame.VideoFormat.NV21));
                nv21Textures[i].prepare(canvas);
            }
            nv21Textures[i].uploadYuv(byteBuffer);
        }
    }

    /**
     * Only drops the references; the next drawYuv rebuilds the arrays and textures at that frame's
     * size.
     */
    public void Release()
    {
        i420Textures = null;
        nv21Textures = null;
    }
}
