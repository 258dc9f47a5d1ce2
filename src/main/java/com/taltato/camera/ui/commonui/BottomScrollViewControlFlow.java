package com.taltato.camera.ui.commonui;

import java.util.List;

/**
 * Common contract for the bottom selector views. T is the data type passed to setData, and
 * viewType picks between VIEW_TYPE_TEXT and VIEW_TYPE_IMAGE. setVisibility, getVisibility, setTag
 * and getTag have View's signatures, so a View subclass satisfies them without extra code.
 */
public interface BottomScrollViewControlFlow<T> {
    /**
     * Current item is text view, such as PHOTO, VIDEO etc.
     */
    int VIEW_TYPE_TEXT = 0x01;
    /**
     * Current item is image view, such as filter view
     */
    int VIEW_TYPE_IMAGE = 0x02;

    /**
     * Set activate index
     *
     * @param defaultIndex activated index
     */
    void setCenterViewIndex(int defaultIndex);

    /**
     * Scroll to predefined index
     *
     * @param index be target
     */
    void scrollToPosition(int index);

    /**
     * Scroll to previous position
     */
    void scrollToLeft();

    /**
     * Scroll to next position
     */
    void scrollToRight();

    /**
     * Set current scroll view orientation
     *
     * @param orientation user specified
     * @param immediate   invoking immediately
     */
    void setOrientation(int orientation, boolean immediate);

    /**
     * Bind data resource
     *
     * @param viewType  current item is TEXT or IMAGE
     * @param defaultIndex   current activate item index
     * @param data      item data, such as string for text or path for image
     * @param content   item content descriptions, mean texts for contentDescription
     * @param observer  enable interactive
     */
    void setData(
            int viewType,
            int defaultIndex,
            T data,
            List<CharSequence> content,
            OnScrollStateListener observer);

    /**
     * Set view visibility
     *
     * @param modeViewGone target visibility
     */
    void setVisibility(int modeViewGone);

    /**
     * @return get current view visibility
     */
    int getVisibility();

    /**
     * Attach a tag to the view
     *
     * @param nullTag tag to attach, null detaches the current one
     */
    void setTag(Object nullTag);

    /**
     * @return get current attached tag
     */
    Object getTag();

    /**
     * Set layer from paused
     */
    void onActivityPause();

    /**
     * Set layer from resume
     */
    void onActivityResume();
}
