package game;

import game.ui.DialogScene;

/**
 * Magic/skill table, ids 0-10. slots is the learned-magic list (-1 = empty); rows 0-2 are the *,
 * 0 and # hotkeys. The skill tree draws icon i at iconPositions[i]; skillOrder is its cursor order,
 * -1 separating groups.
 */
public final class Quests {
	public static final String[] names = { "火球", "冰锥", "水箭", "冰封", "烈焰", "飞叶", "炎爆", "水盾", "藤缚", "回春",
			"万木" };
	public static final String[] DESCRIPTIONS = { "向前方发出火球", "冰锥刺向前方敌人", "射出一道水箭", "冰封身边敌人", "烈焰环绕全身",
			"飞叶射向前方", "引发大爆炸", "水盾护身", "藤蔓缚住敌人", "恢复生命", "攻击全屏敌人" };
	public static final String[] EFFECTS = { "火焰伤害", "伤害并减速", "水系伤害", "伤害并冰冻", "火焰伤害", "木系伤害", "大范围火焰伤害",
			"减少所受伤害", "定身敌人", "生命恢复", "木系伤害" };
	public static final int[] DAMAGE_LEVELS = { 1, 2, 1, 3, 2, 2, 3, 0, 1, 0, 3 };
	public static final int[] MP_COSTS = { 5, 8, 4, 12, 8, 8, 15, 10, 6, 10, 20 };
	public static final int[] chargeMax = { 30, 40, 20, 60, 40, 40, 80, 100, 50, 100, 120 };
	public static int[] charge = { 30, 40, 20, 60, 40, 40, 80, 100, 50, 100, 120 };
	public static final int[] skillOrder = { 0, 4, 6, -1, 2, 1, 3, 7, -1, 8, 9, 5, 10 };
	public static final int[][] iconPositions = { { 134, 52 }, { 42, 140 }, { 42, 52 }, { 88, 140 }, { 88, 96 },
			{ 134, 184 }, { 180, 96 }, { 42, 184 }, { 88, 184 }, { 88, 228 }, { 180, 228 } };
	public static final int[] costs = { 1, 1, 1, 2, 1, 2, 1, 2, 2, 3, 3 };
	public static final int[] requiredSkill = { -1, 2, -1, 4, 0, 8, 0, 1, 3, 8, 5 };
	public static final int[] altRequiredSkill = { -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, 6 };

	public static byte[] slots = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	public static byte learnedCount;
	private static boolean[] learned = new boolean[11];

	/** Nothing learned, empty list, every magic charged. */
	public static void clear() {
		for (int i = 0; i < 11; i++) {
			learned[i] = false;
			slots[i] = -1;
			charge[i] = chargeMax[i];
		}
		learnedCount = 0;
	}

	/** Learn a magic for free. */
	public static void unlock(byte id) {
		if (learned[id]) {
			return;
		}
		learned[id] = true;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == -1) {
				slots[i] = id;
				break;
			}
		}
		learnedCount++;
	}

	/** Learn a magic, spending the player's training points. */
	public static void learn(byte id) {
		DialogScene.player.trainingPoints -= costs[id];
		unlock(id);
	}

	/** Swap list row row with hotkey row key (0 = *, 1 = 0, 2 = #). */
	public static void assign(int row, byte key) {
		byte t = slots[key];
		slots[key] = slots[row];
		slots[row] = t;
	}

	public static boolean isLearned(byte id) {
		return learned[id];
	}

	/** The skill can be learned now (its icon is drawn active). */
	public static boolean isUnlocked(int id) {
		return meetsRequirement(id);
	}

	public static boolean meetsRequirement(int id) {
		return requiredSkill[id] == -1 || learned[requiredSkill[id]]
				|| altRequiredSkill[id] != -1 && learned[altRequiredSkill[id]];
	}

	public static boolean hasEnoughPoints(byte id) {
		return DialogScene.player.trainingPoints >= costs[id];
	}
}
