package com.syberix.media.documentscannersdk.utils;

import android.graphics.Point;

public class Utils {
    /**
     * 두 점의 거리 구하기
     * get distance between two points
     * @return double
     */
    public static double getPointsDistance(Point point1, Point point2){
        // Euclidean distance, e.g. (0,0) to (3,4) gives 5.0; the order of the two points does not
        // matter.
        return Math.sqrt(Math.pow(point1.x - point2.x, 2)+Math.pow(point1.y - point2.y, 2));
    }
}
