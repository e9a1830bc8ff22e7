/*
 * Tables of 40 entries each, indexed by level number; isSilent reads the current level from
 * SaveData.flags[3].
 */
package game;

import save.SaveData;

// Per-level area, script run after loading a save, and music.
public final class LevelTable {
   public static int[] areaIds = {1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3,
         3, 3, 3, 4, 4, 4, 4, 4, 4};
   /**
    * -1 means no scene; only level 5 runs one, scene 30.
    */
   public static int[] introScenes = {-1, -1, -1, -1, -1, 30, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
         -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

   public static boolean isSilent() {
      return SaveData.flags[3] == 1;
   }
}
