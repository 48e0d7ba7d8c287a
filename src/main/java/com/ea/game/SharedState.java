/*
 * Static state shared across the package and built once at class load: two empty short arrays, a
 * counter, a string buffer, a five-element int array with named indexes 0 to 4, and two logging
 * hooks with empty bodies.
 */
package com.ea.game;

import com.ea.sdk.SdkString;

public class SharedState {

  static final short[] EMPTY_SHORT_ARRAY  = new short[0];
  static final short[] EMPTY_SHORT_ARRAY_2 = new short[0];
  static int counter = 0;

  private static Object cachedObject = null;
  static SdkString buffer = new SdkString(100, 1);
  public static int[] slots = {0, 0, 0, 0, 0};

  /** Error logging hook; does nothing. */
  public static void logError(String msg, Exception e) {
  }

  /** Value logging hook; does nothing. */
  public static void logValue(Object value) {
  }

  public static void setCachedObject(Object obj) {
    cachedObject = obj;
  }

  /**
   * These indexes are mutable public ints, so readers see whatever value was last assigned.
   */
  public static int INDEX_0 = 0;
  public static int INDEX_1 = 1;
  public static int INDEX_2 = 2;
  public static int INDEX_3 = 3;
  public static int INDEX_4 = 4;

}
