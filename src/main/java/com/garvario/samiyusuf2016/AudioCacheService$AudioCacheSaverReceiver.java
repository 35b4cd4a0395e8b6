/*
 * Receives AudioCacheSaver outcome broadcasts for the owning AudioCacheService. Only a broadcast
 * whose FILENAME extra equals service.savingFileName is acted on. Each of the three outcomes,
 * saved, cancelled or error, re-broadcasts it, clears the saving state and then starts any load
 * that requestLoad deferred until the save ended. A pending load therefore runs whether or not the
 * save succeeded.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.garvario.samiyusuf2016.AudioCacheSaver.broadcast.SAVED".equals(action)) {
         String savedName = intent.getStringExtra("com.garvario.samiyusuf2016.extra.FILENAME");
         if(savedName != null && savedName.equals(this.service.savingFileName)) {
            this.service.broadcastSaved(savedName);
            this.service.saving = false;
            this.service.savingFileName = "";
            // Example: with the map loaded from "a.dat", requestLoad("b.dat") sets
            // pendingLoadFileName to "b.dat" and saves "a.dat"; when SAVED for "a.dat" arrives
            // here, startLoad("b.dat") runs and the pending name is cleared.
            if(this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
               this.service.startLoad(this.service.pendingLoadFileName);
               this.service.pendingLoadFileName = "";
            }
         }
      } else {
         String filename;
         if("com.garvario.samiyusuf2016.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            filename = intent.getStringExtra("com.garvario.samiyusuf2016.extra.FILENAME");
            if(filename != null && filename.equals(this.service.savingFileName)) {
               this.service.broadcastCancelled(filename);
               this.service.saving = false;
               this.service.savingFileName = "";
               // A cancelled save still releases the deferred load, exactly as the SAVED branch
               // does.
               if(this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                  this.service.startLoad(this.service.pendingLoadFileName);
                  this.service.pendingLoadFileName = "";
               }
            }
         } else if("com.garvario.samiyusuf2016.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            filename = intent.getStringExtra("com.garvario.samiyusuf2016.extra.FILENAME");
            if(filename != null && filename.equals(this.service.savingFileName)) {
               this.service.broadcastError();
               this.service.saving = false;
               this.service.savingFileName = "";
               if(this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                  this.service.startLoad(this.service.pendingLoadFileName);
                  this.service.pendingLoadFileName = "";
               }
            }
         }
      }

   }
}
