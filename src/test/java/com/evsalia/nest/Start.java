package com.evsalia.nest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start under Robolectric, its host here, on a device with a camera flash and a
 * vibrator: hands each line of the file -Dcalls names, "plugin ["arg", ...]", to the bridge as the
 * page's JavaScript would, and prints every nestCallback and every activity that the app asks
 * Android to start. Not part of the tests: mvn -q test -Dtest=Start -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Rule public Page page = new Page();

	@Test
	public void run() throws Exception {
		shadowOf(page.activity().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			String[] call = line.trim().split("\\s+", 2);
			if (call[0].isEmpty())
				continue;
			System.out.println("> " + line);
			String answers = page.call(call[0], new Gson().fromJson(call.length > 1 ? call[1] : "[]", String[].class));
			ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
			for (String answer : (answers + "\n" + page.answers()).trim().split("\n"))
				if (!answer.isEmpty())
					System.out.println("nestCallback " + answer);
			for (Intent started = page.started(); started != null; started = page.started())
				System.out.println("started " + started + " " + started.getExtras());
		}
	}
}
