package com.taltato.common.glcontext.TextureRecoder;

import android.content.Context;
import android.location.Location;
import android.opengl.EGLContext;

import com.taltato.common.glcontext.glrender.BasicTexture;

import java.io.File;
import java.io.FileDescriptor;

/**
 * What a GL recording needs: output (file or descriptor), size, bit rate, camera facing and mirror,
 * the EGL context to share the camera texture with, the rotation hint, the location to tag and,
 * for motion capture, the texture to draw.
 */
public class EncoderConfig {
    private final File mOutputFile;
    private final FileDescriptor mFd;
    private final int mWidth;
    private final int mHeight;
    private final int mBitRate;
    private final boolean mFront;
    private boolean mMirror;
    private final EGLContext mEglContext;
    private int mAngle;
    private final Location mLocation;
    private final BasicTexture mTexture;
    private final Context mContext;

    public EncoderConfig(File outputFile, FileDescriptor fd, int width, int height, int bitRate,
            boolean front, boolean mirror, EGLContext eglContext, int angle, Location location) {
        mOutputFile = outputFile;
        mFd = fd;
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
        mFront = front;
        mMirror = mirror;
        mEglContext = eglContext;
        mAngle = angle;
        mLocation = location;
        mTexture = null;
        mContext = null;
    }

    public EncoderConfig(int width, int height, int angle, int bitRate, boolean front,
            boolean mirror, EGLContext eglContext, Context context) {
        this(width, height, angle, bitRate, front, mirror, null, eglContext, context);
    }

    public EncoderConfig(int width, int height, int angle, int bitRate, boolean front,
            boolean mirror, BasicTexture texture, EGLContext eglContext, Context context) {
        mOutputFile = null;
        mFd = null;
        mWidth = width;
        mHeight = height;
        mAngle = angle;
        mBitRate = bitRate;
        mFront = front;
        mMirror = mirror;
        mTexture = texture;
        mEglContext = eglContext;
        mContext = context;
        mLocation = null;
    }

    public File getOutputFile() {
        return mOutputFile;
    }

    public FileDescriptor getFd() {
        return mFd;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getBitRate() {
        return mBitRate;
    }

    public boolean isFront() {
        return mFront;
    }

    public boolean isMirror() {
        return mMirror;
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    public EGLContext getEglContext() {
        return mEglContext;
    }

    public int getAngle() {
        return mAngle;
    }

    public void setAngle(int angle) {
        mAngle = angle;
    }

    public Location getLocation() {
        return mLocation;
    }

    public BasicTexture getTexture() {
        return mTexture;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public String toString() {
        return "EncoderConfig: " + mWidth + "x" + mHeight + " @" + mBitRate + " angle " + mAngle
                + " front " + mFront + " mirror " + mMirror + " to " + (mFd != null ? mFd : mOutputFile);
    }
}
