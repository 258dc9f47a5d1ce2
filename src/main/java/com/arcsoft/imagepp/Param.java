/*
 * Bundles the settings handed to the processing engines: a focus point, face list, depth switch
 * and optional refocus and bokeh sub-parameters. Each of the three classes is built through a
 * mutable public-field builder whose build copies the current values into final fields. Unset
 * values keep defaults: -1 for focus, sizes and levels, 0 for image degree, 1 for depthOn, null
 * for the sub-parameters and an empty face array.
 */
package com.arcsoft.imagepp;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 - Param for post-processing engine
 */
public class Param {
    /**
     * Setters return the same builder so calls can be chained; a later call for the same setting
     * overwrites the earlier one, except faces, which accumulate.
     */
    public static class Builder {
        public int focusX = -1, focusY = -1;
        public RefocusParam refocusParam = null;
        public BokehParam bokehParam = null;
        /**
         * Faces keep insertion order and duplicates; the list is public, so direct additions also
         * reach the next build.
         */
        public final List<FaceInfo> faces = new ArrayList<>();
        public int depthOn = 1;

        /**
         * A null point throws a NullPointerException when its x is read.
         */
        public Builder focus(Point focus) {
            this.focusX = focus.x;
            this.focusY = focus.y;
            return this;
        }

        public Builder focus(int focusX, int focusY) {
            this.focusX = focusX;
            this.focusY = focusY;
            return this;
        }

        public Builder refocusParam(RefocusParam refocusParam) {
            this.refocusParam = refocusParam;
            return this;
        }

        public Builder bokehParam(BokehParam bokehParam) {
            this.bokehParam = bokehParam;
            return this;
        }

        /**
         * The builder stays usable after build, and a later build includes every face added so
         * far.
         */
        public Param build() {
            return new Param(this);
        }

        public Builder face(FaceInfo face) {
            this.faces.add(face);
            return this;
        }

        /**
         * Appends all entries of the given list; a null list throws NullPointerException from
         * addAll.
         */
        public Builder faces(List<FaceInfo> faces) {
            this.faces.addAll(faces);
            return this;
        }

        /**
         * Stored as given with no range check; the default is 1.
         */
        public Builder depthOn(int depthOn) {
            this.depthOn = depthOn;
            return this;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public final int focusX, focusY;
    public final RefocusParam refocusParam;
    public final BokehParam bokehParam;
    public final int depthOn;
    public final FaceInfo[] faces;

    public Param(Builder builder) {
        // Values are read from the builder at this moment; the builder keeps no link to the new
        // Param.
        focusX = builder.focusX;
        focusY = builder.focusY;
        bokehParam = builder.bokehParam;
        refocusParam = builder.refocusParam;
        // Faces become a new array, so adding to the builder afterwards does not change this
        // Param; the sub-parameter objects are shared by reference.
        faces = builder.faces.toArray(new FaceInfo[0]);
        depthOn = builder.depthOn;
    }

    public FaceInfo[] getFaces() {
        return faces;
    }

    /**
     * Returns a new Point on each call, so changing it does not alter this Param; an unset focus
     * gives (-1, -1).
     */
    public Point getFocus() {
        return new Point(focusX, focusY);
    }

    public RefocusParam getRefocusParam() {
        return refocusParam;
    }

    public BokehParam getBokehParam() {
        return bokehParam;
    }

    public int getDepthOn() {
        return depthOn;
    }

    @Override
    public String toString() {
        return "Param{" +
                "focusX=" + focusX +
                ", focusY=" + focusY +
                ", bokehParam=" + bokehParam +
                ", refocusParam=" + refocusParam +
                ", depthCalOn=" + depthOn +
                '}';
    }

    //虚化参数：main/aux 图像crop后未缩放的宽高，以及图像角度
    public static class BokehParam {

        public final int mainWidthCropNoScale,  mainHeightCropNoScale, auxWidthCropNoScale;
        public final int  auxHeightCropNoScale,imageDegree;

        /**
         * Copies the builder's values once, so later builder changes do not affect a built
         * BokehParam.
         */
        public BokehParam(Builder builder) {
            this.mainWidthCropNoScale = builder.mainWidthCropNoScale;
            this.mainHeightCropNoScale = builder.mainHeightCropNoScale;
            this.auxWidthCropNoScale = builder.auxWidthCropNoScale;
            this.auxHeightCropNoScale = builder.auxHeightCropNoScale;
            this.imageDegree = builder.imageDegree;
        }

        public static class Builder {
            /**
             * -1 marks an unset size; the degree defaults to 0 and is stored without range checks.
             */
            public int mainWidthCropNoScale = -1, mainHeightCropNoScale = -1, auxWidthCropNoScale = -1,
                    auxHeightCropNoScale = -1,imageDegree = 0;


            public Builder mainWidthCropNoScale(int mainWidthCropNoScale) {
                this.mainWidthCropNoScale = mainWidthCropNoScale;
                return this;
            }

            public Builder mainHeightCropNoScale(int mainHeightCropNoScale) {
                this.mainHeightCropNoScale = mainHeightCropNoScale;
                return this;
            }

            public Builder auxWidthCropNoScale(int auxWidthCropNoScale) {
                this.auxWidthCropNoScale = auxWidthCropNoScale;
                return this;
            }

            public Builder auxHeightCropNoScale(int auxHeightCropNoScale) {
                this.auxHeightCropNoScale = auxHeightCropNoScale;
                return this;
            }

            public Builder imageDegree(int imageDegree) {
                this.imageDegree = imageDegree;
                return this;
            }

            /**
             * Each build returns a new BokehParam with the builder's current values.
             */
            public BokehParam build() {
                return new BokehParam(this);
            }
        }

        public static Builder builder() {
            return new Builder();
        }

        public int getMainWidthCropNoScale() {
            return mainWidthCropNoScale;
        }

        public int getMainHeightCropNoScale() {
            return mainHeightCropNoScale;
        }

        public int getAuxWidthCropNoScale() {
            return auxWidthCropNoScale;
        }

        public int getAuxHeightCropNoScale() {
            return auxHeightCropNoScale;
        }
        public int imageDegree() {
            return imageDegree;
        }

        @Override
        public String toString() {
            return "BokehParam{" +
                    "mainWidthCropNoScale=" + mainWidthCropNoScale +
                    ", mainHeightCropNoScale=" + mainHeightCropNoScale +
                    ", auxWidthCropNoScale=" + auxWidthCropNoScale +
                    ", auxHeightCropNoScale=" + auxHeightCropNoScale+
                    ", imageDegree=" + imageDegree+
                    '}';
        }
    }


    public static class RefocusParam {
        public final int blurLevel;
        public final int shineThres;
        public final int shineLevel;

        /**
         * Copies the three builder values once; setting the builder again afterwards leaves this
         * object unchanged.
         */
        public RefocusParam(Builder builder) {
            this.blurLevel = builder.blurLevel;
            this.shineThres = builder.shineThres;
            this.shineLevel = builder.shineLevel;
        }

        public static class Builder {
            /**
             * Each level defaults to -1 when its setter is not called, and no setter checks
             * ranges.
             */
            public int blurLevel = -1;
            public int shineThres = -1;
            public int shineLevel = -1;

            public Builder blurLevel(int blurLevel) {
                this.blurLevel = blurLevel;
                return this;
            }

            public Builder shineThres(int shineThres) {
                this.shineThres = shineThres;
                return this;
            }

            public Builder shineLevel(int shineLevel) {
                this.shineLevel = shineLevel;
                return this;
            }

            /**
             * Each build returns a new RefocusParam snapshot of the current levels.
             */
            public RefocusParam build() {
                return new RefocusParam(this);
            }
        }

        public static Builder builder() {
            return new Builder();
        }

        public int getblurLevel() {
            return blurLevel;
        }

        public int getshineThres() {
            return shineThres;
        }

        public int getshineLevel() {
            return shineLevel;
        }

        @Override
        public String toString() {
            return "RefocusParam{" +
                    "blurLevel=" + blurLevel +
                    ", shineThres=" + shineThres +
                    ", shineLevel=" + shineLevel +
                    '}';
        }
    }
}
