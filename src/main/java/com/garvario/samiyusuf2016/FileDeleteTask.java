package com.garvario.samiyusuf2016;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the UI thread, then tells its callback whether it is gone.
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... files) {
		return new File(files[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onFileDeleted(deleted);
	}
}
