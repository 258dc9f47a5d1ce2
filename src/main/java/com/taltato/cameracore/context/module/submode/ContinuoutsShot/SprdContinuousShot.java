package com.taltato.cameracore.context.module.submode.ContinuoutsShot;

import com.taltato.common.utils.ProductConfig;

/**
 * The SPRD burst: shots come from the ZSL queue, so it runs only with ZSL, one shot at a time.
 */
public class SprdContinuousShot extends BaseContinuousShot {
    @Override
    public boolean isContinuousShotSupported() {
        return ProductConfig.isSupportZSL && super.isContinuousShotSupported();
    }
}
