/*
 * Receives the AudioCacheLoader outcome broadcasts and applies them to the owning
 * AudioCacheService's shared fields. A broadcast is acted on only when its FILENAME extra equals
 * service.loadingFileName, so results for any other file are dropped. On LOADED it swaps in the
 * parceled cache map and records its name as the file to save back later. Each accepted outcome is
 * re-broadcast as the service's own action and then clears the loading state.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.garvario.samiyusuf2016.AudioCacheLoader.broadcast.LOADED".equals(action)) {
         String filename = intent.getStringExtra("com.garvario.samiyusuf2016.extra.FILENAME");
         if(filename != null && filename.equals(this.service.loadingFileName)) {
            // Records the loaded file as the one startSave writes back on onDestroy or before the
            // next requestLoad of a different file.
            this.service.pendingSaveFileName = filename;
            this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.garvario.samiyusuf2016.extra.AUDIO_CACHE");
            if(filename.equals(this.service.pendingLoadFileName)) {
               this.service.pendingLoadFileName = "";
            }

            // The map comes from the parcel, not from onCreate, so the CacheMapListener attached
            // there belongs to the old instance; this attaches a listener to the new one.
            this.service.cache.setListener(new CacheMapLoaderListener(this));
            this.service.broadcastLoaded(filename);
            this.service.loading = false;
            this.service.loadingFileName = "";
         }
      } else if("com.garvario.samiyusuf2016.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
         String filename = intent.getStringExtra("com.garvario.samiyusuf2016.extra.FILENAME");
         if(filename != null && filename.equals(this.service.loadingFileName)) {
            this.service.broadcastCancelled(filename);
            this.service.loading = false;
            this.service.loadingFileName = "";
         }
      } else if("com.garvario.samiyusuf2016.AudioCacheLoader.broadcast.ERROR".equals(action)) {
         String filename = intent.getStringExtra("com.garvario.samiyusuf2016.extra.FILENAME");
         if(filename != null && filename.equals(this.service.loadingFileName)) {
            this.service.broadcastError();
            this.service.loading = false;
            this.service.loadingFileName = "";
         }
      }

   }
}
