package game.ui;

import engine.core.gfx.Engine;
import engine.core.gfx.TextWrap;

import engine.core.world.MapData;
import game.Actor;
import game.item.ItemBag;
import game.ItemEffects;
import game.MapItem;
import game.Pickups;
import game.Shop;
import game.Skills;
import game.Stage;
import game.Stats;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogScene {
    public static int itemCount;
    private int cursorX;
    private int animTick2;
    public static GameScreen gameState;
    public MapData map;
    public static ItemEffects player;
    public Actor[] buttons;
    /**
     * The loops read choiceCount entries from this array, so choiceCount must stay at 10 or below.
     */
    public MapItem[] choices = new MapItem[10];
    public static int choiceCount = 0;
    public static boolean paused;
    private int hudOffset;
    public int currentIndex;
    private static boolean cameraDirty;
    public static int flashColor;
    private int lastAction;
    public static int animFrame3;
    public static int cameraY;
    private int[] slotOrder = {7, 8, 0, 1, 2};
    private String categoryNames = "\u9053\u5177\u8863\u670d\u6b66\u5668\u9970\u54c1\u978b\u5b50";
    private int charge;
    private static String[] lines = null;
    private static String hintText = null;
    private static String headerText = null;
    private static String footerText = null;
    private static int animStep;
    private static int animPhase;
    private byte[] frameBytes;
    private byte[] slotTypes;
    private int rankLevel;
    public byte quantity;
    private int[] allocatedPoints = new int[4];
    private int flashLeft;
    private int flashRight;
    private int[] flashTimers = new int[3];
    private int animFrame;
    public boolean dirty2;
    private String playerName;
    private byte kind;
    private int ownedCount;
    private int goldCount;
    private int pendingCount;
    private int pageKind;
    private byte[] cacheBytes = null;
    private boolean lockCamera;
    private int iconSize;
    private int viewportHeight = 280;
    private int viewportTop = 200;
    private int scrollBase = 300;
    private int animTick;
    private boolean bannerShown;
    private boolean active;
    private int bannerX = 231;
    /**
     * Computed once from bannerX at construction (261), so a later change to bannerX does not move
     * it.
     */
    private int bannerDrawX = bannerX + 30;
    private int bannerDrawY = 25;
    private int pendingAction;
    /**
     * spinXs and spinYs are paired by index and must keep the same length, since slotIds index
     * both.
     */
    private final int[] spinXs = {164, 179, 224, 293, 357, 356};
    private final int[] spinYs = {40, 107, 166, 152, 150, 77};
    private int[] slotIds = new int[3];
    public static int lastImageBank;
    private int menuDepth;
    private int dotPhase;
    private static Image bufferImage;
    private static Graphics savedGraphics;
    private Graphics bufferGraphics;
    private boolean blinking;
    private static int lastCameraX;
    private static int lastCameraY;
    private static int imageWidth2;
    private static int imageHeight2;
    private static int cornerInset = 3;
    private int cellWidth;
    private int cellHeight;
    private int iconX;
    private int iconY;
    public boolean active2 = false;

    /**
     * splitLines returns the line count in element 0 and each line's length in characters in
     * elements 1..n. offset walks the text by those lengths, so every character is drawn once.
     */
    private static void drawWrappedText(String text, int x, int y, int width, int extra, int lineHeight, int color) {
        Engine.graphics.setColor(color);
        byte[] lineWidths = TextWrap.splitLines(text, width, 6);
        int offset = 0;
        int lineY = y;
        for (int line = 1; line <= lineWidths[0]; line++) {
            Engine.graphics.drawSubstring(text, offset, lineWidths[line], x, lineY, 20);
            lineY += lineHeight;
            offset += lineWidths[line];
        }
    }

    /**
     * Layers are drawn back to front: map, markers, objects, player, effects, map layers, then the
     * HUD. A paused frame shows only a cleared screen.
     */
    private void renderFrame() {
        if (paused) {
            Engine.fillScreen(0);
            return;
        }
        DialogScene scene = this;
        map.drawBackground(0, 0);
        DialogScene scene1 = scene;
        if (GameScreen.getFlag(13) != 0) {
            // After tick 20 the banner slides right 2 px per tick. At animTick 30 it is drawn at
            // bannerX + 20.
            Engine.graphics.drawImage(MapData.sceneImages.getImage(11), Stage.screenX(scene1.bannerX + (scene1.animTick > 20 ? 2 * (scene1.animTick - 20) : 0)), Stage.screenY(0), 20);
            if (scene1.animTick <= 20) {
                // Image 21 is clipped from the bottom in proportion to the remaining ticks: full
                // height at tick 0, half at tick 10, none at tick 20.
                Engine.drawRegion(MapData.effectImages.getImage(21), Stage.screenX(scene1.bannerDrawX), Stage.screenY(scene1.bannerDrawY), 0, 0, MapData.effectImages.getImage(21).getWidth(),
                        MapData.effectImages.getImage(21).getHeight() * (20 - scene1.animTick) / 20);
                if (GameScreen.getFlag(14) > 0) {
                    scene1.drawImageAt(scene1.bannerDrawX + MapData.effectImages.getImage(21).getWidth() / 2,
                            scene1.bannerDrawY + MapData.effectImages.getImage(21).getHeight() * (20 - scene1.animTick) / 20, -1, scene1.animTick);
                }
            }
            // animTick advances only while flag 14 is set. Once it passes 65, this fires once:
            // active stops the block from repeating, flag 14 is cleared, bannerShown enables the
            // spin effect below, and confirmChoice runs.
            if (!scene1.active) {
                if (GameScreen.getFlag(14) > 0) {
                    scene1.animTick++;
                }
                if (scene1.animTick > 65) {
                    scene1.active = true;
                    GameScreen.setFlag(14, 0);
                    scene1.bannerShown = true;
                    scene1.confirmChoice();
                }
            }
        }
        DialogScene scene3 = scene;
        // The marker image holds four frames side by side. dotPhase/2 % 4 picks one and holds it
        // for two steps, so dotPhase 5 shows frame 2. Tiles are 24 px, and the marker is lifted so
        // its bottom lies 23 px below the tile top.
        if (GameScreen.getFlag(13) <= 0 && scene3.map.showMarks) {
            for (int index = 0; index < MapData.markedTiles.length; index++) {
                if (MapData.markedTiles[index] && scene3.map.tileTypes[index] == 2) {
                    Engine.drawRegion(GameScreen.btnUi.getImage(14), Stage.screenX(index % scene3.map.columns * 24),
                            Stage.screenY(index / scene3.map.columns * 24 - GameScreen.btnUi.getImage(14).getHeight() + 23),
                            scene3.dotPhase / 2 % 4 * (GameScreen.btnUi.getImage(14).getWidth() / 4), 0, GameScreen.btnUi.getImage(14).getWidth() / 4, 100);
                }
            }
            scene3.dotPhase++;
        }
        DialogScene scene4 = scene;
        // dotPhase is shared with the tile markers and is advanced once per card on stage 16, so
        // the animation speed grows with cardCount.
        for (int index = 0; index < GameScreen.cardCount; index++) {
            if (16 == GameScreen.getFlag(3)) {
                if (!Pickups.collected[GameScreen.cardItems[index].id]) {
                    Engine.drawRegion(GameScreen.btnUi.getImage(14), Stage.screenX(Pickups.xs[GameScreen.cardItems[index].id]), Stage.screenY(Pickups.ys[GameScreen.cardItems[index].id] - 40),
                            scene4.dotPhase / 2 % 4 * (GameScreen.btnUi.getImage(14).getWidth() / 4), 0, GameScreen.btnUi.getImage(14).getWidth() / 4, 100);
                }
                scene4.dotPhase++;
            }
        }
        if (GameScreen.getFlag(13) <= 0 && scene4.map.showObjects != 0) {
            for (int index = 0; index < GameScreen.cardCount; index++) {
                GameScreen.cardItems[index].draw();
            }
        }
        player.drawShadow();
        DialogScene scene5 = scene;
        if (GameScreen.getFlag(13) <= 0 && Stage.isActive() && scene5.map.showObjects != 0) {
            for (int index = 0; index < scene5.buttons.length; index++) {
                scene5.buttons[index].drawShadow();
            }
        }
        player.drawSprite();
        DialogScene scene6 = scene;
        if (GameScreen.getFlag(13) <= 0 && scene6.map.showObjects != 0) {
            for (int index = 0; index < scene6.buttons.length; index++) {
                // Buttons in states 5 to 7 draw no body or details, though their shadows and
                // overlays are still drawn.
                switch (scene6.buttons[index].state) {
                    case 5:
                    case 6:
                    case 7:
                        break;
                    default:
                        scene6.buttons[index].drawBody();
                        scene6.buttons[index].drawDetails();
                        break;
                }
            }
        }
        if (GameScreen.effectCount > 0) {
            for (int index = 0; index < GameScreen.effectCount; index++) {
                if (GameScreen.effects[index].state != 5) {
                    GameScreen.effects[index].drawBody();
                    GameScreen.effects[index].drawDetails();
                }
            }
        }
        DialogScene scene7 = scene;
        for (int index = 0; index < choiceCount; index++) {
            scene7.choices[index].draw();
        }
        // Each false pass is drawn before the map layers and each true pass after them, which
        // splits these sprites into a part behind the layers and a part in front of them.
        player.drawEffects(false);
        scene.refreshNearbyNpcs(false);
        scene.refreshNearbySprites(false);
        refreshNearbyMonsters(false);
        scene.map.drawLowerLayer();
        player.drawTrailBack();
        player.drawSkillEffects(false);
        player.drawHitMarks();
        player.drawSummons();
        player.drawTraps();
        player.drawDrops();
        player.drawDamageNumbers();
        player.drawStatusIcons();
        player.drawParticles((byte) -1);
        DialogScene scene8 = scene;
        if (GameScreen.getFlag(13) <= 0 && Stage.isActive() && scene8.map.showObjects != 0) {
            for (int index = 0; index < scene8.buttons.length; index++) {
                scene8.buttons[index].drawOverlay();
            }
        }
        DialogScene scene9 = scene;
        if (GameScreen.getFlag(13) <= 0 && Stage.isActive() && scene9.map.showObjects != 0) {
            for (int index = 0; index < scene9.buttons.length; index++) {
                scene9.buttons[index].drawHitEffects();
            }
        }
        scene.refreshNearbyNpcs(true);
        refreshNearbyMonsters(true);
        scene.refreshNearbySprites(true);
        scene.map.drawUpperLayer();
        player.drawTrailFront();
        player.drawEffects(true);
        player.drawForeground();
        player.drawSkillEffects(true);
        player.drawAttackFlash();
        player.drawHitFlash();
        // flashColor is one-shot: it fills the screen for a single frame and is reset to -1, which
        // means no flash.
        if (flashColor != -1) {
            Engine.fillScreen(flashColor);
            flashColor = -1;
        }
        player.drawScreenTint();
        DialogScene scene10 = scene;
        if (GameScreen.getFlag(13) != 0 && scene10.bannerShown) {
            // Only pendingAction 0 passes this test, so a new set of three spin points is picked
            // once per 13-frame cycle. The loops retry until the three indices into spinXs all
            // differ.
            if (scene10.pendingAction < 4 && scene10.pendingAction % 4 == 0) {
                DialogScene scene11 = scene10;
                scene10.clearSlots();
                if (scene11.slotIds[0] < 0) {
                    scene11.slotIds[0] = Engine.random(0, scene11.spinXs.length - 1);
                }
                while (scene11.slotIds[1] < 0 || scene11.slotIds[1] == scene11.slotIds[0]) {
                    scene11.slotIds[1] = Engine.random(0, scene11.spinXs.length - 1);
                }
                while (scene11.slotIds[2] < 0 || scene11.slotIds[2] == scene11.slotIds[0] || scene11.slotIds[2] == scene11.slotIds[1]) {
                    scene11.slotIds[2] = Engine.random(0, scene11.spinXs.length - 1);
                }
            }
            for (int index = 0; index < scene10.slotIds.length; index++) {
                if (scene10.slotIds[0] >= 0 && scene10.slotIds[1] >= 0 && scene10.slotIds[2] >= 0) {
                    int spinX = scene10.spinXs[scene10.slotIds[index]];
                    int spinY = scene10.spinYs[scene10.slotIds[index]];
                    int tick = scene10.pendingAction;
                    int rowY = spinY;
                    int colX = spinX;
                    DialogScene scene11 = scene10;
                    Engine.drawTransformed(GameScreen.btnTitle.getImage(20 + tick % 2), Stage.screenX(colX - GameScreen.btnTitle.getImage(20 + tick % 2).getHeight() / 2),
                            Stage.screenY(rowY - GameScreen.btnTitle.getImage(20 + tick % 2).getWidth()), 20, 5);
                    int phase;
                    // Ticks 0 to 2 of every 4 turn the map flash on. Tick 3, 7 or 11 ends it and
                    // clears the slots, which stops drawing until the next pick at 0.
                    if ((phase = tick % 4) < 3) {
                        scene11.map.beginFlash();
                    } else {
                        scene11.map.endFlash();
                        scene11.clearSlots();
                    }
                }
            }
            scene10.pendingAction++;
            // pendingAction cycles 0..12 and wraps to 0.
            if (scene10.pendingAction > 12) {
                scene10.pendingAction = 0;
            }
        }
        DialogScene scene11 = scene;
        if (GameScreen.getFlag(13) <= 0 && scene11.map.showObjects != 0 && Stage.isActive()) {
            for (int index = 0; index < scene11.buttons.length; index++) {
                scene11.buttons[index].drawNameTag();
            }
        }
        player.drawNameTag();
        player.drawPopups();
        player.drawMessages();
        player.drawDialogs();
        DialogScene scene12 = scene;
        if (GameScreen.getFlag(13) != 0) {
            // The clip is set to the scroll box and restored to the full 240x320 screen
            // afterwards. The text starts at scrollBase and rises 1 px per frame until its top
            // reaches viewportTop: with 300 and 200, menuDepth stops at 100.
            Engine.graphics.setClip(0, scene12.viewportTop, 240, scene12.viewportHeight);
            for (int index = 0; index < GameScreen.tipText.lineCount; index++) {
                drawString(GameScreen.tipText.getLine(index), 120, scene12.scrollBase + index * Engine.fontHeight - scene12.menuDepth, 17, scene12.map.nightMode ? 16777215 : 0);
            }
            Engine.graphics.setClip(0, 0, 240, 320);
            if (scene12.scrollBase - scene12.menuDepth > scene12.viewportTop) {
                scene12.menuDepth++;
            }
        }
        DialogScene scene13 = this;
        // While flag 13 is set, only this label is drawn in the bottom-right corner and the HUD is
        // skipped. With fontHeight 12 it sits at x 214, y 307.
        if (GameScreen.getFlag(13) > 0) {
            drawOutlinedString(Engine.graphics, "\u8df3\u8fc7", 240 - (Engine.fontHeight + 1 << 1), 320 - (Engine.fontHeight + 1), 20, 16711680, 16777215);
            return;
        }
        DialogScene scene14 = scene13;
        Engine.graphics.drawImage(GameScreen.btnUi.getImage(17), 0, 0, 20);
        drawBar(36, 7, 16774303, 16728650, Stats.maxHp(player), player.hp, 54);
        drawBar(36, 14, 5416431, 2053012, Stats.maxMp(player), player.mp, 54);
        // At level 60 the bar is drawn full as 1 of 1 instead of reading expTable.
        if (player.level == 60) {
            drawBar(41, 23, 3997530, 42521, 1, 1, 44);
        } else {
            drawBar(41, 23, 3997530, 42521, ItemEffects.expTable[player.level], player.exp, 44);
        }
        if (player.badgeType != 0) {
            // Image 7 holds three equal frames. badgeType 1..3 picks one, and 0 draws none.
            Engine.drawRegion(GameScreen.btnUi.getImage(7), 8, 10, GameScreen.btnUi.getImage(7).getWidth() / 3 * (player.badgeType - 1), 0, GameScreen.btnUi.getImage(7).getWidth() / 3,
                    GameScreen.btnUi.getImage(7).getHeight());
        }
        // The digit strip is cut into 12 equal cells. A single-digit level is shifted right to
        // stay aligned.
        drawNumber(GameScreen.btnUi.getImage(16), player.level, 30 + (player.level < 10 ? GameScreen.btnUi.getImage(16).getWidth() / 10 - 1 : 0), 22, GameScreen.btnUi.getImage(16).getWidth() / 12,
                GameScreen.btnUi.getImage(16).getHeight(), GameScreen.btnUi.getImage(16).getWidth() / 12);
        player.drawBuffIcons();
        DialogScene scene15 = scene13;
        if (Stage.isActive() && scene15.dirty2) {
            int panelX = 240 - GameScreen.btnUi.getImage(15).getWidth();
            Engine.graphics.drawImage(GameScreen.btnUi.getImage(15), panelX, 0, 20);
            drawNumber(GameScreen.btnUi.getImage(16), scene15.pendingCount, panelX + 14 + (scene15.pendingCount < 10 ? GameScreen.btnUi.getImage(16).getWidth() / 12 : 0), 22,
                    GameScreen.btnUi.getImage(16).getWidth() / 12, GameScreen.btnUi.getImage(16).getHeight(), GameScreen.btnUi.getImage(16).getWidth() / 12);
            if (scene15.kind != 0) {
                Engine.drawRegion(GameScreen.btnUi.getImage(7), panelX + 8, 4, GameScreen.btnUi.getImage(7).getWidth() / 3 * (scene15.kind - 1), 0, GameScreen.btnUi.getImage(7).getWidth() / 3,
                        GameScreen.btnUi.getImage(7).getHeight());
            }
            drawBar(panelX + 26, 23, 16774303, 16728650, scene15.goldCount, scene15.ownedCount, 81);
            drawString(scene15.playerName, panelX + 66, 2, 17, 15128470);
        }
        player.drawHudExtras();
        if (player.alertTimer > 0 && scene13.animFrame < 4) {
            Engine.graphics.drawImage(GameScreen.btnUi.getImage(0), 0, 277, 20);
        }
        DialogScene scene16 = scene13;
        int width = GameScreen.btnUi.getImage(9).getWidth();
        int height = GameScreen.btnUi.getImage(9).getHeight();
        Engine.graphics.drawImage(GameScreen.btnUi.getImage(9), 240 - width, 320 - height, 20);
        scene16.cellWidth = GameScreen.btnUi.getImage(16).getWidth() / 12;
        scene16.cellHeight = GameScreen.btnUi.getImage(16).getHeight();
        if (ItemBag.quota1 > 0) {
            scene16.drawNumberColored(GameScreen.btnUi.getImage(16), ItemBag.quota1, 240 - width, 320 - scene16.cellWidth - 2, scene16.cellWidth, scene16.cellHeight, scene16.cellWidth, 16777215);
        }
        if (ItemBag.quota2 > 0) {
            scene16.drawNumberColored(GameScreen.btnUi.getImage(16), ItemBag.quota2, 240 - width + width / 2, 320 - scene16.cellHeight - 2, scene16.cellWidth, scene16.cellHeight, scene16.cellWidth,
                    16777215);
        }
        // flashLeft and flashRight highlight the left or right half of the button image for that
        // many frames, counting down one per frame.
        if (scene16.flashLeft > 0) {
            Engine.drawRegion(GameScreen.btnUi.getImage(10), 240 - width, 320 - height, 0, 0, width / 2, height);
            scene16.flashLeft--;
        }
        if (scene16.flashRight > 0) {
            Engine.drawRegion(GameScreen.btnUi.getImage(10), 240 - width + width / 2, 320 - height, width / 2, 0, width / 2, height);
            scene16.flashRight--;
        }
        DialogScene scene17 = scene13;
        scene13.iconSize = GameScreen.lastImageBank2.getImage(0).getWidth();
        scene17.iconX = 1;
        scene17.iconY = 320 - scene17.iconSize - 1;
        int total = 0;
        for (int slot = 0; slot < 3; slot++) {
            int count;
            // Slot id -1 is an empty slot. It is filled black and counts as 0 charge for the
            // border colour.
            if (Skills.slots[slot] == -1) {
                count = 0;
                Engine.graphics.setColor(0);
                Engine.graphics.fillRect(scene17.iconX + (scene17.iconSize + 2) * slot, scene17.iconY, scene17.iconSize, scene17.iconSize);
            } else {
                count = Skills.charge[Skills.slots[slot]];
                int max = Skills.chargeMax[Skills.slots[slot]];
                if (Skills.charge[Skills.slots[slot]] == Skills.chargeMax[Skills.slots[slot]]) {
                    Engine.graphics.drawImage(GameScreen.lastImageBank2.getImage(0 + Skills.slots[slot]), scene17.iconX + (scene17.iconSize + 2) * slot, scene17.iconY, 20);
                } else {
                    Engine.graphics.drawImage(GameScreen.lastImageBank2.getShaded(0 + Skills.slots[slot], (byte) 127), scene17.iconX + (scene17.iconSize + 2) * slot, scene17.iconY, 20);
                    // A partly charged slot draws the shaded icon, then the unshaded icon from row
                    // iconSize*count/max downward. For example, iconSize 24, charge 6 and max 8
                    // start the unshaded part 18 px down. This runs only when charge differs from
                    // chargeMax, so chargeMax must not be 0 there.
                    Engine.drawRegion(GameScreen.lastImageBank2.getImage(0 + Skills.slots[slot]), scene17.iconX + (scene17.iconSize + 2) * slot, scene17.iconY + scene17.iconSize * count / max, 0,
                            scene17.iconSize * count / max, scene17.iconSize, scene17.iconSize);
                }
            }
            // Two nested rectangles form each slot's border. A flash timer is decremented once per
            // rectangle, so it runs down two steps per frame: a timer of 10 shows a white border
            // for 5 frames.
            for (int edge = 0; edge < 2; edge++) {
                if (scene17.flashTimers[slot] > 0) {
                    Engine.graphics.setColor(16777215);
                    scene17.flashTimers[slot]--;
                } else {
                    Graphics graphics;
                    int color;
                    if (count > 0) {
                        graphics = Engine.graphics;
                        color = 9474191;
                    } else {
                        graphics = Engine.graphics;
                        color = edge == 1 ? 14009227 : 10777684;
                    }
                    graphics.setColor(color);
                }
                Engine.graphics.drawRect(scene17.iconX - 1 + edge + (scene17.iconSize + 2) * slot, scene17.iconY - 1 + edge, scene17.iconSize - (edge << 1),
                        scene17.iconSize + 1 - (edge << 1));
            }
        }
        // key labels '*', '0' and '#' under the three skill slots
        Image image = GameScreen.btnUi.getShaded(16, scene17.flashTimers[0] > 0 ? (byte) 23 : (byte) 127);
        int baseX = scene17.iconX;
        int step = scene17.iconSize + 2;
        drawKeyHint(image, 42, baseX + 0, scene17.iconY, 16045733);
        drawKeyHint(GameScreen.btnUi.getShaded(16, scene17.flashTimers[1] > 0 ? (byte) 23 : (byte) 127), 48, scene17.iconX + (scene17.iconSize + 2), scene17.iconY, 16045733);
        drawKeyHint(GameScreen.btnUi.getShaded(16, scene17.flashTimers[2] > 0 ? (byte) 23 : (byte) 127), 35, scene17.iconX + (scene17.iconSize + 2 << 1), scene17.iconY, 16045733);
    }

    private void swapGraphics() {
        bufferGraphics = Engine.graphics;
        Engine.graphics = savedGraphics;
    }

    private void drawBufferedImage(int x, int y) {
        // Assigns before testing, so Engine.graphics becomes bufferGraphics even when that is
        // null. After swapGraphics, this leaves Engine.graphics as it was before the swap.
        if ((Engine.graphics = bufferGraphics) == null) {
            return;
        }
        Engine.graphics.drawImage(bufferImage, x, y, 20);
    }

    private void drawMinimap() {
        // Each grid cell becomes 2 minimap pixels. World positions are divided by 12 and doubled,
        // so x 120 maps to 20 px from the origin. A grid 40 cells wide gives mapW 80 and originX
        // 80.
        int originX = (240 - (map.grid[0].length << 1)) / 2;
        int originY = (320 - (map.grid.length << 1)) / 2 + Engine.fontHeight;
        int mapW = map.grid[0].length << 1;
        int mapH = map.grid.length << 1;
        int boxW = mapW + 20;
        int boxX = originX - 10;
        // The box widens to fit the stage name at fontHeight+1 per character and is recentred when
        // it does.
        if (boxW < Stage.names[GameScreen.getFlag(3)].length() * (Engine.fontHeight + 1)) {
            boxW = Stage.names[GameScreen.getFlag(3)].length() * (Engine.fontHeight + 1);
            boxX = (240 - boxW) / 2;
        }
        Engine.graphics.setColor(10244887);
        Engine.graphics.fillRect(boxX, originY - 10 - Engine.fontHeight, boxW, mapH + 20 + Engine.fontHeight);
        // swapGraphics must come directly before drawBufferedImage, which draws the buffered map
        // image at the minimap origin.
        swapGraphics();
        drawBufferedImage(originX, originY);
        drawString(Stage.names[GameScreen.getFlag(3)], 120, originY - 10 - Engine.fontHeight + 2, 17, 16777215);
        for (int ci = 0; ci < choiceCount; ci++) {
            Engine.graphics.setColor(13390591);
            Engine.graphics.fillRect(originX + (choices[ci].x / 12 << 1) + 1, originY + (choices[ci].y / 12 << 1) + 1, 3, 3);
            int kindCode = choices[ci].type;
            int special;
            switch (MapItem.primaryMarks[kindCode]) {
                case 1:
                case 2:
                case 3:
                    special = 1;
                    break;
                default:
                    switch (MapItem.secondaryMarks[kindCode]) {
                        case 1:
                        case 2:
                        case 3:
                            special = 1;
                            break;
                        default:
                            special = 0;
                            break;
                    }
                    break;
            }
            // cursorX cycles 0..4. Special items are outlined only on steps 3 and 4 and the player
            // dot is drawn on steps 0 to 3, so both blink at different phases.
            if (special != 0 && cursorX > 2) {
                Engine.graphics.setColor(1820690);
                Engine.graphics.drawRect(originX + (choices[ci].x / 12 << 1), originY + (choices[ci].y / 12 << 1), 4, 4);
            }
        }
        for (int ci = 0; ci < map.portalCount; ci++) {
            // On stages 35 and 36, a portal whose own flag equals 1 is not drawn.
            switch (GameScreen.getFlag(3)) {
                case 35:
                case 36:
                    if (GameScreen.getFlag(Stage.flagBase[GameScreen.getFlag(3)] + ci) != 1) {
                        break;
                    }
                    continue;
                default:
                    break;
            }
            Engine.graphics.setColor(658160);
            Engine.graphics.fillRect(originX + (map.portalXs[ci] / 12 << 1), originY + (map.portalYs[ci] / 12 << 1), 4, 4);
        }
        if (cursorX < 4) {
            Engine.graphics.setColor(13697024);
            int playerX;
            int playerY;
            Engine.graphics.fillRect(originX + ((playerX = player.posX) / 12 << 1), originY + ((playerY = player.posY) / 12 << 1), 4, 4);
        }
        cursorX++;
        cursorX %= 5;
    }

    /**
     * Sets a one-frame flag that the next updateCamera consumes and clears.
     */
    public static void markCameraDirty() {
        if (!cameraDirty) {
            cameraDirty = true;
        }
    }

    public final void enableUpdates() {
        blinking = true;
    }

    public final void disableUpdates() {
        blinking = false;
    }

    public final void updateCamera() {
        // A locked camera also skips the layer scrolling, so lastCameraX and lastCameraY keep
        // their old values.
        if (lockCamera) {
            return;
        }
        // Centres the player on the 240x320 screen, raised by half their height, and shifted 3 px
        // up for one frame after markCameraDirty.
        animFrame3 = player.posX - 120;
        cameraY = player.posY - 160 - player.height / 2 - (cameraDirty ? 3 : 0);
        if (animFrame3 < 0) {
            animFrame3 = 0;
        }
        if (cameraY < 0) {
            if (cameraDirty) {
                cameraY = -3;
            } else {
                cameraY = 0;
            }
        }
        // The upper clamps run after the lower ones, so a map narrower than 240 gives a negative
        // camera x. For example, a width of 200 gives -40.
        if (animFrame3 > map.width - 240) {
            animFrame3 = map.width - 240;
        }
        // The 3 px offset flips at the bottom edge: a dirty frame clamps to height-320, and
        // otherwise to 3 px less.
        if (cameraY > map.height - 320) {
            if (cameraDirty) {
                cameraY = map.height - 320;
            } else {
                cameraY = map.height - 320 - 3;
            }
        }
        // The dirty flag lasts exactly one update.
        cameraDirty = false;
        // The layer is scrolled by the change since the last update, so lastCameraX and
        // lastCameraY must track every applied position.
        map.layer.scrollX(animFrame3 - lastCameraX);
        map.layer.scrollY(cameraY - lastCameraY);
        lastCameraX = animFrame3;
        lastCameraY = cameraY;
    }

    /**
     * Draws the image four times around (x, y), plain, mirrored, flipped and rotated, with each
     * copy overlapping the next by cornerInset pixels. Image 11 is used when flag is true,
     * otherwise image 10.
     */
    public static void drawBorderedImage(int x, int y, boolean flag) {
        imageWidth2 = GameScreen.canvas.getImage(flag ? 11 : 10).getWidth();
        imageHeight2 = GameScreen.canvas.getImage(flag ? 11 : 10).getHeight();
        Engine.graphics.drawImage(GameScreen.canvas.getImage(flag ? 11 : 10), x, y, 20);
        Engine.drawMirrored(GameScreen.canvas.getImage(flag ? 11 : 10), x - imageWidth2 + cornerInset, y, 20);
        Engine.drawFlipped(GameScreen.canvas.getImage(flag ? 11 : 10), x, y - imageHeight2 + cornerInset, 20);
        Engine.drawRotated(GameScreen.canvas.getImage(flag ? 11 : 10), x - imageWidth2 + cornerInset, y - imageHeight2 + cornerInset, 3);
    }

    /**
     * With flag true the limit is the count held of the selected item's type. Otherwise it is the
     * room left under 99, capped by what money buys: with 90 held, 500 money and price 100, the
     * limit is min(9, 5) = 5. Shop.prices must be nonzero.
     */
    private void handleQuantityKeys(boolean flag) {
        int max = 0;
        if (flag) {
            switch (ItemBag.itemIds[slotTypes[this.currentIndex]]) {
                case 1:
                    max = ItemBag.quota1;
                    break;
                case 2:
                    max = ItemBag.quota2;
                    break;
                case 3:
                    max = ItemBag.quota3;
                    break;
                default:
                    break;
            }
        } else {
            switch (this.currentIndex) {
                case 0:
                    max = 99 - ItemBag.quota1;
                    break;
                case 1:
                    max = 99 - ItemBag.quota2;
                    break;
                case 2:
                    max = 99 - ItemBag.quota3;
                    break;
                default:
                    break;
            }
            int affordable;
            max = (affordable = player.money / Shop.prices[this.currentIndex]) < max ? affordable : max;
        }
        switch (GameScreen.menuAnswer(Engine.keyCode)) {
            // Cancel resets quantity to 0, while the confirm keys return and keep it.
            case -7:
                {
                    GameScreen.canGoBack();
                    quantity = 0;
                    break;
                }
            case -6:
            case -5:
            case 53:
                {
                    GameScreen.canGoBack();
                    return;
                }
            case -4:
            case 54:
                // Increases clamp to the limit and decreases stop at 1. A limit of 0 therefore
                // still leaves 1 after a decrease.
                quantity++;
                if (quantity > max) {
                    quantity = (byte) max;
                }
                Engine.playSound(GameScreen.chooseFont, false);
                return;
            case -3:
            case 52:
                quantity--;
                if (quantity < 1) {
                    quantity = 1;
                }
                Engine.playSound(GameScreen.chooseFont, false);
                return;
            case -2:
            case 56:
                quantity -= 10;
                if (quantity < 1) {
                    quantity = 1;
                }
                Engine.playSound(GameScreen.chooseFont, false);
                return;
            case -1:
            case 50:
                quantity += 10;
                if (quantity > max) {
                    quantity = (byte) max;
                }
                Engine.playSound(GameScreen.chooseFont, false);
                return;
            default:
                break;
        }
    }
}
