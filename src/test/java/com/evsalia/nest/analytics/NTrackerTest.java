/*
 * Checks the tracker under Robolectric against its CSV track file and a local HTTP collector.
 * Before each test the file is deleted once queued work has drained. After each test the collector
 * URL property and the tracker's user, active and carrier-data settings are put back. Upload tests
 * start a collector on a free port, point nest.apm.url at it and read what arrived from a queue.
 * Row tests pick rows of the file by the type in column 3.
 */
package com.evsalia.nest.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.os.AsyncTask;
import android.view.ViewGroup;

import com.dravetec.board.R;
import com.evsalia.nest.Page;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class NTrackerTest {
	private static final File TRACK = new File("/data/data/com.dravetec.board/nlogs/track.csv");
	@Rule public Page page = new Page();
	/**
	 * The property as it was before any test, put back after each one.
	 */
	private final String url = System.getProperty("nest.apm.url");
	private HttpServer server;
	/** Each post the collector got, as "X-AUTH-KEY|X-CLIENT-ID|body". */
	private final BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
	/**
	 * Volatile because the server thread reads it while the test thread changes it.
	 */
	private volatile int status = 200;

	/** Waits for the rows and uploads that are already queued, which all run on one serial executor. */
	private static void flush() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The executor runs one task at a time in order, so the latch counts down only after every
		// task queued earlier has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
	}

	/** The track file's rows of that type, split into columns. */
	private static List<String[]> rows(String type) throws Exception {
		flush();
		List<String[]> rows = new ArrayList<String[]>();
		if (TRACK.exists())
			for (String line : Files.readAllLines(TRACK.toPath())) {
				// The limit of 21 keeps every comma after the twentieth inside column 20, so a
				// message or stack trace with commas stays whole.
				String[] columns = line.split(",", 21);
				if (columns[3].equals(type))
					rows.add(columns);
			}
		return rows;
	}

	@Before
	public void clear() throws Exception {
		flush();
		TRACK.delete();
	}

	@After
	public void restore() {
		if (server != null)
			server.stop(0);
		System.setProperty("nest.apm.url", url);
		NTracker.instance().setUserId(null);
		NTracker.instance().setActive(true);
		NTracker.instance().setUseCarrierDataNetwork(true);
	}

	private void collector() throws Exception {
		// Port 0 lets the system choose a free port, read back for the property.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/apm/client/collect/", exchange -> {
			// Read once per request, so a change affects only later posts.
			int answer = status;
			posts.add(exchange.getRequestHeaders().getFirst("X-AUTH-KEY") + "|" + exchange.getRequestHeaders().getFirst("X-CLIENT-ID")
					+ "|" + new String(exchange.getRequestBody().readAllBytes()));
			// A length of -1 sends no body.
			exchange.sendResponseHeaders(answer, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("nest.apm.url", "http://localhost:" + server.getAddress().getPort() + "/apm/client/collect/");
	}

	@Test
	public void startRowIsPostedByTheNextTickWithKeyAndClientIdThenRemoved() throws Exception {
		collector();
		page.activity();
		// The split limit of 3 keeps any '|' in the body; the client id is checked to be all
		// digits.
		String[] post = posts.poll(10, SECONDS).split("\\|", 3);
		assertEquals("board-apm-key", post[0]);
		assertTrue(post[1].matches("\\d+"));
		assertTrue(post[2].contains(",start,"));
		flush();
		// After a 200 answer the sent rows are removed, and with only the start row written the
		// file is gone.
		assertFalse(TRACK.exists());
	}

	@Test
	public void failedPostKeepsRowsForTheNextTick() throws Exception {
		status = 500;
		collector();
		page.activity();
		assertTrue(posts.poll(10, SECONDS).contains(",start,"));
		// A 500 answer leaves the start row in the file, and the next tick posts it again once the
		// collector answers 200.
		assertEquals(1, rows("start").size());
		status = 200;
		assertTrue(posts.poll(10, SECONDS).contains(",start,"));
	}

	@Test
	public void keepaliveGoesOutAfter30SecondsWithNothingToSend() throws Exception {
		collector();
		page.activity();
		String post;
		do {
			// Skips other posts, such as the start row, until a keepalive arrives; 40 s per wait
			// leaves room for the 30 s interval.
			post = posts.poll(40, SECONDS);
			assertNotNull(post);
		} while (!post.contains(",keepalive,"));
	}

	@Test
	public void noUploadWhileInactive() throws Exception {
		collector();
		NTracker.instance().setActive(false);
		page.activity();
		// No post within two seconds counts as no upload.
		assertNull(posts.poll(2, SECONDS));
	}

	@Test
	public void noUploadOnCarrierDataWhenItIsOff() throws Exception {
		collector();
		NTracker.instance().setUseCarrierDataNetwork(false);
		page.activity();
		assertNull(posts.poll(2, SECONDS));
	}

	@Test
	public void trackerPluginAddsPageAndActionRows() throws Exception {
		// Each call answers code 0 with an empty string.
		assertEquals("0,\"\"", page.call("tracker", "form", "home", ""));
		assertEquals("0,\"\"", page.call("tracker", "form", "list", ""));
		assertEquals("0,\"\"", page.call("tracker", "action", "list", "open"));
		assertEquals("0,\"\"", page.call("tracker", "action", "list", "close"));
		// The second page row holds the form and the one before it: list, then home.
		String[] list = rows("page").get(1);
		assertEquals("list,home", list[4] + "," + list[5]);
		String[] close = rows("action").get(1);
		// The second action row holds list twice, an empty user column, then this action and the
		// previous one.
		assertEquals("list,list,,close,open", String.join(",", close[4], close[5], close[6], close[7], close[8]));
		// Two arguments instead of three answer ArgumentError.
		assertEquals("1,\"ArgumentError\"", page.call("tracker", "form", "home"));
	}

	@Test
	public void publicCallsAndTheBannerAddTheirRows() throws Exception {
		NTracker tracker = NTracker.instance();
		page.activity();
		tracker.setUserId("user7");
		tracker.trackError("home", "save", "disk full");
		tracker.trackCampaign("spring", "mail");
		page.call("banner", "{\"position\":\"footer\"}");
		((ViewGroup) page.activity().findViewById(R.menu.splash)).getChildAt(0).performClick();
		// An uncaught exception on another thread adds an error.unhandled row with its text in
		// column 20; join waits until that thread has ended.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crashed");
		});
		crash.start();
		crash.join();
		tracker.stop();
		// A second stop adds no row, as the count of one below shows.
		tracker.stop();

		String[] error = rows("error").get(0);
		// Columns 6 and 20 hold the user id and the message for both error and campaign rows.
		assertEquals("home,user7,save,disk full", String.join(",", error[4], error[6], error[7], error[20]));
		String[] campaign = rows("campaign").get(0);
		assertEquals("user7,spring,mail", String.join(",", campaign[6], campaign[7], campaign[20]));
		assertEquals(1, rows("ad.impression").size());
		assertEquals(1, rows("ad.click").size());
		assertEquals(1, rows("error.unhandled").size());
		assertTrue(rows("error.unhandled").get(0)[20].contains("IllegalStateException: crashed"));
		assertEquals(1, rows("stop").size());
	}
}
