/*
 * Builds the current level from text lines: a grid of tile characters gives tiles, 2x2 wall cells
 * and enemy cells, and keyword lines add talk points, cell events and portals. load() takes the
 * level number from SaveData.flags[3] and must run before update() and the draw methods. update()
 * watches the cell under the player and calls enterLevel when the player moves onto a portal cell.
 * Flagged events are consumed through GameScreen flags, activate() reaches the last loaded map
 * through the static current, and markedTiles and WorldMap.eventIds and types are shared with the
 * world map.
 */
package engine.core.world;

import engine.core.app.GameCanvas;
import engine.core.res.ImagePack;
import game.item.WorldMap;
import game.ui.DialogScene;
import game.ui.GameScreen;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import save.SaveData;

// The current level's map, read from /level/N.txt (24 px cells).
public final class MapData {
   public static ImagePack sceneImages;
   public static ImagePack effectImages;
   /**
    * Indexed by cell and replaced on each load; true for type-2 event cells whose event is still
    * available.
    */
   public static boolean[] markedTiles = new boolean[0];
   /**
    * Last constructed or loaded map; activate() works on it, so one must exist first.
    */
   private static MapData current;
   /**
    * Fill colours for tile types 0 to 4; enemy tiles (21 and up) use colour 0.
    */
   private static final int[] COLORS = {0x7BA84A, 0x5A4632, 0xC8B070, 0x3A6EB4, 0x2E5A22};
   private DialogScene scene;
   public boolean[][] walls = new boolean[1][1];
   public int kind;
   public int columns = 1;
   private int rows = 1;
   public int enemyCount;
   /**
    * Cells of the lowercase-letter grid characters, in row-major order.
    */
   public int[] enemyCells = new int[0];
   private int[] tiles = new int[1];
   /**
    * Per-cell type from event lines; 1 draws an item square and 2 can be marked. The same array is
    * handed to WorldMap.types.
    */
   public byte[] tileTypes = new byte[1];
   /**
    * -1 for no event; a value of 1024 or more keeps a flag id in bits 10 and up and an id in the
    * low 10 bits.
    */
   private int[] events = new int[1];
   public int width;
   public int height;
   public final Layer layer = new Layer();
   public boolean showMarks;
   public boolean nightMode;
   private boolean flashing;
   public int portalCount;
   public int[] portalXs = new int[0];
   public int[] portalYs = new int[0];
   private int[] portalCells = new int[0];
   /**
    * The full number list of each portal line; entries 2 to 5 go to enterLevel.
    */
   private int[][] portalTargets = new int[0][];
   /**
    * -2 means no cell sampled yet, so the next update() only records the cell.
    */
   private int lastCell = -2;

   static {
      // Both packs only record a name and size here; their images load on first use.
      try {
         (sceneImages = new ImagePack("scn", 12, 12)).close();
         (effectImages = new ImagePack("eff", 22, 22)).close();
      } catch (Exception ex) {
      }
   }

   public static final class Layer {
      private int x;
      private int y;

      public void scrollX(int dx) {
         this.x += dx;
      }

      public void scrollY(int dy) {
         this.y += dy;
      }
   }

   public MapData(DialogScene scene) {
      this.scene = scene;
      current = this;
   }

   // Lines of a UTF-8 text resource, without blank lines and "# " comments; empty if missing.
   public static String[] readLines(String path) {
      Vector v = new Vector();
      try {
         InputStream in = MapData.class.getResourceAsStream(path);
         if (in != null) {
            byte[] buf = new byte[1024];
            int n = 0;
            int r;
            // The buffer doubles whenever it fills so the read can go on; example: a full
            // 1024-byte buffer becomes 2048.
            while ((r = in.read(buf, n, buf.length - n)) > 0) {
               n += r;
               if (n == buf.length) {
                  byte[] b = new byte[n * 2];
                  System.arraycopy(buf, 0, b, 0, n);
                  buf = b;
               }
            }
            in.close();
            String s = new String(buf, 0, n, "UTF-8");
            int start = 0;
            while (start <= s.length()) {
               int end = s.indexOf('\n', start);
               if (end < 0) {
                  end = s.length();
               }
               // Trimming also drops a trailing '\r'.
               String line = s.substring(start, end).trim();
               // Only "# " with a space marks a comment, so grid rows made of '#' wall characters
               // are kept.
               if (line.length() > 0 && !line.startsWith("# ")) {
                  v.addElement(line);
               }
               start = end + 1;
            }
         }
      } catch (Exception ex) {
      }
      String[] lines = new String[v.size()];
      v.copyInto(lines);
      return lines;
   }

   // The level file, or /level/x.txt; a first line "use NAME" puts NAME's lines before the rest.
   public static String[] levelLines(int level) {
      String[] lines = readLines("/level/" + level + ".txt");
      if (lines.length == 0) {
         lines = readLines("/level/x.txt");
      }
      if (lines.length > 0 && lines[0].startsWith("use ")) {
         // The base file's lines are taken as they are; a "use" line inside it is not expanded
         // again.
         String[] base = readLines("/level/" + lines[0].substring(4).trim() + ".txt");
         String[] all = new String[base.length + lines.length - 1];
         System.arraycopy(base, 0, all, 0, base.length);
         System.arraycopy(lines, 1, all, base.length, lines.length - 1);
         lines = all;
      }
      return lines;
   }

   public static int[] numbers(String line) {
      Vector v = new Vector();
      // Parsing starts at the first space, so the leading keyword is skipped; example: "event 3 4
      // 2048 2" gives [3, 4, 2048, 2]. A line without a space gives an empty array.
      int i = line.indexOf(' ');
      while (i >= 0 && i < line.length()) {
         while (i < line.length() && line.charAt(i) == ' ') {
            i++;
         }
         int j = line.indexOf(' ', i);
         if (j < 0) {
            j = line.length();
         }
         if (j > i) {
            v.addElement(line.substring(i, j));
         }
         i = j;
      }
      int[] n = new int[v.size()];
      for (int k = 0; k < n.length; k++) {
         n[k] = Integer.parseInt((String) v.elementAt(k));
      }
      return n;
   }

   public void load() {
      String[] lines = levelLines(SaveData.flags[3]);
      Vector grid = new Vector();
      Vector portals = new Vector();
      int k = 0;
      // Rows start after the line "grid" and run until the first line containing a space.
      while (k < lines.length && !lines[k].equals("grid")) {
         k++;
      }
      for (k++; k < lines.length && lines[k].indexOf(' ') < 0; k++) {
         grid.addElement(lines[k]);
      }
      this.rows = grid.size();
      // Columns come from the first row; there must be at least one row or elementAt(0) throws.
      this.columns = ((String) grid.elementAt(0)).length();
      int cells = this.rows * this.columns;
      // Walls are 12 px cells, 2x2 per tile: the overview map draws 2 px per wall cell and places marks at x / 12 * 2.
      this.walls = new boolean[this.rows * 2][this.columns * 2];
      this.tiles = new int[cells];
      this.tileTypes = new byte[cells];
      this.events = new int[cells];
      markedTiles = new boolean[cells];
      WorldMap.eventIds = new int[cells];
      WorldMap.types = this.tileTypes;
      Vector enemies = new Vector();
      for (int r = 0; r < this.rows; r++) {
         String row = (String) grid.elementAt(r);
         for (int c = 0; c < this.columns; c++) {
            int cell = r * this.columns + c;
            // A row shorter than the first is padded with '#', a wall.
            char ch = c < row.length() ? row.charAt(c) : '#';
            // '.' gives 0, '#' 1, ':' 2, '~' 3 and 'T' 4; any other non-letter becomes 0.
            int t = ".#:~T".indexOf(ch);
            if (ch >= 'a' && ch <= 'z') {
               // Example: 'c' gives tile 23 and records the cell as an enemy.
               t = 21 + ch - 'a';
               enemies.addElement(new Integer(cell));
            } else if (t < 0) {
               t = 0;
            }
            this.tiles[cell] = t;
            // Types 1, 3 and 4 block all four wall cells of the tile.
            this.walls[2 * r][2 * c] = this.walls[2 * r][2 * c + 1] = this.walls[2 * r + 1][2 * c] = this.walls[2 * r + 1][2 * c + 1] = t == 1 || t == 3 || t == 4;
            this.events[cell] = -1;
            WorldMap.eventIds[cell] = -1;
         }
      }
      this.enemyCount = enemies.size();
      this.enemyCells = new int[this.enemyCount];
      for (int i = 0; i < this.enemyCount; i++) {
         this.enemyCells[i] = ((Integer) enemies.elementAt(i)).intValue();
      }
      // Defaults before the keyword pass; a later line with the same keyword overrides an earlier
      // one.
      this.kind = 1;
      this.nightMode = false;
      this.flashing = false;
      this.showMarks = false;
      for (int i = 0; i < lines.length; i++) {
         String line = lines[i];
         if (line.startsWith("kind ")) {
            this.kind = numbers(line)[0];
         } else if (line.startsWith("night ")) {
            this.nightMode = numbers(line)[0] > 0;
         } else if (line.startsWith("talk ")) {
            int[] n = numbers(line);
            // Talk lines are x y id, with x the column and y the row; the cell gets the id for the
            // world map and becomes solid.
            WorldMap.eventIds[n[1] * this.columns + n[0]] = n[2];
            this.walls[2 * n[1]][2 * n[0]] = this.walls[2 * n[1]][2 * n[0] + 1] = this.walls[2 * n[1] + 1][2 * n[0]] = this.walls[2 * n[1] + 1][2 * n[0] + 1] = true;
         } else if (line.startsWith("event ")) {
            int[] n = numbers(line);
            int cell = n[1] * this.columns + n[0];
            // Event lines are x y value type.
            this.events[cell] = n[2];
            this.tileTypes[cell] = (byte) n[3];
            // eventAt takes row then column, hence n[1], n[0]; a flagged event already used is not
            // marked.
            markedTiles[cell] = n[3] == 2 && this.eventAt(n[1], n[0]) >= 0;
            this.showMarks |= markedTiles[cell];
         } else if (line.startsWith("portal ") && (numbers(line).length < 7 || SaveData.flags[numbers(line)[6]] == 2)) {
            // An optional 7th number is the flag of an area (data.SceneTable) that must be open.
            portals.addElement(numbers(line));
         }
      }
      // Only portals whose optional area flag is 2 reach this list, so an area opened later needs
      // another load.
      this.portalCount = portals.size();
      this.portalXs = new int[this.portalCount];
      this.portalYs = new int[this.portalCount];
      this.portalCells = new int[this.portalCount];
      this.portalTargets = new int[this.portalCount][];
      for (int i = 0; i < this.portalCount; i++) {
         int[] n = (int[]) portals.elementAt(i);
         // Pixel coordinates of the top-left corner of the portal's cell, 24 px per cell.
         this.portalXs[i] = n[0] * 24;
         this.portalYs[i] = n[1] * 24;
         this.portalCells[i] = n[1] * this.columns + n[0];
         this.portalTargets[i] = n;
      }
      this.width = this.columns * 24;
      this.height = this.rows * 24;
      // A fresh load must not fire a portal the player already stands on.
      this.lastCell = -2;
      current = this;
   }

   public void reset() {
      this.nightMode = false;
      this.flashing = false;
      for (int i = 0; i < markedTiles.length; i++) {
         markedTiles[i] = false;
      }
   }

   // Per field frame: stepping onto a portal changes level through the loading state.
   public void update() {
      // No portal check while a script runs or while flag 13 or 6 is positive; lastCell is left as
      // it was, so a move made meanwhile still counts at the next check.
      if (this.scene.scriptActive || GameScreen.getFlag(13) > 0 || GameScreen.getFlag(6) > 0) {
         return;
      }
      int cell = this.playerCell();
      // Only a change of cell can trigger, so standing on a portal fires once, on arrival.
      if (this.lastCell == -2 || cell == this.lastCell) {
         this.lastCell = cell;
         return;
      }
      this.lastCell = cell;
      for (int i = 0; i < this.portalCount; i++) {
         if (this.portalCells[i] == cell) {
            int[] n = this.portalTargets[i];
            // Numbers three to six of the portal line are passed in order, the last narrowed to a
            // byte.
            DialogScene.gameState.enterLevel(n[2], n[3], n[4], (byte) n[5], false);
            return;
         }
      }
   }

   private int playerCell() {
      // The sample point is half a box height above posY and half a box width right of posX;
      // example: posX 100, boxWidth 20, posY 130, boxHeight 20 give column 4 and row 5.
      int row = (DialogScene.player.posY - DialogScene.player.boxHeight / 2) / 24;
      int col = (DialogScene.player.posX + DialogScene.player.boxWidth / 2) / 24;
      // -1 off the map, which matches no portal cell.
      return row < 0 || col < 0 || row >= this.rows || col >= this.columns ? -1 : row * this.columns + col;
   }

   public int tileAt(int cell) {
      return this.tiles[cell];
   }

   // Event value of a cell, or -1; a value whose flag (bits 10 and up) is 1 has been used.
   public int eventAt(int row, int col) {
      if (row < 0 || col < 0 || row >= this.rows || col >= this.columns) {
         return -1;
      }
      int v = this.events[row * this.columns + col];
      // Example: value 5 * 1024 + 7 = 5127 is hidden once flag 5 is 1.
      if (v >= 1024 && GameScreen.getFlag(v >> 10) == 1) {
         return -1;
      }
      return v;
   }

   public static void activate(int eventValue) {
      // Values below 1024 carry no flag and change nothing.
      if (eventValue >= 1024) {
         GameScreen.setFlag(eventValue >> 10, 1);
         current.mark(eventValue, false);
      }
   }

   // With the bag full the event's item was not taken, so its cells become usable again.
   public void restoreEvent(int id) {
      for (int i = 0; i < this.events.length; i++) {
         // Matches by the low 10 bits, so every cell with that id is reopened.
         if (this.events[i] >= 1024 && (this.events[i] & 1023) == id) {
            GameScreen.setFlag(this.events[i] >> 10, 0);
            this.mark(this.events[i], true);
         }
      }
   }

   private void mark(int eventValue, boolean on) {
      for (int i = 0; i < this.events.length && i < markedTiles.length; i++) {
         // Only type-2 cells carry a mark.
         if (this.events[i] == eventValue && this.tileTypes[i] == 2) {
            markedTiles[i] = on;
         }
      }
   }

   public void loadArea(int level, int area) {
      SaveData.flags[3] = level;
      SaveData.flags[4] = area;
      try {
         // Flags 3 and 4 are set before load() reads them; a failure inside load() is swallowed.
         this.load();
      } catch (Exception ex) {
      }
   }

   public void spawnPlayer(int x, int y, int facing) {
      DialogScene.player.posX = x;
      DialogScene.player.posY = y;
      DialogScene.player.setDirection((byte) facing);
      DialogScene.player.updateBounds();
      // Reset so arriving on a portal cell does not send the player straight on.
      this.lastCell = -2;
   }

   public void beginFlash() {
      this.flashing = true;
   }

   public void endFlash() {
      this.flashing = false;
   }

   private int shade(int rgb) {
      if (this.flashing) {
         // A flash paints everything white and wins over night mode.
         return 0xFFFFFF;
      }
      // Night halves each channel; the mask drops the bit shifted in from the channel above.
      // Example: 0x7BA84A becomes 0x3D5425.
      return this.nightMode ? (rgb >> 1) & 0x7F7F7F : rgb;
   }

   public void drawBackground(int x, int y) {
      Graphics g = GameCanvas.graphics;
      // The colour of tile type 1 fills the whole screen first, so areas outside the map show it.
      g.setColor(this.shade(COLORS[1]));
      g.fillRect(0, 0, 240, 320);
      // Drawing starts at the first column and row the scroll makes visible and stops once past
      // the 240 by 320 screen.
      int c0 = Math.max(0, this.layer.x / 24);
      int r0 = Math.max(0, this.layer.y / 24);
      for (int r = r0; r < this.rows && r * 24 - this.layer.y < 320; r++) {
         for (int c = c0; c < this.columns && c * 24 - this.layer.x < 240; c++) {
            int t = this.tiles[r * this.columns + c];
            g.setColor(this.shade(COLORS[t >= 21 ? 0 : t]));
            g.fillRect(x + c * 24 - this.layer.x, y + r * 24 - this.layer.y, 24, 24);
            if (t == 4) {
               g.setColor(this.shade(0x6B4A2A));
               // A trunk for tree tiles; the crown comes later from drawUpperLayer().
               g.fillRect(x + c * 24 - this.layer.x + 9, y + r * 24 - this.layer.y + 10, 6, 14);
            }
         }
      }
   }

   // Ground objects: portals, cell items not yet used and NPCs.
   public void drawLowerLayer() {
      Graphics g = GameCanvas.graphics;
      for (int i = 0; i < this.portalCount; i++) {
         g.setColor(this.shade(0x40A0FF));
         g.fillRect(this.portalXs[i] - this.layer.x + 2, this.portalYs[i] - this.layer.y + 2, 20, 20);
      }
      for (int cell = 0; cell < this.events.length; cell++) {
         int sx = cell % this.columns * 24 - this.layer.x;
         int sy = cell / this.columns * 24 - this.layer.y;
         // Cells more than one tile off screen are skipped.
         if (sx < -24 || sy < -24 || sx > 240 || sy > 320) {
            continue;
         }
         // Items show only while their event is still available.
         if (this.tileTypes[cell] == 1 && this.eventAt(cell / this.columns, cell % this.columns) >= 0) {
            g.setColor(this.shade(0xFFD800));
            g.fillRect(sx + 8, sy + 12, 8, 8);
         }
         // Talk points draw a figure: a head circle above a body square.
         if (WorldMap.eventIds[cell] >= 0) {
            g.setColor(this.shade(0xE0B080));
            g.fillArc(sx + 6, sy - 4, 12, 12, 0, 360);
            g.setColor(this.shade(0x8030C0));
            g.fillRect(sx + 4, sy + 8, 16, 16);
         }
      }
   }

   // Tree crowns cover whatever stands in the cell above a tree.
   public void drawUpperLayer() {
      Graphics g = GameCanvas.graphics;
      g.setColor(this.shade(0x2E7A2A));
      int c0 = Math.max(0, this.layer.x / 24);
      int r0 = Math.max(0, this.layer.y / 24);
      // The row limit is 320 + 24 because a crown reaches 22 px above its tile, so a tree just
      // below the screen edge still shows.
      for (int r = r0; r < this.rows && r * 24 - this.layer.y < 344; r++) {
         for (int c = c0; c < this.columns && c * 24 - this.layer.x < 240; c++) {
            if (this.tiles[r * this.columns + c] == 4) {
               // A 32 px circle, 4 px wider than the tile on each side, rising 22 px into the cell
               // above.
               g.fillArc(c * 24 - this.layer.x - 4, r * 24 - this.layer.y - 22, 32, 32, 0, 360);
            }
         }
      }
   }
}
