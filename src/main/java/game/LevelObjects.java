package game;

import engine.core.world.MapData;
import game.ui.GameScreen;
import save.SaveData;

// Props of level flags[3]: lines "prop x y w h" of the level file.
public final class LevelObjects {
   public static void load() {
      GameScreen.clearFrames();
      String[] lines = MapData.levelLines(SaveData.flags[3]);
      for (int i = 0; i < lines.length; i++) {
         if (lines[i].startsWith("prop ")) {
            int[] n = MapData.numbers(lines[i]);
            GameScreen.addFrame(n[0], n[1], n[2], n[3]);
         }
      }
   }
}
