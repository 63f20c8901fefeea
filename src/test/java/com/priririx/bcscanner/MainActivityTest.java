package com.priririx.bcscanner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import cn.pda.serialport.SerialPort;

import com.priririx.Barcode1D.ScanThread;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> app;

	@Before
	public void resetFields() {
		// The server writes these fields and they outlive each test, so every test starts from "",
		// "" and 5000.
		MainActivity.ComData = "";
		MainActivity.PlaySound = "";
		MainActivity.TimeoutInt = 5000;
	}

	@After
	public void destroy() {
		if (app != null) {
			app.destroy();
		}
	}

	private MainActivity start(String... barcodes) throws IOException {
		File file = File.createTempFile("barcodes", ".txt");
		file.deleteOnExit();
		// With no barcodes the file is empty, so trigger presses queue nothing.
		Files.write(file.toPath(), String.join("\n", barcodes).getBytes(UTF_8));
		System.setProperty("scanner.barcodes", file.getPath());
		app = Robolectric.buildActivity(MainActivity.class).setup();
		return app.get();
	}

	private static HttpURLConnection get(String query) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9020/" + query).openConnection();
		// getResponseCode sends the request and reads the status before returning. Tests that
		// expect a 400 use get, because getInputStream would throw on that code.
		connection.getResponseCode();
		return connection;
	}

	private static String body(String query) throws IOException {
		return new String(get(query).getInputStream().readAllBytes(), UTF_8);
	}

	/** Asks for a scan, then polls until the reply is neither DoScan nor Scanning, or 5 s pass. */
	private static String scan(String query) throws Exception {
		String reply = body("?ComData=DoScan" + query);
		// Follow-up requests carry an empty query, which changes nothing and returns the current
		// ComData. For example, replies of DoScan, then Scanning, then "4006381333931" end the
		// loop on the barcode. After 5 s the last reply is returned even if it is still Scanning.
		for (long end = System.currentTimeMillis() + 5000; Arrays.asList("DoScan", "Scanning").contains(reply)
				&& System.currentTimeMillis() < end; reply = body("")) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return reply;
	}

	/**
	 * Interrupted or finished ScanThreads are not counted, and comparing with the count taken
	 * before start leaves out threads from earlier tests.
	 */
	private static long scanThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread instanceof ScanThread && !thread.isInterrupted()).count();
	}

	@Test
	public void onCreateOpensScannerLoadsBeepServesAndMovesToBackAndOnDestroyStopsPolling() throws Exception {
		long before = scanThreads();
		MainActivity activity = start();
		assertEquals(before + 1, scanThreads());
		assertTrue(activity.getResources().openRawResourceFd(R.raw.rfid_beep).getLength() > 0);
		HttpURLConnection connection = get("");
		assertEquals(200, connection.getResponseCode());
		assertEquals("text/plain; charset=utf-8", connection.getContentType());
		assertEquals("*", connection.getHeaderField("Access-Control-Allow-Origin"));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		app.destroy();
		app = null;
		// Once destroyed, the activity no longer acts on DoScan, so ComData still holds it 300 ms
		// later.
		MainActivity.ComData = "DoScan";
		Thread.sleep(300);
		assertEquals("DoScan", MainActivity.ComData);
	}

	@Test
	public void scansServeEachBarcodeInTurnAndBeepOnlyWhenAsked() throws Exception {
		// soundpool is private, and reflection reaches the instance so that its shadow records
		// what was played.
		java.lang.reflect.Field field = MainActivity.class.getDeclaredField("soundpool");
		field.setAccessible(true);
		ShadowSoundPool beep = shadowOf((SoundPool) field.get(start("4006381333931", "ABC-42")));

		// Each scan presses the trigger once and the stub hands out the next line, so the two
		// scans return the two barcodes in order.
		assertEquals("4006381333931", scan("&PlaySound=true&TimeoutInt=3000"));
		assertTrue(beep.wasResourcePlayed(R.raw.rfid_beep));
		beep.clearPlayed();
		assertEquals("ABC-42", scan("&PlaySound=false"));
		assertFalse(beep.wasResourcePlayed(R.raw.rfid_beep));
	}

	@Test
	public void scanWithNoBarcodeStaysScanningAndReleasesTriggerAfterTimeout() throws Exception {
		start();
		body("?ComData=DoScan&TimeoutInt=1000");
		// With TimeoutInt at 1000, the trigger is still held at 400 ms; by about 2400 ms it has
		// been released, yet ComData stays Scanning because no barcode arrived.
		Thread.sleep(400);
		assertEquals("Scanning", body(""));
		assertTrue(new SerialPort().scaner_trig_stat());
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new SerialPort().scaner_trig_stat());
		assertEquals("Scanning", body(""));
	}

	@Test
	public void queryIsDecodedAndTimeoutThatIsNoNumberChangesNothing() throws Exception {
		start();
		assertEquals("a b&c", body("?ComData=a%20b%26c&TimeoutInt=1234"));
		// Because TimeoutInt is checked first, this 400 also drops ComData=x and PlaySound=true,
		// which leaves the earlier values in place.
		assertEquals(400, get("?ComData=x&PlaySound=true&TimeoutInt=abc").getResponseCode());
		assertEquals("a b&c", body(""));
		assertEquals("", MainActivity.PlaySound);
		assertEquals(1234, MainActivity.TimeoutInt);
	}
}
