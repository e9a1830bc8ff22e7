/*
 * Runs a screen-based game loop in which currentScene decides what the field, menu, shop,
 * identify, save and dialog code does each frame. requestScene only queues a change, and
 * applyPendingScene later commits it, releasing what the old scene held and running the setup of
 * the new one. For scene 1, updateScene moves the camera and sorts actors by depth, runFrame
 * advances the player, monsters, effects and props, and renderFrame paints the map, actors and
 * HUD. draw and handleInput both switch on currentScene, so each scene has a drawing case and an
 * input case that usually request the next scene. Much of the state is static and shared with
 * GameScreen, ItemBag and the script Menu, and detail text flows from appendInfo through splitText
 * into lines before a page draws it.
 */
package game.ui;

import engine.core.app.GameCanvas;
import engine.core.app.TextBlock;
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

import save.SaveData;
import state.Menu;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import engine.core.world.Resources;
import game.Stage;
import game.ShopItems;
import game.item.SaveableTable;
import game.Quests;
import game.item.AccessoryTable;
import game.item.ArmorTable;
import data.Bank;
import data.Catalog;
import item.ConsumableTable;
import data.Progress;
import game.item.ShoeTable;
import game.item.WeaponTable;
import engine.core.util.GameUtil;
import java.util.Date;
import item.AffixTable;
import item.TaskTable;
import item.TreasureTable;
import game.Card;
import game.item.Platform;
import game.item.WorldMap;
import data.SceneTable;
import game.Boss;
import data.TitleTable;

// Scene controller: switches between scenes, runs the field update and moves the camera.
public final class DialogScene {
    /**
     * Used only by the save case of draw, to stamp the chosen slot with the current month, day,
     * hour and minute.
     */
    private Calendar calendar;
    /**
     * Scene number that draw, handleInput, runFrame and updateScene all switch on. Only
     * applyPendingScene writes it, so a request takes effect when that method runs, not when
     * requestScene is called.
     */
    public static int currentScene;
    /**
     * Scene left by the last committed change. The release switch and many setup cases compare
     * against it to decide whether a cursor is reset or kept.
     */
    private int previousScene;
    /**
     * Queued scene, or -1 when nothing is queued. requestScene and switchScene write it, and a
     * second request before applyPendingScene replaces the first.
     */
    private int pendingScene;
    /**
     * Minimap blink step, cycling 0 to 4 in drawMinimap and reset to 0 on every scene change.
     */
    private int minimapBlink;
    /**
     * Spin counter for the points icon, cycling 0 to 11 in drawPointsIcon; each block of three
     * ticks selects one of four orientations.
     */
    private int spinTick;
    /**
     * Screen object shared by all instances; the constructor overwrites it, and dialogs, state
     * changes and the storage check go through it.
     */
    public static GameScreen gameState;
    public MapData map;
    /**
     * Player object, created in the setup of scene 3. Almost every draw and input path reads it,
     * so scene 3 must run before the field or any menu.
     */
    public static ItemEffects player;
    /**
     * Field actors. Several loops skip them when the array is null, and updateScene keeps them
     * sorted by posY so the draw order follows depth.
     */
    public Actor[] monsters;
    /**
     * Props on the map. Only the first choiceCount entries are live, and updateScene keeps those
     * sorted by posY.
     */
    public Choice[] choices;
    public static int choiceCount = 0;
    /**
     * Rows on the quest page: one main-quest row plus Choice.countUnlocked side rows, set when
     * scene 9 is entered.
     */
    private int questRowCount;
    /**
     * While set, renderFrame fills the screen with colour 0 and draws nothing else.
     */
    public static boolean paused;
    /**
     * Row 0 to 3 of the stat being edited during point allocation, stepped by the up and down keys
     * in scene 4.
     */
    private int allocRow;
    /**
     * Shared cursor whose meaning depends on the scene: menu row, bag index, equip slot, treasure,
     * magic slot, shop row or sell row.
     */
    public int currentIndex;
    private int mainQuestStage;
    /**
     * Raised by shakeCamera or by the blink logic in runFrame, and cleared by the next
     * updateCamera, so each raise shifts the view for one update only.
     */
    private static boolean cameraShake;
    /**
     * True while the stat page is in allocation mode. The confirm keys on row 1 enter it, and
     * applyDeltas leaves it.
     */
    private boolean allocating;
    /**
     * A value of -1 means no flash. renderFrame fills the screen once with any other value and
     * then sets it back to -1.
     */
    public static int flashColor;
    /**
     * Index into Quests.skillOrder for the skill tree. The -1 entries there separate groups, and
     * handleMoveKey steps over them.
     */
    private int skillCursor;
    private Actor tempActor;
    /**
     * World position of the top-left corner of the 240x320 view, set by updateCamera or by the
     * scripted pan in updateScene.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Tab image ids for the five shop tabs, in the same order as the two-character names in
     * categoryNames.
     */
    private int[] slotOrder;
    /**
     * Five two-character category names, read by drawTabPage at characters 2 * shopTab and 2 *
     * shopTab + 1.
     */
    private String categoryNames;
    /**
     * Shop tab 0 to 4. Tab 0 lists three consumables, and tabs 1 to 4 list gear in groups of four
     * per row; the purchase code is in handleInput case 27.
     */
    private int shopTab;
    /**
     * Wrapped detail lines made by splitText from hintText. Every page drawer loops over it, so it
     * must be set before such a page draws.
     */
    private static String[] lines = null;
    /**
     * Detail text built by appendInfo, with pieces joined by '|'. Builders set it to null first so
     * the first piece carries no separator.
     */
    private static String hintText = null;
    /**
     * Title and subtitle of the item detail pane, drawn by drawItemDetail, drawEquipPage and
     * drawTabPage.
     */
    private static String headerText = null;
    private static String footerText = null;
    /**
     * Outline and body colours for headerText, set alongside it from the item kind and equipment
     * grade.
     */
    private static int headerOutline;
    private static int headerColor;
    /**
     * Bag indices of the entries shown in the identify and replace lists. Entries are -1 after
     * clearOrder, and there is room for 50.
     */
    private byte[] filteredSlots;
    /**
     * Number of valid entries at the front of filteredSlots.
     */
    public byte filteredCount;
    /**
     * Cursor into filteredSlots for the identify lists of scenes 16 and 17.
     */
    private int itemCursor;
    /**
     * Bag indices of sellable entries. resetOrder sizes it to ItemBag.count, and collectSellable
     * fills it.
     */
    private byte[] sellSlots;
    private byte sellCount;
    /**
     * Cursor into filteredSlots for the replace list of scene 19.
     */
    private int cursorIndex;
    /**
     * Seven labels for the stat page, drawn by drawStatPage; the first two sit at x 100 and the
     * rest at x 56, 18 px apart.
     */
    private static String[] attributeLabels = {"\u7b49\u7ea7\uff1a", "\u5c5e\u6027\uff1a", "\u8840\uff1a", "\u6cd5\uff1a",
            "\u653b\uff1a", "\u9632\uff1a", "\u7ecf\u9a8c\uff1a"};
    /**
     * Pixels per digit used when right-aligning numbers beside a badge.
     */
    private final int iconWidth;
    /**
     * Identify uses still available while scene 17 is open, copied from ItemBag.identifyItemCount
     * on entry from scene 12.
     */
    private int identifyItemsLeft;
    /**
     * Amount in the quantity dialog. It is 1 on entry and is moved by handleQuantityKeys between 1
     * and a limit; cancel sets it to 0.
     */
    public byte quantity;
    /**
     * Points added to strength, constitution, agility and spirit in the current allocation, not
     * yet applied to the player.
     */
    private int[] allocatedPoints;
    /**
     * Frames left to light the left and right halves of the quick-item panel after a quick item is
     * used.
     */
    private int flashLeft;
    private int flashRight;
    /**
     * Frames left to whiten the border of each of the three skill slots after a cast. renderFrame
     * takes one tick per edge it draws.
     */
    private int[] flashTimers;
    /**
     * Phase 0 to 6 of the free-points blink. The marker is drawn while the phase is below 4, so it
     * is on for four frames and off for three.
     */
    private int animFrame;
    /**
     * Gate for loadFrom: target data is copied only while this is true, and loadFrom clears it.
     */
    public boolean firstFrame;
    /**
     * Frames the target panel has been shown; runFrame hides it once this passes 25.
     */
    public int targetTimer;
    public boolean targetShown;
    /**
     * Snapshot of the target actor, taken by loadFrom and drawn in the HUD target panel. It is not
     * refreshed while the panel shows.
     */
    private String targetName;
    private byte targetElement;
    private int targetHp;
    private int targetMaxHp;
    private int targetLevel;
    /**
     * Script runner. openMenu creates it, and other methods here call it with no null check, so
     * openMenu must have run first.
     */
    private Menu menu;
    /**
     * Which half of the two-frame arrow image drawSlide shows, alternating 0 and 1.
     */
    private int blinkPhase;
    /**
     * Slide frame of the dialog box: 0 to 5 slides in, 6 to 10 bob, and 11 means settled, after
     * which drawSlide reports ready.
     */
    private int slideFrame;
    /**
     * Speaker id from the first two characters of the current book line; speaker 0 shows the
     * portrait in drawSlide.
     */
    private int speaker;
    /**
     * Index of the current line in pageBook.
     */
    private int pageIndex;
    /**
     * Step 0 to 4 of the portrait slide-in.
     */
    private int portraitStep;
    /**
     * True while the portrait slides in. drawSlide and advanceSegment report not ready until it
     * ends.
     */
    private boolean sliding;
    /**
     * Start offset in pageText of the first line; splitLines begins its cut there.
     */
    private int segmentStart;
    /**
     * Index of the first of the two wrapped lines shown in the box.
     */
    private int firstLine;
    /**
     * Output of TextBlock.wrap for pageText: element 0 is the line count, and later elements are
     * line lengths.
     */
    private byte[] lineTable;
    /**
     * Current book line without its two-digit speaker prefix.
     */
    private String pageText;
    /**
     * Text block loaded by one of the loadBook methods. It is dropped when scene 35 is left for
     * another scene.
     */
    private TextBlock pageBook;
    /**
     * When false, the next applyPendingScene changes the scene index only and skips release and
     * setup; it is set back to true at that point.
     */
    private boolean sceneReady;
    private Choice tempChoice;
    /**
     * Set by startMoving for a scripted pan. While true, updateCamera leaves the camera alone.
     */
    private boolean lockCamera;
    /**
     * Pixels per frame of a scripted pan.
     */
    private int moveSpeed;
    /**
     * Frames left in the pan. When it reaches 0, onMoveFinished resumes the script, and the camera
     * stays locked until stopMoving.
     */
    private int moveTicks;
    private int moveDx;
    private int moveDy;
    /**
     * Event value under the player from MapData.eventAt; its low 10 bits pick the script.
     */
    private int hoveredCell;
    private int arrowX;
    private int arrowY;
    private int iconSize;
    private int charWidth;
    private int rowY;
    private Image tempImage;
    private int imageWidth;
    private int imageHeight;
    /**
     * Scroll box for the tip text in cutscene mode: its height, its top edge, and the y where the
     * first line starts.
     */
    private int viewportHeight;
    private int viewportTop;
    private int scrollBase;
    /**
     * Frame count of the cutscene banner, advanced only while flag 14 is set.
     */
    private int animTick;
    /**
     * Set once the banner finishes; it enables the spin effect that renderFrame draws.
     */
    private boolean bannerShown;
    /**
     * Stops the banner-finish step in renderFrame from running more than once, until reset clears
     * it.
     */
    private boolean active;
    /**
     * x of the banner image; bannerDrawX and bannerDrawY place the shrinking overlay 30 px to its
     * right.
     */
    private int bannerX;
    private int bannerOffset;
    private int bannerDrawX;
    private int bannerDrawY;
    /**
     * Spin effect tick, 0 to 12 and then back to 0; positions are picked on tick 0.
     */
    private int pendingAction;
    /**
     * Six world positions the spin effect may use; slotIds holds three distinct indices into them.
     */
    private final int[] spinXs;
    private final int[] spinYs;
    /**
     * Indices into spinXs and spinYs, each -1 when not chosen.
     */
    private int[] slotIds;
    /**
     * Selected save slot 0 to 2, shared by loadGame, the save case of draw and the slot screens.
     */
    public static int saveSlot;
    /**
     * Box height for yes/no dialogs. The question text sits 5 px below the box top at 160 -
     * boxHeight.
     */
    private int boxHeight;
    /**
     * Positions of the four rows on the travel menu, laid out as a 2x2 grid.
     */
    private final int[][] buttonPositions;
    /**
     * Stage ids reachable from the travel menu. Scene 57 + k belongs to entry k and lists the
     * other four.
     */
    private final int[] branchTable;
    /**
     * Frames since entering the game-over scene. The first six flash, and then the box appears.
     */
    private int failCounter;
    private int popupHeight;
    /**
     * Text of the scrolling message in scene 36, set by setMessage.
     */
    private String messageText;
    /**
     * Scroll frames, shared by scene 36 for its message and by renderFrame for the cutscene tip
     * text.
     */
    private int scrollTicks;
    /**
     * Line count of messageText at 170 px width, taken on entering scene 36.
     */
    private int textLineCount;
    /**
     * Line spacing for the scrolling message: font height plus 5.
     */
    private int lineHeight;
    private int boxHeightSmall;
    /**
     * Orientation passed to drawTransformed by drawPointsIcon.
     */
    private int frameIdx;
    /**
     * Height of the hotkey dialog footer; footerY is its text top, 160 - 50 + 5 = 115.
     */
    private int footerHeight;
    private int buttonRowHeight;
    private int footerY;
    /**
     * Icon index and count badge chosen by drawItemIcon; -1 leaves each unset.
     */
    private int iconId;
    private int badgeValue;
    /**
     * Frame counter for the cursor-box blink in drawRowHighlight.
     */
    private int blinkTick;
    /**
     * Scratch list for splitText, created on demand and dropped after each call.
     */
    private static Vector wordBuffer = null;
    /**
     * Scratch values for digitCount.
     */
    private int digitCount;
    private int absValue;
    /**
     * Frame counter for the marker animation on marked tiles and cards.
     */
    private int dotPhase;
    /**
     * Off-screen image of the minimap walls, built on entering scene 2 and dropped on leaving it.
     */
    private static Image bufferImage;
    /**
     * Graphics of bufferImage. swapGraphics installs it as GameCanvas.graphics while the walls are
     * painted.
     */
    private static Graphics savedGraphics;
    /**
     * Screen graphics kept while GameCanvas.graphics points at the minimap image;
     * drawBufferedImage puts them back.
     */
    private Graphics bufferGraphics;
    /**
     * While blinking is set, runFrame raises cameraShake every other frame.
     */
    private boolean blinking;
    private int blinkCount;
    /**
     * Camera position at the last updateCamera, so the map layer is scrolled by the change alone.
     */
    private static int lastCameraX;
    private static int lastCameraY;
    /**
     * Size of the corner image used by drawBorderedImage; cornerInset is how far the copies
     * overlap.
     */
    private static int cornerWidth;
    private static int cornerHeight;
    private static int cornerInset = 3;
    /**
     * Set when the save slots are opened from the system menu, so the back key returns there once.
     */
    private boolean awaitingInput;
    /**
     * Size of one glyph in the HUD digit strip: image 16 divided into twelve columns.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Top-left of the first HUD skill slot; the other slots are iconSize + 2 px to the right.
     */
    private int iconX;
    private int iconY;
    /**
     * True while a script runs. Field input, pickups and several scene exits check it.
     */
    public boolean scriptActive;
    /**
     * Script index last started, kept so that resumeScript can restore its map event.
     */
    private int chosenIndex;
    /**
     * Frames the dialog box has been fully shown; handleSelection ignores keys for the first two.
     */
    private int elapsedFrames;
    /**
     * Wrapped lines of the current book line, filled by splitLines.
     */
    private String[] pageLines;
    /**
     * Step of the cart animation in drawLines; its value mod 8 picks one of eight positions.
     */
    private int cartFrame;
    private int[] cartPos;
    /**
     * Message colour for scene 41, the reward notices.
     */
    private int highlightColor;
    /**
     * Set when a card reward of title 0 is taken on the field, and cleared before each pickup
     * attempt.
     */
    boolean questLogPending;
    /**
     * Extra hint appended by showQuestLog; it is empty when no condition applies.
     */
    private String extraHint;
    /**
     * Emptied when scene 6 is left.
     */
    private Vector itemVector;

    /**
     * Only fields are set here. requestScene(3) queues the setup scene that builds the map and the
     * player, and it runs at the first applyPendingScene.
     */
    public DialogScene(GameScreen gameScreen) {
        this.scriptActive = false;
        this.choices = new Choice[10];
        this.previousScene = -1;
        this.pendingScene = -1;
        this.mainQuestStage = 0;
        this.filteredCount = 0;
        // Tab images for shop tabs 0 to 4; the tab bar draws them 32 px apart starting at x 15.
        this.slotOrder = new int[]{7, 8, 0, 1, 2};
        this.categoryNames = "\u9053\u5177\u8863\u670d\u6b66\u5668\u9970\u54c1\u978b\u5b50";
        this.allocatedPoints = new int[4];
        this.flashTimers = new int[3];
        this.firstFrame = true;
        this.segmentStart = 0;
        this.firstLine = 0;
        this.lineTable = null;
        this.pageText = null;
        this.sceneReady = true;
        this.moveSpeed = 4;
        this.moveTicks = 0;
        this.arrowX = 0;
        this.arrowY = 0;
        // The tip text starts at y 300 and stops rising at 200, inside a clip of height 280 from y
        // 200.
        this.viewportHeight = 280;
        this.viewportTop = 200;
        this.scrollBase = 300;
        this.bannerX = 231;
        this.bannerOffset = 0;
        // The overlay is drawn 30 px right of the banner image.
        this.bannerDrawX = this.bannerX + 30;
        this.bannerDrawY = 25;
        // Six candidate positions for the spin effect, as matching x and y pairs.
        this.spinXs = new int[]{164, 179, 224, 293, 357, 356};
        this.spinYs = new int[]{40, 107, 166, 152, 150, 77};
        this.slotIds = new int[3];
        this.boxHeight = 60;
        // Rows of the travel menu: two columns at x 20 and 120, and two lines at y 270 and 295.
        this.buttonPositions = new int[][]{new int[]{20, 270}, new int[]{120, 270}, new int[]{20, 295}, new int[]{120, 295}};
        // Stage ids matching scenes 57 to 61 in order; they are also the targets handleInput sends
        // the player to.
        this.branchTable = new int[]{6, 24, 0, 34, 13};
        this.popupHeight = 60;
        this.lineHeight = GameCanvas.fontHeight + 5;
        this.boxHeightSmall = 45;
        this.footerHeight = 50;
        this.buttonRowHeight = GameCanvas.fontHeight + 2;
        // With footerHeight 50 this is 115, just inside a box centred on y 160.
        this.footerY = 160 - this.footerHeight + 5;
        this.pageLines = new String[0];
        this.cartPos = new int[2];
        // Colour for messages in scene 41.
        this.highlightColor = 16711680;
        this.itemVector = new Vector();
        // The field is static, so the most recently built instance decides which screen object all
        // the statics refer to.
        gameState = gameScreen;
        this.requestScene(3);
        this.calendar = Calendar.getInstance();
        // Holds up to 50 bag indices, the same limit that selectNext and updateFlags use.
        this.filteredSlots = new byte[50];
        this.iconWidth = 9;
    }

    /**
     * Commits a queued scene. It releases what the scene being left held, then runs the setup of
     * the new one. With nothing queued it returns at once, so it is safe to call every frame.
     */
    public final void applyPendingScene() {
        // pendingScene is -1 when nothing is queued; currentScene holds the
        // current scene and previousScene the one just left.
        if (pendingScene < 0) {
            return;
        }
        // The old value is kept before currentScene is overwritten, because the release and setup
        // steps both compare against previousScene.
        previousScene = currentScene;
        currentScene = pendingScene;
        pendingScene = -1;
        // A switchScene(…, false) request ends here. Only the indices change, and sceneReady
        // returns to true so the next request sets up normally.
        if (!sceneReady) {
            sceneReady = true;
            return;
        }
        // Both counters restart so the minimap and the points icon begin a fresh cycle in the new
        // scene.
        minimapBlink = 0;
        spinTick = 0;
        // release what the scene being left held
        switch (previousScene) {
            // The minimap image and both graphics references are released; the setup of scene 2
            // rebuilds them on every entry.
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
                // Quest texts are released here and reloaded on every entry to scene 9.
                GameScreen.shopText = null;
                GameScreen.menuText = null;
                break;
            }
            case 35: {
                if (previousScene != currentScene) {
                    pageBook = null;
                    // Flag 109 selects the colour-code mode of drawLines; clearing it returns
                    // later books to plain two-colour text.
                    GameScreen.setFlag(109, 0);
                }
                break;
            }
            default:
                break;
        }
        switch (currentScene) {
            case 1: {
                return;
            }
            // Walls are drawn 2 px per cell into an off-screen image centred on the 240x320
            // screen. A 60x80 grid gives a 120x160 image with left (240 - 120) / 2 = 60 and top
            // (320 - 160) / 2 = 80. Open cells get the lighter colour, and wall cells keep the
            // background fill.
            case 2: {
                int left = (240 - (map.walls[0].length << 1)) / 2;
                int top = (320 - (map.walls.length << 1)) / 2;
                int mapWidth = map.walls[0].length << 1;
                int mapHeight = map.walls.length << 1;
                DialogScene.bufferImage = Image.createImage(mapWidth, mapHeight);
                DialogScene.savedGraphics = DialogScene.bufferImage.getGraphics();
                DialogScene.savedGraphics.setFont(GameCanvas.font);
                this.bufferGraphics = null;
                // From here, drawing goes into bufferImage until drawBufferedImage restores the
                // screen graphics.
                this.swapGraphics();
                GameCanvas.graphics.setColor(10244887);
                GameCanvas.graphics.fillRect(0, 0, mapWidth, mapHeight);
                GameCanvas.graphics.setColor(16772769);
                for (int row = 0; row < map.walls.length; ++row) {
                    for (int col = 0; col < map.walls[0].length; ++col) {
                        if (map.walls[row][col]) continue;
                        GameCanvas.graphics.fillRect(col << 1, row << 1, 2, 2);
                    }
                }
                this.drawBufferedImage(left, top);
                return;
            }
            case 3: {
                // Setup of a new game world: the map and the player are built and the field scene
                // is queued, so scene 3 itself is never drawn.
                map = new MapData(this);
                player = new ItemEffects(this, 0, 0, (byte) 0);
                this.requestScene(1);
                return;
            }
            case 4: {
                if (previousScene == 30) {
                    sellSlots = null;
                }
                // The four pending allocations are reset on each entry to the stat page.
                this.clearDeltas();
                currentIndex = 0;
                if (previousScene == 1) {
                    // Leaving the field notifies FieldState before the menu shows.
                    FieldState.leave();
                    // When the field is left while free points are unspent, the menu opens on entry 1
                    // instead of 0.
                    if (player.pointsPending > 0) {
                        currentIndex = 1;
                        return;
                    }
                }
                break;
            }
            case 5: {
                // Arriving from a neighbouring tab starts at the first bag entry, and returning
                // from a sub-dialog keeps the cursor.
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
                // Builds the detail text for the equip slot under the cursor.
                this.showEquipInfo(currentIndex);
                return;
            }
            case 7: {
                currentIndex = 0;
                // The treasure cursor always restarts at 0, and its description is built at once.
                this.buildTreasureInfo(currentIndex);
                return;
            }
            case 8: {
                if (previousScene == 7 || previousScene == 9) {
                    currentIndex = 0;
                }
                // The slot cursor restarts only when arriving from a neighbouring tab.
                this.buildMagicInfo();
                return;
            }
            case 9: {
                currentIndex = 0;
                try {
                    // Both quest texts are loaded here and released when scene 9 is left. A failed
                    // load leaves them as they were.
                    GameScreen.menuText = new TextBlock(GameScreen.textBank.getData(19));
                    GameScreen.shopText = new TextBlock(GameScreen.textBank.getData(18));
                }
                catch (Exception exception) {
                }
                // Flag 1 values 4 to 15 map to flag minus 2, for example 7 gives 5. Values 16 and
                // 17 share 14, and 18 and 19 give 15 and 16. Values 0 to 3 check two prerequisites
                // and quest 0 first, and any other value leaves mainQuestStage unchanged.
                switch (GameScreen.getFlag(1)) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: {
                        // These two prerequisite tests come before quest 0, so stage 17 wins when
                        // both hold. Scene 49 and showQuestLog test the same pair in the same
                        // order.
                        if (GameScreen.getFlag(10) == 0 && Choice.stages[1] == 3) {
                            mainQuestStage = 17;
                            break;
                        }
                        if (GameScreen.getFlag(9) == 0 && Choice.stages[0] == 3) {
                            mainQuestStage = 18;
                            break;
                        }
                        if (Quest.isComplete((byte) 0)) {
                            mainQuestStage = 1;
                            break;
                        }
                        mainQuestStage = 0;
                        break;
                    }
                    case 4: {
                        mainQuestStage = 2;
                        break;
                    }
                    case 5: {
                        mainQuestStage = 3;
                        break;
                    }
                    case 6: {
                        mainQuestStage = 4;
                        break;
                    }
                    case 7: {
                        mainQuestStage = 5;
                        break;
                    }
                    case 8: {
                        mainQuestStage = 6;
                        break;
                    }
                    case 9: {
                        mainQuestStage = 7;
                        break;
                    }
                    case 10: {
                        mainQuestStage = 8;
                        break;
                    }
                    case 11: {
                        mainQuestStage = 9;
                        break;
                    }
                    case 12: {
                        mainQuestStage = 10;
                        break;
                    }
                    case 13: {
                        mainQuestStage = 11;
                        break;
                    }
                    case 14: {
                        mainQuestStage = 12;
                        break;
                    }
                    case 15: {
                        mainQuestStage = 13;
                        break;
                    }
                    case 16: 
                    case 17: {
                        mainQuestStage = 14;
                        break;
                    }
                    case 18: {
                        mainQuestStage = 15;
                        break;
                    }
                    case 19: {
                        mainQuestStage = 16;
                        break;
                    }
                    default:
                        break;
                }
                questRowCount = 1 + Choice.countUnlocked();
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
                // Returning from the skill detail in scene 14 keeps the tree cursor; any other
                // entry starts at the first entry.
                if (previousScene != 14) {
                    skillCursor = 0;
                    return;
                }
                break;
            }
            case 14: {
                DialogScene.hintText = null;
                // The detail text is the skill's name and description joined, then wrapped at 160
                // px for drawInfoPanel.
                this.appendInfo(ItemText.names[this.currentSkillId()]);
                this.appendInfo(ItemText.details[this.currentSkillId()]);
                DialogScene.lines = splitText(hintText, '|', 160);
                return;
            }
            case 16: 
            case 17: {
                GameCanvas.clearKeys();
                // Scene 17 takes its copy of the identify count only when opened from the item
                // dialog, scene 12.
                if (currentScene == 17 && previousScene == 12) {
                    identifyItemsLeft = ItemBag.identifyItemCount;
                }
                // Returning from the result messages (18 or 25) keeps the list and the cursor;
                // otherwise the list is rebuilt from the bag.
                if (previousScene != 18 && previousScene != 25) {
                    itemCursor = 0;
                    this.clearOrder();
                    for (int slot = 0; slot < ItemBag.count; ++slot) {
                        // Only bag entries with ids 11 to 14 and no slot flag are listed.
                        // filteredSlots stores their bag indices and filteredCount counts them, so both
                        // fit in a byte.
                        if (ItemBag.itemIds[slot] < 11 || ItemBag.itemIds[slot] > 14 || ItemBag.slotIdentified[slot]) continue;
                        filteredSlots[filteredCount] = (byte) slot;
                        filteredCount = (byte) (filteredCount + 1);
                    }
                    // With an empty list, filteredSlots[0] is -1, which showItemInfo ignores, so
                    // the old detail text stays.
                    this.showItemInfo(filteredSlots[itemCursor]);
                    return;
                }
                break;
            }
            case 19: {
                cursorIndex = 0;
                // The replace list must already be filled by filterOrder before this scene is
                // requested. An empty list yields slot -1, which showItemInfo ignores.
                this.showItemInfo(filteredSlots[cursorIndex]);
                return;
            }
            case 21: {
                // Arriving from scene 20 skips the equip call; any other entry equips the item
                // under cursorIndex first.
                if (previousScene != 20) {
                    ItemBag.equipItem(filteredSlots[cursorIndex]);
                }
                this.showEquipInfo(currentIndex);
                // New gear can lower the maxima, so hp and mp are clamped after the change.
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
                // Dialog-box scenes restart the slide animation, the portrait step, the input
                // delay and the choice cursor held in flag 8.
                sliding = false;
                slideFrame = 11;
                portraitStep = 0;
                elapsedFrames = 0;
                GameScreen.setFlag(8, 0);
                return;
            }
            case 27: {
                // Keys held from the previous scene are cleared so they do not act in the shop.
                GameCanvas.clearKeys();
                if (previousScene != 28 && previousScene != 29) {
                    currentIndex = 0;
                    shopTab = 0;
                    // A fresh entry opens tab 0 at row 0, and returning from the quantity or
                    // message scene keeps both the tab and the row.
                    this.buildEquipInfo();
                    return;
                }
                break;
            }
            case 28: 
            case 31: {
                // The quantity dialogs always start at 1.
                quantity = (byte) 1;
                return;
            }
            case 30: {
                GameCanvas.clearKeys();
                if (previousScene == 26) {
                    currentIndex = 0;
                }
                // The sell list is rebuilt from the bag each time, and refreshDetail keeps the
                // cursor inside it.
                this.resetOrder();
                this.collectSellable();
                this.refreshDetail();
                return;
            }
            case 32: {
                // Each tutorial hint sets the tutorial stage that runFrame checks while flag 2 is
                // set.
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
                // Until storage is ready, entering this scene diverts to the activation screen.
                if (!Storage.isReady()) {
                    // gameState.openBrowser runs instead, and the setup of scene 35 stops there.
                    gameState.openBrowser();
                    return;
                }
                break;
            }
            case 36: {
                scrollTicks = 0;
                // The line count at 170 px width decides how long scene 36 scrolls before it can
                // close.
                this.textLineCount = TextBlock.wrap(messageText, 170, 6)[0];
                return;
            }
            case 37: {
                // The save itself happens in draw case 37, on the dialog's first tick.
                GameScreen.showMessage("\u4fdd\u5b58\u4e2d\u2026\u2026");
                return;
            }
            case 38: {
                GameScreen.showMessage("\u4fdd\u5b58\u6210\u529f");
                return;
            }
            case 39: {
                // The game-over flash counts from 0 on each entry.
                failCounter = 0;
                break;
            }
            case 40: {
                GameScreen.showMessage("\u91d1\u94b1\u51cf\u534a");
                return;
            }
            case 49: {
                // The message shown follows the same prerequisite tests as scene 9, in the same
                // order.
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

    /**
     * Queues a scene with full release and setup. The last request made before applyPendingScene
     * is the one that takes effect.
     */
    public final void requestScene(int scene) {
        this.sceneReady = true;
        this.pendingScene = scene;
    }

    /**
     * Skipped while flag 13 is positive or on maps of kind 0; otherwise monsters must not be null.
     */
    private void refreshNearbyNpcs(boolean front) {
        if (GameScreen.getFlag(13) > 0) return;
        if (map.kind == 0) return;
        // front true draws the NPCs whose depth line (posY minus depthOffset) lies below the player,
        // and false draws the rest. Calling both passes around the player draws each NPC exactly
        // once, so overlap follows depth.
        if (front) {
            for (int i = 0; i < monsters.length; ++i) {
                if (monsters[i].posY - monsters[i].depthOffset <= DialogScene.player.posY) continue;
                monsters[i].beginDraw();
                monsters[i].drawBody(monsters[i].bodyFrame);
                monsters[i].drawOverlay();
                monsters[i].endDraw();
            }
            return;
        }
        for (int i = 0; i < monsters.length; ++i) {
            if (monsters[i].posY - monsters[i].depthOffset > DialogScene.player.posY) continue;
            monsters[i].beginDraw();
            monsters[i].drawBody(monsters[i].bodyFrame);
            monsters[i].drawOverlay();
            monsters[i].endDraw();
        }
    }

    /**
     * Uses the same depth split as refreshNearbyNpcs, over the first GameScreen.effectCount
     * entries of GameScreen.effects.
     */
    private static void refreshNearbyMonsters(boolean front) {
        if (GameScreen.effectCount <= 0) return;
        if (front) {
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

    /**
     * Uses the same split for the live props, with each prop's depth taken from Choice.heights of
     * its type instead of depthOffset.
     */
    private void refreshNearbyProps(boolean front) {
        if (front) {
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

    /**
     * Per-frame upkeep of scene 1: camera, scripted pan, depth sort, actor ticks and the player's
     * view. Other scenes do nothing here.
     */
    public final void updateScene() {
        switch (DialogScene.currentScene) {
            case 1: {
                this.updateCamera();
                // A scripted pan moves the camera by moveDx and moveDy each frame. updateCamera
                // returns at once while locked, so only these steps move it.
                if (lockCamera && moveTicks > 0) {
                    cameraX += moveDx;
                    cameraY += moveDy;
                    moveTicks--;
                    if (moveTicks <= 0) {
                        this.onMoveFinished();
                    }
                }
                // keep actors ordered by depth for drawing
                if (monsters != null) {
                    // Exchange sort by posY, ascending: posY 40, 10, 25 becomes 10, 25, 40. Lower
                    // entries come first, so later ones draw over them.
                    for (int i = 0; i < monsters.length - 1; ++i) {
                        for (int i1 = i + 1; i1 < monsters.length; ++i1) {
                            if (monsters[i].posY > monsters[i1].posY) {
                                tempActor = monsters[i];
                                monsters[i] = monsters[i1];
                                monsters[i1] = tempActor;
                            }
                        }
                    }
                }
                // The same sort is applied to effects and props, limited to their live counts.
                for (int i = 0; i < GameScreen.effectCount - 1; ++i) {
                    for (int i1 = i + 1; i1 < GameScreen.effectCount; ++i1) {
                        if (GameScreen.effects[i].posY > GameScreen.effects[i1].posY) {
                            tempActor = GameScreen.effects[i];
                            GameScreen.effects[i] = GameScreen.effects[i1];
                            GameScreen.effects[i1] = tempActor;
                        }
                    }
                }
                for (int i = 0; i < choiceCount - 1; ++i) {
                    for (int i1 = i + 1; i1 < choiceCount; ++i1) {
                        if (choices[i].posY > choices[i1].posY) {
                            tempChoice = choices[i];
                            choices[i] = choices[i1];
                            choices[i1] = tempChoice;
                        }
                    }
                }
                // Monsters tick after sorting, so the tick sees them in depth order.
                if (monsters != null) {
                    for (int i = 0; i < monsters.length; ++i) {
                        monsters[i].tick();
                    }
                }
                player.refreshView();
                break;
            }
            default:
                break;
        }
    }

    /**
     * One field-logic step for scene 1: input, then monster state, player combo, movement and
     * combat for both sides, hit checks, level, pickup, shared effects, props, the death test and
     * the map. Other scenes do nothing here.
     */
    public final void runFrame() {
        switch (DialogScene.currentScene) {
            case 1: {
                // Player input is read first, so the rest of the step works with this frame's
                // keys.
                player.handleInput();
                if (monsters != null) {
                    for (int i = 0; i < monsters.length; ++i) {
                        monsters[i].updateState();
                    }
                }
                player.updateCombo();
                if (monsters != null) {
                    for (int i = 0; i < monsters.length; ++i) {
                        monsters[i].updateMove();
                        monsters[i].updateAnimation();
                        monsters[i].updateEffects();
                        monsters[i].updateTimers();
                    }
                }
                player.updateLayer(false);
                player.updateLayer(true);
                player.updateMove();
                player.updateCast();
                player.updateGuard();
                player.updateAttack();
                player.updateAnimation();
                if (monsters != null) {
                    for (int i = 0; i < monsters.length; ++i) {
                        monsters[i].updateAi();
                    }
                }
                if (monsters != null) {
                    for (int i = 0; i < monsters.length; ++i) {
                        monsters[i].updateCollision();
                    }
                }
                player.updateItems();
                player.updateDamage();
                player.updateRegen();
                if (monsters != null) {
                    for (int i = 0; i < monsters.length; ++i) {
                        monsters[i].checkHit();
                    }
                }
                player.checkHit();
                player.updateLevel();
                player.updatePickup();
                // After targetShown is set, the flash runs until targetTimer passes 25 and then clears
                // itself, which takes 26 frames.
                if (targetShown) {
                    targetTimer++;
                    if (targetTimer > 25) {
                        targetTimer = 0;
                        targetShown = false;
                    }
                }
                // Shared item effects are updated once per frame, after the player and the
                // monsters.
                ItemEffects.updateShared();
                if (player.pointsPending > 0) {
                    // Cycles 0 to 6 only while free points are unspent, and holds its value otherwise.
                    animFrame++;
                    animFrame %= 7;
                }
                // Each live effect steps, then updates its effects and its timers.
                for (int i = 0; i < GameScreen.effectCount; ++i) {
                    GameScreen.effects[i].step();
                    GameScreen.effects[i].updateEffects();
                    GameScreen.effects[i].updateTimers();
                }
                // Flag 108 counts field frames.
                GameScreen.setFlag(108, GameScreen.getFlag(108) + 1);
                // idleTicks counts frames outside mode 2, and restTicks counts frames outside mode
                // 4.
                if (player.mode != 2) {
                    player.idleTicks++;
                }
                if (player.mode != 4) {
                    player.restTicks++;
                }
                // Flag 6 drives the player's auto mode every frame, so clearing the flag turns
                // auto off at the next step.
                if (GameScreen.getFlag(6) > 0) {
                    player.enableAuto();
                } else {
                    player.disableAuto();
                }
                // A queued action is performed on every frame while queuedAction is not -1.
                if (player.queuedAction != -1) {
                    player.performAction(player.queuedAction);
                }
                // A hitFlash of 1 becomes 2, 3 and 4 over three steps; on the fourth step it
                // reaches 5 and is reset to 0.
                if (player.hitFlash > 0) {
                    player.hitFlash++;
                }
                if (player.hitFlash > 4) {
                    player.hitFlash = 0;
                }
                if (monsters != null) {
                    for (int i = 0; i < monsters.length; ++i) {
                        monsters[i].updateStatus();
                    }
                }
                // Flag 11 is counted down once per frame while it is positive.
                if (GameScreen.getFlag(11) > 0) {
                    SaveData.flags[11]--;
                }
                player.updateStatus();
                player.updateMotion();
                player.updateWeapon();
                player.updateArmor();
                ItemEffects.updateEvents();
                // Walking is updated only in modes 0 and 1.
                if (player.mode == 1 || player.mode == 0) {
                    player.updateWalk();
                }
                // Cells of type 0 are tried first; type 2 is tried only when no type-0 event
                // fired.
                if (!this.pickCellItem(0)) {
                    this.pickCellItem(2);
                }
                // Tutorial sequence while flag 2 is set. MENU_NONE holds the stage, and selectA,
                // selectB and selectC are the progress counters checked here.
                if (SaveData.flags[2] != 0) {
                    if (GameScreen.MENU_NONE == GameScreen.MENU_FIFTH) {
                        // The final stage resets the stage and switches to the system menu without
                        // running its setup.
                        ItemEffects.resetStage();
                        this.switchScene(10, true);
                    } else {
                        // In the first stage, progress in selectB opens hint 33. In the fourth,
                        // two steps of B or three of A put the player in state 3. The third stage,
                        // or two steps of B, opens hint 34.
                        if (GameScreen.MENU_NONE == GameScreen.MENU_FIRST && GameScreen.selectB > 0) {
                            this.requestScene(33);
                            GameCanvas.clearKeys();
                        } else if (GameScreen.MENU_NONE == GameScreen.MENU_FOURTH) {
                            if (GameScreen.selectB >= 2 || GameScreen.selectA >= 3) {
                                player.setState((byte) 3, true);
                            }
                        } else if (GameScreen.MENU_NONE == GameScreen.MENU_THIRD || GameScreen.selectB >= 2) {
                            this.requestScene(34);
                            GameCanvas.clearKeys();
                        }
                        // selectC counts down one per frame during the second stage.
                        if (GameScreen.MENU_NONE == GameScreen.MENU_SECOND && GameScreen.selectC > 0) {
                            GameScreen.selectC--;
                        }
                    }
                }
                // Props update and animate after the actors.
                for (int i = 0; i < choiceCount; ++i) {
                    choices[i].update();
                    choices[i].animate();
                }
                // Death opens the game-over scene only outside the tutorial and cutscenes, and
                // only on maps whose kind is not 0.
                if (SaveData.flags[2] <= 0 && GameScreen.getFlag(13) <= 0 && map.kind != 0 && player.hp <= 0) {
                    this.requestScene(39);
                }
                // Locked actors lose their move permission each frame; the flag is not restored
                // here.
                if (player.locked) {
                    player.canMove = false;
                }
                if (monsters != null) {
                    for (int i = 0; i < monsters.length; ++i) {
                        if (monsters[i].locked) {
                            monsters[i].canMove = false;
                        }
                    }
                }
                // The map is updated after all actors and props.
                map.update();
                if (blinking) {
                    // cameraShake is raised only on odd counts, so it happens every other frame
                    // while blinking.
                    if (blinkCount % 2 == 1) {
                        cameraShake = true;
                    }
                    blinkCount++;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Ends a scripted pan; from the next frame, updateCamera follows the player again.
     */
    public final void stopMoving() {
        this.lockCamera = false;
    }

    // With setup false the scene index changes without its release and setup steps.
    private void switchScene(int scene, boolean setup) {
        this.sceneReady = setup;
        this.pendingScene = scene;
    }

    // The pan has run its ticks; the camera stays put until stopMoving and the script resumes.
    private void onMoveFinished() {
        this.menu.resume();
    }

    /**
     * Starts a scripted pan. Direction 0 moves the camera up, 1 down, 2 left and 3 right, by
     * moveSpeed per frame for the given ticks, so direction 3 with 10 ticks moves 40 px right.
     * Other directions keep the previous deltas, and the script delay restarts.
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
        this.menu.restartDelay();
    }

   // Triggers the map event under the player when that cell has the given type.
   private boolean pickCellItem(int tileType) {
      // Flag 2 above zero or scriptActive blocks any pickup, whatever the cell holds.
      if (GameScreen.getFlag(2) > 0) {
         return false;
      } else if (this.scriptActive) {
         return false;
      } else if (this.map.eventAt((player.posY - player.boxHeight / 2) / 24, (player.posX + player.boxWidth / 2) / 24) != -1 && this.map.tileTypes[(player.posY - player.boxHeight / 2) / 24 * this.map.columns + (player.posX + player.boxWidth / 2) / 24] == tileType) {
         this.hoveredCell = this.map.eventAt((player.posY - player.boxHeight / 2) / 24, (player.posX + player.boxWidth / 2) / 24);
         if (this.hoveredCell != -1) {
            // The script index is the event's low 10 bits, so 1030 runs script 6; activate
            // receives the full value.
            this.startScript(this.hoveredCell & 1023, true);
            MapData.activate(this.hoveredCell);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }
   
   /**
    * A -1 separator under the cursor falls back to the first entry of the order, so the result is
    * always taken from a skill entry.
    */
   private int currentSkillId() {
	   return (Quests.skillOrder[this.skillCursor] == -1) ? Quests.skillOrder[0] : Quests.skillOrder[this.skillCursor];
   }

   /**
    * Draws a 6 px triangle beside a skill icon. dir 0 places it above pointing down, 1 below
    * pointing up, 2 left pointing right, and 3 right pointing left. Other values draw nothing.
    */
   private void drawArrow(int slotNo, int dir) {
	      this.arrowX = 0;
	      this.arrowY = 0;
	      this.iconSize = GameScreen.btnSmallIcon.get(0).getWidth();
	      GameCanvas.graphics.setColor(12230749);
	      switch(dir) {
	      case 0:
	         this.arrowX = Quests.iconPositions[slotNo][0] + this.iconSize / 2 - 3;
	         this.arrowY = Quests.iconPositions[slotNo][1] - 6;
	         GameCanvas.graphics.fillTriangle(this.arrowX, this.arrowY, this.arrowX + 6, this.arrowY, this.arrowX + 3, this.arrowY + 6);
	         break;
	      case 1:
	         this.arrowX = Quests.iconPositions[slotNo][0] + this.iconSize / 2 - 3;
	         this.arrowY = Quests.iconPositions[slotNo][1] + this.iconSize + 6;
	         GameCanvas.graphics.fillTriangle(this.arrowX + 3, this.arrowY, this.arrowX, this.arrowY + 6, this.arrowX + 6, this.arrowY + 6);
	         break;
	      case 2:
	         this.arrowX = Quests.iconPositions[slotNo][0] - 6;
	         this.arrowY = Quests.iconPositions[slotNo][1] + this.iconSize / 2 - 3;
	         GameCanvas.graphics.fillTriangle(this.arrowX, this.arrowY, this.arrowX, this.arrowY + 6, this.arrowX + 6, this.arrowY + 3);
	         break;
	      case 3:
	         this.arrowX = Quests.iconPositions[slotNo][0] + this.iconSize;
	         this.arrowY = Quests.iconPositions[slotNo][1] + this.iconSize / 2 - 3;
	         GameCanvas.graphics.fillTriangle(this.arrowX, this.arrowY + 3, this.arrowX + 6, this.arrowY, this.arrowX + 6, this.arrowY + 6);
	      }
	   }

	   /**
	    * Skill tree page for scenes 13 and 44: the points counter, the skill name, a highlight
	    * around the current skill, connector lines and arrows between fixed icon positions, and
	    * then every skill icon.
	    */
	   private void drawDetailPanel() {
	      this.drawFrame(0, false);
	      this.charWidth = GameCanvas.fontHeight;
	      // Points are right-aligned against x 230. With 35 points and a 12 px font the text
	      // starts at 230 - 24 - 12 = 194, and the icon sits at 230 - 24 - iconWidth - 24.
	      this.drawOutlinedText(GameCanvas.graphics, "" + player.trainingPoints, 230 - this.digitCount(player.trainingPoints) * this.charWidth - this.charWidth, 1, 20, 3158064, 16045733);
	      this.drawPointsIcon(230 - this.digitCount(player.trainingPoints) * this.charWidth - GameScreen.btnLarge.get(13).getWidth() - (this.charWidth << 1), 1, false);
	      this.drawBottomLabel(9);
	      this.drawBottomRightLabel(8);
	      this.rowY = 28;
	      this.drawOutlinedText(GameCanvas.graphics, Quests.names[currentSkillId()], 120, this.rowY, 17, 16045733, 4796426);
	      // The 27 px box is drawn 2 px up and left of the icon, so it frames the icon.
	      this.drawRoundBox(Quests.iconPositions[currentSkillId()][0] - 2, Quests.iconPositions[currentSkillId()][1] - 2, 27, 27, 5, 16137765, 15852298);
	      
	      // Connector lines between the skill icons
	      this.iconSize = GameScreen.btnSmallIcon.get(0).getWidth();
	      GameCanvas.graphics.setColor(12230749);
	      GameCanvas.graphics.drawLine(Quests.iconPositions[0][0] + this.iconSize / 2, Quests.iconPositions[0][1] + this.iconSize / 2, Quests.iconPositions[0][0] + this.iconSize / 2, Quests.iconPositions[4][1] + this.iconSize / 2);
	      GameCanvas.graphics.drawLine(Quests.iconPositions[4][0] + this.iconSize / 2, Quests.iconPositions[4][1] + this.iconSize / 2, Quests.iconPositions[6][0] + this.iconSize / 2, Quests.iconPositions[4][1] + this.iconSize / 2);
	      GameCanvas.graphics.drawLine(Quests.iconPositions[4][0] + this.iconSize / 2, Quests.iconPositions[4][1] + this.iconSize / 2, Quests.iconPositions[4][0] + this.iconSize / 2, Quests.iconPositions[3][1] + this.iconSize / 2);
	      GameCanvas.graphics.drawLine(Quests.iconPositions[1][0] + this.iconSize / 2, Quests.iconPositions[3][1] + this.iconSize / 2, Quests.iconPositions[3][0] + this.iconSize / 2, Quests.iconPositions[3][1] + this.iconSize / 2);
	      GameCanvas.graphics.drawLine(Quests.iconPositions[2][0] + this.iconSize / 2, Quests.iconPositions[2][1] + this.iconSize / 2, Quests.iconPositions[2][0] + this.iconSize / 2, Quests.iconPositions[3][1] + this.iconSize / 2);
	      GameCanvas.graphics.drawLine(Quests.iconPositions[8][0] + this.iconSize / 2, Quests.iconPositions[5][1] + this.iconSize / 2, Quests.iconPositions[5][0] + this.iconSize / 2, Quests.iconPositions[5][1] + this.iconSize / 2);
	      GameCanvas.graphics.drawLine(Quests.iconPositions[5][0] + this.iconSize / 2, Quests.iconPositions[10][1] + this.iconSize / 2, Quests.iconPositions[10][0] + this.iconSize / 2, Quests.iconPositions[10][1] + this.iconSize / 2);
	      GameCanvas.graphics.drawLine(Quests.iconPositions[5][0] + this.iconSize / 2, Quests.iconPositions[5][1] + this.iconSize / 2, Quests.iconPositions[5][0] + this.iconSize / 2, Quests.iconPositions[10][1] + this.iconSize / 2);
	      GameCanvas.graphics.drawLine(Quests.iconPositions[6][0] + this.iconSize / 2, Quests.iconPositions[6][1] + this.iconSize / 2, Quests.iconPositions[6][0] + this.iconSize / 2, Quests.iconPositions[10][1] + this.iconSize / 2);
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
	      
	      for(int i = 0; i < Quests.names.length; ++i) {
	         boolean learned = Quests.isLearned((byte)i);
	         boolean unlocked = Quests.isUnlocked(i);
	         // Icons are drawn plain when learned or unlocked and with the other transform
	         // otherwise; learned ones also get image 23 on top.
	         this.drawMagicIcon(i, Quests.iconPositions[i][0], Quests.iconPositions[i][1], learned || unlocked);
	         if (learned) {
	            GameCanvas.graphics.drawImage(GameScreen.btnLarge.get(23), Quests.iconPositions[i][0] + 4, Quests.iconPositions[i][1] + 4, 20);
	         }
	      }
	      
	   }

	   /**
	    * Skill detail page for scenes 14, 23 and 45, drawing the lines built on entering scene 14.
	    */
	   private void drawInfoPanel() {
	      this.drawFrame(0, false);
	      if (!Quests.isLearned((byte) currentSkillId())) {
	         // The bottom-left action label shows only while the skill can still be learned.
	         this.drawBottomLabel(10);
	      }
	      this.drawBottomRightLabel(8);
	      this.charWidth = GameCanvas.fontHeight;
	      this.drawOutlinedText(GameCanvas.graphics, "" + player.trainingPoints, 230 - this.digitCount(player.trainingPoints) * this.charWidth - this.charWidth, 1, 20, 3158064, 16045733);
	      this.drawPointsIcon(230 - this.digitCount(player.trainingPoints) * this.charWidth - GameScreen.btnLarge.get(13).getWidth() - (this.charWidth << 1), 1, false);
	      this.drawMagicIcon(currentSkillId(), 40, 40, true);
	      this.drawOutlinedText(GameCanvas.graphics, Quests.names[currentSkillId()], 120, 40, 17, 16045733, 4796426);	      
	      for(int i = 0; i < lines.length; ++i) {
	         this.drawStringWithColor(lines[i], 40, 80 + i * 19, 20, 8348216);
	      }
	      if (Quests.isLearned((byte) currentSkillId())) {
	         this.drawStringWithColor("【  已经习得  】", 120, 260, 17, 8348216);
	      } else {
	         // An unlearned skill shows its cost from Quests.costs, with the points icon beside
	         // it.
	         this.drawStringWithColor("【修炼需要", 40, 260, 20, 8348216);
	         this.drawStringWithColor(Quests.costs[currentSkillId()] + "】", 200 - GameCanvas.fontHeight, 260, 20, 8348216);
	         this.drawPointsIcon(200 - GameCanvas.fontHeight * 3, 260, false);
	      }
	   }

	   /**
	    * Shop page: five tabs, the category name, icons for the rows of the current tab, the
	    * detail pane from buildEquipInfo, the player's money and the row's price.
	    */
	   private void drawTabPage() {
	      this.drawFrame(0, true);
	      
	      for(int tab = 0; tab < 5; ++tab) {
	         // All five tabs are drawn transformed, and then the current one is redrawn plain over
	         // a highlight image.
	         GameCanvas.graphics.drawImage(GameScreen.btnLarge.getTransformed(this.slotOrder[tab], (byte)127), 15 + (tab << 5), 5, 20);
	      }
	      GameCanvas.graphics.drawImage(GameScreen.btnLarge.get(14), 2 + 32 * this.shopTab, 0, 20);
	      GameCanvas.graphics.drawImage(GameScreen.btnLarge.get(this.slotOrder[this.shopTab]), 15 + (this.shopTab << 5), 5, 20);
	      // Each category name is two characters, stored in slotOrder's tab order. Since + binds
	      // tighter than <<, the end index is (shopTab + 1) * 2, so shopTab 2 takes characters 4 to
	      // 6.
	      this.drawOutlinedText(GameCanvas.graphics, this.categoryNames.substring(this.shopTab * 2, this.shopTab + 1 << 1), 46, 28, 20, 15916703, 4728856);
	      this.drawBottomLabel(12);
	      this.drawBottomRightLabel(8);
	      this.drawRowHighlight(this.currentIndex);
	      byte iconX = 11;
	      byte iconTop = 53;
	      int rowHeight = 45;

	      for(int i = 0; i < 4; ++i) {
	         switch(this.shopTab) {
	         case 0:
	            // Tab 0 has only three rows, so the fourth icon is skipped.
	            if (i < 3) {
	               GameCanvas.graphics.drawImage(GameScreen.btnIcon.get(ShopItems.iconIds[i]), iconX, iconTop + i * rowHeight, 20);
	            }
	            break;
	         case 1:
	            // On tab 1, rows 0 and 1 use icon 32 and rows 2 and 3 use icon 33; tab 3 uses
	            // icons 26 to 29 by row.
	            GameCanvas.graphics.drawImage(GameScreen.btnIcon.get(i < 2 ? 32 : 33), iconX, iconTop + i * rowHeight, 20);
	            break;
	         case 2:
	            GameCanvas.graphics.drawImage(GameScreen.btnIcon.get(30), iconX, iconTop + i * rowHeight, 20);
	            break;
	         case 3:
	            GameCanvas.graphics.drawImage(GameScreen.btnIcon.get(26 + i), iconX, iconTop + i * rowHeight, 20);
	            break;
	         case 4:
	            GameCanvas.graphics.drawImage(GameScreen.btnIcon.get(31), iconX, iconTop + i * rowHeight, 20);
	         }
	      }

	      // The header is drawn in headerColor, outlined in headerOutline.
	      this.drawOutlinedText(GameCanvas.graphics, headerText, 135, 54, 17, headerColor, headerOutline);
	      this.drawStringWithColor(footerText, 55, 73, 20, 16045733);
	      
	      for(int i = 0; i < lines.length; ++i) {
	         this.drawStringWithColor(lines[i], 55, 92 + i * 19, 20, 16045733);
	      }
	      
	      // Money is right-aligned at 230 with 9 px per digit plus the 14 px badge, so 1234 starts
	      // at 230 - 36 - 14 = 180.
	      this.drawNumberBadge(player.money, 230 - this.digitCount(player.money) * this.iconWidth - 14, 30);
	      if (this.shopTab == 0) {
	         // Tab 0 prices come straight from ShopItems.prices by row.
	         this.drawNumberBadge(ShopItems.prices[this.currentIndex], 160, 255);
	      } else {
	         // Entries come in groups of four, and the price is twice the first of each group.
	         // Index 3 reads basePrices[12].
	         this.drawNumberBadge(SaveableTable.basePrices[this.currentIndex << 2] << 1, 160, 255);
	      }

	   }

	   /**
	    * Draws effect image 40 or 39 centred on a world point. A phase mod 4 below 2 picks 40, and
	    * even phases draw it flipped. Phase 5 gives 5 % 4 = 1, so image 40 is drawn unflipped.
	    */
	   public final void drawImageAt(int drawX, int drawY, int imageId, int phase) {
	      if (phase % 4 < 2) {
	         this.tempImage = Resources.effects.getTransformed(40, (byte)imageId);
	      } else {
	         this.tempImage = Resources.effects.getTransformed(39, (byte)imageId);
	      }

	      this.imageWidth = this.tempImage.getWidth();
	      this.imageHeight = this.tempImage.getHeight();
	      if (phase % 2 == 0) {
	         GameCanvas.drawImageFlipped(this.tempImage, Stage.screenX(drawX - this.imageWidth / 2), Stage.screenY(drawY - this.imageHeight / 2), 20);
	      } else {
	         GameCanvas.graphics.drawImage(this.tempImage, Stage.screenX(drawX - this.imageWidth / 2), Stage.screenY(drawY - this.imageHeight / 2), 20);
	      }

	      // Dropping the reference stops the field from holding the image between calls.
	      this.tempImage = null;
	   }

	   /**
	    * Clears the spin and banner state and flag 14 so a cutscene can play again, resets
	    * ItemEffects, and queues the field scene.
	    */
	   public final void reset() {
	      System.currentTimeMillis();
	      ItemEffects.reset();
	      this.clearSlots();
	      this.active = false;
	      this.animTick = 0;
	      this.bannerShown = false;
	      this.pendingAction = 0;
	      GameScreen.setFlag(14, 0);
	      this.requestScene(1);
	   }

	   /**
	    * A -1 marks each spin position as unchosen; renderFrame draws nothing until all three are
	    * chosen again.
	    */
	   private void clearSlots() {
	      this.slotIds[2] = -1;
	      this.slotIds[1] = -1;
	      this.slotIds[0] = -1;
	   }

   /**
    * Called once per frame after the logic. Case bodies rely on state built by the setup in
    * applyPendingScene, so a scene must be entered through requestScene before it draws.
    */
   public final void draw() {
      // currentScene selects the screen. Most cases draw a base screen first and then overlay a box,
      // so the box paints on top. Values with no case draw nothing.
      switch (DialogScene.currentScene) {
         case 1:
            this.renderFrame();
            return;
         case 2:
            this.drawMinimap();
            return;
         case 4:
            this.drawStatPage();
            return;
         case 5:
            this.drawPageHeader();
            return;
         case 6:
            this.drawEquipPage();
            return;
         case 7:
            this.drawTreasurePage();
            return;
         case 8:
            this.drawMagicPage();
            return;
         case 9:
            this.drawQuestPage();
            return;
         case 10:
            this.drawSystemMenu();
            return;
         case 11: {
            this.renderFrame();
            // Box contents are drawn only on frames where runDialog returns true.
            if (gameState.runDialog(160, 20, true, true)) {
               // tells which storage has no room left
               switch (ItemBag.fullNotice) {
                  case 2: {
                     // ItemBag.fullNotice 2 and 3 name the first two shop items, and 5 names the
                     // bag; any other value shows an empty box.
                     this.drawColoredText("|" + ShopItems.names[0] + "|已满",
                           120 - GameCanvas.fontHeight, (320 - GameCanvas.fontHeight) / 2, "|", 16777215, 16711680, 17);
                     return;
                  }
                  case 3: {
                     this.drawColoredText("|" + ShopItems.names[1] + "|已满",
                           120 - GameCanvas.fontHeight, (320 - GameCanvas.fontHeight) / 2, "|", 16777215, 16711680, 17);
                     break;
                  }
                  case 5: {
                     this.drawColoredText("|背包|已满", 120 - GameCanvas.fontHeight, (320 - GameCanvas.fontHeight) / 2, "|",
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
            this.drawPageHeader();
            if (gameState.runDialog(160, 40, false, false)) {
               // The first label depends on the item id: ids up to 4 get one action, unidentified
               // ids 11 to 14 another, and any other id a third. Ids 5 to 7 also get a different
               // second label.
               gameState.drawYesNoDialog(ItemBag.itemIds[this.currentIndex] <= 4 ? "使用"
                     : ItemBag.itemIds[this.currentIndex] <= 14 && ItemBag.itemIds[this.currentIndex] >= 11 && !ItemBag.slotIdentified[this.currentIndex] ? "鉴定"
                     : "装备",
                     ItemBag.itemIds[this.currentIndex] >= 5 && ItemBag.itemIds[this.currentIndex] <= 7 ? "返回" : "丢弃");
            }
            return;
         }
         case 13:
            this.drawDetailPanel();
            return;
         case 14:
            this.drawInfoPanel();
            return;
         case 15: {
            this.drawPageHeader();
            if (gameState.runDialog(160, 40, true, true)) {
               GameScreen.drawMessage(16711680);
            }
            return;
         }
         case 16:
            this.drawFilteredPage();
            return;
         case 17:
            this.drawFilteredList();
            return;
         case 18: {
            this.drawFilteredList();
            if (gameState.runDialog(160, 40, true, true)) {
               GameScreen.drawMessage(16711680);
            }
            return;
         }
         case 19: {
            // The replace list shows the bag entries chosen by filterOrder, with cursorIndex as
            // the highlighted row.
            this.drawTitledPage("选择要替换的装备", this.cursorIndex);
            this.drawScrollListAlt();
            return;
         }
         case 20: {
            this.drawEquipPage();
            if (gameState.runDialog(160, 40, false, false)) {
               gameState.drawYesNoDialog("替换", "卸下");
            }
            return;
         }
         case 21: {
            this.drawEquipPage();
            if (gameState.runDialog(160, 40, true, true)) {
               GameScreen.drawMessage(16711680);
            }
            return;
         }
         case 22: {
            this.drawMagicPage();
            // Hotkey dialog: a prompt and three key labels, one row below the top of the footer.
            if (gameState.runDialog(160, this.footerHeight, false, false)) {
               this.drawStringWithColor("快捷键设置为：", 120, this.footerY, 17, 16777215);
               gameState.drawTripleText(this.footerY + this.buttonRowHeight, this.buttonRowHeight, "【*】键", "【0】键", "【#】键");
            }
            return;
         }
         case 23: {
            this.drawInfoPanel();
            if (gameState.runDialog(160, 40, true, true)) {
               GameScreen.drawMessage(16711680);
            }
            return;
         }
         case 24:
            this.drawConfirmButtons("鉴定", "返回");
            return;
         case 25: {
            this.drawFilteredPage();
            if (gameState.runDialog(160, 40, true, true)) {
               GameScreen.drawMessage(16711680);
            }
            return;
         }
         case 26: {
            String backLabel = "返回";
            String sellLabel = "售出";
            String buyLabel = "购买";
            this.renderFrame();
            // Three choices sit 50 px apart, and flag 8 (0 to 2) places the arrow 10 px left of
            // the chosen one.
            if (this.drawSlide(false)) {
               this.drawStringWithColor(buyLabel, 50, 264, 20, 1577229);
               this.drawStringWithColor(sellLabel, 100, 264, 20, 1577229);
               this.drawStringWithColor(backLabel, 150, 264, 20, 1577229);
               GameScreen.drawArrow(50 + 50 * GameScreen.getFlag(8) - 10, 267, false, 1577229);
            }
            return;
         }
         case 27:
            this.drawTabPage();
            return;
         case 28:
            this.drawPriceDialog(this.currentIndex, false);
            return;
         case 29: {
            this.drawTabPage();
            if (gameState.runDialog(160, 40, true, true)) {
               GameScreen.drawMessage(16711680);
            }
            return;
         }
         case 30:
            this.drawSellList();
            return;
         case 31:
            // sellSlots maps the selected row to a bag index. The item's kind minus 1 is passed
            // as the info index.
            this.drawPriceDialog(ItemBag.itemIds[this.sellSlots[this.currentIndex]] - 1, true);
            return;
         case 32:
         case 33:
         case 34: {
            this.renderFrame();
            // The three tutorial hints share one box; each wraps at 198 px with lines fontHeight +
            // 3 apart, starting 10 px inside the box.
            if (gameState.runDialog(160, this.boxHeightSmall, false, true)) {
               switch (DialogScene.currentScene) {
                  case 32:
                     this.drawWrappedText("按【2】、【4】、【6】、【8】键进行移动，按【5】键进行攻击",
                           20, 160 - this.boxHeightSmall + 10, 198, 6, GameCanvas.fontHeight + 3, 16777215);
                     return;
                  case 33:
                     this.drawWrappedText("面对敌人时，可双击方向键穿越至敌人身后进行背击",
                           20, 160 - this.boxHeightSmall + 10, 198, 6, GameCanvas.fontHeight + 3, 16777215);
                     return;
                  case 34:
                     this.drawWrappedText("在战斗中，按【*】【0】【#】键可施放对应法术",
                           20, 160 - this.boxHeightSmall + 10, 198, 6, GameCanvas.fontHeight + 3, 16777215);
                     break;
                  default:
                     break;
               }
            }
            return;
         }
         case 35: {
            this.renderFrame();
            if (this.drawSlide(true)) {
               this.drawLines();
            }
            return;
         }
         case 36: {
            this.drawMessageBackground();
            GameCanvas.graphics.setClip(0, 85, 240, 230);
            // Text whose length times the font height is under 170 px is centred on one line.
            if (this.messageText.length() * GameCanvas.fontHeight < 170) {
               this.drawStringWithColor(this.messageText, 120, (320 - GameCanvas.fontHeight) / 2, 17, 0);
            } else {
               // long text scrolls upward line by line
               this.drawWrappedText(this.messageText, 35, 230 - 5 * this.scrollTicks, 170, 6, this.lineHeight, 0);
            }
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            this.scrollTicks++;
            // Closes only when scriptActive is set, once the text has scrolled past its lines. With
            // lineHeight 17 and textLineCount 4 that is (145 + 68) / 5 = 42 frames. Without scriptActive,
            // scrollTicks keeps growing.
            if (this.scrollTicks > (145 + this.lineHeight * this.textLineCount) / 5 && this.scriptActive) {
               this.resumeScript();
            }
            return;
         }
         case 37: {
            this.drawSaveSlots();
            if (gameState.runDialog(160, 40, true, false)) {
               // The save runs once, on the dialog's first tick; later frames only draw the
               // message.
               if (GameScreen.dialogTick == 1) {
                  // The first key is written as 1, and the next marks the slot as used, which
                  // drawSaveSlots checks.
                  GameUtil.saveInt(1, 1, 0);
                  GameUtil.saveInt(1, 66929, saveSlot);
                  // save time shown in the slot list
                  this.calendar.setTime(new Date());
                  GameUtil.saveInt(this.calendar.get(Calendar.YEAR), 66980, saveSlot);
                  // Calendar months start at 0, hence the + 1. The slot list shows month, day,
                  // hour and minute.
                  GameUtil.saveInt(this.calendar.get(Calendar.MONTH) + 1, 67169, saveSlot);
                  GameUtil.saveInt(this.calendar.get(Calendar.DAY_OF_MONTH), 67217, saveSlot);
                  GameUtil.saveInt(this.calendar.get(Calendar.HOUR_OF_DAY), 67265, saveSlot);
                  GameUtil.saveInt(this.calendar.get(Calendar.MINUTE), 67313, saveSlot);
                  // The order here must match loadGame: item tables, flags, player, bank and
                  // progress, then one commit.
                  ItemBag.save();
                  ConsumableTable.save();
                  WeaponTable.save();
                  ArmorTable.save();
                  AccessoryTable.save();
                  ShoeTable.save();
                  Catalog.save();
                  // Each flag goes to its own key. loadGame reads the same keys, and resetFlags
                  // clears the same 23 flags.
                  GameUtil.saveInt(GameScreen.getFlag(1), 55124, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(3), 55316, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(29), 55505, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(30), 55553, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(7), 55601, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(31), 55649, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(10), 55745, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(9), 55697, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(21), 55793, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(22), 55841, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(23), 55889, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(24), 55937, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(25), 55985, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(26), 56033, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(16), 56129, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(15), 56081, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(17), 56177, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(18), 56225, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(27), 56273, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(28), 56321, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(104), 56369, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(105), 56417, saveSlot);
                  GameUtil.saveInt(GameScreen.getFlag(106), 56465, saveSlot);
                  player.savePlayer();
                  Bank.save();
                  Progress.save();
                  // The writes become final with this single commit, after all values are set.
                  GameUtil.commit();
               }
               GameScreen.drawMessage(16711680);
            }
            return;
         }
         case 38: {
            this.drawSaveSlots();
            if (gameState.runDialog(160, 40, true, true)) {
               GameScreen.drawMessage(16711680);
            }
            return;
         }
         case 39: {
            this.renderFrame();
            this.failCounter++;
            // Frames 1 to 6 flash. Even frames set flashColor, which the next renderFrame fills
            // and clears, and odd frames call player.resetFlash. From frame 7 the game-over box is
            // shown.
            if (this.failCounter > 6) {
               // The height is reset before each runDialog call, so the box size does not depend on
               // earlier frames.
               this.popupHeight = 60;
               if (gameState.runDialog(160, this.popupHeight, false, false)) {
                  this.drawStringWithColor("游   戏   失   败   ！", 120, 160 - this.popupHeight + 5, 17, 16777215);
                  gameState.drawYesNoDialog("原地复活", "回主菜单");
                  break;
               }
            } else {
               // flash before the game-over box appears
               if (this.failCounter % 2 == 0) {
                  flashColor = 16711680;
                  break;
               }
               player.resetFlash();
            }
            return;
         }
         case 40: {
            this.renderFrame();
            if (gameState.runDialog(160, 40, true, true)) {
               GameScreen.drawMessage(16711680);
            }
            return;
         }
         case 41: {
            this.renderFrame();
            if (gameState.runDialog(160, 20, true, true)) {
               GameScreen.drawMessage(this.highlightColor);
            }
            return;
         }
         case 42: {
            this.renderFrame();
            if (gameState.runDialog(160, 40, true, true)) {
               GameScreen.drawMessage(16711680);
            }
            return;
         }
         case 43:
            this.drawConfirmButtons("是", "否");
            return;
         case 44: {
            this.drawDetailPanel();
            if (this.drawSlide(true)) {
               this.drawLines();
            }
            return;
         }
         case 45: {
            this.drawInfoPanel();
            if (this.drawSlide(true)) {
               this.drawLines();
            }
            return;
         }
         case 46:
            this.drawConfirmButtons("是", "否");
            return;
         case 47:
         case 48:
         case 56: {
            this.renderFrame();
            if (this.drawSlide(true)) {
               this.drawLines();
            }
            return;
         }
         case 49: {
            this.renderFrame();
            if (gameState.runDialog(160, 20, true, true)) {
               GameScreen.drawMessage(16711680);
            }
            return;
         }
         case 50: {
            this.renderFrame();
            this.boxHeight = 60;
            if (gameState.runDialog(160, this.boxHeight, false, false)) {
               this.drawStringWithColor("打BOSS前是否保存？", 120, 160 - this.boxHeight + 5, 17, 16777215);
               gameState.drawYesNoDialog("保存", "返回");
            }
            return;
         }
         case 53: {
            this.drawSaveSlots();
            if (gameState.runDialog(160, 40, true, true)) {
               this.drawStringWithColor("暂时不能保存", 120, (320 - GameCanvas.fontHeight) / 2, 17, 16777215);
            }
            return;
         }
         case 54:
            this.drawConfirmButtons("是", "否");
            return;
         case 55:
            // End screen: a black fill, one centred line and a corner label; any key leaves
            // through handleInput case 55.
            GameCanvas.fillScreen(0);
            this.drawStringWithColor("未完待续…", 120, 160, 17, 16777215);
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
            this.renderFrame();
            if (gameState.runDialog(160, 20, true, true)) {
               GameScreen.drawMessage(16711680);
            }
            return;
         }
         case 63: {
            this.renderFrame();
            if (gameState.runDialog(160, 40, true, true)) {
               this.drawStringWithColor("物品栏已满，不", 10, 160 - (GameCanvas.fontHeight + 2), 20, 16777215);
               this.drawStringWithColor("能触发剧情！", 10, 162, 20, 16777215);
            }
            return;
         }
         case 64: {
            this.drawEquipPage();
            if (gameState.runDialog(160, 40, false, false)) {
               gameState.drawYesNoDialog("装备", "返回");
            }
            return;
         }
         case 65: {
            this.drawSaveSlots();
            return;
         }
         case 66: {
            this.renderFrame();
            if (gameState.runDialog(160, 40, false, false)) {
               gameState.drawYesNoDialog("存档", "取消");
            }
            return;
         }
         case 67: {
            this.renderFrame();
            if (gameState.runDialog(160, 40, true, true)) {
               this.drawStringWithColor("无可卖物品！", 120, (320 - GameCanvas.fontHeight) / 2, 17, 16777215);
            }
            return;
         }
         case 68: {
            this.drawSaveSlots();
            this.boxHeight = 60;
            if (gameState.runDialog(160, this.boxHeight, false, false)) {
               // Slots are stored as 0 to 2 and shown as 1 to 3.
               this.drawStringWithColor("存为：存档" + (saveSlot + 1) + "？", 120, 160 - this.boxHeight + 5, 17, 16777215);
               gameState.drawYesNoDialog("储存", "取消");
            }
            break;
         }
         default:
            break;
      }
   }

   /**
    * Lists the three slots 60 px apart. An empty slot shows one centred line, and a used slot
    * shows level, stage name, date and death count.
    */
   public final void drawSaveSlots() {

         this.drawFrame(0, false);
         this.drawBottomLabel(7);
         this.drawBottomRightLabel(8);
         this.drawOutlinedText(GameCanvas.graphics, "请选择存档", 120, 0, 17, 15916703, 4861962);

         for (int i = 0; i < 3; i++) {

            // The selected slot gets a larger box drawn first, so it shows as a 2 px frame around
            // the slot box.
            if (i == saveSlot) {
               this.drawRoundBox(4, 73 + i * 60, 232, 52, 5, 11636057, 16776960);
            }

            this.drawRoundBox(6, 75 + i * 60, 228, 48, 5, 11636057, i == saveSlot ? 9060108 : 8348216);
            // The save case writes this key as 1, so 0 means the slot has never been saved.
            if (GameUtil.loadInt(66929, i) == 0) {
               this.drawStringWithColor("无存档", 120, 99 - GameCanvas.fontHeight / 2 + i * 60, 17, 15916703);
            } else {

               this.drawStringWithColor(GameUtil.loadInt(57377, i) + "级", 10, 100 + i * 60, 20, 15916703);
               // The name shown comes from the value saved for flag 3, used as an index into
               // Stage.names.
               this.drawStringWithColor(Stage.names[GameUtil.loadInt(55316, i)], 60, 100 + i * 60, 20, 15916703);
               // Month, day, hour and minute are padded to two digits, so March 5 at 9:07 reads
               // 03/05   09:07.
               this.drawStringWithColor((GameUtil.loadInt(67169, i) < 10 ? "0" + GameUtil.loadInt(67169, i) : "" + GameUtil.loadInt(67169, i)) + "/" + (GameUtil.loadInt(67217, i) < 10 ? "0" + GameUtil.loadInt(67217, i) : "" + GameUtil.loadInt(67217, i)) + "   " + (GameUtil.loadInt(67265, i) < 10 ? "0" + GameUtil.loadInt(67265, i) : "" + GameUtil.loadInt(67265, i)) + ":" + (GameUtil.loadInt(67313, i) < 10 ? "0" + GameUtil.loadInt(67313, i) : "" + GameUtil.loadInt(67313, i)) + "    死亡：" + GameUtil.loadInt(60020, i) + "次", 10, 80 + i * 60, 20, 15916703);
            }
         }

   }

   /**
    * Two-choice box over the field. A flag 8 of 0 points at the left label, and any other value at
    * the right one.
    */
   private void drawConfirmButtons(String left, String right) {

         this.renderFrame();

         if (this.drawSlide(false)) {
            this.drawStringWithColor(left, 50, 264, 20, 1577229);
            this.drawStringWithColor(right, 130, 264, 20, 1577229);
            GameScreen.drawArrow((GameScreen.getFlag(8) == 0 ? 50 : 130) - 10, 267, false, 1577229);
         }

   }

   /**
    * Travel menu for scenes 57 to 61: four destination names on a 2x2 grid, the arrow at the row
    * given by flag 8, and a back label.
    */
   private void drawBackMenu() {

         this.renderFrame();

         if (this.drawSlide(false)) {

            for (int i = 0; i < 4; i++) {

               // Rows list the other four entries of branchTable in turn, wrapping past index 4.
               // For currentScene 59 the raw slots are 3, 4, 5, 6, which become 3, 4, 0, 1. Only 57
               // to 61 keep slot within 0..4, and the state's own entry (currentScene - 57) is the
               // one left out.
               int slot = currentScene - 57 + 1 + i > 4 ? currentScene - 57 + 1 + i - 5 : currentScene - 57 + 1 + i;
               this.drawStringWithColor(Stage.names[branchTable[slot]], buttonPositions[i][0], buttonPositions[i][1], 20, 1577229);
            }

            // Flag 8 holds 0 to 3 here and indexes buttonPositions; handleInput adds the same
            // index when it picks the destination.
            GameScreen.drawArrow(buttonPositions[GameScreen.getFlag(8)][0] - 8, buttonPositions[GameScreen.getFlag(8)][1] + 3, false, 1577229);
            this.drawOutlinedText(GameCanvas.graphics, "返回", 240 - (GameCanvas.fontHeight + 1 << 1), 320 - (GameCanvas.fontHeight + 1), 20, 1577229, 16777215);
         }

   }

   private void drawMessageBackground() {
      GameCanvas.fillScreen(15128470);
   }

   /**
    * Sets the text of scene 36 from line id of GameScreen.infoText. Call it before requesting
    * scene 36, because that scene's setup measures the text.
    */
   public final void setMessage(int id) {
      this.messageText = GameScreen.infoText.line(id);
   }

   /**
    * Restores a slot in the same order it is written: item tables first, then the flags, then
    * player, bank and progress. saveSlot must already name the slot.
    */
   public final void loadGame() {

         ItemBag.load();
         ConsumableTable.load();
         WeaponTable.load();
         ArmorTable.load();
         AccessoryTable.load();
         ShoeTable.load();
         Catalog.load();

      // Each flag reads the key the save writes it to; flags 10 and 9, and 16 and 15, are read in
      // the same swapped order the save uses.
      GameScreen.setFlag(1, GameUtil.loadInt(55124, saveSlot));
      GameScreen.setFlag(3, GameUtil.loadInt(55316, saveSlot));
      GameScreen.setFlag(29, GameUtil.loadInt(55505, saveSlot));
      GameScreen.setFlag(30, GameUtil.loadInt(55553, saveSlot));
      GameScreen.setFlag(7, GameUtil.loadInt(55601, saveSlot));
      GameScreen.setFlag(31, GameUtil.loadInt(55649, saveSlot));
      GameScreen.setFlag(10, GameUtil.loadInt(55745, saveSlot));
      GameScreen.setFlag(9, GameUtil.loadInt(55697, saveSlot));
      GameScreen.setFlag(21, GameUtil.loadInt(55793, saveSlot));
      GameScreen.setFlag(22, GameUtil.loadInt(55841, saveSlot));
      GameScreen.setFlag(23, GameUtil.loadInt(55889, saveSlot));
      GameScreen.setFlag(24, GameUtil.loadInt(55937, saveSlot));
      GameScreen.setFlag(25, GameUtil.loadInt(55985, saveSlot));
      GameScreen.setFlag(26, GameUtil.loadInt(56033, saveSlot));
      GameScreen.setFlag(16, GameUtil.loadInt(56129, saveSlot));
      GameScreen.setFlag(15, GameUtil.loadInt(56081, saveSlot));
      GameScreen.setFlag(17, GameUtil.loadInt(56177, saveSlot));
      GameScreen.setFlag(18, GameUtil.loadInt(56225, saveSlot));
      GameScreen.setFlag(27, GameUtil.loadInt(56273, saveSlot));
      GameScreen.setFlag(28, GameUtil.loadInt(56321, saveSlot));
      GameScreen.setFlag(104, GameUtil.loadInt(56369, saveSlot));
      GameScreen.setFlag(105, GameUtil.loadInt(56417, saveSlot));
      GameScreen.setFlag(106, GameUtil.loadInt(56465, saveSlot));
      player.loadPlayer();
        Bank.load();
        Progress.load();

   }

   /**
    * Zeroes the 23 flags kept in a save slot, the same set that loadGame restores.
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

   /**
    * System page: four entries 40 px apart, the current one highlighted, and an exit question
    * while exitConfirm is set.
    */
   private void drawSystemMenu() {
      this.drawTabBar(6);
      // The 22 px highlight box is centred on the text row: with a 12 px font and entry 2, its top
      // is 98 - 5 + 80 = 173.
      this.drawRoundBox(80, 98 - (22 - GameCanvas.fontHeight) / 2 + 40 * this.currentIndex, 80, 22, 5, 16756540, 9060108);

      for(int row = 0; row < 4; ++row) {
         if(this.currentIndex == row) {
            GameCanvas.graphics.setColor(16771194);
         } else {
            GameCanvas.graphics.setColor(14532493);
         }
         // each entry is a four-character slice of the joined labels
         GameCanvas.graphics.drawSubstring("保存游戏游戏帮助系统设置回主菜单", row << 2, 4, 120, 100 + row * 40, 17);
      }

      // The question and soft keys are drawn only when runDialog reports that it drew the box.
      if(GameScreen.exitConfirm && gameState.runDialog(160, 50, false, false)) {
         this.drawStringWithColor("回主菜单？", 120, 115, 17, 16777215);
         gameState.drawYesNoDialog("确定", "取消");
      }
   }

   /**
    * Quest page: one tab per row, 25 px apart, with row 0 the main quest and the others side
    * quests. The selected row is redrawn on top with swapped colours.
    */
   private void drawQuestPage() {
      this.drawTabBar(5);

      for(int row = 0; row < this.questRowCount; ++row) {
         this.drawListRow(2, 50 + row * 25, false);
         this.drawOutlinedText(GameCanvas.graphics, row == 0 ? "主线" : "支线", 4, 51 + row * 25, 20, 5915425, 16045733);
      }

      this.drawListRow(2, 50 + 25 * this.currentIndex, true);
      this.drawOutlinedText(GameCanvas.graphics, this.currentIndex == 0 ? "主线" : "支线", 4, 51 + 25 * this.currentIndex, 20, 16045733, 5915425);
      if(this.currentIndex == 0) {
         this.drawStringWithColor(GameScreen.menuText.line(this.mainQuestStage << 1), 47, 52, 20, 16045733);
         this.drawWrappedText(GameScreen.menuText.line((this.mainQuestStage << 1) + 1), 47, 52 + GameCanvas.fontHeight + 2, 170, 6, GameCanvas.fontHeight + 2, 16045733);
         return;
      }

      // every side quest owns six consecutive text entries
      this.drawOutlinedText(GameCanvas.graphics, GameScreen.shopText.line(Choice.activeQuests[this.currentIndex - 1] * 6), 135, 52, 17, 16045733, 4796426);
      this.drawStringWithColor("地点", 47, 52 + GameCanvas.fontHeight, 20, 16045733);
      this.drawStringWithColor(GameScreen.shopText.line(Choice.activeQuests[this.currentIndex - 1] * 6 + 1), 47 + GameCanvas.fontHeight * 5 / 2, 52 + GameCanvas.fontHeight, 20, 16045733);
      this.drawStringWithColor("人物", 47, 52 + (GameCanvas.fontHeight << 1), 20, 16045733);
      this.drawStringWithColor(GameScreen.shopText.line(Choice.activeQuests[this.currentIndex - 1] * 6 + 2), 47 + GameCanvas.fontHeight * 5 / 2, 52 + (GameCanvas.fontHeight << 1), 20, 16045733);
      this.drawStringWithColor("奖励", 47, 52 + GameCanvas.fontHeight * 6, 20, 16045733);
      this.drawStringWithColor(GameScreen.shopText.line(Choice.activeQuests[this.currentIndex - 1] * 6 + 4), 47 + GameCanvas.fontHeight * 5 / 2, 52 + GameCanvas.fontHeight * 6, 20, 16045733);
      this.drawStringWithColor(GameScreen.shopText.line(Choice.activeQuests[this.currentIndex - 1] * 6 + 5), 47 + GameCanvas.fontHeight * 5 / 2, 52 + GameCanvas.fontHeight * 7, 20, 16045733);
      // Entry 3 of the six is the long description, wrapped at 170 px below the location and
      // person rows; entries 4 and 5 sit lower, at six and seven font heights.
      this.drawWrappedText(GameScreen.shopText.line(Choice.activeQuests[this.currentIndex - 1] * 6 + 3), 47, 52 + GameCanvas.fontHeight * 3, 170, 6, GameCanvas.fontHeight, 16045733);
   }

   /**
    * When spinning is true the icon rotates: spinTick / 3 gives 0 to 3, mapped to transforms 0, 5,
    * 3 and 6, so spinTick 7 uses 3.
    */
   private void drawPointsIcon(int x, int y, boolean spinning) {
      if(spinning) {
         // cycles through four orientations, three ticks each
         this.frameIdx = 0;
         switch(this.spinTick / 3) {
         case 1:
            this.frameIdx = 5;
            break;
         case 2:
            this.frameIdx = 3;
            break;
         case 3:
            this.frameIdx = 6;
            break;
         default:
            break;
         }
         GameCanvas.drawTransformed(GameScreen.btnLarge.get(13), x, y, this.frameIdx);
         ++this.spinTick;
         this.spinTick %= 12;
         return;
      }

      GameCanvas.graphics.drawImage(GameScreen.btnLarge.get(13), x, y, 20);
   }

   /**
    * Builds detail text for the magic slot under currentIndex: one line for an empty slot (-1),
    * otherwise the description, effect, damage level and mana cost.
    */
   private void buildMagicInfo() {
      hintText = null;
      if(Quests.slots[this.currentIndex] < 0) {
         appendInfo("没有法术");
      } else {
         appendInfo(Quests.DESCRIPTIONS[Quests.slots[this.currentIndex]]);
         appendInfo(Quests.EFFECTS[Quests.slots[this.currentIndex]]);
         appendInfo("法术伤害  " + Quests.DAMAGE_LEVELS[Quests.slots[this.currentIndex]] + "级");
         appendInfo("法值消耗  " + Quests.MP_COSTS[Quests.slots[this.currentIndex]]);
      }

      lines = this.splitText(hintText, '|', 160);
   }

   /**
    * Magic page: a points counter that spins while points remain, the slot icons of the current
    * page, key labels on the first page, and the detail lines.
    */
   private void drawMagicPage() {
      this.drawTabBar(4);
      this.drawRowHighlight(this.currentIndex);
      int fontHeight = GameCanvas.fontHeight;
      this.drawOutlinedText(GameCanvas.graphics, "" + player.trainingPoints, 230 - this.digitCount(player.trainingPoints) * fontHeight - fontHeight, 30, 20, 3158064, 16045733);
      this.drawPointsIcon(230 - this.digitCount(player.trainingPoints) * fontHeight - GameScreen.btnLarge.get(13).getWidth() - (fontHeight << 1), 27, player.trainingPoints > 0);
      if(Quests.learnedCount > 0) {
         // The page start is currentIndex rounded down to a multiple of 5, so index 7 shows slots
         // 5 to 9.
         for(int index = this.currentIndex / 5 * 5; index < this.currentIndex / 5 * 5 + 5 && index < Quests.slots.length; ++index) {
            if(Quests.slots[index] >= 0) {
               drawMagicIcon(Quests.slots[index], 11, 53 + index % 5 * 45, true);
            }
         }
      }

      // On the first page the three rows are the hotkey slots, labelled with the glyphs for codes
      // 42, 48 and 35, the keys handleInput uses to cast slots 0, 1 and 2.
      if(this.currentIndex / 5 < 1) {
         for(int row = 0; row < 3; ++row) {
            switch(row) {
            case 0:
               this.drawIconFrame(GameScreen.btnUi.get(16), 42, 11, 53, 16045733);
               break;
            case 1:
               this.drawIconFrame(GameScreen.btnUi.get(16), 48, 11, 98, 16045733);
               break;
            default:
               this.drawIconFrame(GameScreen.btnUi.get(16), 35, 11, 143, 16045733);
               break;
            }
         }
      }

      if(Quests.slots[this.currentIndex] >= 0) {
         this.drawOutlinedText(GameCanvas.graphics, Quests.names[Quests.slots[this.currentIndex]], 135, 54, 17, 16045733, 4796426);
      }

      for(int line = 0; line < lines.length; ++line) {
         this.drawStringWithColor(lines[line], 55, 73 + line * 19, 20, 16045733);
      }
   }

   /**
    * Treasure page: icons of the current page, transformed when not owned, then the name, the
    * description lines, and an on/off state for owned items.
    */
   private void drawTreasurePage() {
      this.drawTabBar(3);
      this.drawRowHighlight(this.currentIndex);

      for(int index = this.currentIndex / 5 * 5; index < this.currentIndex / 5 * 5 + 5; ++index) {
         if(index < TreasureTable.NAMES.length) {
            int rowY = 53 + index % 5 * 45;
            boolean owned = TreasureTable.isOwned((byte)index);
            GameCanvas.graphics.drawImage(GameScreen.btnIcon.getTransformed(TreasureTable.ICONS[index], owned ? (byte)-1 : (byte)127), 11, rowY, 20);
         }
      }

      this.drawOutlinedText(GameCanvas.graphics, TreasureTable.NAMES[this.currentIndex], 135, 54, 17, 16045733, 4796426);
      this.drawStringWithColor("法宝", 55, 73, 20, 16045733);

      for(int line = 0; line < lines.length; ++line) {
         this.drawStringWithColor(lines[line], 55, 92 + line * 19, 20, 16045733);
      }

      if(TreasureTable.isOwned((byte)this.currentIndex)) {
         this.drawStringWithColor("状态", 55, 258, 20, 16045733);
         this.drawRoundBox(55 + GameCanvas.fontHeight * 5 / 2, 254, GameCanvas.fontHeight * 3, GameCanvas.fontHeight + 4, 5, 16756540, 9060108);
         this.drawStringWithColor(TreasureTable.isEnabled((byte)this.currentIndex) ? "开启" : "关闭", 55 + GameCanvas.fontHeight * 3, 258, 20, 16773120);
         return;
      }

      this.drawStringWithColor("未获得", 55, 258, 20, 16045733);
   }

   /**
    * The detail text of a treasure is its description alone.
    */
   private void buildTreasureInfo(int index) {
      hintText = null;
      appendInfo(TreasureTable.DESCRIPTIONS[index]);
      lines = this.splitText(hintText, '|', 160);
   }

   /**
    * Equipment page: five slots with item icons, or the empty-slot images 21 to 25, then the
    * detail of the current slot as built by showEquipInfo.
    */
   private void drawEquipPage() {
      this.drawTabBar(2);
      this.drawRowHighlight(this.currentIndex);

      int slot;
      int line;
      for(slot = 0; slot < 5; ++slot) {
         if(ItemBag.equipOccupied[slot]) {
            this.drawItemIcon(ItemBag.equipIds[slot], ItemBag.equipSources[slot], 11, 53 + slot * 45, true, true);
         } else {
            int rowY = 53 + slot * 45 + 4;
            GameCanvas.graphics.drawImage(GameScreen.btnIcon.get(21 + (byte)slot), 14, rowY, 20);
         }
      }

      slot = this.currentIndex;
      if(ItemBag.equipOccupied[slot]) {
         this.drawOutlinedText(GameCanvas.graphics, headerText, 135, 54, 17, headerColor, headerOutline);
         this.drawStringWithColor(footerText, 55, 73, 20, 16045733);

         for(line = 0; line < lines.length; ++line) {
            this.drawStringWithColor(lines[line], 55, 73 + 19 + line * 19, 20, 16045733);
         }

      } else {
         // An empty slot centres its single line at x 135.
         for(line = 0; line < lines.length; ++line) {
            this.drawStringWithColor(lines[line], 135, 73 + 19 + line * 19, 17, 16045733);
         }

      }
   }

   /**
    * Draws an item's icon at x 11 and the given y, plus a count badge for the stackable ids 1 to
    * 3. Nothing is drawn for ids of 0 or less, or when the bag is empty and always is false.
    */
   private void drawItemIcon(byte itemId, int grade, int x, int y, boolean selected, boolean always) {
      if(ItemBag.count > 0 || always) {
         if(itemId > 0) {
            this.iconId = -1;
            this.badgeValue = -1;
            // Ids 1 to 7 use consumable icons, 11 to 14 are gear whose icon may depend on grade,
            // and 21 to 26 are quest items.
            if(itemId <= 7) {
               this.iconId = ConsumableTable.ICONS[itemId - 1];

               switch(itemId) {
               case 1:
                  this.badgeValue = ItemBag.healItemCount;
                  break;
               case 2:
                  this.badgeValue = ItemBag.manaItemCount;
                  break;
               case 3:
                  this.badgeValue = ItemBag.identifyItemCount;
               }
            } else if(itemId <= 14) {
               switch(itemId) {
               case 11:
                  this.iconId = 30;
                  break;
               case 12:
                  // Armor above grade 7 uses icon 33. Accessories use 26 + grade / 4, capped at
                  // 29, so grade 9 gives 28 and grade 14 gives 29.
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
                  this.iconId = 26 + grade / 4;
                  if(this.iconId > 29) {
                     this.iconId = 29;
                  }
               }
            } else if(itemId <= 26) {
               this.iconId = TaskTable.ICONS[itemId - 21];
            }

            GameCanvas.graphics.drawImage(GameScreen.btnIcon.get(this.iconId), 11, y, 20);
            if(this.badgeValue > 0) {
               // the digit strip holds twelve glyphs
               int digitWidth = GameScreen.btnUi.get(16).getWidth() / 12;
               int digitHeight = GameScreen.btnUi.get(16).getHeight();
               // The badge is drawn at the icon's top-left on a filled background, one glyph width
               // plus 1 px per digit.
               this.drawImageWithBackground(GameScreen.btnUi.get(16), this.badgeValue, 11, y, digitWidth, digitHeight, digitWidth + 1, 16777215);
            }

         }
      }
   }

   /**
    * Adds a piece to hintText with '|' between pieces, so splitText puts each piece on its own
    * line: pieces A then B give A|B.
    */
   private static void appendInfo(String text) {
      if(hintText == null) {
         hintText = text;
      } else {
         hintText = hintText + "|" + text;
      }

   }

   /**
    * Builds the header, footer, colours and lines for an equip slot. Ids 5 to 7 show consumable
    * data; gear ids 11 to 14 show name, level, main stat, bonus stat and up to two affixes.
    */
   private void showEquipInfo(int slot) {
      int colorSlot;
      if(ItemBag.equipOccupied[slot]) {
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
               headerText = WeaponTable.NAMES[ItemBag.equipSources[slot]];
               break;
            case 12:
               headerText = ArmorTable.NAMES[ItemBag.equipSources[slot]];
               break;
            case 13:
               headerText = ShoeTable.NAMES[ItemBag.equipSources[slot]];
               break;
            case 14:
               headerText = AccessoryTable.NAMES[ItemBag.equipSources[slot]];
            }

            // The source indexes groups of four per level, so source 9 gives level 9 / 4 + 1 = 3.
            level = ItemBag.equipSources[slot] / 4 + 1;
            footerText = level + "级装备";
            switch(ItemBag.equipIds[slot]) {
            case 11:
               appendInfo("攻+" + ItemBag.equipStats[slot]);
               break;
            case 12:
               appendInfo("防+" + ItemBag.equipStats[slot]);
               break;
            case 13:
               appendInfo("敏捷+" + ItemBag.equipStats[slot]);
               break;
            case 14:
               appendInfo("法+" + ItemBag.equipStats[slot]);
            }

            // The bonus line appears only for a positive bonus, and it names stat 1, 2 or 3.
            if(ItemBag.equipStatBonuses[slot] > 0) {
               switch(ItemBag.equipBonusStats[slot]) {
               case 1:
                  appendInfo("力量+" + ItemBag.equipStatBonuses[slot]);
                  break;
               case 2:
                  appendInfo("体质+" + ItemBag.equipStatBonuses[slot]);
                  break;
               case 3:
                  appendInfo("精神+" + ItemBag.equipStatBonuses[slot]);
               }
            }

            String affixText;
            // An affix reads before-text, then the value when it is positive, then after-text; an
            // id of 0 means no affix.
            if(ItemBag.equipFirstAffixIds[slot] != 0) {
               affixText = AffixTable.FIRST_BEFORE[ItemBag.equipFirstAffixIds[slot]] + (ItemBag.equipFirstAffixValues[slot] > 0?ItemBag.equipFirstAffixValues[slot] + "":"") + AffixTable.FIRST_AFTER[ItemBag.equipFirstAffixIds[slot]];
               appendInfo(affixText);
            }

            if(ItemBag.equipSecondAffixIds[slot] != 0) {
               affixText = AffixTable.SECOND_BEFORE[ItemBag.equipSecondAffixIds[slot]] + (ItemBag.equipSecondAffixValues[slot] > 0?ItemBag.equipSecondAffixValues[slot] + "":"") + AffixTable.SECOND_AFTER[ItemBag.equipSecondAffixIds[slot]];
               appendInfo(affixText);
            }
         }

         // title colours depend on the equipment grade
         colorSlot = slot;
         if(ItemBag.equipIds[colorSlot] >= 11 && ItemBag.equipIds[colorSlot] <= 14) {
            // The grade is source mod 4: grades 0, 1 and 2 each get a colour pair, while grade 3
            // or any source above 14 gets a fourth pair. Items that are not gear get a fixed pair.
            if(ItemBag.equipSources[colorSlot] <= 14 && ItemBag.equipSources[colorSlot] % 4 != 3) {
               if(ItemBag.equipSources[colorSlot] % 4 == 2) {
                  headerOutline = 6044929;
                  headerColor = 16770048;
               } else if(ItemBag.equipSources[colorSlot] % 4 == 1) {
                  headerOutline = 1521152;
                  headerColor = 9174832;
               } else {
                  headerOutline = 0;
                  headerColor = 16777215;
               }
            } else {
               headerOutline = 3407964;
               headerColor = 13867775;
            }
         } else {
            headerOutline = 4796426;
            headerColor = 14532493;
         }

         lines = this.splitText(hintText, '|', 160);
      } else {
         hintText = null;
         appendInfo("未装备");
         lines = this.splitText(hintText, '|', 160);
      }

   }

   /**
    * Builds the shop detail for the row under currentIndex: a consumable on tab 0, and on tabs 1
    * to 4 the first item of group currentIndex * 4 with its minimum stat.
    */
   private void buildEquipInfo() {
      hintText = null;
      switch(this.shopTab) {
      case 0:
         headerText = ConsumableTable.NAMES[this.currentIndex];
         footerText = ConsumableTable.CATEGORIES[this.currentIndex];
         appendInfo(ConsumableTable.DESCRIPTIONS[this.currentIndex]);
         appendInfo(ConsumableTable.EFFECTS[this.currentIndex]);
         break;
      case 1:
         headerText = ArmorTable.NAMES[4 * this.currentIndex];
         appendInfo("防+" + ArmorTable.statMin[4 * this.currentIndex]);
         break;
      case 2:
         headerText = WeaponTable.NAMES[4 * this.currentIndex];
         appendInfo("攻+" + WeaponTable.statMin[4 * this.currentIndex]);
         break;
      case 3:
         headerText = AccessoryTable.NAMES[4 * this.currentIndex];
         appendInfo("法+" + AccessoryTable.statMin[4 * this.currentIndex]);
         break;
      case 4:
         headerText = ShoeTable.NAMES[4 * this.currentIndex];
         appendInfo("敏捷+" + ShoeTable.statMin[4 * this.currentIndex]);
      }

      if(this.shopTab == 0) {
         headerOutline = 4796426;
         headerColor = 14532493;
      } else {
         headerOutline = 0;
         headerColor = 16777215;
         // Row n of a gear tab is level n + 1.
         footerText = this.currentIndex + 1 + "级装备";
      }

      lines = this.splitText(hintText, '|', 160);
   }

   /**
    * Builds detail text for a bag slot. It does nothing for a negative slot, an empty bag or an
    * empty slot, leaving the previous text, which lets callers pass -1 from an empty list.
    */
   private void showItemInfo(byte slot) {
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
                     headerText = WeaponTable.NAMES[ItemBag.slotSources[slot]];
                     break;
                  case 12:
                     headerText = ArmorTable.NAMES[ItemBag.slotSources[slot]];
                     break;
                  case 13:
                     headerText = ShoeTable.NAMES[ItemBag.slotSources[slot]];
                     break;
                  case 14:
                     headerText = AccessoryTable.NAMES[ItemBag.slotSources[slot]];
                  }

                  level = ItemBag.slotSources[slot] / 4 + 1;
                  footerText = level + "级装备";
                  // Unidentified gear shows one line instead of its stats and affixes.
                  if(!ItemBag.slotIdentified[slot]) {
                     appendInfo("未鉴定");
                  } else {
                     switch(ItemBag.itemIds[slot]) {
                     case 11:
                        appendInfo("攻+" + ItemBag.slotStats[slot]);
                        break;
                     case 12:
                        appendInfo("防+" + ItemBag.slotStats[slot]);
                        break;
                     case 13:
                        appendInfo("敏捷+" + ItemBag.slotStats[slot]);
                        break;
                     case 14:
                        appendInfo("法+" + ItemBag.slotStats[slot]);
                     }

                     if(ItemBag.slotStatBonuses[slot] > 0) {
                        switch(ItemBag.slotBonusStats[slot]) {
                        case 1:
                           appendInfo("力量+" + ItemBag.slotStatBonuses[slot]);
                           break;
                        case 2:
                           appendInfo("体质+" + ItemBag.slotStatBonuses[slot]);
                           break;
                        case 3:
                           appendInfo("精神+" + ItemBag.slotStatBonuses[slot]);
                        }
                     }

                     String affixText;
                     if(ItemBag.slotFirstAffixIds[slot] != 0) {
                        affixText = AffixTable.FIRST_BEFORE[ItemBag.slotFirstAffixIds[slot]] + (ItemBag.slotFirstAffixValues[slot] > 0?ItemBag.slotFirstAffixValues[slot] + "":"") + AffixTable.FIRST_AFTER[ItemBag.slotFirstAffixIds[slot]];
                        appendInfo(affixText);
                     }

                     if(ItemBag.slotSecondAffixIds[slot] != 0) {
                        affixText = AffixTable.SECOND_BEFORE[ItemBag.slotSecondAffixIds[slot]] + (ItemBag.slotSecondAffixValues[slot] > 0?ItemBag.slotSecondAffixValues[slot] + "":"") + AffixTable.SECOND_AFTER[ItemBag.slotSecondAffixIds[slot]];
                        appendInfo(affixText);
                     }

                  }
               } else {
                  // Any other id is treated as a quest item and named from TaskTable at id - 21.
                  headerText = TaskTable.NAMES[ItemBag.itemIds[slot] - 21];
                  footerText = "任务类";
                  appendInfo(TaskTable.DESCRIPTIONS[ItemBag.itemIds[slot] - 21]);
               }

               // title colours depend on the equipment grade
               if(ItemBag.itemIds[slot] >= 11 && ItemBag.itemIds[slot] <= 14) {
                  if(ItemBag.slotSources[slot] <= 14 && ItemBag.slotSources[slot] % 4 != 3) {
                     if(ItemBag.slotSources[slot] % 4 == 2) {
                        headerOutline = 6044929;
                        headerColor = 16770048;
                     } else if(ItemBag.slotSources[slot] % 4 == 1) {
                        headerOutline = 1521152;
                        headerColor = 9174832;
                     } else {
                        headerOutline = 0;
                        headerColor = 16777215;
                     }
                  } else {
                     headerOutline = 3407964;
                     headerColor = 13867775;
                  }
               } else {
                  headerOutline = 4796426;
                  headerColor = 14532493;
               }

               lines = this.splitText(hintText, '|', 160);
            }
         }
      }
   }

   /**
    * Draws the text that showItemInfo built, under the same three guards. It does not rebuild the
    * text, so that text must belong to this slot.
    */
   private static void drawItemDetail(byte slot) {
      if(slot >= 0) {
         if(ItemBag.count > 0) {
            if(ItemBag.itemIds[slot] > 0) {
               drawOutlinedText(GameCanvas.graphics, headerText, 135, 54, 17, headerColor, headerOutline);
               drawStringWithColor(footerText, 55, 73, 20, 16045733);

               for(int line = 0; line < lines.length; ++line) {
                  drawStringWithColor(lines[line], 55, 73 + 19 + line * 19, 20, 16045733);
               }

            }
         }
      }
   }

   /**
    * Marks every entry unused with -1 and empties the list.
    */
   private void clearOrder() {
      for(int i = 0; i < this.filteredSlots.length; ++i) {
         this.filteredSlots[i] = -1;
      }

      this.filteredCount = 0;
   }

   /**
    * Fills filteredSlots with bag slots for the replace list: type 0 takes id 11, 1 takes 12, 2
    * takes 14, 3 takes 13, and 4 takes consumables 5 to 7. Gear must be identified, and
    * consumables need not be.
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

      for(int slot = 0; slot < ItemBag.count; ++slot) {
         if(wantedId >= 5 && wantedId <= 7) {
            if(ItemBag.itemIds[slot] >= 5 && ItemBag.itemIds[slot] <= 7) {
               this.filteredSlots[this.filteredCount] = (byte)slot;
               ++this.filteredCount;
            }
         } else if(ItemBag.slotIdentified[slot] && wantedId == ItemBag.itemIds[slot]) {
            this.filteredSlots[this.filteredCount] = (byte)slot;
            ++this.filteredCount;
         }
      }

   }

   /**
    * Draws the filtered entries on itemCursor's page of five, then the detail of the entry under
    * the cursor.
    */
   private void drawScrollList() {
      for(int index = this.itemCursor / 5 * 5; index < this.itemCursor / 5 * 5 + 5; ++index) {
         if(index < this.filteredCount) {
            this.drawItemIcon(ItemBag.itemIds[this.filteredSlots[index]], ItemBag.slotSources[this.filteredSlots[index]], 11, 53 + index % 5 * 45, true, false);
         }
      }

      drawItemDetail(this.filteredSlots[this.itemCursor]);
   }

   /**
    * Identify list paid with identify items, for scenes 17 and 18.
    */
   private void drawFilteredList() {
      this.drawAppraiseDialog(true);
      this.drawScrollList();
   }

   /**
    * Identify list paid with money, for scenes 16 and 25, with the player's money shown.
    */
   private void drawFilteredPage() {
      this.drawAppraiseDialog(false);
      this.drawScrollList();
      this.drawNumberBadge(player.money, 230 - this.digitCount(player.money) * this.iconWidth - 14, 30);
   }

   /**
    * Works like drawScrollList but is driven by cursorIndex, for the replace list.
    */
   private void drawScrollListAlt() {
      for(int index = this.cursorIndex / 5 * 5; index < this.cursorIndex / 5 * 5 + 5; ++index) {
         if(index < this.filteredCount && index >= 0) {
            this.drawItemIcon(ItemBag.itemIds[this.filteredSlots[index]], ItemBag.slotSources[this.filteredSlots[index]], 11, 53 + index % 5 * 45, true, false);
         }
      }

      drawItemDetail(this.filteredSlots[this.cursorIndex]);
   }

   /**
    * Item page: the page number, the five bag slots of currentIndex's page, and the detail of the
    * current slot.
    */
   private void drawPageHeader() {
      this.drawTabBar(1);
      this.drawRowHighlight(this.currentIndex);
      // Index 12 is on page 12 / 5 + 1 = 3.
      this.drawOutlinedText(GameCanvas.graphics, "第" + (this.currentIndex / 5 + 1) + "页", 46 + (GameCanvas.fontHeight + 2 << 1), 28, 20, 15916703, 4728856);

      for(int index = this.currentIndex / 5 * 5; index < this.currentIndex / 5 * 5 + 5; ++index) {
         this.drawItemIcon(ItemBag.itemIds[index], ItemBag.slotSources[index], 11, 53 + index % 5 * 45, true, false);
      }

      drawItemDetail((byte)this.currentIndex);
   }

   /**
    * Allocates sellSlots with one entry per bag item, so collectSellable, which stores at most
    * that many, fits; -1 marks unused entries.
    */
   public final void resetOrder() {
      this.sellSlots = null;
      this.sellSlots = new byte[ItemBag.count];

      for(int i = 0; i < this.sellSlots.length; ++i) {
         this.sellSlots[i] = -1;
      }

      this.sellCount = 0;
   }

   /**
    * Draws magic icon magicId from the small-icon set, with a different transform when disabled.
    */
   private static void drawMagicIcon(int magicId, int x, int y, boolean enabled) {
      GameCanvas.graphics.drawImage(GameScreen.btnSmallIcon.getTransformed(magicId + 0, enabled ? (byte)-1 : (byte)127), x, y, 20);
   }

    /**
     * Rebuilds the list of sellable bag slots, with sellCount as its length. Sellable ids are 1
     * to 3 and 11 to 14. Id 14 from source 2 is left out while flag 9 is 0. Slot indices are
     * stored as bytes, so a slot above 127 would wrap negative.
     */
    public final void collectSellable() {
        sellCount = 0;
        for (int i = 0; i < ItemBag.count; i++) {
            if ((ItemBag.itemIds[i] != 14 || ItemBag.slotSources[i] != 2 || GameScreen.getFlag(9) != 0)
                    && (ItemBag.itemIds[i] >= 1 && ItemBag.itemIds[i] <= 3 || ItemBag.itemIds[i] >= 11 && ItemBag.itemIds[i] <= 14)) {
                sellSlots[sellCount] = (byte) i;
                sellCount++;
            }
        }
    }

    /**
     * Ids 1 to 3 stack, so they sell at half of ShopItems.prices[id - 1] for each of count units. The
     * halving happens before the multiply, so a price of 25 sells 3 units for 12 * 3 = 36. Any
     * other id sells its whole slot for SaveableTable.basePrices of its source, and count is not
     * read.
     */
    public final void sellItem(int row, int count) {
        if (ItemBag.itemIds[sellSlots[row]] >= 1 && ItemBag.itemIds[sellSlots[row]] <= 3) {
            player.money += ShopItems.prices[ItemBag.itemIds[sellSlots[row]] - 1] / 2 * count;
            ItemBag.consumeQuota(ItemBag.itemIds[sellSlots[row]], count);
        } else {
            player.money += SaveableTable.basePrices[ItemBag.slotSources[sellSlots[row]]];
            ItemBag.removeSlot(sellSlots[row]);
        }
        // The list and the detail are rebuilt after each sale because the sold entry may no longer
        // qualify.
        collectSellable();
        refreshDetail();
    }

    private void refreshDetail() {
        // On an empty list currentIndex is left as it is and no detail is shown. Callers must
        // check sellCount before indexing sellSlots.
        if (sellCount <= 0) {
            return;
        }
        // After the last row is sold, the cursor moves to the new last row: with 5 rows and the
        // cursor at 4, selling down to 4 rows leaves the cursor at 3.
        if (currentIndex > sellCount - 1 && sellCount > 0) {
            currentIndex = sellCount - 1;
        }
        showItemInfo(sellSlots[currentIndex]);
    }

    /**
     * Quantity dialog over the shop or the sell list: unit price, arrows, item icon, quantity and
     * total.
     */
    private void drawPriceDialog(int priceIndex, boolean selling) {
        if (selling) {
            drawSellList();
        } else {
            drawTabPage();
        }
        if (gameState.runDialog(160, 50, false, false)) {
            // With a 12 px font the price column starts at 120 - 34 = 86.
            int textX = 120 - (GameCanvas.fontHeight + 5 << 1);
            int unitPrice;
            // When selling, the unit price is halved, the same as sellItem. Here priceIndex is a zero-based
            // ShopItems index, not an item id.
            if (selling) {
                unitPrice = ShopItems.prices[priceIndex] / 2;
            } else {
                unitPrice = ShopItems.prices[priceIndex];
            }
            drawColoredText("价格:  |" + unitPrice, textX, 120, "|", 16777215, 16773120, 20);
            int leftNudge = 0;
            int rightNudge = 0;
            // While a left or right key is held, the matching arrow moves 3 px outward.
            switch (GameCanvas.keyCode) {
                case -4:
                case 54:
                    rightNudge = 3;
                    break;
                case -3:
                case 52:
                    leftNudge = -3;
                    break;
                default:
                    break;
            }
            GameScreen.drawArrow(leftNudge + 54, 155, true, 16777215);
            GameScreen.drawArrow(rightNudge + 180, 155, false, 16777215);
            GameCanvas.graphics.drawImage(GameScreen.btnIcon.get(ShopItems.iconIds[priceIndex]), 100, 145, 20);
            drawStringWithColor("" + quantity, 135, (320 - GameCanvas.fontHeight) / 2, 20, 16777215);
            // The total is unit price times quantity, so 3 units at 25 make 75.
            drawColoredText("共计:  |" + unitPrice * quantity, textX, 210 - GameCanvas.fontHeight - 10, "|",
                    16777215, 16773120, 20);
        }
    }

    /**
     * Sell page: the sellable entries of currentIndex's page of five, the detail and unit sale
     * price of the current entry, and the player's money.
     */
    private void drawSellList() {
        drawFrame(0, true);
        drawOutlinedText(GameCanvas.graphics, "选择要出售的物品", 120, 1, 17, 15916703, 4728856);
        drawBottomLabel(11);
        drawBottomRightLabel(8);
        drawRowHighlight(this.currentIndex);
        for (int i = this.currentIndex / 5 * 5; i < this.currentIndex / 5 * 5 + 5; i++) {
            if (i < sellCount) {
                drawItemIcon(ItemBag.itemIds[sellSlots[i]], ItemBag.slotSources[sellSlots[i]], 11, 53 + i % 5 * 45, true, false);
            }
        }
        if (sellCount > 0) {
            drawItemDetail(sellSlots[this.currentIndex]);
            if (ItemBag.itemIds[sellSlots[this.currentIndex]] >= 1 && ItemBag.itemIds[sellSlots[this.currentIndex]] <= 3) {
                // The price shown matches sellItem: half the shop price for ids 1 to 3, and the
                // source's base price otherwise.
                drawNumberBadge(ShopItems.prices[ItemBag.itemIds[sellSlots[this.currentIndex]] - 1] / 2, 160, 255);
            } else {
                drawNumberBadge(SaveableTable.basePrices[ItemBag.slotSources[sellSlots[this.currentIndex]]], 160, 255);
            }
        }
        drawNumberBadge(player.money, 230 - digitCount(player.money) * iconWidth - 14, 30);
    }

    /**
     * Cursor box for a five-row list whose fill changes every two frames, drawn over five plain
     * row boxes 45 px apart, plus top and bottom end caps from image 20.
     */
    private void drawRowHighlight(int row) {
        blinkTick++;
        drawRoundBox(8, 50 + row % 5 * 45, 30, 30, 5, 16776960, blinkTick % 4 < 2 ? 16756540 : 3200252);
        for (int i = 0; i < 5; i++) {
            drawRoundBox(10, 52 + i * 45, 26, 26, 5, 11636057, 8348216);
        }
        int columnWidth = GameScreen.btnLarge.get(20).getWidth() / 4;
        int height = GameScreen.btnLarge.get(20).getHeight();
        GameCanvas.drawRegion(GameScreen.btnLarge.get(20), 18, 43, columnWidth * 3, 0, columnWidth, height / 2);
        GameCanvas.drawRegion(GameScreen.btnLarge.get(20), 18, 266, columnWidth * 3, height / 2, columnWidth, height / 2);
    }

    /**
     * The fill is drawn before the outline so the border (borderColor) stays visible over the fill (fillColor).
     */
    public static void drawRoundBox(int x, int y, int width, int height, int arc, int borderColor, int fillColor) {
        GameCanvas.graphics.setColor(fillColor);
        GameCanvas.graphics.fillRoundRect(x, y, width, height, arc, arc);
        GameCanvas.graphics.setColor(borderColor);
        GameCanvas.graphics.drawRoundRect(x, y, width, height, arc, arc);
    }

    /**
     * Plain panel page with a centred title and the row cursor.
     */
    private void drawTitledPage(String title, int row) {
        drawFrame(0, true);
        drawBottomLabel(7);
        drawBottomRightLabel(8);
        drawOutlinedText(GameCanvas.graphics, title, 120, 0, 17, 15916703, 4728856);
        drawRowHighlight(row);
    }

    /**
     * Identify page footer: the money fee of 2000 when useQuota is false, otherwise the count of
     * identify uses left.
     */
    private void drawAppraiseDialog(boolean useQuota) {
        drawTitledPage("选择要鉴定的装备", itemCursor);
        int textY = 280 - iconWidth - 8;
        if (!useQuota) {
            // The fee is right-aligned at 228 - 4 * 9 - 14 - 3 = 175; the 2000 matches the charge
            // in handleInput case 16.
            int feeX = 228 - digitCount(2000) * iconWidth - 14 - 3;
            drawStringWithColor("鉴定费用", feeX - (GameCanvas.fontHeight << 2) - 2, textY, 20, 14532493);
            drawNumberBadge(2000, feeX, textY);
            return;
        }
        drawStringWithColor("天机符", 136, textY, 20, 14532493);
        drawStringWithColor("" + identifyItemsLeft, 136 + (GameCanvas.fontHeight << 2), textY, 20, 14532493);
    }

    /**
     * Fills the screen, then draws the border image at the bottom and flipped at the top.
     */
    private static void drawBackground() {
        GameCanvas.graphics.setColor(15128470);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        GameCanvas.graphics.drawImage(GameScreen.btnLarge.get(19), 0, 320 - GameScreen.btnLarge.get(19).getHeight(), 20);
        GameCanvas.drawImageFlipped(GameScreen.btnLarge.get(19), 0, 0, 20);
    }

    /**
     * Common page frame: the background, a double border from y 25 to 295, a corner image, and
     * optionally the content panel, shifted 17 px left on tab 6.
     */
    private void drawFrame(int tab, boolean withPanel) {
        drawBackground();
        GameCanvas.graphics.setColor(4993803);
        for (int i1 = 0; i1 < 2; i1++) {
            GameCanvas.graphics.drawRect(i1 + 0, i1 + 25, 240 - (i1 << 1), 270 - (i1 << 1));
        }
        GameCanvas.graphics.drawImage(GameScreen.btnLarge.get(4), 240 - GameScreen.btnLarge.get(4).getWidth(), 295 - GameScreen.btnLarge.get(4).getHeight(), 20);
        if (withPanel) {
            drawRoundBox(42 - (tab == 6 ? 17 : 0), 50, 186, 230, 8, 11636057, 8348216);
        }
    }

    /**
     * Each label in the table is two characters. Entry n spans characters 2n to 2n + 1, so 7 gives
     * characters 14 and 15.
     */
    private void drawBottomLabel(int labelIndex) {
        int labelHeight = GameCanvas.fontHeight + 1;
        drawOutlinedText(GameCanvas.graphics,
                "状态道具装备法宝法术任务系统确定返回查看修炼卖出买入"
                .substring(labelIndex << 1, labelIndex + 1 << 1), 5, 320 - labelHeight - 1, 20, 15916703, 4728856);
    }

    /**
     * Draws entry 8 of the label table, characters 16 and 17, right-aligned 5 px from the right
     * edge.
     */
    private void drawBottomRightLabel(int labelIndex) {
        int labelHeight = GameCanvas.fontHeight + 1;
        int labelWidth = GameCanvas.fontHeight + 1 << 1;
        drawOutlinedText(GameCanvas.graphics,
                "状态道具装备法宝法术任务系统确定返回查看修炼卖出买入"
                .substring(16, 18), 240 - labelWidth - 5, 320 - labelHeight - 1, 20, 15916703, 4728856);
    }

    /**
     * Tab bar for menu pages 0 to 6. All seven tab images are drawn 32 px apart, then the current
     * tab is highlighted and its two-character name is drawn from the label table; tab 4 takes
     * characters 8 and 9.
     */
    private void drawTabBar(int tab) {
        drawFrame(tab, true);
        drawBottomLabel(7);
        drawBottomRightLabel(8);
        for (int i = 0; i < 7; i++) {
            GameCanvas.graphics.drawImage(GameScreen.btnLarge.getTransformed(i + 6, (byte) 127), 15 + (i << 5), 5, 20);
        }
        GameCanvas.graphics.drawImage(GameScreen.btnLarge.get(14), 2 + tab * 32, 0, 20);
        GameCanvas.graphics.drawImage(GameScreen.btnLarge.get(tab + 6), 15 + tab * 32, 5, 20);
        drawOutlinedText(GameCanvas.graphics,
                "状态道具装备法宝法术任务系统确定返回查看修炼卖出买入"
                .substring(tab << 1, tab + 1 << 1), 46 - (tab == 6 ? 17 : 0), 28, 20, 15916703, 4728856);
    }

    private void drawYellowText(String text, int x, int y) {
        drawStringWithColor(text, x, y, 20, 14532493);
    }

    private void drawRightSoftKey(String text, int x, int y) {
        drawStringWithColor(text, 150, y, 20, 16771194);
    }

    private void drawSlash(int x, int y) {
        drawStringWithColor("/", x, y, 20, 14532493);
    }

    private void drawText(String text, int x, int y) {
        drawStringWithColor(text, x, y, 20, 14532493);
    }

    /**
     * Draws a 14 px wide piece of image 20, starting at x 28 in the image, 4 px below y, then the
     * value just to its right.
     */
    private static void drawNumberBadge(int value, int x, int y) {
        GameCanvas.drawRegion(GameScreen.btnLarge.get(20), x, y + 4, 28, 0, 14, 100);
        drawOutlinedText(GameCanvas.graphics, "" + value, x + 14, y, 20, 3158064, 16045733);
    }

    /**
     * Status page with three rows: 0 shows attributes, 1 point allocation, and 2 help text. A
     * marker blinks on row 1 while free points remain.
     */
    private void drawStatPage() {
        drawTabBar(0);
        drawNumberBadge(player.money, 230 - digitCount(player.money) * iconWidth - 14, 30);
        for (int i = 0; i < 3; i++) {
            drawListRow(2, 50 + i * 25, false);
            drawOutlinedText(GameCanvas.graphics, "" + (i + 1), 15, 52 + i * 25, 20, 3158064, 16045733);
        }
        drawListRow(2, 50 + 25 * this.currentIndex, true);
        drawOutlinedText(GameCanvas.graphics, "" + (this.currentIndex + 1), 15, 52 + 25 * this.currentIndex, 20, 16045733,
                3158064);
        if (player.freePoints > 0) {
            // animFrame steps once per draw here, and also in runFrame while points are pending.
            if (animFrame < 4) {
                GameCanvas.graphics.drawImage(GameScreen.btnUi.get(0), 10, 79, 20);
            }
            animFrame++;
            animFrame %= 7;
        }
        switch (this.currentIndex) {
            case 0:
                GameCanvas.graphics.drawImage(GameScreen.btnLarge.get(5), 49, 52, 20);
                drawOutlinedText(GameCanvas.graphics, player.name, 106, 53, 20, 15916703, 4728856);
                for (int i = 0; i < 7; i++) {
                    drawText(attributeLabels[i], i < 2 ? 100 : 56, 70 + i * 18);
                }
                // At the maximum level the bar is drawn full, and the exp values show an infinity
                // sign.
                if (player.level == ItemEffects.MAX_LEVEL) {
                    GameScreen.drawProgressBar(1, 1, 47, 196, 150);
                } else {
                    GameScreen.drawProgressBar(player.exp, ItemEffects.expTable[player.level], 47, 196, 150);
                }
                drawText("下一级", 56, 214);
                drawYellowText("" + player.level, 165, 70);
                // One character of a four-character string is picked by element 0 to 3.
                drawText("无水火木".substring(player.element, player.element + 1), 165, 88);
                drawYellowText("" + player.hp, 115, 106);
                drawSlash(115 + (iconWidth << 2) + 5, 106);
                drawYellowText("" + Stats.maxHp(player), 165, 106);
                drawYellowText("" + player.mp, 115, 124);
                drawSlash(115 + (iconWidth << 2) + 5, 124);
                drawYellowText("" + Stats.maxMp(player), 165, 124);
                // Attack, defense and agility are drawn in colour 16711680 while status effect 21,
                // 22 or 23 applies, instead of the usual text colour.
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
                drawYellowText(player.level == ItemEffects.MAX_LEVEL ? "∞" : "" + player.exp, 115, 178);
                if (player.level == ItemEffects.MAX_LEVEL) {
                    drawYellowText("∞", 115, 215);
                    return;
                }
                drawYellowText("" + ItemEffects.expTable[player.level], 115, 215);
                return;
            case 1:
                drawOutlinedText(GameCanvas.graphics, "支配点数：" + player.freePoints, 95,
                        67, 20, 16045733, 4796426);
                drawText("[确定]", 115, 89);
                drawText("进行点数分配", 95, 105);
                for (int i = 0; i < 4; i++) {
                    drawText("力量体质敏捷精神".substring(i << 1, i + 1 << 1), 80,
                            133 + i * 30);
                }
                // Each value shown includes the points pending in allocatedPoints, so the result
                // is visible before it is committed.
                drawYellowText("" + (Stats.getStrength() + allocatedPoints[0]), 150, 134);
                drawYellowText("" + (Stats.getConstitution() + allocatedPoints[1]), 150, 164);
                if (player.statusEffect == 23) {
                    drawStringWithColor("" + (Stats.getAgility(player, true) + allocatedPoints[2]), 150, 194, 20, 16711680);
                } else {
                    drawYellowText("" + (Stats.getAgility(player, true) + allocatedPoints[2]), 150, 194);
                }
                drawYellowText("" + (Stats.getSpirit() + allocatedPoints[3]), 150, 224);
                // allocRow (0 to 3) picks the row being edited, on the same 30 px spacing as the
                // rows above.
                if (allocating) {
                    // Arrows are drawn on both sides of the edited value with a box behind it, and
                    // the value is then redrawn over the box.
                    GameCanvas.drawRegion(GameScreen.btnLarge.get(20), 124, 137 + allocRow * 30, 14, 0, 14, 100);
                    GameCanvas.drawRegion(GameScreen.btnLarge.get(20), 184, 137 + allocRow * 30, 0, 0, 14, 100);
                    drawRoundBox(141, 135 + allocRow * 30, 40, 16, 5, 16756540, 9060108);
                    switch (allocRow) {
                        case 0:
                            drawRightSoftKey("" + (Stats.getStrength() + allocatedPoints[0]), 150, 134);
                            return;
                        case 1:
                            drawRightSoftKey("" + (Stats.getConstitution() + allocatedPoints[1]), 150, 164);
                            return;
                        case 2:
                            drawRightSoftKey("" + (Stats.getAgility(player, true) + allocatedPoints[2]), 150, 194);
                            return;
                        case 3:
                            drawRightSoftKey("" + (Stats.getSpirit() + allocatedPoints[3]), 150, 224);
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
                        drawOutlinedText(GameCanvas.graphics, GameScreen.helpText.line(i), 135, 54, 17, 16045733, 4796426);
                    } else {
                        // Help lines below the first are spaced fontHeight + 10 apart.
                        drawStringWithColor(GameScreen.helpText.line(i), 52, 54 + (GameCanvas.fontHeight + 10) * i, 20, 16045733);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws a row tab 22 px tall and ListPanel.rowWidth wide at y, with a small notch on its right
     * edge; the selected row's notch is 1 px longer.
     */
    private static void drawListRow(int x, int y, boolean selected) {
        if (selected) {
            GameCanvas.graphics.setColor(8348216);
        } else {
            GameCanvas.graphics.setColor(14532493);
        }
        GameCanvas.graphics.fillRoundRect(2, y, ListPanel.rowWidth, 22, 5, 5);
        GameCanvas.graphics.setColor(11636057);
        GameCanvas.graphics.drawRoundRect(2, y, ListPanel.rowWidth, 22, 5, 5);
        if (selected) {
            GameCanvas.graphics.setColor(8348216);
        } else {
            GameCanvas.graphics.setColor(14532493);
        }
        GameCanvas.graphics.fillRect(2 + ListPanel.rowWidth - 1, y + 11 - 3 + 1, 5 + (selected ? 0 : -1), 6);
        GameCanvas.graphics.setColor(11636057);
        GameCanvas.graphics.drawLine(2 + ListPanel.rowWidth, y + 11 - 3 + 1, 2 + ListPanel.rowWidth + 3 + (selected ? 0 : -1), y + 11 - 3 + 1);
        GameCanvas.graphics.drawLine(2 + ListPanel.rowWidth, y + 11 + 3 + 1, 2 + ListPanel.rowWidth + 3 + (selected ? 0 : -1), y + 11 + 3 + 1);
    }

    // Draws text whose segments, split at the separator, alternate between two colours.
    public static String drawColoredText(String text, int x, int y, String separator, int firstColor, int secondColor, int anchor) {
        String drawn = "";
        int indexOf = text.indexOf(separator);
        int useFirst = 1;
        // Empty segments are skipped but still flip the colour, so a leading separator makes the
        // first text use secondColor: "|A|B" draws A in secondColor and B in firstColor.
        for (; indexOf >= 0; indexOf = (text = text.substring(indexOf + 1, text.length())).indexOf(separator)) {
            GameCanvas.graphics.setColor(useFirst != 0 ? firstColor : secondColor);
            useFirst = useFirst == 0 ? 1 : 0;
            if (indexOf > 0) {
                String segment = text.substring(0, indexOf);
                GameCanvas.graphics.drawString(segment, x, y, anchor);
                drawn = drawn + segment;
                x += GameCanvas.font.stringWidth(segment);
            }
        }
        GameCanvas.graphics.setColor(useFirst != 0 ? firstColor : secondColor);
        GameCanvas.graphics.drawString(text, x, y, anchor);
        // Returns the drawn text without separators.
        return drawn + text;
    }

    private static void setColorByCode(int baseColor, char code) {
        GameCanvas.graphics.setColor(baseColor);
        switch (code) {
            // Codes g, p, w and y override baseColor. Any other character keeps it.
            case 'g':
                GameCanvas.graphics.setColor(65280);
                return;
            case 'p':
                GameCanvas.graphics.setColor(11732979);
                break;
            case 'w':
                GameCanvas.graphics.setColor(16777215);
                return;
            case 'y':
                GameCanvas.graphics.setColor(15069959);
                return;
            default:
                break;
        }
    }

    /**
     * Vertical bar at x 230 from y 100 to 250: caps from image 20, a track, and a thumb 136 /
     * total px tall at track length * position / total. With capHeight 5 and total 4 the track is
     * 136 px and the thumb 34 px, and position 2 sits 68 px down. A total of 0 is treated as 1.
     */
    public static void drawScrollBar(int position, int x, int y, int height, int total) {
        int capWidth = GameScreen.btnLarge.get(20).getWidth() / 4;
        int capHeight = GameScreen.btnLarge.get(20).getHeight() / 2;
        GameCanvas.drawRegion(GameScreen.btnLarge.get(20), 230, 100, capWidth * 3, 0, capWidth, capHeight);
        GameCanvas.drawRegion(GameScreen.btnLarge.get(20), 230, 250 - capHeight, capWidth * 3, capHeight, capWidth, capHeight);
        GameCanvas.graphics.setColor(4796170);
        GameCanvas.graphics.fillRect(232, capHeight + 102, 4, 146 - (capHeight << 1));
        GameCanvas.graphics.setColor(6439441);
        GameCanvas.graphics.fillRect(235, capHeight + 102, 1, 146 - (capHeight << 1));
        int divisor = total == 0 ? 1 : total;
        GameCanvas.graphics.setColor(15062677);
        GameCanvas.graphics.fillRect(232, capHeight + 102 + (146 - (capHeight << 1)) * position / divisor, 4, 136 / divisor);
        GameCanvas.graphics.setColor(12427358);
        GameCanvas.graphics.fillRect(235, capHeight + 102 + (146 - (capHeight << 1)) * position / divisor, 1, 136 / divisor);
    }

    /**
     * Fills a rectangle sized for the digits, one step per digit plus 2 px, then draws the number
     * 1 px inside it.
     */
    private void drawImageWithBackground(Image image, int value, int x, int y, int digitWidth, int digitHeight, int step, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.fillRect(x, y, digitCount(value) * step + 2, digitHeight + 2);
        drawNumber(image, value, x + 1, y + 1, digitWidth, digitHeight, step);
    }

    /**
     * Draws one glyph of a twelve-glyph strip on a filled square: code 35 uses glyph 10, 42 uses
     * glyph 11 and 48 uses glyph 0. Other codes leave only the square.
     */
    private static void drawIconFrame(Image image, int code, int x, int y, int color) {
        int glyphWidth = image.getWidth() / 12;
        int height = image.getHeight();
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.fillRect(x, y, glyphWidth + 2, height + 2);
        switch (code) {
            case 35:
                GameCanvas.drawRegion(image, x + 1, y + 1, glyphWidth * 10, 0, glyphWidth, height);
                return;
            case 42:
                GameCanvas.drawRegion(image, x + 1, y + 1, glyphWidth * 11, 0, glyphWidth, height);
                return;
            case 48:
                GameCanvas.drawRegion(image, x + 1, y + 1, 0, 0, glyphWidth, height);
                break;
            default:
                break;
        }
    }

    // Splits text into lines at the separator, at newlines, or where the line would exceed the given width.
    public static String[] splitText(String text, char separator, int maxWidth) {
        int pos = 0;
        int start = 0;
        int lineWidth = 0;
        int length = text.length();
        if (wordBuffer == null) {
            wordBuffer = new Vector();
        }
        wordBuffer.removeAllElements();
        while (true) {
            // The last piece is always added, so an empty text yields one empty line and a
            // trailing separator yields a trailing empty line.
            if (pos >= length) {
                wordBuffer.addElement(text.substring(start, pos));
                int size;
                String[] result = new String[size = wordBuffer.size()];
                for (int i = 0; i < size; i++) {
                    result[i] = (String) wordBuffer.elementAt(i);
                }
                wordBuffer.removeAllElements();
                // The buffer is dropped after each call, and the next call creates a new one.
                wordBuffer = null;
                System.gc();
                return result;
            }
            char ch = text.charAt(pos);
            lineWidth += GameCanvas.font.charWidth(ch);
            // A character that would push the width past maxWidth starts the next line and counts
            // as its first width. "ab|cd" splits into "ab" and "cd" at the separator, which is
            // dropped.
            if (ch != separator && ch != '\n') {
                if (lineWidth > maxWidth) {
                    wordBuffer.addElement(text.substring(start, pos));
                    lineWidth = GameCanvas.font.charWidth(ch);
                    start = pos++;
                    continue;
                }
                pos++;
                continue;
            }
            wordBuffer.addElement(text.substring(start, pos));
            lineWidth = 0;
            pos++;
            start = pos;
        }
    }

    public static void drawStringWithColor(String text, int x, int y, int anchor, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, x, y, anchor);
    }

    // Draws a non-negative number digit by digit from a strip of digit glyphs.
    public static void drawNumber(Image image, int value, int x, int y, int digitWidth, int digitHeight, int step) {
        // Negative values are shown as 0. Each digit selects strip column digit * digitWidth, and the pen
        // advances step per digit, so 305 uses columns 3, 0 and 5.
        if (value < 0) {
            value = 0;
        }
        String digits = value + "";
        for (int i = 0; i < digits.length(); i++) {
            GameCanvas.drawRegion(image, x, y,
                    Integer.parseInt(digits.charAt(i) + "") * digitWidth, 0, digitWidth, digitHeight);
            x += step;
        }
    }

    /**
     * The four 1 px offsets in outlineColor form the outline. The body is drawn last so it sits on top.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Edges are inclusive, so the hit area is one pixel wider and taller than width by height.
     */
    public static boolean isInside(int px, int py, int x, int y, int width, int height) {
        if (px >= x && px <= x + width && py >= y && py <= y + height) {
            return true;
        }
        return false;
    }

    // Number of decimal digits of the value, at least 1.
    public final int digitCount(int value) {
        // The sign is ignored, so -305 gives 3, and 0 gives 1.
        digitCount = 0;
        absValue = Math.abs(value);
        while (absValue > 0) {
            absValue /= 10;
            digitCount++;
        }
        if (digitCount == 0) {
            return 1;
        }
        return digitCount;
    }

    /**
     * wrap returns the line count in element 0 and each line's length in characters in
     * elements 1..n. offset walks the text by those lengths, so every character is drawn once.
     */
    private static void drawWrappedText(String text, int x, int y, int width, int extra, int lineHeight, int color) {
        GameCanvas.graphics.setColor(color);
        byte[] lineWidths = TextBlock.wrap(text, width, 6);
        int offset = 0;
        int lineY = y;
        for (int line = 1; line <= lineWidths[0]; line++) {
            GameCanvas.graphics.drawSubstring(text, offset, lineWidths[line], x, lineY, 20);
            lineY += lineHeight;
            offset += lineWidths[line];
        }
    }

    /**
     * Draws the field scene, which most dialog scenes use as their backdrop: map, cutscene banner,
     * markers, cards, shadows, actors and props in depth order, map layers, effects, flash, spin
     * effect, name tags, tip text, and then the HUD.
     */
    private void renderFrame() {
        if (paused) {
            GameCanvas.fillScreen(0);
            return;
        }
        map.drawBackground(0, 0);
        if (GameScreen.getFlag(13) != 0) {
            // In cutscene mode the banner image slides right by 2 px per tick after tick 20, so
            // tick 30 puts it 20 px right.
            GameCanvas.graphics.drawImage(MapData.sceneImages.get(11), Stage.screenX(bannerX + (animTick > 20 ? 2 * (animTick - 20) : 0)), Stage.screenY(0), 20);
            if (animTick <= 20) {
                // Until tick 20 the overlay shrinks from full height to nothing; at tick 10 half
                // of it shows.
                GameCanvas.drawRegion(MapData.effectImages.get(21), Stage.screenX(bannerDrawX), Stage.screenY(bannerDrawY), 0, 0, MapData.effectImages.get(21).getWidth(),
                        MapData.effectImages.get(21).getHeight() * (20 - animTick) / 20);
                if (GameScreen.getFlag(14) > 0) {
                    // With flag 14 set, an effect is drawn at the bottom edge of the shrinking
                    // overlay.
                    drawImageAt(bannerDrawX + MapData.effectImages.get(21).getWidth() / 2,
                            bannerDrawY + MapData.effectImages.get(21).getHeight() * (20 - animTick) / 20, -1, animTick);
                }
            }
            // animTick advances only while flag 14 is set. Once it passes 65, this fires once:
            // active stops the block from repeating, flag 14 is cleared, bannerShown enables the
            // spin effect below, and resumeScript runs.
            if (!active) {
                if (GameScreen.getFlag(14) > 0) {
                    animTick++;
                }
                if (animTick > 65) {
                    active = true;
                    GameScreen.setFlag(14, 0);
                    bannerShown = true;
                    resumeScript();
                }
            }
        }
        if (GameScreen.getFlag(13) <= 0 && map.showMarks) {
            for (int index = 0; index < MapData.markedTiles.length; index++) {
                // Marked tiles of type 2 get an animated marker. The strip has four frames, and
                // dotPhase / 2 % 4 picks one, so each frame is held for two draws.
                if (MapData.markedTiles[index] && map.tileTypes[index] == 2) {
                    GameCanvas.drawRegion(GameScreen.btnUi.get(14), Stage.screenX(index % map.columns * 24),
                            Stage.screenY(index / map.columns * 24 - GameScreen.btnUi.get(14).getHeight() + 23),
                            dotPhase / 2 % 4 * (GameScreen.btnUi.get(14).getWidth() / 4), 0, GameScreen.btnUi.get(14).getWidth() / 4, 100);
                }
            }
            dotPhase++;
        }
        for (int index = 0; index < GameScreen.cardCount; index++) {
            // On stage 16, cards not yet taken get a marker 40 px above them, and dotPhase also
            // advances once per card.
            if (16 == GameScreen.getFlag(3)) {
                if (!Card.taken[GameScreen.cardItems[index].pickupId]) {
                    GameCanvas.drawRegion(GameScreen.btnUi.get(14), Stage.screenX(Card.xs[GameScreen.cardItems[index].pickupId]), Stage.screenY(Card.ys[GameScreen.cardItems[index].pickupId] - 40),
                            dotPhase / 2 % 4 * (GameScreen.btnUi.get(14).getWidth() / 4), 0, GameScreen.btnUi.get(14).getWidth() / 4, 100);
                }
                dotPhase++;
            }
        }
        if (GameScreen.getFlag(13) <= 0 && map.kind != 0) {
            for (int index = 0; index < GameScreen.cardCount; index++) {
                GameScreen.cardItems[index].draw();
            }
        }
        player.drawShadow();
        if (GameScreen.getFlag(13) <= 0 && Stage.hasEnemies() && map.kind != 0) {
            // Monster shadows are drawn only when the stage has enemies, and before any monster
            // body.
            for (int index = 0; index < monsters.length; index++) {
                monsters[index].drawShadow();
            }
        }
        player.drawSprite();
        if (GameScreen.getFlag(13) <= 0 && map.kind != 0) {
            for (int index = 0; index < monsters.length; index++) {
                // Monsters in states 5 to 7 are not drawn here, and effects in state 5 are skipped
                // below.
                switch (monsters[index].state) {
                    case 5:
                    case 6:
                    case 7:
                        break;
                    default:
                        monsters[index].drawBody();
                        monsters[index].drawDetails();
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
        for (int index = 0; index < choiceCount; index++) {
            choices[index].draw();
        }
        // Back pass: actors and props whose depth line is at or above the player's, then the lower
        // map layer and the player's back effects.
        player.drawEffects(false);
        refreshNearbyNpcs(false);
        refreshNearbyProps(false);
        refreshNearbyMonsters(false);
        map.drawLowerLayer();
        player.drawTrailBack();
        player.drawSkillEffects(false);
        player.drawHitMarks();
        player.drawSummons();
        player.drawTraps();
        player.drawDrops();
        player.drawDamageNumbers();
        player.drawStatusIcons();
        player.drawParticles((byte) -1);
        if (GameScreen.getFlag(13) <= 0 && Stage.hasEnemies() && map.kind != 0) {
            for (int index = 0; index < monsters.length; index++) {
                monsters[index].drawOverlay();
            }
        }
        if (GameScreen.getFlag(13) <= 0 && Stage.hasEnemies() && map.kind != 0) {
            for (int index = 0; index < monsters.length; index++) {
                monsters[index].drawHitEffects();
            }
        }
        // Front pass: actors and props whose depth line is below the player's, then the upper map
        // layer and the front effects, so they cover the player.
        refreshNearbyNpcs(true);
        refreshNearbyMonsters(true);
        refreshNearbyProps(true);
        map.drawUpperLayer();
        player.drawTrailFront();
        player.drawEffects(true);
        player.drawForeground();
        player.drawSkillEffects(true);
        player.drawAttackFlash();
        player.drawHitFlash();
        // A pending flash fills the whole screen for this frame only.
        if (flashColor != -1) {
            GameCanvas.fillScreen(flashColor);
            flashColor = -1;
        }
        player.drawScreenTint();
        if (GameScreen.getFlag(13) != 0 && bannerShown) {
            // Only tick 0 passes both tests, so three positions are picked once per cycle.
            if (pendingAction < 4 && pendingAction % 4 == 0) {
                clearSlots();
                if (slotIds[0] < 0) {
                    slotIds[0] = GameUtil.randomInt(0, spinXs.length - 1);
                }
                // Each pick repeats until it differs from the earlier ones, choosing among the six
                // positions.
                while (slotIds[1] < 0 || slotIds[1] == slotIds[0]) {
                    slotIds[1] = GameUtil.randomInt(0, spinXs.length - 1);
                }
                while (slotIds[2] < 0 || slotIds[2] == slotIds[0] || slotIds[2] == slotIds[1]) {
                    slotIds[2] = GameUtil.randomInt(0, spinXs.length - 1);
                }
            }
            for (int index = 0; index < slotIds.length; index++) {
                if (slotIds[0] >= 0 && slotIds[1] >= 0 && slotIds[2] >= 0) {
                    int spinX = spinXs[slotIds[index]];
                    int spinY = spinYs[slotIds[index]];
                    int tick = pendingAction;
                    GameCanvas.drawTransformed(GameScreen.btnTitle.get(20 + tick % 2), Stage.screenX(spinX - GameScreen.btnTitle.get(20 + tick % 2).getHeight() / 2),
                            Stage.screenY(spinY - GameScreen.btnTitle.get(20 + tick % 2).getWidth()), 20, 5);
                    // Ticks 0 to 2 keep the map flash on. Tick 3 ends it and clears the positions,
                    // so the first position is drawn and the rest are skipped. Ticks 4 to 12 draw
                    // nothing until tick 0 picks again.
                    if (tick % 4 < 3) {
                        map.beginFlash();
                    } else {
                        map.endFlash();
                        clearSlots();
                    }
                }
            }
            pendingAction++;
            // pendingAction runs from 0 to 12, a 13-frame cycle.
            if (pendingAction > 12) {
                pendingAction = 0;
            }
        }
        if (GameScreen.getFlag(13) <= 0 && map.kind != 0 && Stage.hasEnemies()) {
            for (int index = 0; index < monsters.length; index++) {
                monsters[index].drawNameTag();
            }
        }
        player.drawNameTag();
        player.drawPopups();
        player.drawMessages();
        player.drawDialogs();
        if (GameScreen.getFlag(13) != 0) {
            // The clip is set to the scroll box and restored to the full 240x320 screen
            // afterwards. The text starts at scrollBase and rises 1 px per frame until its top
            // reaches viewportTop: with 300 and 200, scrollTicks stops at 100.
            GameCanvas.graphics.setClip(0, viewportTop, 240, viewportHeight);
            for (int index = 0; index < GameScreen.tipText.lineCount; index++) {
                drawStringWithColor(GameScreen.tipText.line(index), 120, scrollBase + index * GameCanvas.fontHeight - scrollTicks, 17, map.nightMode ? 16777215 : 0);
            }
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            if (scrollBase - scrollTicks > viewportTop) {
                scrollTicks++;
            }
        }
        // Cutscenes show only a corner label and skip the HUD.
        if (GameScreen.getFlag(13) > 0) {
            drawOutlinedText(GameCanvas.graphics, "\u8df3\u8fc7", 240 - (GameCanvas.fontHeight + 1 << 1), 320 - (GameCanvas.fontHeight + 1), 20, 16711680, 16777215);
            return;
        }
        GameCanvas.graphics.drawImage(GameScreen.btnUi.get(17), 0, 0, 20);
        // The HP and MP bars are 54 px wide at full. The exp bar is 44 px and is drawn full at the
        // maximum level.
        drawBar(36, 7, 16774303, 16728650, Stats.maxHp(player), player.hp, 54);
        drawBar(36, 14, 5416431, 2053012, Stats.maxMp(player), player.mp, 54);
        if (player.level == ItemEffects.MAX_LEVEL) {
            drawBar(41, 23, 3997530, 42521, 1, 1, 44);
        } else {
            drawBar(41, 23, 3997530, 42521, ItemEffects.expTable[player.level], player.exp, 44);
        }
        if (player.badgeType != 0) {
            // badgeType 1 to 3 picks one third of image 7.
            GameCanvas.drawRegion(GameScreen.btnUi.get(7), 8, 10, GameScreen.btnUi.get(7).getWidth() / 3 * (player.badgeType - 1), 0, GameScreen.btnUi.get(7).getWidth() / 3,
                    GameScreen.btnUi.get(7).getHeight());
        }
        // Single-digit levels are shifted right by the strip width / 10 - 1 px.
        drawNumber(GameScreen.btnUi.get(16), player.level, 30 + (player.level < 10 ? GameScreen.btnUi.get(16).getWidth() / 10 - 1 : 0), 22, GameScreen.btnUi.get(16).getWidth() / 12,
                GameScreen.btnUi.get(16).getHeight(), GameScreen.btnUi.get(16).getWidth() / 12);
        player.drawBuffIcons();
        // Target panel, shown while loadFrom has targetShown set; it draws the snapshot, not the
        // live actor.
        if (Stage.hasEnemies() && targetShown) {
            int panelX = 240 - GameScreen.btnUi.get(15).getWidth();
            GameCanvas.graphics.drawImage(GameScreen.btnUi.get(15), panelX, 0, 20);
            drawNumber(GameScreen.btnUi.get(16), targetLevel, panelX + 14 + (targetLevel < 10 ? GameScreen.btnUi.get(16).getWidth() / 12 : 0), 22,
                    GameScreen.btnUi.get(16).getWidth() / 12, GameScreen.btnUi.get(16).getHeight(), GameScreen.btnUi.get(16).getWidth() / 12);
            if (targetElement != 0) {
                GameCanvas.drawRegion(GameScreen.btnUi.get(7), panelX + 8, 4, GameScreen.btnUi.get(7).getWidth() / 3 * (targetElement - 1), 0, GameScreen.btnUi.get(7).getWidth() / 3,
                        GameScreen.btnUi.get(7).getHeight());
            }
            drawBar(panelX + 26, 23, 16774303, 16728650, targetMaxHp, targetHp, 81);
            drawStringWithColor(targetName, panelX + 66, 2, 17, 15128470);
        }
        player.drawHudExtras();
        // The free-points marker blinks on the animFrame cycle.
        if (player.pointsPending > 0 && animFrame < 4) {
            GameCanvas.graphics.drawImage(GameScreen.btnUi.get(0), 0, 277, 20);
        }
        int width = GameScreen.btnUi.get(9).getWidth();
        int height = GameScreen.btnUi.get(9).getHeight();
        GameCanvas.graphics.drawImage(GameScreen.btnUi.get(9), 240 - width, 320 - height, 20);
        cellWidth = GameScreen.btnUi.get(16).getWidth() / 12;
        cellHeight = GameScreen.btnUi.get(16).getHeight();
        // Quick-item counts sit at the bottom of each half of the panel and show only when
        // positive.
        if (ItemBag.healItemCount > 0) {
            drawImageWithBackground(GameScreen.btnUi.get(16), ItemBag.healItemCount, 240 - width, 320 - cellHeight - 2, cellWidth, cellHeight, cellWidth, 16777215);
        }
        if (ItemBag.manaItemCount > 0) {
            drawImageWithBackground(GameScreen.btnUi.get(16), ItemBag.manaItemCount, 240 - width + width / 2, 320 - cellHeight - 2, cellWidth, cellHeight, cellWidth,
                    16777215);
        }
        // After a quick item is used, the matching half is lit for flashLeft or flashRight frames.
        if (flashLeft > 0) {
            GameCanvas.drawRegion(GameScreen.btnUi.get(10), 240 - width, 320 - height, 0, 0, width / 2, height);
            flashLeft--;
        }
        if (flashRight > 0) {
            GameCanvas.drawRegion(GameScreen.btnUi.get(10), 240 - width + width / 2, 320 - height, width / 2, 0, width / 2, height);
            flashRight--;
        }
        // Three skill slots sit at the bottom-left, iconSize + 2 px apart.
        iconSize = GameScreen.btnSmallIcon.get(0).getWidth();
        iconX = 1;
        iconY = 320 - iconSize - 1;
        for (int slot = 0; slot < 3; slot++) {
            int count;
            // An empty skill slot is a black square with a count of 0.
            if (Quests.slots[slot] == -1) {
                count = 0;
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(iconX + (iconSize + 2) * slot, iconY, iconSize, iconSize);
            } else {
                count = Quests.charge[Quests.slots[slot]];
                int max = Quests.chargeMax[Quests.slots[slot]];
                // A fully charged slot draws its icon plain. Otherwise the transformed copy is
                // drawn, and the plain icon is drawn over it from row iconSize * charge / max
                // down, so a 24 px icon at charge 3 of 4 is plain from row 18.
                if (Quests.charge[Quests.slots[slot]] == Quests.chargeMax[Quests.slots[slot]]) {
                    GameCanvas.graphics.drawImage(GameScreen.btnSmallIcon.get(0 + Quests.slots[slot]), iconX + (iconSize + 2) * slot, iconY, 20);
                } else {
                    GameCanvas.graphics.drawImage(GameScreen.btnSmallIcon.getTransformed(0 + Quests.slots[slot], (byte) 127), iconX + (iconSize + 2) * slot, iconY, 20);
                    GameCanvas.drawRegion(GameScreen.btnSmallIcon.get(0 + Quests.slots[slot]), iconX + (iconSize + 2) * slot, iconY + iconSize * count / max, 0,
                            iconSize * count / max, iconSize, iconSize);
                }
            }
            // Two nested rectangles form the border. Each edge uses one flash tick, so a timer of
            // 2 whitens both edges for one frame.
            for (int edge = 0; edge < 2; edge++) {
                if (flashTimers[slot] > 0) {
                    GameCanvas.graphics.setColor(16777215);
                    flashTimers[slot]--;
                } else {
                    int color;
                    if (count > 0) {
                        color = 9474191;
                    } else {
                        // Without a flash, a slot with charge uses one colour for both edges, and
                        // an empty slot uses two.
                        color = edge == 1 ? 14009227 : 10777684;
                    }
                    GameCanvas.graphics.setColor(color);
                }
                GameCanvas.graphics.drawRect(iconX - 1 + edge + (iconSize + 2) * slot, iconY - 1 + edge, iconSize - (edge << 1),
                        iconSize + 1 - (edge << 1));
            }
        }
        // key labels '*', '0' and '#' under the three skill slots
        drawIconFrame(GameScreen.btnUi.getTransformed(16, flashTimers[0] > 0 ? (byte) 23 : (byte) 127), 42, iconX + 0, iconY, 16045733);
        drawIconFrame(GameScreen.btnUi.getTransformed(16, flashTimers[1] > 0 ? (byte) 23 : (byte) 127), 48, iconX + (iconSize + 2), iconY, 16045733);
        drawIconFrame(GameScreen.btnUi.getTransformed(16, flashTimers[2] > 0 ? (byte) 23 : (byte) 127), 35, iconX + (iconSize + 2 << 1), iconY, 16045733);
    }

    private void swapGraphics() {
        bufferGraphics = GameCanvas.graphics;
        GameCanvas.graphics = savedGraphics;
    }

    private void drawBufferedImage(int x, int y) {
        // Assigns before testing, so GameCanvas.graphics becomes bufferGraphics even when that is
        // null. After swapGraphics, this leaves GameCanvas.graphics as it was before the swap.
        if ((GameCanvas.graphics = bufferGraphics) == null) {
            return;
        }
        GameCanvas.graphics.drawImage(bufferImage, x, y, 20);
    }

    /**
     * Draws the minimap: a box sized to the map or the stage name, the wall image from the setup
     * of scene 2, prop dots, portal squares and the blinking player dot. World coordinates map as
     * / 12 * 2, so posX 300 lands 50 px from the map's left.
     */
    private void drawMinimap() {
        int originX = (240 - (map.walls[0].length << 1)) / 2;
        int originY = (320 - (map.walls.length << 1)) / 2 + GameCanvas.fontHeight;
        int mapW = map.walls[0].length << 1;
        int mapH = map.walls.length << 1;
        int boxW = mapW + 20;
        int boxX = originX - 10;
        // A name wider than the map widens the box and centres it on the screen.
        if (boxW < Stage.names[GameScreen.getFlag(3)].length() * (GameCanvas.fontHeight + 1)) {
            boxW = Stage.names[GameScreen.getFlag(3)].length() * (GameCanvas.fontHeight + 1);
            boxX = (240 - boxW) / 2;
        }
        GameCanvas.graphics.setColor(10244887);
        GameCanvas.graphics.fillRect(boxX, originY - 10 - GameCanvas.fontHeight, boxW, mapH + 20 + GameCanvas.fontHeight);
        swapGraphics();
        drawBufferedImage(originX, originY);
        drawStringWithColor(Stage.names[GameScreen.getFlag(3)], 120, originY - 10 - GameCanvas.fontHeight + 2, 17, 16777215);
        for (int ci = 0; ci < choiceCount; ci++) {
            GameCanvas.graphics.setColor(13390591);
            GameCanvas.graphics.fillRect(originX + (choices[ci].x / 12 << 1) + 1, originY + (choices[ci].posY / 12 << 1) + 1, 3, 3);
            int kindCode = choices[ci].type;
            int special;
            // A prop counts as special when either mark table holds 1, 2 or 3 for its type.
            switch (Choice.primaryMarks[kindCode]) {
                case 1:
                case 2:
                case 3:
                    special = 1;
                    break;
                default:
                    switch (Choice.secondaryMarks[kindCode]) {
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
            // minimapBlink cycles 0..4. Special items are outlined only on steps 3 and 4 and the player
            // dot is drawn on steps 0 to 3, so both blink at different phases.
            if (special != 0 && minimapBlink > 2) {
                GameCanvas.graphics.setColor(1820690);
                GameCanvas.graphics.drawRect(originX + (choices[ci].x / 12 << 1), originY + (choices[ci].posY / 12 << 1), 4, 4);
            }
        }
        for (int ci = 0; ci < map.portalCount; ci++) {
            // On stages 35 and 36 a portal is hidden once its flag, at Stage.flagBase plus the
            // portal index, equals 1.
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
            GameCanvas.graphics.setColor(658160);
            GameCanvas.graphics.fillRect(originX + (map.portalXs[ci] / 12 << 1), originY + (map.portalYs[ci] / 12 << 1), 4, 4);
        }
        if (minimapBlink < 4) {
            GameCanvas.graphics.setColor(13697024);
            GameCanvas.graphics.fillRect(originX + (player.posX / 12 << 1), originY + (player.posY / 12 << 1), 4, 4);
        }
        minimapBlink++;
        minimapBlink %= 5;
    }

    /**
     * Raises the one-update shake; further calls before the next updateCamera add nothing.
     */
    public static void shakeCamera() {
        if (!cameraShake) {
            cameraShake = true;
        }
    }

    /**
     * Starts the every-other-frame shake in runFrame; blinkCount keeps counting from where it was.
     */
    public final void startBlinking() {
        blinking = true;
    }

    public final void stopBlinking() {
        blinking = false;
    }

    /**
     * Clamps the view to the map. On a 480 px wide map, posX 100 gives cameraX -20, clamped to 0,
     * and posX 400 gives 280, clamped to 240.
     */
    public final void updateCamera() {
        if (lockCamera) {
            return;
        }
        // Centres the player on the 240x320 screen, raised by half their height, and shifted 3 px
        // up for one frame after shakeCamera.
        cameraX = player.posX - 120;
        cameraY = player.posY - 160 - player.boxHeight / 2 - (cameraShake ? 3 : 0);
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            if (cameraShake) {
                cameraY = -3;
            } else {
                cameraY = 0;
            }
        }
        if (cameraX > map.width - 240) {
            cameraX = map.width - 240;
        }
        // The 3 px offset flips at the bottom edge: a shaken frame clamps to height-320, and
        // otherwise to 3 px less.
        if (cameraY > map.height - 320) {
            if (cameraShake) {
                cameraY = map.height - 320;
            } else {
                cameraY = map.height - 320 - 3;
            }
        }
        // The shake lasts exactly one update.
        cameraShake = false;
        // The map layer scrolls by the change since the last update, so lastCameraX and
        // lastCameraY must follow every update.
        map.layer.scrollX(cameraX - lastCameraX);
        map.layer.scrollY(cameraY - lastCameraY);
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    /**
     * Draws one corner image four times around (x, y) — plain, mirrored, flipped and transformed —
     * with each copy overlapping by cornerInset; flag picks image 11 instead of 10.
     */
    public static void drawBorderedImage(int x, int y, boolean flag) {
        cornerWidth = GameScreen.btnEsp.get(flag ? 11 : 10).getWidth();
        cornerHeight = GameScreen.btnEsp.get(flag ? 11 : 10).getHeight();
        GameCanvas.graphics.drawImage(GameScreen.btnEsp.get(flag ? 11 : 10), x, y, 20);
        GameCanvas.drawMirrored(GameScreen.btnEsp.get(flag ? 11 : 10), x - cornerWidth + cornerInset, y, 20);
        GameCanvas.drawImageFlipped(GameScreen.btnEsp.get(flag ? 11 : 10), x, y - cornerHeight + cornerInset, 20);
        GameCanvas.drawTransformed(GameScreen.btnEsp.get(flag ? 11 : 10), x - cornerWidth + cornerInset, y - cornerHeight + cornerInset, 3);
    }

    /**
     * With selling true the limit is the count held of the selected item's type. Otherwise it is the
     * room left under 99, capped by what money buys: with 90 held, 500 money and price 100, the
     * limit is min(9, 5) = 5. ShopItems.prices must be nonzero.
     */
    private void handleQuantityKeys(boolean selling) {
        int max = 0;
        if (selling) {
            switch (ItemBag.itemIds[sellSlots[this.currentIndex]]) {
                case 1:
                    max = ItemBag.healItemCount;
                    break;
                case 2:
                    max = ItemBag.manaItemCount;
                    break;
                case 3:
                    max = ItemBag.identifyItemCount;
                    break;
                default:
                    break;
            }
        } else {
            switch (this.currentIndex) {
                case 0:
                    max = 99 - ItemBag.healItemCount;
                    break;
                case 1:
                    max = 99 - ItemBag.manaItemCount;
                    break;
                case 2:
                    max = 99 - ItemBag.identifyItemCount;
                    break;
                default:
                    break;
            }
            int affordable;
            max = (affordable = player.money / ShopItems.prices[this.currentIndex]) < max ? affordable : max;
        }
        // Cancel closes the dialog with quantity 0, and confirm closes it with the chosen
        // quantity.
        switch (GameScreen.ifDialogReady(GameCanvas.keyCode)) {
            case -7:
                {
                    GameScreen.finishDialog();
                    quantity = 0;
                    break;
                }
            case -6:
            case -5:
            case 53:
                {
                    GameScreen.finishDialog();
                    return;
                }
            case -4:
            case 54:
                // Steps of 1 and 10 are clamped to max and to 1, so 95 + 10 with max 99 gives 99.
                // When max is 0, an increase leaves 0.
                quantity++;
                if (quantity > max) {
                    quantity = (byte) max;
                }
                GameCanvas.playSound(GameScreen.chooseSound, false);
                return;
            case -3:
            case 52:
                quantity--;
                if (quantity < 1) {
                    quantity = 1;
                }
                GameCanvas.playSound(GameScreen.chooseSound, false);
                return;
            case -2:
            case 56:
                quantity -= 10;
                if (quantity < 1) {
                    quantity = 1;
                }
                GameCanvas.playSound(GameScreen.chooseSound, false);
                return;
            case -1:
            case 50:
                quantity += 10;
                if (quantity > max) {
                    quantity = (byte) max;
                }
                GameCanvas.playSound(GameScreen.chooseSound, false);
                return;
            default:
                break;
        }
    }

	/**
	 * Handles the current key press according to the active scene.
	 * The key code GameCanvas.NO_KEY means that no key is pressed.
	 */
	public final void handleInput() {
		switch (currentScene) {
		case 1:
			// During a cutscene only key -7 acts, starting script 123.
			if (GameScreen.getFlag(13) > 0) {
				if (GameCanvas.keyCode == -7) {
					this.startScript(123, true);
				}
				return;
			}
			// Flag 6, a running script or action state 4 blocks field input.
			if (GameScreen.getFlag(6) > 0 || this.scriptActive || player.actionState == 4) {
				return;
			}
			switch (GameCanvas.keyCode) {
			case -7:
				// Key -7 opens the minimap except on stage 22.
				if (GameScreen.getFlag(3) == 22) {
					return;
				}
				this.requestScene(2);
				return;
			case -6:
				// Key -6 opens the status page unless flag 2 is exactly 1.
				if (SaveData.flags[2] == 1) {
					return;
				}
				this.requestScene(4);
				GameCanvas.playSound(GameScreen.okSound, false);
				break;
			case -5:
			case 53:
				if (player.locked) {
					return;
				}
				if (player.state == 1 || player.rideState == 1) {
					return;
				}
				// Confirm tries, in order, the event of the facing cell, then a facing object or
				// card, then an event under the player on a type-1 cell.
				if (player.facingCell() >= 0 && WorldMap.eventIds[player.facingCell()] >= 0) {
					this.startScript(WorldMap.eventIds[player.facingCell()], true);
					return;
				}
				this.questLogPending = false;
				int cardIndex;
				boolean handled;
				if ((cardIndex = player.facingObject()) >= 0) {
					// 999 is a special result rather than a cardItems index. It opens scene 11
					// with the bag starting at 5.
					if (cardIndex == 999) {
						ItemBag.fullNotice = 5;
						this.requestScene(11);
					} else {
						// Taking a card marks it taken, sets its flag when it has one, and grants
						// the reward its type names: 1 a title, 2 to 5 gear with ids 14, 13, 11
						// and 12, 6 one item, 7 to 9 counts of ids 1 to 3, and 10 silver.
						Card.taken[GameScreen.cardItems[cardIndex].pickupId] = true;
						if (Card.flagIds[GameScreen.cardItems[cardIndex].pickupId] >= 0) {
							GameScreen.setFlag(Card.flagIds[GameScreen.cardItems[cardIndex].pickupId], 1);
						}
						switch (Card.rewardTypes[GameScreen.cardItems[cardIndex].pickupId]) {
						case 1:
							this.grantTitle((byte) Card.rewardValues[GameScreen.cardItems[cardIndex].pickupId]);
							switch (Card.rewardValues[GameScreen.cardItems[cardIndex].pickupId]) {
							case 0:
								// Title 0 also sets tile 3 on the world map and marks the quest
								// log as pending.
								this.questLogPending = true;
								WorldMap.setTile(3, (byte) 3);
								break;
							default:
								break;
							}
							break;
						case 2:
							this.grantReward((byte) 14, (byte) Card.rewardValues[GameScreen.cardItems[cardIndex].pickupId], true);
							break;
						case 3:
							this.grantReward((byte) 13, (byte) Card.rewardValues[GameScreen.cardItems[cardIndex].pickupId], true);
							break;
						case 4:
							this.grantReward((byte) 11, (byte) Card.rewardValues[GameScreen.cardItems[cardIndex].pickupId], true);
							break;
						case 5:
							this.grantReward((byte) 12, (byte) Card.rewardValues[GameScreen.cardItems[cardIndex].pickupId], true);
							break;
						case 6:
							this.grantItem((byte) Card.rewardValues[GameScreen.cardItems[cardIndex].pickupId]);
							break;
						/** 获得物品（数量1-4） */
						case 7:
							this.grantItemCount((byte) 1, Card.rewardValues[GameScreen.cardItems[cardIndex].pickupId]);
							break;
						case 8:
							this.grantItemCount((byte) 2, Card.rewardValues[GameScreen.cardItems[cardIndex].pickupId]);
							break;
						case 9:
							this.grantItemCount((byte) 3, Card.rewardValues[GameScreen.cardItems[cardIndex].pickupId]);
							break;
						case 10:
							this.grantSilver(Card.rewardValues[GameScreen.cardItems[cardIndex].pickupId]);
							break;
						default:
							break;
						}
					}
					handled = true;
				} else {
					handled = false;
				}
				if (!handled && !this.pickCellItem(1)) {
					break;
				}
				return;
			case -4:
			case 54:
				// Direction presses feed the double-tap check unless the player is busy: 6 and -4
				// give direction 3, 4 and -3 give 2, 8 and -2 give 1, and 2 and -1 give 0.
				if (this.isPlayerBusy()) {
					return;
				}
				this.trackCombo((byte) 3);
				break;
			case -3:
			case 52:
				if (this.isPlayerBusy()) {
					return;
				}
				this.trackCombo((byte) 2);
				break;
			case -2:
			case 56:
				if (this.isPlayerBusy()) {
					return;
				}
				this.trackCombo((byte) 1);
				break;
			case -1:
			case 50:
				if (this.isPlayerBusy()) {
					return;
				}
				this.trackCombo((byte) 0);
				break;
			case 35:
				// Keys #, * and 0 (codes 35, 42 and 48) cast the skills in slots 2, 0 and 1, and a
				// successful cast flashes that slot.
				if (player.castSkill(Quests.slots[2], false)) {
					flashTimers[2] = 2;
				}
				break;
			case 42:
				if (player.castSkill(Quests.slots[0], false)) {
					flashTimers[0] = 2;
				}
				break;
			case 48:
				if (player.castSkill(Quests.slots[1], false)) {
					flashTimers[1] = 2;
				}
				break;
			case 49:
				// Keys 1 and 3 use the two quick items and light the matching half of the panel.
				if (player.useFirstQuickItem()) {
					flashLeft = 2;
					player.playItemAnim((byte) 1);
				}
				break;
			case 51:
				if (player.useSecondQuickItem()) {
					flashRight = 2;
					player.playItemAnim((byte) 2);
				}
				break;
			default:
				break;
			}
			// Held keys are handled after the press: direction keys move, and confirm charges on
			// touch devices.
			switch (GameCanvas.held) {
			case -5:
			case 53:
				if (!Platform.isTouch() || player.locked) {
					return;
				}
				if (player.state == 1 || player.rideState == 1) {
					return;
				}
				// Held confirm has an effect only on touch devices and needs at least CHARGE_COST energy.
				if (player.energy < ItemEffects.CHARGE_COST) {
					return;
				}
				// From action state 0 or 1 a held confirm stops the player and enters state 2; in
				// state 2 it may boost once.
				if (player.actionState == 1 || player.actionState == 0) {
					player.stopMoving();
					player.setState((byte) 2);
					return;
				}
				if (player.actionState == 2 && !player.boosted) {
					// Finds the band i with thresholds[i - 1] <= progress < thresholds[i], and the
					// boost needs unlockedLevel >= i. With thresholds 0, 10, 20 and progress 15, i
					// is 2.
					for (int i = 1; i < ItemEffects.thresholds.length; i++) {
						if (player.progress >= ItemEffects.thresholds[i - 1] && player.progress < ItemEffects.thresholds[i]
								&& player.progress > 1) {
							if (ItemEffects.unlockedLevel >= i) {
								player.boosted = true;
							}
							return;
						}
					}
				}
				return;
			case -4:
			case 54:
				player.move((byte) 3);
				return;
			case -3:
			case 52:
				player.move((byte) 2);
				return;
			case -2:
			case 56:
				player.move((byte) 1);
				return;
			case -1:
			case 50:
				player.move((byte) 0);
				return;
			default:
				// With no held key the player returns to state 0, unless its action state is 2, 4
				// or 20 to 24.
				switch (player.actionState) {
				case 2:
				case 4:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
					return;
				default:
					if (player.actionState != 0) {
						player.setState((byte) 0);
					}
					break;
				}
				break;
			}
			return;
		case 2:
			// The minimap closes on release of -7 or on any pressed key.
			switch (GameCanvas.released) {
			case -7:
				this.requestScene(1);
				break;
			default:
				if (GameCanvas.keyCode != GameCanvas.NO_KEY) {
					this.requestScene(1);
				}
				return;
			}
			return;
		case 4:
			// Status page; flag 6 blocks all of its input.
			if (GameScreen.getFlag(6) > 0) {
				return;
			}
			switch (GameCanvas.keyCode) {
			case -7:
				// While allocating, -7 cancels and refunds the pending points; otherwise it
				// returns to the field.
				if (this.allocating) {
					this.applyDeltas(false);
					GameCanvas.playSound(GameScreen.okSound, false);
					return;
				}
				this.requestScene(1);
				// On devices without touch, leaving the menu also ends the script.
				if (!Platform.isTouch()) {
					GameScreen.endScript();
				}
				return;
			case -4:
			case 54:
				// Right adds a point to the edited stat while points remain. Outside allocation it
				// moves to the next tab, the item page (5); tabs run 4 to 10 in order and wrap
				// from 10 to 4.
				if (this.allocating) {
					if (player.freePoints > 0) {
						allocatedPoints[allocRow]++;
						player.freePoints--;
					}
				} else {
					this.requestScene(5);
				}
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -3:
			case 52:
				// Left takes a point back, or outside allocation moves to the previous tab, the
				// system page (10).
				if (this.allocating) {
					if (allocatedPoints[allocRow] > 0) {
						allocatedPoints[allocRow]--;
						player.freePoints++;
					}
				} else {
					this.requestScene(10);
				}
				GameCanvas.playSound(GameScreen.chooseSound, false);
				break;
			case -2:
			case 56:
				if (this.allocating) {
					allocRow = GameCanvas.next(allocRow, 4, true);
				} else {
					currentIndex = GameCanvas.next(currentIndex, 3, true);
				}
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -1:
			case 50:
				if (this.allocating) {
					allocRow = GameCanvas.previous(allocRow, 4, true);
				} else {
					currentIndex = GameCanvas.previous(currentIndex, 3, true);
				}
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			default:
				break;
			}
			// Only row 1, the allocation row, handles confirm.
			if (this.currentIndex != 1) {
				return;
			}
			switch (GameCanvas.keyCode) {
			case -6:
			case -5:
			case 53:
				// Confirm while allocating commits; otherwise it starts allocation only when free
				// points remain.
				if (this.allocating) {
					this.applyDeltas(true);
				} else if (player.freePoints > 0) {
					allocRow = 0;
					allocating = true;
				}
				GameCanvas.playSound(GameScreen.okSound, false);
				break;
			default:
				break;
			}
			return;
		case 5:
			if (GameScreen.getFlag(6) > 0) {
				return;
			}
			switch (GameCanvas.keyCode) {
			case -7:
				this.requestScene(1);
				if (!Platform.isTouch()) {
					GameScreen.endScript();
				}
				return;
			case -6:
			case -5:
			case 53:
				// Confirm on the item page opens the action dialog or the skill tree depending on
				// the item id; see useItemAt.
				this.useItemAt();
				return;
			case -4:
			case 54:
				this.requestScene(6);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -3:
			case 52:
				this.requestScene(4);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -2:
			case 56:
				this.selectNext();
				return;
			case -1:
			case 50:
				this.selectPrevious();
				return;
			default:
				break;
			}
			return;
		case 6:
			if (GameScreen.getFlag(6) > 0) {
				return;
			}
			switch (GameCanvas.keyCode) {
			case -7:
				this.requestScene(1);
				if (!Platform.isTouch()) {
					GameScreen.endScript();
				}
				return;
			case -6:
			case -5:
			case 53:
				// An occupied slot opens the replace/unequip dialog (20), and an empty one opens
				// the equip dialog (64).
				if (ItemBag.equipOccupied[currentIndex]) {
					this.requestScene(20);
				} else {
					this.requestScene(64);
				}
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -4:
			case 54:
				this.requestScene(7);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -3:
			case 52:
				this.requestScene(5);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -2:
			case 56:
				currentIndex = GameCanvas.next(currentIndex, 5, true);
				this.showEquipInfo(currentIndex);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -1:
			case 50:
				currentIndex = GameCanvas.previous(currentIndex, 5, true);
				this.showEquipInfo(currentIndex);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			default:
				break;
			}
			return;
		case 7:
			switch (GameCanvas.keyCode) {
			case -7:
				this.requestScene(1);
				if (!Platform.isTouch()) {
					GameScreen.endScript();
				}
				return;
			case -6:
			case -5:
			case 53:
				// Confirm toggles an owned treasure; unowned ones ignore it.
				if (TreasureTable.isOwned((byte) currentIndex)) {
					if (TreasureTable.isEnabled((byte) currentIndex)) {
						TreasureTable.deactivate((byte) currentIndex);
					} else {
						TreasureTable.activate((byte) currentIndex);
					}
					GameCanvas.playSound(GameScreen.okSound, false);
					return;
				}
				return;
			case -4:
			case 54:
				this.requestScene(8);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -3:
			case 52:
				this.requestScene(6);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -2:
			case 56:
				currentIndex = GameCanvas.next(currentIndex, TreasureTable.NAMES.length, true);
				this.buildTreasureInfo(currentIndex);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -1:
			case 50:
				currentIndex = GameCanvas.previous(currentIndex, TreasureTable.NAMES.length, true);
				this.buildTreasureInfo(currentIndex);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			default:
				break;
			}
			return;
		case 8:
			switch (GameCanvas.keyCode) {
			case -7:
				this.requestScene(1);
				if (!Platform.isTouch()) {
					GameScreen.endScript();
				}
				return;
			case -6:
			case -5:
			case 53:
				// Confirm on a filled magic slot opens the hotkey dialog.
				if (Quests.slots[currentIndex] != -1) {
					this.requestScene(22);
					GameCanvas.playSound(GameScreen.okSound, false);
					return;
				}
				return;
			case -4:
			case 54:
				this.requestScene(9);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -3:
			case 52:
				this.requestScene(7);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -2:
			case 56:
				// The magic cursor covers at least three rows, the hotkey slots, even when fewer
				// skills are learned.
				currentIndex = GameCanvas.next(currentIndex, Quests.learnedCount < 3 ? 3 : (int) Quests.learnedCount, true);
				this.buildMagicInfo();
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -1:
			case 50:
				currentIndex = GameCanvas.previous(currentIndex, Quests.learnedCount < 3 ? 3 : (int) Quests.learnedCount, true);
				this.buildMagicInfo();
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			default:
				break;
			}
			return;
		case 9:
			switch (GameCanvas.keyCode) {
			case -7:
				this.requestScene(1);
				if (!Platform.isTouch()) {
					GameScreen.endScript();
				}
				return;
			case -4:
			case 54:
				this.requestScene(10);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -3:
			case 52:
				this.requestScene(8);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -2:
			case 56:
				// Quest rows move without a sound.
				currentIndex = GameCanvas.next(currentIndex, questRowCount, true);
				return;
			case -1:
			case 50:
				currentIndex = GameCanvas.previous(currentIndex, questRowCount, true);
				return;
			default:
				break;
			}
			return;
		case 10:
			// While the exit question is up, all input goes to the yes/no handler.
			if (GameScreen.exitConfirm) {
				GameScreen.setMenu(2, true);
				return;
			}
			switch (GameCanvas.keyCode) {
			case -7:
				this.requestScene(1);
				if (!Platform.isTouch()) {
					GameScreen.endScript();
				}
				return;
			case -6:
			case -5:
			case 53:
				switch (currentIndex) {
				case 0:
					// Saving opens the slot list and records that back should return here.
					this.awaitingInput = true;
					this.requestScene(65);
					break;
				case 1:
					GameScreen.requestState(3);
					gameState.slideStep = 4;
					break;
				case 2:
					GameScreen.requestState(9);
					gameState.slideStep = 4;
					break;
				case 3:
					GameScreen.exitConfirm = true;
					break;
				default:
					break;
				}
				GameCanvas.playSound(GameScreen.okSound, false);
				return;
			case -4:
			case 54:
				this.requestScene(4);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -3:
			case 52:
				this.requestScene(9);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -2:
			case 56:
				currentIndex = GameCanvas.next(currentIndex, 4, true);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -1:
			case 50:
				currentIndex = GameCanvas.previous(currentIndex, 4, true);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			default:
				break;
			}
			return;
		case 11:
			switch (GameCanvas.keyCode) {
			// The pickup notice closes on confirm at once, without waiting for ifDialogReady.
			case -5:
			case 53:
				GameScreen.finishDialog();
				break;
			default:
				break;
			}
			return;
		case 12:
			GameScreen.setMenu(2, true);
			return;
		case 13:
			this.handleMoveKey();
			return;
		case 14:
			if (GameScreen.getFlag(6) > 0) {
				return;
			}
			switch (GameCanvas.keyCode) {
			case -7:
				this.requestScene(13);
				GameCanvas.playSound(GameScreen.okSound, false);
				return;
			case -6:
			case -5:
			case 53:
				// Learning checks, in order, already learned (ignored), the prerequisite, then
				// points; each failure and the success show a message in scene 23.
				if (Quests.isLearned((byte) this.currentSkillId())) {
					return;
				}
				if (!Quests.meetsRequirement(this.currentSkillId())) {
					String learningText = "";
					// A skill with an alternative prerequisite names both in the message.
					if (Quests.altRequiredSkill[this.currentSkillId()] != -1) {
						learningText = "或|" + Quests.names[Quests.altRequiredSkill[this.currentSkillId()]];
					}
					GameScreen.showMessage("需习得|" + Quests.names[Quests.requiredSkill[this.currentSkillId()]] + "|"
							+ learningText);
					this.requestScene(23);
					return;
				}
				if (!Quests.hasEnoughPoints((byte) this.currentSkillId())) {
					GameScreen.showMessage("修为点不足");
					this.requestScene(23);
					return;
				}
				GameScreen.showMessage("学会了|" + Quests.names[this.currentSkillId()]);
				Quests.learn((byte) this.currentSkillId());
				this.requestScene(23);
				GameCanvas.playSound(GameScreen.okSound, false);
				return;
			default:
				return;
			}
		case 15:
			if (GameScreen.getFlag(6) <= 0 && GameScreen.ifDialogReady(GameCanvas.keyCode) == 53) {
				GameScreen.finishDialog();
			}
			return;
		case 16:
			switch (GameCanvas.keyCode) {
			case -7:
				// Leaving the paid identify sets flag 9 when it is 0; while flag 9 is 0,
				// identification costs nothing.
				if (GameScreen.getFlag(9) == 0) {
					this.closeIdentify();
				}
				this.requestScene(1);
				if (!Platform.isTouch()) {
					GameScreen.endScript();
				}
				return;
			case -6:
			case -5:
			case 53:
				if (filteredCount > 0) {
					GameCanvas.playSound(GameScreen.okSound, false);
					if (ItemBag.slotIdentified[filteredSlots[itemCursor]]) {
						GameScreen.showMessage("不需要鉴定");
						this.requestScene(25);
						return;
					}
					// The 2000 fee is checked and charged only while flag 9 is not 0.
					if (player.money < 2000 && GameScreen.getFlag(9) != 0) {
						GameScreen.showMessage("金钱不足");
						this.requestScene(25);
						return;
					}
					ItemBag.slotIdentified[filteredSlots[itemCursor]] = true;
					if (GameScreen.getFlag(9) > 0) {
						player.money -= 2000;
					}
					this.showItemInfo(filteredSlots[itemCursor]);
					GameScreen.showMessage("鉴定成功");
					this.requestScene(25);
					return;
				}
				return;
			case -2:
			case 56:
				if (filteredCount > 0) {
					itemCursor = GameCanvas.next(itemCursor, filteredCount, true);
					this.showItemInfo(filteredSlots[itemCursor]);
					GameCanvas.playSound(GameScreen.chooseSound, false);
					return;
				}
				return;
			case -1:
			case 50:
				if (filteredCount > 0) {
					itemCursor = GameCanvas.previous(itemCursor, filteredCount, true);
					this.showItemInfo(filteredSlots[itemCursor]);
					GameCanvas.playSound(GameScreen.chooseSound, false);
					return;
				}
				return;
			default:
				return;
			}
		case 17:
			switch (GameCanvas.keyCode) {
			case -7:
				// On leaving, the quota is reduced by the number of identifications used.
				// identifyItemsLeft counts what is left, so a quota of 5 with 3 left consumes 2.
				ItemBag.consumeQuota((byte) 3, ItemBag.identifyItemCount - identifyItemsLeft);
				this.requestScene(5);
				GameCanvas.playSound(GameScreen.okSound, false);
				return;
			case -6:
			case -5:
			case 53:
				if (filteredCount > 0) {
					GameCanvas.playSound(GameScreen.okSound, false);
					if (ItemBag.slotIdentified[filteredSlots[itemCursor]]) {
						GameScreen.showMessage("不需要鉴定");
						this.requestScene(18);
						return;
					}
					// Each identification here uses up one of identifyItemsLeft. With none left, the message
					// names ShopItems entry 2.
					if (identifyItemsLeft > 0) {
						ItemBag.slotIdentified[filteredSlots[itemCursor]] = true;
						identifyItemsLeft--;
						this.showItemInfo(filteredSlots[itemCursor]);
						GameScreen.showMessage("鉴定成功");
						this.requestScene(18);
						return;
					}
					GameScreen.showMessage("没有|" + ShopItems.names[2]);
					this.requestScene(18);
					return;
				}
				return;
			case -2:
			case 56:
				if (filteredCount > 0) {
					itemCursor = GameCanvas.next(itemCursor, filteredCount, true);
					this.showItemInfo(filteredSlots[itemCursor]);
					GameCanvas.playSound(GameScreen.chooseSound, false);
					return;
				}
				return;
			case -1:
			case 50:
				if (filteredCount > 0) {
					itemCursor = GameCanvas.previous(itemCursor, filteredCount, true);
					this.showItemInfo(filteredSlots[itemCursor]);
					GameCanvas.playSound(GameScreen.chooseSound, false);
					return;
				}
				return;
			default:
				return;
			}
		case 18:
			if (GameScreen.ifDialogReady(GameCanvas.keyCode) == 53) {
				GameScreen.finishDialog();
			}
			return;
		case 19:
			switch (GameCanvas.keyCode) {
			case -7:
				this.requestScene(6);
				GameCanvas.playSound(GameScreen.okSound, false);
				return;
			case -6:
			case -5:
			case 53:
				// Confirm only shows the message; the setup of scene 21 performs the equip.
				GameScreen.showMessage("装备成功");
				this.requestScene(21);
				GameCanvas.playSound(GameScreen.okSound, false);
				return;
			case -2:
			case 56:
				cursorIndex = GameCanvas.next(cursorIndex, filteredCount, true);
				this.showItemInfo(filteredSlots[cursorIndex]);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -1:
			case 50:
				cursorIndex = GameCanvas.previous(cursorIndex, filteredCount, true);
				this.showItemInfo(filteredSlots[cursorIndex]);
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			default:
				return;
			}
		case 20:
			GameScreen.setMenu(2, true);
			return;
		case 21:
			if (GameScreen.ifDialogReady(GameCanvas.keyCode) == 53) {
				GameScreen.finishDialog();
			}
			return;
		case 22:
			GameScreen.setMenu(3, true);
			return;
		case 23:
			if (GameScreen.ifDialogReady(GameCanvas.keyCode) == 53) {
				GameScreen.finishDialog();
			}
			return;
		case 24:
			switch (GameCanvas.keyCode) {
			case -7:
				this.requestScene(1);
				return;
			case -6:
			case -5:
			case 53:
				// Flag 8 at 0 opens the paid identify list, and 1 returns to the field.
				switch (GameScreen.getFlag(8)) {
				case 0:
					this.requestScene(16);
					return;
				case 1:
					this.requestScene(1);
					return;
				default:
					return;
				}
			case -4:
			case -3:
			case 52:
			case 54:
				// Any left or right key flips flag 8 between 0 and 1.
				GameScreen.setFlag(8, GameCanvas.previous(GameScreen.getFlag(8), 2, true));
				return;
			default:
				return;
			}
		case 25:
			if (GameScreen.ifDialogReady(GameCanvas.keyCode) == 53) {
				GameScreen.finishDialog();
			}
			return;
		case 26:
			switch (GameCanvas.keyCode) {
			case -7:
				this.requestScene(1);
				return;
			case -6:
			case -5:
			case 53:
				// Shop entry: 0 buys, 1 sells (or shows a no-items notice when nothing qualifies),
				// and 2 leaves.
				switch (GameScreen.getFlag(8)) {
				case 0:
					this.requestScene(27);
					return;
				case 1:
					this.resetOrder();
					this.collectSellable();
					if (sellCount == 0) {
						this.requestScene(67);
					} else {
						this.requestScene(30);
					}
					return;
				case 2:
					this.requestScene(1);
					return;
				default:
					return;
				}
			case -4:
			case 54:
				GameScreen.setFlag(8, GameCanvas.next(GameScreen.getFlag(8), 3, true));
				return;
			case -3:
			case 52:
				GameScreen.setFlag(8, GameCanvas.previous(GameScreen.getFlag(8), 3, true));
				return;
			default:
				return;
			}
		case 27:
			switch (GameCanvas.keyCode) {
			case -7:
				this.requestScene(26);
				if (!Platform.isTouch()) {
					GameScreen.endScript();
				}
				return;
			case -6:
			case -5:
			case 53:
				GameCanvas.playSound(GameScreen.okSound, false);
				// Tab 0 sells the three ShopItems entries. Tabs 1–4 sell
				// equipment at twice basePrices[currentIndex*4]; for example, entry 2 reads
				// basePrices[8] and costs double that.
				switch (shopTab) {
				case 0:
					// checkQuota returning 1 opens the quantity dialog; 2, 3 or 4 for ids 1, 2 and
					// 3 show a per-item full message, and 5 a bag-full message.
					if (player.money < ShopItems.prices[currentIndex]) {
						GameScreen.showMessage("金额不足");
						break;
					}
					switch (currentIndex) {
					case 0:
						switch (ItemBag.checkQuota((byte) 1, 1)) {
						case 1:
							this.requestScene(28);
							break;
						case 2:
							GameScreen.showMessage("|" + ShopItems.names[currentIndex] + "|已满");
							this.requestScene(29);
							break;
						case 5:
							GameScreen.showMessage("|背包|已满");
							this.requestScene(29);
							break;
						default:
							break;
						}
						break;
					case 1:
						switch (ItemBag.checkQuota((byte) 2, 1)) {
						case 1:
							this.requestScene(28);
							break;
						case 3:
							GameScreen.showMessage("|" + ShopItems.names[currentIndex] + "|已满");
							this.requestScene(29);
							break;
						case 5:
							GameScreen.showMessage("|背包|已满");
							this.requestScene(29);
							break;
						default:
							break;
						}
						break;
					case 2:
						switch (ItemBag.checkQuota((byte) 3, 1)) {
						case 1:
							this.requestScene(28);
							break;
						case 4:
							GameScreen.showMessage("|" + ShopItems.names[currentIndex] + "|已满");
							this.requestScene(29);
							break;
						case 5:
							GameScreen.showMessage("|背包|已满");
							this.requestScene(29);
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					return;
				default:
					if (player.money < SaveableTable.basePrices[currentIndex << 2] << 1) {
						GameScreen.showMessage("金额不足");
						break;
					}
					// Gear purchases check only for a full bag, using id 12 for the test.
					if (ItemBag.checkQuota((byte) 12, 1) == 5) {
						GameScreen.showMessage("|背包|已满");
						break;
					}
					switch (shopTab) {
					case 1:
						// Tab 1 inserts id 12, tab 2 id 11, tab 3 id 14 and tab 4 id 13, each at
						// source currentIndex * 4, the grade-0 item of that level.
						ItemBag.insertItem((byte) 12, (byte) (currentIndex << 2), true);
						break;
					case 2:
						ItemBag.insertItem((byte) 11, (byte) (currentIndex << 2), true);
						break;
					case 3:
						ItemBag.insertItem((byte) 14, (byte) (currentIndex << 2), true);
						break;
					case 4:
						ItemBag.insertItem((byte) 13, (byte) (currentIndex << 2), true);
						break;
					default:
						break;
					}
					player.money -= SaveableTable.basePrices[currentIndex << 2] << 1;
					GameScreen.showMessage("购买成功");
					break;
				}
				// Every gear path and the tab-0 money shortage end in message scene 29, which
				// shows whatever message was set.
				this.requestScene(29);
				return;
			case -4:
			case 54:
				// Changing tab resets the row and rebuilds the detail.
				shopTab = GameCanvas.next(shopTab, 5, true);
				currentIndex = 0;
				this.buildEquipInfo();
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -3:
			case 52:
				shopTab = GameCanvas.previous(shopTab, 5, true);
				currentIndex = 0;
				this.buildEquipInfo();
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -2:
			case 56:
				switch (shopTab) {
				case 0:
					// Tab 0 has three rows, and the gear tabs have four.
					currentIndex = GameCanvas.next(currentIndex, 3, true);
					this.buildEquipInfo();
					break;
				default:
					currentIndex = GameCanvas.next(currentIndex, 4, true);
					this.buildEquipInfo();
					break;
				}
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			case -1:
			case 50:
				switch (shopTab) {
				case 0:
					currentIndex = GameCanvas.previous(currentIndex, 3, true);
					this.buildEquipInfo();
					break;
				default:
					currentIndex = GameCanvas.previous(currentIndex, 4, true);
					this.buildEquipInfo();
					break;
				}
				GameCanvas.playSound(GameScreen.chooseSound, false);
				return;
			default:
				return;
			}
		case 28:
			this.handleQuantityKeys(false);
			return;
		case 29:
			if (GameScreen.ifDialogReady(GameCanvas.keyCode) == 53) {
				GameScreen.finishDialog();
			}
			return;
		case 30:
			switch (GameCanvas.keyCode) {
			case -7:
				this.requestScene(26);
				if (!Platform.isTouch()) {
					GameScreen.endScript();
				}
				return;
			case -6:
			case -5:
			case 53:
				if (sellCount > 0) {
					// Stackable ids 1 to 3 ask for a quantity in scene 31; other items sell whole
					// at once.
					if (ItemBag.itemIds[sellSlots[currentIndex]] >= 1 && ItemBag.itemIds[sellSlots[currentIndex]] <= 3) {
						this.requestScene(31);
					} else {
						this.sellItem(currentIndex, 1);
					}
					GameCanvas.playSound(GameScreen.okSound, false);
					return;
				}
				return;
			case -2:
			case 56:
				if (sellCount > 0) {
					currentIndex = GameCanvas.next(currentIndex, sellCount, true);
					this.showItemInfo(sellSlots[currentIndex]);
					GameCanvas.playSound(GameScreen.chooseSound, false);
					return;
				}
				return;
			case -1:
			case 50:
				if (sellCount > 0) {
					currentIndex = GameCanvas.previous(currentIndex, sellCount, true);
					this.showItemInfo(sellSlots[currentIndex]);
					GameCanvas.playSound(GameScreen.chooseSound, false);
					return;
				}
				return;
			default:
				return;
			}
		case 31:
			this.handleQuantityKeys(true);
			return;
		case 32:
		case 33:
		case 34:
			switch (GameScreen.ifDialogReady(GameCanvas.keyCode)) {
			case -6:
			case -5:
			case 53:
				GameScreen.finishDialog();
				break;
			default:
				break;
			}
			return;
		case 35:
			// At the end of the book a script resumes, or the field returns when no script runs.
			if (this.advanceSegment()) {
				if (this.scriptActive) {
					this.resumeScript();
				} else {
					this.requestScene(1);
				}
			}
			return;
		case 36:
			int key = GameCanvas.keyCode;
			// Keys are ignored until scrollTicks passes 5. After that, any key confirms, but only
			// while a choice is active.
			if ((scrollTicks > 5 ? key : GameCanvas.NO_KEY) != GameCanvas.NO_KEY && this.scriptActive) {
				this.resumeScript();
			}
			return;
		case 39:
			GameScreen.setMenu(2, false);
			return;
		case 40:
			if (GameScreen.ifDialogReady(GameCanvas.keyCode) == 53) {
				GameScreen.finishDialog();
			}
			return;
		case 41:
			if (GameScreen.ifDialogReady(GameCanvas.keyCode) == 53) {
				GameScreen.finishDialog();
			}
			return;
		case 42:
			if (GameScreen.ifDialogReady(GameCanvas.keyCode) == 53) {
				GameScreen.finishDialog();
			}
			return;
		case 43:
			// Scenes 43 and 46 branch to scripts 108 and 119 on the second choice.
			this.handleSelection(108);
			return;
		case 44:
			this.advanceIfReady();
			return;
		case 45:
			this.advanceIfReady();
			return;
		case 46:
			this.handleSelection(119);
			return;
		case 47:
			if (this.advanceSegment()) {
				this.requestScene(26);
			}
			return;
		case 48:
			if (this.advanceSegment()) {
				this.requestScene(24);
			}
			return;
		case 49:
			if (GameScreen.ifDialogReady(GameCanvas.keyCode) == 53) {
				GameScreen.finishDialog();
			}
			return;
		case 50:
			GameScreen.setMenu(2, true);
			return;
		case 53:
			if (GameScreen.ifDialogReady(GameCanvas.keyCode) == 53) {
				GameScreen.finishDialog();
			}
			return;
		case 54:
			switch (GameCanvas.keyCode) {
			case -6:
			case -5:
			case 53:
				this.resumeScript();
				return;
			case -4:
			case -3:
			case 52:
			case 54:
				GameScreen.setFlag(8, GameCanvas.previous(GameScreen.getFlag(8), 2, true));
				return;
			default:
				return;
			}
		case 55:
			if (GameCanvas.keyCode != GameCanvas.NO_KEY) {
				GameScreen.requestState(2);
			}
			return;
		case 56:
			if (this.advanceSegment()) {
				// After the book, the travel menu opens on the scene whose own entry is the
				// current stage: stage 6 gives 57, 24 gives 58, 0 gives 59, 34 gives 60 and 13
				// gives 61.
				switch (GameScreen.getFlag(3)) {
				case 0:
					this.requestScene(59);
					return;
				case 6:
					this.requestScene(57);
					return;
				case 13:
					this.requestScene(61);
					return;
				case 24:
					this.requestScene(58);
					return;
				case 34:
					this.requestScene(60);
					return;
				default:
					break;
				}
			}
			return;
		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
			switch (GameCanvas.keyCode) {
			case -7:
				this.requestScene(1);
				return;
			case -6:
			case -5:
			case 53:
				// Uses the same index as drawBackMenu: scene 59 with flag 8 at 2 gives 2 + 1 + 2 =
				// 5, wrapped to 0, so the destination is branchTable[0] = 6.
				int destination = branchTable[currentScene - 57 + 1 + GameScreen.getFlag(8) > 4
						? currentScene - 57 + 1 + GameScreen.getFlag(8) - 5
						: currentScene - 57 + 1 + GameScreen.getFlag(8)];
				// Every destination but stage 6 opens only when its flag allows and shows the
				// notice of scene 62 otherwise; stage 24 needs flag 1 above 13.
				switch (destination) {
				case 0:
					if (GameScreen.getFlag(105) == 0)
						this.requestScene(62);
					else
						this.startScript(222, true);
					return;
				case 6:
					this.startScript(219, true);
					return;
				case 13:
					if (GameScreen.getFlag(104) == 0)
						this.requestScene(62);
					else
						this.startScript(221, true);
					return;
				case 24:
					if (GameScreen.getFlag(1) <= 13)
						this.requestScene(62);
					else
						this.startScript(220, true);
					return;
				case 34:
					if (GameScreen.getFlag(106) == 0)
						this.requestScene(62);
					else
						this.startScript(223, true);
					return;
				default:
					return;
				}
			case -4:
			case 54:
				GameScreen.setFlag(8, GameCanvas.next(GameScreen.getFlag(8), 4, true));
				return;
			case -3:
			case 52:
				GameScreen.setFlag(8, GameCanvas.previous(GameScreen.getFlag(8), 4, true));
				return;
			case -2:
			case -1:
			case 50:
			case 56:
				// Up and down add 2 mod 4, moving between the two lines of the 2x2 grid: 1 becomes
				// 3, and 3 becomes 1.
				GameScreen.setFlag(8, (GameScreen.getFlag(8) + 2) % 4);
				return;
			default:
				return;
			}
		case 62:
			if (GameScreen.ifDialogReady(GameCanvas.keyCode) == 53) {
				GameScreen.finishDialog();
			}
			return;
		case 63:
			if (GameScreen.ifDialogReady(GameCanvas.keyCode) == 53) {
				GameScreen.finishDialog();
			}
			return;
		case 64:
			GameScreen.setMenu(2, true);
			return;
		case 65:
			this.handleKeyAction();
			return;
		case 66:
			GameScreen.setMenu(2, false);
			return;
		case 67:
			if (GameScreen.ifDialogReady(GameCanvas.keyCode) == 53) {
				GameScreen.finishDialog();
			}
			return;
		case 68:
			GameScreen.setMenu(2, true);
			break;
		default:
			break;
		}
	}

	private void closeIdentify() {
		GameScreen.setFlag(9, 1);
	}

    private void handleKeyAction() {
        switch (GameCanvas.keyCode) {
            case -2:
            case 56:
                // Cycles saveSlot through 0 to 2 in both directions, with wrap-around.
                saveSlot = GameCanvas.next(saveSlot, 3, true);
                return;

            case -1:
            case 50:
                saveSlot = GameCanvas.previous(saveSlot, 3, true);
                return;

            case -5:
            case -6:
            case 53:
                // Stages 22, 38 and 39 show the cannot-save notice (53); any other stage asks to
                // confirm the slot (68).
                switch (GameScreen.getFlag(3)) {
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
                // awaitingInput sends the next soft-key press to scene 10 once and is cleared. Later
                // presses go to scene 1.
                if (awaitingInput) {
                    requestScene(10);
                    awaitingInput = false;
                    return;
                }
                requestScene(1);
                break;

        }
    }

    /**
     * Resumes the script once the book is finished.
     */
    private void advanceIfReady() {
        if (this.advanceSegment()) {
            this.resumeScript();
        }
    }

    /**
     * Two-choice prompt after a dialog. Keys are ignored for the first two frames the box is
     * ready; then confirm resumes the script on choice 0 or starts script choiceIndex on choice 1.
     */
    private void handleSelection(int choiceIndex) {
        if (elapsedFrames < 2) {
            return;
        }
        switch (GameCanvas.keyCode) {
            default: {
                return;
            }
            case -5:
            case -6:
            case 53: {
                switch (GameScreen.getFlag(8)) {
                    default: {
                        return;
                    }
                    case 1: {
                        startScript(choiceIndex, true);
                        return;
                    }
                    case 0: {
                        resumeScript();
                        return;
                    }
                }
            }
            case 52:
            case 54:
            case -3:
            case -4: {
                GameScreen.setFlag(8, GameCanvas.previous(GameScreen.getFlag(8), 2, true));
                return;
            }
        }
    }

    private void handleMoveKey() {
        if (GameScreen.getFlag(6) > 0) {
            return;
        }
        switch (GameCanvas.keyCode) {
            case -7: {
                requestScene(5);
                GameCanvas.playSound(GameScreen.okSound, false);
                return;
            }
            case -5:
            case -6:
            case 53: {
                requestScene(14);
                GameCanvas.playSound(GameScreen.okSound, false);
                return;
            }
            case 54:
            case -4: {
                // Right jumps to the start of the next group, the entry after the next -1, and
                // with no later -1 the cursor stays. For an order 0, 1, 2, -1, 3, 4, -1, 5, the
                // cursor at 4 moves to 7. An entry of 0 or less under the cursor blocks the jump.
                if (Quests.skillOrder[skillCursor] > 0) {
                    for (int i = skillCursor; i < Quests.skillOrder.length; ++i) {
                        if (Quests.skillOrder[i] != -1) continue;
                        skillCursor = i + 1;
                        break;
                    }
                }
                GameCanvas.playSound(GameScreen.chooseSound, false);
                break;
            }
            case 52:
            case -3: {
                // Left walks back to the start of the previous group, ending one past the second
                // -1 it meets or past an entry of 0. In the order above, 7 goes to 4 and 4 goes to
                // 1.
                if (Quests.skillOrder[skillCursor] > 0) {
                    int separatorsSeen = 0;
                    for (int i = skillCursor; i >= 0; --i) {
                        if (Quests.skillOrder[i] == 0) {
                            skillCursor = i + 1;
                            break;
                        }
                        if (Quests.skillOrder[i] != -1) continue;
                        if (separatorsSeen > 0) {
                            skillCursor = i + 1;
                            break;
                        }
                        ++separatorsSeen;
                    }
                }
                GameCanvas.playSound(GameScreen.chooseSound, false);
                return;
            }
            case 56:
            case -2: {
                // Up and down step one entry with wrap-around and step past a -1 separator.
                skillCursor = GameCanvas.next(skillCursor, Quests.skillOrder.length, true);
                if (Quests.skillOrder[skillCursor] == -1) {
                    ++skillCursor;
                }
                GameCanvas.playSound(GameScreen.chooseSound, false);
                return;
            }
            case 50:
            case -1: {
                skillCursor = GameCanvas.previous(skillCursor, Quests.skillOrder.length, true);
                if (Quests.skillOrder[skillCursor] == -1) {
                    --skillCursor;
                }
                GameCanvas.playSound(GameScreen.chooseSound, false);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Keeps the item cursor on an existing bag entry after the bag shrinks; an empty bag leaves it
     * alone.
     */
    public final void clampIndex() {
        if (currentIndex > ItemBag.count - 1 && ItemBag.count > 0) {
            currentIndex = ItemBag.count - 1;
        }
    }

    /**
     * Ids 1 to 20 open the action dialog (12), id 21 opens the skill tree (13), and higher ids do
     * nothing.
     */
    public final void useItemAt() {
        if (ItemBag.count == 0) {
            return;
        }
        if (ItemBag.itemIds[currentIndex] == 0) {
            return;
        }
        if (ItemBag.itemIds[currentIndex] < 21) {
            requestScene(12);
            GameCanvas.playSound(GameScreen.okSound, false);
            return;
        }
        if (ItemBag.itemIds[currentIndex] == 21) {
            requestScene(13);
            GameCanvas.playSound(GameScreen.okSound, false);
        }
    }

    /**
     * Moves up with wrap-around over the 50 bag slots, 0 going to 49, and rebuilds the detail.
     */
    public final void selectPrevious() {
        int value = currentIndex - 1;
        if (value < 0) {
            value = 49;
        }
        currentIndex = value;
        showItemInfo((byte)currentIndex);
        GameCanvas.playSound(GameScreen.chooseSound, false);
    }

    /**
     * Moves down with wrap-around over the 50 bag slots and rebuilds the detail.
     */
    public final void selectNext() {
        currentIndex = GameCanvas.next(currentIndex, 50, true);
        showItemInfo((byte)currentIndex);
        GameCanvas.playSound(GameScreen.chooseSound, false);
    }

    private void clearDeltas() {
        for (int i = 0; i < allocatedPoints.length; i++)
        {
            allocatedPoints[i] = 0;
        }
    }

    /**
     * With commit true, pending points go to the four stats, and hp and mp rise by the rise in
     * their maxima, so max hp going from 200 to 230 adds 30. With commit false, pending points
     * return to freePoints. Both paths end allocation mode.
     */
    private void applyDeltas(boolean commit) {
        if (commit) {
            int oldMaxHp = Stats.maxHp(player);
            int oldMaxMp = Stats.maxMp(player);
            player.power += allocatedPoints[0];
            player.vitality += allocatedPoints[1];
            player.agility += allocatedPoints[2];
            player.wisdom += allocatedPoints[3];
            player.hp += Stats.maxHp(player) - oldMaxHp;
            player.mp += Stats.maxMp(player) - oldMaxMp;
        } else {
            for (int i = 0; i < allocatedPoints.length; i++)
            {
                if (allocatedPoints[i] > 0)
                {
                    player.freePoints += allocatedPoints[i];
                }
            }

        }
        clearDeltas();
        allocating = false;
    }

    /**
     * The player is busy when locked, when state or rideState is 1, when state is 5, or when
     * stunTimer is at least 20.
     */
    private static boolean isPlayerBusy() {
        if (player.locked) {
            return true;
        }
        if (player.state != 1 && player.rideState != 1) {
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
        // The first press counts only when it matches the facing. While the count is 1 to 3, a
        // press in the same direction sets action 4 if canDash allows and resets the count; other
        // presses change nothing here.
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
        // Nothing is drawn for a value of 0 or less, and values above max are drawn full. max 200,
        // value 50 and width 54 give 54 * 50 / 200 = 13 px.
        if (value <= 0) {
            return;
        }
        int shown = value > max ? max : value;
        GameCanvas.graphics.setColor(topColor);
        GameCanvas.graphics.drawRect(x, y, width * shown / max, 1);
        GameCanvas.graphics.setColor(bottomColor);
        GameCanvas.graphics.drawRect(x, y + 1, width * shown / max, 1);
    }

    /**
     * Copies the actor's name, element, health and level once, shows the target panel and restarts
     * its 26-frame timer. Later calls do nothing until firstFrame is set again.
     */
    public final void loadFrom(Actor actor) {
        if (firstFrame) {
            targetName = actor.name;
            targetElement = actor.element;
            targetHp = actor.health;
            targetMaxHp = actor.maxHealth;
            targetLevel = actor.level;
            targetShown = true;
            firstFrame = false;
            targetTimer = 0;
        }
    }

    /**
     * Edges count as touching, so boxes at x 0 with width 10 and at x 10 overlap.
     */
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 + w1 >= x2 && x2 + w2 >= x1 && y1 + h1 >= y2 && y2 + h2 >= y1;
    }

    /**
     * Compares the squared distance between box centres, with the y centre at posY - boxHeight /
     * 2, against 60 squared. dx 36 and dy 48 give 1296 + 2304 = 3600, which is in range.
     */
    public static boolean withinRange(Actor a1, Actor a2, int i) {
        return Math.abs(a1.posX + a1.boxWidth / 2 - a2.posX - a2.boxWidth / 2) * Math.abs(a1.posX + a1.boxWidth / 2 - a2.posX - a2.boxWidth / 2) + Math.abs(a1.posY - a1.boxHeight / 2 - (a2.posY - a2.boxHeight / 2)) * Math.abs(a1.posY - a1.boxHeight / 2 - (a2.posY - a2.boxHeight / 2)) <= 60 * 60;
    }

    /**
     * percent acts as a percentage: 0 or less never succeeds, and 100 or more always does.
     */
    public static boolean rollChance(int percent) {
        return GameUtil.randomInt(0, 99) < percent;
    }

    /**
     * Advances the script one step per call while it runs.
     */
    public final void stepScript() {
        if (scriptActive) {
            menu.step();
        }
    }

    /**
     * Creates the script runner on first use and opens it.
     */
    public final void openMenu(int i) {
        if (menu == null) {
            menu = new Menu(this);
        }
        menu.open(0);
    }

    /**
     * Stops the script. When flag 5 is 1, as startScript leaves it, the field scene is queued.
     */
    public final void endScript() {
        scriptActive = false;
        if (menu != null) {
            menu.suspend();
        }
        if (GameScreen.getFlag(5) == 1) {
            requestScene(1);
        }
    }

    /**
     * Pauses the script runner; menu must already exist.
     */
    public final void suspendScript() {
        menu.suspend();
    }

    public final void resumeScript() {
        menu.resume();
        // updateFlags sets flag 107 to 1 while the bag holds 50 or more items. Only then is the map
        // event of this script restored, so its cells can be used again.
        if (GameScreen.getFlag(107) > 0) {
            map.restoreEvent(chosenIndex);
        }
    }

    /**
     * Loads script index, resumes it, marks a script as running and runs its first step at once.
     */
    public final void startScript(int index, boolean flag) {
        chosenIndex = index;
        // Flag 5 makes endScript return to scene 1.
        GameScreen.setFlag(5, 1);
        menu.loadScript(index);
        menu.resume();
        scriptActive = true;
        menu.step();
    }

    /**
     * Draws the dialog box and returns true once it is settled and the portrait has finished, so
     * callers draw text only then. y follows the slide: at slideFrame 3 of 5, a 60 px box stands
     * 36 px above the bottom.
     */
    private boolean drawSlide(boolean showArrow) {
            // The lines below read btnUi.lastImage after this call.
            GameScreen.btnUi.get(19);
            int y = 0;
            int dy = 5;
            if (slideFrame <= dy){
                y = 320 - GameScreen.btnUi.lastImage.getHeight() * slideFrame / dy;} 
            else {
            	// Frames 6 to 10 bob: (frame - 5) mod 3 gives rest, 2 px up, then 2 px down.
            	switch ((slideFrame - dy) % 3) {
                    default:
                        break;
                    case 0: {
                        y = 320 - GameScreen.btnUi.lastImage.getHeight();
                        break;
                    }

                    case 1: {
                        y = 320 - GameScreen.btnUi.lastImage.getHeight() - 2;
                        break;
                    }
                    case 2: {
                        y = 320 - GameScreen.btnUi.lastImage.getHeight() + 2;
                        break;
                    }
                }
            }
            if (slideFrame >= 11 && speaker == 0) {
                // The portrait slides in from the left over 4 frames. Its offset is width * (4 -
                // portraitStep) / 4, so an 80-wide image starts at -80 and then moves to -60, -40
                // and -20.
                GameCanvas.graphics.drawImage(GameScreen.btnTitle.get(29), 0 - (sliding ? GameScreen.btnTitle.get(29).getWidth() * (4 - portraitStep) / 4 : 0), 165, 20);
                if (sliding) {
                    ++portraitStep;
                    if (portraitStep >= 4) {
                        sliding = false;
                    }
                }
            }
            GameCanvas.graphics.drawImage(GameScreen.btnUi.lastImage, 0, y, 20);
            GameCanvas.graphics.setColor(4927755);
            for (int i = 0; i < 2; ++i) {
                GameCanvas.graphics.drawRect(i + 0, y + i, 240 - (i << 1), GameScreen.btnUi.lastImage.getHeight() - (i << 1) - 2);
            }
            GameScreen.btnUi.get(4);
            GameCanvas.drawTransformed(GameScreen.btnUi.lastImage, 0, y + 1, 20, 3);
            GameCanvas.graphics.drawImage(GameScreen.btnUi.lastImage, 240 - GameScreen.btnUi.lastImage.getWidth(), y + GameScreen.btnUi.get(19).getHeight() - GameScreen.btnUi.get(4).getHeight() - 1, 20);
            // slideFrame stops at 11, so callers get false for the first eleven calls.
            if (slideFrame < 11) {
            	++slideFrame;
            	return false;
            }
            if (sliding) {
            	return false;
            }
            if (showArrow) {
                GameScreen.btnUi.get(3);
                // Image 3 holds two arrow frames side by side. blinkPhase alternates between the
                // left half and the right half.
                int frameWidth = GameScreen.btnUi.lastImage.getWidth() / 2;
                int height = GameScreen.btnUi.lastImage.getHeight();
                GameCanvas.drawRegion(GameScreen.btnUi.lastImage, 3, 320 - height - 2, frameWidth * blinkPhase, 0, frameWidth, height);
                ++blinkPhase;
                blinkPhase %= 2;
            }
            // Flag 12 adds a corner label.
            if (GameScreen.getFlag(12) > 0) {
            	drawOutlinedText(GameCanvas.graphics, "\u8df3\u8fc7", 240 - (2 + GameCanvas.fontHeight << 1), 320 - (2 + GameCanvas.fontHeight), 20, 16711680, 0xFFFFFF);
            }
            // Counts frames with the box ready, which handleSelection waits on.
            ++elapsedFrames;
            return true;
    }

    /**
     * Loads a book from the first text archive; on failure the previous book stays. loadPage then
     * starts at the book's first line.
     */
    public final void loadBookOne(int i) {
        try {
        	pageBook = new TextBlock(GameScreen.btnDialog.getData(i));
            GameScreen.btnDialog.close();
        }
        catch (Exception e) {
        }
        loadPage();
    }

    /**
     * Works like loadBookOne, using the second archive.
     */
    public final void loadBookTwo(int i) {
        try {
        	pageBook = new TextBlock(GameScreen.btnSay.getData(i));
            GameScreen.btnSay.close();
        }
        catch (Exception e) {
        }
        loadPage();
    }

    /**
     * Works like loadBookOne, using the third archive.
     */
    public final void loadBookThree(int i) {
        try {
        	pageBook = new TextBlock(GameScreen.btnTask.getData(i));
            GameScreen.btnTask.close();
        }
        catch (Exception e) {
        }
        loadPage();
    }

    /**
     * Each book line is a two-digit speaker id followed by text, so "00abc" gives speaker 0 and
     * text "abc". The text is wrapped to 204 px and split into pageLines, and speaker 0 starts the
     * portrait slide.
     */
    private void loadPage() {
        firstLine = 0;
        segmentStart = 0;
        pageIndex = 0;
        pageText = pageBook.line(segmentStart).substring(2);
        lineTable = TextBlock.wrap(pageText, 204, 1);
        pageLines = new String[lineTable[0]];
        splitLines();
        speaker = Integer.parseInt(pageBook.line(pageIndex).substring(0, 2));
        sliding = speaker == 0;
        slideFrame = 0;
        portraitStep = 0;
    }

    /**
     * Draws up to two wrapped lines, 23 px apart, starting at firstLine.
     */
    private void drawLines() {
        for (int i = 0; i < 2 && firstLine + i < lineTable[0]; i++) {
            String line = pageLines[firstLine + i];
            if (line.length() > 6) {
                // A line ending in "face" plus two digits draws its text and the face image with
                // that number; the image sits on the first row, and drawing stops there.
                if (line.substring(line.length() - 6, line.length() - 2).equals("face")) {
                    drawColoredText(line.substring(0, line.length() - 6), 18, 264 + i * 23, "|", 1577229, 16711680, 20);
                    GameCanvas.graphics.drawImage(GameScreen.btnFace.get(0 + Integer.parseInt(line.substring(line.length() - 2, line.length()))), 18 + GameCanvas.fontHeight * 5, 264, 20);
                    return;
                }
                // A "cart" code of 00 moves a cart image around eight positions, one step per
                // draw.
                if (line.substring(line.length() - 6, line.length() - 2).equals("cart")) {
                    drawColoredText(line.substring(0, line.length() - 6), 18, 264 + i * 23, "|", 1577229, 16711680, 20);
                    switch (Integer.parseInt(line.substring(line.length() - 2, line.length()))) {
                        case 0:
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
                            GameCanvas.graphics.drawImage(GameScreen.btnEsp.get(8), cartPos[0], cartPos[1], 20);
                            cartFrame++;
                            break;

                        default:
                            break;
                    }
                    return;
                }
            }
            // With flag 109 clear, each '|' toggles between two colours. With it set, each '|' is
            // followed by a code character that picks the next segment's colour through
            // setColorByCode.
            if (GameScreen.getFlag(109) == 0) {
                drawColoredText(line, 18, 264 + i * 23, "|", 1577229, 1537539, 20);
            } else {
                String drawn = "";
                String marker = "|";
                String rest = line;
                String segment = "";
                int markerAt = rest.indexOf(marker);
                char code = ' ';
                int x = 18;
                for (; markerAt >= 0; markerAt = rest.indexOf(marker)) {
                    setColorByCode(1577229, code);
                    if (markerAt > 0) {
                        segment = rest.substring(0, markerAt);
                        GameCanvas.graphics.drawString(segment, x, 264 + i * 23, 20);
                        drawn = new StringBuffer().append(drawn).append(segment).toString();
                        x += GameCanvas.font.stringWidth(segment);
                    }
                    // The code character after '|' is consumed, so "a|gb" draws a in the base
                    // colour and b in colour 65280.
                    code = rest.substring(markerAt + 1, markerAt + 2).toCharArray()[0];
                    rest = rest.substring(markerAt + 2, rest.length());
                }
                setColorByCode(1577229, code);
                GameCanvas.graphics.drawString(rest, x, 264 + i * 23, 20);
                drawn = new StringBuffer().append(drawn).append(rest).toString();
            }
        }
    }

    /**
     * Cuts pageText into pageLines using the counts from TextBlock.wrap: lineTable[0] is the line count
     * and lineTable[j + 1] is the length of line j, with the last line running to the end of the
     * text. Example: a 10-character page with {2, 6, 4} gives [0,6) and [6,10).
     */
    private void splitLines() {
        String text;
        int start = 0;
        int j;
        int length;
        int end = 0;
        text = pageText;
        length = text.length();
        for (j = 0; j < lineTable[0]; j++) {
            if (j == 0) {
                start = segmentStart;
            } else {
                start += lineTable[j];
            }
            if (j + 1 >= lineTable[0]) {
                end = length;
            } else {
                end = start + lineTable[j + 1];
            }
            pageLines[j] = text.substring(start, end);
        }
        // An odd number of "|" markers means a colour run crosses the line break; close it here and reopen it on the next line.
        String line;
        String marker;
        for (int i = 0; i < pageLines.length; i++) {
            line = pageLines[i];
            marker = "|";
            int count = 0;
            for (int from = 0; line.indexOf(marker, from) >= 0; from = line.indexOf(marker, from) + 1) {
                count++;
            }
            // A line "ab|cd" with one marker becomes "ab|cd|", and the next line gains a leading
            // '|'.
            if (count % 2 == 1) {
                StringBuffer stringBuffer = new StringBuffer();
                pageLines[i] = stringBuffer.append(pageLines[i]).append("|").toString();
                if (i < pageLines.length - 1) {
                    pageLines[i + 1] = new StringBuffer().append("|").append(pageLines[i + 1]).toString();
                }
            }
        }
    }

    /**
     * On confirm after the slide, shows the next two lines. When a book line runs out it loads the
     * next one, and it returns true only when the last book line is done. With 5 lines, firstLine
     * goes 0, 2, 4, and then 6 moves to the next book line.
     */
    private boolean advanceSegment() {
        if (slideFrame < 11) {
            return false;
        }
        if (sliding) {
            return false;
        }
        switch (GameCanvas.keyCode) {
            default:
                return false;
            case -6:
            case -5:
            case 53:
                break;
        }
        for (int i = 1; i <= 2; ++i) {
            if (firstLine + i >= lineTable[0]) continue;
            // segmentStart adds the lengths of the lines moved past.
            segmentStart += lineTable[firstLine + i];
        }
        firstLine += 2;
        if (firstLine >= lineTable[0]) {
            ++pageIndex;
            if (pageIndex < pageBook.lineCount) {
                pageText = pageBook.line(pageIndex).substring(2);
                speaker = Integer.parseInt(pageBook.line(pageIndex).substring(0, 2));
                segmentStart = 0;
                lineTable = TextBlock.wrap(pageText, 204, 1);
                firstLine = 0;
                pageLines = new String[lineTable[0]];
                splitLines();
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first live prop with the id, or -1.
     */
    public final int findChoice(int choiceId) {
        for (int index = 0; index < choiceCount; index++) {
            if (choices[index].id == choiceId) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the first live effect with the event id, or -1.
     */
    public static int findActorIndex(int eventId) {
        for (int j = 0; j < GameScreen.effectCount; j++) {
            if (GameScreen.effects[j].eventId == eventId) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Inserts gear and names it in the notice of scene 41; the script is suspended while the
     * notice shows.
     */
    public final void grantReward(byte itemId, byte source, boolean unique) {
        ItemBag.insertItem(itemId, source, unique);
        switch (itemId) {
            case 11:
                GameScreen.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(WeaponTable.NAMES[source]).toString());
                break;

            case 12:
                GameScreen.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(ArmorTable.NAMES[source]).toString());
                break;

            case 13:
                GameScreen.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(ShoeTable.NAMES[source]).toString());
                break;

            case 14:
                GameScreen.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(AccessoryTable.NAMES[source]).toString());
                break;

            default:
                break;
        }
        requestScene(41);
        menu.suspend();
    }

    /**
     * Adds money and shows the amount in scene 41, suspending the script.
     */
    public final void grantSilver(int amount) {
        player.money += amount;
        GameScreen.showMessage((new StringBuffer()).append("\u5F97\u5230|\u94F6\u5B50").append(amount).append("\u4E24").toString());
        requestScene(41);
        menu.suspend();
    }

    /**
     * Adds one item. Only ids 4 to 7 and 21 to 26 set a named message; other ids leave the
     * previous message.
     */
    public final void grantItem(byte itemId) {
        ItemBag.addItem(itemId);
        if (itemId >= 4 && itemId <= 7) {
            GameScreen.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(ConsumableTable.NAMES[itemId - 1]).toString());
        } else if (itemId >= 21 && itemId <= 26) {
            GameScreen.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(TaskTable.NAMES[itemId - 21]).toString());
        }
        requestScene(41);
        menu.suspend();
    }

    public final void grantItemCount(byte itemId, int count) {
        ItemBag.addQuota(itemId, count);
        // The id must be a consumable id, because the name is looked up at itemId - 1.
        GameScreen.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(ConsumableTable.NAMES[itemId - 1]).append("X").append(count).toString());
        requestScene(41);
        menu.suspend();
    }

    /**
     * Adds a title by id and names it in the notice.
     */
    public final void grantTitle(byte titleId) {
        TitleTable.add(titleId);
        GameScreen.showMessage((new StringBuffer()).append("\u5F97\u5230|").append(TitleTable.NAMES[titleId]).toString());
        requestScene(41);
        menu.suspend();
    }

    /**
     * Adds experience through the player and shows the amount.
     */
    public final void grantExperience(int amount) {
        player.addExperience(amount);
        GameScreen.showMessage((new StringBuffer()).append("\u5F97\u5230\u7ECF\u9A8C|").append(amount).toString());
        requestScene(41);
        menu.suspend();
    }

    /**
     * Marks a scene open by setting its flag to 2, names it in scene 42, and refreshes the scene
     * list when SceneTable reports it not yet opened. Scene 0 names entry 9, and scene 1 names
     * entry 6.
     */
    public final void showScene(int sceneId) {
        GameScreen.setFlag(SceneTable.flagIds[sceneId], 2);
        int nameIndex = -1;
        switch (sceneId) {
            default:
                break;

            case 0:
                nameIndex = 9;
                break;

            case 1:
                nameIndex = 6;
                break;
        }
        if (nameIndex == 6) {
            GameScreen.showMessage((new StringBuffer()).append("\u573A\u666F|").append(SceneTable.NAMES[6]).append("|\u5DF2\u5F00\u653E,\u627E|\u94C1\u5320|\u8FDB\u884C\u9274\u5B9A").toString());
        } else if (nameIndex == 9) {
            GameScreen.showMessage((new StringBuffer()).append("\u6751\u5B50\u5317\u9762\u7684|").append(SceneTable.NAMES[9]).append("|\u5DF2\u5F00\u653E").toString());
        } else {
            GameScreen.showMessage((new StringBuffer()).append("\u573A\u666F|").append(SceneTable.NAMES[-1]).append("|\u5DF2\u5F00\u653E").toString());
        }
        if (!SceneTable.isOpened()) {
            GameScreen.refreshScenes();
        }
        requestScene(42);
        menu.suspend();
    }

    /**
     * Announces a main-quest update in scene 42, adding a hint when one of the two prerequisites
     * checked in scene 9 applies.
     */
    public final void showQuestLog() {

        extraHint = "";
        switch (GameScreen.getFlag(1)) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (GameScreen.getFlag(10) == 0 && Choice.stages[1] == 3) {
                    extraHint = ",\u5728\u6751\u5185\u5BFB\u627E|\u5546\u4EBA|\u8C08\u8BDD";
                    break;
                }
                if (GameScreen.getFlag(9) == 0 && Choice.stages[0] == 3) {
                    extraHint = ",\u5230\u6751\u5357\u62DC\u8BBF|\u94C1\u5320|\u5BF9\u88C5\u5907\u8FDB\u884C\u9274\u5B9A";
                }
                break;

            default:
                break;
        }
        GameScreen.showMessage((new StringBuffer()).append("|\u4E3B\u7EBF|\u4EFB\u52A1\u66F4\u65B0").append(extraHint).toString());
        requestScene(42);
        menu.suspend();
    }

    public final void loseItem(byte itemId) {
        ItemBag.removeItem(itemId);
        // itemId must be a quest item id of 21 or more, because the name is looked up at itemId -
        // 21.
        GameScreen.showMessage((new StringBuffer()).append("\u5931\u53BB|").append(TaskTable.NAMES[itemId - 21]).toString());
        requestScene(42);
        menu.suspend();
    }

    /**
     * Constructs a Boss at 204, 395 with type 3; the object is not kept here.
     */
    public final void openShop() {
        new Boss(this, 204, 395, (byte) 3);
    }

    /**
     * Loads area 22 with argument 2 and places the player with spawnPlayer(0, 42, 0).
     */
    public final void showEnding() {
        map.loadArea(22, 2);
        map.spawnPlayer(0, 42, 0);
    }

    /**
     * Flag 107 is 1 while the bag holds 50 or more entries, the state that resumeScript tests
     * before restoring an event.
     */
    public static void updateFlags() {
        GameScreen.setFlag(107, ItemBag.count >= 50 ? 1 : 0);
    }
}
