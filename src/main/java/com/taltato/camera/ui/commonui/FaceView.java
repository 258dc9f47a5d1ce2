package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.taltato.camera.R;

/**
 * Draws a frame around each detected face. The rects arrive in the sensor's orientation, scaled to
 * the preview size; they are turned by the sensor orientation (less the display rotation),
 * mirrored for a mirrored (front) preview and fitted to the view. A gender, when known for a face,
 * colours its frame (1 male, 2 female).
 */
public class FaceView extends View {
    private static final int COLOR_MALE = 0xFF4FA3FF;
    private static final int COLOR_FEMALE = 0xFFFF6FA8;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final Matrix mMatrix = new Matrix();
    private final int mFaceColor;
    private Rect[] mFaces;
    private int[] mGenders;
    private boolean mMirror;
    private int mDisplayOrientation;
    private int mSensorOrientation;

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFaceColor = context.getColor(R.color.face_line_color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.face_line_stroke_width));
    }

    public void setFaces(Rect[] faces) {
        mFaces = faces;
        if (faces == null) {
            mGenders = null;
        }
        invalidate();
    }

    public void setFaceGenders(int[] genders) {
        mGenders = genders;
        invalidate();
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    public void setDisplayOrientation(int orientation) {
        mDisplayOrientation = orientation;
        invalidate();
    }

    public void setSensorOrientation(int orientation) {
        mSensorOrientation = orientation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect[] faces = mFaces;
        if (faces == null) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        int rotation = ((mSensorOrientation - mDisplayOrientation) % 360 + 360) % 360;
        mMatrix.reset();
        mMatrix.postTranslate(-w / 2f, -h / 2f);
        mMatrix.postRotate(rotation);
        if (rotation % 180 != 0 && w > 0 && h > 0) {
            // Turned by a quarter, the frame spans h x w; it is fitted back to w x h.
            mMatrix.postScale(w / h, h / w);
        }
        if (mMirror) {
            mMatrix.postScale(-1f, 1f);
        }
        mMatrix.postTranslate(w / 2f, h / 2f);
        float radius = mPaint.getStrokeWidth() * 4;
        for (int i = 0; i < faces.length; i++) {
            if (faces[i] == null) {
                continue;
            }
            int color = mFaceColor;
            if (mGenders != null && i < mGenders.length) {
                if (mGenders[i] == 1) {
                    color = COLOR_MALE;
                } else if (mGenders[i] == 2) {
                    color = COLOR_FEMALE;
                }
            }
            mPaint.setColor(color);
            mRect.set(faces[i]);
            mMatrix.mapRect(mRect);
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        }
    }
}
