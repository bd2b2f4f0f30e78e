/*
 * Puts the loaded banner view in the header or footer slot of the layout, or removes it, according
 * to a JSON argument such as {"position":"footer"}. While the layout reports the banner as
 * loading, execute runs itself again after a second with the same arguments. The callback
 * therefore comes only after loading ends.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evsalia.nest.SimpleLayoutManager;

import java.util.HashMap;

public class banner extends AbstractPlugin {
	@Override
	public void execute(final String[] data) {
		SimpleLayoutManager layout = (SimpleLayoutManager) layoutManager;
		if (layout.getBannerState() == SimpleLayoutManager.BANNER_STATE_LOADING) {
			// There is no retry limit, so this repeats until the banner state leaves LOADING.
			postDelayed(new Runnable() {
				public void run() {
					banner.this.execute(data);
				}
			}, 1000);
		} else {
			if (data.length > 0) {
				HashMap<String, String> arg = new HashMap<String, String>();
				Gson g = new GsonBuilder().create();
				arg = g.fromJson(data[0], arg.getClass());
				String position = arg.get("position");
				if (position != null) {
					if ("hide".equals(position)) {
						layout.clearHeader();
						layout.clearFooter();
					} else if ("header".equals(position)) {
						layout.clearFooter();
						// A banner that did not load is not placed, so only the opposite slot is
						// cleared before the update.
						if (layout.getBannerState() == SimpleLayoutManager.BANNER_STATE_OK)
							layout.setHeaderView(layout.getBannerView());
						layout.update();
					} else if ("footer".equals(position)) {
						layout.clearHeader();
						if (layout.getBannerState() == SimpleLayoutManager.BANNER_STATE_OK)
							layout.setFooterView(layout.getBannerView());
						layout.update();
					}
				}
			}
			// Every position, including a missing or unknown one, ends with a success callback.
			callbackWithMessage(0, null);
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		return false;
	}
}
