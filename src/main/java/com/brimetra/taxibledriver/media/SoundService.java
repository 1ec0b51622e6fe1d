/*
 * A started Service that owns one looping MediaPlayer. onStartCommand creates and starts it once,
 * onDestroy stops and releases it, and binding is refused by returning null.
 */
package com.brimetra.taxibledriver.media;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.brimetra.taxibledriver.R;

/**
 * Plays the alert sound in a loop from startService until stopService.
 */
public class SoundService extends Service {
	
	private MediaPlayer reproductor;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A second start while it plays leaves the one loop running.
		if (reproductor == null) {
			reproductor = MediaPlayer.create(this, R.raw.sonido_alerta);
			// MediaPlayer.create returns null when the sound cannot be prepared. Then nothing
			// plays, and the field stays null so a later start tries again.
			if (reproductor != null) {
				reproductor.setLooping(true);
				reproductor.start();
			}
		}
		// If the system kills the service, it does not recreate it, so the sound does not come
		// back by itself.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		if (reproductor != null) {
			reproductor.stop();
			reproductor.release();
			reproductor = null;
		}
		super.onDestroy();
	}
	
}
