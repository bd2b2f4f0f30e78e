/*
 * Vibrates the device for the number of milliseconds given in args[0], or reports
 * NotSupportedError when no vibrator is present.
 */
package com.evsalia.nest.plugins;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

public class vibrate extends AbstractPlugin {

	@Override
	public void execute(String[] args) {
		if (args == null || args.length < 1) {
			super.callbackWithMessage(1, "ArgumentError");
		} else {
			Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator.hasVibrator()) {
				Log.i("Vibrator", "timeout : " + args[0]);
				
				// A non-integer argument makes parseInt throw NumberFormatException, which is not
				// caught here, so no callback is made.
				vibrator.vibrate(Integer.parseInt(args[0]));
				super.callbackWithMessage(0, "");
			} else {
				super.callbackWithMessage(1, "NotSupportedError");
			}
		}
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
}
