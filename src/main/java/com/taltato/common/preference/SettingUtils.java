/*
 * Static helpers for camera settings: they encode and decode a semicolon-separated "enable list"
 * string, step through option lists, and choose camera output sizes from supported Size arrays by
 * aspect ratio, pixel or dimension limits and screen size. The enable-list readers expect strings
 * made by buildEnableList, where the "[L]" header is at split index 0, the default at index 1 and
 * the entries from index 2 on. The size pickers share ASPECT_TOLERANCE and the two comparators;
 * none of them keeps state between calls. Remaining helpers format ratios, dump a CaptureRequest
 * and write an integer system setting.
 */
package com.taltato.common.preference;

import android.content.ContentResolver;
import android.graphics.Point;
import android.hardware.camera2.CaptureRequest;
import android.provider.Settings;
import android.util.Size;

import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SettingUtils {
    /**
     * Absolute tolerance on width/height ratios: 1.75 against a 16:9 target of 1.7778 differs by
     * 0.0278, so it matches.
     */
    static final double ASPECT_TOLERANCE = 0.03;
    private static final String TAG = "SettingUtils";
    public static final int UNKNOWN = -1;
    public static final String RESTRICTION_PLATFORM_MTK = "mtk";
    public static final String RESTRICTION_PLATFORM_QC = "qc";
    public static final String RESTRICTION_PLATFORM_SPRD = "sprd";
    /**
     * Marks a string as a built enable list; after split(";") this header occupies index 0.
     */
    private static final String ENABLE_LIST_HEAD = "[L];";
    private static final String ENABLE_LIST_SEPERATOR = ";";
    /**
     * English symbols keep '.' as the decimal point in any locale; at most four fraction digits
     * are kept and trailing zeros are dropped, so 1.33333 gives "1.3333" and 2.0 gives "2".
     */
    private static final DecimalFormat DECIMAL_FORMATOR = new
            DecimalFormat("######.####", new DecimalFormatSymbols(Locale.ENGLISH));
    public static final String SYSTEM_SETTING_NAME_CAMERA_OPENED = "ntcamera_opened";
    /**
     * Orders sizes by pixel area (width times height as int); widthComparator below orders by
     * width alone.
     */
    private static final Comparator<Size> multiComparator = Comparator.comparing(size -> size.getWidth() * size.getHeight());
    private static final Comparator<Size> widthComparator = Comparator.comparing(size -> size.getWidth());

    private SettingUtils() {}

    // Value for turn off state
    public static boolean isDisableValue(String value) {
        return "disable-value".equals(value);
    }

    /**
     * ex. list={0,1,2}
     * getNextElement(list, 0) = 1, getNextElement(list, 2) = 0,
     * getNextElement(list, null) = null
     */
    public static String getNextElement(List<String> list, String selected, String... filterArray) {
        // Returns null for a null or empty list or a null selection; the example above shows the
        // null case.
        if (list == null || list.isEmpty() || selected == null) return null;
        List<String> filterList = new ArrayList<String>(list);
        // Every occurrence of each filter value is removed from a copy, so the caller's list is
        // untouched; if the selection itself is filtered out, indexOf gives -1 and null is
        // returned.
        filterList.removeAll(Arrays.asList(filterArray));
        int index = filterList.indexOf(selected);
        if (index == -1) {
            return null;
        } else {
            // Wraps past the end: in {a,b,c} with nothing filtered, c is followed by a.
            index = (index + 1) % filterList.size();
            return filterList.get(index);
        }
    }

    /**
     * build enable list
     * format is [L];default;entries1;entries2...
     */
    public static String buildEnableList(final String[] entries, final String defaultValue) {
        if (entries == null)
            return null;
        StringBuilder sb = new StringBuilder().append(ENABLE_LIST_HEAD);
        // The default is written first only when it is one of the entries, so it also appears
        // again in the entry run: entries {a,b} with default b give "[L];b;a;b".
        if (Arrays.asList(entries).contains(defaultValue))
            sb.append(defaultValue).append(ENABLE_LIST_SEPERATOR);
        List<String> list = new ArrayList<>();
        for (int i = 0, n = entries.length; i < n; i++) {
            // Repeated entries are written once, at their first position.
            if (!list.contains(entries[i])) {
                list.add(entries[i]);
                // When the last entry is a repeat, the string ends with ";"; String.split drops
                // trailing empty strings, so readers see no empty field.
                if (i == n - 1) {
                    sb.append(entries[i]);
                } else {
                    sb.append(entries[i]).append(ENABLE_LIST_SEPERATOR);
                }
            }
        }
        return sb.toString();
    }

    public static boolean isBuiltList(String enableList) {
        return (enableList != null && enableList.startsWith(ENABLE_LIST_HEAD));
    }

    public static String getDefaultValue(String enableList) {
        if (isBuiltList(enableList)) {
            // Index 1 is read as the default, since buildEnableList writes the default straight
            // after the header.
            String[] split = enableList.split(";");
            if (split.length > 1) {
                return split[1];
            }
        }
        return null;
    }

    public static String[] getEnabledArray(String enableList) {
        if (isBuiltList(enableList)) {
            String[] split = enableList.split(";");
            // Copies every field after the header and the default; "[L];b;a;b" yields {a,b}.
            String[] enabled = new String[split.length - 2];
            System.arraycopy(split, 2, enabled, 0, split.length - 2);
            return enabled;
        }
        return null;
    }

    public static Set<String> getEnabledList(String enableList) {
        // Unlike getEnabledArray, this never returns null: input that is not a built list gives an
        // empty set, and entry order is not kept.
        Set<String> set = new HashSet<>();
        if (isBuiltList(enableList)) {
            String[] split = enableList.split(";");
            for (int i = 2, n = split.length; i < n; i++)
                set.add(split[i]);
        }
        return set;
    }

    public static boolean contains(String[] array, String selected) {
        if (array != null && selected != null) {
            for (String array1 : array) {
                if (selected.equals(array1)) return true;
            }
        }
        return false;
    }

    public static boolean contains(CharSequence[] array, String selected) {
        if ((array != null) && (selected != null)) {
            for (CharSequence array1 : array) {
                // contentEquals compares characters, so a String can match any CharSequence
                // implementation with the same text.
                if (selected.contentEquals(array1)) return true;
            }
        }
        return false;
    }

    public static int index(String[] array, String selected) {
        if ((array != null) && (selected != null)) {
            for (int i = 0, n = array.length; i < n; i++)
                if (selected.equals(array[i])) return i;
        }
        return -1;
    }

    public static int index(int[] array, int selected) {
        if (array != null && array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == selected) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean isSizeSupported(String itemSize, Size[] supportedSizes) {
        if (supportedSizes != null && (itemSize != null)) {
            // Compares against Size.toString, whose form is "WxH", for example "1920x1080".
            return Arrays.stream(supportedSizes).anyMatch(size -> size.toString().equals(itemSize));
        }
        return false;
    }

    /**
     * Returns the largest-area size that is exactly 19:9 with both sides multiples of 64, or null
     * when the device flag is off or nothing qualifies.
     */
    public static Size getPanoPictureSizeFor19_9(Size[] sizes, long specialMax) {
        Size result = null;
        if (ProductConfig.isDeviceSupport19_9 && sizes != null) {
            for (Size size : sizes) {
                // Cross-multiplying avoids floating point: 2432x1152 passes because 1152*19 and
                // 2432*9 are both 21888, and 2432 and 1152 are multiples of 64.
                if ((size.getWidth() % 64 == 0)
                        && (size.getHeight() % 64 == 0)
                        && (size.getHeight() * 19 == size.getWidth() * 9)
                        && (specialMax < 0 || (size.getWidth() * size.getHeight() <= specialMax))) {
                    if (result == null) {
                        result = size;
                    }
                    // For the first match this compares the size with itself and changes nothing;
                    // later matches replace it only when strictly larger in area.
                    if (result.getHeight() * result.getWidth() < size.getWidth() * size.getHeight()) {
                        result = size;
                    }
                }
            }
        }
        return result;
    }

    public static boolean equals(double aspectRatio, double previewAspectRatio) {
        // The double overload uses a tight epsilon, while the float overload below uses
        // ASPECT_TOLERANCE; which check runs depends on the argument types at the call site.
        return Math.abs(aspectRatio - previewAspectRatio) < 0.000001;
    }

    public static boolean equals(float aspectRatio, float previewAspectRatio) {
        return Math.abs(aspectRatio - previewAspectRatio) <= ASPECT_TOLERANCE;
    }

    /**
     * Largest area first.
     */
    public static List<Size> toListByDescSort(Size[] sizes) {
        return Arrays.stream(sizes)
                .sorted(multiComparator.reversed())
                .collect(Collectors.toList());
    }

    public static List<Size> toListByDescSort(List<Size> sizes) {
        return sizes.stream()
                .sorted(multiComparator.reversed())
                .collect(Collectors.toList());
    }

    /**
     * Formats each size as "WxH"; the LinkedHashSet keeps input order and drops duplicate strings.
     */
    public static LinkedHashSet<String> sizeListToStringList(List<Size> sizes) {
        return sizes.stream()
                .map(size -> String.format(Locale.ENGLISH,
                        "%dx%d", size.getWidth(), size.getHeight()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }


    //get biggest size that's smaller than maxPixels while fitting stand ratio.
    //std ratio is 4:3
    public static Size getPictureSizeOnLimit(Size[] sizes, long maxPixels) {
        if (sizes == null || sizes.length == 0) {
            return null;
        }
        // Sorting by descending area makes findFirst return the largest size that passes both
        // filters; the long cast keeps the area product from overflowing, and sizes equal to
        // maxPixels are excluded.
        return Arrays.stream(sizes).sorted(multiComparator.reversed())
                .filter(size -> size.getWidth() * (long)size.getHeight() < maxPixels)
                .filter(size -> Math.abs(1.3333f - (float) size.getWidth() / size.getHeight()) <= 0.03f)
                .findFirst()
                .orElse(null);
    }

    public static Size getOptimalPictureSize(Size[] sizes, double targetRatio, int mpLimit) {
        if (sizes == null || sizes.length == 0) {
            return null;
        }
        // mpLimit is a strict upper bound on area; among the sizes left, the widest wins.
        return Arrays.stream(sizes)
                .filter(size -> Objects.nonNull(size))
                .filter(size -> size.getWidth() * size.getHeight() < mpLimit)
                .filter(size -> Math.abs((double) size.getWidth() / size.getHeight() - targetRatio) < ASPECT_TOLERANCE)
                .max(widthComparator)
                .orElse(null);
    }

    public static Size getMinPictureSize(Size[] sizes, double targetRatio, int mpLeast) {
        if (sizes == null || sizes.length == 0) {
            return null;
        }
        // The mirror of getOptimalPictureSize: area must exceed mpLeast, and the narrowest
        // matching size wins.
        return Arrays.stream(sizes)
                .filter(size -> Objects.nonNull(size))
                .filter(size -> size.getWidth() * size.getHeight() > mpLeast)
                .filter(size -> Math.abs((double) size.getWidth() / size.getHeight() - targetRatio) < ASPECT_TOLERANCE)
                .min(widthComparator)
                .orElse(null);
    }

    public static Size getOptimalJpegThumbnailSize(Size[] sizes, float targetRatio) {
        if (sizes == null || sizes.length == 0) {
            return null;
        }
        // Zero heights are skipped so the division cannot fail; the 0.005 ratio tolerance is much
        // tighter than ASPECT_TOLERANCE.
        Size optimalSize = Arrays.stream(sizes).filter(s -> s.getHeight() > 0)
                .filter(size -> Math.abs((float) size.getWidth() / size.getHeight() - targetRatio) < 0.005f)
                .max(widthComparator).orElse(null);
        if (optimalSize == null) {
            LogUtil.w(TAG, "No thumbnail size match the aspect ratio");
            // With no ratio match, the largest-area size is used whatever its shape.
            optimalSize = Arrays.stream(sizes).max(multiComparator).orElse(null);
        }
        return optimalSize;
    }

    public static Size getOptimalVideoSnapshotPictureSize(List<Size> sizes, double targetRatio) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Size optimalSize = sizes.stream()
                .filter(size -> Math.abs((double) size.getWidth() / size.getHeight() - targetRatio) < ASPECT_TOLERANCE)
                .max(widthComparator).orElse(null);
        if (optimalSize == null) {
            LogUtil.w(TAG, "No picture size match the aspect ratio");
            // With no ratio match, the widest size in the list is returned.
            optimalSize = sizes.stream().max(widthComparator).orElse(null);
        }
        return optimalSize;
    }

    public static String getBiggestSize(List<CharSequence> sizes) {
        if (sizes == null || sizes.size() == 0) {
            return null;
        }
        // Each entry must be parseable "WxH" text, because Size.parseSize throws
        // NumberFormatException otherwise; the largest-area size is returned in the same text
        // form.
        return sizes.stream()
                .map(s -> Size.parseSize(s.toString()))
                .max(multiComparator)
                .orElse(null).toString();
    }

    public static Size getMaxWidthSize(Size[] sizes, float targetRatio) {
        if (sizes == null || sizes.length == 0) {
            return null;
        }
        // Returns null rather than falling back when no size matches the ratio.
        return Arrays.stream(sizes).filter(s -> Math.abs((double) s.getWidth() / s.getHeight() - targetRatio) < ASPECT_TOLERANCE)
                .max(widthComparator).orElse(null);
    }

    public static Size getHeightLimitSize(Size[] sizes, int heightLimit, float targetRatio) {
        if (sizes == null || sizes.length == 0) {
            return null;
        }
        // heightLimit is inclusive, so a 1080 limit keeps 1920x1080.
        return Arrays.stream(sizes).filter(s -> s.getHeight() <= heightLimit)
                .filter(s -> Math.abs((double) s.getWidth() / s.getHeight() - targetRatio) < ASPECT_TOLERANCE)
                .max(widthComparator).orElse(null);
    }

    public static Size getOptimalSize(Size[] sizes, float targetRatio, long pixelsLimit, boolean multipleOf16) {
        if (sizes == null) {
            return null;
        }
        // Filters run in order: non-null, ratio within tolerance, area within pixelsLimit (zero or
        // negative means no cap), then both sides divisible by 16 when asked; the widest survivor
        // wins.
        Optional<Size> res = Arrays.stream(sizes)
                .filter(size -> Objects.nonNull(size))
                .filter(size -> Math.abs((double) size.getWidth() / size.getHeight() - targetRatio) < ASPECT_TOLERANCE)
                .filter(size -> pixelsLimit <= 0 || (long) size.getHeight() * size.getWidth() <= pixelsLimit)
                .filter(size -> !multipleOf16 || (size.getWidth() % 16 == 0 && size.getHeight() % 16 == 0))
                .max(widthComparator);
        res.ifPresent(size -> LogUtil.i(TAG, "getOptimalSize: " + size));
        return res.orElse(null);
    }

    public static Size getOptimalSize(Size[] sizes, float targetRatio, long pixelsLimit, int widthLimit, boolean multipleOf16) {
        if (sizes == null) {
            return null;
        }
        // Same as the overload above plus an inclusive width cap, which always applies because
        // there is no value that disables it.
        Optional<Size> res = Arrays.stream(sizes)
                .filter(size -> Objects.nonNull(size))
                .filter(size -> size.getWidth() <= widthLimit)
                .filter(size -> Math.abs((double) size.getWidth() / size.getHeight() - targetRatio) < ASPECT_TOLERANCE)
                .filter(size -> pixelsLimit <= 0 || (long) size.getHeight() * size.getWidth() <= pixelsLimit)
                .filter(size -> !multipleOf16 || (size.getWidth() % 16 == 0 && size.getHeight() % 16 == 0))
                .max(widthComparator);
        res.ifPresent(size -> LogUtil.i(TAG, "getOptimalSize: " + size));
        return res.orElse(null);
    }

    public static String getRatioString(double ratio) {
        return DECIMAL_FORMATOR.format(ratio);
    }

    /**
     * Returns 0 for an empty array.
     */
    public static int getMaxWidth(Size[] sizes) {
        int maxWidth = 0;
        for (Size size : sizes) {
            if (size.getWidth() > maxWidth) {
                maxWidth = size.getWidth();
            }
        }
        return maxWidth;
    }

    public static Size getOptimalPreviewSize(Size[] sizes, double targetRatio) {
        if (sizes == null) {
            return null;
        }

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        // The target is the shorter screen side taken from the ContextUtil statics; a 1080x2400
        // screen gives 1080.
        Point point = new Point(ContextUtil.sScreenW, ContextUtil.sScreenH);
        int targetHeight = Math.min(point.x, point.y);
        LogUtil.d(TAG, "optimalSize targetHeight = " + targetHeight);

        minDiff = Double.MAX_VALUE;
        // Target height is the shorter side of the screen.
        for (Size size : toListByDescSort(sizes)) {
            double ratio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.getHeight() - targetHeight);
            }
        }

        // With no ratio match, the closest height is taken from the original array order, and the
        // first of any ties wins.
        if (optimalSize == null) {
            LogUtil.w(TAG, "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.getHeight() - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    public static Size getOptimalVideoSnapshotPictureSize(Size[] sizes, double targetRatio) {
        if (sizes == null) return null;

        Size optimalSize = null;

        // Try to find a size match aspect ratio and has the largest width
        for (Size size : sizes) {
            double ratio = (double) size.getWidth() / size.getHeight();
            // The 0.001 tolerance is tighter than the List overload's ASPECT_TOLERANCE, so the two
            // overloads can choose differently for the same sizes.
            if (Math.abs(ratio - targetRatio) > 0.001) continue;
            if (optimalSize == null || size.getWidth() > optimalSize.getWidth()) {
                optimalSize = size;
            }
        }

        // Cannot find one that matches the aspect ratio.
        // Ignore the requirement.
        if (optimalSize == null) {
            LogUtil.w(TAG, "No picture size match the aspect ratio");
            // Falls back to the widest size, ignoring the ratio.
            for (Size size : sizes) {
                if (optimalSize == null || size.getWidth() > optimalSize.getWidth()) {
                    optimalSize = size;
                }
            }
        }
        return optimalSize;
    }

    public static String dump(CaptureRequest request) {
        StringBuilder out = new StringBuilder();
        List<CaptureRequest.Key<?>> keys = request.getKeys();
        // Writes "key=value," for all keys but the last, which is written without a trailing
        // comma; at least one key is expected, because the last key is read unconditionally.
        for (int i = 0; i < keys.size() - 1; ++i) {
            CaptureRequest.Key<?> k = keys.get(i);
            out.append(k).append("=").append(request.get(k)).append(",");
        }
        CaptureRequest.Key<?> k = keys.get(keys.size() - 1);
        out.append(k).append("=").append(request.get(k));
        return out.toString();
    }


    public static Size[] filterQCFASizes(Size[] sizes, Size fullSize) {
        // Null input passes through unchanged.
        if (fullSize == null || sizes == null) return sizes;
        List<Size> filtered = filterQCFASizesInternal(Arrays.stream(sizes),fullSize);
        Size[] result = new Size[filtered.size()];
        filtered.toArray(result);
        return result;
    }

    public static List<Size> filterQCFASizes(List<Size> sizes, Size fullSize) {
        return (fullSize == null || sizes == null) ? sizes : filterQCFASizesInternal(sizes.stream(),fullSize);
    }

    private static List<Size> filterQCFASizesInternal(Stream<Size> sizes, Size fullSize) {
        // Keeps sizes at most half the full size on each side: a 8000x6000 full size keeps
        // 4000x3000 and smaller; integer division rounds odd sides down.
        int halfWidth = fullSize.getWidth() / 2;
        int halfHeight = fullSize.getHeight() / 2;

        return sizes.filter(s -> (s.getWidth() <= halfWidth) && (s.getHeight() <= halfHeight))
                .collect(Collectors.toList());
    }

    private static float getRatio(Size size) {
        return (float) size.getWidth() / size.getHeight();
    }

    /**
     * Keeps sizes taller than 320 whose ratio is within 0.003 of the picture's, then picks the
     * height closest to 480; a 4000x3000 picture selects 640x480 when offered, and the Optional is
     * empty when nothing qualifies.
     */
    public static Optional<Size> getOptimalAnalysisSize(Size[] sizes, Size pictureSize) {
        final float pictureSizeRatio = getRatio(pictureSize);
        return Arrays.stream(sizes)
                .filter(size -> size.getHeight() > 320 &&
                        Math.abs(getRatio(size) - pictureSizeRatio) <= 0.003)
                .min(Comparator.comparingInt(a -> Math.abs(a.getHeight() - 480)));
    }

    public static void setCameraPowerScene(ContentResolver contentResolver,String settingName, int sceneValue) {
        // A SecurityException or IllegalArgumentException is logged and swallowed, so callers
        // cannot tell whether the value was written.
        try {
            Settings.System.putInt(contentResolver, settingName, sceneValue);
        } catch (SecurityException | IllegalArgumentException e) {
            LogUtil.w(TAG, "permission exception");
        }
    }
}
