package game.ui;

import game.item.AccessoryTable;
import data.ArmorTable;
import data.Bank;
import data.Catalog;
import data.ConsumableTable;
import game.item.ItemBag;
import data.ItemEffects;
import data.ItemList;
import data.ItemNames;
import data.Progress;
import game.item.ShoeTable;
import data.StorageNames;
import game.item.WeaponTable;
import game.engine.core.GameCanvas;

import java.util.Calendar;
import java.util.Date;

/**
 * One scene object draws every menu and dialog state, chosen each frame by the static itemCount.
 */
public final class DialogScene {
   private Calendar calendar;
   public static int itemCount;
   private int pendingIndex = -1;
   private int x;
   private int y;
   public static GameScreen gameState;
   public static ItemEffects player;
   public int selectedIndex;
   private boolean boxOpen;
   public static int flashColor;
   private int step;
   private ItemList itemList;
   /**
    * Five two-character category names packed into one string.
    */
   private String categoryNames = "道具衣服武器饰品鞋子";
   private int pageIndex;
   private static String[] textLines = null;
   private static String pendingTitle = null;
   private static String pendingText = null;
   private static int lineTotal;
   private byte[] slotIndices;
   private byte slotCount;
   private int equipCursor;
   private static String[] attributeLabels = {"等级：", "属性：", "血：", "法：", "攻：", "防：", "经验："};
   private int scrollOffset;
   private int[] values = new int[4];
   private int cursorX;
   private int cursorY;
   private int listOffset;
   private int listSize;
   private int timer;
   public static int savePage;
   private int confirmBoxHeight = 60;
   /**
    * A 2x2 grid of label positions, two columns 100 px apart on rows 270 and 295.
    */
   private final int[][] buttonPositions = {{20, 270}, {120, 270}, {20, 295}, {120, 295}};
   private final int[] branchTable = {6, 24, 0, 34, 13};
   private int gameOverTicks;
   private int gameOverBoxHeight = 60;
   private String messageText;
   private int scrollStep;
   private int lineCount;
   private int lineHeight = GameCanvas.fontHeight + 5;
   private int tipBoxHeight = 45;
   private int hotkeyBoxHeight = 50;
   private int hotkeyLineHeight = GameCanvas.fontHeight + 2;
   /**
    * Boxes are placed around y 160, and text starts 5 px below the box top. With height 50 that
    * gives 160 - 50 + 5 = 115.
    */
   private int hotkeyTextY = 160 - hotkeyBoxHeight + 5;
   public boolean autoClose = false;
   private int notifyColor = 16711680;

   public final void draw() {
      // itemCount selects the screen. Most cases draw a base screen first and then overlay a box,
      // so the box paints on top. Values with no case draw nothing.
      switch (DialogScene.itemCount) {
         case 1:
            this.drawScrollListAlt();
            return;
         case 2:
            this.drawRoleScreen();
            return;
         case 4:
            this.drawTaskScreen();
            return;
         case 5:
            this.drawBagScreen();
            return;
         case 6:
            this.drawEquipScreen();
            return;
         case 7:
            this.drawSystemScreen();
            return;
         case 8:
            this.drawSkillList();
            return;
         case 9:
            this.drawHelpScreen();
            return;
         case 10:
            this.drawAboutScreen();
            return;
         case 11: {
            this.drawScrollListAlt();
            // Box contents are drawn only on frames where openBox returns true.
            if (gameState.openBox(160, 20, true, true)) {
               // tells which storage has no room left
               switch (ItemBag.fullStorage) {
                  case 2: {
                     this.drawHighlightedText("|" + StorageNames.names[0] + "|已满",
                           120 - GameCanvas.fontHeight, (320 - GameCanvas.fontHeight) / 2, "|", 16777215, 16711680, 17);
                     return;
                  }
                  case 3: {
                     this.drawHighlightedText("|" + StorageNames.names[1] + "|已满",
                           120 - GameCanvas.fontHeight, (320 - GameCanvas.fontHeight) / 2, "|", 16777215, 16711680, 17);
                     break;
                  }
                  case 5: {
                     this.drawHighlightedText("|背包|已满", 120 - GameCanvas.fontHeight, (320 - GameCanvas.fontHeight) / 2, "|",
                           16777215, 16711680, 17);
                     return;
                  }
                  default:
                     break;
               }
            }
            return;
         }
         case 12: {
            this.drawBagScreen();
            if (gameState.openBox(160, 40, false, false)) {
               // Left key: kinds up to 4 are used, unidentified kinds 11 to 14 are identified, and
               // all others are equipped. Right key: kinds 5 to 7 only go back, and the rest can
               // be dropped.
               gameState.drawSoftKeys(ItemBag.kinds[this.selectedIndex] <= 4 ? "使用"
                     : ItemBag.kinds[this.selectedIndex] <= 14 && ItemBag.kinds[this.selectedIndex] >= 11 && !ItemBag.identified[this.selectedIndex] ? "鉴定"
                     : "装备",
                     ItemBag.kinds[this.selectedIndex] >= 5 && ItemBag.kinds[this.selectedIndex] <= 7 ? "返回" : "丢弃");
            }
            return;
         }
         case 13:
            this.drawBuyScreen();
            return;
         case 14:
            this.drawSellScreen();
            return;
         case 15: {
            this.drawBagScreen();
            if (gameState.openBox(160, 40, true, true)) {
               GameScreen.drawPromptText(16711680);
            }
            return;
         }
         case 16:
            this.drawSmithScreen();
            return;
         case 17:
            this.drawStorageScreen();
            return;
         case 18: {
            this.drawStorageScreen();
            if (gameState.openBox(160, 40, true, true)) {
               GameScreen.drawPromptText(16711680);
            }
            return;
         }
         case 19: {
            this.drawTitle("选择要替换的装备", this.equipCursor);
            this.drawReplaceList();
            return;
         }
         case 20: {
            this.drawEquipScreen();
            if (gameState.openBox(160, 40, false, false)) {
               gameState.drawSoftKeys("替换", "卸下");
            }
            return;
         }
         case 21: {
            this.drawEquipScreen();
            if (gameState.openBox(160, 40, true, true)) {
               GameScreen.drawPromptText(16711680);
            }
            return;
         }
         case 22: {
            this.drawSkillList();
            if (gameState.openBox(160, this.hotkeyBoxHeight, false, false)) {
               this.drawStringWithColor("快捷键设置为：", 120, this.hotkeyTextY, 17, 16777215);
               gameState.drawKeyOptions(this.hotkeyTextY + this.hotkeyLineHeight, this.hotkeyLineHeight, "【*】键", "【0】键", "【#】键");
            }
            return;
         }
         case 23: {
            this.drawSellScreen();
            if (gameState.openBox(160, 40, true, true)) {
               GameScreen.drawPromptText(16711680);
            }
            return;
         }
         case 24:
            this.drawConfirmButtons("鉴定", "返回");
            return;
         case 25: {
            this.drawSmithScreen();
            if (gameState.openBox(160, 40, true, true)) {
               GameScreen.drawPromptText(16711680);
            }
            return;
         }
         case 26: {
            String backLabel = "返回";
            String sellLabel = "售出";
            String buyLabel = "购买";
            this.drawScrollListAlt();
            if (this.applyDeltas(false)) {
               this.drawStringWithColor(buyLabel, 50, 264, 20, 1577229);
               this.drawStringWithColor(sellLabel, 100, 264, 20, 1577229);
               this.drawStringWithColor(backLabel, 150, 264, 20, 1577229);
               // flag 8 picks one of three labels 50 px apart. Values 0, 1, 2 put the arrow at x
               // 40, 90, 140, 10 px left of each label.
               GameScreen.drawArrow(50 + 50 * GameScreen.getFlag(8) - 10, 267, false, 1577229);
            }
            return;
         }
         case 27:
            this.drawEnhanceScreen();
            return;
         case 28:
            this.drawItemInfo(this.selectedIndex, false);
            return;
         case 29: {
            this.drawEnhanceScreen();
            if (gameState.openBox(160, 40, true, true)) {
               GameScreen.drawPromptText(16711680);
            }
            return;
         }
         case 30:
            this.drawMapScreen();
            return;
         case 31:
            // slotIndices maps the selected row to a bag index. The item's kind minus 1 is passed
            // as the info index.
            this.drawItemInfo(ItemBag.kinds[this.slotIndices[this.selectedIndex]] - 1, true);
            return;
         case 32:
         case 33:
         case 34: {
            this.drawScrollListAlt();
            if (gameState.openBox(160, this.tipBoxHeight, false, true)) {
               switch (DialogScene.itemCount) {
                  case 32:
                     this.drawWrappedText("按【2】、【4】、【6】、【8】键进行移动，按【5】键进行攻击",
                           20, 160 - this.tipBoxHeight + 10, 198, 6, GameCanvas.fontHeight + 3, 16777215);
                     return;
                  case 33:
                     this.drawWrappedText("面对敌人时，可双击方向键穿越至敌人身后进行背击",
                           20, 160 - this.tipBoxHeight + 10, 198, 6, GameCanvas.fontHeight + 3, 16777215);
                     return;
                  case 34:
                     this.drawWrappedText("在战斗中，按【*】【0】【#】键可施放对应法术",
                           20, 160 - this.tipBoxHeight + 10, 198, 6, GameCanvas.fontHeight + 3, 16777215);
                     break;
                  default:
                     break;
               }
            }
            return;
         }
         case 35: {
            this.drawScrollListAlt();
            if (this.applyDeltas(true)) {
               this.drawPanelContent();
            }
            return;
         }
         case 36: {
            this.drawMessageBackground();
            // Clip to the message area (y 85 to 315) so scrolling lines are cut at its edges.
            GameCanvas.graphics.setClip(0, 85, 240, 230);
            // Treats each character as about fontHeight wide. At fontHeight 12, up to 14
            // characters (168 px) fit on one centered line, and anything longer wraps and scrolls.
            if (this.messageText.length() * GameCanvas.fontHeight < 170) {
               this.drawStringWithColor(this.messageText, 120, (320 - GameCanvas.fontHeight) / 2, 17, 0);
            } else {
               // long text scrolls upward line by line
               this.drawWrappedText(this.messageText, 35, 230 - 5 * this.scrollStep, 170, 6, this.lineHeight, 0);
            }
            // Restore the full 240x320 clip, or every later draw this frame would stay clipped.
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            this.scrollStep++;
            // Closes only when autoClose is set, once the text has scrolled past its lines. With
            // lineHeight 17 and lineCount 4 that is (145 + 68) / 5 = 42 frames. Without autoClose,
            // scrollStep keeps growing.
            if (this.scrollStep > (145 + this.lineHeight * this.lineCount) / 5 && this.autoClose) {
               this.finishMessage();
            }
            return;
         }
         case 37: {
            this.drawSaveSlots();
            if (gameState.openBox(160, 40, true, false)) {
               if (GameScreen.dialogResult == 1) {
                  GameCanvas.writeInt(1, 1, 0);
                  // A nonzero value under this key is what marks the slot as used. drawSaveSlots
                  // shows "无存档" while it reads 0, so it must be written for the slot to appear.
                  GameCanvas.writeInt(1, 66929, savePage);
                  // save time shown in the slot list
                  this.calendar.setTime(new Date());
                  GameCanvas.writeInt(this.calendar.get(Calendar.YEAR), 66980, savePage);
                  // Calendar.MONTH counts from 0, so March is stored as 3.
                  GameCanvas.writeInt(this.calendar.get(Calendar.MONTH) + 1, 67169, savePage);
                  GameCanvas.writeInt(this.calendar.get(Calendar.DAY_OF_MONTH), 67217, savePage);
                  GameCanvas.writeInt(this.calendar.get(Calendar.HOUR_OF_DAY), 67265, savePage);
                  GameCanvas.writeInt(this.calendar.get(Calendar.MINUTE), 67313, savePage);
                  ItemBag.save();
                  ConsumableTable.save();
                  WeaponTable.save();
                  ArmorTable.save();
                  AccessoryTable.save();
                  ShoeTable.save();
                  Catalog.save();
                  // Each flag goes to a fixed key, and loadGame reads the same flag/key pairs.
                  // Adding a flag here means adding it to loadGame and resetFlags too, or it will
                  // not survive a save.
                  GameCanvas.writeInt(GameScreen.getFlag(1), 55124, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(3), 55316, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(29), 55505, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(30), 55553, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(7), 55601, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(31), 55649, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(10), 55745, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(9), 55697, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(21), 55793, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(22), 55841, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(23), 55889, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(24), 55937, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(25), 55985, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(26), 56033, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(16), 56129, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(15), 56081, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(17), 56177, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(18), 56225, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(27), 56273, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(28), 56321, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(104), 56369, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(105), 56417, savePage);
                  GameCanvas.writeInt(GameScreen.getFlag(106), 56465, savePage);
                  player.savePlayer();
                  Bank.save();
                  Progress.save();
                  // Commit comes after every write, so the slot's fields are persisted together.
                  GameCanvas.commit();
               }
               GameScreen.drawPromptText(16711680);
            }
            return;
         }
         case 38: {
            this.drawSaveSlots();
            if (gameState.openBox(160, 40, true, true)) {
               GameScreen.drawPromptText(16711680);
            }
            return;
         }
         case 39: {
            this.drawScrollListAlt();
            this.gameOverTicks++;
            // Ticks 1 to 6 flash: even ticks set flashColor and odd ticks call resetFlash. From
            // tick 7 on, the game-over box is drawn instead.
            if (this.gameOverTicks > 6) {
               // The height is reset before each openBox call, so the box size does not depend on
               // earlier frames.
               this.gameOverBoxHeight = 60;
               if (gameState.openBox(160, this.gameOverBoxHeight, false, false)) {
                  this.drawStringWithColor("游   戏   失   败   ！", 120, 160 - this.gameOverBoxHeight + 5, 17, 16777215);
                  gameState.drawSoftKeys("原地复活", "回主菜单");
                  break;
               }
            } else {
               // flash before the game-over box appears
               if (this.gameOverTicks % 2 == 0) {
                  flashColor = 16711680;
                  break;
               }
               player.resetFlash();
            }
            return;
         }
         case 40: {
            this.drawScrollListAlt();
            if (gameState.openBox(160, 40, true, true)) {
               GameScreen.drawPromptText(16711680);
            }
            return;
         }
         case 41: {
            this.drawScrollListAlt();
            if (gameState.openBox(160, 20, true, true)) {
               GameScreen.drawPromptText(this.notifyColor);
            }
            return;
         }
         case 42: {
            this.drawScrollListAlt();
            if (gameState.openBox(160, 40, true, true)) {
               GameScreen.drawPromptText(16711680);
            }
            return;
         }
         case 43:
            this.drawConfirmButtons("是", "否");
            return;
         case 44: {
            this.drawBuyScreen();
            if (this.applyDeltas(true)) {
               this.drawPanelContent();
            }
            return;
         }
         case 45: {
            this.drawSellScreen();
            if (this.applyDeltas(true)) {
               this.drawPanelContent();
            }
            return;
         }
         case 46:
            this.drawConfirmButtons("是", "否");
            return;
         case 47:
         case 48:
         case 56: {
            this.drawScrollListAlt();
            if (this.applyDeltas(true)) {
               this.drawPanelContent();
            }
            return;
         }
         case 49: {
            this.drawScrollListAlt();
            if (gameState.openBox(160, 20, true, true)) {
               GameScreen.drawPromptText(16711680);
            }
            return;
         }
         case 50: {
            this.drawScrollListAlt();
            this.confirmBoxHeight = 60;
            if (gameState.openBox(160, this.confirmBoxHeight, false, false)) {
               this.drawStringWithColor("打BOSS前是否保存？", 120, 160 - this.confirmBoxHeight + 5, 17, 16777215);
               gameState.drawSoftKeys("保存", "返回");
            }
            return;
         }
         case 53: {
            this.drawSaveSlots();
            if (gameState.openBox(160, 40, true, true)) {
               this.drawStringWithColor("暂时不能保存", 120, (320 - GameCanvas.fontHeight) / 2, 17, 16777215);
            }
            return;
         }
         case 54:
            this.drawConfirmButtons("是", "否");
            return;
         case 55:
            GameCanvas.fillScreen(0);
            this.drawStringWithColor("未完待续…", 120, 160, 17, 16777215);
            // << binds looser than +, so this is 240 - (fontHeight + 1) * 4, the room for a
            // four-character label at the right edge. At fontHeight 12 it starts at x 188.
            this.drawOutlinedText(GameCanvas.graphics, "回主菜单", 240 - (GameCanvas.fontHeight + 1 << 2), 320 - (GameCanvas.fontHeight + 1), 20,
                  16711680, 16777215);
            return;
         case 57:
         case 58:
         case 59:
         case 60:
         case 61:
            this.drawBackMenu();
            return;
         case 62: {
            this.drawScrollListAlt();
            if (gameState.openBox(160, 20, true, true)) {
               GameScreen.drawPromptText(16711680);
            }
            return;
         }
         case 63: {
            this.drawScrollListAlt();
            if (gameState.openBox(160, 40, true, true)) {
               this.drawStringWithColor("物品栏已满，不", 10, 160 - (GameCanvas.fontHeight + 2), 20, 16777215);
               this.drawStringWithColor("能触发剧情！", 10, 162, 20, 16777215);
            }
            return;
         }
         case 64: {
            this.drawEquipScreen();
            if (gameState.openBox(160, 40, false, false)) {
               gameState.drawSoftKeys("装备", "返回");
            }
            return;
         }
         case 65: {
            this.drawSaveSlots();
            return;
         }
         case 66: {
            this.drawScrollListAlt();
            if (gameState.openBox(160, 40, false, false)) {
               gameState.drawSoftKeys("存档", "取消");
            }
            return;
         }
         case 67: {
            this.drawScrollListAlt();
            if (gameState.openBox(160, 40, true, true)) {
               this.drawStringWithColor("无可卖物品！", 120, (320 - GameCanvas.fontHeight) / 2, 17, 16777215);
            }
            return;
         }
         case 68: {
            this.drawSaveSlots();
            this.confirmBoxHeight = 60;
            if (gameState.openBox(160, this.confirmBoxHeight, false, false)) {
               this.drawStringWithColor("存为：存档" + (savePage + 1) + "？", 120, 160 - this.confirmBoxHeight + 5, 17, 16777215);
               gameState.drawSoftKeys("储存", "取消");
            }
            break;
         }
         default:
            break;
      }
   }

   /**
    * Three slots stacked 60 px apart. The selected one gets a larger outer box drawn behind it as
    * a highlight.
    */
   public final void drawSaveSlots() {

         this.drawFrame(0, false);
         this.drawBottomLabel(7);
         this.drawBottomRightLabel(8);
         this.drawOutlinedText(GameCanvas.graphics, "请选择存档", 120, 0, 17, 15916703, 4861962);

         for (int i = 0; i < 3; i++) {

            if (i == savePage) {
               this.drawRoundBox(4, 73 + i * 60, 232, 52, 5, 11636057, 16776960);
            }

            this.drawRoundBox(6, 75 + i * 60, 228, 48, 5, 11636057, i == savePage ? 9060108 : 8348216);
            // 0 under this key means the slot was never saved, as written by the save path in
            // draw.
            if (GameCanvas.readInt(66929, i) == 0) {
               this.drawStringWithColor("无存档", 120, 99 - GameCanvas.fontHeight / 2 + i * 60, 17, 15916703);
            } else {

               this.drawStringWithColor(GameCanvas.readInt(57377, i) + "级", 10, 100 + i * 60, 20, 15916703);
               // The name shown comes from the value saved for flag 3, used as an index into
               // ItemNames.
               this.drawStringWithColor(ItemNames.names[GameCanvas.readInt(55316, i)], 60, 100 + i * 60, 20, 15916703);
               // Month, day, hour and minute under 10 get a leading zero, so 3/7 9:05 shows as
               // "03/07   09:05". The stored year is not displayed.
               this.drawStringWithColor((GameCanvas.readInt(67169, i) < 10 ? "0" + GameCanvas.readInt(67169, i) : "" + GameCanvas.readInt(67169, i)) + "/" + (GameCanvas.readInt(67217, i) < 10 ? "0" + GameCanvas.readInt(67217, i) : "" + GameCanvas.readInt(67217, i)) + "   " + (GameCanvas.readInt(67265, i) < 10 ? "0" + GameCanvas.readInt(67265, i) : "" + GameCanvas.readInt(67265, i)) + ":" + (GameCanvas.readInt(67313, i) < 10 ? "0" + GameCanvas.readInt(67313, i) : "" + GameCanvas.readInt(67313, i)) + "    死亡：" + GameCanvas.readInt(60020, i) + "次", 10, 80 + i * 60, 20, 15916703);
            }
         }

   }

   private void drawConfirmButtons(String left, String right) {

         this.drawScrollListAlt();

         if (this.applyDeltas(false)) {
            this.drawStringWithColor(left, 50, 264, 20, 1577229);
            this.drawStringWithColor(right, 130, 264, 20, 1577229);
            // Two-button variant: flag 8 equal to 0 selects the left label, and any other value
            // selects the right one.
            GameScreen.drawArrow((GameScreen.getFlag(8) == 0 ? 50 : 130) - 10, 267, false, 1577229);
         }

   }

   private void drawBackMenu() {

         this.drawScrollListAlt();

         if (this.applyDeltas(false)) {

            for (int i = 0; i < 4; i++) {

               // Rows list the other four entries of branchTable in turn, wrapping past index 4.
               // For itemCount 59 the raw slots are 3, 4, 5, 6, which become 3, 4, 0, 1. Only 57
               // to 61 keep slot within 0..4, and the state's own entry (itemCount - 57) is the
               // one left out.
               int slot = itemCount - 57 + 1 + i > 4 ? itemCount - 57 + 1 + i - 5 : itemCount - 57 + 1 + i;
               this.drawStringWithColor(ItemNames.names[branchTable[slot]], buttonPositions[i][0], buttonPositions[i][1], 20, 1577229);
            }

            // flag 8 is the chosen button and must stay in 0..3 to index buttonPositions. The
            // arrow sits 8 px left of the label.
            GameScreen.drawArrow(buttonPositions[GameScreen.getFlag(8)][0] - 8, buttonPositions[GameScreen.getFlag(8)][1] + 3, false, 1577229);
            // Same right-edge placement as above, shifted by 1 for a two-character label.
            this.drawOutlinedText(GameCanvas.graphics, "返回", 240 - (GameCanvas.fontHeight + 1 << 1), 320 - (GameCanvas.fontHeight + 1), 20, 1577229, 16777215);
         }

   }

   public final void setMessage(int id) {
      this.messageText = GameScreen.infoText.getText(id);
   }

   /**
    * Restores a slot in the same order it is written: item tables first, then the flags, then
    * player, bank and progress. savePage must already name the slot.
    */
   public final void loadGame() {

         ItemBag.load();
         ConsumableTable.load();
         WeaponTable.load();
         ArmorTable.load();
         AccessoryTable.load();
         ShoeTable.load();
         Catalog.load();

      GameScreen.setFlag(1, GameCanvas.readInt(55124, savePage));
      GameScreen.setFlag(3, GameCanvas.readInt(55316, savePage));
      GameScreen.setFlag(29, GameCanvas.readInt(55505, savePage));
      GameScreen.setFlag(30, GameCanvas.readInt(55553, savePage));
      GameScreen.setFlag(7, GameCanvas.readInt(55601, savePage));
      GameScreen.setFlag(31, GameCanvas.readInt(55649, savePage));
      GameScreen.setFlag(10, GameCanvas.readInt(55745, savePage));
      GameScreen.setFlag(9, GameCanvas.readInt(55697, savePage));
      GameScreen.setFlag(21, GameCanvas.readInt(55793, savePage));
      GameScreen.setFlag(22, GameCanvas.readInt(55841, savePage));
      GameScreen.setFlag(23, GameCanvas.readInt(55889, savePage));
      GameScreen.setFlag(24, GameCanvas.readInt(55937, savePage));
      GameScreen.setFlag(25, GameCanvas.readInt(55985, savePage));
      GameScreen.setFlag(26, GameCanvas.readInt(56033, savePage));
      GameScreen.setFlag(16, GameCanvas.readInt(56129, savePage));
      GameScreen.setFlag(15, GameCanvas.readInt(56081, savePage));
      GameScreen.setFlag(17, GameCanvas.readInt(56177, savePage));
      GameScreen.setFlag(18, GameCanvas.readInt(56225, savePage));
      GameScreen.setFlag(27, GameCanvas.readInt(56273, savePage));
      GameScreen.setFlag(28, GameCanvas.readInt(56321, savePage));
      GameScreen.setFlag(104, GameCanvas.readInt(56369, savePage));
      GameScreen.setFlag(105, GameCanvas.readInt(56417, savePage));
      GameScreen.setFlag(106, GameCanvas.readInt(56465, savePage));
      player.loadPlayer();
        Bank.load();
        Progress.load();

   }

   /**
    * Zeros exactly the flags that the save and load code store, and must list the same set.
    */
   public static void resetFlags() {
      GameScreen.setFlag(1, 0);
      GameScreen.setFlag(3, 0);
      GameScreen.setFlag(29, 0);
      GameScreen.setFlag(30, 0);
      GameScreen.setFlag(7, 0);
      GameScreen.setFlag(31, 0);
      GameScreen.setFlag(10, 0);
      GameScreen.setFlag(9, 0);
      GameScreen.setFlag(21, 0);
      GameScreen.setFlag(22, 0);
      GameScreen.setFlag(23, 0);
      GameScreen.setFlag(24, 0);
      GameScreen.setFlag(25, 0);
      GameScreen.setFlag(26, 0);
      GameScreen.setFlag(16, 0);
      GameScreen.setFlag(15, 0);
      GameScreen.setFlag(17, 0);
      GameScreen.setFlag(18, 0);
      GameScreen.setFlag(27, 0);
      GameScreen.setFlag(28, 0);
      GameScreen.setFlag(104, 0);
      GameScreen.setFlag(105, 0);
      GameScreen.setFlag(106, 0);
   }


}
