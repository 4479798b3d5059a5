/*
 * Turns strings into glyph codes for a bitmap font, measures them, and draws them either glyph by
 * glyph or from a pre-rendered image, while sliding each label over a set number of steps.
 * loadFont fills the shared widths, font sheet and cursor image. measureText then sets charCodes,
 * which renderText, paint and drawToBuffer read. setMotion prepares a slide that advance plays one
 * tick per call, or that snapToTarget finishes at once when the game skips transitions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One text label with its glyph codes, position and step-wise slide. The static fields hold the
 * shared font and must be set by loadFont before any instance is measured or drawn.
 */
public class TextRenderer {

    int screenX;
    int screenY;
    int stepX;
    int stepY;
    /**
     * Slide steps still to play; paint shows the highlight cursor only once this is zero.
     */
    int stepCount;
    /**
     * Calls to advance that pass before the slide starts moving.
     */
    int delay;
    /**
     * Glyph codes from the last measureText call; code 127 is skipped in drawing without moving
     * the pen.
     */
    byte[] charCodes;
    Image textImage;
    int textWidth;
    boolean highlighted;
    static SpriteSheet font;
    static Image cursorImage;
    /**
     * When true, renderText caches each label in textImage and paint blits it; when false, paint
     * draws glyph by glyph and can show the cursor.
     */
    static boolean render;
    static int spacing;
    static int lineHeight;
    /**
     * Mode 1 lifts codes 78, 79, 80, 87 and 96 by accentOffset pixels in paint and drawToBuffer;
     * renderText does not apply it.
     */
    static int renderMode;
    static int accentOffset;
    /**
     * Advance width per glyph code, 104 entries indexed by the codes that measureText and
     * findWrapIndex build.
     */
    static byte[] charWidths;
    static int[] labelWidths;
    static QuizCanvas game;

    // Returns the index of the space where the text starting at startIdx has to wrap,
    // or the text length when the rest fits into maxWidth.
    public static int findWrapIndex(String text, int startIdx, int maxWidth) {
        int lineWidth = 0;
        int itemCount = text.length() - startIdx;
        // Shortcut: with spacing 8 and maxWidth 100, any remainder under 100 / 10 = 10 characters
        // returns at once, which relies on no glyph being wider than spacing + 2.
        if (itemCount < maxWidth / (spacing + 2)) {
            return text.length();
        }
        // Glyph codes: capitals 0-25, lower case 26-51, the sixteen characters '0' to '?' 52-67,
        // the listed symbols and accented letters 68-100, and anything else 103; code 237 uses the
        // glyph of 'i'.
        byte[] lineCharCodes = new byte[itemCount];
        int lastSpaceIdx = 0;
        int charIdx = itemCount;
        for (int i = 0; i < itemCount; i++) {
            char ch = text.charAt(i + startIdx);
            if (ch == 237) {
                ch = 'i';
            }
            if (ch >= 'A' && ch <= 'Z') {
                lineCharCodes[i] = (byte) (ch - 'A');
            } else if (ch >= 'a' && ch <= 'z') {
                lineCharCodes[i] = (byte) (ch - 'a' + 26);
            } else if (ch >= '0' && ch <= '?') {
                lineCharCodes[i] = (byte) (ch - '0' + 52);
            } else if (ch == '%') {
                lineCharCodes[i] = 68;
            } else if (ch == '(') {
                lineCharCodes[i] = 69;
            } else if (ch == ')') {
                lineCharCodes[i] = 70;
            } else if (ch == '+') {
                lineCharCodes[i] = 71;
            } else if (ch == '-' || ch == '\u2013') {
                lineCharCodes[i] = 72;
            } else if (ch == '.') {
                lineCharCodes[i] = 73;
            } else if (ch == '!') {
                lineCharCodes[i] = 74;
            } else if (ch == ',') {
                lineCharCodes[i] = 75;
            } else if (ch == '*') {
                lineCharCodes[i] = 76;
            } else if (ch == '/') {
                lineCharCodes[i] = 77;
            } else if (ch == 196) {
                lineCharCodes[i] = 78;
            } else if (ch == 214) {
                lineCharCodes[i] = 79;
            } else if (ch == 220) {
                lineCharCodes[i] = 80;
            } else if (ch == 228) {
                lineCharCodes[i] = 81;
            } else if (ch == 246) {
                lineCharCodes[i] = 82;
            } else if (ch == 252) {
                lineCharCodes[i] = 83;
            } else if (ch == 223) {
                lineCharCodes[i] = 84;
            } else if (ch == 225) {
                lineCharCodes[i] = 85;
            } else if (ch == 224) {
                lineCharCodes[i] = 86;
            } else if (ch == 201) {
                lineCharCodes[i] = 87;
            } else if (ch == 233) {
                lineCharCodes[i] = 88;
            } else if (ch == 232) {
                lineCharCodes[i] = 89;
            } else if (ch == 236) {
                lineCharCodes[i] = 90;
            } else if (ch == 243) {
                lineCharCodes[i] = 91;
            } else if (ch == 242) {
                lineCharCodes[i] = 92;
            } else if (ch == 250) {
                lineCharCodes[i] = 93;
            } else if (ch == 249) {
                lineCharCodes[i] = 94;
            } else if (ch == 231) {
                lineCharCodes[i] = 95;
            } else if (ch == 209) {
                lineCharCodes[i] = 96;
            } else if (ch == 241) {
                lineCharCodes[i] = 97;
            } else if (ch == 178) {
                lineCharCodes[i] = 98;
            } else if (ch == 34 || ch == 8222 || ch == 8220 || ch == 8221 || ch == 8216) {
                lineCharCodes[i] = 99;
            } else if (ch == 180 || ch == 39) {
                lineCharCodes[i] = 100;
            } else {
                lineCharCodes[i] = 103;
            }
            // Running width; the loop stops at the first character that pushes it past maxWidth,
            // leaving charIdx on that character.
            lineWidth += charWidths[lineCharCodes[i]];
            if (i <= text.length() - startIdx && lineWidth <= maxWidth) {
                continue;
            }
            charIdx = i;
            break;
        }
        // No overflow inside the remainder means all of it fits.
        if (charIdx >= itemCount) {
            return text.length();
        }
        // Made absolute, then walked back from the character before the overflow to the nearest
        // space, stopping at index 0 if none; e.g. "ab cd" from 0 overflowing at 'd' returns 2.
        charIdx += startIdx;
        while (text.charAt(--charIdx) != ' ' && charIdx > 0) {
        }
        return charIdx;
    }

    public static void loadFont(ResourceLoader cloader, QuizCanvas gamecv, int span, int height) {
        spacing = span;
        lineHeight = height;
        game = gamecv;
        // Byte 3 of this data, scaled by the line height, sets a board height; bytes 4 to 107 are
        // the per-glyph widths.
        byte[] charmap = ResourceLoader.loadBytes(112);
        cursorImage = cloader.loadImage(64);
        charWidths = new byte[104];
        int i = 0;
        while (i < 104) {
            // Each stored width gets 2 pixels added, so a stored 5 gives an advance of 7.
            charWidths[i] = (byte) (charWidths[i] + charmap[i + 4] + 2);
            i++;
        }
        // Font cells are span by height, so the sheet's column count is the atlas width divided by
        // span.
        font = new SpriteSheet(cloader.loadImage(16), span, height);
        labelWidths = new int[4];
        byte j = 0;
        // widths of the digits 1 to 4 followed by a period
        while (j < 4) {
            labelWidths[j] = charWidths[j + 53] + charWidths[73];
            j = (byte) (j + 1);
        }
        // E.g. a byte 3 of 3 with height 12 gives 36.
        game.boardHeights[1] = charmap[3] * height;
    }

    /**
     * Rebuilds charCodes with the same table as findWrapIndex and returns the summed advance
     * widths; an empty string gives 0 and an empty array. renderText calls it, and paint and
     * drawToBuffer read the codes it leaves.
     */
    public int measureText(String text) {
        int textLen = text.length();
        int width = 0;
        charCodes = new byte[textLen];
        for (int i = 0; i < textLen; i++) {
            char ch = text.charAt(i);
            if (ch == 237) {
                ch = 'i';
            }
            if (ch >= 'A' && ch <= 'Z') {
                charCodes[i] = (byte) (ch - 'A');
            } else if (ch >= 'a' && ch <= 'z') {
                charCodes[i] = (byte) (ch - 'a' + 26);
            } else if (ch >= '0' && ch <= '?') {
                charCodes[i] = (byte) (ch - '0' + 52);
            } else if (ch == '%') {
                charCodes[i] = 68;
            } else if (ch == '(') {
                charCodes[i] = 69;
            } else if (ch == ')') {
                charCodes[i] = 70;
            } else if (ch == '+') {
                charCodes[i] = 71;
            } else if (ch == '-' || ch == '\u2013') {
                charCodes[i] = 72;
            } else if (ch == '.') {
                charCodes[i] = 73;
            } else if (ch == '!') {
                charCodes[i] = 74;
            } else if (ch == ',') {
                charCodes[i] = 75;
            } else if (ch == '*') {
                charCodes[i] = 76;
            } else if (ch == '/') {
                charCodes[i] = 77;
            } else if (ch == 196) {
                charCodes[i] = 78;
            } else if (ch == 214) {
                charCodes[i] = 79;
            } else if (ch == 220) {
                charCodes[i] = 80;
            } else if (ch == 228) {
                charCodes[i] = 81;
            } else if (ch == 246) {
                charCodes[i] = 82;
            } else if (ch == 252) {
                charCodes[i] = 83;
            } else if (ch == 223) {
                charCodes[i] = 84;
            } else if (ch == 225) {
                charCodes[i] = 85;
            } else if (ch == 224) {
                charCodes[i] = 86;
            } else if (ch == 201) {
                charCodes[i] = 87;
            } else if (ch == 233) {
                charCodes[i] = 88;
            } else if (ch == 232) {
                charCodes[i] = 89;
            } else if (ch == 236) {
                charCodes[i] = 90;
            } else if (ch == 243) {
                charCodes[i] = 91;
            } else if (ch == 242) {
                charCodes[i] = 92;
            } else if (ch == 250) {
                charCodes[i] = 93;
            } else if (ch == 249) {
                charCodes[i] = 94;
            } else if (ch == 231) {
                charCodes[i] = 95;
            } else if (ch == 209) {
                charCodes[i] = 96;
            } else if (ch == 241) {
                charCodes[i] = 97;
            } else if (ch == 178) {
                charCodes[i] = 98;
            } else if (ch == 34 || ch == 8222 || ch == 8220 || ch == 8221 || ch == 8216) {
                charCodes[i] = 99;
            } else if (ch == 180 || ch == 39) {
                charCodes[i] = 100;
            } else {
                charCodes[i] = 103;
            }
        }
        for (int i = 0; i < textLen; i++) {
            width += charWidths[charCodes[i]];
        }
        return width;
    }

    public void renderText(String s) {
        textWidth = measureText(s);
        if (render) {
            textImage = Image.createImage(textWidth, lineHeight);
            Graphics gfx = textImage.getGraphics();
            int xPos = 0;
            for (int i = 0; i < charCodes.length; i++) {
                if (charCodes[i] == 127) {
                    continue;
                }
                font.setTile(charCodes[i]);
                // Glyphs sit one pixel below the image top, and paintClipped keeps each inside
                // both its cell and the image.
                font.setOffset(xPos, 1);
                font.paintClipped(gfx);
                xPos += charWidths[charCodes[i]];
            }
        }
    }

    /**
     * Draws into the game's off-screen board image i; translating by minus centerX and centerY
     * lets screen coordinates be used, so a label at screenX = centerX starts at the buffer's left
     * edge. Unlike paint, it shows the cursor whenever highlight is passed, even mid-slide.
     */
    public void drawToBuffer(boolean highlight, int i, int centerX, int centerY) {
        Graphics gfx = game.boardImages[i].getGraphics();
        gfx.translate(-centerX, -centerY);
        if (highlight) {
            int cX = gfx.getClipX();
            int cY = gfx.getClipY();
            int cW = gfx.getClipWidth();
            int cH = gfx.getClipHeight();
            // The cursor is cut to a box from one pixel left of the text through its right end,
            // one line tall; the old clip is restored right after.
            gfx.setClip(screenX - 1, screenY, textWidth + 1, lineHeight);
            gfx.drawImage(cursorImage, screenX - 1, screenY, Graphics.TOP | Graphics.LEFT);
            gfx.setClip(cX, cY, cW, cH);
        }
        int xPos = screenX;
        for (int j = 0; j < charCodes.length; j++) {
            if (charCodes[j] != 127) {
                font.setTile(charCodes[j]);
                if (renderMode == 1) {
                    // accented capitals are drawn raised
                    if (charCodes[j] == 87 || charCodes[j] == 96 || charCodes[j] == 78 || charCodes[j] == 79 || charCodes[j] == 80) {
                        font.setOffset(xPos, screenY - accentOffset);
                    } else {
                        font.setOffset(xPos, screenY);
                    }
                } else {
                    font.setOffset(xPos, screenY);
                }
                font.paintClipped(gfx);
                xPos += charWidths[charCodes[j]];
            }
        }
    }

    /**
     * Sets up a slide ending exactly at (oldX, oldY) after steps ticks, starting at or just past
     * (x, y). Step size is the distance over steps, rounded away from zero: x = 10, oldX = 100,
     * steps = 4 give stepX = (90 + 3) / 4 = 23 and a start of 100 - 92 = 8, reaching 100 after
     * four ticks. A zero distance gives (0 - 3) / 4 = 0. With steps = 0 the label is placed at (x,
     * y).
     */
    public void setMotion(int x, int y, int oldX, int oldY, int steps, int pause) {
        if (steps == 0) {
            screenX = x;
            screenY = y;
        } else {
            stepX = oldX - x;
            stepY = oldY - y;
            stepX += stepX > 0 ? steps - 1 : -(steps - 1);
            stepY += stepY > 0 ? steps - 1 : -(steps - 1);
            stepX /= steps;
            stepY /= steps;
            screenX = oldX - (stepX * steps);
            screenY = oldY - (stepY * steps);
        }
        delay = pause;
        stepCount = steps;
        // advance also returns 0 in this mode, so the stored pause is never played.
        if (game.skipTransitions && !game.transitionsForced) {
            snapToTarget();
        }
    }

    public int getTextWidth() {
        return textWidth;
    }

    /**
     * Returns 1 while busy and 0 when done: the pause counts down first, then each tick adds stepX
     * and stepY. With transitions skipped it does nothing and returns 0.
     */
    public int advance() {
        if (game.skipTransitions && !game.transitionsForced) {
            return 0;
        }
        if (delay > 0) {
            --delay;
            return 1;
        }
        if (stepCount > 0) {
            screenX += stepX;
            screenY += stepY;
            --stepCount;
            return 1;
        }
        return 0;
    }

    /**
     * Adds all remaining steps at once, landing where advance would have ended; the pause is left
     * unchanged.
     */
    public void snapToTarget() {
        screenX += stepX * stepCount;
        screenY += stepY * stepCount;
        stepCount = 0;
    }

    /**
     * Live drawing shows the cursor only for a highlighted label that has stopped moving; the
     * cached path blits textImage, which renderText must have built, and draws no cursor.
     */
    public void paint(Graphics gfx) {
        if (!render) {
            if (highlighted && stepCount == 0) {
                int cX = gfx.getClipX();
                int cY = gfx.getClipY();
                int cW = gfx.getClipWidth();
                int cH = gfx.getClipHeight();
                gfx.setClip(screenX - 1, screenY, textWidth + 1, lineHeight);
                gfx.drawImage(cursorImage, screenX - 1, screenY, Graphics.TOP | Graphics.LEFT);
                gfx.setClip(cX, cY, cW, cH);
            }
            int xPos = screenX;
            for (int i = 0; i < charCodes.length; i++) {
                if (charCodes[i] == 127) {
                    continue;
                }
                font.setTile(charCodes[i]);
                if (renderMode == 1) {
                    // accented capitals are drawn raised
                    if (charCodes[i] == 87 || charCodes[i] == 96 || charCodes[i] == 78 || charCodes[i] == 79 || charCodes[i] == 80) {
                        font.setOffset(xPos, screenY - accentOffset);
                    } else {
                        font.setOffset(xPos, screenY);
                    }
                } else {
                    font.setOffset(xPos, screenY);
                }
                font.paintClipped(gfx);
                xPos += charWidths[charCodes[i]];
            }
        } else {
            gfx.drawImage(textImage, screenX, screenY, Graphics.TOP | Graphics.LEFT);
        }
    }

}
