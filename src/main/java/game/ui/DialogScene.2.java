package game.ui;

import engine.core.gfx.Gfx;
import engine.core.world.MapData;
import engine.core.world.Resources;

import game.Camera;
import game.DataSource;
import game.ItemEffects;
import game.ItemTable;
import game.SaveableTable;
import game.SkillTree;
import javax.microedition.lcdui.Image;

public final class DialogScene {
   public MapData map;
   public static ItemEffects player;
   public int currentIndex;
   private static boolean cameraDirty;
   private boolean dirty;
   private int selectedIndex;
   private DataSource dataSource;
   public static int animFrame3;
   public static int cameraY;
   private int[] slotOrder = new int[]{7, 8, 0, 1, 2};
   private String categoryNames = "道具衣服武器饰品鞋子";
   private int charge;
   private static String[] lines = null;
   private static String headerText = null;
   private static String footerText = null;
   private static int animStep;
   private static int animPhase;
   private byte[] buffer;
   private final int iconWidth;
   private int hoveredCell;
   private int arrowX = 0;
   private int arrowY = 0;
   private int iconSize;
   private int charWidth;
   private int rowY;
   private Image tempImage;
   private int imageWidth;
   private int imageHeight;
   private int animTick;
   private boolean bannerShown;
   private boolean active;
   private int pendingAction;
   private int[] slotIds = new int[3];
   public static int itemCount;
   public static int lastImageBank;
   public boolean active2 = false;

   // Triggers the map event under the player when that cell has the given type.
   private boolean pickCellItem(int item) {
      // Flag 2 above zero or active2 blocks any pickup, whatever the cell holds.
      if (GameScreen.getFlag(2) > 0) {
         return false;
      } else if (this.active2) {
         return false;
      } else if (this.map.eventAt((player.posY - player.height / 2) / 24, (player.posX + player.width / 2) / 24) != -1 && this.map.cellTypes[(player.posY - player.height / 2) / 24 * this.map.columns + (player.posX + player.width / 2) / 24] == item) {
         this.hoveredCell = this.map.eventAt((player.posY - player.height / 2) / 24, (player.posX + player.width / 2) / 24);
         if (this.hoveredCell != -1) {
            // Only the low ten bits (0..1023) choose the text shown. The full value still goes to
            // activate.
            this.showChoice(this.hoveredCell & 1023, true);
            MapData.activate(this.hoveredCell);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }
   
   private int currentItemId() {
	   // A -1 in skillOrder marks an empty slot, so the first entry is used instead.
	   return (SkillTree.skillOrder[this.selectedIndex] == -1) ? SkillTree.skillOrder[0] : SkillTree.skillOrder[this.selectedIndex];
   }

   /**
    * Draws a 6-pixel triangle on one side of a skill icon. Dir 0 points down from above and 1
    * points up from below. Dir 2 points right from the left side and 3 points left from the right
    * side. Only 0..3 draw anything.
    */
   private void drawArrow(int slotNo, int dir) {
	      this.arrowX = 0;
	      this.arrowY = 0;
	      this.iconSize = GameScreen.btnSmallIcon.getImage(0).getWidth();
	      Gfx.graphics.setColor(12230749);
	      switch(dir) {
	      case 0:
	         this.arrowX = SkillTree.iconPositions[slotNo][0] + this.iconSize / 2 - 3;
	         this.arrowY = SkillTree.iconPositions[slotNo][1] - 6;
	         Gfx.graphics.fillTriangle(this.arrowX, this.arrowY, this.arrowX + 6, this.arrowY, this.arrowX + 3, this.arrowY + 6);
	         break;
	      case 1:
	         this.arrowX = SkillTree.iconPositions[slotNo][0] + this.iconSize / 2 - 3;
	         this.arrowY = SkillTree.iconPositions[slotNo][1] + this.iconSize + 6;
	         Gfx.graphics.fillTriangle(this.arrowX + 3, this.arrowY, this.arrowX, this.arrowY + 6, this.arrowX + 6, this.arrowY + 6);
	         break;
	      case 2:
	         this.arrowX = SkillTree.iconPositions[slotNo][0] - 6;
	         this.arrowY = SkillTree.iconPositions[slotNo][1] + this.iconSize / 2 - 3;
	         Gfx.graphics.fillTriangle(this.arrowX, this.arrowY, this.arrowX, this.arrowY + 6, this.arrowX + 6, this.arrowY + 3);
	         break;
	      case 3:
	         this.arrowX = SkillTree.iconPositions[slotNo][0] + this.iconSize;
	         this.arrowY = SkillTree.iconPositions[slotNo][1] + this.iconSize / 2 - 3;
	         Gfx.graphics.fillTriangle(this.arrowX, this.arrowY + 3, this.arrowX + 6, this.arrowY, this.arrowX + 6, this.arrowY + 6);
	      }
	   }

	   private void drawDetailPanel() {
	      this.drawFrame(0, false);
	      this.charWidth = Gfx.charWidth;
	      // The number is right-aligned so it ends one character before x = 230. Three digits at
	      // width 6 start at 230 - 18 - 6 = 206.
	      this.drawOutlinedText(Gfx.graphics, "" + player.trainingPoints, 230 - this.digitCount(player.trainingPoints) * this.charWidth - this.charWidth, 1, 20, 3158064, 16045733);
	      // The icon ends one character width before the number starts.
	      this.drawIcon(230 - this.digitCount(player.trainingPoints) * this.charWidth - GameScreen.btnLarge.getImage(13).getWidth() - (this.charWidth << 1), 1, false);
	      this.drawBottomLabel(9);
	      this.drawBottomRightLabel(8);
	      this.rowY = 28;
	      this.drawOutlinedText(Gfx.graphics, SkillTree.names[currentItemId()], 120, this.rowY, 17, 16045733, 4796426);
	      this.drawRoundBox(SkillTree.iconPositions[currentItemId()][0] - 2, SkillTree.iconPositions[currentItemId()][1] - 2, 27, 27, 5, 16137765, 15852298);
	      
	      // Connector lines between the skill icons
	      this.iconSize = GameScreen.btnSmallIcon.getImage(0).getWidth();
	      Gfx.graphics.setColor(12230749);
	      Gfx.graphics.drawLine(SkillTree.iconPositions[0][0] + this.iconSize / 2, SkillTree.iconPositions[0][1] + this.iconSize / 2, SkillTree.iconPositions[0][0] + this.iconSize / 2, SkillTree.iconPositions[4][1] + this.iconSize / 2);
	      Gfx.graphics.drawLine(SkillTree.iconPositions[4][0] + this.iconSize / 2, SkillTree.iconPositions[4][1] + this.iconSize / 2, SkillTree.iconPositions[6][0] + this.iconSize / 2, SkillTree.iconPositions[4][1] + this.iconSize / 2);
	      Gfx.graphics.drawLine(SkillTree.iconPositions[4][0] + this.iconSize / 2, SkillTree.iconPositions[4][1] + this.iconSize / 2, SkillTree.iconPositions[4][0] + this.iconSize / 2, SkillTree.iconPositions[3][1] + this.iconSize / 2);
	      Gfx.graphics.drawLine(SkillTree.iconPositions[1][0] + this.iconSize / 2, SkillTree.iconPositions[3][1] + this.iconSize / 2, SkillTree.iconPositions[3][0] + this.iconSize / 2, SkillTree.iconPositions[3][1] + this.iconSize / 2);
	      Gfx.graphics.drawLine(SkillTree.iconPositions[2][0] + this.iconSize / 2, SkillTree.iconPositions[2][1] + this.iconSize / 2, SkillTree.iconPositions[2][0] + this.iconSize / 2, SkillTree.iconPositions[3][1] + this.iconSize / 2);
	      Gfx.graphics.drawLine(SkillTree.iconPositions[8][0] + this.iconSize / 2, SkillTree.iconPositions[5][1] + this.iconSize / 2, SkillTree.iconPositions[5][0] + this.iconSize / 2, SkillTree.iconPositions[5][1] + this.iconSize / 2);
	      Gfx.graphics.drawLine(SkillTree.iconPositions[5][0] + this.iconSize / 2, SkillTree.iconPositions[10][1] + this.iconSize / 2, SkillTree.iconPositions[10][0] + this.iconSize / 2, SkillTree.iconPositions[10][1] + this.iconSize / 2);
	      Gfx.graphics.drawLine(SkillTree.iconPositions[5][0] + this.iconSize / 2, SkillTree.iconPositions[5][1] + this.iconSize / 2, SkillTree.iconPositions[5][0] + this.iconSize / 2, SkillTree.iconPositions[10][1] + this.iconSize / 2);
	      Gfx.graphics.drawLine(SkillTree.iconPositions[6][0] + this.iconSize / 2, SkillTree.iconPositions[6][1] + this.iconSize / 2, SkillTree.iconPositions[6][0] + this.iconSize / 2, SkillTree.iconPositions[10][1] + this.iconSize / 2);
	      this.drawArrow(4, 3);
	      this.drawArrow(7, 0);
	      this.drawArrow(1, 0);
	      this.drawArrow(8, 0);
	      this.drawArrow(3, 2);
	      this.drawArrow(3, 0);
	      this.drawArrow(5, 2);
	      this.drawArrow(6, 2);
	      this.drawArrow(9, 0);
	      this.drawArrow(10, 2);
	      this.drawArrow(10, 0);
	      
	      for(int i = 0; i < SkillTree.names.length; ++i) {
	         boolean learned = SkillTree.isLearned((byte)i);
	         boolean equipped = SkillTree.isUnlocked(i);
	         // An icon is drawn active when its skill is learned or unlocked. Only learned skills
	         // get the extra overlay.
	         this.drawSmallIcon(i, SkillTree.iconPositions[i][0], SkillTree.iconPositions[i][1], learned || equipped);
	         if (learned) {
	            Gfx.graphics.drawImage(GameScreen.btnLarge.getImage(23), SkillTree.iconPositions[i][0] + 4, SkillTree.iconPositions[i][1] + 4, 20);
	         }
	      }
	      
	   }

	   private void drawInfoPanel() {
	      this.drawFrame(0, false);
	      if (!SkillTree.isLearned((byte) currentItemId())) {
	         this.drawBottomLabel(10);
	      }
	      this.drawBottomRightLabel(8);
	      this.charWidth = Gfx.charWidth;
	      this.drawOutlinedText(Gfx.graphics, "" + player.trainingPoints, 230 - this.digitCount(player.trainingPoints) * this.charWidth - this.charWidth, 1, 20, 3158064, 16045733);
	      this.drawIcon(230 - this.digitCount(player.trainingPoints) * this.charWidth - GameScreen.btnLarge.getImage(13).getWidth() - (this.charWidth << 1), 1, false);
	      this.drawSmallIcon(currentItemId(), 40, 40, true);
	      this.drawOutlinedText(Gfx.graphics, SkillTree.names[currentItemId()], 120, 40, 17, 16045733, 4796426);	      
	      // lines starts out null and must be filled before this panel is drawn.
	      for(int i = 0; i < lines.length; ++i) {
	         this.drawStringWithColor(lines[i], 40, 80 + i * 19, 20, 8348216);
	      }
	      // The cost line and its icon appear only while the skill is still unlearned.
	      if (SkillTree.isLearned((byte) currentItemId())) {
	         this.drawStringWithColor("【  已经习得  】", 120, 260, 17, 8348216);
	      } else {
	         this.drawStringWithColor("【修炼需要", 40, 260, 20, 8348216);
	         this.drawStringWithColor(SkillTree.costs[currentItemId()] + "】", 200 - Gfx.charWidth, 260, 20, 8348216);
	         this.drawIcon(200 - Gfx.charWidth * 3, 260, false);
	      }
	   }

	   private void drawTabPage() {
	      this.drawFrame(0, true);
	      
	      for(int tab = 0; tab < 5; ++tab) {
	         Gfx.graphics.drawImage(GameScreen.btnLarge.getVariantImage(this.slotOrder[tab], (byte)127), 15 + (tab << 5), 5, 20);
	      }
	      // The highlight sits 13 pixels left of its tab icon. Both step 32 pixels per tab.
	      Gfx.graphics.drawImage(GameScreen.btnLarge.getImage(14), 2 + 32 * this.charge, 0, 20);
	      Gfx.graphics.drawImage(GameScreen.btnLarge.getImage(this.slotOrder[this.charge]), 15 + (this.charge << 5), 5, 20);
	      // Each category name is two characters, stored in slotOrder's tab order. Since + binds
	      // tighter than <<, the end index is (charge + 1) * 2, so charge 2 takes characters 4 to
	      // 6.
	      this.drawOutlinedText(Gfx.graphics, this.categoryNames.substring(this.charge * 2, this.charge + 1 << 1), 46, 28, 20, 15916703, 4728856);
	      this.drawBottomLabel(12);
	      this.drawBottomRightLabel(8);
	      this.drawRowHighlight(this.currentIndex);
	      byte iconX = 11;
	      byte iconTop = 53;
	      int rowHeight = 45;

	      for(int i = 0; i < 4; ++i) {
	         switch(this.charge) {
	         case 0:
	            // Category 0 has only three rows, so iconIds is read at indices 0..2 only.
	            if (i < 3) {
	               Gfx.graphics.drawImage(GameScreen.btnIcon.getImage(ItemTable.iconIds[i]), iconX, iconTop + i * rowHeight, 20);
	            }
	            break;
	         case 1:
	            Gfx.graphics.drawImage(GameScreen.btnIcon.getImage(i < 2 ? 32 : 33), iconX, iconTop + i * rowHeight, 20);
	            break;
	         case 2:
	            Gfx.graphics.drawImage(GameScreen.btnIcon.getImage(30), iconX, iconTop + i * rowHeight, 20);
	            break;
	         case 3:
	            Gfx.graphics.drawImage(GameScreen.btnIcon.getImage(26 + i), iconX, iconTop + i * rowHeight, 20);
	            break;
	         case 4:
	            Gfx.graphics.drawImage(GameScreen.btnIcon.getImage(31), iconX, iconTop + i * rowHeight, 20);
	         }
	      }

	      // The header colours come from animPhase and animStep, so they change as those advance.
	      this.drawOutlinedText(Gfx.graphics, headerText, 135, 54, 17, animPhase, animStep);
	      this.drawStringWithColor(footerText, 55, 73, 20, 16045733);
	      
	      for(int i = 0; i < lines.length; ++i) {
	         this.drawStringWithColor(lines[i], 55, 92 + i * 19, 20, 16045733);
	      }
	      
	      // Money is right-aligned against x = 230 using iconWidth per digit.
	      this.drawNumberBadge(player.money, 230 - this.digitCount(player.money) * this.iconWidth - 14, 30);
	      if (this.charge == 0) {
	         this.drawNumberBadge(ItemTable.prices[this.currentIndex], 160, 255);
	      } else {
	         // Entries come in groups of four, and the price is twice the first of each group.
	         // Index 3 reads entries[12].
	         this.drawNumberBadge(SaveableTable.entries[this.currentIndex << 2] << 1, 160, 255);
	      }

	   }

	   public final void drawImageAt(int drawX, int drawY, int imageId, int phase) {
	      // Over four phases this gives image 40 flipped, 40 plain, 39 flipped, 39 plain.
	      if (phase % 4 < 2) {
	         this.tempImage = Resources.effects.getVariantImage(40, (byte)imageId);
	      } else {
	         this.tempImage = Resources.effects.getVariantImage(39, (byte)imageId);
	      }

	      this.imageWidth = this.tempImage.getWidth();
	      this.imageHeight = this.tempImage.getHeight();
	      if (phase % 2 == 0) {
	         // The image is centred on the world point and then converted to screen space.
	         Gfx.drawImageFlipped(this.tempImage, Camera.toScreenX(drawX - this.imageWidth / 2), Camera.toScreenY(drawY - this.imageHeight / 2), 20);
	      } else {
	         Gfx.graphics.drawImage(this.tempImage, Camera.toScreenX(drawX - this.imageWidth / 2), Camera.toScreenY(drawY - this.imageHeight / 2), 20);
	      }

	      // The field is cleared so the image is not kept between calls.
	      this.tempImage = null;
	   }

	   public final void reset() {
	      System.currentTimeMillis();
	      ItemEffects.resetAll();
	      this.clearSlots();
	      this.active = false;
	      this.animTick = 0;
	      this.bannerShown = false;
	      this.pendingAction = 0;
	      GameScreen.setFlag(14, 0);
	      // The scene is requested only after all state and flag 14 have been reset.
	      this.requestScene(1);
	   }

	   private void clearSlots() {
	      // -1 marks a slot as empty.
	      this.slotIds[2] = -1;
	      this.slotIds[1] = -1;
	      this.slotIds[0] = -1;
	   }
   
}
