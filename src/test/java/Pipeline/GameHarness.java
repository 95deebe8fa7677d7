package Pipeline;

import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode and plays it through its canvas, with the
 * key codes of MicroEmulator's default device.
 */
abstract class GameHarness {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int CENTRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    // Screen ids as PipelineCanvas numbers them.
    static final int SPLASH = 0;
    static final int MENU = 1;
    static final int INSTRUCTIONS = 2;
    static final int HIGH_SCORES = 3;
    static final int PLAY_BOARD = 6;
    static final int ABOUT = 7;
    static final int GAME = 10;
    static final int EXIT_CONFIRM = 11;
    static final int CLEAR_SCORES_CONFIRM = 12;
    static final int RESET_CONFIRM = 13;
    // Direction bits 1 north, 2 east, 4 south, 8 west, as the keys that move that way.
    static final char[] DIGIT = new char[9];
    static final File HOME;

    static {
        DIGIT[1] = '2';
        DIGIT[2] = '6';
        DIGIT[4] = '8';
        DIGIT[8] = '4';
        try {
            // MicroEmulator reads user.home once, for its settings and its file record stores.
            HOME = Files.createTempDirectory("pipeline-home").toFile();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("user.home", HOME.getPath());
    }

    Game game;
    PipelineCanvas canvas;
    final int[] plays = new int[3];

    /** Starts the MIDlet with record stores of the given kind, "memory" or "file". */
    void start(String rms) throws Exception {
        // As on a fresh phone: the setting is static, so an earlier start in this JVM would leak.
        Game.soundEnabled = true;
        Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", Game.class.getName()});
        game = (Game) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> Display.getDisplay(game).getCurrent() instanceof PipelineCanvas);
        canvas = (PipelineCanvas) Display.getDisplay(game).getCurrent();
        // Each sound still plays as the game's own, and counts how often it is started.
        for (int i = 0; i < 3; i++) {
            final Sound sound = Game.sounds[i];
            final int index = i;
            Game.sounds[i] = new Sound(440, 100L) {
                public void play(int loop) {
                    plays[index]++;
                    sound.play(loop);
                }

                public void stop() {
                    sound.stop();
                }

                public int getState() {
                    return sound.getState();
                }
            };
        }
    }

    /** Starts the MIDlet and skips the splash with keys, well before it would end by itself. */
    void startToMenu(String rms) throws Exception {
        start(rms);
        long started = System.currentTimeMillis();
        waitFor(() -> {
            key('5');
            return PipelineCanvas.screen == MENU;
        });
        assertTrue(System.currentTimeMillis() - started < 3000);
    }

    @After
    public void stop() throws Exception {
        if (game != null && MIDletBridge.getCurrentMIDlet() == game) {
            Game.exitGame();
        }
    }

    /** Presses each key as the phone would, then lets the screen repaint. */
    void key(int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
            canvas.serviceRepaints();
        }
    }

    /** Picks a main menu item by its digit and selects it. */
    void menu(char digit) {
        key(digit, SOFT_LEFT);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The saved "Settings" record, read as loadSettings reads it. */
    DataInputStream settings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }

    /** The saved high score of each level. */
    int[] savedScores() throws Exception {
        DataInputStream in = settings();
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++) {
            in.readShort();
            scores[i] = in.readInt();
        }
        return scores;
    }

    /** Lays the pipe of each pair in turn, as a player would: moves there, builds, follows the route. */
    void solve() {
        int[][] routes = routes(canvas.board);
        for (int pair = 0; pair < routes.length; pair++) {
            join(routes, pair);
        }
    }

    void join(int[][] routes, int pair) {
        PipeGame board = canvas.board;
        if (board.buildMode) {
            key('*');
        }
        int row = board.pathRows[pair * 2];
        int col = board.pathCols[pair * 2];
        while (board.curRow != row || board.curCol != col) {
            key(board.curRow > row ? '2' : board.curRow < row ? '8' : board.curCol > col ? '4' : '6');
        }
        key('*');
        for (int dir : routes[pair]) {
            key(DIGIT[dir]);
        }
    }

    /**
     * A route for every pair, as direction bits, that crosses no other route or endpoint. Found by
     * depth-first search; meant for the small boards of the first levels.
     */
    static int[][] routes(PipeGame board) {
        boolean[][] used = new boolean[board.rows][board.cols];
        for (int i = 0; i < board.pairCount * 2; i++) {
            used[board.pathRows[i]][board.pathCols[i]] = true;
        }
        int[][] routes = new int[board.pairCount][];
        assertTrue("no route", route(board, used, routes, 0, board.pathRows[0], board.pathCols[0], new int[board.rows * board.cols], 0));
        return routes;
    }

    private static boolean route(PipeGame board, boolean[][] used, int[][] routes, int pair, int row, int col, int[] steps, int count) {
        for (int dir = 1; dir <= 8; dir <<= 1) {
            int nextRow = row + (dir == 4 ? 1 : dir == 1 ? -1 : 0);
            int nextCol = col + (dir == 2 ? 1 : dir == 8 ? -1 : 0);
            if (nextRow < 0 || nextCol < 0 || nextRow >= board.rows || nextCol >= board.cols) {
                continue;
            }
            steps[count] = dir;
            if (nextRow == board.pathRows[pair * 2 + 1] && nextCol == board.pathCols[pair * 2 + 1]) {
                routes[pair] = Arrays.copyOf(steps, count + 1);
                int next = pair + 1;
                if (next == board.pairCount || route(board, used, routes, next, board.pathRows[next * 2], board.pathCols[next * 2], new int[steps.length], 0)) {
                    return true;
                }
            } else if (!used[nextRow][nextCol]) {
                used[nextRow][nextCol] = true;
                if (route(board, used, routes, pair, nextRow, nextCol, steps, count + 1)) {
                    return true;
                }
                used[nextRow][nextCol] = false;
            }
        }
        return false;
    }
}
