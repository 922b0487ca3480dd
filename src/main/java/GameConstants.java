/**
 * Holds named compile-time constants, mostly small byte and int values grouped by prefix. The
 * class is abstract, so it cannot be instantiated, and its fields are read statically or through
 * subclasses. Every field is static final with a constant initializer, so Java inlines the values
 * into any class that reads them, and changing one means recompiling those readers. Several names
 * share one value: PAD_SIXTEEN, PAD_ALT_SIXTEEN and PAD_BASE_SIXTEEN are all 16, and each must be
 * edited on its own.
 */
public abstract class GameConstants {
	
	/**
	 * STATE_NEG_MAX is -128, the smallest value a byte holds; subtracting one and casting back to
	 * byte wraps it to 127.
	 */
	static final byte STATE_GRAY = 64, STATE_NEG_MAX = -128;
	
	static final byte STEP_SMALL = 4;
	
	static final byte SLOT_SEVEN = 7;
	static final byte SLOT_FIFTY_SIX = 56;
	static final int LIMIT_WIDE = 144;
	/**
	 * LIMIT_HALF and LIMIT_CENTER both equal 128, the same width MenuPanel uses to clip rows and
	 * right-align its footer text; LIMIT_WIDE is 16 larger.
	 */
	static final int LIMIT_HALF = 128;
	static final int LIMIT_CENTER = 128;
	
	static final byte PAD_SIXTEEN = 16;
	static final byte PAD_ALT_SIXTEEN = 16;
	static final byte PAD_BASE_SIXTEEN = 16;
	static final byte SLOT_THIRTEEN = 13;
	
	
	
	static final byte MODE_ZERO = 0;
	static final byte MODE_ONE = 1;
	static final byte MODE_TWO = 2;
	
	static final byte KIND_ZERO = 0;
	static final byte KIND_ONE = 1;
	static final byte KIND_TWO = 2;
	static final byte KIND_THREE = 3;
	static final byte KIND_FOUR = 4;
	static final byte KIND_FIVE = 5;
	static final byte KIND_SIX = 6;
	
	static final byte LEVEL_TWO = 2;
	static final byte LEVEL_FOUR = 4;
	static final byte LEVEL_SEVEN = 7;
	static final byte LEVEL_EIGHT = 8;
	
	static final byte DIR_ZERO = 0;
	static final byte DIR_ONE = 1;
	
	static final int TIMEOUT_SECONDS = 60;
	/**
	 * These two are short rather than byte because 1000 and 1500 exceed the byte maximum of 127.
	 */
	static final short DELAY_SHORT = 1000;
	static final short DELAY_LONG = 1500;
	
	static final byte CODE_ZERO = 0;
	static final byte CODE_ONE = 1;
	static final byte CODE_TWO = 2;
	static final byte CODE_THREE = 3;
	static final byte CODE_FOUR = 4;
	static final byte CODE_FIVE = 5;
	static final byte CODE_SIX = 6;
	static final byte CODE_SEVEN = 7;
	static final byte CODE_EIGHT = 8;
	static final byte CODE_NINE = 9;
	static final byte CODE_TWELVE = 12;
	
	static final byte ITEM_ZERO = 0;
	static final byte ITEM_ONE = 1;
	static final byte ITEM_TWO = 2;
	static final byte ITEM_THREE = 3;
	static final byte ITEM_FOUR = 4;
	static final byte ITEM_FIVE = 5;
	
	static final int COUNT_ONE = 1;
	static final int COUNT_TWO = 2;
	static final int COUNT_FOUR = 4;
	static final int COUNT_SEVEN = 7;
	static final int COUNT_EIGHT = 8;
	
	static final byte MAX_FIFTEEN = 15;
	static final byte MAX_FIFTEEN_ALT = 15;
	/**
	 * MAX_TWENTY and MAX_TWENTY_ALT equal 20, the same value GameState's constructor assigns to
	 * health.
	 */
	static final byte MAX_TWENTY = 20;
	static final byte MAX_FORTY_FIVE = 45;
	static final byte WEIGHT_THREE = 3;
	static final byte MAX_TWENTY_ALT = 20;
	
	static final int LIMIT_NINETY = 90;
	static final int LIMIT_FIFTEEN = 15;
	static final int SIZE_SIX = 6;
	static final int SIZE_THREE = 3;
	static final int SIZE_128 = 128;
	static final int SIZE_100 = 100;
	static final int SIZE_100_ALT = 100;
	static final int SIZE_40 = 40;
	static final int SIZE_100_BETA = 100;
	static final int SIZE_SIX_ALT = 6;
	static final int SIZE_THREE_ALT = 3;
	static final int SIZE_TWELVE = 12;
	static final int SIZE_FIFTEEN = 15;
	static final int SIZE_FIVE = 5;
	/**
	 * SIZE_THIRTY is a byte while its neighbours are int; any arithmetic on it still promotes to
	 * int.
	 */
	static final byte SIZE_THIRTY = 30;
	static final int INDEX_ZERO = 0;
	static final int INDEX_ZERO_ALT = 0;
	static final int INDEX_FOUR = 4;
	static final int INDEX_TWO = 2;
	static final int INDEX_THREE = 3;
	static final int INDEX_ONE = 1;
	static final int INDEX_FOUR_ALT = 4;
	static final int INDEX_ONE_ALT = 1;
	static final int INDEX_ZERO_BETA = 0;
	static final int INDEX_ZERO_GAMMA = 0;
	static final int INDEX_THREE_ALT = 3;
	static final int INDEX_TWO_ALT = 2;
	static final byte TYPE_ZERO = 0;
	static final byte TYPE_ONE = 1;
	static final byte TYPE_ZERO_ALT = 0;
	static final byte TYPE_ONE_ALT = 1;
	static final byte TYPE_TWO = 2;
	static final byte TYPE_THREE = 3;
	static final byte TYPE_FOUR = 4;
	static final byte TYPE_FIVE = 5;
	static final byte TYPE_SIX = 6;
	static final byte TYPE_SEVEN = 7;
	static final byte TYPE_EIGHT = 8;
	static final byte TYPE_NINE = 9;
	static final byte TYPE_TEN = 10;
	static final byte TYPE_ELEVEN = 11;
	static final byte TYPE_TWELVE = 12;
	static final byte TYPE_THIRTEEN = 13;
	static final byte TYPE_FOURTEEN = 14;
	static final byte TYPE_FIFTEEN = 15;
	static final byte TYPE_SIXTEEN = 16;
	static final byte TYPE_SEVENTEEN = 17;
	static final byte TYPE_EIGHTEEN = 18;
	static final byte TYPE_NINETEEN = 19;
	static final byte TYPE_TWENTY = 20;
	static final byte TYPE_TWENTY_ONE = 21;
	static final byte TYPE_TWENTY_TWO = 22;
	static final byte TYPE_TWENTY_THREE = 23;
	static final byte TYPE_TWENTY_FOUR = 24;
	/**
	 * TYPE_TWENTY_FOUR and TYPE_TWENTY_FOUR_ALT share 24, so comparisons against either match the
	 * same value.
	 */
	static final byte TYPE_TWENTY_FOUR_ALT = 24;
	
	/**
	 * These codes must stay at or below 127 to fit the byte type; a larger code here would need
	 * int.
	 */
	static final byte TYPE_FIFTY = 50;
	static final byte TYPE_FIFTY_ONE = 51;
	static final byte TYPE_FIFTY_TWO = 52;
	static final byte TYPE_NINETY_NINE = 99;

	static final byte STEP_ONE = 1;
	static final byte STEP_TWO = 2;
	static final byte STEP_THREE = 3;
	static final byte STEP_FOUR = 4;
	static final byte STEP_FIVE = 5;
	static final byte STEP_SIX = 6;
	static final byte STEP_SEVEN = 7;
	static final byte STEP_EIGHT = 8;
	static final byte STEP_NINE = 9;
	static final byte STEP_TEN = 10;
	static final byte STEP_ELEVEN = 11;
	static final byte STEP_TWELVE = 12;
	static final byte STEP_THIRTEEN = 13;
	
	static final int SIZE_SIXTY_FOUR = 64;
	static final int SIZE_100_GAMMA = 100;
	static final int SIZE_FOUR = 4;
	static final int SIZE_FORTY_ALT = 40;
	static final int OFFSET_ZERO = 0;
	/**
	 * MASK_WHITE equals the 0xFFFFFF colour that MenuPanel passes to setColor before drawing its
	 * title, footers and highlighted row.
	 */
	static final int MASK_WHITE = 0xFFFFFF;
	static final int SIZE_ELEVEN = 11;
	static final int SIZE_SIXTEEN = 16;
	static final int SIZE_TWENTY = 20;
	static final int SIZE_THIRTY_TWO = 32;
	/**
	 * SIZE_112 matches the bottom y limit MenuPanel uses for scrolling and for stopping row
	 * drawing.
	 */
	static final int SIZE_112 = 112;
	static final int SIZE_80 = 80;
	/**
	 * DELAY_500_MS and DELAY_100_MS match the first and repeat delays that MenuPanel.update
	 * assigns to its delay field.
	 */
	static final long DELAY_500_MS = 500L;
	static final long DELAY_100_MS = 100L;
	
	/**
	 * Only the ID_ constants are public; their values 0 to 6 span the menu ids that
	 * MenuPanel.setMenu switches on.
	 */
	public static final int ID_ZERO = 0;
	public static final int ID_ONE = 1;
	public static final int ID_TWO = 2;
	public static final int ID_THREE = 3;
	public static final int ID_FOUR = 4;
	public static final int ID_FIVE = 5;
	public static final int ID_SIX = 6;
		
	static final byte FLAG_ZERO = 0;
	static final byte FLAG_ONE = 1;
	static final byte FLAG_TWO = 2;
	
}
