package game.item;

import engine.core.util.GameUtil;
import game.ui.DialogScene;

/**
 * Weapon rows, indexed by the source byte from ItemBag.insertItem. Every array has 18 entries.
 * Rows with -1 in levelRequired and durability are exactly the rows whose starterFlags default is
 * true.
 */
public final class WeaponTable implements SaveableTable {
	public static final String[] NAMES = { "木剑", "桃木剑", "符文木剑", "天罡", "铜剑", "青铜剑", "熟铜剑", "破阵", "铁剑", "镔铁剑", "玄铁剑", "真武", "钢剑",
			"青钢剑", "炽钢剑", "枯骨", "屠龙", "灭道" };

	public static final byte[] levelRequired = { -1, 5, 5, 10, -1, 15, 15, 20, -1, -1, 25, 30, -1, 35, 35, -1, 50,
			50 };
	
	public static byte[] durability = { -1, 15, 15, 60, -1, 25, 25, 60, -1, -1, 35, 60, -1, 45, 45, -1, 60,
			60 };

	public static boolean[] starterFlags = { true, false, false, false, true, false, false, false, true, true,
			false, false, true, false, false, true, false, false };
	
	private static int saveIndex;

	private static boolean[] defaultStarterFlags = { true, false, false, false, true, false, false, false, true,
			true, false, false, true, false, false, true, false, false };
	
	/**
	 * insertItem rolls slotStats between statMin and statMax, and statMax is never
	 * below statMin in any row.
	 */
	public static final int[] statMin = { 60, 90, 120, 150, 120, 180, 240, 300, 240, 360,
			480, 600, 480, 640, 960, 1200, 1500, 1500 };
	
	public static final int[] statMax = { 60, 120, 150, 180, 120, 230, 290, 350, 240, 430,
			550, 670, 480, 730, 1050, 1290, 1600, 1600 };
	
	public static final byte[] firstAffixIds = { 0, 0, 3, 4, 0, 0, 3, 4, 0, 0,
			3, 4, 0, 0, 3, 4, 4, 4 };
	
	/**
	 * These are the lower and upper bounds for slotFirstAffixValues. firstAffixMax is never below
	 * firstAffixMin, for example 14 and 16 in row 10.
	 */
	public static final byte[] firstAffixMin = { 0, 0, 4, 2, 0, 0, 9, 4, 0, 0,
			14, 6, 0, 0, 19, 8, 12, 14 };
	
	public static final byte[] firstAffixMax = { 0, 0, 6, 2, 0, 0, 11, 4, 0, 0,
			16, 6, 0, 0, 21, 8, 12, 14 };
	
	public static final byte[] secondAffixIds = { 0, 0, 0, 1, 0, 0, 0, 2, 0, 0,
			0, 3, 0, 0, 0, 4, 15, 2 };
	
	public static final byte[] secondAffixValues = { 0, 0, 0, 10, 0, 0, 0, 10, 0, 0,
			0, 15, 0, 0, 0, 15, 30, 30 };


	/** Save starter flags to persistent storage */
	public static void save() {
		// 18 is the row count. Keys form one block of 18 per bank, matching the layout in ItemBag.
		for (int i = 0; i < 18; i++) {
			saveIndex = i + DialogScene.saveSlot * 18;
			GameUtil.saveInt(starterFlags[i] ? 1 : 0, 52001, saveIndex);
		}
	}

	/** Restore starter flags from persistent storage */
	public static void load() {
		for (int i = 0; i < 18; i++) {
			saveIndex = i + DialogScene.saveSlot * 18;
			starterFlags[i] = GameUtil.loadInt(52001, saveIndex) == 1;
		}
	}

	/** Reset starter flags to the default template */
	public static void reset() {
		// A clone is taken so that later writes to starterFlags never alter the template.
		starterFlags = defaultStarterFlags.clone();
	}
}
