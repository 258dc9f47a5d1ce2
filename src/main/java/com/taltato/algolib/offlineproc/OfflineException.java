/*
 * Unchecked exception type for offline processing errors; it declares no members of its own.
 */
package com.taltato.algolib.offlineproc;

public class OfflineException extends RuntimeException {


}
