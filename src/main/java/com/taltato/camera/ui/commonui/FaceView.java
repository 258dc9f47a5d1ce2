package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.taltato.camera.R;

/**
 * Draws a frame around each detected face. The rects arrive in preview (view) coordinates; a
 * gender, when known for a face, colours its frame (1 male, 2 female).
 */
public class FaceView extends View {
    private static final int COLOR_MALE = 0xFF4FA3FF;
    private static final int COLOR_FEMALE = 0xFFFF6FA8;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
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

    public boolean isMirror() {
        return mMirror;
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
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        }
    }
}
