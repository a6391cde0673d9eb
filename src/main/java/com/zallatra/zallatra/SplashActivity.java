package com.zallatra.zallatra;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

@SuppressWarnings({"squid:S110", "UnusedAssignment", "FieldCanBeLocal"})
public class SplashActivity extends AppCompatActivity {
	// Opens the QR scanner. It is posted from onResume with a delay.
	private Runnable mStartQrScan = new Runnable() {
		@Override
		public void run() {
			startQrScan();
		}
	};
	private final Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		setContentView(R.layout.actifity_splash_new_screen);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
	}
	
	protected void onResume() {
		super.onResume();
		// Posted on every resume after 3000 ms and removed on pause, so the scanner is only
		// launched from a splash screen still shown.
		mHandler.postDelayed(mStartQrScan, 3000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mStartQrScan);
	}
	
	private void startQrScan() {
		Intent qrcodescan = new Intent(this.getApplicationContext(), QrScan.class);
		// Request code 0. onActivityResult handles the result without checking the code.
		startActivityForResult(qrcodescan, 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling the scan closes the splash screen, and any other result opens the scanner
		// again.
		if (resultCode == RESULT_CANCELED) {
			finish();
		} else {
			startQrScan();
		}
	}
}
