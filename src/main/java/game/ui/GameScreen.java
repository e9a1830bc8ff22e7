/*
 * Runs the game's screens as a state machine keyed by the static field state: the animated opening
 * (0), main menu (2), help pages (3), the DialogScene session (6), level loading (8), settings
 * (9), save-slot loading (10 to 12) and a group of full-screen prompt and exit screens (120 to
 * 125). Code asks for a change with requestState, which only queues pendingState; update() applies
 * it later, running leave steps for the old state, renderer.leave(), enter steps for the new one
 * and renderer.enter(). paint() draws the current state each frame, reads GameCanvas.keyCode for
 * input and ends with renderer.draw(). A shared banner dialog keeps its phase, height, tick and
 * chosen option in static fields, and its closing step dispatches on state and
 * DialogScene.currentScene to act on ItemBag, ShopItems, Quests and the player. Static helpers
 * also reset game data, build the monsters, cards and effects of a level, and wrap and draw text.
 */
package game.ui;

import engine.core.app.GameCanvas;
import engine.core.app.SmsActivation;
import engine.core.app.Sound;
import engine.core.app.TextBlock;
import engine.core.gfx.SpriteBlitter;
import engine.core.map.Animation;
import engine.core.map.MapData;
import engine.core.map.MapView;
import engine.core.res.ImagePack;
import engine.core.res.Palette;
import engine.core.util.GameUtil;

import game.item.AccessoryTable;
import game.Actor;
import game.AnimTable;
import game.item.ArmorTable;
import game.Boss;
import game.Card;
import game.EventTable;
import game.item.ItemBag;
import game.ItemEffects;
import game.LevelObjects;
import game.LevelTable;
import game.Monster;
import game.Quests;
import game.item.ShoeTable;
import game.ShopItems;
import game.Stats;
import game.Choice;
import game.item.WeaponTable;

import save.SaveData;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
   /**
    * Receives leave() and enter() on every state change that update() applies, and draw() at the
    * end of every paint call; it is built with this screen in the constructor.
    */
   private ScreenRenderer renderer;
   public static int state;
   /**
    * -1 means no change is queued. requestState overwrites it and update() consumes it, so several
    * requests made in one frame collapse to the last one.
    */
   private static int pendingState = -1;
   /**
    * The state that was current before the last applied change. Help and settings return to it on
    * key -7, and update() uses it to pick leave steps and whether the menu cursor is kept.
    */
   static int previousState = -1;
   /**
    * Shared counter whose meaning depends on the state: the blink phase of the opening prompt (0
    * to 7), the progress ticks of loading in state 8 (0 to 27), and a plain frame count in
    * drawScene. update() zeroes it on every applied change.
    */
   public static int frameTick;
   /**
    * Animation phase of the help page arrows, cycling 0 to 4; it only advances while the help page
    * is shown.
    */
   private static int subTick;
   /**
    * Selected main menu row, 0 to 5; it is kept when the menu is re-entered from help, settings,
    * the session, loading or slot selection.
    */
   private int cursor;
   private GameCanvas canvas;
   public static DialogScene session;
   public static TextBlock helpText;
   public static TextBlock shopText;
   public static TextBlock menuText;
   public static TextBlock infoText;
   public static TextBlock dialogText;
   public static TextBlock tipText;
   /**
    * Holds the 14 help pages only while state 3 is active; update() builds them on entry and sets
    * this to null when state 3 is left.
    */
   private static TextBlock[] textPages;
   public static ImagePack btnLarge;
   public static ImagePack btnTitle;
   public static ImagePack textBank;
   public static ImagePack btnSmall;
   public static ImagePack btnEsp;
   public static ImagePack btnUi;
   public static ImagePack btnIcon;
   public static ImagePack btnSmallIcon;
   public static ImagePack btnDialog;
   public static ImagePack btnFace;
   public static ImagePack btnSay;
   public static ImagePack btnTask;
   public static Sound chooseSound;
   private static Sound countryMusic;
   private static Sound titleMusic;
   public static Sound okSound;
   public static Sound mgcSound;
   private static Sound country2Music;
   private static boolean firstEntry = true;
   public static int MENU_NONE = 0;
   public static int MENU_FIRST = 1;
   public static int MENU_SECOND = 2;
   public static int MENU_THIRD = 3;
   public static int MENU_FOURTH = 4;
   public static int MENU_FIFTH = 5;
   public static int SELECT_NONE = -1;
   public static int selectA = 0;
   public static int selectB = 0;
   public static int selectC = 0;
   /**
    * Counts frames in state 10; tick 1 is the frame on which the save is read, and it returns to 0
    * once the level is entered or a new game starts.
    */
   private int loadTicks;
   /**
    * Carries a save load from state 10 to the next enterLevel call, which turns it into flags[19]
    * and clears it.
    */
   private boolean justLoaded;
   /**
    * x positions for the opening title pieces: image 29 steps through the four rightPieceX values,
    * image 3 uses leftPieceX[0] then [1], and image 36 uses lowerPieceX[0] then [1]. The final
    * positions ([3], [1], [1]) are then pushed outward by exitStep * 20.
    */
   private static int[] rightPieceX = {-87, 43, 74, 109};
   private static int[] leftPieceX = {82, 54};
   private static int[] lowerPieceX = {48, 17};
   /**
    * Opening sequence flags, in the order they switch on: showLogo once animTick passes 5,
    * showSubLogo when animTick reaches 12, showPanel when the piece animation ends, panelReady
    * when reveal reaches 18, showPrompt at iconTick 20, and skipAnim on the first key after that.
    */
   private boolean showPrompt;
   private boolean showLogo;
   private boolean showSubLogo;
   private boolean showPanel;
   private boolean panelReady;
   private boolean whiteFlash;
   private boolean skipAnim;
   /**
    * Frames since the opening began. drawScene reads it for the blink of the lower background row
    * but never advances it, so in the menu that row stays in whatever phase the opening ended on.
    */
   private int animTick;
   private int flashTick;
   private int reveal;
   private int iconTick;
   /**
    * Advances once per frame after skipAnim is set; it drives the outward piece slide, the
    * background rise, the logo drop and the button rise, and at 11 the buttons reach their menu
    * position and state 2 is requested.
    */
   private int exitStep;
   private int btnFrame;
   /**
    * pageIndex picks one of the 14 help pages, scrollIndex the 7-line view within it, and
    * scrollCount how many views the page has.
    */
   private int pageIndex;
   private int scrollIndex;
   private int scrollCount;
   /**
    * Volume setting 0, 1 or 2, matching GameCanvas.volume 0, 40 or 80 through setVolumeLevel.
    */
   int volumeLevel;
   /**
    * Blocks menu input for the two frames of the row-change animation; prevCursor is the row being
    * left and moveStep the animation frame, 0 or 1.
    */
   private boolean cursorMoving;
   private int moveStep;
   private int prevCursor;
   /**
    * True while a yes/no exit dialog is up, either on the main menu or in scene 10 of state 6;
    * runDialog's close step clears it before acting on the answer.
    */
   static boolean exitConfirm;
   int slideStep;
   private boolean sliding = true;
   /**
    * Eight points walked by the loading icon in state 8, one point every 2 ticks; each x is
    * shifted 30 px right when drawn.
    */
   private static int[][] iconPos = {{81, 111}, {110, 122}, {120, 154}, {107, 180}, {81, 190}, {54, 181}, {41, 153},
         {52, 122}};
   /**
    * Capacity 10: addEffect writes at effectCount with no bound check, so at most 10 effects fit
    * between clearEffects calls. The array's runtime type is Monster[], so storing any other Actor
    * subtype would throw ArrayStoreException.
    */
   public static Actor[] effects = new Monster[10];
   public static int effectCount;
   /**
    * Filled by loadCards with the cards of the current level; capacity 5.
    */
   public static Card[] cardItems = new Card[5];
   public static int cardCount;
   /**
    * Palette table built once when the class loads; most entries pair two int lists, a few take
    * one or two single values, and cardTemplateCount below leaves the last four entries out.
    */
   public static Palette[] cardTemplates = new Palette[]{new Palette(new int[]{4346969, 6847876, 10597563, 16627968},
         new int[]{5140777, 7908671, 16627968, 11588745}),
         new Palette(new int[]{8522499, 10422784, 15216675, 16733256},
         new int[]{2057219, 2523395, 5100824, 7336764}),
         new Palette(new int[]{10778122, 11838859}, new int[]{8238402, 10406509}),
         new Palette(new int[]{3089166, 5324321, 7164971, 10778122, 6717131, 11838859},
         new int[]{1977360, 3756574, 5140777, 6717131, 8238402, 10406509}),
         new Palette(new int[]{395547, 1383228, 3089166, 2569051, 5321499, 3887513, 7164971, 6717131, 12222721,
         12883529, 12231035},
         new int[]{395547, 1447193, 1383228, 2893874, 2569051, 3683392, 4406603, 3887513, 6445936, 6717131, 10524337}),
         new Palette(6277375, 9994424),
         new Palette(new int[]{3089166, 7164971, 5321499, 12231035, 12222721, 15132390, 12883529},
         new int[]{395291, 6388353, 4873308, 12832981, 6588056, 16120831, 10269884}),
         new Palette(new int[]{5321499, 12883529, 3088410, 13942114, 10422784, 16775864, 16581377},
         new int[]{4873308, 10269884, 3620670, 11715536, 38047, 16120831, 129789}),
         new Palette(new int[]{5321499, 12222721, 12231035, 15132390},
         new int[]{4873308, 10269884, 12222721, 16120831}),
         new Palette(new int[]{3089166, 395547, 7164971, 5321499, 12231035, 12222721, 15132390, 12883529},
         new int[]{2166272, 2166272, 14834176, 10961408, 16761241, 16606464, 16120831, 16751450}),
         new Palette(new int[]{5321499, 12883529, 3088410, 13942114, 10422784, 16775864, 16581377},
         new int[]{10961408, 16751450, 7812619, 16757891, 38047, 16120831, 129789}),
         new Palette(new int[]{5321499, 12222721, 12231035, 15132390},
         new int[]{10961408, 16606464, 16761241, 16120831}),
         new Palette(new int[]{395547, 4873308, 9743019, 11715536, 10269884},
         new int[]{2166272, 10961408, 16747840, 16757891, 16751450}),
         new Palette(new int[]{1610416, 5820648, 4108495, 28311, 3562916, 5607348, 9630463},
         new int[]{14053120, 16641329, 16233224, 11555077, 11229440, 13286695, 16708753}),
         new Palette(new int[]{3158064, 16045733}, new int[]{16045733, 3158064}),
         new Palette(14532493, 16771194),
         new Palette(new int[]{2566678, 6186072, 4146491, 11319716},
         new int[]{1383971, 5267818, 3490122, 10006468}),
         new Palette(new int[]{2566678, 4146491, 6186072, 11319716, 1842704, 2264334, 2764582, 4277564, 12905821},
         new int[]{1383971, 3490122, 5267818, 10006468, 593940, 2264334, 1186335, 1449508, 12905821}),
         new Palette(new int[]{2566678, 4146491, 6186072, 11319716, 2264334, 12905821},
         new int[]{1383971, 3490122, 5267818, 10006468, 2264334, 12905821}),
         new Palette(new int[]{1579277, 2303520, 3488305, 6713186, 4277564},
         new int[]{593940, 1383971, 2831678, 5924725, 3490122}),
         new Palette(new int[]{5125153, 3875350, 7098417}, new int[]{8616313, 6972259, 16777215}),
         new Palette(15725820), new Palette(16707840), new Palette(16777215),
         new Palette(new int[]{16777071, 14548992, 16764418, 16747776, 16728576},
         new int[]{12972030, 3098009, 11202558, 5990554, 5990554}),
         new Palette(new int[]{16740864, 16777071, 16728576}, new int[]{3711208, 9500920, 4749552}),
         new Palette(new int[]{16740864, 16777071, 16728576}, new int[]{4888607, 12442196, 3298327}),
         new Palette(new int[]{7249076, 11325661, 11397115, 7581121, 16777215, 8569561, 9956351, 9614014},
         new int[]{11839854, 14537388, 16509101, 12693107, 16777215, 14271618, 16768919, 12498066}),
         new Palette(new int[]{16773376, 15554560, 12799757}, new int[]{10027007, 5427451, 4206519}),
         new Palette(new int[]{16773376, 16758784, 15554560}, new int[]{7855615, 10027007, 3158264}),
         new Palette(new int[]{13189464, 10559266, 14696287, 11549484, 5246481, 7217703, 15879023},
         new int[]{6963657, 5840801, 8732894, 6432688, 2756176, 4203118, 10901483}),
         new Palette(new int[]{10838278, 15445512, 16106541, 16765440, 14122504, 16767797},
         new int[]{7866021, 13568235, 14757365, 16187647, 10225879, 16332287}),
         new Palette(new int[]{9641822, 16585351, 16742873}, new int[]{6168467, 10162941, 11172351}),
         new Palette(new int[]{12799757, 15554560, 16758784, 16773376, 16776930, 15840588},
         new int[]{4529842, 4921047, 10033383, 13048039, 13271788, 10705889}),
         new Palette(new int[]{12799757, 15554560, 16758784, 16773376},
         new int[]{16146659, 16284403, 16364533, 16502006}),
         new Palette(new int[]{4460551, 5246481, 6755093, 16579317, 15351869, 16221369, 12069422, 14672061,
         15083050, 11905411, 13199199, 10559266, 9578789, 11180206, 7166801},
         new int[]{7481761, 4922475, 3344450, 16184054, 3410496, 3412300, 11047334, 11159779, 3280718, 9776605,
         9130142, 9794030, 15187402, 10590963, 13475501}),
         new Palette(new int[]{16216564, 16147186, 16214771, 16355830, 16502006, 16286196, 16284403, 16360436,
         16364276, 16146931, 16354037, 16358134, 16146668, 16285922, 16146915},
         new int[]{10516977, 10649329, 10187248, 12098548, 11241458, 14799353, 12954613, 10252785, 11834868,
         12494069, 13679350, 13350134, 14008567, 14404088, 15128826}),
         new Palette(new int[]{12799757, 15554560, 16773376, 16758784, 16776930},
         new int[]{661882, 1002450, 2133482, 4766975, 6219519}),
         new Palette(new int[]{12799757, 15554560, 16773376, 16758784, 16776930},
         new int[]{5441903, 7409344, 10171846, 11225300, 13860342}),
         new Palette(new int[]{661882, 1002450, 2133482, 4766975, 6219519},
         new int[]{5441903, 7409344, 10171846, 11225300, 13860342}),
         new Palette(new int[]{661882, 1002450, 2133482, 6219519, 4766975, 7413994, 10115326},
         new int[]{5441903, 7409344, 10171846, 13860342, 11225300, 12205539, 13856245}),
         new Palette(new int[]{661882, 1002450, 2133482, 6219519, 4766975, 7413994, 10115326},
         new int[]{1470739, 4244254, 8051248, 13562474, 11071574, 3201669, 6681002}),
         new Palette(new int[]{12799757, 15554560, 16758784, 16773376},
         new int[]{1470739, 4244254, 8051248, 13562474}),
         new Palette(new int[]{15554560, 12799757, 16773376, 16758784},
         new int[]{1470739, 13562474, 8051248, 4244254}),
         new Palette(new int[]{12799757, 15554560, 16758784, 16773376, 16776930},
         new int[]{661882, 1002450, 2133482, 4766975, 6219519}),
         new Palette(new int[]{12799757, 15554560, 16758784, 16773376, 16776930},
         new int[]{5441903, 7409344, 10171846, 11225300, 13860342}),
         new Palette(new int[]{3156237, 1380615, 2495496, 4078357, 6447406, 4409886, 4173605},
         new int[]{4594945, 2426880, 3935488, 5582085, 7884819, 5913096, 6068495}),
         new Palette(new int[]{1967879, 3418124, 2431755, 4203282, 4867869, 3153675, 3287309, 6578474, 3220747,
         1709319, 3878932, 8946247, 4804640, 4669208, 5326382},
         new int[]{3277568, 4922625, 3805441, 5708292, 6371337, 4593153, 4791553, 7950351, 4725249, 2886656, 5448709,
         10055972, 6307593, 6172934, 6895632}),
         new Palette(new int[]{1444871, 1509127, 3221771, 2167815, 2957067, 5985829, 2692874, 6182436, 4208915,
         1181703, 3748111, 3089162, 4866584, 4735256, 8286782, 8419138, 7235121, 5657122, 9274191, 9274191, 11115628},
         new int[]{2557440, 2687488, 4726273, 3542016, 4462081, 7489037, 4132353, 7620109, 5712644, 2163200, 5317635,
         4593921, 6370310, 6238982, 9527581, 9660192, 8606996, 7160331, 8606996, 7160331, 10318633, 6698760,
         11832642}),
         new Palette(new int[]{986119, 853767, 2431755, 1115911, 2627850, 3154443, 1970951, 11577201, 3946772,
         3617299, 3286794, 4934684, 11445615, 4143380, 4934940, 7237176, 6974772, 5064733, 3153419, 3550733, 6968353},
         new int[]{1770752, 1507584, 3805441, 2097408, 4067329, 4593409, 3279616, 12163142, 5516293, 5121284,
         4791297, 6438152, 12097093, 5647109, 6438408, 8608792, 8412182, 6633737, 4592897, 5055234, 8340748}),
         new Palette(new int[]{1579271, 2363399, 986631, 1640199, 3552528, 6380330, 3802887, 4801304, 2433032,
         2894091, 3550479, 2959630, 1151019, 3812366, 5426448},
         new int[]{2756352, 3737856, 1771008, 2884096, 5056515, 7817999, 5309697, 6305030, 3806720, 4398337, 5054979,
         4464130, 2587152, 5382403, 7321098}),
         new Palette(new int[]{14153003, 613941, 1151019, 1216810, 613938, 5491730, 1151530, 14022187, 5622802,
         1216553},
         new int[]{13885720, 1395475, 2587152, 2653199, 1395472, 7320842, 2587919, 13689368, 7451914, 2652687}),
         new Palette(new int[]{1312265, 8275997, 14394401, 11822889, 16571743, 16773036, 2559507, 6162954, 5432039,
         3434155, 3842022, 11729661},
         new int[]{2559507, 3024419, 5986387, 8813922, 9866868, 14208946, 2040326, 6162954, 5432039, 3434155,
         3842022, 11729661}),
         new Palette(new int[]{3343107, 6162954, 8265245, 10597563, 4346969, 3088908},
         new int[]{2040326, 3088908, 5067552, 12104098, 8682087, 4346969}),
         new Palette(new int[]{6162954, 8265245, 6847876, 10597563},
         new int[]{3088908, 5067552, 8682087, 12104098}),
         new Palette(new int[]{3343107, 6162954, 11822889, 14394401, 8080141, 11807529, 8265245, 15907382,
         14373921, 16554335, 16773036, 3809554, 8275997, 16571743, 12943897, 4327175},
         new int[]{1771776, 10387565, 11441278, 5584676, 14011316, 7163450, 3809554, 14009780, 7164985, 12759703,
         11443326, 10389357, 7954502, 15788767, 10521196, 3875347}),
         new Palette(new int[]{3024419, 3683632, 6824960, 4533002, 8813922, 4802113, 13980167, 13947072, 8542222,
         10645027},
         new int[]{2496261, 3936768, 3024419, 12135939, 7487762, 5386759, 4802113, 3218951, 6642757, 6905928}),
         new Palette(new int[]{3343107, 6162954, 8265245}, new int[]{2040326, 3088908, 5067552}),
         new Palette(new int[]{3343107, 6162954, 8265245}, new int[]{3024419, 3683632, 5067552}),
         new Palette(7098417, 13738070),
         new Palette(new int[]{12799757, 15554560, 16758784, 16773376, 16776930},
         new int[]{661882, 1002450, 2133482, 4766975, 6219519}),
         new Palette(new int[]{12799757, 15554560, 16758784, 16773376, 16776930},
         new int[]{5441903, 7409344, 10171846, 11225300, 13860342}),
         new Palette(new int[]{12799757, 15554560, 16758784, 16773376, 16776930},
         new int[]{1470739, 4244254, 8051248, 11071574, 13562474}),
         new Palette(new int[]{12799757, 15554560, 16758784, 16773376, 16776930},
         new int[]{16146659, 16284403, 16364533, 16502006, 16443128}),
         new Palette(new int[]{12799757, 15554560, 16758784, 16773376, 16776930},
         new int[]{4529842, 4921047, 10033383, 13048039, 13271788}), new Palette(3158064, 16711680),
         new Palette(new int[]{5344894, 1792073, 1392181, 1392437, 4291950, 1792073, 5410431},
         new int[]{11308082, 7558656, 5390336, 5521408, 10190115, 7558656, 11308596}),
         new Palette(new int[]{5344894, 1792073, 1392181, 1392437, 4291950, 1792073, 5410431},
         new int[]{8935268, 5382445, 3807520, 3873057, 7817043, 5382445, 8935524}),
         new Palette(new int[]{1346659, 601390, 546360, 4045969}, new int[]{10512640, 3421697, 6175232, 14129442}),
         new Palette(new int[]{3041502, 3729663}, new int[]{12010761, 14411679}),
         new Palette(new int[]{10559266, 16770878}, new int[]{1002450, 6219519}),
         new Palette(new int[]{10559266, 16770878}, new int[]{1470739, 16770878}),
         new Palette(new int[]{12953, 7523583}, new int[]{10027017, 16187250}),
         new Palette(new int[]{10559266, 16770878}, new int[]{15083050, 16770878}),
         new Palette(new int[]{10559266, 16770878}, new int[]{4791916, 14290928}),
         new Palette(new int[]{46847, 58879, 6749183, 12254719}, new int[]{15307059, 15320371, 16249169, 16776348}),
         new Palette(new int[]{33023, 46847, 58879}, new int[]{14435355, 15307059, 15320371}),
         new Palette(new int[]{18131, 33023, 46847, 60159}, new int[]{12653061, 14435355, 15307059, 16249169}),
         new Palette(new int[]{27135, 5962751}, new int[]{15034153, 16249169}),
         new Palette(new int[]{1392437, 4291950, 1792073, 5410431}, new int[]{4936003, 7897452, 5792076, 8884347}),
         new Palette(new int[]{1833203, 1882615, 5620731, 3768052, 12975612},
         new int[]{16304128, 16269312, 16287744, 14155776, 16514355}),
         new Palette(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
         new Palette(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
         new Palette(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
         new Palette(new int[]{10812, 4892}, new int[]{10812, 4892})};
   public static final int cardTemplateCount = cardTemplates.length - 4;
   /**
    * Banner phase used by runDialog: 0 opening, 2 fully open, 1 closing. bannerHeight is the
    * half-height drawn above and below y 160, dialogTick counts open frames, and chosenOption is
    * the highlighted answer, or -1 after a cancel.
    */
   private static byte dialogMode;
   public static int dialogTick;
   private static int bannerHeight;
   /**
    * Set by showMessage and read by drawMessage; it starts null, so showMessage must run before
    * the first drawMessage.
    */
   private static String[] wrappedLines;
   private static int chosenOption;
   /**
    * Text for state 122, joined with StringBuffer; wrapText measures it into wrapTable each time
    * that state is entered.
    */
   private String introText = new StringBuffer()
         .append("\u54c6\u5566A\u68a62009\u5e74\u5ea6\u7535\u5f71\u540c\u540d\u624b\u6e38\u706b\u70ed\u4e0a\u5e02\uff0c\u83b7\u5f97\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u53ea\u987b\u6fc0\u6d3b\u8d39\u7528")
         .append(12)
         .append("\u5143\uff0c\u4e00\u6b21\u6fc0\u6d3b\u7ec8\u8eab\u4f7f\u7528\uff08\u9700\u8981\u4f7f\u7528CMWAP\u8054\u7f51\uff0c\u5982\u679c\u60a8\u4ee5\u524d\u6210\u529f\u6fc0\u6d3b\u4e86\u672c\u6e38\u620f\uff0c\u5219\u672c\u6b21\u6fc0\u6d3b\u4e0d\u4f1a\u6536\u8d39\uff09\uff01")
         .toString();
   /**
    * logoImage is read on entry to state 2 and dropped on entry to state 6; lastImage is used by
    * state 123 and dropped on every entry to state 2.
    */
   private Image logoImage;
   private Image lastImage;
   private int logoTick;
   private static byte pendingAction = -1;
   /**
    * Line table from wrapText for the text of state 120 or 122; drawWrappedText reads it, so it
    * must have been built from the same string that is drawn.
    */
   private byte[] wrapTable;
   /**
    * spinTick cycles 0 to 29 for the dots of state 121; scrollY is 0 or negative and shifts the
    * text of state 122 upward.
    */
   private int spinTick = 0;
   private int scrollY = 0;
   private boolean exitRequested;
   private boolean webOpened;

   static {
      GameCanvas.font.stringWidth("\u6b63");
   }

   /**
    * state -1 matches no case in paint, so no screen branch runs until the first requestState is
    * applied by update().
    */
   public GameScreen(GameCanvas canvas) {
      this.canvas = canvas;
      state = -1;
      this.renderer = new ScreenRenderer(this);
   }

   /**
    * Loading runs in phases picked by stage / 10: stages 0 to 9 load images and text, 10 to 19
    * load sounds, the shared monster animation and save data, and 20 to 29 only call
    * GameCanvas.onLoaded; other values do nothing. Phase 0 must run before phase 1, which calls
    * openMenu on the session created there.
    */
   public final void enterStage(int stage) throws IOException {
      switch (stage / 10) {
      case 0:
         (session = new DialogScene(this)).applyPendingScene();
         (MapView.tileSheet = new ImagePack("rl", 238, 79)).close();
         (MapView.spriteSheet = new ImagePack("mnp", 246, 246)).close();
         (MapView.npcSheet = new ImagePack("np", 58, 19)).close();
         MapData.load();
         (btnLarge = new ImagePack("fp", 24, 24)).close();
         (btnTitle = new ImagePack("ttl", 37, 18)).close();
         (btnSmall = new ImagePack("sd", 9, 9)).close();
         (btnEsp = new ImagePack("esp", 25, 25)).close();
         (btnUi = new ImagePack("ui", 20, 20)).close();
         (btnIcon = new ImagePack("ic", 34, 17)).close();
         (btnSmallIcon = new ImagePack("si", 11, 11)).close();
         (btnFace = new ImagePack("fc", 16, 1)).close();
         (btnDialog = new ImagePack("dlg", 88, 0)).close();
         (btnSay = new ImagePack("say", 48, 0)).close();
         (btnTask = new ImagePack("tsk", 25, 0)).close();
         // textBank stays open across these five reads and is closed after them; entries 0, 1, 2
         // and 20 are kept, entry 17 is read and dropped, and the help pages later read entries 3
         // to 16.
         textBank = new ImagePack("txt", 0, 0);
         helpText = new TextBlock(textBank.getData(0));
         new TextBlock(textBank.getData(17));
         infoText = new TextBlock(textBank.getData(1));
         dialogText = new TextBlock(textBank.getData(20));
         tipText = new TextBlock(textBank.getData(2));
         textBank.close();
         return;
      case 1:
         loadTitleMusic();
         loadCountryMusic();
         chooseSound = new Sound("choose");
         okSound = new Sound("ok");
         new Sound("att1");
         mgcSound = new Sound("mgc1");
         country2Music = new Sound("country2");
         Monster.sharedAnim = new Animation("mnd", 408);
         SaveData.init();
         session.openMenu(0);
         return;
      case 2:
         GameCanvas.onLoaded();
         break;
      default:
         break;
      }
   }

   /**
    * A missing title track leaves titleMusic null instead of aborting the load phase;
    * loadCountryMusic treats countryMusic the same way.
    */
   private static void loadTitleMusic() {
      try {
         titleMusic = new Sound("title");
      } catch (Exception ex) {
      }
   }

   private static void loadCountryMusic() {
      try {
         countryMusic = new Sound("country");
      } catch (Exception ex) {
      }
   }

   /**
    * Chooses by the level number in flags[3]: levels 5, 6 and 15 to 20 play country2 only while
    * flags[1] is at least 10 and flags[7] is 0, and otherwise fall through to country; levels 35,
    * 36 and 38 make no music call; every other level plays country.
    */
   public static void playLevelMusic() {
      switch (SaveData.flags[3]) {
      case 5:
      case 6:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
         if (SaveData.flags[1] >= 10 && SaveData.flags[7] == 0) {
            GameCanvas.playMusic(country2Music);
            return;
         }
         break;
      case 35:
      case 36:
      case 38:
         return;
      default:
         break;
      }
      GameCanvas.playMusic(countryMusic);
   }

   /**
    * Applies a queued state change; paint only queues changes. The order is fixed: leave steps
    * keyed by the old state, renderer.leave(), enter steps for the new state, then
    * renderer.enter(), so the old screen lets go of its resources before the new screen sets up.
    */
   public final void update() {
      if (pendingState < 0) {
         return;
      }
      previousState = state;
      state = pendingState;
      pendingState = -1;
      if (!firstEntry) {
         firstEntry = true;
         return;
      }
      // Both counters restart so each screen's animation begins at its first frame.
      frameTick = 0;
      subTick = 0;
      switch (previousState) {
      case 0:
         // Volume is snapped to 80 or 0, with volumeLevel set to match the setting levels in
         // setVolumeLevel; a stored 40 becomes 80 here.
         if (GameCanvas.volume > 0) {
            this.volumeLevel = 2;
            GameCanvas.volume = 80;
         } else {
            this.volumeLevel = 0;
            GameCanvas.volume = 0;
         }
         GameCanvas.playMusic(titleMusic);
         break;
      case 2:
         // help (3) and settings (9) keep the title images
         switch (state) {
         case 3:
         case 9:
            break;
         default:
            btnTitle.release();
            break;
         }
         break;
      case 3:
         textPages = null;
         break;
      // The map view is released whenever state 8 is left, whatever state follows.
      case 8:
         MapView.release();
         break;
      default:
         break;
      }
      // Runs after the leave steps and before any enter step, for every applied change.
      this.renderer.leave();
      switch (state) {
      case 2:
         this.exitRequested = false;
         this.lastImage = null;
         // Read only if not already held, so repeated returns to the menu reuse it; a failed read
         // leaves it null and paint then skips the small logo animation.
         if (this.logoImage == null) {
            try {
               this.logoImage = Image.createImage("/logo/hotG.png");
            } catch (Exception ex) {
            }
         }
         break;
      case 6:
         this.logoImage = null;
         break;
      case 120:
         this.wrapTable = wrapText(((SmsActivation) null).getMessage(), 230, 6);
         break;
      case 121:
         ((SmsActivation) null).clearParams();
         ((SmsActivation) null).setParam("sender", "SENDER");
         ((SmsActivation) null).setParam("cpId", "CP_ID");
         ((SmsActivation) null).setParam("cpServiceId", "CP_SERVICE_ID");
         ((SmsActivation) null).setParam("channelId", "CHANNEL_ID");
         ((SmsActivation) null).send();
         this.spinTick = 0;
         break;
      case 122:
         // Rebuilt on every entry, so wrapTable always matches introText while state 122 is shown.
         this.wrapTable = wrapText(this.introText, 230, 6);
         break;
      case 123:
         if (this.lastImage == null) {
            try {
               this.lastImage = Image.createImage("/logo/last.png");
            } catch (Exception ex) {
            }
         }
         break;
      case 125:
         // The canvas is deactivated first; openWebAndExit then opens the web page and ends the
         // MIDlet within this same call.
         GameCanvas.setActive(false);
         this.openWebAndExit();
         break;
      default:
         break;
      }

      switch (state) {
      case 0:
         if (GameCanvas.volume > 0) {
            this.volumeLevel = 2;
            GameCanvas.volume = 80;
         } else {
            this.volumeLevel = 0;
            GameCanvas.volume = 0;
         }
         GameCanvas.playMusic(titleMusic);
         break;
      // Clears the frame, card and effect lists left by a game. Coming back from help, the
      // session, settings, loading, slot selection or state 125 keeps the cursor and restores
      // music through resumeMusic; any other predecessor, such as the opening, puts the cursor on
      // row 0. Both paths return after renderer.enter(), so it is not called a second time below.
      case 2:
         clearFrames();
         clearCards();
         clearEffects();
         switch (previousState) {
         case 3:
         case 6:
         case 9:
         case 10:
         case 11:
         case 125:
            resumeMusic();
            this.renderer.enter();
            return;
         default:
            this.cursor = 0;
            this.renderer.enter();
            return;
         }
      case 3:
         this.scrollIndex = 0;
         this.pageIndex = 0;
         // Fourteen pages from text entries 3 to 16; a page whose TextBlock cannot be built stays
         // null.
         textPages = new TextBlock[14];
         for (int page = 0; page < 14; ++page) {
            try {
               textPages[page] = new TextBlock(textBank.getData(page + 3));
            } catch (Exception ex) {
               new StringBuffer().append("txtHelp[").append(page).append("] init error!").toString();
            }
         }
         textBank.close();
         // sliding starts the slide-in, and computeScrollCount sets scrollCount for page 0 before
         // the first frame.
         this.sliding = true;
         this.computeScrollCount();
         break;
      case 6:
         // With flags[13] set the method returns here, before renderer.enter(). When flags[2] is 1
         // script 2 starts; otherwise scene 1 is requested, except when coming back from help or
         // settings, which keeps the scene that was open.
         if (SaveData.flags[13] > 0) {
            return;
         }
         if (SaveData.flags[2] == 1) {
            session.startScript(2, true);
            break;
         }
         if (previousState != 3 && previousState != 9) {
            session.requestScene(1);
         }
         break;
      case 7:
         this.cursor = 0;
         break;
      case 8:
         frameTick = 0;
         break;
      case 9:
         this.sliding = true;
         break;
      default:
         break;
      }
      this.renderer.enter();
   }

   /**
    * Only queues the change; it takes effect on the next update() call, or at once when enterLevel
    * passes immediate. Code in paint can therefore request a state and still finish drawing the
    * current one in the same frame.
    */
   public static void requestState(int newState) {
      firstEntry = true;
      pendingState = newState;
   }

   /**
    * Drawn at x 6, y 301 with anchor 20 (TOP | LEFT), so the label starts at the left margin.
    */
   public static void drawLeftSoftKey(String text, int color) {
      GameCanvas.graphics.setColor(color);
      GameCanvas.graphics.drawString(text, 6, 301, 20);
   }

   /**
    * Anchor 24 (TOP | RIGHT) makes the text end at x 234, whatever its width.
    */
   public static void drawRightSoftKey(String text, int color) {
      GameCanvas.graphics.setColor(color);
      GameCanvas.graphics.drawString(text, 234, 301, 24);
   }

   /**
    * Called by the main menu and by state 10 when the selected slot holds no save.
    */
   private static void startNewGame() {
      session.reset();
      session.startScript(0, true);
   }

   /**
    * firstSlot is read before the four inserts, so all four equipItem calls use the index of the
    * first inserted slot.
    */
   public static void resetGame() {
      session.map.reset();
      EventTable.reset();
      DialogScene.resetFlags();
      ItemBag.clearAll();
      clearFrames();
      // flags[2] set to 1 makes the next entry to state 6 start script 2 instead of requesting
      // scene 1.
      SaveData.flags[2] = 1;
      MENU_NONE = 0;
      SELECT_NONE = -1;
      selectA = 0;
      selectB = 0;
      selectC = 0;
      byte firstSlot = ItemBag.count;
      ItemBag.insertItem((byte) 14, (byte) 16, true);
      ItemBag.insertItem((byte) 13, (byte) 16, true);
      ItemBag.insertItem((byte) 11, (byte) 16, true);
      ItemBag.insertItem((byte) 12, (byte) 16, true);
      AccessoryTable.reset();
      ShoeTable.reset();
      WeaponTable.reset();
      ArmorTable.reset();
      for (int i = 0; i < 4; ++i) {
         ItemBag.equipItem(firstSlot);
      }
      Choice.resetAll();
      Card.resetAll();
      Quests.clear();
      Quests.unlock((byte) 4);
      Quests.unlock((byte) 10);
      Quests.unlock((byte) 9);
      DialogScene.player.setEnergy((byte) ItemEffects.MAX_ENERGY);
      // flags[1] restarts at 0, which also keeps playLevelMusic on the country track for levels 5,
      // 6 and 15 to 20 until it reaches 10.
      SaveData.flags[1] = 0;
      session.startScript(1, true);
   }

   /**
    * No range check: index must lie within SaveData.flags, for getFlag and setFlag alike.
    */
   public static int getFlag(int index) {
      return SaveData.flags[index];
   }

   public static void setFlag(int index, int value) {
      SaveData.flags[index] = value;
   }

   /**
    * Clears flags[2], so a later entry to state 6 no longer starts script 2. The loop makes five
    * passes; each unequips slot number slot and removes the bag's last slot, reading ItemBag.count
    * afresh each time.
    */
   public static void resetProgress() {
      SaveData.flags[2] = 0;
      MENU_NONE = -1;
      for (int slot = 0; slot < 5; ++slot) {
         ItemBag.unequipItem(slot);
         ItemBag.removeSlot(ItemBag.count - 1);
      }
      DialogScene.player.money = 0;
      Quests.clear();
      DialogScene.player.resetState();
      DialogScene.player.setEnergy((byte) 0);
      DialogScene.player.actionTimer = 0;
   }

   /**
    * Runs once per frame. The first switch draws the full-screen prompt states 120 to 124 and
    * handles their keys; the second draws every other state; renderer.draw() runs last for all
    * states. Keys only queue changes through requestState, so a new state first paints on a later
    * frame, after update().
    */
   public final void paint(Graphics g) {
      switch (state) {
      case 120: {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         this.drawWrappedText(g, ((SmsActivation) null).getMessage(), 120, 140, 17);
         // Once activation has succeeded only one label is shown and key -7 no longer exits.
         if (SmsActivation.activated) {
            drawLeftSoftKey("\u7ee7\u7eed", 16777215);
         } else {
            drawLeftSoftKey("\u8fd4\u56de", 16777215);
            drawRightSoftKey("\u9000\u51fa", 16777215);
         }
         switch (GameCanvas.keyCode) {
         case -7:
            if (!SmsActivation.activated) {
               GameCanvas.exit();
            }
            break;
         case -6:
         case -5:
         case 53:
            // After activation, a confirm key reactivates the canvas and queues state 6 with scene
            // 1 requested; before activation it moves on to the text screen 122.
            if (SmsActivation.activated) {
               boolean charged = ((SmsActivation) null).charged;
               GameCanvas.onActivated();
               GameCanvas.setActive(true);
               if (pendingAction == 2) {
                  requestState(2);
                  break;
               }
               requestState(6);
               session.requestScene(1);
               break;
            }
            requestState(122);
            break;
         default:
            break;
         }
         break;
      }
      case 121: {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         int fontHeight = GameCanvas.fontHeight;
         int textY = 160 - fontHeight;
         g.drawString("\u6fc0\u6d3b\u4e2d", 120, textY, 17);
         // spinTick cycles 0 to 29 and spinTick / 5 dots are drawn 8 px apart from x 103, so the
         // row grows from none to five dots every 30 frames: at spinTick 17, three dots sit at x
         // 103, 111 and 119.
         this.spinTick++;
         this.spinTick %= 30;
         for (int dot = 0; dot < this.spinTick / 5; ++dot) {
            g.fillRect(103 + (dot << 3), textY + fontHeight + 5, 2, 2);
         }
         break;
      }
      case 122: {
         // The text scrolls only when (lines + 1) * 18 exceeds 320, that is from 17 lines up.
         // Shorter text is centred by moving up 18 px for every two lines: 5 lines start at 160 -
         // 2 * 18 = 124.
         byte lines = this.wrapTable[0];
         boolean scrolls = (lines + 1) * 18 > 320;
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         if (!scrolls) {
            this.drawWrappedText(g, this.introText, 120, 160 - lines / 2 * 18, 17);
         } else {
            // Scrolled text is clipped to y 18 to 288 and offset by scrollY, which stays between
            // 270 - lines * 18 and 0; with 20 lines that floor is -90, five 18 px steps. Each
            // arrow is drawn only while more text lies beyond its edge.
            g.setClip(0, 18, 240, 270);
            this.drawWrappedText(g, this.introText, 120, 18 + this.scrollY, 17);
            g.setClip(0, 0, 240, 320);
            if (this.scrollY < 0) {
               g.fillTriangle(120, 2, 114, 6, 126, 6);
            }
            if (this.scrollY > 270 - lines * 18) {
               g.fillTriangle(120, 318, 114, 314, 126, 314);
            }
         }
         drawLeftSoftKey("\u6fc0\u6d3b", 16777215);
         drawRightSoftKey("\u9000\u51fa", 16777215);
         switch (GameCanvas.keyCode) {
         case -7:
            GameCanvas.exit();
            break;
         // Only -6 starts activation here; the canvas is deactivated before state 121 is queued.
         case -6:
            GameCanvas.setActive(false);
            requestState(121);
            break;
         case -2:
         case 56:
            // Down moves the text up one 18 px line and clamps at the floor; up moves it back and
            // clamps at 0.
            this.scrollY -= 18;
            if (this.scrollY < 270 - lines * 18) {
               this.scrollY = 270 - lines * 18;
            }
            break;
         case -1:
         case 50:
            this.scrollY += 18;
            if (this.scrollY > 0) {
               this.scrollY = 0;
            }
            break;
         default:
            break;
         }
         break;
      }
      case 123: {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         if (this.lastImage != null) {
            g.drawImage(this.lastImage, 0, 0, 20);
         }
         g.setColor(16777215);
         String moreGames = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
         String channel = "\u5c3d\u5728\u6e38\u620f\u9891\u9053";
         g.drawString("wap.games.example", 120, 161, 17);
         g.drawString(channel, 120, 133, 17);
         g.drawString(moreGames, 120, 115, 17);
         drawLeftSoftKey("\u786e\u8ba4", 16777215);
         drawRightSoftKey("\u9000\u51fa", 16777215);
         switch (GameCanvas.keyCode) {
         case -7:
            GameCanvas.exit();
            break;
         case -6:
         case -5:
         case 53:
            this.exitRequested = true;
            requestState(125);
            break;
         default:
            break;
         }
         break;
      }
      case 124: {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", 120, 151, 17);
         drawLeftSoftKey("\u662f", 16777215);
         drawRightSoftKey("\u5426", 16777215);
         // Key -7 returns to the main menu, while a confirm key continues to state 123.
         switch (GameCanvas.keyCode) {
         case -7:
            requestState(2);
            break;
         case -6:
         case -5:
         case 53:
            requestState(123);
            break;
         default:
            break;
         }
         break;
      }
      default:
         break;
      }

      switch (state) {
      case 0: {
         GameCanvas.fillScreen(1442819);
         GameCanvas.graphics.fillRect(0, 160, 240, 320);
         // The background rises 15 px per exitStep beyond 5 and stops after three steps, 45 px in
         // all, which is exactly the rise drawScene uses at slideStep 0, so the menu starts where
         // the opening ends.
         int rise = (this.exitStep - 5 > 0 ? (this.exitStep - 5 > 3 ? 3 : this.exitStep - 5) : 0) * 15;
         drawBackground(126 - rise, 142 - rise, this.animTick / 3 % 2 == 0);
         if (this.panelReady) {
            // iconTick steps the intro script: images at the left on ticks 1 and 2, flashes on 3
            // and 6, the right side on 11 and 12, flashes on 13 and 16, and the prompt from tick
            // 20.
            switch (this.iconTick) {
            case 1:
               GameCanvas.graphics.drawImage(MapView.tileSheet.get(75), 35, 80, 20);
               break;
            case 2:
               GameCanvas.graphics.drawImage(MapView.tileSheet.get(73), 35, 80, 20);
               break;
            case 3:
            case 6:
               this.whiteFlash = true;
               break;
            case 11:
               GameCanvas.graphics.drawImage(MapView.tileSheet.get(75), 188, 80, 20);
               break;
            case 12:
               GameCanvas.graphics.drawImage(MapView.tileSheet.get(73), 188, 80, 20);
               break;
            case 13:
            case 16:
               this.whiteFlash = true;
               break;
            case 20:
               this.showPrompt = true;
               break;
            default:
               break;
            }
            this.iconTick++;
         }
         int slide = this.exitStep * 20;
         if (this.showSubLogo) {
            // Advances one step every two frames: steps 0 to 3 move image 29 through rightPieceX,
            // steps 4 and 5 add images 3 and 36, and from step 6 (flashTick 12) all three hold
            // their last positions, pushed apart by slide, and showPanel is set.
            switch (this.flashTick / 2) {
            case 0:
               GameCanvas.graphics.drawImage(btnTitle.get(29), rightPieceX[0], 143, 20);
               break;
            case 1:
               GameCanvas.graphics.drawImage(btnTitle.get(29), rightPieceX[1], 143, 20);
               break;
            case 2:
               GameCanvas.graphics.drawImage(btnTitle.get(29), rightPieceX[2], 143, 20);
               break;
            case 3:
               GameCanvas.graphics.drawImage(btnTitle.get(29), rightPieceX[3], 143, 20);
               break;
            case 4:
               GameCanvas.graphics.drawImage(btnTitle.get(3), leftPieceX[0], 136, 20);
               GameCanvas.graphics.drawImage(btnTitle.get(29), rightPieceX[3], 143, 20);
               break;
            case 5:
               GameCanvas.graphics.drawImage(btnTitle.get(36), lowerPieceX[0], 190, 20);
               GameCanvas.graphics.drawImage(btnTitle.get(3), leftPieceX[1], 136, 20);
               GameCanvas.graphics.drawImage(btnTitle.get(29), rightPieceX[3], 143, 20);
               break;
            default:
               GameCanvas.graphics.drawImage(btnTitle.get(3), leftPieceX[1] - slide, 136, 20);
               GameCanvas.graphics.drawImage(btnTitle.get(36), lowerPieceX[1] - slide, 190, 20);
               GameCanvas.graphics.drawImage(btnTitle.get(29), rightPieceX[3] + slide, 143, 20);
               this.showPanel = true;
               break;
            }
            this.flashTick++;
         }
         // Stays 0 until the player skips; then it grows 15 px per exitStep beyond 4 and lowers
         // the bottom curtain edge and logo image 4 together.
         int drop = this.skipAnim ? (this.exitStep - 4 > 0 ? this.exitStep - 4 : 0) * 15 : 0;
         // Curtains open while animTick goes from 5 to 10. Before tick 5 the factor is negative
         // and each curtain is taller than 160: at tick 0 the top covers y 0 to 250 and the bottom
         // y 90 to 320, a fully black screen. From tick 10 the top holds at 70 px and the bottom
         // at 90 px.
         drawCurtain(160 - (this.animTick - 5 < 6 ? this.animTick - 5 : 5) * 18, true);
         drawCurtain(160 - (this.animTick - 5 < 6 ? this.animTick - 5 : 5) * 14 - drop, false);
         if (this.showPanel) {
            // Image 34 drops in from above, at (16 - h) * 2 / 3 then (16 - h) / 3, where h is its
            // height, and rests at y 16 from step 2. Steps 4 to 7 add image 35 under a stripe that
            // narrows from 84 px to 22 px, each centred on x 120 within a pixel. When reveal
            // reaches 18, panelReady starts the icon script.
            switch (this.reveal / 2) {
            case 0:
               GameCanvas.graphics.drawImage(btnTitle.get(34), 120, (-btnTitle.get(34).getHeight() + 16 << 1) / 3, 17);
               break;
            case 1:
               GameCanvas.graphics.drawImage(btnTitle.get(34), 120, (-btnTitle.get(34).getHeight() + 16) / 3, 17);
               break;
            case 2:
               GameCanvas.graphics.drawImage(btnTitle.get(34), 120, 16, 17);
               break;
            case 3:
               GameCanvas.graphics.drawImage(btnTitle.get(34), 120, 16, 17);
               break;
            case 4:
               GameCanvas.graphics.drawImage(btnTitle.get(34), 120, 16, 17);
               GameCanvas.graphics.drawImage(btnTitle.get(35), 120, 90, 17);
               drawStripe(11434305, 78, 91, 84, 15);
               break;
            case 5:
               GameCanvas.graphics.drawImage(btnTitle.get(34), 120, 16, 17);
               GameCanvas.graphics.drawImage(btnTitle.get(35), 120, 90, 17);
               drawStripe(11434305, 91, 91, 59, 15);
               break;
            case 6:
               GameCanvas.graphics.drawImage(btnTitle.get(34), 120, 16, 17);
               GameCanvas.graphics.drawImage(btnTitle.get(35), 120, 90, 17);
               drawStripe(11434305, 99, 91, 42, 15);
               break;
            case 7:
               GameCanvas.graphics.drawImage(btnTitle.get(34), 120, 16, 17);
               GameCanvas.graphics.drawImage(btnTitle.get(35), 120, 90, 17);
               drawStripe(11434305, 109, 91, 22, 15);
               break;
            default:
               GameCanvas.graphics.drawImage(btnTitle.get(34), 120, 16, 17);
               GameCanvas.graphics.drawImage(btnTitle.get(35), 120, 90, 17);
               break;
            }
            this.reveal++;
            if (this.reveal / 2 > 8) {
               this.panelReady = true;
            }
         }
         if (this.showLogo) {
            GameCanvas.graphics.drawImage(btnTitle.get(4), 120, 320 - btnTitle.get(4).getHeight() + drop, 17);
         }
         // A full white frame is drawn at animTick 11 and on every frame where the icon script set
         // whiteFlash.
         if (this.animTick - 5 == 6 || this.whiteFlash) {
            GameCanvas.fillScreen(16777215);
            this.whiteFlash = false;
         }
         // Buttons rise 40 px per exitStep beyond 6. Once the rise would lift row 0 above y 142 it
         // is clamped to 178, which puts the rows at 142 + row * 28, the same places drawScene
         // uses, and state 2 is requested; five steps give 200, so this happens at exitStep 11.
         int buttonSteps = this.exitStep - 6 > 0 ? this.exitStep - 6 : 0;
         int buttonRise = buttonSteps * 40;
         if (320 - buttonRise < 142) {
            buttonRise = 178;
            requestState(2);
         }
         if (buttonSteps > 0) {
            for (int row = 0; row < 6; ++row) {
               this.btnFrame = row;
               // When GameUtil.loadInt(1, 0) is positive, rows 0 and 1 swap images 23 and 24; the
               // menu swaps the actions of rows 0 and 1 under the same test, so each image keeps
               // its action.
               if (GameUtil.loadInt(1, 0) > 0 && (row == 0 || row == 1)) {
                  this.btnFrame = (row + 1) % 2;
               }
               GameCanvas.graphics.drawImage(btnTitle.get(23 + this.btnFrame), 120, 320 - buttonRise + row * 28, 17);
            }
         }
         this.animTick++;
         if (this.animTick > 5) {
            this.showLogo = true;
         }
         if (this.animTick - 5 == 7) {
            this.showSubLogo = true;
         }
         if (this.showPrompt) {
            // Any keyCode other than NO_KEY starts the exit slide, once.
            if (GameCanvas.keyCode != GameCanvas.NO_KEY && !this.skipAnim) {
               this.skipAnim = true;
            }
            if (!this.skipAnim) {
               // blinking "press any key" prompt
               if (frameTick < 4) {
                  GameCanvas.graphics.drawImage(btnTitle.get(0), 120, 260, 17);
               }
               // Pre-increment and then the mask keep frameTick within 0 to 7, so the prompt shows
               // on 4 of every 8 frames. The break skips exitStep++, so nothing slides out until a
               // key is pressed.
               frameTick = ++frameTick & 7;
               break;
            }
            this.exitStep++;
         }
         break;
      }
      case 2: {
         int selected = -1;
         // While the exit dialog is up, keys go to setMenu instead of the menu; during a row
         // change the menu reads no keys for the animation's two frames.
         if (exitConfirm) {
            setMenu(2, true);
         } else if (!this.cursorMoving) {
            switch (GameCanvas.keyCode) {
            case -6:
            case -5:
            case 53:
               selected = this.cursor;
               GameCanvas.playSound(okSound, false);
               break;
            case -2:
            case 56:
               this.prevCursor = this.cursor;
               this.cursor = GameCanvas.next(this.cursor, 6, true);
               this.cursorMoving = true;
               break;
            case -1:
            case 50:
               this.prevCursor = this.cursor;
               this.cursor = GameCanvas.previous(this.cursor, 6, true);
               this.cursorMoving = true;
               break;
            default:
               break;
            }
         }
         // Rows 2 to 5 open settings, help, state 125, which opens the web page and ends the
         // MIDlet, and the exit dialog. Rows 0 and 1 start a new game or open slot selection, in
         // an order swapped by the same loadInt test as their images.
         switch (selected) {
         case 0:
            if (GameUtil.loadInt(1, 0) > 0) {
               requestState(11);
               break;
            }
            startNewGame();
            break;
         case 1:
            if (GameUtil.loadInt(1, 0) > 0) {
               startNewGame();
               break;
            }
            requestState(11);
            break;
         case 2:
            requestState(9);
            break;
         case 3:
            requestState(3);
            break;
         case 4:
            requestState(125);
            break;
         case 5:
            exitConfirm = true;
            break;
         default:
            break;
         }
         this.drawScene();
         if (this.logoImage != null) {
            // Source y is logoTick % 5 / 3 * 10, so each five-frame cycle shows the upper 22 by 10
            // region for three frames and the one below for two; logoTick wraps at 50, a multiple
            // of 5, so the cycle never breaks.
            GameCanvas.drawRegion(this.logoImage, 170, 254, 0, this.logoTick % 5 / 3 * 10, 22, 10);
            this.logoTick = (this.logoTick + 1) % 50;
         }
         // runDialog returns true only while the banner is fully open, so the question and choices
         // appear only then.
         if (exitConfirm && this.runDialog(160, 50, false, false)) {
            DialogScene.drawStringWithColor("\u9000\u51fa\u6e38\u620f\uff1f", 120, 115, 17, 16777215);
            this.drawYesNoDialog("\u786e\u5b9a", "\u53d6\u6d88");
         }
         break;
      }
      case 3: {
         this.drawScene();
         if (!this.sliding) {
            drawBottomBar();
            // The side arrows move outward by subTick / 2, 0 to 2 px; the page title is image 5 +
            // pageIndex, so images 5 to 18.
            GameCanvas.drawMirrored(btnTitle.get(19), 17 - subTick / 2, 2, 20);
            GameCanvas.graphics.drawImage(btnTitle.get(19), 240 - btnTitle.get(19).getWidth() - 17 + subTick / 2, 2, 20);
            GameCanvas.graphics.drawImage(btnTitle.get(5 + this.pageIndex), 120, 2, 17);
            DialogScene.drawScrollBar(this.scrollIndex, 230, 100, 150, this.scrollCount);
            int rowHeight = GameCanvas.fontHeight + 2;
            for (int line = this.scrollIndex * 7; line < (this.scrollIndex + 1) * 7
                  && line != textPages[this.pageIndex].lineCount; ++line) {
               DialogScene.drawStringWithColor(textPages[this.pageIndex].line(line), 10,
                     100 + rowHeight * (line - this.scrollIndex * 7), 20, 16777215);
            }
            switch (GameCanvas.keyCode) {
            case -7:
               // Goes back to whichever state was current before help was opened, with sliding set
               // so the next screen eases back.
               requestState(previousState);
               this.sliding = true;
               GameCanvas.playSound(okSound, false);
               break;
            case -4:
            case 54:
               // Page keys pass true as the third argument of next and previous, scroll keys pass
               // false; changing page also resets the view through computeScrollCount.
               this.pageIndex = GameCanvas.next(this.pageIndex, 14, true);
               this.computeScrollCount();
               GameCanvas.playSound(chooseSound, false);
               break;
            case -3:
            case 52:
               this.pageIndex = GameCanvas.previous(this.pageIndex, 14, true);
               this.computeScrollCount();
               GameCanvas.playSound(chooseSound, false);
               break;
            case -2:
            case 56:
               this.scrollIndex = GameCanvas.next(this.scrollIndex, this.scrollCount, false);
               break;
            case -1:
            case 50:
               this.scrollIndex = GameCanvas.previous(this.scrollIndex, this.scrollCount, false);
               break;
            default:
               break;
            }
            subTick = ++subTick % 5;
         }
         break;
      }
      // Each session frame runs in a fixed order: apply a pending scene, read input, update, draw,
      // run the frame, then step the script.
      case 6:
         session.applyPendingScene();
         session.handleInput();
         session.updateScene();
         session.draw();
         session.runFrame();
         session.stepScript();
         break;
      case 8: {
         GameCanvas.fillScreen(852481);
         // The icon moves to the next of the eight iconPos points every 2 ticks, and the dot
         // string cycles through four lengths at the same rate.
         GameCanvas.graphics.drawImage(btnTitle.get(22), iconPos[frameTick / 2 % 8][0] + 30, iconPos[frameTick / 2 % 8][1], 20);
         String dots = " ";
         switch (frameTick / 2 % 4) {
         case 1:
            dots = ".";
            break;
         case 2:
            dots = "..";
            break;
         case 3:
            dots = "...";
            break;
         default:
            break;
         }
         DialogScene.drawStringWithColor(new StringBuffer().append("\u8f7d\u5165\u4e2d").append(dots).toString(), 76, 220, 20, 13762578);
         // Percent is 100 * frameTick / 26, so tick 13 shows 50 and tick 26 shows 100.
         DialogScene.drawStringWithColor(new StringBuffer().append(100 * frameTick / 26).append("%").toString(), 178, 220, 20, 13762578);
         // The frame index walks animation 6 of AnimTable. Parts are drawn from last to first;
         // spriteSheet.get sets lastImage, which drawPart reads, so each get must come just before
         // its drawPart. Bits 0 to 11 of a part give the image id and bits 12 to 14 the value
         // passed as drawPart's eighth argument.
         int animFrame = AnimTable.firstFrames[6] + frameTick % AnimTable.frameCounts[6];
         Monster.sharedAnim.setFrame(animFrame);
         for (int part = Monster.sharedAnim.frame.partCount - 1; part >= 0; --part) {
            int imageId = Monster.sharedAnim.frame.parts[part] & 0xfff;
            MapView.spriteSheet.get(imageId);
            SpriteBlitter.drawPart(MapView.spriteSheet.lastImage, Monster.sharedAnim.frame.partX[part],
                  Monster.sharedAnim.frame.partY[part], 110 - Monster.sharedAnim.offsetX(),
                  205 - Monster.sharedAnim.offsetY(), Monster.sharedAnim.frame.width,
                  Monster.sharedAnim.frame.height, Monster.sharedAnim.frame.parts[part] >> 12 & 7, 0);
         }
         try {
            // The level loads on tick 1, not 0, so one loading frame has already been drawn before
            // this blocking work. Script 3 starts only when no script is active, and any exception
            // here is swallowed while the countdown goes on.
            if (frameTick == 1) {
               session.map.load();
               LevelObjects.load();
               if (!session.scriptActive) {
                  session.startScript(3, true);
               }
               loadCards();
               this.loadMonsters();
            }
         } catch (Exception ex) {
         }
         // At tick 20 the map data, map view and menu image packs are released and a garbage
         // collection is requested.
         if (++frameTick == 20) {
            MapData.release();
            MapView.release();
            btnLarge.release();
            btnTitle.release();
            btnEsp.release();
            btnUi.release();
            btnIcon.release();
            btnSmallIcon.release();
            btnFace.release();
            System.gc();
         }
         // State 6 starts at tick 27, one tick after the percentage shown above reaches 100.
         if (frameTick == 27) {
            frameTick = 0;
            requestState(6);
            if (!LevelTable.isSilent()) {
               playLevelMusic();
            } else {
               GameCanvas.stopMusic();
            }
            if (session.scriptActive) {
               session.resumeScript();
            }
         }
         break;
      }
      case 9: {
         this.drawScene();
         if (!this.sliding) {
            // The volume marker sits at x 122 + 14 * volumeLevel, so at 122, 136 or 150.
            GameCanvas.graphics.drawImage(btnTitle.getTransformed(25, (byte) 59), 120, 2, 17);
            GameCanvas.graphics.drawImage(btnTitle.get(33), 55, 172, 20);
            GameCanvas.graphics.drawImage(btnTitle.get(32), 122 + 14 * this.volumeLevel, 175, 20);
            drawBottomBar();
            switch (GameCanvas.keyCode) {
            case -7:
               requestState(previousState);
               this.sliding = true;
               GameCanvas.playSound(okSound, false);
               break;
            case -4:
            case 54:
               // Left and right move the level across 0 to 2 and apply it at once through
               // setVolumeLevel.
               this.volumeLevel = GameCanvas.next(this.volumeLevel, 3, false);
               setVolumeLevel(this.volumeLevel);
               GameCanvas.playSound(chooseSound, false);
               break;
            case -3:
            case 52:
               this.volumeLevel = GameCanvas.previous(this.volumeLevel, 3, false);
               setVolumeLevel(this.volumeLevel);
               GameCanvas.playSound(chooseSound, false);
               break;
            default:
               break;
            }
         }
         break;
      }
      case 10: {
         this.loadTicks++;
         // A slot whose loadInt(66929, saveSlot) value is positive is read on tick 1; later ticks
         // wait until the script started there ends, start the level's intro script if it has one,
         // and enter the saved level with immediate set, which switches to state 8 within this
         // frame. An empty slot starts a new game instead.
         if (GameUtil.loadInt(66929, DialogScene.saveSlot) > 0) {
            switch (this.loadTicks) {
            case 1:
               ItemEffects.reset();
               DialogScene.player.setAction((byte) 0);
               DialogScene.player.actionTimer = 0;
               session.loadGame();
               this.justLoaded = true;
               Monster.halted = false;
               session.startScript(3, true);
               break;
            default:
               if (!session.scriptActive) {
                  if (LevelTable.introScenes[SaveData.flags[3]] >= 0) {
                     session.startScript(LevelTable.introScenes[GameUtil.loadInt(55316, DialogScene.saveSlot)], true);
                  }
                  this.enterLevel(GameUtil.loadInt(55316, DialogScene.saveSlot), DialogScene.player.posX,
                        DialogScene.player.posY, DialogScene.player.facing, true);
                  this.loadTicks = 0;
               }
               break;
            }
         } else {
            startNewGame();
            this.loadTicks = 0;
         }
         // The script steps every frame here so that script 3, started on tick 1, can run to its
         // end.
         session.stepScript();
         break;
      }
      case 11:
         session.drawSaveSlots();
         switch (GameCanvas.keyCode) {
         case -7:
            requestState(2);
            break;
         case -6:
         case -5:
         case 53:
            // A slot whose loadInt(66929, saveSlot) is 0 leads to the question in state 12; any
            // other goes to loading in state 10. Up and down move among slots 0 to 2.
            if (GameUtil.loadInt(66929, DialogScene.saveSlot) == 0) {
               requestState(12);
               break;
            }
            requestState(10);
            break;
         case -2:
         case 56:
            DialogScene.saveSlot = GameCanvas.next(DialogScene.saveSlot, 3, true);
            break;
         case -1:
         case 50:
            DialogScene.saveSlot = GameCanvas.previous(DialogScene.saveSlot, 3, true);
            break;
         default:
            break;
         }
         break;
      // setMenu runs after runDialog, and runDialog's close step acts on the answer: choice 0
      // queues state 10, which starts a new game for the empty slot, and choice 1 or a cancel
      // returns to state 11.
      case 12: {
         session.drawSaveSlots();
         if (this.runDialog(160, 55, false, false)) {
            DialogScene.drawStringWithColor("\u8be5\u5b58\u6863\u4e3a\u7a7a\uff01", 120, 110, 17, 16777215);
            this.drawYesNoDialog("\u65b0\u6e38\u620f", "\u53d6\u6d88");
         }
         setMenu(2, true);
         break;
      }
      default:
         break;
      }
      this.renderer.draw();
   }

   private static void drawCurtain(int height, boolean top) {
      GameCanvas.graphics.setColor(0);
      if (top) {
         GameCanvas.graphics.fillRect(0, 0, 240, height);
         GameCanvas.graphics.drawLine(0, height + 2, 240, height + 2);
         GameCanvas.graphics.drawLine(0, height + 4, 240, height + 4);
         GameCanvas.graphics.drawLine(0, height + 6, 240, height + 6);
         return;
      }
      GameCanvas.graphics.fillRect(0, 320 - height, 240, height);
      GameCanvas.graphics.drawLine(0, 320 - height - 2, 240, 320 - height - 2);
      GameCanvas.graphics.drawLine(0, 320 - height - 4, 240, 320 - height - 4);
      GameCanvas.graphics.drawLine(0, 320 - height - 6, 240, 320 - height - 6);
   }

   /**
    * Draws at the fixed y 91 with height 15, the values every call in this class passes.
    */
   private static void drawStripe(int color, int x, int y, int width, int height) {
      GameCanvas.graphics.setColor(color);
      GameCanvas.graphics.fillRect(x, 91, width, 15);
   }

   /**
    * The page count is the line count divided by 7 and rounded up, with a minimum of 1: 15 lines
    * give 3 pages and 14 give 2. scrollIndex also returns to the first page.
    */
   private void computeScrollCount() {
      this.scrollIndex = 0;
      this.scrollCount = textPages[this.pageIndex].lineCount / 7;
      if (textPages[this.pageIndex].lineCount < 7) {
         this.scrollCount = 1;
         return;
      }
      if (textPages[this.pageIndex].lineCount % 7 > 0) {
         ++this.scrollCount;
      }
   }

   /**
    * Image 31 sits in the bottom-right corner and image 30 directly above it, both right-aligned
    * to x 240.
    */
   private static void drawBottomBar() {
      GameCanvas.graphics.drawImage(btnTitle.get(31), 240 - btnTitle.get(31).getWidth(), 320 - btnTitle.get(31).getHeight(), 20);
      GameCanvas.graphics.drawImage(btnTitle.get(30), 240 - btnTitle.get(30).getWidth(),
            320 - btnTitle.get(31).getHeight() - btnTitle.get(30).getHeight(), 20);
   }

   /**
    * Levels 0, 1 and 2 map to volume 0, 40 and 80; any other level leaves the volume as it was.
    * The choose sound then plays with true as its second argument.
    */
   private static void setVolumeLevel(int level) {
      switch (level) {
      case 0:
         GameCanvas.volume = 0;
         break;
      case 1:
         GameCanvas.volume = 40;
         break;
      case 2:
         GameCanvas.volume = 80;
         break;
      default:
         break;
      }
      GameCanvas.playSound(chooseSound, true);
   }

   /**
    * Tiles image 1 four times across the row, alternating plain and mirrored copies; image 2 is
    * tiled the same way at bottomY only when drawBottom is true.
    */
   private static void drawBackground(int topY, int bottomY, boolean drawBottom) {
      int width = btnTitle.get(1).getWidth();
      GameCanvas.graphics.drawImage(btnTitle.get(1), 0, topY, 20);
      GameCanvas.drawMirrored(btnTitle.get(1), width, topY, 20);
      GameCanvas.graphics.drawImage(btnTitle.get(1), width << 1, topY, 20);
      GameCanvas.drawMirrored(btnTitle.get(1), width * 3, topY, 20);
      int bottomWidth = btnTitle.get(2).getWidth();
      if (drawBottom) {
         GameCanvas.graphics.drawImage(btnTitle.get(2), 0, bottomY, 20);
         GameCanvas.drawMirrored(btnTitle.get(2), bottomWidth, bottomY, 20);
         GameCanvas.graphics.drawImage(btnTitle.get(2), bottomWidth << 1, bottomY, 20);
         GameCanvas.drawMirrored(btnTitle.get(2), bottomWidth * 3, bottomY, 20);
      }
   }

   /**
    * slideStep runs from 0 to 4. In states 3 and 9 it climbs to 4; elsewhere it falls to 0.
    * sliding becomes false only when the slide has finished, and the page content and its key
    * handling are gated on that. So input waits until the slide completes.
    */
   private void drawScene() {
      GameCanvas.fillScreen(1442819);
      GameCanvas.graphics.fillRect(0, 160, 240, 320);
      // The background rises 45 px plus 17 per slideStep, up to 113 px, and the title images lift
      // 30 px per step, up to 120 px, as help or settings slide in.
      int rise = 45 + this.slideStep * 17;
      drawBackground(126 - rise, 142 - rise, this.animTick / 3 % 2 == 0);
      drawCurtain(30, true);
      if (!this.sliding && state == 2) {
         for (int row = 0; row < 6; ++row) {
            this.btnFrame = row;
            if (GameUtil.loadInt(1, 0) > 0 && (row == 0 || row == 1)) {
               this.btnFrame = (row + 1) % 2;
            }
            GameCanvas.graphics.drawImage(btnTitle.get(23 + this.btnFrame), 120, 142 + row * 28, 17);
         }
         // During a row change the old row stays highlighted while images 20 and then 21 are drawn
         // at the new row over two frames; the first of those frames calls fillScreen(0) before
         // image 20. After the second frame cursorMoving clears and input resumes.
         if (this.cursorMoving) {
            this.btnFrame = this.prevCursor;
            if (GameUtil.loadInt(1, 0) > 0 && (this.prevCursor == 0 || this.prevCursor == 1)) {
               this.btnFrame = (this.prevCursor + 1) % 2;
            }
            GameCanvas.graphics.drawImage(btnTitle.getTransformed(23 + this.btnFrame, (byte) 23), 120, 142 + 28 * this.prevCursor, 17);
            switch (this.moveStep) {
            case 0:
               GameCanvas.fillScreen(0);
               GameCanvas.graphics.drawImage(btnTitle.get(20), 0, 142 + 28 * this.cursor, 20);
               break;
            case 1:
               GameCanvas.graphics.drawImage(btnTitle.get(21), 0, 131 + 28 * this.cursor, 20);
               break;
            default:
               break;
            }
            this.moveStep++;
            if (this.moveStep > 1) {
               this.moveStep = 0;
               this.cursorMoving = false;
            }
         } else {
            this.btnFrame = this.cursor;
            if (GameUtil.loadInt(1, 0) > 0 && (this.cursor == 0 || this.cursor == 1)) {
               this.btnFrame = (this.cursor + 1) % 2;
            }
            // The selected row is drawn again from getTransformed with transform 23 over its plain
            // copy.
            GameCanvas.graphics.drawImage(btnTitle.getTransformed(23 + this.btnFrame, (byte) 23), 120, 142 + 28 * this.cursor, 17);
         }
      }
      int lift = this.slideStep * 30;
      GameCanvas.graphics.drawImage(btnTitle.get(34), 120, 16 - lift, 17);
      GameCanvas.graphics.drawImage(btnTitle.get(35), 120, 90 - lift, 17);
      // Only state 0 also advances frameTick elsewhere; here it counts every frame of the menu,
      // help and settings.
      frameTick++;
      if (state != 3 && state != 9) {
         this.slideStep--;
         if (this.slideStep < 0) {
            this.slideStep = 0;
            this.sliding = false;
         }
      } else {
         this.slideStep++;
         if (this.slideStep > 4) {
            this.slideStep = 4;
            this.sliding = false;
            return;
         }
      }
   }

   /**
    * The frame is always drawn at 47, 196 and 150 px wide; the filled part is value * 148 / max,
    * so 30 of 60 fills 74 px. Values above max are clamped to it, and max must be positive since
    * it is a divisor.
    */
   public static void drawProgressBar(int value, int max, int x, int y, int width) {
      if (value > max) {
         value = max;
      }
      GameCanvas.graphics.setColor(4796426);
      GameCanvas.graphics.fillRect(47, 196, 150, 5);
      GameCanvas.graphics.setColor(8420135);
      GameCanvas.graphics.fillRect(48, 197, 148, 3);
      GameCanvas.graphics.setColor(16776960);
      GameCanvas.graphics.fillRect(48, 197, value * 148 / max, 3);
      GameCanvas.graphics.setColor(16737792);
      GameCanvas.graphics.fillRect(48, 199, value * 148 / max, 1);
   }

   public static void clearEffects() {
      for (int i = 0; i < effects.length; ++i) {
         effects[i] = null;
      }
      effectCount = 0;
   }

   /**
    * Stores the new effect at effectCount and records that slot in its index field; with 10
    * effects already stored the write throws ArrayIndexOutOfBoundsException.
    */
   public static void addEffect(byte kind, int row, int col, byte facing) {
      effects[effectCount] = new Monster(kind, (byte) 0, row, col, facing, session);
      effects[effectCount].index = effectCount;
      ++effectCount;
   }

   /**
    * flags[13] empties the enemy list, and flags[6] leaves the current monsters untouched. Levels
    * 22 and 39 always get exactly one boss; otherwise one Monster is built per enemy cell.
    */
   public final void loadMonsters() {
      if (SaveData.flags[13] > 0) {
         session.map.enemyCount = 0;
         return;
      }
      if (SaveData.flags[6] > 0) {
         return;
      }
      if (SaveData.flags[3] == 22 || SaveData.flags[3] == 39) {
         session.map.enemyCount = 1;
      }
      // The array size follows enemyCount, which the two boss levels have just set to 1.
      session.monsters = new Actor[session.map.enemyCount];
      if (SaveData.flags[3] == 22 || SaveData.flags[3] == 39) {
         try {
            switch (SaveData.flags[3]) {
            case 22:
               session.monsters[0] = new Boss(session, 204, 405, (byte) 3);
               break;
            case 39:
               session.monsters[0] = new Boss(session, 130, 180, (byte) 4);
               break;
            default:
               break;
            }
         } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
         }
      } else {
         for (int i = 0; i < session.monsters.length; ++i) {
            // The monster value is the map tile at the enemy cell minus 21. The cell index splits
            // into row and column by the map's column count: cell 57 on a 20-column map is row 2,
            // column 17. Facing comes from GameUtil.randomInt(0, 3).
            byte kind = (byte) (session.map.tileAt(session.map.enemyCells[i]) - 21);
            byte facing = (byte) GameUtil.randomInt(0, 3);
            int row = session.map.enemyCells[i] / session.map.columns;
            // The player covers rows posY / 24 and (posY - boxHeight) / 24 and columns posX / 24
            // and (posX + boxWidth) / 24; at posX 100 with boxWidth 20 those columns are 4 and 5.
            int col = session.map.enemyCells[i] % session.map.columns;
            // an enemy that would spawn on the player's tiles takes a neighbouring slot's cell
            if (DialogScene.player.posY / 24 != row && (DialogScene.player.posY - DialogScene.player.boxHeight) / 24 != row
                  || DialogScene.player.posX / 24 != col && (DialogScene.player.posX + DialogScene.player.boxWidth) / 24 != col) {
               session.monsters[i] = new Monster(kind, (byte) 0, row, col, facing, session);
            } else {
               // The fallback uses the previous cell, or the next one for index 0. A map whose
               // only enemy cell overlaps the player keeps that cell.
               session.monsters[i] = new Monster(kind, (byte) 0, session.map.enemyCells[i > 0 ? i - 1 : (i + 1) % session.monsters.length] / session.map.columns,
                     session.map.enemyCells[i > 0 ? i - 1 : (i + 1) % session.monsters.length] % session.map.columns, facing, session);
            }
         }
      }
      // Reached after both the boss and the regular path, but not after the early returns for
      // flags[13] or flags[6].
      Monster.halted = false;
   }

   public static void clearFrames() {
      for (int i = 0; i < session.choices.length; ++i) {
         session.choices[i] = null;
      }
      DialogScene.choiceCount = 0;
   }

   /**
    * Appends at DialogScene.choiceCount without a bound check, so the frames added between
    * clearFrames calls must stay below session.choices.length.
    */
   public static void addFrame(int x, int y, int width, int height) {
      session.choices[DialogScene.choiceCount] = new Choice(session, x, y, width, height);
      ++DialogScene.choiceCount;
   }

   private static void clearCards() {
      for (int i = 0; i < cardItems.length; ++i) {
         cardItems[i] = null;
      }
      cardCount = 0;
   }

   /**
    * Adds one Card for every index whose Card.levels entry equals the current level in flags[3]; a
    * level can have at most 5 such cards, the capacity of cardItems.
    */
   private static void loadCards() {
      clearCards();
      for (int i = 0; i < Card.ids.length; ++i) {
         if (Card.levels[i] == SaveData.flags[3]) {
            cardItems[cardCount] = new Card((byte) i);
            ++cardCount;
         }
      }
   }

   /**
    * Drives one frame of the banner dialog. Phase 0 grows the banner and turns to phase 2 when
    * open; phase 2 keeps it drawn, counts dialogTick and, with autoClose, starts closing after 60
    * ticks; phase 1 shrinks it and, once shut, acts on the current state, scene and chosenOption,
    * then resets phase, height, tick and choice. It returns true only in phase 2, so callers draw
    * their contents only while the banner is open. The banner is always centred on y 160.
    */
   public final boolean runDialog(int y, int height, boolean autoClose, boolean unused) {
      switch (dialogMode) {
      case 0:
         if (slideBanner(160, height, (byte) 0)) {
            dialogMode = 2;
            if (SaveData.flags[6] > 0) {
               session.resumeScript();
            }
         }
         break;
      case 1:
         if (slideBanner(160, height, (byte) 1)) {
            // The label lets the nested item branches jump straight to the reset below with break
            // closed, skipping the shared equip step and the rest of the switch.
            closed: switch (state) {
            case 2:
               if (exitConfirm) {
                  exitConfirm = false;
                  // Choice 0 queues the final screen 123; choice 1 or a cancel (-1) restarts the
                  // title music and leaves the menu in place.
                  switch (chosenOption) {
                  case -1:
                  case 1:
                     GameCanvas.playMusic(titleMusic);
                     break;
                  case 0:
                     requestState(123);
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 6:
               // In state 6 the action depends on DialogScene.currentScene; many scenes only hand
               // over to another scene through requestScene.
               switch (DialogScene.currentScene) {
               case 10:
                  if (exitConfirm) {
                     exitConfirm = false;
                     switch (chosenOption) {
                     case 0:
                        requestState(2);
                        break;
                     default:
                        break;
                     }
                  }
                  break;
               case 11:
                  ItemBag.fullNotice = 1;
                  session.requestScene(1);
                  break;
               case 12:
                  // Acts on the bag slot session.currentIndex: a cancel returns to scene 5, choice
                  // 0 uses, identifies or equips the item by its id, and choice 1 drops it.
                  if (chosenOption == -1) {
                     session.requestScene(5);
                     break;
                  }
                  switch (chosenOption) {
                  case 0:
                     switch (ItemBag.itemIds[session.currentIndex]) {
                     // Ids 1 and 2 refuse use while player.status is 1 and otherwise call the
                     // matching use method; the slot itself is left in place here, while id 4
                     // removes its slot after use.
                     case 1:
                        if (DialogScene.player.status == 1) {
                           showMessage("\u7729\u6655\u72b6\u6001\uff0c\u4e0d\u53ef\u4f7f\u7528");
                        } else {
                           showMessage("\u4f7f\u7528\u6210\u529f");
                           DialogScene.player.useHealItem();
                        }
                        session.clampIndex();
                        session.requestScene(15);
                        break closed;
                     case 2:
                        if (DialogScene.player.status == 1) {
                           showMessage("\u7729\u6655\u72b6\u6001\uff0c\u4e0d\u53ef\u4f7f\u7528");
                        } else {
                           showMessage("\u4f7f\u7528\u6210\u529f");
                           DialogScene.player.useManaItem();
                        }
                        session.clampIndex();
                        session.requestScene(15);
                        break closed;
                     case 3:
                        session.requestScene(17);
                        break closed;
                     case 4:
                        DialogScene.player.useReviveItem();
                        showMessage("\u4f7f\u7528\u6210\u529f");
                        ItemBag.removeSlot(session.currentIndex);
                        session.clampIndex();
                        session.requestScene(15);
                        break closed;
                     // Ids 5 to 7, and ids 11 to 14 once identified, leave the inner switch with a
                     // plain break and reach the shared equip step below; every other id skips it
                     // through break closed.
                     case 5:
                     case 6:
                     case 7:
                        break;
                     case 11:
                     case 12:
                     case 13:
                     case 14:
                        // An unidentified id 11 to 14 needs item 3 in the bag: one unit of item
                        // 3's quota is spent and the slot is marked identified without being
                        // equipped. Otherwise the message names ShopItems.names[2], the shop entry
                        // whose purchase adds to item 3.
                        if (!ItemBag.slotIdentified[session.currentIndex]) {
                           if (ItemBag.hasItem((byte) 3)) {
                              showMessage(new StringBuffer().append("\u4f7f\u7528\u4e86|").append(ShopItems.names[2]).toString());
                              ItemBag.slotIdentified[session.currentIndex] = true;
                              ItemBag.consumeQuota((byte) 3, 1);
                              session.clampIndex();
                              session.requestScene(15);
                              break closed;
                           }
                           showMessage(new StringBuffer().append("\u9700\u8981|").append(ShopItems.names[2]).toString());
                           session.requestScene(15);
                           break closed;
                        }
                        break;
                     default:
                        break closed;
                     }
                     showMessage("\u88c5\u5907\u6210\u529f");
                     ItemBag.equipItem(session.currentIndex);
                     session.clampIndex();
                     session.requestScene(15);
                     break;
                  case 1:
                     switch (ItemBag.itemIds[session.currentIndex]) {
                     // Ids 5 to 7 cannot be dropped and return to scene 5. Id 14 from source 2
                     // cannot be dropped while flags[9] is 0. Ids 1 to 3 lose 100 from their quota
                     // instead of their slot; every other id has its slot removed.
                     case 5:
                     case 6:
                     case 7:
                        session.requestScene(5);
                        break;
                     default:
                        if (ItemBag.itemIds[session.currentIndex] == 14 && ItemBag.slotSources[session.currentIndex] == 2
                              && SaveData.flags[9] == 0) {
                           showMessage("\u4e0d\u80fd\u4e22\u5f03");
                           session.requestScene(15);
                           break;
                        }
                        showMessage("\u4e22\u5f03\u6210\u529f");
                        if (ItemBag.itemIds[session.currentIndex] >= 1 && ItemBag.itemIds[session.currentIndex] <= 3) {
                           ItemBag.consumeQuota(ItemBag.itemIds[session.currentIndex], 100);
                        } else {
                           ItemBag.removeSlot(session.currentIndex);
                        }
                        session.clampIndex();
                        session.requestScene(15);
                        break;
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               case 15:
                  session.requestScene(5);
                  break;
               case 18:
                  session.requestScene(17);
                  break;
               case 20:
                  if (chosenOption == -1) {
                     session.requestScene(6);
                     break;
                  }
                  switch (chosenOption) {
                  // Choice 0 lists the items matching the selected slot through filterOrder and
                  // opens scene 19, or shows a message and scene 21 when none match; choice 1
                  // unequips; a cancel goes to scene 6.
                  case 0:
                     session.filterOrder(session.currentIndex);
                     if (session.filteredCount == 0) {
                        showMessage("\u65e0\u540c\u7c7b\u88c5\u5907");
                        session.requestScene(21);
                        break;
                     }
                     session.requestScene(19);
                     break;
                  case 1:
                     // The result of unequipItem only chooses which message is shown; both paths
                     // continue to scene 21.
                     if (ItemBag.unequipItem(session.currentIndex)) {
                        showMessage("\u5df2\u7ecf\u5378\u4e0b");
                        session.requestScene(21);
                        break;
                     }
                     showMessage("|\u80cc\u5305|\u5df2\u6ee1");
                     session.requestScene(21);
                     break;
                  default:
                     break;
                  }
                  break;
               case 21:
                  session.requestScene(6);
                  break;
               case 22:
                  if (chosenOption >= 0) {
                     Quests.assign(session.currentIndex, (byte) chosenOption);
                  }
                  session.requestScene(8);
                  break;
               case 23:
                  session.requestScene(14);
                  break;
               case 25:
                  session.requestScene(16);
                  break;
               case 28:
                  if (session.quantity > 0) {
                     // Buying subtracts price times quantity from money, then adds quantity to the
                     // quota of item id index + 1 for shop entries 0 to 2: 3 units of entry 1 at a
                     // price of 50 cost 150 and add 3 to item 2.
                     DialogScene.player.money -= ShopItems.prices[session.currentIndex] * session.quantity;
                     switch (session.currentIndex) {
                     case 0:
                        ItemBag.addQuota((byte) 1, session.quantity);
                        break;
                     case 1:
                        ItemBag.addQuota((byte) 2, session.quantity);
                        break;
                     case 2:
                        ItemBag.addQuota((byte) 3, session.quantity);
                        break;
                     default:
                        break;
                     }
                  }
                  session.requestScene(27);
                  break;
               case 29:
                  session.requestScene(27);
                  break;
               case 31:
                  // resetOrder and collectSellable run every time this scene closes, and sellItem
                  // runs only for a positive quantity.
                  session.resetOrder();
                  session.collectSellable();
                  if (session.quantity > 0) {
                     session.sellItem(session.currentIndex, session.quantity);
                  }
                  session.requestScene(30);
                  break;
               case 32:
                  session.requestScene(1);
                  break;
               case 33:
                  session.requestScene(1);
                  break;
               case 34:
                  session.requestScene(1);
                  break;
               case 37:
                  session.requestScene(38);
                  break;
               case 38:
                  session.requestScene(65);
                  break;
               case 39:
                  // hp and mp are restored to the Stats maximums and action, mode and
                  // invincibility reset before the choice is read. Choice 0 counts a death and
                  // halves money by integer division, 15 becoming 7, then opens scene 40; choice 1
                  // clears score, target and item effects and returns to the main menu.
                  DialogScene.player.hp = Stats.maxHp(DialogScene.player);
                  DialogScene.player.mp = Stats.maxMp(DialogScene.player);
                  DialogScene.player.setAction((byte) 0);
                  DialogScene.player.actionTimer = 0;
                  DialogScene.player.updateBounds();
                  DialogScene.player.setMode((byte) 0);
                  DialogScene.player.invincible = false;
                  switch (chosenOption) {
                  case 0:
                     DialogScene.player.deaths++;
                     DialogScene.player.money /= 2;
                     session.requestScene(40);
                     break;
                  case 1:
                     DialogScene.player.score = 0;
                     session.targetShown = false;
                     session.targetTimer = 0;
                     ItemEffects.reset();
                     DialogScene.player.poseTimer = 0;
                     requestState(2);
                     break;
                  default:
                     break;
                  }
                  break;
               case 40:
                  session.requestScene(1);
                  break;
               case 41:
                  if (session.scriptActive) {
                     session.resumeScript();
                  }
                  if (session.questLogPending) {
                     session.showQuestLog();
                     break;
                  }
                  session.requestScene(1);
                  break;
               case 42:
                  if (session.scriptActive) {
                     session.resumeScript();
                  }
                  session.requestScene(1);
                  break;
               case 49:
                  session.requestScene(1);
                  // Besides going back to scene 1, closing scene 49 sets flags[11] to 30.
                  SaveData.flags[11] = 30;
                  break;
               case 50:
                  switch (chosenOption) {
                  case -1:
                  case 1:
                     session.requestScene(1);
                     break;
                  case 0:
                     session.requestScene(65);
                     break;
                  default:
                     break;
                  }
                  break;
               case 53:
                  session.requestScene(65);
                  break;
               case 62:
                  session.requestScene(1);
                  break;
               case 63:
                  session.requestScene(1);
                  break;
               case 64:
                  // A cancel or choice 1 goes to scene 6; choice 0 works like choice 0 of scene 20
                  // with a different message; any other value skips to the reset below.
                  if (chosenOption != -1) {
                     switch (chosenOption) {
                     case 0:
                        session.filterOrder(session.currentIndex);
                        if (session.filteredCount == 0) {
                           showMessage("\u65e0\u88c5\u5907");
                           session.requestScene(21);
                           break closed;
                        }
                        session.requestScene(19);
                        break closed;
                     case 1:
                        break;
                     default:
                        break closed;
                     }
                  }
                  session.requestScene(6);
                  break;
               case 66:
                  switch (chosenOption) {
                  case -1:
                  case 1:
                     session.requestScene(1);
                     break;
                  case 0:
                     session.requestScene(65);
                     break;
                  default:
                     break;
                  }
                  break;
               case 67:
                  session.requestScene(26);
                  break;
               case 68:
                  switch (chosenOption) {
                  case -1:
                  case 1:
                     session.requestScene(65);
                     break;
                  case 0:
                     session.requestScene(37);
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }
               break;
            // State 12 is the empty-slot question: choice 0 queues loading in state 10, choice 1
            // or a cancel goes back to slot selection.
            case 12:
               switch (chosenOption) {
               case -1:
               case 1:
                  requestState(11);
                  break;
               case 0:
                  requestState(10);
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
            // The reset runs after every close, so the next dialog opens with its first choice
            // highlighted; an active script resumes here too.
            dialogMode = 0;
            bannerHeight = 0;
            dialogTick = 0;
            chosenOption = 0;
            if (session.scriptActive) {
               session.resumeScript();
            }
         }
         break;
      case 2:
         slideBanner(160, height, (byte) 2);
         // dialogTick counts open frames; finishDialog and ifDialogReady only react once it
         // exceeds 1.
         dialogTick++;
         if (autoClose && dialogTick > 60) {
            dialogTick = 0;
            dialogMode = 1;
         }
         return true;
      default:
         break;
      }
      return false;
   }

   /**
    * Starts closing only when the banner is open and has been shown for more than one tick, and
    * reports whether it did so.
    */
   public static boolean finishDialog() {
      if (dialogMode == 2 && dialogTick > 1) {
         dialogMode = 1;
         return true;
      }
      return false;
   }

   /**
    * -9999 matches none of the key cases in setMenu, so every key is ignored until the dialog has
    * been open for two ticks.
    */
   public static int ifDialogReady(int key) {
      if (dialogMode == 2 && dialogTick > 1) {
         return key;
      }
      return -9999;
   }

   /**
    * Nothing is drawn unless the banner is fully open. The 10 px arrow is centred on the chosen
    * line by (fontHeight - 9) / 2: with a 17 px font it sits 4 px below the line top. A cancelled
    * choice (-1) draws no arrow.
    */
   public final void drawYesNoDialog(String yes, String no) {
      if (dialogMode != 2) {
         return;
      }
      DialogScene.drawStringWithColor(yes, 90, 140, 20, 16777215);
      DialogScene.drawStringWithColor(no, 90, 172, 20, 16777215);
      switch (chosenOption) {
      case 0:
         drawArrow(70, 140 + (GameCanvas.fontHeight - 9) / 2, false, 16777215);
         return;
      case 1:
         drawArrow(70, 172 + (GameCanvas.fontHeight - 9) / 2, false, 16777215);
         break;
      default:
         break;
      }
   }

   /**
    * Lines sit at y, y + spacing and y + 2 * spacing; the arrow at y + 4 + spacing * chosenOption
    * follows the choice, with no check of the banner phase.
    */
   public final void drawTripleText(int y, int spacing, String first, String second, String third) {
      DialogScene.drawStringWithColor(first, 90, y + 0, 20, 16777215);
      DialogScene.drawStringWithColor(second, 90, y + spacing, 20, 16777215);
      DialogScene.drawStringWithColor(third, 90, y + (spacing << 1), 20, 16777215);
      drawArrow(70, y + 4 + spacing * chosenOption, false, 16777215);
   }

   /**
    * DialogScene.splitText breaks the text at '@' characters and wraps it to 220 px; the lines
    * stay until the next call.
    */
   public static void showMessage(String text) {
      wrappedLines = DialogScene.splitText(text, '@', 220);
   }

   /**
    * One line is centred horizontally at y 151. Several lines start at 160 - 19 * n / 2, the
    * product taken before the division, and step 19 px: 3 lines start at 160 - 28 = 132, then 151
    * and 170. The '|' argument matches the '|' marks in texts passed to showMessage.
    */
   public static void drawMessage(int highlightColor) {
      if (wrappedLines.length == 1) {
         int width = GameCanvas.font.stringWidth(wrappedLines[0]);
         DialogScene.drawColoredText(wrappedLines[0], (240 - width) / 2, 151, "|", 16777215, highlightColor, 20);
         return;
      }
      int top = 160 - 19 * wrappedLines.length / 2;
      for (int line = 0; line < wrappedLines.length; ++line) {
         DialogScene.drawColoredText(wrappedLines[line], 10, top + 19 * line, "|", 16777215, highlightColor, 20);
      }
   }

   /**
    * Reads the dialog keys for a menu of optionCount choices; up and down move chosenOption with
    * next and previous, passing true. Confirm starts closing and keeps the choice; -7 does the
    * same with the choice set to -1, but only when cancellable is true. While flags[6] is set no
    * input is read here.
    */
   public static void setMenu(int optionCount, boolean cancellable) {
      if (SaveData.flags[6] > 0) {
         return;
      }
      switch (ifDialogReady(GameCanvas.keyCode)) {
      case -7:
         if (!cancellable) {
            return;
         }
         if (finishDialog()) {
            chosenOption = -1;
         }
         break;
      case -6:
      case -5:
      case 53:
         finishDialog();
         return;
      case -2:
      case 56:
         chosenOption = GameCanvas.next(chosenOption, optionCount, true);
         return;
      case -1:
      case 50:
         chosenOption = GameCanvas.previous(chosenOption, optionCount, true);
         return;
      default:
         break;
      }
   }

   /**
    * Both shapes are 10 px tall, from y to y + 9: pointing left puts the tip at x and a bar at x +
    * 5, pointing right puts the bar at x and the tip at x + 6.
    */
   public static void drawArrow(int x, int y, boolean pointLeft, int color) {
      GameCanvas.graphics.setColor(color);
      if (pointLeft) {
         GameCanvas.graphics.fillTriangle(x, y + 4, x + 5, y, x + 5, y + 9);
         GameCanvas.graphics.drawLine(x - 1 + 6, y, x - 1 + 6, y + 9);
         return;
      }
      GameCanvas.graphics.drawLine(x, y, x, y + 9);
      GameCanvas.graphics.fillTriangle(x + 1, y, x + 6, y + 4, x + 1, y + 9);
   }

   /**
    * Draws the banner at its current height, then grows it 10 px (mode 0), shrinks it 10 px (mode
    * 1) or keeps it (mode 2). It returns true and clamps when growth reaches maxHeight - 2 or
    * shrinking reaches 0: with maxHeight 50 the heights run 10, 20, 30, 40, then 50 is clamped to
    * 48 and the fifth call returns true. Mode 2 always returns false.
    */
   private static boolean slideBanner(int centerY, int maxHeight, byte mode) {
      GameCanvas.graphics.setColor(0);
      // Two black bands above and below centerY, edged by two lines in each of two colours, with
      // image 18 of btnUi at the top-left and its transformed copy at the bottom-right.
      GameCanvas.graphics.fillRect(0, centerY - 2 - bannerHeight, 240, bannerHeight + 2);
      GameCanvas.graphics.fillRect(0, centerY, 240, bannerHeight + 2);
      GameCanvas.graphics.setColor(14155773);
      GameCanvas.graphics.drawLine(0, centerY - 1 - bannerHeight, 240, centerY - 1 - bannerHeight);
      GameCanvas.graphics.drawLine(0, centerY + 1 + bannerHeight, 240, centerY + 1 + bannerHeight);
      GameCanvas.graphics.setColor(36303);
      GameCanvas.graphics.drawLine(0, centerY - 2 - bannerHeight, 240, centerY - 2 - bannerHeight);
      GameCanvas.graphics.drawLine(0, centerY + 2 + bannerHeight, 240, centerY + 2 + bannerHeight);
      GameCanvas.graphics.drawImage(btnUi.get(18), 0, centerY - bannerHeight - btnUi.get(18).getHeight(), 20);
      GameCanvas.drawTransformed(btnUi.get(18), 240 - btnUi.get(18).getWidth(), centerY + bannerHeight + 1, 3);
      if (mode == 0) {
         bannerHeight += 10;
      } else if (mode == 1) {
         bannerHeight -= 10;
      }
      if (bannerHeight >= maxHeight - 2 && mode == 0) {
         bannerHeight = maxHeight - 2;
         return true;
      }
      if (bannerHeight <= 0 && mode == 1) {
         bannerHeight = 0;
         return true;
      }
      return false;
   }

   /**
    * Sets the level and its area in the flags and places the player. flags[19] is 1 only for the
    * first level entered after a load, since justLoaded clears here. With immediate set,
    * update() applies state 8 within this call.
    */
   public final void enterLevel(int level, int x, int y, byte facing, boolean immediate) {
      DialogScene.paused = false;
      session.suspendScript();
      SaveData.flags[3] = level;
      // The area comes from LevelTable.areaIds, so level must be a valid index into that table.
      SaveData.flags[4] = LevelTable.areaIds[level];
      DialogScene.player.setMode((byte) 0);
      DialogScene.player.setDirection(facing);
      DialogScene.player.posX = x;
      DialogScene.player.posY = y;
      DialogScene.player.updateBounds();
      if (this.justLoaded) {
         this.justLoaded = false;
         SaveData.flags[19] = 1;
      } else {
         SaveData.flags[19] = 0;
      }
      requestState(8);
      if (immediate) {
         this.update();
      }
   }

   /**
    * Title music in states 0 and 2; in state 6, level music only on scene 1 and only when
    * LevelTable.isSilent() is false; any other state or scene makes no music call.
    */
   public static void resumeMusic() {
      switch (state) {
      case 0:
      case 2:
         GameCanvas.playMusic(titleMusic);
         return;
      case 6:
         switch (DialogScene.currentScene) {
         case 1:
            if (!LevelTable.isSilent()) {
               playLevelMusic();
            }
            return;
         default:
            return;
         }
      default:
         break;
      }
   }

   /**
    * Line i starts where line i - 1 began plus wrapTable[i], and ends wrapTable[i + 1] characters
    * later; the last line runs to the end of the text. With the table {3, 10, 12, 5} the lines are
    * 0 to 10, 10 to 22 and 22 to the end. Each line is drawn centred on x 120, 18 px apart,
    * whatever x and anchor are passed.
    */
   private void drawWrappedText(Graphics g, String text, int x, int y, int anchor) {
      g.setFont(GameCanvas.font);
      g.setColor(16777215);
      int start = 0;
      for (int line = 0; line < this.wrapTable[0]; ++line) {
         if (line == 0) {
            start = 0;
         } else {
            start += this.wrapTable[line];
         }
         int end;
         if (line + 1 >= this.wrapTable[0]) {
            end = text.length();
         } else {
            end = start + this.wrapTable[line + 1];
         }
         if (end >= text.length()) {
            end = text.length();
         }
         if (start < end) {
            g.drawString(text.substring(start, end), 120, y + 18 * line, 17);
         }
      }
   }

   // Returns the line count at [0] followed by the character count of each line.
   private static byte[] wrapText(String text, int maxWidth, int minChars) {
      // Each line starts at 6 characters and grows by one while the next character still fits
      // within 230 px; when it would not, the line closes at its current length. Every line but
      // the last has at least 6 characters, so length / 6 + 2 entries always suffice. Entries are
      // bytes and hold at most 127.
      int length = text.length();
      int lineChars = 6;
      int start = 0;
      int lines = 0;
      byte[] table = new byte[length / 6 + 2];
      while (true) {
         // This check comes first so substringWidth never reads past the end: the width test runs
         // only when more than lineChars characters remain after start.
         if (length <= start + lineChars) {
            lines++;
            table[lines] = (byte) (length - start);
            table[0] = (byte) lines;
            return table;
         }
         if (GameCanvas.font.substringWidth(text, start, lineChars + 1) > 230) {
            lines++;
            table[lines] = (byte) lineChars;
            start += lineChars;
            lineChars = 6;
            continue;
         }
         lineChars++;
      }
   }

   /**
    * Only queues state 120; update() then builds wrapTable and paint shows that screen.
    */
   public final void openBrowser() {
      requestState(120);
   }

   // Keypad builds drop the key that left the menu, as the scene switches in DialogScene do.
   public static void endScript() {
      GameCanvas.clearKeys();
   }

   // Called when a scene opens: the level is read again, so a portal into the opened area works.
   public static void refreshScenes() {
      session.map.load();
   }

   /**
    * webOpened is cleared, then set again whether or not platformRequest threw, since its
    * exceptions are swallowed; notifyDestroyed then ends the MIDlet in either case.
    */
   private void openWebAndExit() {
      this.webOpened = false;
      try {
         STA.midlet.platformRequest("http://wap.games.example");
      } catch (Exception ex) {
      }
      this.webOpened = true;
      STA.midlet.notifyDestroyed();
   }
}
