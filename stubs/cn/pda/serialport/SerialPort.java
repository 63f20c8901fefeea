/*
 * Stand-in for the PDA's serial-port and power library, a device that can't be had here. It plays
 * the scanner: each press of the trigger (off to on) puts the next line of the text file named by
 * the system property "scanner.barcodes" on the port's input stream. The power switches do nothing.
 */
package cn.pda.serialport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SerialPort {

	// The trigger and the scanner's output belong to the device, so every instance shares them.
	private static boolean trigger;
	private static final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private static String barcodesPath;
	private static final List<byte[]> barcodes = new ArrayList<>();
	private static int nextBarcode;

	private boolean closed;

	private final InputStream input = new InputStream() {
		@Override
		public int available() {
			synchronized (SerialPort.class) {
				return closed ? 0 : pending.size();
			}
		}

		@Override
		public int read() {
			byte[] one = new byte[1];
			return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			synchronized (SerialPort.class) {
				if (closed) {
					return 0;
				}
				byte[] all = pending.toByteArray();
				int n = Math.min(len, all.length);
				System.arraycopy(all, 0, b, off, n);
				pending.reset();
				pending.write(all, n, all.length - n);
				return n;
			}
		}
	};

	public SerialPort() {
	}

	/**
	 * Opens nothing and ignores port, baudrate and flags, whereas the library opens the serial
	 * device with them.
	 */
	public SerialPort(int port, int baudrate, int flags) throws SecurityException, IOException {
	}

	public InputStream getInputStream() {
		return input;
	}

	public OutputStream getOutputStream() {
		// Bytes written here are discarded, whereas the library's stream sends them to the serial
		// device.
		return OutputStream.nullOutputStream();
	}

	public void close(int port) {
		synchronized (SerialPort.class) {
			closed = true;
		}
	}

	public boolean scaner_trig_stat() {
		synchronized (SerialPort.class) {
			return trigger;
		}
	}

	public void scaner_trigoff() {
		synchronized (SerialPort.class) {
			trigger = false;
		}
	}

	public void scaner_trigon() {
		synchronized (SerialPort.class) {
			if (trigger) {
				return;
			}
			trigger = true;
			String path = System.getProperty("scanner.barcodes");
			if (path == null) {
				return;
			}
			if (!path.equals(barcodesPath)) {
				barcodesPath = path;
				barcodes.clear();
				nextBarcode = 0;
				loadBarcodes(path);
			}
			if (nextBarcode < barcodes.size()) {
				pending.writeBytes(barcodes.get(nextBarcode++));
			}
		}
	}

	/** One barcode a line, as raw bytes without the line's '\n'. */
	private static void loadBarcodes(String path) {
		byte[] file;
		try {
			file = Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			return;
		}
		int start = 0;
		for (int i = 0; i <= file.length; i++) {
			if (i == file.length ? i > start : file[i] == '\n') {
				byte[] line = new byte[i - start];
				System.arraycopy(file, start, line, 0, line.length);
				barcodes.add(line);
				start = i + 1;
			}
		}
	}

	public void power3v3on() {
	}

	public void power3v3off() {
	}

	public void power_5Von() {
	}

	public void power_5Voff() {
	}

	public void scaner_poweron() {
	}

	public void scaner_poweroff() {
	}

	public void psam_poweron() {
	}

	public void psam_poweroff() {
	}

	public void rfid_poweron() {
	}

	public void rfid_poweroff() {
	}
}
