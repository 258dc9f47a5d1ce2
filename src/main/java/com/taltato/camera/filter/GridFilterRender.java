/*
 * Draws a grid of previews of one source texture in a single full-screen quad and one draw call,
 * with each tile run through a different colour lookup table. The constructor builds the
 * interleaved quad and derives tile geometry from dimension resources and the screen width. It
 * also takes the LUT set, per-LUT grayscale flags and a stitched LUT bitmap from the GoogleFilter
 * singleton. createGLProgram compiles the embedded shaders and caches locations; applyFilter
 * rebuilds the program and LUT texture when they are missing, binds the source on unit 0 and the
 * LUTs on unit 1, uploads the layout uniforms and draws. buildLutItems produces the matching pixel
 * rectangles and titles for each tile.
 */
package com.taltato.camera.filter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.util.SparseArray;

import com.taltato.camera.R;
import com.taltato.camera.ui.glui.FilterViewItem;
import com.taltato.common.api.googlefilter.activities.LookupTable;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.LutTexture;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ShaderHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 利用多纹理采样显示所有滤镜的效果宫格
 */
public class GridFilterRender {
    public static final boolean DEBUG = true;
    private static final String TAG = "GridFilterRender";
    /**
     * Scroll direction values for mScrollType; buildLutItems uses them to decide whether the tile
     * count grows along the columns or along the rows.
     */
    public static final int VERTICAL = 0;                //垂直方向(y轴)滑动
    public static final int HORIZONTAL = 1;              //水平方向(x轴)滑动
    private static final int BYTES_PER_FLOAT = 4;       //每个float的字节数
    private static final int POSITION_COMPONENT_COUNT = 2;     //一个位置数据的维度
    private static final int TEXTURE_COORDINATE_COMPONENT_COUNT = 2; //纹理坐标分量(x,y)
    private static final int VERTEX_COUNT = 4;
    /**
     * Each vertex holds x, y, u, v as floats, so one vertex spans 4 * 4 = 16 bytes, and both
     * attribute pointers share this stride.
     */
    private static final int STRIDE_BYTES = (POSITION_COMPONENT_COUNT + TEXTURE_COORDINATE_COMPONENT_COUNT) * BYTES_PER_FLOAT; //stride步长
    /**
     * Offsets are counted in floats, not bytes, because they are applied with
     * FloatBuffer.position: texture coordinates start at float 2, that is byte 8, of each vertex.
     */
    private static final int POSITION_OFFSET = 0; //Position的偏移值
    private static final int TEXTURE_COORDINATE_OFFSET = 2;//纹理坐标的偏移值
    /**
     * 顶点着色器，用于渲染预览
     */
    private final String vertexShaderCode =
            "attribute vec4 a_Position;\n" +
                    "attribute vec2 a_TexCoord;\n" +
                    "varying vec2 v_TexCoord;\n" +
                    "uniform mat4 u_MVPMatrix;\n" +
                    "\n" +
                    "void main() {\n" +
                    "  v_TexCoord = a_TexCoord;\n" +
                    "  gl_Position = u_MVPMatrix * a_Position;\n" +
                    "}";
    /**
     * 片段着色器，用于实现具体渲染效果
     */
    private final String fragmentShaderCode =
            "// Photo fragment shader. It applies filters on texture.\n" +
                    "\n" +
                    "// This extension is necessary to use samplerExternalOES.\n" +
                    "//#extension GL_OES_EGL_image_external : require\n" +
                    "precision highp float;\n" +
                    "\n" +
                    "// 如果直接使用预览需要用samplerExternalOES采样器\n" +
                    "//uniform samplerExternalOES u_TextureUnit;\n" +
                    "uniform sampler2D u_TextureUnit;\n" +
                    "\n" +
                    "// Coordinates of the pixel on the image.\n" +
                    "varying vec2 v_TexCoord;\n" +
                    "\n" +
                    "// LUTs\n" +
                    "\n" +
                    "// 3D lookup table to apply.\n" +
                    "uniform sampler2D u_TextureLookupTable;\n" +
                    "uniform sampler2D u_NoneFilterIcon;\n" +
                    "// Number of looks side by side in the texture.\n" +
                    "uniform float u_LooksCount;\n" +
                    "\n" +
                    "// Index of look we want to use (for single tile view only).\n" +
                    "uniform float u_LookIndex;\n" +
                    "\n" +
                    "const float MAX_LUTS = 64.0;\n" +
                    "// Whether the look should be treated as grayscale.\n" +
                    "uniform float u_LookIsGrayscale[64];\n" +
                    "\n" +
                    "uniform float u_Progress;\n" +
                    "\n" +
                    "// 3dlut 17*17*17 = 17*289 ,为什么每个lut有两列？\n" +
                    "// Lookup size in each of the three dimensions.\n" +
                    "const float kLookupSize = 17.0;\n" +
                    "\n" +
                    "const vec4 BG_COLOR= vec4(0.0,0.0,0.0,0.0);\n" +
                    "//uniform float u_BorderRatio;\n" +
                    "\n" +
                    "//无滤镜预览的位置\n" +
                    "const float NONE_INDEX = 0.0;\n" +
                    "\n" +
                    "//rows,cols\n" +
                    "uniform float u_Shape[2];\n" +
                    "\n" +
                    "//为每个小预览patch添加边框,通过直接在其上覆盖绘制为背景色\n" +
                    "//hpadding,vpadding\n" +
                    "uniform float u_PatchHVPadding[2];\n" +
                    "uniform float u_SelectedHVEdge[2];\n" +
                    "\n" +
                    "vec3 ApplyLookup(vec3 color, sampler2D lookup_table, float lut_index, float is_grayscale, float luts_count) {\n" +
                    "    //color是预览纹理的rgb采样，截断到[0,1]\n" +
                    "    vec3 clamped = clamp(color, vec3(0.0), vec3(1.0));\n" +
                    "    //蓝色值， [0,16]\n" +
                    "    float blue_coord = (kLookupSize - 1.0) * clamped.b;\n" +
                    "    //蓝色向下取整值[0,15]\n" +
                    "    float blue_coord_low = clamp(floor(blue_coord), 0.0, kLookupSize - 2.0);\n" +
                    "    float lower_y =(0.5 + blue_coord_low * kLookupSize + clamped.g * (kLookupSize - 1.0)) /(kLookupSize * kLookupSize);\n" +
                    "    float upper_y = lower_y + 1.0 / kLookupSize;\n" +
                    "    float x = 0.5 + clamped.r * (kLookupSize - 1.0);\n" +
                    "    x = x + kLookupSize * lut_index;\n" +
                    "    x /= kLookupSize * luts_count;\n" +
                    "    vec3 lower_rgb = texture2D(lookup_table, vec2(x, lower_y)).rgb;\n" +
                    "    vec3 upper_rgb = texture2D(lookup_table, vec2(x, upper_y)).rgb;\n" +
                    "    float frac_b = blue_coord - blue_coord_low;\n" +
                    "    //线性插值x*(1-a)+a*y\n" +
                    "    color = mix(lower_rgb, upper_rgb, frac_b);\n" +
                    "    //Gray = R*0.299 + G*0.587 + B*0.114\n" +
                    "    return mix(color, vec3(0.3 * color.r + 0.59 * color.g + 0.11 * color.b), is_grayscale);\n" +
                    "}\n" +
                    "\n" +
                    "// 横向滑时滤镜index\n" +
                    "//0  1  2  3\n" +
                    "//4  5  6  7\n" +
                    "//8  9 10 11\n" +
                    "float GetLutIndex(vec2 texture_coordinate) {\n" +
                    "    float xPosScaled = floor(texture_coordinate.x * u_Shape[1]);\n" +
                    "    float yPosScaled = floor(texture_coordinate.y * u_Shape[0]);\n" +
                    "    return xPosScaled + yPosScaled * u_Shape[1];\n" +
                    "}\n" +
                    "\n" +
                    "// Scales the texture coordinate so that we get the nine-tile look.\n" +
                    "vec2 getRelativeCoordinates(vec2 texture_coordinates) {\n" +
                    "    float xPosScaled = texture_coordinates.x * u_Shape[1];\n" +
                    "    float yPosScaled = texture_coordinates.y * u_Shape[0];\n" +
                    "    xPosScaled = xPosScaled - floor(xPosScaled);\n" +
                    "    yPosScaled = yPosScaled - floor(yPosScaled);\n" +
                    "    return vec2(xPosScaled, yPosScaled);\n" +
                    "}\n" +
                    "\n" +
                    "void main() {\n" +
                    "    //滑动偏移\n" +
                    "    float filterIndex = u_LookIndex;\n" +
                    "    vec4 color_vec4 = BG_COLOR;\n" +
                    "    // Values for nine tile view.\n" +
                    "    float hGap = u_PatchHVPadding[0];\n" +
                    "    float vGap = u_PatchHVPadding[1];\n" +
                    "    float xProgressed = v_TexCoord.x;\n" +
                    "    float yProgressed = v_TexCoord.y;\n" +
                    "    xProgressed = v_TexCoord.x + (u_LooksCount/u_Shape[1]-1.0)*u_Progress;\n" +
                    "    vec2 progressedTexCoord = vec2(xProgressed, yProgressed);\n" +
                    "    vec2 relativeTextureCoordinates = getRelativeCoordinates(progressedTexCoord);\n" +
                    "    vec2 scaledCoordinates = v_TexCoord;\n" +
                    "    //缩放为1:1, 边框位置用重复像素代替\n" +
                    "    scaledCoordinates.x = clamp(relativeTextureCoordinates.x*(1.0/(1.0-hGap*2.0))-hGap,0.0,1.0);\n" +
                    "    scaledCoordinates.y = clamp(relativeTextureCoordinates.y*(1.0/(1.0-vGap*2.0))-vGap,0.0,1.0);\n" +
                    "    filterIndex = GetLutIndex(progressedTexCoord);\n" +
                    "\n" +
                    "    vec3 color = texture2D(u_TextureUnit, scaledCoordinates).rgb;\n" +
                    "    // Only apply filter if filterIndex is valid.\n" +
                    "    float isNoneFilter = step(filterIndex,NONE_INDEX)*step(NONE_INDEX,filterIndex);\n" +
                    "    vec3 filteredColor = ApplyLookup(color, u_TextureLookupTable, filterIndex, u_LookIsGrayscale[int(filterIndex)], u_LooksCount);\n" +
                    "    // vec4 noneIconColor = texture2D(u_NoneFilterIcon, scaledCoordinates);\n" +
                    "    // color = mix(color, noneIconColor.rgb ,noneIconColor.a);\n" +
                    "    color = mix(filteredColor,color,isNoneFilter);\n" +
                    "    color_vec4 = vec4(color,1.0);\n" +
                    "\n" +
                    "    //绘制边框\n" +
                    "    float hEdge = u_SelectedHVEdge[0];\n" +
                    "    float vEdge = u_SelectedHVEdge[1];\n" +
                    "    float hGE = hGap + hEdge;\n" +
                    "    float vGE = vGap + vEdge;\n" +
                    "    // x>=hGap && x<=1-hGap && y>=vGap && y<=1-vGap\n" +
                    "    float isNotBorder = step(hGap,relativeTextureCoordinates.x) * step(relativeTextureCoordinates.x,1.0-hGap) * step(vGap,relativeTextureCoordinates.y) * step(relativeTextureCoordinates.y,1.0-vGap);\n" +
                    "    // filterIndex>=u_LookIndex && u_LookIndex>=filterIndex\n" +
                    "    float isSelected = step(u_LookIndex,filterIndex)*step(filterIndex,u_LookIndex);\n" +
                    "    // !(x>=2*hGap && x<1-2*hGap && y>=2*vGap && y<1-2*vGap)\n" +
                    "    float isBorderOrSelectedBorder = 1.0 - step(hGE, relativeTextureCoordinates.x) * step(relativeTextureCoordinates.x,1.0-hGE) * step(vGE,relativeTextureCoordinates.y) * step(relativeTextureCoordinates.y,1.0-vGE);\n" +
                    "    float isSelectedBorder = isBorderOrSelectedBorder * isNotBorder;\n" +
                    "    //涂黑边框, 滤镜索引越界也涂黑\n" +
                    "    //filterIndex>=0.0&&filterIndex<u_LooksCount\n" +
                    "    float isValidFilterIndex = step(0.0,filterIndex)*(1.0-step(u_LooksCount, filterIndex));\n" +
                    "    color_vec4 = mix(BG_COLOR, vec4(color,1.0), isNotBorder*isValidFilterIndex);\n" +
                    "    //选中的白框绘制\n" +
                    "    //color_vec4 = mix(color_vec4, vec4(1.0), isSelectedBorder*isSelected);\n" +
                    "    gl_FragColor = color_vec4;\n" +
                    "}\n";
    /**
     * Interleaved full-screen quad, filled once in the constructor and reused by every draw;
     * applyFilter moves its position to aim each attribute pointer at its first component.
     */
    private final FloatBuffer verticesBuffer;   //顶点数据buffer
    /**
     * Reset to identity on every draw, so the quad's -1..1 corners map straight onto the viewport.
     */
    private final float[] mvpMatrix = new float[16];
    private Context mContext;
    private int mvpMatrixHandle;                //MVP矩阵handle
    private int programHandle;                  //渲染器程序handle
    private int positionHandle;                 //顶点位置handle
    private int textureCoordinateHandle;        //纹理坐标handle
    private int textureHandle;                  //用于预览帧数据的纹理handle
    private int lutHandle;
    private int isGrayscaleHandle;
    private int progressHandle;
    private int lutIndexHandle;   //查看第几个lut效果
    private int lutsCountHandle;            //lut总数
    private int showNineTilesHandle;
    private int patchHVPaddingHandle;
    private int selectedHVEdgeHandle;
    private int shapeHandle;
    /**
     * Columns visible at once; the constructor overwrites this default with the screen width
     * divided by the item width, which can be fractional, e.g. 13.5 when half a tile is visible.
     */
    private float mColInScreen = 5f;                    //一屏列数
    private float mRowInScreen = 1f;                    //一屏 1 行
    private int mScrollType = HORIZONTAL;
    /**
     * Width and height are the content size plus padding on both sides, e.g. 64 px content with 8
     * px horizontal padding gives an 80 px item.
     */
    private int mEffectItemWidth;  //lut宫格中单个预览的总宽度，包括内边距
    private int mEffectItemHeight;
    private int mItemContentSize; //单个预览内容的真实大小
    /**
     * Horizontal and vertical padding as fractions of one item, uploaded as u_PatchHVPadding; with
     * the 8 / 80 example each side gap is 0.1 of the tile.
     */
    private float[] mHVPaddingRatio;
    /**
     * Selected-edge thickness as a fraction of item width and height, uploaded as
     * u_SelectedHVEdge.
     */
    private float[] mSelectedHVEdgeRatio;
    /**
     * Holds {rows, cols} in the order the shader's u_Shape expects: index 0 scales y and index 1
     * scales x.
     */
    private float[] mShape;
    private List<FilterViewItem> mFilterViewItems; //滤镜宫格
    private LutTexture mLutTex;             //LUT纹理
    /**
     * The LUT count here drives both the number of tiles in buildLutItems and the u_LooksCount
     * uniform.
     */
    private SparseArray<LookupTable> mLuts;  //luts
    /**
     * One flag per LUT, read by the shader as u_LookIsGrayscale[tileIndex]; 1 blends the filtered
     * colour fully to grey, 0 leaves it as is.
     */
    private float[] mGrayLutArray;
    /**
     * All LUTs side by side, uploaded by loadLutTexture; the shader expects each LUT to occupy an
     * equal-width band of kLookupSize texel columns.
     */
    private Bitmap mStitchedLutBitmap;
    private Bitmap mNoneIcon;

    public GridFilterRender(Context context) {
        mContext = context;
        // A direct, native-order buffer lets GLES read the vertex data from native memory; 4
        // vertices * 4 floats * 4 bytes = 64 bytes.
        verticesBuffer = ByteBuffer.allocateDirect(VERTEX_COUNT * (POSITION_COMPONENT_COUNT + TEXTURE_COORDINATE_COMPONENT_COUNT) * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        verticesBuffer.position(0);
        // Triangle-strip order: bottom-left, bottom-right, top-left, top-right, with texture
        // coordinates running 0..1 across the same corners.
        float[] vertexDatas = {
                -1.0f, -1.0f, 0f, 0f,
                1.0f, -1.0f, 1f, 0f,
                -1.0f, 1.0f, 0f, 1f,
                1.0f, 1.0f, 1f, 1f
        };
        // Rewinding after put matters because glVertexAttribPointer reads from the buffer's
        // current position.
        verticesBuffer.put(vertexDatas).position(0);
        Resources res = mContext.getResources();
        // Padding, selected edge and content sizes come from dimension resources;
        // getDimensionPixelOffset truncates them to whole pixels.
        int hp = res.getDimensionPixelOffset(R.dimen.filter_item_h_padding);
        int vp = res.getDimensionPixelOffset(R.dimen.filter_item_v_padding);
        int hes = res.getDimensionPixelOffset(R.dimen.filter_item_selected_edge);
        mItemContentSize = res.getDimensionPixelOffset(R.dimen.filter_item_size);
        mEffectItemWidth = hp * 2 + mItemContentSize;
        mEffectItemHeight = vp * 2 + mItemContentSize;
        mHVPaddingRatio = new float[]{(float) hp / mEffectItemWidth, (float) vp / mEffectItemHeight};
        mSelectedHVEdgeRatio = new float[]{(float) hes / mEffectItemWidth, (float) hes / mEffectItemHeight};
        // The assignment inside the array literal also stores the column count back into
        // mColInScreen; float division keeps a partly visible column, e.g. 1080 / 80 = 13.5.
        mShape = new float[]{mRowInScreen, mColInScreen = (float) ContextUtil.sScreenW / mEffectItemWidth};
        // LUT map, grayscale flags and stitched bitmap are taken from the shared GoogleFilter
        // instance once, here in the constructor.
        GoogleFilter f = GoogleFilter.getInstance();
        mLuts = f.getLuts();
        if (LogUtil.isLoggable(Log.DEBUG)) {
            LogUtil.d(TAG, "GridFilterRender: " + mLuts);
        }
        mGrayLutArray = f.getGrayLutArray();
        if (LogUtil.isLoggable(Log.DEBUG)) {
            LogUtil.d(TAG, "GridFilterRender: " + Arrays.toString(mGrayLutArray));
        }
        mStitchedLutBitmap = f.getStitchedLutBitmap();
    }

    /**
     * 初始化OpenGl环境
     */
    public void createGLProgram() {
        // Deletes any earlier program so a repeated call, as when applyFilter finds the handle
        // invalid, does not leave it behind; like every GLES call here, it needs a current GL
        // context on the calling thread.
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle);
        }
        final int vertexShaderHandle = ShaderHelper.compileVertexShader(vertexShaderCode);
        // A zero handle from compiling or linking is turned into a RuntimeException instead of
        // drawing without a program.
        if (vertexShaderHandle == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }
        final int fragmentShaderHandle = ShaderHelper.compileFragmentShader(fragmentShaderCode);
        if (fragmentShaderHandle == 0) {
            throw new RuntimeException("Error creating fragment shader.");
        }

        //渲染器程序
        programHandle = ShaderHelper.linkProgram(vertexShaderHandle, fragmentShaderHandle);
        if (programHandle == 0) {
            throw new RuntimeException("Error creating program.");
        }
        //Set program handles
        positionHandle = GLES20.glGetAttribLocation(programHandle, "a_Position");
        // Locations are looked up once per link and reused by applyFilter; glGetUniformLocation
        // returns -1 for a name that is not an active uniform of the linked program, and GLES
        // ignores uploads to -1.
        mvpMatrixHandle = GLES20.glGetUniformLocation(programHandle, "u_MVPMatrix");
        textureCoordinateHandle = GLES20.glGetAttribLocation(programHandle, "a_TexCoord");
        textureHandle = GLES20.glGetUniformLocation(programHandle, "u_Texture");
        isGrayscaleHandle = GLES20.glGetUniformLocation(programHandle, "u_LookIsGrayscale");
        showNineTilesHandle = GLES20.glGetUniformLocation(programHandle, "u_ShowNineTiles");
        lutIndexHandle = GLES20.glGetUniformLocation(programHandle, "u_LookIndex");
        lutsCountHandle = GLES20.glGetUniformLocation(programHandle, "u_LooksCount");
        lutHandle = GLES20.glGetUniformLocation(programHandle, "u_TextureLookupTable");
        progressHandle = GLES20.glGetUniformLocation(programHandle, "u_Progress");
        patchHVPaddingHandle = GLES20.glGetUniformLocation(programHandle, "u_PatchHVPadding");
        selectedHVEdgeHandle = GLES20.glGetUniformLocation(programHandle, "u_SelectedHVEdge");
        shapeHandle = GLES20.glGetUniformLocation(programHandle, "u_Shape");
    }

    /**
     * 构建lut预览宫格
     *
     * @return 预览宫格
     */
    public List<FilterViewItem> buildLutItems() {
        // Without LUTs, the previous list (possibly null) is returned unchanged.
        if (mLuts == null) {
            return mFilterViewItems;
        }
        int col, row;
        // Horizontal scroll keeps one row and gives each LUT its own column, e.g. 12 LUTs -> 1 row
        // of 12; vertical keeps the truncated on-screen column count and grows rows, e.g. 20 LUTs
        // over 13.5 columns -> 13 columns, 2 rows.
        if (mScrollType == HORIZONTAL) {
            row = (int) mRowInScreen;
            col = (int) Math.ceil((float) mLuts.size() / mRowInScreen);
        } else if (mScrollType == VERTICAL) {
            col = (int) mColInScreen;
            row = (int) Math.ceil((float) mLuts.size() / mColInScreen);
        } else {
            col = (int) mColInScreen;
            row = (int) mRowInScreen;
        }
        List<FilterViewItem> items = new ArrayList<>();
        for (int r = 0; r < row; r++) {
            for (int c = 0; c < col; c++) {
                // With a single row, r * row + c reduces to c, so tile c takes the c-th LUT in the
                // SparseArray's ascending key order.
                LookupTable entry = mLuts.valueAt(r * row + c);
                String title = entry.getName();
                int id = entry.getId();
                // Rectangles tile the grid edge to edge in pixels, padding included, e.g. column 2
                // spans x 160..240 with 80 px items.
                int l = c * mEffectItemWidth;
                int t = r * mEffectItemHeight;
                Rect rect = new Rect(l, t, l + mEffectItemWidth, t + mEffectItemHeight);
                items.add(new FilterViewItem(title, String.valueOf(id), rect));
            }
        }
        // Caches the list so a later call with no LUTs still returns it.
        return mFilterViewItems = items;
    }

    /**
     * Convenience overload that always requests the tiled view.
     */
    public void applyFilter(GLCanvas canvas, BasicTexture texture, int selectIndex, float progress) {
        applyFilter(canvas, texture, selectIndex, true, progress);
    }

    public void applyFilter(GLCanvas canvas, BasicTexture texture, int selectIndex, boolean showTiles, float progress) {
        // A zero handle means first use, and glIsProgram false means the program is gone, e.g.
        // after the GL context was recreated; either way it is rebuilt before drawing.
        if (programHandle == 0 || !GLES20.glIsProgram(programHandle)) {
            createGLProgram();
        }
        //a_Position
        GLES20.glUseProgram(programHandle);
        // Both attribute pointers read the same interleaved buffer; its position selects the first
        // component and STRIDE_BYTES steps to the next vertex.
        verticesBuffer.position(POSITION_OFFSET);
        GLES20.glVertexAttribPointer(positionHandle, POSITION_COMPONENT_COUNT, GLES20.GL_FLOAT, false, STRIDE_BYTES, verticesBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        //a_TexCoord
        verticesBuffer.position(TEXTURE_COORDINATE_OFFSET);
        GLES20.glVertexAttribPointer(textureCoordinateHandle, TEXTURE_COORDINATE_COMPONENT_COUNT, GLES20.GL_FLOAT, false, STRIDE_BYTES, verticesBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
        //u_MVPMatrix
        Matrix.setIdentityM(mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        //u_LookIsGrayscale
        GLES20.glUniform1fv(isGrayscaleHandle, mGrayLutArray.length, mGrayLutArray, 0);
        //u_Texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Source frame on texture unit 0; the shader samples it per tile, with coordinates
        // rescaled to that tile's own 0..1 range.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());
        GLES20.glUniform1i(textureHandle, 0);
        //u_TextureLookupTable
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // The LUT texture is created lazily and rebuilt whenever its id is no longer a texture,
        // before being bound on unit 1.
        if (mLutTex == null || !GLES20.glIsTexture(mLutTex.getId())) {
            loadLutTexture(canvas);
        }
        // Each LUT is a band 17 texels wide and 289 rows high: red picks the column in the band,
        // blue picks one of 17 slices of 17 rows, green the row inside it, and the two nearest
        // blue slices are mixed. For LUT 2 of 10, red 0.5 samples x = (0.5 + 8 + 34) / 170 = 0.25.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLutTex.getId());
        GLES20.glUniform1i(lutHandle, 1);
        //u_LooksCount
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        // u_LooksCount both divides the LUT bitmap's width among the LUTs and bounds valid tile
        // indices: a tile whose index is negative, or at or beyond this count, is drawn
        // transparent black.
        GLES20.glUniform1f(lutsCountHandle, mLuts.size());
        //u_LookIndex
        GLES20.glUniform1f(lutIndexHandle, selectIndex);
        GLES20.glUniform1f(showNineTilesHandle, showTiles ? 1.0f : 0);
        // The shader shifts x by (LUT count / columns - 1) * progress; with 20 LUTs over 13.5
        // columns, progress 1 adds about 0.48, so x reaches about 1.48 and floor(1.48 * 13.5)
        // gives 19, the last LUT. Progress 0 shows the first tiles.
        GLES20.glUniform1f(progressHandle, progress);
        // Per tile, the shader stretches the tile's local coordinates onto the source and clamps
        // them to 0..1. It then paints everything within the padding fraction of any tile edge
        // transparent black, which leaves the gaps between previews.
        GLES20.glUniform1fv(patchHVPaddingHandle, mHVPaddingRatio.length, mHVPaddingRatio, 0);
        GLES20.glUniform1fv(selectedHVEdgeHandle, mSelectedHVEdgeRatio.length, mSelectedHVEdgeRatio, 0);
        // Shape turns a pixel's scrolled coordinates into the tile index floor(x * cols) + floor(y
        // * rows) * cols. Index 0 shows the source unfiltered, and every other index applies its
        // own LUT.
        GLES20.glUniform1fv(shapeHandle, mShape.length, mShape, 0);
        //draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
    }

    /**
     * Replaces any existing LUT texture with a new one built from the stitched bitmap; applyFilter
     * calls it, with unit 1 active, whenever the texture is missing or no longer valid.
     */
    public void loadLutTexture(GLCanvas canvas) {
        LogUtil.i(TAG, "loadLutTexture: ");
        if (mLutTex != null) {
            mLutTex.recycle();
        }
        mLutTex = new LutTexture(mStitchedLutBitmap);
        mLutTex.prepare(canvas);
    }
}
