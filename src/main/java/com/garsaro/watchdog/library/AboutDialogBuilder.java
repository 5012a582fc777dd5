package com.garsaro.watchdog.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.widget.TextView;

import java.util.Locale;

/**
 * Creates an About box for any app.
 * 
 * This class builds a dialog with the applications name, version, locale and
 * copyright info.
 * 
 */
public class AboutDialogBuilder {

  /**
   * Creates an About dialog for the current activity.
   * 
   * @param context
   *          the calling activity or context
   * @return An AlertDialog that can be shown by the caller.
   */
  public static AlertDialog create(Context context) throws PackageManager.NameNotFoundException {
    // Throws NameNotFoundException to the caller; showAbout in ActivityHelper swallows it, so no
    // dialog appears.
    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
        PackageManager.GET_META_DATA);
    // versionName can be null, and String.format then prints the literal "null" in the version
    // line.
    String versionInfo = pInfo.versionName;
    String aboutTitle = String.format("关于 %s", context.getString(R.string.app_name));
    String versionString = String.format("版本: %s", versionInfo);
    String localeString = String.format("本地: %s", Locale.getDefault());
    String aboutText = "Copyright Example Apps, 2010";

    TextView message = new TextView(context);
    final SpannableString spannedText = new SpannableString(aboutText);

    message.setPadding(5, 5, 5, 5);
    // Plain string concatenation, so the dialog shows the text of spannedText and none of its
    // spans.
    message.setText(versionString + "\n" + localeString + "\n\n" + spannedText);

    AlertDialog aboutDialog = new AlertDialog.Builder(context).setTitle(aboutTitle).setCancelable(true).setIcon(
        R.drawable.icon).setPositiveButton(context.getString(android.R.string.ok), null).setView(message).create();

    return aboutDialog;
  }
}
