/*
 * Service that answers a load request with a broadcast. onStartCommand reads the file name on the
 * main thread, and a new thread for each request parses the file with AudioCacheMap.read. The
 * LOADED reply carries the whole map as a parcel extra. Every request stops the service by its own
 * startId, so several loads can run side by side.
 */
package com.cyvinia.samiyusufreligisarkilar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's own file EXTRA_FILENAME, as AudioCacheSaver wrote it, off the main thread into a
 * new AudioCacheMap, and replies LOADED with it as EXTRA_AUDIO_CACHE, or ERROR when the file is
 * missing or unreadable, each with EXTRA_FILENAME.
 */
public class AudioCacheLoader extends Service {
	
	public static final String BROADCAST_LOADED = "com.cyvinia.samiyusufreligisarkilar.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_ERROR  = "com.cyvinia.samiyusufreligisarkilar.AudioCacheLoader.broadcast.ERROR";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		new Thread(new Runnable() {
			
			@Override
			public final void run() {
				Intent reply;
				// Try-with-resources closes the stream whether the read succeeds or throws.
				try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
					reply = new Intent(BROADCAST_LOADED).putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
				} catch (IOException | RuntimeException e) {
					reply = new Intent(BROADCAST_ERROR);
				}
				sendBroadcast(reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
				// stopSelf(startId) ends the service only when no newer start has come in, so a
				// load that finishes early does not cut off one still running.
				stopSelf(startId);
			}
			
		}).start();
		return START_NOT_STICKY;
	}
}
