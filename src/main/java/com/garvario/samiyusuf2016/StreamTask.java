package com.garvario.samiyusuf2016;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream off the main thread and hands it to the listener.
 */
final class StreamTask extends AsyncTask<String, Void, StreamInfo> implements BackgroundTask {
    private final MetadataListener2 listener;
    
    StreamTask(MetadataListener2 newListener) {
        listener = newListener;
    }
    
    @Override
    protected StreamInfo doInBackground(String... params) {
        try {
            // A SHOUTcast v1 server gives the status on /7.html of the stream's host and port, as
            // <html><body>current,status,peak,max,unique,bitrate,songtitle</body></html>.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(params[0]), "/7.html").openConnection();
            // The server answers agents other than browsers with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String[] fields = reader.readLine().replaceAll("<[^>]*>", "").split(",", 7);
                return new StreamInfo(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // A page not in that form
            e.printStackTrace();
        }
        return StreamInfo.empty();
    }
    
    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        listener.onStreamInfo(streamInfo);
    }
}
