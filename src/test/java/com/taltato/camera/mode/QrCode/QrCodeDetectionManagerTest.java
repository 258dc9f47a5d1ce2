/*
 * Feeds QrCodeDetectionManager hand-drawn 400x400 luma frames and records what it reports through
 * a faked IModuleCallback. setUp wires Fakes for the module reference, its settings proxy, its app
 * context and the requester, then calls init before any frame is processed. frame(text) draws a
 * ZXing QR code onto a white image, or leaves it blank for null, and wraps it through the shared
 * ImageReaderReference. The tests check the parsing of WIFI payloads and that a shown code is
 * cleared only after eight frames in a row without one.
 */
package com.taltato.camera.mode.QrCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taltato.cameracore.context.module.Fakes;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.common.Barcode;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.QrCodeData;
import com.taltato.common.setting.SettingContextOutInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Photo mode reads the QR code in preview frames and clears it after eight frames without one. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeDetectionManagerTest {
    /**
     * Serves as the frame's width, height and row stride.
     */
    private static final int SIZE = 400;
    /**
     * Holds each argument passed to onDetectedQrCodeUpdate in order: a list of QrCodeData, or null
     * when the code is cleared.
     */
    private final List<Object> updates = new ArrayList<>();
    private ImageReaderReference readers;
    private QrCodeDetectionManager manager;

    /** A YUV preview frame whose luma the test draws. */
    private static class Frame extends Image {
        private final ByteBuffer luma;

        /**
         * Sets Image's protected validity flag. close() does nothing, so the buffer stays
         * readable.
         */
        Frame(byte[] y) {
            luma = ByteBuffer.wrap(y);
            mIsImageValid = true;
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return SIZE; }
        @Override public int getHeight() { return SIZE; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return SIZE; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return luma; }
            }};
        }
    }

    @Before
    public void setUp() {
        // The manifest's CameraApp has started, for the product that the test environment sets.
        Application app = RuntimeEnvironment.getApplication();
        // Each answer maps a method name to a handler that receives the call's arguments.
        IModuleCallback ui = new Fakes()
                .answer("onDetectedQrCodeUpdate", a -> updates.add(a[0]))
                .of(IModuleCallback.class);
        SettingContextOutInterface settings = new Fakes().of(SettingContextOutInterface.class);
        IModuleReference reference = new Fakes()
                .answer("getModuleOutput", a -> ui)
                .answer("getSettingProxy", a -> settings)
                .answer("getAppContext", a -> app)
                .of(IModuleReference.class);
        manager = new QrCodeDetectionManager(reference, new Fakes().of(IModuleRequester.class));
        manager.init();
        // The reader holds up to two YUV_420_888 images of the frame size.
        readers = new ImageReaderReference(ImageReader.newInstance(SIZE, SIZE, ImageFormat.YUV_420_888, 2));
    }

    private ImageReaderReference.ImageReference frame(String text) throws Exception {
        byte[] y = new byte[SIZE * SIZE];
        // Sets a white background (0xff); the code's dark modules are written as 0.
        Arrays.fill(y, (byte) 0xff);
        if (text != null) {
            // A 300x300 matrix placed at offset 50 leaves a 50-pixel white border on every side:
            // 50 + 300 + 50 = 400. The matrix's (0, 0) module lands at index 50 * 400 + 50 =
            // 20050.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int row = 0; row < 300; row++) {
                for (int col = 0; col < 300; col++) {
                    if (code.get(col, row)) {
                        y[(row + 50) * SIZE + col + 50] = 0;
                    }
                }
            }
        }
        readers.increment();
        return readers.new ImageReference(new Frame(y));
    }

    @Test
    public void wifiCodeIsReadAndClearedAfterEightEmptyFrames() throws Exception {
        // The update is checked as soon as process returns, so detection must report on the
        // calling thread.
        manager.process(frame("WIFI:S:home;T:WPA;P:secret;;"));
        assertEquals(1, updates.size());
        List<?> found = (List<?>) updates.get(0);
        assertEquals(1, found.size());
        Barcode barcode = ((QrCodeData) found.get(0)).getBarcode();
        assertEquals("WIFI:S:home;T:WPA;P:secret;;", barcode.getRawValue());
        assertEquals("home", barcode.getWifi().getSsid());
        assertEquals("secret", barcode.getWifi().getPassword());
        // T:WPA in the payload is expected to map to encryption type 2.
        assertEquals(2, barcode.getWifi().getEncryptionType());

        // Seven blank frames bring no new update; the eighth sends null.
        for (int i = 0; i < 7; i++) {
            manager.process(frame(null));
        }
        assertEquals("a brief miss keeps the code shown", 1, updates.size());
        manager.process(frame(null));
        assertEquals(2, updates.size());
        assertNull(updates.get(1));
    }

    @Test
    public void wifiPasswordWithAColonIsReadWhole() throws Exception {
        // The fields come in a different order, with T before S, and the password contains a
        // colon.
        manager.process(frame("WIFI:T:WPA;S:home;P:pass:word;;"));
        Barcode barcode = ((QrCodeData) ((List<?>) updates.get(0)).get(0)).getBarcode();
        assertEquals("pass:word", barcode.getWifi().getPassword());
    }
}
