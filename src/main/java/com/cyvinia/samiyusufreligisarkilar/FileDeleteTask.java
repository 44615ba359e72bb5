/*
 * Runs one File.delete on AsyncTask's background thread and passes its boolean to the callback.
 */
package com.cyvinia.samiyusufreligisarkilar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and hands the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	
	public interface DeleteCallback {
		void onResult(boolean success);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected final Boolean doInBackground(String... paths) {
		// Only the first path is used; delete returns false for a missing file or a non-empty
		// folder.
		return new File(paths[0]).delete();
	}
	
	@Override
	protected final void onPostExecute(Boolean success) {
		this.callback.onResult(success);
	}
}
