/*
 * Cuts a sprite sheet image into a cols by rows grid of equal tiles and tracks which tile to show,
 * where to draw it and whether it is visible; setIndex is the only method that recomputes the
 * frame offsets.
 */
package Pipeline;

import javax.microedition.lcdui.Image;

class TileSheet {
    Image image;
    int x;
    int y;
    int tileWidth;
    int tileHeight;
    int frameX;
    int frameY;
    int cols;
    int rows;
    int index;
    boolean visible;

    public TileSheet(Image sheet, int columns, int rowCount) {
        this.image = sheet;
        this.cols = columns;
        this.rows = rowCount;
        this.tileWidth = this.image.getWidth() / this.cols;
        this.tileHeight = this.image.getHeight() / this.rows;
    }

    public int getIndex() {
        return this.index;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    /**
     * Frames are numbered down each column first: with 3 rows, frame 5 is column 1, row 2, at
     * (tileWidth, 2*tileHeight).
     */
    public void setIndex(int frame) {
        this.index = frame;
        this.frameX = (this.index / this.rows) * this.tileWidth;
        this.frameY = (this.index % this.rows) * this.tileHeight;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setVisible(boolean on) {
        this.visible = on;
    }
}
