package game.ui;

import app.engine.render.Screen;
import game.item.AccessoryTable;
import item.AffixTable;
import item.ArmorTable;
import item.ConsumableTable;
import game.item.ItemBag;
import item.MagicTable;
import item.MenuButton;
import item.Player;
import item.QuestTable;
import game.item.ShoeTable;
import item.TaskTable;
import item.TreasureTable;
import game.item.WeaponTable;

// Draws the system menu, quest, magic, treasure, equipment and item bag pages and builds
// the info text shown beside the selected entry.
public final class DialogScene {
   public static int itemCount;
   private int cursor = -1;
   private int cursorX;
   private int coinFrame;
   public static GameScreen gameState;
   public static Player player;
   public MenuButton[] buttons;
   private int questCount;
   public static boolean paused;
   public int currentIndex;
   private int mainQuestStage = 0;
   public static int animFrame;
   public static int cameraY;
   private int shopTab;
   /**
    * Shared by all pages. The build and show methods fill these and the draw methods only read
    * them, so the matching build call must run whenever the selection changes and before the first
    * draw.
    */
   private static String[] lines = null;
   private static String hintText = null;
   private static String headerText = null;
   private static String footerText = null;
   /**
    * Set together with headerText by showEquipInfo, showItemInfo and buildEquipInfo.
    */
   private static int titleOutlineColor;
   private static int titleColor;
   private byte[] filteredSlots;
   public byte filteredCount = 0;
   private int itemCursor;
   private byte[] slotOrder;
   private byte slotOrderCount;
   private int cursorIndex;
   private static String[] attributeLabels = new String[]{"等级：", "属性：", "血：", "法：", "攻：", "防：", "经验："};
   private final int iconWidth;
   public byte quantity;
   public int flashTimer;
   public boolean dirty;
   private int coinTransform;
   private int iconId;
   private int badgeValue;
   public boolean active = false;

   private void drawSystemMenu() {
      this.drawTabBar(6);
      // Centres the 22 px box on a text row, with rows 40 px apart; with a font height of 16, row
      // 0 gives a box from y 95 to 117 around text at y 100.
      this.drawRoundBox(80, 98 - (22 - Screen.fontHeight) / 2 + 40 * this.currentIndex, 80, 22, 5, 16756540, 9060108);

      for(int row = 0; row < 4; ++row) {
         if(this.currentIndex == row) {
            Screen.graphics.setColor(16771194);
         } else {
            Screen.graphics.setColor(14532493);
         }
         // each entry is a four-character slice of the joined labels
         Screen.graphics.drawSubstring("保存游戏游戏帮助系统设置回主菜单", row << 2, 4, 120, 100 + row * 40, 17);
      }

      // The question and soft keys are drawn only when drawDialogBox reports that it drew the box.
      if(GameScreen.confirmVisible && gameState.drawDialogBox(160, 50, false, false)) {
         this.drawStringWithColor("回主菜单？", 120, 115, 17, 16777215);
         gameState.drawSoftKeys("确定", "取消");
      }
   }

   private void drawQuestPage() {
      this.drawTabBar(5);

      for(int row = 0; row < this.questCount; ++row) {
         this.drawListRow(2, 50 + row * 25, false);
         this.drawOutlinedText(Screen.graphics, row == 0 ? "主线" : "支线", 4, 51 + row * 25, 20, 5915425, 16045733);
      }

      // All rows are drawn plain first, then the selected row is drawn again over them with the
      // text colours swapped.
      this.drawListRow(2, 50 + 25 * this.currentIndex, true);
      this.drawOutlinedText(Screen.graphics, this.currentIndex == 0 ? "主线" : "支线", 4, 51 + 25 * this.currentIndex, 20, 16045733, 5915425);
      if(this.currentIndex == 0) {
         // The main quest has two entries per stage, title then body: stage 3 uses entries 6 and
         // 7.
         this.drawStringWithColor(GameScreen.mainQuestText.getText(this.mainQuestStage << 1), 47, 52, 20, 16045733);
         this.drawWrappedText(GameScreen.mainQuestText.getText((this.mainQuestStage << 1) + 1), 47, 52 + Screen.fontHeight + 2, 170, 6, Screen.fontHeight + 2, 16045733);
         return;
      }

      // every side quest owns six consecutive text entries
      this.drawOutlinedText(Screen.graphics, GameScreen.sideQuestText.getText(QuestTable.activeQuests[this.currentIndex - 1] * 6), 135, 52, 17, 16045733, 4796426);
      // A side quest's entries run title, place, person, description, reward and a second reward
      // line; quest 2 uses entries 12 to 17.
      this.drawStringWithColor("地点", 47, 52 + Screen.fontHeight, 20, 16045733);
      // Values start two and a half font heights right of the label, x 87 with a font height of
      // 16.
      this.drawStringWithColor(GameScreen.sideQuestText.getText(QuestTable.activeQuests[this.currentIndex - 1] * 6 + 1), 47 + Screen.fontHeight * 5 / 2, 52 + Screen.fontHeight, 20, 16045733);
      this.drawStringWithColor("人物", 47, 52 + (Screen.fontHeight << 1), 20, 16045733);
      this.drawStringWithColor(GameScreen.sideQuestText.getText(QuestTable.activeQuests[this.currentIndex - 1] * 6 + 2), 47 + Screen.fontHeight * 5 / 2, 52 + (Screen.fontHeight << 1), 20, 16045733);
      this.drawStringWithColor("奖励", 47, 52 + Screen.fontHeight * 6, 20, 16045733);
      this.drawStringWithColor(GameScreen.sideQuestText.getText(QuestTable.activeQuests[this.currentIndex - 1] * 6 + 4), 47 + Screen.fontHeight * 5 / 2, 52 + Screen.fontHeight * 6, 20, 16045733);
      this.drawStringWithColor(GameScreen.sideQuestText.getText(QuestTable.activeQuests[this.currentIndex - 1] * 6 + 5), 47 + Screen.fontHeight * 5 / 2, 52 + Screen.fontHeight * 7, 20, 16045733);
      // The description sits at row 3, between the person row and the reward at row 6.
      this.drawWrappedText(GameScreen.sideQuestText.getText(QuestTable.activeQuests[this.currentIndex - 1] * 6 + 3), 47, 52 + Screen.fontHeight * 3, 170, 6, Screen.fontHeight, 16045733);
   }

   private void drawPointsIcon(int x, int y, boolean spinning) {
      if(spinning) {
         // cycles through four orientations, three ticks each
         this.coinTransform = 0;
         switch(this.coinFrame / 3) {
         case 1:
            this.coinTransform = 5;
            break;
         case 2:
            this.coinTransform = 3;
            break;
         case 3:
            this.coinTransform = 6;
            break;
         default:
            break;
         }
         Screen.drawImageTransformed(GameScreen.hudIcons.getImage(13), x, y, this.coinTransform);
         // Advances only while spinning and wraps within 0-11, so a stopped icon resumes from the
         // same orientation.
         ++this.coinFrame;
         this.coinFrame %= 12;
         return;
      }

      Screen.graphics.drawImage(GameScreen.hudIcons.getImage(13), x, y, 20);
   }

   /**
    * Must run before drawMagicPage, which draws lines without checking them.
    */
   private void buildMagicInfo() {
      hintText = null;
      // A negative slot marks an empty magic row.
      if(MagicTable.slots[this.currentIndex] < 0) {
         appendInfo("没有法术");
      } else {
         appendInfo(MagicTable.DESCRIPTIONS[MagicTable.slots[this.currentIndex]]);
         appendInfo(MagicTable.EFFECTS[MagicTable.slots[this.currentIndex]]);
         appendInfo("法术伤害  " + MagicTable.DAMAGE_LEVELS[MagicTable.slots[this.currentIndex]] + "级");
         appendInfo("法值消耗  " + MagicTable.MP_COSTS[MagicTable.slots[this.currentIndex]]);
      }

      lines = this.splitText(hintText, '|', 160);
   }

   private void drawMagicPage() {
      this.drawTabBar(4);
      this.drawRowHighlight(this.currentIndex);
      int fontHeight = Screen.fontHeight;
      // Right-aligned at 230 with one font height per digit and one more; three digits at font
      // height 16 start at x 166. The icon sits left of that by its own width plus two font
      // heights.
      this.drawOutlinedText(Screen.graphics, "" + player.skillPoints, 230 - this.digitCount(player.skillPoints) * fontHeight - fontHeight, 30, 20, 3158064, 16045733);
      // The icon spins only while there are points to spend.
      this.drawPointsIcon(230 - this.digitCount(player.skillPoints) * fontHeight - GameScreen.hudIcons.getImage(13).getWidth() - (fontHeight << 1), 27, player.skillPoints > 0);
      if(MagicTable.learnedCount > 0) {
         // Stops at the end of slots when the last page is short.
         for(int index = this.currentIndex / 5 * 5; index < this.currentIndex / 5 * 5 + 5 && index < MagicTable.slots.length; ++index) {
            if(MagicTable.slots[index] >= 0) {
               drawMagicIcon(MagicTable.slots[index], 11, 53 + index % 5 * 45, true);
            }
         }
      }

      // The frames at y 53, 98 and 143 line up with rows 0-2 and are drawn only on the first page.
      if(this.currentIndex / 5 < 1) {
         for(int row = 0; row < 3; ++row) {
            switch(row) {
            case 0:
               this.drawIconFrame(GameScreen.btnUi.getImage(16), 42, 11, 53, 16045733);
               break;
            case 1:
               this.drawIconFrame(GameScreen.btnUi.getImage(16), 48, 11, 98, 16045733);
               break;
            default:
               this.drawIconFrame(GameScreen.btnUi.getImage(16), 35, 11, 143, 16045733);
               break;
            }
         }
      }

      // currentIndex indexes slots directly, so it must stay below slots.length.
      if(MagicTable.slots[this.currentIndex] >= 0) {
         this.drawOutlinedText(Screen.graphics, MagicTable.NAMES[MagicTable.slots[this.currentIndex]], 135, 54, 17, 16045733, 4796426);
      }

      for(int line = 0; line < lines.length; ++line) {
         this.drawStringWithColor(lines[line], 55, 73 + line * 19, 20, 16045733);
      }
   }

   private void drawTreasurePage() {
      this.drawTabBar(3);
      this.drawRowHighlight(this.currentIndex);

      for(int index = this.currentIndex / 5 * 5; index < this.currentIndex / 5 * 5 + 5; ++index) {
         if(index < TreasureTable.NAMES.length) {
            int rowY = 53 + index % 5 * 45;
            boolean owned = TreasureTable.isOwned((byte)index);
            // Unowned treasures use the 127 tint and owned ones -1, the same pair drawMagicIcon
            // uses for disabled and enabled.
            Screen.graphics.drawImage(GameScreen.btnIcon.getTinted(TreasureTable.ICONS[index], owned ? (byte)-1 : (byte)127), 11, rowY, 20);
         }
      }

      // currentIndex must stay below TreasureTable.NAMES.length.
      this.drawOutlinedText(Screen.graphics, TreasureTable.NAMES[this.currentIndex], 135, 54, 17, 16045733, 4796426);
      this.drawStringWithColor("法宝", 55, 73, 20, 16045733);

      for(int line = 0; line < lines.length; ++line) {
         this.drawStringWithColor(lines[line], 55, 92 + line * 19, 20, 16045733);
      }

      // The on/off state box is shown only for owned treasures.
      if(TreasureTable.isOwned((byte)this.currentIndex)) {
         this.drawStringWithColor("状态", 55, 258, 20, 16045733);
         this.drawRoundBox(55 + Screen.fontHeight * 5 / 2, 254, Screen.fontHeight * 3, Screen.fontHeight + 4, 5, 16756540, 9060108);
         this.drawStringWithColor(TreasureTable.isEnabled((byte)this.currentIndex) ? "开启" : "关闭", 55 + Screen.fontHeight * 3, 258, 20, 16773120);
         return;
      }

      this.drawStringWithColor("未获得", 55, 258, 20, 16045733);
   }

   private void buildTreasureInfo(int index) {
      hintText = null;
      appendInfo(TreasureTable.DESCRIPTIONS[index]);
      lines = this.splitText(hintText, '|', 160);
   }

   private void drawEquipPage() {
      this.drawTabBar(2);
      this.drawRowHighlight(this.currentIndex);

      int slot;
      int line;
      for(slot = 0; slot < 5; ++slot) {
         if(ItemBag.equipped[slot]) {
            this.drawItemIcon(ItemBag.equipIds[slot], ItemBag.equipGrades[slot], 11, 53 + slot * 45, true, true);
         } else {
            // Empty slots show placeholder icon 21 + slot, drawn 4 px lower and at x 14.
            int rowY = 53 + slot * 45 + 4;
            Screen.graphics.drawImage(GameScreen.btnIcon.getImage(21 + (byte)slot), 14, rowY, 20);
         }
      }

      slot = this.currentIndex;
      // Equipped slots show the header and footer built by showEquipInfo; empty slots show only
      // its "未装备" line, centred at x 135.
      if(ItemBag.equipped[slot]) {
         this.drawOutlinedText(Screen.graphics, headerText, 135, 54, 17, titleColor, titleOutlineColor);
         this.drawStringWithColor(footerText, 55, 73, 20, 16045733);

         for(line = 0; line < lines.length; ++line) {
            this.drawStringWithColor(lines[line], 55, 73 + 19 + line * 19, 20, 16045733);
         }

      } else {
         for(line = 0; line < lines.length; ++line) {
            this.drawStringWithColor(lines[line], 135, 73 + 19 + line * 19, 17, 16045733);
         }

      }
   }

   private void drawItemIcon(byte itemId, int grade, int x, int y, boolean selected, boolean always) {
      if(ItemBag.count > 0 || always) {
         if(itemId > 0) {
            this.iconId = -1;
            this.badgeValue = -1;
            // Ids 1-7 are consumables, of which only ids 1, 2 and 3 carry a quota badge; ids 11-14
            // are equipment and ids 21-26 task items offset by 21.
            if(itemId <= 7) {
               this.iconId = ConsumableTable.ICONS[itemId - 1];

               switch(itemId) {
               case 1:
                  this.badgeValue = ItemBag.quota1;
                  break;
               case 2:
                  this.badgeValue = ItemBag.quota2;
                  break;
               case 3:
                  this.badgeValue = ItemBag.quota3;
               }
            } else if(itemId <= 14) {
               switch(itemId) {
               case 11:
                  this.iconId = 30;
                  break;
               case 12:
                  // Armor switches to the second icon above grade 7.
                  if(grade > 7) {
                     this.iconId = 33;
                  } else {
                     this.iconId = 32;
                  }
                  break;
               case 13:
                  this.iconId = 31;
                  break;
               case 14:
                  // Accessory icons step once per four grades and stop at 29: grades 0-3 give 26,
                  // grades 8-11 give 28, and grade 12 and above give 29.
                  this.iconId = 26 + grade / 4;
                  if(this.iconId > 29) {
                     this.iconId = 29;
                  }
               }
            } else if(itemId <= 26) {
               this.iconId = TaskTable.ICONS[itemId - 21];
            }

            Screen.graphics.drawImage(GameScreen.btnIcon.getImage(this.iconId), 11, y, 20);
            // The badge appears only for a positive quota, so a zero quota shows no number.
            if(this.badgeValue > 0) {
               // the digit strip holds twelve glyphs
               int digitWidth = GameScreen.btnUi.getImage(16).getWidth() / 12;
               int digitHeight = GameScreen.btnUi.getImage(16).getHeight();
               this.drawImageWithBackground(GameScreen.btnUi.getImage(16), this.badgeValue, 11, y, digitWidth, digitHeight, digitWidth + 1, 16777215);
            }

         }
      }
   }

   /**
    * Entries are joined with '|', the separator splitText breaks on. Callers reset hintText to
    * null first; otherwise text from the previous selection would be kept.
    */
   private static void appendInfo(String text) {
      if(hintText == null) {
         hintText = text;
      } else {
         hintText = hintText + "|" + text;
      }

   }

   private void showEquipInfo(int slot) {
      int colorSlot;
      if(ItemBag.equipped[slot]) {
         hintText = null;
         if(ItemBag.equipIds[slot] >= 5 && ItemBag.equipIds[slot] <= 7) {
            headerText = ConsumableTable.NAMES[ItemBag.equipIds[slot] - 1];
            footerText = ConsumableTable.CATEGORIES[ItemBag.equipIds[slot] - 1];
            appendInfo(ConsumableTable.DESCRIPTIONS[ItemBag.equipIds[slot] - 1]);
            appendInfo(ConsumableTable.EFFECTS[ItemBag.equipIds[slot] - 1]);
         } else if(ItemBag.equipIds[slot] >= 11 && ItemBag.equipIds[slot] <= 14) {
            int level;
            switch(ItemBag.equipIds[slot]) {
            case 11:
               headerText = WeaponTable.NAMES[ItemBag.equipGrades[slot]];
               break;
            case 12:
               headerText = ArmorTable.NAMES[ItemBag.equipGrades[slot]];
               break;
            case 13:
               headerText = ShoeTable.NAMES[ItemBag.equipGrades[slot]];
               break;
            case 14:
               headerText = AccessoryTable.NAMES[ItemBag.equipGrades[slot]];
            }

            // Four grades make one equipment level: grades 0-3 are level 1 and grade 9 is level 3.
            // The same grade indexes the name tables directly, so each table holds one name per
            // grade.
            level = ItemBag.equipGrades[slot] / 4 + 1;
            footerText = level + "级装备";
            switch(ItemBag.equipIds[slot]) {
            case 11:
               appendInfo("攻+" + ItemBag.equipBonus[slot]);
               break;
            case 12:
               appendInfo("防+" + ItemBag.equipBonus[slot]);
               break;
            case 13:
               appendInfo("敏捷+" + ItemBag.equipBonus[slot]);
               break;
            case 14:
               appendInfo("法+" + ItemBag.equipBonus[slot]);
            }

            // Only stat types 1-3 produce a line; any other type, and any non-positive bonus, add
            // nothing.
            if(ItemBag.equipStatBonus[slot] > 0) {
               switch(ItemBag.equipStatTypes[slot]) {
               case 1:
                  appendInfo("力量+" + ItemBag.equipStatBonus[slot]);
                  break;
               case 2:
                  appendInfo("体质+" + ItemBag.equipStatBonus[slot]);
                  break;
               case 3:
                  appendInfo("精神+" + ItemBag.equipStatBonus[slot]);
               }
            }

            String affixText;
            // An affix id of 0 means no affix; the value goes between the two text halves only
            // when it is positive.
            if(ItemBag.equipAffix1Ids[slot] != 0) {
               affixText = AffixTable.FIRST_BEFORE[ItemBag.equipAffix1Ids[slot]] + (ItemBag.equipAffix1Values[slot] > 0?ItemBag.equipAffix1Values[slot] + "":"") + AffixTable.FIRST_AFTER[ItemBag.equipAffix1Ids[slot]];
               appendInfo(affixText);
            }

            if(ItemBag.equipAffix2Ids[slot] != 0) {
               affixText = AffixTable.SECOND_BEFORE[ItemBag.equipAffix2Ids[slot]] + (ItemBag.equipAffix2Values[slot] > 0?ItemBag.equipAffix2Values[slot] + "":"") + AffixTable.SECOND_AFTER[ItemBag.equipAffix2Ids[slot]];
               appendInfo(affixText);
            }
         }

         // title colours depend on the equipment grade
         colorSlot = slot;
         // Colour follows grade % 4. Every grade above 14 and every grade with remainder 3 use the
         // top pair; grade 6 takes the remainder-2 pair and grade 15 the top pair. Items outside
         // ids 11-14 keep the default pair.
         if(ItemBag.equipIds[colorSlot] >= 11 && ItemBag.equipIds[colorSlot] <= 14) {
            if(ItemBag.equipGrades[colorSlot] <= 14 && ItemBag.equipGrades[colorSlot] % 4 != 3) {
               if(ItemBag.equipGrades[colorSlot] % 4 == 2) {
                  titleOutlineColor = 6044929;
                  titleColor = 16770048;
               } else if(ItemBag.equipGrades[colorSlot] % 4 == 1) {
                  titleOutlineColor = 1521152;
                  titleColor = 9174832;
               } else {
                  titleOutlineColor = 0;
                  titleColor = 16777215;
               }
            } else {
               titleOutlineColor = 3407964;
               titleColor = 13867775;
            }
         } else {
            titleOutlineColor = 4796426;
            titleColor = 14532493;
         }

         lines = this.splitText(hintText, '|', 160);
      } else {
         hintText = null;
         appendInfo("未装备");
         lines = this.splitText(hintText, '|', 160);
      }

   }

   private void buildEquipInfo() {
      hintText = null;
      switch(this.shopTab) {
      case 0:
         // Consumable rows index the tables directly by row, while bag entries use itemId - 1.
         headerText = ConsumableTable.NAMES[this.currentIndex];
         footerText = ConsumableTable.CATEGORIES[this.currentIndex];
         appendInfo(ConsumableTable.DESCRIPTIONS[this.currentIndex]);
         appendInfo(ConsumableTable.EFFECTS[this.currentIndex]);
         break;
      case 1:
         // Shop rows list one entry per level, so row n reads grade 4 * n, the first grade of
         // level n + 1; row 2 reads grade 8 and is labelled level 3.
         headerText = ArmorTable.NAMES[4 * this.currentIndex];
         appendInfo("防+" + ArmorTable.BONUS[4 * this.currentIndex]);
         break;
      case 2:
         headerText = WeaponTable.NAMES[4 * this.currentIndex];
         appendInfo("攻+" + WeaponTable.BONUS[4 * this.currentIndex]);
         break;
      case 3:
         headerText = AccessoryTable.NAMES[4 * this.currentIndex];
         appendInfo("法+" + AccessoryTable.BONUS[4 * this.currentIndex]);
         break;
      case 4:
         headerText = ShoeTable.NAMES[4 * this.currentIndex];
         appendInfo("敏捷+" + ShoeTable.BONUS[4 * this.currentIndex]);
      }

      if(this.shopTab == 0) {
         titleOutlineColor = 4796426;
         titleColor = 14532493;
      } else {
         titleOutlineColor = 0;
         titleColor = 16777215;
         // Evaluated left to right, so the row plus one is added as a number before the text is
         // appended; row 2 gives "3级装备".
         footerText = this.currentIndex + 1 + "级装备";
      }

      lines = this.splitText(hintText, '|', 160);
   }

   private void showItemInfo(byte slot) {
      // A negative slot, an empty bag or a non-positive id leave the previous header, footer and
      // lines in place.
      if(slot >= 0) {
         if(ItemBag.count > 0) {
            if(ItemBag.itemIds[slot] > 0) {
               hintText = null;
               if(ItemBag.itemIds[slot] > 0 && ItemBag.itemIds[slot] <= 7) {
                  headerText = ConsumableTable.NAMES[ItemBag.itemIds[slot] - 1];
                  footerText = ConsumableTable.CATEGORIES[ItemBag.itemIds[slot] - 1];
                  appendInfo(ConsumableTable.DESCRIPTIONS[ItemBag.itemIds[slot] - 1]);
                  appendInfo(ConsumableTable.EFFECTS[ItemBag.itemIds[slot] - 1]);
               } else if(ItemBag.itemIds[slot] >= 11 && ItemBag.itemIds[slot] <= 14) {
                  int level;
                  switch(ItemBag.itemIds[slot]) {
                  case 11:
                     headerText = WeaponTable.NAMES[ItemBag.itemGrades[slot]];
                     break;
                  case 12:
                     headerText = ArmorTable.NAMES[ItemBag.itemGrades[slot]];
                     break;
                  case 13:
                     headerText = ShoeTable.NAMES[ItemBag.itemGrades[slot]];
                     break;
                  case 14:
                     headerText = AccessoryTable.NAMES[ItemBag.itemGrades[slot]];
                  }

                  level = ItemBag.itemGrades[slot] / 4 + 1;
                  footerText = level + "级装备";
                  // Unidentified equipment shows its name and level but only "未鉴定" in place of
                  // bonuses and affixes.
                  if(!ItemBag.itemIdentified[slot]) {
                     appendInfo("未鉴定");
                  } else {
                     switch(ItemBag.itemIds[slot]) {
                     case 11:
                        appendInfo("攻+" + ItemBag.itemBonus[slot]);
                        break;
                     case 12:
                        appendInfo("防+" + ItemBag.itemBonus[slot]);
                        break;
                     case 13:
                        appendInfo("敏捷+" + ItemBag.itemBonus[slot]);
                        break;
                     case 14:
                        appendInfo("法+" + ItemBag.itemBonus[slot]);
                     }

                     if(ItemBag.itemStatBonus[slot] > 0) {
                        switch(ItemBag.itemStatTypes[slot]) {
                        case 1:
                           appendInfo("力量+" + ItemBag.itemStatBonus[slot]);
                           break;
                        case 2:
                           appendInfo("体质+" + ItemBag.itemStatBonus[slot]);
                           break;
                        case 3:
                           appendInfo("精神+" + ItemBag.itemStatBonus[slot]);
                        }
                     }

                     String affixText;
                     if(ItemBag.itemAffix1Ids[slot] != 0) {
                        affixText = AffixTable.FIRST_BEFORE[ItemBag.itemAffix1Ids[slot]] + (ItemBag.itemAffix1Values[slot] > 0?ItemBag.itemAffix1Values[slot] + "":"") + AffixTable.FIRST_AFTER[ItemBag.itemAffix1Ids[slot]];
                        appendInfo(affixText);
                     }

                     if(ItemBag.itemAffix2Ids[slot] != 0) {
                        affixText = AffixTable.SECOND_BEFORE[ItemBag.itemAffix2Ids[slot]] + (ItemBag.itemAffix2Values[slot] > 0?ItemBag.itemAffix2Values[slot] + "":"") + AffixTable.SECOND_AFTER[ItemBag.itemAffix2Ids[slot]];
                        appendInfo(affixText);
                     }

                  }
               } else {
                  // Every id outside 1-7 and 11-14 is read as a task item at TaskTable index id -
                  // 21.
                  headerText = TaskTable.NAMES[ItemBag.itemIds[slot] - 21];
                  footerText = "任务类";
                  appendInfo(TaskTable.DESCRIPTIONS[ItemBag.itemIds[slot] - 21]);
               }

               // title colours depend on the equipment grade
               if(ItemBag.itemIds[slot] >= 11 && ItemBag.itemIds[slot] <= 14) {
                  // Same grade rule as in showEquipInfo; keep the two in step so an item looks the
                  // same in the bag and when worn.
                  if(ItemBag.itemGrades[slot] <= 14 && ItemBag.itemGrades[slot] % 4 != 3) {
                     if(ItemBag.itemGrades[slot] % 4 == 2) {
                        titleOutlineColor = 6044929;
                        titleColor = 16770048;
                     } else if(ItemBag.itemGrades[slot] % 4 == 1) {
                        titleOutlineColor = 1521152;
                        titleColor = 9174832;
                     } else {
                        titleOutlineColor = 0;
                        titleColor = 16777215;
                     }
                  } else {
                     titleOutlineColor = 3407964;
                     titleColor = 13867775;
                  }
               } else {
                  titleOutlineColor = 4796426;
                  titleColor = 14532493;
               }

               lines = this.splitText(hintText, '|', 160);
            }
         }
      }
   }

   private static void drawItemDetail(byte slot) {
      // Uses the same guards as showItemInfo, so nothing is drawn exactly when nothing was built
      // for that slot.
      if(slot >= 0) {
         if(ItemBag.count > 0) {
            if(ItemBag.itemIds[slot] > 0) {
               drawOutlinedText(Screen.graphics, headerText, 135, 54, 17, titleColor, titleOutlineColor);
               drawStringWithColor(footerText, 55, 73, 20, 16045733);

               for(int line = 0; line < lines.length; ++line) {
                  drawStringWithColor(lines[line], 55, 73 + 19 + line * 19, 20, 16045733);
               }

            }
         }
      }
   }

   /**
    * -1 marks an unused entry, which drawScrollList relies on.
    */
   private void clearOrder() {
      for(int i = 0; i < this.filteredSlots.length; ++i) {
         this.filteredSlots[i] = -1;
      }

      this.filteredCount = 0;
   }

   /**
    * Filter types 0-4 select weapon (11), armor (12), accessory (14), shoe (13) and consumable ids
    * 5-7; any other type leaves wantedId at -1.
    */
   public final void filterOrder(int filterType) {
      this.clearOrder();
      byte wantedId = -1;
      switch(filterType) {
      case 0:
         wantedId = 11;
         break;
      case 1:
         wantedId = 12;
         break;
      case 2:
         wantedId = 14;
         break;
      case 3:
         wantedId = 13;
         break;
      case 4:
         wantedId = 5;
         break;
      default:
      }

      // filteredSlots needs room for ItemBag.count entries, since every bag slot can match.
      for(int slot = 0; slot < ItemBag.count; ++slot) {
         // Consumables match on the whole id range 5-7 whether identified or not; equipment must
         // be identified and match the id exactly.
         if(wantedId >= 5 && wantedId <= 7) {
            if(ItemBag.itemIds[slot] >= 5 && ItemBag.itemIds[slot] <= 7) {
               this.filteredSlots[this.filteredCount] = (byte)slot;
               ++this.filteredCount;
            }
         } else if(ItemBag.itemIdentified[slot] && wantedId == ItemBag.itemIds[slot]) {
            this.filteredSlots[this.filteredCount] = (byte)slot;
            ++this.filteredCount;
         }
      }

   }

   private void drawScrollList() {
      // Lists show pages of five rows, starting at the page that holds the cursor; cursor 7 draws
      // rows 5-9 at y 53 + (index % 5) * 45.
      for(int index = this.itemCursor / 5 * 5; index < this.itemCursor / 5 * 5 + 5; ++index) {
         if(index < this.filteredCount) {
            this.drawItemIcon(ItemBag.itemIds[this.filteredSlots[index]], ItemBag.itemGrades[this.filteredSlots[index]], 11, 53 + index % 5 * 45, true, false);
         }
      }

      // Unused filter entries hold -1, so an empty filter result reaches drawItemDetail with -1
      // and draws no detail.
      drawItemDetail(this.filteredSlots[this.itemCursor]);
   }

   private void drawFilteredList() {
      this.drawAppraiseDialog(true);
      this.drawScrollList();
   }

   private void drawFilteredPage() {
      this.drawAppraiseDialog(false);
      this.drawScrollList();
      // Gold is right-aligned at 230, using iconWidth per digit plus a 14 px margin.
      this.drawNumberBadge(player.gold, 230 - this.digitCount(player.gold) * this.iconWidth - 14, 30);
   }

   private void drawScrollListAlt() {
      for(int index = this.cursorIndex / 5 * 5; index < this.cursorIndex / 5 * 5 + 5; ++index) {
         if(index < this.filteredCount && index >= 0) {
            this.drawItemIcon(ItemBag.itemIds[this.filteredSlots[index]], ItemBag.itemGrades[this.filteredSlots[index]], 11, 53 + index % 5 * 45, true, false);
         }
      }

      drawItemDetail(this.filteredSlots[this.cursorIndex]);
   }

   private void drawPageHeader() {
      this.drawTabBar(1);
      this.drawRowHighlight(this.currentIndex);
      // Addition binds tighter than the shift, so the x offset is (fontHeight + 2) * 2, giving x
      // 82 with a font height of 16. The page number is currentIndex / 5 + 1, so index 7 shows
      // page 2.
      this.drawOutlinedText(Screen.graphics, "第" + (this.currentIndex / 5 + 1) + "页", 46 + (Screen.fontHeight + 2 << 1), 28, 20, 15916703, 4728856);

      for(int index = this.currentIndex / 5 * 5; index < this.currentIndex / 5 * 5 + 5; ++index) {
         // Nothing bounds this against ItemBag.count, so itemIds must be long enough for a full
         // page of five; non-positive ids draw nothing.
         this.drawItemIcon(ItemBag.itemIds[index], ItemBag.itemGrades[index], 11, 53 + index % 5 * 45, true, false);
      }

      // The byte cast limits this page to slots 0-127.
      drawItemDetail((byte)this.currentIndex);
   }

   /**
    * Allocates a fresh array sized to the current bag count, every entry -1, with the count reset;
    * an empty bag gives an empty array.
    */
   public final void resetOrder() {
      this.slotOrder = null;
      this.slotOrder = new byte[ItemBag.count];

      for(int i = 0; i < this.slotOrder.length; ++i) {
         this.slotOrder[i] = -1;
      }

      this.slotOrderCount = 0;
   }

   private static void drawMagicIcon(int magicId, int x, int y, boolean enabled) {
      Screen.graphics.drawImage(GameScreen.btnSmallIcon.getTinted(magicId + 0, enabled ? (byte)-1 : (byte)127), x, y, 20);
   }
}
