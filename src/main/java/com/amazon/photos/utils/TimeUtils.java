package com.amazon.photos.utils;

public class TimeUtils {
  /**
   * Make the current thread sleep for the specified duration.
   *
   * @param time sleep duration in millisecond
   */
  public static void sleep(long time) {
    long startTime = System.currentTimeMillis();
    long inc = time + startTime - System.currentTimeMillis();
    // Zero or negative time skips the loop; otherwise it repeats until the full duration since
    // startTime has passed.
    while (inc > 0) {
      try {
        Thread.sleep(inc);
        // recompute the time still remaining from the original start
        inc = time + startTime - System.currentTimeMillis();
      } catch (InterruptedException ignored) {
      }
    }
  }
}
