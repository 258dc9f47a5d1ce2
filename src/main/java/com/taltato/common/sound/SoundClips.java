/*
 * Plays the camera's focus, shutter and video start/stop sounds through one shared holder of a
 * platform MediaActionSound. getPlayer creates the holder on first use under the class lock, and
 * the holder's constructor preloads sounds. release frees the platform player and clears the
 * field, so the next getPlayer builds and preloads a fresh one. Callers pass the codes below to
 * play, which maps each one to the platform's sound.
 */
package com.taltato.common.sound;

import android.media.MediaActionSound;

/**
 * The camera's action sounds, played through the platform's MediaActionSound. One player is
 * shared; {@link #getPlayer()} creates and preloads it, {@link #release()} frees it.
 */
public class SoundClips {
    /**
     * These are app-side codes for play. Its switch maps each to the matching MediaActionSound
     * constant, so these values need not equal the platform's.
     */
    public static final int FOCUS_COMPLETE = 0;
    public static final int START_VIDEO_RECORDING = 1;
    public static final int STOP_VIDEO_RECORDING = 2;
    public static final int SHUTTER_CLICK = 3;

    private static Player sPlayer;

    public static synchronized Player getPlayer() {
        if (sPlayer == null) {
            sPlayer = new Player();
        }
        return sPlayer;
    }

    public static synchronized void release() {
        if (sPlayer != null) {
            sPlayer.mSound.release();
            sPlayer = null;
        }
    }

    public static class Player {
        private final MediaActionSound mSound = new MediaActionSound();

        Player() {
            mSound.load(MediaActionSound.SHUTTER_CLICK);
            mSound.load(MediaActionSound.START_VIDEO_RECORDING);
            mSound.load(MediaActionSound.STOP_VIDEO_RECORDING);
        }

        /** Plays one of FOCUS_COMPLETE, START_VIDEO_RECORDING, STOP_VIDEO_RECORDING, SHUTTER_CLICK. */
        public void play(int action) {
            switch (action) {
                case FOCUS_COMPLETE:
                    mSound.play(MediaActionSound.FOCUS_COMPLETE);
                    break;
                case START_VIDEO_RECORDING:
                    mSound.play(MediaActionSound.START_VIDEO_RECORDING);
                    break;
                case STOP_VIDEO_RECORDING:
                    mSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
                    break;
                case SHUTTER_CLICK:
                    mSound.play(MediaActionSound.SHUTTER_CLICK);
                    break;
                // Any unknown code plays nothing.
                default:
                    break;
            }
        }
    }
}
