/*
 * Samples per-process cpu and memory figures from Linux /proc files. getAllSystemPids lists the
 * numeric /proc entries that are not keys of a given map of app processes. getCurrent reads each
 * pid's stat file for cpu ticks and its name, then its statm file for memory, and collects the
 * results in a SparseArray keyed by pid. A process whose stat file cannot be opened, for example
 * because it exited after being listed, is left out of the result instead of failing the whole
 * sample.
 */
package com.garsaro.watchdog.library.util;

import android.app.ActivityManager;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.regex.Pattern;

/**
 * Reads cpu and memory usage of processes from /proc
 * 
 */
public class ProcCpuInfo {
  private static final String TAG = "garsaro.mem";
  
  private static Pattern splitReg = Pattern.compile(" +");
  
  static Pattern pidFilter = Pattern.compile("\\d+");
  /**
   * ISO-8859-1 maps every byte to a character, and the REPLACE actions substitute any bad input,
   * so decoding a proc file does not throw.
   */
  private static final CharsetDecoder charset = Charset.forName("ISO8859_1").newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

  public static class ProcData {
    public int pid = 0;
    public int user = 0;
    public int kernel = 0;
    public int rss = 0;
    public int shared = 0;
    public int effecive = 0;
    /**
     * Stays -1 until a caller sets it; neither getCpu nor getMem assigns it.
     */
    public int importance = -1;
    public String name;
    public long starttime = 0L;
    
    public ProcData(int pid, int user, int kernel, int rss, String name, long procStartTime) {
      this.pid = pid;
      this.user = user;
      this.kernel = kernel;
      this.rss = rss;
      this.name = name;
      this.starttime = procStartTime;
    }
  }

  /**
   * Returns the pids found as all-digit names under /proc that have no entry in pidToInfo. For
   * example, if /proc holds 1, 42 and self and pidToInfo is keyed by 42, the result is [1].
   */
  public static int[] getAllSystemPids(final SparseArray<ActivityManager.RunningAppProcessInfo> pidToInfo) {
    File file = new File("/proc");
    String[] list = file.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return pidFilter.matcher(filename).matches() && pidToInfo.indexOfKey(Integer.parseInt(filename)) < 0;
      }
    });
    int[] pids = new int[list.length];
    for(int i=0;i<list.length;i++) {
      pids[i] = Integer.parseInt(list[i]);
    }
    return pids;
  }

  /**
   * @param pids the pids to read
   * @return cpu and memory data per pid, for the pids that could be read
   */
  public static SparseArray<ProcData> getCurrent(int[] pids) {
    SparseArray<ProcData> res = new SparseArray<ProcData>(pids.length);
    for (int i = 0; i < pids.length; i++) {
      int pid = pids[i];
      ProcData d = getCpu(pid);
      if (d != null) {
        // statm is read only when stat succeeded; if statm cannot be read or parsed, the rss taken
        // from stat is kept.
        getMem(pid, d);
        res.put(pid, d);
      }
    }
    return res;
  }

  private static ProcData getCpu(int pid) {
    StringBuilder b = new StringBuilder("/proc/");
    b.append(pid);
    File f = new File(b.toString());
    // f still points at the /proc/<pid> directory, whose modification time becomes starttime,
    // while the reader opens that directory's stat file.
    b.append("/stat");
    
    Reader fileReader;
    long lastModified;
    try {
      lastModified = f.lastModified();
      fileReader = new InputStreamReader(new FileInputStream(b.toString()), charset);
    } catch (FileNotFoundException e) {
      // the process may have exited
      return null;
    }

    BufferedReader r = new BufferedReader(fileReader, 256);
    try {
      String readLine = null;
      try {
        readLine = r.readLine();
        // The name is wrapped in parentheses and may itself contain spaces or ')', so the last ')'
        // marks where it ends.
        int nameEnd = readLine.lastIndexOf(')');
        // Skipping ') ' makes split[0] the state field, so index i holds stat field i+3; the limit
        // of 23 leaves everything after field 24 in the last element.
        String[] split = splitReg.split(readLine.substring(nameEnd + 2), 23);
        // Keeps the parentheses around the name; PackageHelper.cleanLinuxPidName strips them.
        String name = readLine.substring(readLine.indexOf('('), nameEnd + 1);
        // split[11] and split[12] are stat fields 14 and 15, utime and stime, counted in clock
        // ticks.
        int user = Integer.parseInt(split[11]);
        int kernel = Integer.parseInt(split[12]);
        // Field 24 is rss in pages; shifting left by 2 multiplies by 4, so 1500 becomes 6000.
        // getMem overwrites this value when statm can be read.
        int rss = Integer.parseInt(split[21]) << 2;
        return new ProcData(pid, user, kernel, rss, name, lastModified);
      } catch (NumberFormatException e) {
        Log.e(TAG, "NFE Reading " + readLine, e);
        return null;
      } catch (IOException e) {
        return null;
      }
    } finally {
      BaseUtil.closeStream(r);
    }
  }

  private static void getMem(Integer pid, ProcData data) {

    StringBuilder b = new StringBuilder("/proc/");
    b.append(pid);
    b.append("/statm");
    Reader fileReader;
    try {
      fileReader = new InputStreamReader(new FileInputStream(b.toString()), charset);
    } catch (FileNotFoundException e) {
      return;
    }
    BufferedReader r = new BufferedReader(fileReader, 32);
    try {
      String readLine = r.readLine();
      // statm lists sizes in pages, starting with total size, so index 1 is resident and index 2
      // is shared; the limit of 4 leaves the rest unsplit.
      String[] split = splitReg.split(readLine, 4);
      int rss = Integer.parseInt(split[1]);
      int shared = Integer.parseInt(split[2]);

      data.rss = rss << 2;
      data.shared = shared << 2;
      // Effective memory is resident minus shared, in the same units as rss; for example 6000 -
      // 2000 = 4000.
      data.effecive = data.rss - data.shared;
    } catch (NumberFormatException e) {
      return;
    } catch (IOException e) {
      return;
    } finally {
      BaseUtil.closeStream(r);
    }
  }
}
