/*
 * Debug screen that runs the power service dump, counts the wake lock entries listed in it, and
 * lets the user email the raw dump. Pressing go calls reportLocks() to capture the output lines,
 * stores them in reportLocks, enables the report button, and shows how many entries
 * reportLocks(List) parsed from them. The report button later joins those stored lines into an
 * email body, so it has content only after go has filled the list.
 */
package com.garsaro.watchdog.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsaro.watchdog.library.util.BaseUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for showing wakelock status details
 * 
 * 
 */
public class DebugLockShow extends Activity implements View.OnClickListener {
  /**
   * report starts disabled and is enabled only after a capture completes without throwing.
   */
  Button report;
  TextView status;
  List<String> reportLocks;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.debug_view);
    report = (Button) findViewById(R.id.report);
    report.setEnabled(false);
    status = (TextView) findViewById(R.id.status);
    status.setText("press go");

    Button button = (Button) findViewById(R.id.go);
    button.setOnClickListener(this);

    report.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The email body is the captured dump itself, one line per entry, not the parsed lock
        // list.
        if (reportLocks != null) {
          StringBuilder body = new StringBuilder();
          for (String lockLine : reportLocks) {
            body.append(lockLine);
            body.append("\n");
          }
          Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
          emailIntent.setType("text/plain");
          emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@watchdog.example" });
          emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Lock Report");
          emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());

          startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        }

      }

    });

  }

  @Override
  public void onClick(View v) {
    try {
      // If capturing throws, report stays disabled, and the catch below shows only the exception's
      // class name in status.
      report.setEnabled(false);
      
      
      reportLocks = reportLocks();

      report.setEnabled(true);

      List<MonitorService.WakeLockItem> wakeLocks = reportLocks(reportLocks);
      status.setText(wakeLocks.size() + " locks found.");

    } catch (Throwable e) {
      status.setText("Failure: " + e.getClass().getName());
    }
  }

  /**
   * Scans for a line containing "mLocks.size" and treats the following lines, up to the next blank
   * one, as lock entries. Each entry is split on whitespace, and the second and third tokens
   * become type and name. For "  TYPE name extra" the split gives ["", "TYPE", "name", "extra"],
   * so the type is TYPE and the name is name. Lines with fewer than three tokens are skipped.
   */
  public static List<MonitorService.WakeLockItem> reportLocks(List<String> locks) {
    List<MonitorService.WakeLockItem> running = new ArrayList<MonitorService.WakeLockItem>();
    boolean inLocks = false;
    for (String readLine : locks) {
      // The blank check runs before the inLocks check, so the blank line that ends a section is
      // never parsed as an entry.
      if(readLine.trim().equals("")) {
        inLocks = false;
      }
      if (inLocks) {
        String[] split = readLine.split("\\s+");
        if (split.length > 2) {
          MonitorService.WakeLockItem item = new MonitorService.WakeLockItem();
          item.type = split[1];
          item.name = split[2];
          running.add(item);
        }
        
      } else if (readLine.contains("mLocks.size")) {
        // The header line itself is not parsed; only the lines after it are.
        inLocks = true;
      }
    }
    return running;

  }

  /**
   * Reads the output of the power service dump.
   * 
   * @return the output lines, or an empty list if the dump could not be started
   */
  public static List<String> reportLocks() {
    
    // An empty list comes back when the command cannot be started. A failure while reading raises
    // an unchecked exception instead, which onClick catches.
    Process exec;
    List<String> locks = new ArrayList<String>();
    try {
      exec = Runtime.getRuntime().exec("/system/bin/dumpsys power");
    } catch (IOException e) {
      return locks;
    } catch (SecurityException e) {
      return locks;
    }
    try {
      InputStream inputStream = exec.getInputStream();

      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      String readLine = reader.readLine();
      // Output lines are kept in the order they were printed, which the section parser depends on.
      while (readLine != null) {
        locks.add(readLine);
        readLine = reader.readLine();
      }

    } catch (IOException e) {
      throw new RuntimeException();
    } finally {
      // All three process streams are closed and the process is destroyed, whether reading
      // succeeded or failed.
      BaseUtil.closeStream(exec.getInputStream());
      BaseUtil.closeStream(exec.getErrorStream());
      BaseUtil.closeStream(exec.getOutputStream());
      exec.destroy();
    }
    return locks;

  }
}
