package game;

// Frame ranges of the "mnd" animation; row 6 is the loading-screen walk.
public final class AnimTable {
   public static int[] firstFrames = {0, 0, 0, 0, 0, 0, 0};
   public static int[] frameCounts = {4, 4, 4, 4, 4, 4, 4};
}
