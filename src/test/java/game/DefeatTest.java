/*
 * Checks the defeat flow against the boss in level 22. Scene 39 appears with health at 0, and
 * continuing through scene 40 halves the money and restores full health. Play then resumes in the
 * field with flag 3 set to 22, and a second defeat takes the lower choice back to the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.ui.DialogScene;
import game.ui.GameScreen;
import org.junit.Test;
import save.SaveData;

public class DefeatTest {
   /**
    * Presses OK on each poll while pressWhileIn shows; -1 matches no scene, so with it the helper
    * only waits.
    */
   private static void waitScene(final int scene, final int pressWhileIn) {
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            if (DialogScene.currentScene == pressWhileIn) {
               Emu.press(Emu.OK);
            }
            return DialogScene.currentScene == scene;
         }
      }, 20000);
   }

   @Test
   public void bossDefeatsPlayerThenContinueHalvesMoneyAndQuitGoesToTitle() {
      Emu.newGame();
      final ItemEffects p = DialogScene.player;
      int money = p.money;
      assertTrue(money > 0);
      Emu.enterLevel(22, 204, 300, 1);
      assertTrue(GameScreen.session.monsters[0] instanceof Boss);
      waitScene(39, -1);
      assertEquals(0, p.hp);
      Emu.sleep(2000);
      waitScene(40, 39);
      assertEquals(money / 2, p.money);
      assertEquals(Stats.maxHp(p), p.hp);
      waitScene(1, 40);
      assertEquals(6, GameScreen.state);
      assertEquals(22, SaveData.flags[3]);
      // defeated again: the second choice returns to the main menu
      waitScene(39, -1);
      Emu.sleep(2500);
      Emu.press(Emu.DOWN);
      Emu.press(Emu.OK);
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            return GameScreen.state == 2;
         }
      }, 10000);
   }
}
