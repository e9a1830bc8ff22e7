package game;

import static org.junit.Assert.assertEquals;

import game.item.ItemBag;
import game.ui.DialogScene;
import game.ui.GameScreen;
import org.junit.Test;
import save.SaveData;

public class EventTest {
   // Level, x, y, flags 13, 12 and 2, money as "new game" left them (tests share one JVM).
   private static int[] start;

   private static void field() {
      if (start == null) {
         Emu.newGame();
         start = new int[]{SaveData.flags[3], DialogScene.player.posX, DialogScene.player.posY, SaveData.flags[13],
               SaveData.flags[12], SaveData.flags[2], DialogScene.player.money};
      }
   }

   private static void inField() {
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            return GameScreen.state == 6 && DialogScene.itemCount == 1 && !GameScreen.session.active2;
         }
      }, 20000);
   }

   @Test
   public void newGameEventReachesTheField() {
      field();
      // script 1 (opening on level 1) → 123 → tutorial on level 2 → script 10 puts the player in the village
      // flags 13/12 (cut-scene) are cleared, flag 2 (tutorial) is done, script 10 gave 100 silver
      org.junit.Assert.assertArrayEquals(new int[]{5, 218, 236, 0, 0, 0, 100}, start);
   }

   // Stands below the village NPC at (col, row), facing it.
   private static void below(int col, int row) {
      ItemEffects p = DialogScene.player;
      Emu.enterLevel(5, col * 24 + 12 - p.boxWidth / 2, (row + 1) * 24 + 20, 0);
   }

   @Test
   public void openingAnAreaAddsItsPortalToTheShownLevel() {
      field();
      below(15, 13);
      int portals = GameScreen.session.map.portalCount;
      Emu.press(Emu.OK);
      for (int i = 0; i < 60 && GameScreen.session.active2; i++) {
         Emu.press(i % 2 == 0 ? Emu.OK : 53);
      }
      inField();
      assertEquals(2, SaveData.flags[15]);
      assertEquals(portals + 1, GameScreen.session.map.portalCount);
   }

   @Test
   public void elderStoryGrantsWeaponIntoTheBag() {
      field();
      below(5, 3);
      int before = ItemBag.count;
      Emu.press(Emu.OK);
      assertEquals(35, DialogScene.itemCount);
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            if (DialogScene.itemCount == 35) {
               Emu.press(Emu.OK);
            }
            return DialogScene.itemCount == 41;
         }
      }, 20000);
      Emu.press(53); // the reward message (scene 41) closes on '5'

      inField();
      assertEquals(before + 1, ItemBag.count);
      assertEquals(11, ItemBag.itemIds[ItemBag.count - 1]);
      assertEquals(1, SaveData.flags[34]);
   }
}
