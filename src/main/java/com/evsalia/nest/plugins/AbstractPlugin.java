package com.evsalia.nest.plugins;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.evsalia.nest.AbstractBasicActivity;

/**
 * One call from the page: the bridge creates a new plugin for each call, hands it the activity,
 * the layout manager and the callback id, and calls execute.
 */
public abstract class AbstractPlugin {
	private AbstractBasicActivity activity;
	private String callbackId;
	protected Object layoutManager;

	public void init(AbstractBasicActivity activity, Object layoutManager, String callbackId) {
		this.activity = activity;
		this.layoutManager = layoutManager;
		this.callbackId = callbackId;
	}

	public abstract void execute(String[] data);

	public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

	public Context getContext() {
		return activity;
	}

	public void callbackWithMessage(int code, String message) {
		activity.callback(callbackId, code, message);
	}

	public void callbackWithObject(int code, Object result) {
		activity.callback(callbackId, code, result);
	}

	public void postDelayed(Runnable r, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
	}

	public void startActivity(Intent intent) {
		activity.startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		activity.startActivityForResult(this, intent, requestCode);
	}
}
