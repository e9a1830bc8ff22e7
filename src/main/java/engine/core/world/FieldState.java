package engine.core.world;

import game.ui.DialogScene;

// Field (scene 1) bookkeeping when play is left for the in-game menu.
public final class FieldState {
   public static void leave() {
      DialogScene.player.stopMoving();
   }
}
