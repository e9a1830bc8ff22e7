package data;

/** Titles the player can be granted. */
public final class TitleTable {
	public static final String[] NAMES = { "初出茅庐", "小有名气", "侠义之士", "除妖能手", "寻宝达人", "一方豪杰", "名动天下", "一代宗师" };
	public static boolean[] owned = new boolean[8];

	public static void add(byte id) {
		owned[id] = true;
	}
}
