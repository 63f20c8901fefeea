/*
 * Tests BcManager against the SerialPort stub. Before each test, a two-line barcode file is
 * written and the stub's scanner.barcodes property is pointed at it. The Handler runs on the main
 * looper and records the "data" string of every message it receives. scan presses the trigger and
 * pumps that looper until something arrives.
 */
package com.priririx.Barcode1D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.pda.serialport.SerialPort;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BcManagerTest {

	private final List<String> delivered = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			delivered.add(msg.getData().getString("data"));
		}
	};
	private final BcManager manager = new BcManager();

	@Before
	public void barcodes() throws Exception {
		File file = File.createTempFile("barcodes", ".txt");
		file.deleteOnExit();
		// "Grüße" in ISO-8859-1, then "1111"
		Files.write(file.toPath(), new byte[] { 'G', 'r', (byte) 0xfc, (byte) 0xdf, 'e', '\n', '1', '1', '1', '1' });
		// Every test gets a new temp path, which makes the stub reload the file and start again
		// from its first line.
		System.setProperty("scanner.barcodes", file.getPath());
	}

	/** Presses the trigger and returns what is delivered within the time given. */
	private List<String> scan(long millis) throws InterruptedException {
		delivered.clear();
		manager.Scan();
		// Under Robolectric the main looper only delivers posted messages when idle() is called.
		// The loop stops at the first delivery or at the deadline, and returns an empty list if
		// nothing came.
		for (long end = System.currentTimeMillis() + millis; delivered.isEmpty() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return delivered;
	}

	@Test
	public void codedFormatDecodesInThatCharsetAndAnUnknownOneGivesEmpty() throws Exception {
		manager.SetCodedFormat("ISO-8859-1");
		manager.Open(handler);
		assertEquals(List.of("Grüße"), scan(3000));
		manager.Close();
		manager.SetCodedFormat("no-such-charset");
		manager.Open(handler);
		// This second Open reads the next line, "1111", and an unknown charset name turns it into
		// "".
		assertEquals(List.of(""), scan(3000));
		manager.Close();
		manager.SetCodedFormat("");
	}

	@Test
	public void afterCloseNothingMoreIsDelivered() throws Exception {
		manager.Open(handler);
		assertEquals(1, scan(3000).size());
		manager.Close();
		delivered.clear();
		// A new SerialPort shares the stub's static trigger and pending bytes, so switching off
		// and then on queues the next barcode just as a real press would. An empty list therefore
		// shows that Close stopped the reading.
		SerialPort trigger = new SerialPort();
		trigger.scaner_trigoff();
		trigger.scaner_trigon();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(delivered.isEmpty());
	}
}
