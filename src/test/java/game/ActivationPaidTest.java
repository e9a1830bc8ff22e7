/*
 * Drives a new game into the activation offer at state 120 and walks through states 122 and 121,
 * then marks SmsActivation as activated so the offer resolves. Play must then return to field
 * scene 1 with the licence recorded, and a second trip to story scene 35 must stay in state 6
 * instead of reopening the offer.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.core.app.SmsActivation;
import game.ui.DialogScene;
import game.ui.GameScreen;
import org.junit.Test;

/** Test-only switch: the billing stand-in answers paid; play resumes in scene 1 and the check then passes. */
public class ActivationPaidTest {
   @Test
   public void paidActivationResumesPlayAndPassesCheck() {
      Emu.newGame();
      ActivationTest.storyFromMessage();
      ActivationTest.waitState(120, 5000);
      Emu.press(Emu.SOFT_LEFT);
      ActivationTest.waitState(122, 3000);
      Emu.press(Emu.SOFT_LEFT);
      ActivationTest.waitState(121, 3000);
      SmsActivation.activated = true;
      ActivationTest.waitState(120, 5000);
      Emu.press(Emu.OK);
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            return GameScreen.state == 6 && DialogScene.currentScene == 1;
         }
      }, 5000);
      assertTrue(Storage.isReady());
      assertFalse(GameScreen.session.scriptActive);
      ActivationTest.storyFromMessage();
      Emu.waitFor(new Emu.Condition() {
         public boolean holds() {
            return DialogScene.currentScene == 35;
         }
      }, 5000);
      Emu.sleep(300);
      assertEquals(6, GameScreen.state);
   }
}
