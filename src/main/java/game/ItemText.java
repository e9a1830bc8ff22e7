package game;

/** The two text blocks of the skill detail page, by skill id 0-10, lines split at '|'. */
public final class ItemText {
	public static final String[] names = { "火系法术|单体攻击", "水系法术|单体攻击", "水系法术|远程攻击", "水系法术|范围攻击",
			"火系法术|范围攻击", "木系法术|远程攻击", "火系法术|范围攻击", "水系法术|护身", "木系法术|控制", "木系法术|治疗",
			"木系法术|全屏攻击" };
	public static final String[] details = { "向前方发出火球", "凝出冰锥刺向敌人", "射出一道水箭", "冰封周围的敌人", "烈焰环绕全身",
			"飞叶如刀伤敌", "引发大爆炸", "以水为盾减少伤害", "藤蔓缚住敌人", "恢复自身生命", "万木齐发攻击全屏敌人" };
}
