/*
 * Checks start-up and how the canvas is tied to the MIDlet: the title and loading bar that
 * Game.start recorded, which keys leave the loading screen, quitting a game with the -6 key, and
 * how hiding, showing, pausing and restarting affect the game thread. Where a test sets
 * currentScreen or loadPercent by hand, it leaves them in the loaded state for later tests.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void titleShowsThenTheLoadingBarFillsInStepsAndIsWiped() throws Exception {
        Game.start();
        // The title image is 120 pixels wide.
        assertEquals(120, Game.titleWidth);
        int[] first = Game.loadSteps.get(0);
        // The title shows as percent 1 before the bar starts to fill.
        assertEquals(1, first[0]);
        int percent = 0;
        for (int i = 1; i < Game.loadSteps.size(); i++) {
            int[] step = Game.loadSteps.get(i);
            if (i == 1) {
                // The first change after the title comes at least 1.9 s later.
                assertTrue("title for about 2 s", step[1] - first[1] >= 1900);
            }
            // 0 marks the end of loading and is skipped; every other step adds 10, ending at 100.
            if (step[0] != 0) {
                assertEquals(percent + 10, step[0]);
                percent = step[0];
            }
        }
        assertEquals(100, percent);
        assertTrue(Game.loader.gameInitialized);

        // the bar as paintLoading draws it half way, and wiped with the background at 100
        QuizCanvas canvas = Game.canvas;
        Image image = Image.createImage(176, 176);
        // The background of resource 2 is drawn first, so the bar is painted over it.
        image.getGraphics().drawImage(Game.loader.loadImage(2), 0, 0, 0);
        Game.loader.currentScreen = 7;
        canvas.loadPercent = 51;
        canvas.paint(image.getGraphics());
        int[] bar = new int[176];
        image.getRGB(bar, 0, 176, 0, canvas.barY + 2, 176, 1);
        // At 51, the filled bar covers x 80 with black, while x 120 still shows the background.
        assertEquals(0, bar[80] & 0xffffff);
        assertEquals(0xbebebe, bar[120] & 0xffffff);
        canvas.loadPercent = 100;
        canvas.paint(image.getGraphics());
        image.getRGB(bar, 0, 176, 0, canvas.barY + 2, 176, 1);
        assertEquals(0xbebebe, bar[80] & 0xffffff);
        // Set back to 0, the loaded state, because keys on the loading screen are ignored while it
        // is not 0.
        canvas.loadPercent = 0;
    }

    @Test
    public void keysLeaveTheLoadingScreenOnlyOnceLoadingIsDone() throws Exception {
        Game.start();
        QuizCanvas canvas = Game.canvas;
        Game.loader.currentScreen = 7;
        canvas.loadPercent = 40;
        canvas.keyPressed(-6);
        canvas.keyReleased(-6);
        canvas.keyReleased('5');
        // While loadPercent is 40, neither the soft key nor '5' leaves screen 7.
        assertEquals(7, Game.loader.currentScreen);

        canvas.loadPercent = 0;
        canvas.keyPressed('3');
        canvas.keyReleased('3');
        // Once loading is done, releasing a key such as '3' moves to the menu.
        assertEquals(1, Game.loader.currentScreen);
        assertTrue(Game.waitFor(() -> Display.getDisplay(Game.loader).getCurrent() == Game.loader.menu));

        Game.loader.currentScreen = 7;
        canvas.keyPressed(-6);
        // On screen 7, a -6 press also goes to the menu.
        assertEquals(1, Game.loader.currentScreen);
    }

    @Test
    public void leftSoftKeyQuitsAGameAndTheNextStartsAfresh() throws Exception {
        Game.newGame(true);
        QuizCanvas canvas = Game.canvas;
        Game.answer(false);
        Game.press('0');
        assertEquals(1, canvas.strikes);
        // One strike and one lifeline are spent, so that both resets can be seen.
        assertEquals(2, canvas.lifelinesLeft);

        canvas.keyPressed(-6);
        assertEquals(1, Game.loader.currentScreen);
        // Quitting stops the loop at once, so gameThread is already null before the display change
        // lands.
        assertNull(canvas.gameThread);
        assertTrue(Game.waitFor(() -> !canvas.isShown()));

        Game.menu(0);
        assertEquals(2, Game.loader.currentScreen);
        assertTrue(canvas.gameThread.isAlive());
        assertEquals(0, canvas.score);
        assertEquals(0, canvas.strikes);
        assertEquals(3, canvas.lifelinesLeft);
        assertEquals(0, canvas.currentCategory);
        assertEquals(QuizCanvas.PHASE_ANIMATING, canvas.phase);
        // The new game starts from zero: first category, full lifelines, and the phase and mode of
        // a fresh question's entrance.
        assertEquals(0, canvas.mode);
    }

    @Test
    public void hidingTheCanvasStopsTheLoopAndShowingItGoesOn() throws Exception {
        Game.start();
        Game.loader.switchScreen(1);
        assertTrue(Game.waitFor(() -> !Game.canvas.isShown()));
        Game.menu(0);
        QuizCanvas canvas = Game.canvas;
        Thread loop = canvas.gameThread;
        String question = canvas.questionText;

        // Showing another screen stops the loop.
        Display.getDisplay(Game.loader).setCurrent(new Form("call"));
        assertTrue(Game.waitFor(() -> !loop.isAlive()));
        assertNull(canvas.gameThread);

        Display.getDisplay(Game.loader).setCurrent(canvas);
        assertTrue(Game.waitFor(() -> canvas.gameThread != null && canvas.gameThread.isAlive()));
        // Showing the canvas again resumes the same question on screen 2 rather than starting a
        // new game.
        assertEquals(question, canvas.questionText);
        assertEquals(2, Game.loader.currentScreen);

        // the emulator's window pauses a minimized MIDlet and starts it again
        Thread running = canvas.gameThread;
        MIDletBridge.getMIDletAccess(Game.loader).pauseApp();
        assertTrue(Game.waitFor(() -> !running.isAlive()));
        // startApp finds the canvas already made and only resumes it.
        MIDletBridge.getMIDletAccess(Game.loader).startApp();
        assertTrue(canvas.gameThread.isAlive());
        assertSame(canvas, Game.loader.canvas);
    }
}
