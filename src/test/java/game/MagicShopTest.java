package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.core.app.GameCanvas;
import game.item.ItemBag;
import game.ui.DialogScene;
import game.ui.GameScreen;
import item.TreasureTable;
import org.junit.Before;
import org.junit.Test;

/** Magic hotkeys, the skill tree and the shop, driven by keys from the field. */
public class MagicShopTest {
   @Before
   public void toField() {
      if (GameCanvas.instance == null || GameScreen.state != 6) {
         Emu.newGame();
      }
      for (int i = 0; i < 8 && DialogScene.currentScene != 1; i++) {
         Emu.press(Emu.SOFT_RIGHT);
      }
      assertEquals(1, DialogScene.currentScene);
      Quests.clear();
   }

   /** Presses key and waits for the scene it leads to. */
   private static void go(int key, final int scene) {
      Emu.press(key);
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            return DialogScene.currentScene == scene;
         }
      }, 3000);
   }

   /** Waits until the open banner takes keys. */
   private static void ready() {
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            return GameScreen.dialogTick > 2;
         }
      }, 3000);
   }

   /** Closes a message banner (it takes the 5 key only) and waits for scene. */
   private static void dismiss(int scene) {
      ready();
      go(53, scene);
   }

   /** Talks to the village quest NPC once a game (script 50, flag 35): exp 100, item 21, treasure 0, side quest 2. */
   private static void questGiver() {
      if (GameScreen.getFlag(35) == 0) {
         Emu.below(5, 12, 13);
         Emu.press(Emu.OK);
         Emu.untilField();
      }
   }

   @Test
   public void magicPageSetsHotkeyAndHotkeyCasts() {
      Quests.unlock((byte) 0);
      Quests.unlock((byte) 2);
      go(Emu.SOFT_LEFT, 4);
      go(Emu.RIGHT, 5);
      go(Emu.RIGHT, 6);
      go(Emu.RIGHT, 7);
      go(Emu.RIGHT, 8);
      Emu.press(Emu.DOWN);
      go(Emu.OK, 22);
      ready();
      Emu.press(Emu.DOWN);
      Emu.press(Emu.DOWN);
      go(Emu.OK, 8);
      assertEquals(2, Quests.slots[2]);
      assertEquals(-1, Quests.slots[1]);
      go(Emu.SOFT_RIGHT, 1);
      final int mp = DialogScene.player.mp;
      Emu.press(35);
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            return DialogScene.player.mp < mp;
         }
      }, 2000);
      assertEquals(mp - Quests.MP_COSTS[2], DialogScene.player.mp);
   }

   @Test
   public void skillTreeLearnsOnlyWithEnoughPoints() {
      questGiver();
      // the event leaves item 21 in the bag; its level-up gave two training points
      assertTrue(ItemBag.hasItem((byte) 21));
      assertEquals(2, DialogScene.player.trainingPoints);
      go(Emu.SOFT_LEFT, 4);
      go(Emu.RIGHT, 5);
      while (ItemBag.itemIds[GameScreen.session.currentIndex] != 21) {
         Emu.press(Emu.DOWN);
      }
      go(Emu.OK, 13);
      learn(0);
      assertTrue(Quests.isLearned((byte) 0));
      learn(1);
      assertTrue(Quests.isLearned((byte) 4));
      assertEquals(0, DialogScene.player.trainingPoints);
      learn(1);
      assertFalse(Quests.isLearned((byte) 6));
      assertEquals(2, Quests.learnedCount);
      // skill 1 needs skill 2 first, whatever the points
      DialogScene.player.trainingPoints = 5;
      learn(2);
      assertFalse(Quests.isLearned((byte) 1));
      assertEquals(5, DialogScene.player.trainingPoints);
   }

   /** In the skill tree (scene 13), moves the cursor down steps times, tries to learn and closes the answer. */
   private static void learn(int steps) {
      for (int i = 0; i < steps; i++) {
         Emu.press(Emu.DOWN);
      }
      go(Emu.OK, 14);
      go(Emu.OK, 23);
      dismiss(14);
      go(Emu.SOFT_RIGHT, 13);
   }

   @Test
   public void treasuresPageSwitchesTreasureAndQuestsPageListsSideQuest() {
      questGiver();
      go(Emu.SOFT_LEFT, 4);
      go(Emu.RIGHT, 5);
      go(Emu.RIGHT, 6);
      go(Emu.RIGHT, 7);
      assertEquals(0, GameScreen.session.currentIndex);
      assertTrue(TreasureTable.isOwned((byte) 0));
      boolean on = TreasureTable.enabled[0];
      Emu.press(Emu.OK);
      assertEquals(!on, TreasureTable.enabled[0]);
      Emu.press(Emu.OK);
      assertEquals(on, TreasureTable.enabled[0]);
      go(Emu.RIGHT, 8);
      go(Emu.RIGHT, 9);
      // two rows: the main quest, then side quest 2 under the second tab
      Emu.press(Emu.DOWN);
      assertEquals(1, GameScreen.session.currentIndex);
      assertEquals(2, Choice.activeQuests[0]);
      Emu.press(Emu.DOWN);
      assertEquals(0, GameScreen.session.currentIndex);
      go(Emu.SOFT_RIGHT, 1);
   }

   @Test
   public void shopRefusesShortMoneySellsAndBuysQuantity() {
      Emu.below(5, 12, 3);
      Emu.press(Emu.OK);
      Emu.pressWhile(47, 26);
      ItemEffects p = DialogScene.player;
      assertEquals(100, p.money);
      go(Emu.OK, 27);
      Emu.press(Emu.DOWN);
      Emu.press(Emu.DOWN);
      go(Emu.OK, 29);
      assertEquals(100, p.money);
      assertEquals(0, ItemBag.identifyItemCount);
      dismiss(27);
      go(Emu.SOFT_RIGHT, 26);
      Emu.press(Emu.RIGHT);
      go(Emu.OK, 30);
      go(Emu.OK, 31);
      ready();
      go(Emu.RIGHT, 31);
      go(Emu.OK, 30);
      assertEquals(100 + 2 * (ShopItems.prices[0] / 2), p.money);
      assertEquals(97, ItemBag.healItemCount);
      go(Emu.SOFT_RIGHT, 26);
      go(Emu.OK, 27);
      go(Emu.OK, 28);
      ready();
      go(Emu.RIGHT, 28);
      go(Emu.OK, 27);
      assertEquals(150 - 2 * ShopItems.prices[0], p.money);
      assertEquals(99, ItemBag.healItemCount);
   }
}
