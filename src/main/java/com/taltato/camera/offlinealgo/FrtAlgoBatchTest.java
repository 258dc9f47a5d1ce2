/*
 * Runs a native portrait-repair routine in batch over YUV frames kept in the app cache directory,
 * taking face data from text files that sit next to them. Each of the two entry points scans its
 * own folder, parses the text files into AlgoInput jobs, and drops any job with no faces. For each
 * job, the Y and chroma planes are read into direct buffers. A native handle is created,
 * configured by ISO, run and released. The two planes are then joined and written beside the input
 * as a quality-100 JPEG. The JSON path sends its jobs to doProcess, which first swaps the chroma
 * byte order; the other path processes its jobs inline.
 */
package com.taltato.camera.offlinealgo;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.taltato.algolib.portraitrepair.PortraitRepairUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All work runs synchronously on the calling thread, including the file reads, the native calls
 * and the JPEG encoding for every image.
 */
public class FrtAlgoBatchTest {

	private static String TAG = "FrtAlgoBatchTest";

	/**
	 * Used only to reach the application's cache directory.
	 */
	private Activity mActivity;

	public FrtAlgoBatchTest(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Wraps the data as an NV21 YuvImage with the given row strides for the Y and chroma planes,
	 * then compresses the full width by height rectangle. The data must hold the Y plane of
	 * strides[0]*height bytes, followed by the interleaved chroma plane.
	 */
	public static byte[] yuvToJpeg(byte[] data, int width, int height, int[] strides, int quality) {
		ByteArrayOutputStream jpegout = new ByteArrayOutputStream();
		YuvImage img = new YuvImage(data, ImageFormat.NV21, width, height, strides);
		Rect rect = new Rect(0, 0, width, height);
		img.compressToJpeg(rect, quality, jpegout);
		return jpegout.toByteArray();
	}

	/**
	 * Builds jobs from JSON text files in the facialrestoration cache folder and passes them to
	 * doProcess. Each image file is named from its text file's name plus the width and height
	 * found in the JSON.
	 */
	public void doProcessOnMaterialOf22111() {
		Log.d(TAG, "doProcess start ...");

		// 0 准备文件
		File outFile = new File(mActivity.getApplication().getCacheDir().getPath(), "facialrestoration");
		// 0.1 筛选所有以txt结尾的文件
		File[] files = outFile.listFiles();
		// listFiles returns null when the folder is missing or is not a directory, so the method
		// logs and ends with nothing processed.
		if (files == null) {
			Log.w(TAG, "dir not found");
			return;
		}
		System.out.println("find files count: " + files.length);

		// Only regular files whose names end in lowercase .txt are kept; subfolders are skipped.
		ArrayList<File> fileList = new ArrayList<>();
		for (File file : files) {
			if (!file.isFile()) {
				continue;
			}
			if (file.getName().endsWith(".txt")) {
				fileList.add(file);
			}
		}
		System.out.println("find txt count: " + fileList.size());

		// 0.2 解析所有txt文件内容
		ArrayList<JSONObject> txtJsonList = new ArrayList<>();
		ArrayList<File> jsonFileList = new ArrayList<>();
		for (File file : fileList) {
			try {
				FileReader fileReader = new FileReader(file);
				BufferedReader readBuf = new BufferedReader(fileReader);

				StringBuilder jsonSb = new StringBuilder();
				String line;
				while ((line = readBuf.readLine()) != null) {
					jsonSb.append(line);
				}

				String fileJsonStr = jsonSb.toString();
				System.out.println("file json string: " + fileJsonStr);
				// Lines are joined without separators before parsing, so the file must hold one
				// JSON object. A parse failure only prints a message and skips the file; each parsed
				// object keeps its own file in jsonFileList at the same index.
				JSONObject jsonObject = new JSONObject(fileJsonStr);
				txtJsonList.add(jsonObject);
				jsonFileList.add(file);

				readBuf.close();
				fileReader.close();
			} catch (Exception e) {
				System.out.println("file io error: " + e);
			}
		}
		System.out.println("find json count: " + txtJsonList.size());

		// 0.3获取算法运行所需信息，封装进算法输入输出类中
		// 0.3.1 获取多条输入信息
		ArrayList<AlgoInput> algoInputList = new ArrayList<>();
		// Each field is read with getString and then Integer.parseInt, so JSON numbers and numeric
		// strings both work. A missing key or non-integer text throws, and the catch drops that
		// file after printing a message.
		for (int i = 0; i < txtJsonList.size(); i++) {
			try {
				JSONObject jsonObject = txtJsonList.get(i);
				// 1 取出固定内容
				String buffFileName = jsonFileList.get(i).getName().replace(".txt", "");
				String width = jsonObject.getString("width");
				String height = jsonObject.getString("height");
				// Only the first stride entry is read; it is later used as the row stride of both
				// planes.
				String strideY = jsonObject.getJSONArray("stride").getString(0);

				int faceCount = Integer.parseInt(jsonObject.getString("faceNum"));
				String faceAng = jsonObject.getString("rotation");
				String iso = jsonObject.getString("iso");
				JSONArray faceArr = jsonObject.getJSONArray("faceArr");
				System.out.println(buffFileName + "," + width + "," + height + "," + strideY + "," + faceCount + "," + faceAng + ","
						+ iso + "," + faceArr);

				// 2 如果facecount数量大于0，构造一条算法输入实例
				AlgoInput algoInput = new AlgoInput();
				algoInput.buffFilePath = buffFileName + "_facial_restoration_" + width + "x" + height + "_before.yuv";
				algoInput.width = Integer.parseInt(width);
				algoInput.height = Integer.parseInt(height);
				algoInput.strideY = Integer.parseInt(strideY);
				algoInput.faceCount = faceCount;
				algoInput.faceAngle = Integer.parseInt(faceAng);
				algoInput.iso = Integer.parseInt(iso);

				// Jobs with a face count of zero or below are dropped here and never reach
				// doProcess.
				if (algoInput.faceCount > 0) {
					// faceArr in the JSON is flat, with four ints per face, so face f reads
					// indices 4f to 4f+3. With two faces, indices 0 to 7 are read; fewer entries
					// throw and drop the whole file.
					algoInput.faceArr = new int[algoInput.faceCount][4];
					for (int f = 0; f < faceCount; f++) {
						algoInput.faceArr[f][0] = faceArr.getInt(0 + f * 4);
						algoInput.faceArr[f][1] = faceArr.getInt(1 + f * 4);
						algoInput.faceArr[f][2] = faceArr.getInt(2 + f * 4);
						algoInput.faceArr[f][3] = faceArr.getInt(3 + f * 4);
					}

					algoInputList.add(algoInput);
				}
			} catch (Exception e) {
				System.out.println("json error: " + e.getMessage());
			}
		}
		Log.d(TAG, "total algoInputs: " + algoInputList.size());

		// 最后调用算法，并存储结果
		doProcess(algoInputList, outFile.getPath(), "nv12");

		Log.d(TAG, "doProcess end");

	}

	/**
	 * Builds jobs from the portrait_repair cache folder and processes them inline, without the
	 * chroma swap that doProcess does. Width, height and stride come from digit runs in each text
	 * file's name. ISO, angle and face rectangles come from the file's lines.
	 */
	public void doProcessOnMaterialOf23111() {
		Log.d(TAG, "onTestItemClick");
		File cacheDir = mActivity.getApplication().getCacheDir();
		File filesDir = new File(cacheDir, "portrait_repair");

		ArrayList<FileNode> fileNodes = new ArrayList<>();

		// A missing or unlistable folder only logs a warning and leaves fileNodes empty, so every
		// later loop runs zero times.
		if (filesDir.exists()) {
			File[] inputFiles = filesDir.listFiles();

			if (inputFiles != null) {
				for (File inputFile : inputFiles) {
					final String filename = inputFile.getName();
					Log.d(TAG, "found file: " + filename);
					final FileNode fileNode = new FileNode(filename);
					fileNodes.add(fileNode);
				}
			} else {
				Log.w(TAG, "input files not found");
			}
		} else {
			Log.w(TAG, "dir not found");
		}

		Log.d(TAG, "total fileNodes: " + fileNodes.size());

		ArrayList<FileNode> txtFileNodes = new ArrayList<>();
		for (int i = 0; i < fileNodes.size(); i++) {
			final FileNode fileNode = fileNodes.get(i);
			// Type 0 only comes from names ending in input.txt that hold exactly six digit runs.
			// Image files and unparsed names return other values and are skipped.
			if (fileNode.getType() != 0) {
				continue;
			}
			txtFileNodes.add(fileNode);
		}

		Log.d(TAG, "total txtFiles: " + txtFileNodes.size());

		// 0.2 解析所有txt文件内容
		ArrayList<TxtInfo> txtInfos = new ArrayList<>();
		for (int i = 0; i < txtFileNodes.size(); i++) {
			final FileNode txtFileNode = txtFileNodes.get(i);
			final String txtFilePath = filesDir.getPath() + "/" + txtFileNode.getFilename();
			Log.d(TAG, "txtFilePath: " + txtFilePath);

			try {
				final FileInputStream fis = new FileInputStream(txtFilePath);
				final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));

				ArrayList<String> lines = new ArrayList<>();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					lines.add(line);
				}
				Log.d(TAG, "read lines: " + lines.size());

				// Files with fewer than four lines are skipped without a message. Each substring
				// offset is the length of that line's prefix, so a line shorter than its offset
				// throws and the catch drops the file.
				if (lines.size() >= 4) {
					// 去掉每行固定长度的字段前缀
					final String versionStr = lines.get(0).substring(28);
					final String isoStr = lines.get(1).substring(4);
					final String angleStr = lines.get(2).substring(11);
					final String faceNumStr = lines.get(3).substring(9);
					Log.d(TAG, "txt info: " + versionStr + "," + isoStr + "," + angleStr + "," + faceNumStr);

					TxtInfo txtInfo = new TxtInfo();
					txtInfo.txtFileNode = txtFileNode;
					txtInfo.version = versionStr;
					txtInfo.iso = isoStr;
					txtInfo.angle = angleStr;
					txtInfo.faceCount = Integer.parseInt(faceNumStr);

					ArrayList<Rect> faceRectList = new ArrayList<>();
					// Face lines start at the fifth line, one per face. The first four digit runs
					// in a line become left, top, right and bottom. For example, "rect 12 34 56
					// 78" gives 12, 34, 56, 78. Any digit in a label also counts, minus signs are
					// ignored, and missing runs stay 0. A file with fewer face lines than the face
					// count throws and is dropped.
					Pattern p = Pattern.compile("[0-9]+");

					for (int j = 0; j < Integer.parseInt(faceNumStr); j++) {
						final String faceStr = lines.get(4 + j);
						Matcher matcher = p.matcher(faceStr);
						int[] rect = new int[4];
						Rect faceRect = new Rect();
						for (int k = 0; matcher.find() && k < rect.length; k++) {
							rect[k] = Integer.parseInt(matcher.group());
						}
						faceRect.left = rect[0];
						faceRect.top = rect[1];
						faceRect.right = rect[2];
						faceRect.bottom = rect[3];
						faceRectList.add(faceRect);
						Log.d(TAG, "face rect: " + rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3]);
					}
					txtInfo.rects = faceRectList.toArray(new Rect[faceRectList.size()]);

					txtInfos.add(txtInfo);
				}

				bufferedReader.close();
				fis.close();
			} catch (Exception e) {
				Log.w(TAG, "file exception: " + e.getMessage());
			}
		}
		// 0.3获取算法运行所需信息，封装进算法输入输出类中
		Log.d(TAG, "total txtInfos: " + txtInfos.size());

		// 0.3.1 获取多条输入信息
		ArrayList<AlgoInput> algoInputList = new ArrayList<>();
		// Width, height and stride are parsed from the FileNode. These are never null here,
		// because type 0 is set only after all six digit runs are stored. The ISO from the file
		// name is not used; the ISO line of the text is used instead.
		for (int i = 0; i < txtInfos.size(); i++) {
			TxtInfo txtInfo = txtInfos.get(i);
			AlgoInput algoInput = new AlgoInput();
			// For example, "x_input.txt" maps to the image file "x_input.nv21" in the same folder.
			algoInput.buffFilePath = txtInfo.txtFileNode.filename.replace("input.txt", "input.nv21");
			algoInput.width = Integer.parseInt(txtInfo.txtFileNode.width);
			algoInput.height = Integer.parseInt(txtInfo.txtFileNode.height);
			algoInput.strideY = Integer.parseInt(txtInfo.txtFileNode.stride);
			algoInput.faceCount = txtInfo.faceCount;
			algoInput.faceAngle = Integer.parseInt(txtInfo.angle);
			algoInput.iso = Integer.parseInt(txtInfo.iso);

			// rects was built with exactly faceCount entries, so this loop fills every row of
			// faceArr.
			if (algoInput.faceCount > 0) {
				algoInput.faceArr = new int[algoInput.faceCount][4];
				for (int j = 0; j < txtInfo.rects.length; j++) {
					algoInput.faceArr[j][0] = txtInfo.rects[j].left;
					algoInput.faceArr[j][1] = txtInfo.rects[j].top;
					algoInput.faceArr[j][2] = txtInfo.rects[j].right;
					algoInput.faceArr[j][3] = txtInfo.rects[j].bottom;
				}

				algoInputList.add(algoInput);
			}
		}

		Log.d(TAG, "total algoInputs: " + algoInputList.size());

		// 1 构造算法输入对象
		// 1.1 获取输入对象中所需文件内容
		for (int i = 0; i < algoInputList.size(); i++) {
			AlgoInput algoInput = algoInputList.get(i);

			String filePath = filesDir.getPath() + "/" + algoInput.buffFilePath;
			Log.d(TAG, "read: " + filePath);
			// The Y plane takes strideY*height bytes and the chroma plane half of that, rounded
			// down. For example, strideY 4032 and height 3000 give 12,096,000 and 6,048,000 bytes.
			final ByteBuffer bufY = ByteBuffer.allocateDirect(algoInput.strideY * algoInput.height);
			final ByteBuffer bufUV = ByteBuffer.allocateDirect(algoInput.strideY * algoInput.height / 2);
			try {
				FileInputStream fis = new FileInputStream(filePath);
				FileChannel fileChannel = fis.getChannel();
				// The scattering read fills bufY completely before any byte goes into bufUV. The
				// file must therefore hold the Y plane followed directly by the chroma plane, both
				// using strideY. The returned count is only logged; a file that is missing or did
				// not fill both buffers skips this input.
				long fileRst = fileChannel.read(new ByteBuffer[] { bufY, bufUV });
				Log.d(TAG, "read img File rst: " + fileRst
						+ ", bufY: " + bufY.capacity() + "," + bufY.position() + "," + bufY.limit()
						+ ",  bufUV: " + bufUV.capacity() + "," + bufUV.position() + "," + bufUV.limit());
				fileChannel.close();
				fis.close();
			} catch (Exception e) {
				Log.e(TAG, "File Exception: " + e.getMessage());
			}
			if (bufUV.hasRemaining()) {
				continue;
			}
			// After the full read, flip sets each limit to its capacity and the position back to
			// 0, so the native call and the copies below start at the first byte.
			bufY.flip();
			bufUV.flip();
			Log.d(TAG, "read img Buff, bufY: " + bufY.capacity() + "," + bufY.position() + "," + bufY.limit()
					+ ",  bufUV: " + bufUV.capacity() + "," + bufUV.position() + "," + bufUV.limit());

			// nativeLib start time-consuming
			final long iHandle = PortraitRepairUtil.nativeInit("/vendor/etc/camera/facesr.sensetime.model");
			Log.i(TAG, "PortraitRepairUtil: nativeInit=" + iHandle);
			int iCfgRet = PortraitRepairUtil.nativeConfig(iHandle, PortraitRepairUtil.DEFAULT_KEYS, PortraitRepairUtil.getDefaultValues(algoInput.iso), PortraitRepairUtil.getExtendStr(algoInput.iso));
			Log.i(TAG, "PortraitRepairUtil: nativeConfig=" + iCfgRet);
			// The chroma buffer is passed for both chroma arguments, and strideY is passed as both
			// strides. The buffer holds the file's bytes unchanged.
			int iRet = PortraitRepairUtil.nativeProcess(
					iHandle,
					bufY, bufUV, bufUV,
					algoInput.width, algoInput.height,
					algoInput.strideY, algoInput.strideY,
					algoInput.faceArr, algoInput.faceCount,
					algoInput.faceAngle,
					algoInput.iso);
			Log.i(TAG, "PortraitRepairUtil: nativeProcess=" + iRet);
			PortraitRepairUtil.nativeUninit(iHandle);
			// nativeLib end

			Log.d(TAG, "read img byte[], bufY: " + bufY.capacity() + "," + bufY.position() + "," + bufY.limit()
					+ ",  bufUV: " + bufUV.capacity() + "," + bufUV.position() + "," + bufUV.limit());

			// Each get copies capacity bytes from the current position. This needs the position
			// still at 0 and the limit at capacity, as flip left them.
			byte[] bytesY = new byte[bufY.capacity()];
			bufY.get(bytesY, 0, bytesY.length);

			byte[] bytesUV = new byte[bufUV.capacity()];
			bufUV.get(bytesUV, 0, bytesUV.length);

			// Y followed directly by chroma is the single-array layout that yuvToJpeg reads as
			// NV21.
			byte[] bytes = new byte[bytesY.length + bytesUV.length];

			System.arraycopy(bytesY, 0, bytes, 0, bytesY.length);
			System.arraycopy(bytesUV, 0, bytes, bytesY.length, bytesUV.length);

			final byte[] jpegBytes = yuvToJpeg(bytes, algoInput.width, algoInput.height, new int[] { algoInput.strideY, algoInput.strideY }, 100);

			// For example, "x_input.nv21" becomes "x_output.jpeg" in the same folder, replacing
			// any file already there.
			final String jpegPath = filePath.replace("input.nv21", "output.jpeg");
			try {
				FileOutputStream fos = new FileOutputStream(jpegPath);
				fos.write(jpegBytes);
			} catch (Exception e) {
				Log.e(TAG, "File Exception: " + e.getMessage());
			}

		}

	}

	/**
	 * Runs the same read, native-process and JPEG steps as the inline loop, but first copies the
	 * chroma plane into a new buffer with each byte pair swapped. Input paths are outDir plus each
	 * job's buffFilePath, and outputs go to the same folder.
	 */
	private void doProcess(ArrayList<AlgoInput> inputList, String outDir, String outFormat) {
		for (int i = 0; i < inputList.size(); i++) {
			AlgoInput algoInput = inputList.get(i);

			String filePath = outDir + "/" + algoInput.buffFilePath;
			Log.d(TAG, "read: " + filePath);
			final ByteBuffer bufY = ByteBuffer.allocateDirect(algoInput.strideY * algoInput.height);
			final ByteBuffer bufUV = ByteBuffer.allocateDirect(algoInput.strideY * algoInput.height / 2);
			try {
				FileInputStream fis = new FileInputStream(filePath);
				FileChannel fileChannel = fis.getChannel();
				long fileRst = fileChannel.read(new ByteBuffer[] { bufY, bufUV });
				Log.d(TAG, "read img File rst: " + fileRst
						+ ", bufY: " + bufY.capacity() + "," + bufY.position() + "," + bufY.limit()
						+ ",  bufUV: " + bufUV.capacity() + "," + bufUV.position() + "," + bufUV.limit());
				fileChannel.close();
				fis.close();
			} catch (Exception e) {
				Log.e(TAG, "File Exception: " + e.getMessage());
			}
			// A file that is missing or did not fill both buffers skips this input.
			if (bufUV.hasRemaining()) {
				continue;
			}
			bufY.flip();
			bufUV.flip();
			Log.d(TAG, "read img Buff, bufY: " + bufY.capacity() + "," + bufY.position() + "," + bufY.limit()
					+ ",  bufUV: " + bufUV.capacity() + "," + bufUV.position() + "," + bufUV.limit());

			// Sized like bufUV so that the swap loop fills it exactly.
			final ByteBuffer bufVU = ByteBuffer.allocateDirect(algoInput.strideY * algoInput.height / 2);

			// NV21与NV12只有UV顺序不同
			bufUV.position(0);
			// Each pass reads two bytes and writes them in reverse order, and strideY*height/4
			// passes cover the whole strideY*height/2-byte plane. For example, strideY 8 and
			// height 4 give a 16-byte plane and 8 passes.
			for (int index = 0; index < algoInput.strideY * algoInput.height / 4; index++) {
				byte uu = bufUV.get();
				bufVU.put(bufUV.get());
				bufVU.put(uu);
			}

			// After the puts, the position sits at the end; resetting it lets the native call and
			// the copy below start at the first byte. The limit is still the capacity, because no
			// flip was done.
			bufVU.position(0);

			Log.d(TAG, "PortraitRepairUtil: native start ...");
			// nativeLib start time-consuming
			final long iHandle = PortraitRepairUtil.nativeInit("/vendor/etc/camera/facesr.sensetime.model");
			Log.i(TAG, "PortraitRepairUtil: nativeInit=" + iHandle);
			int iCfgRet = PortraitRepairUtil.nativeConfig(iHandle, PortraitRepairUtil.DEFAULT_KEYS, PortraitRepairUtil.getDefaultValues(algoInput.iso), PortraitRepairUtil.getExtendStr(algoInput.iso));
			Log.i(TAG, "PortraitRepairUtil: nativeConfig=" + iCfgRet);
			// The swapped buffer is the one processed and later encoded, so the output is written
			// as NV21 whatever the file's order was.
			int iRet = PortraitRepairUtil.nativeProcess(
					iHandle,
					bufY, bufVU, bufVU,
					algoInput.width, algoInput.height,
					algoInput.strideY, algoInput.strideY,
					algoInput.faceArr, algoInput.faceCount,
					algoInput.faceAngle,
					algoInput.iso);
			Log.i(TAG, "PortraitRepairUtil: nativeProcess=" + iRet);
			PortraitRepairUtil.nativeUninit(iHandle);
			// nativeLib end

			Log.d(TAG, "read img byte[], bufY: " + bufY.capacity() + "," + bufY.position() + "," + bufY.limit()
					+ ",  bufUV: " + bufVU.capacity() + "," + bufVU.position() + "," + bufVU.limit());
			Log.d(TAG, "PortraitRepairUtil: native end");

			byte[] bytesY = new byte[bufY.capacity()];
			bufY.get(bytesY, 0, bytesY.length);

			byte[] bytesUV = new byte[bufVU.capacity()];
			bufVU.get(bytesUV, 0, bytesUV.length);

			byte[] bytes = new byte[bytesY.length + bytesUV.length];

			System.arraycopy(bytesY, 0, bytes, 0, bytesY.length);
			System.arraycopy(bytesUV, 0, bytes, bytesY.length, bytesUV.length);

			final byte[] jpegBytes = yuvToJpeg(bytes, algoInput.width, algoInput.height, new int[] { algoInput.strideY, algoInput.strideY }, 100);

			// For names built by doProcessOnMaterialOf22111, the second replacement applies. For
			// example, "a_facial_restoration_4000x3000_before.yuv" becomes
			// "a_facial_restoration_4000x3000_output.jpeg".
			final String jpegPath = filePath.replace("input.nv21", "output.jpeg").replace("before.yuv", "output.jpeg");
			try {
				FileOutputStream fos = new FileOutputStream(jpegPath);
				fos.write(jpegBytes);
			} catch (Exception e) {
				Log.e(TAG, "File Exception: " + e.getMessage());
			}

		}
	}

	/**
	 * Parses the digit runs of a file name according to which of three suffixes it ends with. If
	 * no suffix matches, or the count of runs is wrong, every field except filename stays null.
	 */
	class FileNode {

		private String filename;
		private String date;
		private String time;
		private String width;
		private String height;
		private String stride;
		private String iso;
		private String type;

		public FileNode(String filename) {
			this.filename = filename;
			// The suffix's own "21" is the last digit run, so six numbers must come before it. For
			// example, "a_1_2_4000_3000_4032_100_input.nv21" gives date 1, time 2, width 4000,
			// height 3000, stride 4032, ISO 100 and type 21.
			if (this.filename.endsWith("input.nv21")) {
				Log.d(TAG, "found input img file, parsing...");
				final Pattern p = Pattern.compile("[0-9]+");
				final Matcher matcher = p.matcher(this.filename);
				ArrayList<String> strings = new ArrayList<>();
				while (matcher.find()) {
					strings.add(matcher.group());
				}
				if (strings.size() == 7) {
					this.date = strings.get(0);
					this.time = strings.get(1);
					this.width = strings.get(2);
					this.height = strings.get(3);
					this.stride = strings.get(4);
					this.iso = strings.get(5);
					this.type = strings.get(6);
					Log.d(TAG, "found args: " + this.date + "," + this.time + "," + this.width + "," + this.height + "," + this.stride + "," + this.iso + "," + this.type);
				} else {
					Log.w(TAG, "parsing wrong!!!");
				}

			}
			// The suffix has no digits, so exactly six runs must come before it. The type is set
			// to the literal "txt".
			if (this.filename.endsWith("input.txt")) {
				Log.d(TAG, "found input txt file, parsing...");
				final Pattern p = Pattern.compile("[0-9]+");
				final Matcher matcher = p.matcher(this.filename);
				ArrayList<String> strings = new ArrayList<>();
				while (matcher.find()) {
					strings.add(matcher.group());
				}
				if (strings.size() == 6) {
					this.date = strings.get(0);
					this.time = strings.get(1);
					this.width = strings.get(2);
					this.height = strings.get(3);
					this.stride = strings.get(4);
					this.iso = strings.get(5);
					this.type = "txt";
					Log.d(TAG, "found args: " + this.date + "," + this.time + "," + this.width + "," + this.height + "," + this.stride + "," + this.iso);
				} else {
					Log.w(TAG, "parsing wrong!!!");
				}
			}

			// The suffix supplies the final run "12" as the type, so five numbers must come before
			// it; no ISO is read.
			if (this.filename.endsWith("out.nv12")) {
				Log.d(TAG, "found output img file, parsing...");
				final Pattern p = Pattern.compile("[0-9]+");
				final Matcher matcher = p.matcher(this.filename);
				ArrayList<String> strings = new ArrayList<>();
				while (matcher.find()) {
					strings.add(matcher.group());
				}
				if (strings.size() == 6) {
					this.date = strings.get(0);
					this.time = strings.get(1);
					this.width = strings.get(2);
					this.height = strings.get(3);
					this.stride = strings.get(4);
					this.type = strings.get(5);
					Log.d(TAG, "found args: " + this.date + "," + this.time + "," + this.width + "," + this.height + "," + this.stride + "," + this.type);
				} else {
					Log.w(TAG, "parsing wrong!!!");
				}
			}
		}

		/**
		 * Maps the parsed type to 0, 21 or 12. It logs an error and returns -1 for anything else,
		 * including a null type from an unparsed name.
		 */
		public int getType() {
			if ("txt".equals(this.type)) {
				return 0;
			} else if ("21".equals(this.type)) {
				return 21;
			} else if ("12".equals(this.type)) {
				return 12;
			} else {
				Log.e(TAG, "undefined type");
				return -1;
			}
		}

		public String getFilename() {
			return this.filename;
		}

	}

	/**
	 * Holds what was parsed from one text file; rects holds one entry per face, in the order of
	 * the face lines.
	 */
	class TxtInfo {

		private FileNode txtFileNode;
		private String version;
		private String iso;
		private String angle;
		private int faceCount;
		private Rect[] rects;

	}

	/**
	 * Holds one image job; faceArr has faceCount rows of four ints. In the portrait_repair path,
	 * each row is left, top, right, bottom.
	 */
	class AlgoInput {

		// yuv图像对应的buffer文件路径
		private String buffFilePath;

		private ByteBuffer yBuffer;
		private ByteBuffer uBuffer;
		private ByteBuffer vBuffer;

		private int width;
		private int height;
		/**
		 * Used as the row stride of both the Y and the chroma plane, when sizing buffers, in
		 * native calls and in JPEG encoding.
		 */
		private int strideY;
		private int strideUV;

		private int faceArr[][];
		private int faceCount;

		private int faceAngle;
		private int iso;

	}
}
