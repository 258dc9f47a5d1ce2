/*
 * Collects images through a builder into a fixed array that the engines take as main or sub input.
 */
package com.arcsoft.imagepp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 - input image
 */
public class ArcSoftInput {
    public static class Builder {
        public final List<MASVLOffscreen> images = new ArrayList<>();

        /**
         * Null images are accepted and kept in order.
         */
        public Builder addImage(MASVLOffscreen image) {
            images.add(image);
            return this;
        }

        public Builder addImages(List<MASVLOffscreen> images) {
            this.images.addAll(images);
            return this;
        }

        /**
         * Each build puts the images added so far into a new array, so later additions to the same
         * builder leave inputs already built unchanged.
         */
        public ArcSoftInput build() {
            return new ArcSoftInput(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public final MASVLOffscreen[] images;

    public ArcSoftInput(Builder builder) {
        images = builder.images.toArray(new MASVLOffscreen[0]);
    }

    public MASVLOffscreen[] getImages() {
        return images;
    }

    @Override
    public String toString() {
        return "ArcSoftInput{" +
                "images=" + Arrays.toString(images) +
                '}';
    }
}
