/*
 * Converts world coordinates to screen coordinates by subtracting the camera offset kept in
 * DialogScene. It also holds level-indexed tables for names and first portal flags, plus a check
 * of the current map's enemy count.
 */
package game;

import game.ui.DialogScene;
import game.ui.GameScreen;

// Camera transform and per-level names.
public final class Stage {
   /**
    * One name per level, 40 entries, indexed by level number.
    */
   public static String[] names = {"\u5357\u90ca\u9a7f\u7ad9", "\u5e8f\u7ae0", "\u7ec3\u529f\u573a", "\u8352\u91ce",
         "\u8352\u91ce", "\u9752\u77f3\u6751", "\u6751\u53e3\u9a7f\u7ad9", "\u8352\u91ce", "\u8352\u91ce",
         "\u8352\u91ce", "\u8352\u91ce", "\u8352\u91ce", "\u8352\u91ce", "\u5317\u5c71\u9a7f\u7ad9", "\u5c71\u9053",
         "\u5c71\u9053", "\u5c71\u9053", "\u5c71\u9053", "\u5c71\u9053", "\u5c71\u9053", "\u5c71\u9053",
         "\u5c71\u9053", "\u5996\u738b\u6d1e", "\u8352\u91ce", "\u897f\u6797\u9a7f\u7ad9", "\u8352\u91ce",
         "\u8352\u91ce", "\u8352\u91ce", "\u8352\u91ce", "\u8352\u91ce", "\u8352\u91ce", "\u8352\u91ce",
         "\u8352\u91ce", "\u8352\u91ce", "\u4e1c\u6cb3\u9a7f\u7ad9", "\u8ff7\u5bab\u4e00\u5c42",
         "\u8ff7\u5bab\u4e8c\u5c42", "\u8352\u91ce", "\u796d\u575b", "\u9b54\u7a9f"};
   // First portal flag of a level (levels 35 and 36).
   public static int[] flagBase = new int[40];

   static {
      // Every other level keeps base 0.
      flagBase[35] = 96;
      flagBase[36] = 100;
   }

   /**
    * For example, worldX 300 with cameraX 120 draws at 180.
    */
   public static int screenX(int worldX) {
      return worldX - DialogScene.cameraX;
   }

   public static int screenY(int worldY) {
      return worldY - DialogScene.cameraY;
   }

   // Combat overlays are shown on levels with enemies.
   public static boolean hasEnemies() {
      // True when the session map reports at least one enemy.
      return GameScreen.session.map.enemyCount > 0;
   }
}
