/*
 * Opens a URL in WebViewActivity and returns that activity's "data" extra to the caller when it
 * closes. Request code 2001 ties the result to this launch.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;
import android.util.Log;

public class browseropen extends AbstractPlugin
{
	@Override
	public void execute(String[] data) 
	{
		Intent i = new Intent(getContext(), WebViewActivity.class);
		i.putExtra("URL", data[0]);
		startActivityForResult(i, 2001);		
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Returns true only for request codes other than 2001. A null result Intent means the
		// activity closed without data.
		boolean unhandled = true;
		
		if (requestCode == 2001) { 
			if (data != null) {
				String token = data.getStringExtra("data");
				Log.i("browseropen::onActivityResult", token);
				callbackWithObject(0, token);
			} else {
				callbackWithMessage(1, "AbortError");
			}
			unhandled = false;
		}
		return unhandled;
	}
	
}
