package game.item;

import engine.core.util.GameUtil;
import game.ui.DialogScene;

/**
 * Armour rows, indexed by source. Every array has 18 entries. insertItem rolls slotStats
 * (the defence bonus) between statMin and statMax; firstAffixIds and secondAffixIds are affix
 * ids, firstAffixValues is the value of the first affix.
 */
public final class ArmorTable implements SaveableTable {
	public static final String[] NAMES = { "布衣", "棉袍", "锦衣", "玄武", "皮甲", "鹿皮甲", "犀皮甲", "麒麟", "锁子甲", "铁鳞甲",
			"精钢甲", "白虎", "银甲", "明光甲", "金缕衣", "朱雀", "龙鳞", "天蚕" };

	public static boolean[] starterFlags = { true, false, false, false, true, false, false, false, true, false,
			false, false, true, false, false, false, false, false };

	private static boolean[] defaultStarterFlags = { true, false, false, false, true, false, false, false, true,
			false, false, false, true, false, false, false, false, false };

	public static final int[] statMin = { 20, 30, 40, 50, 40, 60, 80, 100, 80, 120, 160, 200, 160, 240, 320, 400,
			500, 500 };
	public static final int[] statMax = { 20, 40, 50, 60, 40, 70, 90, 110, 80, 140, 180, 220, 160, 260, 340, 420,
			520, 520 };

	public static final int[] firstAffixValues = { 0, 0, 50, 3, 0, 0, 100, 5, 0, 0, 150, 8, 0, 0, 200, 10, 12, 15 };

	public static final byte[] firstAffixIds = { 0, 0, 5, 6, 0, 0, 5, 6, 0, 0, 5, 6, 0, 0, 5, 6, 7, 7 };

	public static final byte[] secondAffixIds = { 0, 0, 0, 12, 0, 0, 0, 12, 0, 0, 0, 13, 0, 0, 0, 13, 14, 14 };

	private static int saveIndex;

	/** Save starter flags to persistent storage (offsets 3532-3585, 18 per bank) */
	public static void save() {
		for (int i = 0; i < 18; i++) {
			saveIndex = i + DialogScene.saveSlot * 18;
			GameUtil.saveInt(starterFlags[i] ? 1 : 0, 56513, saveIndex);
		}
	}

	/** Restore starter flags from persistent storage */
	public static void load() {
		for (int i = 0; i < 18; i++) {
			saveIndex = i + DialogScene.saveSlot * 18;
			starterFlags[i] = GameUtil.loadInt(56513, saveIndex) == 1;
		}
	}

	/** Reset starter flags to the default template */
	public static void reset() {
		starterFlags = defaultStarterFlags.clone();
	}
}
