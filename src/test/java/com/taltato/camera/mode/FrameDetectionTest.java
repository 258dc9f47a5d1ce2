package com.taltato.camera.mode;

import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.findText;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taltato.camera.R;
import com.taltato.experience.AppTracking;
import com.taltato.host.HostFrames;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The detections that photo mode runs on the camera's preview frames, with the sensor looking at a given picture. */
@RunWith(RobolectricTestRunner.class)
public class FrameDetectionTest {
    private final ModeScreen screen = new ModeScreen();

    @After
    public void lookAway() {
        HostFrames.show(null, 0, 0);
    }

    private static void tap(View root, int x, int y) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aQrCodeInFrontOfTheCameraShowsItsTipWhichOpensItsLink() throws Exception {
        ActivityController<?> controller = screen.start();
        BitMatrix code = new QRCodeWriter().encode("https://example.com/menu", BarcodeFormat.QR_CODE, 400, 300);
        int[] argb = new int[400 * 300];
        for (int i = 0; i < argb.length; i++) argb[i] = code.get(i % 400, i / 400) ? 0xFF202020 : 0xFFE0E0E0; // ink and paper, neither clipped
        HostFrames.show(argb, 400, 300);
        View qrView = screen.activity.findViewById(R.id.qr_code_view);
        assertTrue(runUntil(() -> field(qrView, "mQrCodeDatas") != null));
        // The screen draws the tip over the code; the user taps it (a first tap closes the first start's guide).
        View root = qrView.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        Rect tip = (Rect) field(qrView, "mTempRect");
        int[] at = new int[2];
        qrView.getLocationInWindow(at);
        tap(root, at[0] + tip.centerX(), at[1] + tip.centerY());
        tap(root, at[0] + tip.centerX(), at[1] + tip.centerY());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/menu", opened.getDataString());
        controller.pause().stop().destroy();
    }

    @Test
    public void aHighContrastSceneShowsHdrAndTheShutterTakesTheHdrCapture() throws Exception {
        ActivityController<?> controller = screen.start();
        // A bright window beside a dark wall: half the frame clipped, half in the shadows.
        int[] argb = new int[400 * 300];
        for (int i = 0; i < argb.length; i++) argb[i] = i % 400 < 200 ? 0xFFFFFFFF : 0xFF101010;
        HostFrames.show(argb, 400, 300);
        View window = screen.activity.getWindow().getDecorView();
        assertTrue(runUntil(() -> findText(window, "HDR") != null && findText(window, "HDR").isShown()));
        int before = screen.images();
        screen.shutter();
        assertTrue(runUntil(() -> screen.images() > before));
        // The capture is recorded as one taken with HDR detected (hdr 2; 1 is auto without detection).
        assertTrue(AppTracking.getInstance(screen.activity).getEvents().stream()
                .map(e -> e.second.getString("photo_info")).anyMatch(s -> s != null && s.contains(";hdr:2;")));
        controller.pause().stop().destroy();
    }

    @Test
    public void aPageIsDetectedAsTextAndTheDocumentButtonOutlinesIt() throws Exception {
        ActivityController<?> controller = screen.start();
        ModeScreen.showPage();
        View button = screen.activity.findViewById(R.id.asd_result_btn);
        assertTrue(runUntil(button::isShown)); // the scene detection shows the document button
        assertTrue(runUntil(ModeScreen.proxy(screen.activity)::isIdle)); // it refuses a tap while the screen is busy
        button.performClick();
        View outline = screen.activity.findViewById(R.id.doc_scanner_view);
        // The document detection hands the page's four corners to the outline.
        assertTrue(runUntil(() -> ((List<?>) field(outline, "mPointDataList")).size() == 4));
        controller.pause().stop().destroy();
    }
}
