/*
 * Tests text measurement, glyph drawing, answer-board drawing, word wrapping and slide motion,
 * driving TextRenderer and QuizCanvas through the Game harness. Each test first calls Game.start
 * or Game.newGame. The tests share static state such as TextRenderer.renderMode, which the first
 * test leaves set to 1.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest {

    /**
     * A fresh renderer is used so that measuring doesn't change the charCodes or width of a
     * renderer under test.
     */
    static int width(String text) {
        return new TextRenderer().measureText(text);
    }

    @Test
    public void charactersMapToGlyphsAndAccentedCapitalsRise() throws Exception {
        Game.start();
        TextRenderer text = new TextRenderer();
        // Each character maps, in order, to one entry in charCodes, and the measured width must
        // equal the sum of charWidths over those codes.
        int width = text.measureText("Az09?%()+-.!,*/\"'\u00c9 \u00d1\u00ed\u00fc#");
        int[] codes = { 0, 51, 52, 61, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 99, 100, 87, 103, 96, 34, 83, 103 };
        int sum = 0;
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], text.charCodes[i]);
            sum += TextRenderer.charWidths[codes[i]];
        }
        assertEquals(sum, width);

        for (int mode = 0; mode <= 1; mode++) {
            TextRenderer.renderMode = mode;
            Image image = Image.createImage(40, 20);
            Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 40, 20);
            text.measureText("\u00c9E");
            text.setMotion(0, 10, 0, 0, 0, 0);
            text.paint(g);
            int[] column = new int[2];
            // Reads pixels (1,9) and (1,10). The text was placed with y 10, so row 10 must be lit
            // in both modes, but row 9 above it is lit only in render mode 1, where the accented
            // capital rises.
            image.getRGB(column, 0, 1, 1, 9, 1, 2);
            assertEquals(mode == 1, (column[0] & 0xffffff) != 0);
            assertTrue((column[1] & 0xffffff) != 0);
            // Code 87 is the accented capital, so this column falls inside the following plain E,
            // whose row 9 must stay dark in either mode.
            image.getRGB(column, 0, 1, TextRenderer.charWidths[87] + 1, 9, 1, 2);
            assertEquals(0, column[0] & 0xffffff);
        }
    }

    @Test
    public void eachBoardModeDrawsTheQuestionAndTheAnswers() throws Exception {
        Game.newGame(true);
        QuizCanvas canvas = Game.canvas;
        // Each pair sets hasBoard and sharedBoard. After each layout, the board origin and every
        // answer group must differ from 0x141e5a, and groups 0 and 1 must differ from each other.
        boolean[][] modes = { { true, false }, { true, true }, { false, false } };
        for (boolean[] mode : modes) {
            canvas.hasBoard = mode[0];
            canvas.sharedBoard = mode[1];
            canvas.loadQuestion();
            Game.settle();
            Game.frame();
            assertNotEquals(0x141e5a, Game.pixel(canvas.answerX + 1, canvas.boardY + 1));
            for (int slot = 0; slot < 4; slot++) {
                assertNotEquals(0x141e5a, Game.pixel(canvas.answerX + 1, canvas.groupOffsets[slot] + 1));
            }
            assertNotEquals(Game.pixel(canvas.answerX + 1, canvas.groupOffsets[1] + 1),
                            Game.pixel(canvas.answerX + 1, canvas.groupOffsets[0] + 1));
        }
    }

    @Test
    public void linesWrapAtSpacesWithinTheWidthAndContinuationsAreIndented() throws Exception {
        Game.newGame(true);
        String text = "Which of these rivers flows through more countries than any other in the world";
        // Steps line by line, with the next begin skipping the space at end. Each line must fit in
        // 60, and stretching it to the next space must overflow 60, so the wrap is greedy.
        for (int begin = 0, end; begin < text.length(); begin = end + 1) {
            end = TextRenderer.findWrapIndex(text, begin, 60);
            assertTrue(width(text.substring(begin, end)) <= 60);
            if (end < text.length()) {
                assertEquals(' ', text.charAt(end));
                int next = text.indexOf(' ', end + 1);
                assertTrue(width(text.substring(begin, next < 0 ? text.length() : next)) > 60);
            }
        }

        QuizCanvas canvas = Game.canvas;
        canvas.items.removeAllElements();
        // Laid out from y 50 with label 1, the text needs three lines spaced 10 apart.
        // Continuation lines are shifted right by labelWidths[1] and narrowed by the same amount.
        int lines = canvas.layoutAnswerText("2.The river that flows through ten countries before the Black Sea", 50, 1);
        assertEquals(3, lines);
        for (int i = 0; i < lines; i++) {
            TextRenderer line = (TextRenderer) canvas.items.elementAt(i);
            assertEquals(canvas.answerX + (i == 0 ? 0 : TextRenderer.labelWidths[1]), line.screenX);
            assertEquals(50 + 10 * i, line.screenY);
            assertTrue(line.getTextWidth() <= canvas.boardWidth - (i == 0 ? 0 : TextRenderer.labelWidths[1]));
        }
    }

    @Test
    public void aSlideLandsExactlyOnItsTarget() throws Exception {
        Game.start();
        TextRenderer label = new TextRenderer();
        // The first two values are the start and the next two the target. advance returns 1 once
        // per step for the sum of the last two values, then leaves the label exactly on the
        // target.
        int[][] moves = { { 10, 0, 30, 50, 3, 2 }, { 100, 80, -20, 7, 8, 0 }, { 5, 5, 5, -40, 4, 1 } };
        for (int[] move : moves) {
            label.setMotion(move[0], move[1], move[2], move[3], move[4], move[5]);
            int calls = 0;
            while (label.advance() == 1) {
                calls++;
            }
            assertEquals(move[4] + move[5], calls);
            assertEquals(move[2], label.screenX);
            assertEquals(move[3], label.screenY);
            // The same move is restarted and advanced once, so snapToTarget has to jump from
            // mid-slide straight to the target.
            label.setMotion(move[0], move[1], move[2], move[3], move[4], move[5]);
            label.advance();
            label.snapToTarget();
            assertEquals(move[2], label.screenX);
            assertEquals(move[3], label.screenY);
        }
    }
}
