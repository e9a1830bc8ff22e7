package game.ui;

import engine.core.app.GameCanvas;

/**
 * The transition layer: after each state switch the new screen opens through black bars that
 * thin out over four frames.
 */
public class ScreenRenderer {
   private GameScreen screen;
   private int step;

   public ScreenRenderer(GameScreen screen) {
      this.screen = screen;
   }

   public void leave() {
      this.step = 0;
   }

   public void enter() {
      this.step = 4;
   }

   public void draw() {
      if (this.step <= 0) {
         return;
      }
      GameCanvas.graphics.setClip(0, 0, 240, 320);
      GameCanvas.graphics.setColor(0);
      for (int y = 0; y < 320; y += 8) {
         GameCanvas.graphics.fillRect(0, y, 240, this.step * 2);
      }
      this.step--;
   }
}
