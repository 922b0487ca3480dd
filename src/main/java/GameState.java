public class GameState {
	static boolean cleared;
	
	int cursor, score, x,  y, offset, phase, keyCount, bonus, frame;

	long startTime, elapsedTime;
	
	byte state, health, type;
	boolean onScreen;
	
	/**
	 * Only type comes from the caller; state 2 and health 20 are fixed starting values.
	 */
	public GameState(int type) {
		this.type = (byte)type;
		
		score = cursor = phase = offset = bonus = 0;
		state = 2;
		health = 20;
		elapsedTime = 0;
	}
	
}
