package com.taltato.photos.widget;

/**
 * Implemented by views whose content follows an orientation value.
 */
public interface Rotatable {
    /**
     * Sets the orientation of the object.
     *
     * @param orientation The orientation.
     * @param animation Whether the change is animated.
     */
    void setOrientation(int orientation, boolean animation);
}
