/*
 * Runs the game as a MIDlet and serves its numbered JAR resources, each read whole into memory, as
 * streams, images, configuration values and texts. startApp builds the canvas and the three-item
 * menu once, shows the canvas on loading screen 7 and starts its loop; later calls only resume it.
 * switchScreen is the one path between menu and game: leaving screen 2 stops the loop and sounds,
 * and entering it resets the level before the loop starts again. commandAction maps the menu's
 * items to starting a game, toggling sound and exiting.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the loader of the game's numbered resources: resource id is the JAR entry "/"
 * plus the id. Resource 5 holds the configuration and resource 4 the texts. Screen 7 is loading,
 * 1 the menu and 2 the game.
 */
public class ResourceLoader extends MIDlet implements CommandListener
{
    /**
     * Shared by random, which returns 0 to n - 1; n must be positive or nextInt throws.
     */
    static Random generator = new Random();
    public boolean soundEnabled = true;
    public int currentScreen;
    /**
     * Never set in this class; the test harness waits for it to turn true before any play.
     */
    public boolean gameInitialized;
    QuizCanvas canvas;
    List menu;

    public static InputStream openResource(int id)
    {
        // Null when the resource cannot be read, so callers get null rather than an exception.
        byte[] data = loadBytes(id);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /**
     * The whole resource, or null when it is missing.
     */
    public static byte[] loadBytes(int id)
    {
        try
        {
            // A missing entry yields a null stream, whose read throws NullPointerException, and
            // the catch turns that into a null result.
            InputStream input = ResourceLoader.class.getResourceAsStream("/" + id);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // read returns -1 only at the end, so every chunk up to then is copied.
            for (int n = input.read(chunk); n >= 0; n = input.read(chunk))
            {
                output.write(chunk, 0, n);
            }
            input.close();
            return output.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public Image loadImage(int id)
    {
        try
        {
            // A null stream or undecodable data throws, and the image comes back null.
            return Image.createImage(openResource(id));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static int random(int n)
    {
        return generator.nextInt(n);
    }

    /**
     * Resource 5 is a run of unsigned 16-bit pairs: id, then value. A missing id gives 0.
     */
    public int getConfig(int id)
    {
        // A fresh stream per call, so every lookup scans from the start. Example: with pairs (1,
        // 10) and (2, 20), getConfig(2) reads 1, skips 10, reads 2 and returns 20; an absent id
        // runs into the end, and the EOFException gives 0.
        DataInputStream input = new DataInputStream(openResource(5));
        try
        {
            while (input.readUnsignedShort() != id)
            {
                input.readUnsignedShort();
            }
            return input.readUnsignedShort();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Resource 4 is a run of records: an unsigned 16-bit id, then the text as writeUTF writes it.
     */
    public String getText(int id)
    {
        // Scanned from the start on each call; an absent id or a missing resource ends in an
        // exception and gives the empty string.
        DataInputStream input = new DataInputStream(openResource(4));
        try
        {
            while (input.readUnsignedShort() != id)
            {
                input.readUTF();
            }
            return input.readUTF();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public void startApp()
    {
        // A later start, such as after pauseApp, keeps the existing canvas and menu and only
        // resumes the loop.
        if (canvas != null)
        {
            canvas.showNotify();
            return;
        }
        canvas = new QuizCanvas(this);
        // Item 1 starts with text 204 because soundEnabled starts true; commandAction relabels it
        // later.
        menu = new List(getText(200), List.IMPLICIT, new String[] { getText(203), getText(204), getText(206) }, null);
        menu.setCommandListener(this);
        // Screen 7 is set before the thread starts, so the loop's first frames see the loading
        // screen.
        currentScreen = 7;
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    /**
     * The emulator pauses a minimized MIDlet without hiding its screen, so the game is paused as
     * if the canvas were hidden; startApp shows it again.
     */
    public void pauseApp()
    {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional)
    {
        // Relies on startApp having run, since canvas is used without a null check.
        canvas.stopThread();
        canvas.stopAllSounds();
    }

    /**
     * Leaving the game stops its loop and its sound; screen 2 starts a fresh game.
     */
    public void switchScreen(int screen)
    {
        // Only the game screen has a loop and sounds to stop; switching from 2 to 2 stops the game
        // and then restarts a fresh one.
        if (currentScreen == 2)
        {
            canvas.stopThread();
            canvas.stopAllSounds();
        }
        currentScreen = screen;
        if (screen == 2)
        {
            // The level is reset before the thread starts, so the first frame sees a fresh game.
            canvas.resetLevel();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        }
        else
        {
            // Every screen other than 2, including 7, shows the menu.
            Display.getDisplay(this).setCurrent(menu);
        }
    }

    public void endGame()
    {
        switchScreen(1);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Acts on the selected index rather than on the command, so any command from the menu acts
        // on the highlighted item.
        int item = menu.getSelectedIndex();
        if (item == 0)
        {
            switchScreen(2);
        }
        else if (item == 1)
        {
            soundEnabled = !soundEnabled;
            // The item is relabelled in place: 204 while sound is on, 205 while it is off.
            menu.set(1, getText(soundEnabled ? 204 : 205), null);
        }
        else
        {
            // Cleans up first; notifyDestroyed then tells the platform that the MIDlet has ended.
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
