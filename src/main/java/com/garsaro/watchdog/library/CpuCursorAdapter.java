/*
 * Binds rows of a process cursor to list row views, showing each process's icon, display name, CPU
 * share, memory, importance label, age and whitelist or blacklist marker. newView inflates a row
 * through the superclass and caches its child views in a ViewHolder tag. bindView then fills those
 * cached views from the cursor's current row, so the findViewById lookups happen once per row view
 * rather than on every bind. Names and icons come from the WatchdogApp helper, and name colors
 * come from the default shared preferences, read again on every bind.
 */
package com.garsaro.watchdog.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.garsaro.watchdog.library.util.BaseUtil;
import com.garsaro.watchdog.library.util.ImportanceHelper;

import java.text.NumberFormat;

public class CpuCursorAdapter extends ResourceCursorAdapter {
  final NumberFormat f = NumberFormat.getPercentInstance();
  final NumberFormat numberF = NumberFormat.getInstance();
  private WatchdogApp app;
  SharedPreferences defaultSharedPreferences;

  public CpuCursorAdapter(WatchdogApp context, int layout, Cursor c) {
    // Passing false turns off auto-requery, so content changes in the cursor do not refresh the
    // list by themselves.
    super(context, layout, c, false);
    app = context;

    // CPU is shown with exactly one decimal, so a cpu value of 0.034 displays as "3.4%".
    f.setMinimumFractionDigits(1);
    f.setMaximumFractionDigits(1);

    // Memory is shown with exactly one decimal before the "MB" suffix.
    numberF.setMinimumFractionDigits(1);
    numberF.setMaximumFractionDigits(1);

    defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Caches a row's child views and, after binding, that row's process id, name and importance, so
   * they can be read back from the view's tag.
   */
  static public class ViewHolder {
    public ImageView blackList;
    public ImageView whiteList;

    public TextView mem;
    public TextView importance;
    public TextView cpu;
    public TextView displayName;
    public ImageView icon;

    public String processName;

    public int processId;
    public int importanceNum;
    public TextView time;

  }

  /**
   * Each new row view gets its ViewHolder here. bindView relies on this tag being present.
   */
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View newView = super.newView(context, cursor, parent);

    ImageView icon = (ImageView) newView.findViewById(R.id.icon);
    TextView displayName = (TextView) newView.findViewById(R.id.pname);
    TextView cpu = (TextView) newView.findViewById(R.id.cpu);
    TextView importance = (TextView) newView.findViewById(R.id.cpuImportance);
    TextView mem = (TextView) newView.findViewById(R.id.memUsage);
    ImageView white = (ImageView) newView.findViewById(R.id.whiteList);
    ImageView black = (ImageView) newView.findViewById(R.id.blackListIcon);
    TextView time = (TextView) newView.findViewById(R.id.time);

    ViewHolder wrapper = new ViewHolder();
    wrapper.time = time;
    wrapper.icon = icon;
    wrapper.displayName = displayName;
    wrapper.cpu = cpu;
    wrapper.importance = importance;
    wrapper.mem = mem;

    wrapper.whiteList = white;
    wrapper.blackList = black;

    newView.setTag(wrapper);

    return newView;
  }

  public void bindView(View view, Context context, Cursor cursor) {
    ViewHolder tag = (ViewHolder) view.getTag();

    int processId = cursor.getInt(cursor.getColumnIndex("_id"));
    String processName = cursor.getString(cursor.getColumnIndex("processName"));

    int meminK = cursor.getInt(cursor.getColumnIndex("mem_eff"));
    long startTime = cursor.getLong(cursor.getColumnIndex("starttime"));
    // mem_eff is in kilobytes, and dividing by 1024.0 gives megabytes: 51200 becomes 50.0 and
    // shows as "50.0MB".
    double memUsed = meminK / 1024.0;

    tag.processId = processId;
    tag.processName = processName;

    // The cpu column holds a fraction; the percent format multiplies it by 100.
    tag.cpu.setText(f.format(cursor.getDouble(cursor.getColumnIndex("cpu"))));
    tag.mem.setText(numberF.format(memUsed) + "MB");

    int importNum = cursor.getInt(cursor.getColumnIndex("importance"));
    tag.importance.setText(ImportanceHelper.getImportance(importNum, context));
    tag.importanceNum = importNum;

    String displayName = app.getHelper().getName(processName);
    boolean background = ImportanceHelper.isBackground(importNum);
    boolean sysemProcess = app.getHelper().isSysemProcess(processName, importNum);

    final Drawable icon = app.getHelper().getIcon(processName);

    tag.icon.setImageDrawable(icon);
    tag.displayName.setText(displayName);

    // The hard-coded strings apply only when a preference is unset. Because they are read on each
    // bind, a color change shows the next time rows are bound.
    int bgColor = BaseUtil.getColor(defaultSharedPreferences.getString("bg_color", "ff00ffff"));
    int systemColor = BaseUtil.getColor(defaultSharedPreferences.getString("sys_color", "ffffffff"));
    int fgColor = BaseUtil.getColor(defaultSharedPreferences.getString("fg_color", "ff00ff00"));

    // A system process gets the system color even when it is also background. Otherwise background
    // processes get the background color, and all others get the foreground color.
    if (sysemProcess) {
      tag.displayName.setTextColor(systemColor);
    } else if (background) {
      tag.displayName.setTextColor(bgColor);
    } else {
      tag.displayName.setTextColor(fgColor);
    }

    long now = System.currentTimeMillis();
    // The age is shown only when a start time is recorded and lies in the past. Otherwise the view
    // is made INVISIBLE, which keeps its layout space.
    if (startTime != 0 && now - startTime > 0) {
      tag.time.setText(makeElapsedString(startTime));
      tag.time.setVisibility(TextView.VISIBLE);
    } else {
      tag.time.setVisibility(TextView.INVISIBLE);
    }

    boolean white = cursor.getInt(cursor.getColumnIndex("is_whitelist")) == 1;
    boolean black = cursor.getInt(cursor.getColumnIndex("is_blacklist")) == 1;
    // Both markers are reset first because row views are reused and could still show a previous
    // row's marker. The blacklist view may be absent from the layout, hence the null checks.
    if (tag.blackList != null) {
      tag.blackList.setVisibility(ImageView.INVISIBLE);
    }
    tag.whiteList.setVisibility(ImageView.INVISIBLE);
    // The whitelist marker wins, so a row flagged both white and black shows only the white icon.
    if (white) {
      tag.whiteList.setVisibility(ImageView.VISIBLE);
    } else if (black) {
      if (tag.blackList != null) {
        tag.blackList.setVisibility(ImageView.VISIBLE);
      }
    }

  }

  /**
   * The parameter is a start timestamp, not a duration. It is formatted relative to now in
   * abbreviated form, and a minimum resolution of 0 lets spans under a minute be shown in seconds.
   */
  private CharSequence makeElapsedString(long elapsed) {
    return DateUtils.getRelativeTimeSpanString(elapsed, System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE);
  }

}
