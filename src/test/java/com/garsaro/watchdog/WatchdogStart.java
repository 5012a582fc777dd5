package com.garsaro.watchdog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garsaro.watchdog.library.Main;
import com.garsaro.watchdog.library.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts Watchdog under Robolectric, its host here: Main through the manifest's launcher intent, then the host's part:
 * this JVM's own process in the running-process list, and the app's alarms fired so that the monitor samples this
 * machine's /proc twice, a few seconds apart. Prints what the Stats, Alerts and CPU tabs show. The README's start
 * command runs it.
 */
public class WatchdogStart extends WatchdogCase {

  /** the visible texts of a view and the views in it */
  private static String texts(View view) {
    // A hidden view adds nothing, nor do its children.
    if (view.getVisibility() != View.VISIBLE) {
      return "";
    }
    if (view instanceof TextView) {
      // Buttons are TextViews too and end the descent here. Two spaces keep neighbouring texts
      // apart.
      return ((TextView) view).getText() + "  ";
    }
    StringBuilder texts = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.append(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts.toString();
  }

  private static void print(String title, ViewGroup tab) {
    System.out.println("== " + title + " ==");
    if (tab instanceof ListView) {
      // List rows exist only once populateItems has run.
      shadowOf((ListView) tab).populateItems();
    }
    for (int i = 0; i < tab.getChildCount(); i++) {
      // Each child prints as one line; blank ones are dropped.
      String line = texts(tab.getChildAt(i)).replace('\n', ' ').trim();
      if (line.length() > 0) {
        System.out.println(line);
      }
    }
  }

  @Test
  public void start() throws Exception {
    // Importance 100 is IMPORTANCE_FOREGROUND.
    process(app.getPackageName(), ownPid(), 100);
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
    advance(0);
    // Real seconds pass between the two passes so that the /proc CPU counters change.
    Thread.sleep(3000);
    advance(15000);

    print("Stats", (ViewGroup) main.findViewById(R.id.basic_info));
    print("Alerts", (ViewGroup) main.findViewById(R.id.threshold_list));
    print("CPU", (ViewGroup) main.findViewById(R.id.cpu_usage));
  }
}
