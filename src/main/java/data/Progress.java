package data;

import engine.core.util.GameUtil;
import game.Card;
import game.Choice;
import game.ui.DialogScene;

/**
 * Per-slot save of the quest stages (one byte each) and the pickups taken (eight to a byte), at
 * offsets 3589-3750, 54 per bank.
 */
public final class Progress {
	public static void save() {
		int at = DialogScene.saveSlot * 54;
		for (int i = 0; i < Choice.stages.length; i++) {
			GameUtil.saveInt(Choice.stages[i], 57425, at++);
		}
		for (int i = 0; i < Card.taken.length; i += 8) {
			int bits = 0;
			for (int b = 0; b < 8 && i + b < Card.taken.length; b++) {
				if (Card.taken[i + b]) {
					bits |= 1 << b;
				}
			}
			GameUtil.saveInt(bits, 57425, at++);
		}
	}

	public static void load() {
		int at = DialogScene.saveSlot * 54;
		for (int i = 0; i < Choice.stages.length; i++) {
			Choice.stages[i] = GameUtil.loadInt(57425, at++);
		}
		for (int i = 0; i < Card.taken.length; i += 8) {
			int bits = GameUtil.loadInt(57425, at++);
			for (int b = 0; b < 8 && i + b < Card.taken.length; b++) {
				Card.taken[i + b] = (bits & 1 << b) != 0;
			}
		}
	}
}
