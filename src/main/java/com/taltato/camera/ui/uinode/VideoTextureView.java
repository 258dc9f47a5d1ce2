/*
 * Plays a video from a Uri on this view's surface texture and turns and scales the picture to
 * follow the device orientation. openVideo runs from setVideoUri and from
 * onSurfaceTextureAvailable, and does nothing until both the Uri and a Surface exist, so playback
 * starts on whichever of the two comes last. onPrepared reads the video size, builds a base matrix
 * with getPreTransformMatrix and applies the current target rotation at once. onOrientationChanged
 * then animates from the current rotation and scale to the new target. Error and info callbacks go
 * to the optional outside listeners, and an error also releases the player.
 */
package com.taltato.camera.ui.uinode;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.animation.LinearInterpolator;

import com.taltato.common.utils.LogUtil;

import java.io.IOException;

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    private static final String TAG = "VideoTextureView";
    /**
     * Limit used by getPreTransformMatrix: the scale step is skipped only when both video-to-view
     * ratios are at or below 0.01.
     */
    private static final float FLOAT_ZERO_THRESHOLD = 0.01f;

    public static final long ROTATE_SCALE_ANIMATION_DURATION = 200;
    /**
     * Only one rotation or scale animation runs at a time; a new animated transform cancels the
     * previous one.
     */
    private ValueAnimator mAnimator;

    private Context mContext;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private Uri mVideoUri;
    private MediaPlayer mMediaPlayer;
    private int mWidth;
    private int mHeight;
    private int mVideoWidth;
    private int mVideoHeight;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private Matrix mMatrix;
    /**
     * The target is the rotation chosen by the last accepted orientation change. The current value
     * is the one last applied, which lags the target during an animation and is where the next
     * animation starts.
     */
    private float mTargetRotateDegree = 0, mCurRotateDegree = 0f;
    private float mCurScale = 1f,mTargetScale = 1f;
    // 当前方向：0/1/8/9 分别对应旋转 270/0/90/180 度
    private int mOrientation = ExifInterface.ORIENTATION_NORMAL;
    /**
     * The view registers itself as its own surface listener, so the surface lifecycle opens and
     * releases the player.
     */
    public VideoTextureView(Context context) {
        super(context);
        mContext = context;
        setSurfaceTextureListener(this);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setSurfaceTextureListener(this);
    }

    /**
     * 用于展示视频的TextureView类，orientation发生变化时调用，用于视频缩放，旋转以匹配屏幕
     * @param matrix: 传入的Matrix需要在初始化的时候为宽高比适配屏幕的Matrix
     * @param withAnimate 是否使用动画过渡
     */
    private void transformTexture(Matrix matrix, boolean withAnimate) {
        int pivotX, pivotY;
        // Rotation and scale are post-applied about the view centre on a copy of the base matrix,
        // so the base matrix passed in is never changed.
        Matrix rotateMatrix = new Matrix(matrix);
        pivotX = mWidth / 2;
        pivotY = mHeight / 2;
        float x,y;
        // Codes 0 and 8 are the 270 and 90 degree cases, where the video lies on its side, so the
        // view width is compared with the video height.
        if(mOrientation == 0 || mOrientation == 8){
            x = (float) mWidth / mVideoHeight;
            y = (float) mHeight / mVideoWidth;
        }else {
            x = (float) mWidth / mVideoWidth;
            y = (float) mHeight / mVideoHeight;
        }
        // The smaller ratio is used so that the whole video fits. For example, in a 1080x1920 view
        // a 1920x1080 video at normal orientation gives x=0.5625 and y≈1.78, so the scale is
        // 0.5625; at code 8 both ratios are 1.
        if(y>x){
            mTargetScale = x;
        }else{
            mTargetScale = y;
        }
        LogUtil.i(TAG,"transformTexture: scale="+mTargetScale+", rotateDegree="+mTargetRotateDegree);
        // 禁用动画时自动完成动画
        if(!withAnimate){
            // Without animation the view jumps to the target and records it as current, so a later
            // animation starts from here.
            rotateMatrix.postRotate(mTargetRotateDegree, pivotX, pivotY);
            rotateMatrix.postScale(mTargetScale, mTargetScale, pivotX, pivotY);
            setTransform(rotateMatrix);
            mCurRotateDegree = mTargetRotateDegree;
            mCurScale = mTargetScale;
            postInvalidate();
            return;
        }
        // 取消动画继续执行
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        float fromDegree = mCurRotateDegree;
        float toDegree = mTargetRotateDegree;
        float fromScale = mCurScale;
        float toScale = mTargetScale;
        // This picks the shorter way round. From 270 to 0 the difference is -270, so the end
        // becomes 360 and the view turns 90 degrees. From 0 to 270 the difference is 270, so the
        // start becomes 360.
        if (toDegree - fromDegree > 180) {
            fromDegree += 360;
        } else if (toDegree - fromDegree < -180) {
            toDegree += 360;
        }
        // The animator has no target object, so these names only serve as keys for
        // getAnimatedValue. "scaleX" carries the single uniform scale.
        PropertyValuesHolder pvhDegree = PropertyValuesHolder.ofFloat("rotation", fromDegree, toDegree);
        PropertyValuesHolder pvhScale = PropertyValuesHolder.ofFloat("scaleX", fromScale, toScale);
        mAnimator = new ValueAnimator();
        mAnimator.setValues(pvhDegree, pvhScale);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setDuration(ROTATE_SCALE_ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame starts again from the unrotated base copy instead of adding to the
                // previous frame.
                Matrix newMatrix = new Matrix(rotateMatrix);
                Object animatedValue = animation.getAnimatedValue("rotation");
                if (null != animatedValue) {
                    // The value is cut to whole degrees and wrapped, so a finish at 360 is stored
                    // as 0.
                    mCurRotateDegree = ((int) (float) (Float) animatedValue) % 360;
                    newMatrix.postRotate(mCurRotateDegree, pivotX, pivotY);
                }
                Object animatedScaleValue  = animation.getAnimatedValue("scaleX");
                if (null != animatedScaleValue){
                    mCurScale = (float) animatedScaleValue;
                    newMatrix.postScale(mCurScale, mCurScale, pivotX, pivotY);
                }
                setTransform(newMatrix);
                postInvalidate();
            }
        });
        mAnimator.start();
    }

    /**
     * Maps the content, which TextureView stretches to the view size, back to the video's pixel
     * size and centres it in the view. For example, a 1920x1080 video in a 1080x1920 view gives a
     * shift of (-420, 420) and a scale of (1.78, 0.5625).
     */
    private Matrix getPreTransformMatrix(){
        Matrix matrix = new Matrix();
        int screen_h = mHeight;
        int screen_w = mWidth;
        int dx,dy;
        dx = (screen_w-mVideoWidth)/2;
        dy = (screen_h-mVideoHeight)/2;
        LogUtil.i(TAG,"transformTexture: dx*dy" +dx+"*"+dy);
        float scale_x = (float) mVideoWidth / screen_w;
        float scale_y = (float) mVideoHeight / screen_h;
        LogUtil.i(TAG, "transformTexture: scale x*y: " + scale_x+"*"+scale_y);
        // The shift is computed with integer division, and it is skipped when the video already
        // has the same size as the view.
        if (dx != 0 || dy != 0) {
            matrix.preTranslate((mWidth - mVideoWidth) / 2, (mHeight - mVideoHeight) / 2);
        }
        // Scaling is skipped only when both ratios are tiny, such as when the video size is 0.
        if(scale_x > FLOAT_ZERO_THRESHOLD || scale_y > FLOAT_ZERO_THRESHOLD) {
            matrix. preScale(scale_x, scale_y);
        }
        return matrix;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The surface size is kept as the view size for all matrix maths, and the video opens now
        // if a Uri is already set.
        mSurfaceTexture = surface;
        mWidth = width;
        mHeight = height;
        mSurface = new Surface(surface);
        openVideo();
    }

    /**
     * This view is the player's prepared, error and info listener, so it can do its own work
     * before passing events to the outside listeners.
     */
    private MediaPlayer createMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setScreenOnWhilePlaying(true);
        return player;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The new size is used the next time a transform is computed.
        mSurfaceTexture = surface;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player is released before the Surface it renders into. Returning true lets the
        // TextureView release the SurfaceTexture.
        releaseMediaPlayer();
        if (null != mSurface && mSurface.isValid()) {
            mSurface.release();
        }
        mSurface = null;
        mSurfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.i(TAG, "onError: " + what);
        // The player is released before the outside listener runs. Without a listener, false is
        // returned.
        releaseMediaPlayer();
        if (mOnErrorListener != null) {
            return mOnErrorListener.onError(mp, what, extra);
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mVideoHeight = mp.getVideoHeight();
        mVideoWidth = mp.getVideoWidth();
        LogUtil.i(TAG,"onPrepared: video_resolution:" +mVideoWidth+"x"+ mVideoHeight);
        mMatrix = getPreTransformMatrix();
        transformTexture(mMatrix, false);
        // An outside prepared listener decides how playback starts; without one the video loops
        // and starts here.
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(mp);
        } else {
            mp.setLooping(true);
            mp.start();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        LogUtil.i(TAG, "onInfo: what = " + what);
        if (mOnInfoListener != null) {
            return mOnInfoListener.onInfo(mp, what, extra);
        }
        return false;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Only four 20-degree windows around 0, 90, 180 and 270 act. Readings between them keep the
     * last state, which stops the view from flipping near the edges. For example, a reading of 90
     * gives a rotation of 270 and code 0.
     */
    public void onOrientationChanged(int orientation) {
        int newOrientation,rotateDegree;
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        //匹配到orientation的角度范围
        if (orientation > 350 || orientation < 10) {
            rotateDegree = 0;
            newOrientation = ExifInterface.ORIENTATION_NORMAL;
        } else if (orientation > 80 && orientation < 100) {
            rotateDegree = 270;
            newOrientation = 0;
        } else if (orientation > 170 && orientation < 190) {
            rotateDegree = 180;
            newOrientation = 9;
        } else if (orientation > 260 && orientation < 280) {
            rotateDegree = 90;
            newOrientation = 8;
        } else {
            //不在以上角度范围内时不处理
            return;
        }
        if (newOrientation == mOrientation) {
            return;
        }
        mOrientation = newOrientation;
        mTargetRotateDegree = rotateDegree;
        // When the player is neither playing nor looping, only the target is stored; the next
        // onPrepared applies it without animation.
        if (null != mMediaPlayer && (mMediaPlayer.isPlaying() || mMediaPlayer.isLooping())) {
            transformTexture(mMatrix, true);
        }
    }

    private void openVideo() {
        if (mVideoUri == null || mSurface == null) {
            return;
        }
        // Any previous player is dropped before a new one is made for this Uri.
        releaseMediaPlayer();
        try {
            LogUtil.i(TAG, "openVideo: " + mVideoUri);
            mMediaPlayer = createMediaPlayer();
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setDataSource(mContext, mVideoUri);
            // prepare() blocks. Its failures go through onError, which releases the player and
            // tells the outside listener.
            mMediaPlayer.prepare();
        } catch (IOException | IllegalStateException e) {
            LogUtil.w(TAG,"openVideo: "+mVideoUri,e);
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void stopPlayback() {
        // Clearing the Uri keeps a later surface callback from reopening the video.
        mVideoUri = null;
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            }catch (IllegalStateException e){
                LogUtil.w(TAG,"stopPlayback: ",e);
                onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                return;
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            // The player is reset before release, and the field is nulled so later calls skip it.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void setVideoUri(Uri videoUri) {
        // The video opens at once if a Surface exists; otherwise it waits for
        // onSurfaceTextureAvailable.
        LogUtil.i(TAG,"setVideoUri: "+videoUri);
        mVideoUri = videoUri;
        openVideo();
    }

}
