/*
 * Runs the whole user interface of a pipe-connecting puzzle on a FullCanvas: a splash sequence, a
 * scrolling main menu, instruction, high-score, about and confirmation screens, a board-number
 * entry screen and the game board. A background thread in run() ticks the current screen, requests
 * repaints and paces frames, while keyPressed and paint both switch on the shared static screen
 * and stage fields. Board logic sits in a PipeGame instance; this class mirrors its cells as
 * TileSheet sprites, times the game, scores it from levelTable and stores seeds, scores, settings
 * and any unfinished game in one RecordStore. Screens are entered through setScreen, which resets
 * stage and redrawTicks and starts the loop thread when none is alive.
 */
package Pipeline;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that setScreen can start run() as the frame loop; run clears thread when
 * its loop ends, and setScreen waits for that before switching while the loop is stopped.
 */
class PipelineCanvas extends FullCanvas implements Runnable {

    private static final String GAME_TITLE = "Rubik's Pipelines";

    /**
     * Looked up by number throughout the drawing and menu code; loadTexts may overwrite any entry
     * from texts.txt. Entries 10 to 14 also serve as difficulty names, read as texts[10 + level].
     */
    static String[] texts = {
            /* 0*/ "Continue",
            /* 1*/ "New Game",
            /* 2*/ "Instructions",
            /* 3*/ "High Scores",
            /* 4*/ "Level",
            /* 5*/ "Sound",
            /* 6*/ "Play Board",
            /* 7*/ "About",
            /* 8*/ "On",
            /* 9*/ "Off",
            /*10*/ "Beginner",
            /*11*/ "Easy",
            /*12*/ "Medium",
            /*13*/ "Hard",
            /*14*/ "Master",
            /*15*/ "Select",
            /*16*/ "Back",
            /*17*/ "Exit",
            /*18*/ "More",
            /*19*/ "New Game",
            /*20*/ "Menu",
            /*21*/ "Score",
            /*22*/ "Clear",
            /*23*/ "Cancel",
            /*24*/ "Play",
            /*25*/ "Congratulations",
            /*26*/ "New Record!",
            /*27*/ "GAME OVER",
            /*28*/ "Info",
            /*29*/ "Version",
            /*30*/ ".",
            /*31*/ "Developed by",
            /*32*/ "Published by",
            /*33*/ "",
            /*34*/ "presents",
            /*35*/ "",
            /*36*/ "Pause",
            /*37*/ "Reset",
            /*38*/ "Board",
            /*39*/ "Reset Board!",
            /*40*/ "Quit Game!",
            /*41*/ "Reset High Scores!",
            /*42*/ "Are You sure?",
            /*43*/ "Yes",
            /*44*/ "No",
            /*45*/ "Connect the 1 with the 1, the 2 with the 2, etc. with pipelines.\n" +
                "To undo a move, just move back.\n" +
                "Every puzzle has ONLY ONE solution!",
            /*46*/ "Controls:\n\n" +
                " 2,4,6,8 = move cursor\n" +
                " * = toggle move/build\n" +
                " # = reset board\n"
    };


    /**
     * Raw soft-key and centre-key codes; keyPressed turns KEY_FIRE into KEY_SOFT_RIGHT before any
     * other handling, so every later test sees the right soft key instead.
     */
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_NONE = -10;


    // Screen Info -----------------------------------------------------

    private Graphics graphics;
    private int screenWidth;
    private int screenHeight;
    private int centerX, centerY;
    /**
     * Number of coming paints that must redraw the whole background; paint counts it down after
     * the menu, about and game screens and resets a negative value to zero.
     */
    private int redrawTicks;

    // Display Info ----------------------------------------------------

    static int boardColor = 0xBBBBFF;
    static final int screenColor = 0x99BBEE;
    static final int accentColor = 0x005599;
    static final int blackColor = 0x000000;
    static final int textColor = 0xBFCDF5;

    /**
     * Colours selected by a "~" style code in drawWrappedText: codes '0'-'4', 'a'-'e' and 'A'-'E'
     * each map onto these five entries by their offset.
     */
    static int[] pipeColors = {
            0x000000, 0xF00000, 0x00F000, 0x0000F0, 0xA0A0A0
    };


    private Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * When set, saveSettings splits the saved bytes into 16-byte records and drawPipes widens
     * every sprite clip by one pixel.
     */
    private static boolean useMultiRecord;
    /**
     * Extra space added above and below each line of text in the layout arithmetic; the
     * constructor sets it to 0.
     */
    private static int padding;
    private static int lineSpacing;
    /**
     * Height reserved for the heading: the body font height plus one, replaced by the header image
     * height when that image loads.
     */
    private static int logoHeight;
    /**
     * Height of the soft-key bar along the bottom edge, which the board and menu layouts keep
     * free.
     */
    private static int lineHeight;
    private static Font bodyFont;
    private static Font currentFont;
    /**
     * Count of required images that failed to load; loadResources throws when it is non-zero.
     */
    private static int loadErrors;
    private Thread thread;
    private boolean running;
    private boolean resourcesLoaded;
    /**
     * Per-screen progress value reset to 0 by setScreen: splash step, menu tick, caret blink in
     * number entry, text offset on the first instructions page, page number in the about screen
     * and animation tick after a win.
     */
    private static int stage;
    /**
     * Tick counter for the splash delays, reused as the text offset of the second instructions
     * page.
     */
    private static int idleTicks;
    /**
     * Number of run() ticks the current splash step lasts; paint sets it for each step.
     */
    private static int frameDelay;


    // Image Data ------------------------------------------------------

    private Image logoImage;
    private Image titleImage;
    private Image logoAltImage;
    private Image headerImage;
    private Image rubiksImage;
    private Image backImage;
    /**
     * Top edge of backImage, which is drawn flush with the bottom of the screen; equals
     * screenHeight when there is no image.
     */
    private int backY;


    // States ----------------------------------------------------------

    private static final int STATE_NONE = -1;
    private static final int STATE_SPLASH = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_GAME = 10;
    private static final int STATE_QUIT_CONFIRM = 11;
    private static final int STATE_CLEAR_SCORES_CONFIRM = 12;
    private static final int STATE_RESET_CONFIRM = 13;
    private static final int STATE_INFO = 14;

    /**
     * These three equal the menu item indices of Instructions, High Scores and Play Board, which
     * lets keyPressed pass the selected index straight to setScreen.
     */
    private static final int STATE_INSTRUCTIONS = 2;
    private static final int STATE_HIGH_SCORES = 3;
    private static final int STATE_NUMBER_ENTRY = 6;
    private static final int STATE_ABOUT = 7;

    private static Display display;
    /**
     * Current screen, one of the STATE_ constants; paint, keyPressed and run all branch on it.
     */
    public static int screen;
    private static int difficulty;
    /**
     * Best score for each difficulty, indexed by board.level; zero means no score, which the
     * high-score screen shows as a dash.
     */
    private int[] highScores = new int[5];
    /**
     * Handed to the PipeGame constructor and stored as one short per level by saveSettings and
     * loadSettings.
     */
    private int[] levelSeeds = new int[5];
    /**
     * Playing time in milliseconds; updateElapsed recomputes it from startTime.
     */
    public long elapsedTime;
    /**
     * Argument handed to startLevel when setScreen enters STATE_GAME; see startLevel for the
     * meaning of its sign.
     */
    private int pendingLevel;
    /**
     * Clock value that elapsedTime is measured from; -1 until the first unpaused game paint sets
     * it to now minus elapsedTime, so a resumed game keeps counting from its saved time.
     */
    private long startTime;
    private long frameStart;
    private static int score;
    /**
     * Shared result slot: the text offset returned by drawWrappedText on the instructions screen,
     * the number of non-zero high scores, and the last page index of the about screen.
     */
    private static int menuItemCount;
    /**
     * True when there is no game to continue, including right after a win. It selects the
     * seven-item menu without Continue and makes saveSettings store no board.
     */
    public static boolean paused;
    /**
     * Set by computeScore when the score beat the stored best for that level; drawInfoPanel then
     * blinks the record line.
     */
    public static boolean newRecord;


    // Game State ------------------------------------------------------

    private static final int SLOW_DELAY = 300;
    private static final int FAST_DELAY = 200;
    public PipeGame board;
    /**
     * True while the info panel covers the board; keys are then used only to dismiss it.
     */
    private boolean panelShown;
    /**
     * Cell pitch in pixels, one less than the tile image height, because neighbouring tiles
     * overlap by one pixel.
     */
    private int cellWidth;
    private int cellHeight;
    private int boardX;
    private int boardY;
    private int boardWidth;
    private int boardHeight;


    private int cellCount;
    /**
     * Set while startLevel rebuilds the board; paint and run skip game frames during that time.
     */
    private boolean rebuildingBoard;


    private Image pipeImage;
    private Image tileImage;
    private TileSheet[] boardCells;
    /**
     * One marker per pipe pair, at most seven, moved along the solved paths by moveFlowMarkers.
     */
    private TileSheet[] flowMarkers = new TileSheet[7];
    /**
     * Two endpoint markers per pair, fourteen for seven pairs, placed by setupBoard at the path
     * ends.
     */
    private TileSheet[] endMarkers = new TileSheet[14];
    private TileSheet cursor;
    /**
     * Level the sprites were last built for; -1 forces setupBoard to rebuild them.
     */
    private int lastLevel;


    // Text input variables --------------------------------------------
    private String numberInput = "";


    // Color themes ----------------------------------------------------
    private static final int[] themeColors = {
        0x000099,
        0x880000,
        0x004400,
        0x660022,
        0x551155
    };


    // Threading variables ---------------------------------------------

    private long drawMillis;
    private long sleepMillis;


    /**
     * Start offsets of the wrapped lines of the last drawWrappedText call, with entry lineCount
     * holding the offset after the final line, so 16 entries leave room for 15 lines.
     */
    private int[] lineStarts = new int[16];
    private int lineCount;
    /**
     * Height of the text line above the board showing level and board number; zero hides that line
     * and lets the board use the space.
     */
    public static int fontHeightHint;


    /**
     * Pitches of the tile sizes found by loadImageSizes, in ascending order; unused entries stay
     * 0.
     */
    private static int[] imageSizes;
    /**
     * Current travel direction bit of each flow marker; 0 means the marker picks a direction at
     * its next cell corner.
     */
    int[] markerDirs = new int[7];

    // row 0: time slices (tenths of a second); rows 1-5 per level:
    // base score, penalty per slice, ..., minimum score
    private int[][] levelTable = {

        { 0,       600,  600,  600,   600,
                600,  1200, 1200,  3000,   3000,      0,        0 },

        { 10000,   100,   30,   10,    10,
                5,      2,    1,     0,      0,      0,      100 },

        { 30000,   450,   50,   40,    20,
                10,     5,    1,     1,      1,      0,      500 },

        { 60000,   500,  200,  100,    50,
                20,    10,   10,     5,      3,      2,     1000 },

        { 100000,  600,  250,  150,   120,
                100,   50,   30,    20,     10,      5,     3000 },

        { 175000,  800,  450,  350,   300,
                200,  160,  100,    50,     30,     20,     5000 }
    };


    /**
     * All sprites in drawing order; sprites added later are drawn on top.
     */
    private TileSheet[] sprites;
    private int spriteCount;

    /**
     * Visible menu labels; slot i holds logical item i + menuOffset.
     */
    private String[] menuItems;
    /**
     * 1 when the seven-item menu drops Continue, 0 for the full eight items; logical item numbers
     * are slot numbers plus this.
     */
    private int menuOffset;
    private int menuCount;
    private int visibleItems;
    private int menuSelection;
    private int scrollTop;
    private String heading;
    private int headingHeight;
    private int menuAreaHeight;
    private int menuTop;
    private int highlightY;
    private Font menuFont;
    private int itemHeight;
    private int textPad;
    private int scrollBarX;
    private int menuHeight;
    private Image selectionImage;
    private int menuX;
    private int selectionHeight;
    /**
     * Set whenever item text or selection changes so drawMenu repaints the item list instead of
     * only the icon column.
     */
    private boolean menuDirty;

    private static final String SETTINGS_RECORD = "Settings";
    /**
     * Next record ID to write or read; saveSettings and loadSettings restart it at 1.
     */
    private static int recordIndex;


    public PipelineCanvas(Display display) {
        PipelineCanvas.display = display;
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        screen = STATE_SPLASH;
        frameDelay = 5;
        useMultiRecord = false;
        padding = 0;
        // Screens taller than 160 pixels get the bold medium font for body text, smaller ones the
        // bold small font.
        bodyFont = screenHeight > 160 ? boldFont : smallFont;
        logoHeight = bodyFont.getHeight() + 1;
        lineHeight = logoHeight;
        lineSpacing = 3;

        logoImage = loadImage("blogo");
        logoAltImage = loadImage("blogo0");
        rubiksImage = loadImage("rubiks");
        // Screens under 95 pixels high skip the large header and go straight to the small one;
        // taller screens fall back to it only when the large one is missing.
        if (screenHeight < 95) {
            headerImage = null;
        } else {
            headerImage = loadImage("hdrm");
        }
        if (headerImage == null) {
            headerImage = loadImage("hdrs");
        }
        if (headerImage != null) {
            logoHeight = headerImage.getHeight();
        }
        titleImage = loadImage("title");
        // Resetting here means a missing splash or header image never makes loadResources fail.
        loadErrors = 0;
        // Showing the canvas triggers the first paint on the splash screen; run, started later,
        // loads the remaining resources.
        display.setCurrent(this);
    }



    /**
     * Appends to sprites; the array is sized by resetSprites, so the order of calls is the order
     * of drawing.
     */
    private void addSprite(TileSheet sprite) {
        sprites[spriteCount++] = sprite;
    }


    /**
     * Overwrites record recordIndex when the store already has that many records and appends one
     * otherwise, then advances the index so consecutive calls fill records 1, 2, 3 and so on.
     * Failures are ignored.
     */
    private void writeRecord(RecordStore store, byte[] data) {
        try {
            if (store.getNumRecords() < recordIndex) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(recordIndex, data, 0, data.length);
            }
            recordIndex++;
        } catch (Exception e) {
        }
    }


    // Splits the data into records of at most 16 bytes
    private void writeRecordChunks(RecordStore store, byte[] data) {
        int i;

        int length = data.length;
        if (length <= 16) {
            writeRecord(store, data);
        } else {
            byte[] chunk = new byte[16];
            // For 45 bytes the chunks are 16, 16 and the 13 left from offset 32, written as
            // records 1, 2 and 3; the last, shorter array is allocated only when fewer than 16
            // bytes remain.
            for (i = 0; i < length; i += chunk.length) {
                if ((length - i) < 16) {
                    chunk = new byte[length - i];
                }
                System.arraycopy(data, i, chunk, 0, chunk.length);
                writeRecord(store, chunk);
            }
        }
    }


    /**
     * Builds seven slots when paused and eight otherwise; computeMenuLayout then sets menuOffset
     * to 1 for seven slots, so setMenuItem(0) finds no slot and Continue appears only while a game
     * can be continued.
     */
    private void buildMenu(boolean isPaused) {
        paused = isPaused;

        menuItems = new String[isPaused ? 7 : 8];
        computeMenuLayout();

        setMenuItem(0, texts[0]);
        setMenuItem(1, texts[1]);
        setMenuItem(2, texts[2]);
        setMenuItem(3, texts[3]);
        setMenuItem(6, texts[6]);
        setMenuItem(7, texts[7]);
        updateSettingsItems();
        // Selects logical item menuOffset, the first visible entry.
        selectItem(menuOffset);
    }


    /**
     * Example for level 0 (row 1) after 90 seconds, 900 tenths: the first slice of 600 costs
     * 600*100/10 = 6000, giving 4000; the remaining 300 tenths at rate 30 cost 900, leaving 3100,
     * above the floor of 100. Each rate is charged per second of its slice.
     */
    private void computeScore() {
        updateElapsed();

        int tenths = (int)(elapsedTime / 100);
        int lvl = board.level + 1;
        int scr = levelTable[lvl][0];

        // each time slice reduces the score by its own rate
        for (int i = 1; i < 11; ++i) {
            if (tenths <= 0)
                break;
            int interval = levelTable[0][i];
            // A zero slice length, as in column 10, or a slice longer than the remaining time uses
            // up all remaining tenths.
            if (interval == 0 || interval > tenths)
                interval = tenths;
            scr -= interval * levelTable[lvl][i] / 10;
            tenths -= interval;
        }
        if (scr < levelTable[lvl][11])
            scr = levelTable[lvl][11];

        newRecord = false;
        score = scr;
        // Beating the stored best replaces it at once; saveSettings writes it out later.
        if (score > highScores[lvl-1]) {
            highScores[lvl-1] = score;
            newRecord = true;
        }
    }



    /**
     * Keeps the current face and size and changes only the style, so callers can switch between
     * bold and plain without knowing which font is set.
     */
    void setFontStyle(Graphics graphics, int style) {
        Font font = graphics.getFont();
        graphics.setFont(Font.getFont(font.getFace(), style, font.getSize()));
    }


    /**
     * Paints the background, the optional back image and a centred title; the colour is left black
     * after a title and accent otherwise, and callers draw their text in that colour.
     */
    private void drawTitleScreen(Graphics graphics, String title) {
        graphics.setClip(0, 0, screenWidth+1, screenHeight+1);
        graphics.setColor(screenColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(accentColor);
        graphics.setFont(bodyFont);
        if (backImage != null) {
            graphics.drawImage(backImage, centerX, backY, Graphics.HCENTER | Graphics.TOP);
        }
        // Screens at least 120 pixels high use the bold medium font with a 3-pixel top margin;
        // smaller ones the bold small font at the padding offset.
        if (screenHeight >= 120) {
            graphics.setFont(boldFont);
            if (title != null) {
                graphics.drawString(title, centerX, 3, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(blackColor);
            }
        } else {
            graphics.setFont(smallFont);
            if (title != null) {
                graphics.drawString(title, centerX, padding, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(blackColor);
            }
        }
    }


    /**
     * A null store throws inside the try, so the method can be called after a failed open.
     */
    private void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }


    /**
     * Stacks up to two texts and two images, in that order, centred as a block in the band from
     * top to top + height; empty texts and null images take no space.
     */
    private void drawStackedItems(Graphics graphics,
                                  int top, int height, String topText,
                                  Image image, Image image1, String bottomText) {
        int textHeight = graphics.getFont().getHeight() + padding*2;
        int numItems = 0;
        int height1 = 0;
        int height2 = 0;
        int height3 = 0;
        int height4 = 0;
        if (topText != null  &&  topText.length() > 0) {
            height1 = textHeight;
            numItems++;
        }
        if (image != null) {
            height2 = image.getHeight();
            numItems++;
        }
        if (image1 != null) {
            height3 = image1.getHeight();
            numItems++;
        }
        if (bottomText != null  &&  bottomText.length() > 0) {
            height4 = textHeight;
            numItems++;
        }
        if (numItems > 0) {
            int spacing = 0;
            int freeSpace = height - (height1 + height2 + height3 + height4);
            // Gaps come between items only, so one item fewer than the count. Example: height 100
            // holding a 15-pixel text, a 40-pixel image and another text leaves 30 free; 2 gaps of
            // 15 are capped at 5, and the block starts (30 - 10) / 2 = 10 pixels lower.
            if (--numItems > 0) {
                spacing = freeSpace / numItems;
                if (spacing > 5) {
                    spacing = 5;
                }
            }
            top += (freeSpace - spacing*numItems) / 2;
            if (height1 != 0) {
                // Drawn with a bottom anchor at the end of its slot, so the text's last line sits
                // just above the next item.
                drawWrappedText(graphics, topText, 0, centerX, top + height1, screenWidth, screenHeight, 1, Graphics.BOTTOM | Graphics.HCENTER);
                top += height1 + spacing;
            }
            if (height2 != 0) {
                graphics.drawImage(image, centerX, top, Graphics.HCENTER | Graphics.TOP);
                top += height2 + spacing;
            }
            if (height3 != 0) {
                graphics.drawImage(image1, centerX, top, Graphics.HCENTER | Graphics.TOP);
                top += height3 + spacing;
            }
            if (height4 != 0) {
                drawWrappedText(graphics, bottomText, 0, centerX, top, screenWidth, screenHeight, 1, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }


    /**
     * Draws message so that it ends just above the centre, then the "Are You sure?" line below it
     * and the Yes and No soft keys; keyPressed reads the left soft key as yes and the right as no.
     */
    public void drawConfirm(Graphics graphics, String message) {
        drawTitleScreen(graphics, null);
        if (headerImage != null) {
            graphics.drawImage(headerImage, centerX, 2, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setFont(menuFont);
        drawWrappedText(graphics, message, 0, centerX, centerY, screenWidth, centerY-logoHeight/3, 1, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(blackColor);
        drawWrappedText(graphics, texts[42], 0, centerX, centerY+logoHeight/3, screenWidth, centerY, 1, Graphics.HCENTER | Graphics.TOP);
        drawSoftKey(graphics, texts[43], 1);
        drawSoftKey(graphics, texts[44], 0);
    }


    private void drawSoftKey(Graphics graphics, String text, int position) {
        drawLabel(graphics, text, position, true);
    }


    // position: 0 = right corner, 1 = left corner, otherwise centered above y = position
    private void drawLabel(Graphics graphics, String text, int position, boolean flag) {
        // The label bar is one pixel wider than the text and lineHeight tall, and its bottom edge
        // sits at screenHeight or at the given y.
        int width = bodyFont.stringWidth(text) + 1;
        int x;
        int y = screenHeight;
        switch(position) {
            case 0 :
                x = screenWidth - width;
                break;

            case 1 :
                x = 0;
                break;

            default:
                y = position;
                x = centerX - width/2;
                break;
        }
        y -= lineHeight;
        graphics.setColor(accentColor);
        graphics.fillRect(x, y, width, lineHeight);
        graphics.setColor(textColor);
        graphics.setFont(bodyFont);
        graphics.drawString(text, x + 1, y + padding + 1, Graphics.TOP | Graphics.LEFT);
    }//drawLabel


    /**
     * Panel height grows one row for each optional line. With rows of 14 pixels, an unpaused game
     * gives 2*14 + 4 = 32; a paused, unchosen board with a new record gives 14*5 + 4 = 74, the
     * record line going one row below the score.
     */
    private void drawInfoPanel() {
        currentFont = menuFont;
        int height = menuFont.getHeight() + 1;
        int height1 = height*2 + 4;
        if (paused) {
            height1 += height;
            if (!board.chosenBoard) {
                height1 += height;
                if (newRecord)
                    height1 += height;
            }
        }
        // Centred vertically; it spans from x = 5 to six pixels short of the right edge.
        int y = (screenHeight - height1) / 2;
        graphics.setColor(0xffffff);
        graphics.fillRect(5, y, screenWidth - 12, height1);
        graphics.setColor(0);
        graphics.drawRect(5, y, screenWidth - 12, height1);
        y += 3 + padding;

        graphics.setFont(currentFont);
        if (paused) {
            setFontStyle(graphics, Font.STYLE_BOLD);
            graphics.setColor(accentColor);
            graphics.drawString(texts[25], centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += height;
        }

        setFontStyle(graphics, Font.STYLE_PLAIN);
        graphics.setColor(0);
        graphics.drawString(texts[4] + ":", 5 + 4, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(texts[10 + board.level], screenWidth - 4 - 5, y, Graphics.TOP | Graphics.RIGHT);
        y += height;

        graphics.drawString(texts[38] + ":", 5 + 4, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(board.seed + 1), screenWidth - 4 - 5, y, Graphics.TOP | Graphics.RIGHT);
        y += height;

        if (paused  &&  !board.chosenBoard) {
            if (newRecord) {
                // stage rises every 30 ms during the win animation, so the record line shows for
                // 10 of each 16 ticks, about 300 ms on and 180 ms off.
                if ((stage & 15) < 10) {
                    setFontStyle(graphics, Font.STYLE_BOLD);
                    graphics.setColor(accentColor);
                    graphics.drawString(texts[26], centerX, y + height, Graphics.HCENTER|Graphics.TOP);
                }
                // Set after the record line so that the score label and value below are drawn in
                // red.
                graphics.setColor(0xE00000);
            }
            setFontStyle(graphics, Font.STYLE_PLAIN);
            graphics.drawString(texts[21] + ":", 5 + 4, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(String.valueOf(score), screenWidth - 4 - 5, y, Graphics.TOP | Graphics.RIGHT);
        }
    }//drawInfoPanel


    // Word-wraps text from startPos into the given box; a word starting with "~"
    // followed by a code switches style and colour (digits plain, a-j bold, else italic).
    // Returns the position where drawing stopped.
    private int drawWrappedText(Graphics graphics,
                                String text, int startPos, int x, int y, int maxWidth, int maxHeight, int max, int align) {

        // Two passes: first it measures words and records line starts in lineStarts until the text
        // or the height runs out, then it shifts y for the vertical anchor and draws each line.
        // max is the extra gap added between lines.
        Font font = graphics.getFont();
        int lineHeight = font.getHeight() + padding*2;
        int prevWidth = 0;
        int length = text.length();
        int remaining = maxHeight;
        int endParagraph = -1;
        int currentPos = startPos;
        lineStarts[0] = startPos;

        lineCount = 0;
        int pos = startPos;
        int width;
        int wordEnd;
        int totalHeight;
        int skipHeight;
        String token;
        // Each token runs from the start of the current line to the end of the candidate word, so
        // width is the width of the whole line so far.
        while(pos < length) {
            if (endParagraph < 0) {
                endParagraph = text.indexOf("\n", currentPos);
                if (endParagraph < 0) {
                    endParagraph = length;
                }
            }
            wordEnd = text.indexOf(" ", pos);
            if (wordEnd < 0) {
                wordEnd = length;
            }
            if (wordEnd > endParagraph) {
                wordEnd = endParagraph;
            }
            token = text.substring(currentPos, wordEnd);
            char cmd;
            // Only a code at the start of a line is honoured when drawing; in this pass it changes
            // the style used for measuring.
            if (token.startsWith("~")) {
                cmd = token.charAt(1);
                if (cmd >= '0' && cmd <= '9') {
                    font = Font.getFont(font.getFace(), Font.STYLE_PLAIN, font.getSize());
                } else if (cmd >= 'a' && cmd <= 'j') {
                    font = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
                } else {
                    font = Font.getFont(font.getFace(), Font.STYLE_ITALIC, font.getSize());
                }
                token = token.substring(2);
            }
            width = font.stringWidth(token) - 1;
            // The first word of a line is always accepted, even when too wide, so every pass makes
            // progress. Example: "ab cd" that fits takes "ab" (pos 3), then "ab cd" (pos 6), ends
            // the paragraph and records one line from 0 to 6.
            if (width <= maxWidth || pos == currentPos) {
                pos = wordEnd + 1;
                if (pos < length  &&  wordEnd < endParagraph) {
                    continue;
                }
                // The word ended a paragraph or the text, so the line ends and the next paragraph
                // end must be looked up again.
                endParagraph = -1;
            }
            if (prevWidth < width) {
                prevWidth = width;
            }
            if (prevWidth > maxWidth) {
                prevWidth = maxWidth;
            }
            // pos is one past the separator, so the drawing pass takes the line as
            // substring(start, pos - 1), dropping the space or newline.
            lineStarts[++lineCount] = pos;
            currentPos = pos;
            remaining -= lineHeight;
            // Stops when another line plus its gap would not fit or when the text is used up; the
            // returned pos then marks where the next page starts.
            if (remaining < lineHeight + max || pos >= length) {
                break;
            }
            remaining -= max;
        }

        totalHeight = maxHeight - remaining;
        if ((align & Graphics.VCENTER) != 0) {
            y -= totalHeight / 2;
        } else if ((align & Graphics.BOTTOM) != 0) {
            y -= totalHeight;
        }
        // Vertical placement was already applied to y, so only the horizontal bits are kept,
        // combined with TOP, for drawString.
        align = align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) | Graphics.TOP;

        skipHeight = lineHeight + max;
        for (int i = 0; i < lineCount; i++) {
            token = text.substring(lineStarts[i], lineStarts[i+1] - 1);
            if (token.startsWith("~")) {
                Font current = graphics.getFont();
                int c = token.charAt(1);
                if (c >= '0' && c <= '9') {
                    graphics.setFont(Font.getFont(current.getFace(), Font.STYLE_PLAIN, current.getSize()));
                    c -= '0';
                } else if (c >= 'a' && c <= 'j') {
                    graphics.setFont(Font.getFont(current.getFace(), Font.STYLE_BOLD, current.getSize()));
                    c -= 'a';
                } else {
                    graphics.setFont(Font.getFont(current.getFace(), Font.STYLE_ITALIC, current.getSize()));
                    c -= 'A';
                }
                // c is now an offset into pipeColors: '0'-'9' minus '0', 'a'-'j' minus 'a',
                // anything else minus 'A'.
                graphics.setColor(pipeColors[c]);
                graphics.drawString(token.substring(2), x, y, align);
            } else {
                graphics.drawString(token, x, y, align);
            }
            y += skipHeight;
        }
        return pos;
    }//drawWrappedText


    /**
     * Returns the largest loaded tile size that lets `rows` rows fit in the height left after
     * reservedSpace and `cols` columns fit in the width, or 0 if none fits. Example: on a 128x160
     * screen, 8 rows, 11 columns and 30 reserved give (159-30)/8 = 16 and 127/11 = 11, so the
     * largest size up to 11 is returned.
     */
    private int fitTileSize(int rows, int cols, int reservedSpace) {
        int size = (screenHeight-1 - reservedSpace)/rows;
        int widthSize = (screenWidth - 1)/cols;
        if (size > widthSize)
            size = widthSize;
        // imageSizes is ascending, so scanning from the end returns the largest size that fits.
        for (int i = imageSizes.length; --i >= 0;) {
            if (imageSizes[i] > 0 && imageSizes[i] <= size) {
                return imageSizes[i];
            }
        }
        return 0;
    }


    /**
     * Order matters: board must exist before loadSettings, which restores a game into it, and
     * imageSizes must be filled before layoutMenu picks the selection image.
     */
    private void loadResources() throws Exception {
        resourcesLoaded = false;
        loadTexts("texts.txt", texts);
        backY = screenHeight;

        // Optional: without it backY stays at screenHeight and menus draw without a background
        // picture.
        backImage = loadImage("mback", false);

        if (backImage != null)
            backY = screenHeight - backImage.getHeight();
        board = new PipeGame(levelSeeds);
        loadImageSizes();
        loadSettings();
        lastLevel = -1;
        layoutMenu();

        if (loadErrors != 0) {
            throw new Exception("Could not load componenst");
        }
        resourcesLoaded = true;
    }


    public void loadImageSizes() {
        // Height of the header line above the board plus the soft-key bar, reserved below and
        // above the board.
        int bottomBarHeight = bodyFont.getHeight() + lineHeight;
        imageSizes = new int[10];
        for (int i = 0; i < imageSizes.length; i++) {
            imageSizes[i] = 0;
        }

        // Probes tile images "b9" to "b29" and keeps up to ten that exist, in ascending size; each
        // is kept as its height minus one, the pitch at which tiles overlap.
        for (int ctr = 0, size = 9; size < 30 && ctr < imageSizes.length; size++) {
            tileImage = loadImage("b" + size, false);
            if (tileImage != null) {
                imageSizes[ctr++] = tileImage.getHeight() - 1;
                tileImage = null;
            }
        }

        System.gc();
        // Compares the tile size for 8 rows by 11 columns against 11 rows by 8 columns, retrying
        // with only the soft-key bar reserved when nothing fits, and tells PipeGame to swap axes
        // when the 11-row layout allows the larger tile.
        int cellSquare = fitTileSize(8, 11, bottomBarHeight);
        int levelSquare = 0;
        if (cellSquare == 0) {
            cellSquare = fitTileSize(8, 11, lineHeight);
        }
        levelSquare = fitTileSize(11, 8, bottomBarHeight);
        if (levelSquare == 0) {
            levelSquare = fitTileSize(11, 8, lineHeight);
        }
        PipeGame.setAxisSwapped(levelSquare > cellSquare);
    }//loadImageSizes


    /**
     * Loads a required image, so a miss increments loadErrors.
     */
    private static Image loadImage(String name) {
        return loadImage(name, true);
    }


    /**
     * A missing required image is counted in loadErrors.
     */
    private static Image loadImage(String name, boolean required) {
        Image image = null;
        try {
            // Resource names are rooted at the jar top and always get the ".png" suffix.
            image = Image.createImage("/" + name + ".png");
        } catch(IOException e) {
            if (required)
                loadErrors++;
        }
        return image;
    }


    /**
     * Fills the board background, then draws each visible sprite by clipping to its tile and
     * drawing the whole sheet shifted by the current frame offset, so only that frame shows. The
     * clip is reset afterwards for later drawing.
     */
    private void drawPipes(Graphics graphics) {
        int offset = useMultiRecord ? 1 : 0;

        graphics.setColor(boardColor);
        graphics.fillRect(boardX, boardY, boardWidth, boardHeight);
        TileSheet sprite;
        for (int i = 0; i < spriteCount; i++) {
            sprite = sprites[i];
            if (sprite.visible) {
                graphics.setClip(sprite.x, sprite.y,
                        sprite.tileWidth + offset, sprite.tileHeight + offset);
                graphics.drawImage(sprite.image, sprite.x - sprite.frameX, sprite.y - sprite.frameY, Graphics.LEFT | Graphics.TOP);
            }
        }
        graphics.setClip(0, 0, screenWidth+1, screenHeight+1);
    }//drawPipes


    /**
     * Marks two full redraws for when the canvas is shown again and hands pausing to Game.
     */
    public void hideNotify() {
        redrawTicks = 2;
        Game.pauseGame();
    }


    /**
     * Starts the solved-board animation: one flow marker per path at its start, with markerDirs
     * cleared. paused is set, so run() calls moveFlowMarkers every 30 ms.
     */
    private void startFlowAnimation() {
        cursor.setVisible(false);

        for (int i = 0; i < board.pairCount; i++) {
            int row = board.pathRows[i*2];
            int col = board.pathCols[i*2];
            markerDirs[i] = 0;
            // Markers start at the top-left corner of the first cell of each path, which
            // moveFlowMarkers treats as a corner where a direction is chosen.
            flowMarkers[i].setPosition(boardX + col * cellWidth, boardY + row * cellHeight);
            flowMarkers[i].setVisible(true);
        }

        paused = true;
        // stage restarts at 0 so the record blink and the two initial board redraws under the
        // panel start from the beginning.
        redrawTicks = 1;
        stage = 0;
    }//startFlowAnimation


    /**
     * Lays out the board for the current level, picking the largest tile size that fits, then
     * places endpoint markers for the current paths, hides the flow markers and cursor, and copies
     * cell openings into the tile frames.
     */
    private void setupBoard() {
        int y;
        if (lastLevel != board.level) {
            // Sprites are rebuilt only when the level changes; otherwise only the markers
            // are repositioned.
            resetSprites();

            // Levels above 5 are forced back to 4 before anything reads them.
            if ((lastLevel = board.level) > 5) {
                board.level = 4;
                lastLevel = 4;
            }

            fontHeightHint = bodyFont.getHeight();

            // Fit board cells into the screen size to get maximum cell size
            cellWidth = fitTileSize(board.rows, board.cols, fontHeightHint + lineHeight);
            cellHeight = fitTileSize(board.rows, board.cols, lineHeight);

            // On screens under 95 pixels, dropping the header line is accepted whenever it gives
            // larger tiles.
            if (cellHeight > cellWidth && screenHeight < 95) {
                cellWidth = cellHeight;
                fontHeightHint = 0;
            }

            // Falls back to the smallest size found when none fits.
            if (cellWidth == 0) {
                cellWidth = imageSizes[0];
            }
            cellHeight = cellWidth;
            System.out.println("used size: " + (cellWidth+1));
            // Tile images are named by pixel height, one more than the pitch, matching how
            // loadImageSizes stored them.
            tileImage = loadImage("b" + (cellWidth + 1));
            pipeImage = loadImage("p" + (cellWidth + 1));

            boardColor = themeColors[difficulty];
            boardWidth = board.cols * cellWidth + 1;
            boardHeight = board.rows * cellHeight + 1;

            boardX = (screenWidth - boardWidth) / 2;

            // The header line takes the top fontHeightHint pixels, and the board is centred
            // between it and the soft-key bar.
            boardY = fontHeightHint + (screenHeight - fontHeightHint - boardHeight - lineHeight) / 2;

            cellCount = board.rows * board.cols;
            // resetSprites allots 111 slots; the largest board, 8 by 11, needs 88 cells plus 7 +
            // 14 + 1 markers and cursor, 110 in all.
            boardCells = new TileSheet[cellCount];
            int index = 0;
            y = boardY;
            for (int j = 0; j < board.rows; j++) {
                int x = boardX;
                for (int i = 0; i < board.cols; i++) {
                    // Each cell is a 13-frame strip whose frame is set to the cell's opening bits
                    // by syncPipeTiles.
                    boardCells[index] = new TileSheet(pipeImage, 13, 1);
                    boardCells[index].setVisible(true);
                    boardCells[index].setPosition(x, y);
                    addSprite(boardCells[index]);
                    x += cellWidth;
                    index++;
                }
                y += cellHeight;
            }

            for (int i = 0; i < 7; i++) {
                flowMarkers[i] = new TileSheet(tileImage, 11, 1);
                addSprite(flowMarkers[i]);
            }

            for (int i = 0; i < 14; i++) {
                endMarkers[i] = new TileSheet(tileImage, 11, 1);
                // Endpoint i shows frame 1 + i/2, so both ends of pair p share frame p + 1.
                endMarkers[i].setIndex(1 + i/2);
                addSprite(endMarkers[i]);
            }

            // Added last so it is drawn above the cells and markers.
            cursor = new TileSheet(tileImage, 11, 1);
            addSprite(cursor);
            System.gc();
        }

        int index;

        // pathRows and pathCols hold two entries per pair: index 2p is the start and 2p + 1 the
        // other end.
        for (index = 0; index < board.pairCount*2; index++) {
            endMarkers[index].setVisible(true);
            endMarkers[index].setPosition(
                    boardX + board.pathCols[index]*cellWidth,
                    boardY + board.pathRows[index]*cellHeight);
        }

        for (; index < 14; index++) {
            endMarkers[index].setVisible(false);
        }

        for (index = 0; index < 7; index++) {
            flowMarkers[index].setVisible(false);
        }

        cursor.setVisible(false);
        syncPipeTiles();
    }//setupBoard


    /**
     * Sizes the menu from screen height and fonts, chooses the selection icon strip and rebuilds
     * the items, keeping the current paused state.
     */
    private void layoutMenu() {
        headingHeight = logoHeight;
        if (headerImage != null) {
            // With a header image the heading gets a third more height and no text; without one, a
            // text title is drawn instead.
            headingHeight += headingHeight / 3;
            heading = null;
        } else {
            heading = "--- " + GAME_TITLE + " ---";
        }

        menuFont = smallFont;
        textPad = 1;
        menuAreaHeight = screenHeight - lineHeight;
        // A menu area of at least 100 pixels uses the bold medium font with 2 pixels of padding;
        // smaller areas use the small bold font with 1.
        if (menuAreaHeight >= 100) {
            menuFont = boldFont;
            textPad = 2;
        }
        textPad += padding;
        itemHeight = menuFont.getHeight() + textPad*2;
        visibleItems = (menuAreaHeight - headingHeight) / itemHeight;
        menuX = 2;
        selectionHeight = imageSizes.length;

        // Finds the largest tile size below the item height; if none is found the loop stops at
        // index 0 and that size is used.
        while (--selectionHeight > 0) {
            if (imageSizes[selectionHeight] > 0
                    && imageSizes[selectionHeight] < itemHeight) {
                break;
            }
        }

        selectionImage = loadImage("b" + (imageSizes[selectionHeight] + 1), false);

        if (selectionImage != null) {
            // The strip holds 11 frames side by side, so one frame's width becomes the left column
            // that the icon and the item text start from.
            menuX = selectionImage.getWidth() / 11;
            selectionHeight = selectionImage.getHeight();
        }

        buildMenu(paused);
    }

    /**
     * Drops all earlier sprites and allocates a fresh array for setupBoard to fill.
     */
    private void resetSprites() {

        sprites = new TileSheet[111];
        spriteCount = 0;

        System.gc();
    }


    /**
     * Maps raw keys to logical actions, then dispatches on the current screen; screens that break
     * out of the switch fall to the shared end, where the left soft key exits and the right one
     * returns to the menu.
     */
    public void keyPressed(int keyCode) {

        if (keyCode == KEY_FIRE) {
            keyCode = KEY_SOFT_RIGHT;
        }

        int action = 0;
        // Outside the game, arrow keys become their game-action constants and the game FIRE action
        // becomes the left soft key, so menus select with it. Digit keys are positive character
        // codes and are never mapped.
        if (keyCode < 0 && keyCode != KEY_SOFT_LEFT && keyCode != KEY_SOFT_RIGHT) {
            action = getGameAction(keyCode);
            if (screen != STATE_GAME) {
                switch (action) {
                    case UP:
                    case LEFT:
                    case RIGHT:
                    case DOWN:
                        keyCode = action;
                        break;

                    case FIRE:
                        keyCode = KEY_SOFT_LEFT;
                        break;
                }
            }
        }

        switch (screen) {
            case STATE_SPLASH:
                // A key during the logo skips to the title; on the title it goes to the menu only
                // after more than one tick has passed.
                if (stage < 3) {
                    logoImage = null;
                    idleTicks = 0;
                    stage = 3;
                    repaint();
                } else {
                    if (idleTicks > 1) {
                        toMenu();
                    }
                }
                return;

            case STATE_MENU:
                {
                    if (keyCode == KEY_SOFT_LEFT) {
                        {
                            int sel = selectedIndex();

                            switch (sel) {
                                case 0: // continue
                                    pendingLevel = -1;
                                    setScreen(STATE_GAME);
                                    break;

                                case 1: // new game
                                    pendingLevel = 0;
                                    setScreen(STATE_GAME);
                                    break;

                                // Items 2, 3 and 6 equal their STATE_ constants, so the index is
                                // used as the screen.
                                case 2:
                                case 3:
                                case 6:
                                    setScreen(sel);
                                    break;

                                case 4: // level
                                    difficulty++;
                                    if (difficulty >= 5) {
                                        difficulty = 0;
                                    }
                                    // Changing the level while a game can be continued sets paused
                                    // through buildMenu, which drops Continue and makes the next
                                    // save store no game.
                                    if (!paused) {
                                        buildMenu(true);
                                        // Keeps the cursor on the Level item after the rebuild.
                                        selectItem(4);
                                        // The shorter list sits lower, so the whole screen is
                                        // redrawn.
                                        redrawTicks = 1;
                                    } else {
                                        updateSettingsItems();
                                    }
                                    break;

                                case 5: // sound
                                    Game.soundEnabled = !Game.soundEnabled;
                                    updateSettingsItems();
                                    break;

                                case 7: // about
                                    showAbout();
                                    break;
                            }
                        }
                    } else {
                        handleMenuKey(keyCode);
                    }

                    repaint();
                    return;
                }

            case STATE_INSTRUCTIONS: // instructions, then controls
                if (keyCode == KEY_SOFT_LEFT) {
                    if (stage != 1000) {
                        // The offset where drawing stopped becomes the next page start; once the
                        // first text is used up, stage becomes 1000, which paint reads as past
                        // that text, and the second text starts at offset 0.
                        if ((stage = menuItemCount) >= texts[45].length()) {
                            stage = 1000;
                            idleTicks = 0;
                        }
                    } else {
                        // Paging the second text works through idleTicks; past its end the about
                        // screen follows.
                        if ((idleTicks = menuItemCount) >= texts[46].length()) {
                            showAbout();
                        }
                    }
                    repaint();
                    return;
                }
                // fall through

            case STATE_ABOUT: // about pages
                // Reached on the about screen or, for any key other than the left soft key, by
                // falling through from instructions; only the left soft key turns the page, and
                // the last page ignores it.
                if (keyCode == KEY_SOFT_LEFT) {
                    if (stage < menuItemCount) {
                        stage++;
                        redrawTicks = 1;
                        repaint();
                    }
                    return;
                }
                // fall through

            case STATE_HIGH_SCORES:
                // Clearing is offered only when some score exists; other keys break to the shared
                // end.
                if (keyCode == KEY_SOFT_LEFT) {
                    if (menuItemCount > 0) {
                        setScreen(STATE_CLEAR_SCORES_CONFIRM);
                    }
                    return;
                }
                break;



            case STATE_NUMBER_ENTRY: // board number entry
                {
                    int length = numberInput.length();
                    // The right soft key deletes the last digit, or cancels back to the menu when
                    // nothing is typed.
                    if (keyCode == KEY_SOFT_RIGHT) {
                        if (length > 0) {
                            numberInput = numberInput.substring(0, length - 1);
                            repaint();
                        } else {
                            setScreen(STATE_MENU);
                        }
                        return;

                    }
                    if (keyCode == KEY_SOFT_LEFT) {
                        try {
                            // An empty entry fails to parse and only plays sound 0; a number
                            // becomes pendingLevel, which startLevel treats as a board number from
                            // 1.
                            pendingLevel = Integer.parseInt(numberInput);
                            setScreen(STATE_GAME);
                        } catch (NumberFormatException e) {
                            Game.playSound(0, true);
                        }
                        return;
                    }
                    if (keyCode >= '0' && keyCode <= '9') {
                        if (length < 3) {
                            // Up to three digits and no leading zero, which keeps the entry within
                            // 1 to 999.
                            if (length > 0 || keyCode > '0') {
                                numberInput += Integer.toString(keyCode - '0');
                                repaint();
                            }
                        }
                    }
                    return;
                }

            // Handled by the shared end: the left soft key exits the game and the right one
            // returns to the menu.
            case STATE_QUIT_CONFIRM:
                break;

            case STATE_CLEAR_SCORES_CONFIRM:
                if (keyCode == KEY_SOFT_LEFT) {
                    int i;
                    for (i = 0; i < 5; i++)
                        highScores[i] = 0;
                    saveSettings();

                    setScreen(STATE_HIGH_SCORES);
                } else if (keyCode == KEY_SOFT_RIGHT) {
                    setScreen(STATE_HIGH_SCORES);
                }
                return;



            case STATE_RESET_CONFIRM: // reset board
                // Yes resets the board, No keeps it; both resume the current board through
                // pendingLevel -1. Other keys are ignored.
                if (keyCode == KEY_SOFT_LEFT) {
                    board.resetBoard();
                } else if (keyCode != KEY_SOFT_RIGHT) {
                    return;
                }
                pendingLevel = -1;
                setScreen(STATE_GAME);
                return;

            default:
                {
                    if (panelShown) {
                        // While the panel covers the board, only soft keys or FIRE dismiss it,
                        // with two full redraws to restore the board.
                        if (keyCode ==  KEY_SOFT_LEFT || keyCode ==  KEY_SOFT_RIGHT || keyCode ==  KEY_FIRE || action ==  FIRE) {
                            panelShown = false;
                            redrawTicks = 2;
                            repaint();
                        }
                        return;
                    }

                    // After a win, the right soft key leaves to the menu, with the Play Board item
                    // selected for a chosen board; the left soft key or FIRE starts a new board at
                    // the current difficulty unless the board was chosen by number.
                    if (paused) {
                        if (keyCode == KEY_SOFT_RIGHT) {
                            finishGame(true);
                            if (board.chosenBoard)
                                selectItem(6);
                        } else if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_FIRE || action == FIRE) {
                            if (!board.chosenBoard) {
                                startLevel(0);
                                repaint();
                            }
                        }
                        return;
                    }
                    boolean moved = false;
                    switch (keyCode) {
                        case KEY_SOFT_RIGHT:
                        case '#':
                            // Records elapsed time before leaving; when the game resumes,
                            // startTime is recomputed from it, so time spent on the confirmation
                            // screen is not counted.
                            updateElapsed();
                            setScreen(STATE_RESET_CONFIRM);
                            return;

                        case KEY_SOFT_LEFT:
                            finishGame(true);
                            return;

                        case '*':
                            action = FIRE;
                            break;

                        case '2':
                            action = UP;
                            break;

                        case '4':
                            action = LEFT;
                            break;

                        case '6':
                            action = RIGHT;
                            break;

                        case '8':
                            action = DOWN;
                            break;
                    }

                    // Both the arrow keys and the digits 2, 4, 6 and 8 end up here as game
                    // actions.
                    switch (action) {
                        // Direction bits are 1 up, 2 right, 4 down and 8 left, the same ones
                        // moveFlowMarkers uses.
                        case UP:
                            moved = board.moveCursor(1);
                            break;

                        case LEFT:
                            moved = board.moveCursor(8);
                            break;

                        case RIGHT:
                            moved = board.moveCursor(2);
                            break;

                        case DOWN:
                            moved = board.moveCursor(4);
                            break;

                        case FIRE: // toggle move/build
                            moved = board.toggleBuildMode();
                            break;
                    }

                    // Tile frames are refreshed only when the board reports a change.
                    if (moved) {
                        syncPipeTiles();
                        if (board.won) {
                            // No score is computed while board.chosenBoard is set.
                            if (!board.chosenBoard) {
                                computeScore();
                            }
                            // Setting 2 here makes the sound step below play sound 2 for the win.
                            board.winStatus = 2;
                            startFlowAnimation();
                            panelShown = true;
                            repaint();
                            serviceRepaints();
                        } else {
                            repaint();
                            serviceRepaints();
                        }

                        // A value of 1 plays sounds 0 and 1 alternately three times; any other
                        // value is passed to playSound as is, and afterwards the field is set to
                        // -1.
                        if (board.winStatus == 1) {
                            Game.playSound(0, true);
                            Game.playSound(1, true);
                            Game.playSound(0, true);
                            Game.playSound(1, true);
                            Game.playSound(0, true);
                            Game.playSound(1, true);
                        } else {
                            Game.playSound(board.winStatus, false);
                        }
                        board.winStatus = -1;
                    }
                    return;
                }
        }

        if (keyCode == KEY_SOFT_LEFT) {
            Game.exitGame();
            return;
        }
        if (keyCode == KEY_SOFT_RIGHT) {
            toMenu();
        }
    }//keyPressed



    /**
     * Stops the frame loop, clears the display and saves without showing the menu.
     */
    public void pauseGame() {
        running = false;
        display.setCurrent(null);
        finishGame(false);
    }


    /**
     * Releases the splash images before showing the menu; showAbout reloads the two it needs.
     */
    private void toMenu() {
        stage = 1000;
        rubiksImage = null;
        logoAltImage = null;
        titleImage = null;
        logoImage = null;

        setScreen(STATE_MENU);
    }

    /**
     * Concatenates records 1 to 19 until one cannot be read, then parses them in the order
     * saveSettings wrote. If the store is missing or parsing fails, the defaults set first remain:
     * paused, zero time and difficulty 0.
     */
    private void loadSettings() {
        RecordStore store = null;
        paused = true;
        elapsedTime = 0;
        difficulty = 0;
        try {
            store = RecordStore.openRecordStore(SETTINGS_RECORD, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // the settings may span several records
            recordIndex = 1;
            while (recordIndex < 20) {
                try {
                    baos.write(store.getRecord(recordIndex));
                } catch (Exception e) {
                    break;
                }
                recordIndex++;
            }

            ByteArrayInputStream bais;
            DataInputStream dis = new DataInputStream(bais = new ByteArrayInputStream(baos.toByteArray()));
            for (int i=0; i < 5; i++) {
                levelSeeds[i] = dis.readShort();
                highScores[i] = dis.readInt();
            }

            Game.soundEnabled = dis.readBoolean();
            byte b = dis.readByte();
            // A difficulty byte outside 0 to 4 is ignored and difficulty stays 0.
            if (b >= 0 && b < 5) {
                difficulty = b;
            }
            if (dis.readBoolean()) {
                board.startLevel(dis.readShort());
                board.chosenBoard = dis.readBoolean();
                elapsedTime = dis.readLong();
                // The saved game resumes unpaused, and so appears as Continue, only if the board
                // state loads.
                paused = !board.loadState(bais);
            }
        } catch (Exception e) {
        }
        closeStore(store);
    }


    // Lines are "NNtext" with NN the index into target;
    // a repeated index appends a new line to the entry.
    String loadTexts(String fileName, String[] target) {
        InputStream inputStream = null;
        try {
            inputStream = getClass().getResourceAsStream("/" + fileName);
            byte[] bytes= new byte[1000];
            // The first byte of the file is read and discarded, and the next two are overwritten
            // with the length below, so decoding starts at the fourth byte; at most 1000 bytes are
            // read in one call.
            inputStream.read();
            // length is the byte count after the two prefix bytes; for example, 500 bytes read gives
            // a UTF length of 498.
            int length = inputStream.read(bytes) - 2;
            // A big-endian two-byte length in front makes the buffer look like writeUTF output, so
            // readUTF can decode it.
            bytes[0] = (byte)(length >> 8);
            bytes[1] = (byte)length;
            String content = (new DataInputStream(new ByteArrayInputStream(bytes))).readUTF();
            int previous = -1;
            for (int pos = 0; pos < content.length(); pos++) {
                try {
                    int index = Integer.parseInt(content.substring(pos, pos + 2));
                    // Each line must end in "\r\n": pos jumps past "\r" below, and the loop's pos++
                    // skips the "\n".
                    pos += 2;
                    int lineEnd;
                    if ((lineEnd = content.indexOf("\r", pos)) < 0) {
                        lineEnd = content.length();
                    }
                    if (index < target.length) {
                        if (index == previous) {
                            target[index] = target[index] + "\n" + content.substring(pos, lineEnd);
                        } else {
                            target[index] = content.substring(pos, lineEnd);
                        }
                        previous = index;
                    }
                    pos = lineEnd + 1;
                } catch(Exception _ex) {
                }
            } //for
            return null;

        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }



    /**
     * Centres the visible items in the area under the heading and leaves 5 pixels on the right for
     * a scroll bar only when the items outnumber the visible rows.
     */
    private void computeMenuLayout() {
        menuOffset = (menuCount = menuItems.length) <= 7 ? 1 : 0;
        menuHeight = Math.min(menuCount, visibleItems)*itemHeight;
        menuTop = (menuAreaHeight - headingHeight - menuHeight) / 2;
        scrollBarX = screenWidth - (menuCount > visibleItems ? 5 : 2);
    }


    /**
     * Converts the selected slot back to the logical item number used by keyPressed.
     */
    private int selectedIndex() {
        return menuSelection + menuOffset;
    }


    /**
     * Handles quit, wrap-around moves and digit shortcuts; it returns 0 for a handled key and the
     * key code otherwise.
     */
    private int handleMenuKey(int keyCode) {
        switch(keyCode) {
            case KEY_SOFT_RIGHT:
                setScreen(STATE_QUIT_CONFIRM);
                return 0;

            // UP and DOWN are the game actions that keyPressed substitutes for the arrows
            // outside the game. Digit keys arrive as '0'-'9' character codes, so they can't
            // collide with these.
            case UP:
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = menuCount - 1;
                }
                scrollTo(menuSelection);
                return 0;

            case DOWN:
                menuSelection++;
                if (menuSelection >= menuCount) {
                    menuSelection = 0;
                }
                scrollTo(menuSelection);
                return 0;

            default:
                // A digit selects the logical item of that number when it is shown; for example,
                // with menuOffset 1, key '3' selects slot 2.
                if (keyCode >= '0'  &&  keyCode <= '9') {
                    keyCode -= '0';
                    if (keyCode >= menuOffset && keyCode < menuCount + menuOffset) {
                        scrollTo(keyCode - menuOffset);
                    }
                    return 0;
                }
                break;
        }
        return keyCode;
    }


    /**
     * Repaints the full screen when redrawTicks is set, otherwise only the item list when
     * menuDirty, otherwise just clears the icon column; the selection icon and soft keys are drawn
     * every time.
     */
    private void drawMenu(Graphics g) {
        int currentX = menuX;
        int currentY = menuTop + headingHeight;

        if (backImage != null) {
            // When the back image reaches into the list, every paint becomes a full redraw, since
            // clearing only the list area would erase part of the image.
            if (currentY + menuHeight > backY) {
                redrawTicks = 1;
            }

            if (redrawTicks != 0) {
                drawTitleScreen(g, heading);
                menuDirty = true;
                if (headerImage != null) {
                    g.drawImage(headerImage, centerX, 2, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else if (redrawTicks != 0) {
            drawTitleScreen(g, heading);
            if (headerImage != null) {
                g.drawImage(headerImage, centerX, 2, Graphics.HCENTER | Graphics.TOP);
            }
            menuDirty = true;
        }
        g.setColor(screenColor);


        if (menuDirty) {
            if (redrawTicks == 0) {
                g.fillRect(0, currentY, screenWidth, menuHeight);
            }
            if (menuCount > visibleItems) {
                int scrollThumbHeight = itemHeight - 2;
                // The last item pins the thumb to the bottom; otherwise it moves in steps of
                // (menuHeight - 2) / menuCount, for example 58 / 8 = 7 pixels, so item 3 sits at
                // 22.
                int scrollThumbY = (menuSelection == menuCount-1) ?
                        menuHeight - scrollThumbHeight - 1 :
                        1 + menuSelection*((menuHeight-2)/menuCount);
                g.setColor(accentColor);
                g.drawLine(scrollBarX + 2, currentY, scrollBarX + 2, currentY + menuHeight - 1);
                g.fillRect(scrollBarX + 1, currentY + scrollThumbY, 3, scrollThumbHeight);
            }
            // Clipping stops item text at the scroll bar.
            g.setClip(0, currentY, scrollBarX-1, menuHeight);
            g.setFont(menuFont);
            int visibleCount;
            int itemIndex;
            int lineY;
            for (visibleCount = 0, itemIndex = scrollTop, lineY = currentY;
                visibleCount < visibleItems && visibleCount < menuCount;
                ++visibleCount, ++itemIndex, lineY += itemHeight) {

                g.setColor(0);

                if (itemIndex == menuSelection) {
                    g.fillRect(currentX, lineY, screenWidth, itemHeight);
                    g.setColor(screenColor);
                    highlightY = lineY;
                }
                String itemText = menuItems[itemIndex];
                int colonPos;
                // "Label:value" items show the value right-aligned
                if ((colonPos = itemText.indexOf(":")) > 0) {
                    colonPos++;
                    g.drawString(itemText.substring(0, colonPos), currentX+1, lineY+textPad, Graphics.TOP | Graphics.LEFT);
                    g.setColor(itemIndex == menuSelection ? textColor : accentColor);
                    g.drawString(itemText.substring(colonPos), scrollBarX-1, lineY+textPad, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawString(itemText, currentX + 1, lineY + textPad, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(0, 0, screenWidth+1, screenHeight+1);
            menuDirty = false;
        } else {
            g.fillRect(0, currentY, menuX, menuHeight);
        }

        if (selectionImage != null) {
            currentY = highlightY + (itemHeight - selectionHeight) / 2;
            g.setClip(0, currentY, menuX, selectionHeight);
            // The strip is shifted so that frame number (logical item index) falls in the icon
            // column, giving each menu entry its own icon.
            g.drawImage(selectionImage, -(menuSelection + menuOffset)*menuX, currentY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth+1, screenHeight+1);
        }

        drawSoftKey(g, texts[15], 1);
        drawSoftKey(g, texts[17], 0);
    }

    /**
     * Takes a logical index; entries outside the visible slots, or null text, are ignored.
     */
    private void setMenuItem(int index, String text) {
        int i = index - menuOffset;
        if (text != null && i >= 0 && i < menuCount) {
            menuItems[i] = text;
            menuDirty = true;
        }
    }

    /**
     * Moves the selection and scrolls only as far as needed: up to the selected slot or down until
     * it is the last visible one. Example: with 5 visible rows, selecting slot 6 from scrollTop 0
     * gives scrollTop 2.
     */
    private void scrollTo(int itemIndex) {
        menuSelection = itemIndex;
        if (scrollTop > menuSelection) {
            scrollTop = menuSelection;
        } else if (scrollTop <= menuSelection - visibleItems) {
            scrollTop = menuSelection - visibleItems + 1;
        }
        menuDirty = true;
        repaint();
    }

    /**
     * Takes a logical index and ignores one that has no slot in the current menu.
     */
    private void selectItem(int itemIndex) {
        int i = itemIndex - menuOffset;
        if (i >= 0 && i < menuCount) {
            scrollTo(i);
        }
    }


    /**
     * Draws the current screen; cases that return skip the redrawTicks countdown at the end, while
     * the menu, about and game screens reach it.
     */
    public void paint(Graphics graphics) {
        this.graphics = graphics;

        switch (screen) {
            case STATE_SPLASH:
                switch (stage) {
                    case 0: // publisher logo
                    case 1:
                    case 2:
                        // Without the logo image the step lasts only one tick; with it, ten.
                        frameDelay = 1;
                        if (logoImage != null) {
                            int y = 2;
                            int h = screenHeight - 4;
                            graphics.setColor(blackColor);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.setColor(0xffffff);
                            graphics.setFont(titleFont);
                            drawStackedItems(graphics, y, h, texts[33], null, logoImage, texts[34]);
                            frameDelay = 10;
                        }
                        return;

                    case 3: // title screen
                        if (titleImage != null) {
                            graphics.setColor(0x4477BB);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            int titleHeight, rubiksHeight;
                            titleHeight = titleImage.getHeight();
                            rubiksHeight = rubiksImage != null ? rubiksImage.getHeight() : 0;
                            int hdrHeight = headerImage != null ? headerImage.getHeight() : 0;
                            int y1 = screenHeight - titleHeight;
                            int i, j;
                            // If the title, cube and header images don't all fit, the title goes
                            // to the bottom, pushed down to leave room for the cube but never more
                            // than a sixth of it off screen, the cube sits directly above it, and
                            // the header is drawn 5 pixels above the bottom edge.
                            if (titleHeight + rubiksHeight + hdrHeight > screenHeight) {
                                if (y1 < rubiksHeight) {
                                    y1 = rubiksHeight;
                                    if (rubiksHeight > screenHeight  - titleHeight + titleHeight/6) {
                                        y1 = screenHeight - titleHeight + titleHeight/6;
                                    }
                                }

                                if ((i = y1 - rubiksHeight) / 2 < 0) {
                                    i = 0;
                                }
                                j = screenHeight - hdrHeight - 5;
                            } else {
                                // When everything fits, the header sits directly above the title
                                // and the cube is centred in the space above the header.
                                i = (y1 - rubiksHeight - hdrHeight) / 2;
                                j = y1 - hdrHeight;
                            }
                            graphics.drawImage(titleImage, centerX, y1, Graphics.HCENTER | Graphics.TOP);

                            if (rubiksHeight > 0) {
                                graphics.drawImage(rubiksImage, centerX, i, Graphics.HCENTER | Graphics.TOP);
                            }

                            if (hdrHeight > 0) {
                                graphics.drawImage(headerImage, centerX, j, Graphics.HCENTER | Graphics.TOP);
                            }

                            frameDelay = 35;
                            // run adds one more step after frameDelay ticks, giving 100, which
                            // goes to the menu.
                            stage = 99;
                            return;
                        }

                    // Also reached by falling through from step 3 when there is no title image,
                    // which goes straight to the menu.
                    case 100:
                        toMenu();
                        return;
                }
                return;

            case STATE_MENU:
                drawMenu(graphics);
                break;


            case STATE_INSTRUCTIONS:
                {
                    drawTitleScreen(graphics, texts[2]);
                    graphics.setFont(titleFont);
                    int k = screenHeight - (logoHeight + lineHeight*2);
                    int l = centerY;
                    // On screens over 65 pixels high the margin grows with width, for example (128
                    // - 96) / 8 = 4 pixels on each side.
                    int offset = screenHeight > 65 ? (screenWidth - 96) / 8 : 0;

                    // stage is the offset in the first text while it is below that text's length;
                    // otherwise the second text is shown from offset idleTicks.
                    if (stage < texts[45].length()) {
                        menuItemCount = drawWrappedText(graphics, texts[45], stage, offset, l, screenWidth - offset*2, k, 1, Graphics.VCENTER|Graphics.LEFT);
                    } else {
                        menuItemCount = drawWrappedText(graphics, texts[46], idleTicks, offset, l, screenWidth - offset*2, k, 1, Graphics.VCENTER|Graphics.LEFT);
                    }
                    drawSoftKey(graphics, texts[18], 1);
                    drawSoftKey(graphics, texts[16], 0);
                    return;
                }

            case STATE_HIGH_SCORES:
                {
                    drawTitleScreen(graphics, texts[3]);
                    currentFont = boldFont;

                    // Fixed layout: rows start 22 pixels down and are 16 pixels apart, regardless
                    // of screen size.
                    int spacing = 22;
                    int rowHeight = 16;
                    graphics.setFont(currentFont);
                    graphics.setColor(0);
                    menuItemCount = 0;
                    for (int i = 0; i < 5; i++) {
                        graphics.drawString(texts[10+i] + ":", 1, spacing, Graphics.TOP|Graphics.LEFT);
                        if (highScores[i] > 0) {
                            graphics.drawString(String.valueOf(highScores[i]), screenWidth-1, spacing, Graphics.TOP|Graphics.RIGHT);
                            menuItemCount++;
                        } else {
                            graphics.drawString("-", screenWidth-1, spacing, Graphics.TOP | Graphics.RIGHT);
                        }
                        spacing += rowHeight;
                    } //for

                    if (menuItemCount > 0) {
                        drawSoftKey(graphics, texts[22], 1);
                    }
                    drawSoftKey(graphics, texts[16], 0);
                    return;
                }

            case STATE_CLEAR_SCORES_CONFIRM:
                drawConfirm(graphics, texts[41]);
                return;


            case STATE_RESET_CONFIRM:
                drawConfirm(graphics, texts[39]);
                return;

            case STATE_NUMBER_ENTRY: // board number entry
                {
                    drawTitleScreen(graphics, texts[38]);
                    graphics.setFont(plainFont);
                    int width = largeFont.stringWidth(" 999 ");
                    int height = largeFont.getHeight() + 4;
                    graphics.drawRect(centerX - width/2, (centerY - height/2), width-2, height);
                    graphics.drawString("(1-999)", centerX, centerY-height/2-8, Graphics.HCENTER|Graphics.BOTTOM);
                    graphics.setFont(largeFont);
                    graphics.drawString(numberInput, centerX, centerY - height/2 + 4, Graphics.HCENTER | Graphics.TOP);
                    // stage alternates every 200 ms in run, so the caret after the digits blinks.
                    if (stage != 0) {
                        width = largeFont.stringWidth(numberInput) / 2;
                        graphics.drawRect(centerX + width, centerY - height/2+4-2, 0, height-4);
                    }

                    if (numberInput.length() > 0) {
                        drawSoftKey(graphics, texts[24], 1);
                        drawSoftKey(graphics, texts[22], 0);
                        return;
                    }
                    drawSoftKey(graphics, texts[23], 0);
                    return;
                }

            case STATE_ABOUT: // about pages
                if (redrawTicks != 0) {
                    drawTitleScreen(graphics, texts[28]);

                    int accentHeight = logoHeight;
                    switch (stage) {
                        case 0:
                            {
                                String version = texts[29] + ": 1.3" +
                                    texts[30] + "3";
                                graphics.setFont(smallFont);
                                drawStackedItems(graphics,
                                        accentHeight, screenHeight - accentHeight - lineHeight, null, rubiksImage,
                                        headerImage, version);
                                menuItemCount = 1;
                            }
                            break;

                        case 1:
                            graphics.setFont(titleFont);
                            drawStackedItems(graphics,
                                    accentHeight, screenHeight - accentHeight - lineHeight, texts[31], logoAltImage,
                                    null, logoAltImage != null ? null : "Acme Games (C)2003");
                            if (logoImage != null) {
                                menuItemCount = 2;
                            }
                            break;

                        case 2:
                            graphics.setFont(titleFont);
                            drawStackedItems(graphics,
                                    accentHeight, screenHeight - accentHeight - lineHeight, texts[32],
                                    logoImage, titleImage, null);
                            break;
                    }
                    if (stage < menuItemCount) {
                        drawSoftKey(graphics, texts[18], 1);
                    }
                    drawSoftKey(graphics, texts[16], 0);
                }
                break;

            case STATE_GAME:
                if (rebuildingBoard)
                    return;

                // A full redraw repaints the background and, when the header line is shown and no
                // panel covers it, the level name and board number above the board.
                if (redrawTicks != 0) {
                    drawTitleScreen(graphics, null);
                    if (!panelShown  &&  fontHeightHint > 0) {
                        int spacing = (boardY - fontHeightHint) / 2;
                        graphics.setFont(bodyFont);
                        graphics.drawString(texts[10 + board.level], 1, spacing, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("# " + (board.seed + 1), screenWidth - 1, spacing, Graphics.TOP | Graphics.RIGHT);
                        if (!paused) {
                            drawSoftKey(graphics, texts[36], 1);
                            drawSoftKey(graphics, texts[37], 0);
                        }
                    }
                }

                // The cursor follows the board while playing; its frame is 10 in build mode and 9
                // in move mode.
                if (!paused  &&  !panelShown) {
                    cursor.setVisible(board.cursorShown);
                    if (board.cursorShown) {
                        cursor.setPosition(boardX + board.curCol*cellWidth, boardY + board.curRow*cellHeight);
                        cursor.setIndex(board.buildMode ? 10 : 9);
                    }
                }

                if (!paused) {
                    drawPipes(graphics);
                    if (panelShown) {
                        drawInfoPanel();
                    } else if (startTime < 0) {
                        startTime = System.currentTimeMillis() - elapsedTime;
                    }
                } else {
                    if (panelShown) {
                        // During the win animation the board is drawn under the panel only for the
                        // first two ticks; later paints redraw just the panel.
                        if (stage < 2) {
                            drawPipes(graphics);
                        }
                        drawInfoPanel();
                    } else {
                        drawPipes(graphics);
                        if (!board.chosenBoard)
                            drawSoftKey(graphics, texts[19], 1);
                        drawSoftKey(graphics, texts[20], 0);
                    }
                }
                break;

            case STATE_QUIT_CONFIRM:
                drawConfirm(graphics, texts[40]);
                return;

            default:
                return;
        }

        if (redrawTicks > 0) {
            redrawTicks--;
        } else if (redrawTicks < 0) {
            redrawTicks = 0;
        }
    }


    /**
     * Always saves. With showMenu set, a game also returns to the menu, which lists Continue only
     * while the game is unpaused.
     */
    public void finishGame(boolean showMenu) {
        // Sound stops whatever the screen.
        Game.stopSound();
        if (screen == STATE_GAME) {
            if (!paused) {
                // A won or paused game keeps the time already recorded.
                updateElapsed();
            }
            if (showMenu) {
                buildMenu(paused);
                setScreen(STATE_MENU);
            }
        }
        saveSettings();
    }


    /**
     * i == 0 starts a new board at the current difficulty, i > 0 opens board number i, and i < 0
     * keeps the current board. i <= -10 only lays out the board and leaves it paused.
     * rebuildingBoard makes paint and run skip frames while the board is rebuilt.
     */
    private void startLevel(int i) {
        // Raised first so that frames drawn during the rebuild skip the half-built sprites.
        rebuildingBoard = true;

        Game.stopSound();

        if (i >= 0) {
            if (i == 0) {
                board.selectLevel(difficulty, true);
            } else {
                board.startLevel(i - 1);
            }
            elapsedTime = 0;
            panelShown = true;
        }

        setupBoard();
        if (i > -10) {
            if (panelShown) {
                // A new level opens with the info panel only when there is no header line to show
                // the level and board number.
                panelShown = fontHeightHint <= 0;
            }
            paused = false;
            startTime = -1;

        }
        // Later calls through refresh then only lay the board out again.
        pendingLevel = -10;
        rebuildingBoard = false;
        // setScreen sets redrawTicks again right after calling this method.
        redrawTicks = 3;
    }


    /**
     * Loads resources on the first run and shows any load failure on a Form instead. Each tick
     * advances the current screen, services repaints and waits for what is left of sleepMillis
     * after drawing.
     */
    public void run() {
        if (!resourcesLoaded) {
            try {
                loadResources();
            } catch (Exception e) {
                Form form = new Form("--- Error ---");
                form.append(e.toString());
                display.setCurrent(form);
                return;
            }
        }

        running = true;
        while (running) {
            frameStart = System.currentTimeMillis();
            sleepMillis = 100;
            switch (screen) {
                case STATE_SPLASH:
                    // Advances the splash step once the tick count passes frameDelay; the repaint
                    // for the new step sets the next delay.
                    if (++idleTicks > frameDelay) {
                        frameDelay = 100;
                        idleTicks = 0;
                        stage++;
                        repaint();
                    }
                    break;

                case STATE_MENU:
                    // Counted but not read by drawMenu; the repaint keeps the menu refreshed every
                    // 500 ms.
                    stage++;
                    repaint();
                    sleepMillis = 500;
                    break;

                case STATE_NUMBER_ENTRY:
                    stage ^= 1;
                    repaint();
                    sleepMillis = 200;
                    break;

                case STATE_GAME:
                    if (!rebuildingBoard) {
                        if (!paused) {
                            // While playing, repaints only when the board reports a blink change;
                            // after a win, the markers move every 30 ms.
                            if (board.advanceBlink()) {
                                repaint();
                            }
                            sleepMillis = board.buildMode ? FAST_DELAY : SLOW_DELAY;
                        } else {
                            moveFlowMarkers();
                            repaint();
                            sleepMillis = 30;
                        }
                    }
                    break;
            }

            try {
                serviceRepaints();
                drawMillis = System.currentTimeMillis() - frameStart;
                if (drawMillis < sleepMillis) {
                    // wait needs the object's monitor, and waiting instead of sleeping lets a
                    // notify elsewhere end the tick early.
                    synchronized (this) {
                        wait(sleepMillis - drawMillis);
                    }
                }

            } catch (InterruptedException e) {
            }
        }
        // Cleared so that setScreen, which waits for it while the loop is stopped, can start a new
        // thread.
        thread = null;
        running = false;
    }//run



    // Moves the flow markers one pixel along the pipes of the solved board
    private void moveFlowMarkers() {
        int row, col;
        stage++;

        for (int i = 0; i < board.pairCount; i++) {
            int yPos = flowMarkers[i].getY() - boardY;
            int xPos = flowMarkers[i].getX() - boardX;
            row = yPos / cellHeight;
            col = xPos / cellWidth;
            int nextPipe = markerDirs[i];
            if (xPos % cellWidth == 0
                    && yPos % cellHeight == 0) {
                int options = board.cells[row][col].openings;

                // A fresh marker takes all openings of its start cell as its direction; an end
                // cell has one opening.
                if (nextPipe == 0) {
                    nextPipe = options;
                } else if ((nextPipe & options) == 0) {
                    if (options == 1
                            || options == 8
                            || options == 4
                            || options == 2) {
                        // pipe end reached: restart from the path start
                        xPos = board.pathCols[i*2]*cellWidth;
                        yPos = board.pathRows[i*2]*cellHeight;
                        // With direction 0 the switch below matches no case, so the marker holds
                        // still for this tick and picks a direction at the start cell next time.
                        nextPipe = 0;

                    } else {
                        nextPipe = options & ~board.opposite(nextPipe);
                    }
                }
                markerDirs[i] = nextPipe;
            }

            // Only single bits move the marker; a multi-bit value matches no case and leaves it
            // where it is.
            switch (nextPipe) {
                case 1:
                    yPos--;
                    break;

                case 2:
                    xPos++;
                    break;

                case 4:
                    yPos++;
                    break;

                case 8:
                    xPos--;
                    break;
            }
            flowMarkers[i].setPosition(boardX + xPos, boardY + yPos);
        }

    }



    /**
     * Writes, in order, a short seed and int high score per level, the sound flag, the difficulty
     * byte and a flag for a saved game, followed when unpaused by board seed, chosen flag, elapsed
     * time and the board's own state. Errors are printed and the store is closed either way.
     */
    private void saveSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SETTINGS_RECORD, true);

            recordIndex = 1;

            ByteArrayOutputStream baos;
            DataOutputStream dos = new DataOutputStream(baos = new ByteArrayOutputStream());
            for (int i=0; i < 5; i++) {
                dos.writeShort(levelSeeds[i]);
                dos.writeInt(highScores[i]);
            }

            dos.writeBoolean(Game.soundEnabled);
            dos.writeByte(difficulty);
            // A paused game, which includes one just won, is stored as no game, so no Continue
            // appears after restart.
            if (!paused) {
                dos.writeBoolean(true);
                dos.writeShort(board.seed);
                dos.writeBoolean(board.chosenBoard);
                dos.writeLong(elapsedTime);
                board.saveState(baos);
            } else {
                dos.writeBoolean(false);
            }

            if (useMultiRecord) {
                writeRecordChunks(store, baos.toByteArray());
            } else {
                writeRecord(store, baos.toByteArray());
            }

        } catch (Exception e) {
            System.out.println("writeRs: " + e);
        }
        closeStore(store);
    }//saveSettings()



    /**
     * Copies each cell's opening bits into the frame index of its tile sprite, row by row in the
     * same order setupBoard created them.
     */
    private void syncPipeTiles() {
        int index = 0;
        for (int j = 0; j < board.rows; j++) {
            for (int i = 0; i < board.cols; i++) {
                boardCells[index].setIndex(board.cells[j][i].openings);
                index++;
            }
        }
    }


    /**
     * While the frame loop is stopped, waits until the old thread has ended before switching.
     * Entering the game starts the level from pendingLevel; every switch resets stage, forces two
     * full redraws and starts a loop thread when none exists.
     */
    public void setScreen(int newScreen) {
        if (!running) {
            while (thread != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interruptedexception) {
                }
            }
        }

        serviceRepaints();
        screen = newScreen;

        if (newScreen == STATE_GAME) {
            startLevel(pendingLevel);
        }

        redrawTicks = 2;
        stage = 0;
        repaint();
        if (thread == null) {
            (thread = new Thread(this)).start();
        }
    }



    /**
     * Re-enters the current screen; for the game, pendingLevel is -10 by then, so startLevel only
     * lays the board out again and leaves the game paused.
     */
    public void refresh() {
        setScreen(screen);
    }


    private void showAbout() {

        // Reloaded because toMenu releases these images.
        logoAltImage = loadImage("bp2p");
        rubiksImage = loadImage("rubiks");
        setScreen(STATE_ABOUT);
    }


    /**
     * Refreshes the Level and Sound items as "label:value", which drawMenu splits at the colon to
     * right-align the value.
     */
    private void updateSettingsItems() {
        setMenuItem(4, texts[4]+":"+texts[10+difficulty]);
        setMenuItem(5, texts[5] + ":" +
                (Game.soundEnabled ? texts[8] : texts[9]));
    }

    /**
     * Updates only when the clock has been started; while startTime is -1 after startLevel,
     * elapsedTime keeps its value.
     */
    private void updateElapsed() {
        long now = System.currentTimeMillis();
        if (startTime > 0 && now > startTime) {
            elapsedTime = now - startTime;
        }
    }


}
