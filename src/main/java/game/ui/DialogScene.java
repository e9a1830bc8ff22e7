package game.ui;

import engine.core.gfx.Screen;
import engine.core.gfx.Text;
import engine.core.world.FieldState;
import engine.core.world.MapData;

import game.Actor;
import game.Choice;
import game.item.ItemBag;
import game.ItemEffects;
import game.ItemText;
import game.Quest;
import game.Stats;
import game.Storage;

import state.Flags;
import state.Menu;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scene controller: switches between scenes, runs the field update and moves the camera.
public final class DialogScene {
    private Calendar calendar;
    public static int itemCount;
    private int previousScene;
    private int cursor;
    private int cursorX;
    private int animTick2;
    public static GameScreen gameState;
    public MapData map;
    public static ItemEffects player;
    public Actor[] buttons;
    public Choice[] choices;
    public static int choiceCount = 0;
    private int itemTotal;
    public static boolean paused;
    private int hudOffset;
    public int currentIndex;
    private int selectedIndex;
    private static boolean cameraDirty;
    private boolean dirty;
    public static int flashColor;
    private int lastAction;
    private Actor itemList;
    public static int animFrame3;
    public static int cameraY;
    private int[] slotOrder;
    private String categoryNames;
    private int charge;
    private static String[] lines = null;
    private static String hintText = null;
    private static String headerText = null;
    private static String footerText = null;
    private static int animStep;
    private static int animPhase;
    private byte[] frameBytes;
    public byte itemCount2;
    private int itemCursor;
    private byte[] rawBytes;
    private byte equipState;
    private int cursorIndex;
    private static String[] attributeLabels = {"\u7b49\u7ea7\uff1a", "\u5c5e\u6027\uff1a", "\u8840\uff1a", "\u6cd5\uff1a",
            "\u653b\uff1a", "\u9632\uff1a", "\u7ecf\u9a8c\uff1a"};
    private final int iconWidth;
    private int rankLevel;
    public byte quantity;
    private int[] allocatedPoints;
    private int flashLeft;
    private int flashRight;
    private int[] flashTimers;
    private int animFrame;
    public boolean firstFrame;
    public int flashTimer;
    public boolean dirty2;
    private String playerName;
    private byte kind;
    private int ownedCount;
    private int goldCount;
    private int pendingCount;
    private Menu menu;
    private int blinkPhase;
    private int animFrame2;
    private int actionReady;
    private int pageIndex;
    private int pageKind;
    private boolean sliding;
    private int segmentStart;
    private int byteOffset;
    private byte[] cacheBytes;
    private String pageText;
    private Text pageBook;
    private boolean sceneReady;
    private Choice tempChoice;
    private boolean lockCamera;
    private int moveSpeed;
    private int moveTicks;
    private int moveDx;
    private int moveDy;
    private int hoveredCell;
    private int arrowX;
    private int arrowY;
    private int iconSize;
    private int charWidth;
    private int rowY;
    private Image tempImage;
    private int imageWidth;
    private int imageHeight;
    private int viewportHeight;
    private int viewportTop;
    private int scrollBase;
    private int animTick;
    private boolean bannerShown;
    private boolean active;
    private int bannerX;
    private int bannerOffset;
    private int bannerDrawX;
    private int bannerDrawY;
    private int pendingAction;
    private final int[] spinXs;
    private final int[] spinYs;
    private int[] slotIds;
    public static int lastImageBank;
    private int boxHeight;
    private final int[][] buttonPositions;
    private final int[] branchTable;
    private int failCounter;
    private int popupHeight;
    private String messageText;
    private int menuDepth;
    private int textLineCount;
    private int lineHeight;
    private int boxHeightSmall;
    private int frameIdx;
    private int footerHeight;
    private int buttonRowHeight;
    private int footerY;
    private int iconId;
    private int badgeValue;
    private int blinkTick;
    private static Vector wordBuffer = null;
    private int digitCount;
    private int absValue;
    private int dotPhase;
    private static Image bufferImage;
    private static Graphics savedGraphics;
    private Graphics bufferGraphics;
    private boolean blinking;
    private int blinkCount;
    private static int lastCameraX;
    private static int lastCameraY;
    private static int imageWidth2;
    private static int imageHeight2;
    private static int cornerInset = 3;
    private boolean awaitingInput;
    private int cellWidth;
    private int cellHeight;
    private int iconX;
    private int iconY;
    public boolean active2;
    private int chosenIndex;
    private int elapsedFrames;
    private String[] lines2;
    private int cartFrame;
    private int[] cartPos;
    private int highlightColor;
    boolean dirty3;
    private String extraHint;
    private Vector itemVector;

    public DialogScene(GameScreen gameScreen) {
        this.active2 = false;
        this.choices = new Choice[10];
        this.previousScene = -1;
        this.cursor = -1;
        this.selectedIndex = 0;
        this.itemCount2 = (byte) 0;
        // Slot order used when listing equipment slots.
        this.slotOrder = new int[]{7, 8, 0, 1, 2};
        this.categoryNames = "\u9053\u5177\u8863\u670d\u6b66\u5668\u9970\u54c1\u978b\u5b50";
        this.allocatedPoints = new int[4];
        this.flashTimers = new int[3];
        this.firstFrame = true;
        this.segmentStart = 0;
        this.byteOffset = 0;
        this.cacheBytes = null;
        this.pageText = null;
        this.sceneReady = true;
        this.moveSpeed = 4;
        this.moveTicks = 0;
        this.arrowX = 0;
        this.arrowY = 0;
        this.viewportHeight = 280;
        this.viewportTop = 200;
        this.scrollBase = 300;
        this.bannerX = 231;
        this.bannerOffset = 0;
        this.bannerDrawX = this.bannerX + 30;
        this.bannerDrawY = 25;
        this.spinXs = new int[]{164, 179, 224, 293, 357, 356};
        this.spinYs = new int[]{40, 107, 166, 152, 150, 77};
        this.slotIds = new int[3];
        this.boxHeight = 60;
        this.buttonPositions = new int[][]{new int[]{20, 270}, new int[]{120, 270}, new int[]{20, 295}, new int[]{120, 295}};
        this.branchTable = new int[]{6, 24, 0, 34, 13};
        this.popupHeight = 60;
        this.lineHeight = Screen.fontHeight + 5;
        this.boxHeightSmall = 45;
        this.footerHeight = 50;
        this.buttonRowHeight = Screen.fontHeight + 2;
        // With a footer of 50 this gives 160 - 50 + 5 = 115.
        this.footerY = 160 - this.footerHeight + 5;
        this.lines2 = new String[0];
        this.cartPos = new int[2];
        this.highlightColor = 16711680;
        this.itemVector = new Vector();
        gameState = gameScreen;
        // Only queues scene 3. Applying it builds the map and player and then queues the field
        // scene 1.
        this.requestScene(3);
        this.calendar = Calendar.getInstance();
        this.frameBytes = new byte[50];
        this.iconWidth = 9;
    }

    public final void applyPendingScene() {
        // cursor holds the pending scene and -1 means nothing is queued; itemCount holds the
        // current scene and previousScene the one just left.
        if (cursor < 0) {
            return;
        }
        // The old value is kept before itemCount is overwritten, because the release and setup
        // steps both compare against previousScene.
        previousScene = itemCount;
        itemCount = cursor;
        cursor = -1;
        // When sceneReady is false, the index still changes but neither the release step nor the
        // setup step runs; the flag is set back to true so that the next request is handled in
        // full.
        if (!sceneReady) {
            sceneReady = true;
            return;
        }
        cursorX = 0;
        animTick2 = 0;
        // release what the scene being left held
        switch (previousScene) {
            case 2: {
                DialogScene.bufferImage = null;
                this.bufferGraphics = null;
                savedGraphics = null;
                System.gc();
                break;
            }
            case 6: {
                itemVector.removeAllElements();
                System.gc();
                break;
            }
            case 9: {
                GameScreen.shopText = null;
                GameScreen.menuText = null;
                break;
            }
            case 35: {
                // Re-entering scene 35 from itself keeps pageBook and flag 109; only a move to
                // another scene clears them.
                if (previousScene != itemCount) {
                    pageBook = null;
                    GameScreen.setFlag(109, 0);
                }
                break;
            }
            default:
                break;
        }
        switch (itemCount) {
            case 1: {
                return;
            }
            case 2: {
                // The overview map uses 2 pixels per cell and is centred on a 240x320 screen. For
                // example, 50 columns give a width of 100 and left = (240 - 100) / 2 = 70.
                int left = (240 - (map.walls[0].length << 1)) / 2;
                int top = (320 - (map.walls.length << 1)) / 2;
                int mapWidth = map.walls[0].length << 1;
                int mapHeight = map.walls.length << 1;
                DialogScene.bufferImage = Image.createImage(mapWidth, mapHeight);
                DialogScene.savedGraphics = DialogScene.bufferImage.getGraphics();
                DialogScene.savedGraphics.setFont(Screen.font);
                this.bufferGraphics = null;
                this.swapGraphics();
                Screen.graphics.setColor(10244887);
                // Fills start at 0,0 and span only mapWidth x mapHeight; the centring offset is
                // applied only when the buffer is drawn at left, top.
                Screen.graphics.fillRect(0, 0, mapWidth, mapHeight);
                Screen.graphics.setColor(16772769);
                for (int row = 0; row < map.walls.length; ++row) {
                    for (int col = 0; col < map.walls[0].length; ++col) {
                        // Wall cells keep the background colour, and only open cells get a 2x2
                        // block.
                        if (map.walls[row][col]) continue;
                        Screen.graphics.fillRect(col << 1, row << 1, 2, 2);
                    }
                }
                this.drawBufferedImage(left, top);
                return;
            }
            case 3: {
                map = new MapData(this);
                player = new ItemEffects(this, 0, 0, (byte) 0);
                // The map and player are built here, but scene 1 only takes effect on a later
                // call, because requestScene just queues it.
                this.requestScene(1);
                return;
            }
            case 4: {
                if (previousScene == 30) {
                    rawBytes = null;
                }
                this.clearDeltas();
                currentIndex = 0;
                if (previousScene == 1) {
                    FieldState.leave();
                    // When the field is left while a trigger is active, the menu opens on entry 1
                    // instead of 0.
                    if (player.trigger > 0) {
                        currentIndex = 1;
                        return;
                    }
                }
                break;
            }
            case 5: {
                if (previousScene == 4 || previousScene == 6) {
                    currentIndex = 0;
                }
                this.showItemInfo((byte) currentIndex);
                return;
            }
            case 6: {
                if (previousScene == 5 || previousScene == 7) {
                    currentIndex = 0;
                }
                this.showEquipInfo(currentIndex);
                return;
            }
            case 7: {
                currentIndex = 0;
                this.showTreasureText(currentIndex);
                return;
            }
            case 8: {
                if (previousScene == 7 || previousScene == 9) {
                    currentIndex = 0;
                }
                this.buildMagicInfo();
                return;
            }
            case 9: {
                currentIndex = 0;
                // A load failure is ignored, so menuText and shopText can stay null after this
                // scene is entered.
                try {
                    GameScreen.menuText = new Text(GameScreen.textBank.load(19));
                    GameScreen.shopText = new Text(GameScreen.textBank.load(18));
                }
                catch (Exception exception) {
                }
                // Flag 1 values 4 to 15 map to flag minus 2, for example 7 gives 5. Values 16 and
                // 17 share 14, and 18 and 19 give 15 and 16. Values 0 to 3 check two prerequisites
                // and quest 0 first, and any other value leaves selectedIndex unchanged.
                switch (GameScreen.getFlag(1)) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: {
                        if (GameScreen.getFlag(10) == 0 && Choice.stages[1] == 3) {
                            selectedIndex = 17;
                            break;
                        }
                        if (GameScreen.getFlag(9) == 0 && Choice.stages[0] == 3) {
                            selectedIndex = 18;
                            break;
                        }
                        if (Quest.isComplete((byte) 0)) {
                            selectedIndex = 1;
                            break;
                        }
                        selectedIndex = 0;
                        break;
                    }
                    case 4: {
                        selectedIndex = 2;
                        break;
                    }
                    case 5: {
                        selectedIndex = 3;
                        break;
                    }
                    case 6: {
                        selectedIndex = 4;
                        break;
                    }
                    case 7: {
                        selectedIndex = 5;
                        break;
                    }
                    case 8: {
                        selectedIndex = 6;
                        break;
                    }
                    case 9: {
                        selectedIndex = 7;
                        break;
                    }
                    case 10: {
                        selectedIndex = 8;
                        break;
                    }
                    case 11: {
                        selectedIndex = 9;
                        break;
                    }
                    case 12: {
                        selectedIndex = 10;
                        break;
                    }
                    case 13: {
                        selectedIndex = 11;
                        break;
                    }
                    case 14: {
                        selectedIndex = 12;
                        break;
                    }
                    case 15: {
                        selectedIndex = 13;
                        break;
                    }
                    case 16: 
                    case 17: {
                        selectedIndex = 14;
                        break;
                    }
                    case 18: {
                        selectedIndex = 15;
                        break;
                    }
                    case 19: {
                        selectedIndex = 16;
                        break;
                    }
                    default:
                        break;
                }
                // The extra 1 counts an entry that is always listed in addition to the unlocked
                // choices.
                itemTotal = 1 + Choice.countUnlocked();
                return;
            }
            case 10: {
                currentIndex = 0;
                return;
            }
            case 12: {
                return;
            }
            case 13: {
                if (previousScene != 14) {
                    lastAction = 0;
                    return;
                }
                break;
            }
            case 14: {
                // hintText is cleared first so that appendInfo builds on an empty text and not on
                // the previous item's text. The result is split at '|' into lines 160 wide.
                DialogScene.hintText = null;
                this.appendInfo(ItemText.names[this.currentItemId()]);
                this.appendInfo(ItemText.details[this.currentItemId()]);
                DialogScene.lines = splitText(hintText, '|', 160);
                return;
            }
            case 16: 
            case 17: {
                Screen.clearKeys();
                if (itemCount == 17 && previousScene == 12) {
                    rankLevel = ItemBag.quota3;
                }
                // Coming back from scene 18 or 25 keeps the filtered list and cursor; any other
                // entry rebuilds both.
                if (previousScene != 18 && previousScene != 25) {
                    itemCursor = 0;
                    this.clearOrder();
                    for (int i3 = 0; i3 < ItemBag.count; ++i3) {
                        // Only bag entries with ids 11 to 14 and no slot flag are listed.
                        // frameBytes stores their bag indices and itemCount2 counts them, so both
                        // fit in a byte.
                        if (ItemBag.itemIds[i3] < 11 || ItemBag.itemIds[i3] > 14 || ItemBag.slotFlags[i3]) continue;
                        frameBytes[itemCount2] = (byte) i3;
                        itemCount2 = (byte) (itemCount2 + 1);
                    }
                    this.showItemInfo(frameBytes[itemCursor]);
                    return;
                }
                break;
            }
            case 19: {
                cursorIndex = 0;
                this.showItemInfo(frameBytes[cursorIndex]);
                return;
            }
            case 21: {
                // Returning from scene 20 must not apply the item a second time.
                if (previousScene != 20) {
                    ItemBag.applyItem(frameBytes[cursorIndex]);
                }
                this.showEquipInfo(currentIndex);
                // Applying an item can push hp or mp past the maximums, so both are clamped after
                // the equipment view is refreshed.
                if (player.hp > Stats.maxHp(player)) {
                    player.hp = Stats.maxHp(player);
                }
                if (player.mp > Stats.maxMp(player)) {
                    player.mp = Stats.maxMp(player);
                    return;
                }
                break;
            }
            case 24: 
            case 26: 
            case 43: 
            case 46: 
            case 57: 
            case 58: 
            case 59: 
            case 60: 
            case 61: {
                // These scenes share one page state, which starts unsliding at frame 11 with flag
                // 8 cleared.
                sliding = false;
                animFrame2 = 11;
                pageKind = 0;
                elapsedFrames = 0;
                GameScreen.setFlag(8, 0);
                return;
            }
            case 27: {
                Screen.clearKeys();
                if (previousScene != 28 && previousScene != 29) {
                    currentIndex = 0;
                    charge = 0;
                    this.buildEquipInfo();
                    return;
                }
                break;
            }
            case 28: 
            case 31: {
                // Buy and sell quantities always start at 1.
                quantity = (byte) 1;
                return;
            }
            case 30: {
                Screen.clearKeys();
                if (previousScene == 26) {
                    currentIndex = 0;
                }
                this.resetOrder();
                this.collectSellable();
                this.refreshDetail();
                return;
            }
            case 32: {
                GameScreen.MENU_NONE = GameScreen.MENU_FIRST;
                return;
            }
            case 33: {
                GameScreen.MENU_NONE = GameScreen.MENU_SECOND;
                GameScreen.selectB = 0;
                return;
            }
            case 34: {
                GameScreen.selectB = 0;
                GameScreen.MENU_NONE = GameScreen.MENU_FOURTH;
                return;
            }
            case 35: {
                if (previousScene == 1) {
                    return;
                }
                // Until storage is ready, entering this scene diverts to enterStage.
                if (!Storage.isReady()) {
                    GameScreen.enterStage();
                    return;
                }
                break;
            }
            case 36: {
                menuDepth = 0;
                this.textLineCount = Text.wrap(messageText, 170, 6)[0];
                return;
            }
            case 37: {
                GameScreen.showMessage("\u4fdd\u5b58\u4e2d\u2026\u2026");
                return;
            }
            case 38: {
                GameScreen.showMessage("\u4fdd\u5b58\u6210\u529f");
                return;
            }
            case 39: {
                failCounter = 0;
                break;
            }
            case 40: {
                GameScreen.showMessage("\u91d1\u94b1\u51cf\u534a");
                return;
            }
            case 49: {
                // Flag 1 values 0 to 3 show a hint for a missing prerequisite, and every other
                // value shows the generic message.
                switch (GameScreen.getFlag(1)) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: {
                        if (GameScreen.getFlag(10) == 0 && Choice.stages[1] == 3) {
                            GameScreen.showMessage("\u8bf7\u5148\u5728\u6751\u5185\u5bfb\u627e|\u5546\u4eba|\u8c08\u8bdd");
                            return;
                        }
                        if (GameScreen.getFlag(9) == 0 && Choice.stages[0] == 3) {
                            GameScreen.showMessage("\u8bf7\u5148\u5728|\u6751\u5357|\u62dc\u8bbf|\u94c1\u5320|");
                            return;
                        }
                        GameScreen.showMessage("\u6761\u4ef6\u672a\u8fbe\uff0c\u8be5\u573a\u666f\u5c1a\u672a\u5f00\u653e");
                        return;
                    }
                    default: {
                        GameScreen.showMessage("\u6761\u4ef6\u672a\u8fbe\uff0c\u8be5\u573a\u666f\u5c1a\u672a\u5f00\u653e");
                        return;
                    }
                }
            }
            case 62: {
                GameScreen.showMessage("\u6b64\u9a7f\u7ad9\u7b79\u5efa\u4e2d");
                return;
            }
            default:
                break;
        }
    }

    public final void requestScene(int scene) {
        this.sceneReady = true;
        this.cursor = scene;
    }

    private void refreshNearbyNpcs(boolean bl) {
        // NPCs are not drawn while flag 13 is set or on a map of kind 0.
        if (GameScreen.getFlag(13) > 0) return;
        if (map.kind == 0) return;
        // bl true draws the NPCs whose depth line (posY minus depthOffset) lies below the player,
        // and false draws the rest. Calling both passes around the player draws each NPC exactly
        // once, so overlap follows depth.
        if (bl) {
            for (int i = 0; i < buttons.length; ++i) {
                if (buttons[i].posY - buttons[i].depthOffset <= DialogScene.player.posY) continue;
                buttons[i].beginDraw();
                buttons[i].drawBody(buttons[i].bodyFrame);
                buttons[i].drawOverlay();
                buttons[i].endDraw();
            }
            return;
        }
        for (int i = 0; i < buttons.length; ++i) {
            if (buttons[i].posY - buttons[i].depthOffset > DialogScene.player.posY) continue;
            buttons[i].beginDraw();
            buttons[i].drawBody(buttons[i].bodyFrame);
            buttons[i].drawOverlay();
            buttons[i].endDraw();
        }
    }

    private static void refreshNearbyMonsters(boolean bl) {
        if (GameScreen.effectCount <= 0) return;
        // Uses the same split as the NPC pass, with effectCount limiting the loop; nothing is
        // drawn when the count is zero or negative.
        if (bl) {
            for (int i = 0; i < GameScreen.effectCount; ++i) {
                if (GameScreen.effects[i].posY - GameScreen.effects[i].depthOffset <= player.posY) continue;
                GameScreen.effects[i].beginDraw();
                GameScreen.effects[i].drawBody(GameScreen.effects[i].bodyFrame);
                GameScreen.effects[i].drawOverlay();
                GameScreen.effects[i].endDraw();
            }
            return;
        }
        for (int i = 0; i < GameScreen.effectCount; ++i) {
            if (GameScreen.effects[i].posY - GameScreen.effects[i].depthOffset > player.posY) continue;
            GameScreen.effects[i].beginDraw();
            GameScreen.effects[i].drawBody(GameScreen.effects[i].bodyFrame);
            GameScreen.effects[i].drawOverlay();
            GameScreen.effects[i].endDraw();
        }
    }

    private void refreshNearbyProps(boolean bl) {
        // Props use their type height from Choice.heights as the depth offset, which gives the
        // same front and back split as actors.
        if (bl) {
            for (int i = 0; i < choiceCount; ++i) {
                if (choices[i].posY - Choice.heights[choices[i].type] <= player.posY) continue;
                choices[i].beginDraw();
                choices[i].drawBody();
                choices[i].endDraw();
            }
            return;
        }
        for (int i = 0; i < choiceCount; ++i) {
            if (choices[i].posY - Choice.heights[choices[i].type] > player.posY) continue;
            choices[i].beginDraw();
            choices[i].drawBody();
            choices[i].endDraw();
        }
    }

    public final void updateScene() {
        switch (DialogScene.itemCount) {
            case 1: {
                this.updateControls();
                // The camera pan runs only while locked and ticks remain. onMoveFinished fires
                // once, on the tick that brings moveTicks to zero.
                if (lockCamera && moveTicks > 0) {
                    animFrame3 += moveDx;
                    cameraY += moveDy;
                    moveTicks--;
                    if (moveTicks <= 0) {
                        this.onMoveFinished();
                    }
                }
                // keep actors ordered by depth for drawing
                if (buttons != null) {
                    for (int i = 0; i < buttons.length - 1; ++i) {
                        for (int i1 = i + 1; i1 < buttons.length; ++i1) {
                            if (buttons[i].posY > buttons[i1].posY) {
                                itemList = buttons[i];
                                buttons[i] = buttons[i1];
                                buttons[i1] = itemList;
                            }
                        }
                    }
                }
                for (int i = 0; i < GameScreen.effectCount - 1; ++i) {
                    for (int i1 = i + 1; i1 < GameScreen.effectCount; ++i1) {
                        if (GameScreen.effects[i].posY > GameScreen.effects[i1].posY) {
                            itemList = GameScreen.effects[i];
                            GameScreen.effects[i] = GameScreen.effects[i1];
                            GameScreen.effects[i1] = itemList;
                        }
                    }
                }
                for (int i = 0; i < choiceCount - 1; ++i) {
                    for (int i1 = i + 1; i1 < choiceCount; ++i1) {
                        tempChoice = choices[i];
                        choices[i] = choices[i1];
                        choices[i1] = tempChoice;
                    }
                }
                if (buttons != null) {
                    for (int i = 0; i < buttons.length; ++i) {
                        buttons[i].tick();
                    }
                }
                player.refreshView();
                break;
            }
            default:
                break;
        }
    }

    public final void runFrame() {
        switch (DialogScene.itemCount) {
            case 1: {
                player.handleInput();
                if (buttons != null) {
                    for (int i = 0; i < buttons.length; ++i) {
                        buttons[i].updateState();
                    }
                }
                player.updateFacing();
                if (buttons != null) {
                    for (int i = 0; i < buttons.length; ++i) {
                        buttons[i].updateMove();
                        buttons[i].updateAnimation();
                        buttons[i].updateEffects();
                        buttons[i].updateTimers();
                    }
                }
                player.updateLayer(false);
                player.updateLayer(true);
                player.updateMove();
                player.updateCast();
                player.updateGuard();
                player.updateAttack();
                player.updateAnimation();
                if (buttons != null) {
                    for (int i = 0; i < buttons.length; ++i) {
                        buttons[i].updateAi();
                    }
                }
                if (buttons != null) {
                    for (int i = 0; i < buttons.length; ++i) {
                        buttons[i].updateCollision();
                    }
                }
                player.updateItems();
                player.updateDamage();
                player.updateRegen();
                if (buttons != null) {
                    for (int i = 0; i < buttons.length; ++i) {
                        buttons[i].checkHit();
                    }
                }
                player.checkHit();
                player.updateLevel();
                player.updatePickup();
                // After dirty2 is set, the flash runs until flashTimer passes 25 and then clears
                // itself, which takes 26 frames.
                if (dirty2) {
                    flashTimer++;
                    if (flashTimer > 25) {
                        flashTimer = 0;
                        dirty2 = false;
                    }
                }
                ItemEffects.updateShared();
                if (player.trigger > 0) {
                    // Cycles 0 to 6 only while a trigger is active, and holds its value otherwise.
                    animFrame++;
                    animFrame %= 7;
                }
                for (int i = 0; i < GameScreen.effectCount; ++i) {
                    GameScreen.effects[i].step();
                    GameScreen.effects[i].updateEffects();
                    GameScreen.effects[i].updateTimers();
                }
                // Flag 108 counts field frames.
                GameScreen.setFlag(108, GameScreen.getFlag(108) + 1);
                if (player.mode != 2) {
                    player.idleTicks++;
                }
                if (player.mode != 4) {
                    player.restTicks++;
                }
                if (GameScreen.getFlag(6) > 0) {
                    player.enableAuto();
                } else {
                    player.disableAuto();
                }
                if (player.queuedAction != -1) {
                    player.performAction(player.queuedAction);
                }
                // Once set to a nonzero value, hitFlash climbs each frame and falls back to 0
                // after it passes 4. For example, starting at 1 it shows for four frames.
                if (player.hitFlash > 0) {
                    player.hitFlash++;
                }
                if (player.hitFlash > 4) {
                    player.hitFlash = 0;
                }
                if (buttons != null) {
                    for (int i = 0; i < buttons.length; ++i) {
                        buttons[i].updateStatus();
                    }
                }
                // Flag 11 counts down one per field frame while it is positive.
                if (GameScreen.getFlag(11) > 0) {
                    Flags.values[11]--;
                }
                player.updateStatus();
                player.updateMotion();
                player.updateWeapon();
                player.updateArmor();
                ItemEffects.updateEvents();
                if (player.mode == 1 || player.mode == 0) {
                    player.updateWalk();
                }
                // Trigger 2 is checked only when trigger 0 did not fire, so at most one of them
                // fires per frame.
                if (!this.checkTrigger(0)) {
                    this.checkTrigger(2);
                }
                // While flag 2 is set, the menu state selects the next step: MENU_FIFTH resets the
                // stage and switches to scene 10, and the other states queue scene 33 or 34 or set
                // the player state.
                if (Flags.values[2] != 0) {
                    if (GameScreen.MENU_NONE == GameScreen.MENU_FIFTH) {
                        ItemEffects.resetStage();
                        this.switchScene(10, true);
                    } else {
                        if (GameScreen.MENU_NONE == GameScreen.MENU_FIRST && GameScreen.selectB > 0) {
                            this.requestScene(33);
                            Screen.clearKeys();
                        } else if (GameScreen.MENU_NONE == GameScreen.MENU_FOURTH) {
                            if (GameScreen.selectB >= 2 || GameScreen.menuHits >= 3) {
                                player.setState((byte) 3, true);
                            }
                        } else if (GameScreen.MENU_NONE == GameScreen.MENU_THIRD || GameScreen.selectB >= 2) {
                            this.requestScene(34);
                            Screen.clearKeys();
                        }
                        if (GameScreen.MENU_NONE == GameScreen.MENU_SECOND && GameScreen.menuDelay > 0) {
                            GameScreen.menuDelay--;
                        }
                    }
                }
                for (int i = 0; i < choiceCount; ++i) {
                    choices[i].update();
                    choices[i].animate();
                }
                // The defeat scene is queued only outside flag 2 and flag 13 and on a map of kind
                // other than 0; scene 39 resets failCounter when it is entered.
                if (Flags.values[2] <= 0 && GameScreen.getFlag(13) <= 0 && map.kind != 0 && player.hp <= 0) {
                    this.requestScene(39);
                }
                // Locked actors lose movement every frame, after all updates, so nothing earlier
                // in the frame can give it back.
                if (player.locked) {
                    player.canMove = false;
                }
                if (buttons != null) {
                    for (int i = 0; i < buttons.length; ++i) {
                        if (buttons[i].locked) {
                            buttons[i].canMove = false;
                        }
                    }
                }
                map.update();
                if (blinking) {
                    // cameraDirty is raised only on odd counts, so it happens every other frame
                    // while blinking.
                    if (blinkCount % 2 == 1) {
                        cameraDirty = true;
                    }
                    blinkCount++;
                }
                break;
            }
            default:
                break;
        }
    }

    public final void stopMoving() {
        this.lockCamera = false;
    }

    /**
     * Direction 0 is up, 1 down, 2 left and 3 right, each moving moveSpeed per tick. For example,
     * (3, 10) with speed 4 pans 40 pixels right. Any other direction still locks the camera but
     * keeps the previous deltas.
     */
    public final void startMoving(int direction, int ticks) {
        this.lockCamera = true;
        this.moveTicks = ticks;
        switch (direction) {
            case 0: {
                this.moveDx = 0;
                this.moveDy = -this.moveSpeed;
                break;
            }
            case 1: {
                this.moveDx = 0;
                this.moveDy = this.moveSpeed;
                break;
            }
            case 2: {
                this.moveDx = -this.moveSpeed;
                this.moveDy = 0;
                break;
            }
            case 3: {
                this.moveDx = this.moveSpeed;
                this.moveDy = 0;
                break;
            }
            default:
                break;
        }
        this.menu.reset();
    }
}
