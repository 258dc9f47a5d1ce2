package com.taltato.camera.provider;

import com.taltato.camera.R;

/** Photo types that SpecialTypeProvider reports to a gallery, with the strings, icon and activities of each. */
public enum SpecialType {
    NONE(0, 0, 0, Configuration.NONE, null, null, null, null),
    REFOCUS(R.string.special_type_refocus_name, R.string.special_type_refocus_description,
            R.drawable.ic_artistic_blur, Configuration.EDIT,
            "com.taltato.camera.activity.CameraActivity",
            "com.bravimex.photos.editor", "com.taltato.common.refocus.ui.RefocusActivity", null);

    public final int nameResourceId;
    public final int descriptionResourceId;
    public final int iconResourceId;
    private final Configuration mConfiguration;
    private final String mLaunchActivityClassName;
    private final String mEditPackageName;
    private final String mEditActivityClassName;
    private final String mInteractActivityClassName;

    SpecialType(int nameResourceId, int descriptionResourceId, int iconResourceId,
                Configuration configuration, String launchActivityClassName,
                String editPackageName, String editActivityClassName, String interactActivityClassName) {
        this.nameResourceId = nameResourceId;
        this.descriptionResourceId = descriptionResourceId;
        this.iconResourceId = iconResourceId;
        mConfiguration = configuration;
        mLaunchActivityClassName = launchActivityClassName;
        mEditPackageName = editPackageName;
        mEditActivityClassName = editActivityClassName;
        mInteractActivityClassName = interactActivityClassName;
    }

    public String getLaunchActivityClassName() {
        return mLaunchActivityClassName;
    }

    public Configuration getConfiguration() {
        return mConfiguration;
    }

    /** Null: the editor is in this package. */
    public String getEditPackageName() {
        return mEditPackageName;
    }

    public String getEditActivityClassName() {
        return mEditActivityClassName;
    }

    public String getInteractActivityClassName() {
        return mInteractActivityClassName;
    }

    /** What a gallery offers for a photo of the type, as the "configuration" column names it. */
    public enum Configuration {
        NONE("none"),
        EDIT("edit");

        private final String mKey;

        Configuration(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }
}
