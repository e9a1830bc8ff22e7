/*
 * Tests the exit question and the unpaid activation path by pressing keys and polling
 * GameScreen.state. waitState polls until the state matches or fails after the given milliseconds.
 * storyFromMessage is shared with ActivationPaidTest to reach scene 35 or the offer. Test methods
 * run in name order, so the exit test runs before the activation test.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import engine.core.app.SmsActivation;
import game.ui.DialogScene;
import game.ui.GameScreen;
import game.ui.STA;
import javax.microedition.midlet.MIDletStateChangeException;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The licence check at scene 35, the unpaid activation screens (120 to 122) and the exit question (124). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest {
   static void waitState(final int s, int ms) {
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            return GameScreen.state == s;
         }
      }, ms);
   }

   /** Talks to the village NPC whose event shows a message (scene 36) and then the story scene 35. */
   static void storyFromMessage() {
      Emu.enterLevel(5, 132, 350, 0);
      Emu.press(Emu.OK);
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            // Presses OK on each poll while the message scene shows, so the script moves on to
            // scene 35.
            if (DialogScene.currentScene == 36) {
               Emu.press(Emu.OK);
            }
            // Also accepts state 120, because the licence check can open the activation offer in
            // place of scene 35.
            return DialogScene.currentScene == 35 || GameScreen.state == 120;
         }
      }, 10000);
   }

   @Test
   public void a_askedToExitShowsQuestion() throws Exception {
      Emu.toMainMenu();
      try {
         // A non-forced destroy is refused with an exception while the game is in a playing state,
         // and state 124 opens instead.
         STA.midlet.destroyApp(false);
         fail("exit not refused");
      } catch (MIDletStateChangeException expected) {
      }
      waitState(124, 3000);
      Emu.press(Emu.SOFT_RIGHT);
      waitState(2, 3000);
   }

   @Test
   public void b_unpaidActivationReturnsToOffer() {
      Emu.newGame();
      storyFromMessage();
      waitState(120, 5000);
      assertFalse(Storage.isReady());
      Emu.press(Emu.SOFT_LEFT);
      waitState(122, 3000);
      Emu.press(Emu.SOFT_LEFT);
      waitState(121, 3000);
      // Without payment, state 121 falls back to the offer on its own, with no key press.
      waitState(120, 5000);
      assertFalse(SmsActivation.activated);
      assertFalse(SmsActivation.charged);
      assertFalse(Storage.isReady());
      Emu.press(Emu.OK);
      waitState(122, 3000);
      assertEquals(35, DialogScene.currentScene);
   }
}
