package game;

import static org.junit.Assert.assertEquals;

import game.ui.DialogScene;
import game.ui.GameScreen;
import org.junit.Test;
import save.SaveData;

// Own class: the level change needs a fresh JVM (Emu.newGame starts from the main menu).
public class FieldPortalTest {
   @Test
   public void portalLeadsThroughLoadingToAnotherLevel() {
      Emu.newGame();
      final ItemEffects p = DialogScene.player;
      assertEquals(5, SaveData.flags[3]);
      // Up to the path row 7, then right into the portal at (19, 7) towards level 6.
      Emu.walkUntil(Emu.UP, new Emu.Condition() {
         public boolean holds() {
            return (p.posY - p.boxHeight / 2) / 24 == 7;
         }
      }, 0);
      final boolean[] loading = {false};
      Emu.walkUntil(Emu.RIGHT, new Emu.Condition() {
         public boolean holds() {
            loading[0] |= GameScreen.state == 8;
            return loading[0];
         }
      }, 0);
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            return GameScreen.state == 6;
         }
      }, 10000);
      assertEquals(6, SaveData.flags[3]);
      assertEquals(50, p.posX);
      assertEquals(188, p.posY);
      assertEquals(3, p.facing);
      // Level 6's own NPC (script 60 at cell (4, 10)) is on the loaded map.
      assertEquals(60, game.item.WorldMap.eventIds[10 * GameScreen.session.map.columns + 4]);
   }
}
