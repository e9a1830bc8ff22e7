package save;

import engine.core.util.GameUtil;

/** Global flags (GameScreen.getFlag/setFlag) and the save store. */
public final class SaveData {
	public static int[] flags = new int[256];

	/** Open the save store: the first read loads the save record. */
	public static void init() {
		GameUtil.loadInt(1, 0);
	}
}
