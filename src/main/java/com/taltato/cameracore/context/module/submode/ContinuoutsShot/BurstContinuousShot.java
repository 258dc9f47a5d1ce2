package com.taltato.cameracore.context.module.submode.ContinuoutsShot;

/**
 * Keeps two captures in flight so that the sensor is never idle between shots.
 */
public class BurstContinuousShot extends BaseContinuousShot {
    private static final int MAX_IN_FLIGHT = 2;

    @Override
    protected int getMaxInFlight() {
        return MAX_IN_FLIGHT;
    }
}
