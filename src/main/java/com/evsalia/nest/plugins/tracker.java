/*
 * Forwards page views and action events to the shared NTracker instance, with args[0] choosing
 * "form" or "action".
 */
package com.evsalia.nest.plugins;

import android.content.Intent;

import com.evsalia.nest.analytics.NTracker;

public class tracker extends AbstractPlugin {

	@Override
	public synchronized void execute(String[] args) {
		if (args == null || args.length < 3) {
			super.callbackWithMessage(1, "ArgumentError");
		} else {
			NTracker __tracker = NTracker.instance();
			
			String page = args[1]; 
			
			// Three arguments are required even for "form". An unrecognised kind records nothing
			// but still reports success.
			if ("form".equals(args[0])) {
				__tracker.trackPage(page);
			} else if ("action".equals(args[0])) {
				__tracker.trackAction(page, args[2]);
			}
			
			super.callbackWithMessage(0, "");
		}
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}
	
}
