/*
 * Starts a new game, steps right until the player stands by a pickup, then checks that OK grants
 * its reward (three identify items, card 0 taken) and that a second OK grants nothing.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.item.ItemBag;
import game.ui.DialogScene;
import org.junit.Test;
import save.SaveData;

public class PickupTest {
   @Test
   public void okInFrontOfPickupGrantsItsRewardOnce() {
      Emu.newGame();
      final ItemEffects p = DialogScene.player;
      assertEquals(5, SaveData.flags[3]);
      int before = ItemBag.identifyItemCount;
      // the village pickup lies right of the start
      for (int i = 0; i < 12 && p.pickupIndex < 0; i++) {
         Emu.press(Emu.RIGHT);
      }
      assertTrue(p.pickupIndex >= 0);
      Emu.press(Emu.OK);
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            return DialogScene.currentScene == 41;
         }
      }, 3000);
      assertEquals(before + 3, ItemBag.identifyItemCount);
      assertTrue(Card.taken[0]);
      // Once the grant message closes, the pickup index is -1, so the OK below finds no pickup and
      // the scene stays at the field (1).
      Emu.pressWhile(41, 1);
      assertEquals(-1, p.pickupIndex);
      Emu.press(Emu.OK);
      Emu.sleep(1000);
      assertEquals(1, DialogScene.currentScene);
      assertEquals(before + 3, ItemBag.identifyItemCount);
   }
}
