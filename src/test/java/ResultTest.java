/*
 * Tests what follows a pick: the chosen answer's move to the centre, the scoring, the strikes, the
 * category changes, the end of a run and the board's painting. The tests advance with Game.frame
 * through frameUntil and read the centre pixel (88, 88) of the 176 by 176 screen. For the board,
 * cells and cellAt swap in sprite sheets whose cells differ only in blue, so the painted pixel
 * tells which cell was drawn.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResultTest {

    static void frameUntil(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Game.frame();
        }
        // Fails if the condition is still false after 100 frames.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aRightAnswerScoresBasePlusWeightedTimeAndAWrongOneAddsAStrike() throws Exception {
        Game.newGame(true);
        QuizCanvas canvas = Game.canvas;
        Game.settle();
        // One frame here and one more inside press pass before the pick, so 250 ms of the timer
        // are gone.
        Game.frame();
        int right = canvas.correctGroup;
        Game.press('1' + right);
        long timeLeft = canvas.timeLeft;
        assertEquals(30000 - 2 * 125, timeLeft);
        // Only the chosen answer's lines stay in items.
        assertEquals(canvas.groupLen[right], canvas.items.size());
        TextRenderer chosen = (TextRenderer) canvas.items.elementAt(0);
        frameUntil(() -> chosen.stepCount == 0);
        assertEquals(canvas.centerX - chosen.getTextWidth() / 2, chosen.screenX);
        // The answer is centred: for a two-line answer, the first line sits 10 pixels above
        // centerY.
        assertEquals(canvas.centerY - 10 * canvas.groupLen[right] / 2, chosen.screenY);
        frameUntil(() -> canvas.animCounter > canvas.moveSpeed);
        assertEquals(0x28dc50, Game.pixel(88, 88));
        // The score is not added until the move reverses, when animDir turns -1.
        assertEquals(0, canvas.score);
        frameUntil(() -> canvas.animDir == -1);
        // Category 0 adds 100 plus a fifth of the time left: 100 + 29750 / 5 = 6050.
        assertEquals(100 + timeLeft / 5, canvas.score);
        assertTrue(canvas.soundIds.contains(new Integer(162)));

        Game.finish();
        Game.settle();
        Game.press('1' + Game.wrongSlot());
        frameUntil(() -> canvas.animCounter >= 2 * canvas.moveSpeed);
        assertEquals(0xe62828, Game.pixel(88, 88));
        assertEquals(0, canvas.strikes);
        // The wrong pick's strike is applied only once a key, here '9', is pressed, and the score
        // stays the same.
        Game.press('9');
        assertEquals(1, canvas.strikes);
        assertEquals(-1, canvas.animDir);
        assertEquals(100 + timeLeft / 5, canvas.score);
        assertTrue(canvas.soundIds.contains(new Integer(161)));
    }

    @Test
    public void afterTheConfiguredAnswersComeTheNextCategoriesThenTheEnd() throws Exception {
        Game.newGame(true);
        QuizCanvas canvas = Game.canvas;
        // Each category's timer starts lower than the one before.
        int[] times = { 30000, 25000, 20000 };
        for (int category = 0; category < 3; category++) {
            for (int i = 0; i < 5; i++) {
                Game.settle();
                assertEquals(category, canvas.currentCategory);
                assertEquals(Game.record(category, canvas.pickIndex)[0], canvas.questionText);
                assertEquals(times[category], canvas.timeLeft);
                // Each category starts its own sound, 164 plus the category.
                assertTrue(canvas.soundIds.contains(new Integer(164 + category)));
                int score = canvas.score;
                Game.answer(true);
                // A right answer in category c scores (c + 1) times 100 plus a fifth of the time
                // left, and answer leaves times[c] - 125 on the timer; for category 1 that is 200
                // + 24875 * 2 / 5 = 10150.
                assertEquals(score + 100 * (category + 1) + (times[category] - 125) * (category + 1) / 5, canvas.score);
            }
            if (category < 2) {
                // Between categories, mode 6 shows a "Category N" label for the next one, checked
                // by its width.
                assertEquals(6, canvas.mode);
                TextRenderer label = (TextRenderer) canvas.items.elementAt(0);
                assertEquals(new TextRenderer().measureText("Category " + (category + 2)), label.getTextWidth());
                frameUntil(() -> label.stepCount == 0);
                // The label settles with its centre on y 88, so its 10-pixel line starts at 83.
                assertEquals(88 - 5, label.screenY);
            }
        }
        // After three categories the run ends as won: mode 3, with gameOver set and sound 167
        // started.
        assertEquals(3, canvas.mode);
        assertTrue(canvas.gameOver);
        assertTrue(canvas.soundIds.contains(new Integer(167)));
        frameUntil(() -> canvas.animCounter >= canvas.moveSpeed);
        assertEquals(0xa03cc8, Game.pixel(88, 88));
        // The test waits for the last item to settle before '2' takes it back to the menu.
        frameUntil(() -> ((TextRenderer) canvas.items.lastElement()).stepCount == 0);
        Game.press('2');
        assertEquals(1, Game.loader.currentScreen);
    }

    @Test
    public void theSecondWrongAnswerEndsTheRunAndAKeyReturnsToTheMenu() throws Exception {
        Game.newGame(true);
        QuizCanvas canvas = Game.canvas;
        Game.answer(false);
        assertEquals(1, canvas.strikes);
        assertEquals(QuizCanvas.PHASE_ANSWERING, canvas.phase);
        // The second strike ends the run: mode 3 as well, but gameOver stays false and sound 163
        // starts.
        Game.answer(false);
        assertEquals(2, canvas.strikes);
        assertEquals(3, canvas.mode);
        assertFalse(canvas.gameOver);
        assertTrue(canvas.soundIds.contains(new Integer(163)));
        TextRenderer label = (TextRenderer) canvas.items.lastElement();
        // The label is text 201, matched by its width.
        assertEquals(new TextRenderer().measureText(Game.loader.getText(201)), label.getTextWidth());
        frameUntil(() -> label.stepCount == 0);
        assertEquals(88 - 5, label.screenY);
        // The game screen stays until a key, here '8', returns to the menu.
        assertEquals(2, Game.loader.currentScreen);
        Game.press('8');
        assertEquals(1, Game.loader.currentScreen);
    }

    /** An atlas of cells in distinct blues: cell c is 16 * (c + 1). */
    static Image cells(int count, int width, int height) {
        int[] rgb = new int[count * width * height];
        for (int i = 0; i < rgb.length; i++) {
            // i % (count * width) is the column within the row, and dividing by width gives its
            // cell; for count 10 and width 6, column 13 is in cell 2, blue 48. Up to 15 cells fit
            // in the blue byte, since 16 * 15 = 240.
            rgb[i] = 0xff000000 | 16 * (i % (count * width) / width + 1);
        }
        return Image.createRGBImage(rgb, count * width, height, false);
    }

    static int cellAt(int x, int y) {
        // Reads one pixel in from the cell's corner and reverses the blues: 48 / 16 - 1 = 2.
        return (Game.pixel(x + 1, y + 1) & 0xff) / 16 - 1;
    }

    @Test
    public void theBoardShowsScoreTimerStrikesCategoryAndLives() throws Exception {
        Game.newGame(true);
        QuizCanvas canvas = Game.canvas;
        Game.settle();
        canvas.scoreSprite = new SpriteSheet(cells(10, 6, 9), 6, 9);
        canvas.strikeSprite = new SpriteSheet(cells(3, 24, 9), 24, 9);
        canvas.categorySprite = new SpriteSheet(cells(3, 24, 9), 24, 9);
        canvas.score = 12345;
        canvas.timeLeft = 27999;
        canvas.strikes = 2;
        canvas.currentCategory = 1;
        canvas.lifelinesLeft = 1;
        canvas.paint(Game.screen.getGraphics());
        for (int k = 0; k < 5; k++) {
            // 12345 shows as cells 1 to 5, one digit every 8 pixels.
            assertEquals(k + 1, cellAt(canvas.scoreX + 8 * k, canvas.scoreY));
        }
        // 27999 ms shows as 27: whole seconds, with the rest cut off.
        assertEquals(2, cellAt(canvas.timerX, canvas.timerY));
        assertEquals(7, cellAt(canvas.timerX + 8, canvas.timerY));
        assertEquals(2, cellAt(canvas.strikeX, canvas.strikeY));
        assertEquals(1, cellAt(canvas.categoryX, canvas.categoryY));
        // With one lifeline left, slot 0 shows 0x28c828 and slot 1 shows 0x141e5a.
        assertEquals(0x28c828, Game.pixel(canvas.slotX[0] + 2, canvas.slotY[0] + 2));
        assertEquals(0x141e5a, Game.pixel(canvas.slotX[1] + 2, canvas.slotY[1] + 2));
    }
}
