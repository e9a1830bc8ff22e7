/*
 * Plays two combat scenarios in a running game. In the first, a wolf in level 3 attacks the
 * player, is hit by the hotkey fireball and then beaten with OK presses, and its defeat must raise
 * the player to level 2. The second checks that a level whose single monster cell lies under the
 * entry point still spawns that monster.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.core.app.GameCanvas;
import game.ui.DialogScene;
import game.ui.GameScreen;
import org.junit.Test;

public class CombatTest {
   private static Actor wolf;

   @Test
   public void monsterFightsAndItsDefeatGivesExperience() {
      if (GameCanvas.instance == null) {
         Emu.newGame();
      }
      final ItemEffects p = DialogScene.player;
      Quests.unlock((byte) 0); // fireball on the * hotkey
      // the shared field: a wolf (tile a) stands two cells right of the player
      Emu.enterLevel(3, 99, 71, 3);
      for (int i = 0; i < GameScreen.session.monsters.length; i++) {
         Actor a = GameScreen.session.monsters[i];
         // Picks the monster within 12 Manhattan pixels of (146, 71), about two 24-pixel cells
         // right of the player's x of 99.
         if (Math.abs(a.posX - 146) + Math.abs(a.posY - 71) < 12) {
            wolf = a;
         }
      }
      final int full = p.hp;
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            // Holds once the wolf has moved left toward the player and landed a hit.
            return wolf.posX < 146 && p.hp < full;
         }
      }, 10000);
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            // 42 is the * key code.
            Emu.press(42);
            return wolf.health < wolf.maxHealth;
         }
      }, 15000);
      assertTrue(p.mp < Stats.maxMp(p));
      // Experience one short of expTable[1] makes any reward from the wolf trigger the level-up
      // checked below.
      p.exp = ItemEffects.expTable[1] - 1;
      final int maxHp = Stats.maxHp(p);
      final int attack = p.attackPower;
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            Emu.press(Emu.OK);
            return wolf.state == 5;
         }
      }, 30000);
      Emu.sleep(200);
      assertEquals(2, p.level);
      assertEquals(11, p.exp);
      assertEquals(5, p.freePoints);
      assertTrue(Stats.maxHp(p) > maxHp && p.attackPower > attack);
      // A level-up also refills health to the new maximum.
      assertEquals(Stats.maxHp(p), p.hp);
   }

   @Test
   public void aLevelWithOneMonsterCellSpawnsItEvenUnderThePlayer() {
      if (GameCanvas.instance == null) {
         Emu.newGame();
      }
      // test level 7: its one monster cell is (2, 2), where the player enters
      Emu.enterLevel(7, 52, 68, 0);
      assertEquals(1, GameScreen.session.monsters.length);
      assertTrue(GameScreen.session.monsters[0] instanceof Monster);
   }
}
