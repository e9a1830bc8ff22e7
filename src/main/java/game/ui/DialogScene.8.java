package game.ui;

import game.item.AccessoryTable;
import data.Actor;
import data.ArmorTable;
import data.ConsumableTable;
import game.item.ItemBag;
import data.ItemEffects;
import data.Quest;
import data.QuestItemTable;
import data.SceneTable;
import game.item.ShoeTable;
import data.ShopMenu;
import data.SlotTable;
import data.StatCalc;
import data.TitleTable;
import game.item.WeaponTable;
import engine.base.core.Screen;
import engine.base.core.TextPages;
import engine.base.world.MapData;
import ui.ChoiceMenu;

public final class DialogScene {
    public static int itemCount;
    private int selectedSlot = -1;
    private int offsetX;
    private int offsetY;
    public static GameState gameState;
    public MapData map;
    public static ItemEffects player;

    public Quest[] choices = new Quest[10];
    public static int choiceCount = 0;

    private int itemTotal;
    private int scrollCount;

    public int currentIndex;
    private int pageOffset = 0;
    private int slotIndex;

    public static int animFrame3;
    public static int cameraY;
    private int waitTimer;

    private int[] allocatedPoints = new int[4];

    public boolean firstFrame = true;

    public int flashTimer;
    private int chosenIndex;

    private int segmentStart = 0;
    private byte[] lineLengths = null;
    private String pageText = null;

    private TextPages pageBook;

    public static int lastImageBank;

    public boolean active2 = false;

    private String[] lines2 = new String[0];

    private int cartFrame;
    private int[] cartPos = new int[2];

    private void handleKeyAction() {
        switch (Screen.keyCode) {
            case -2:
            case 56:
                // Cycles lastImageBank through 0 to 2 in both directions, with wrap-around.
                lastImageBank = Screen.nextIndex(lastImageBank, 3, true);
                return;

            case -1:
            case 50:
                lastImageBank = Screen.previousIndex(lastImageBank, 3, true);
                return;

            case -5:
            case -6:
            case 53:
                // Flag 3 values 22, 38 and 39 lead to scene 53. Any other value leads to scene 68.
                switch (GameState.getFlag(3)) {
                    default:
                        requestScene(68);
                        return;

                    case 22:
                    case 38:
                    case 39:
                        break;
                }
                requestScene(53);
                return;

            case -7:
                // hideScene sends the next soft-key press to scene 10 once and is cleared. Later
                // presses go to scene 1.
                if (hideScene) {
                    requestScene(10);
                    hideScene = false;
                    return;
                }
                requestScene(1);
                break;

        }
    }

    private void advanceIfReady() {
        if (this.advanceSegment()) {
            this.confirmChoice();
        }
    }

    private void handleSelection(int i) {
        // Ignores keys for the first two ready frames, so the press that opened the box cannot
        // also pick a choice.
        if (elapsedFrames < 2) {
            return;
        }
        switch (Screen.keyCode) {
            default: {
                return;
            }
            case -5:
            case -6:
            case 53: {
                switch (GameState.getFlag(8)) {
                    default: {
                        return;
                    }
                    case 1: {
                        showChoice(i, true);
                        return;
                    }
                    case 0: {
                        confirmChoice();
                        return;
                    }
                }
            }
            case 52:
            case 54:
            case -3:
            case -4: {
                // Flag 8 is a two-way toggle, so left and right both flip it between 0 and 1.
                GameState.setFlag(8, Screen.previousIndex(GameState.getFlag(8), 2, true));
                return;
            }
        }
    }

    private void handleMoveKey() {
        // All movement and confirm keys are ignored while flag 6 is above 0.
        if (GameState.getFlag(6) > 0) {
            return;
        }
        switch (Screen.keyCode) {
            case -7: {
                requestScene(5);
                Screen.playSound(GameState.confirmSound, false);
                return;
            }
            case -5:
            case -6:
            case 53: {
                requestScene(14);
                Screen.playSound(GameState.confirmSound, false);
                return;
            }
            case 54:
            case -4: {
                // Slots holding -1 separate groups. Left and right jump between groups, but only
                // from a slot above 0. Right moves to the slot just after the next -1.
                if (SlotTable.slots[slotIndex] > 0) {
                    for (int i = slotIndex; i < SlotTable.slots.length; ++i) {
                        if (SlotTable.slots[i] != -1) continue;
                        slotIndex = i + 1;
                        break;
                    }
                }
                Screen.playSound(GameState.moveSound, false);
                break;
            }
            case 52:
            case -3: {
                // Walks backwards and stops just after a 0 slot or after the second -1 found. That
                // lands on the first slot of the previous group, or of the current group when only
                // one -1 lies behind.
                if (SlotTable.slots[slotIndex] > 0) {
                    int value = 0;
                    for (int i = slotIndex; i >= 0; --i) {
                        if (SlotTable.slots[i] == 0) {
                            slotIndex = i + 1;
                            break;
                        }
                        if (SlotTable.slots[i] != -1) continue;
                        if (value > 0) {
                            slotIndex = i + 1;
                            break;
                        }
                        ++value;
                    }
                }
                Screen.playSound(GameState.moveSound, false);
                return;
            }
            case 56:
            case -2: {
                // Up and down wrap around the whole table. They step over a single -1 separator,
                // but not over two in a row.
                slotIndex = Screen.nextIndex(slotIndex, SlotTable.slots.length, true);
                if (SlotTable.slots[slotIndex] == -1) {
                    ++slotIndex;
                }
                Screen.playSound(GameState.moveSound, false);
                return;
            }
            case 50:
            case -1: {
                slotIndex = Screen.previousIndex(slotIndex, SlotTable.slots.length, true);
                if (SlotTable.slots[slotIndex] == -1) {
                    --slotIndex;
                }
                Screen.playSound(GameState.moveSound, false);
                return;
            }
            default:
                break;
        }
    }

    public final void clampIndex() {
        // Pulls the cursor back onto the last item after the bag shrinks. An empty bag leaves the
        // index unchanged.
        if (currentIndex > ItemBag.count - 1 && ItemBag.count > 0) {
            currentIndex = ItemBag.count - 1;
        }
    }

    public final void useItemAt() {
        if (ItemBag.count == 0) {
            return;
        }
        if (ItemBag.itemIds[currentIndex] == 0) {
            return;
        }
        // Ids 1 to 20 open scene 12 and id 21 opens scene 13. Id 0 and ids above 21 do nothing.
        if (ItemBag.itemIds[currentIndex] < 21) {
            requestScene(12);
            Screen.playSound(GameState.confirmSound, false);
            return;
        }
        if (ItemBag.itemIds[currentIndex] == 21) {
            requestScene(13);
            Screen.playSound(GameState.confirmSound, false);
        }
    }

    public final void selectPrevious() {
        // Wraps from 0 to 49 to match selectNext, which cycles over the same 50 slots.
        int value = currentIndex - 1;
        if (value < 0) {
            value = 49;
        }
        currentIndex = value;
        showItemInfo((byte)currentIndex);
        Screen.playSound(GameState.moveSound, false);
    }

    public final void selectNext() {
        currentIndex = Screen.nextIndex(currentIndex, 50, true);
        showItemInfo((byte)currentIndex);
        Screen.playSound(GameState.moveSound, false);
    }

    private void clearDeltas() {
        for (int i = 0; i < allocatedPoints.length; i++)
        {
            allocatedPoints[i] = 0;
        }
    }

    /**
     * With true, this commits the allocated points. hp and mp rise by the growth of their
     * maximums, so the gap to full is kept: max 100 to 120 takes hp 80 to 100. With false, it
     * refunds only the positive entries to freePoints. Both paths then clear the deltas.
     */
    private void applyDeltas(boolean flag) {
        if (flag) {
            int i = StatCalc.maxHp(player);
            int j = StatCalc.maxMp(player);
            player.power += allocatedPoints[0];
            player.vitality += allocatedPoints[1];
            player.agility += allocatedPoints[2];
            player.wisdom += allocatedPoints[3];
            player.hp += StatCalc.maxHp(player) - i;
            player.mp += StatCalc.maxMp(player) - j;
        } else {
            for (int k = 0; k < allocatedPoints.length; k++)
            {
                if (allocatedPoints[k] > 0)
                {
                    player.freePoints += allocatedPoints[k];
                }
            }

        }
        clearDeltas();
        dirty = false;
    }

    /**
     * The player is busy when locked, when state or subState is 1, when state is 5, or when
     * stunTimer is at least 20.
     */
    private static boolean isPlayerBusy() {
        if (player.locked) {
            return true;
        }
        if (player.state != 1 && player.subState != 1) {
            if (player.state == 5) {
                return true;
            }
            if (player.stunTimer >= 20) {
                return true;
            }
            return false;
        }
        return true;
    }

    // Counts repeated presses in the facing direction and starts action 4 on a follow-up press.
    private static void trackCombo(byte direction) {
        // A press in a direction other than the facing one, while nothing is armed, changes
        // nothing.
        if (player.comboCount == 0) {
            if (player.facing == direction) {
                player.comboDirection = direction;
                player.comboCount++;
                return;
            }
        } else if (player.comboCount < 4 && player.comboDirection == direction && player.canDash()) {
            player.setAction((byte) 4);
            player.comboCount = 0;
            return;
        }
    }

    // Draws a two-line bar whose length is value / max of the given width.
    private static void drawBar(int x, int y, int topColor, int bottomColor, int max, int value, int width) {
        // Values of 0 or less draw nothing, and values above max draw a full bar. max must be
        // above 0 whenever value is positive. Example: width 40, max 200, value 50 gives 10
        // pixels.
        if (value <= 0) {
            return;
        }
        int shown = value > max ? max : value;
        Screen.graphics.setColor(topColor);
        Screen.graphics.drawRect(x, y, width * shown / max, 1);
        Screen.graphics.setColor(bottomColor);
        Screen.graphics.drawRect(x, y + 1, width * shown / max, 1);
    }

    public final void loadFrom(Actor a1) {
        // Copies the actor's fields only on the first call after firstFrame is set. Later calls
        // change nothing.
        if (firstFrame) {
            playerName = a1.name;
            kind = a1.type;
            ownedCount = a1.y;
            goldCount = a1.x;
            pendingCount = a1.status;
            dirty2 = true;
            firstFrame = false;
            flashTimer = 0;
        }
    }

    /**
     * Axis-aligned rectangle test. Edges that only touch count as overlapping, because the
     * comparisons use >=.
     */
    public static boolean overlaps(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        return i + k >= i1 && i1 + k1 >= i && j + l >= j1 && j1 + l1 >= j;
    }

    public static boolean withinRange(Actor a1, Actor a2, int i) {
        // Compares the squared centre distance with 60 squared to avoid a square root. Offsets 36
        // and 48 give 1296 + 2304 = 3600, which is exactly in range.
        return Math.abs(a1.posX + a1.width / 2 - a2.posX - a2.width / 2) * Math.abs(a1.posX + a1.width / 2 - a2.posX - a2.width / 2) + Math.abs(a1.posY - a1.height / 2 - (a2.posY - a2.height / 2)) * Math.abs(a1.posY - a1.height / 2 - (a2.posY - a2.height / 2)) <= 60 * 60;
    }

    /**
     * i acts as a percentage: 0 or less never succeeds, and 100 or more always does.
     */
    public static boolean rollChance(int i) {
        return Screen.random(0, 99) < i;
    }

    public final void refreshMenu() {
        if (active2) {
            menu.show();
        }
    }

    public final void openMenu(int i) {
        if (menu == null) {
            menu = new ChoiceMenu(this);
        }
        menu.open(0);
    }

    public final void closeMenu() {
        active2 = false;
        if (menu != null) {
            menu.close();
        }
        if (GameState.getFlag(5) == 1) {
            requestScene(1);
        }
    }

    public final void redrawMenu() {
        menu.close();
    }

    public final void confirmChoice() {
        menu.commit();
        // updateFlags sets flag 107 to 1 while the bag holds 50 or more items. The map event runs
        // only when the flag is set.
        if (GameState.getFlag(107) > 0) {
            map.runEvent(chosenIndex);
        }
    }

    public final void showChoice(int i, boolean flag) {
        chosenIndex = i;
        // Flag 5 makes closeMenu return to scene 1.
        GameState.setFlag(5, 1);
        menu.setSelection(i);
        menu.commit();
        active2 = true;
        menu.show();
    }

    /**
     * Returns true only once the box and portrait have settled. Frames 0 to 5 slide the box up (y
     * = 320 - h * frame / 5, so at frame 3 with h 60, y is 284). Frames 6 to 10 shake it by 2
     * pixels. slideFrame then stays at 11, which gives (11 - 5) % 3 = 0, the resting position.
     */
    private boolean drawSlide(boolean hBool3) {
            GameState.uiImages.load(19);
            int y = 0;
            int dy = 5;
            if (slideFrame <= dy){
                y = 320 - GameState.uiImages.current.getHeight() * slideFrame / dy;} 
            else {
            	switch ((slideFrame - dy) % 3) {
                    default:
                        break;
                    case 0: {
                        y = 320 - GameState.uiImages.current.getHeight();
                        break;
                    }

                    case 1: {
                        y = 320 - GameState.uiImages.current.getHeight() - 2;
                        break;
                    }
                    case 2: {
                        y = 320 - GameState.uiImages.current.getHeight() + 2;
                        break;
                    }
                }
            }
            if (slideFrame >= 11 && speakerCode == 0) {
                // The portrait slides in from the left over 4 frames. Its offset is width * (4 -
                // portraitFrame) / 4, so an 80-wide image starts at -80 and then moves to -60, -40
                // and -20.
                Screen.graphics.drawImage(GameState.portraitImages.load(29), 0 - (portraitSliding ? GameState.portraitImages.load(29).getWidth() * (4 - portraitFrame) / 4 : 0), 165, 20);
                if (portraitSliding) {
                    ++portraitFrame;
                    if (portraitFrame >= 4) {
                        portraitSliding = false;
                    }
                }
            }
            Screen.graphics.drawImage(GameState.uiImages.current, 0, y, 20);
            Screen.graphics.setColor(4927755);
            for (int i = 0; i < 2; ++i) {
                Screen.graphics.drawRect(i + 0, y + i, 240 - (i << 1), GameState.uiImages.current.getHeight() - (i << 1) - 2);
            }
            GameState.uiImages.load(4);
            Screen.drawTransformed(GameState.uiImages.current, 0, y + 1, 20, 3);
            Screen.graphics.drawImage(GameState.uiImages.current, 240 - GameState.uiImages.current.getWidth(), y + GameState.uiImages.load(19).getHeight() - GameState.uiImages.load(4).getHeight() - 1, 20);
            if (slideFrame < 11) {
            	++slideFrame;
            	return false;
            }
            if (portraitSliding) {
            	return false;
            }
            if (hBool3) {
                GameState.uiImages.load(3);
                // Image 3 holds two arrow frames side by side. arrowFrame alternates between the
                // left half and the right half.
                int n = GameState.uiImages.current.getWidth() / 2;
                int height = GameState.uiImages.current.getHeight();
                Screen.drawRegion(GameState.uiImages.current, 3, 320 - height - 2, n * arrowFrame, 0, n, height);
                ++arrowFrame;
                arrowFrame %= 2;
            }
            if (GameState.getFlag(12) > 0) {
            	drawOutlinedText(Screen.graphics, "\u8df3\u8fc7", 240 - (2 + Screen.fontSize << 1), 320 - (2 + Screen.fontSize), 20, 16711680, 0xFFFFFF);
            }
            // Counts frames since the box became ready. handleSelection reads this count to drop
            // early key presses.
            ++elapsedFrames;
            return true;
    }

    public final void loadBookOne(int i) {
        try {
        	pageBook = new TextPages(GameState.storyTexts.read(i));
            GameState.storyTexts.close();
        }
        catch (Exception e) {
        }
        loadPage();
    }

    public final void loadBookTwo(int i) {
        try {
        	pageBook = new TextPages(GameState.eventTexts.read(i));
            GameState.eventTexts.close();
        }
        catch (Exception e) {
        }
        loadPage();
    }

    public final void loadBookThree(int i) {
        try {
        	pageBook = new TextPages(GameState.extraTexts.read(i));
            GameState.extraTexts.close();
        }
        catch (Exception e) {
        }
        loadPage();
    }

    private void loadPage() {
        lineIndex = 0;
        segmentStart = 0;
        bookPage = 0;
        pageText = pageBook.getPage(segmentStart).substring(2);
        lineLengths = TextPages.wrapLines(pageText, 204, 1);
        lines2 = new String[lineLengths[0]];
        splitLines();
        // The first two characters must be decimal digits, or parseInt throws. Speaker 0 triggers
        // the portrait slide.
        speakerCode = Integer.parseInt(pageBook.getPage(bookPage).substring(0, 2));
        portraitSliding = speakerCode == 0;
        slideFrame = 0;
        portraitFrame = 0;
    }

    /**
     * Draws at most two lines, 23 pixels apart. A line ending in a 6-character tag ("face" or
     * "cart" plus two digits) draws the tagged picture, and drawing stops after that line.
     */
    private void drawLines() {
        for (int i = 0; i < 2 && lineIndex + i < lineLengths[0]; i++) {
            String s2 = lines2[lineIndex + i];
            if (s2.length() > 6) {
                if (s2.substring(s2.length() - 6, s2.length() - 2).equals("face")) {
                    drawColoredText(s2.substring(0, s2.length() - 6), 18, 264 + i * 23, "|", 1577229, 16711680, 20);
                    // The two trailing digits pick the face image. For example, "face03" loads
                    // face image 3.
                    Screen.graphics.drawImage(GameState.faceImages.load(0 + Integer.parseInt(s2.substring(s2.length() - 2, s2.length()))), 18 + Screen.fontSize * 5, 264, 20);
                    return;
                }
                if (s2.substring(s2.length() - 6, s2.length() - 2).equals("cart")) {
                    drawColoredText(s2.substring(0, s2.length() - 6), 18, 264 + i * 23, "|", 1577229, 16711680, 20);
                    switch (Integer.parseInt(s2.substring(s2.length() - 2, s2.length()))) {
                        case 0:
                            // The cart follows an 8-step loop around (110, 280). It moves one step
                            // each time the line is drawn.
                            switch (cartFrame % 8) {
                                case 0:
                                    cartPos[0] = 110;
                                    cartPos[1] = 270;
                                    break;

                                case 1:
                                    cartPos[0] = 115;
                                    cartPos[1] = 275;
                                    break;

                                case 2:
                                    cartPos[0] = 120;
                                    cartPos[1] = 280;
                                    break;

                                case 3:
                                    cartPos[0] = 115;
                                    cartPos[1] = 285;
                                    break;

                                case 4:
                                    cartPos[0] = 110;
                                    cartPos[1] = 290;
                                    break;

                                case 5:
                                    cartPos[0] = 105;
                                    cartPos[1] = 285;
                                    break;

                                case 6:
                                    cartPos[0] = 100;
                                    cartPos[1] = 280;
                                    break;

                                case 7:
                                    cartPos[0] = 105;
                                    cartPos[1] = 275;
                                    break;
                            }
                            Screen.graphics.drawImage(GameState.spriteImages.load(8), cartPos[0], cartPos[1], 20);
                            cartFrame++;
                            break;

                        default:
                            break;
                    }
                    return;
                }
            }
            if (GameState.getFlag(109) == 0) {
                drawColoredText(s2, 18, 264 + i * 23, "|", 1577229, 1537539, 20);
            } else {
                // Each "|" is followed by one colour-code character. Text before the marker is
                // drawn in the current colour, and x advances by its width before the colour
                // switches.
                String s3 = "";
                String s4 = "|";
                String s5 = s2;
                String s6 = "";
                int j = s5.indexOf(s4);
                char c = ' ';
                int k = 18;
                for (; j >= 0; j = s5.indexOf(s4)) {
                    setColorByCode(1577229, c);
                    if (j > 0) {
                        s6 = s5.substring(0, j);
                        Screen.graphics.drawString(s6, k, 264 + i * 23, 20);
                        s3 = new StringBuffer().append(s3).append(s6).toString();
                        k += Screen.font.stringWidth(s6);
                    }
                    // This reads the character after the marker, so a "|" at the very end of a
                    // line has no code after it and throws.
                    c = s5.substring(j + 1, j + 2).toCharArray()[0];
                    s5 = s5.substring(j + 2, s5.length());
                }
                setColorByCode(1577229, c);
                Screen.graphics.drawString(s5, k, 264 + i * 23, 20);
                s3 = new StringBuffer().append(s3).append(s5).toString();
            }
        }
    }

    /**
     * Cuts pageText into lines2 using the counts from wrapLines: lineLengths[0] is the line count
     * and lineLengths[j + 1] is the length of line j, with the last line running to the end of the
     * text. Example: a 10-character page with {2, 6, 4} gives [0,6) and [6,10).
     */
    private void splitLines() {
        String s;
        int i = 0;
        int j;
        int k;
        int l = 0;
        s = pageText;
        k = s.length();
        for (j = 0; j < lineLengths[0]; j++) {
            if (j == 0) {
                i = segmentStart;
            } else {
                i += lineLengths[j];
            }
            if (j + 1 >= lineLengths[0]) {
                l = k;
            } else {
                l = i + lineLengths[j + 1];
            }
            lines2[j] = s.substring(i, l);
        }
        // An odd number of "|" markers means a colour run crosses the line break; close it here and reopen it on the next line.
        String s1;
        String s2;
        for (int i1 = 0; i1 < lines2.length; i1++) {
            s1 = lines2[i1];
            s2 = "|";
            String s3 = s1;
            int count = 0;
            for (int from = 0; s3.indexOf(s2, from) >= 0; from = s3.indexOf(s2, from) + 1) {
                count++;
            }
            if (count % 2 == 1) {
                StringBuffer stringBuffer = new StringBuffer();
                String ls[] = lines2;
                lines2[i1] = stringBuffer.append(ls[i1]).append("|").toString();
                if (i1 < lines2.length - 1) {
                    lines2[i1 + 1] = new StringBuffer().append("|").append(lines2[i1 + 1]).toString();
                }
            }
        }
    }

    /**
     * Returns true only after the last line of the last page has been passed. Until then, a
     * confirm key shows the next two lines or loads the next page. It ignores input while the box
     * or portrait is still sliding in.
     */
    private boolean advanceSegment() {
        if (slideFrame < 11) {
            return false;
        }
        if (portraitSliding) {
            return false;
        }
        switch (Screen.keyCode) {
            default:
                return false;
            case -6:
            case -5:
            case 53:
                break;
        }
        // Adds the lengths of the two lines just shown, so segmentStart stays at the character
        // offset of the first visible line.
        for (int i = 1; i <= 2; ++i) {
            if (lineIndex + i >= lineLengths[0]) continue;
            segmentStart += lineLengths[lineIndex + i];
        }
        lineIndex += 2;
        if (lineIndex >= lineLengths[0]) {
            ++bookPage;
            if (bookPage < pageBook.pageCount) {
                // Each page begins with a two-digit speaker code, followed by the text. The same
                // split is used in loadPage.
                pageText = pageBook.getPage(bookPage).substring(2);
                speakerCode = Integer.parseInt(pageBook.getPage(bookPage).substring(0, 2));
                segmentStart = 0;
                lineLengths = TextPages.wrapLines(pageText, 204, 1);
                lineIndex = 0;
                lines2 = new String[lineLengths[0]];
                splitLines();
            } else {
                return true;
            }
        }
        return false;
    }

    public final int findChoice(int i) {
        for (int index = 0; index < choiceCount; index++) {
            if (choices[index].id == i) {
                return index;
            }
        }
        return -1;
    }

    public static int findActorIndex(int i) {
        for (int j = 0; j < GameState.actorCount; j++) {
            if (GameState.actors[j].eventId == i) {
                return j;
            }
        }
        return -1;
    }

    public final void grantReward(byte byte0, byte byte1, boolean flag) {
        ItemBag.insertItem(byte0, byte1, flag);
        // Categories 11 to 14 choose the name table for the message. Other categories still add
        // the item but show no message.
        switch (byte0) {
            case 11:
                GameState.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(WeaponTable.NAMES[byte1]).toString());
                break;

            case 12:
                GameState.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(ArmorTable.NAMES[byte1]).toString());
                break;

            case 13:
                GameState.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(ShoeTable.NAMES[byte1]).toString());
                break;

            case 14:
                GameState.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(AccessoryTable.NAMES[byte1]).toString());
                break;

            default:
                break;
        }
        requestScene(41);
        menu.close();
    }

    public final void grantSilver(int i) {
        player.silver += i;
        GameState.showMessage((new StringBuffer()).append("\u5F97\u5230|\u94F6\u5B50").append(i).append("\u4E24").toString());
        requestScene(41);
        menu.close();
    }

    public final void grantItem(byte byte0) {
        ItemBag.addItem(byte0);
        // Consumable names are indexed from id - 1 and quest items (21 to 26) from id - 21. Other
        // ids are added without a message.
        if (byte0 >= 4 && byte0 <= 7) {
            GameState.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(ConsumableTable.NAMES[byte0 - 1]).toString());
        } else if (byte0 >= 21 && byte0 <= 26) {
            GameState.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(QuestItemTable.NAMES[byte0 - 21]).toString());
        }
        requestScene(41);
        menu.close();
    }

    public final void grantItemCount(byte byte0, int i) {
        ItemBag.addQuota(byte0, i);
        // The id must be a consumable id, because the name is looked up at byte0 - 1.
        GameState.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(ConsumableTable.NAMES[byte0 - 1]).append("X").append(i).toString());
        requestScene(41);
        menu.close();
    }

    public final void grantTitle(byte byte0) {
        TitleTable.add(byte0);
        GameState.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(TitleTable.NAMES[byte0]).toString());
        requestScene(41);
        menu.close();
    }

    public final void grantExperience(int i) {
        player.addExperience(i);
        GameState.showMessage((new StringBuffer()).append("\u5F97\u5230\u7ECF\u9A8C|").append(i).toString());
        requestScene(41);
        menu.close();
    }

    public final void showScene(int i) {
        // The scene's flag is set to 2 before the message is chosen. Scene 0 names entry 9 and
        // scene 1 names entry 6.
        GameState.setFlag(SceneTable.flagIds[i], 2);
        int j = -1;
        switch (i) {
            default:
                break;

            case 0:
                j = 9;
                break;

            case 1:
                j = 6;
                break;
        }
        if (j == 6) {
            GameState.showMessage((new StringBuffer()).append("\u573A\u666F|").append(SceneTable.NAMES[6]).append("|\u5DF2\u5F00\u653E,\u627E|\u94C1\u5320|\u8FDB\u884C\u9274\u5B9A").toString());
        } else if (j == 9) {
            GameState.showMessage((new StringBuffer()).append("\u6751\u5B50\u5317\u9762\u7684|").append(SceneTable.NAMES[9]).append("|\u5DF2\u5F00\u653E").toString());
        } else {
            GameState.showMessage((new StringBuffer()).append("\u573A\u666F|").append(SceneTable.NAMES[-1]).append("|\u5DF2\u5F00\u653E").toString());
        }
        if (!SceneTable.isOpened()) {
            GameState.refreshScenes();
        }
        requestScene(42);
        menu.close();
    }

    public final void showQuestLog() {

        questHint = "";
        // A hint is added only while flag 1 is 0 to 3. The flag 10 check is made first, so it wins
        // over the flag 9 hint.
        switch (GameState.getFlag(1)) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (GameState.getFlag(10) == 0 && Quest.progress[1] == 3) {
                    questHint = ",\u5728\u6751\u5185\u5BFB\u627E|\u5546\u4EBA|\u8C08\u8BDD";
                    break;
                }
                if (GameState.getFlag(9) == 0 && Quest.progress[0] == 3) {
                    questHint = ",\u5230\u6751\u5357\u62DC\u8BBF|\u94C1\u5320|\u5BF9\u88C5\u5907\u8FDB\u884C\u9274\u5B9A";
                }
                break;

            default:
                break;
        }
        GameState.showMessage((new StringBuffer()).append("|\u4E3B\u7EBF|\u4EFB\u52A1\u66F4\u65B0").append(questHint).toString());
        requestScene(42);
        menu.close();
    }

    public final void loseItem(byte byte0) {
        ItemBag.removeItem(byte0);
        // byte0 must be a quest item id of 21 or more, because the name is looked up at byte0 -
        // 21.
        GameState.showMessage((new StringBuffer()).append("\u5931\u53BB|").append(QuestItemTable.NAMES[byte0 - 21]).toString());
        requestScene(42);
        menu.close();
    }

    public final void openShop() {
        new ShopMenu(this, 204, 395, (byte) 3);
    }

    public final void showEnding() {
        map.loadArea(22, 2);
        map.spawnPlayer(0, 42, 0);
    }

    public static void updateFlags() {
        // Flag 107 is recomputed from the bag count each time this runs. It is 1 at 50 items or
        // more and 0 otherwise.
        GameState.setFlag(107, ItemBag.count >= 50 ? 1 : 0);
    }

    private int elapsedFrames;
    private boolean portraitSliding;
    private int portraitFrame;
    private int lineIndex = 0;
    private boolean hideScene;
    private int arrowFrame;
    private int slideFrame;
    private String playerName;
    private byte kind;
    private int ownedCount;
    private int goldCount;
    private int pendingCount;

    private int bookPage;
    private ChoiceMenu menu;
    private int speakerCode;
    private boolean dirty;
    public boolean dirty2;
    private String questHint;
}
