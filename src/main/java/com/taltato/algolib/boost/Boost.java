/*
 * Loads the BoostAlgo native library and exposes its core-binding calls.
 */
package com.taltato.algolib.boost;

public class Boost {

  static {
    System.loadLibrary("BoostAlgo");
  }

  public static native void clearBinds();

  public static native void bindCores(int[] cores);
}
