/*
 * Sets the activity window's brightness, either to an absolute fraction or by an increment, and
 * reports the clamped value. After checking the arguments, execute does all window work in a
 * runnable on the UI thread, so the success callback is sent from there.
 */
package com.evsalia.nest.plugins;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;

public class backlight extends AbstractPlugin
{	
	@Override
	public void execute(final String[] data) 
	{
		if(data == null || data.length < 1) {
			super.callbackWithMessage(1, "ArgumentError");
			return;
		}

		final Activity activity = (Activity)getContext();
		activity.runOnUiThread(new Runnable(){
			public void run()
			{
				Window 				window 		= activity.getWindow();
				WindowManager.LayoutParams	params		= window.getAttributes();
				float 				brightness	= Float.parseFloat(data[0]);
				
				if(data.length > 1 && "add".equalsIgnoreCase(data[1])) {
					// -1 means no override: the window shows the system brightness, 0-255.
					if(params.screenBrightness < 0)
						params.screenBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0) / 255f;
					// Example: a system setting of 128 starts the window at 128/255 ≈ 0.502, and a
					// data[0] of "0.1" raises it to about 0.602.
					params.screenBrightness += brightness;
				} else
					params.screenBrightness = brightness;
				
				// Clamping to 0.01..1.0 keeps the value a positive override, because a negative
				// value would give control back to the system setting.
				if(params.screenBrightness < 0.01f)
					params.screenBrightness = 0.01f;
				if(params.screenBrightness > 1.0f )
					params.screenBrightness = 1.0f;
				window.setAttributes(params);
				HashMap<String, Object> result = new HashMap<String,Object>();
				result.put("brightness", params.screenBrightness);
				backlight.this.callbackWithObject(0, result);
			}});
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		return false;
	}
}
