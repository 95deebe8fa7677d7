/*
 * Holds one grid cell's state for PipeGame: openings is a direction bitmask, flowId is the flow
 * the pipe belongs to, locked marks a fixed endpoint whose flow cannot change, and dirty asks for
 * a redraw. reset, setFlowId and setOpenings set dirty when they change something, lockFlow does
 * not, and nothing here clears it.
 */
package Pipeline;

public class PipeCell {
    public static final int PIPE_EMPTY = 0;
    public static final int PIPE_STRAIGHT = 1;
    public static final int PIPE_CORNER = 2;
    public static final int PIPE_T = 3;
    public static final int PIPE_CROSS = 4;
    public static final int PIPE_END = 5;
    public static final int PIPE_SOURCE = 6;
    public static final int PIPE_BRIDGE = 8;
    public static final int PIPE_VALVE = 9;
    public static final int PIPE_SINK = 10;
    public static final int PIPE_BLOCKED = 12;
    public static final int PIPE_GATE = 15;
    public int flowId;
    public int openings;
    public boolean locked;
    public boolean dirty;

    public void reset() {
        this.openings = 0;
        this.flowId = 0;
        this.locked = false;
        this.dirty = true;
    }

    /**
     * Returns the flow the cell ends up with, so a caller reads back a locked endpoint's fixed
     * flow when the change is refused.
     */
    public int setFlowId(int flow) {
        if (this.flowId != flow && !this.locked) {
            this.flowId = flow;
            this.dirty = true;
        }
        return this.flowId;
    }

    public void lockFlow(int flow) {
        this.flowId = flow;
        this.locked = true;
    }

    public void setOpenings(int openings) {
        if (this.openings != openings) {
            this.openings = openings;
            // A cell with no openings belongs to no flow, but setFlowId ignores this on a locked
            // endpoint.
            if (openings == 0) {
                setFlowId(0);
            }
            this.dirty = true;
        }
    }
}
