/*
 * Drives a scrolling text menu inside a 128-pixel-wide area. setMenu fills items with indices into
 * canvas.texts, with item 0 as the title. update reads canvas.lastKey to move the selection,
 * scroll, toggle options or return an action code. paint draws the title, the footer labels and a
 * clipped, eased list of rows. The bPainting flag makes setMenu wait until a paint finishes. Key
 * repeat is throttled by delay, which is 500 ms after the first update and 100 ms after later
 * ones.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuPanel {
	/**
	 * Index 0 serves titleFont and index 1 serves smallFont, matching fonts[] and fontId. Heights
	 * place the first row and spacings give the step between rows.
	 */
	private final int[] ITEM_HEIGHTS = { 16, 11 };
	private final int[] ITEM_SPACINGS = { 15, 10 };
	
	Font fonts[] = new Font[2];
	long lastUpdateTime = 0;
	long delay = 0;
	
	MainCanvas canvas;
	int fontId, selectedItemId, itemsCount, menuMode, textOffset,
			textOffsetEase, menuId, lastMenuId;

	/**
	 * items[0] holds the title's text index and items[1..itemsCount-1] hold the rows. In the best
	 * scores menu the rows hold dot counts instead.
	 */
	short items[] = new short[40];
	boolean bPainting = false;
	static Font smallFont = null, titleFont = null;

	byte[] oneByteBuffer = new byte[1], twoByteBuffer = new byte[2];
	String str = null;
	/**
	 * Only the first 40 entries are filled with dots; best score rows take a leading run of them
	 * as padding.
	 */
	char dots[] = new char[400];

	public MenuPanel(MainCanvas canvas) {
		menuId = 0;
		bPainting = false;

		this.canvas = canvas;

		titleFont = Font.getFont(0, 1, 0);
		smallFont = Font.getFont(32, 1, 8);
		fonts[0] = titleFont;
		fonts[1] = smallFont;

		for (int i = 0; i < 40; i++) {
			dots[i] = '.';
		}
	}

	public void setMenu(int id) {
		// Waits while paint has bPainting set, so items and itemsCount are not rewritten mid-draw.
		while (bPainting) {
		}
		// Re-entering the current id rebuilds items but keeps the scroll position and selection.
		if (id != menuId) {
			lastMenuId = menuId;
			menuId = id;
			textOffset = 0;
			textOffsetEase = 0;
			selectedItemId = 0;
		}
		switch (menuId) {
		case 0: // main menu
		case 6: // pause menu
			items[0] = 0;
			fontId = 0;
			// With the medal record there are 6 rows, texts 1 to 6. Without it, itemsCount 8 gives
			// rows 1,7,2,3,4,5,6: row 2 becomes text 7 and shift -1 pulls the later rows back by
			// one.
			boolean hasMedal = canvas.syncRecords(true, 8);
			if (hasMedal)
				itemsCount = 7;
			else
				itemsCount = 8;
			// menuMode 1 makes paint also draw texts[20] and lets key -7 return 100.
			menuMode = (menuId == 6) ? 1 : 0;
			int shift = 0;
			for (int i = 1; i < itemsCount; i++) {
				items[i] = (short) (i + shift);
				if (i == 2 && !hasMedal) {
					items[i] = 7;
					shift = -1;
				}
			}

			break;

		case 2: // best scores
			items[0] = 2;
			fontId = 0;
			itemsCount = 6;
			menuMode = 2;
			// Pads each row with dots until name, dots and score measure at least 100 pixels. For
			// example, a 70-pixel name and score with 4-pixel dots stops at 8 dots, since 32 + 70
			// = 102.
			for (int i = 0; i < 5; i++) {
				int w = fonts[fontId].stringWidth(canvas.names[i] + canvas.scores[i]);
				int j = 0;
				while (fonts[fontId].charsWidth(dots, 0, j) + w < 100)
					j++;
				items[i + 1] = (short) j;
			}

			break;
		case 3: // options

			items[0] = 15;
			fontId = 0;
			itemsCount = 3;
			menuMode = 3;
			if (canvas.options[0]) {
				items[1] = 17;
			} else {
				items[1] = 16;
			}
			if (canvas.options[1]) {
				items[2] = 19;
			} else {
				items[2] = 18;
			}
			break;

		case 4: // Instruction
			items[0] = 14;

			fontId = 1;

			itemsCount = 33;
			menuMode = 2;
			for (int i = 0; i < itemsCount - 1; i++) {
				items[i + 1] = (short) (55 + i);// texts 55 to 86
			}
			break;

		case 5: // about menu
			items[0] = 5;
			fontId = 0;
			itemsCount = 7;
			menuMode = 2;
			for (int i = 0; i < itemsCount - 1; i++) {
				items[i + 1] = (short) (49 + i);// texts 49 to 54
			}
			break;
		}
		lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Returns 0 when nothing is requested or when called within delay of the last handled call.
	 * Otherwise it returns 1, 100, 10, 15 or 999 as set below, and it switches menus directly.
	 */
	public int update() {
		int ret = 0;
		
		if ((System.currentTimeMillis() - lastUpdateTime) < delay)
			return 0;
		
		if (canvas.lastKey == -7 && menuMode != 0) {
			if (menuId != 6) {
				setMenu(lastMenuId);
				// setMenu has already moved the menu being left into lastMenuId, so this returns 1
				// only when leaving the options menu.
				if (lastMenuId == 3) {
					ret = 1;
				}
				
			} else {
				ret = 100;
			}
		} else if (canvas.lastKey == -6 || canvas.lastKey == '5') {
			if (menuMode != 2) {
				if (menuId == 3) {// check if options menu
					// Flips the option under the cursor, then rebuilds the labels so the other
					// text index shows.
					canvas.options[selectedItemId] = !canvas.options[selectedItemId];
					int selected = selectedItemId;

					setMenu(menuId);
					selectedItemId = selected;
				} else if (menuId == 6 || menuId == 0) {
					// With the medal record, rows skip text 7, so codes above 0 are bumped to line
					// up with menu ids. Row 1 (text 2) becomes code 2 and opens menu 2. Without
					// the record, row 1 is text 7 and returns 15.
					int code = selectedItemId;
					if (code > 0 && canvas.syncRecords(true, 8)){
						code++;
					}
					if (code == 0) {
						ret = 10 + code;
					} else if (code == 1) {
						ret = 15;
					} else if (code <= 5) {
						setMenu(code);
					} else {
						ret = 999;
					}
				}
			}
		} else if (canvas.lastKey == -2 || canvas.lastKey == '8') {
			if (menuMode != 2) {
				// itemsCount includes the title, so the last row index is itemsCount - 2.
				if (selectedItemId < itemsCount - 2) {
					selectedItemId++;
					// Scrolls one spacing once the next row's midpoint passes y 112. With font 0,
					// row 2 gives 32+16+45+7 = 100 and no scroll, while row 3 gives 115 and sets
					// the offset to -15.
					if (32 + ITEM_HEIGHTS[fontId] + (selectedItemId + 1)
							* ITEM_SPACINGS[fontId] + textOffset
							+ (ITEM_SPACINGS[fontId] >> 1) > 112) {
						textOffset -= ITEM_SPACINGS[fontId];
					}
				}
			} // menu kind of scrolling like best scores and instruction
				// text..
			else {
				// Mode 2 has no highlight, so a key press keeps advancing the hidden index until
				// the view scrolls one line or the end is reached.
				boolean remaining = true;
				while (remaining) {
					if (selectedItemId < itemsCount - 1) {
						selectedItemId++;
						if (32 + ITEM_HEIGHTS[fontId]
								+ (selectedItemId + 1)
								* ITEM_SPACINGS[fontId] + textOffset
								+ (ITEM_SPACINGS[fontId] >> 1) > 112) {
							textOffset -= ITEM_SPACINGS[fontId];
							remaining = false;
						}
					} else {
						remaining = false;
					}
				}
			}
		} else if (canvas.lastKey == -1 || canvas.lastKey == '2') {
			if (menuMode != 2) {
				if (selectedItemId > 0) {
					selectedItemId--;
					// Mirrors the downward check: scrolls back once the previous row's midpoint
					// would sit above y 32.
					if (32 + ITEM_HEIGHTS[fontId] + (selectedItemId - 1)
							* ITEM_SPACINGS[fontId] + textOffset
							+ (ITEM_SPACINGS[fontId] >> 1) < 32) {
						textOffset += ITEM_SPACINGS[fontId];
					}
				}
			} else {
				boolean remaining = true;
				while (remaining) {
					if (selectedItemId > 0) {
						selectedItemId--;
						if (32 + ITEM_HEIGHTS[fontId]
								+ (selectedItemId - 1)
								* ITEM_SPACINGS[fontId] + textOffset
								+ (ITEM_SPACINGS[fontId] >> 1) < 32) {
							textOffset += ITEM_SPACINGS[fontId];
							remaining = false;
						}
					} else {
						remaining = false;
					}
				}
			}
		}

		lastUpdateTime = System.currentTimeMillis();
		if (delay == 0) {
			delay = 500;
		} else {
			delay = 100;
		}
		return ret;
	}

	public void paint(Graphics g) {
		if (bPainting) {
			return;
		}
		bPainting = true;

		// Eases the drawn offset toward textOffset by 4 pixels per paint without overshooting, so
		// a 15-pixel scroll takes four paints: 4, 8, 12, 15.
		if (textOffset > textOffsetEase) {
			textOffsetEase += 4;
			if (textOffset < textOffsetEase) {
				textOffsetEase = textOffset;
			}
		} else if (textOffset < textOffsetEase) {
			textOffsetEase -= 4;
			if (textOffset > textOffsetEase) {
				textOffsetEase = textOffset;
			}
		}

		g.setColor(0xFFFFFF);

		g.setFont(smallFont);

		if (menuMode != 2) {
			// texts[21] shows in modes 0 and 1 and texts[20] in modes 1 and 2, each 2 pixels in
			// from the bottom corners (y 117).
			g.drawString(canvas.texts[21], 2, 128 - 2 - 9, 0);
		}
		if (menuMode > 0) {
			str = canvas.texts[20];
			g.drawString(str, 128 - smallFont.stringWidth(str) - 2, 128 - 2
					- 9, 0);
		}

		g.setColor(0xFFFFFF);

		g.setFont(titleFont);
		g.drawString(canvas.texts[items[0]], 64, 20 - ITEM_HEIGHTS[0],
				Graphics.HCENTER | Graphics.TOP);
		// Clips rows to y 32..112 so scrolled text stays between the title and the footer.
		g.setClip(0, 32, 128, 128 - 16 - 32);

		g.setFont(fonts[fontId]);
		int y = 32 + ITEM_HEIGHTS[fontId] + textOffsetEase;
		// minY lets a row that is partly above the clip still be drawn; the loop stops at the
		// first row that starts below 112.
		int minY = 32 - ITEM_HEIGHTS[fontId];
		for (int i = 0; i < itemsCount - 1; i++) {
			if (y > 112) {
				break;
			}

			if (y > minY) {

				String text;
				// The selected row gets a translucent rounded box 10 pixels wider on each side and
				// white text; other rows are drawn in black.
				if (i == selectedItemId && menuMode != 2) {
					text = canvas.texts[items[i + 1]];
					MainCanvas.directGraphics.setARGBColor(0x60F0F0F0);

					int w = fonts[fontId].stringWidth(text);
					g.fillRoundRect(64 - (w >> 1) - 10, y, w + 20,
							ITEM_HEIGHTS[fontId], 8, 8);
					g.setColor(0xFFFFFF);
				} else {
					if (menuId == 2) {
						text = canvas.names[i] + String.valueOf(dots, 0, items[i + 1])
								+ canvas.scores[i];
					} else if (menuId == 5) {// about menu
						text = canvas.texts[items[i + 1]];
						if (text.equals("Version")) {

							// The About row whose text is exactly "Version" gets the
							// MIDlet-Version application property appended.
							text = text + " " + canvas.midlet.getAppProperty("MIDlet-Version");
						}
					} else {
						text = canvas.texts[items[i + 1]];
					}
					g.setColor(0x000000);
				}
				g.drawString(text, 64, y, Graphics.HCENTER
						| Graphics.TOP);
			}

			y += ITEM_SPACINGS[fontId];
		}
		bPainting = false;
	}
}
