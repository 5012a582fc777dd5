package com.garsaro.watchdog.acra;

import android.content.Context;

/**
 * Sends crash reports as an e-mail to the mailTo address of the application's ReportsCrashes, through ACRA's own
 * e-mail sender.
 * 
 */
public class EmailIntentSender extends org.acra.sender.EmailIntentSender {

  public EmailIntentSender(Context ctx) {
    super(ctx);
  }
}
