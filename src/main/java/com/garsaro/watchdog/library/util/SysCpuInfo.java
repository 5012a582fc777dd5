/*
 * Parses the aggregate cpu line of /proc/stat into tick counters for each category plus a total.
 * readCpuInfo serves both getCpu, which reads /proc/stat live, and getHistoricCpu, which reads a
 * saved file. putHistoricCpu writes out the raw line kept in SysData.string, so a saved sample can
 * be parsed back the same way.
 */
package com.garsaro.watchdog.library.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.regex.Pattern;

/**
 * Reads the system wide cpu counters from /proc/stat
 * 
 */
public class SysCpuInfo {
  private static final String TAG = "garsaro.mem";

  private static Pattern splitReg = Pattern.compile(" +");

  private static final CharsetDecoder charset = Charset.forName("ISO8859_1").newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

  public static class SysData {
    /**
     * The unparsed line, kept so that putHistoricCpu can write it back out in /proc/stat form.
     */
    public String string;
    public long user = 0;
    public long nice = 0;
    public long kernel = 0;
    public long idle = 0;
    public long ioWait = 0;
    public long irq = 0;
    public long softIrq = 0;
    /**
     * Sum of every counter on the line, including any that come after softIrq.
     */
    public long tickCount = 0;
  }

  public static SysData getCpu() {
    FileInputStream fileStream;
    try {
      fileStream = new FileInputStream("/proc/stat");
    } catch (FileNotFoundException e1) {
      Log.w(TAG, "", e1);
      return null;
    }
    return readCpuInfo(fileStream);
  }
  
  public static void putHistoricCpu(FileOutputStream f, SysData d) {
    PrintStream p = new PrintStream(f);
    try {
      // println writes a single line, and that line is all readCpuInfo reads back.
      p.println(d.string);
    } finally {
      BaseUtil.closeStream(p);
    }
  }

  
  public static SysData getHistoricCpu(FileInputStream f) {
    return readCpuInfo(f);
  }
  
  
  static SysData readCpuInfo(FileInputStream file) {
    BufferedReader r = new BufferedReader(new InputStreamReader(file, charset), 128);

    try {
      String readLine = null;
      try {
        readLine = r.readLine();
        if(readLine==null) {
          return null;
        }
        // Splitting "cpu  10 0 5 80 3 1 1" on runs of spaces puts the label at index 0 and the
        // counters from index 1 on.
        String[] split = splitReg.split(readLine);
        // Requires the label plus seven counters; a shorter line returns null instead of indexing
        // past the end.
        if (split.length < 8) {
          return null;
        }
        SysData data = new SysData();
        data.string = readLine;
        data.user = Long.parseLong(split[1]);
        data.nice = Long.parseLong(split[2]);
        data.kernel = Long.parseLong(split[3]);
        data.idle = Long.parseLong(split[4]);
        data.ioWait = Long.parseLong(split[5]);
        data.irq = Long.parseLong(split[6]);
        data.softIrq = Long.parseLong(split[7]);

        // Starts at 1 to skip the label; for the line above, tickCount is 10+0+5+80+3+1+1 = 100.
        for (int i = 1; i < split.length; i++) {
          data.tickCount += Long.parseLong(split[i]);
        }

        return data;
      } catch (NumberFormatException e) {
        // A bad number is logged and then falls through to the final return null.
        Log.w(TAG, "NFE reading " + readLine, e);
      } catch (IOException e) {
        Log.w(TAG, "", e);
        return null;
      }
    } finally {
      BaseUtil.closeStream(r);
    }
    return null;
  }

}
