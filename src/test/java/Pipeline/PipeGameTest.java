/*
 * Checks PipeGame's puzzle rules directly, without the MIDlet: cursor moves, laying and undoing
 * pipe, rerouting and cutting, endpoints, winning, level seeds and saved state. Each test starts
 * on board 1 of Beginner, seed 0, with the cursor at (0,0) and axes unswapped. Steps are direction
 * bits, 1 north, 2 east, 4 south and 8 west, passed to moveCursor, which lays pipe only in build
 * mode. Routes for whole boards come from GameHarness.routes, and each pair is laid from its first
 * endpoint.
 */
package Pipeline;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The puzzle rules. Board 1 of Beginner (seed 0), rows from the top:
 * <pre>
 * 12....
 * ..3...
 * 2..13.
 * ......
 * </pre>
 */
public class PipeGameTest {
    private PipeGame game;

    @Before
    public void setUp() {
        // The axis setting is static and one test turns it on, so every test sets it back first.
        PipeGame.setAxisSwapped(false);
        this.game = new PipeGame(null);
        this.game.selectLevel(0, false);
        this.game.startLevel(0);
    }

    /** Puts the cursor on a cell, as move mode would. */
    private void cursorTo(int row, int col) {
        this.game.buildMode = false;
        while (!this.game.isCursorAt(row, col)) {
            // Rows are closed first, north when the cursor is below the target, then columns;
            // buildMode is cleared above so this walk lays nothing.
            this.game.moveCursor(this.game.curRow > row ? 1 : this.game.curRow < row ? 4 : this.game.curCol > col ? 8 : 2);
        }
    }

    /** Lays each pair's route from its first endpoint. */
    private void join(int[][] routes, int from, int to) {
        for (int pair = from; pair < to; pair++) {
            // A pair's first endpoint sits at index pair*2 of pathRows and pathCols, its second at
            // pair*2+1.
            cursorTo(this.game.pathRows[pair * 2], this.game.pathCols[pair * 2]);
            build(routes[pair]);
        }
    }

    /** Moves in build mode from the cursor, one direction bit a step. */
    private void build(int... dirs) {
        this.game.buildMode = true;
        for (int dir : dirs) {
            // Every step must be accepted; a refused step fails the test.
            assertTrue(this.game.moveCursor(dir));
        }
    }

    private int openings(int row, int col) {
        return this.game.cells[row][col].openings;
    }

    private int flow(int row, int col) {
        return this.game.cells[row][col].flowId;
    }

    /** Endpoints by flow id, a row a line, '.' for a free cell. */
    private String endpoints() {
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < this.game.rows; row++) {
            for (int col = 0; col < this.game.cols; col++) {
                PipeCell cell = this.game.cells[row][col];
                // Flow ids 1 to 3 print as digits.
                text.append(cell.locked ? (char) ('0' + cell.flowId) : '.');
            }
            text.append('\n');
        }
        return text.toString();
    }

    @Test
    public void moveModeOnlyMovesTheCursorInsideTheGrid() {
        // South then east from (0,0) reaches (1,1) with no pipe laid.
        assertTrue(this.game.moveCursor(4));
        assertTrue(this.game.moveCursor(2));
        assertTrue(this.game.isCursorAt(1, 1));
        assertEquals(0, openings(0, 0) | openings(1, 0) | openings(1, 1));
        // 3 is not a single direction bit, so the move is refused.
        assertFalse(this.game.moveCursor(3));
        this.game.moveCursor(8);
        // From (1,0) a move west would leave the grid.
        assertFalse(this.game.moveCursor(8));
        assertTrue(this.game.isCursorAt(1, 0));
    }

    @Test
    public void buildingLaysFlowAndMovingBackUndoes() {
        // From (0,0): (0,0) opens south (4), (1,0) north and east (3), (1,1) west and south (12),
        // (2,1) north (1) and joins flow 1.
        build(4, 2, 4);
        assertEquals(4, openings(0, 0));
        assertEquals(1 | 2, openings(1, 0));
        assertEquals(8 | 4, openings(1, 1));
        assertEquals(1, openings(2, 1));
        assertEquals(1, flow(2, 1));
        // Two steps back come from the undo snapshots, the third retracts the pipe itself.
        build(1, 8);
        assertTrue(this.game.isCursorAt(1, 0));
        assertEquals(0, openings(1, 1) | openings(2, 1) | flow(1, 1) | flow(2, 1));
        // (1,0) keeps only its opening back north.
        assertEquals(1, openings(1, 0));
        build(1);
        assertTrue(this.game.isCursorAt(0, 0));
        assertEquals(0, openings(0, 0) | openings(1, 0));
        // The endpoint keeps flow 1 with no pipe left.
        assertEquals(1, flow(0, 0));
    }

    @Test
    public void leavingThroughANewSideReroutesAndRunningIntoAPipeCutsIt() {
        // flow 3 from its endpoint east then north, then rerouted south from the endpoint
        cursorTo(1, 2);
        build(2, 1);
        cursorTo(1, 2);
        build(4);
        // The endpoint now opens south only and (2,2) belongs to flow 3.
        assertEquals(4, openings(1, 2));
        assertEquals(1, openings(2, 2));
        assertEquals(3, flow(2, 2));
        assertEquals(1, openings(1, 3));
        assertEquals(0, flow(1, 3) | flow(0, 3));
        // flow 1 down, east and down passes through (1,1); flow 3 then runs into it from the east
        this.game.startLevel(0);
        build(4, 2, 4);
        cursorTo(1, 2);
        // Flow 3 enters (1,1) from its endpoint to the east.
        build(8);
        // (1,1) now opens east only and belongs to flow 3; flow 1 is cut back to (1,0), which
        // keeps only its north opening, and (2,1) is emptied.
        assertEquals(2, openings(1, 1));
        assertEquals(3, flow(1, 1));
        assertEquals(1, openings(1, 0));
        assertEquals(0, openings(2, 1));
    }

    @Test
    public void endpointCellsKeepTheirFlowAndEmptiedCellsLoseIt() {
        PipeCell end = this.game.cells[0][0];
        // setFlowId returns the flow the cell ends up with: an endpoint keeps its own.
        assertEquals(1, end.setFlowId(2));
        end.setOpenings(4);
        end.setOpenings(0);
        assertEquals(1, end.flowId);
        PipeCell free = this.game.cells[3][5];
        assertEquals(2, free.setFlowId(2));
        free.setOpenings(4);
        free.setOpenings(0);
        assertEquals(0, free.flowId);
    }

    @Test
    public void anotherFlowsEndpointRefusesEntry() {
        // East of (0,0) is (0,1), flow 2's endpoint.
        this.game.buildMode = true;
        assertFalse(this.game.moveCursor(2));
        assertTrue(this.game.isCursorAt(0, 0));
        assertEquals(0, openings(0, 0) | openings(0, 1));
    }

    @Test
    public void joiningEveryPairWinsAndOnlyALevelGameIsMarkedSolved() {
        this.game.levelSeeds[0] = 5;
        // The level is chosen with 5 stored as its seed.
        this.game.selectLevel(0, false);
        int[][] routes = GameHarness.routes(this.game);
        for (int pair = 0; pair < routes.length; pair++) {
            assertFalse(this.game.isWon());
            join(routes, pair, pair + 1);
            assertFalse("reaching the endpoint ends build mode", this.game.buildMode);
            // winStatus stays 0 until the last pair is joined, then turns 1.
            assertEquals(pair + 1 < routes.length ? 0 : 1, this.game.winStatus);
        }
        assertTrue(this.game.isWon());
        assertTrue(this.game.levelSolved[0]);
        // Once the level is marked solved, selecting it moves on to the next seed, 6, and clears
        // the mark.
        assertEquals(6, this.game.selectLevel(0, false));
        assertFalse(this.game.levelSolved[0]);
        // A board opened by number is not a level game.
        this.game.startLevel(6);
        join(GameHarness.routes(this.game), 0, routes.length);
        assertTrue(this.game.isWon());
        assertFalse(this.game.levelSolved[0]);
    }

    @Test
    public void levelCodesComeInFourVariantsAndTurnWithSwappedAxes() {
        assertEquals("12....\n..3...\n2..13.\n......\n", endpoints());
        String[] variants = {
            "....12\n...3..\n.32..1\n......\n",
            "......\n1..32.\n..2...\n31....\n",
            "......\n.13..2\n...1..\n....23\n"
        };
        for (int variant = 1; variant < 4; variant++) {
            // Level 0's 144 seeds fall into four runs of 36; the first of each run lays the
            // endpoints out in another way.
            this.game.startLevel(36 * variant);
            assertEquals(variants[variant - 1], endpoints());
        }
        // Seed 202 falls in level 1's group, 144 to 375, where boards have 7 columns.
        this.game.startLevel(144 + 58);
        assertEquals(1, this.game.level);
        assertEquals(7, this.game.cols);
        PipeGame.setAxisSwapped(true);
        this.game.startLevel(0);
        // With axes swapped the 4 by 6 board comes out as 6 rows of 4 columns.
        assertEquals(".2.1\n...2\n..3.\n.1..\n.3..\n....\n", endpoints());
    }

    @Test
    public void seedsStayInsideTheirLevelGroup() {
        int[] seeds = {0, 200, 0, 0, 0};
        PipeGame game = new PipeGame(seeds);
        // The seed array is used as given, not copied.
        assertSame(seeds, game.levelSeeds);
        assertEquals(200, seeds[1]);
        int[] bounds = {0, 144, 376, 624, 840, 1000};
        for (int level = 0; level < 5; level++) {
            // Seeds outside their group are moved into it: the zeros of levels 2 to 4 end up at
            // least 376, 624 and 840.
            assertTrue(seeds[level] >= bounds[level] && seeds[level] < bounds[level + 1]);
        }
        seeds[0] = 143;
        // With true, the seed moves on, and 143, the last of group 0 to 143, wraps round to 0.
        assertEquals(0, game.selectLevel(0, true));
        assertEquals(0, seeds[0]);
        seeds[2] = 10;
        // With false, an out-of-group 10 is placed at the start of level 2's group, 376.
        assertEquals(376, game.selectLevel(2, false));
        assertEquals(2, game.level);
        // Past the last group a seed falls back to the first board.
        game.startLevel(1000);
        assertEquals(0, game.seed);
        assertEquals(0, game.level);
    }

    @Test
    public void savedStateLoadsBackAndStillCompletes() {
        int[][] routes = GameHarness.routes(this.game);
        join(routes, 0, routes.length - 1);
        this.game.buildMode = true;
        byte[] saved = this.game.saveState(null).toByteArray();
        this.game.startLevel(0);
        // The first 5 bytes alone do not load.
        assertFalse(this.game.loadFromBytes(Arrays.copyOf(saved, 5)));
        this.game.startLevel(0);
        assertTrue(this.game.loadFromBytes(saved));
        // A loaded state saves back to the same bytes, build mode included.
        assertArrayEquals(saved, this.game.saveState(null).toByteArray());
        assertTrue(this.game.buildMode);
        // The last pair can still be joined after the load, so the loaded board plays on to a win.
        join(routes, routes.length - 1, routes.length);
        assertTrue(this.game.isWon());
    }
}
