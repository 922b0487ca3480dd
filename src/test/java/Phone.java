import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless runner, in-process, and presses its
 * keys as the phone sends them. Waits are bounded polls on the game's own state.
 */
public abstract class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    MIDlet midlet;
    MainCanvas canvas;
    int firstState;

    private static boolean emulatorStarted;

    /** A fresh MIDlet on an empty record store; the emulator starts once per test JVM. */
    @Before
    public void startPhone() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The game's static flags as a new VM has them.
        LevelScreen.painting = LevelScreen.updating = true;
        ScrollingMap.rendering = ScrollingMap.scrolling = true;
        LevelScreen.turning = false;
        if (!emulatorStarted) {
            emulatorStarted = true;
            Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "target/AirAdrenaline.jad",
                    "--appclassloader", "system", "AirAdrenaline"});
            attach(null);
            return;
        }
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore(stores[i]);
        launch();
    }

    @After
    public void stopPhone() throws Exception {
        if (canvas != null) canvas.running = false;
        if (MIDletBridge.getCurrentMIDlet() == midlet) midlet.notifyDestroyed();
        Thread.sleep(200);
    }

    /** Starts the MIDlet again in the same emulator, on the same record store. */
    void restart() throws Exception {
        stopPhone();
        launch();
    }

    private void launch() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach(midlet);
    }

    private void attach(MIDlet old) throws Exception {
        waitFor("the MIDlet's canvas", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m != old && Display.getDisplay(m).getCurrent() instanceof MainCanvas;
        }, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
        firstState = canvas.state;
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Holds a key until the game shows its effect, then lets it go; pressed again each second
     * without one, as a player would.
     */
    void press(int key, String what, BooleanSupplier effect) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!effect.getAsBoolean()) {
                assertTrue("timed out waiting for " + what + " after key " + key + " in state "
                        + canvas.state, System.currentTimeMillis() < end);
                canvas.keyPressed(key);
                long again = System.currentTimeMillis() + 1000;
                while (!effect.getAsBoolean() && System.currentTimeMillis() < again) Thread.sleep(5);
            }
        } finally {
            canvas.keyReleased(key);
        }
        Thread.sleep(30);
    }

    /** A short press, for keys whose effect the caller checks itself. */
    void tap(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(100);
        canvas.keyReleased(key);
        Thread.sleep(40);
    }

    void code(String digits) throws Exception {
        tap('#');
        for (int i = 0; i < digits.length(); i++) tap(digits.charAt(i));
    }

    /** The title menu, once a key can no longer be lost to the level load. */
    void title() throws Exception {
        waitFor("the title menu", () -> canvas.state == 2, 20000);
        // the level load clears a key pressed before it ends
        Thread.sleep(300);
    }

    /** New game from the title, through the briefing, into play on level 1. */
    void newGame() throws Exception {
        title();
        press(SOFT_LEFT, "the briefing", () -> canvas.state == 5);
        play();
    }

    /** Leaves the briefing for play. */
    void play() throws Exception {
        press(SOFT_RIGHT, "play", () -> canvas.state == 0);
    }

    LevelScreen board() {
        return canvas.board;
    }

    GameState hero() {
        return canvas.board.hero;
    }

    /** How many actors of this type the level holds. */
    int countOf(int type) {
        int n = 0;
        for (int i = 0; i < board().actorCount; i++) if (LevelScreen.actors[i].type == type) n++;
        return n;
    }

    int baseEnd() {
        return canvas.assets.segmentStart[0] + canvas.assets.segmentLength[0];
    }

    void takeOff() throws Exception {
        press(LEFT, "take-off", () -> hero().state == 9);
        waitFor("full speed", () -> hero().state == 10, 10000);
    }

    /** Holds the down key until the helicopter flies into the ground. */
    void crash() throws Exception {
        canvas.keyPressed(DOWN);
        try {
            waitFor("the crash", () -> hero().state == 4, 20000);
        } finally {
            canvas.keyReleased(DOWN);
        }
    }

    /** A new game on its last life with this score, ended by a crash. */
    void gameOverWith(int score) throws Exception {
        newGame();
        canvas.lives = 1;
        canvas.score = score;
        takeOff();
        crash();
        waitFor("game over", () -> canvas.state == 4, 5000);
    }

    /** Climbs with the up key until the helicopter is at or above y. */
    void climbTo(int y) throws Exception {
        press(UP, "level flight", () -> hero().state == 1);
        press(UP, "the climb to " + y, () -> hero().y <= y);
    }

    /** Parks the game loop (state 1) so that a test can step the level itself. */
    void freeze() throws Exception {
        canvas.state = 1;
        Thread.sleep(200);
    }

    /** A private field of the game's, read as it stands. */
    static Object get(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object call(Object target, String name, Class<?> type, Object arg) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(target, arg);
    }

    /** The strings one paint of the canvas draws. */
    List<String> painted() {
        TextGraphics g = new TextGraphics();
        canvas.paint(g);
        return g.strings;
    }

    /** The emulator's own graphics on an off-screen image, keeping the texts and fill colours. */
    static class TextGraphics extends J2SEDisplayGraphics {
        final List<String> strings = new ArrayList<String>();
        final List<Integer> fills = new ArrayList<Integer>();

        TextGraphics() {
            super(screen(), null);
        }

        private static Graphics2D screen() {
            Graphics2D g = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB).createGraphics();
            g.setClip(0, 0, 128, 128);
            return g;
        }

        public void drawString(String s, int x, int y, int anchor) {
            strings.add(s);
            super.drawString(s, x, y, anchor);
        }

        public void fillRect(int x, int y, int w, int h) {
            fills.add(getColor());
            super.fillRect(x, y, w, h);
        }
    }
}
