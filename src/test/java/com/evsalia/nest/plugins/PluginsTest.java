/*
 * Drives each plugin through the bridge as the page would, then checks the answer and its effect
 * on Robolectric's shadows of Android services. Answers are compared as the "code,result" text
 * Page builds from the logged callback: code 0 with a result, or code 1 with an error string.
 * Several tests also check that too few arguments answer ArgumentError. Activity results are
 * delivered by hand through the shadow activity. The banner tests depend on the ad answering only
 * after onCreate's posted tasks run.
 */
package com.evsalia.nest.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dravetec.board.R;
import com.evsalia.nest.Page;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import ads.AdView;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	/**
	 * The Page rule starts MainActivity on first use and destroys it after each test; tmp gives
	 * each test its own folder.
	 */
	@Rule public Page page = new Page();
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static Map<?, ?> object(String answer) {
		// Drops the code and comma, so "0,{\"size\":5}" parses as a map; Gson reads numbers as
		// doubles, hence 5.0 in the file test.
		return new Gson().fromJson(answer.substring(answer.indexOf(',') + 1), Map.class);
	}

	@Test
	public void unknownPluginAnswersCode1() {
		assertEquals("1,\"NoSuchPluginError\"", page.call("nosuch"));
	}

	@Test
	public void backlightSetsAndAddsBrightnessClamped() {
		// With the system setting at 255 the current value reads as 1.0, so adding -0.5 gives 0.5.
		Settings.System.putInt(page.activity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
		assertEquals("0,{\"brightness\":0.5}", page.call("backlight", "-0.5", "add"));
		assertEquals("0,{\"brightness\":0.5}", page.call("backlight", "0.5"));
		// 0.5 + 0.7 = 1.2 is clamped to 1.0, and the window's own brightness attribute follows.
		assertEquals("0,{\"brightness\":1.0}", page.call("backlight", "0.7", "add"));
		assertEquals(1.0f, page.activity().getWindow().getAttributes().screenBrightness, 0f);
		// Values below the range are raised to 0.01, not 0.
		assertEquals("0,{\"brightness\":0.01}", page.call("backlight", "-2"));
		assertEquals("1,\"ArgumentError\"", page.call("backlight"));
	}

	@Test
	public void databaseCopiesBundledRunsSqlAndDrops() {
		// Removes any copy left by an earlier run, ignoring the answer, so the open below starts
		// from the bundled file.
		page.call("database", "dropDatabase", "board");
		assertEquals("0,\"\"", page.call("database", "openDatabase", "board"));
		// The arguments are database name, statement, and parameters as a JSON array of strings;
		// "2" bound to the INTEGER column reads back as the number 2.
		assertEquals("0,{\"rowsAffected\":0}", page.call("database", "executeSql", "board", "CREATE TABLE t (a TEXT, b INTEGER)", "[]"));
		assertEquals("0,{\"rowsAffected\":1}", page.call("database", "executeSql", "board", "INSERT INTO t VALUES (?, ?)", "[\"x\",\"2\"]"));
		assertEquals("0,{\"rowsAffected\":1,\"rows\":[{\"a\":\"x\",\"b\":2}]}",
				page.call("database", "executeSql", "board", "SELECT a, b FROM t WHERE b = ?", "[\"2\"]"));
		assertEquals("0,\"\"", page.call("database", "dropDatabase", "board"));
		// Dropping deletes the copy stored under databases as board.sqlite.
		assertFalse(new File("/data/data/com.dravetec.board/databases/board.sqlite").exists());
		// A name with no bundled file fails with its own message rather than ArgumentError.
		assertEquals("1,\"openDatabase Error\"", page.call("database", "openDatabase", "notbundled"));
		assertEquals("1,\"ArgumentError\"", page.call("database"));
	}

	@Test
	public void downloadEnqueuesRequestAndOpensDownloads() {
		// Options arrive as one JSON string; cellular true allows mobile as well as Wi-Fi, and
		// showView, here the string "true", also opens the system downloads list.
		assertEquals("0,\"\"", page.call("download", "http://localhost/board.zip", "{\"title\":\"Board\",\"cellular\":true,\"showView\":\"true\"}"));
		DownloadManager dm = (DownloadManager) page.activity().getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request request = shadowOf(dm).getRequest(0);
		assertEquals("Board", shadowOf(request).getTitle());
		assertEquals(Uri.parse("http://localhost/board.zip"), shadowOf(request).getUri());
		assertEquals(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, page.started().getAction());
		assertEquals("1,\"ArgumentError\"", page.call("download"));
	}

	@Test
	public void fileLoadsAndRemoves() throws Exception {
		File f = tmp.newFile("a.txt");
		Files.write(f.toPath(), "hello".getBytes());
		// Path comes back absolute, size is 5 for the five bytes of "hello", and date is
		// lastModified in milliseconds.
		Map<?, ?> loaded = object(page.call("file", f.getPath(), "load"));
		assertEquals(f.getAbsolutePath(), loaded.get("path"));
		assertEquals(5.0, loaded.get("size"));
		assertEquals("< file>", loaded.get("type"));
		assertEquals((double) f.lastModified(), loaded.get("date"));
		assertEquals("0,\"\"", page.call("file", f.getPath(), "remove"));
		assertFalse(f.exists());
		// After removal, load answers NotFoundError.
		assertEquals("1,\"NotFoundError\"", page.call("file", f.getPath(), "load"));
	}

	@Test
	public void filelistListsFoldersFirstWithoutHiddenFiles() throws Exception {
		tmp.newFile("a.txt");
		tmp.newFile(".hidden");
		tmp.newFolder("z");
		// The hidden file is left out, so two of the three entries come back, the folder before
		// the file.
		String answer = page.call("filelist", tmp.getRoot().getPath());
		// substring(2) skips the "0," before the JSON list.
		List<?> list = new Gson().fromJson(answer.substring(2), List.class);
		assertEquals(2, list.size());
		assertEquals(new File(tmp.getRoot(), "z").getPath(), ((Map<?, ?>) list.get(0)).get("path"));
		assertEquals(new File(tmp.getRoot(), "a.txt").getPath(), ((Map<?, ?>) list.get(1)).get("path"));
		assertEquals("1,\"NotFoundError\"", page.call("filelist", new File(tmp.getRoot(), "missing").getPath()));
		// A file given where a folder is expected answers NotReadableError, apart from a missing
		// path.
		assertEquals("1,\"NotReadableError\"", page.call("filelist", new File(tmp.getRoot(), "a.txt").getPath()));
	}

	@Test
	public void filereaderReadsAsText() throws Exception {
		File f = tmp.newFile("a.txt");
		Files.write(f.toPath(), "hello".getBytes());
		assertEquals("0,{\"result\":\"hello\"}", page.call("filereader", f.getPath(), "readAsText"));
		// Without the read mode the call answers ArgumentError.
		assertEquals("1,\"ArgumentError\"", page.call("filereader", f.getPath()));
	}

	@Test
	public void filereaderReadsAsDataURLWithTheNamesType() throws Exception {
		// The same bytes go under two names, so only the name sets the type; a name with no known
		// extension gets ContentType's application/octet-stream fallback.
		byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 1};
		Files.write(tmp.newFile("dot.png").toPath(), bytes);
		Files.write(tmp.newFile("blob").toPath(), bytes);
		String base64 = Base64.getEncoder().encodeToString(bytes);
		assertEquals("data:image/png;base64," + base64, object(page.call("filereader", tmp.getRoot() + "/dot.png", "readAsDataURL")).get("result"));
		assertEquals("data:application/octet-stream;base64," + base64, object(page.call("filereader", tmp.getRoot() + "/blob", "readAsDataURL")).get("result"));
	}

	@Test
	public void filewriterHonoursOverwriteAndAppend() throws Exception {
		File f = new File(tmp.getRoot(), "w.txt");
		// After the text come two flags: whether an existing file may be written, then whether to
		// append; this first call creates the file.
		assertEquals("0,\"\"", page.call("filewriter", f.getPath(), "writeAsText", "ab", "false", "false"));
		// The file now exists and the first flag is false, so nothing is written.
		assertEquals("1,\"ExistError\"", page.call("filewriter", f.getPath(), "writeAsText", "cd", "false", "true"));
		assertEquals("0,\"\"", page.call("filewriter", f.getPath(), "writeAsText", "cd", "true", "true"));
		assertEquals("abcd", new String(Files.readAllBytes(f.toPath())));
		// Allowed but not appending, the write replaces "abcd" with "x".
		assertEquals("0,\"\"", page.call("filewriter", f.getPath(), "writeAsText", "x", "true", "false"));
		assertEquals("x", new String(Files.readAllBytes(f.toPath())));
		assertEquals("1,\"ArgumentError\"", page.call("filewriter", f.getPath(), "writeAsText", "x"));
	}

	@Test
	public void flashlightTurnsTheTorchOnAndOff() {
		// Without the camera-flash feature the call fails with the feature's name, until the test
		// declares the feature below.
		assertEquals("1,\"FEATURE_CAMERA_FLASH\"", page.call("flashlight", "on"));
		shadowOf(page.activity().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		assertEquals("0,\"\"", page.call("flashlight", "on"));
		// The plugin class's camera field is read directly: torch mode while on, null after off.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashlight.camera.getParameters().getFlashMode());
		assertEquals("0,\"\"", page.call("flashlight", "off"));
		assertNull(flashlight.camera);
	}

	@Test
	public void sendobjectSharesTextAndImages() throws Exception {
		// Plain text is shared as text/plain in EXTRA_TEXT, and the call answers 0,null.
		assertEquals("0,null", page.call("sendobject", "hello"));
		Intent text = page.started();
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals("text/plain", text.getType());
		assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));

		// A data URL is written to a file and shared by its URI with the URL's MIME type; the test
		// expects that file to hold bytes 0, 1 and 2.
		assertEquals("0,null", page.call("sendobject", "data:image/png;base64,AAEC"));
		Intent image = page.started();
		assertEquals("image/png", image.getType());
		Uri uri = image.getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(new byte[] {0, 1, 2}, Files.readAllBytes(new File(uri.getPath()).toPath()));
		assertEquals("1,\"No data\"", page.call("sendobject"));
		// From here a start with no activity to resolve it fails, so the same image share answers
		// code 1.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(page.call("sendobject", "data:image/png;base64,AAEC").startsWith("1,"));
	}

	@Test
	public void vibrateVibratesForTheGivenMilliseconds() {
		// The string "250" is the duration in milliseconds.
		assertEquals("0,\"\"", page.call("vibrate", "250"));
		Vibrator vibrator = (Vibrator) page.activity().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(250, shadowOf(vibrator).getMilliseconds());
		assertEquals("1,\"ArgumentError\"", page.call("vibrate"));
	}

	@Test
	public void bannerMovesBetweenFooterAndHeaderAndHides() {
		ViewGroup header = page.activity().findViewById(0x7f070002);
		ViewGroup footer = page.activity().findViewById(R.menu.splash);
		// After setup the ad has loaded, so the call answers at once; each move empties the other
		// strip, and hide empties both.
		assertEquals("0,null", page.call("banner", "{\"position\":\"footer\"}"));
		assertTrue(footer.getChildAt(0) instanceof AdView);
		assertEquals(0, header.getChildCount());
		assertEquals("0,null", page.call("banner", "{\"position\":\"header\"}"));
		assertTrue(header.getChildAt(0) instanceof AdView);
		assertEquals(0, footer.getChildCount());
		assertEquals("0,null", page.call("banner", "{\"position\":\"hide\"}"));
		assertEquals(0, header.getChildCount() + footer.getChildCount());
	}

	@Test
	public void bannerCallWhileLoadingAnswersOnceLoaded() {
		page.create();
		// create() leaves the ad load pending, so the call answers nothing yet; running the looper
		// delivers the load, and the waiting call answers then.
		assertEquals("", page.call("banner", "{\"position\":\"footer\"}"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0,null", page.answers());
	}

	@Test
	public void bannerWithoutNetworkShowsNothing() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the ad reports failed; the call still answers 0,null but puts no
		// view in the footer.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("0,null", page.call("banner", "{\"position\":\"footer\"}"));
		assertEquals(0, ((ViewGroup) page.activity().findViewById(R.menu.splash)).getChildCount());
	}

	@Test
	public void browseropenAnswersTheTokenThatItsPageCloses() {
		// browseropen answers only when the activity it started returns.
		assertEquals("", page.call("browseropen", "https://login.example/"));
		Intent request = page.started();
		ActivityController<WebViewActivity> browser = Robolectric.buildActivity(WebViewActivity.class, request).setup();
		// The WebView is the only child of the content frame.
		WebView webView = (WebView) ((ViewGroup) browser.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://login.example/", shadowOf(webView).getLastLoadedUrl());
		((WebViewActivity) shadowOf(webView).getJavascriptInterface("nest")).close("TOKEN");
		assertTrue(browser.get().isFinishing());
		// Hands the browser's result code and intent to the host, which routes them by request
		// code to the waiting plugin; the plugin answers the data extra.
		shadowOf(page.activity()).receiveResult(request, shadowOf(browser.get()).getResultCode(), shadowOf(browser.get()).getResultIntent());
		assertEquals("0,\"TOKEN\"", page.answers());
		page.call("browseropen", "https://login.example/");
		// Cancelled with no intent answers AbortError.
		shadowOf(page.activity()).receiveResult(page.started(), Activity.RESULT_CANCELED, null);
		assertEquals("1,\"AbortError\"", page.answers());
	}
}
