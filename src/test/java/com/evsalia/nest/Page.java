package com.evsalia.nest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dravetec.board.MainActivity;
import com.google.gson.Gson;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * MainActivity under Robolectric, called as its page calls it: through the JavaScript interface
 * "nest" of its WebView. Started on first use, destroyed after the test.
 */
public class Page extends ExternalResource {
	private ActivityController<MainActivity> controller;
	private int seen;

	/** Creates MainActivity without running what onCreate posts, such as the banner's answer. */
	public MainActivity create() {
		controller = Robolectric.buildActivity(MainActivity.class).create();
		return controller.get();
	}

	public MainActivity activity() {
		if (controller == null)
			controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/**
	 * Hands plugin and its args, as a JSON array, to the bridge, runs the main looper, and answers
	 * each nestCallback since the last call as "code,result", one a line.
	 */
	public String call(String plugin, String... args) {
		((AbstractBasicActivity) shadowOf(activity().webView).getJavascriptInterface("nest")).execute(plugin, new Gson().toJson(args), "cb");
		return answers();
	}

	public String answers() {
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("nest");
		StringBuilder s = new StringBuilder();
		for (; seen < logs.size(); seen++)
			s.append(logs.get(seen).msg.replaceFirst("^nestCallback\\(\"cb\",(.*)\\)$", "$1")).append('\n');
		return s.toString().trim();
	}

	/** The next activity that the app asked Android to start, or null. */
	public Intent started() {
		return shadowOf(activity()).getNextStartedActivity();
	}

	@Override
	protected void after() {
		if (controller != null)
			controller.destroy();
	}
}
