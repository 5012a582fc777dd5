/*
 * Configures crash reporting for the app's application class through ACRA annotations and marks
 * this build as not lite by overriding isLite to return false.
 */
package com.garsaro.watchdog;

import com.garsaro.watchdog.library.WatchdogApp;

import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * In NOTIFICATION mode ACRA first posts a status-bar notification from the notif resources, and
 * tapping it opens a dialog built from the dialog resources. The report carries only the five
 * listed fields.
 */
@ReportsCrashes(
        formKey = "",
        mode = ReportingInteractionMode.NOTIFICATION,
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifTitle = R.string.crash_notif_title,
        resNotifText = R.string.crash_notif_text,
        resDialogText = R.string.crash_dialog_text,
        resDialogTitle = R.string.crash_dialog_title,
        resToastText = R.string.crash_toast_text,
        resNotifIcon = android.R.drawable.stat_notify_error,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        mailTo = "bugs@mailhost.example",
        customReportContent = {
                ReportField.PACKAGE_NAME,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.STACK_TRACE
        }
)
public class WatchdogApplication extends WatchdogApp {

    @Override
    public boolean isLite() {
        // Unconditional, so every caller of isLite on this class gets false.
        return false;
    }
}
