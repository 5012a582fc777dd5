/*
 * Activity listing the processes whose processList row has is_blacklist set, ordered by display
 * name, with each row's icon and blacklist threshold. Tapping a row opens a number picker to
 * change that process's threshold. Long-pressing opens a context menu titled with the process
 * name, whose entry removes the process from the blacklist. Both changes go through
 * ProcessPersister and are followed by fillData, which re-queries and installs a fresh adapter so
 * the list shows the change at once. The database comes from the WatchdogApp application object.
 */
package com.garsaro.watchdog.library;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.garsaro.watchdog.library.database.ProcessPersister;
import com.garsaro.watchdog.library.numberpicker.NumberPicker;

import java.text.NumberFormat;

public class BlackListViewer extends ListActivity {
  private static final int DELETE_ID = 0;
  private Cursor mCursor;
  /**
   * The percent format keeps its default fraction digits, so stored thresholds display as whole
   * percentages.
   */
  final NumberFormat f = NumberFormat.getPercentInstance();

  private SQLiteDatabase getDb() {
    WatchdogApp theApp = (WatchdogApp) getApplication();
    return theApp.getWritableDatabase();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.blacklist_list);

    registerForContextMenu(getListView());

    ListView listView = getListView();

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id is the row's _id column, which the cursor adapter supplies as the item id.
        editBlacklist(id);
      }

    });

    fillData();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // mCursor is null only if fillData never ran. Otherwise the latest cursor is released from
    // activity management and closed.
    if (mCursor != null) {
      stopManagingCursor(mCursor);
      mCursor.close();
    }
  }

  private void fillData() {
    // The query selects all columns, so both the _id the adapter needs and the fields read by the
    // binder are present.
    mCursor = getDb().query("processList", null, "is_blacklist=1", null, null, null, "displayName");

    startManagingCursor(mCursor);
    final WatchdogApp app = (WatchdogApp) getApplication();

    String[] from = new String[] { "displayName", "processName", "blacklist_thresh" };
    // processName is bound to the icon ImageView rather than to text; the view binder below
    // handles that pairing.
    int[] to = new int[] { R.id.pname, R.id.icon, R.id.black_threshold };

    // Create a cursor adapter to display the blacklisted processes
    SimpleCursorAdapter notes = new SimpleCursorAdapter(this, R.layout.lv_blacklist, mCursor, from, to);
    // The binder returns true for the two columns it draws itself. For displayName it returns
    // false, so the adapter's default text binding fills R.id.pname.
    notes.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

      public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        final int pnameIndex = cursor.getColumnIndex("processName");
        final int percentIndex = cursor.getColumnIndex("blacklist_thresh");

        if (pnameIndex == columnIndex) {
          ImageView iv = (ImageView) view;

          final String processName = cursor.getString(pnameIndex);
          final Drawable icon = app.getHelper().getIcon(processName);
          iv.setImageDrawable(icon);
          return true;
        } else if (percentIndex == columnIndex) {
          TextView tv = (TextView) view;
          // The threshold is stored as a whole percent and is divided by 100 for the percent
          // format: 75 becomes 0.75 and shows as "75%".
          Double perc = cursor.getDouble(percentIndex);
          tv.setText(f.format(perc / 100.0));
          return true;
        }
        return false;

      }

    });

    setListAdapter(notes);

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

    // The row is looked up again by id with a bound argument. If it is missing, neither a title
    // nor the delete item is added, so the menu offers nothing.
    Cursor cursor = getDb().query("processList", null, "_id=?", new String[] { Long.toString(info.id) }, null, null, null);

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        String name = cursor.getString(cursor.getColumnIndex("displayName"));
        menu.setHeaderTitle(name);
        menu.add(0, DELETE_ID, 0, R.string.black_menu_delete);
      }
      cursor.close();
    }

  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    // Only DELETE_ID is handled here; any other item goes to the superclass.
    switch (item.getItemId()) {

    case DELETE_ID: {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      // info.id is the same row _id used by the list, and the list is reloaded right after
      // removal.
      ProcessPersister.removeBlackList(this, info.id);
      fillData();
      handled = true;
      break;
    }

    default:
      handled = super.onContextItemSelected(item);
      break;
    }
    return handled;

  }

  protected void editBlacklist(final long id) {

    // The current threshold preloads the picker, so pressing OK without changes saves the same
    // value again.
    int oldperc = ProcessPersister.getBlackListPerc(this, id);
    final NumberPicker numberPicker = new NumberPicker(this);
    numberPicker.setCurrent(oldperc);
    AlertDialog create = new AlertDialog.Builder(this).setTitle(getString(R.string.blacklist_threshold)).setCancelable(true)
        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            numberPicker.clearFocus();
            int perc = numberPicker.getCurrent();

            // The new threshold is saved for the same row id, then fillData reloads the list to
            // show it.
            ProcessPersister.addBlackList(BlackListViewer.this, id, perc);
            fillData();
          }
        }).setView(numberPicker).create();
    create.show();

  }
}
