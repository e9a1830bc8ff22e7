package game;

import static game.Emu.scene;
import static org.junit.Assert.assertEquals;

import engine.core.app.GameCanvas;
import game.ui.DialogScene;
import game.ui.GameScreen;
import org.junit.Test;
import save.SaveData;

public class FieldTest {
   @Test
   public void walkingStopsAtWallsAndCameraFollows() {
      if (GameCanvas.instance == null) {
         Emu.newGame();
      }
      final ItemEffects p = DialogScene.player;
      assertEquals(5, SaveData.flags[3]);
      assertEquals(p.posY - 160 - p.boxHeight / 2, DialogScene.cameraY);
      // Up the village path (column 9) to the wall in row 0; posY is the foot, the box reaches 8 px up.
      Emu.walkUntil(Emu.UP, new Emu.Condition() {
         public boolean holds() {
            return p.posY <= 32;
         }
      }, 500);
      assertEquals(32, p.posY);
      assertEquals(0, DialogScene.cameraY);
      // Down to row 12: the camera scrolls with the player.
      Emu.walkUntil(Emu.DOWN, new Emu.Condition() {
         public boolean holds() {
            return p.posY >= 300;
         }
      }, 0);
      assertEquals(p.posY - 160 - p.boxHeight / 2, DialogScene.cameraY);
      assertEquals(p.posX - 120, DialogScene.cameraX);
      // Left along row 12 to the tree (a wall) in column 1; the camera stops at the map's left edge.
      Emu.walkUntil(Emu.LEFT, new Emu.Condition() {
         public boolean holds() {
            return p.posX <= 46;
         }
      }, 500);
      assertEquals(46, p.posX);
      assertEquals(0, DialogScene.cameraX);
   }

   @Test
   public void overviewMapShowsWhileRightSoftKeyIsHeld() {
      if (GameCanvas.instance == null) {
         Emu.newGame();
      }
      GameCanvas.instance.keyPressed(Emu.SOFT_RIGHT);
      try {
         scene(2);
         Emu.sleep(500);
         assertEquals(2, DialogScene.currentScene);
      } finally {
         GameCanvas.instance.keyReleased(Emu.SOFT_RIGHT);
      }
      scene(1);
   }
}
