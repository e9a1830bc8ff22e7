/*
 * Runs event scripts line by line. loadScript reads a script's lines and resets the program
 * counter, and each step call executes lines until one suspends, sets a sleep delay, or the lines
 * run out. The waiting flag starts true, so nothing runs until resume is called, and delay counts
 * calls to skip. Commands forward their numeric arguments to the dialog scene, the game screen or
 * shared tables. Running past the last line clears the lines and ends the script in the scene.
 */
package state;

import engine.core.world.MapData;
import game.Choice;
import game.Monster;
import game.ui.DialogScene;
import game.ui.GameScreen;
import item.TreasureTable;

/**
 * Event-script runner. Script N is /script/N.txt, one command per line ("name arg ..."). A
 * command that opens a message or scene suspends the script (suspend()); resume() lets the next
 * step() carry on. At the end of the script the box closes (DialogScene.endScript).
 */
public final class Menu {
   private DialogScene scene;
   private String[] lines;
   private int pc;
   private boolean waiting = true;
   private int delay;

   public Menu(DialogScene scene) {
      this.scene = scene;
   }

   /**
    * Clears the lines and sets the counter to start; with lines null, step runs nothing until
    * loadScript supplies a script.
    */
   public void open(int start) {
      this.lines = null;
      this.pc = start;
      this.waiting = true;
      this.delay = 0;
   }

   public void loadScript(int eventId) {
      this.lines = MapData.readLines("/script/" + eventId + ".txt");
      this.pc = 0;
      this.waiting = true;
      this.delay = 0;
   }

   public void resume() {
      this.waiting = false;
   }

   public void suspend() {
      this.waiting = true;
   }

   // A camera pan restarts the frame count; the pan command then waits for its ticks.
   public void restartDelay() {
      this.delay = 0;
   }

   /**
    * A pending delay costs one call each: after sleep 3 the next three calls return early and the
    * fourth resumes the loop.
    */
   public void step() {
      if (this.delay > 0) {
         this.delay--;
         return;
      }
      // Loops so several non-waiting commands run in one call, stopping as soon as a command
      // suspends or sets a delay.
      while (!this.waiting && this.delay == 0 && this.lines != null) {
         // Running past the last line, or an end command that moved pc to the length, finishes the
         // script here.
         if (this.pc >= this.lines.length) {
            this.lines = null;
            this.scene.endScript();
            return;
         }
         this.run(this.lines[this.pc++]);
      }
   }

   private void run(String line) {
      int sp = line.indexOf(' ');
      String cmd = sp < 0 ? line : line.substring(0, sp);
      // Each command reads n[0], n[1] and so on, so a line must carry as many numbers as its
      // command uses; reward alone treats a missing third number as true.
      int[] n = MapData.numbers(line);
      if (cmd.equals("wait")) {
         this.suspend();
      } else if (cmd.equals("sleep")) {
         this.delay = n[0];
      } else if (cmd.equals("end")) {
         // Moving pc to the length lets the next loop check end the script through the normal
         // path.
         this.pc = this.lines.length;
      } else if (cmd.equals("event")) {
         this.scene.startScript(n[0], true);
      } else if (cmd.equals("jump")) {
         // Conditional jump: with flag 4 equal to 1, "jump 4 1 9" starts script 9; otherwise the
         // script carries on with its next line.
         if (GameScreen.getFlag(n[0]) == n[1]) {
            this.scene.startScript(n[2], true);
         }
      } else if (cmd.equals("flag")) {
         GameScreen.setFlag(n[0], n[1]);
      } else if (cmd.equals("scene")) {
         this.scene.requestScene(n[0]);
      } else if (cmd.equals("level")) {
         DialogScene.gameState.enterLevel(n[0], n[1], n[2], (byte) n[3], false);
      } else if (cmd.equals("book1")) {
         this.scene.loadBookOne(n[0]);
      } else if (cmd.equals("book2")) {
         this.scene.loadBookTwo(n[0]);
      } else if (cmd.equals("book3")) {
         this.scene.loadBookThree(n[0]);
      } else if (cmd.equals("msg")) {
         this.scene.setMessage(n[0]);
      } else if (cmd.equals("reward")) {
         // The third argument is optional: absent or non-zero passes true, and only an explicit 0
         // passes false.
         this.scene.grantReward((byte) n[0], (byte) n[1], n.length < 3 || n[2] != 0);
      } else if (cmd.equals("silver")) {
         this.scene.grantSilver(n[0]);
      } else if (cmd.equals("item")) {
         this.scene.grantItem((byte) n[0]);
      } else if (cmd.equals("count")) {
         this.scene.grantItemCount((byte) n[0], n[1]);
      } else if (cmd.equals("title")) {
         this.scene.grantTitle((byte) n[0]);
      } else if (cmd.equals("exp")) {
         this.scene.grantExperience(n[0]);
      } else if (cmd.equals("area")) {
         this.scene.showScene(n[0]);
      } else if (cmd.equals("treasure")) {
         TreasureTable.owned[n[0]] = true;
      } else if (cmd.equals("quest")) {
         Choice.stages[n[0]] = n[1];
      } else if (cmd.equals("questlog")) {
         this.scene.showQuestLog();
      } else if (cmd.equals("lose")) {
         this.scene.loseItem((byte) n[0]);
      } else if (cmd.equals("openshop")) {
         this.scene.openShop();
      } else if (cmd.equals("ending")) {
         this.scene.showEnding();
      } else if (cmd.equals("updateflags")) {
         DialogScene.updateFlags();
      } else if (cmd.equals("pan")) {
         this.scene.startMoving(n[0], n[1]);
         // The pan's second argument doubles as its duration, so the script waits that many step
         // calls before its next line.
         this.delay = n[1];
      } else if (cmd.equals("unpan")) {
         this.scene.stopMoving();
      } else if (cmd.equals("shake")) {
         DialogScene.shakeCamera();
      } else if (cmd.equals("blink")) {
         // Any positive argument starts blinking; zero or a negative value stops it.
         if (n[0] > 0) {
            this.scene.startBlinking();
         } else {
            this.scene.stopBlinking();
         }
      } else if (cmd.equals("resetgame")) {
         GameScreen.resetGame();
      } else if (cmd.equals("resetprogress")) {
         GameScreen.resetProgress();
      } else if (cmd.equals("effect")) {
         GameScreen.addEffect((byte) n[0], n[1], n[2], (byte) n[3]);
      } else if (cmd.equals("frame")) {
         GameScreen.addFrame(n[0], n[1], n[2], n[3]);
      } else if (cmd.equals("halt")) {
         Monster.halted = n[0] > 0;
      }
   }
}
