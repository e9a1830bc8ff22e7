package game.item;

import engine.core.util.GameUtil;
import game.ui.DialogScene;

/**
 * Accessory rows, indexed by source. Every array has 18 entries. The -1 rows in levelRequired and
 * durability match the rows whose starterFlags default is true.
 */
public final class AccessoryTable implements SaveableTable {
	public static final String[] NAMES = { "铃坠", "铜纹坠", "碎花坠", "半月", "荷包", "月香包", "如意包", "云藕", "银链", "珍珠链",
			"紫金链", "倾国", "青玉", "白玉", "软玉", "无暇", "乾坤", "落星" };

	public static final byte[] levelRequired = { -1, 5, 5, 10, -1, 15, 15, 20, -1, 25,
			25, 30, -1, 35, 35, 40, 50, 50 };

	public static byte[] durability = { -1, 15, 15, 60, -1, 25, 25, 60, -1, 35,
			35, 60, -1, 45, 45, 60, 60, 60 };

	public static boolean[] starterFlags = { true, false, false, false, true, false, false, false, true, false,
			false, false, true, false, false, false, false, false };

	/**
	 * insertItem rolls slotStats between statMin and statMax, for example 150 to 170 for
	 * row 1.
	 */
	public static final int[] statMin = { 100, 150, 200, 250, 200, 300, 400, 500, 400, 600,
			800, 1000, 800, 1200, 1600, 2000, 2500, 2500 };
	public static final int[] statMax = { 100, 170, 220, 270, 200, 340, 440, 540, 400, 660,
			860, 1060, 800, 1280, 1680, 2080, 2600, 2600 };

	/**
	 * insertItem maps firstAffixIds to slotFirstAffixIds, firstAffixValues to slotFirstAffixValues,
	 * secondAffixValues to slotSecondAffixValues and secondAffixIds to slotSecondAffixIds.
	 */
	public static final byte[] firstAffixIds = { 0, 0, 1, 2, 0, 0, 1, 2, 0, 0,
			1, 2, 0, 0, 1, 2, 2, 2 };
	public static final byte[] firstAffixValues = { 0, 0, 5, 1, 0, 0, 10, 1, 0, 0,
			15, 2, 0, 0, 20, 2, 3, 3 };
	public static final byte[] secondAffixIds = { 0, 0, 0, 4, 0, 0, 0, 2, 0, 0,
			0, 3, 0, 0, 0, 1, 5, 6 };
	public static final byte[] secondAffixValues = { 0, 0, 0, 10, 0, 0, 0, 10, 0, 0,
			0, 15, 0, 0, 0, 15, 0, 0 };

	private static int saveIndex;

	private static boolean[] defaultStarterFlags = { true, false, false, false, true, false, false, false, true, false,
			false, false, true, false, false, false, false, false };

	/** Save starter flags to persistent storage */
	public static void save() {
		for (int i = 0; i < 18; i++) {
			saveIndex = i + DialogScene.saveSlot * 18;
			GameUtil.saveInt(starterFlags[i] ? 1 : 0, 52865, saveIndex);
		}
	}

	/** Restore starter flags from persistent storage */
	public static void load() {
		for (int i = 0; i < 18; i++) {
			saveIndex = i + DialogScene.saveSlot * 18;
			starterFlags[i] = GameUtil.loadInt(52865, saveIndex) == 1;
		}
	}

	/** Reset starter flags to the default template */
	public static void reset() {
		// A clone is taken so that later writes to starterFlags never alter the template.
		starterFlags = defaultStarterFlags.clone();
	}
}
