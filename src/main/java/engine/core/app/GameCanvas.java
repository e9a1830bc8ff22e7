/*
 * Runs the game on its own thread with a frame period of about 60 ms and forwards key, visibility
 * and sound events to the shared GameScreen. The loop calls screen.update() only after the
 * previous frame has been painted, and paint() only draws when an update is waiting; the frameDue
 * flag, guarded by lock, keeps the two alternating. Key presses wait in pendingKey and appear as
 * keyCode for exactly one paint. The static drawing helpers use the Graphics of the current paint,
 * so they work only inside screen.paint.
 */
package engine.core.app;

import game.ui.GameScreen;
import game.ui.STA;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas and frame loop. Each frame applies the queued state (screen.update()), then
 * paints it (screen.paint reads keyCode), then keyCode is cleared.
 */
public class GameCanvas extends Canvas implements Runnable {
   /**
    * Sentinel stored in every key field when no key applies.
    */
   public static final int NO_KEY = 268435455;
   public static GameCanvas instance;
   public static GameScreen screen;
   public static Font font;
   public static int fontHeight;
   public static Graphics graphics;
   /**
    * Key pressed since the last painted frame; set only while paint() runs, NO_KEY otherwise.
    */
   public static int keyCode = NO_KEY;
   /**
    * Last key pressed and not yet released; unlike keyCode it persists across frames.
    */
   public static int held = NO_KEY;
   public static int released = NO_KEY;
   public static int volume = 80;
   /**
    * Written by the key callbacks and moved into keyCode at the next paint, so only the latest
    * press between two paints survives.
    */
   private static int pendingKey = NO_KEY;
   private static int pendingRelease = NO_KEY;
   private static boolean active = true;
   /**
    * Set by hideNotify while active; the loop then skips update and repaint but keeps sleeping.
    */
   private static boolean paused;
   private static boolean frameDue;
   private static Sound music;
   private static final Object lock = new Object();
   private Thread thread;
   private boolean running;

   public GameCanvas() {
      setFullScreenMode(true);
      instance = this;
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      fontHeight = font.getHeight();
      screen = new GameScreen(this);
   }

   public final void start() {
      if (this.thread == null) {
         this.running = true;
         this.thread = new Thread(this);
         this.thread.start();
      }
   }

   public final void stop() {
      this.running = false;
      stopMusic();
   }

   public void run() {
      try {
         // The three stages are entered once before the loop; a failure in them is printed and the
         // loop still starts.
         screen.enterStage(0);
         screen.enterStage(10);
         screen.enterStage(20);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      while (this.running) {
         long start = System.currentTimeMillis();
         if (!paused) {
            synchronized (lock) {
               // If the last update has not been painted yet, no new update runs, so state never
               // advances past what was drawn.
               if (!frameDue) {
                  screen.update();
                  frameDue = true;
               }
            }
            repaint();
            // serviceRepaints waits for paint to run, so each iteration normally paints the update
            // it made.
            serviceRepaints();
         }
         // Example: a frame that took 40 ms sleeps 20 ms; one that took 58 ms or longer still
         // sleeps 5 ms.
         long wait = 60 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(wait > 5 ? wait : 5);
         } catch (InterruptedException ex) {
         }
      }
   }

   protected void paint(Graphics g) {
      synchronized (lock) {
         // A repaint the system requests without a pending update draws nothing and leaves keys
         // queued.
         if (!frameDue) {
            return;
         }
         frameDue = false;
         graphics = g;
         keyCode = pendingKey;
         pendingKey = NO_KEY;
         released = pendingRelease;
         pendingRelease = NO_KEY;
         g.setFont(font);
         try {
            screen.paint(g);
         } catch (RuntimeException ex) {
            ex.printStackTrace();
         }
         // Cleared after painting so a press is handled by exactly one frame.
         keyCode = NO_KEY;
         released = NO_KEY;
      }
   }

   public void keyPressed(int key) {
      pendingKey = key;
      held = key;
   }

   public void keyReleased(int key) {
      pendingRelease = key;
      if (held == key) {
         held = NO_KEY;
      }
   }

   public void hideNotify() {
      // While inactive, hiding keeps the loop running (see setActive).
      if (active) {
         paused = true;
         if (music != null) {
            music.stop();
         }
      }
   }

   protected void showNotify() {
      if (paused) {
         paused = false;
         if (music != null) {
            music.play(true, volume);
         }
      }
   }

   /**
    * Example: next(4, 5, true) is 0 and next(4, 5, false) stays 4.
    */
   public static int next(int i, int n, boolean wrap) {
      if (++i >= n) {
         return wrap ? 0 : n - 1;
      }
      return i;
   }

   /**
    * Example: previous(0, 5, true) is 4 and previous(0, 5, false) stays 0.
    */
   public static int previous(int i, int n, boolean wrap) {
      if (--i < 0) {
         return wrap ? n - 1 : 0;
      }
      return i;
   }

   public static void fillScreen(int rgb) {
      graphics.setColor(rgb);
      // The fill covers a fixed 240 by 320 area whatever the canvas size.
      graphics.fillRect(0, 0, 240, 320);
   }

   public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h) {
      // Width and height are cut back to the image edge; example: a 30 px wide image with sx 20
      // and w 16 draws 10 px.
      if (sx + w > img.getWidth()) {
         w = img.getWidth() - sx;
      }
      if (sy + h > img.getHeight()) {
         h = img.getHeight() - sy;
      }
      if (w > 0 && h > 0 && sx >= 0 && sy >= 0) {
         graphics.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, 20);
      }
   }

   public static void drawMirrored(Image img, int x, int y, int anchor) {
      graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
   }

   public static void drawImageFlipped(Image img, int x, int y, int anchor) {
      // TRANS_MIRROR_ROT180 turns the image upside down.
      graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
   }

   public static void drawTransformed(Image img, int x, int y, int transform) {
      drawTransformed(img, x, y, 20, transform);
   }

   public static void drawTransformed(Image img, int x, int y, int anchor, int transform) {
      graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
   }

   public static void clearKeys() {
      keyCode = NO_KEY;
      pendingKey = NO_KEY;
   }

   public static void exit() {
      if (instance != null) {
         // Ends the run loop and stops the music first; an error from destroyApp is ignored so
         // notifyDestroyed still runs.
         instance.stop();
      }
      try {
         STA.midlet.destroyApp(true);
      } catch (Exception ex) {
      }
      STA.midlet.notifyDestroyed();
   }

   /**
    * While inactive (SMS send, web request) the canvas keeps running when hidden, so the
    * activation screens still advance; while active, hiding it pauses the loop and the music.
    */
   public static void setActive(boolean on) {
      active = on;
      // The pause is cleared only if the canvas is visible now; otherwise showNotify clears it
      // when the canvas reappears.
      if (on && paused && instance != null && instance.isShown()) {
         paused = false;
      }
   }

   public static void onActivated() {
      try {
         // Creates the store if needed and adds one record holding a single byte 1 only when it is
         // empty; any record-store error is ignored.
         RecordStore store = RecordStore.openRecordStore("licence", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(new byte[]{1}, 0, 1);
         }
         store.closeRecordStore();
      } catch (Exception ex) {
      }
   }

   /**
    * Loading is done: the title comes next.
    */
   public static void onLoaded() {
      GameScreen.requestState(0);
   }

   public static void playMusic(Sound sound) {
      // Switching to another sound stops the old one; passing the same sound restarts it from the
      // start, and null stops and forgets the current music.
      if (music != null && music != sound) {
         music.stop();
      }
      music = sound;
      if (sound != null) {
         sound.play(true, volume);
      }
   }

   /**
    * applyVolume (the settings sample) also carries the new volume over to the running music.
    */
   public static void playSound(Sound sound, boolean applyVolume) {
      if (applyVolume && music != null) {
         // Restarts the music from its start at the current volume; a volume of 0 stops it.
         music.play(true, volume);
      }
      if (sound != null) {
         sound.play(false, volume);
      }
   }

   public static void stopMusic() {
      if (music != null) {
         music.stop();
      }
      music = null;
   }
}
