package com.garvario.samiyusuf2016;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

// Conditions for downloading and keeping offline copies.
final class NetworkUtil {
	private NetworkUtil() {
	}

	// True while a network connection is up, so downloads can run.
	static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// True while the external storage that holds the offline copies is mounted.
	static boolean isCachingAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
