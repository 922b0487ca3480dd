/*
 * Drives the game on a full-screen Nokia canvas. A background thread runs a 60 ms loop that
 * switches on a state byte: it updates the level and menus, times the end-of-level messages and
 * calls a synchronous repaint, and paint draws whatever the same state byte selects. Key callbacks
 * on the event thread only store the last key code and a pending flag, which processKeys reads in
 * the loop; keyPressed also follows four-digit sequences typed after the pound key. startLevel
 * frees the map and level, rebuilds them while advancing a progress bar, and then enters the
 * briefing or the title menu. Settings, saved progress and a five-entry score table share one
 * record that syncRecords reads or rewrites field by field, selected by flag bits, and tones come
 * from one resource through a single Sound guarded by a priority counter.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the game loop thread, and SoundListener lets the Sound report when a tone
 * stops so the channel is marked free.
 */
public class MainCanvas extends FullCanvas implements Runnable, SoundListener {

    // item ID's in sr.ini
    static final byte TEXT_RANKING = 12;

    /**
     * Level 0 is the backdrop shown behind the title menu, and startLevel(0) loads it.
     */
    public int level = 1;
    public int score = 0;
    public int lives = 3;

    /**
     * Milliseconds added by run after each frame, except in states 3 and 5, and reset by
     * startLevel. The logo leaves after 500 and a key can skip it after 1000.
     */
    public static long elapsed = 0;
    /**
     * States 4 and 6 keep their message until elapsed is more than 1500 past this value.
     */
    public static long stamp;

    MenuPanel menu;

    // internal directgraphics object
    public static DirectGraphics directGraphics;

    //resource strings
    public String[] texts = new String[0];

    // reference to MIDlet
    AirAdrenaline midlet;

    // background image
    ScrollingMap assets;

    // control variables
    LevelScreen board;
    /**
     * Brightness for the pulsing labels on the name entry screen. It moves 32 per frame and turns
     * at 205 or above, and at 50 or below, so from 100 it runs 132, 164, 196, 228, then back down
     * to 36 and up again.
     */
    int pulse = 100;
    byte pulseStep = 1;
    /**
     * Set by keyPressed and keyRepeated and cleared by keyReleased. Handlers that act once per
     * press clear it themselves, and play-state handlers leave it set so a held key acts on every
     * frame.
     */
    boolean keyPending = false;
    /**
     * When false, run leaves its loop and exits the application.
     */
    boolean running = true;

    /**
     * glow is both the RGB colour of the end message and, taken mod 4, the index into dx and dy.
     * wobble makes glow go up by a fixed step for 11 frames and down for 11. savedX and savedY
     * keep the map scroll position while the briefing image replaces it.
     */
    int wobble, savedX, savedY, glow;
    /**
     * 0 play, 1 idle while resources change, 2 title menu, 3 in-game menu, 4 and 6 end messages, 5
     * briefing, 7 logo, 8 name entry, 9 loading bar. Volatile, since run spins on it in states 1
     * and 9 while the next-level code, on the key thread, loads the level.
     */
    volatile byte state;

    // sound and vibration switches
    boolean[] options;

    // cheat codes
    boolean cheatArmed = false;
    boolean cheatUnlocked = false;
    /**
     * Position within the chosen sequence, from 0 to 3.
     */
    int cheatIndex;

    /**
     * Name typed on the entry screen, at most 10 characters.
     */
    String typedName = new String();

    /**
     * keyReleased sets this to -1. processKeys would read that as up, but keyPending is cleared at
     * the same moment, so the value is never acted on.
     */
    int lastKey;
    /**
     * scratch is a temporary: a text width in paint, and in run the state that was showing when an
     * end message expires.
     */
    int spare, scratch;

    // text jitter offsets
    int[] dx = {
        -1, 0, 1, 0
    };
    /**
     * With dx, four one-pixel offsets that make the end message jitter as glow changes.
     */
    int[] dy = {
        0, -1, 0, 1
    };

    Font font = null;
    String label = null;

    // name registration
    int cursorCol = 0;
    /**
     * Cursor in the 9 by 3 letter grid; cursorRow runs 0 to 2 and cursorCol 0 to 8.
     */
    int cursorRow = 0;
    /**
     * MIDP number-key codes are the character codes of the digits, so these bytes compare directly
     * with keyCode. Row 0 sets cheatUnlocked, and row 1 skips to the next level.
     */
    byte[][] cheatCodes = {
        {'3', '8', '8', '2'}, // unlock
        {'2', '0', '3', '4'} // next level
    };

    /**
     * Row of cheatCodes being matched, fixed by the first digit after pound.
     */
    byte cheatKind = -1;

    /**
     * Score table kept highest first; names[i] belongs to scores[i].
     */
    String[] names = new String[5];
    int[] scores = new int[5];

    // sound
    Sound sound = null;
    /**
     * Priority of the tone now playing, or 0 once it stops. playSound refuses any clip whose
     * priority is below this value.
     */
    int soundCounter;
    /**
     * Priority per clip index. While clip 0 plays the counter is 50, so clip 3 (5) is refused
     * because 50 > 5, but clip 1 (50) may cut in because 50 > 50 is false.
     */
    byte[] soundPriority = {
        50, 50, 10, 5, 25, 10
    };

    /**
     * 0 while a tone has been started and not reported stopped, 1 otherwise.
     */
    private volatile int soundBusy = 1;

    /**
     * soundId is the last clip started; soundStart is when clip 3 last started, used to keep it
     * from restarting.
     */
    int soundId;
    long soundStart;
    byte[][] soundClips = null;

    // constructor
    public MainCanvas(AirAdrenaline midlet) {
        this.midlet = midlet;
        DeviceControl.setLights(0, 100);

        // options[0] turns sound on and options[1] turns vibration on. The array must exist before
        // syncRecords fills it, and loadStrings must run first because the record store is named
        // by texts[0].
        options = new boolean[2];

        // read default strings from resource file
        loadStrings();

        // restore user settings and scores
        syncRecords(false, 7);

        menu = new MenuPanel(this);
        assets = new ScrollingMap();

        loadSounds();
        // State 1 keeps run from updating or drawing until a screen is ready. If the logo image
        // loads, the logo state starts with clip 0; otherwise run sees state 1 and loads the title
        // itself.
        state = 1;
        if (assets.loadBackground("/i_logo.png", true)) {
            playSound(0, false);
            state = 7;
        }
        elapsed = 0;
        new Thread(this).start();
    }

    // call menu control function
    void handleAction(int action) {
        // Action codes come from menu.update(). 1 saves settings, 10 starts a new game, 15
        // continues a saved game, 100 resumes play and 999 quits; any other value does nothing.
        switch (action) {
            case 1:
                // store settings
                syncRecords(true, 1);
                keyPending = false;
                break;

            case 10:
                // new game
                lives = 3;
                level = 1;
                score = 0;
                startLevel(level);
                keyPending = false;
                break;

            case 15:
                // continue saved game
                syncRecords(false, 2);
                startLevel(level);
                keyPending = false;
                break;

            case 100:
                // back to the game
                state = 0;
                keyPending = false;
                break;

            case 999:
                // quit game
                switch (state) {

                    // Setting state 1 before freeing resources stops the loop from touching the
                    // board while it is freed.
                    case 3:
                        // menu during play
                        state = 1;
                        releaseResources();
                        AirAdrenaline.exitApp();
                        break;
                    case 2:
                        // title menu
                        state = 1;
                        releaseResources();
                        AirAdrenaline.exitApp();
                        break;
                }
                keyPending = false;
                break;

        }
    }

    // run cycle
    public void run() {
        // The constructor leaves state 1 when there is no logo, so the title is loaded here on the
        // loop thread.
        if (state == 1) startLevel(0);

        while (running) {
            long time = System.currentTimeMillis();

            switch (state) {

                case 0:
                    // main game loop

                    // update front map
                    board.update();

                    // check for key press
                    processKeys();
                    break;

                case 2:
                case 3:
                    // menu

                    if (board.paused) {
                        // update front map
                        board.update();

                        // check for key press
                        processKeys();
                    }

                    // process menu navigation
                    if (keyPending) {
                        // The action code from the menu is handled only on a frame where a key is
                        // pending.
                        handleAction(menu.update());
                    }

                    break;

                // States 4 and 6 are the two end messages. When one expires, run chooses between
                // the score table, a reset to the title, and the next level.
                case 4:
                case 6:
                    // level end message
                    board.update();

                    // keep message for a while
                    if (elapsed - stamp > 1500) {

                        scratch = state;
                        state = 1;
                        releaseResources();

                        // game over?
                        if (level == 12 && scratch == 6 || scratch == 4) {

                            // Reloads the score table from the record before comparing.
                            syncRecords(false, 4);
                            int i;
                            // Finds the first rank whose score is lower than the current one. With
                            // the table 500, 400, 300, 200, 100, a score of 350 stops at i = 2,
                            // while a score of 100 runs to i = 5 because ties do not qualify.
                            for (i = 0; i < 5 && score <= scores[i]; i++);
                            if (i < 5) {
                                // within highest ranks
                                state = 1;
                                // State 1 covers the image load, and state 8 then opens name
                                // entry.
                                assets.loadBackground("/i_briefing.png", true);
                                state = 8;
                                break;
                            }

                            // not within highest ranks
                            level = 1;
                            lives = 3;
                            score = 0;
                            // Saving level 1, 3 lives and score 0 as progress means a later
                            // continue starts a fresh game.
                            syncRecords(true, 2);
                            startLevel(0);
                            break;
                        }
                        // Any other end message moves on to the next level.
                        startLevel(++level);
                    }
                    break;

                case 5:
                    // level briefing
                    while (state == 5) {
                        processKeys();
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                        }
                        repaint();
                    }
                    // Setting time 60 ms back skips the frame sleep and keeps the time spent in
                    // the briefing out of elapsed; only about one frame is added.
                    time = System.currentTimeMillis() - 60;
                    break;

                case 7:
                    processKeys();
                    // The logo gives way to the title after 500 ms.
                    if (elapsed > 500) startLevel(0);
                    break;

                case 8:
                    // name entry
                    processKeys();
                    break;

                // States 1 and 9 skip drawing and sleeping and spin until the thread that is
                // loading changes the state.
                default:
                    continue;
            }

            repaint();
            // serviceRepaints makes the frame finish painting before the frame time is measured.
            serviceRepaints();

            long delta = System.currentTimeMillis() - time;

            // Pads each frame to 60 ms; 45 ms of work is followed by a 15 ms sleep.
            if (delta < 60)
                try {
                    Thread.sleep(60 - delta);
                } catch (Exception e) {
                } // loop interval 60ms

            // increase elapsed time
            if (state != 3 && state != 5) elapsed += (System.currentTimeMillis() - time);
        }
        AirAdrenaline.exitApp();
    }

    // paint cycle
    protected void paint(Graphics g) {
        // directgraphics access
        directGraphics = DirectUtils.getDirectGraphics(g);

        switch (state) {

             case 0:
                // game graphics update
                assets.renderScrolledFrame();
                board.paint(g);
                break;

            case 2:
                // title menu

            case 3:
                // menu during play

                // game graphics update
                assets.renderScrolledFrame();
                board.paint(g);

                // Black bands over the top 35 rows and the 16 rows from y 112 make room for the
                // menu on the 128-pixel screen.
                g.setColor(0x0);
                g.fillRect(0, 0, 128, 35);
                g.fillRect(0, 35 + 77, 128, 16);
                menu.paint(g);
                break;

            case 4:
                // level end message
                assets.renderScrolledFrame();
                board.paint(g);
                g.setColor(glow);
                Font f = g.getFont();
                String s = texts[22];
                scratch = f.stringWidth(s);
                // Centred on 128 pixels: a text 60 wide starts at x 34, then the glow offset is
                // added.
                g.drawString(s, ((128 - scratch) >> 1) + dx[glow % 4], 35 + 29 + dy[glow % 4], Graphics.TOP | Graphics.LEFT);

                // From 0, eleven additions of 4883 bring glow to 53713, and eleven subtractions
                // bring it back.
                if (wobble++ >= 0) glow += 4883;
                else glow -= 4883;
                if (wobble > 10 || wobble < -10) wobble = -wobble;
                break;

            case 6:
                // level end message, depending on the level
                assets.renderScrolledFrame();
                board.paint(g);
                g.setColor(glow);
                f = g.getFont();
                // Level 12 shows message 23 and other levels message 24.
                if (level == 12) s = texts[23];
                else s = texts[24];
                scratch = f.stringWidth(s);
                g.drawString(s, ((128 - scratch) >> 1) + dx[glow % 4], 35 + 29 + dy[glow % 4], Graphics.TOP | Graphics.LEFT);

                if (wobble++ >= 0) glow += 394762;
                else glow -= 394762;
                if (wobble > 10 || wobble < -10) wobble = -wobble;
                break;

            case 5:
                // level briefing
                assets.drawScreen();
                board.paintSummary(g);
                break;

            case 7:
                // logo screen
                assets.drawScreen();
                break;

            case 8:
                // rankings screen
                assets.drawScreen();

                // The right label pulses in 255 - pulse and the left one in pulse, so one
                // brightens as the other fades; each sits on a black box.
                g.setFont(MenuPanel.smallFont);
                s = texts[46];
                int width = MenuPanel.smallFont.stringWidth(s);
                int height = MenuPanel.smallFont.getHeight();
                g.setColor(0);
                g.fillRect(128 - width - 7, 115 + (height >> 1), width, height);

                if (pulse >= 205 || pulse <= 50) {
                    pulseStep = (byte) -pulseStep;
                }
                pulse += pulseStep * 32;
                g.setColor(0, 255 - pulse, 0);
                g.drawString(s, 128 - width - 7, 115, Graphics.TOP | Graphics.LEFT);

                // label on the left
                s = texts[47];
                width = MenuPanel.smallFont.stringWidth(s);
                g.setColor(0);
                g.fillRect(8, 115 + (height >> 1), width, height);
                g.setColor(0, pulse, 0);
                g.drawString(s, 8, 115, Graphics.TOP | Graphics.LEFT);

                // display title
                s = texts[TEXT_RANKING];
                width = MenuPanel.smallFont.stringWidth(s);

                g.setColor(0, 255, 0);
                g.drawString(s, (128 - width) >> 1, 8, Graphics.TOP | Graphics.LEFT);

                // display subtitle
                s = texts[TEXT_RANKING + 1];
                g.drawString(s, ((128 - MenuPanel.smallFont.stringWidth(s)) >> 1), 30, Graphics.TOP | Graphics.LEFT);

                //---------------- display letter grid -----------------
                int sizeX = 9, sizeY = 3;
                int distX = 11;

                int x = 15;

                s = "5-Set";
                width = MenuPanel.smallFont.stringWidth(s);
                g.setColor(0);
                g.fillRect((128 - width) >> 1, 115 + (height >> 1), width, height);
                g.setColor(0, 255, 0);
                g.drawString(s, (128 - width) >> 1, 115, Graphics.TOP | Graphics.LEFT);

                int y = 35 + 29 + height;
                char c = (char) ('A' + cursorRow);

                g.setColor(0, 150, 0);
                for (int j = 0; j < sizeY; j++) {
                    for (int i = 0; i < sizeX; i++) {
                        // select colors
                        if (i == cursorCol && j == cursorRow) g.setColor(0, 255, 0);
                        else if (i == cursorCol || j == cursorRow) g.setColor(0, 180, 0);
                        else g.setColor(0, 80, 0);

                        // display char
                        c = (char) ('A' + i + j * sizeX);
                        s = "" + (c < '[' ? c : '.');
                        g.drawString(s, x + (i * distX), y + (j * height), Graphics.TOP | Graphics.LEFT);
                        c += sizeY;
                    }
                }

                // The typed name is centred above the grid in the title font, inside a box 3
                // pixels larger on every side.
                width = MenuPanel.titleFont.stringWidth(typedName);
                g.setFont(MenuPanel.titleFont);
                g.setColor(0, 255, 0);
                g.drawString(typedName, (128 - width) >> 1, y - 25, Graphics.TOP | Graphics.LEFT);
                g.drawRect(((128 - width) >> 1) - 3, y - 25 - 3, width + 6, MenuPanel.titleFont.getHeight() + 6);

                break;

             case 9:
                // display progress bar
                int w = 6, l = 104;
                g.setColor(0, 0, 0);
                g.fillRect((128 - l) >> 1, ((7 * (128 - w)) >> 3) - 5, l, w);
                g.setColor(0xFF, 0, 0);
                g.drawRect(((128 - l) >> 1), ((7 * (128 - w)) >> 3) - 5, l, w);
                g.setColor(50 + (progress * 2), 0, 0);
                g.fillRect(((128 - l) >> 1) + 2, ((7 * (128 - w)) >> 3) + 2 - 5, progress, w - 3);
                break;
        }
    }

    /**
     * Progress bar width in pixels, from 1 to 100.
     */
    int progress;

    public void startLevel(int level) {

        // Tests the field before it is overwritten below, so the bar state 9 is used unless the
        // current level is 0. Callers such as new game set level before the call.
        if (this.level == 0) state = 1;
        else state = 9;

        releaseResources();
        if (level > 0) {
            // Playable levels reset the display with true and the title backdrop with false.
            assets.resetDisplay(true);
        } else {
            assets.resetDisplay(false);
        }

        // The steps here take the bar from 1 to 30. Each addProgress repaints at once, which paint
        // shows in state 9.
        progress = 1;
        addProgress(2);

        this.level = level;

        // The old board is freed and garbage collected between steps to keep peak memory low while
        // the next level loads.
        if (board != null) {
            board.release();
            board = null;
            System.gc();
        }
        addProgress(2);
        assets.loadLevelData(this.level);
        System.gc();
        assets.prepareTileSet((byte) 2);
        System.gc();
        addProgress(25);
        board = new LevelScreen(this);
        System.gc();
        board.loadLevel(this.level);
        System.gc();

        if (this.level != 0) {

            // save progress
            if (this.level > 1) {
                syncRecords(true, 2);
            }
            // Keeps the scroll position before the briefing image replaces the display, so the
            // right softkey can restore it.
            savedX = assets.scrollPos;
            savedY = assets.verticalOffset;
            assets.loadBackground("/i_briefing.png", true);
            System.gc();
            state = 5;

            // extra life on odd levels above 2 and on the last level
            if ((this.level & 1) == 1 && this.level > 2 || this.level == 12) {
                lives++;
                board.page = board.pageCount + 1;
            }
            playSound(0, false);
        } else {
            // The title backdrop gets paused set, which lets run keep updating it behind the menu.
            board.paused = true;
            menu.setMenu(0);
            state = 2;
            System.gc();
        }
        // Clears elapsed and the pending key so the key that led here does not act on the new
        // screen.
        elapsed = 0;
        keyPending = false;
        System.gc();
    }

    /**
     * Clamps the bar at 100 and repaints at once, so progress shows while the caller is still
     * loading.
     */
    void addProgress(int inc) {

        progress += inc;
        if (progress > 100) progress = 100;

        repaint();
        serviceRepaints();
    }

    /**
     * Handles at most one stored key per frame. The negative codes are the arrow keys (-1 to -4)
     * and the two soft keys (-6, -7) as FullCanvas numbers them, each paired with its number-pad
     * key.
     */
    private void processKeys() {
        if (!keyPending) return;
        switch (state) {
            // On the logo a key does something only after 1000 ms, and then goes to the title.
            case 7:
                if (elapsed >= 1000) {
                    startLevel(0);
                    keyPending = false;
                }
                return;
        }

        switch (lastKey) {

            case -1:
            case Canvas.KEY_NUM2:
                switch (state) {
                    // up key
                    case 0:
                        board.pressUp();
                        break;

                    case 8:
                        // Rows wrap, so up from row 0 goes to row 2; columns wrap the same way
                        // between 0 and 8.
                        cursorRow = cursorRow > 0 ? cursorRow - 1 : 2;
                        keyPending = false;
                        break;
                }
                break;

            case -2:
            case Canvas.KEY_NUM8:
                switch (state) {
                    // down key
                    case 0:
                        board.pressDown();
                        break;

                    case 8:
                        cursorRow = (cursorRow + 1) % 3;
                        keyPending = false;
                        break;
                }
                break;

            case -3:
            case Canvas.KEY_NUM4:

                switch (state) {
                    // move left
                    case 0:
                        board.pressLeft();
                        break;

                    case 2:
                        // On the title, the left keys set LevelScreen.turning and the right keys
                        // clear it.
                        LevelScreen.turning = true;
                        break;

                    case 8:
                        cursorCol = cursorCol > 0 ? cursorCol - 1 : 8;
                        keyPending = false;
                        break;
                }
                break;

            case -4:
            case Canvas.KEY_NUM6:

                switch (state) {
                    // move right
                    case 0:
                        board.pressRight();
                        break;

                    case 2:
                        LevelScreen.turning = false;
                        break;


                    case 8:
                        cursorCol = (cursorCol + 1) % 9;
                        keyPending = false;
                        break;
                }
                break;

            case -6:

                switch (state) {
                    // softkey - open menu
                    case 0:
                        // Menu 6 is the in-game menu; state 3 also stops elapsed.
                        menu.setMenu(6);
                        state = 3;
                        keyPending = false;
                        break;


                    case 5:
                        // Pages cycle 1 to pageCount: with 3 pages, 1, 2, 3, 1. A page past the
                        // end also returns to 1.
                        board.page = board.page < board.pageCount ? board.page + 1 : 1;
                        keyPending = false;
                        break;

                    case 8:
                        // confirm name

                        if (typedName.length() > 0) {

                            // insert new score
                            int i;
                            // Same rank search as in run. Entries below the new rank shift down
                            // one place, the last entry drops off, and a tie is placed below the
                            // existing score.
                            for (i = 0; i < 5 && score <= scores[i]; i++);
                            if (i < 5) {
                                // within highest ranks - insert
                                for (int j = 4; j > i; j--) {
                                    scores[j] = scores[j - 1];
                                    names[j] = names[j - 1];
                                }
                                scores[i] = score;
                                names[i] = typedName;
                            }

                            // restart game
                            level = 1;
                            lives = 3;
                            score = 0;
                            // Flag 4 stores the updated table, and then the title loads.
                            syncRecords(true, 4);
                            startLevel(0);
                        }

                        break;
                }
                break;

            case -7:
                // softkey - show briefing or delete letter

                switch (state) {
                    // State 1 keeps the loop from updating the board while the briefing image
                    // loads over the map.
                    case 0:
                        state = 1;
                        savedX = assets.scrollPos;
                        savedY = assets.verticalOffset;
                        assets.loadBackground("/i_briefing.png", true);
                        state = 5;
                        keyPending = false;
                        break;

                    case 5:
                        state = 1;
                        // Clears a page past the end, then rebuilds the map display at the saved
                        // scroll position before play resumes.
                        if (board.page > board.pageCount) board.page = 1;
                        assets.resetDisplay(false);
                        assets.seekPosition(savedX, savedY, board.hero.cursor <= 0);
                        state = 0;
                        keyPending = false;
                        break;

                    case 8:
                        // Deletes the last letter and does nothing when the name is empty.
                        if (typedName.length() > 0) typedName = typedName.substring(0, typedName.length() - 1);
                        keyPending = false;
                        break;
                }
                break;

            // In play, 1 and 3 act like up; on the title they turn like 4 and 6.
            case Canvas.KEY_NUM1:
                switch (state) {
                    case 0:
                        board.pressUp();
                        break;

                    case 2:
                        LevelScreen.turning = true;
                        break;
                }

                break;

            case Canvas.KEY_NUM3:
                switch (state) {

                    case 0:
                        board.pressUp();
                        break;

                    case 2:
                        LevelScreen.turning = false;
                        break;
                }
                break;

            case Canvas.KEY_NUM7:
                switch (state) {

                    case 0:
                        // slow down
                        board.changeSpeed(false);
                        break;

                    case 2:
                        LevelScreen.turning = true;
                        break;
                }
                break;

            case Canvas.KEY_NUM9:
                switch (state) {
                    case 2:
                        LevelScreen.turning = false;
                        break;

                    case 0:
                        // slow down
                        board.changeSpeed(false);
                        break;

                }
                break;

            case Canvas.KEY_NUM0:
                switch (state) {
                    // fast fire
                    case 0:
                        // 0 fires with true and 5 with false.
                        board.fire(true);
                        break;
                }
                break;

            case Canvas.KEY_NUM5:
                switch (state) {
                    // slow fire
                    case 0:
                        board.fire(false);
                        break;

                    case 8:
                        // one more character
                        if (typedName.length() == 10) break;
                        // Same letter formula as the grid in paint, so the letter added matches
                        // the highlighted cell, '.' included.
                        char c = (char) ('A' + cursorCol + (cursorRow * 9));
                        c = c < '[' ? c : '.';
                        typedName += c;
                        keyPending = false;
                        break;
                }

                break;
        }
    }

    // store key pressed value

    protected void keyPressed(int keyCode) {

        // Pound arms a sequence. The next digit picks row 0 (starts with 3) or row 1 (starts with
        // 2), each later key must match the next digit, and any mismatch disarms. For example, #,
        // 3, 8, 8, 2 sets cheatUnlocked, and #, 2, 0, 3, 4 skips a level, going to the title after
        // level 12.
        if (cheatArmed) {
            if (cheatIndex == 0) {

                // intro code
                if (keyCode == cheatCodes[0][0]) {
                    cheatKind = 0;
                    cheatIndex++;

                } else if (keyCode == cheatCodes[1][0])  {
                    cheatKind = 1;
                    cheatIndex++;
                } else {
                    cheatArmed = false;
                }
            } else if (keyCode == cheatCodes[cheatKind][cheatIndex]) {
                if (cheatIndex == 3) {
                    cheatArmed = false;
                    switch (cheatKind) {

                        case 0:
                            // unlock cheats
                            cheatArmed = false;
                            cheatUnlocked = true;
                            break;

                        case 1:
                            // next level

                            if (level == 12) {
                                startLevel(0);
                                break;
                            }
                            startLevel(++level);
                            break;

                    }
                } else cheatIndex++;
            } else {
                cheatArmed = false;
            }
        } else if (keyCode == Canvas.KEY_POUND) {
            cheatArmed = true;
            cheatIndex = 0;
        } else {
            cheatArmed = false;
        }

        // Every key is also stored for processKeys, including the digits of a sequence.
        keyPending = true;
        lastKey = keyCode;
    }

    // routine for key release

    protected void keyReleased(int keyCode) {
        keyPending = false;
        lastKey = -1;
        if (state == 0) {
              // Releasing a key in play sets nextFire to 6, and releasing one in a menu clears the
              // menu delay.
              board.nextFire = 6;
        } else if (state == 3 || state == 2) {
            menu.delay = 0;
        }
        // Clip 3 plays only while a key is held, so releasing the key stops it and clears its
        // start time.
        if (sound.getState() == Sound.SOUND_PLAYING && soundId == 3) {
            sound.stop();
            soundStart = 0;
        }
    }

    // button repeated routine

    protected void keyRepeated(int keyCode) {
        keyPending = true;
        lastKey = keyCode;
    }

    // reset game resources

    void releaseResources() {
        if (assets != null) {
            while (!ScrollingMap.rendering || !ScrollingMap.scrolling);
            assets.releasePixels();
        }
        if (board != null) {
            while (!LevelScreen.painting || !LevelScreen.updating);
            board.release();
        }
        board = null;
        System.gc();
    }

    // read default strings from resource file

    public void loadStrings() {
        DataInputStream resourceReader = null;
        try {
            // sr.ini begins with a language count. Each language entry is a UTF id and an int
            // offset. The matching block holds a string count, the highest index, and then pairs
            // of an index and a UTF string.
            resourceReader = new DataInputStream(getClass().getResourceAsStream("/sr.ini"));

            String lang;
            if ((lang = System.getProperty("microedition.locale")) == null) lang = "";

            int n = 0, bytesRead = 4;
            int langN = resourceReader.readInt();
            int blockLen;

            for (;;) {
                String id = resourceReader.readUTF();
                blockLen = resourceReader.readInt();
                // Counts the bytes read so far: 4 for the count, and 4 plus a 2-byte length plus
                // the id characters per entry. With ids "de" then "en" and locale "en-US", this
                // reaches 12 and then 20, and the second id matches.
                bytesRead += 4 + id.length() + 2;
                n++;
                // Stops at the first id that begins the locale; otherwise it uses the last entry
                // read.
                if (n >= langN || lang.startsWith(id)) break;
            }
            // The offset counts from the start of the file, so the bytes already read are
            // subtracted before skipping.
            resourceReader.skip(blockLen - bytesRead);

            int size = resourceReader.readInt();
            int total = resourceReader.readInt();
            // Grows texts to hold index total and copies any strings already loaded.
            if (total > texts.length - 1) {
                String[] tmp = texts;
                texts = new String[total + 1];
                System.arraycopy(tmp, 0, texts, 0, tmp.length);
            }

            int id;
            for (int i = 0; i < size; i++) {
                id = resourceReader.readInt();
                texts[id] = resourceReader.readUTF();
            }

            resourceReader.close();
            resourceReader = null;
            System.gc();

        } catch (Exception e) {
            try { resourceReader.close(); } catch (Exception x) { }
            resourceReader = null;
            System.gc();
        }
    }

    // read or write info to recordManagement system

    boolean syncRecords(boolean write, int flags) {
        // Record 1 holds an option byte (bit 1 sound, bit 2 vibration), int score, byte level,
        // byte lives, five UTF names and five int scores. Flag 1 covers options, 2 progress and 4
        // the table. Flag 8 on write keeps the stored progress and returns true if the stored
        // score is 0 or less.
        boolean gameCompleted = false;
        RecordStore rmsAccess = null;
        try {
            rmsAccess = RecordStore.openRecordStore(texts[0], true);
            int numRecords = rmsAccess.getNumRecords();

            if (write) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                // The first write ignores flags. It turns both options on, fills the table with
                // defaults and stores score -1, level 1 and 3 lives.
                if (numRecords < 1) {
                    options[0] = true;
                    options[1] = true;

                    names[0] = "VLAD";
                    scores[0] = 500;
                    names[1] = "BILL";
                    scores[1] = 400;
                    names[2] = "JORGE";
                    scores[2] = 300;
                    names[3] = "ELVIS";
                    scores[3] = 200;
                    names[4] = "BULL";
                    scores[4] = 100;

                    byte b = 0;
                    if (options[0]) b = 1;
                    if (options[1]) b |= 2;

                    //------------------------------------
                    dos.writeByte(b);

                    //--------- score, level, lives

                    dos.writeInt(-1);
                    dos.writeByte(1);
                    dos.writeByte(3);
                    for (int i = 0; i < 10; i++) {
                        if (i < 5) dos.writeUTF(names[i]);
                        else dos.writeInt(scores[i - 5]);
                    }

                    // store record
                    byte[] b2 = baos.toByteArray();
                    rmsAccess.addRecord(b2, 0, b2.length);
                } else { // update existing records

                    // Each field is either taken from memory or copied from the old record. The
                    // reader moves past every field either way, so the later fields stay aligned.
                    byte[] b = rmsAccess.getRecord(1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(b);
                    DataInputStream dis = new DataInputStream(bais);

                    if ((flags & 1) != 0) {
                        byte bits = 0;
                        if (options[0]) bits = 1;
                        if (options[1]) bits |= 2;
                        dos.writeByte(bits);
                        dis.readByte();
                    } else dos.writeByte(dis.readByte());

                    if ((flags & 2) != 0) {
                        dos.writeInt(score);
                        dos.writeByte(level);
                        dos.writeByte(lives);
                        dis.readInt();
                        dis.readByte();
                        dis.readByte();
                    } else if ((flags & 8) != 0) {
                        int gameTime = dis.readInt();
                        dos.writeInt(gameTime);
                        dos.writeByte(dis.readByte());
                        dos.writeByte(dis.readByte());
                        if (gameTime <= 0) gameCompleted = true;
                    } else {
                        dos.writeInt(dis.readInt());
                        dos.writeByte(dis.readByte());
                        dos.writeByte(dis.readByte());
                    }

                    if ((flags & 4) != 0) {
                        for (int i = 0; i < 10; i++) {
                            if (i < 5) dos.writeUTF(names[i]);
                            else dos.writeInt(scores[i - 5]);
                        }
                    } else {
                        for (int i = 0; i < 10; i++) {
                            if (i < 5) dos.writeUTF(dis.readUTF());
                            else dos.writeInt(dis.readInt());
                        }
                    }

                    // store record
                    byte[] b2 = baos.toByteArray();
                    rmsAccess.setRecord(1, b2, 0, b2.length);
                }
            } else if (numRecords > 0) {
                byte[] b = rmsAccess.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);

                byte bvalue = dis.readByte();
                if ((flags & 1) != 0) {
                    options[0] = (bvalue & 1) != 0;
                    options[1] = (bvalue & 2) != 0;
                }
                // Fields not asked for are still read past so the table starts at the right place.
                if ((flags & 2) != 0) {
                    score = dis.readInt();
                    level = dis.readByte();
                    lives = dis.readByte();
                } else {
                    dis.readInt();
                    dis.readByte();
                    dis.readByte();
                }
                if ((flags & 4) != 0) {
                    for (int i = 0; i < 10; i++) {
                        if (i < 5) names[i] = dis.readUTF();
                        else scores[i - 5] = dis.readInt();
                    }
                }

            } else {
                // Reading an empty store first creates the default record, which also sets options
                // and the table in memory.
                syncRecords(true, 7);
            }

            rmsAccess.closeRecordStore();
            rmsAccess = null;
            System.gc();
        } catch (Exception e) {
            // Any failure closes the store and returns false, leaving fields as far as they were
            // read.
            try { rmsAccess.closeRecordStore(); } catch (Exception x) { }
        }
        return gameCompleted;
    }

    private synchronized void setSoundBusy(int v) {
        soundBusy = v;
    }


    public void soundStateChanged(Sound s, int state) {
        // Only a stop of this canvas's own Sound frees the channel and clears the priority.
        if (state == Sound.SOUND_STOPPED && sound == s) {
            setSoundBusy(1);
            soundCounter = 0;
        }
    }

    private void loadSounds() {
        try {
            // Sounds.bin has a clip count byte, then count + 1 little-endian 16-bit offsets, then
            // the clips in order.
            InputStream is = getClass().getResourceAsStream("/Sounds.bin");
            int cout = is.read();
            soundClips = new byte[cout][];
            byte[] index = new byte[(cout + 1) << 1];
            is.read(index);
            for (int i = 0; i < cout; i++) {
                // The size is the next offset minus this one, plus 2. Offsets 0x0010 and 0x0030
                // give 0x20 + 2 = 34 bytes.
                short soundSize = (short) (((index[(i + 1) * 2 + 1] << 8) + (index[(i + 1) * 2] & 0xFF)) - ((index[i * 2 + 1] << 8) + (index[i * 2] & 0xFF)) + 2);
                soundClips[i] = new byte[soundSize];
            }
            for (int i = 0; i < cout; i++) {
                is.read(soundClips[i]);
            }
            is.close();
            is = null;
            System.gc();
            // One Sound is created from clip 0 and reused by playSound through init. If anything
            // fails, loading stops without error.
            sound = new Sound(soundClips[0], Sound.FORMAT_TONE);
            sound.setSoundListener(this);
        } catch (Exception e) {
        }
    }

    void vibrate(int dur, long timeout) {
        // Vibrates only when the vibration option is on, and ignores device errors.
        if (options[1]) {
            try {
                DeviceControl.startVibra(dur, timeout);
            } catch (Exception e) {
            }
        }
    }

    public void playSound(int type, boolean loop) {
        int volume = 255;

        // Returns when sound is off or when the clip playing has a higher priority than this one.
        if (!options[0] || soundCounter > soundPriority[type]) return;

        try {
            if (soundBusy == 0) {
                // While clip 3 is playing, a new request for it within 500 ms of its start is
                // ignored, so a held fire key does not restart it every frame.
                if (soundId == 3 && type == 3 && System.currentTimeMillis() - soundStart < 500) return;
                sound.stop();
            }
            soundId = type;
            if (type == 3) soundStart = System.currentTimeMillis();
            sound.init(soundClips[type], Sound.FORMAT_TONE);
            sound.setGain(volume);
            // play(0) repeats until stopped and play(1) plays once.
            sound.play(loop ? 0 : 1);
            setSoundBusy(0);
            soundCounter = soundPriority[type];
        } catch (Exception e) {
            // A failed start leaves the channel marked free.
            setSoundBusy(1);
        }
    }
}
