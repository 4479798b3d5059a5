/*
 * Tests how a question is built, shown and answered on the canvas. The canvas's items hold one
 * TextRenderer per line: the question's lines come first, then each answer group from
 * groupStart[slot] on, and line reads them by index. Tests reach the answering phase with
 * Game.settle and press keys through Game.press. Others set fields such as solvedGroups,
 * correctGroup and selectedGroup directly before calling useLifeline or cycleSelection.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuestionTest {

    static TextRenderer line(int i) {
        return (TextRenderer) Game.canvas.items.elementAt(i);
    }

    @Test
    public void aQuestionIsWrappedWithFourShuffledLabelledAnswersThatSlideIn() throws Exception {
        Game.newGame(true);
        QuizCanvas canvas = Game.canvas;
        // Twenty random draws, each compared with the raw record from category 0.
        for (int round = 0; round < 20; round++) {
            canvas.loadQuestion();
            String[] record = Game.record(0, canvas.pickIndex);
            assertEquals(record[0], canvas.questionText);
            List<String> answers = new ArrayList<String>();
            for (int slot = 0; slot < 4; slot++) {
                // Each answer is prefixed with its key digit and a dot, so substring(2) leaves the
                // record's text.
                assertTrue(canvas.answerTexts[slot].startsWith((slot + 1) + "."));
                answers.add(canvas.answerTexts[slot].substring(2));
            }
            // Record answer 1 is the right one, so it must sit in the slot that correctGroup
            // names.
            assertEquals(record[1], answers.get(canvas.correctGroup));
            assertTrue(answers.containsAll(Arrays.asList(record).subList(1, 5)));
        }
        // Starts at the number of line breaks, because each break drops one character, so the line
        // lengths plus the breaks equal the question's length. Example: 12 and 12 characters on
        // two lines give 1 + 24 = 25.
        int characters = canvas.groupStart[0] - 1;
        for (int i = 0; i < canvas.groupStart[0]; i++) {
            assertTrue(line(i).getTextWidth() <= canvas.boardWidth);
            // Question lines are 10 pixels apart, starting from boardY.
            assertEquals(canvas.boardY + 10 * i, line(i).screenY);
            characters += line(i).charCodes.length;
        }
        assertEquals(canvas.questionText.length(), characters);
        for (int i = canvas.groupStart[0]; i < canvas.items.size(); i++) {
            // Answer lines still have steps to go, so they are still sliding in.
            assertTrue(line(i).stepCount > 0);
        }

        Game.frame();
        Game.frame();
        assertEquals(QuizCanvas.PHASE_ANIMATING, canvas.phase);
        // Two frames in, the entrance is still running; the test expects a key press and one frame
        // to end it, with the 30 s timer then set.
        canvas.keyPressed('7');
        Game.frame();
        canvas.keyReleased('7');
        assertEquals(QuizCanvas.PHASE_ANSWERING, canvas.phase);
        assertEquals(30000, canvas.timeLeft);
        for (int slot = 0; slot < 4; slot++) {
            TextRenderer first = line(canvas.groupStart[slot]);
            assertEquals(0, first.stepCount);
            assertEquals(canvas.answerX, first.screenX);
            assertEquals(canvas.groupOffsets[slot], first.screenY);
            // Only the first slot starts highlighted.
            assertEquals(slot == 0, first.highlighted);
        }
    }

    @Test
    public void keysPickAnswersAndMoveTheHighlightPastRemovedOnes() throws Exception {
        Game.newGame(true);
        QuizCanvas canvas = Game.canvas;
        // Direction keys are mapped through the canvas's getKeyCode rather than taken as fixed
        // codes.
        int down = canvas.getKeyCode(Canvas.DOWN);
        int up = canvas.getKeyCode(Canvas.UP);
        Game.settle();
        Game.press(down);
        assertEquals(1, canvas.selectedGroup);
        Game.press(up);
        Game.press(up);
        // Up from 1 goes to 0 and then wraps to 3.
        assertEquals(3, canvas.selectedGroup);

        // Four ways to confirm: FIRE, '5', -7 and, for the 0 entry, the digit key of the right
        // slot.
        int[] confirms = { canvas.getKeyCode(Canvas.FIRE), '5', -7, 0 };
        for (int i = 0; i < confirms.length; i++) {
            Game.settle();
            // Down moves the highlight onto the right answer before the confirming key is pressed.
            while (canvas.selectedGroup != canvas.correctGroup) {
                Game.press(down);
            }
            Game.press(confirms[i] != 0 ? confirms[i] : '1' + canvas.correctGroup);
            assertEquals(QuizCanvas.PHASE_ANIMATING, canvas.phase);
            assertEquals(2, canvas.mode);
            assertTrue(canvas.answerCorrect);
            Game.finish();
        }
        // Four right answers were given, one per confirm key.
        assertEquals(4, canvas.answeredInCategory);

        Game.settle();
        // '0' uses the lifeline, which removes two wrong answers.
        Game.press('0');
        Game.settle();
        for (int i = 0; i < 8; i++) {
            // Four moves down and four up must never rest on a removed slot.
            Game.press(i < 4 ? down : up);
            assertFalse(canvas.solvedGroups[canvas.selectedGroup]);
        }
        // Two of the four slots are removed, so if neither 0 nor 1 is removed, 2 is; the digit of
        // a removed slot must be ignored.
        int removed = canvas.solvedGroups[0] ? 0 : canvas.solvedGroups[1] ? 1 : 2;
        Game.press('1' + removed);
        assertEquals(QuizCanvas.PHASE_ANSWERING, canvas.phase);
        assertEquals(4, canvas.answeredInCategory);
    }

    @Test
    public void theLifelineRemovesTwoWrongAnswersOnceAQuestionThreeTimesAGame() throws Exception {
        Game.newGame(true);
        QuizCanvas canvas = Game.canvas;
        // For each of three questions, '0' is pressed twice, and only the first press spends a
        // lifeline.
        for (int question = 0; question < 3; question++) {
            Game.settle();
            Game.press('0');
            Game.settle();
            Game.press('0');
            assertEquals(2 - question, canvas.lifelinesLeft);
            int count = 0;
            for (int slot = 0; slot < 4; slot++) {
                if (canvas.solvedGroups[slot]) {
                    count++;
                    // Removed answers are moved to y 176 or beyond, the screen's height, so they
                    // are off the board.
                    assertTrue(line(canvas.groupStart[slot]).screenY >= 176);
                }
            }
            assertEquals(2, count);
            assertFalse(canvas.solvedGroups[canvas.correctGroup]);
            assertFalse(canvas.solvedGroups[canvas.selectedGroup]);
            // The slot of the lifeline just spent is painted 0x141e5a, and the one before it,
            // still unspent, 0x28c828.
            assertEquals(0x141e5a, Game.pixel(canvas.slotX[canvas.lifelinesLeft] + 2, canvas.slotY[0] + 2));
            if (canvas.lifelinesLeft > 0) {
                assertEquals(0x28c828, Game.pixel(canvas.slotX[canvas.lifelinesLeft - 1] + 2, canvas.slotY[0] + 2));
            }
            Game.answer(true);
        }
        Game.settle();
        Game.press('0');
        // With no lifelines left, '0' removes nothing.
        assertFalse(canvas.solvedGroups[0] || canvas.solvedGroups[1] || canvas.solvedGroups[2] || canvas.solvedGroups[3]);
    }

    @Test
    public void theLifelineNeverRemovesTheRightAnswer() throws Exception {
        Game.newGame(true);
        QuizCanvas canvas = Game.canvas;
        Game.settle();
        // 200 rounds, with the right slot cycling from 0 to 3, so the random removal is tried for
        // each slot.
        for (int round = 0; round < 200; round++) {
            int right = round % 4;
            canvas.correctGroup = right;
            // The fields are reset so that each round is a fresh use.
            Arrays.fill(canvas.solvedGroups, false);
            canvas.lifelineUsed = false;
            canvas.lifelinesLeft = 3;
            canvas.useLifeline();
            int count = 0;
            for (int slot = 0; slot < 4; slot++) {
                count += canvas.solvedGroups[slot] ? 1 : 0;
            }
            assertEquals(2, count);
            assertFalse(canvas.solvedGroups[right]);
        }
    }

    @Test
    public void theSelectionSkipsRemovedAnswersAndWraps() throws Exception {
        Game.newGame(true);
        QuizCanvas canvas = Game.canvas;
        Game.settle();
        int[][] cases = {
            // removed, removed, from, down (1) or up (0), lands on
            { 1, 2, 0, 1, 3 }, { 1, 2, 3, 1, 0 }, { 1, 2, 0, 0, 3 }, { 1, 2, 3, 0, 0 },
            { 0, 3, 2, 1, 1 }, { 0, 3, 1, 0, 2 }, { 2, 3, 1, 1, 0 }, { 0, 1, 2, 0, 3 },
        };
        // Example: with 1 and 2 removed, down from 0 skips both and lands on 3, and down from 3
        // wraps to 0.
        for (int[] c : cases) {
            Arrays.fill(canvas.solvedGroups, false);
            canvas.solvedGroups[c[0]] = true;
            canvas.solvedGroups[c[1]] = true;
            canvas.selectedGroup = c[2];
            canvas.cycleSelection(c[3] == 1);
            assertEquals(Arrays.toString(c), c[4], canvas.selectedGroup);
            // The highlight moves with the selection: on at the landing slot, off at the starting
            // one.
            assertTrue(line(canvas.groupStart[c[4]]).highlighted);
            assertFalse(line(canvas.groupStart[c[2]]).highlighted);
        }
    }
}
