/*
 * Wraps one shared ScanThread so callers can open, trigger and close the barcode scanner. The
 * port, power, baud rate, handler and thread are all static, so every BcManager instance sees the
 * same ones. Settings changed before Open or Scan apply only to the next thread created.
 */
package com.priririx.Barcode1D;

import android.os.Handler;

import java.io.IOException;

public class BcManager {

	public static int Port = 0;
	public static int Power = 2;
	public static int BaudRate = 9600;
	/**
	 * Null before Open, after a failed constructor and after Close; Scan rebuilds it when null.
	 */
	private static ScanThread scanThread;
	private static Handler mhandler;

	/**
	 * Used as the message what code for each read sent to the handler.
	 */
	public static int Barcode1D = 1001;

	/**
	 * Empty means reads are decoded with the platform default charset.
	 */
	private static String CodedFormat = "";

	public BcManager() {

	}
	/**
	 * Stores the handler before building the thread so a later Scan can reuse it; returns false
	 * when the ScanThread constructor throws.
	 */
	public boolean Open(Handler handler)
	{
		mhandler = handler;
		try {
			scanThread = new ScanThread(mhandler, Port, BaudRate, Power, CodedFormat);
			scanThread.start();
			return true;
		} catch (SecurityException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Creates the thread on demand if Open was never called, failed or was closed. mhandler is then
	 * whatever Open last set.
	 */
	public void Scan() {
		if (scanThread == null) {
			try {
				scanThread = new ScanThread(mhandler, Port, BaudRate, Power, CodedFormat);
				scanThread.start();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (scanThread != null) 
		{
			scanThread.scan();
		}
	}

	public boolean Close() {
		if (scanThread != null) 
		{
			// The interrupt ends the run loop at its next isInterrupted check; close then powers
			// down and releases the port.
			scanThread.interrupt();
			scanThread.close(Power, Port);
			scanThread = null;
			return true;
		}
		return false;
	}

	public void SetCodedFormat(String CodedStr) {
		CodedFormat = CodedStr;
	}
}
