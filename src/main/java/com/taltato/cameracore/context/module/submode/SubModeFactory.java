/*
 * Abstract factory: each subclass builds the sub-mode for a mode number, giving it the module
 * reference and requester.
 */
package com.taltato.cameracore.context.module.submode;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;

public abstract class SubModeFactory {
    public abstract SubModeInterface create(int mode, IModuleReference moduleReference, IModuleRequester moduleRequester);
}
