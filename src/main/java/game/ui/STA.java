package game.ui;

import engine.core.app.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: shows the game canvas full screen and starts its frame loop.
 */
public class STA extends MIDlet {
   public static STA midlet;
   private GameCanvas canvas;

   public STA() {
      midlet = this;
   }

   protected void startApp() {
      midlet = this;
      if (this.canvas == null) {
         this.canvas = new GameCanvas();
         this.canvas.setFullScreenMode(true);
      }
      Display.getDisplay(this).setCurrent(this.canvas);
      this.canvas.start();
   }

   protected void pauseApp() {
      if (this.canvas != null) {
         this.canvas.hideNotify();
      }
   }

   /**
    * Asked to quit without force, the game shows its own exit question (state 124) instead.
    */
   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      if (!unconditional && GameScreen.state >= 0 && GameScreen.state < 123) {
         GameScreen.requestState(124);
         throw new MIDletStateChangeException();
      }
      if (this.canvas != null) {
         this.canvas.stop();
      }
   }
}
