package com.example.ralrilor;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;

/**
 * Measures the app's network throughput (bytes received by its uid) once a second and
 * broadcasts it as "com.weilian.fmscms.speed" with a "speed" text while it runs.
 */
public class Net_Service extends Service {

	private static final long PERIOD = 1000;

	private Handler handler = new Handler();
	private long lastBytes;
	private long lastTime;

	private Runnable tick = new Runnable() {
		public void run() {
			long bytes = rxBytes();
			long now = System.currentTimeMillis();
			long kb = (now > lastTime) ? (bytes - lastBytes) * 1000 / (now - lastTime) / 1024 : 0;
			lastBytes = bytes;
			lastTime = now;
			Intent intent = new Intent("com.weilian.fmscms.speed");
			intent.putExtra("speed", kb + "KB/s");
			sendBroadcast(intent);
			handler.postDelayed(this, PERIOD);
		}
	};

	private long rxBytes() {
		long bytes = TrafficStats.getUidRxBytes(getApplicationInfo().uid);
		// UNSUPPORTED (-1) on a system without per-uid counters: counts as no traffic.
		return bytes < 0 ? 0 : bytes;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		lastBytes = rxBytes();
		lastTime = System.currentTimeMillis();
		handler.postDelayed(tick, PERIOD);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
