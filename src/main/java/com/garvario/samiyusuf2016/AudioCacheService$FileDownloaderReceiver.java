/*
 * Receives FileDownloader progress broadcasts and mirrors them into the owning service's cache
 * map, keyed by the FROM_URI extra. Null, empty or untracked URIs are ignored. Downloading and
 * downloaded events update the item and are re-broadcast to the app as the service's own actions.
 * A cancel only changes the status, and an error sets ERROR and broadcasts either the downloader's
 * message or a generic error.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.garvario.samiyusuf2016.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
         String from = intent.getStringExtra("com.garvario.samiyusuf2016.extra.FROM_URI");
         // service.cache is read at each broadcast rather than held, because a completed load
         // replaces the map instance.
         if(from != null && from.length() > 0 && this.service.cache.isTracked(from)) {
            String to = intent.getStringExtra("com.garvario.samiyusuf2016.extra.TO_PATH");
            this.service.cache.setStatus(from, CacheState.DOWNLOADING);
            this.service.broadcastDownloading(from, to);
         }
      }

      if("com.garvario.samiyusuf2016.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
         String from = intent.getStringExtra("com.garvario.samiyusuf2016.extra.FROM_URI");
         if(from != null && from.length() > 0 && this.service.cache.isTracked(from)) {
            String to = intent.getStringExtra("com.garvario.samiyusuf2016.extra.TO_PATH");
            this.service.cache.setCached(from, true);
            this.service.cache.setStatus(from, CacheState.DOWNLOADED);
            // Autoplay is passed through from the downloader, defaulting to false when the extra
            // is absent.
            boolean autoplay = intent.getBooleanExtra("com.garvario.samiyusuf2016.extra.AUTOPLAY", false);
            this.service.broadcastDownloaded(from, to, autoplay);
         }
      } else if("com.garvario.samiyusuf2016.FileDownloader.broadcast.CANCELLED".equals(action)) {
         String from = intent.getStringExtra("com.garvario.samiyusuf2016.extra.FROM_URI");
         if(from != null && from.length() > 0 && this.service.cache.isTracked(from)) {
            this.service.cache.setStatus(from, CacheState.CANCELLED);
         }
      } else if("com.garvario.samiyusuf2016.FileDownloader.broadcast.ERROR".equals(action)) {
         String from = intent.getStringExtra("com.garvario.samiyusuf2016.extra.FROM_URI");
         if(from != null && from.length() > 0 && this.service.cache.isTracked(from)) {
            this.service.cache.setStatus(from, CacheState.ERROR);
            String errorMessage = intent.getStringExtra("com.garvario.samiyusuf2016.extra.ERROR_MESSAGE");
            // A missing or empty message falls back to the generic error broadcast, which carries
            // an empty file extra.
            if(errorMessage != null && errorMessage.length() > 0) {
               this.service.broadcastErrorFile(errorMessage);
            } else {
               this.service.broadcastError();
            }
         }
      }

   }
}
