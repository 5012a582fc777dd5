/*
 * Lists the wake locks returned by ProcessPersister.readWakelocks, one row per lock with its name
 * above its type. Each item is copied into a map keyed "lockName" and "lockType", which the
 * SimpleAdapter binds to the two text views of a two-line row.
 */
package com.garsaro.watchdog.library;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.garsaro.watchdog.library.database.ProcessPersister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShowLocks extends ListActivity {

	private SimpleAdapter notes;

	/**
	 * Backing list shared with the adapter; new rows show only after notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_usage);
        
        notes = new SimpleAdapter(this, list, android.R.layout.simple_list_item_2, new String[] { "lockName", "lockType" }, new int[] { android.R.id.text1, android.R.id.text2 });

        // Bind to our new adapter.
        setListAdapter(notes);
        // Must run after the adapter is created, because addItems calls notifyDataSetChanged on
        // it.
        addItems(ProcessPersister.readWakelocks(this));
    }

	private void addItems(List<MonitorService.WakeLockItem> wakeLockItems) {
    	for (MonitorService.WakeLockItem wakeLockItem : wakeLockItems) {
    		HashMap<String, String> item = new HashMap<String, String>();
    		item.put("lockName", wakeLockItem.name);
    		item.put("lockType", wakeLockItem.type);
    		list.add(item);
    	}
		notes.notifyDataSetChanged();
	}
    

}
