/*
 * The four states ColorModeSceneInfoController switches its scene display between.
 */
package com.taltato.camera.ui.typer;

public enum SceneState {
    HIDE,DETECTING,TYPING,IDLE
}
