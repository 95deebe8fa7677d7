package Pipeline;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Rules the canvas applies while the game runs: the score of a solve and the tile sheets' frames. */
public class CanvasRulesTest extends GameHarness {

    /** Solves a new board of the current level as if it took the given time; true for a new record. */
    private boolean solveAfter(long millis) {
        menu('1');
        key(SOFT_LEFT);
        canvas.elapsedTime = millis;
        menu('0');
        solve();
        boolean record = PipelineCanvas.newRecord;
        key(SOFT_RIGHT, SOFT_RIGHT);
        return record;
    }

    @Test
    public void scoreFollowsTheLevelTableDownToItsFloor() throws Exception {
        startToMenu("memory");
        // Beginner loses nothing between 540 s and 840 s: 10000 less every slice before is 340.
        assertTrue(solveAfter(600000));
        assertEquals(340, savedScores()[0]);
        assertFalse("a tie is no record", solveAfter(700000));
        // 90 s: 600 tenths at 10 points, then 300 at 3.
        assertTrue(solveAfter(90000));
        int score = savedScores()[0];
        assertTrue(score <= 3100 && score > 3070);
        menu('4');
        assertTrue(solveAfter(600000));
        assertEquals(500, savedScores()[1]);
    }

    @Test
    public void framesRunDownEachColumnFirst() throws Exception {
        start("memory");
        TileSheet sheet = new TileSheet(Image.createImage(50, 66), 3, 4);
        sheet.setIndex(6);
        assertEquals(16, sheet.frameX);
        assertEquals(32, sheet.frameY);
    }
}
