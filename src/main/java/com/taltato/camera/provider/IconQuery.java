package com.taltato.camera.provider;

import com.taltato.camera.R;

/** Icon kinds that SpecialTypeProvider serves under icon/#/..., each drawn at its own size. */
public final class IconQuery {

    private IconQuery() {
    }

    public enum Type {
        BADGE(R.dimen.special_type_badge_icon_size),
        INTERACT(R.dimen.special_type_interact_icon_size),
        DIALOG(R.dimen.special_type_dialog_icon_size),
        SEARCH(R.dimen.special_type_search_icon_size),
        EDITOR(R.dimen.special_type_editor_icon_size);

        private final int mDimensionResourceId;

        Type(int dimensionResourceId) {
            mDimensionResourceId = dimensionResourceId;
        }

        public int getDimensionResourceId() {
            return mDimensionResourceId;
        }
    }
}
