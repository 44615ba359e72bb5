/*
 * Service that keeps one Download per URI in a concurrent map. onStartCommand on the main thread
 * adds an entry and starts its thread, or removes one to cancel it. Each Download fetches into
 * "<toPath>.tmp" and, after the body is copied, renames it to toPath. The Download's end-of-run
 * block and cancel() share the Download's lock, so the temp-file cleanup and final reply of one
 * cannot interleave with the other's. A finished Download removes its own entry, which frees the
 * URI for a new request.
 */
package com.cyvinia.samiyusufreligisarkilar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH on a thread of its own, through a temp file beside it.
 * It replies DOWNLOADING once the server's reply is accepted, then DOWNLOADED, or ERROR with
 * EXTRA_ERROR_MESSAGE. ACTION_CANCEL stops the running download of EXTRA_FROM_URI and replies
 * CANCELLED. Every reply carries EXTRA_FROM_URI.
 */
public class FileDownloader extends Service {
	
	public static final String ACTION_CANCEL         = "com.cyvinia.samiyusufreligisarkilar.FileDownloader.action.CANCEL";
	public static final String BROADCAST_DOWNLOADING = "com.cyvinia.samiyusufreligisarkilar.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED  = "com.cyvinia.samiyusufreligisarkilar.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED   = "com.cyvinia.samiyusufreligisarkilar.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR       = "com.cyvinia.samiyusufreligisarkilar.FileDownloader.broadcast.ERROR";
	
	/**
	 * Concurrent because worker threads remove their own entries while the main thread reads and
	 * writes the map.
	 */
	private final Map<String, Download> downloads = new ConcurrentHashMap<>();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final String toPath  = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		// The do/while(false) lets each case leave with break and still reach the return.
		do {
			// A request without a URI is ignored and sends no reply.
			if (fromURI == null) break;
			
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Removing the entry before cancelling frees the URI at once, so a new request for
				// it can start while the old thread winds down.
				final Download download = this.downloads.remove(fromURI);
				if (download != null) {
					download.cancel();
				}
				break;
			}
			
			// A URI that is downloading already is not fetched a second time.
			if (this.downloads.containsKey(fromURI)) break;
			
			// Without EXTRA_OVERWRITE an existing target file counts as done: DOWNLOADED is sent
			// at once and nothing is fetched.
			if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && new File(toPath).exists()) {
				sendBroadcast(downloaded(intent));
				break;
			}
			
			final Download download = new Download(intent, startId);
			// The entry is stored before the thread starts, so a cancel or repeat request that
			// comes right after can already find it.
			this.downloads.put(fromURI, download);
			new Thread(download).start();
		} while (false);
		return START_NOT_STICKY;
	}
	
	private static Intent reply(String action, String fromURI) {
		return new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
	}
	
	/**
	 * DOWNLOADED for a download request: its URI, its path and its autoplay flag.
	 */
	private static Intent downloaded(Intent request) {
		return reply(BROADCAST_DOWNLOADED, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI))
				.putExtra(AudioCacheService.EXTRA_TO_PATH,  request.getStringExtra(AudioCacheService.EXTRA_TO_PATH))
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
	}
	
	private final class Download implements Runnable {
		
		private final	Intent		request;
		private final	String		fromURI;
		private final	String		toPath;
		private final	File		tempFile;
		private final	int			startId;
		/**
		 * volatile, so the copy loop on the worker thread sees a cancel set on the main thread.
		 */
		private volatile boolean	cancelled;
		
		Download(Intent request, int startId) {
			this.request  = request;
			this.fromURI  = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			this.toPath   = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
			// The temp file sits in the target's folder, so the final renameTo stays within one
			// directory.
			this.tempFile = new File(this.toPath + ".tmp");
			this.startId  = startId;
		}
		
		/**
		 * Replies CANCELLED at once: a read that the server holds back is left to end by itself, and
		 * then nothing more is written or sent.
		 */
		final synchronized void cancel() {
			this.cancelled = true;
			this.tempFile.delete();
			sendBroadcast(reply(BROADCAST_CANCELLED, this.fromURI));
		}
		
		@Override
		public final void run() {
			String errorMessage;
			try {
				errorMessage = fetch();
			} catch (IOException e) {
				errorMessage = "Unable to download " + this.fromURI + ": " + e;
			}
			// Shares the lock with cancel(): the check of cancelled, the rename and the final
			// reply happen as one step.
			synchronized (this) {
				if (this.cancelled) {
					// A temp file opened after cancel() went is removed too.
					this.tempFile.delete();
					return;
				}
				
				// The two-argument remove drops the entry only while it still maps to this
				// Download, so a newer Download for the same URI keeps its entry.
				downloads.remove(this.fromURI, this);
				// A null message means fetch finished; a failed rename still turns the result into
				// an error.
				if (errorMessage == null && !this.tempFile.renameTo(new File(this.toPath))) {
					errorMessage = "Unable to move the download to " + this.toPath;
				}
				if (errorMessage == null) {
					sendBroadcast(downloaded(this.request));
				} else {
					// Whatever part of the body was written is removed before ERROR is sent.
					this.tempFile.delete();
					sendBroadcast(reply(BROADCAST_ERROR, this.fromURI).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage));
				}
			}
			stopSelf(this.startId);
		}
		
		/**
		 * Writes the body to the temp file and returns null, or returns why the reply was refused.
		 */
		private String fetch() throws IOException {
			final HttpURLConnection connection = (HttpURLConnection) new URL(this.fromURI).openConnection();
			try {
				final String accept = this.request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				final int code = connection.getResponseCode();
				// Any code but 200 is refused, giving for example "The server answered 404 Not
				// Found for <uri>".
				if (code != HttpURLConnection.HTTP_OK) {
					return "The server answered " + code + " " + connection.getResponseMessage() + " for " + this.fromURI;
				}
				final String             contentType  = connection.getContentType();
				final ArrayList<String>  unacceptable = this.request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
				// The media type is compared without parameters or case: "text/html;
				// charset=utf-8" is checked as "text/html". A missing header or a missing list
				// lets the reply through.
				if (contentType != null && unacceptable != null
						&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
					return "The server sent " + contentType + " for " + this.fromURI;
				}
				
				// DOWNLOADING goes out only after both checks pass, so a refused reply never
				// reports it.
				sendBroadcast(reply(BROADCAST_DOWNLOADING, this.fromURI).putExtra(AudioCacheService.EXTRA_TO_PATH, this.toPath));
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(this.tempFile)) {
					final byte[] buffer = new byte[8192];
					int count;
					// cancelled is checked before each read; a read already blocked is not
					// interrupted and ends on its own.
					while (!this.cancelled && (count = in.read(buffer)) >= 0) {
						out.write(buffer, 0, count);
					}
				}
				return null;
			} finally {
				// Runs on every path, including the early returns for a refused reply.
				connection.disconnect();
			}
		}
	}
}
