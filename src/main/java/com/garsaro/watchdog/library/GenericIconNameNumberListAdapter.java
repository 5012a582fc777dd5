/*
 * Binds a list of Main.CpuHitList entries to list rows built from R.layout.lv_alert. Each row
 * shows the process's name and icon, both looked up through app.getHelper() by processName, the
 * entry's rendered value, an importance text from ImportanceHelper, and the time of the last hit
 * relative to now. Rows are recycled through a view holder kept in each view's tag. updateNewData
 * replaces the whole list and calls notifyDataSetChanged so the attached list redraws from the new
 * data.
 */
package com.garsaro.watchdog.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsaro.watchdog.library.util.ImportanceHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class GenericIconNameNumberListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Main.CpuHitList> data = new ArrayList<Main.CpuHitList>();
	private WatchdogApp app;
	final DateFormat timeFormat;
	final DateFormat dateFormat;
	private Context mContext;
	

	public GenericIconNameNumberListAdapter(WatchdogApp context,
			List<Main.CpuHitList> data) {
		this.app = context;
		this.data = data;
		this.mInflater = LayoutInflater.from(context);

		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		this.mContext = context;
	}

	/**
	 * Swaps in the caller's list as is, with no merge, and then tells the list view to rebind its
	 * rows.
	 */
	public void updateNewData(List<Main.CpuHitList> data) {

		this.data = data;
		notifyDataSetChanged();

	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * Uses the entry's own id field, not the position, so the id stays with the entry when the
	 * list order changes.
	 */
	public long getItemId(int position) {
		return data.get(position).id;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		GenericNumberViewHolder holder;

		// Inflation and the findViewById lookups run only when no recycled view is passed in;
		// recycled views reuse the holder stored in their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lv_alert, null);

			holder = new GenericNumberViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.pname);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);

			holder.cpu = (TextView) convertView.findViewById(R.id.cpu);
			holder.importance = (TextView) convertView.findViewById(R.id.cpuImportance);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			

			convertView.setTag(holder);
		} else {
			holder = (GenericNumberViewHolder) convertView.getTag();
		}

		Main.CpuHitList cpuUsage = data.get(position);

		String name = app.getHelper().getName(cpuUsage.processName);
		Drawable icon = app.getHelper().getIcon(cpuUsage.processName);

		holder.cpu.setText(cpuUsage.renderValue());

		holder.text.setText(name);
		
		holder.importance.setText(ImportanceHelper.getImportance(cpuUsage.importance, app));

		// The holder also records the name and entry bound to this row, and these are overwritten
		// each time the view is reused.
		holder.displayName = name;
		holder.icon.setImageDrawable(icon);

		holder.source = cpuUsage;

		// The span is counted in whole minutes from lastHit to the current time, so a hit 150000
		// ms ago gives 150000 / 60000 = 2 minutes, in abbreviated form.
		CharSequence formatDateTime = DateUtils
				.getRelativeTimeSpanString(
						cpuUsage.lastHit.getTime(),
						System.currentTimeMillis(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);

		holder.time.setText(formatDateTime);
		
		
		return convertView;
	}

	
	
	public static class GenericNumberViewHolder {
		public TextView text;
		public String displayName;
		public ImageView icon;
		public TextView cpu;
		public TextView importance;
		public TextView time;
		
		public Main.CpuHitList source;
	}

}
