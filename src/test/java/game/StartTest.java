package game;

import static org.junit.Assert.assertEquals;

import game.ui.GameScreen;
import game.ui.STA;
import org.junit.Test;

public class StartTest {
   @Test
   public void keyOnTitleOpensMainMenu() {
      Emu.toMainMenu();
      assertEquals(2, GameScreen.state);
      org.junit.Assert.assertNotNull(STA.midlet);
   }
}
