/*
 * Constant name, description and icon tables for quest items, where id 21 maps to row 0 and id 26
 * to row 5.
 */
package item;

/** Quest items, ids 21-26, indexed by id - 21. */
public final class TaskTable {
	public static final String[] NAMES = { "书信", "药草", "铁矿", "钥匙", "玉佩", "令牌" };
	public static final String[] DESCRIPTIONS = { "一封待送的书信", "治病用的药草", "铁匠要的铁矿", "打开机关的钥匙", "一块温润的玉佩",
			"出入关口的令牌" };
	public static final int[] ICONS = { 7, 8, 9, 10, 11, 12 };
}
