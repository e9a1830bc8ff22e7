/*
 * Holds the text pieces of equipment affix lines, picked by affix id. A line reads the BEFORE
 * text, then the value, then the AFTER text, so a first affix with id 3 and value 5 ends in a
 * percent sign.
 */
package item;

/** Affix lines of equipment: BEFORE + value + AFTER, by affix id (0 = none). */
public final class AffixTable {
	public static final String[] FIRST_BEFORE = { "", "法力+", "法力回复+", "暴击+", "吸血+", "生命+", "反伤+", "闪避+", "移速+" };
	public static final String[] FIRST_AFTER = { "", "", "", "%", "%", "", "%", "%", "" };
	public static final String[] SECOND_BEFORE = { "", "攻速+", "命中+", "暴伤+", "破甲+", "免疫眩晕", "免疫定身", "水抗提升",
			"火抗提升", "木抗提升", "移动加快", "免疫减速", "生命回复", "法力回复", "伤害减免", "攻击范围+" };
	public static final String[] SECOND_AFTER = { "", "%", "%", "%", "%", "", "", "", "", "", "", "", "", "", "", "%" };
}
