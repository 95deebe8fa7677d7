/*
 * Runs a pipe-connection puzzle on a grid of PipeCell objects. loadLevel turns a seed into a board
 * size and an endpoint list from the packed level codes, resetBoard locks those endpoints, and
 * moveCursor either moves the cursor or, in build mode, lays and cuts pipe through tryApplyMove.
 * Directions are bit flags (north 1, east 2, south 4, west 8), and a cell's openings are an OR of
 * them. tracePath walks pipes to spread flow ids and to mark joined pairs in flowJoined, and the
 * win is decided from that array. Before changing cells, a build-mode move pushes the serialized
 * board into a two-slot ring so that the next reverse move can restore it.
 */
package Pipeline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

public class PipeGame {
    public static final int DIR_NONE = 0;
    public static final int DIR_NORTH = 1;
    public static final int DIR_EAST = 2;
    public static final int DIR_NORTH_EAST = 3;
    public static final int DIR_SOUTH = 4;
    /**
     * North and south bits together, so opposite can flip both with one XOR.
     */
    public static final int DIR_NORTH_SOUTH = 5;
    public static final int GRID_LIMIT = 11;
    public static final int GRID_SIZE = 11;
    public static final int DIR_WEST = 8;
    public static final int DIR_NOT_WEST = 7;
    /**
     * Allocated at the maximum size; only the first rows by cols cells are used by the current
     * level.
     */
    public PipeCell[][] cells = new PipeCell[GRID_SIZE][GRID_SIZE];
    /**
     * Endpoint coordinates, two entries per pair (entries 2i and 2i+1 for pair i); the 14 entries
     * hold the seven pairs that resetBoard can lock.
     */
    public int[] pathCols = new int[14];
    public int[] pathRows = new int[14];
    public int pairCount;
    /**
     * Indexed by flow id; entry f is true once tracePath has found a pipe linking both locked
     * endpoints of flow f.
     */
    private boolean[] flowJoined = new boolean[8];
    public int rows;
    public int cols;
    public int level;
    public int seed;
    public int currentLevel;
    /**
     * One saved seed and one solved flag per level group, the five ranges in LEVEL_BOUNDS.
     */
    public int[] levelSeeds = new int[5];
    public boolean[] levelSolved = new boolean[5];
    public int curRow;
    public int curCol;
    public boolean cursorShown;
    /**
     * setCursor sets this to 2. advanceBlink counts it down and then toggles bit 0.
     */
    private int blinkCountdown;
    /**
     * When nonzero, reaching a locked endpoint ends build mode.
     */
    public int solveEnabled = 1;
    public boolean buildMode;
    public boolean needsRedraw;
    public boolean won;
    public boolean chosenBoard;
    /**
     * Openings bits that a restarted cell keeps besides the new direction; only resetState,
     * tryApplyMove at an endpoint and loadState assign it.
     */
    private int startDir;
    /**
     * Far cell reached by the latest tracePath call; callers read it right afterwards to trace
     * back from that end.
     */
    private int lastRow;
    private int lastCol;
    /**
     * Set to -1 after any cursor move, 0 when a move completes a path without winning, and 1 on a
     * win.
     */
    public int winStatus;
    private static final int SNAPSHOT_COUNT = 2;
    /**
     * Two-slot ring of pre-move states: snapshotIndex is the next slot to write and snapshotCount
     * is how many slots hold undoable moves.
     */
    private GameSnapshot[] snapshots;
    private int snapshotCount;
    private int snapshotIndex;
    private boolean pendingReset;
    // first level code index of each level group; the last entry is the total count
    private static final int[] LEVEL_BOUNDS = {
        0, 36, 94, 156, 210, 250
    };
    /**
     * Each code is a string of hex digits: width, height and pair count, then one x digit and one
     * y digit per endpoint, so a code with p pairs has 3 + 4p characters.
     */
    private static final String[] LEVEL_CODES = {
        "643003210022142", "643003010411142", "643003110322153", "643004251123252", "643304241231153", "643502231234203", "643104330224112", "643003201312153", "643403201422153", "643104250122253", 
        "643102320423011", "643204341221253", "643003211532113", "643105350114203", "643401341221242", "643003201312153", "643003231135112", "643004250112103", "643005251123253", "643402350221242", 
        "643113221413152", "643004240122123", "643003101412153", "643002250123103", "643203211534103", "643502111534113", "643003212532242", "643004250123213", "643401150123103", "643004211533203", 
        "643003211431242", "643003141331243", "643501131035112", "643303240031142", "643410251224203", "643003111434103", "7543034602111535113", "7542033413461132253", "7540012406421525113", "7543024114203433304", 
        "7542063403360226143", "75520231133314241530334", "7541132215131644113", "753024412034213", "75500141043205160123153", "7543022112321333153", "75500121103514352240464", "7540043514412643204", "7540042225321641133", "7546042115231235103", 
        "7542013113351036334", "7543004113451135314", "7541013113331434203", "7540041112431445112", "7540042213361136234", "7541151211332645204", "7540032406451041252", "7543032400311534213", "75530136031115351230334", "7540032514412642234", 
        "7540034214231131244", "7540052103160211364", "753005010433164", "7546041116422035213", "7542004216351223253", "7541154216431245143", "7541133214241532254", "753313411445112", "7541162310451231264", "7540032604251221252", 
        "7541133225232645334", "7540063605351123204", "7541142311241145104", "7540022500421511242", "7540043402221044223", "753114231644132", "7544011512412644363", "7540012215341645113", "7543004114221133253", "7541143311451124264", 
        "7541042602322645244", "7541151213331545204", "7541151416412533204", "7542032115351136304", "7541163210431225132", "7543032513312645304", "7540033516412632304", "753304211514122", "7541151315341641243", "7542023404222645213", 
        "7543064114241133204", "7541142211441532234", "7544042116451141254", "7546021115341525122", "8643125612322053335", "8641164214331055204", "86511334164226552134314", "8640061402321745164", "86521143144413451645215", "86511713124514512526305", 
        "863007010140242", "86530541171516433734314", "8642064113552140354", "8644044215461021464", "86540521134416432244203", "86500531113215241631464", "86540751154313432625203", "8641145312451051252", "86570025155126332645314", "86540321142611452451364", 
        "86500447063216451353214", "8641143611432756223", "86511642114416132355304", "8645042701411527153", "86530431163610242143364", "8640052411251245305", "8644022215331615205", "86500722173415442345223", "8640061411222756223", "86530521153611442641305", 
        "86510431134311352646314", "8645034611422734204", "8640044704542051354", "86511342154312541745123", "86511242164615332627243", "8641154314552246405", "86511615122507543646314", "86511343164612332445273", "86511512161317543146335", "86500243053403421516114", 
        "86540542133026252145374", "86510635052312412152265", "8640014204201611305", "86511633175614362332405", "86570241164217232624304", "86511633171427552234305", "86511642114514502437253", "86540231161311252146244", "8640075702321256245", "8640064015321355214", 
        "86511644114614522034475", "86540751143611412426223", "8645013015322645225", "8640053213441045112", "86500143024116151647234", "86530146112225442756204", "8643164414461557223", "8640023703321620253", "8642022324452051345", "8647022014261135304", 
        "86501422174611453247344", "86500712164415351333214", "8644042116321416122", "8643044116461026314", "86530537054113461133215", "8640034317461442373", "97540061175127343655314", "97560141124711232746466", "97580035115326233645236", "97551157122523672555314", 
        "97500741145618471244375", "97511754115230633835325", "97530621155127264368415", "97550541164413671151335", "97511644153712452332336", "976003111367115634535651325", "97500622165618682143306", "97511646115711432623336", "97571332275430663351445", "97511344175526562153364", 
        "97540741182611571457536", "97530631164413551152225", "97540215023117431627124", "976405511526112711562133476", "97500154072218471648234", "97550753156712533835306", "97511412164314652066214", "97580225125710672235314", "976116121534115130683548435", "97500411174711232157386", 
        "976005480415135126322251575", "97500511154718553158325", "97511713265428662036324", "976305321145115617562552346", "97530555075513671221565", "976201250151162225642756314", "97511714143228453068334", "9740053511412562236", "97500641052814562153385", "97500324175517671127215", 
        "97511433186610671526405", "97530431175711533657336", "97500524124711263351575", "97550542175318471335274", "976803211342233526472531444", "97550345155022512532206", "97570151172714203645484", "97511554165622443665376", "976703511632164417271151306", "97501621161516522866324", 
        "97550457103025322833315", "97500548065822333867406", "97530251155223542566203", "97511443125126242765305", "976116241645175124532356306", "97500527123127562152456", "97540442156533463247546", "97520711146720363156436", "976301511655103712383464475", "97530538054113461047233", 
        "b8510751266139663777316", "b86606311469144529614652577", "b86117641569125225572859335", "b86108241141297833795571666", "b86119551159112935614761696", "b8600166096a035415692768497", "b86505511569225228582664384", "b86307311949132522613965406", "b8560441134419491433307", "b874114917602652235520782667415", 
        "b8542a65216724482536436", "b860023114582a5139593a73507", "b840082a0338112a152", "b86004341461296429323567304", "b86304470369164825343968425", "b86309311966194821463551565", "b86702511859114326413944495", "b87304440a411255176611681959196", "b86225482644383533763764416", "b876085a01131759156622503452316", 
        "b86307411764193229682462566", "b86119291124285139593251496", "b8660749144227332966284a334", "b871175211631145196617471469165", "b86105312578166148464071585", "b8510859122422433054416", "b86a024511471762283731682a7", "b86316641038286921694551596", "b8511962164911652378304", "b870082413561229112736715478507", 
        "b8560257015115613856407", "b86119251916185724703664426", "b8630741196812652372457a485", "b860076a07481a7125362866607", "b851164529662a7821454a6", "b874003112531124185718643671446", "b86005570723273421663961393", "b86306511555196821673975485", "b876043511491242296831654953567", "b86416561157196226682472375"
    };
    /**
     * Static, so every instance shares the setting; loadLevel reads it when it builds a board, and
     * a board that is already loaded keeps its layout.
     */
    private static boolean axisSwapped;

    /**
     * Holds one undo step: the board bytes from just before a move and the direction that reverses
     * that move. It is an inner class because it calls the enclosing game's saveState and
     * loadFromBytes.
     */
    public class GameSnapshot {
        private int moveKey;
        private byte[] savedState;

        GameSnapshot() {
        }

        /**
         * A dir of 0 restores unconditionally; any other dir must match the stored reverse
         * direction. A failed load falls back to a fresh board, and the call still reports
         * success.
         */
        public boolean tryRestore(int dir) {
            if (dir != 0 && dir != this.moveKey) {
                return false;
            }
            if (!PipeGame.this.loadFromBytes(this.savedState)) {
                PipeGame.this.resetBoard();
            }
            return true;
        }

        /**
         * Stores opposite(dir), so a move east records west (8) as the key that undoes it.
         */
        public void capture(int dir) {
            this.moveKey = PipeGame.this.opposite(dir);
            this.savedState = PipeGame.this.saveState(null).toByteArray();
        }
    }

    /**
     * A non-null override array becomes the level seed array itself and must have five entries. A
     * zero entry counts as unset and gets a random seed inside its level's range: for level 2 that
     * is 4*94 = 376 plus a value below (156-94)*4 = 248, so 376 to 623.
     */
    public PipeGame(int[] levelSeedOverride) {
        this.snapshots = new GameSnapshot[SNAPSHOT_COUNT];
        if (levelSeedOverride != null) {
            this.levelSeeds = levelSeedOverride;
        }
        Random rand = new Random();
        for (int lvl = 0; lvl < 5; lvl++) {
            if (this.levelSeeds[lvl] == 0) {
                this.levelSeeds[lvl] = (LEVEL_BOUNDS[lvl] * 4) + (Math.abs(rand.nextInt()) % ((LEVEL_BOUNDS[lvl + 1] - LEVEL_BOUNDS[lvl]) * 4));
            }
        }
        for (int row = 0; row < GRID_SIZE; row++) {
            for (int col = 0; col < GRID_SIZE; col++) {
                this.cells[row][col] = new PipeCell();
            }
        }
        for (int i = 0; i < SNAPSHOT_COUNT; i++) {
            this.snapshots[i] = new GameSnapshot();
        }
    }

    /**
     * Called once per tick for the cursor blink. After a cursor move it waits one call, then flips
     * cursorShown on each call: 2→1 (no change), 1→0 (off), 0→1 (on). Returns true when the cursor
     * cell needs redrawing. There is no blink once the game is won.
     */
    public boolean advanceBlink() {
        if (this.won) {
            return false;
        }
        if (this.blinkCountdown > 1) {
            this.blinkCountdown--;
            return false;
        }
        this.blinkCountdown ^= 1;
        return setCursorShown(this.blinkCountdown == 1);
    }

    /**
     * Lays or cuts pipe for a build-mode move from the cursor cell toward dir, and returns false
     * when the move is refused. The new states of both cells are worked out in locals and written
     * through setOpenings and setFlowId at the end; tracePath then respreads flows and checks for
     * a win.
     */
    private boolean tryApplyMove(int dir) {
        if (dir == 0) {
            return false;
        }
        PipeCell cell = this.cells[this.curRow][this.curCol];
        int oldOpenings = cell.openings;
        int oldFlow = cell.flowId;
        boolean oldLocked = cell.locked;
        int nextRow = shiftRow(this.curRow, dir);
        int nextCol = shiftCol(this.curCol, dir);
        PipeCell nextCell = this.cells[nextRow][nextCol];
        int nextOpenings = nextCell.openings;
        int nextFlow = nextCell.flowId;
        boolean nextLocked = nextCell.locked;
        boolean reachedEndpoint = false;
        // Entering a locked endpoint is refused when the current pipe already carries another
        // flow. This return comes before pushSnapshot, so a refused move leaves no undo step.
        if (nextLocked) {
            if (oldFlow != 0 && oldFlow != nextFlow) {
                return false;
            }
            reachedEndpoint = true;
        }
        // mask is the side of the next cell that faces back toward the current one.
        int mask = opposite(dir);
        boolean pathsChanged = false;
        // The snapshot is taken before any cell changes, so that reversing this move restores the
        // exact prior board.
        pushSnapshot(dir);
        if (dir == oldOpenings && !oldLocked) {
            // stepping back along the pipe that was just laid
            nextOpenings &= ~mask;
            oldOpenings = 0;
            nextLocked = false;
        } else {
            // existing holds the openings checked for a conflict; a locked endpoint zeroes it, so
            // an endpoint can always be restarted in a new direction.
            int existing = oldOpenings;
            int carriedFlow = 0;
            boolean hasConflict = false;
            int originalFlow = oldFlow;
            // An unlocked cell with at most one opening is a pipe tip, and the new direction is
            // simply added to it.
            switch (oldOpenings) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 8:
                    if (!oldLocked) {
                        oldOpenings |= dir;
                        break;
                    }
                    // Restarting from a locked endpoint carries its flow along, and its old
                    // opening is cut below.
                    carriedFlow = oldFlow;
                    this.startDir = 0;
                    existing = 0;
                    // fall through
                default:
                    // A cell already open toward dir is a conflict, and neither cell's openings
                    // are changed.
                    if ((existing & dir) != 0) {
                        hasConflict = true;
                    } else {
                        // Otherwise the cell keeps only dir plus startDir, the removed sides lose
                        // their links in the neighbouring cells, and the flow becomes carriedFlow,
                        // which is 0 unless this is a locked endpoint. Example with startDir 0:
                        // openings north|south (5) with dir east leave openings 2 and detach the
                        // cells above and below.
                        int newOpenings = dir | this.startDir;
                        int removed = oldOpenings & ~this.startDir;
                        detach(this.curRow, this.curCol, removed);
                        pathsChanged = true;
                        oldFlow = carriedFlow;
                        oldOpenings = newOpenings;
                    }
                    break;
            }
            if (!hasConflict) {
                // remaining is what the next cell is open to besides the side being entered.
                // clearNext starts true for an endpoint, so any pipe already leaving that endpoint
                // is cut.
                boolean clearNext = nextLocked;
                int remaining = nextOpenings & ~mask;
                check: {
                    switch (remaining) {
                        case 0:
                            // The next cell has no other opening, so it just gets the mask
                            // opening.
                            break check;
                        case 1:
                        case 2:
                        case 4:
                        case 8:
                            if (!nextLocked) {
                                // Follows the next cell's pipe without changing flows, to find
                                // where that pipe ends.
                                tracePath(nextRow, nextCol, remaining, false);
                                // The pipe loops back to the current cell, so it is cut instead of
                                // joined.
                                if (this.lastCol == this.curCol && this.lastRow == this.curRow) {
                                    break;
                                }
                                // Joining a pipe of the same nonzero flow is treated like reaching
                                // its endpoint, so the win check runs.
                                if (nextFlow == originalFlow) {
                                    if (nextFlow != 0) {
                                        nextLocked = true;
                                    }
                                } else {
                                    // Two different nonzero flows cannot merge, so the other pipe
                                    // is cut. If only the next cell has a flow, the joined pipe
                                    // takes that flow.
                                    if (nextFlow != 0 && originalFlow != 0) {
                                        break;
                                    }
                                    if (nextFlow != 0) {
                                        oldFlow = nextFlow;
                                    }
                                    pathsChanged = true;
                                }
                            }
                            break check;
                        default:
                            break;
                    }
                    // Reached when the next cell has two or more other openings, when its pipe
                    // loops back, or when two flows clash: the next cell's other openings are cut.
                    // If that cell shared the current flow, the flow is cleared and pathsChanged
                    // makes the code below retrace it.
                    clearNext = true;
                    if (nextFlow == originalFlow) {
                        oldFlow = 0;
                        pathsChanged = true;
                    }
                }
                if (clearNext) {
                    detach(nextRow, nextCol, remaining);
                    remaining = 0;
                }
                // The next cell always ends up open back toward the current cell.
                nextOpenings = remaining | mask;
            }
        }
        // setOpenings(0) on the current cell also clears its flow unless the cell is locked.
        cell.setOpenings(oldOpenings);
        nextCell.setOpenings(nextOpenings);
        // newFlow is the next cell's flow after the call; a locked cell keeps its own flow.
        int newFlow = nextCell.setFlowId(oldFlow);
        // Retraces from the next cell back through the current one, committing the flow, then from
        // the far end. Once joined, a win needs every flow 1..pairCount to be complete.
        if (nextLocked || pathsChanged) {
            tracePath(nextRow, nextCol, mask, true);
            if (nextLocked) {
                boolean pathDone = tracePath(this.lastRow, this.lastCol, true);
                if (pathDone) {
                    this.winStatus = 0;
                    int counted = 0;
                    // Counts the flows 1..pairCount whose pipes are joined; slot 0 is skipped.
                    for (int i = 0; i < this.pairCount; i++) {
                        if (this.flowJoined[i + 1]) {
                            counted++;
                        }
                    }
                    if (counted == this.pairCount) {
                        onWin();
                    }
                }
            } else {
                tracePath(this.lastRow, this.lastCol, true);
            }
        } else {
            // Without a retrace, the current cell simply takes the next cell's resulting flow, so
            // a locked endpoint's flow reaches the tip.
            cell.setFlowId(newFlow);
        }
        // Arriving at an endpoint ends build mode, so the next move only moves the cursor.
        if (reachedEndpoint && this.solveEnabled != 0) {
            this.buildMode = false;
        }
        return true;
    }

    /**
     * Together with shiftRow, this turns a direction mask into a neighbour: north is row-1, south
     * row+1, east col+1 and west col-1. East and north are tested first, and no bounds are checked
     * here.
     */
    private int shiftCol(int col, int dir) {
        if ((dir & DIR_EAST) != 0) {
            return col + 1;
        }
        return (dir & DIR_WEST) != 0 ? col - 1 : col;
    }

    private int shiftRow(int row, int dir) {
        if ((dir & DIR_NORTH) != 0) {
            return row - 1;
        }
        return (dir & DIR_SOUTH) != 0 ? row + 1 : row;
    }

    /**
     * Seeds run from 0 to 4*250-1 = 999; anything outside that range becomes 0.
     */
    public static int clampSeed(int seed) {
        return (seed < 0 || seed >= LEVEL_BOUNDS[5] * 4) ? 0 : seed;
    }

    /**
     * Out-of-range seeds go to the level's first seed. For level 0 the range is 0..143, so 144
     * becomes 0, which lets selectLevel wrap after the last variant.
     */
    public static int clampSeedToLevel(int seed, int levelIndex) {
        int lower = LEVEL_BOUNDS[levelIndex] * 4;
        int upper = LEVEL_BOUNDS[levelIndex + 1] * 4;
        return (seed < lower || seed >= upper) ? lower : seed;
    }

    /**
     * Cuts the mask side of one cell, then retraces from that cell with its own flow (0 when
     * unlocked) to its far end, and back from there with that end's flow. A piece that still
     * reaches a locked endpoint therefore keeps that endpoint's flow.
     */
    private void clearDirections(int row, int col, int mask) {
        PipeCell cell = this.cells[row][col];
        cell.setOpenings(cell.openings & (mask ^ -1));
        cell.setFlowId(0);
        tracePath(row, col, true);
        tracePath(this.lastRow, this.lastCol, true);
    }

    /**
     * Drops the undo history and startDir; used for plain cursor moves and for new boards.
     */
    private void resetState() {
        this.startDir = 0;
        this.snapshotIndex = 0;
        this.snapshotCount = 0;
        this.pendingReset = false;
    }

    /**
     * Mask 15 lets the walk start along whatever the cell is open to.
     */
    private boolean tracePath(int row, int col, boolean commit) {
        return tracePath(row, col, 15, commit);
    }

    /**
     * Cuts the link into each neighbour named in openings by clearing that neighbour's facing
     * side; for example, bit 2 (east) clears west (8) on col+1. The cell's own openings are left
     * for the caller to set.
     */
    private void detach(int row, int col, int openings) {
        if ((openings & 1) != 0) {
            clearDirections(row - 1, col, 4);
        }
        if ((openings & 2) != 0) {
            clearDirections(row, col + 1, 8);
        }
        if ((openings & 4) != 0) {
            clearDirections(row + 1, col, 1);
        }
        if ((openings & 8) != 0) {
            clearDirections(row, col - 1, 2);
        }
    }

    /**
     * A win while chosenBoard is true (a level opened by startLevel) does not mark the level
     * solved.
     */
    private void onWin() {
        if (!this.chosenBoard) {
            this.levelSolved[this.currentLevel] = true;
        }
        this.winStatus = 1;
        this.won = true;
        setCursorShown(false);
    }

    /**
     * Walks a pipe from (row, col) along its openings inside mask and leaves lastRow/lastCol on
     * the far cell. With commit, each visited cell gets the start cell's flow, though locked cells
     * keep theirs. Each step moves by every bit in segment, so the walk follows a line of single
     * steps only while each cell leaves by one side other than its entry.
     */
    private boolean tracePath(int row, int col, int mask, boolean commit) {
        PipeCell cell = this.cells[row][col];
        int segment = cell.openings & mask;
        int flow = cell.flowId;
        boolean anchored = cell.locked;
        this.lastCol = col;
        this.lastRow = row;
        // The start flow is marked unjoined first and is set again only if this walk joins both
        // endpoints.
        this.flowJoined[flow] = false;
        if (segment == 0) {
            // With no opening in mask, lastRow/lastCol stay on the start cell.
            return false;
        }
        PipeCell node;
        do {
            this.lastCol = shiftCol(this.lastCol, segment);
            this.lastRow = shiftRow(this.lastRow, segment);
            node = this.cells[this.lastRow][this.lastCol];
            if (commit) {
                node.setFlowId(flow);
            }
            int opening = node.openings;
            // A cell with a single opening is the end of the pipe.
            if (opening == 1 || opening == 2 || opening == 4 || opening == 8) {
                break;
            }
            // Leaves by every opening except the side just entered; an empty result ends the walk.
            segment = opening & opposite(segment);
        } while (segment != 0);
        // the path is complete when it joins two locked endpoints of the same flow
        if (flow != 0 && anchored && node.locked) {
            this.flowJoined[flow] = true;
            return true;
        }
        return false;
    }

    /**
     * A null buffer reports failure, which makes tryRestore fall back to resetBoard.
     */
    public boolean loadFromBytes(byte[] buffer) {
        if (buffer == null) {
            return false;
        }
        return loadState(new ByteArrayInputStream(buffer));
    }

    /**
     * Swaps north with south and east with west within a mask: 1 becomes 4, 2 becomes 8, and
     * north|east (3) becomes south|west (12).
     */
    public int opposite(int dir) {
        if ((dir & DIR_NORTH_SOUTH) != 0) {
            dir ^= DIR_NORTH_SOUTH;
        }
        if ((dir & 10) != 0) {
            dir ^= 10;
        }
        return dir;
    }

    /**
     * Undoes the latest move if dir reverses it. snapshotIndex points past the newest slot, so
     * index 0 means the newest is in the last slot. At most two reverse moves in a row can be
     * undone; after that, dir goes on to tryApplyMove.
     */
    private boolean tryUndo(int dir) {
        int startIndex;
        if (this.snapshotCount > 0) {
            if (this.snapshotIndex == 0) {
                startIndex = SNAPSHOT_COUNT;
            } else {
                startIndex = this.snapshotIndex;
            }
            if (this.snapshots[startIndex - 1].tryRestore(dir)) {
                this.snapshotIndex = startIndex - 1;
                this.snapshotCount--;
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a seed into the level group, board size and endpoint list, without touching the cells.
     * Example: seed 150 gives 150/4 = 37, past 36, so group 1; the offset is 150-144 = 6, the
     * group has 58 codes, the variant is 0 and the code index is 36+6 = 42.
     */
    public void loadLevel(int seedValue) {
        int id = 0;
        while (id < 5 && seedValue / 4 >= LEVEL_BOUNDS[id + 1]) {
            id++;
        }
        // Seeds of 1000 or more fall back to seed 0.
        if (id >= 5) {
            seedValue = 0;
            id = 0;
        }
        this.seed = seedValue;
        this.level = id;
        int offset = seedValue - 4 * LEVEL_BOUNDS[id];
        int levelCount = LEVEL_BOUNDS[id + 1] - LEVEL_BOUNDS[id];
        // each code is used in four mirrored variants
        int variant = offset / levelCount;
        String code = LEVEL_CODES[LEVEL_BOUNDS[id] + offset % levelCount];
        int width = parseHexDigit(code.charAt(0));
        int height = parseHexDigit(code.charAt(1));
        int endpoints = parseHexDigit(code.charAt(2));
        // A swapped board is transposed, so the code's width becomes the row count.
        if (axisSwapped) {
            this.cols = height;
            this.rows = width;
        } else {
            this.cols = width;
            this.rows = height;
        }
        this.pairCount = endpoints;
        int endpoints2 = endpoints * 2;
        int codeIdx = 3;
        for (int i = 0; i < endpoints2; i++) {
            int x = parseHexDigit(code.charAt(codeIdx++));
            // Variant bit 0 mirrors x and bit 1 mirrors y; with width 6, x = 1 becomes 4.
            if ((variant & 1) != 0) {
                x = width - x - 1;
            }
            if (axisSwapped) {
                this.pathRows[i] = x;
            } else {
                this.pathCols[i] = x;
            }
            int y = parseHexDigit(code.charAt(codeIdx++));
            if ((variant & 2) != 0) {
                y = height - y - 1;
            }
            // When swapped, x gives the row and the flipped y gives the column; for example,
            // height 4 and y = 0 give column 3.
            if (axisSwapped) {
                this.pathCols[i] = height - y - 1;
            } else {
                this.pathRows[i] = y;
            }
        }
        // Reorders the pairs per variant, which changes the flow id each pair gets in resetBoard.
        // half is the pair count. Variant 1 swaps neighbouring pairs (0,1), (2,3) and so on, and
        // variant 3 reverses the order.
        int i2 = 0;
        int half = endpoints2 / 2;
        switch (variant) {
            case 1:
                while (i2 < half - 1) {
                    swapPairs(i2, i2 + 1);
                    i2 += 2;
                }
                break;
            case 2:
                // Variant 2 swaps pair i with pair half/2 + i. With 4 pairs that is (0,2) and
                // (1,3); with 3 pairs it is (0,1) then (1,2), which rotates them.
                int half2 = half / 2;
                int limit = (half & 1) + half2;
                while (i2 < limit) {
                    swapPairs(i2, half2 + i2);
                    i2++;
                }
                break;
            case 3:
                while (i2 < half / 2) {
                    swapPairs(i2, (half - i2) - 1);
                    i2++;
                }
                break;
            default:
                break;
        }
    }

    public boolean isWon() {
        return this.won;
    }

    public boolean isCursorAt(int row, int col) {
        return row == this.curRow && col == this.curCol;
    }

    public static boolean isAxisSwapped() {
        return axisSwapped;
    }

    /**
     * chosenBoard stays true, so a win here does not mark levelSolved.
     */
    public void startLevel(int seedValue) {
        this.chosenBoard = true;
        loadLevel(seedValue);
        // currentLevel follows the group the seed falls in, not an index chosen by the caller.
        this.currentLevel = this.level;
        resetBoard();
    }

    /**
     * Reopens a level group from its stored seed, steps to the next seed when that level was
     * solved or advanceSeed is set, stores the result back and returns it. Example: a solved group
     * 1 with stored seed 200 loads 201.
     */
    public int selectLevel(int levelIndex, boolean advanceSeed) {
        this.currentLevel = levelIndex;
        this.seed = this.levelSeeds[this.currentLevel];
        if (this.levelSolved[this.currentLevel] || advanceSeed) {
            this.seed++;
        }
        this.seed = clampSeedToLevel(this.seed, this.currentLevel);
        this.levelSeeds[this.currentLevel] = this.seed;
        this.levelSolved[this.currentLevel] = false;
        this.chosenBoard = false;
        loadLevel(this.seed);
        resetBoard();
        return this.seed;
    }

    /**
     * Reads the layout written by saveState into the current rows by cols board. Size and locked
     * flags are not stored, so the bytes must come from a board with the same rows, cols and
     * endpoints. A short stream returns false with some cells already overwritten.
     */
    public boolean loadState(ByteArrayInputStream in) {
        if (in == null) {
            return false;
        }
        int hasCursor = in.read();
        if (hasCursor < 0) {
            return false;
        }
        this.curRow = hasCursor >> 4;
        this.curCol = hasCursor & 15;
        int hasStart = in.read();
        if (hasStart < 0) {
            return false;
        }
        this.startDir = hasStart >> 4;
        this.buildMode = (hasStart & 1) != 0;
        int row = 0;
        while (row < this.rows) {
            int col = 0;
            while (col < this.cols) {
                int cellState = in.read();
                if (cellState >= 0) {
                    // Fields are written directly rather than through the setters, so no cell is
                    // marked dirty here.
                    this.cells[row][col].openings = cellState >> 4;
                    this.cells[row][col].flowId = cellState & 15;
                    col++;
                } else {
                    return false;
                }
            }
            row++;
        }
        // Rebuilds flowJoined for every flow from the locked endpoints.
        for (int row2 = 0; row2 < this.rows; row2++) {
            for (int col2 = 0; col2 < this.cols; col2++) {
                if (this.cells[row2][col2].locked) {
                    tracePath(row2, col2, false);
                }
            }
        }
        return true;
    }

    /**
     * With buildMode false, this only moves the cursor and drops the undo history. With it true,
     * moving back the way the last move came undoes that move; otherwise the pipe is extended.
     * Returns false at the grid edge or for anything other than a single direction.
     */
    public boolean moveCursor(int dir) {
        int nextCol;
        int nextRow;
        switch (dir) {
            case DIR_NORTH:
                nextCol = this.curCol;
                nextRow = this.curRow - 1;
                if (nextRow < 0) {
                    return false;
                }
                break;
            case DIR_EAST:
                nextCol = this.curCol + 1;
                nextRow = this.curRow;
                if (nextCol >= this.cols) {
                    return false;
                }
                break;
            case DIR_SOUTH:
                nextCol = this.curCol;
                nextRow = this.curRow + 1;
                if (nextRow >= this.rows) {
                    return false;
                }
                break;
            case DIR_WEST:
                nextCol = this.curCol - 1;
                nextRow = this.curRow;
                if (nextCol < 0) {
                    return false;
                }
                break;
            default:
                return false;
        }
        // winStatus becomes -1 for every in-bounds move, before the mode is checked.
        this.winStatus = -1;
        if (!this.buildMode) {
            resetState();
            setCursor(nextRow, nextCol);
            return true;
        }
        // A reverse of the last move restores the snapshot, cursor position included, instead of
        // laying pipe.
        if (tryUndo(dir)) {
            return true;
        }
        if (tryApplyMove(dir)) {
            this.needsRedraw = true;
            setCursor(nextRow, nextCol);
            return true;
        }
        return false;
    }

    /**
     * Locks the two endpoints of each pair with flow ids 1..pairCount, at most 7, so flow 0 means
     * no flow.
     */
    public void resetBoard() {
        resetState();
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
                this.cells[row][col].reset();
            }
        }
        int pathIdx = 0;
        int flow = 0;
        while (flow < this.pairCount && flow < 7) {
            flow++;
            this.flowJoined[flow] = false;
            this.cells[this.pathRows[pathIdx]][this.pathCols[pathIdx++]].lockFlow(flow);
            this.cells[this.pathRows[pathIdx]][this.pathCols[pathIdx++]].lockFlow(flow);
        }
        // A new board starts outside build mode with the cursor at the top-left cell.
        this.buildMode = false;
        this.needsRedraw = false;
        this.won = false;
        this.curCol = 0;
        this.curRow = 0;
        setCursor(0, 0);
    }

    /**
     * Layout: cursor row<<4|col, then startDir<<4|buildMode bit, then one byte per cell in row
     * order as openings<<4|flowId. A new stream is created when out is null.
     */
    public ByteArrayOutputStream saveState(ByteArrayOutputStream out) {
        if (out == null) {
            out = new ByteArrayOutputStream();
        }
        // Each value must fit in four bits; the sum is cut to one byte, and loadState reads it
        // back as 0..255.
        out.write((byte) ((this.curRow << 4) + this.curCol));
        out.write((byte) ((this.startDir << 4) + (this.buildMode ? 1 : 0)));
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
                out.write((byte) ((this.cells[row][col].openings << 4) + this.cells[row][col].flowId));
            }
        }
        return out;
    }

    /**
     * Marks both the old and the new cursor cells dirty and restarts the blink, so the cursor
     * stays on for a while after a move.
     */
    private void setCursor(int row, int col) {
        this.cells[this.curRow][this.curCol].dirty = true;
        this.curRow = row;
        this.curCol = col;
        this.blinkCountdown = 2;
        setCursorShown(true);
    }

    public static void setAxisSwapped(boolean enable) {
        axisSwapped = enable;
    }

    /**
     * Counts up to two slots and then overwrites the oldest: the third move reuses slot 0.
     */
    private void pushSnapshot(int moveKey) {
        if (this.snapshotCount < SNAPSHOT_COUNT) {
            this.snapshotCount++;
        }
        if (this.snapshotIndex >= SNAPSHOT_COUNT) {
            this.snapshotIndex = 0;
        }
        this.snapshots[this.snapshotIndex++].capture(moveKey);
    }

    /**
     * Always returns true, so callers such as advanceBlink report the cursor cell as needing a
     * redraw.
     */
    public boolean setCursorShown(boolean enabled) {
        this.cursorShown = enabled;
        this.cells[this.curRow][this.curCol].dirty = true;
        return true;
    }

    /**
     * Swaps both endpoints of pair i with those of pair j.
     */
    private void swapPairs(int i, int j) {
        int tmp = this.pathCols[i * 2];
        this.pathCols[i * 2] = this.pathCols[j * 2];
        this.pathCols[j * 2] = tmp;
        tmp = this.pathRows[i * 2];
        this.pathRows[i * 2] = this.pathRows[j * 2];
        this.pathRows[j * 2] = tmp;
        tmp = this.pathCols[(i * 2) + 1];
        this.pathCols[(i * 2) + 1] = this.pathCols[(j * 2) + 1];
        this.pathCols[(j * 2) + 1] = tmp;
        tmp = this.pathRows[(i * 2) + 1];
        this.pathRows[(i * 2) + 1] = this.pathRows[(j * 2) + 1];
        this.pathRows[(j * 2) + 1] = tmp;
    }

    public boolean toggleBuildMode() {
        this.buildMode = !this.buildMode;
        return setCursorShown(true);
    }

    /**
     * Reads one lowercase hex digit: '0'..'9' give 0..9, and 'a' (97) gives 97-48-39 = 10.
     */
    private static int parseHexDigit(int ch) {
        int value = ch - 48;
        if (value > 9) {
            value -= 39;
        }
        return value;
    }
}
