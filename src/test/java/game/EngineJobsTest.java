/*
 * Drives the main menu through reflection on GameScreen's private fields. settle waits until a
 * state is reached and no slide or cursor motion is running, toRow steps the cursor, open chooses
 * a row, and back returns to state 2 with the right soft key. The tests cover help paging, the
 * volume setting, a save-key round trip through GameUtil and the record store, and the exit row.
 * Methods run in name order, which puts the exit test, which ends the MIDlet, last.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import engine.core.app.GameCanvas;
import engine.core.util.GameUtil;
import game.ui.GameScreen;
import game.ui.STA;
import java.lang.reflect.Field;
import org.junit.FixMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help pages, settings and quitting through the main menu; save keys through the record store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineJobsTest {

   /**
    * Looks up a declared field, private ones included, and opens it for reading and writing.
    */
   private static Field field(Class c, String name) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   private static int screenInt(String name) throws Exception {
      // Reads an int field of the live screen instance held in GameCanvas.screen.
      return field(GameScreen.class, name).getInt(GameCanvas.screen);
   }

   /** Waits until the screen is in state, its slide is over and no cursor move is running. */
   private static void settle(final int state) {
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            try {
               // Checking sliding and cursorMoving as well makes the next key press reach a screen
               // that has stopped moving.
               return GameScreen.state == state && !field(GameScreen.class, "sliding").getBoolean(GameCanvas.screen)
                     && !field(GameScreen.class, "cursorMoving").getBoolean(GameCanvas.screen);
            } catch (Exception ex) {
               throw new RuntimeException(ex);
            }
         }
      }, 5000);
   }

   /** Moves the main-menu cursor to row. */
   static void toRow(int row) throws Exception {
      Emu.toMainMenu();
      settle(2);
      // Presses DOWN or UP one row at a time, settling after each so the next cursor read is
      // current.
      while (screenInt("cursor") != row) {
         Emu.press(screenInt("cursor") < row ? Emu.DOWN : Emu.UP);
         settle(2);
      }
   }

   /** Chooses the main-menu row and waits until the page takes keys. */
   private static void open(int row, int state) throws Exception {
      toRow(row);
      Emu.press(Emu.OK);
      settle(state);
   }

   private static void back() {
      Emu.press(Emu.SOFT_RIGHT);
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            return GameScreen.state == 2;
         }
      }, 3000);
   }

   @Test
   public void helpTurnsFourteenPagesAndScrollsLines() throws Exception {
      open(3, 3);
      // textPages is static, so it is read with a null instance; it holds the pages while help is
      // open and is null after leaving.
      Object[] pages = (Object[]) field(GameScreen.class, "textPages").get(null);
      assertEquals(14, pages.length);
      for (int i = 0; i < 14; i++) {
         assertNotNull("page " + i, pages[i]);
      }
      assertEquals(0, screenInt("pageIndex"));
      // The first page has 10 lines: two scroll positions of seven, stopping at both ends.
      assertEquals(2, screenInt("scrollCount"));
      Emu.press(Emu.DOWN);
      assertEquals(1, screenInt("scrollIndex"));
      Emu.press(Emu.DOWN);
      assertEquals(1, screenInt("scrollIndex"));
      Emu.press(Emu.UP);
      Emu.press(Emu.UP);
      assertEquals(0, screenInt("scrollIndex"));
      Emu.press(Emu.DOWN);
      Emu.press(Emu.RIGHT);
      assertEquals(1, screenInt("pageIndex"));
      assertEquals(0, screenInt("scrollIndex"));
      assertEquals(1, screenInt("scrollCount"));
      // Two LEFT presses from page 1 wrap to page 13, and RIGHT from 13 wraps back to 0.
      Emu.press(Emu.LEFT);
      Emu.press(Emu.LEFT);
      assertEquals(13, screenInt("pageIndex"));
      Emu.press(Emu.RIGHT);
      assertEquals(0, screenInt("pageIndex"));
      back();
      assertNull(field(GameScreen.class, "textPages").get(null));
   }

   @Test
   public void settingsStepVolumeWithoutWrapping() throws Exception {
      open(2, 9);
      assertEquals(80, GameCanvas.volume);
      // The level is the volume divided by 40, so 80 gives level 2; steps of 40 stop at 0 and 80
      // without wrapping.
      assertEquals(2, screenInt("volumeLevel"));
      int[] keys = {Emu.LEFT, Emu.LEFT, Emu.LEFT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT};
      int[] volumes = {40, 0, 0, 40, 80, 80};
      for (int i = 0; i < keys.length; i++) {
         Emu.press(keys[i]);
         assertEquals("step " + i, volumes[i], GameCanvas.volume);
         assertEquals("step " + i, volumes[i] / 40, screenInt("volumeLevel"));
      }
      // Leaves the volume at 40 so the reopened page shows level 1, which shows the setting
      // outlives the page.
      Emu.press(Emu.LEFT);
      back();
      assertEquals(40, GameCanvas.volume);
      open(2, 9);
      assertEquals(1, screenInt("volumeLevel"));
      Emu.press(Emu.RIGHT);
      back();
      assertEquals(80, GameCanvas.volume);
   }

   @Test
   public void saveKeysRoundTripThroughRecordStore() throws Exception {
      Emu.toMainMenu();
      // 66929: byte at 4183 + slot; 66980: int at 4186 + 4 * slot; 67169: the byte right after.
      for (int slot = 0; slot < 3; slot++) {
         // Slot 1 writes -7, and slots 0 and 2 write 200 and 202, which do not fit a signed byte.
         GameUtil.saveInt(slot == 1 ? -7 : 200 + slot, 66929, slot);
         // The int values 2026, 102026 and -123456789 cover small, larger and negative numbers.
         GameUtil.saveInt(slot == 2 ? -123456789 : 2026 + slot * 100000, 66980, slot);
         // Writes the byte right after the int keys, which checks that neighbouring keys keep
         // separate bytes.
         GameUtil.saveInt(slot + 1, 67169, slot);
      }
      GameUtil.commit();
      // Clearing GameUtil's record makes the next loadInt read the stored data again, so the
      // asserts test the committed bytes.
      field(GameUtil.class, "record").set(null, null);
      // A byte keeps its low 8 bits and comes back signed.
      assertEquals((byte) 200, GameUtil.loadInt(66929, 0));
      assertEquals(-7, GameUtil.loadInt(66929, 1));
      assertEquals((byte) 202, GameUtil.loadInt(66929, 2));
      assertEquals(2026, GameUtil.loadInt(66980, 0));
      assertEquals(102026, GameUtil.loadInt(66980, 1));
      assertEquals(-123456789, GameUtil.loadInt(66980, 2));
      for (int slot = 0; slot < 3; slot++) {
         assertEquals(slot + 1, GameUtil.loadInt(67169, slot));
      }
   }

   /** Ends the MIDlet, so it runs last (name order). */
   @Test
   public void theExitRowAsksThenQuitsThroughTheGamesPage() throws Exception {
      // Row 5 is the exit row; the state stays 2 because the question opens over the main menu.
      open(5, 2);
      exitQuestion(true);
      // DOWN selects the second answer, which closes the question and leaves the menu in state 2.
      Emu.press(Emu.DOWN);
      Emu.press(Emu.OK);
      exitQuestion(false);
      Emu.sleep(500);
      assertEquals(2, GameScreen.state);
      open(5, 2);
      exitQuestion(true);
      // OK on the first answer moves to state 123 before the games page.
      Emu.press(Emu.OK);
      settle(123);
      okToGamesPage();
   }

   /** Waits until the exit question is open and takes keys, or until it is closed. */
   private static void exitQuestion(final boolean open) {
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            try {
               // exitConfirm is static; when waiting for it to open, this also waits for
               // dialogTick to pass 1 before the question counts as ready for keys.
               return field(GameScreen.class, "exitConfirm").getBoolean(null) == open && (!open || GameScreen.dialogTick > 1);
            } catch (Exception ex) {
               throw new RuntimeException(ex);
            }
         }
      }, 3000);
   }

   /** Presses OK into state 125, which requests the games page from the device and ends the MIDlet. */
   static void okToGamesPage() {
      final StringBuffer shown = new StringBuffer();
      // Collects every emulator message text, so the poll can see the games page request.
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable ex) {
            shown.append(text);
         }
      });
      Emu.press(Emu.OK);
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            // Done once the emulator no longer runs this MIDlet and a message names the games page
            // address.
            return MIDletBridge.getCurrentMIDlet() != STA.midlet && shown.indexOf("http://wap.games.example") >= 0;
         }
      }, 5000);
      assertEquals(125, GameScreen.state);
   }
}
