/*
 * Holds the three shared image packs; release() drops all their cached images, so all three must
 * be assigned first.
 */
package engine.core.map;

import engine.core.res.ImagePack;

public class MapView {
   public static ImagePack tileSheet;
   public static ImagePack spriteSheet;
   public static ImagePack npcSheet;

   public static void release() {
      tileSheet.release();
      spriteSheet.release();
      npcSheet.release();
   }
}
