package game;

import javax.microedition.rms.RecordStore;

/**
 * The licence check: true only once GameCanvas.onActivated has recorded a successful activation
 * in the "licence" record store.
 */
public class Storage {
   public static boolean isReady() {
      try {
         RecordStore store = RecordStore.openRecordStore("licence", false);
         boolean ready = store.getNumRecords() > 0;
         store.closeRecordStore();
         return ready;
      } catch (Exception ex) {
         return false;
      }
   }
}
