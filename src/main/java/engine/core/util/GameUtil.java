package engine.core.util;

import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * The save record and random numbers. A key is (byteOffset << 4) | width with width 1 (a byte)
 * or 4 (an int); the value of index i sits at byteOffset + i * width. The whole record is kept
 * in memory and written to the record store by commit().
 */
public class GameUtil {
   private static final String STORE = "save";
   private static final int SIZE = 4210;
   private static byte[] record;
   private static final Random random = new Random();

   private static byte[] record() {
      if (record == null) {
         record = new byte[SIZE];
         try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
               byte[] data = store.getRecord(1);
               if (data != null) {
                  System.arraycopy(data, 0, record, 0, data.length < SIZE ? data.length : SIZE);
               }
            }
            store.closeRecordStore();
         } catch (Exception ex) {
         }
      }
      return record;
   }

   public static void saveInt(int value, int key, int index) {
      byte[] data = record();
      int width = key & 0xf;
      int at = (key >> 4) + index * width;
      if (width == 1) {
         data[at] = (byte) value;
         return;
      }
      data[at] = (byte) (value >> 24);
      data[at + 1] = (byte) (value >> 16);
      data[at + 2] = (byte) (value >> 8);
      data[at + 3] = (byte) value;
   }

   /**
    * A byte comes back signed, as it was stored.
    */
   public static int loadInt(int key, int index) {
      byte[] data = record();
      int width = key & 0xf;
      int at = (key >> 4) + index * width;
      if (width == 1) {
         return data[at];
      }
      return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
   }

   public static void commit() {
      byte[] data = record();
      try {
         RecordStore store = RecordStore.openRecordStore(STORE, true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception ex) {
      }
   }

   public static int randomInt(int min, int max) {
      return min + random.nextInt(max - min + 1);
   }
}
