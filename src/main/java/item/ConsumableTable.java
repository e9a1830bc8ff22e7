package item;

/**
 * Consumable items, ids 1-7, indexed by id - 1. The rows are constant: the counts are saved by
 * ItemBag and the worn item 5-7 by the player, so a save slot keeps nothing of this table.
 */
public final class ConsumableTable {
	public static final String[] NAMES = { "金疮药", "凝神丹", "天机符", "还魂丹", "护身符", "聚灵珠", "疾风羽" };
	public static final String[] CATEGORIES = { "药品", "药品", "符咒", "药品", "佩饰", "佩饰", "佩饰" };
	public static final String[] DESCRIPTIONS = { "疗伤良药", "安神补气的丹药", "可鉴定一件装备", "可使人起死回生", "佩戴后护住全身",
			"佩戴后灵气充盈", "佩戴后身轻如燕" };
	public static final String[] EFFECTS = { "恢复生命", "恢复法力", "鉴定装备", "复活并恢复生命", "防御提升", "法力提升", "速度提升" };
	public static final int[] ICONS = { 0, 1, 2, 3, 4, 5, 6 };

	public static void save() {
	}

	public static void load() {
	}
}
