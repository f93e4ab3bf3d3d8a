/*
 * The callback gets false if any path could not be removed; an empty argument list yields true.
 */
package com.caldedex.lagukeroncong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on the main thread whether every one of
 * them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean ok);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean ok = true;

		for (String path : paths) {
			File file = new File(path);

			// A path that is already missing counts as deleted, and &= still evaluates every later
			// path after a failure.
			ok &= file.delete() || !file.exists();
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		callback.onResult(ok);
	}
}
