package game.item;

public class Platform {
   /**
    * The game is played with keys only.
    */
   public static boolean isTouch() {
      return false;
   }
}
