/*
 * Draws one cell of a grid-packed image through a clip window sized to that cell. The frame index
 * picks the image and cell size, the tile index picks the cell in row-major order, and offset plus
 * anchor shift where it lands. Every paint method funnels into drawFrame, which saves the caller's
 * clip, draws and restores it. The copy constructor assigns the source's array references, so
 * element changes made through one object are seen by the other.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

    static final int signature = 559038736;
    static final int MAX_CHUNK = 4096;
    int frame;
    int tileIndex;
    int offsetX;
    int offsetY;
    int[] frameWidths;
    int[] frameHeights;
    int[] columns;
    int anchorX;
    int anchorY;

    boolean visible;
    public Image[] images;
    public int timer;
    public int sequence;
    public int cellWidth;
    public int cellHeight;
    boolean[] flipped;
    byte[][] sequences;
    short[][] sequenceTable;
    short[][] indexTable;
    short[][] delayTable;
    short[][] flagTable;
    int sequenceIndex;
    int sequenceStep;
    int sequenceCount;

    public SpriteSheet() {
        visible = true;
    }

    public SpriteSheet(Image atlas, int w, int h) {
        visible = true;
        images = new Image[] { atlas };
        frameWidths = new int[] { w };
        frameHeights = new int[] { h };
        // Cells per row in the atlas; pixels past the last full cell are dropped by the integer
        // division.
        columns = new int[] { atlas.getWidth() / w };
        sequence = 0;
        timer = 0;
        cellWidth = w;
        cellHeight = h;
    }

    public SpriteSheet(SpriteSheet src) {
        visible = true;
        images = src.images;
        frameWidths = src.frameWidths;
        frameHeights = src.frameHeights;
        columns = src.columns;
        flipped = src.flipped;
        sequences = src.sequences;
        flagTable = src.flagTable;
        indexTable = src.indexTable;
        delayTable = src.delayTable;
        sequenceTable = src.sequenceTable;
    }

    public void setTile(int t) {
        tileIndex = t;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getFrameHeight() {
        return frameHeights[frame];
    }

    public void paint(Graphics g) {
        drawFrame(null, g, 0, 0, false);
    }

    public void paintAt(Graphics g, int x, int y) {
        drawFrame(null, g, x, y, false);
    }

    public void paintIn(QuizCanvas game, Graphics g, int x, int y) {
        drawFrame(game, g, x, y, false);
    }

    public void paintWith(QuizCanvas game, Graphics g) {
        drawFrame(game, g, 0, 0, false);
    }

    public void drawFrame(QuizCanvas game, Graphics g, int ox, int oy, boolean clip) {
        if (!visible) return;
        
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        
        int drawX = ox + offsetX + anchorX;
        int drawY = oy + offsetY + anchorY;
        Image img = images[frame];
        int frameW = frameWidths[frame];
        int frameH = frameHeights[frame];
        // Row-major cell lookup, e.g. 10 columns of 8x12 cells and tile 23 give srcX = 3 * 8 = 24
        // and srcY = 2 * 12 = 24.
        int srcX = (tileIndex % columns[frame]) * frameW;
        int srcY = (tileIndex / columns[frame]) * frameH;
        
        // With clip the cell window is intersected with the caller's clip; without it the caller's
        // clip is replaced, so the cell can land outside it.
        if (clip) {
            g.clipRect(drawX, drawY, frameW, frameH);
        } else {
            g.setClip(drawX, drawY, frameW, frameH);
        }
        
        // The whole image is drawn shifted back by the cell's source position, so only the chosen
        // cell falls inside the window.
        g.drawImage(img, drawX - srcX, drawY - srcY, Graphics.LEFT | Graphics.TOP);
        // Puts back the clip saved at entry, so later drawing is not confined to this cell.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void paintClipped(Graphics g) {
        drawFrame(null, g, 0, 0, true);
    }

    public void paintClippedAt(Graphics g, int x, int y) {
        drawFrame(null, g, x, y, true);
    }
}
