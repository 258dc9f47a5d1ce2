package com.taltato.camera.activity;

/**
 * Back presses handed to the fragments the camera activity shows.
 */
public class BackPressHandler {
    /**
     * A fragment that takes a back press; returns true when it consumed it.
     */
    public interface FragmentBackHandler {
        boolean onBackPressed();
    }
}
