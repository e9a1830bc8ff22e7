/*
 * Writes the eleven Quests.slots entries into the current save slot's part of the record and reads
 * them back; load() clears Quests, then unlocks each stored non-negative id.
 */
package data;

import engine.core.util.GameUtil;
import game.Quests;
import game.ui.DialogScene;

/** Per-slot save of the learned-magic list and hotkeys (offsets 3409-3441, 11 per bank). */
public final class Bank {
	public static void save() {
		for (int i = 0; i < 11; i++) {
			GameUtil.saveInt(Quests.slots[i], 54545, DialogScene.saveSlot * 11 + i);
		}
	}

	public static void load() {
		byte[] saved = new byte[11];
		Quests.clear();
		for (int i = 0; i < 11; i++) {
			saved[i] = (byte) GameUtil.loadInt(54545, DialogScene.saveSlot * 11 + i);
			// Negative entries are restored into slots but never unlocked.
			if (saved[i] >= 0) {
				Quests.unlock(saved[i]);
			}
		}
		for (int i = 0; i < 11; i++) {
			Quests.slots[i] = saved[i];
		}
	}
}
