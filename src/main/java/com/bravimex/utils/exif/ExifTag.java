package com.bravimex.utils.exif;

/**
 * One EXIF tag with its value, as ExifInterface.buildTag makes it: the tag id (IFD in the high
 * 16 bits, tag number in the low 16) and the value in EXIF text form.
 */
public class ExifTag {
    private final int mTagId;
    private final String mValue;

    ExifTag(int tagId, String value) {
        mTagId = tagId;
        mValue = value;
    }

    public int getTagId() {
        return mTagId;
    }

    public String getValue() {
        return mValue;
    }
}
