/*
 * Checks finer rules of the game by calling into it directly and by pressing keys. The rules cover
 * ranking, the menu with a saved game, syncRecords' flags, string fallback, sound priority, level
 * goals, the landing window, damage, collisions with objects on the hills, sparks, sheet loading,
 * guard deaths, bomb entries, the collision map and sprite sheets. Many tests call freeze() to
 * park the game loop in state 1 and then run update() or other methods themselves, so ticks happen
 * only when the test asks. syncRecords takes true to write or false to read, and bits 1, 2 and 4
 * select options, the saved game and the scores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on, where a fault would reach the player. */
public class RulesTest extends Phone {

    /** The level 1 briefing: the level is loaded and the game loop leaves it alone. */
    void briefing() throws Exception {
        title();
        press(SOFT_LEFT, "the briefing", () -> canvas.state == 5);
    }

    @Test
    public void aScoreEqualToTheFifthDoesNotRank() throws Exception {
        // 100 only equals the fifth best, so the game skips name entry and resets to level 1 with
        // score 0.
        gameOverWith(100);
        waitFor("the title, without name entry", () -> canvas.state == 2, 10000);
        canvas.syncRecords(false, 6);
        assertEquals(100, canvas.scores[4]);
        // The fifth entry keeps its default name and score.
        assertEquals("BULL", canvas.names[4]);
        assertEquals(1, canvas.level);
        assertEquals(0, canvas.score);
    }

    @Test
    public void aSavedGameAddsContinueAndShiftsTheActions() throws Exception {
        title();
        // With no saved game, the first seven items are 0 to 6 in order.
        assertArrayEquals(new short[] {0, 1, 2, 3, 4, 5, 6}, java.util.Arrays.copyOf(canvas.menu.items, 7));
        canvas.score = 50;
        canvas.level = 4;
        // Flag 2 writes only the saved game, with score 50 and level 4.
        canvas.syncRecords(true, 2);
        restart();
        title();
        assertEquals(8, canvas.menu.itemsCount);
        // Item 7 goes in at index 2, and every later item moves down one place.
        assertArrayEquals(new short[] {0, 1, 7, 2, 3, 4, 5, 6}, java.util.Arrays.copyOf(canvas.menu.items, 8));
        for (int i = 1; i <= 2; i++) {
            int item = i;
            press(DOWN, "item " + i, () -> canvas.menu.selectedItemId == item);
        }
        // With continue listed, best scores is reached after two DOWNs instead of one.
        press(SOFT_LEFT, "best scores, two down with continue listed", () -> canvas.menu.menuId == 2);
        press(SOFT_RIGHT, "the main menu", () -> canvas.menu.menuId == 0);
        press(SOFT_LEFT, "new game on the first item", () -> canvas.state == 5);
        // The first item is still new game, so level 4 is not loaded.
        assertEquals(1, canvas.level);
    }

    @Test
    public void syncRecordsWritesOnlyTheFlaggedFields() throws Exception {
        title();
        canvas.options[0] = false;
        canvas.score = 70;
        canvas.level = 5;
        canvas.lives = 2;
        canvas.names[0] = "ANN";
        // Every field is changed but only flag 1, the options, is written.
        canvas.syncRecords(true, 1);
        restart();
        title();
        canvas.syncRecords(false, 7);
        assertFalse("options written", canvas.options[0]);
        // Reading all three back gives the written sound flag together with the default level 1
        // and the default top name "VLAD".
        assertEquals("game not written", 1, canvas.level);
        assertEquals("scores not written", "VLAD", canvas.names[0]);
        canvas.score = 70;
        canvas.level = 5;
        canvas.lives = 2;
        canvas.options[0] = true;
        // options[0] is true in memory, but flag 2 does not write options, so the stored false
        // should survive.
        canvas.syncRecords(true, 2);
        canvas.names[0] = "ANN";
        canvas.syncRecords(true, 4);
        // The memory is cleared so that the read of all three flags has to bring back every stored
        // value.
        canvas.score = 0;
        canvas.level = 1;
        canvas.names[0] = null;
        canvas.syncRecords(false, 7);
        assertFalse("options kept", canvas.options[0]);
        assertEquals(70, canvas.score);
        assertEquals(5, canvas.level);
        assertEquals(2, canvas.lives);
        assertEquals("ANN", canvas.names[0]);
        // scores[0] keeps 500, since only the name of that entry was changed.
        assertEquals(500, canvas.scores[0]);
    }

    @Test
    public void stringsFallBackToTheLastLanguage() throws Exception {
        title();
        String title = canvas.texts[0];
        String old = System.getProperty("microedition.locale");
        try {
            System.setProperty("microedition.locale", "xx-XX");
            // The texts are emptied so the assertions can only pass if loadStrings() refills them
            // under the unknown locale.
            canvas.texts = new String[0];
            canvas.loadStrings();
            assertEquals(title, canvas.texts[0]);
            // The fallback must give the same title string as before and all 87 entries.
            assertEquals(87, canvas.texts.length);
        } finally {
            if (old == null) System.clearProperty("microedition.locale");
            else System.setProperty("microedition.locale", old);
        }
    }

    @Test
    public void aLowerPrioritySoundWaitsAndAHigherOneInterrupts() throws Exception {
        title();
        canvas.options[0] = true;
        // Sound must be on for any clip to start.
        canvas.playSound(2, false);
        assertEquals(2, canvas.soundId);
        canvas.playSound(3, true);
        // Sound 3, passed true, waits while 2 plays, and sound 4 replaces it.
        assertEquals("guns wait for the explosion", 2, canvas.soundId);
        canvas.playSound(4, false);
        assertEquals("the bomb interrupts", 4, canvas.soundId);
        waitFor("the clip's end", () -> canvas.soundCounter == 0, 3000);
        // With soundCounter back at 0, sound 3 starts at once.
        canvas.playSound(3, true);
        assertEquals(3, canvas.soundId);
        canvas.options[0] = false;
        // With sound off, the request is ignored and soundId stays 3.
        canvas.playSound(0, false);
        assertEquals("sound off", 3, canvas.soundId);
    }

    @Test
    public void goalsNeedEveryGroupAndEveryStructure() throws Exception {
        briefing();
        code("2034");
        waitFor("level 2", () -> canvas.level == 2 && canvas.state == 5, 10000);
        code("2034");
        waitFor("level 3", () -> canvas.level == 3 && canvas.state == 5, 10000);
        LevelScreen board = board();
        assertFalse(board.goalsMet());
        // Filling group 2 alone does not meet the goals.
        board.collected[2] = board.goalCounts[2];
        assertFalse("a group still open", board.goalsMet());
        // Destroying every actor of types 1 to 6 from index 1 on meets them, and emptying group 2
        // again breaks them.
        for (int i = 1; i < board.actorCount; i++) {
            if (LevelScreen.actors[i].type >= 1 && LevelScreen.actors[i].type <= 6) board.destroy(i);
        }
        assertTrue(board.goalsMet());
        board.collected[2] = 0;
        assertFalse("a structure still open", board.goalsMet());
    }

    /** Puts the descending helicopter over the base and runs four ticks. */
    int landingFrom(int x, int cursor, int y) throws Exception {
        GameState hero = hero();
        // State 10 is descent, and the private speed is set to 3 for the approach.
        hero.state = 10;
        hero.score = 1;
        hero.cursor = cursor;
        hero.y = y;
        hero.x = x;
        set(board(), "speed", 3);
        // Four ticks are enough to land if the place and heading allow it, and the state that
        // results is returned.
        for (int i = 0; i < 4; i++) board().update();
        return hero.state;
    }

    @Test
    public void landingOnlyFromTheRightOverThePad() throws Exception {
        newGame();
        freeze();
        int end = baseEnd();
        // A cursor of -1, facing left, at end - 100 and y 90 lands (state 11), and each assertion
        // after changes one thing.
        assertEquals(11, landingFrom(end - 100, -1, 90));
        assertEquals("past the window", 10, landingFrom(end - 160, -1, 90));
        assertEquals("moving right", 10, landingFrom(end - 100, 1, 90));
        assertEquals("above the deck", 10, landingFrom(end - 100, -1, 60));
        board().destroyed[0] = true;
        // With the base destroyed, even the good approach stays in descent.
        assertEquals("the base destroyed", 10, landingFrom(end - 100, -1, 90));
    }

    @Test
    public void damageSparesTheDyingAndTheCheatAndKillsAtZero() throws Exception {
        newGame();
        freeze();
        LevelScreen board = board();
        call(board, "damageHero", byte.class, (byte) 6);
        call(board, "damageHero", byte.class, (byte) 7);
        call(board, "damageHero", byte.class, (byte) 8);
        // Damage kinds 6, 7 and 8 together take 19 of the 100 hull points.
        assertEquals(81, get(board, "hullPoints"));
        canvas.cheatUnlocked = true;
        call(board, "damageHero", byte.class, (byte) 7);
        // With the cheat on, the hull is unchanged.
        assertEquals(81, get(board, "hullPoints"));
        canvas.cheatUnlocked = false;
        set(board, "hullPoints", 5);
        // freeze() left the state at 1, so play (state 0) is restored before the killing hit.
        canvas.state = 0;
        call(board, "damageHero", byte.class, (byte) 6);
        // 5 hull points do not survive a kind 6 hit, so the hero goes to state 4 and a life is
        // lost.
        assertEquals("dying", 4, hero().state);
        assertEquals(2, canvas.lives);
        call(board, "damageHero", byte.class, (byte) 7);
        // A hit on a dying helicopter costs no further life.
        assertEquals("no damage while dying", 2, canvas.lives);
    }

    @Test
    public void shotsAndTheHelicopterBreakObjectsOnTheHills() throws Exception {
        newGame();
        freeze();
        LevelScreen board = board();
        int slot = 0;
        board.firstSlot = 0;
        // Clearing bit 0 marks slot 0 as whole, and breaking it sets the bit again.
        board.slotState[slot] &= ~1;
        // The type 50 shot is spawned 2 pixels inside the slot and made the only active actor.
        int shot = board.spawnActor((byte) 50, false, board.slots[0][slot] + 2, board.slots[1][slot] + 2, -1);
        board.activeList[0] = (short) shot;
        board.activeCount = 1;
        board.collideWithSlots();
        assertEquals("broken by the missile", 1, board.slotState[slot] & 1);
        // The missile turns into type 18 when it breaks the object.
        assertEquals("the missile ends", 18, LevelScreen.actors[shot].type);
        int other = slot + 1;
        board.slotState[other] &= ~1;
        hero().phase = 11;
        hero().offset = 0;
        // The hero in level flight (phase 11) is placed 6 to the right of slot 1 and 3 above it,
        // and activeList[0] = 0 puts the hero in the check.
        hero().x = board.slots[0][other] + 6;
        hero().y = board.slots[1][other] - 3;
        board.activeList[0] = 0;
        board.collideWithSlots();
        assertEquals("broken by the crash", 1, board.slotState[other] & 1);
        assertEquals("the helicopter goes down", 4, hero().state);
    }

    @Test
    public void bulletsStrikingAHillLeaveASparkOnLevelOne() throws Exception {
        newGame();
        freeze();
        LevelScreen board = board();
        // One bullet starts 40 to the right of spriteStart[0] at y 110, falling 4 per step from
        // the current tick.
        board.bulletX[0] = canvas.assets.spriteStart[0] + 40;
        board.bulletY[0] = 110;
        board.bulletDx[0] = 0;
        board.bulletDy[0] = 4;
        board.bulletTime[0] = board.tick;
        board.bulletCount = 1;
        board.update();
        board.update();
        // Two updates leave exactly one spark, an actor of type 20.
        assertEquals(1, countOf(20));
    }

    @Test
    public void everyLevelLoadsTheSheetsOfWhatCanAppearInIt() throws Exception {
        briefing();
        for (int level = 1; level <= 12; level++) {
            // Each of the 12 levels is started straight into its briefing.
            canvas.startLevel(level);
            assertEquals(5, canvas.state);
            LevelScreen board = board();
            assertTrue("level " + level + " has targets", board.pageCount > 1);
            for (int i = 0; i < board.actorCount; i++) {
                int type = LevelScreen.actors[i].type;
                // Type 99 marks a free entry that needs no sheet, and every other type must have
                // its sheet.
                if (type != 99) assertTrue("level " + level + " sheet " + type, board.sprites[type] != null);
            }
            for (int s = 1; s < canvas.assets.segmentCount; s++) {
                // Any segment of type 1 needs sheet 8 loaded.
                if (canvas.assets.segmentType[s] == 1) assertTrue("level " + level + " guard", board.sprites[8] != null);
            }
        }
    }

    @Test
    public void aDeathBesideAGuardRestartsTheLevel() throws Exception {
        briefing();
        canvas.startLevel(6);
        freeze();
        LevelScreen board = board();
        short[] guards = (short[]) get(board, "guards");
        while (LevelScreen.actors[guards[0]].type != 8) board.update();
        GameState guard = LevelScreen.actors[guards[0]];
        // chasing, and on screen in the last paint
        guard.state = 1;
        guard.onScreen = true;
        hero().state = 12;
        // Hero state 12 with startTime 40 ticks back is the wait after a death.
        hero().startTime = board.tick - 40;
        // the wait ends on a tick that runs the collisions
        board.tick |= 3;
        board.update();
        assertEquals("back on the base", 2, hero().state);
    }

    @Test
    public void aBombWithEveryExtraEntryInUseIsNotDropped() throws Exception {
        newGame();
        takeOff();
        freeze();
        LevelScreen board = board();
        board.weaponIndex = 2;
        hero().startTime = board.tick - 40;
        // Giving every free type 99 entry type 17 leaves no entry for the bomb.
        for (int i = 0; i < board.actorCount; i++) {
            if (LevelScreen.actors[i].type == 99) LevelScreen.actors[i].type = 17;
        }
        board.fire(true);
        // With weapon 2 selected, fire(true) adds no actor of type 14.
        assertEquals(0, countOf(14));
    }

    @Test
    public void aSegmentEndingInsideACellStillFillsIt() throws Exception {
        briefing();
        ScrollingMap map = canvas.assets;
        // level 1 reaches furthest with the base, segment 0
        map.segmentLength[0] += 4;
        // the hills' cell data is freed once built
        map.spriteCount = 0;
        int end = map.segmentStart[0] + map.segmentLength[0];
        // The map is built up to the new end, and the last pixel before it must be solid.
        call(map, "buildCollisionMap", int.class, end);
        assertTrue(map.hasSolidAt(end - 1));
    }

    @Test
    public void sheetsFromNineOnReadTheEntryBefore() {
        // Indexes 0 and 7 read their own entries, and 9, 10 and 24 show the counts for sheets from
        // nine on.
        assertEquals("helicopter", 36, new SpriteSheet((byte) 0).nFrames);
        assertEquals("gun head", 4, new SpriteSheet((byte) 7).nFrames);
        SpriteSheet bomber = new SpriteSheet((byte) 9);
        assertEquals(1, bomber.nFrames);
        assertEquals(40, bomber.width);
        assertEquals("gate", 6, new SpriteSheet((byte) 10).nFrames);
        assertEquals("structure icons", 3, new SpriteSheet((byte) 24).nFrames);
    }
}
