public class GameState {
	static boolean cleared;
	
	int cursor, score, level,  timer, offset, phase, keyCount, bonus, frame;

	long startTime, elapsedTime;
	
	byte speed, maxHealth, difficulty;
	boolean muted;
	
	/**
	 * Only difficulty comes from the caller; speed 2 and maxHealth 20 are fixed starting values.
	 */
	public GameState(int difficulty) {
		this.difficulty = (byte)difficulty;
		
		score = cursor = phase = offset = bonus = 0;
		speed = 2;
		maxHealth = 20;
		elapsedTime = 0;
	}
	
}
