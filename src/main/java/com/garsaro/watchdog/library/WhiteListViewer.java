/*
 * Shows the whitelisted processes from the processList table, sorted by display name, each with
 * its name and an icon looked up by process name. A long press opens a context menu titled with
 * that row's display name that offers delete. Choosing delete removes the entry through
 * ProcessPersister and requeries the list. All queries use the database held by WatchdogApp.
 */
package com.garsaro.watchdog.library;

import android.app.ListActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.garsaro.watchdog.library.database.ProcessPersister;

public class WhiteListViewer extends ListActivity {

    private static final int DELETE_ID = 0;

    /**
     * Cursor from the latest fillData call, released in onDestroy.
     */
    private Cursor mCursor;
    
    /**
     * Returns the application-wide database, which callers here must not close.
     */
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.whiltelist_list);
        registerForContextMenu(getListView());
        
        fillData();
    }
    
    @Override
	protected void onResume() {
		super.onResume();
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
        if (mCursor != null) {
            stopManagingCursor(mCursor);
            mCursor.close();
        }
	}
    
	private void fillData() {
        // Get all whitelisted processes from the database and create the item list
        mCursor = getDb().query("processList", null, "is_whitelist=1", null, null, null, "displayName");
        startManagingCursor(mCursor);
        
        final WatchdogApp application = (WatchdogApp) getApplication();
        
        // processName is bound to the icon view so that the view binder can swap its default text
        // binding for a drawable.
        SimpleCursorAdapter notes = new SimpleCursorAdapter(this, R.layout.lv_whitelist, mCursor, new String[] { "displayName", "processName" }, new int[] {R.id.pname, R.id.icon});
        notes.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				
            	boolean result = false;

    			// Only the processName column is bound here; returning false for other columns
    			// lets the adapter set the displayName text itself.
    			int processIndex = cursor.getColumnIndex("processName");
    			if (processIndex == columnIndex) {
    				ImageView iv = (ImageView) view;
    				String pkgname = cursor.getString(processIndex);
    				Drawable icon = application.getHelper().getIcon(pkgname);
    				
    	            iv.setImageDrawable(icon);
    	            result = true;
    			}

				return result;
			}

		});
        
        setListAdapter(notes);
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo i = (AdapterView.AdapterContextMenuInfo) menuInfo;

        SQLiteDatabase db = getDb();
		// i.id is the adapter's row id, which is the _id of the pressed processList row.
		Cursor cursor = db.query("processList", null, "_id=?", new String[] { Long.toString(i.id) }, null, null, null);
		
    	// If no row matches, no header or item is added.
    	if (cursor != null) {
            if (cursor.moveToFirst()) {
            	int processIndex = cursor.getColumnIndex("displayName");
            	String title = cursor.getString(processIndex);
 
        		menu.setHeaderTitle(title);
        		menu.add(0, DELETE_ID, 0, R.string.white_menu_delete);
            }
            cursor.close();
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case DELETE_ID:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                
                // info.id is the same _id; fillData then runs a new query and sets a new adapter,
                // so the removed entry disappears.
                ProcessPersister.removeWhiteList(this, info.id);
                fillData();
                return true;
        }
        return super.onContextItemSelected(item);
    }

}
