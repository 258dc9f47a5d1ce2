package com.taltato.camera.ui.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {
    /**
     * Divides value by divisor and rounds the quotient to the given number of decimals, with a
     * BigDecimal rounding mode (1 down, 4 half up).
     */
    public static float round(float value, float divisor, int scale, int roundingMode) {
        if (divisor == 0f) {
            throw new IllegalArgumentException("divisor is 0");
        }
        BigDecimal quotient = new BigDecimal(Float.toString(value))
                .divide(new BigDecimal(Float.toString(divisor)), scale, RoundingMode.valueOf(roundingMode));
        return quotient.floatValue();
    }
}
