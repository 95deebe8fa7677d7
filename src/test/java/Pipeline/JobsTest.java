/*
 * Plays the running MIDlet through GameHarness's key presses and checks each job by reading
 * PipelineCanvas's static screen id and paused flag, the canvas's board and clock, the sound play
 * counters and the saved Settings record. Each test first calls start or startToMenu, and the
 * harness's @After exits the game, so no test relies on another's screens. The paused flag doubles
 * as the menu's Continue marker: true means the menu has no Continue item, so its first item is
 * New Game. Several tests store a level seed before New Game to pin the board: a stored 10 opens
 * seed 11.
 */
package Pipeline;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the game, played through the running MIDlet. */
public class JobsTest extends GameHarness {

    @Test
    public void startShowsTheSplashThenTheMenuWithoutContinue() throws Exception {
        // Plain start rather than startToMenu, so the splash is still showing when it is checked.
        start("memory");
        assertEquals(SPLASH, PipelineCanvas.screen);
        // As where no header art loads: the title still paints and the splash still ends.
        Field header = PipelineCanvas.class.getDeclaredField("headerImage");
        header.setAccessible(true);
        header.set(canvas, null);
        waitFor(() -> PipelineCanvas.screen == MENU);
        // No saved game: the menu is built without Continue, so its first item is New Game.
        assertTrue(PipelineCanvas.paused);
        // The first item is selected without moving, so it must be New Game.
        key(SOFT_LEFT);
        assertEquals(GAME, PipelineCanvas.screen);
    }

    @Test
    public void menuSelectionWrapsAndADigitJumps() throws Exception {
        startToMenu("memory");
        // UP from the first item wraps round to the last item, About.
        key(UP, SOFT_LEFT);
        assertEquals(ABOUT, PipelineCanvas.screen);
        // Back from About, DOWN is expected to wrap to New Game again.
        key(SOFT_RIGHT, DOWN, SOFT_LEFT);
        assertEquals(GAME, PipelineCanvas.screen);
        key(SOFT_LEFT);
        // The game now offers Continue, yet the digit still picks High Scores, so digits name
        // items rather than positions.
        menu('3');
        assertEquals(HIGH_SCORES, PipelineCanvas.screen);
    }

    @Test
    public void newGameOpensTheNextBoardOfTheLevel() throws Exception {
        startToMenu("memory");
        canvas.board.levelSeeds[0] = 10;
        menu('1');
        assertEquals(GAME, PipelineCanvas.screen);
        assertEquals(11, canvas.board.seed);
        assertEquals(0, canvas.board.level);
        assertEquals(6, canvas.board.cols);
        assertFalse(PipelineCanvas.paused);
        // The sleep is counted into elapsedTime when SOFT_LEFT leaves the game for the menu.
        Thread.sleep(50);
        key(SOFT_LEFT);
        assertTrue(canvas.elapsedTime >= 50);
        menu('1');
        assertEquals(12, canvas.board.seed);
        assertEquals(12, canvas.board.levelSeeds[0]);
    }

    @Test
    public void keysMoveBuildUndoAndJoin() throws Exception {
        startToMenu("memory");
        // Level 0 owns seeds 0 to 143, so New Game after 143 wraps round to seed 0, the board
        // drawn in PipeGameTest.
        canvas.board.levelSeeds[0] = 143;
        menu('1');
        PipeGame board = canvas.board;
        // Board 1: flow 1 runs from (0,0) to (2,3); flow 3's endpoint is at (1,2).
        key('8', RIGHT);
        assertTrue(board.isCursorAt(1, 1));
        assertEquals(0, board.cells[0][0].openings | board.cells[1][0].openings);
        // Back to (0,0), '*' turns build mode on, then DOWN and '6' lay pipe south and east.
        key(UP, LEFT, '*', DOWN, '6');
        // 3 is north plus east: (1,0) joins (0,0) above it and (1,1) to its right.
        assertEquals(3, board.cells[1][0].openings);
        assertEquals(8, board.cells[1][1].openings);
        // Stepping back west onto the previous cell undoes the last step.
        key('4');
        assertTrue(board.isCursorAt(1, 0));
        assertEquals(0, board.cells[1][1].openings);
        // The first '6' lays (1,1) again; the second would enter (1,2).
        key('6', '6');
        assertTrue("another flow's endpoint refuses entry", board.isCursorAt(1, 1));
        // South to (2,1), then east twice onto flow 1's far endpoint, which ends build mode and
        // plays tone 0 once.
        key('8', '6', '6');
        assertTrue(board.isCursorAt(2, 3));
        assertFalse(board.buildMode);
        assertEquals(1, board.cells[2][2].flowId);
        assertEquals(1, plays[0]);
    }

    @Test
    public void solvingScoresRecordsAndGoesOn() throws Exception {
        startToMenu("memory");
        canvas.board.levelSeeds[0] = 10;
        menu('1');
        int[][] routes = routes(canvas.board);
        // The first pair is joined alone so its tone can be counted before the others add to it.
        join(routes, 0);
        assertEquals("joining a pair plays tone 0", 1, plays[0]);
        for (int pair = 1; pair < routes.length; pair++) {
            join(routes, pair);
        }
        assertTrue(canvas.board.won);
        // No earlier score exists, so the first win is a record.
        assertTrue(PipelineCanvas.newRecord);
        assertEquals("the win plays the jingle", 1, plays[2]);
        // State 0 means the jingle is still playing.
        assertEquals(0, Game.sounds[2].getState());
        key(SOFT_RIGHT);
        // Waits for markerDirs[0] to be set before SOFT_LEFT opens the next board of the level.
        waitFor(() -> canvas.markerDirs[0] != 0);
        key(SOFT_LEFT);
        assertEquals(12, canvas.board.seed);
        assertFalse(canvas.board.won);
        solve();
        key(SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(MENU, PipelineCanvas.screen);
        int score = savedScores()[0];
        // A solve that takes only moments scores just under the 10000 ceiling.
        assertTrue(score > 9000 && score <= 10000);
    }

    @Test
    public void resetBoardAsksAndLeavesTheClockStopped() throws Exception {
        startToMenu("memory");
        canvas.board.levelSeeds[0] = 143;
        menu('1');
        PipeGame board = canvas.board;
        // Build mode, one pipe laid south from (0,0), then '#' asks whether to reset.
        key('*', '8', '#');
        assertEquals(RESET_CONFIRM, PipelineCanvas.screen);
        long before = canvas.elapsedTime;
        Thread.sleep(400);
        // SOFT_RIGHT answers no: the game is back and its pipe is kept.
        key(SOFT_RIGHT);
        assertEquals(GAME, PipelineCanvas.screen);
        assertEquals(4, board.cells[0][0].openings);
        key(SOFT_LEFT);
        assertTrue(canvas.elapsedTime - before < 300);
        menu('0');
        // Back in the game, this pair is expected to reset the board: endpoints stay locked with
        // flow ids 1, 1, 2, 2, 3, 3 and every opening is cleared.
        key(SOFT_RIGHT, SOFT_LEFT);
        assertEquals(GAME, PipelineCanvas.screen);
        for (int i = 0; i < board.pairCount * 2; i++) {
            PipeCell cell = board.cells[board.pathRows[i]][board.pathCols[i]];
            assertTrue(cell.locked);
            assertEquals(i / 2 + 1, cell.flowId);
        }
        for (int r = 0; r < board.rows; r++) {
            for (int c = 0; c < board.cols; c++) {
                assertEquals(0, board.cells[r][c].openings);
            }
        }
    }

    @Test
    public void pauseAndContinueResumeTheSameGame() throws Exception {
        startToMenu("memory");
        menu('1');
        int[][] routes = routes(canvas.board);
        join(routes, 0);
        // '*' turns build mode back on after the join ended it, so that mode is part of the state
        // compared on resume.
        key('*');
        key(SOFT_LEFT);
        assertEquals(MENU, PipelineCanvas.screen);
        assertFalse("Continue is offered", PipelineCanvas.paused);
        int seed = canvas.board.seed;
        // saveState(null) serialises the board, giving a byte snapshot to compare after Continue.
        byte[] state = canvas.board.saveState(null).toByteArray();
        canvas.elapsedTime = 5000;
        menu('0');
        assertEquals(GAME, PipelineCanvas.screen);
        assertEquals(seed, canvas.board.seed);
        assertArrayEquals(state, canvas.board.saveState(null).toByteArray());
        key(SOFT_LEFT);
        assertTrue(canvas.elapsedTime >= 5000);
    }

    @Test
    public void levelCyclesColoursTheBoardAndDropsContinue() throws Exception {
        startToMenu("memory");
        menu('1');
        key(SOFT_LEFT);
        assertFalse(PipelineCanvas.paused);
        menu('4');
        // Changing the level ends the game in progress, so Continue goes.
        assertTrue("Continue is dropped", PipelineCanvas.paused);
        menu('1');
        assertEquals(1, canvas.board.level);
        assertEquals(0x880000, PipelineCanvas.boardColor);
        key(SOFT_LEFT);
        menu('4');
        // menu('4') and three more SOFT_LEFTs select Level four times, taking level 1 through 2, 3
        // and 4 back round to 0.
        key(SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);
        menu('1');
        assertEquals(0, canvas.board.level);
        assertEquals(0x000099, PipelineCanvas.boardColor);
    }

    @Test
    public void soundOffPlaysNothingAndOnPlaysTheErrorTone() throws Exception {
        startToMenu("memory");
        menu('5');
        assertFalse(Game.soundEnabled);
        menu('6');
        // SOFT_LEFT on Play Board with nothing typed is the error case; with sound off it plays
        // nothing.
        key(SOFT_LEFT);
        assertEquals(0, plays[0]);
        key(SOFT_RIGHT);
        menu('5');
        assertTrue(Game.soundEnabled);
        menu('6');
        long started = System.currentTimeMillis();
        key(SOFT_LEFT);
        // The tone stub does not block, so this time is spent waiting on the game's side.
        assertTrue("the error tone blocks for its 100 ms", System.currentTimeMillis() - started >= 100);
        assertEquals(1, plays[0]);
        assertEquals(PLAY_BOARD, PipelineCanvas.screen);
    }

    @Test
    public void playBoardOpensThatBoardAndRecordsNoScore() throws Exception {
        startToMenu("memory");
        menu('6');
        assertEquals(PLAY_BOARD, PipelineCanvas.screen);
        // After this entry the board opened is seed 11.
        key('0', '1', '2', '3', '4', SOFT_RIGHT, SOFT_LEFT);
        assertEquals(GAME, PipelineCanvas.screen);
        assertEquals(11, canvas.board.seed);
        solve();
        assertTrue(canvas.board.won);
        key(SOFT_RIGHT, SOFT_LEFT);
        // After a board chosen by number, the keys that follow a level win do not open a next
        // board.
        assertEquals("no New Game after a chosen board", 11, canvas.board.seed);
        key(SOFT_RIGHT);
        assertEquals(MENU, PipelineCanvas.screen);
        // Play Board games save no score for any level.
        assertArrayEquals(new int[5], savedScores());
        key(SOFT_LEFT);
        // The menu selection still rests on Play Board.
        assertEquals(PLAY_BOARD, PipelineCanvas.screen);
        key(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(MENU, PipelineCanvas.screen);
    }

    @Test
    public void highScoresClearOnlyWhenAskedAndAnswered() throws Exception {
        startToMenu("memory");
        menu('3');
        key(SOFT_LEFT);
        // With no score saved, SOFT_LEFT asks nothing.
        assertEquals("nothing to clear", HIGH_SCORES, PipelineCanvas.screen);
        key(SOFT_RIGHT);
        menu('1');
        solve();
        key(SOFT_RIGHT, SOFT_RIGHT);
        int score = savedScores()[0];
        assertTrue(score > 0);
        menu('3');
        key(SOFT_LEFT);
        assertEquals(CLEAR_SCORES_CONFIRM, PipelineCanvas.screen);
        // SOFT_RIGHT answers no and the score survives.
        key(SOFT_RIGHT);
        assertEquals(HIGH_SCORES, PipelineCanvas.screen);
        assertEquals(score, savedScores()[0]);
        // SOFT_LEFT asks, the second SOFT_LEFT answers yes.
        key(SOFT_LEFT, SOFT_LEFT);
        assertEquals(HIGH_SCORES, PipelineCanvas.screen);
        assertEquals(0, savedScores()[0]);
        key(SOFT_RIGHT);
        assertEquals(MENU, PipelineCanvas.screen);
    }

    @Test
    public void instructionsPageOnToTheAboutPages() throws Exception {
        startToMenu("memory");
        menu('2');
        assertEquals(INSTRUCTIONS, PipelineCanvas.screen);
        int pages = 1;
        // Capped at 20 presses so a page that never leaves cannot loop forever; pages counts the
        // first page plus each press.
        while (PipelineCanvas.screen == INSTRUCTIONS && pages < 20) {
            key(SOFT_LEFT);
            pages++;
        }
        assertEquals(ABOUT, PipelineCanvas.screen);
        assertTrue(pages >= 3);
        key(SOFT_RIGHT);
        assertEquals(MENU, PipelineCanvas.screen);
    }

    @Test
    public void aboutPagesGoBackToTheMenu() throws Exception {
        startToMenu("memory");
        menu('7');
        assertEquals(ABOUT, PipelineCanvas.screen);
        // SOFT_LEFT pages within About instead of leaving it.
        key(SOFT_LEFT);
        assertEquals(ABOUT, PipelineCanvas.screen);
        key(SOFT_RIGHT);
        assertEquals(MENU, PipelineCanvas.screen);
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        startToMenu("memory");
        key(SOFT_RIGHT);
        assertEquals(EXIT_CONFIRM, PipelineCanvas.screen);
        // SOFT_RIGHT answers no to exiting.
        key(SOFT_RIGHT);
        assertEquals(MENU, PipelineCanvas.screen);
        key(CENTRE, SOFT_LEFT);
        // Once the exit is answered yes, the MIDlet is no longer the current one.
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void savedStateComesBackOnTheNextStart() throws Exception {
        // File record stores live under the harness's temporary user.home, so they outlast the
        // MIDlet for the second start below.
        startToMenu("file");
        // Level 1 and sound off, both to be found again after the restart.
        menu('4');
        menu('5');
        menu('1');
        solve();
        key(SOFT_RIGHT, SOFT_RIGHT);
        int score = savedScores()[1];
        menu('1');
        int[] seeds = canvas.board.levelSeeds.clone();
        join(routes(canvas.board), 0);
        key(SOFT_LEFT);
        byte[] state = canvas.board.saveState(null).toByteArray();
        long elapsed = canvas.elapsedTime;
        // Asks to exit and answers yes, so the game is saved on the way out.
        key(SOFT_RIGHT, SOFT_LEFT);
        startToMenu("file");
        assertFalse("Continue is offered", PipelineCanvas.paused);
        assertFalse(Game.soundEnabled);
        assertArrayEquals(seeds, canvas.board.levelSeeds);
        menu('0');
        assertArrayEquals(state, canvas.board.saveState(null).toByteArray());
        assertEquals(0x880000, PipelineCanvas.boardColor);
        key(SOFT_LEFT);
        assertTrue(canvas.elapsedTime >= elapsed);
        // The level 1 best loaded at start is written back unchanged.
        assertEquals("the loaded best is saved again", score, savedScores()[1]);
    }

    @Test
    public void hostLifecyclePausesSavesAndStops() throws Exception {
        startToMenu("memory");
        menu('1');
        game.pauseApp();
        assertEquals(MENU, PipelineCanvas.screen);
        assertFalse(PipelineCanvas.paused);
        DataInputStream saved = settings();
        // savedScores reads five short and int pairs, 30 bytes; the flag read here follows the
        // first 32 bytes.
        saved.skipBytes(32);
        assertTrue("the game is saved", saved.readBoolean());
        game.startApp();
        menu('0');
        assertEquals(GAME, PipelineCanvas.screen);
        boolean blink = canvas.board.cursorShown;
        // A change in cursorShown shows the cursor blink is running again after startApp.
        waitFor(() -> canvas.board.cursorShown != blink);
        canvas.hideNotify();
        assertEquals(MENU, PipelineCanvas.screen);
        // Starts the jingle so destroyApp can be seen stopping it: state 1 means stopped.
        Game.playSound(2, false);
        game.destroyApp(true);
        assertEquals(1, Game.sounds[2].getState());
        saved = settings();
        saved.skipBytes(32);
        assertTrue(saved.readBoolean());
    }

    @Test
    public void textsFileOverridesAndAppends() throws Exception {
        startToMenu("memory");
        String[] texts = PipelineCanvas.texts.clone();
        // A file that cannot be loaded leaves every text as it was.
        canvas.loadTexts("missing.txt", texts);
        assertArrayEquals(PipelineCanvas.texts, texts);
        canvas.loadTexts("texts-sample.txt", texts);
        assertEquals("Leave", texts[17]);
        // One entry of the sample file spreads over two lines joined by a newline.
        assertEquals("First line\nSecond line", texts[45]);
        // Entries the file does not name keep their built-in texts.
        assertEquals("Go back", texts[16]);
        assertEquals("Continue", texts[0]);
    }
}
