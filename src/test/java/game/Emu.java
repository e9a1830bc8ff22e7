package game;

import engine.core.app.GameCanvas;
import game.ui.DialogScene;
import game.ui.GameScreen;

/** Starts the game under MicroEmulator's headless device (once per test JVM) and drives it with keys. */
public final class Emu {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   public interface Condition {
      boolean holds();
   }

   /** The player stands in the field (scene 1) with no script running. */
   static final Condition IN_FIELD = new Condition() {
      public boolean holds() {
         return GameScreen.state == 6 && DialogScene.currentScene == 1 && !GameScreen.session.scriptActive;
      }
   };

   private Emu() {
   }

   /** Boots the MIDlet and presses keys on the title until the main menu (state 2) shows. */
   public static void toMainMenu() {
      if (GameCanvas.instance == null) {
         System.setProperty("java.awt.headless", "true");
         org.microemu.app.Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "memory",
               "--appclassloader", "system", "game.ui.STA"});
         waitFor(new Condition() {
            public boolean holds() {
               return GameCanvas.instance != null && GameScreen.state == 0;
            }
         }, 20000);
      }
      // '#' leaves the title (any key does) and does nothing on the main menu.
      for (int i = 0; i < 60 && GameScreen.state != 2; i++) {
         press(35);
         sleep(200);
      }
      if (GameScreen.state != 2) {
         throw new AssertionError("main menu not reached, state " + GameScreen.state);
      }
   }

   /** Chooses "new game" on the main menu and waits until the player stands in the field. */
   public static void newGame() {
      toMainMenu();
      press(OK);
      waitFor(new Condition() {
         public boolean holds() {
            if (DialogScene.currentScene != 1) {
               press(OK);
            }
            return GameScreen.state == 6 && DialogScene.currentScene == 1 && !GameScreen.session.scriptActive;
         }
      }, 60000);
   }

   /** Enters a level through the program's own enterLevel and waits for the loading screen and the field. */
   public static void enterLevel(int level, int x, int y, int facing) {
      GameScreen.session.gameState.enterLevel(level, x, y, (byte) facing, false);
      waitFor(new Condition() {
         public boolean holds() {
            return GameScreen.state == 8;
         }
      }, 5000);
      waitFor(IN_FIELD, 10000);
   }

   /** Enters level below the NPC at (col, row), facing it (OK then starts its script). */
   public static void below(int level, int col, int row) {
      enterLevel(level, col * 24 + 12 - DialogScene.player.boxWidth / 2, (row + 1) * 24 + 20, 0);
   }

   /** Closes the script's messages (OK and '5' by turns) until the player is back in the field. */
   public static void untilField() {
      for (int i = 0; i < 60 && GameScreen.session.scriptActive; i++) {
         press(i % 2 == 0 ? OK : 53);
      }
      waitFor(IN_FIELD, 20000);
   }

   /** Presses OK while scene from shows, until scene to shows. */
   public static void pressWhile(final int from, final int to) {
      waitFor(new Condition() {
         public boolean holds() {
            if (DialogScene.currentScene == from) {
               press(OK);
            }
            return DialogScene.currentScene == to;
         }
      }, 20000);
   }

   /** Waits until scene n (DialogScene.currentScene) shows. */
   public static void scene(final int n) {
      waitFor(new Condition() {
         public boolean holds() {
            return DialogScene.currentScene == n;
         }
      }, 5000);
   }

   /** Holds a key until the condition holds, then extra ms more, then releases it. */
   public static void walkUntil(int key, Condition c, int extra) {
      GameCanvas.instance.keyPressed(key);
      try {
         waitFor(c, 8000);
         sleep(extra);
      } finally {
         GameCanvas.instance.keyReleased(key);
         sleep(200);
      }
   }

   public static void press(int key) {
      GameCanvas.instance.keyPressed(key);
      sleep(130);
      GameCanvas.instance.keyReleased(key);
      sleep(70);
   }

   public static void hold(int key, int millis) {
      GameCanvas.instance.keyPressed(key);
      sleep(millis);
      GameCanvas.instance.keyReleased(key);
      sleep(70);
   }

   public static void waitFor(Condition c, int millis) {
      long end = System.currentTimeMillis() + millis;
      while (!c.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out: state " + GameScreen.state + ", scene " + DialogScene.currentScene);
         }
         sleep(60);
      }
   }

   public static void sleep(int millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException ex) {
         throw new RuntimeException(ex);
      }
   }
}
