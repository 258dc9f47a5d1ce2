/*
 * Declares five no-argument controls: start, stop, pause, resume and restart.
 */
package com.taltato.camera.ui.typer;

public interface ITypewriterControl {
    void start();
    void stop();
    void pause();
    void resume();
    void restart();
}
