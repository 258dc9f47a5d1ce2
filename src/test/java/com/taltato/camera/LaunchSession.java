package com.taltato.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (no *Test name): the interactive session that AppLauncher runs. It starts the activity that the
 * launch intent resolves to through the package manager, as the system would, and reads commands from stdin.
 */
@RunWith(com.taltato.host.HostLibraryRunner.class) // a RobolectricTestRunner; -Dcamera.lib.<name>=absent takes a library away
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchSession {
    /**
     * System property keys shared with AppLauncher, which sets them before the JUnit run. TARGET
     * holds an action or class name, DENY and VOICE are read as booleans, and EXTRAS holds one
     * KEY=VALUE per line, with int: in front for int extras.
     */
    static final String TARGET = "launcher.target";
    static final String DENY = "launcher.deny";
    static final String EXTRAS = "launcher.extras";
    static final String VOICE = "launcher.voice";
    private static final String HELP = "commands: dump | click <id> | longclick <id> | tap <x> <y> | hold <x> <y> [ms] | key <keycode> | "
            + "swipe <x1> <y1> <x2> <y2> [ms] | pinch <x> <y> <scale> | back | home | resume | wait <ms> | shot <file.png> | "
            + "thermal <unit> <status> [level] | media | turn <dx> <dy> | scene qr <text>|hdr|doc|<file.png>|off | quit (click also takes a shown text, a view's tag or its description, in a shown dialog first)";

    /**
     * The current activity's controller. It is replaced when the app starts another of its own
     * activities, and each command first fetches the activity from it again.
     */
    private ActivityController<? extends Activity> controller;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean is false for an unset property, so permissions are granted unless
        // --deny set it to true.
        if (!Boolean.getBoolean(DENY)) {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null for a package that asks for none, hence the check.
            if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        com.taltato.host.HostServices.bindManifestServices(app);
        // the device's MediaStore with its primary volume, and the launcher's card host
        com.taltato.host.MediaStoreProvider.install();
        com.taltato.host.MediaStoreProvider.mountPrimaryVolume();
        com.taltato.host.CardHostStandIn.install();
        Intent intent = launchIntent(app);
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri == null) throw new IllegalStateException("no activity answers " + intent);
        // The resolved component is written into the intent, so the activity receives an explicit
        // intent, as it does after the system resolves one.
        intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
        System.out.println("starting " + ri.activityInfo.name + " for " + intent);
        // as on a device: the activity's window is visible (animations such as the self-timer's countdown play
        // only in a visible window) and frames come as the clock goes
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(cls, intent);
        // The voice interactor is set up before create(), so the activity already has it in
        // onCreate.
        if (Boolean.getBoolean(VOICE)) shadowOf(controller.get()).initializeVoiceInteractor(); // started by the voice session
        controller.create();
        if (controller.get().isFinishing()) { // an activity that finishes in onCreate goes no further
            idle(200);
            controller.destroy();
            System.out.println("finished in onCreate; closed");
            return;
        }
        // postCreate(null) runs onPostCreate with no saved state. visible() attaches the window,
        // so the views get laid out and drawn.
        controller.start().postCreate(null).resume().visible();
        // Gives work posted during start-up 200 ms of looper and real time before the first dump.
        idle(200);
        reportStartsAndResult(controller.get()); // an activity that forwards its intent in onCreate (the shortcut)
        Activity a = controller.get();
        System.out.println("running under Robolectric. " + HELP);
        dump(a, a.getWindow().getDecorView(), "");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reading stops at the end of input; the activity is then closed the same way quit closes
        // it.
        for (String line; (line = in.readLine()) != null; ) {
            // The line is split on runs of whitespace. An empty line yields one empty word, which
            // the "" case ignores.
            String[] w = line.trim().split("\\s+");
            // Fetched again for each command, because reportStartsAndResult may have replaced the
            // controller after the previous one.
            a = controller.get();
            View root = a.getWindow().getDecorView();
            switch (w[0]) {
                case "dump": {
                    dump(a, root, "");
                    // getLatestDialog can return a dialog that was already dismissed, hence the
                    // isShowing check.
                    android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                    if (d != null && d.isShowing()) dump(a, d.getWindow().getDecorView(), "dialog: ");
                    break;
                }
                case "click":
                case "longclick": {
                    // Takes the whole rest of the line, so a shown text with spaces can be
                    // matched, while w[1] holds only its first word, which is used for ids and
                    // tags.
                    String text = line.trim().substring(w[0].length()).trim();
                    android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                    View v = null;
                    // An open dialog is searched first, because the activity's views behind it can
                    // carry the same id or text.
                    if (w.length > 1 && shown != null && shown.isShowing()) v = find(a, shown.getWindow().getDecorView(), w[1], text); // an open dialog first
                    if (v == null && w.length > 1) v = find(a, root, w[1], text);
                    if (v == null) { System.out.println("no view with id " + (w.length > 1 ? w[1] : "")); break; }
                    // For a row directly inside an AdapterView, the list's performItemClick is
                    // called with the row's position, since the list holds the item listener.
                    boolean done = v.getParent() instanceof android.widget.AdapterView // a row of a list: the list takes its tap
                            ? ((android.widget.AdapterView<?>) v.getParent()).performItemClick(v, ((android.widget.AdapterView<?>) v.getParent()).getPositionForView(v), 0)
                            : w[0].equals("click") ? v.performClick() : v.performLongClick();
                    // A clickable view whose click handler returned false is still counted as
                    // handled, so it gets no extra touch events on top of the click.
                    if (!done && w[0].equals("click") && (v.isClickable() || v.isLongClickable())) {
                        done = true; // a finger's lift on it would be this performClick (the shutter's answers false): pressed once
                    } else if (!done && w[0].equals("click")) { // a view that acts on the finger's lift only
                        // DOWN and UP are sent at (1,1) in the view's own coordinates, 50 ms
                        // apart. The non-short-circuit & sends UP even when DOWN was not consumed.
                        long t = SystemClock.uptimeMillis();
                        done = v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0))
                                & v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
                    }
                    idle(100);
                    System.out.println((done ? "" : "(not handled) ") + w[0] + "ed " + w[1]);
                    break;
                }
                case "tap": {
                    float x = Float.parseFloat(w[1]), y = Float.parseFloat(w[2]);
                    long t = SystemClock.uptimeMillis();
                    // Dispatched through the activity, so the hierarchy routes the touch to
                    // whatever lies at (x, y). The idle between DOWN and UP lets work posted on
                    // DOWN run.
                    a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    idle(50);
                    a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                    idle(100);
                    System.out.println("tapped " + x + "," + y);
                    break;
                }
                case "hold": { // a finger held at a point (a long press)
                    float x = Float.parseFloat(w[1]), y = Float.parseFloat(w[2]);
                    // The default of 800 ms is longer than the platform's default long-press
                    // timeout, so a hold without a time still fires a long press.
                    long ms = w.length > 3 ? Long.parseLong(w[3]) : 800, t = SystemClock.uptimeMillis();
                    a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    idle(ms);
                    // The UP takes the clock reading after the hold, so the event times span the
                    // whole hold.
                    a.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                    idle(100);
                    System.out.println("held " + x + "," + y + " for " + ms + " ms");
                    break;
                }
                case "swipe": { // a short duration makes it a fling
                    float x1 = Float.parseFloat(w[1]), y1 = Float.parseFloat(w[2]);
                    float x2 = Float.parseFloat(w[3]), y2 = Float.parseFloat(w[4]);
                    // There is no idle between the moves: the timing exists only in the event
                    // times, which velocity tracking reads. Ten steps of ms/10 each; 0,0 to 100,0
                    // in the default 100 ms moves 10 px every 10 ms.
                    long ms = w.length > 5 ? Long.parseLong(w[5]) : 100, t = SystemClock.uptimeMillis();
                    a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
                    for (int i = 1; i <= 10; i++) {
                        a.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 10, MotionEvent.ACTION_MOVE,
                                x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
                    }
                    a.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x2, y2, 0));
                    idle(100);
                    System.out.println("swiped " + x1 + "," + y1 + " -> " + x2 + "," + y2 + " in " + ms + " ms");
                    break;
                }
                case "pinch": { // two fingers about a centre, from 200 px apart to 200 * scale
                    float x = Float.parseFloat(w[1]), y = Float.parseFloat(w[2]), scale = Float.parseFloat(w[3]);
                    // to pinch in they start wider, so that they end no closer than the platform's minimum span
                    android.view.ViewConfiguration vc = android.view.ViewConfiguration.get(a);
                    // When pinching in, the end distance 2*half*scale equals the minimum span plus
                    // two touch slops. For example, if those add up to 300 px at scale 0.5, then
                    // half = 300 / 0.5 / 2 = 300: the fingers start 600 px apart and end 300
                    // apart. A scale of 1 or more keeps half at 100.
                    float half = scale < 1 ? Math.max(100, (vc.getScaledMinimumScalingSpan() + 2 * vc.getScaledTouchSlop()) / scale / 2) : 100;
                    long t = SystemClock.uptimeMillis();
                    a.dispatchTouchEvent(pinchEvent(t, t, MotionEvent.ACTION_DOWN, x, y, half, 1));
                    // The second finger's pointer index, 1, is packed into the action bits, as the
                    // platform encodes ACTION_POINTER_DOWN for a second pointer.
                    a.dispatchTouchEvent(pinchEvent(t, t, MotionEvent.ACTION_POINTER_DOWN
                            | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, half, 2));
                    for (int i = 1; i <= 10; i++) {
                        // The half distance moves linearly from half to half*scale over ten steps;
                        // with half 100 and scale 2 it goes 110, 120, up to 200.
                        a.dispatchTouchEvent(pinchEvent(t, t + 20L * i, MotionEvent.ACTION_MOVE, x, y,
                                half + half * (scale - 1) * i / 10, 2));
                        idle(20); // a frame: the app shows each step's zoom before the next move
                    }
                    // Pointer 1 lifts first, then pointer 0 with a one-finger UP, the order in
                    // which the platform reports a two-finger release.
                    a.dispatchTouchEvent(pinchEvent(t, t + 220, MotionEvent.ACTION_POINTER_UP
                            | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, half * scale, 2));
                    a.dispatchTouchEvent(pinchEvent(t, t + 240, MotionEvent.ACTION_UP, x, y, half * scale, 1));
                    idle(100);
                    System.out.println("pinched " + x + "," + y + " by " + scale);
                    break;
                }
                case "key": {
                    int code = Integer.parseInt(w[1]);
                    // Sends DOWN then UP, so handlers acting on either one see a complete key
                    // press.
                    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                    idle(100);
                    System.out.println("key " + code);
                    break;
                }
                case "back": a.onBackPressed(); idle(100); System.out.println("back" + (a.isFinishing() ? ": finishing" : "")); break;
                // Only pauses and stops the activity; it stays created, so resume can bring it
                // back.
                case "home": controller.pause().stop(); idle(100); System.out.println("in the background"); break;
                // restart runs onRestart, the way back from the stopped state that home leaves.
                case "resume": controller.restart().start().resume(); idle(200); System.out.println("resumed"); break;
                case "wait": idle(Long.parseLong(w[1])); System.out.println("waited " + w[1] + " ms"); break;
                case "thermal": { // the thermal mitigation service's report: thermal <unit> <status> [level]
                    android.os.Bundle extras = new android.os.Bundle();
                    // The level defaults to 0. The reading goes to HostThermal.report as a single
                    // ThermalInfo, together with this extras bundle.
                    extras.putInt("thermalLevel", w.length > 3 ? Integer.parseInt(w[3]) : 0);
                    com.taltato.host.HostThermal.report(java.util.List.of(
                            new com.taltato.thermal.ThermalInfo(w[1], Integer.parseInt(w[2]))), extras);
                    idle(100);
                    System.out.println("thermal " + w[1] + " " + w[2]);
                    break;
                }
                case "shot": shot(root, w[1]); break;
                case "media": media(a); break;
                case "turn": // turns the camera: turn <dx> <dy> in frame widths/heights a frame (HostFrames.turn)
                    com.taltato.host.HostFrames.turn(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                    System.out.println("turning " + w[1] + " " + w[2]);
                    break;
                case "scene": scene(w); break;
                case "quit": close(); return;
                case "": break;
                default: System.out.println(HELP);
            }
            // Runs after every command, so activities the command started and results it set are
            // printed. An activity of the app's own takes over before the next line is read.
            reportStartsAndResult(a);
        }
        close();
    }

    /**
     * Puts a picture in front of the camera (HostFrames.show), 400x300: scene qr <text> (a QR code), scene hdr (a
     * bright window beside a dark wall), scene doc (a page with writing on a dark desk), scene <file.png>, scene off.
     */
    private static void scene(String[] w) throws Exception {
        // Generated scenes are 400x300. A file keeps its own size, and off passes null to
        // HostFrames.show.
        int[] argb = new int[400 * 300];
        int width = 400, height = 300;
        if ("off".equals(w[1])) {
            argb = null;
        } else if ("qr".equals(w[1])) {
            // Words after qr are joined with single spaces into the code's text. The code is
            // encoded at 400x300, so the matrix maps one to one onto the picture's pixels: x = i %
            // 400, y = i / 400.
            com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode(
                    String.join(" ", java.util.Arrays.copyOfRange(w, 2, w.length)), com.google.zxing.BarcodeFormat.QR_CODE, 400, 300);
            for (int i = 0; i < argb.length; i++) argb[i] = code.get(i % 400, i / 400) ? 0xFF202020 : 0xFFE0E0E0; // ink and paper, neither clipped
        } else if ("hdr".equals(w[1])) {
            // The left half (x < 200) is white and the right half near black.
            for (int i = 0; i < argb.length; i++) argb[i] = i % 400 < 200 ? 0xFFFFFFFF : 0xFF101010;
        } else if ("doc".equals(w[1])) {
            for (int i = 0; i < argb.length; i++) {
                int x = i % 400, y = i / 400;
                // The page covers x 120–300 and y 40–260. Writing is 6 px dashes alternating by
                // (x/6)%2 inside x 140–280, on rows where (y-60)%20 < 6 and y is below 240. For
                // example, y 65 lies on a line and y 70 between lines.
                boolean page = x >= 120 && x <= 300 && y >= 40 && y <= 260;
                boolean writing = x >= 140 && x <= 280 && (y - 60) % 20 < 6 && y < 240 && (x / 6) % 2 == 0;
                argb[i] = !page ? 0xFF303030 : writing ? 0xFF202020 : 0xFFE8E8E8;
            }
        } else {
            // Any other word is read as an image file. getRGB returns packed ARGB rows of width
            // pixels, the same layout as the generated scenes.
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.File(w[1]));
            width = img.getWidth();
            height = img.getHeight();
            argb = img.getRGB(0, 0, width, height, null, 0, width);
        }
        com.taltato.host.HostFrames.show(argb, width, height);
        System.out.println("the camera sees " + String.join(" ", java.util.Arrays.copyOfRange(w, 1, w.length)));
    }

    /**
     * Prints the MediaStore's images and videos: path, type, size and, for a JPEG, its EXIF orientation, date,
     * exposure time and f-number.
     */
    private static void media(Activity a) {
        // getLong(0) and getString(1) to getString(3) below depend on this column order.
        String[] cols = {"_id", "relative_path", "_display_name", "mime_type"};
        for (android.net.Uri table : new android.net.Uri[] {android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
            // Rows come in ascending _id order, images first and then videos.
            try (android.database.Cursor c = a.getContentResolver().query(table, cols, null, null, "_id")) {
                while (c != null && c.moveToNext()) {
                    android.net.Uri uri = android.content.ContentUris.withAppendedId(table, c.getLong(0));
                    String exif = "";
                    long size = 0;
                    try (java.io.InputStream in = a.getContentResolver().openInputStream(uri)) {
                        // Size is the number of bytes actually readable through the resolver, not
                        // a stored size column. A failed read leaves it at 0 and records the
                        // exception.
                        size = in.transferTo(java.io.OutputStream.nullOutputStream());
                    } catch (java.io.IOException ex) {
                        exif = " unreadable: " + ex;
                    }
                    if ("image/jpeg".equals(c.getString(3))) {
                        // A second stream is opened, because the first was read to its end to
                        // count the size.
                        try (java.io.InputStream in = a.getContentResolver().openInputStream(uri)) {
                            androidx.exifinterface.media.ExifInterface e = new androidx.exifinterface.media.ExifInterface(in);
                            // A tag absent from the file prints as null, since getAttribute
                            // returns null for it.
                            exif = " orientation " + e.getAttribute("Orientation") + " date " + e.getAttribute("DateTime")
                                    + " " + e.getAttribute("ImageWidth") + "x" + e.getAttribute("ImageLength")
                                    + " exposure " + e.getAttribute("ExposureTime") + " s f/" + e.getAttribute("FNumber")
                                    + (e.hasThumbnail() ? " with thumbnail" : "");
                        } catch (java.io.IOException ex) {
                            exif = " unreadable: " + ex;
                        }
                    }
                    System.out.println(uri + " " + c.getString(1) + "/" + c.getString(2) + " " + c.getString(3) + " "
                            + size + " bytes" + exif);
                }
            }
        }
    }

    /**
     * Prints each activity the app started since the last command, and the result of a finishing activity. The app's
     * own activity is started, as the system does, and takes the following commands; another app's stays printed.
     */
    private void reportStartsAndResult(Activity a) throws ClassNotFoundException {
        Intent own = null;
        // Drains every intent started since the last call. The last one that is explicit, names
        // this package and resolves becomes the next activity.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            System.out.println("started " + i + (i.getExtras() != null ? " extras " + i.getExtras() : ""));
            if (i.getComponent() != null && a.getPackageName().equals(i.getComponent().getPackageName())
                    && a.getPackageManager().resolveActivity(i, 0) != null) own = i;
        }
        if (a.isFinishing()) {
            Intent data = shadowOf(a).getResultIntent();
            System.out.println("finishing with result " + shadowOf(a).getResultCode()
                    + (data != null ? " " + data + (data.getExtras() != null ? " extras " + data.getExtras() : "") : ""));
        }
        if (own == null) return;
        // The old activity is paused before the new one is set up and stopped after it, the order
        // of an activity switch on a device. It is destroyed only if it was finishing.
        ActivityController<? extends Activity> from = controller; // paused, and stopped once the new one shows
        from.pause();
        String name = a.getPackageManager().resolveActivity(own, 0).activityInfo.name;
        // setup() runs create, start, postCreate, resume and visible in one call.
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), own).setup();
        idle(200);
        from.stop();
        if (from.get().isFinishing()) from.destroy();
        System.out.println("running " + name);
    }

    private Intent launchIntent(Application app) {
        // An empty target stands for the launcher's MAIN/LAUNCHER intent, limited to this package.
        String target = System.getProperty(TARGET, "");
        Intent intent;
        if (target.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else if (target.startsWith(".") || target.contains("/") || (Character.isUpperCase(target.charAt(target.lastIndexOf('.') + 1))
                && !target.matches(".*\\.[A-Z0-9_]+"))) { // a class name, not an action such as ...IMAGE_CAPTURE
            // The target counts as a class name when it has a leading dot or a slash, or when its
            // last segment starts upper case without being all capitals, digits and underscores.
            // So .activity.SecureCameraActivity is a class and android.media.action.IMAGE_CAPTURE
            // is an action. For pkg/Class only the part after the slash is used, and a leading dot
            // is resolved under this package.
            String name = target.contains("/") ? target.substring(target.indexOf('/') + 1) : target;
            intent = new Intent().setComponent(new ComponentName(app.getPackageName(),
                    name.startsWith(".") ? app.getPackageName() + name : name));
        } else {
            // The action is limited to this package, so only the app's own activities can answer
            // it.
            intent = new Intent(target).setPackage(app.getPackageName());
        }
        if (Boolean.getBoolean(VOICE)) intent.addCategory(Intent.CATEGORY_VOICE);
        // An empty property splits into one empty entry, which has no = and is skipped.
        for (String kv : System.getProperty(EXTRAS, "").split("\n")) {
            // int:KEY=N becomes an int extra; int:android.intent.extras.CAMERA_FACING=2 puts 2
            // under that key.
            if (kv.startsWith("int:")) intent.putExtra(kv.substring(4, kv.indexOf('=')), Integer.parseInt(kv.substring(kv.indexOf('=') + 1)));
            else if (kv.matches("[^=]+=(file|content):.*")) intent.putExtra(kv.substring(0, kv.indexOf('=')), android.net.Uri.parse(kv.substring(kv.indexOf('=') + 1))); // a Uri, as EXTRA_OUTPUT
            else if (kv.contains("=")) intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return intent;
    }

    private void close() {
        // Only an activity that is not yet destroyed is taken through pause, stop and destroy.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
            idle(100);
        }
        System.out.println("closed");
    }

    /** Runs the main looper for the given time while the app's own threads run in real time. */
    private static void idle(long ms) {
        // Real time bounds the loop. Each pass advances the looper clock by 10 ms and sleeps 10
        // ms, so the two clocks move about together. The do-while makes at least one pass even for
        // 0 ms.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns early, so the caller can still see the
                // interrupt.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** A touch event of one or two fingers, placed left and right of (x, y) at the given half distance. */
    public static MotionEvent pinchEvent(long down, long t, int action, float x, float y, float half, int fingers) {
        // Pointer ids equal their indices, so index 1 in POINTER_DOWN and POINTER_UP refers to id
        // 1. Finger 0 sits at x - half and finger 1 at x + half.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x - half : x + half;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, t, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The view with this id name, shown text, tag or spoken description (the top bar's buttons) under root. */
    private static View find(Activity a, View root, String idName, String text) {
        // getIdentifier returns 0 when the package has no id of that name, which skips the
        // findViewById lookup.
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        View v = id == 0 ? null : root.findViewById(id);
        // The lookup order is id, then the whole shown text, then a tag equal to the first word,
        // then a content description matching the text; the first hit wins.
        if (v == null) v = findText(root, text); // a shown text
        if (v == null) v = root.findViewWithTag(idName); // a view the app tags (the top bar's menu icon)
        if (v == null) {
            java.util.ArrayList<View> described = new java.util.ArrayList<>();
            root.findViewsWithText(described, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (!described.isEmpty()) v = described.get(0);
        }
        return v;
    }

    private static void shot(View root, String file) throws Exception {
        // A root not laid out yet has width or height 0, in which case 1080x2400 is used so the
        // bitmap still has a size.
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 2400;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // draw paints only the views; a SurfaceView's content is not part of it, so
        // composeSurfaces fills those areas afterwards.
        root.draw(new Canvas(bmp));
        composeSurfaces(root, bmp);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file + " (" + w + "x" + h + ")");
    }

    /** Shows the camera preview through the window where a SurfaceView lies (see HostFrames.composePreview). */
    private static void composeSurfaces(View v, Bitmap bmp) {
        // Invisible or gone subtrees are skipped, so a hidden SurfaceView shows no preview.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.view.SurfaceView && v.getWidth() > 0) {
            int[] loc = new int[2];
            // The location is taken relative to the window, whose decor view is the bitmap's
            // origin.
            v.getLocationInWindow(loc);
            // The whole bitmap is copied out and back for each SurfaceView, because composePreview
            // works on an int array with the bitmap's width as its row stride.
            int[] px = new int[bmp.getWidth() * bmp.getHeight()];
            bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            com.taltato.host.HostFrames.composePreview(px, bmp.getWidth(), loc[0], loc[1], v.getWidth(), v.getHeight());
            bmp.setPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) composeSurfaces(((ViewGroup) v).getChildAt(i), bmp);
        }
    }

    /** The shown view with this text, or the list item holding it (the view that takes its clicks). */
    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // The full shown text must match. On a match the walk climbs to the nearest parent with a
        // click listener, but stops below an AdapterView, so a list row is returned for
        // performItemClick.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            while (!v.hasOnClickListeners() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
            return v;
        }
        // The search is depth-first in child order and returns the first match.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void dump(Activity a, View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            // getResourceEntryName throws for ids that are not resources, such as ids made at run
            // time; those print in hex instead.
            try {
                id = " #" + a.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                id = " #" + Integer.toHexString(v.getId());
            }
        }
        CharSequence desc = v.getContentDescription();
        // A TextView prints its text in quotes; other views print their content description in
        // brackets. A TextView's description is not printed.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : desc != null ? " [" + desc + "]" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level of depth adds two spaces of indent.
            for (int i = 0; i < g.getChildCount(); i++) dump(a, g.getChildAt(i), indent + "  ");
        }
    }
}
