/*
 * Checks the canvas's sound handling through its parallel vectors: soundIds holds each resolved
 * sound id, players holds the Player made for it at the same index, and soundTypes holds its type.
 * The test plays a game with sound off and then one with sound on. It reads each player's state
 * and, by reflection, its loop count.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    static Player player(int id) {
        QuizCanvas canvas = Game.canvas;
        // The player sits at the same index as its id in soundIds.
        return (Player) canvas.players.elementAt(canvas.soundIds.indexOf(new Integer(id)));
    }

    /** The loop count the game gave the player, as MicroEmulator's MIDI player keeps it. */
    static int loops(int id) throws Exception {
        Field field = player(id).getClass().getDeclaredField("iLoopCount");
        field.setAccessible(true);
        return field.getInt(player(id));
    }

    static int playing() {
        int count = 0;
        for (int i = 0; i < Game.canvas.players.size(); i++) {
            count += ((Player) Game.canvas.players.elementAt(i)).getState() == Player.STARTED ? 1 : 0;
        }
        return count;
    }

    @Test
    public void eachSoundIsResolvedOnceOnePlaysAtATimeMusicLoopsAndNoneWithSoundOff() throws Exception {
        Game.start();
        QuizCanvas canvas = Game.canvas;
        // Leaves the finished loading screen for the menu, where item 1 then turns sound off.
        canvas.keyReleased('5');
        Game.menu(1);
        Game.newGame(true);
        Game.answer(true);
        Game.answer(false);
        // With sound off, no sound is even resolved.
        assertEquals(0, canvas.soundIds.size());
        assertEquals(0, canvas.players.size());

        Game.loader.switchScreen(1);
        Game.menu(1);
        Game.newGame(true);
        assertEquals(1, canvas.soundIds.size());
        // The category music has type 3, loops forever (-1) and is playing.
        assertEquals(3, ((Integer) canvas.soundTypes.elementAt(0)).intValue());
        assertEquals(Player.STARTED, player(164).getState());
        assertEquals(-1, loops(164));

        Game.answer(true);
        assertEquals(2, canvas.soundIds.size());
        assertEquals(2, canvas.players.size());
        // 162 plays once; the right answer resolved it, but only one player is playing, the music.
        assertEquals(1, loops(162));
        assertEquals(Player.STARTED, player(164).getState());
        assertEquals(1, playing());
        canvas.stopAllSounds();
        canvas.playSoundIfEnabled(162);
        assertEquals(Player.STARTED, player(162).getState());
        assertEquals(1, playing());
        // Playing 162 again reuses its player, so there are still two.
        assertEquals(2, canvas.players.size());
        Game.loader.switchScreen(1);
        // Leaving the game stops every player.
        assertEquals(0, playing());

        // No resource for 168: the WAV locator gives no player, and later sounds still stop.
        canvas.startSound(168, false);
        canvas.playSoundIfEnabled(161);
        assertEquals(Player.STARTED, player(161).getState());
        canvas.stopAllSounds();
        // Stopping a started Player returns it to PREFETCHED.
        assertEquals(Player.PREFETCHED, player(161).getState());
    }
}
