/*
 * Checks that used questions are saved in the QuestionData record store and steer later draws.
 * Each test starts with newGame(true), which empties saved progress. The first two tests play
 * whole runs and then start a second game without clearing, so the draw sees what the first run
 * saved. The others set the canvas's fields directly and call loadQuestion, saveProgress and
 * loadProgress.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressTest {

    @Test
    public void aFinishedRunSavesItsQuestionsAndTheNextGameDrawsOthers() throws Exception {
        Game.newGame(true);
        QuizCanvas canvas = Game.canvas;
        Set<Integer> used = new HashSet<Integer>();
        // Two wrong answers end a run, so only these two questions are used before the save.
        used.add(canvas.pickIndex);
        Game.answer(false);
        used.add(canvas.pickIndex);
        Game.answer(false);
        assertEquals(3, canvas.mode);
        RecordStore store = RecordStore.openRecordStore("QuestionData", false);
        assertEquals(1, store.getNumRecords());

        Game.newGame(false);
        // Both questions of the ended run count as used in category 0, even though they were
        // answered wrongly.
        assertEquals(2, canvas.solvedCounts[0]);
        // Fifty draws, since the pick is random, each checked against the saved ones.
        for (int i = 0; i < 50; i++) {
            assertFalse(used.contains(canvas.pickIndex));
            canvas.loadQuestion();
        }
    }

    @Test
    public void aCategoryRepeatsNoQuestionUntilAllAreUsedThenStartsOverWithoutRepeatsInTheRun() throws Exception {
        Game.newGame(true);
        QuizCanvas canvas = Game.canvas;
        List<Integer> first = new ArrayList<Integer>();
        for (int i = 0; i < 5; i++) {
            Game.settle();
            first.add(canvas.pickIndex);
            Game.answer(true);
        }
        // Five right answers move play on to category 1, where two wrong answers end the run.
        Game.answer(false);
        Game.answer(false);
        assertEquals(3, canvas.mode);
        assertEquals(5, new HashSet<Integer>(first).size());

        Game.newGame(false);
        List<Integer> second = new ArrayList<Integer>();
        for (int i = 0; i < 5; i++) {
            Game.settle();
            assertFalse(second.contains(canvas.pickIndex));
            // The three questions the first run left unused come first; after that the draw starts
            // over and may reuse the first run's questions, but never this run's.
            assertEquals(i < 3, !first.contains(canvas.pickIndex));
            second.add(canvas.pickIndex);
            Game.answer(true);
        }
    }

    @Test
    public void onceAllAreUsedTheDrawSkipsThisRunsQuestionsAndWraps() throws Exception {
        Game.newGame(true);
        QuizCanvas canvas = Game.canvas;
        canvas.allSolved = true;
        for (int i = 0; i < 100; i++) {
            // Refilled each round: indexes 0, 6 and 7 count as used in this run, so with every
            // question already solved only 1 to 5 may be drawn.
            canvas.usedIds.removeAllElements();
            canvas.usedIds.addElement(new Integer(0));
            canvas.usedIds.addElement(new Integer(7));
            canvas.usedIds.addElement(new Integer(6));
            canvas.loadQuestion();
            assertTrue(canvas.pickIndex >= 1 && canvas.pickIndex <= 5);
        }
    }

    @Test
    public void savedProgressLoadsBackAsTheSameUsedQuestions() throws Exception {
        Game.newGame(true);
        QuizCanvas canvas = Game.canvas;
        for (int round = 1; round <= 2; round++) {
            for (int g = 0; g < 3; g++) {
                for (int cell = 0; cell < 8; cell++) {
                    // Round 1 marks every second cell and round 2 every third; for example, in
                    // round 2 group 1 has cells 2 and 5 set, so 2 are solved.
                    canvas.counts[g][cell] = (cell + g) % (round + 1) == 0 ? 5 : 0;
                }
            }
            canvas.saveProgress();
            for (int g = 0; g < 3; g++) {
                // Zeroing first proves that loadProgress reads the values back rather than leaving
                // them in place.
                java.util.Arrays.fill(canvas.counts[g], 0);
            }
            canvas.loadProgress();
            for (int g = 0; g < 3; g++) {
                int solved = 0;
                for (int cell = 0; cell < 8; cell++) {
                    boolean set = (cell + g) % (round + 1) == 0;
                    // Only zero against non-zero is checked, not the 5 that was written.
                    assertEquals(set, canvas.counts[g][cell] != 0);
                    solved += set ? 1 : 0;
                }
                assertEquals(solved, canvas.solvedCounts[g]);
            }
        }
        // Both saves reused the one record rather than adding another.
        assertEquals(1, RecordStore.openRecordStore("QuestionData", false).getNumRecords());
    }
}
