package com.taltato.cameracore.context.module.submode.ContinuoutsShot;

/**
 * Takes the burst one shot at a time: the next capture is submitted when the last one completed.
 */
public class NormalContinuousShot extends BaseContinuousShot {
}
