/*
 * Wraps one WAV resource in a lazily created MMAPI Player. The constructor only checks that the
 * resource exists; the Player is built on the first play(), and a failure there or a headless
 * runtime sets failed so no further attempt is made. All player errors are swallowed, so a broken
 * clip stays silent.
 */
package engine.core.app;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One clip from /snd/NAME.wav. The player is made on first play; a missing or failing player
 * leaves the clip silent and never stops the game.
 */
public class Sound {
   private final String path;
   private Player player;
   private boolean failed;

   public Sound(String name) throws IOException {
      this.path = "/snd/" + name + ".wav";
      InputStream in = Sound.class.getResourceAsStream(this.path);
      if (in == null) {
         throw new IOException(this.path);
      }
      in.close();
      // Under a headless runtime the clip starts as failed and never creates a player.
      this.failed = "true".equals(System.getProperty("java.awt.headless"));
   }

   private Player player() {
      if (this.player == null && !this.failed) {
         try {
            this.player = Manager.createPlayer(Sound.class.getResourceAsStream(this.path), "audio/x-wav");
            this.player.realize();
            this.player.prefetch();
         } catch (Throwable ex) {
            this.player = null;
         }
         this.failed = this.player == null;
      }
      return this.player;
   }

   final void play(boolean loop, int volume) {
      // A volume of 0 or below stops the clip instead of playing it.
      if (volume <= 0) {
         stop();
         return;
      }
      Player p = player();
      if (p == null) {
         return;
      }
      try {
         VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
         if (control != null) {
            control.setLevel(volume);
         }
         // Stopping and rewinding first makes every call restart the clip from its start.
         p.stop();
         p.setMediaTime(0);
         if (loop) {
            p.setLoopCount(-1);
         }
         p.start();
      } catch (Throwable ex) {
      }
   }

   final void stop() {
      if (this.player != null) {
         try {
            this.player.stop();
         } catch (Throwable ex) {
         }
      }
   }
}
