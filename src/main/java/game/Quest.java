package game;

/** Quest completion, read from the quest stages kept in Choice.stages. */
public final class Quest {
	/** A quest is complete once its stage reaches 3, its last stage. */
	public static boolean isComplete(byte quest) {
		return Choice.stages[quest] >= 3;
	}
}
