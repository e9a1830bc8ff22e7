package game.item;

// Per-cell tables of the current map: talk events (OK on the facing cell) and cell types.
public final class WorldMap {
   public static int[] eventIds = new int[0];
   public static byte[] types = new byte[0];

   public static void setTile(int cell, byte type) {
      if (cell >= 0 && cell < types.length) {
         types[cell] = type;
      }
   }
}
