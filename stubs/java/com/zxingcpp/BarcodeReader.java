/*
 * Unlike the zxing-cpp wrapper, whose Format enum names many barcode kinds, this stub knows only
 * QR_CODE, so any other name in formats makes Format.valueOf throw IllegalArgumentException. It
 * also adds at most one result per call, decoded by the Java zxing MultiFormatReader with
 * TRY_HARDER.
 */
package com.zxingcpp;

import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the zxing-cpp Android wrapper (not served by a registry): the decoding is handed on
 * to the Java zxing library. readByImage decodes the luma of the image inside the crop rectangle,
 * turned clockwise by rotation degrees, and adds what it finds to the results, with corner
 * positions in that turned frame.
 */
public class BarcodeReader {
    public enum Format {
        QR_CODE
    }

    public static class Position {
        private final Point mTopLeft;
        private final Point mTopRight;
        private final Point mBottomLeft;
        private final Point mBottomRight;

        Position(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) {
            mTopLeft = topLeft;
            mTopRight = topRight;
            mBottomLeft = bottomLeft;
            mBottomRight = bottomRight;
        }

        public Point getTopLeft() {
            return mTopLeft;
        }

        public Point getTopRight() {
            return mTopRight;
        }

        public Point getBottomLeft() {
            return mBottomLeft;
        }

        public Point getBottomRight() {
            return mBottomRight;
        }
    }

    public static class Result {
        private final String mText;
        private final Position mPosition;

        Result(String text, Position position) {
            mText = text;
            mPosition = position;
        }

        public String getText() {
            return mText;
        }

        public Position getPosition() {
            return mPosition;
        }
    }

    private final MultiFormatReader mReader = new MultiFormatReader();

    public BarcodeReader() {
    }

    /** formats: comma-separated Format names. */
    public void readByImage(Image image, Rect cropRect, int rotation, List<Result> results, String formats) {
        Rect crop = cropRect != null ? cropRect : new Rect(0, 0, image.getWidth(), image.getHeight());
        Image.Plane y = image.getPlanes()[0];
        ByteBuffer buffer = y.getBuffer();
        int rowStride = y.getRowStride(), pixelStride = y.getPixelStride();
        int w = crop.width(), h = crop.height();
        boolean swap = rotation % 180 != 0;
        int dw = swap ? h : w, dh = swap ? w : h;
        byte[] luma = new byte[w * h];
        for (int dy = 0; dy < dh; dy++) {
            for (int dx = 0; dx < dw; dx++) {
                int sx, sy;
                switch ((rotation % 360 + 360) % 360) {
                    case 90: sx = dy; sy = h - 1 - dx; break;
                    case 180: sx = w - 1 - dx; sy = h - 1 - dy; break;
                    case 270: sx = w - 1 - dy; sy = dx; break;
                    default: sx = dx; sy = dy; break;
                }
                luma[dy * dw + dx] = buffer.get((crop.top + sy) * rowStride + (crop.left + sx) * pixelStride);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> possible = new ArrayList<>();
        for (String f : formats.split(",")) {
            possible.add(BarcodeFormat.valueOf(Format.valueOf(f.trim()).name()));
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            com.google.zxing.Result r = mReader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luma, dw, dh, 0, 0, dw, dh, false))), hints);
            ResultPoint[] p = r.getResultPoints();
            Position position;
            if (p != null && p.length >= 3) {
                // finder patterns: bottom left, top left, top right
                Point bl = point(p[0]), tl = point(p[1]), tr = point(p[2]);
                position = new Position(tl, tr, bl, new Point(tr.x + bl.x - tl.x, tr.y + bl.y - tl.y));
            } else {
                position = new Position(new Point(0, 0), new Point(dw, 0), new Point(0, dh), new Point(dw, dh));
            }
            results.add(new Result(r.getText(), position));
        } catch (NotFoundException e) {
            // nothing in this frame
        } finally {
            mReader.reset();
        }
    }

    private static Point point(ResultPoint p) {
        return new Point(Math.round(p.getX()), Math.round(p.getY()));
    }
}
