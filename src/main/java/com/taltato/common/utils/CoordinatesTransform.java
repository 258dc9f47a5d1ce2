/*
 * Converts between preview coordinates and camera2 sensor coordinates. uiToSensor normalises a
 * touch to 0..1 within the preview, undoes the front mirror and the display-to-sensor rotation,
 * then places a square region inside the crop region. sensorToNormalizedPreview scales a sensor
 * rectangle back onto a preview of a given size.
 */
package com.taltato.common.utils;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;

/** Conversions between preview (UI) coordinates and camera sensor coordinates. */
public class CoordinatesTransform {

    public static float lerp(float from, float to, float fraction) {
        return from + (to - from) * fraction;
    }

    /**
     * Maps a touch point on the preview into a square metering region in sensor (crop region)
     * coordinates. The region's side is {@code factor} of the crop region's shorter side. The
     * preview's rotation against the sensor (and the front camera's mirror) is undone first.
     */
    public static Rect uiToSensor(Point point, Rect previewRect, int displayRotation, float factor,
                                  Rect cropRegion, CameraCharacteristics characteristics) {
        // A zero-size preview yields the centre, and points outside the preview are clamped to its
        // edge.
        float dx = previewRect.width() > 0 ? (point.x - previewRect.left) / (float) previewRect.width() : 0.5f;
        float dy = previewRect.height() > 0 ? (point.y - previewRect.top) / (float) previewRect.height() : 0.5f;
        dx = Math.max(0f, Math.min(1f, dx));
        dy = Math.max(0f, Math.min(1f, dy));

        int sensorOrientation = 0;
        boolean front = false;
        Rect crop = cropRegion;
        if (characteristics != null) {
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation != null ? orientation : 0;
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            front = facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
            if (crop == null || crop.isEmpty()) {
                crop = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            }
        }
        // With no crop region and no active array, a preview-sized rectangle of at least 1x1 is
        // used.
        if (crop == null || crop.isEmpty()) {
            crop = new Rect(0, 0, Math.max(1, previewRect.width()), Math.max(1, previewRect.height()));
        }
        int rotation;
        // The front lens is mirrored, so x flips and the display rotation is added. Front 270 with
        // display 90 gives 0; back 90 with display 0 gives 90.
        if (front) {
            dx = 1f - dx;
            rotation = (sensorOrientation + displayRotation) % 360;
        } else {
            rotation = (sensorOrientation - displayRotation + 360) % 360;
        }
        float sx;
        float sy;
        // Any other angle keeps the axes unchanged.
        switch (rotation) {
            case 90:
                sx = dy;
                sy = 1f - dx;
                break;
            case 180:
                sx = 1f - dx;
                sy = 1f - dy;
                break;
            case 270:
                sx = 1f - dy;
                sy = dx;
                break;
            default:
                sx = dx;
                sy = dy;
                break;
        }
        // Example: back 90, display 0 and a touch at dx 0.25, dy 0.5 give sx 0.5, sy 0.75. A
        // 4000x3000 crop at the origin puts the centre at (2000, 2250), factor 0.1 gives half 150,
        // and the region is (1850, 2100, 2150, 2400).
        int centerX = crop.left + Math.round(sx * crop.width());
        int centerY = crop.top + Math.round(sy * crop.height());
        int half = Math.max(1, Math.round(factor * Math.min(crop.width(), crop.height()) / 2f));
        // Near an edge the square shifts inward instead of shrinking; centreX 3990 gives left =
        // min(3840, 3700) = 3700.
        int left = Math.max(crop.left, Math.min(centerX - half, crop.right - 2 * half));
        int top = Math.max(crop.top, Math.min(centerY - half, crop.bottom - 2 * half));
        return new Rect(left, top, Math.min(crop.right, left + 2 * half), Math.min(crop.bottom, top + 2 * half));
    }

    /** Maps a rectangle in sensor coordinates (relative to the active array) onto a preview of the given size. */
    public static Rect sensorToNormalizedPreview(Rect sensorRect, int previewWidth, int previewHeight, Rect activeArray) {
        // A 4000x3000 active array on a 1000x750 preview scales by 0.25, mapping (1850, 2100,
        // 2150, 2400) to (463, 525, 538, 600).
        float scaleX = previewWidth / (float) activeArray.width();
        float scaleY = previewHeight / (float) activeArray.height();
        return new Rect(Math.round((sensorRect.left - activeArray.left) * scaleX),
                Math.round((sensorRect.top - activeArray.top) * scaleY),
                Math.round((sensorRect.right - activeArray.left) * scaleX),
                Math.round((sensorRect.bottom - activeArray.top) * scaleY));
    }
}
