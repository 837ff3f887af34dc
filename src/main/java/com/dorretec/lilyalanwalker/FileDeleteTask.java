/*
 * Deletes each given path in the background, then reports on the main thread whether all of them
 * are gone.
 */
package com.dorretec.lilyalanwalker;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean gone = true;
		for (String path : paths) {
			File file = new File(path);
			// A file that is already missing counts as gone. One failed delete makes the result
			// false, but the loop still tries the remaining paths.
			if (file.exists() && !file.delete()) {
				gone = false;
			}
		}
		return gone;
	}

	@Override
	protected void onPostExecute(Boolean gone) {
		if (callback != null) {
			callback.onResult(gone);
		}
	}
}
