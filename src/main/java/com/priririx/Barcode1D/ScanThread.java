/*
 * Owns the serial link to a barcode scanner. The constructor switches on one power option, opens
 * the port and flushes pending input. run polls the input stream and forwards each read longer
 * than one byte to the handler as a decoded string. scan pulses the trigger and schedules a timer
 * to release it, and run cancels that timer once data arrives. close powers off and releases the
 * streams and port.
 */
package com.priririx.Barcode1D;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.pda.serialport.SerialPort;

import com.priririx.bcscanner.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class ScanThread extends Thread {
	
	private final byte START = 0x02;
	private final byte END = 0x03;
	private Handler handler;
	private InputStream is;
	private OutputStream os;
	private SerialPort mSerialPort;
	/**
	 * Pending trigger-release timer; each scan replaces it and run cancels it after a read.
	 */
	Timer mtimer = null;
	
	/**
	 * Passed to SerialPort as its flags argument; it stays 0 here.
	 */
	private int flags = 0;
	private String CodedFormat = "";

	public ScanThread(Handler handler, int Port, int BaudRate, int Power, String codedFormat) throws SecurityException,
            IOException {
		this.handler = handler;

		mSerialPort = new SerialPort();
		CodedFormat = codedFormat;
		
		
		// Power values 0 to 4 select one power-on call; any other value switches nothing on.
		switch (Power) {
		case 0:
			mSerialPort.power3v3on();
			break;
		case 1:
			mSerialPort.power_5Von();
			break;
		case 2:
			mSerialPort.scaner_poweron();
			break;
		case 3:
			mSerialPort.psam_poweron();
			break;
		case 4:
			mSerialPort.rfid_poweron();
			break;
		}
		// Leaves the trigger off, the state that scan checks through scaner_trig_stat.
		mSerialPort.scaner_trigoff();
		
		mSerialPort = new SerialPort(Port, BaudRate, flags);
		is = mSerialPort.getInputStream();
		os = mSerialPort.getOutputStream();

		// discard whatever is already pending on the port
		byte[] buffer = new byte[4960];
		is.read(buffer);
	}

	@Override
	public void run() {
		try {			
			int size;
			byte[] buffer = new byte[4096];
			// Polls available() in a tight loop while idle; BcManager.Close ends it through
			// interrupt.
			while (!isInterrupted()) 
			{				
				if ((size = is.available()) > 0) {
					
					try {
						// Waits 40 ms after the first bytes arrive so that one read collects the
						// rest of the barcode.
						Thread.sleep(40);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					

					size = is.read(buffer);
					// Reads of one byte or fewer are dropped; a real read also cancels the pending
					// trigger-release timer.
					if (size > 1) 
					{
						sendMessage(buffer, size, BcManager.Barcode1D);
						if(mtimer != null)
						{
							mtimer.cancel();
						}
						
					}
					
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.run();
	}

	/**
	 * Decodes size bytes with CodedFormat, or the default charset when it is empty, and posts them
	 * under key "data" with what set to EnumDataType. An unknown charset name leaves temp as "",
	 * so an empty string is still sent.
	 */
	private void sendMessage(byte[] buffer, int size, int EnumDataType) {

		String temp = "";
		
		if(CodedFormat.equals(""))
		{
			temp = new String(buffer, 0, size);
		}
		else
		{
			try {
				temp = new String(buffer, 0, size, CodedFormat);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		Bundle bundle = new Bundle();
		bundle.putString("data", temp);
		Message message = new Message();
		message.what = EnumDataType;
		message.setData(bundle);
		handler.sendMessage(message);
	}

	/**
	 * Restarts the release timer for MainActivity.TimeoutInt ms (5000 unless changed), then turns
	 * the trigger on. If it is already on, it is turned off for 50 ms first, so each call starts a
	 * fresh trigger.
	 */
	public void scan() {
		if(mtimer != null)
			mtimer.cancel();
		
		mtimer = new Timer();
		
		// release the trigger after the timeout
		mtimer.schedule(new TimerTask() {			
			public void run() {				
				mSerialPort.scaner_trigoff();
			}		
		}, MainActivity.TimeoutInt);		
		
		if (!mSerialPort.scaner_trig_stat()) 
		{
			mSerialPort.scaner_trigon();
		}
		else
		{
			mSerialPort.scaner_trigoff();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mSerialPort.scaner_trigon();
		}		
	}

	/**
	 * Power must match the value given to the constructor so the same option is switched off; the
	 * streams close before the port.
	 */
	public void close(int Power, int Port) {
		if (mSerialPort != null) {
			switch (Power) {
			case 0:
				mSerialPort.power3v3off();
				break;
			case 1:
				mSerialPort.power_5Voff();
				break;
			case 2:
				mSerialPort.scaner_poweroff();
				break;
			case 3:
				mSerialPort.psam_poweroff();
				break;
			case 4:
				mSerialPort.rfid_poweroff();
				break;
			}
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			mSerialPort.close(Port);
			
		}
	}
}
