/*
 * Stores six treasure flag pairs and eight title flags as fourteen one-byte entries in the current
 * save slot's block; save() and load() use the same order, treasures first.
 */
package data;

import engine.core.util.GameUtil;
import game.ui.DialogScene;
import item.TreasureTable;

/**
 * Per-slot save of the treasures (bit 0 owned, bit 1 on) and the titles owned (offsets
 * 3148-3189, 14 per bank).
 */
public final class Catalog {
	public static void save() {
		int at = DialogScene.saveSlot * 14;
		for (int i = 0; i < 6; i++) {
			// Example: owned and on stores 3, owned but off stores 1.
			GameUtil.saveInt((TreasureTable.owned[i] ? 1 : 0) | (TreasureTable.enabled[i] ? 2 : 0), 50369, at + i);
		}
		for (int i = 0; i < 8; i++) {
			GameUtil.saveInt(TitleTable.owned[i] ? 1 : 0, 50369, at + 6 + i);
		}
	}

	public static void load() {
		int at = DialogScene.saveSlot * 14;
		for (int i = 0; i < 6; i++) {
			int v = GameUtil.loadInt(50369, at + i);
			TreasureTable.owned[i] = (v & 1) != 0;
			TreasureTable.enabled[i] = (v & 2) != 0;
		}
		for (int i = 0; i < 8; i++) {
			// Only a stored 1 reads as owned.
			TitleTable.owned[i] = GameUtil.loadInt(50369, at + 6 + i) == 1;
		}
	}
}
