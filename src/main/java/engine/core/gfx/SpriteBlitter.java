package engine.core.gfx;

import engine.core.app.GameCanvas;

import javax.microedition.lcdui.Image;

public class SpriteBlitter {
   /**
    * Draws one animation part at (originX + partX, originY + partY) with the sprite transform.
    * A nonzero flip mirrors the part inside the frameW-wide frame.
    */
   public static void drawPart(Image img, int partX, int partY, int originX, int originY, int frameW, int frameH,
         int transform, int flip) {
      if (img == null) {
         return;
      }
      int x = originX + partX;
      if (flip != 0) {
         int w = transform < 4 ? img.getWidth() : img.getHeight();
         x = originX + frameW - partX - w;
         transform = transform < 4 ? transform ^ 2 : transform ^ 1;
      }
      GameCanvas.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, originY + partY, 20);
   }
}
