package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import engine.core.util.GameUtil;
import game.item.ItemBag;
import game.ui.DialogScene;
import game.ui.GameScreen;
import org.junit.Test;
import save.SaveData;

/** Saves a game into slot 2 from the system menu and loads it back from the main menu. */
public class SaveLoadTest {
   /** Presses key (again every 600 ms) until c holds. */
   private static void until(final Emu.Condition c, final int key) {
      final long[] last = {0};
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            if (c.holds()) {
               return true;
            }
            if (System.currentTimeMillis() - last[0] > 600) {
               Emu.press(key);
               last[0] = System.currentTimeMillis();
            }
            return false;
         }
      }, 15000);
   }

   private static void toScene(final int scene, int key) {
      until(new Emu.Condition() {
         public boolean holds() {
            return DialogScene.currentScene == scene;
         }
      }, key);
   }

   private static void toState(final int state, int key) {
      until(new Emu.Condition() {
         public boolean holds() {
            return GameScreen.state == state;
         }
      }, key);
   }

   private static void toSystemMenu() {
      SaveData.flags[2] = 0;
      toScene(4, Emu.SOFT_LEFT);
      toScene(10, Emu.LEFT);
   }

   private static void quitToTitle() {
      toSystemMenu();
      while (GameScreen.session.currentIndex != 3) {
         Emu.press(Emu.DOWN);
      }
      toState(2, Emu.OK);
      Emu.sleep(500);
   }

   @Test
   public void gameSavedInSlotTwoLoadsBackFromMainMenu() {
      Emu.newGame();
      ItemEffects p = DialogScene.player;
      p.money = 4321;
      p.level = 7;
      p.power = 33;
      SaveData.flags[21] = 5;
      ItemBag.insertItem((byte) 11, (byte) 5, true);
      ItemBag.equipItem(ItemBag.count - 1);
      byte[] bag = ItemBag.itemIds.clone();
      byte[] equip = ItemBag.equipIds.clone();
      int count = ItemBag.count;
      int level = SaveData.flags[3];
      assertEquals(11, equip[0]);

      // field -> status page (4) -> system menu (10) -> save slots (65)
      toSystemMenu();
      toScene(65, Emu.OK);
      while (DialogScene.saveSlot != 2) {
         Emu.press(Emu.DOWN);
      }
      toScene(68, Emu.OK);
      toScene(65, Emu.OK);
      assertEquals(1, GameUtil.loadInt(66929, 2));
      assertEquals(7, GameUtil.loadInt(57377, 2));
      assertEquals(1, GameUtil.loadInt(1, 0));

      // change the game after saving, then drop it as a restart would: quit to the title and
      // start a new game there (record 1 > 0 puts "new game" on the second row)
      p.money = 1;
      SaveData.flags[21] = 0;
      ItemBag.removeSlot(0);
      toScene(1, Emu.SOFT_RIGHT);
      quitToTitle();
      Emu.press(Emu.DOWN);
      Emu.newGame();
      assertEquals(0, SaveData.flags[21]);

      // the first row continues; an empty slot asks for a new game, slot 2 loads
      quitToTitle();
      Emu.press(Emu.UP);
      toState(11, Emu.OK);
      while (DialogScene.saveSlot != 0) {
         Emu.press(Emu.UP);
      }
      toState(12, Emu.OK);
      toState(11, Emu.SOFT_RIGHT);
      while (DialogScene.saveSlot != 2) {
         Emu.press(Emu.DOWN);
      }
      until(new Emu.Condition() {
         public boolean holds() {
            return GameScreen.state == 6 && DialogScene.currentScene == 1 && !GameScreen.session.scriptActive;
         }
      }, Emu.OK);
      p = DialogScene.player;
      assertEquals(4321, p.money);
      assertEquals(7, p.level);
      assertEquals(33, p.power);
      assertEquals(5, SaveData.flags[21]);
      assertEquals(level, SaveData.flags[3]);
      assertEquals(count, ItemBag.count);
      assertArrayEquals(bag, ItemBag.itemIds);
      assertArrayEquals(equip, ItemBag.equipIds);
   }
}
