/*
 * Callback that Observable invokes with the newly stored value.
 */
package com.taltato.common.executor;

public interface Observer<T> {
    void onValueChanged(T value);
}
