package com.priririx.bcscanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.priririx.Barcode1D.BcManager;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
		
	/**
	 * Milliseconds before ScanThread releases the trigger after each scan.
	 */
	public static int TimeoutInt=5000;
	/**
	 * The beep plays only when this equals "true" exactly.
	 */
	public static String PlaySound = "";
	/**
	 * Public static and written by the timer thread and the handler; holds either a command or the
	 * last barcode read.
	 */
	public static String ComData = "";
	private int baudrate = 9600;
	private BcManager manager; 
	
	private Timer scanTimer = null;	
	
	private SoundPool soundpool = null;
	private int soundidscan;	
	
	private Timer myTimer;
	
	BroadcastReceiver receive;	
	
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			ComData = msg.getData().getString("data");				
			if(PlaySound.equals("true"))
			{
				soundpool.play(soundidscan, 1, 1, 0, 0, 1);	
			}
		}
	};	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity);

		manager = new BcManager();
		manager.Open(mHandler);

		// Allows one stream at a time; the play call uses full volume on both channels, no loop
		// and normal rate.
		soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
		soundidscan = soundpool.load(this, R.raw.rfid_beep, 1);
		
		initView();

		TinyWebServer.startServer("127.0.0.1",9020);	

		// Started after Open so that manager already exists when the timer first reads it.
		StartmyTimer();
        moveTaskToBack(true);   // 앱을 백그라운드로 보냄
		
	}

    public void StartmyTimer() {
    	
        myTimer = new Timer();
        // poll for a scan request every 100 ms
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
 
            	if(ComData.equals("DoScan"))
            	{
            		// Changed before Scan so the next tick does not trigger a second scan.
            		ComData = "Scanning";
            		manager.Scan();
            	}
            }
 
        }, 100, 100);
    }	
	

	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}	

	@Override
	protected void onDestroy() {
		if(receive != null){
			unregisterReceiver(receive);
		}
		
		if(myTimer != null){
			myTimer.cancel();

		}		
		// Interrupts the scan thread and powers off the scanner before the sound pool is released.
		manager.Close();
		soundpool.release();
		
		super.onDestroy();
	}





	private void initView() {		
		
	}


	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}



}
