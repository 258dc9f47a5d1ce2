/*
 * Collects static helpers for the photo screens: MediaStore deletion by path or burst id, a clause
 * that folds each burst into one row, detection of the burst column, and a size cap derived from
 * the GPU texture limit. Two pieces of static state are kept: a burst-support flag set from
 * outside, and the display-size cap, which is computed lazily once through a short-lived EGL
 * context. The remaining helpers cover assertions, clamping, a package-presence check and debug
 * logging.
 */
package com.taltato.photos.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.provider.MediaStore;
import android.util.Size;

import com.taltato.common.utils.LogUtil;

public class PhotosUtils {

    public static final String COLUMN_TN_BURST_SHOT_ID = "tn_burst_shot_id";
    public static final String COLUMN_TN_BURST_SHOT_INDEX = "tn_burst_shot_index";
    private static final String TAG = "PhotosUtils";

    private static final int DEFAULT_MAX_IMAGE_DISPLAY_SIZE = 2048;
    private static final int MAX_GL_TEXTURE_SIZE = 4096;

    private static final boolean HAS_IMAGE_COLUMNS_TN_BURST_SHOT_ID = hasField(
            MediaStore.Images.ImageColumns.class, "TN_BURST_SHOT_ID");

    private static boolean sIsSupportBurstPhoto;
    private static int sMaxImageDisplaySize;

    private static String sDebugTag = "PhotosDebug";

    public static int delete(final Context context, final String data) {
        final String where = MediaStore.Files.FileColumns.DATA + "=?";
        final String[] args = new String[] {
                data
        };
        // Removes rows of the external Files table whose stored path equals data, and returns how
        // many were removed, 0 when none matched.
        final int count = context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), where,
                args);

        log(TAG + "." + "delete, data = " + data + ", delete count = " + count);

        return count;
    }

    public static int deleteBurstShot(final Context context, final long id) {
        final String where = COLUMN_TN_BURST_SHOT_ID + "=?";
        final String args[] = new String[] {
                String.valueOf(id)
        };
        // Removes every row that shares the burst id, so a whole burst goes in one call.
        final int count = context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), where,
                args);
        log(TAG + "." + "delete con shot, burst shot id = " + id + ", delete count = " + count);

        return count;
    }

    public static void setSupportBurstPhoto(boolean supportPhoto) {
        sIsSupportBurstPhoto = supportPhoto;
    }

    public static boolean isSupportBurstPhoto() {
        return sIsSupportBurstPhoto;
    }

    public static String getBurstShotClause(final String tableName) {
        // Keeps non-burst rows (id 0) plus the smallest _id of each burst. For example, with _id
        // 5, 6 and 7 in burst 9 and _id 8 in no burst, only rows 5 and 8 pass. tableName is
        // inserted verbatim.
        String where = "(" + PhotosUtils.COLUMN_TN_BURST_SHOT_ID + " = 0 or " +
                MediaStore.Files.FileColumns._ID + " in " +
                "(select min(" + MediaStore.Files.FileColumns._ID + ")" +
                " from " + tableName +
                " where " + PhotosUtils.COLUMN_TN_BURST_SHOT_ID + " != 0" + " group by "
                + PhotosUtils.COLUMN_TN_BURST_SHOT_ID + "))";
        return where;
    }

    public static boolean hasBurstShotColumns() {
        return HAS_IMAGE_COLUMNS_TN_BURST_SHOT_ID;
    }

    private static boolean hasField(Class<?> clazz, String fieldName) {
        try {
            // getDeclaredField sees only fields declared on that class itself, not inherited ones.
            clazz.getDeclaredField(fieldName);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    public static void assertTrue(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }

    public static void fail(String message, Object... args) {
        // Formats only when args are given, so a bare message containing % is thrown unchanged.
        if (args.length != 0) {
            message = String.format(message, args);
        }
        throw new AssertionError(message);
    }

    public static Size clampMaxImageDisplaySize(Size size) {
        int px = size.getWidth();
        int py = size.getHeight();
        final int m = getMaxImageDisplaySize();
        // Shrinks the longer side to m and keeps the aspect ratio, truncating the other side. For
        // example, 8000x6000 with m 4096 gives 4096x3072. A square goes through the else branch
        // and becomes m by m.
        if (px > m || py > m) {
            final float ratio = (float) px / py;
            if (px > py) {
                px = m;
                py = (int) (m / ratio);
            } else {
                py = m;
                px = (int) (ratio * m);
            }
        }
        return new Size(px, py);
    }

    private static int getMaxImageDisplaySize() {
        // The value is cached after the first query. A reported size of 0 is stored as 0, so the
        // query runs again on the next call.
        if (sMaxImageDisplaySize <= 0) {
            Integer maxSize = computeEglMaxTextureSize();
            LogUtil.w(TAG, "get max image display size, size = " + maxSize);
            if (maxSize == null) {
                sMaxImageDisplaySize = DEFAULT_MAX_IMAGE_DISPLAY_SIZE;
            } else if (maxSize.intValue() > MAX_GL_TEXTURE_SIZE) {
                sMaxImageDisplaySize = MAX_GL_TEXTURE_SIZE;
            } else {
                sMaxImageDisplaySize = maxSize.intValue();
            }
        }
        return sMaxImageDisplaySize;
    }

    private static Integer computeEglMaxTextureSize() {
        EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] vers = new int[2];
        EGL14.eglInitialize(dpy, vers, 0, vers, 1);

        int[] configAttribs = {
                EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                EGL14.EGL_LEVEL, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        int[] numConfigs = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(dpy, configAttribs, 0, configs, 0, configs.length,
                numConfigs, 0);
        if (numConfigs[0] == 0) {
            LogUtil.w(TAG, "No EGL configurations found!");
            EGL14.eglTerminate(dpy);
            return null;
        }
        EGLConfig config = configs[0];
        int[] attribList = {
                EGL14.EGL_WIDTH, 64,
                EGL14.EGL_HEIGHT, 64,
                EGL14.EGL_NONE
        };
        EGLSurface surf = EGL14.eglCreatePbufferSurface(dpy, config, attribList,
                0);
        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        EGLContext ctx = EGL14.eglCreateContext(dpy, config, EGL14.EGL_NO_CONTEXT,
                contextAttribs, 0);
        // GL_MAX_TEXTURE_SIZE can be read only with a current context, hence the throwaway 64x64
        // ES2 pbuffer context made current on the calling thread.
        EGL14.eglMakeCurrent(dpy, surf, surf, ctx);
        int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        // Unbinding and destroying afterwards leaves the calling thread with no current EGL
        // context.
        EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(dpy, surf);
        EGL14.eglDestroyContext(dpy, ctx);
        EGL14.eglTerminate(dpy);
        return maxSize[0];
    }

    public static boolean isFullImageView() {
        return false;
    }

    public static boolean isApplicationPackageExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        } else {
            try {
                context.getPackageManager()
                        .getApplicationInfo(packageName,
                                PackageManager.GET_UNINSTALLED_PACKAGES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    public static void log(String msg) {
        LogUtil.i(sDebugTag, msg);
    }

    public static int clamp(int x, int min, int max) {
        // Max is checked first, so when min exceeds max, values above max return max and values
        // below min return min; for example, clamp(5, 10, 3) returns 3.
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }
}
