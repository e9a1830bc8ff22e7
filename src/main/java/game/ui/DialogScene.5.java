package game.ui;

import engine.core.view.MainCanvas;
import game.item.ItemBag;
import game.ItemData;
import game.ItemEffects;
import game.Position;
import game.SaveableTable;
import game.Stats;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogScene {
    public static int itemCount;
    private int cursorX;
    public static GameScreen gameState;
    public static ItemEffects player;
    private int hudOffset;
    public int currentIndex;
    private boolean dirty;
    private Position itemList;
    public static int animFrame3;
    private int itemCursor;
    private byte[] sellableIndices;
    private byte equipState;
    private static String[] attributeLabels = {"等级：", "属性：", "血：", "法：", "攻：", "防：", "经验："};
    private final int iconWidth;
    private int rankLevel;
    public byte quantity;
    private int[] allocatedPoints = new int[4];
    private int flashLeft;
    private int animFrame;
    private int blinkTick;
    private static Vector wordBuffer = null;
    private int digits;
    private int absValue;
    public boolean active2 = false;

    /**
     * Rebuilds the list of sellable bag slots, with equipState as its length. Sellable ids are 1
     * to 3 and 11 to 14. Id 14 from source 2 is left out while flag 9 is 0. Slot indices are
     * stored as bytes, so a slot above 127 would wrap negative.
     */
    public final void collectSellable() {
        equipState = 0;
        for (int i = 0; i < ItemBag.count; i++) {
            if ((ItemBag.itemIds[i] != 14 || ItemBag.slotSources[i] != 2 || GameScreen.getFlag(9) != 0)
                    && (ItemBag.itemIds[i] >= 1 && ItemBag.itemIds[i] <= 3 || ItemBag.itemIds[i] >= 11 && ItemBag.itemIds[i] <= 14)) {
                sellableIndices[equipState] = (byte) i;
                equipState++;
            }
        }
    }

    /**
     * Ids 1 to 3 stack, so they sell at half of ItemData.prices[id - 1] for each of i1 units. The
     * halving happens before the multiply, so a price of 25 sells 3 units for 12 * 3 = 36. Any
     * other id sells its whole slot for SaveableTable.sellPrices of its source, and i1 is not
     * read.
     */
    public final void sellItem(int i, int i1) {
        if (ItemBag.itemIds[sellableIndices[i]] >= 1 && ItemBag.itemIds[sellableIndices[i]] <= 3) {
            player.money += ItemData.prices[ItemBag.itemIds[sellableIndices[i]] - 1] / 2 * i1;
            ItemBag.consumeQuota(ItemBag.itemIds[sellableIndices[i]], i1);
        } else {
            player.money += SaveableTable.sellPrices[ItemBag.slotSources[sellableIndices[i]]];
            ItemBag.removeSlot((int) sellableIndices[i]);
        }
        // Selling can remove a slot or shrink a stack, so the stored indices are stale until
        // rebuilt. refreshDetail then pulls currentIndex back inside the shorter list.
        collectSellable();
        refreshDetail();
    }

    private void refreshDetail() {
        // On an empty list currentIndex is left as it is and no detail is shown. Callers must
        // check equipState before indexing sellableIndices.
        if (equipState <= 0) {
            return;
        }
        if (currentIndex > equipState - 1 && equipState > 0) {
            currentIndex = equipState - 1;
        }
        showItemInfo(sellableIndices[currentIndex]);
    }

    private void drawPriceDialog(int i, boolean z) {
        if (z) {
            drawSellList();
        } else {
            drawTabPage();
        }
        if (gameState.drawPopup(160, 50, false, false)) {
            int i1 = 120 - (MainCanvas.fontHeight + 5 << 1);
            int i2;
            // When selling, the unit price is halved, the same as sellItem. Here i is a zero-based
            // ItemData index, not an item id.
            if (z) {
                i2 = ItemData.prices[i] / 2;
            } else {
                i2 = ItemData.prices[i];
            }
            drawColoredText("价格:  |" + i2, i1, 120, "|", 16777215, 16773120, 20);
            int i3 = 0;
            int i4 = 0;
            // While left or right is held, that arrow is nudged 3 px outward as press feedback.
            switch (MainCanvas.keyCode) {
                case -4:
                case 54:
                    i4 = 3;
                    break;
                case -3:
                case 52:
                    i3 = -3;
                    break;
                default:
                    break;
            }
            GameScreen.drawArrow(i3 + 54, 155, true, 16777215);
            GameScreen.drawArrow(i4 + 180, 155, false, 16777215);
            MainCanvas.graphics.drawImage(GameScreen.btnIcon.getImage(ItemData.iconIds[i]), 100, 145, 20);
            drawStringWithColor("" + quantity, 135, (320 - MainCanvas.fontHeight) / 2, 20, 16777215);
            drawColoredText("共计:  |" + i2 * quantity, i1, 210 - MainCanvas.fontHeight - 10, "|",
                    16777215, 16773120, 20);
        }
    }

    private void drawSellList() {
        drawFrame(0, true);
        drawOutlinedText(MainCanvas.graphics, "选择要出售的物品", 120, 1, 17, 15916703, 4728856);
        drawBottomLabel(11);
        drawBottomRightLabel(8);
        drawRowHighlight(this.currentIndex);
        // Shows one page of five rows, starting at currentIndex rounded down to a multiple of 5.
        // An index of 7 shows rows 5 to 9, and the rows are 45 px apart.
        for (int i = this.currentIndex / 5 * 5; i < this.currentIndex / 5 * 5 + 5; i++) {
            if (i < equipState) {
                drawSkillIcon(ItemBag.itemIds[sellableIndices[i]], ItemBag.slotSources[sellableIndices[i]], 11, 53 + i % 5 * 45, true, false);
            }
        }
        if (equipState > 0) {
            drawItemDetail(sellableIndices[this.currentIndex]);
            // The price shown here must follow the same rule sellItem pays out, or the badge and
            // the money received differ.
            if (ItemBag.itemIds[sellableIndices[this.currentIndex]] >= 1 && ItemBag.itemIds[sellableIndices[this.currentIndex]] <= 3) {
                drawNumberBadge(ItemData.prices[ItemBag.itemIds[sellableIndices[this.currentIndex]] - 1] / 2, 160, 255);
            } else {
                drawNumberBadge(SaveableTable.sellPrices[ItemBag.slotSources[sellableIndices[this.currentIndex]]], 160, 255);
            }
        }
        // Right-aligns the money badge to about x = 230 by subtracting its digit width and the 14
        // px badge cap.
        drawNumberBadge(player.money, 230 - digitCount(player.money) * iconWidth - 14, 30);
    }

    private void drawRowHighlight(int i) {
        blinkTick++;
        // The highlight colour flips every 2 frames, a period of 4.
        drawRoundBox(8, 50 + i % 5 * 45, 30, 30, 5, 16776960, blinkTick % 4 < 2 ? 16756540 : 3200252);
        for (int i1 = 0; i1 < 5; i1++) {
            drawRoundBox(10, 52 + i1 * 45, 26, 26, 5, 11636057, 8348216);
        }
        int i1 = GameScreen.btnLarge.getImage(20).getWidth() / 4;
        int height = GameScreen.btnLarge.getImage(20).getHeight();
        // Draws column 3 of a four-column strip. Its top half goes above the list and its bottom
        // half below.
        MainCanvas.drawRegion(GameScreen.btnLarge.getImage(20), 18, 43, i1 * 3, 0, i1, height / 2);
        MainCanvas.drawRegion(GameScreen.btnLarge.getImage(20), 18, 266, i1 * 3, height / 2, i1, height / 2);
    }

    /**
     * The fill is drawn before the outline so the border (i5) stays visible over the fill (i6).
     */
    public static void drawRoundBox(int i, int i1, int i2, int i3, int i4, int i5, int i6) {
        MainCanvas.graphics.setColor(i6);
        MainCanvas.graphics.fillRoundRect(i, i1, i2, i3, i4, i4);
        MainCanvas.graphics.setColor(i5);
        MainCanvas.graphics.drawRoundRect(i, i1, i2, i3, i4, i4);
    }

    private void drawTitledPage(String s, int i) {
        drawFrame(0, true);
        drawBottomLabel(7);
        drawBottomRightLabel(8);
        drawOutlinedText(MainCanvas.graphics, s, 120, 0, 17, 15916703, 4728856);
        drawRowHighlight(i);
    }

    private void drawAppraiseDialog(boolean z) {
        drawTitledPage("选择要鉴定的装备", itemCursor);
        int i = 280 - iconWidth - 8;
        if (!z) {
            // The fixed 2000 fee is right-aligned the same way as the money badge.
            int i1 = 228 - digitCount(2000) * iconWidth - 14 - 3;
            drawStringWithColor("鉴定费用", i1 - (MainCanvas.fontHeight << 2) - 2, i, 20, 14532493);
            drawNumberBadge(2000, i1, i);
            return;
        }
        drawStringWithColor("天机符", 136, i, 20, 14532493);
        drawStringWithColor("" + rankLevel, 136 + (MainCanvas.fontHeight << 2), i, 20, 14532493);
    }

    private static void drawBackground() {
        MainCanvas.graphics.setColor(15128470);
        MainCanvas.graphics.fillRect(0, 0, 240, 320);
        MainCanvas.graphics.drawImage(GameScreen.btnLarge.getImage(19), 0, 320 - GameScreen.btnLarge.getImage(19).getHeight(), 20);
        MainCanvas.drawImageFlipped(GameScreen.btnLarge.getImage(19), 0, 0, 20);
    }

    private void drawFrame(int i, boolean z) {
        drawBackground();
        MainCanvas.graphics.setColor(4993803);
        for (int i1 = 0; i1 < 2; i1++) {
            // The two nested rectangles, each inset 1 px, make a 2 px border.
            MainCanvas.graphics.drawRect(i1 + 0, i1 + 25, 240 - (i1 << 1), 270 - (i1 << 1));
        }
        MainCanvas.graphics.drawImage(GameScreen.btnLarge.getImage(4), 240 - GameScreen.btnLarge.getImage(4).getWidth(), 295 - GameScreen.btnLarge.getImage(4).getHeight(), 20);
        if (z) {
            // Tab 6 moves the panel 17 px left, matching the label shift in drawTabBar.
            drawRoundBox(42 - (i == 6 ? 17 : 0), 50, 186, 230, 8, 11636057, 8348216);
        }
    }

    /**
     * Each label in the table is two characters. Entry i spans characters 2i to 2i + 1, so 7 gives
     * characters 14 and 15.
     */
    private void drawBottomLabel(int i) {
        int i1 = MainCanvas.fontHeight + 1;
        drawOutlinedText(MainCanvas.graphics,
                "状态道具装备法宝法术任务系统确定返回查看修炼卖出买入"
                .substring(i << 1, i + 1 << 1), 5, 320 - i1 - 1, 20, 15916703, 4728856);
    }

    /**
     * The slice is fixed at characters 16 to 17, so this always shows entry 8 whatever the
     * argument.
     */
    private void drawBottomRightLabel(int i) {
        int i1 = MainCanvas.fontHeight + 1;
        int i2 = MainCanvas.fontHeight + 1 << 1;
        drawOutlinedText(MainCanvas.graphics,
                "状态道具装备法宝法术任务系统确定返回查看修炼卖出买入"
                .substring(16, 18), 240 - i2 - 5, 320 - i1 - 1, 20, 15916703, 4728856);
    }

    private void drawTabBar(int i) {
        drawFrame(i, true);
        drawBottomLabel(7);
        drawBottomRightLabel(8);
        for (int i1 = 0; i1 < 7; i1++) {
            MainCanvas.graphics.drawImage(GameScreen.btnLarge.getDimmedImage(i1 + 6, (byte) 127), 15 + (i1 << 5), 5, 20);
        }
        int i1 = i;
        // The selected tab is redrawn undimmed over its dimmed copy. Tabs are 32 px apart.
        MainCanvas.graphics.drawImage(GameScreen.btnLarge.getImage(14), 2 + i1 * 32, 0, 20);
        MainCanvas.graphics.drawImage(GameScreen.btnLarge.getImage(i1 + 6), 15 + i1 * 32, 5, 20);
        drawOutlinedText(MainCanvas.graphics,
                "状态道具装备法宝法术任务系统确定返回查看修炼卖出买入"
                .substring(i1 << 1, i1 + 1 << 1), 46 - (i1 == 6 ? 17 : 0), 28, 20, 15916703, 4728856);
    }

    private void drawYellowText(String s, int i, int i1) {
        drawStringWithColor(s, i, i1, 20, 14532493);
    }

    /**
     * x is not used; the text is always drawn at x = 150.
     */
    private void drawTextBottom(String s, int i, int i1) {
        drawStringWithColor(s, 150, i1, 20, 16771194);
    }

    private void drawSlash(int i, int i1) {
        drawStringWithColor("/", i, i1, 20, 14532493);
    }

    private void drawText(String s, int i, int i1) {
        drawStringWithColor(s, i, i1, 20, 14532493);
    }

    private static void drawNumberBadge(int i, int i1, int i2) {
        MainCanvas.drawRegion(GameScreen.btnLarge.getImage(20), i1, i2 + 4, 28, 0, 14, 100);
        drawOutlinedText(MainCanvas.graphics, "" + i, i1 + 14, i2, 20, 3158064, 16045733);
    }

    private void drawStatPage() {
        drawTabBar(0);
        drawNumberBadge(player.money, 230 - digitCount(player.money) * iconWidth - 14, 30);
        for (int i = 0; i < 3; i++) {
            drawListRow(2, 50 + i * 25, false);
            drawOutlinedText(MainCanvas.graphics, "" + (i + 1), 15, 52 + i * 25, 20, 3158064, 16045733);
        }
        drawListRow(2, 50 + 25 * this.currentIndex, true);
        drawOutlinedText(MainCanvas.graphics, "" + (this.currentIndex + 1), 15, 52 + 25 * this.currentIndex, 20, 16045733,
                3158064);
        // The free-points marker is drawn on 4 of every 7 frames, so it blinks while points
        // remain.
        if (player.freePoints > 0) {
            if (animFrame < 4) {
                MainCanvas.graphics.drawImage(GameScreen.btnUi.getImage(0), 10, 79, 20);
            }
            animFrame++;
            animFrame %= 7;
        }
        switch (this.currentIndex) {
            case 0:
                MainCanvas.graphics.drawImage(GameScreen.btnLarge.getImage(5), 49, 52, 20);
                drawOutlinedText(MainCanvas.graphics, player.name, 106, 53, 20, 15916703, 4728856);
                for (int i = 0; i < 7; i++) {
                    drawText(attributeLabels[i], i < 2 ? 100 : 56, 70 + i * 18);
                }
                // Level 60 is treated as the cap: the bar is full and experience shows ∞. expTable
                // is indexed by level only below that cap.
                if (player.level == 60) {
                    GameScreen.drawProgressBar(1, 1, 47, 196, 150);
                } else {
                    GameScreen.drawProgressBar(player.exp, ItemEffects.expTable[player.level], 47, 196, 150);
                }
                drawText("下一级", 56, 214);
                drawYellowText("" + player.level, 165, 70);
                // One character per element, so player.element must be 0 to 3.
                drawText("无水火木".substring(player.element, player.element + 1), 165, 88);
                drawYellowText("" + player.hp, 115, 106);
                drawSlash(115 + (iconWidth << 2) + 5, 106);
                drawYellowText("" + Stats.getMaxHp(player), 165, 106);
                drawYellowText("" + player.mp, 115, 124);
                drawSlash(115 + (iconWidth << 2) + 5, 124);
                drawYellowText("" + Stats.getMaxMp(player), 165, 124);
                // Status effects 21, 22 and 23 show attack, defence and agility in red.
                if (player.statusEffect == 21) {
                    drawStringWithColor("" + Stats.getAttack(player), 115, 142, 20, 16711680);
                } else {
                    drawYellowText("" + Stats.getAttack(player), 115, 142);
                }
                if (player.statusEffect == 22) {
                    drawStringWithColor("" + Stats.getDefense(player), 115, 160, 20, 16711680);
                } else {
                    drawYellowText("" + Stats.getDefense(player), 115, 160);
                }
                drawYellowText(player.level == 60 ? "∞" : "" + player.exp, 115, 178);
                if (player.level == 60) {
                    drawYellowText("∞", 115, 215);
                    return;
                }
                drawYellowText("" + ItemEffects.expTable[player.level], 115, 215);
                return;
            case 1:
                drawOutlinedText(MainCanvas.graphics, "支配点数：" + player.freePoints, 95,
                        67, 20, 16045733, 4796426);
                drawText("[确定]", 115, 89);
                drawText("进行点数分配", 95, 105);
                for (int i = 0; i < 4; i++) {
                    drawText("力量体质敏捷精神".substring(i << 1, i + 1 << 1), 80,
                            133 + i * 30);
                }
                // Values shown are the base plus points not yet committed in allocatedPoints.
                drawYellowText("" + (Stats.getStrength() + allocatedPoints[0]), 150, 134);
                drawYellowText("" + (Stats.getConstitution() + allocatedPoints[1]), 150, 164);
                if (player.statusEffect == 23) {
                    drawStringWithColor("" + (Stats.getAgility(player, true) + allocatedPoints[2]), 150, 194, 20, 16711680);
                } else {
                    drawYellowText("" + (Stats.getAgility(player, true) + allocatedPoints[2]), 150, 194);
                }
                drawYellowText("" + (Stats.getSpirit() + allocatedPoints[3]), 150, 224);
                // hudOffset (0 to 3) picks the row being edited, on the same 30 px spacing as the
                // rows above.
                if (dirty) {
                    MainCanvas.drawRegion(GameScreen.btnLarge.getImage(20), 124, 137 + hudOffset * 30, 14, 0, 14, 100);
                    MainCanvas.drawRegion(GameScreen.btnLarge.getImage(20), 184, 137 + hudOffset * 30, 0, 0, 14, 100);
                    drawRoundBox(141, 135 + hudOffset * 30, 40, 16, 5, 16756540, 9060108);
                    switch (hudOffset) {
                        case 0:
                            drawTextBottom("" + (Stats.getStrength() + allocatedPoints[0]), 150, 134);
                            return;
                        case 1:
                            drawTextBottom("" + (Stats.getConstitution() + allocatedPoints[1]), 150, 164);
                            return;
                        case 2:
                            drawTextBottom("" + (Stats.getAgility(player, true) + allocatedPoints[2]), 150, 194);
                            return;
                        case 3:
                            drawTextBottom("" + (Stats.getSpirit() + allocatedPoints[3]), 150, 224);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 2:
                for (int i = 0; i < GameScreen.helpText.lineCount; i++) {
                    if (i == 0) {
                        // Anchor 17 is TOP|HCENTER, so the first help line is centred on x = 135.
                        // Later lines use TOP|LEFT (20).
                        drawOutlinedText(MainCanvas.graphics, GameScreen.helpText.getLine(i), 135, 54, 17, 16045733, 4796426);
                    } else {
                        drawStringWithColor(GameScreen.helpText.getLine(i), 52, 54 + (MainCanvas.fontHeight + 10) * i, 20, 16045733);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void drawListRow(int i, int i1, boolean z) {
        if (z) {
            MainCanvas.graphics.setColor(8348216);
        } else {
            MainCanvas.graphics.setColor(14532493);
        }
        MainCanvas.graphics.fillRoundRect(2, i1, ListPanel.rowWidth, 22, 5, 5);
        MainCanvas.graphics.setColor(11636057);
        MainCanvas.graphics.drawRoundRect(2, i1, ListPanel.rowWidth, 22, 5, 5);
        if (z) {
            MainCanvas.graphics.setColor(8348216);
        } else {
            MainCanvas.graphics.setColor(14532493);
        }
        // The small tab on the right edge is one pixel shorter on unselected rows.
        MainCanvas.graphics.fillRect(2 + ListPanel.rowWidth - 1, i1 + 11 - 3 + 1, 5 + (z ? 0 : -1), 6);
        MainCanvas.graphics.setColor(11636057);
        MainCanvas.graphics.drawLine(2 + ListPanel.rowWidth, i1 + 11 - 3 + 1, 2 + ListPanel.rowWidth + 3 + (z ? 0 : -1), i1 + 11 - 3 + 1);
        MainCanvas.graphics.drawLine(2 + ListPanel.rowWidth, i1 + 11 + 3 + 1, 2 + ListPanel.rowWidth + 3 + (z ? 0 : -1), i1 + 11 + 3 + 1);
    }

    // Draws text whose segments, split at the separator, alternate between two colours.
    public static String drawColoredText(String s, int i, int i1, String s1, int i2, int i3, int i4) {
        String s2 = "";
        int indexOf = s.indexOf(s1);
        int i5 = 1;
        for (; indexOf >= 0; indexOf = (s = s.substring(indexOf + 1, s.length())).indexOf(s1)) {
            MainCanvas.graphics.setColor(i5 != 0 ? i2 : i3);
            i5 = i5 == 0 ? 1 : 0;
            if (indexOf > 0) {
                String s3 = s.substring(0, indexOf);
                MainCanvas.graphics.drawString(s3, i, i1, i4);
                s2 = s2 + s3;
                i += MainCanvas.font.stringWidth(s3);
            }
        }
        MainCanvas.graphics.setColor(i5 != 0 ? i2 : i3);
        MainCanvas.graphics.drawString(s, i, i1, i4);
        String s3;
        return s3 = s2 + s;
    }

    private static void setColorByCode(int i, char c1) {
        MainCanvas.graphics.setColor(i);
        switch (c1) {
            // Codes g, p, w and y override the base colour i. Any other character keeps i.
            case 'g':
                MainCanvas.graphics.setColor(65280);
                return;
            case 'p':
                MainCanvas.graphics.setColor(11732979);
                break;
            case 'w':
                MainCanvas.graphics.setColor(16777215);
                return;
            case 'y':
                MainCanvas.graphics.setColor(15069959);
                return;
            default:
                break;
        }
    }

    public static void drawScrollBar(int i, int i1, int i2, int i3, int i4) {
        int i5 = GameScreen.btnLarge.getImage(20).getWidth() / 4;
        int i6 = GameScreen.btnLarge.getImage(20).getHeight() / 2;
        MainCanvas.drawRegion(GameScreen.btnLarge.getImage(20), 230, 100, i5 * 3, 0, i5, i6);
        MainCanvas.drawRegion(GameScreen.btnLarge.getImage(20), 230, 250 - i6, i5 * 3, i6, i5, i6);
        MainCanvas.graphics.setColor(4796170);
        MainCanvas.graphics.fillRect(232, i6 + 102, 4, 146 - (i6 << 1));
        MainCanvas.graphics.setColor(6439441);
        MainCanvas.graphics.fillRect(235, i6 + 102, 1, 146 - (i6 << 1));
        // A total of 0 is treated as 1 so the thumb position and height never divide by zero. The
        // thumb is 136 / total px tall.
        int i7 = i4 == 0 ? 1 : i4;
        MainCanvas.graphics.setColor(15062677);
        MainCanvas.graphics.fillRect(232, i6 + 102 + (146 - (i6 << 1)) * i / i7, 4, 136 / i7);
        MainCanvas.graphics.setColor(12427358);
        MainCanvas.graphics.fillRect(235, i6 + 102 + (146 - (i6 << 1)) * i / i7, 1, 136 / i7);
    }

    private void drawImageWithBackground(Image image, int i, int i1, int i2, int i3, int i4, int i5, int i6) {
        MainCanvas.graphics.setColor(i6);
        // The background is 1 px wider than the digits on each side. Its width is digitCount *
        // step + 2.
        MainCanvas.graphics.fillRect(i1, i2, digitCount(i) * i5 + 2, i4 + 2);
        drawNumber(image, i, i1 + 1, i2 + 1, i3, i4, i5);
    }

    private static void drawIconFrame(Image image, int i, int i1, int i2, int i3) {
        int i4 = image.getWidth() / 12;
        int height = image.getHeight();
        MainCanvas.graphics.setColor(i3);
        MainCanvas.graphics.fillRect(i1, i2, i4 + 2, height + 2);
        // Only these three codes draw a glyph, from columns 10, 11 and 0 of a twelve-column strip.
        // Any other value leaves just the background box.
        switch (i) {
            case 35:
                MainCanvas.drawRegion(image, i1 + 1, i2 + 1, i4 * 10, 0, i4, height);
                return;
            case 42:
                MainCanvas.drawRegion(image, i1 + 1, i2 + 1, i4 * 11, 0, i4, height);
                return;
            case 48:
                MainCanvas.drawRegion(image, i1 + 1, i2 + 1, 0, 0, i4, height);
                break;
            default:
                break;
        }
    }

    // Splits text into lines at the separator, at newlines, or where the line would exceed the given width.
    public static String[] splitText(String s, char c1, int i) {
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        int length = s.length();
        if (wordBuffer == null) {
            wordBuffer = new Vector();
        }
        wordBuffer.removeAllElements();
        while (true) {
            if (i1 >= length) {
                wordBuffer.addElement(s.substring(i2, i1));
                int size;
                String[] ss = new String[size = wordBuffer.size()];
                for (int i4 = 0; i4 < size; i4++) {
                    ss[i4] = (String) wordBuffer.elementAt(i4);
                }
                wordBuffer.removeAllElements();
                wordBuffer = null;
                System.gc();
                return ss;
            }
            char charAt = s.charAt(i1);
            i3 += MainCanvas.font.charWidth(charAt);
            if (charAt != c1 && charAt != '\n') {
                if (i3 > i) {
                    wordBuffer.addElement(s.substring(i2, i1));
                    i3 = MainCanvas.font.charWidth(charAt);
                    i2 = i1++;
                    continue;
                }
                i1++;
                continue;
            }
            wordBuffer.addElement(s.substring(i2, i1));
            i3 = 0;
            i1++;
            i2 = i1;
        }
    }

    public static void drawStringWithColor(String s, int i, int i1, int i2, int i3) {
        MainCanvas.graphics.setColor(i3);
        MainCanvas.graphics.drawString(s, i, i1, i2);
    }

    // Draws a non-negative number digit by digit from a strip of digit glyphs.
    public static void drawNumber(Image image, int i, int i1, int i2, int i3, int i4, int i5) {
        // Negative values are shown as 0. Each digit selects strip column digit * i3, and the pen
        // advances i5 per digit, so 305 uses columns 3, 0 and 5.
        if (i < 0) {
            i = 0;
        }
        String s = i + "";
        for (int i6 = 0; i6 < s.length(); i6++) {
            MainCanvas.drawRegion(image, i1, i2,
                    Integer.parseInt(s.charAt(i6) + "") * i3, 0, i3, i4);
            i1 += i5;
        }
    }

    /**
     * The four 1 px offsets in i4 form the outline. The body is drawn last so it sits on top.
     */
    public static void drawOutlinedText(Graphics graphics, String s, int i, int i1, int i2, int i3, int i4) {
        graphics.setColor(i4);
        graphics.drawString(s, i - 1, i1, i2);
        graphics.drawString(s, i + 1, i1, i2);
        graphics.drawString(s, i, i1 - 1, i2);
        graphics.drawString(s, i, i1 + 1, i2);
        graphics.setColor(i3);
        graphics.drawString(s, i, i1, i2);
    }

    /**
     * Edges are inclusive, so the hit area is one pixel wider and taller than i4 by i5.
     */
    public static boolean isInside(int i, int i1, int i2, int i3, int i4, int i5) {
        if (i >= i2 && i <= i2 + i4 && i1 >= i3 && i1 <= i3 + i5) {
            return true;
        }
        return false;
    }

    // Number of decimal digits of the value, at least 1.
    public final int digitCount(int i) {
        digits = 0;
        absValue = Math.abs(i);
        while (absValue > 0) {
            absValue /= 10;
            digits++;
        }
        if (digits == 0) {
            return 1;
        }
        return digits;
    }
}
