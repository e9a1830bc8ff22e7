package game;

import save.SaveData;

// One-shot map events keep their state in flags 32-95 (bits 10 and up of an event value).
public final class EventTable {
   public static void reset() {
      for (int i = 32; i < 96; i++) {
         SaveData.flags[i] = 0;
      }
   }
}
