/*
 * Runs one download at a time on the IntentService worker thread, taking requests in arrival
 * order, while cancel requests are caught on the main thread as they arrive. The volatile
 * cancelUri is the only state the two threads share, and the copy loop polls it between buffer
 * writes. Each outcome goes out as a broadcast carrying the source URI and target path.
 */
package com.garvario.samiyusuf2016;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads extra.FROM_URI over HTTP into extra.TO_PATH, sending extra.ACCEPT_HEADER and refusing
 * a response of any of extra.UNACCEPTABLE_MIME_TYPES. Reports DOWNLOADING when the data starts,
 * then DOWNLOADED, CANCELLED or ERROR; a copy that did not complete is removed.
 */
public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.garvario.samiyusuf2016.FileDownloader.action.CANCEL";
	public static final String BROADCAST_DOWNLOADING = "com.garvario.samiyusuf2016.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.garvario.samiyusuf2016.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.garvario.samiyusuf2016.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.garvario.samiyusuf2016.FileDownloader.broadcast.ERROR";

	// URI of the download to cancel, set on the main thread while the worker thread downloads.
	private volatile String cancelUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, but onHandleIntent
		// only sees it after the current download ends, so the cancel target is recorded here to
		// reach a running copy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The cancel intent is still queued for the worker after onStartCommand has recorded it,
		// so it is skipped here.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		File file = new File(to);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
			// For a failed connection or an HTTP error status this throws an IOException, which
			// leads to the ERROR broadcast.
			InputStream in = connection.getInputStream();
			// Parameters are cut off, so "audio/mpeg; charset=x" gives "audio/mpeg"; a missing
			// header becomes the string "null", which is refused only if listed.
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (refused != null && refused.contains(type))
				throw new IOException(getString(R.string.download_refused_type, type));
			// DOWNLOADING is sent only after the type check passes, so a refused response reports
			// only ERROR.
			broadcast(BROADCAST_DOWNLOADING, from, to);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// Cancellation is checked once per read of up to 8192 bytes; cancelUri is
					// cleared so a later request for the same URI is not stopped too.
					if (from.equals(cancelUri)) {
						cancelUri = null;
						out.close();
						file.delete();
						broadcast(BROADCAST_CANCELLED, from, to);
						return;
					}
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
			// Only the finished broadcast carries the autoplay flag, which defaults to false.
			Intent done = broadcastIntent(BROADCAST_DOWNLOADED, from, to);
			done.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
			sendBroadcast(done);
		} catch (IOException e) {
			// Any I/O failure, including a refused type, removes the partial file before ERROR is
			// sent.
			file.delete();
			Intent error = broadcastIntent(BROADCAST_ERROR, from, to);
			error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
			sendBroadcast(error);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private Intent broadcastIntent(String action, String from, String to) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
		return intent;
	}

	private void broadcast(String action, String from, String to) {
		sendBroadcast(broadcastIntent(action, from, to));
	}
}
