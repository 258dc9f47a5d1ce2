/*
 * Pairs a face rectangle with one of twelve angle constants, storing the angle as its integer id
 * and mapping it back on read.
 */
package com.arcsoft.imagepp;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

public class FaceInfo {

    public final int angleId;

    public final Rect rect;

    /**
     * Passing a null angle throws a NullPointerException when its id is read.
     */
    public FaceInfo(Rect rect, FaceAngle angle) {
        this.rect = rect;
        this.angleId = angle.id;
    }

    public FaceAngle getAngle() {
        return FaceAngle.from(angleId);
    }


    public Rect getRect() {
        return rect;
    }


    public enum FaceAngle {
        Foc0(1),
        Foc90(2),
        Foc270(3),
        Foc180(4),
        Foc30(5),
        Foc60(6),
        Foc120(7),
        Foc150(8),
        Foc210(9),
        Foc240(10),
        Foc300(11),
        Foc330(12);

        public static final Map<Integer, FaceAngle> map = new HashMap<>();

        static {
            for (FaceAngle enums : FaceAngle.values()) {
                map.put(enums.id, enums);
            }
        }

        public final int id;

        FaceAngle(int id) {
            this.id = id;
        }

        /**
         * Looks up the id in the map filled once at class load; ids outside 1 to 12, e.g. 0 or 13,
         * throw IllegalArgumentException.
         */
        public static FaceAngle from(int id) {
            FaceAngle c = map.get(id);
            if (c == null) {
                throw new IllegalArgumentException("wrong id: " + id);
            }
            return c;
        }
    }

}
