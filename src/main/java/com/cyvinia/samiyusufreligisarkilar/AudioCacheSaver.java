/*
 * Service that saves a store for a save request. The map is flattened to bytes on the main thread
 * in the format AudioCacheMap.read parses. A new thread then writes those bytes and broadcasts the
 * outcome. Each request stops the service by its own startId.
 */
package com.cyvinia.samiyusufreligisarkilar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of EXTRA_AUDIO_CACHE to the app's own file EXTRA_FILENAME off the main
 * thread, then replies SAVED, or ERROR when the file can't be written, each with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends Service {
	
	public static final String BROADCAST_SAVED = "com.cyvinia.samiyusufreligisarkilar.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.cyvinia.samiyusufreligisarkilar.AudioCacheSaver.broadcast.ERROR";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// The items are taken on the main thread, so later changes to the store don't reach the file.
		final byte[] data = ((AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE)).toByteArray();
		new Thread(new Runnable() {
			
			@Override
			public final void run() {
				String action = BROADCAST_SAVED;
				// MODE_PRIVATE replaces any earlier content of the file instead of appending to
				// it.
				try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
					out.write(data);
				} catch (IOException e) {
					// The reply is still sent on failure, so the requester always hears back, with
					// ERROR instead of SAVED.
					action = BROADCAST_ERROR;
				}
				sendBroadcast(new Intent(action).putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
				stopSelf(startId);
			}
			
		}).start();
		return START_NOT_STICKY;
	}
}
