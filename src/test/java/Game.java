/*
 * Boots the MIDlet once inside MicroEmulator, records the loading progress while it starts, and
 * then lets tests drive the canvas directly. start must run first: it fills loader, canvas,
 * loadSteps, titleWidth and the 176 by 176 offscreen screen that frame paints into and pixel reads
 * from. newGame goes back to the menu, starts a game, stops its thread and leaves every further
 * frame to the test, each frame advancing the game by 125 ms. press, settle, finish and answer
 * build on frame to play questions, while record reads the question data straight from the
 * resources to compare with what the canvas shows.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless mode, as the emulator starts
 * it, and drives a game frame by frame.
 */
class Game {
    static ResourceLoader loader;
    static QuizCanvas canvas;
    /** The load percentages seen while starting, in order, each with the time it was first seen. */
    static java.util.List<int[]> loadSteps = new java.util.ArrayList<int[]>();
    static int titleWidth;
    static Image screen;

    static synchronized void start() throws Exception {
        // Only the first call boots the emulator; loader is set last, so the early return happens
        // only once every field is filled.
        if (loader != null) {
            return;
        }
        long begin = System.currentTimeMillis();
        // Boots headless with in-memory record stores and the system class loader, naming the
        // MIDlet class to start.
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ResourceLoader" });
        // startApp runs on the emulator's thread, so this polls until the canvas exists.
        while (MIDletBridge.getCurrentMIDlet() == null || ((ResourceLoader) MIDletBridge.getCurrentMIDlet()).canvas == null) {
            Thread.sleep(1);
        }
        ResourceLoader started = (ResourceLoader) MIDletBridge.getCurrentMIDlet();
        int last = -1;
        // Polls every millisecond until loading is done and the percentage is back at 0, keeping
        // each new value with the milliseconds since begin.
        while (!started.gameInitialized || started.canvas.loadPercent != 0) {
            int percent = started.canvas.loadPercent;
            if (percent != last) {
                loadSteps.add(new int[] { percent, (int) (System.currentTimeMillis() - begin) });
                last = percent;
            }
            // The title image is measured once, the first time it is seen.
            if (titleWidth == 0 && started.canvas.titleImage != null) {
                titleWidth = started.canvas.titleImage.getWidth();
            }
            Thread.sleep(1);
        }
        screen = Image.createImage(176, 176);
        canvas = started.canvas;
        loader = started;
    }

    /** Picks a menu item as the player does. */
    static void menu(int item) {
        loader.menu.setSelectedIndex(item, true);
        loader.commandAction(List.SELECT_COMMAND, loader.menu);
    }

    /** A new game from the menu, with the loop stopped so that the test steps it. */
    static void newGame(boolean clearProgress) throws Exception {
        start();
        loader.switchScreen(1);
        // The display change lands on the emulator's thread, so this waits for the canvas to hide.
        waitFor(() -> !canvas.isShown());
        // Opens the store the game's progress uses, creating it if it does not exist.
        RecordStore store = RecordStore.openRecordStore("QuestionData", true);
        if (clearProgress && store.getNumRecords() > 0) {
            // the game keeps the store open, so it is emptied rather than deleted
            store.setRecord(1, new byte[12], 0, 12);
        }
        menu(0);
        // The thread is kept before stopThread so the join waits for that thread to end; after
        // that, only the test advances the game.
        Thread loop = canvas.gameThread;
        canvas.stopThread();
        loop.join();
        // Clears key state left over from the menu, so the first frame sees no key held.
        canvas.keys = 0;
        frame();
    }

    /** Waits up to 5 s for what the emulator does on its own threads. */
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 500 checks, 10 ms apart, give the 5 s.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    static void frame() {
        // Each frame advances the game by 125 ms and paints into screen, so pixel sees the result.
        canvas.updateGame(125);
        canvas.paint(screen.getGraphics());
    }

    static void press(int keyCode) {
        // The release gets its own frame, so a press takes two frames, 250 ms of game time.
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
        frame();
    }

    /** Frames until the question's entrance is over and the timer runs. */
    static void settle() {
        // Capped at 100 frames, 12.5 s of game time, so a game that never reaches answering cannot
        // hang the test.
        for (int i = 0; i < 100 && canvas.phase != QuizCanvas.PHASE_ANSWERING; i++) {
            frame();
        }
    }

    /** After a pick: frames until the next question runs, or a label or the end shows. */
    static void finish() {
        for (int i = 0; i < 300; i++) {
            frame();
            // Stops at the next running question, at mode 3 where the run has ended, or at mode 6
            // where a category label shows.
            if (canvas.phase == QuizCanvas.PHASE_ANSWERING || canvas.mode == 3 || canvas.mode == 6) {
                return;
            }
        }
    }

    static int wrongSlot() {
        // Starts at the slot after the right one and skips removed slots; for example, with the
        // right answer in slot 3 and slot 0 removed, it returns 1.
        int slot = (canvas.correctGroup + 1) % 4;
        while (canvas.solvedGroups[slot]) {
            slot = (slot + 1) % 4;
        }
        return slot;
    }

    /** Answers the current question by its key and plays on. */
    static void answer(boolean right) {
        settle();
        // The answer keys are '1' to '4', for slots 0 to 3.
        press('1' + (right ? canvas.correctGroup : wrongSlot()));
        finish();
    }

    /** Question p of category g as the data holds it: the question, then the answers, the right one first. */
    static String[] record(int g, int p) throws Exception {
        // The int at byte 4 * p of resource 33 + 2g is where question p starts in resource 32 +
        // 2g; question 0 starts at 0, so nothing is read for it.
        DataInputStream offsets = new DataInputStream(ResourceLoader.openResource(33 + 2 * g));
        offsets.skip(4 * p);
        DataInputStream data = new DataInputStream(ResourceLoader.openResource(32 + 2 * g));
        data.skip(p == 0 ? 0 : offsets.readInt());
        String[] texts = new String[5];
        for (int i = 0; i < 5; i++) {
            texts[i] = data.readUTF();
        }
        return texts;
    }

    /** The colour at (x, y) of the last painted frame. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so that colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
