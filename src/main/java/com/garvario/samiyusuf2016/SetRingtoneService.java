package com.garvario.samiyusuf2016;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification or alarm sound. The track (a bundled asset, the
 * cached copy of a remote file, or the remote file itself) is copied to shared storage, registered
 * with the media store as that kind of sound and made the default. The outcome is broadcast as
 * RINGTONE_SET or, with the failure's message, ERROR.
 */
public class SetRingtoneService extends IntentService {

	public static final String AUDIO_ITEM = "com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.garvario.samiyusuf2016.SetRingtoneService.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.garvario.samiyusuf2016.SetRingtoneService.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// The screens' receivers match the bare actions, so no category is added.
		Intent result = new Intent(RINGTONE_SET);
		try {
			Uri uri = copyToMediaStore(openTrack(item, intent.getStringExtra(AUDIO_FOLDER)), item, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			result = new Intent(ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		result.putExtra(RINGTONE_TYPE, type);
		sendBroadcast(result);
	}

	// An asset lies in the playlist's folder; a remote file is read from AudioCacheService's copy
	// when one exists, otherwise fetched.
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.getUri() : item.getUri());
		}
		File cached = new File(new AudioCacheMap().getFileName(item.getUri()));
		return cached.exists() ? new FileInputStream(cached) : new URL(item.getUri()).openStream();
	}

	// From API 29 the media store creates the file in the shared folder for the sound type and
	// hands out a stream to it; before that the file is written there and its path registered.
	private Uri copyToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
		try {
			String name = Uri.parse(item.getUri()).getLastPathSegment();
			String folder = Environment.DIRECTORY_RINGTONES, column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				folder = Environment.DIRECTORY_NOTIFICATIONS;
				column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			} else if (type == RingtoneManager.TYPE_ALARM) {
				folder = Environment.DIRECTORY_ALARMS;
				column = MediaStore.Audio.AudioColumns.IS_ALARM;
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(column, true);
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(uri);
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
				file.getParentFile().mkdirs();
				out = new FileOutputStream(file);
				values.put(MediaStore.MediaColumns.DATA, file.getPath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
			}
			try {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1;) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
			return uri;
		} finally {
			in.close();
		}
	}
}
