package game.ui;

public class ListPanel {
   /**
    * Width of the row tabs on the status and quest pages; the tab ends before the panel at x 42.
    */
   public static int rowWidth = 34;
}
