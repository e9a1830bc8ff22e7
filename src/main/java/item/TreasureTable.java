/*
 * Holds six treasures' constant names, icons and descriptions, plus two mutable flag arrays, owned
 * and enabled, that share one index.
 */
package item;

/** Treasures: owned ones can be switched on and off. */
public final class TreasureTable {
	public static final String[] NAMES = { "定风珠", "避水珠", "照妖镜", "聚宝盆", "乾坤袋", "缚妖索" };
	public static final int[] ICONS = { 13, 14, 15, 16, 17, 18 };
	public static final String[] DESCRIPTIONS = { "开启后不受击退", "开启后法力缓慢恢复", "开启后显出隐身的敌人", "开启后打怪多得银两",
			"开启后拾取范围变大", "开启后攻击可定身敌人" };
	public static boolean[] owned = new boolean[6];
	public static boolean[] enabled = new boolean[6];

	public static boolean isOwned(byte id) {
		return owned[id];
	}

	public static boolean isEnabled(byte id) {
		return enabled[id];
	}

	/**
	 * Sets only the enabled flag; ownership is set separately, for example by the script command
	 * treasure.
	 */
	public static void activate(byte id) {
		enabled[id] = true;
	}

	public static void deactivate(byte id) {
		enabled[id] = false;
	}
}
