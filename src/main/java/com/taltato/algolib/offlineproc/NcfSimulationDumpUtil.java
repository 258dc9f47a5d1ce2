/*
 * Dumps one capture's inputs to the app cache so it can be replayed offline: image planes become
 * .yuv or .raw files, and each capture result becomes a JSON .txt file, plus a marshalled metadata
 * .bin on MTK builds. dumpSimulationImgRequest is the entry point; it builds one timestamped
 * folder name and passes it, with the caller's save path, to dumpImageBuffer for each image and to
 * saveDumpResult for each result. saveDumpResult turns every result key and every inputData entry
 * into JSON through setJsonValue. readYUVBuffer goes the other way, filling plane buffers back
 * from a dump file.
 */
package com.taltato.algolib.offlineproc;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.LensShadingMap;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.Image;
import android.os.Parcel;
import android.util.Rational;

import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NcfSimulationDumpUtil {
    private static final String TIME_STAMP_NAME = "yyyyMMdd_HHmmssSSS";
    /**
     * Shared by every call; the pattern has millisecond resolution, so two dumps started in the
     * same millisecond with the same isFront get the same folder name and write into the same
     * folder.
     */
    private static final SimpleDateFormat sDataFormat = new SimpleDateFormat(TIME_STAMP_NAME, Locale.US) ;
    public static String TAG = "NcfSimulationUtil";


    /**
     * ntImageList and inputData must be non-null: size() is called on the first, and
     * saveDumpResult calls keySet() on the second. Image files are numbered on their own counter.
     * Result files share index with the preview result and the meta image. With 3 images, 2
     * capture results, a preview result and an image, the output is in_0..in_2 _source files,
     * _capture_result_0 and _1, _preview_result_2 and in_2_metaImage.
     */
    public static void dumpSimulationImgRequest(ArrayList<NtCameraManager.NtImage> ntImageList, ArrayList<NtCameraManager.NtCaptureResult> ntCaptureResultList, CaptureResult previewCaptureResult, Map inputData, String saveFolderPath,  boolean isFront, Image image) {
        // Front-camera dumps get a "front_" prefix, so front and back captures sort apart in the
        // dump directory.
        String captureFolderName = (isFront?"front_":"") + sDataFormat.format(new Date(System.currentTimeMillis()));

        NtCameraManager.NtCaptureResult ntCaptureResult ;
        NtCameraManager.NtImage ntImage;
        int index = 0;

        LogUtil.i(TAG, "dumpSimulationImgRequest: inputImages size = " + ntImageList.size());
        if (!ntImageList.isEmpty()) {
            int imageIndex = 0;
            for (NtCameraManager.NtImage tmp : ntImageList) {
                ntImage = tmp;
                // isMetaImage is false here, so these files end in "_source" and cannot collide
                // with the meta image written below.
                dumpImageBuffer(saveFolderPath, ntImage.get(), imageIndex, true, captureFolderName, false);
                imageIndex++;
            }
        }

        if (ntCaptureResultList != null && !ntCaptureResultList.isEmpty()) {
            index = 0;
            for (NtCameraManager.NtCaptureResult tmp : ntCaptureResultList) {
                ntCaptureResult = tmp;
                saveDumpResult(saveFolderPath, ntCaptureResult, null, captureFolderName, inputData, index);
                index++;
            }
        }

        if (previewCaptureResult != null) {
            // After the loop, index equals the number of capture results, or 0 if there were none,
            // so the preview result takes the next free number.
            saveDumpResult(saveFolderPath, null, previewCaptureResult, captureFolderName, inputData, index);
        }

        if (image != null) {
            // Reuses index from the result loop, not imageIndex, so the meta image is numbered
            // like the preview result rather than after the source images.
            dumpImageBuffer(saveFolderPath, image, index, true, captureFolderName, true);
        }
    }


    /**
     * Reads the file sequentially: first yBuffer.capacity() bytes into Y, then uBuffer.capacity()
     * bytes into U, then, if vBuffer is given, vBuffer.capacity() bytes into V. The file layout
     * must match these capacities in that order. Errors are logged, not thrown, so a failed read
     * can leave buffers partly filled.
     */
    public static void readYUVBuffer(String fileName, int imageFormat, int width, int height, int pixelStride, ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int size) {
        int Ylen ;

        LogUtil.i(TAG, "readNV21Buffer: " + imageFormat + "  " + width + " " + height + "  " + pixelStride + "   filePath = " + fileName);
        LogUtil.i(TAG, "readNV21Buffer: yBuffer = " + yBuffer.capacity() + "   uBuffer = " + uBuffer.capacity() + "   vBuffer = " + (vBuffer != null ? vBuffer.capacity() : null) );

        int read;
        // put(byte[]) writes from the current position and throws if fewer than the array's length
        // of bytes remain, so the buffer must start at 0 to take a full-capacity array.
        yBuffer.rewind();

        FileInputStream fileInputStream = null;
        ByteArrayOutputStream inputStreamY = null;
        ByteArrayOutputStream inputStreamU = null;
        ByteArrayOutputStream inputStreamV = null;

        try {
            fileInputStream = new FileInputStream(fileName);
            inputStreamY = new ByteArrayOutputStream();
            inputStreamU = new ByteArrayOutputStream();
            inputStreamV = new ByteArrayOutputStream();

            int coefficient = size;

            if (vBuffer == null) {
                coefficient = size / 2 ;
            }

            Ylen = width * height;

            byte[] bufY = new byte[yBuffer.capacity()];
            LogUtil.i(TAG, "readNV21Buffer: coefficient = "+ coefficient + "  Ylen = " + Ylen + "  yBuffer = " + yBuffer.capacity() + "  read = " + 0 + "   " + bufY.length  );
            // A short file makes read return fewer bytes, or -1 at end of file. The whole array is
            // still put, so the unread tail goes in as zeros.
            read = fileInputStream.read(bufY, 0, yBuffer.capacity());
            // Resetting the position lets the caller read the plane from its start right after
            // this method returns.
            yBuffer.put(bufY).position(0);
            LogUtil.i(TAG, "readNV21Buffer: readY = " + read);

            uBuffer.rewind();
            byte[] bufU = new byte[uBuffer.capacity()];
            read = fileInputStream.read(bufU, 0, uBuffer.capacity());
            LogUtil.i(TAG, "readNV21Buffer: uRet =   " + read);
            uBuffer.put(bufU).position(0);

            // With a null vBuffer only two planes are read; any chroma data in the file goes into
            // uBuffer as far as its capacity allows.
            if (vBuffer != null) {
                vBuffer.rewind();
                byte[] bufV = new byte[vBuffer.capacity()];
                read = fileInputStream.read(bufV, 0, vBuffer.capacity());
                LogUtil.i(TAG, "readNV21Buffer: bufV =   " + read);
                vBuffer.put(bufV).position(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "readNV21Buffer: ", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "readNV21Buffer: fileInputStream", e);
                }
            }

            try {
                if (inputStreamY != null) {
                    inputStreamY.close();
                }
                if (inputStreamU != null) {
                    inputStreamU.close();
                }
                if (inputStreamV != null) {
                    inputStreamV.close();
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "readNV21Buffer:close ", e);
            }
        }
    }

    /**
     * Only YUV_420_888 and RAW_SENSOR images are written; any other format falls to the default
     * case and produces no file. isMetaImage affects only the YUV file name.
     */
    private static void dumpImageBuffer(String codeName, Image image, int index, boolean isInput, String folderName, boolean isMetaImage) {
        String suffix = "";
        switch (image.getFormat()) {
            case ImageFormat.YUV_420_888:
                // For a 4000x3000 input image at index 0 this gives
                // "4000x3000_capture_result_in_0_source.yuv". The next line prefixes it with a
                // separator and "codeName_folderName_".
                suffix = image.getWidth() + "x" + image.getHeight() + "_capture_result" + (isInput ? "_in_" : "_out_") +  index + (isMetaImage?"_metaImage":"_source") + ".yuv";
                suffix = File.separator + codeName + "_" + folderName + "_" + suffix;
                LogUtil.i(TAG, "width:" + image.getWidth() + "," + image.getPlanes()[0].getRowStride() + "   " + suffix );
                // Passes all three plane buffers, but only the row strides of planes 0 and 1 and
                // the image height. The target directory is codeName/folderName, the same relative
                // layout saveDumpData uses under the cache dump folder.
                YuvUtils.dumpData(image.getPlanes()[0].getBuffer(),image.getPlanes()[1].getBuffer(),image.getPlanes()[2].getBuffer(), image.getPlanes()[0].getRowStride(), image.getPlanes()[1].getRowStride(), image.getHeight(), suffix, codeName + File.separator + folderName);
                break;
            case ImageFormat.RAW_SENSOR:
                // RAW data goes through SubModeUtil.getRawBuffer and is saved with its width and
                // height, so the file name carries the buffer's size, not the Image's.
                ImageBuffer rawImageBuffer = SubModeUtil.getRawBuffer(image, null);
                saveDumpData(codeName, rawImageBuffer.getBytes(), rawImageBuffer.getWidth(), rawImageBuffer.getHeight(), index, image.getFormat(), isInput, folderName);
                break;
            default:
                break;
        }
    }
    private static void saveDumpData(String codeName, byte[] data, int width, int height, int index, int pixelFormat, boolean isInput, String folderName) {
        // codeName appears both as a directory level and as a file-name prefix. For example, a
        // 4000x3000 RAW input at index 1 becomes "codeName_folderName_4000x3000_in_1.raw" in
        // cache/dump/codeName/folderName.
        String fileName = codeName + "_" + folderName + "_" + width + "x" + height + (isInput ? "_in_" : "_out_") + index;

        SubModeUtil.saveData(data, ContextUtil.sAppContext.getCacheDir().getAbsolutePath() + File.separator + "dump" + File.separator + codeName + File.separator + folderName,
                fileName + getSuffix(pixelFormat));
    }


    /**
     * Exactly one of ntCaptureResult and captureResult is expected non-null; a non-null
     * ntCaptureResult wins and names the file as a capture result. Every checked exception is
     * rethrown as RuntimeException, so one failing result stops the caller's loop and skips the
     * remaining dumps.
     */
    private static void saveDumpResult(String codeName, NtCameraManager.NtCaptureResult ntCaptureResult, CaptureResult captureResult, String folderName, Map inputData, int index) {
        try {
            CaptureResult result = null;
            String resultName = "_preview_result_";

            if (ntCaptureResult != null) {
                result = ntCaptureResult.get();
                resultName = "_capture_result_";
            } else {
                result = captureResult;
            }

            // MTK builds also get a binary copy of the full native metadata, which keeps keys that
            // the JSON conversion below may drop.
            if (ProductConfig.isMTK) {
                // write the native result metadata as a marshalled parcel
                LogUtil.i(TAG, "saveDumpResult: begin");
                File resultFile = new File(ContextUtil.sAppContext.getCacheDir().getAbsolutePath() + File.separator + "dump" + File.separator + codeName + File.separator + folderName + File.separator + codeName + "_" + folderName +  resultName +  index + ".bin");
                if (!resultFile.exists()) {
                    // createNewFile does not create parent directories, so
                    // cache/dump/codeName/folderName is created first if missing.
                    resultFile.getParentFile().mkdirs();
                    resultFile.createNewFile();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(resultFile);
                try {
                    Parcel resultMetadataParcel = Parcel.obtain();
                    // Reads CaptureResult's non-public mResults field and calls its hidden
                    // writeToParcel. If either is absent on the running platform, the reflective
                    // exception is wrapped as above and no .txt is written for this result.
                    Field field = CaptureResult.class.getDeclaredField("mResults");
                    field.setAccessible(true);
                    Object resultMetadata = field.get(result);
                    Class<?> metadataNativeClass = Class.forName("android.hardware.camera2.impl.CameraMetadataNative");
                    Method writeToParcelMethod = metadataNativeClass.getDeclaredMethod("writeToParcel", Parcel.class, int.class);
                    writeToParcelMethod.invoke(resultMetadata, resultMetadataParcel, 0);
                    // marshall() returns the parcel's raw bytes, so the .bin file holds exactly
                    // what writeToParcel produced.
                    fileOutputStream.write(resultMetadataParcel.marshall());
                    resultMetadataParcel.recycle();
                } finally {
                    // Closing in finally keeps the stream from staying open when the reflective
                    // calls fail.
                    fileOutputStream.close();
                }
                LogUtil.i(TAG, "saveDumpResult: end");

            }

            // Every key the result reports goes to setJsonValue, which records supported value
            // types and logs the rest.
            List<CaptureResult.Key<?>> keys = result.getKeys();

            JSONObject infoJSON = new JSONObject();

            for (int i = 0; i < keys.size(); i++) {
                CaptureResult.Key<?> key = keys.get(i);
                String keyName = key.getName();
                Object dataOnlyInner = result.get(key);
                setJsonValue(infoJSON, keyName, dataOnlyInner);
            }

            // inputData entries go into the same JSON object after the result keys. A name equal
            // to a result key replaces that entry, since JSONObject.put overwrites. Keys that are
            // neither CaptureRequest.Key nor String are written under the empty name.
            Set inputKeys = inputData.keySet();
            for (Object key : inputKeys) {
                String inputKeyName = "";
                if (key instanceof CaptureRequest.Key) {
                    inputKeyName = ((CaptureRequest.Key) key).getName();
                } else if (key instanceof String) {
                    inputKeyName = (String) key;
                }
                setJsonValue(infoJSON, inputKeyName, inputData.get(key));
            }

            // get info file name
            String fileName = codeName + "_" + folderName + "_" + SettingCharacteristics.tryGet(result, SettingCharacteristics.NOTHING_CAPTURE_REQUEST_NO, 0) + "_" + SettingCharacteristics.tryGet(result, SettingCharacteristics.NT_CAMERA_UNIQUE_KEY, 0) + resultName + index + ".txt";

            // get info file path
            String path = ContextUtil.sAppContext.getCacheDir().getAbsolutePath() + File.separator + "dump" + File.separator + codeName + File.separator + folderName + File.separator + fileName;
            // The file name embeds the request number and unique key read with tryGet, defaulting
            // to 0 when absent, e.g. "codeName_folderName_0_0_capture_result_1.txt".
            File file = new File(path);
            file.getParentFile().mkdirs();
            // createNewFile just returns false if the file exists; the FileOutputStream below
            // truncates it either way, so repeat dumps overwrite.
            file.createNewFile();

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // getBytes() uses the platform default charset.
            byte[] buffer = infoJSON.toString().getBytes();
            fileOutputStream.write(buffer);
            fileOutputStream.close();
        } catch (IOException | NoSuchFieldException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | JSONException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Each entry is stored as infoJSON[name] = [{"className": ...}, {"value": ...}]; for example
     * Integer 5 becomes [{"className":"java.lang.Integer"},{"value":5}]. value must be non-null
     * because getClass() is called first. Unsupported types add nothing and are only logged.
     */
    private static void setJsonValue(JSONObject infoJSON, String name, Object value) throws JSONException {
        JSONArray infoValue = new JSONArray();
        JSONArray infoJSONArray = new JSONArray();
        JSONObject valueJSON = new JSONObject();
        JSONObject valueTypeJSON = new JSONObject();
        valueTypeJSON.put("className", value.getClass().getName());
        infoJSONArray.put(valueTypeJSON);
        // constructing JSON data
        if (value instanceof Number || value instanceof Boolean) {
            valueJSON.put("value", value);
            infoJSONArray.put(valueJSON);
            infoJSON.put(name, infoJSONArray);
        } else if (value instanceof int[]) {
            int[] values = (int[]) value;
            for (int i = 0; i < values.length; i++) {
                infoValue.put(values[i]);
            }
            valueJSON.put("value", infoValue);
            infoJSONArray.put(valueJSON);
            infoJSON.put(name, infoJSONArray);
        } else if (value instanceof byte[] ) {
            byte[] bytes = (byte[]) value;
            for(int j = 0; j < bytes.length; j ++) {
                infoValue.put(bytes[j]);
            }
            valueJSON.put("value", infoValue);
            infoJSONArray.put(valueJSON);
            infoJSON.put(name, infoJSONArray);
        } else if (value instanceof boolean[]) {
            boolean[] booleans = (boolean[]) value;
            for(int j = 0; j < booleans.length; j ++) {
                infoValue.put(booleans[j]);
            }
            valueJSON.put("value", infoValue);
            infoJSONArray.put(valueJSON);
            infoJSON.put(name, infoJSONArray);
        } else if (value instanceof float[]) {
            float[] floats = (float[]) value;
            for(int j = 0; j < floats.length; j ++) {
                infoValue.put(floats[j]);
            }
            valueJSON.put("value", infoValue);
            infoJSONArray.put(valueJSON);
            infoJSON.put(name, infoJSONArray);
        } else if (value instanceof double[]) {
            double[] doubles = (double[]) value;
            for(int j = 0; j < doubles.length; j ++) {
                infoValue.put(doubles[j]);
            }
            valueJSON.put("value", infoValue);
            infoJSONArray.put(valueJSON);
            infoJSON.put(name, infoJSONArray);
        } else if (value instanceof long[] ) {
            long[] longs = (long[]) value;
            for(int j = 0; j < longs.length; j ++) {
                infoValue.put(longs[j]);
            }
            valueJSON.put("value", infoValue);
            infoJSONArray.put(valueJSON);
            infoJSON.put(name, infoJSONArray);
        } else if (value instanceof ColorSpaceTransform) {
            // getElement takes (column, row), so with j as column this walks the 3x3 matrix row by
            // row. It writes 9 numerator/denominator pairs, 18 numbers in all.
            Rational[] rationals = new Rational[9];
            int k = 0;
            for(int i = 0; i < 3; ++i) {
                for(int j = 0; j < 3; ++j) {
                    rationals[k] = ((ColorSpaceTransform) value).getElement(j, i);
                    infoValue.put(rationals[k].getNumerator());
                    infoValue.put(rationals[k].getDenominator());
                    k++;
                }
            }
            valueJSON.put("value", infoValue);
            infoJSONArray.put(valueJSON);
            infoJSON.put(name, infoJSONArray);
        } else if (value instanceof LensShadingMap) {
            // valueTypeJSON is already inside infoJSONArray by reference, so overriding className
            // here changes the stored entry. The map is stored flattened with a float-array class
            // name.
            valueTypeJSON.put("className", "[F");
            LensShadingMap lensShadingMap = (LensShadingMap) value;
            int row = lensShadingMap.getRowCount();
            int col = lensShadingMap.getColumnCount();
            LogUtil.i(TAG, "processData: row = " + row + "   col = " + col );
            // getGainFactorVector also takes (column, row), so cells go out row by row, four gains
            // each in R, G-even, G-odd, B order. A 2x3 map yields 24 numbers. The entry is stored
            // under the fixed lens-shading key, not name.
            for(int i = 0; i < row; ++i) {
                for(int j = 0; j < col; ++j) {
                    RggbChannelVector rggbChannelVector = lensShadingMap.getGainFactorVector(j, i);
                    infoValue.put(rggbChannelVector.getRed());
                    infoValue.put(rggbChannelVector.getGreenEven());
                    infoValue.put(rggbChannelVector.getGreenOdd());
                    infoValue.put(rggbChannelVector.getBlue());
                }
            }
            valueJSON.put("value", infoValue);
            infoJSONArray.put(valueJSON);
            infoJSON.put(SettingCharacteristics.STATISTICS_LENS_SHADING_MAP.getName(), infoJSONArray);
        } else if (value instanceof  Face[]){
            // Only each face's bounds are kept, four numbers per face in left, top, right, bottom
            // order, under the fixed face-rectangles key. An empty array stores an empty value
            // list.
            valueTypeJSON.put("className", Rect[].class.getName());
            Face[] faces  = (Face[]) value;
            if (faces != null && faces.length > 0) {
                for(int j = 0; j < faces.length; j ++) {
                    infoValue.put(faces[j].getBounds().left);
                    infoValue.put(faces[j].getBounds().top);
                    infoValue.put(faces[j].getBounds().right);
                    infoValue.put(faces[j].getBounds().bottom);
                }
            }
            valueJSON.put("value", infoValue);
            infoJSONArray.put(valueJSON);
            infoJSON.put(SettingCharacteristics.FACE_RECTANLES.getName(), infoJSONArray);
        } else if (value instanceof RggbChannelVector) {
            // Stored as the four channel gains in R, G-even, G-odd, B order, matching the per-cell
            // order of the lens shading map.
            valueTypeJSON.put("className", RggbChannelVector.class.getName());
            infoValue.put(((RggbChannelVector) value).getRed());
            infoValue.put(((RggbChannelVector) value).getGreenEven());
            infoValue.put(((RggbChannelVector) value).getGreenOdd());
            infoValue.put(((RggbChannelVector) value).getBlue());
            valueJSON.put("value", infoValue);
            infoJSONArray.put(valueJSON);
            infoJSON.put(name, infoJSONArray);
        } else {
            // Any other type, such as Rect or String values, leaves no entry for this name in
            // infoJSON.
            LogUtil.d(TAG, "filtrate value onCaptureCompleted: name = " + name + "   value = " + value + "  value type = " + value.getClass().getName());
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Utility Methods...
    ///////////////////////////////////////////////////////////////////////////

    protected static String getSuffix(int pixelFormat) {
        // Within this class only saveDumpData calls this, and only for RAW_SENSOR images, giving
        // ".raw". Unknown formats fall back to ".dump".
        String suffix;
        switch (pixelFormat) {
            case ImageFormat.JPEG:
                suffix = ".jpeg";
                break;
            case ImageFormat.YUV_420_888:
            case ImageFormat.NV21:
                suffix = ".yuv";
                break;
            case ImageFormat.RAW_SENSOR:
                suffix = ".raw";
                break;
            default:
                suffix = ".dump";
                break;
        }
        return suffix;
    }
}
