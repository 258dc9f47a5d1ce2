package com.taltato.camera.mode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.host.HostServices;
import com.taltato.host.MediaStoreProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** CameraActivity started as the launcher starts it, and its modes reached as a user reaches them (mode bar, more-modes grid). */
public class ModeScreen {
    private final Application app = RuntimeEnvironment.getApplication();
    public CameraActivity activity;
    public Object module;

    /** Bounded generously (a minute or more): on a busy machine the app's threads run slowly. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        return runUntil(condition, 6000);
    }

    /** Runs the main looper in steps of 10 ms, while the app's own threads run in real time, until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, int steps) throws InterruptedException {
        boolean held = false;
        for (int i = 0; i < steps && !(held = condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return held || condition.getAsBoolean();
    }

    public static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name);
    }

    public static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Grants the permissions that the manifest asks for and binds its bound services, as the system does. */
    public static void grantPermissions(Application app) throws PackageManager.NameNotFoundException {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        HostServices.bindManifestServices(app);
    }

    /** Puts a small JPEG, IMG_1.jpg, into the camera folder of the MediaStore, with the other given columns. */
    public static Uri addPhoto(Application app, ContentValues values) throws java.io.IOException {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_1.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        Uri photo = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    int images() {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** The longer side (EXIF) of the first saved photo; 0 while there is none. */
    public int photoSize() {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) return 0;
            try (java.io.InputStream in = app.getContentResolver().openInputStream(
                    android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(in);
                return Math.max(exif.getAttributeInt(androidx.exifinterface.media.ExifInterface.TAG_IMAGE_WIDTH, 0),
                        exif.getAttributeInt(androidx.exifinterface.media.ExifInterface.TAG_IMAGE_LENGTH, 0));
            }
        } catch (java.io.IOException e) {
            return 0;
        }
    }

    /** The colour of the centre pixel of the first saved photo. */
    public int photoCentre() throws java.io.IOException {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, null, null, null);
                java.io.InputStream in = app.getContentResolver().openInputStream(android.content.ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.moveToFirst() ? c.getLong(0) : -1))) {
            Bitmap photo = android.graphics.BitmapFactory.decodeStream(in);
            return photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        }
    }

    /** The first saved photo as read back from the MediaStore; null while there is none (or it does not decode yet). */
    public java.awt.image.BufferedImage saved() {
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, null, null, null)) {
            if (c == null || !c.moveToFirst()) return null;
            Uri uri = android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
            try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
                return javax.imageio.ImageIO.read(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The XMP of the first saved photo; null while there is none or it carries none (a placeholder). */
    public static com.adobe.xmp.XMPMeta savedXmp(Context context) {
        try (Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) return null;
            try (java.io.InputStream in = context.getContentResolver().openInputStream(
                    android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                return com.taltato.common.google.android.apps.photos.api.generate.XmpUtil.extractXMPMeta(in.readAllBytes());
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void shownViews(View v, int id, java.util.List<View> into) {
        if (v.getId() == id && v.isShown()) into.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            shownViews(((ViewGroup) v).getChildAt(i), id, into);
        }
    }

    /** The bokeh panel's aperture button, once shown: the only one on the screen, its aperture drawn on a live bitmap. */
    public View apertureButton() throws InterruptedException {
        java.util.List<View> buttons = new java.util.ArrayList<>();
        assertTrue(runUntil(() -> {
            buttons.clear();
            shownViews(activity.getWindow().getDecorView(), R.id.bokeh_aperture_btn, buttons);
            return !buttons.isEmpty() && proxy(activity).isIdle();
        }));
        org.junit.Assert.assertEquals(1, buttons.size());
        android.graphics.drawable.Drawable icon = ((android.widget.ImageView) buttons.get(0)).getDrawable();
        org.junit.Assert.assertFalse(((android.graphics.drawable.BitmapDrawable) icon).getBitmap().isRecycled());
        return buttons.get(0);
    }

    /** Opens the bokeh panel, drags its slider, and returns the mode's new level once the preview engine has it. */
    public int slideBokeh(Object mode) throws InterruptedException {
        int before = (int) field(mode, "mBokehLevel");
        apertureButton().performClick();
        runUntil(() -> activity.findViewById(R.id.bokeh_slider_view).isShown());
        drag(activity.findViewById(R.id.bokeh_slider_view), 15);
        assertTrue(runUntil(() -> (int) field(mode, "mBokehLevel") != before));
        int level = (int) field(mode, "mBokehLevel");
        assertTrue(runUntil(() -> com.arcsoft.imagepp.ShadowJniBridge.blurLevel() == level));
        return level;
    }

    boolean previewing() {
        try {
            Object camera = field(module, "mCameraContext");
            return (Boolean) camera.getClass().getMethod("isCurrentStateAlreadyPreview").invoke(camera);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the launcher activity and runs until its camera previews. */
    public ActivityController<CameraActivity> start() throws Exception {
        return start(null);
    }

    /** Starts CameraActivity for the given intent (null: one that names it) and runs until its camera previews. */
    public ActivityController<CameraActivity> start(Intent intent) throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        grantPermissions(app);
        ((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics("0");
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup().visible();
        activity = controller.get();
        assertTrue(runUntil(() -> field(activity, "mGestureRecognizer") != null));
        module = field(field(activity, "mCameraScheduler"), "mModuleContext");
        assertTrue(runUntil(this::previewing));
        return controller;
    }

    /** The scheduler's UiEventProxy: the checks that the shutter, the mode bar and the mode buttons make before they act. */
    public static com.taltato.camera.scheduler.UiEventProxy proxy(CameraActivity activity) {
        return (com.taltato.camera.scheduler.UiEventProxy) field(field(activity, "mCameraScheduler"), "mUiEventProxy");
    }

    /** Taps the shutter once it takes a tap: a tap is dropped while UiEventProxy.isCaptureAccessible() is false. */
    public void shutter() throws InterruptedException {
        assertTrue(runUntil(proxy(activity)::isCaptureAccessible));
        activity.findViewById(R.id.photo_shutter_button_photo).performClick();
    }

    /** Taps the mode on the mode bar, or in the more-modes grid when the bar does not hold it, and runs until it previews. */
    public void choose(String name, Class<?> mode) throws InterruptedException {
        // A user taps once the screen has settled: the app refuses a mode change while it is busy.
        assertTrue(runUntil(proxy(activity)::isIdle));
        View bar = activity.findViewById(R.id.bottom_horizon_scroll_view);
        View item = findText(bar, name);
        if (item == null) {
            findText(bar, "More").performClick();
            assertTrue(runUntil(() -> findText(activity.findViewById(R.id.mode_more_menu), name) != null));
            item = findText(activity.findViewById(R.id.mode_more_menu), name);
            while (!item.hasOnClickListeners()) item = (View) item.getParent();
        }
        item.performClick();
        // The new mode is set before its own session replaces the old one's preview: it is ready once the screen
        // takes a tap again.
        assertTrue(runUntil(() -> mode.isInstance(field(module, "mSubMode")) && previewing() && proxy(activity).isIdle()));
    }

    /** The type of the last capture session the camera was asked for. */
    static String lastSessionType() {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CAMap_CameraContext")) {
            int at = item.msg.indexOf("SessionParameters@{type: ");
            if (at >= 0) last = item.msg.substring(at + 25, item.msg.indexOf(',', at));
        }
        return last;
    }

    /** The camera sees a white page with lines of writing on a dark desk. */
    public static void showPage() {
        int[] argb = new int[400 * 300];
        for (int i = 0; i < argb.length; i++) {
            int x = i % 400, y = i / 400;
            boolean page = x >= 120 && x <= 300 && y >= 40 && y <= 260;
            boolean writing = x >= 140 && x <= 280 && (y - 60) % 20 < 6 && y < 240 && (x / 6) % 2 == 0;
            argb[i] = !page ? 0xFF303030 : writing ? 0xFF202020 : 0xFFE8E8E8;
        }
        com.taltato.host.HostFrames.show(argb, 400, 300);
    }

    public static void drag(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, 0, 0));
    }
}
