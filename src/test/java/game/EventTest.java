package game;

import static game.Emu.scene;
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
      if (start == null || GameScreen.state != 6) {
         Emu.newGame();
      }
      if (start == null) {
         start = new int[]{SaveData.flags[3], DialogScene.player.posX, DialogScene.player.posY, SaveData.flags[13],
               SaveData.flags[12], SaveData.flags[2], DialogScene.player.money};
      }
   }

   @Test
   public void newGameEventReachesTheField() {
      field();
      // script 1 (opening on level 1) → 123 → tutorial on level 2 → script 10 puts the player in the village
      // flags 13/12 (cut-scene) are cleared, flag 2 (tutorial) is done, script 10 gave 100 silver
      org.junit.Assert.assertArrayEquals(new int[]{5, 218, 236, 0, 0, 0, 100}, start);
   }

   @Test
   public void openingAnAreaAddsItsPortalToTheShownLevel() {
      field();
      Emu.below(5, 15, 13);
      int portals = GameScreen.session.map.portalCount;
      Emu.press(Emu.OK);
      Emu.untilField();
      assertEquals(2, SaveData.flags[15]);
      assertEquals(portals + 1, GameScreen.session.map.portalCount);
   }

   @Test
   public void elderStoryGrantsWeaponIntoTheBag() {
      field();
      Emu.below(5, 5, 3);
      int before = ItemBag.count;
      Emu.press(Emu.OK);
      assertEquals(35, DialogScene.currentScene);
      Emu.pressWhile(35, 41);
      Emu.untilField(); // the reward message (scene 41) closes on '5'
      assertEquals(before + 1, ItemBag.count);
      assertEquals(11, ItemBag.itemIds[ItemBag.count - 1]);
      assertEquals(1, SaveData.flags[34]);
   }

   /** Talks to the station NPC in front (script 60) and leaves its text for the station menu (scene 57). */
   private static void station() {
      Emu.press(Emu.OK);
      scene(56);
      Emu.pressWhile(56, 57);
   }

   @Test
   public void stationNpcOpensStationsAndAnOpenOneTravels() {
      field();
      Emu.below(6, 4, 10);
      station();
      assertEquals(1, SaveData.flags[104] & SaveData.flags[105] & SaveData.flags[106]);
      // the first station needs flag 1 above 13
      Emu.press(Emu.OK);
      scene(62);
      Emu.untilField();
      station();
      Emu.press(Emu.RIGHT);
      Emu.press(Emu.OK);
      ActivationTest.waitState(8, 5000);
      Emu.untilField();
      assertEquals(0, SaveData.flags[3]);
   }

   @Test
   public void endingPageGoesToMainMenuOnAnyKey() {
      field();
      Emu.below(5, 14, 16);
      Emu.press(Emu.OK);
      scene(55);
      Emu.press(Emu.LEFT);
      ActivationTest.waitState(2, 5000);
   }
}
