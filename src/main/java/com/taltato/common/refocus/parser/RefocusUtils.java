/*
 * Turns a dual-camera capture blob into a refocused (bokeh) photo and packages the result in one
 * of three output layouts. The input is a run of sections (bokeh JPEG, original JPEG, depth map,
 * extra depth info) followed by a fixed little-endian trailer that gives their sizes.
 * processBokehData parses the blob and rejects or short-circuits unusable inputs. It then hands
 * off to generateFinalDataForPlatform, which posts a depth XMP build to a private HandlerThread
 * while the native bokeh renderer runs on the caller's thread. The two threads meet through the
 * xmpMetes map, keyed by process id, whose entries move between START, DONE and TIMEOUT states.
 * processDataOffline is a separate path that renders from raw YUV frames, and release must be
 * called to stop the background thread.
 */
package com.taltato.common.refocus.parser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.adobe.xmp.XMPMeta;
import com.bravimex.utils.exif.ExifInterface;
import com.bravimex.utils.exif.ExifTag;
import com.taltato.common.refocus.BokehJniModel;
import com.taltato.common.refocus.DCBokeh_Native;
import com.taltato.common.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;

public class RefocusUtils {
    private static final String TAG = "RefocusUtils";
    /**
     * Output-format switches: in generateFinalDataForPlatform the Sprd flag is tested before the
     * Myos flag. The Sprd flag also selects SprdRefocusInfo parsing and its size checks.
     */
    private boolean mIsMyosGallery = false;
    private boolean mIsSprd = false;
    /**
     * Capacity of the JPEG output buffer handed to native code in the JPEG-in/JPEG-out way. An
     * existing Result output array is reused only when it is at least 12582912 bytes.
     */
    private static final int MAX_JPEG_BUFFER_SIZE = 12582912;
    /**
     * Codes passed to BokehJniModel.setProcessWay. makeBokehJniModel prepares buffers for ways 1
     * to 4, and makeBokehJniModelForOffline uses way 5.
     */
    private static final int BOKEH_WAY_BITMAP_IN_BITMAP_OUT = 1;
    private static final int BOKEH_WAY_BITMAP_IN_YUV_OUT = 2;
    private static final int BOKEH_WAY_YUV_IN_YUV_OUT = 3;
    private static final int BOKEH_WAY_JPEG_IN_JPEG_OUT = 4;
    private static final int BOKEH_WAY_YUV_IN_YUV_OUT_OFFLINE = 5;

    /**
     * Four-byte scratch buffer set to little-endian in the constructor and reused by
     * makeBokehAndCaptureData to encode the new bokeh length.
     */
    private final ByteBuffer mByteBuffer = ByteBuffer.allocate(4);
    private HandlerThread mDepthTaskThread;
    private Handler mDepthTaskHandler;

    /**
     * States of a GdepthBuildResult: START is set by the caller before posting, DONE once the
     * caller has used the metadata, TIMEOUT once the caller gave up. The handler removes TIMEOUT
     * entries and clearDoneTask removes DONE ones.
     */
    private static final int GDEPTH_BUILD_START = 10;
    private static final int GDEPTH_BUILD_DONE = 11;
    private static final int GDEPTH_BUILD_TIMEOUT = 12;

    private static final int MSG_BUILDER_GDEPTH_XMP_DATA = 1;
    /**
     * Process id to XMP build status; a concurrent map because the caller thread and the depth
     * task thread both read, add and remove entries.
     */
    private ConcurrentHashMap<Integer, GdepthBuildResult> xmpMetes;

    /**
     * ByteBuffer defaults to big-endian, so the order must be set before any putInt. The handler
     * is bound to the new thread's looper, so every XMP build runs off the caller's thread.
     */
    public RefocusUtils(boolean isMyosGallery, boolean isSprd) {
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.mIsMyosGallery = isMyosGallery;
        this.mIsSprd = isSprd;

        xmpMetes = new ConcurrentHashMap<>();
        mDepthTaskThread = new HandlerThread("depth task thread");
        mDepthTaskThread.start();
        mDepthTaskHandler = new GDepthTaskHandler(this,mDepthTaskThread.getLooper());
    }

    /**
     * quitSafely lets messages already queued finish before the looper stops. After release, a
     * later non-Sprd, non-Myos request can no longer get its XMP built, so it falls to the timeout
     * branch after the 200 ms wait.
     */
    public void release(){
        if (mDepthTaskThread != null) {
            mDepthTaskThread.quitSafely();
            mDepthTaskThread = null;
        }
    }

    /**
     * Static and holding only a weak reference, so messages still queued do not keep a
     * RefocusUtils instance reachable; if the instance is gone the message is dropped.
     */
    private static class GDepthTaskHandler extends Handler {
        private WeakReference<RefocusUtils> weakReference;

        GDepthTaskHandler(RefocusUtils utils,Looper looper) {
            super(looper);
            weakReference = new WeakReference<>(utils);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_BUILDER_GDEPTH_XMP_DATA:
                    RefocusUtils utils = weakReference.get();
                    if (utils == null) return;

                    RefocusUtils.GdepthTaskParam param = (RefocusUtils.GdepthTaskParam) msg.obj;

                    Result result = param.result;
                    int id = param.processId;
                    GdepthBuildResult resultTask = utils.xmpMetes.get(id);
                    // No entry means the id was never registered or has already been removed, so
                    // there is nowhere to store a result.
                    if (resultTask == null) {
                        LogUtil.e(TAG,"[handleMessage] error, id = "+id);
                        return;
                    }
                    int state = resultTask.getState();
                    // The build runs only while the caller is still waiting. If the caller has
                    // already marked the entry TIMEOUT, the costly XMP build is skipped.
                    if (state == GDEPTH_BUILD_START) {
                        XMPMeta[] xmpMeta = GDepth.builderGdepthXmpMete(result, 0);
                        resultTask.setXmpMetas(xmpMeta);
                    }

                    // State is read again because the caller may have given up while the build
                    // ran. Example: the build starts in START, the caller's 200 ms wait expires
                    // and it sets TIMEOUT, and this re-read then removes the entry, since
                    // clearDoneTask only removes DONE entries.
                    state = resultTask.getState();
                    if (state == GDEPTH_BUILD_TIMEOUT){
                        utils.xmpMetes.remove(id);
                    }
                    LogUtil.d(TAG,"handleMessage: state = "+state + ", process id = "+id + ", size = " + utils.xmpMetes.size());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns null only when the layout itself is rejected; a non-null Result can still report
     * isSuccess false when sections are missing.
     */
    private Result parse(InputStream stream) throws IOException {
        LogUtil.d(TAG, "[parse] start ");
        Result result = parseSourceResult(stream);
        if (result == null) {
            LogUtil.w(TAG, "[parse] failed to parse source result");
            return null;
        }
        LogUtil.d(TAG, "[parse] end ");
        return result;
    }

    /**
     * Reads the trailer first, then rewinds and reads the sections from byte 0 in fixed order:
     * bokeh, original JPEG, depth, extra info. Each section is read only when its trailer size is
     * positive, and its size is checked against the bytes left before the array is allocated.
     */
    private Result parseSourceResult(InputStream stream) throws IOException {
        CountedDataInputStream inputStream = new CountedDataInputStream(stream);
        if (inputStream.markSupported()) {
            // The mark with an unlimited read limit lets reset return to byte 0 after the jump to
            // the trailer.
            inputStream.mark(Integer.MAX_VALUE);
        }
        inputStream.setByteOrder(ByteOrder.LITTLE_ENDIAN);

        RefocusInfo refocusInfo;
        if (mIsSprd) {
            refocusInfo = new SprdRefocusInfo();
        } else {
            refocusInfo = new RefocusInfo();
        }

        // read info from the 60-byte trailer
        stream.skip(inputStream.available() - 60);
        // available() minus 60 places the stream at the last 60 bytes. Example: for a
        // 5,000,060-byte blob, 5,000,000 bytes are skipped and readInfo parses the final 60.
        refocusInfo.readInfo(inputStream);

        if (inputStream.markSupported()) {
            inputStream.reset();
        } else {
            inputStream.skipTo(0L);
        }

        byte[] bokehJpg = null;
        byte[] originJpg = null;
        byte[] depthData = null;
        byte[] exInfoData = null;

        if (mIsSprd) {
            SprdRefocusInfo sprdInfo = (SprdRefocusInfo) refocusInfo;
            // Sprd blobs are accepted only when the trailer reports a 4000x3000 original and the
            // expected flag value. Anything else returns null, and processBokehData then returns
            // the source bytes unchanged.
            if (sprdInfo.getOriginWidth() != 4000 || sprdInfo.getOriginHeight() != 3000 ||
                    sprdInfo.getBokehFlag() != 0x454B4F42) {
                return null;
            }
        }

        if (mIsSprd) {
            // On Sprd the stored bokeh image is skipped and its size zeroed, because a new one is
            // rendered and its size is set later. bokehJpg therefore stays null on this path.
            if (refocusInfo.getBokehSize() > 0) {
                int bokehLen = refocusInfo.getBokehSize();
                LogUtil.w(TAG, "read bokeh data 0, bokehLength = "+bokehLen);
                refocusInfo.setBokehSize(0);
                inputStream.skip(bokehLen);
            }
        } else {
            if (refocusInfo.getBokehSize() > 0) {
                if (refocusInfo.getBokehSize() > inputStream.available()) {
                    LogUtil.w(TAG, "bokeh data size exceeds available data");
                    return null;
                }
                bokehJpg = new byte[refocusInfo.getBokehSize()];
                if (inputStream.read(bokehJpg) == -1) {
                    LogUtil.w(TAG, "read bokeh data failed ");
                    return null;
                }
            }
        }

        if (refocusInfo.getOriginJpegSize() > 0) {
            if (refocusInfo.getOriginJpegSize() > inputStream.available()) {
                LogUtil.w(TAG, "origin jpeg size exceeds available data");
                return null;
            }
            originJpg = new byte[refocusInfo.getOriginJpegSize()];
            if (inputStream.read(originJpg) == -1) {
                LogUtil.w(TAG, "read origin jpeg data failed");
                return null;
            }
        }

        if (refocusInfo.getDepthSize() > 0) {
            if (refocusInfo.getDepthSize() > inputStream.available()) {
                LogUtil.w(TAG, "depth map size exceeds available data");
                return null;
            }
            depthData = new byte[refocusInfo.getDepthSize()];
            if (inputStream.read(depthData) == -1) {
                LogUtil.w(TAG, "read depth map data failed");
                return null;
            }
        }

        if (refocusInfo.getExDepthInfoSize() > 0) {
            if (refocusInfo.getExDepthInfoSize() > inputStream.available()) {
                LogUtil.w(TAG, "ex depth info size exceeds available data");
                return null;
            }
            exInfoData = new byte[refocusInfo.getExDepthInfoSize()];
            if (inputStream.read(exInfoData) == -1) {
                LogUtil.w(TAG, "read ex depth info data failed");
                return null;
            }
        }

        Result result = new Result(refocusInfo, bokehJpg, originJpg, depthData, exInfoData);
        // Success requires depth data, extra info and at least one of the two JPEGs. On Sprd,
        // where bokehJpg is always null, the original JPEG is therefore required.
        if ((originJpg == null && bokehJpg == null) || depthData == null || exInfoData == null) {
            result.setSuccess(false);
        } else {
            result.setSuccess(true);
        }
        return result;
    }

    /**
     * Native init gets the two calibration blobs, and uninit runs in the finally block even when
     * process throws; the exception still propagates to the caller. The NV21 output at the main
     * YUV size is compressed at quality 100 and then tagged with the capture orientation.
     */
    public byte[] processDataOffline(OfflineBokehInfo bokehInfo) {
        LogUtil.d(TAG, "[processDataOffline] bokehInfo = " + bokehInfo.toString());
        BokehJniModel inputJniModel;
        DCBokeh_Native dcBokeh_native = null;
        try {
            dcBokeh_native = new DCBokeh_Native();
            dcBokeh_native.init(bokehInfo.getOtpCaliData(), bokehInfo.getGoldenCaliData());
            inputJniModel = makeBokehJniModelForOffline(bokehInfo);
            dcBokeh_native.process(inputJniModel);
        }finally {
            if(dcBokeh_native != null){
                dcBokeh_native.uninit();
            }
        }

        byte[] outData = inputJniModel.getOutput();
        if (outData == null) {
            LogUtil.w(TAG, "[processDataOffline] bokeh data is null");
            return null;
        }

        // encode the yuv output as jpeg
        YuvImage yuv = new YuvImage(outData, ImageFormat.NV21, bokehInfo.getMainYuvWidth(), bokehInfo.getMainYuvHeight(), null);
        ByteArrayOutputStream jpgStream = new ByteArrayOutputStream();
        boolean result = yuv.compressToJpeg(
                new Rect(0, 0, bokehInfo.getMainYuvWidth(), bokehInfo.getMainYuvHeight()), 100, jpgStream);
        LogUtil.d(TAG, "[processDataOffline] yuv to jpeg result = " + result);
        // write exif data
        byte[] bokehJpg = jpgStream.toByteArray();
        try {
            // Source and target are the same freshly encoded JPEG, so only the orientation tag is
            // added. On IOException the JPEG without the tag is returned.
            bokehJpg = writeExifOrientation(bokehJpg, bokehJpg, bokehInfo.getCaptureOrientation());
        }catch (IOException e){
            e.printStackTrace();
        }
        LogUtil.d(TAG, "[processDataOffline] jpeg size = "+bokehJpg.length);
        return bokehJpg;
    }

    /**
     * Checks run in order: unparseable, incomplete, already rendered in the HAL, no depth, then
     * full processing. processResult is set false on every fallback. Any Throwable yields the
     * original JPEG if parsing got that far, otherwise the source bytes.
     */
    public byte[] processBokehData(DualBokehProcessInfo processInfo) {
        LogUtil.d(TAG, "[processBokehData] start processInfo = " + processInfo.toString());
        byte[] finalData = null;
        ByteArrayInputStream inputStream = null;
        Result parseResult = null;
        try {
            inputStream = new ByteArrayInputStream(processInfo.getSourceJpegData());
            parseResult = parse(inputStream);
            // bad parse result
            if (parseResult == null) {
                processInfo.setProcessResult(false);
                LogUtil.d(TAG, "[processBokehData] parse failed, return sourceJpeg");
                return processInfo.getSourceJpegData();
            }

            if (!parseResult.isSuccess()) {
                processInfo.setProcessResult(false);
                LogUtil.d(TAG, "[processBokehData] parse failed, return sourceJpeg");
                return parseResult.getOriginJpg();
            }

            // The HAL has already produced the bokeh image. The source is passed through, and its
            // EXIF orientation is rewritten only when the requested orientation is non-zero.
            if (parseResult.getRefocusInfo().isProcessInHal()) {
                LogUtil.d(TAG, "[processBokehData] bokeh has done in hal, just return");
                finalData = processInfo.getSourceJpegData();

                if (processInfo.getOrientationInExif() != 0) {
                    finalData = writeExifOrientation(finalData, finalData, processInfo.getOrientationInExif());
                }
                processInfo.setProcessResult(true);
                return finalData;
            }

            // Output dimensions come from the caller rather than the trailer; makeBokehJniModel
            // uses them as the main width and height and to size YUV buffers.
            parseResult.setJpegWidth(processInfo.getJpegWidth());
            parseResult.setJpegHeight(processInfo.getJpegHeight());
            LogUtil.d(TAG, "[processBokehData] parse result is = " + parseResult.toString());

            if (parseResult.getDepthMapData() == null) {
                byte[] depthFailedData;
                if (parseResult.getOriginJpg() != null) {
                    depthFailedData = parseResult.getOriginJpg();
                    LogUtil.d(TAG, "[processBokehData] has no depth data, return origin.");
                } else if (parseResult.getBokehJpg() != null) {
                    depthFailedData = parseResult.getOriginJpg();
                    LogUtil.d(TAG, "[processBokehData] has no depth data, return bokeh.");
                } else {
                    depthFailedData = processInfo.getSourceJpegData();
                    LogUtil.d(TAG, "[processBokehData] has no depth data, return source.");
                }

                // EXIF for the fallback image is taken from the source JPEG, then the requested
                // orientation is applied.
                if (processInfo.getOrientationInExif() != 0) {
                    depthFailedData = writeExifOrientation(processInfo.getSourceJpegData(), depthFailedData, processInfo.getOrientationInExif());
                }
                processInfo.setProcessResult(false);
                return depthFailedData;
            }
            // total data
            finalData = generateFinalDataForPlatform(parseResult, processInfo);
            LogUtil.d(TAG, "[processBokehData] end xmpMetes = "+xmpMetes.size());
            return finalData;
        } catch (Throwable e) {
            LogUtil.e(TAG, "[processBokehData] error", e);
            if (parseResult != null) {
                return parseResult.getOriginJpg();
            }
            return processInfo.getSourceJpegData();
        } finally {
            Utils.closeSilently(inputStream);
        }
    }

    /**
     * Removes only entries the caller has finished with (DONE). Entries still in START are left in
     * place, and TIMEOUT entries are left for the handler. Removing keys while iterating is
     * allowed because ConcurrentHashMap iterators are weakly consistent.
     */
    private void clearDoneTask() {
        for(int key : xmpMetes.keySet()){
            if(xmpMetes.get(key) == null) continue;
            GdepthBuildResult result = xmpMetes.get(key);
            if(result != null && result.getState() == GDEPTH_BUILD_DONE){
                xmpMetes.remove(key);
            }
        }
    }

    /**
     * The entry is registered before the message is posted, so the handler always finds it. The
     * XMP build then overlaps with the native bokeh render, and the result is collected afterwards
     * with a bounded wait.
     */
    private byte[] generateFinalDataForPlatform(Result result, DualBokehProcessInfo processInfo) {
        int id = processInfo.getProcessId();
        LogUtil.d(TAG,"[generateFinalDataForPlatform] start, process id = "+id);
        // An empty array means "not built yet"; the check at the wait treats null and length 0 the
        // same way.
        xmpMetes.put(id,new GdepthBuildResult(GDEPTH_BUILD_START,new XMPMeta[0]));
        mDepthTaskHandler.obtainMessage(MSG_BUILDER_GDEPTH_XMP_DATA,new GdepthTaskParam(id,result)).sendToTarget();
        byte[] finalData = null;
        // generate bokeh data
        generateBokehDataForPlatform(result);
        // generateBokehDataForPlatform leaves bokehJpg untouched when native output is empty, so
        // on Sprd, where parsing left it null, this returns the original JPEG.
        if (result.getBokehJpg() == null) {
            processInfo.setProcessResult(false);
            return result.getOriginJpg();
        }

        // generate final data
        try {
            if (mIsSprd) {
                finalData = makeSprdBokehAndCaptureData(result, processInfo);
            } else if (mIsMyosGallery) {
                finalData = makeBokehAndCaptureData(result, processInfo);
            } else {
                // The metadata is checked once, then once more after a single 200 ms sleep.
                // Example: if the build finishes 150 ms after rendering, the second check
                // succeeds; if it needs 300 ms, the entry is marked TIMEOUT and the plain bokeh
                // JPEG is returned without depth metadata.
                boolean preparedData = false;
                GdepthBuildResult resultTask = xmpMetes.get(id);
                XMPMeta[] temp = resultTask.getXmpMetas();
                if(temp == null || temp.length == 0){
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    temp = resultTask.getXmpMetas();
                    if(temp == null || temp.length == 0){
                        preparedData = false;
                    }else {
                        preparedData = true;
                    }
                }else {
                    preparedData = true;
                }

                if(preparedData){
                    // Marking DONE lets clearDoneTask at the end of this call drop the entry.
                    resultTask.setState(GDEPTH_BUILD_DONE);
                    finalData = makeGDepthBokehData(result, processInfo, temp);
                }else {
                    LogUtil.e(TAG,"[generateFinalDataForPlatform] build xmp failed, just return bokeh data, processId = "+id);
                    // TIMEOUT tells the handler either to skip the build or, if the build is
                    // already running, to remove the entry when it finishes.
                    resultTask.setState(GDEPTH_BUILD_TIMEOUT);
                    processInfo.setProcessResult(false);
                    finalData = result.getBokehJpg();
                }
            }
        } catch (IOException e) {
            // IOException here comes from EXIF rewriting in the Sprd or Myos packaging and leads
            // to returning the unmodified source.
            processInfo.setProcessResult(false);
            finalData = processInfo.getSourceJpegData();
            LogUtil.e(TAG, "[generateFinalDataForPlatform] e = ", e);
        }
        clearDoneTask();
        LogUtil.d(TAG,"[generateFinalDataForPlatform] end");
        return finalData;
    }

    /**
     * The bokeh image first receives the original JPEG's full EXIF. When the orientation is
     * non-zero, that EXIF is read back from the bokeh image itself and only the orientation is
     * replaced. GDepth then wraps the image with the prebuilt XMP metadata, and if that yields
     * null the EXIF-tagged bokeh image is returned.
     */
    protected byte[] makeGDepthBokehData(Result result, DualBokehProcessInfo processInfo, XMPMeta mMeta[]) throws IOException {
        LogUtil.d(TAG, "[makeGDepthBokehData] start");
        // add origin exif to bokeh data
        writeExifInfoToBokehData(result);
        if (processInfo.getOrientationInExif() != 0) {
            byte[] bokehJpeg = writeExifOrientation(result.getBokehJpg(), result.getBokehJpg(), processInfo.getOrientationInExif());
            result.setBokehJpg(bokehJpeg);
        }
        // final result
        byte[] finalData = GDepth.makeDepthPhoto(result, mMeta);

        if (finalData == null) {
            LogUtil.e(TAG, "[makeGDepthBokehData] GDepth bytes is null");
            processInfo.setProcessResult(false);
            return result.getBokehJpg();
        }

        processInfo.setProcessResult(true);
        LogUtil.d(TAG, "[makeGDepthBokehData] end");
        return finalData;
    }

    /**
     * Output is the new bokeh JPEG, carrying the source's EXIF and orientation, followed by the
     * whole source blob. Because the source ends with its 60-byte trailer, the copy ends with that
     * trailer too, and its first four bytes are then patched. The orientation is written even when
     * it is 0.
     */
    private byte[] makeBokehAndCaptureData(Result result, DualBokehProcessInfo processInfo) throws IOException {
        LogUtil.d(TAG, "[makeBokehAndCaptureData] start");
        byte[] bokehJpegNoExif = writeExifOrientation(processInfo.getSourceJpegData(), result.getBokehJpg(), processInfo.getOrientationInExif());
        int allLength = bokehJpegNoExif.length + processInfo.getSourceJpegData().length;

        byte[] data = new byte[allLength];
        System.arraycopy(bokehJpegNoExif, 0, data, 0, bokehJpegNoExif.length);
        int offset = 0 + bokehJpegNoExif.length;

        // write capture jpeg
        System.arraycopy(processInfo.getSourceJpegData(), 0, data, offset, processInfo.getSourceJpegData().length);
        offset += processInfo.getSourceJpegData().length;

        // write bokeh jpeg length at the start of the 60-byte trailer
        int bokehLength = bokehJpegNoExif.length;
        mByteBuffer.rewind();
        mByteBuffer.putInt(bokehLength);

        // offset equals data.length here. Example: a 2,000,000-byte bokeh image and a
        // 10,000,000-byte source give 12,000,000 bytes, and the little-endian length goes to bytes
        // 11,999,940 to 11,999,943.
        System.arraycopy(mByteBuffer.array(), 0, data, offset - 60, 4);
        LogUtil.d(TAG, "[makeBokehAndCaptureData] end, bokeh length = " + bokehLength + ", data length = " + data.length);
        processInfo.setProcessResult(true);
        return data;
    }

    /**
     * The rendered bokeh image receives the source's EXIF with orientation 0 and its size is
     * written back into the trailer. If the trailer sizes still disagree with the arrays, the
     * bokeh image alone is returned.
     */
    private byte[] makeSprdBokehAndCaptureData(Result result, DualBokehProcessInfo processInfo) {
        SprdRefocusInfo refocusInfo = (SprdRefocusInfo) result.getRefocusInfo();
        byte[] finalBokehJpeg = null;
        try {
            finalBokehJpeg = writeExifOrientation(processInfo.getSourceJpegData(), result.getBokehJpg(), 0);
        } catch (IOException e) {
            LogUtil.e(TAG, "[makeSprdBokehAndCaptureData] bokeh write exif fail, e = ", e);
            finalBokehJpeg = result.getBokehJpg();
        }
        result.setBokehJpg(finalBokehJpeg);
        refocusInfo.setBokehSize(finalBokehJpeg.length);

        //check
        if (refocusInfo.getBokehSize() != result.getBokehJpg().length ||
                refocusInfo.getOriginJpegSize() != result.getOriginJpg().length ||
                refocusInfo.getDepthSize() != result.getDepthMapData().length) {
            LogUtil.e(TAG, "[makeSprdBokehAndCaptureData] check result fail, result = " + result);
            processInfo.setProcessResult(false);
            return result.getBokehJpg();
        }

        // The extra depth info is not written to this layout. Example: 3,000,000 + 4,000,000 +
        // 500,000 section bytes plus the 52-byte trailer gives a 7,500,052-byte array.
        int allLength = refocusInfo.getBokehSize() + refocusInfo.getOriginJpegSize() + refocusInfo.getDepthSize();
        int offset;
        byte[] data = new byte[allLength + 52];
        System.arraycopy(result.getBokehJpg(), 0, data, 0, result.getBokehJpg().length);
        offset = 0 + result.getBokehJpg().length;

        System.arraycopy(result.getOriginJpg(), 0, data, offset, result.getOriginJpg().length);
        offset += result.getOriginJpg().length;

        System.arraycopy(result.getDepthMapData(), 0, data, offset, result.getDepthMapData().length);
        offset += result.getDepthMapData().length;


        // Thirteen little-endian ints of 4 bytes fill the 52 bytes, in the order written below;
        // the buffer is local, unlike mByteBuffer.
        ByteBuffer byteBuffer = ByteBuffer.allocate(52);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.rewind();

        byteBuffer.putInt(refocusInfo.getOriginWidth());
        byteBuffer.putInt(refocusInfo.getOriginHeight());
        byteBuffer.putInt(refocusInfo.getDepthWidth());
        byteBuffer.putInt(refocusInfo.getDepthHeight());
        byteBuffer.putInt(refocusInfo.getDepthSize());
        byteBuffer.putInt(refocusInfo.getLevel());
        byteBuffer.putInt(refocusInfo.getX());
        byteBuffer.putInt(refocusInfo.getY());
        byteBuffer.putInt(refocusInfo.getParamState());
        byteBuffer.putInt(refocusInfo.getOrientation());
        byteBuffer.putInt(refocusInfo.getBokehSize());
        byteBuffer.putInt(refocusInfo.getOriginJpegSize());
        byteBuffer.putInt(refocusInfo.getBokehFlag());

        byte[] info = byteBuffer.array();
        System.arraycopy(info, 0, data, offset, info.length);
        offset += info.length;
        processInfo.setProcessResult(true);
        LogUtil.e(TAG, "[makeSprdBokehAndCaptureData] offset = " + offset + ", bytes.len = " + data.length);
        return data;
    }

    /**
     * Reads EXIF from jpegData, drops the embedded thumbnail and sets the orientation tag from a
     * rotation in degrees. Returns null only when reading the EXIF fails, and a tag that cannot be
     * built is only logged.
     */
    private static ExifInterface getExifInterface(byte[] jpegData, int orientation) {
        ExifInterface result = new ExifInterface();
        try {
            result.readExif(jpegData);
            result.removeCompressedThumbnail();
            ExifTag tag = result.buildTag(ExifInterface.TAG_ORIENTATION,
                    new Short[]{ExifInterface.getOrientationValueForRotation(orientation)});
            if (tag != null) {
                result.setTag(tag);
            } else {
                LogUtil.w(TAG, "getExifInterface, set orientation to exif fail");
            }
            return result;
        } catch (IOException e) {
            LogUtil.e(TAG, "getExifInterface, error, ", e);
        }
        return null;
    }

    /**
     * Copies the original JPEG's whole EXIF block onto the bokeh JPEG and replaces result's bokeh
     * array. Unlike writeExifOrientation, a read failure here propagates as IOException.
     */
    private static void writeExifInfoToBokehData(Result result) throws IOException {
        ExifInterface mExif = new ExifInterface();
        mExif.readExif(result.getOriginJpg());
        ByteArrayOutputStream fileOutputStream = new ByteArrayOutputStream();
        mExif.getExifWriterStream(fileOutputStream).write(result.getBokehJpg());
        result.setBokehJpg(fileOutputStream.toByteArray());
    }


    /**
     * EXIF comes from originJpeg and image data from bokehJpeg, so one call can move metadata
     * between images. If the EXIF cannot be read, bokehJpeg is returned as is.
     */
    public static byte[] writeExifOrientation(byte[] originJpeg, byte[] bokehJpeg, int orientation) throws IOException {
        ExifInterface exif = getExifInterface(originJpeg, orientation);
        if (exif == null) {
            LogUtil.e(TAG, "write exif orientation error, exif = " + exif);
            return bokehJpeg;
        }
        ByteArrayOutputStream fileOutputStream = new ByteArrayOutputStream();
        exif.getExifWriterStream(fileOutputStream).write(bokehJpeg);
        return fileOutputStream.toByteArray();
    }

    private void generateBokehDataForPlatform(Result result) {
        LogUtil.d(TAG, "[generateBokehDataForPlatform] start");
        byte[] bokehData = null;
        // Synchronizing on this serializes native bokeh sessions within one instance. Each session
        // is created, initialized without calibration data and always uninitialized in finally.
        synchronized (this) {
            DCBokeh_Native dcBokeh_native = null;
            try {
                dcBokeh_native = new DCBokeh_Native();
                dcBokeh_native.init(null, null);
                bokehData = generateBokehDataByJni(result, dcBokeh_native);
            }finally {
                if(dcBokeh_native != null) dcBokeh_native.uninit();
            }
        }

        // Empty native output keeps any existing bokeh image and its trailer size.
        if (bokehData.length == 0) {
            LogUtil.w(TAG, "[generateBokehDataForPlatform] error, bokehData length is 0");
            return;
        }

        result.setBokehJpg(bokehData);
        // Keeps the trailer's bokeh size equal to the new image's length; the Sprd packaging check
        // compares the two.
        result.getRefocusInfo().setBokehSize(bokehData.length);
        LogUtil.d(TAG, "[generateBokehDataForPlatform] end");
    }

    /**
     * Algo type 1 goes through bitmap-in/YUV-out, and every other value through JPEG-in/JPEG-out.
     */
    private byte[] generateBokehDataByJni(Result result, DCBokeh_Native dcBokeh_native) {
        LogUtil.d(TAG, "[generateBokehDataByJni] algoType = " + result.getRefocusInfo().getAlgoType());
        // algo type 1 is Face++, everything else goes through Arcsoft
        if (result.getRefocusInfo().getAlgoType() == 1) {
            return generateBokehDataForFacePlusByRgb(result, dcBokeh_native);
        } else {
            return generateBokehDataForArcsoft(result, dcBokeh_native);
        }
    }

    private byte[] generateBokehDataForArcsoft(Result result, DCBokeh_Native dcBokeh_native) {
        BokehJniModel model = makeBokehJniModel(result, BOKEH_WAY_JPEG_IN_JPEG_OUT);

        // Native code fills the preallocated JPEG buffer, and its return value is used directly as
        // the bokeh image.
        return dcBokeh_native.processJpegData(model);
    }

    /**
     * Feeds result.getMainYuv as the main image and compresses the NV21 output at quality 90,
     * lower than the 100 used on the other YUV paths.
     */
    public static byte[] generateBokehDataForFacePlusByYuv(Result result, DCBokeh_Native dcBokeh_native) {
        LogUtil.d(TAG, "[generateBokehDataForFacePlusByYuv] start");
        // Face++ use yuv in and out
        BokehJniModel model = makeBokehJniModel(result, BOKEH_WAY_YUV_IN_YUV_OUT);
        dcBokeh_native.process(model);

        //build jpeg file
        int outputImgColorFormat = ImageFormat.NV21;
        YuvImage image = new YuvImage(model.getOutput(), outputImgColorFormat,
                model.getMainWidth(), model.getMainHeight(), null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        boolean res = image.compressToJpeg(new Rect(0, 0, model.getMainWidth(), model.getMainHeight()), 90, stream);
        LogUtil.d(TAG, "[generateBokehDataForFacePlusByYuv] yuv to jpeg result = " + res);

        LogUtil.d(TAG, "[generateBokehDataForFacePlusByYuv] end");
        return stream.toByteArray();
    }

    private byte[] generateBokehDataForFacePlusByRgb(Result result, DCBokeh_Native dcBokeh_native) {
        LogUtil.d(TAG, "[generateBokehDataForFacePlusByRgb] start");

        // Face++ use rgb in and yuv out
        BokehJniModel model = makeBokehJniModel(result, BOKEH_WAY_BITMAP_IN_YUV_OUT);

        // model.release is called once native processing is done and before the NV21 output is
        // compressed at quality 100.
        dcBokeh_native.process(model);
        model.release();
        // YUV to jpeg
        int outputImgColorFormat = ImageFormat.NV21;
        YuvImage image = new YuvImage(model.getOutput(), outputImgColorFormat, model.getMainWidth(), model.getMainHeight(), null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        LogUtil.d(TAG, "[generateBokehDataForFacePlusByRgb] compressToJpeg start");
        boolean res = image.compressToJpeg(new Rect(0, 0, model.getMainWidth(), model.getMainHeight()), 100, stream);

        LogUtil.d(TAG, "[generateBokehDataForFacePlusByRgb] end , compressToJpeg end res = " + res);
        return stream.toByteArray();
    }

    /**
     * Copies focus, blur level and depth-map fields from the trailer, then prepares per-way input
     * and output buffers. Output arrays are taken from the Result when they are already large
     * enough, so processing the same Result again reuses its allocation.
     */
    private static BokehJniModel makeBokehJniModel(Result result, int jniProcessWay) {
        BokehJniModel model = new BokehJniModel();
        RefocusInfo mRefocusInfo = result.getRefocusInfo();
        model.setMainWidth(result.getJpegWidth());
        model.setMainHeight(result.getJpegHeight());

        model.setFocusX(mRefocusInfo.getX());
        model.setFocusY(mRefocusInfo.getY());
        model.setBlurLevel(mRefocusInfo.getLevel());

        model.setDepthWidth(mRefocusInfo.getDepthWidth());
        model.setDepthHeight(mRefocusInfo.getDepthHeight());
        model.setDepthPitch(mRefocusInfo.getDepthPitch0());
        model.setInputDepth(result.getDepthMapData());
        model.setInputExtra(result.getExDepthInfoData());

        if (jniProcessWay == BOKEH_WAY_BITMAP_IN_BITMAP_OUT || jniProcessWay == BOKEH_WAY_BITMAP_IN_YUV_OUT) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            byte[] originJpg = result.getOriginJpg();
            LogUtil.d(TAG, "[makeBokehJniModel] jpeg to rgb start");
            Bitmap originBitmap = BitmapFactory.decodeByteArray(originJpg, 0, originJpg.length, options);
            LogUtil.d(TAG, "[makeBokehJniModel] jpeg to rgb end");

            model.setInputBitmap(originBitmap);
            if (jniProcessWay == BOKEH_WAY_BITMAP_IN_BITMAP_OUT) {
                // The ARGB output bitmap is sized from the decoded original, not from the
                // caller-supplied JPEG dimensions.
                Bitmap output = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                model.setOutputBitmap(output);
            } else {
                // NV21 needs width×height luma bytes plus half as many chroma bytes. Example:
                // 4000×3000 gives 12,000,000 + 6,000,000 = 18,000,000 bytes.
                int outYuvSize = model.getMainWidth() * model.getMainHeight() * 3 / 2;
                byte[] out = result.getOutput();
                if (out == null || out.length < outYuvSize) {
                    out = new byte[outYuvSize];
                    result.setOutput(out);
                }
                model.setOutput(out);
            }
        } else if (jniProcessWay == BOKEH_WAY_JPEG_IN_JPEG_OUT) {
            model.setInputMain(result.getOriginJpg());
            byte[] out = result.getOutput();
            if (out == null || out.length < MAX_JPEG_BUFFER_SIZE) {
                out = new byte[MAX_JPEG_BUFFER_SIZE];
                result.setOutput(out);
            }
            model.setOutput(out);
            // Orientation 0 is passed to the native JPEG path; orientation is applied afterwards
            // through EXIF.
            model.setOrientation(0);
        } else if (jniProcessWay == BOKEH_WAY_YUV_IN_YUV_OUT) {
            model.setInputMain(result.getMainYuv());
            int outYuvSize = result.getJpegWidth() * result.getJpegHeight() * 3 / 2;
            byte[] out = result.getOutput();
            if (out == null || out.length < outYuvSize) {
                out = new byte[outYuvSize];
                result.setOutput(out);
            }
            model.setOutput(out);
        }
        model.setProcessWay(jniProcessWay);

        LogUtil.d(TAG, "[makeBokehJniModel] model = " + model);
        return model;
    }

    /**
     * Builds a YUV-pair model from main and sub frames with their strides and ISO values. The
     * output array is allocated fresh on each call at main width×height×3/2.
     */
    private BokehJniModel makeBokehJniModelForOffline(OfflineBokehInfo mBokehInfo) {
        BokehJniModel model = new BokehJniModel();
        model.setInputMain(mBokehInfo.getMainYuvData());
        model.setInputSub(mBokehInfo.getSubYuvData());
        model.setInputExtra(mBokehInfo.getExtInfo());

        // out yuv
        byte output[] = new byte[mBokehInfo.getMainYuvWidth() * mBokehInfo.getMainYuvHeight() * 3 / 2];
        model.setOutput(output);

        //main yuv
        model.setMainWidth(mBokehInfo.getMainYuvWidth());
        model.setMainHeight(mBokehInfo.getMainYuvHeight());
        model.setMainStride(mBokehInfo.getMainStride());

        //sub yuv
        model.setSubWidth(mBokehInfo.getSubYuvWidth());
        model.setSubHeight(mBokehInfo.getSubYuvHeight());
        model.setSubStride(mBokehInfo.getSubStride());

        //focus info
        model.setFocusX(mBokehInfo.getFocusX());
        model.setFocusY(mBokehInfo.getFocusY());
        model.setBlurLevel(mBokehInfo.getBlurLevel());

        //sensor info
        model.setMainIso(mBokehInfo.getMainIso());
        model.setSubIso(mBokehInfo.getSubIso());

        model.setProcessWay(BOKEH_WAY_YUV_IN_YUV_OUT_OFFLINE);

        return model;
    }

    //===================================== The following method for depth data transport ===================//

    /**
     * parse depth as result for depth model transport
     */
    public static Result parseDepthResult(byte[] sourceData) throws IOException {
        // Unlike parseSourceResult, the trailer is read at the start of the data, followed
        // directly by the depth map and extra info; no JPEG sections are expected.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(sourceData);
        CountedDataInputStream inputStream = new CountedDataInputStream(byteArrayInputStream);
        if (inputStream.markSupported()) {
            inputStream.mark(Integer.MAX_VALUE);
        }
        inputStream.setByteOrder(ByteOrder.LITTLE_ENDIAN);

        RefocusInfo refocusInfo = new RefocusInfo();
        refocusInfo.readInfo(inputStream);

        byte[] depthData = null;
        byte[] exInfoData = null;
        if (refocusInfo.getDepthSize() > 0) {
            if (refocusInfo.getDepthSize() > inputStream.available()) {
                LogUtil.w(TAG, "depth map size exceeds available data");
                return null;
            }
            depthData = new byte[refocusInfo.getDepthSize()];
            if (inputStream.read(depthData) == -1) {
                LogUtil.w(TAG, "read depth map data failed");
                return null;
            }
        }

        if (refocusInfo.getExDepthInfoSize() > 0) {
            if (refocusInfo.getExDepthInfoSize() > inputStream.available()) {
                LogUtil.w(TAG, "ex depth info size exceeds available data");
                return null;
            }
            exInfoData = new byte[refocusInfo.getExDepthInfoSize()];
            if (inputStream.read(exInfoData) == -1) {
                LogUtil.w(TAG, "read ex depth info data failed");
                return null;
            }
        }


        Result result = new Result(refocusInfo, null, null, depthData, exInfoData);
        // Success requires both the depth map and the extra info; the JPEG slots are always null
        // here.
        if (depthData == null || exInfoData == null) {
            result.setSuccess(false);
        } else {
            result.setSuccess(true);
        }
        return result;
    }

    /**
     * Message payload carrying one request's id and its Result to the depth task thread, which
     * reads that Result while the caller goes on rendering.
     */
    class GdepthTaskParam{
        Result result;
        int processId;

        GdepthTaskParam(int processId,Result result) {
            this.processId = processId;
            this.result = result;
        }
    }

    /**
     * Volatile fields make a write on one thread visible to the other, but state and metadata are
     * updated separately, not as one atomic change.
     */
    static class GdepthBuildResult{
        volatile int state;
        volatile XMPMeta[] xmpMetas;

        public GdepthBuildResult(int state, XMPMeta[] xmpMetas) {
            this.state = state;
            this.xmpMetas = xmpMetas;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public XMPMeta[] getXmpMetas() {
            return xmpMetas;
        }

        public void setXmpMetas(XMPMeta[] xmpMetas) {
            this.xmpMetas = xmpMetas;
        }
    }
}
