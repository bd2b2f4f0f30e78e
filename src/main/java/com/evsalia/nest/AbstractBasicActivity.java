/*
 * Builds the main screen and turns each page request into a new plugin instance, whose answer goes
 * back to the page as a script. onCreate starts the tracker, wraps the WebView in the layout
 * manager, and loads the bundled index page. It then requests a banner; the load outcome sets the
 * banner state and feeds ad tracking. Plugins that launch another activity are kept by request
 * code until onActivityResult hands them the result.
 */
package com.evsalia.nest;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evsalia.nest.analytics.NTracker;
import com.evsalia.nest.plugins.AbstractPlugin;
import com.google.gson.Gson;

import java.util.HashMap;

import ads.AdView;

/**
 * Hosts the page in a WebView between the banner strips of a SimpleLayoutManager, and is the
 * page's JavaScript bridge "nest": nest.execute(plugin, args, callbackId) runs the plugin, and the
 * answer comes back as nestCallback(callbackId, code, result).
 */
public abstract class AbstractBasicActivity extends Activity {
	protected SimpleLayoutManager layoutManager;
	protected WebView webView;
	private final Gson gson = new Gson();
	/**
	 * Request code to waiting plugin; a second request with the same code replaces the first
	 * plugin, and an entry lives until its result arrives.
	 */
	private final HashMap<Integer, AbstractPlugin> pendingResults = new HashMap<Integer, AbstractPlugin>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The key comes from the manifest's meta-data, or is null when there is none.
		NTracker.init(getTrackerKey(), this);

		layoutManager = new SimpleLayoutManager(this);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		layoutManager.setContentView(webView);
		layoutManager.init();
		setContentView(layoutManager.getLayoutContent());
		// The interface is added before loadUrl, because a WebView exposes new interfaces only to
		// pages loaded after the call.
		webView.addJavascriptInterface(this, "nest");
		webView.loadUrl("file:///android_asset/app/index.html");

		// The strip shows loading until the listener reports; only a loaded ad is placed in the
		// layout and counted as an impression.
		layoutManager.setBannerState(SimpleLayoutManager.BANNER_STATE_LOADING);
		final AdView ad = new AdView(this);
		ad.load(new AdView.Listener() {
			public void onLoaded() {
				layoutManager.setBannerView(ad);
				layoutManager.setBannerState(SimpleLayoutManager.BANNER_STATE_OK);
				NTracker.instance().trackAdImpression();
			}

			public void onFailed() {
				layoutManager.setBannerState(SimpleLayoutManager.BANNER_STATE_ERROR);
			}

			public void onClicked() {
				NTracker.instance().trackAdClick();
			}
		});
	}

	private String getTrackerKey() {
		try {
			Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			// Null when the manifest has no meta-data block or no entry under this name.
			return meta == null ? null : meta.getString("nest.apm.key");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		NTracker.instance().stop();
		super.onDestroy();
	}

	/**
	 * args is a JSON array of strings. A name with no plugin class answers code 1.
	 */
	@JavascriptInterface
	public void execute(String plugin, String args, String callbackId) {
		AbstractPlugin p;
		try {
			// Any failure to find, construct or cast the class answers the same error.
			p = (AbstractPlugin) Class.forName("com.evsalia.nest.plugins." + plugin).newInstance();
		} catch (Exception e) {
			callback(callbackId, 1, "NoSuchPluginError");
			return;
		}
		p.init(this, layoutManager, callbackId);
		// Gson turns "[\"0.5\",\"add\"]" into {"0.5","add"}; the plugin answers later through
		// callback.
		p.execute(gson.fromJson(args, String[].class));
	}

	public void callback(String callbackId, int code, Object result) {
		// Id and result both go through Gson, so strings arrive quoted and escaped: id "cb", code
		// 0 and result "" give nestCallback("cb",0,""), and a null result gives null.
		final String script = String.format("nestCallback(%s,%d,%s)", gson.toJson(callbackId), code, gson.toJson(result));
		// Interface methods run on a bridge thread, but evaluateJavascript must run on the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Log.i("nest", script);
				webView.evaluateJavascript(script, null);
			}
		});
	}

	/**
	 * The result of this request goes to the plugin's onActivityResult.
	 */
	public void startActivityForResult(AbstractPlugin plugin, Intent intent, int requestCode) {
		pendingResults.put(requestCode, plugin);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// remove lets each request code answer once; a result with no stored plugin is dropped.
		AbstractPlugin plugin = pendingResults.remove(requestCode);
		if (plugin != null)
			plugin.onActivityResult(requestCode, resultCode, data);
	}
}
