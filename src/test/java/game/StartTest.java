/*
 * Checks that a key on the title reaches the main menu (state 2) with the MIDlet set, then opens
 * the games page from row 4; name order runs the MIDlet-ending test last.
 */
package game;

import static org.junit.Assert.assertEquals;

import game.ui.GameScreen;
import game.ui.STA;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
   @Test
   public void keyOnTitleOpensMainMenu() {
      Emu.toMainMenu();
      assertEquals(2, GameScreen.state);
      org.junit.Assert.assertNotNull(STA.midlet);
   }

   /** Ends the MIDlet, so it runs last (name order). */
   @Test
   public void moreGamesRowGoesStraightToTheGamesPage() throws Exception {
      EngineJobsTest.toRow(4);
      EngineJobsTest.okToGamesPage();
   }
}
