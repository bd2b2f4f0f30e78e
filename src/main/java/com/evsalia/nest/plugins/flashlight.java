/*
 * Switches the camera flash on as a torch and off again. The opened Camera is kept in a static
 * field, so a later call on any instance can stop and release it.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;

public class flashlight extends AbstractPlugin {
	
	static Camera camera = null;
	
	@Override
	public void execute(String[] args) {
		if (args == null || args.length < 1) {
			super.callbackWithMessage(1, "ArgumentError");
		} else {
			if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				super.callbackWithMessage(1, "FEATURE_CAMERA_FLASH");
			} else {
				// Locking on the class guards the shared static camera across all instances and
				// threads.
				synchronized (flashlight.class) {
					try {
						// parseBoolean ignores case, so "ON", "true" or "True" switch the torch on
						// and any other value switches it off. A repeated "on" leaves the open
						// camera as it is and still reports success.
						if ("on".equalsIgnoreCase(args[0]) || Boolean.parseBoolean(args[0])) {
							if (camera == null) {
								camera = Camera.open();
								
								Parameters p = camera.getParameters();
								p.setFlashMode(Parameters.FLASH_MODE_TORCH);
								camera.setParameters(p);
								camera.startPreview();
							}
							
							super.callbackWithMessage(0, "");
						} else {
							if (camera != null) {
								camera.stopPreview();
								camera.release();
							}
							camera = null;
							
							super.callbackWithMessage(0, "");
						}
					} catch (Exception e) {
						e.printStackTrace();
						
						super.callbackWithMessage(1, e.getMessage());
					}
				}
			}
		}
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
}
