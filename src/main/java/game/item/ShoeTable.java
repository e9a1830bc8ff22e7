package game.item;

import engine.core.util.GameUtil;
import game.ui.DialogScene;

/**
 * Shoe rows, indexed by source. Every array has 17 entries. The -1 rows in levelRequired and
 * durability match the rows whose starterFlags default is true.
 */
public final class ShoeTable implements SaveableTable {
	public static final String[] NAMES = { "布鞋", "罗汉鞋", "虎头鞋", "万里", "木屐", "豹纹屐", "龙骨屐", "神行", "马靴", "百战靴", "修罗靴", "踏浪", "方履",
			"百步履", "天王履", "逐日", "追魂" };

	public static final byte[] levelRequired = { -1, 5, -1, 10, -1, 15, 15, 20, -1, 25,
			25, 30, -1, 35, 35, 40, 50 };

	public static byte[] durability = { -1, 15, -1, 60, -1, 25, 25, 60, -1, 35,
			35, 60, -1, 45, 45, 60, 60 };

	public static boolean[] starterFlags = { true, false, true, false, true, false, false, false, true, false,
			false, false, true, false, false, false, false };

	private static boolean[] defaultStarterFlags = { true, false, true, false, true, false, false, false, true, false,
			false, false, true, false, false, false, false };

	/**
	 * insertItem rolls slotStats between statMin and statMax, and statMax is never
	 * below statMin.
	 */
	public static final int[] statMin = { 1, 2, 3, 4, 3, 5, 7, 9, 7, 10,
			13, 16, 13, 17, 21, 25, 30 };
	public static final int[] statMax = { 1, 2, 3, 4, 3, 6, 8, 10, 7, 12,
			15, 18, 13, 20, 24, 28, 34 };

	/**
	 * This becomes slotFirstAffixValues, and any positive value also sets slotFirstAffixIds to 8.
	 */
	public static final byte[] firstAffixValues = { 0, 0, 1, 2, 0, 0, 3, 4, 0, 0,
			5, 6, 0, 0, 7, 8, 10 };
	public static final byte[] secondAffixIds = { 0, 0, 0, 10, 0, 0, 0, 7, 0, 0,
			0, 9, 0, 0, 0, 8, 11 };

	private static int saveIndex;

	/** Save starter flags to persistent storage */
	public static void save() {
		// 17 is the row count, so keys form one block of 17 per bank.
		for (int i = 0; i < 17; i++) {
			saveIndex = i + DialogScene.saveSlot * 17;
			GameUtil.saveInt(starterFlags[i] ? 1 : 0, 53729, saveIndex);
		}
	}

	/** Restore starter flags from persistent storage */
	public static void load() {
		for (int i = 0; i < 17; i++) {
			saveIndex = i + DialogScene.saveSlot * 17;
			starterFlags[i] = GameUtil.loadInt(53729, saveIndex) == 1;
		}
	}

	/** Reset starter flags to the default template */
	public static void reset() {
		starterFlags = defaultStarterFlags.clone();
	}
}
