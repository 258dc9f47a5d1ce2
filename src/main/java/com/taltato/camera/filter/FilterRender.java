/*
 * Draws a full-screen quad that samples an input texture and maps each colour through one tile of
 * a stitched 3D lookup texture, optionally blending the result to gray. The constructor fills an
 * interleaved vertex buffer and takes the look list, per-look grayscale flags and stitched lookup
 * bitmap from the GoogleFilter singleton. applyFilter creates the shader program and the lookup
 * texture on demand, rebuilding either when its handle is zero, null or no longer valid in the
 * current GL context, then binds the input to unit 0 and the lookup texture to unit 1 and draws.
 * Every GL call needs a context current on the calling thread.
 */
package com.taltato.camera.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.SparseArray;

import com.taltato.common.api.googlefilter.activities.LookupTable;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.LutTexture;
import com.taltato.common.glcontext.glrender.RawTexture;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ShaderHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FilterRender {

    // Tag for logging.
    private static final String TAG = "FilterRender";

    /**
     * Each vertex is x, y, s, t floats, so the stride is (2 + 2) × 4 = 16 bytes.
     */
    private final static int POSITION_COUNT = 2;
    private final static int TEXTURE_COORDINATE_COUNT = 2;
    private final static int BYTES_PER_FLOAT = 4;
    private final static int POSITION_OFFSET = 0;
    /**
     * Offsets count floats, not bytes, because they set the position of the FloatBuffer handed to
     * glVertexAttribPointer.
     */
    private final static int TEXTURE_COORDINATE_OFFSET = 2;
    private final static int STRIDE_BYTES = (POSITION_COUNT + TEXTURE_COORDINATE_COUNT) * BYTES_PER_FLOAT;
    /**
     * Four vertices drawn as a triangle strip: lower-left, lower-right, upper-left, upper-right.
     */
    private final static int VERTEX_COUNT = 4;

    private final FloatBuffer verticesBuffer;

    /**
     * Wraps mStitchedLutBitmap; recreated by loadLutTexture whenever it is null or its id is no
     * longer a texture.
     */
    private LutTexture mLutTex;

    private final float[] mvpMatrix = new float[16];

    // OpenGL handles for the program and variables.
    private int programHandle;
    /**
     * Locations looked up by name in createGLProgram and refreshed whenever the program is
     * rebuilt.
     */
    private int lutHandle;
    private int positionHandle;
    private int textureCoordinateHandle;
    private int mvpMatrixHandle;
    private int textureHandle;
    private int isGrayscaleHandle;
    private int lutIndexHandle;
    private int lutsCountHandle;
    /**
     * Only its size is read here, as the look count that divides the lookup texture width.
     */
    private final SparseArray<LookupTable> mLuts;
    private final Bitmap mStitchedLutBitmap;
    /**
     * One flag per look, read by the shader at the current look index; the shader array holds 64
     * entries.
     */
    private final float[] mGrayLutArray;

    public FilterRender() {

        LogUtil.i(TAG, "ScrollableFilterPreview: constructor+++");

        // Vertex buffer of a full-screen quad: 2 position and 2 texture coordinates per vertex,
        // from lower left to upper right.
        verticesBuffer = ByteBuffer.allocateDirect(VERTEX_COUNT * STRIDE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) verticesBuffer).position(0);
        ((Buffer) verticesBuffer.put(new float[]{-1.0f, -1.0f, 0.0f, 0.0f, 1.0f, -1.0f, 1.0f, 0.0f,
                -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f})).position(0);

        // Lookup data is fetched once here; the bitmap, the flags and the look count must describe
        // the same look order, since currentFilter indexes all of them.
        GoogleFilter googleFilter = GoogleFilter.getInstance();
        mLuts = googleFilter.getLuts();

        mGrayLutArray = googleFilter.getGrayLutArray();

        mStitchedLutBitmap = googleFilter.getStitchedLutBitmap();
    }

    /**
     *  先调用 glDeleteProgram 删除原 program，然后创建新的 program
     */
    public void createGLProgram() {
        // Throws RuntimeException when a shader compile or the link fails; after a failed link
        // programHandle is 0, so the next applyFilter calls this again.
        LogUtil.i(TAG, "createGLProgram: +++");
        // delete old program
        if (programHandle != 0) {
            // Deleting first keeps a rebuild from leaving the previous program object behind.
            GLES20.glDeleteProgram(programHandle);
        }

        // vertex shader
        int vertexShaderHandle = ShaderHelper
                .compileVertexShader(vertexShaderCode);
        if (vertexShaderHandle == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }

        // fragment shader
        int fragmentShaderHandle = ShaderHelper.compileFragmentShader(fragmentShaderCode);
        if (fragmentShaderHandle == 0) {
            throw new RuntimeException("Error creating fragment shader.");
        }

        // create program
        programHandle = ShaderHelper.linkProgram(vertexShaderHandle, fragmentShaderHandle);
        if (programHandle == 0) {
            throw new RuntimeException("Error creating program.");
        }

        // Locations belong to this program object, so they are re-read on every rebuild.
        positionHandle = GLES20.glGetAttribLocation(programHandle, "a_Position");
        mvpMatrixHandle = GLES20.glGetUniformLocation(programHandle, "u_MVPMatrix");
        textureCoordinateHandle = GLES20.glGetAttribLocation(programHandle, "a_TexCoord");
        textureHandle = GLES20.glGetUniformLocation(programHandle, "u_Texture");
        isGrayscaleHandle = GLES20.glGetUniformLocation(programHandle, "u_LookIsGrayscale");
        lutIndexHandle = GLES20.glGetUniformLocation(programHandle, "u_LookIndex");
        lutsCountHandle = GLES20.glGetUniformLocation(programHandle, "u_LooksCount");

        lutHandle = GLES20.glGetUniformLocation(programHandle, "u_TextureLookupTable");
        LogUtil.i(TAG, "createGLProgram: ---");
    }

    /**
     * Recycles any previous texture before wrapping the same stitched bitmap again, so only one
     * lookup texture is held at a time.
     */
    private void loadLutTexture(GLCanvas canvas) {
        LogUtil.i(TAG, "loadLutTexture: ");
        if (mLutTex != null) {
            mLutTex.recycle();
        }
        mLutTex = new LutTexture(mStitchedLutBitmap);
        mLutTex.prepare(canvas);
    }

    /**
     * 对传入的纹理应用当前选中的 filter
     *
     * @param currentFilter 当前选中的 filter
     */
    public void applyFilter(GLCanvas canvas, RawTexture textureToConvert, int currentFilter) {
        // glIsProgram also rejects a handle that is not a program in the current context, which
        // triggers a full rebuild.
        if (programHandle == 0 || !GLES20.glIsProgram(programHandle)) {
            createGLProgram();
        }

        GLES20.glUseProgram(programHandle);

        ((Buffer) verticesBuffer).position(POSITION_OFFSET);
        // The buffer position at this call sets where GL starts reading: float 0 for positions,
        // float 2 for texture coordinates, each advancing 16 bytes per vertex.
        GLES20.glVertexAttribPointer(positionHandle, POSITION_COUNT, GLES20.GL_FLOAT, false, STRIDE_BYTES, verticesBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        ((Buffer) verticesBuffer).position(TEXTURE_COORDINATE_OFFSET);
        GLES20.glVertexAttribPointer(textureCoordinateHandle, TEXTURE_COORDINATE_COUNT, GLES20.GL_FLOAT, false, STRIDE_BYTES, verticesBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordinateHandle);

        // The quad already spans clip space from -1 to 1, so an identity matrix makes it cover the
        // whole viewport.
        Matrix.setIdentityM(mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        // Uploads all grayscale flags at once; the shader picks the entry for the current look.
        GLES20.glUniform1fv(isGrayscaleHandle, mGrayLutArray.length, mGrayLutArray, 0);

        // The input goes to unit 0 and the lookup table to unit 1, matching the sampler values set
        // after each bind.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureToConvert.getId());
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // Checked on every draw so the lookup texture is rebuilt after its GL object disappears.
        if (mLutTex == null || !GLES20.glIsTexture(mLutTex.getId())) {
            loadLutTexture(canvas);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLutTex.getId());
        GLES20.glUniform1i(lutHandle, 1);
        // The shader treats the lookup texture as looks placed side by side, each 17 texels wide,
        // with 17 × 17 rows of green steps inside blue slices. Red picks x = (0.5 + r × 16 + 17 ×
        // index) / (17 × count); e.g. r = 1, index 2, count 10 gives 50.5 / 170 ≈ 0.297.
        GLES20.glUniform1f(lutsCountHandle, mLuts.size());
        // The index also selects the grayscale flag through int(). Blue is split into a lower
        // slice, clamped to at most 15, and the slice above, mixed by the fraction: b = 1.0 gives
        // 16, lower slice 15, fraction 1, so only slice 16 is used.
        GLES20.glUniform1f(lutIndexHandle, currentFilter);

        // Draw the given lookup.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
    }

    // Vertex shader.
    public static final String vertexShaderCode = "attribute vec4 a_Position;\n"
            + "attribute vec2 a_TexCoord;\n"
            + "varying vec2 v_TexCoord;\n"
            + "uniform mat4 u_MVPMatrix;\n\n"
            + "void main() {\n"
            + "  v_TexCoord = a_TexCoord;\n"
            + "  gl_Position = u_MVPMatrix * a_Position;\n"
            + "}";
    // Fragment shader.
    public static final String fragmentShaderCode = "// This extension is necessary to use samplerExternalOES." + "\n"
            + "//#extension GL_OES_EGL_image_external : require" + "\n"
            + "precision highp float;\n\n"
            + "// 如果直接使用预览需要用samplerExternalOES采样器" + "\n"
            + "//uniform samplerExternalOES u_TextureUnit;\n"
            + "uniform sampler2D u_TextureUnit;\n"
            // Texture coordinates.
            + "// Coordinates of the pixel on the image." + "\n"
            + "varying vec2 v_TexCoord;\n"
            // Lookup table.
            + "// 3D lookup table to apply." + "\n"
            + "uniform sampler2D u_TextureLookupTable;\n"
            // Number of looks in the table.
            + "// Number of looks side by side in the texture." + "\n"
            + "uniform float u_LooksCount;\n"
            // Current look index.
            + "// Index of look we want to use (for single tile view only)." + "\n"
            + "uniform float u_LookIndex;\n"
            + "// Whether the look should be treated as grayscale." + "\n"
            + "uniform float u_LookIsGrayscale[64];\n"
            + "// Lookup size in each of the three dimensions." + "\n"
            + "const float kLookupSize = 17.0;\n\n"
            + "vec3 ApplyLookup(vec3 color, sampler2D lookup_table, float lut_index, float is_grayscale, float luts_count) {\n"
            + "    vec3 clamped = clamp(color, vec3(0.0), vec3(1.0));\n"
            + "    float blue_coord = (kLookupSize - 1.0) * clamped.b;\n"
            + "    float blue_coord_low = clamp(floor(blue_coord), 0.0, kLookupSize - 2.0);\n"
            + "    float lower_y =(0.5 + blue_coord_low * kLookupSize + clamped.g * (kLookupSize - 1.0)) /\n"
            + "    (kLookupSize * kLookupSize);\n"
            + "    float upper_y = lower_y + 1.0 / kLookupSize;\n"
            + "    float x = 0.5 + clamped.r * (kLookupSize - 1.0);\n"
            + "    x = x + kLookupSize * lut_index;\n"
            + "    x /= kLookupSize * luts_count;\n"
            + "    vec3 lower_rgb = texture2D(lookup_table, vec2(x, lower_y)).rgb;\n"
            + "    vec3 upper_rgb = texture2D(lookup_table, vec2(x, upper_y)).rgb;\n"
            + "    float frac_b = blue_coord - blue_coord_low;\n"
            + "    color = mix(lower_rgb, upper_rgb, frac_b);\n"
            + "    //Gray = R*0.299 + G*0.587 + B*0.114\n"
            + "    return mix(color, vec3(0.3 * color.r + 0.59 * color.g + 0.11 * color.b), is_grayscale);\n"
            + "}\n\n"
            + "void main() {\n"
            + "    float filterIndex = u_LookIndex;\n"
            + "    // Values for nine tile view.\n"
            + "    vec3 color = texture2D(u_TextureUnit, v_TexCoord).rgb;\n"
            + "    // Only apply filter if filterIndex is valid.\n"
            + "    vec3 filteredColor = ApplyLookup(color, u_TextureLookupTable, filterIndex, u_LookIsGrayscale[int(filterIndex)], u_LooksCount);\n"
            + "    vec4 color_vec4 = vec4(filteredColor,1.0);\n"
            + "    gl_FragColor = color_vec4;\n"
            + "}";
}
