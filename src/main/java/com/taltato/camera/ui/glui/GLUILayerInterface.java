/*
 * Single callback for sending a message to a GL UI layer chosen by layerId.
 */
package com.taltato.camera.ui.glui;

public interface GLUILayerInterface {
    void sendGLUIMessage(int msg, int layerId, int action, int arg1, Object payload);
}
