package data;

import save.SaveData;

/** Areas opened by the story: scene i sets flag flagIds[i] to 2. NAMES are area names. */
public final class SceneTable {
	public static final int[] flagIds = { 15, 16 };
	public static final String[] NAMES = { "村庄", "村东小路", "竹林", "山道", "河边", "山洞", "矿洞", "古庙", "密林", "北山" };

	/** Every scene has been opened. */
	public static boolean isOpened() {
		for (int i = 0; i < flagIds.length; i++) {
			if (SaveData.flags[flagIds[i]] != 2) {
				return false;
			}
		}
		return true;
	}
}
