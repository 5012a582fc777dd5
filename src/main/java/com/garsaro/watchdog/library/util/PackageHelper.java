package com.garsaro.watchdog.library.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.garsaro.watchdog.library.R;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper class to look up package info quickly, with cached names and icons
 * 
 */
public class PackageHelper {
  // purge after 1 minute
  private static final long DELAY_BEFORE_PURGE = 1L * 60L * 1000L;

  private Application app;

  /**
   * Names are shared by all instances and never cleared, so a name or fallback found once stays
   * for the life of the process.
   */
  private static final HashMap<String, String> sNameMap = new HashMap<String, String>();
  /**
   * Icons are removed only by the purge timer or clearCaches.
   */
  private static final ConcurrentHashMap<String, Drawable> sSoftIconMap = new ConcurrentHashMap<String, Drawable>(60);  // initial capacity for 60 processes

  private HashMap<String, String> processNameMap = new HashMap<String, String>();
  /**
   * Bound to the looper of the thread that constructs this helper, so that thread needs a Looper
   * and the purge runs on it.
   */
  private final Handler purgeHandler = new Handler();

  private final Runnable purger = new Runnable() {
    public void run() {
      clearCache();
    }
  };

  /**
   * This class wraps icon and name lookup in a cache, and a simple system process list
   * 
   * @param app an application object to use when looking up icons and labels for packages
   */
  public PackageHelper(Application app) {
    this.app = app;
    // These names count as system processes in isSysemProcess and supply the label when the
    // package manager does not know them.
    processNameMap.put("system", app.getString(R.string.no_lookup_text_system));
    processNameMap.put("android.process.acore", app.getString(R.string.no_lookup_text_android_process_acore));
    processNameMap.put("com.android.inputmethod.voice", app.getString(R.string.no_lookup_text_com_android_inputmethod_voice));
    processNameMap.put("com.android.inputmethod.latin", app.getString(R.string.no_lookup_text_com_android_inputmethod_latin));
    processNameMap.put("com.google.process.gapps", app.getString(R.string.no_lookup_text_com_google_process_gapps));
    processNameMap.put("android.process.media", app.getString(R.string.no_lookup_text_android_process_media));
    processNameMap.put("com.android.defcontainer", app.getString(R.string.no_lookup_text_com_android_defcontainer));
  }

  /**
   * Returns true if the process is a system process
   * 
   * @param processName the process name
   * @param importance the process importance
   * @return true if the process is a linux process, has no name, or is in our list of system processes
   */
  public boolean isSysemProcess(String processName, int importance) {
    // A null name counts as system.
    return (importance == ImportanceHelper.LINUX_PROC_IMP) || processName == null || processNameMap.containsKey(processName);
  }
  
  public boolean isSysemProcess(String processName, ProcCpuInfo.ProcData details) {
    return isSysemProcess(processName, details.importance);
  }
  

  /**
   * Look up a friendly application name for a process name
   * 
   * @param processName the package or process name
   * @return a user friendly application label or processName if no label can be found
   */
  public String getName(String processName) {
    // Each lookup pushes the icon purge a minute further out; names are not purged.
    resetPurgeTimer();
    return performProcessNameLookup(processName);
  }

  // getName helper
  private String performProcessNameLookup(String packageName) {
    PackageManager packageManager = app.getPackageManager();

    // A failed lookup is cached too, with its fallback as the name, so the package manager is
    // asked at most once per name.
    String name = sNameMap.get(packageName);

    if (name == null) {
      try {
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        String label = packageManager.getApplicationLabel(applicationInfo).toString();
        sNameMap.put(packageName, label);
        name = label;
      }

      catch (PackageManager.NameNotFoundException e) {
        // fall back to the hard coded system process names, then to the package name itself
        String sys = processNameMap.get(packageName);
        sys = (sys != null ? sys : packageName);
        sNameMap.put(packageName, sys);
        name = sys;
      }
    }
    return name;
  }

  /**
   * Linux process names from /proc/PID come wrapped in parenthesies, this removes them.
   * 
   * @param processName
   * @return a cleansed process name
   */
  public static String cleanLinuxPidName(String processName) {
    // Removes every parenthesis, also any inside the name: "(a(b))" gives "ab".
    return processName.replace("(", "").replace(")", "");
  }
  

  /**
   * Look up the icon for a process, cached
   * 
   * @param processName the package or process name
   * @return the application icon, or the default activity icon if none can be found
   */
  public Drawable getIcon(String processName) {
    resetPurgeTimer();
    Drawable d = sSoftIconMap.get(processName);
    if (d == null) {
      d = performIconLookup(processName);
      // cache it
      sSoftIconMap.put(processName, d);
    }
    return d;
  }

  // getIcon helper
  private Drawable performIconLookup(String packageName) {

    PackageManager pm = app.getPackageManager();
    Drawable d;
    try {
      Drawable icon = pm.getApplicationIcon(packageName);
      // 48 dp, converted to pixels in resize.
      d = resize(app, 48, 48, icon);
    } catch (PackageManager.NameNotFoundException e) {
      // fail safe icon
      d = pm.getDefaultActivityIcon();
    }
    return d;
  }
  
  /**
   * Helper to convert a drawable to a bitmap
   * 
   * @param draw a drawable
   * @return the drawable represented as a bitmap
   */
  public static Bitmap drawableToBitmap(Drawable draw) {
    // A BitmapDrawable gives back its own bitmap. Other drawables are drawn at intrinsic size,
    // which must be positive for createBitmap.
    Bitmap bitmap;
    if (draw instanceof BitmapDrawable) {
      bitmap = ((BitmapDrawable) draw).getBitmap();
    } else {
      bitmap = Bitmap.createBitmap(draw.getIntrinsicWidth(), draw.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      draw.setBounds(new Rect(0, 0, draw.getIntrinsicWidth(), draw.getIntrinsicHeight()));
      draw.draw(canvas);
    }
    return bitmap;
  }

  /**
   * Helper to resize a icon
   * 
   * @param ctx a context
   * @param newWidht the new width
   * @param newHeight the new height
   * @param bdImage the icon drawable
   * @return the icon resized
   */
  public static BitmapDrawable resize(Context ctx, float newWidht, float newHeight, Drawable bdImage) {

    float dp = ctx.getResources().getDisplayMetrics().density;
    // Adding 0.5 rounds to the nearest pixel: at density 1.5, 48 * 1.5 + 0.5 = 72.5 gives 72.
    int width = (int) (newWidht * dp + 0.5f);
    int height = (int) (newHeight * dp + 0.5f);

    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // Stretches the icon to fill the whole square, so aspect ratio is not kept. This changes the
    // bounds of the passed drawable.
    bdImage.setBounds(new Rect(0, 0, width, height));
    bdImage.draw(canvas);
    return new BitmapDrawable(bitmap);
  }

  /**
   * Clear the icon cache if an icon needs to be re-looked up for some reason
   */
  private void clearCache() {
    // Only icons are cleared; names stay.
    Log.e("CACHE", "cleared");
    sSoftIconMap.clear();
  }
  
  /**
   * Clear out the static constant icon cache
   */
  public static void clearCaches() {
    Log.e("CACHE", "cleared2");
    sSoftIconMap.clear();
  }

  private void resetPurgeTimer() {
    // Removing first keeps at most one purge pending.
    purgeHandler.removeCallbacks(purger);
    purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
  }

}
