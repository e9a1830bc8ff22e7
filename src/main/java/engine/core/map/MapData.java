package engine.core.map;

import java.io.IOException;

/**
 * The map data every level shares: the tile images of MapView.tileSheet, loaded at start-up and
 * dropped before play (they reload on demand).
 */
public class MapData {
   public static void load() throws IOException {
      for (int i = 0; i < MapView.tileSheet.count; ++i) {
         MapView.tileSheet.get(i);
      }
   }

   public static void release() {
      MapView.tileSheet.release();
   }
}
