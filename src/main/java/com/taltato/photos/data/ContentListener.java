package com.taltato.photos.data;

/** Told when the content of a media set may have changed and should be reloaded. */
public interface ContentListener {
    void onContentDirty();
}
