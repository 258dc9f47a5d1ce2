/*
 * Callbacks for scroll start and end with a level, plus hooks for attaching a repository and
 * restoring state by module index.
 */
package com.taltato.camera.ui.commonui;

public interface OnScrollStateListener {
    void startScroll(int direction, int level);

    void endScroll(int level);

    void setRepository(Object repository);

    void recoverState(int moduleIndex);
}
