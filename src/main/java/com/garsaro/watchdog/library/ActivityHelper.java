/*
 * Static helpers that show the app's informational dialogs: a change log built as HTML from
 * hard-coded release notes, a linkified upgrade feature list, and the About box from
 * AboutDialogBuilder, plus a reader that returns an asset file as text. showChangeLog compares a
 * caller-supplied number against a ladder of per-release constants and appends, newest first, each
 * listed release whose constant is above that number. It then renders the collected HTML in a
 * WebView inside an AlertDialog. None of the methods keep state between calls.
 */
package com.garsaro.watchdog.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.webkit.WebView;
import android.widget.TextView;

import com.garsaro.watchdog.library.util.BaseUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ActivityHelper {

  /**
   * LAST is the cutoff passed by the one-argument showChangeLog. Since V3_6_6 is set equal to it,
   * that call lists only the releases with larger constants: 43 and 44 pass the check, giving
   * 3.6.7 and 3.6.6.1.
   */
  private static final int LAST = 42;
  private static final int V3_6_0 = 28;
  private static final int V3_6_0_1 = 29;
  private static final int V3_6_0_2 = 30;
  private static final int V3_6_1 = 31;
  private static final int V3_6_1_1 = 32;
  private static final int V3_6_2 = 33;
  private static final int V3_6_3 = 35;
  private static final int V3_6_3_1 = 36;
  private static final int V3_6_5 = 39;
  private static final int V3_6_5_1 = 40;
  private static final int V3_6_6 = LAST;
  private static final int V3_6_6_1 = 43;
  private static final int V3_6_7 = 44;

  public static void showChangeLog(final Context ctx) {
    showChangeLog(ctx, LAST);
  }

  public static void showChangeLog(final Context context, int showHistory) {
    // Only an Activity context is used to show the dialog; any other context returns quietly
    // without showing anything.
    if (!(context instanceof Activity)) {
      return;
    }
    if (showHistory != 0) {
      StringBuilder changeLog = new StringBuilder();

      // The checks run from the highest constant down, so the finished log reads newest release
      // first.
      if (showHistory < V3_6_7) {
        newVersionString(changeLog, "3.6.7 (2/3/12)", new String[] { "Fixed single alert option.",
            "Fixed translation where Estonian was showing up while phone was set to English",
            "Updated missing translations",
            "Last update for 1.5 users. The app will remain available, but new UI features will require 1.6 or above.",
            "Collection of fixes for crashes reported by users" });
      }
      if (showHistory < V3_6_6_1) {
        newVersionString(changeLog, "3.6.6.1 (8/30/11)", new String[] { "Ad receiver fix" });
      }
      if (showHistory < V3_6_6) {
        newVersionString(changeLog, "3.6.6 (8/30/11)", new String[] { "Added option to get old status bar icons back.",
            "Added crash report option via email", "New translations to Japanese and French",
            "Added additional language codes for Norwegian", "Removed Internet permission from paid version",
            "Added more margin to desktop widget", "Added contact link to help menu" });
      }
      if (showHistory < V3_6_5_1) {
        newVersionString(changeLog, "3.6.5.1 (4/28/11)", new String[] { "Fix a Force Close when BlackList threshold"
            + " exceeded while on phone and notifications are disabled." });
      }
      if (showHistory < V3_6_5) {
        newVersionString(changeLog, "3.6.5 (4/27/11)", new String[] {
            "Added checkbox to preferences to only have a single alert instead of one per offending app.",

            "Changed the CPU view to use QuickAction type interface. Just single click on a row for options.",

            "Fixed a bug where blacklist kill would alert you when on phone, even with that option set to off.",
            "Removed Flurry Analytics.", "Optimized the CPU pane for both speed and memory usage.", "New icons.",

            "New translations to Estonian, Norwegian, Polish, Portuguese(Portugal), Slovene, Spanish, Sweedish, and Vietnamese.",

            "Added Clean all button to alert page to remove all alerts." });
      }
      if (showHistory < V3_6_3_1) {
        newVersionString(changeLog, "3.6.3.1 (04/18/11)", new String[] { "Minor patch to fix FC on Honeycomb." });
      }
      if (showHistory < V3_6_3) {
        newVersionString(changeLog, "3.6.3 (11/29/10)", new String[] {
            "Added checkbox to preferences to disable notification on the blacklist kill(full version only).",
            "Internal change in database persistence." });
      }
      if (showHistory < V3_6_2) {
        newVersionString(changeLog, "3.6.2 (11/8/10)", new String[] { "Added Italian translation by Marco R.",
            "Fixed the status bar icon's background.", "Clicks on the home screen widget will now take you to the CPU view.",
            "Added a Google Group. Click <a href='http://groups.google.com/group/watchdog-for-android'>here</a> to sign up." });
      }
      if (showHistory < V3_6_1_1) {
        newVersionString(changeLog, "3.6.1-1 (9/22/10)", new String[] { "Fix for 1.5 devices." });
      }
      if (showHistory < V3_6_1) {
        newVersionString(changeLog, "3.6.1 (9/21/10)", new String[] { "Danish translation by Lars K.", "Added sort by importance.",
            "Fixed regression for small screen devices for the home screen widget and CPU list view.",
            "Added a setup wizard to establish initial values. Press cancel to retain current values.",
            "CPU monitor optimization. Now with less memory usage.", "Add option for persistent notification in status bar.",
            "Widget tweaked to allow selection of what to display and the background transparency.", "Other minor bug fixes." });
      }
      if (showHistory < V3_6_0_2) {
        newVersionString(changeLog, "3.6.0-2 (9/1/10)", new String[] { "Update to not auto kill if the phone is on a "
            + "voice call. Bugs in some Android versions seemed to cause the call to drop." });
      }
      if (showHistory < V3_6_0_1) {
        newVersionString(changeLog, "3.6.0-1 (8/31/10)", new String[] { "Update to address FC on Sony Ericson and HTC Wildfire issues" });
      }

      // An empty log means no release passed its check, and no dialog is shown.
      if (changeLog.length() != 0) {
        // The closing tags go on the end of the builder and the opening tags are prefixed on the
        // next line, wrapping all release sections in one HTML document with white body text.
        changeLog.append("</body></html>");

        final String changeLogHtml = "<html><body style='color: white'>" + changeLog;

        WebView webView = new WebView(context);
        // With a null base URL the string is rendered directly as UTF-8 HTML.
        webView.loadDataWithBaseURL(null, changeLogHtml, "text/html", "utf-8", null);
        // A transparent background lets the white text show over the dialog's own background.
        webView.setBackgroundColor(Color.TRANSPARENT);
        new AlertDialog.Builder(context).setTitle(R.string.changeLog).setView(webView)
            .setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, null).show();
      }
    }
  }

  /**
   * Each release becomes a bold header followed by a list with one item per change. Change strings
   * are inserted without escaping, so markup inside them, such as the anchor in the 3.6.2 entry,
   * renders as a link.
   */
  private static void newVersionString(StringBuilder changeLog, String version, String[] changes) {
    changeLog.append("<font style='text-align: center; color=#ffaa00'><b>Version ").append(version).append(":</b></font><br><ul>");
    for (String change : changes) {
      changeLog.append("<li>").append(change).append("</li>\n");
    }
    changeLog.append("</ul>");
  }

  /**
   * Reads an asset through the context's AssetManager line by line, using a 512-character buffer.
   * Every line, including the last, is returned followed by '\n', and the builder itself is
   * returned as the CharSequence.
   */
  public static CharSequence readFile(Context activity, String file) {
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(activity.getAssets().open(file)), 512);
      String line;
      StringBuilder buffer = new StringBuilder();
      while ((line = in.readLine()) != null)
        buffer.append(line).append('\n');
      return buffer;
    } catch (IOException e) {
      // Any IOException from opening or reading gives an empty string, so a caller cannot tell a
      // failed read from an empty file.
      return "";
    } finally {
      // The reader is closed on both the success and failure paths.
      BaseUtil.closeStream(in);
    }
  }

  /**
   * Shows the upgrade feature text in a cancelable dialog with an OK button that only dismisses
   * it.
   */
  public static void showUpgradeList(final Context ctx) {

    TextView message = new TextView(ctx);
    final SpannableString spannedText = new SpannableString(ctx.getString(R.string.upgrade_feature_list));
    message.setText(spannedText);
    message.setPadding(5, 5, 5, 5);
    // Linkify works on the text already set, so it must run after setText. ALL turns web
    // addresses, email addresses, phone numbers and map addresses in the text into clickable
    // links.
    Linkify.addLinks(message, Linkify.ALL);

    new AlertDialog.Builder(ctx).setTitle(R.string.upgrade_feature).setCancelable(true)
        .setPositiveButton(ctx.getString(android.R.string.ok), null).setView(message).create().show();

  }

  public static void showAbout(final Context ctx) {

    // If the package lookup inside AboutDialogBuilder fails, the exception is swallowed and no
    // About box is shown.
    try {
      AlertDialog showDialog = AboutDialogBuilder.create(ctx);
      showDialog.show();
    } catch (PackageManager.NameNotFoundException e) {
      // Do nothing
    }
  }

}
