package com.garsaro.watchdog.library.util;

import android.content.Context;

import com.garsaro.watchdog.library.R;

import java.util.HashMap;

/**
 * Helper class to abstract the importance map for users
 * 
 */
public class ImportanceHelper {
  public static final int NEW_PROC_IMP = 0; // newly added processes and ones we do not know the importance of have this
  public static final int LINUX_PROC_IMP = 10000; // linux processes are assigned this importance number

  /**
   * Keys are raw importance numbers; any number not listed falls back to the unknown text in
   * getImportance.
   */
  private static final HashMap<Integer, Integer> importanceMap = new HashMap<Integer, Integer>();
  static {
    importanceMap.put(LINUX_PROC_IMP, R.string.OS);
    importanceMap.put(400, R.string.Background);
    importanceMap.put(130, R.string.perceptible);
    importanceMap.put(500, R.string.Idle);
    importanceMap.put(100, R.string.Foreground);
    importanceMap.put(300, R.string.Service);
    importanceMap.put(200, R.string.Visible);
  }

  /**
   * Get the importance text for a process based on its importance int
   * 
   * @param imporance the process importance
   * @param ctx a Context
   * @return a human readable and user translated string describing the importance
   */
  public static String getImportance(int imporance, Context ctx) {
    // For example, 230 gives the unknown text followed by "-230".
    Integer string = importanceMap.get(imporance);
    if (string == null) {
      // unknown importance number, show it next to the generic text
      return ctx.getString(R.string.unknown_importance) + "-" + imporance;
    } else {
      return ctx.getString(string.intValue());
    }
  }

  /**
   * Return true is the importance number represents a background process
   * 
   * @param importance the importance number
   * @return true if the number represents a background process type
   */
  public static boolean isBackground(int importance) {
    // For example, 200, 300, 400 and 500 are background. 0, 100, 130 and LINUX_PROC_IMP are not,
    // though any other number above 10000 is.
    return importance >= 200 && importance != LINUX_PROC_IMP;
  }
}
