/*
 * Run with execute and one path: doInBackground deletes the file on a worker thread, and
 * onPostExecute passes the outcome to the listener, which may be null.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and answers on the main thread whether
 * the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteResultListener {
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// Only the first path is used. The result is also true when delete fails but the file is
		// gone, for example a path that never existed.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onResult(success);
		}
	}
}
