/*
 * Status codes and optional hooks for storage packets; every default does nothing, and run returns
 * STATUS_OK unless overridden.
 */
package com.taltato.common.storage;

public interface StoragePacketCallback {
    int STATUS_OK = 0;
    int STATUS_WAIT_PROCESS = 1;
    int STATUS_FAIL = -1;
    default int run(Object... args) {
        return STATUS_OK;
    }

    default void process(StoragePacket packet) {
        // to do nothing;
    }


    default void postProcess(Object... args) {
        // to do nothing;
    }
}
