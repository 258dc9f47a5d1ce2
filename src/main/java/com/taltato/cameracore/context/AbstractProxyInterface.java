/*
 * Declares a tag field and one abstract bind method that takes varargs.
 */
package com.taltato.cameracore.context;

public abstract class AbstractProxyInterface {
    public final String TAG = "BaseProxyInterface";
    public abstract void tryToBindRemote(Object... params);
}
