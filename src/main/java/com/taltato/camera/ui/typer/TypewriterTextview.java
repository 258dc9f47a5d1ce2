package com.taltato.camera.ui.typer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that types its text out one character at a time. The listener set with
 * setOnTypeChangedListener runs when a text has been typed out in full.
 */
public class TypewriterTextview extends TextView implements ITypewriterControl {
    private static final long CHAR_INTERVAL_MS = 40;

    private String mScene = "-1";
    private String mSceneInfo = "";
    private int mTypedCount;
    private boolean mRunning;
    private Runnable mOnTypeChangedListener;

    private final Runnable mTypeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            if (mTypedCount < mSceneInfo.length()) {
                mTypedCount++;
                setText(mSceneInfo.substring(0, mTypedCount));
                postDelayed(this, CHAR_INTERVAL_MS);
            } else {
                mRunning = false;
                if (mOnTypeChangedListener != null) {
                    mOnTypeChangedListener.run();
                }
            }
        }
    };

    public TypewriterTextview(Context context) {
        super(context);
    }

    public TypewriterTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScene(String scene) {
        mScene = scene;
    }

    public String getScene() {
        return mScene;
    }

    /**
     * The whole text being typed or shown, not only the part typed so far.
     */
    public String getShowingSceneInfo() {
        return mSceneInfo;
    }

    /**
     * Types the text from its first character; an empty text clears the view.
     */
    public void updateSceneInfo(String info) {
        mSceneInfo = info == null ? "" : info;
        if (mSceneInfo.isEmpty()) {
            stop();
            setText("");
            return;
        }
        restart();
    }

    public void setOnTypeChangedListener(Runnable listener) {
        mOnTypeChangedListener = listener;
    }

    @Override
    public void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        post(mTypeRunnable);
    }

    @Override
    public void stop() {
        mRunning = false;
        removeCallbacks(mTypeRunnable);
    }

    @Override
    public void pause() {
        stop();
    }

    @Override
    public void resume() {
        start();
    }

    @Override
    public void restart() {
        stop();
        mTypedCount = 0;
        setText("");
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
