/*
 * Plays the game through the emulator, one test per job a player meets: the logo and title, the
 * menus, the briefing, flight, weapons, combat, troops, finishing a level, saving, high scores,
 * options, help texts, continue, pause, codes and exit. Each test begins on a fresh MIDlet from
 * Phone's setup and reaches its starting point through helpers such as title() or newGame(). It
 * then presses keys and waits on the game's own fields, asserting on state numbers, counters and
 * the strings one paint draws. Some tests set fields, call destroy() or read private fields by
 * reflection. restart() keeps the record store, so the saving tests restart and read the values
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job the game does, played through its keys. */
public class JobsTest extends Phone {

    @Test
    public void startShowsTheLogoThenThePanningTitleMenu() throws Exception {
        // firstState is canvas.state as it was when the canvas first became current, so this
        // checks the logo state 7 ran before the title state 2.
        assertEquals("logo first", 7, firstState);
        title();
        assertEquals(0, canvas.menu.menuId);
        assertEquals(0, canvas.level);
        // The level board sits paused behind the title menu.
        assertTrue(board().paused);
        assertTrue(painted().contains(canvas.texts[0]));
        // The test presses no key here, so a change of scrollPos within 5 s can only come from the
        // title's own panning.
        int pos = canvas.assets.scrollPos;
        waitFor("the title to pan", () -> canvas.assets.scrollPos != pos, 5000);
    }

    @Test
    public void mainMenuMovesSelectsAndGoesBack() throws Exception {
        title();
        press(DOWN, "the second item", () -> canvas.menu.selectedItemId == 1);
        press(SOFT_LEFT, "best scores", () -> canvas.menu.menuId == 2);
        press(SOFT_RIGHT, "back to the main menu", () -> canvas.menu.menuId == 0);
        // '2', '8' and '5' do the same as up, down and select.
        press('2', "the first item", () -> canvas.menu.selectedItemId == 0);
        press('8', "the second item", () -> canvas.menu.selectedItemId == 1);
        press('5', "best scores by 5", () -> canvas.menu.menuId == 2);
    }

    @Test
    public void newGameShowsTheBriefingPagesThenPlays() throws Exception {
        title();
        press(SOFT_LEFT, "the briefing", () -> canvas.state == 5);
        assertEquals(1, canvas.level);
        // SOFT_LEFT steps through the two pages and wraps from page 2 back to page 1.
        assertEquals(2, board().pageCount);
        assertTrue(painted().contains(canvas.texts[26]));
        press(SOFT_LEFT, "the summary page", () -> board().page == 2);
        List<String> summary = painted();
        assertTrue(summary.contains(canvas.texts[27]));
        // The summary must hold this exact string: text 36, a space, then the level number.
        assertTrue(summary.contains(canvas.texts[36] + " 1"));
        assertTrue(summary.contains(canvas.texts[10]));
        press(SOFT_LEFT, "the first page again", () -> board().page == 1);
        play();
        assertEquals("standing on the base", 2, hero().state);
        // The hero starts 40 pixels left of the base's end, where baseEnd() is segmentStart[0]
        // plus segmentLength[0].
        assertEquals(baseEnd() - 40, hero().x);
    }

    @Test
    public void flyingTakesOffClimbsTurnsAndDives() throws Exception {
        newGame();
        takeOff();
        // A cursor of -1 means the helicopter faces left after take-off, and the private speed
        // field reads 6.
        assertEquals(-1, hero().cursor);
        assertEquals(6, get(board(), "speed"));
        int y = hero().y;
        climbTo(50);
        // y shrinks as the helicopter climbs, so y < start - 30 means it rose by more than 30
        // pixels.
        assertTrue("climbed", hero().y < y - 30);
        press(RIGHT, "the turn to the right", () -> hero().cursor > 0);
        // A turn starts when cursor goes positive and ends when the state returns to 1 with offset
        // 8192.
        waitFor("the end of the turn", () -> hero().state == 1 && hero().offset == 8192, 5000);
        int x = hero().x;
        waitFor("flight to the right", () -> hero().x > x + 30, 5000);
        // Screen x is world x minus scrollPos, and 128 is the width of the screen TextGraphics
        // draws on.
        int screenX = hero().x - canvas.assets.scrollPos;
        assertTrue("the view follows", screenX > 0 && screenX < 128);
        press('7', "slowing down", () -> ((Integer) get(board(), "speed")) < 6);
        // The first DOWN gives descent (state 10) and the second gives the dive, phase 16 or more
        // in state 1.
        press(DOWN, "descent", () -> hero().state == 10);
        press(DOWN, "the dive", () -> hero().state == 1 && hero().phase >= 16);
        int dive = hero().y;
        waitFor("going down", () -> hero().y > dive + 3, 5000);
        climbTo(40);
        waitFor("level flight", () -> hero().phase == 11, 3000);
        // dive turn: down at the turn's phase 9
        press(LEFT, "a turn", () -> hero().state == 5);
        // DOWN only turns a turn into a dive turn (state 8) while the turn is at phase 9.
        waitFor("phase 9", () -> hero().phase == 9, 2000);
        press(DOWN, "the dive turn", () -> hero().state == 8);
        waitFor("the dive turn's end", () -> hero().state == 1, 5000);
        // After the left turn and dive turn end, the helicopter faces left again.
        assertEquals(-1, hero().cursor);
        // leaving the zone warns
        board().messageKind = -1;
        // messageKind was cleared to -1 so that only a fresh warning can set it to 3, and x is put
        // 2 beyond hero().frame.
        hero().x = hero().frame + 2;
        waitFor("the warning", () -> board().messageKind == 3, 3000);
    }

    @Test
    public void weaponsFireWithAmmoCooldownAndCycleOnTheGround() throws Exception {
        newGame();
        assertEquals("play starts on weapon 1", 1, board().weaponIndex);
        // On the ground '5' cycles the weapon 1, 0, 2, 1, and the reserve reads 3 for weapon 0 and
        // 30 for weapon 1.
        press('5', "weapon 0", () -> board().weaponIndex == 0);
        waitFor("troop ammo", () -> Integer.valueOf(3).equals(get(board(), "reserve")), 3000);
        press('5', "weapon 2", () -> board().weaponIndex == 2);
        press('5', "weapon 1", () -> board().weaponIndex == 1);
        waitFor("full ammo", () -> Integer.valueOf(30).equals(get(board(), "reserve")), 5000);
        takeOff();
        climbTo(60);
        // Once airborne, '5' fires the guns instead of changing the weapon.
        press('5', "guns", () -> board().bulletCount > 0);
        assertTrue("the muzzle flash", board().muzzleFlash);
        // '0' fires weapon 1, taking the reserve from 30 to 29 and adding an actor of type 15.
        press('0', "a missile", () -> ((Integer) get(board(), "reserve")) == 29);
        assertTrue(countOf(15) > 0);
        tap('0');
        // A second tap within the cooldown fires nothing, and after 1.5 s the next missile takes
        // the reserve to 28.
        assertEquals("cooldown", 29, get(board(), "reserve"));
        Thread.sleep(1500);
        press('0', "the next missile", () -> ((Integer) get(board(), "reserve")) == 28);
        TextGraphics hud = new TextGraphics();
        // TextGraphics records the colour of every fillRect, so the three bars show up as their
        // colours.
        canvas.paint(hud);
        assertTrue("energy bars", hud.fills.contains(10944733));
        assertTrue("speed bars", hud.fills.contains(2373869));
        assertTrue("hull bars", hud.fills.contains(116038));
    }

    @Test
    public void aHitDestroysAnEnemyAndDeathCostsALife() throws Exception {
        newGame();
        takeOff();
        climbTo(55);
        GameState target = LevelScreen.actors[5];
        assertEquals("the first target from the base", 1, target.type);
        // The helicopter flies left, so it waits until x is at most the target's x plus half its
        // sprite width plus 60.
        int aim = target.x + board().sprites[1].width / 2 + 60;
        waitFor("the target in range", () -> hero().x <= aim, 20000);
        tap('0');
        waitFor("the target destroyed", () -> target.state == 4, 5000);
        assertEquals(3, canvas.score);
        // The hit gives 3 points and one tally in counts[0][0].
        assertEquals(1, board().counts[0][0]);
        crash();
        // Lives drop from 3 to 2, and the helicopter restarts standing on the base 40 left of its
        // end at y 90.
        waitFor("a life lost", () -> canvas.lives == 2, 2000);
        waitFor("the restart at the base", () -> hero().state == 2, 10000);
        assertEquals(baseEnd() - 40, hero().x);
        assertEquals(90, hero().y);
    }

    @Test
    public void troopsTakeAStructure() throws Exception {
        title();
        press(SOFT_LEFT, "the briefing", () -> canvas.state == 5);
        // code() taps '#' and then the digits, and "2034" skips to the next level's briefing.
        code("2034");
        waitFor("level 2", () -> canvas.level == 2 && canvas.state == 5, 10000);
        code("2034");
        waitFor("level 3", () -> canvas.level == 3 && canvas.state == 5, 10000);
        play();
        // Level 3 counts one goal in group 2, the group that collected[2] is checked against
        // below.
        assertEquals(1, board().goalCounts[2]);
        press('5', "troops", () -> board().weaponIndex == 0);
        takeOff();
        climbTo(55);
        int end = canvas.assets.segmentStart[1] + canvas.assets.segmentLength[1];
        // The drop point is 130 pixels past the end of segment 1, reached while flying left.
        waitFor("the drop point", () -> hero().x <= end + 130, 20000);
        press('0', "the drop", () -> countOf(15) > 0);
        // The dropped type 15 actor gives way to troops of type 21, and then destroyed[1] is set.
        waitFor("troops on the ground", () -> countOf(21) > 0, 5000);
        waitFor("the structure taken", () -> board().destroyed[1], 5000);
        assertEquals(1, board().collected[2]);
        waitFor("25 for the structure, 15 for its gun head going down with it", () -> canvas.score == 40, 3000);
    }

    @Test
    public void meetingTheGoalsAndLandingEndsTheLevel() throws Exception {
        newGame();
        // Every actor of types 1 to 6 from index 2 on is destroyed before take-off, and actor 1 is
        // destroyed once airborne.
        for (int i = 2; i < board().actorCount; i++) {
            if (LevelScreen.actors[i].type >= 1 && LevelScreen.actors[i].type <= 6) board().destroy(i);
        }
        takeOff();
        climbTo(60);
        board().destroy(1);
        assertTrue(board().goalsMet());
        // The helicopter turns right, flies 250 past the base's end, and turns back so that it
        // lands facing left.
        press(RIGHT, "the turn", () -> hero().cursor > 0);
        waitFor("level flight", () -> hero().state == 1, 5000);
        waitFor("past the base", () -> hero().x > baseEnd() + 250, 20000);
        press(LEFT, "the turn back", () -> hero().cursor < 0);
        waitFor("level flight", () -> hero().state == 1, 5000);
        // Three taps of '7' lower the speed for the approach.
        tap('7');
        tap('7');
        tap('7');
        press(DOWN, "descent", () -> hero().state == 10);
        press(DOWN, "the dive", () -> hero().phase >= 16);
        // It dives to y 82 or lower, levels out, and descends again only within 40 of the base's
        // end.
        waitFor("approach height", () -> hero().y >= 82, 10000);
        press(UP, "level flight", () -> hero().phase == 11);
        waitFor("the base's end", () -> hero().x <= baseEnd() + 40, 20000);
        press(DOWN, "descent", () -> hero().state == 10);
        waitFor("the landing", () -> hero().state == 11, 20000);
        // State 6 shows text 24, then the game moves on to the level 2 briefing and saves it.
        waitFor("level complete", () -> canvas.state == 6, 20000);
        assertTrue(painted().contains(canvas.texts[24]));
        waitFor("the next briefing", () -> canvas.state == 5 && canvas.level == 2, 10000);
        assertEquals("saved at level 2", 2, savedRecord()[1]);
        assertEquals(canvas.score, savedRecord()[0]);
    }

    /** score, level and lives as the record store holds them. */
    int[] savedRecord() throws Exception {
        // The store is named by texts[0], and record 1 holds the saved game.
        RecordStore rs = RecordStore.openRecordStore(canvas.texts[0], false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // The leading byte is the options flag byte that the exit test reads.
        in.readByte();
        return new int[] {in.readInt(), in.readByte(), in.readByte()};
    }

    @Test
    public void gameOverWithARankingScoreStoresTheName() throws Exception {
        gameOverWith(350);
        assertTrue(painted().contains(canvas.texts[22]));
        waitFor("name entry", () -> canvas.state == 8, 10000);
        // Column 1 of row 0 is B and column 1 of row 1 is K, so the grid runs nine letters to a
        // row.
        press(RIGHT, "column B", () -> canvas.cursorCol == 1);
        press('5', "B", () -> canvas.typedName.equals("B"));
        press(DOWN, "row J", () -> canvas.cursorRow == 1);
        press('5', "K", () -> canvas.typedName.equals("BK"));
        press('5', "K again", () -> canvas.typedName.equals("BKK"));
        // SOFT_RIGHT deletes the last letter, and SOFT_LEFT then stores the name and returns to
        // the title (state 2).
        press(SOFT_RIGHT, "a letter deleted", () -> canvas.typedName.equals("BK"));
        press(SOFT_LEFT, "the title", () -> canvas.state == 2);
        restart();
        title();
        // A false first argument reads the records, and flag 4 selects the scores.
        canvas.syncRecords(false, 4);
        // 350 ranks third, moving 300 and 200 down one place each.
        assertEquals("BK", canvas.names[2]);
        assertEquals(350, canvas.scores[2]);
        assertEquals(300, canvas.scores[3]);
        assertEquals(200, canvas.scores[4]);
    }

    @Test
    public void bestScoresListsNamesAndScores() throws Exception {
        title();
        press(DOWN, "best scores item", () -> canvas.menu.selectedItemId == 1);
        press(SOFT_LEFT, "best scores", () -> canvas.menu.menuId == 2);
        List<String> shown = painted();
        assertTrue(shown.contains(canvas.texts[2]));
        // The line after the heading (text 2) is the top entry, which starts with "VLAD." and ends
        // with 500, and the last line ends with 100.
        String first = shown.get(shown.indexOf(canvas.texts[2]) + 1);
        assertTrue(first, first.startsWith("VLAD.") && first.endsWith("500"));
        assertTrue(shown.get(shown.size() - 1).endsWith("100"));
    }

    @Test
    public void optionsToggleAndSurviveARestart() throws Exception {
        title();
        press(DOWN, "item 2", () -> canvas.menu.selectedItemId == 1);
        press(DOWN, "options item", () -> canvas.menu.selectedItemId == 2);
        press(SOFT_LEFT, "options", () -> canvas.menu.menuId == 3);
        assertTrue(painted().contains(canvas.texts[17]));
        // Turning sound off changes the painted label from text 17 to text 16.
        press(SOFT_LEFT, "sound off", () -> !canvas.options[0]);
        assertTrue(painted().contains(canvas.texts[16]));
        press(DOWN, "vibration", () -> canvas.menu.selectedItemId == 1);
        press(SOFT_LEFT, "vibration off", () -> !canvas.options[1]);
        press(SOFT_RIGHT, "back", () -> canvas.menu.menuId == 0);
        // restart() keeps the record store, so both options must come back off.
        restart();
        title();
        assertFalse(canvas.options[0]);
        assertFalse(canvas.options[1]);
    }

    @Test
    public void instructionsAndAboutShowTheirTexts() throws Exception {
        title();
        for (int i = 1; i <= 3; i++) {
            // The lambda needs an effectively final copy of i.
            int item = i;
            press(DOWN, "item " + i, () -> canvas.menu.selectedItemId == item);
        }
        press(SOFT_LEFT, "instructions", () -> canvas.menu.menuId == 4);
        List<String> shown = painted();
        assertTrue(shown.contains(canvas.texts[14]));
        assertTrue(shown.contains(canvas.texts[55]));
        // DOWN scrolls the text, which makes textOffset negative.
        press(DOWN, "scrolling", () -> canvas.menu.textOffset < 0);
        press(SOFT_RIGHT, "back", () -> canvas.menu.menuId == 0);
        // Back from a submenu keeps the selection at 3, so one DOWN reaches item 4.
        press(DOWN, "about item", () -> canvas.menu.selectedItemId == 4);
        press(SOFT_LEFT, "about", () -> canvas.menu.menuId == 5);
        shown = painted();
        assertTrue(shown.contains(canvas.texts[5]));
        assertTrue(shown.toString(), shown.contains("Version 1.0.0"));
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        newGame();
        // Destroying actor 5 gives the 3 points that the saved game must bring back.
        board().destroy(5);
        assertEquals(3, canvas.score);
        code("2034");
        waitFor("level 2", () -> canvas.level == 2 && canvas.state == 5, 10000);
        restart();
        title();
        // The saved game puts item 7 into the list at index 2.
        assertEquals("continue listed", 7, canvas.menu.items[2]);
        press(DOWN, "continue item", () -> canvas.menu.selectedItemId == 1);
        press(SOFT_LEFT, "the saved level", () -> canvas.state == 5);
        assertEquals(2, canvas.level);
        assertEquals(3, canvas.score);
        assertEquals(3, canvas.lives);
    }

    @Test
    public void pauseMenuBriefingAndThePhonesPauseReturnToPlay() throws Exception {
        newGame();
        // During play, SOFT_LEFT opens the pause menu (state 3, menu 6) and SOFT_RIGHT opens the
        // briefing.
        press(SOFT_LEFT, "the pause menu", () -> canvas.state == 3);
        assertEquals(6, canvas.menu.menuId);
        press(SOFT_RIGHT, "back to play", () -> canvas.state == 0);
        int pos = canvas.assets.scrollPos;
        press(SOFT_RIGHT, "the briefing", () -> canvas.state == 5);
        assertTrue(canvas.assets.hasBackground);
        assertEquals(canvas.texts[20], painted().get(painted().size() - 2));
        press(SOFT_RIGHT, "back to play", () -> canvas.state == 0);
        // The scroll position is unchanged after the briefing.
        assertEquals(pos, canvas.assets.scrollPos);
        ((AirAdrenaline) midlet).pauseApp();
        // pauseApp() puts the game in the pause menu, and startApp() takes it back to play.
        assertEquals(3, canvas.state);
        ((AirAdrenaline) midlet).startApp();
        assertEquals(0, canvas.state);
    }

    @Test
    public void codesGiveImmunityAndTheNextLevel() throws Exception {
        newGame();
        // "3882" unlocks the cheat, and hull damage of kind 7 then leaves hullPoints at 100.
        code("3882");
        assertTrue(canvas.cheatUnlocked);
        call(board(), "damageHero", byte.class, (byte) 7);
        assertEquals("no damage", 100, get(board(), "hullPoints"));
        code("2034");
        waitFor("level 2", () -> canvas.level == 2 && canvas.state == 5, 10000);
    }

    @Test
    public void exitFromTheMenuSavesTheOptionsAndEndsTheMIDlet() throws Exception {
        title();
        // Vibration is turned off so that the saved flags differ from the defaults.
        canvas.options[1] = false;
        for (int i = 1; i <= 5; i++) {
            int item = i;
            press(DOWN, "item " + i, () -> canvas.menu.selectedItemId == item);
        }
        // The key is pressed once, and the loop waits for the emulator to swap the MIDlet out.
        canvas.keyPressed(SOFT_LEFT);
        waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
        canvas.keyReleased(SOFT_LEFT);
        RecordStore rs = RecordStore.openRecordStore(canvas.texts[0], false);
        byte flags = rs.getRecord(1)[0];
        rs.closeRecordStore();
        // The flag byte is 1 with sound on and vibration off, so sound sits in bit 0.
        assertEquals("sound on, vibration off", 1, flags);
    }
}
