package game;

import static game.Emu.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.item.ItemBag;
import game.ui.DialogScene;
import game.ui.GameScreen;
import org.junit.Test;

/** Game menu from the field: status points, bag use and discard, equipment, identification. */
public class GameMenuTest {
   private static DialogScene s() {
      return GameScreen.session;
   }

   private static ItemEffects p() {
      return DialogScene.player;
   }

   /** Presses a key once the banner box of the current scene is open. */
   private static void inBox(int key) {
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            return GameScreen.dialogTick > 1;
         }
      }, 5000);
      Emu.press(key);
   }

   private static void keys(int... k) {
      for (int i = 0; i < k.length; i++) {
         Emu.press(k[i]);
      }
   }

   /** Grants equipment the way an event does and closes its message back to the field. */
   private static void reward(int type, int row) {
      s().grantReward((byte) type, (byte) row, true);
      field();
   }

   /** Starts a new game, leaving a running one through the system menu's "back to main menu". */
   private static void newGame() {
      if (engine.core.app.GameCanvas.instance != null && GameScreen.state == 6) {
         for (int i = 0; i < 5 && DialogScene.currentScene != 1; i++) {
            Emu.press(Emu.SOFT_RIGHT);
         }
         keys(Emu.SOFT_LEFT, Emu.LEFT, Emu.UP, Emu.OK);
         scene(10);
         inBox(Emu.OK);
         Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
               return GameScreen.state == 2;
            }
         }, 10000);
      }
      Emu.newGame();
   }

   /** Closes the message of a grant and leaves the player in the field. */
   private static void field() {
      scene(41);
      inBox(53);
      scene(1);
   }

   /** From the field: menu (status page), then right to the bag. */
   private static void toBag() {
      Emu.press(Emu.SOFT_LEFT);
      scene(4);
      Emu.press(Emu.RIGHT);
      scene(5);
   }

   /** In the bag, moves to slot i and opens the use/discard box with option o. */
   private static void itemBox(int i, int option) {
      while (s().currentIndex != i) {
         Emu.press(Emu.DOWN);
      }
      Emu.press(Emu.OK);
      scene(12);
      if (option == 1) {
         inBox(Emu.DOWN);
      }
      inBox(Emu.OK);
   }

   private static void closeMessage(int box, int back) {
      scene(box);
      inBox(53);
      scene(back);
   }

   @Test
   public void statusPageSpendsFreePointsOnFourStats() {
      newGame();
      s().grantExperience(ItemEffects.expTable[1]);
      field();
      assertEquals(5, p().freePoints);
      int hp = p().hp;
      Emu.press(Emu.SOFT_LEFT);
      scene(4);
      assertEquals(1, s().currentIndex);
      keys(Emu.OK, Emu.LEFT);
      assertEquals(5, p().freePoints);
      keys(Emu.RIGHT, Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.RIGHT, Emu.OK);
      assertEquals(1, p().freePoints);
      assertEquals(6, p().power);
      assertEquals(6, p().vitality);
      assertEquals(6, p().agility);
      assertEquals(6, p().wisdom);
      assertEquals(hp + 20, p().hp);
      // back in allocation mode refunds; back again closes the menu
      keys(Emu.OK, Emu.RIGHT);
      assertEquals(0, p().freePoints);
      Emu.press(Emu.SOFT_RIGHT);
      assertEquals(1, p().freePoints);
      assertEquals(6, p().power);
      Emu.press(Emu.SOFT_RIGHT);
      scene(1);
   }

   @Test
   public void bagUsesHealItemUnlessStunnedAndDiscards() {
      newGame();
      assertEquals(1, ItemBag.itemIds[0]);
      assertEquals(2, ItemBag.itemIds[1]);
      toBag();
      // set in the bag, where the field's rest regeneration does not run
      p().hp = 10;
      p().status = 1;
      itemBox(0, 0);
      closeMessage(15, 5);
      assertEquals(10, p().hp);
      assertEquals(99, ItemBag.healItemCount);
      p().status = 0;
      itemBox(0, 0);
      closeMessage(15, 5);
      assertTrue(p().hp > 10);
      assertEquals(98, ItemBag.healItemCount);
      int n = ItemBag.count;
      itemBox(1, 1);
      closeMessage(15, 5);
      assertEquals(n - 1, ItemBag.count);
      assertFalse(ItemBag.hasItem((byte) 2));
      assertEquals(0, ItemBag.manaItemCount);
      // the quest accessory (14 from row 2) is kept until the smith was visited (flag 9)
      Emu.press(Emu.SOFT_RIGHT);
      scene(1);
      reward(14, 2);
      n = ItemBag.count;
      toBag();
      itemBox(n - 1, 1);
      closeMessage(15, 5);
      assertEquals(n, ItemBag.count);
      GameScreen.setFlag(9, 1);
      itemBox(n - 1, 1);
      closeMessage(15, 5);
      assertEquals(n - 1, ItemBag.count);
   }

   private static void unequip() {
      Emu.press(Emu.OK);
      scene(20);
      inBox(Emu.DOWN);
      inBox(Emu.OK);
      closeMessage(21, 6);
   }

   @Test
   public void equipmentChangesAndUnequipsUnlessBagFull() {
      newGame();
      assertFalse(ItemBag.equipOccupied[0]);
      reward(11, 0);
      reward(11, 5);
      int n = ItemBag.count;
      // the bag equips the first weapon into the empty slot
      toBag();
      itemBox(n - 2, 0);
      closeMessage(15, 5);
      assertTrue(ItemBag.equipOccupied[0]);
      assertEquals(0, ItemBag.equipSources[0]);
      assertEquals(n - 1, ItemBag.count);
      // equipment page, weapon slot: change to the other weapon
      Emu.press(Emu.RIGHT);
      scene(6);
      Emu.press(Emu.OK);
      scene(20);
      inBox(Emu.OK);
      scene(19);
      Emu.press(Emu.OK);
      closeMessage(21, 6);
      assertEquals(11, ItemBag.equipIds[0]);
      assertEquals(5, ItemBag.equipSources[0]);
      assertEquals(0, ItemBag.slotSources[n - 2]);
      // unequip is refused with a full bag
      while (ItemBag.count < 50) {
         ItemBag.addItem((byte) 21);
      }
      unequip();
      assertTrue(ItemBag.equipOccupied[0]);
      assertEquals(50, ItemBag.count);
      ItemBag.removeSlot(49);
      unequip();
      assertFalse(ItemBag.equipOccupied[0]);
      assertEquals(50, ItemBag.count);
      assertEquals(11, ItemBag.itemIds[49]);
      assertEquals(5, ItemBag.slotSources[49]);
      // the empty slot equips from the equipment page too (first weapon of the list)
      Emu.press(Emu.OK);
      scene(64);
      inBox(Emu.OK);
      scene(19);
      Emu.press(Emu.OK);
      closeMessage(21, 6);
      assertEquals(0, ItemBag.equipSources[0]);
      assertEquals(49, ItemBag.count);
      Emu.press(Emu.SOFT_RIGHT);
      scene(1);
   }

   /** Walks down and left onto the village cell event (script 71): its stash holds two unidentified weapons. */
   private static void stash() {
      final ItemEffects p = p();
      Emu.walkUntil(Emu.DOWN, new Emu.Condition() {
         public boolean holds() {
            return (p.posY - p.boxHeight / 2) / 24 == 10;
         }
      }, 0);
      Emu.walkUntil(Emu.LEFT, new Emu.Condition() {
         public boolean holds() {
            return s().scriptActive;
         }
      }, 0);
      Emu.untilField();
   }

   @Test
   public void itemThreeIdentifiesUnidentifiedWeapon() {
      newGame();
      stash();
      int w = ItemBag.count - 2;
      assertEquals(11, ItemBag.itemIds[w]);
      assertFalse(ItemBag.slotIdentified[w]);
      // without item 3 the unidentified weapon stays unidentified
      toBag();
      itemBox(w + 1, 0);
      closeMessage(15, 5);
      assertFalse(ItemBag.slotIdentified[w + 1]);
      Emu.press(Emu.SOFT_RIGHT);
      scene(1);
      s().grantItemCount((byte) 3, 2);
      field();
      assertEquals(3, ItemBag.itemIds[w + 2]);
      toBag();
      // item 3 opens the identify list (scene 17); one use is taken on leaving
      itemBox(w + 2, 0);
      scene(17);
      Emu.press(Emu.OK);
      closeMessage(18, 17);
      assertTrue(ItemBag.slotIdentified[w]);
      Emu.press(Emu.SOFT_RIGHT);
      scene(5);
      assertEquals(1, ItemBag.identifyItemCount);
      // the unidentified weapon itself uses the last item 3
      itemBox(w + 1, 0);
      closeMessage(15, 5);
      assertTrue(ItemBag.slotIdentified[w + 1]);
      assertFalse(ItemBag.hasItem((byte) 3));
   }

   /** Talks to the smith (event 45), picks "identify", identifies the first listed item and leaves. */
   private static void smith() {
      s().startScript(45, true);
      Emu.pressWhile(48, 24);
      Emu.press(Emu.OK);
      scene(16);
      Emu.press(Emu.OK);
      closeMessage(25, 16);
      Emu.press(Emu.SOFT_RIGHT);
      scene(1);
   }

   @Test
   public void smithIdentifiesFreeOnceThenForAFee() {
      newGame();
      stash();
      int w = ItemBag.count - 2;
      assertEquals(0, GameScreen.getFlag(9));
      int money = p().money;
      smith();
      assertTrue(ItemBag.slotIdentified[w]);
      assertEquals(money, p().money);
      assertEquals(1, GameScreen.getFlag(9));
      // after the first visit identification costs 2000 and is refused when money is short
      smith();
      assertFalse(ItemBag.slotIdentified[w + 1]);
      s().grantSilver(2500);
      field();
      smith();
      assertTrue(ItemBag.slotIdentified[w + 1]);
      assertEquals(money + 500, p().money);
   }
}
