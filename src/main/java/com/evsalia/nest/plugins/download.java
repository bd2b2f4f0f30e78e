/*
 * Queues a file download with the system DownloadManager and reports success once it is queued,
 * not when it finishes. The fields dm and downloadId are shared with the broadcast receiver
 * registered in execute. On each completion broadcast that receiver looks up the stored id and
 * logs a successful status. Options in data[1] can set a title, allow mobile networks and open the
 * system downloads list.
 */
package com.evsalia.nest.plugins;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;

public class download extends AbstractPlugin
{
	/**
	 * execute writes this after enqueue, and the receiver reads it when a completion broadcast
	 * arrives.
	 */
	private long downloadId;
	private DownloadManager dm;
	@Override
	public void execute(String[] data) 
	{
		if(data == null || data.length < 1) {
			super.callbackWithMessage(1, "ArgumentError");
			return;
		}
		
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);
					Cursor c = dm.query(query);
					if (c.moveToFirst()) {
						int columnIndex = c
								.getColumnIndex(DownloadManager.COLUMN_STATUS);
						if (DownloadManager.STATUS_SUCCESSFUL == c
								.getInt(columnIndex)) {
							Log.i("download", "DownloadManager.STATUS_SUCCESSFUL");
						}
					}
				}
			}
		};
		
		getContext().registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// dm is set before enqueue, so it is in place before any completion broadcast can reach
		// the receiver.
		dm = (DownloadManager) getContext().getSystemService(
				Context.DOWNLOAD_SERVICE);

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(data[0]));
		// Downloads use Wi-Fi only unless the options set cellular to true.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		boolean view = false;
		if(data.length > 1 && data[1] != null) {
			try {
				Gson g = new GsonBuilder().create();
				// Example options: {"title":"Report","cellular":"true","showView":true}. A title
				// that is not a string throws before showView is read, so view stays false.
				HashMap<?, ?> m = g.fromJson(data[1], HashMap.class);
				String title = (String) m.get("title");
				boolean cellular = checkBool(m.get("cellular"));
				view = checkBool(m.get("showView"));
				
				if(title != null)
					request.setTitle(title);
				if(cellular)
					request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
							| DownloadManager.Request.NETWORK_WIFI);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		downloadId = dm.enqueue(request);
		super.callbackWithMessage(0, "");
		
		if (view) {
			Intent i = new Intent();
			i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
			startActivity(i);
		}
	}

	boolean checkBool(Object v) {
		// Accepts a Boolean true or a string equal to "true" in any case. Null, numbers and other
		// text give false.
		return v != null 
				&& (Boolean.TRUE.equals(v) || "true".equalsIgnoreCase(v.toString()));
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		return false;
	}
}
