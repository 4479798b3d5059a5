/*
 * Walks the menu from end to end: leaves the finished loading screen with a key, checks the
 * labels, toggles sound twice, starts a game, returns with the -6 key and exits.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void menuStartsAGameTurnsSoundOffAndOnAndExits() throws Exception {
        Game.start();
        Game.canvas.keyReleased('5');
        assertEquals(1, Game.loader.currentScreen);
        assertEquals("Start game", Game.loader.menu.getString(0));
        assertEquals("Sound: on", Game.loader.menu.getString(1));
        assertEquals("Exit", Game.loader.menu.getString(2));

        Game.menu(1);
        assertFalse(Game.loader.soundEnabled);
        assertEquals("Sound: off", Game.loader.menu.getString(1));
        Game.menu(1);
        assertTrue(Game.loader.soundEnabled);
        assertEquals("Sound: on", Game.loader.menu.getString(1));

        Game.menu(0);
        assertEquals(2, Game.loader.currentScreen);
        // Display changes land on the emulator's thread, hence the wait.
        assertTrue(Game.waitFor(() -> Display.getDisplay(Game.loader).getCurrent() == Game.canvas));
        assertTrue(Game.canvas.gameThread.isAlive());
        assertNotNull(Game.canvas.questionText);

        Game.canvas.keyPressed(-6);
        assertTrue(Game.waitFor(() -> Display.getDisplay(Game.loader).getCurrent() == Game.loader.menu));
        Game.menu(2);
        // After Exit, the emulator no longer has this MIDlet as its current one.
        assertNotSame(Game.loader, MIDletBridge.getCurrentMIDlet());
    }
}
