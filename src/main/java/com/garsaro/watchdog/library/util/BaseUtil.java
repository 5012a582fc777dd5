package com.garsaro.watchdog.library.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers shared by the monitor and the screens
 * 
 */
public class BaseUtil {

  /**
   * Closes a stream or reader quietly
   * 
   * @param stream the stream to close, may be null
   */
  public static void closeStream(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
        // nothing left to do with it
      }
    }
  }

  /**
   * Turns a colour preference, a hex AARRGGBB string such as "ff00ffff", into a colour int
   * 
   * @param color the hex string
   * @return the colour
   */
  public static int getColor(String color) {
    return (int) Long.parseLong(color, 16);
  }
}
