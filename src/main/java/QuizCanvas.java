/*
 * Runs a three-category multiple-choice quiz on a MIDP Canvas. A loading thread shows a title
 * image, then initGame reads layout settings, question counts and images while a progress bar
 * repaints; a later startThread call runs gameLoop on a new thread, which alternates updateGame
 * and a forced paint at the rate set by setFrameRate. Key events are folded into the keys bitmask,
 * and updateGame reads it each frame, acting only on a key that was not already held the frame
 * before. Each question is read from a per-category data resource and offset resource, and its
 * answers are shuffled into groups of wrapped TextRenderer lines listed in items; phase and mode
 * then decide which motion, input and drawing apply. Used questions are tracked as link chains in
 * counts, packed into bits and written to the QuestionData record store when the end screen is
 * built, so resetLevel can restore them for the next game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class QuizCanvas extends Canvas implements Runnable
{
    /**
     * Set by the constructor to the same object as loader; its currentScreen, soundEnabled and
     * gameInitialized fields steer painting, sound and start-up.
     */
    public ResourceLoader model;
    public void setModel(ResourceLoader loader)
    {
        model = loader;
    }

    /**
     * Set true by each completed paint and false after each update, so while timed is true
     * gameLoop only calls updateGame after the previous frame has been painted.
     */
    public boolean dirty = true;

    public void paint(Graphics graphics)
    {
        paintGame(graphics);
        dirty = true;
    }

    /**
     * Passes false for looping, which only takes effect the first time an id is played, when its
     * player is created.
     */
    public void playSound(int soundId)
    {
        startSound(soundId, false);
    }

    /**
     * Plays sound i after stopping the others, creating and caching a player on first use.
     * soundIds, soundTypes and players are parallel vectors, so an id's type and player sit at its
     * index in soundIds. On first use /_<HEX>.mid is tried as MIDI, then /_<HEX>.txt as iMelody,
     * and if both are missing a WAV is opened by a resource locator. flag asks for endless looping
     * and only applies when the player is created.
     */
    public void startSound(int i, boolean flag)
    {
        // Nothing is stopped or cached while sound is off, so a sound first requested with sound
        // off gets its player on a later call.
        if (!model.soundEnabled) return;
        // Only one sound plays at a time.
        stopAllSounds();
        Player player = null;
        int soundType = 0;
        if (soundIds.indexOf(new Integer(i)) > -1)
        {
            soundType = ((Integer)soundTypes.elementAt
                  (soundIds.indexOf(new Integer(i)))).
                    intValue();
            try
            {
                // A null entry means creating the player failed earlier; it is skipped and
                // creation is not retried, and any exception from start is ignored.
                player = (Player)players.elementAt(soundIds.indexOf(new Integer(i)));
                if (player != null)
                {
                    player.start();
                }
            }
            catch (Exception exception)
            {
            }
        }
        else
        {
            // Resource names use the id in upper-case hexadecimal, so id 164 looks for /_A4.mid.
            InputStream inputstream = (getClass().getResourceAsStream((new StringBuffer()).append("/_").append(Integer.toHexString(i).toUpperCase()).append(".mid").toString()));
            // Type 3 is MIDI, 5 is iMelody text and 4 is WAV by locator; the type is cached even
            // when creating the player fails below.
            soundType = 3;
            if (inputstream == null)
            {
                inputstream = (getClass().getResourceAsStream((new StringBuffer()).append("/_").append(Integer.toHexString(i).toUpperCase()).append(".txt").toString()));
                soundType = 5;
                // Type 4 needs no stream, since the WAV is opened by its locator string instead.
                if (inputstream == null)
                    soundType = 4;
            }
            // The id is recorded before the player is made, so a failed creation still marks it as
            // seen and the padding further down keeps the vectors aligned.
            soundIds.addElement(new Integer(i));
            soundTypes.addElement(new Integer(soundType));
            if (soundType == 3)
            {
                try
                {
                    player =
                        (Manager.createPlayer(inputstream, "audio/midi"));
                    players.addElement(player);
                    // A loop count of -1 repeats without end. If createPlayer throws, no player is
                    // added and the padding below stores null for this id; if a later step throws,
                    // the player stays cached.
                    player.setLoopCount(flag ? -1 : 1);
                    player.realize();
                    player.prefetch();
                    player.start();
                }
                catch (Exception exception1)
                {
                }
            }
            else if (soundType == 4)
            {
                try
                {
                    // The WAV is opened from a locator string rather than a stream, with its
                    // encoding, rate, bit depth and channel count given as query parameters.
                    player =
                        (Manager.createPlayer((new StringBuffer()
                        ).append("resource://audio/_").append(Integer.
                                                              toHexString(i).
                                                              toUpperCase()).
                                              append
                                              (".wav?encoding=pcm&rate=8000&bits=16&channels=1"
                                              ).toString()));
                    players.addElement(player);
                    player.setLoopCount(flag ? -1 : 1);
                    player.realize();
                    player.prefetch();
                    player.start();
                }
                catch (Exception exception2)
                {
                }
            }
            else if (soundType == 5)
            {
                try
                {
                    player =
                        (Manager.createPlayer(inputstream, "audio/imelody"));
                    players.addElement(player);
                    player.setLoopCount(flag ? -1 : 1);
                    player.realize();
                    player.prefetch();
                    player.start();
                }
                catch (Exception exception2)
                {
                }
            }
            // Keeps players in step with soundIds when no player could be made.
            if (players.size() < soundIds.size())
                players.addElement(null);
        }
    }

    Vector spareList;
    Vector groups = new Vector();
    /**
     * players, soundIds and soundTypes grow together, one entry per sound id ever started, and are
     * never cleared, so each player is kept for the life of the canvas.
     */
    Vector players = new Vector();
    Vector soundIds = new Vector();
    Vector soundTypes = new Vector();
    /**
     * Stops every cached player that exists; an exception from any stop ends the loop and is
     * ignored.
     */
    public void stopAllSounds()
    {
        try
        {
            for (int i=0;i<players.size();i++)
            {
                // A sound whose player could not be made holds null.
                if (players.elementAt(i) != null)
                    ((Player)players.elementAt(i)).stop();
            }
        }
        catch (Exception exception)
        {
        }
    }
    
    /**
     * Returns the size of the Vector stored at index g of groups; an index past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public int groupSize(int g)
    {
        return ((Vector)groups.elementAt(g)).size();
    }

    public void setFlag(boolean flag)
    {
    }

    Hashtable cache = new Hashtable();
    /**
     * Binds the loader, loads byte block 5 into buffer, and reads the two soft-key codes from
     * config entries 5000 and 5001 into keyCodes, which keyPressed and keyReleased check.
     */
    public void initModel(ResourceLoader loader)
    {
        setModel(loader);
        buffer = ResourceLoader.loadBytes(5);
        for (int i = 0; i < 2; i++)
        {
            keyCodes[i] = loader.getConfig(5000 + i);
            // Config values above 32767 are read as signed 16-bit numbers, so a stored 65530
            // becomes the key code -6.
            if (keyCodes[i] > 32767)
                keyCodes[i] -= 65536;
        }
    }

    /**
     * Milliseconds per frame; while it is 0, before setFrameRate, gameLoop sleeps only its 5 ms
     * minimum.
     */
    int frameDelay = 0;

    /**
     * Integer division: a rate of 8 gives 125 ms per frame, a rate above 1000 gives 0, and a rate
     * of 0 throws ArithmeticException.
     */
    public void setFrameRate(int rate)
    {
        frameDelay = 1000 / rate;
    }

    /**
     * Runs on gameThread until stopThread clears it or startThread replaces it; each pass updates
     * the game with the milliseconds since the previous pass, then repaints and waits for that
     * paint before sleeping.
     */
    public void gameLoop()
    {
        long lastTime = System.currentTimeMillis();
        long minDelay = 5;
        while (Thread.currentThread() == gameThread && gameThread != null)
        {
            long currentTime = System.currentTimeMillis();
            // elapsed covers the whole previous pass including its sleep, so timeLeft falls with
            // real time.
            long elapsed = currentTime - lastTime;
            lastTime = currentTime;
            // With timed true an update only follows a finished paint; with timed false every pass
            // updates.
            if (dirty || !timed)
            {
                updateGame(elapsed);
            }
            dirty = false;
            // serviceRepaints blocks until paint has run, so paintGame sees the state updateGame
            // just left and steps its animation counters once per update.
            repaint();
            serviceRepaints();
            try
            {
                // The sleep fills the rest of the frame: with frameDelay 125 and 40 ms of work it
                // sleeps 85 ms, and with 130 ms of work it still sleeps the 5 ms minimum.
                long delay = System.currentTimeMillis() - currentTime;
                delay = frameDelay - delay;
                Thread.sleep(Math.max(minDelay, delay));
            }
            catch (Exception e)
            {
                System.out.println((new StringBuffer()).append("ERRIR: ").
                                   append(e).toString());
            }
        }
    }

    public int getScore()
    {
        return score;
    }

    public long getKeys()
    {
        return keys;
    }

    /**
     * Chooses whether direction keys and fire set their own flags or reuse the flags of digits 4,
     * 6, 2, 8 and 5.
     */
    public boolean altLayout = false;
    public void setAltLayout(boolean f)
    {
        altLayout = f;
    }

    /**
     * Adds the pressed key's flag to keys and leaves the flags of other held keys in place. Soft
     * keys are matched first against keyCodes, then digits, star and pound by character code, and
     * only other keys go through getGameAction.
     */
    public void keyPressed(int keyCode)
    {
        int gameAction = 0;
        if ((keyCode == keyCodes[0]))
        {
            keys |= FLAG_SOFT_LEFT;
        }
        else if ((keyCode == keyCodes[1]))
        {
            keys |= FLAG_SOFT_RIGHT;
        }
        else if (keyCode == '0')
            keys |= FLAG_NUM0;
        else if (keyCode == '1')
            keys |= FLAG_NUM1;
        else if (keyCode == '2')
            keys |= FLAG_NUM2;
        else if (keyCode == '3')
            keys |= FLAG_NUM3;
        else if (keyCode == '4')
            keys |= FLAG_NUM4;
        else if (keyCode == '5')
            keys |= FLAG_NUM5;
        else if (keyCode == '6')
            keys |= FLAG_NUM6;
        else if (keyCode == '7')
            keys |= FLAG_NUM7;
        else if (keyCode == '8')
            keys |= FLAG_NUM8;
        else if (keyCode == '9')
            keys |= FLAG_NUM9;
        else if (keyCode == '#')
            keys |= FLAG_POUND;
        else if (keyCode == '*')
            keys |= FLAG_STAR;
        else
        {
            // getGameAction may throw for a code with no game action; the exception is ignored and
            // gameAction stays 0, which matches no direction.
            try
            {
                gameAction = getGameAction(keyCode);
            }
            catch (Exception ignored)
            {}
            if (gameAction == LEFT)
            {
                if (altLayout)
                    keys |= FLAG_LEFT;
                else
                    keys |= FLAG_NUM4;
            }
            else if (gameAction == RIGHT)
            {
                if (altLayout)
                    keys |= FLAG_RIGHT;
                else
                    keys |= FLAG_NUM6;
            }
            else if (gameAction == UP)
            {
                if (altLayout)
                    keys |= FLAG_UP;
                else
                    keys |= FLAG_NUM2;
            }
            else if (gameAction == DOWN)
            {
                if (altLayout)
                    keys |= FLAG_DOWN;
                else
                    keys |= FLAG_NUM8;
            }
            else if (gameAction == FIRE)
            {
                if (altLayout)
                    keys |= FLAG_FIRE;
                else
                    keys |= FLAG_NUM5;
            }
        }
        // handleKeys runs on every press that set a flag; for a key with no mapping keys may still
        // hold earlier flags.
        if (keys != 0L) handleKeys(keys);
    }

    /**
     * Releasing any key clears every flag, not only that key's, because keys is zeroed before the
     * masks are applied; processKeys is then called with the result.
     */
    public final void keyReleased(int keyCode)
    {
        keys = 0L;

        int gameAction = 0;
        try
        {
            gameAction = getGameAction(keyCode);
        }
        catch (Exception ignored)
        {}
        if (gameAction == LEFT)
        {
            if (altLayout)
                keys &= ~FLAG_LEFT;
            else
                keys &= ~FLAG_NUM4;
        }
        else if (gameAction == RIGHT)
        {
            if (altLayout)
                keys &= ~FLAG_RIGHT;
            else
                keys &= ~FLAG_NUM6;
        }
        else if (gameAction == UP)
        {
            if (altLayout)
                keys &= ~FLAG_UP;
            else
                keys &= ~FLAG_NUM2;
        }
        else if (gameAction == DOWN)
        {
            if (altLayout)
                keys &= ~FLAG_DOWN;
            else
                keys &= ~FLAG_NUM8;
        }
        else if (gameAction == FIRE)
        {
            if (altLayout)
                keys &= ~FLAG_FIRE;
            else
                keys &= ~FLAG_NUM5;
        }
        if (keyCode == '0')
            keys &= ~FLAG_NUM0;
        else if (keyCode == '1')
            keys &= ~FLAG_NUM1;
        else if (keyCode == '2')
            keys &= ~FLAG_NUM2;
        else if (keyCode == '3')
            keys &= ~FLAG_NUM3;
        else if (keyCode == '4')
            keys &= ~FLAG_NUM4;
        else if (keyCode == '5')
            keys &= ~FLAG_NUM5;
        else if (keyCode == '6')
            keys &= ~FLAG_NUM6;
        else if (keyCode == '7')
            keys &= ~FLAG_NUM7;
        else if (keyCode == '8')
            keys &= ~FLAG_NUM8;
        else if (keyCode == '9')
            keys &= ~FLAG_NUM9;
        else if (keyCode == '#')
            keys &= ~FLAG_POUND;
        else if (keyCode == '*')
            keys &= ~FLAG_STAR;
        else if ((keyCode == keyCodes[0]))
        {
            keys &= ~FLAG_SOFT_LEFT;
        }
        else if ((keyCode == keyCodes[1]))
        {
            keys &= ~FLAG_SOFT_RIGHT;
        }
        processKeys(keys);
    }

    /**
     * Each flag is one bit of keys: digits 0 to 9 use bits 0 to 9, star and pound bits 10 and 11,
     * the soft keys bits 14 and 15, and left, right, up, down and fire bits 22 to 26. Tests
     * elsewhere use (keys & flag) > 0, which holds for each of these because all fit in a positive
     * int.
     */
    public static final int FLAG_NUM0 = 1;
    public static final int FLAG_NUM1 = 2;
    public static final int FLAG_NUM2 = 4;
    public static final int FLAG_NUM3 = 8;
    public static final int FLAG_NUM4 = 16;
    public static final int FLAG_NUM5 = 32;
    public static final int FLAG_NUM6 = 64;
    public static final int FLAG_NUM7 = 128;
    public static final int FLAG_NUM8 = 256;
    public static final int FLAG_NUM9 = 512;
    public static final int FLAG_STAR = 1024;
    public static final int FLAG_POUND = 2048;
    public static final int FLAG_4096 = 4096;
    public static final int FLAG_8192 = 8192;
    public static final int FLAG_SOFT_LEFT = 16384;
    public static final int FLAG_SOFT_RIGHT = 32768;
    public static final int FLAG_65536 = 65536;
    public static final int FLAG_131072 = 131072;
    public static final int FLAG_262144 = 262144;
    public static final int FLAG_524288 = 524288;
    public static final int FLAG_1048576 = 1048576;
    public static final int FLAG_2097152 = 2097152;
    public static final int FLAG_LEFT = 4194304;
    public static final int FLAG_RIGHT = 8388608;
    public static final int FLAG_UP = 16777216;
    public static final int FLAG_DOWN = 33554432;
    public static final int FLAG_FIRE = 67108864;

    /**
     * Filled by initModel from ResourceLoader.loadBytes(5).
     */
    public byte buffer[];
    /**
     * When true, gameLoop only updates after a paint has set dirty.
     */
    public boolean timed = true;
    /**
     * Left and right soft-key codes from config, compared with raw key codes.
     */
    public int keyCodes[] = new int[2];
    /**
     * Bitmask of the FLAG_ values for keys currently counted as held; updateGame reads it through
     * getKeys.
     */
    public long keys;
    /**
     * The title and loading thread; run compares the current thread with this and gameThread to
     * choose its work.
     */
    Thread loadThread = null;
    public Thread gameThread = null;
    int spareValue;

    /**
     * Same as initModel; called from the constructor.
     */
    public void bindModel(ResourceLoader loader)
    {
        initModel(loader);
    }

    /**
     * The left soft key switches to screen 1, but only once loadPercent has been reset to 0 at the
     * end of initGame. keys is cleared so the flag never reaches updateGame.
     */
    public void handleKeys(long keys)
    {
        if ((keys & FLAG_SOFT_LEFT) > 0L)
        {
            if (loadPercent == 0)
            {
                model.switchScreen(1);
            }
            this.keys = 0L;
        }
    }

    /**
     * Set by hideNotify while screen 2 is shown, so showNotify knows to restart the game thread.
     */
    private boolean wasPaused;

    /**
     * On release while currentScreen is 7, resumeRequested is set and the screen switches once
     * loading has finished.
     */
    public void processKeys(long keys)
    {
        // Screen 7 is the one paintLoading draws the title and bar on.
        if (model.currentScreen == 7)
        {
            resumeRequested = true;
            if (loadPercent == 0)
            {
                model.switchScreen(1);
            }
            this.keys = 0L;
        }
    }

    /**
     * True until the first startThread call, which starts the loading thread; each later call
     * starts a game thread instead.
     */
    public boolean firstStart = true;
    /**
     * Fill colour of the loading bar; borderColor outlines it.
     */
    public int barColor = 0;
    int barX = 1;
    /**
     * These initializers run during construction, so the bar sits 6 pixels above the bottom and 1
     * pixel in from each side of the canvas size at that moment; a later size change does not move
     * it.
     */
    int barY = getHeight() - 6;
    int barWidth = getWidth() - 2;
    int barHeight = 5;

    int borderColor = 0;

    /**
     * The first call has to come first, because it is what runs loadTitleImage and initGame. Each
     * later call starts a new game thread and drops loadThread, so run on that thread goes to
     * gameLoop and an older game thread ends its loop.
     */
    public void startThread()
    {
        if (firstStart)
        {
            firstStart = false;
            loadThread = new Thread(this);
            loadThread.start();
        }
        else
        {
            loadThread = null;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Only clears the references: gameLoop notices at its next check and returns, and the thread
     * is not interrupted in its sleep.
     */
    public void stopThread()
    {
        gameThread = null;
        loadThread = null;
    }

    /**
     * Restarts the game loop after hideNotify stopped it, but only if screen 2 is still current.
     */
    public void showNotify()
    {
        if (wasPaused && model.currentScreen == 2)
        {
            startThread();
            wasPaused = false;
        }
    }

    /**
     * Hiding the canvas while screen 2 is shown stops the game loop; the restarted loop takes its
     * clock afresh, so the hidden time is not taken off timeLeft.
     */
    public void hideNotify()
    {
        if (model.currentScreen == 2)
        {
            wasPaused = true;
            stopThread();
        }
    }

    /**
     * Shared entry point for both threads, told apart by identity with loadThread and gameThread.
     */
    public void run()
    {
        Thread thread = Thread.currentThread();
        if (thread == loadThread)
        {
            loadTitleImage();
        }
        else if (thread == gameThread)
        {
            // The title images are only drawn by paintLoading, so they are released before the
            // loop and the collector is run.
            titleImage = null;
            loadingImage = null;
            System.gc();
            gameLoop();
        }
    }

    boolean ready = false;
    /**
     * Set once image 0 has been loaded and shown for its 2 seconds; stays false if that throws.
     */
    boolean titleLoaded = false;
    public boolean resumeRequested = true;

    /**
     * Runs on the loading thread: shows image 0 for 2 seconds, then puts image 2 in titleImage
     * with a copy of the strip under the bar in loadingImage, and finally runs initGame if the
     * model has not done so yet.
     */
    public void loadTitleImage()
    {
        try
        {
            if (!titleLoaded)
            {
                titleImage = model.loadImage(0);
                if (titleImage != null)
                {
                    repaint();
                    // The first image stays up for 2 seconds; an exception from loading it or from
                    // the sleep skips the rest of this block.
                    Thread.sleep(2000l);
                }
                titleLoaded = true;
            }
        }
        catch (Exception e)
        {
        }
        // Image 2 replaces image 0; paintLoading draws it centred once and then drops it.
        titleImage = model.loadImage(2);
        // loadingImage holds the part of image 2 under the bar, copied by drawing at minus the bar
        // position, so setLoadPercent(100) can paint the background back over the bar.
        loadingImage = Image.createImage(barWidth, barHeight);
        loadingImage.getGraphics().drawImage(titleImage, -barX, -barY,
                                             Graphics.TOP | Graphics.LEFT);
        repaint();
        // initGame runs once per model on the loading thread, with setLoadPercent repainting the bar
        // between steps.
        if (!model.gameInitialized)
        {
            initGame();
            model.gameInitialized = true;
        }
    }

    /**
     * Starts at 1 so the bar shows empty; 1 to 99 draw the bar, 100 draws the saved strip, and 0
     * marks loading as finished for handleKeys and processKeys.
     */
    public int loadPercent = 1;

    /**
     * Called between loading steps on the loading thread; serviceRepaints makes the paint run
     * before this returns, so each step's value is drawn before the next load begins.
     */
    public void setLoadPercent(int i)
    {
        loadPercent = i;
        repaint();
        serviceRepaints();
        try
        {
            Thread.sleep(10l);
        }
        catch (Exception localException)
        {}
    }

    Image titleImage = null;
    Image loadingImage;

    /**
     * Draws only on screen 7: the title image centred on black on the first paint after it is set,
     * then the bar for the current loadPercent.
     */
    public void paintLoading(Graphics graphics)
    {
        // The clip is widened to the whole canvas so the full-screen fill and the centred image
        // are not cut by a partial repaint area.
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (model.currentScreen == 7)
        {
            if (titleImage != null)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.drawImage(titleImage, (getWidth() -
                                                titleImage.getWidth()) / 2,
                                   (getHeight() -
                                    titleImage.getHeight()) / 2,
                                   Graphics.TOP | Graphics.LEFT);
                // Dropped after one draw, so later paints only draw the bar.
                titleImage = null;
            }
            if (loadPercent == 100)
            {
                if (loadingImage != null)
                {
                    graphics.drawImage(loadingImage, barX, barY,
                                       Graphics.TOP | Graphics.LEFT);
                }
            }
            else if (loadPercent > 0)
            {
                graphics.setColor(barColor);
                // The fill width uses loadPercent minus 1, so 1 is empty and 50 on a 174-pixel bar
                // gives 49 * 174 / 100 = 85 pixels.
                graphics.fillRect(barX, barY,
                                  (loadPercent -
                                   1) * barWidth / 100,
                                  barHeight);
                graphics.setColor(borderColor);
                // The outline is one pixel smaller than the bar so it stays inside barWidth by
                // barHeight.
                graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
            }
        }
    }

    /**
     * Drawn once for each remaining lifeline, at the slot positions.
     */
    Image lifeImage;

    /**
     * Checks soundEnabled before playSound; startSound checks it again.
     */
    public void playSoundIfEnabled(int i)
    {
        if (model.soundEnabled)
        {
            playSound(i);
        }
    }

    /**
     * Only binds the model here; the game itself is set up later by initGame on the loading
     * thread.
     */
    public QuizCanvas(ResourceLoader loader)
    {
        bindModel(loader);
        this.loader = loader;
    }

    /**
     * Same object as model when set by the constructor; supplies texts in initGame and endGame in
     * updateGame.
     */
    ResourceLoader loader;

    /**
     * phase decides what updateGame does each frame: take answers, wait for motion to stop, or
     * load the next question or end screen.
     */
    static final int PHASE_ANSWERING = 0;
    static final int PHASE_ANIMATING = 1;
    static final int PHASE_BETWEEN = 2;

    /**
     * mode tells which animation runs within PHASE_ANIMATING and what refreshItems and paintGame
     * draw.
     */
    static final int MODE_ENTRANCE = 0;
    static final int MODE_LIFELINE = 1;
    static final int MODE_CORRECT = 2;
    static final int MODE_END = 3;
    static final int MODE_WRONG = 4;
    static final int KIND_5 = 5;
    static final int MODE_CATEGORY = 6;

    int phase;

    int mode;

    /**
     * True if any key flag was set in the previous update, so a held key acts only on the frame it
     * goes down.
     */
    boolean wasHeld;

    boolean lifelineUsed;
    /**
     * Answers removed by a lifeline; pickAnswer ignores them and cycleSelection skips them.
     * loadQuestion resets entries 0 to 3.
     */
    boolean solvedGroups[];
    /**
     * Whether the last pick matched correctGroup; decides the score, the strike and which image is
     * shown.
     */
    boolean answerCorrect;

    int groupCount;
    /**
     * Strikes allowed: once strikes exceeds this the round ends, so with 1 the second wrong answer
     * ends it.
     */
    int roundLimit;
    int answerX;
    int boardY;
    int boardWidth;
    int boardHeight;
    /**
     * Number of questions in each category, read from the first int of each offset resource.
     */
    int categoryTotals[];
    /**
     * How many answers finish each category before the next one starts.
     */
    int categoryTargets[];
    /**
     * Per category, one bit per question, 30 to an int, in the form saved to the record store.
     */
    int packedBits[][];
    /**
     * Per category and question: 0 while the question is unused, otherwise a link to another index
     * that loadQuestion follows to reach an unused one.
     */
    int counts[][];
    /**
     * Questions used so far in each category; the draw in loadQuestion covers categoryTotals minus
     * this.
     */
    int solvedCounts[];
    /**
     * groupStart[g] is the index in items of answer g's first line and groupLen[g] its line count;
     * items before groupStart[0] are the question lines.
     */
    int groupStart[];
    int groupLen[];
    int strikes;
    /**
     * Answers given in the current category, compared with categoryTargets.
     */
    int answeredInCategory;
    /**
     * Top y of each answer's text and of its board buffers.
     */
    int groupOffsets[];
    int currentCategory;
    int frameCounter;
    int centerX;
    int centerY;
    int hintX;
    int hintY;
    int labelX;
    int labelY;
    int moveSpeed;
    /**
     * Slot the first-read answer was shuffled into.
     */
    int correctGroup;
    /**
     * Index of the current question within its category.
     */
    int pickIndex;
    /**
     * Milliseconds left to answer; drawn as seconds and used in the score bonus.
     */
    long timeLeft;
    long[] timeLimits;
    /**
     * Base points for a correct answer in each category.
     */
    int bonusBase[];

    int score;
    int lifelinesLeft;

    /**
     * Positions of the up to 3 lifeline icons.
     */
    int slotX[];
    int slotY[];
    int strikeX;
    int strikeY;
    int categoryX;
    int categoryY;
    int digitWidth;
    int digitHeight;
    int scoreX;
    int scoreY;
    int timerX;
    int timerY;
    /**
     * Shared with paintGame, which steps it by animDir on each paint to grow or shrink the result
     * and end images.
     */
    int animCounter;
    int animDir;
    /**
     * Counts paints while the full result image is up; paintGame sets it to -1 once it passes
     * moveSpeed, which updateGame takes as a timeout.
     */
    int animHold;
    /**
     * Frames waited after the category label stops moving.
     */
    int waitFrames;
    /**
     * Answer drawn highlighted and picked by fire, key 5 or, with hasHint, the right soft key.
     */
    int selectedGroup;
    /**
     * hasBoard draws text through off-screen board buffers; sharedBoard keeps one buffer for the
     * question and paints answer lines directly.
     */
    boolean hasBoard;
    boolean sharedBoard;
    /**
     * Set after the last category's target is reached, so the next PHASE_BETWEEN calls
     * nextQuestion(false); that call keeps it true so paintGame shows endImage.
     */
    boolean gameOver;
    /**
     * True after every question of the category has been used once; loadQuestion then avoids
     * repeats through usedIds instead of counts.
     */
    boolean allSolved;
    boolean skipTransitions;
    boolean transitionsForced;

    int boardHeights[];
    boolean hasHint;
    /**
     * Board buffers: index 0 for the question, 2g+1 and 2g+2 for answer g; a single buffer when
     * sharedBoard is set.
     */
    Image boardImages[];
    TextRenderer textRenderers[];
    Image boardImage;
    Image correctImage;
    Image wrongImage;
    Image endImage;

    SpriteSheet strikeSprite;
    SpriteSheet categorySprite;
    SpriteSheet scoreSprite;

    /**
     * The TextRenderer lines on screen: question lines first, then each answer's lines in order.
     */
    Vector items;
    /**
     * Question indices picked since the category was selected.
     */
    Vector usedIds;
    String questionText;
    /**
     * Shuffled answers, each prefixed by its 1-based slot number.
     */
    String answerTexts[];
    String categoryPrefix;
    String titlePrefix;

    /**
     * Runs once on the loading thread: reads layout, timing and scoring settings from config, sets
     * up board buffers and the font, reads question counts, sizes the progress arrays and loads
     * images and sprite sheets, raising loadPercent between steps. Category arrays are fixed at 3,
     * and loadQuestion, animateIn and useLifeline index answer 3 directly, so groupCount needs to
     * be at least 4.
     */
    public void initGame()
    {
        // moveSpeed is both the frame rate given to setFrameRate, 8 frames a second or 125 ms
        // each, and the speed and delay unit for line motion and image animation.
        moveSpeed = 8;
        setFrameRate(moveSpeed);
        categoryTotals = new int[3];
        timeLimits = new long[3];
        bonusBase = new int[3];
        slotX = new int[3];
        slotY = new int[3];
        categoryTargets = new int[3];
        setLoadPercent(10);
        groupCount = this.model.getConfig(1);
        boardWidth = this.model.getConfig(2);
        boardHeight = this.model.getConfig(3);
        answerX = this.model.getConfig(4);
        boardY = this.model.getConfig(5);
        timeLimits[0] = this.model.getConfig(6);
        timeLimits[1] = this.model.getConfig(7);
        timeLimits[2] = this.model.getConfig(8);
        bonusBase[0] = this.model.getConfig(9);
        bonusBase[1] = this.model.getConfig(10);
        bonusBase[2] = this.model.getConfig(11);
        // Config 12 to 17 hold the x and y of the three lifeline slots as pairs.
        for (int i = 0; i < 3; i++)
        {
            slotX[i] = this.model.getConfig(12 + i * 2);
            slotY[i] = this.model.getConfig(13 + i * 2);
        }
        strikeX = this.model.getConfig(20);
        strikeY = this.model.getConfig(21);
        int strikeHeight = this.model.getConfig(22);
        int strikeWidth = this.model.getConfig(23);
        this.categoryX = this.model.getConfig(24);
        categoryY = this.model.getConfig(25);
        int categoryHeight = this.model.getConfig(26);
        int categoryWidth = this.model.getConfig(27);
        digitWidth = this.model.getConfig(28);
        digitHeight = this.model.getConfig(29);
        timerX = this.model.getConfig(32);
        timerY = this.model.getConfig(33);
        scoreX = this.model.getConfig(30);
        scoreY = this.model.getConfig(31);
        categoryTargets[0] = this.model.getConfig(37);
        categoryTargets[1] = this.model.getConfig(38);
        categoryTargets[2] = this.model.getConfig(39);
        this.titlePrefix = loader.getText(201);
        categoryPrefix = loader.getText(202);
        groupOffsets = new int[groupCount];
        // Answer g's top y comes from config 40 + g.
        for (int i = 0; i < groupCount; i++)
        {
            groupOffsets[i] = this.model.getConfig(40 + i);
        }
        TextRenderer.accentOffset = this.model.getConfig(34);
        TextRenderer.renderMode = this.model.getConfig(35);
        // Config 50, 51 and 52 set to 1 turn on board buffers, the hint key and the single shared
        // buffer, which also turns on board buffers.
        if (this.model.getConfig(50) == 1)
            hasBoard = true;
        if (this.model.getConfig(51) == 1)
            hasHint = true;
        if (this.model.getConfig(52) == 1)
        {
            sharedBoard = true;
            hasBoard = true;
        }
        // With altLayout on, the direction keys and fire set their own high flags instead of the
        // flags for digits 4, 6, 2, 8 and 5. Without it, LEFT would set FLAG_NUM4, which updateGame
        // reads as picking answer 3.
        setAltLayout(true);
        setLoadPercent(20);
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        hintX = getWidth() / 2;
        hintY = getHeight() / 2 + 24;
        labelX = getWidth() / 2;
        labelY = getHeight() / 2;
        roundLimit = 1;
        answerTexts = new String[groupCount];
        usedIds = new Vector();
        System.gc();
        setLoadPercent(30);
        boardHeights = new int[2];
        // Separate buffers need one for the question plus two per answer, so 4 answers give 9.
        if (sharedBoard)
        {
            boardImages = new Image[1];
        }
        else
        {
            boardImages = new Image[2 * groupCount + 1];
        }
        TextRenderer.loadFont(model, this, this.model.getConfig(18), this.model.getConfig(19));
        if (hasBoard)
        {
            boardHeights[0] = boardHeight - groupOffsets[0];
            boardImages[0] = Image.createImage(boardWidth, boardHeights[0]);
            if (!sharedBoard)
            {
                for (int i = 1; i <= groupCount * 2; i += 2)
                {
                    boardImages[i] = Image.createImage(boardWidth, boardHeights[1]);
                    boardImages[i + 1] = Image.createImage(boardWidth, boardHeights[1]);
                }
            }
        }
        System.gc();
        setLoadPercent(40);
        // Resources 33, 35 and 37 are the offset resources of categories 0, 1 and 2, matching 33 +
        // category * 2 in loadQuestion. If a read fails, the totals not yet read stay 0.
        try
        {
            DataInputStream first = new DataInputStream(ResourceLoader.openResource(33));
            categoryTotals[0] = first.readInt();
            DataInputStream second = new DataInputStream(ResourceLoader.openResource(35));
            categoryTotals[1] = second.readInt();
            DataInputStream third = new DataInputStream(ResourceLoader.openResource(37));
            categoryTotals[2] = third.readInt();
            first.close();
            second.close();
            third.close();
        }
        catch (Exception ignored)
        {
        }
        System.gc();
        setLoadPercent(50);
        solvedCounts = new int[3];
        packedBits = new int[3][];
        // Rounded up to whole ints of 30 bits: 95 questions need (95 + 29) / 30 = 4 ints.
        packedBits[0] = new int[(categoryTotals[0] + 29) / 30];
        packedBits[1] = new int[(categoryTotals[1] + 29) / 30];
        packedBits[2] = new int[(categoryTotals[2] + 29) / 30];
        counts = new int[3][];
        counts[0] = new int[categoryTotals[0]];
        counts[1] = new int[categoryTotals[1]];
        counts[2] = new int[categoryTotals[2]];
        groupStart = new int[groupCount];
        groupLen = new int[groupCount];
        solvedGroups = new boolean[groupCount];
        items = new Vector();
        System.gc();
        this.setLoadPercent(60);
        lifeImage = model.loadImage(17);
        this.setLoadPercent(70);
        boardImage = model.loadImage(19);
        System.gc();
        this.setLoadPercent(80);
        correctImage = model.loadImage(23);
        wrongImage = model.loadImage(24);
        System.gc();
        this.setLoadPercent(90);
        endImage = model.loadImage(65);
        strikeSprite = new SpriteSheet(model.loadImage(20), strikeWidth, strikeHeight);
        categorySprite = new SpriteSheet(model.loadImage(21), categoryWidth, categoryHeight);
        scoreSprite = new SpriteSheet(model.loadImage(22), digitWidth, digitHeight);
        // 100 paints the saved strip over the bar, then 0 marks loading as done so the soft keys
        // act.
        setLoadPercent(100);
        setLoadPercent(0);
    }

    /**
     * Starts a new game: score, strikes and lifelines reset, category 0 selected, used questions
     * restored from the record store, and the first question loaded. initGame must have run, since
     * the arrays it allocates are used here. selectCategory(0) returns before adding a label, so
     * play goes straight to the question.
     */
    public void resetLevel()
    {
        score = 0;
        strikes = 0;
        selectCategory(0);
        lifelinesLeft = 3;
        gameOver = false;
        loadProgress();
        loadQuestion();
    }

    /**
     * Packs counts into packedBits, one bit per used question, and writes the ints to record 1 of
     * QuestionData, adding the record if the store is empty and overwriting it otherwise. With 5
     * questions of which 1 and 3 are used, the first int is 2 + 8 = 10. Errors are printed and the
     * save is lost.
     */
    public void saveProgress()
    {
        try
        {
            int bit = 1;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            for (int groupIdx = 0; groupIdx < 3; groupIdx++)
            {
                // one bit per answered question, 30 questions per int
                int cellIdx = 0;
                while (cellIdx < categoryTotals[groupIdx])
                {
                    // Each group of 30 starts a fresh int, zeroed first, with bit back at 1, so
                    // question 30 lands in bit 0 of the second int.
                    if (cellIdx % 30 == 0)
                    {
                        bit = 1;
                        packedBits[groupIdx][cellIdx / 30] = 0;
                    }
                    if (counts[groupIdx][cellIdx] != 0)
                        packedBits[groupIdx][cellIdx / 30] |= bit;
                    cellIdx++;
                    bit *= 2;
                }
                // All three categories go into one byte stream back to back, category 0 first.
                // loadProgress splits it again using the packedBits lengths, so the question
                // counts must be the same when it is read back.
                for (int k = 0; k < packedBits[groupIdx].length; k++)
                {
                    output.writeInt(packedBits[groupIdx][k]);
                }
            }
            RecordStore recordStore =
                RecordStore.openRecordStore("QuestionData", true);
            // The first record added to an empty store gets ID 1, which is the ID setRecord and
            // loadProgress use.
            if (recordStore.getNumRecords() == 0)
            {
                recordStore.addRecord(byteStream.toByteArray(), 0,
                    byteStream.size());
                recordStore.closeRecordStore();
                return;
            }
            recordStore.setRecord(1, byteStream.toByteArray(),
                0, byteStream.size());
            recordStore.closeRecordStore();
            return;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

    }

    /**
     * Reads the saved bits back, or clears progress when there is no record, then rebuilds
     * solvedCounts and the counts links from packedBits. With no record, packedBits keeps what it
     * already held, which is all zeros right after initGame.
     */
    public void loadProgress()
    {
        int bit = 1;
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("QuestionData", true);
            if (recordStore.getNumRecords() != 0)
            {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                for (int groupIdx = 0; groupIdx < 3; groupIdx++)
                {
                    for (int k = 0; k < packedBits[groupIdx].length; k++)
                    {
                        // A record shorter than expected throws EOFException here; it is printed,
                        // and the ints not yet read keep their old values.
                        packedBits[groupIdx][k] = input.readInt();
                    }
                }
            }
            else
            {
                for (int groupIdx = 0; groupIdx < 3; groupIdx++)
                {
                    solvedCounts[groupIdx] = 0;
                    for (int cellIdx = 0; cellIdx < categoryTotals[groupIdx]; cellIdx++)
                    {
                        counts[groupIdx][cellIdx] = 0;
                    }
                }
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        // rebuild the chain of answered questions from the saved bits
        for (int groupIdx = 0; groupIdx < 3; groupIdx++)
        {
            solvedCounts[groupIdx] = 0;
            int cellIdx = 0;
            while (cellIdx < categoryTotals[groupIdx])
            {
                // bit restarts at 1 every 30 questions, as in saveProgress.
                if (cellIdx % 30 == 0)
                {
                    bit = 1;
                }
                if ((packedBits[groupIdx][cellIdx / 30] & bit) != 0)
                {
                    ++solvedCounts[groupIdx];
                    // Each answered question links to index categoryTotals minus the running count of
                    // answered ones, and loadQuestion follows these links to skip used questions.
                    // With 5 questions and cells 1 and 3 set, counts becomes {0, 4, 0, 3, 0} and
                    // solvedCounts is 2.
                    counts[groupIdx][cellIdx] = categoryTotals[groupIdx] -
                            solvedCounts[groupIdx];
                }
                else
                    counts[groupIdx][cellIdx] = 0;
                ++cellIdx;
                bit *= 2;
            }
        }
    }

    /**
     * Animates the pick of answer targetIndex: question lines leave sideways, the other answers
     * drop to the bottom, and the picked answer's lines stack centred on centerY. The mode becomes
     * MODE_CORRECT or MODE_WRONG, and with separate buffers every item but the picked answer's
     * lines is removed from items.
     */
    public void animateIn(int targetIndex, boolean wasCorrect)
    {
        int screenW = this.getWidth();
        int screenH = this.getHeight();
        int startY;

        // Wipes the board buffers back to background before the lines start to move.
        this.updateImages();

        // Even question lines go off to the right and odd ones to the left.
        for (int i = 0; i < this.groupStart[0]; ++i)
        {
            TextRenderer item = (TextRenderer) this.items.elementAt(i);
            if ((i % 2) == 0)
            {
                item.setMotion(item.screenX, item.screenY, screenW,
                               item.screenY,
                               this.moveSpeed, 0);
            }
            else
            {
                item.setMotion(item.screenX, item.screenY, -screenW,
                               item.screenY,
                               this.moveSpeed, 0);
            }

            this.setUnhighlighted(item, true);
        }

        // Answers before the picked one fall to the bottom edge.
        for (int i = this.groupStart[0]; i < this.groupStart[targetIndex]; ++i)
        {
            TextRenderer item = (TextRenderer) this.items.elementAt(i);
            item.setMotion(item.screenX, item.screenY, item.screenX, screenH,
                           this.moveSpeed, 0);
            this.setUnhighlighted(item, true);
        }

        // Answers after it, through the last line of answer 3, fall too.
        for (int i = this.groupStart[targetIndex] + this.groupLen[targetIndex];
                    i < this.groupStart[3] + this.groupLen[3]; ++i)
        {
            TextRenderer item = (TextRenderer) this.items.elementAt(i);
            item.setMotion(item.screenX, item.screenY, item.screenX, screenH,
                           this.moveSpeed, 0);
            this.setUnhighlighted(item, true);
        }

        // the chosen answer moves to the middle of the screen
        startY = centerY -
                 ((TextRenderer.lineHeight * this.groupLen[targetIndex]) / 2);
        int idx = this.groupStart[targetIndex];
        while (idx < this.groupStart[targetIndex] +
               this.groupLen[targetIndex])
        {
            TextRenderer item = (TextRenderer) this.items.
                    elementAt(idx);
            // Each line is centred horizontally and waits half a moveSpeed before moving; 2 lines
            // of height 12 with centerY 100 end at y 88 and 100.
            item.setMotion(item.screenX, item.screenY,
                           centerX - (item.getTextWidth() / 2), startY,
                           this.moveSpeed,
                           this.moveSpeed / 2);
            this.setUnhighlighted(item, true);

            ++idx;
            startY += TextRenderer.lineHeight;
        }

        if (wasCorrect)
        {
            this.mode = MODE_CORRECT;
        }
        else
        {
            this.mode = MODE_WRONG;
        }

        this.phase = PHASE_ANIMATING;
        this.frameCounter = 0;
        this.animCounter = 0;
        this.animDir = 1;
        // The tail after the picked answer is removed first, so groupStart[targetIndex] still
        // counts the lines before it when the head is removed; removing the head first would shift
        // the tail's indices.
        if (this.hasBoard && !this.sharedBoard)
        {
            int count = this.items.size() -
                  (this.groupStart[targetIndex] +
                   this.groupLen[targetIndex]);
            for (idx = 0; idx < count; idx++)
            {
                this.items.removeElementAt(this.groupStart[targetIndex] +
                                           this.groupLen[targetIndex]);
            }
            count = this.groupStart[targetIndex];
            for (idx = 0; idx < count; idx++)
            {
                this.items.removeElementAt(0);
            }
        }

        // Redraws the remaining lines into the buffers for the new mode.
        this.refreshItems();
    }

    /**
     * Builds the end screen: lines already off screen are dropped, the rest leave sideways one
     * after another, and a new label drops in to the centre, showing titlePrefix when called with
     * true and an empty string when called with false. updateGame passes true once strikes exceed
     * roundLimit and false once the last category is done; the false case sets gameOver so
     * paintGame grows endImage. Progress is saved here.
     */
    public void nextQuestion(boolean wasCorrect)
    {
        int screenW = this.getWidth();
        int screenH = this.getHeight();
        TextRenderer item;

        this.updateImages();

        for (int idx = 0; idx < this.items.size(); idx++)
        {
            item = (TextRenderer) this.items.elementAt(idx);
            // A line counts as off screen once it is a full screen width to either side, a line
            // height above the top, or at the screen height or below.
            if (item.screenX <= -screenW || item.screenX >= screenW
                || item.screenY <= -TextRenderer.lineHeight || item.screenY >= screenH)
            {
                this.items.removeElementAt(idx);
                // Step back after a removal so the element that moved into this index is checked
                // too.
                idx--;
            }
        }

        for (int idx = 0; idx < this.items.size(); idx++)
        {
            item = (TextRenderer) this.items.elementAt(idx);
            if (idx % 2 == 0)
            {
                // Each line waits idx * moveSpeed / 2, so they leave in order from the front of
                // items.
                item.setMotion(item.screenX, item.screenY, screenW,
                               item.screenY, this.moveSpeed, idx * this.moveSpeed / 2);
            }
            else
            {
                item.setMotion(item.screenX, item.screenY, -screenW,
                               item.screenY, this.moveSpeed, idx * this.moveSpeed / 2);
            }
        }

        item = new TextRenderer();
        if (wasCorrect)
        {
            item.renderText(this.titlePrefix);
            this.animCounter = 0;
            this.animDir = 1;
            this.gameOver = false;
            this.playSoundIfEnabled(163);
        }
        else
        {
            item.renderText("");
            this.animCounter = 0;
            this.animDir = 1;
            this.gameOver = true;
            this.playSoundIfEnabled(167);
        }

        int x = labelX - item.getTextWidth() / 2;
        // The label waits until every other line has started, then falls from above at double
        // speed to centre on labelY.
        item.setMotion(x, -TextRenderer.lineHeight, x, labelY - TextRenderer.lineHeight / 2,
                       this.moveSpeed * 2, this.items.size() * this.moveSpeed / 2);
        this.items.addElement(item);
        this.phase = PHASE_ANIMATING;
        this.mode = MODE_END;
        this.frameCounter = 0;
        this.refreshItems();
        this.saveProgress();
    }

    /**
     * Switches to category newGroup and resets its answer count, its used-question list and
     * allSolved; values outside 0 to 2 are ignored. For categories 1 and 2, while the round is
     * still on, a label of categoryPrefix and the 1-based number drops in under MODE_CATEGORY, so
     * category 1 shows the prefix followed by 2.
     */
    public void selectCategory(int newGroup)
    {
        if (((newGroup < 0
              ? 1
              : 0) | (newGroup > 2
                      ? 1
                      : 0)) != 0)
            return;

        this.currentCategory = newGroup;
        this.answeredInCategory = 0;
        this.usedIds.removeAllElements();
        this.allSolved = false;
        // Category 0 starts with no label, and once strikes exceed roundLimit nothing is shown
        // because the end screen follows.
        if (this.currentCategory <= 0 || this.strikes > roundLimit)
        {
            return;
        }

        // With separate buffers the old lines are removed so items holds only the label, which
        // refreshItems draws from index 0.
        if (!this.sharedBoard)
        {
            this.updateImages();
            while (this.items.size() > 0)
            {
                this.items.removeElementAt(0);
            }
        }

        TextRenderer label = new TextRenderer();
        label.renderText(this.categoryPrefix + " " + (newGroup + 1));

        int x = labelX - (label.getTextWidth() / 2);
        label.setMotion(x, -TextRenderer.lineHeight,
                        x, labelY - TextRenderer.lineHeight / 2,
                        this.moveSpeed, 0);

        this.items.addElement(label);
        this.phase = PHASE_ANIMATING;
        this.mode = MODE_CATEGORY;
        this.waitFrames = 0;
        if (!this.sharedBoard)
        {
            this.refreshItems();
        }
    }

    /**
     * Records the pick of answer whichAnswer unless a lifeline removed it. The question is marked
     * used by linking counts at pickIndex to categoryTotals minus the new solved count, as
     * loadProgress does, and animateIn starts the result animation.
     */
    public void pickAnswer(int whichAnswer)
    {
        if (this.solvedGroups[whichAnswer])
        {
            return;
        }
        this.animHold = 0;

        this.answeredInCategory++;
        this.solvedCounts[currentCategory] += 1;
        // Continuing with 5 questions and counts {0, 4, 0, 3, 0}: picking question 4 makes
        // solvedCounts 3 and counts[4] = 2.
        this.counts[currentCategory][pickIndex] = categoryTotals[currentCategory] -
                                               solvedCounts[currentCategory];

        animateIn(whichAnswer, whichAnswer == correctGroup);
        if (whichAnswer != correctGroup)
        {
            this.answerCorrect = false;
        }
        else
        {
            this.answerCorrect = true;
        }

        // every question of the category was used: start over
        if (solvedCounts[currentCategory] == categoryTotals[currentCategory])
        {
            // From here loadQuestion avoids repeats through usedIds, which holds only this
            // category's picks since selectCategory.
            this.allSolved = true;

            for (int i = 0; i < categoryTotals[currentCategory]; i++)
            {
                counts[currentCategory][i] = 0;
            }

            solvedCounts[currentCategory] = 0;
        }
    }

    /**
     * Linear search of usedIds for the question id.
     */
    public boolean isUsed(int id)
    {
        for (int i = 0; i < usedIds.size(); i++)
        {
            if (((Integer)usedIds.elementAt(i)).intValue() == id) return true;
        }
        return false;
    }

    /**
     * Uses the current category and which questions have been used
     * to select a new random question.
     */
    public void loadQuestion()
    {
        DataInputStream data, offsets;
        int offset = 0;
        int i;

        this.updateImages();
        items.removeAllElements();

        // Category c reads questions from resource 32 + 2c and offsets from 33 + 2c, so category 1
        // uses 34 and 35.
        data = new DataInputStream(ResourceLoader.openResource(32 + currentCategory * 2));
        offsets = new DataInputStream(ResourceLoader.openResource(33 + currentCategory * 2));

        try
        {
            // The draw covers the number of unused questions; the walk below maps it onto one of
            // them.
            pickIndex = ResourceLoader.random(categoryTotals[currentCategory] -
                                              solvedCounts[currentCategory]);
            if (allSolved)
            {
                // After a full pass the draw covers all questions, and it moves forward, wrapping
                // at the end, past any question already picked in this category.
                while (isUsed(pickIndex))
                {
                    pickIndex++;
                    if (pickIndex >= categoryTotals[currentCategory])
                    {
                        pickIndex = 0;
                    }
                }
            }
            else
            {
                // Following the links turns a draw into an unused question: with counts {0, 4, 0,
                // 3, 0} and 3 unused, a draw of 0 gives question 0, a draw of 1 goes from 1 to 4,
                // and a draw of 2 gives question 2.
                while (counts[currentCategory][pickIndex] != 0)
                {
                    pickIndex = counts[currentCategory][pickIndex];
                }
            }

            usedIds.addElement(new Integer(pickIndex));
            // Question 0 starts at offset 0, and question k's start is the int at index k of the
            // offset resource, counting from 0, since index 0 holds the count read by initGame.
            if (pickIndex != 0)
            {
                offsets.skip(pickIndex * 4);
                offset = offsets.readInt();
            }
            data.skip(offset);
            // A question record is its text followed by groupCount answers, all UTF strings, the
            // correct answer first.
            questionText = data.readUTF();

            // shuffle the answers; the first one read is the correct one
            int[] links = new int[groupCount];
            for (int answer = 0; answer < groupCount; answer++)
            {
                int slot;
                // Same linking as counts: the draw covers free slots and a taken slot points on to
                // another. With 4 answers, draws of 1, 1, 1 and 0 fill slots 1, 3, 2 and 0, so the
                // correct answer shows as number 2.
                for (slot = ResourceLoader.random(groupCount - answer); links[slot] != 0; slot = links[slot])
                {
                }

                // The prefix is the slot number plus one, so slot 1 gets 2.
                answerTexts[slot] = (1 + slot) + "." + data.readUTF();

                links[slot] = groupCount - 1 - answer;

                if (answer == 0)
                {
                    correctGroup = slot;
                }
            }
            data.close();
            offsets.close();
        }
        catch (Exception e)
        {
            // On a read error questionText keeps its previous value and slots not yet filled keep
            // their old answers.
            e.printStackTrace();
        }

        // Question lines go into items first, so groupStart[0] equals their count.
        this.layoutText(questionText, boardY);
        for (i = 0; i < groupCount; i++)
        {
            groupStart[i] = items.size();
            groupLen[i] = layoutAnswerText(answerTexts[i], groupOffsets[i], i);
        }
        // Style 1 picks a random entrance for all lines; the question lines are then snapped in
        // place.
        this.applyLayout(1);
        this.phase = PHASE_ANIMATING;
        this.mode = MODE_ENTRANCE;
        this.frameCounter = 0;
        this.lifelineUsed = false;
        // Only answers 0 to 3 are reset, so solvedGroups needs at least 4 entries.
        for (i = 0; i < 4; i++)
        {
            this.solvedGroups[i] = false;
        }
        this.timeLeft = timeLimits[currentCategory];
        this.selectedGroup = 0;
        // Starts the category's sound, 164 plus the category, asking for a loop, which takes
        // effect when its player is first created.
        this.startSound(164 + currentCategory, true);
        this.refreshItems();

    }

    /**
     * Wraps text.
     */
    public int layoutText(String text, int start)
    {
        int textLength = text.length();
        int lineCount = 0;
        int pos = 0;
        int slr = 0;

        // Each pass makes one line: a leading space is skipped, findWrapIndex gives where the line
        // ends within boardWidth, and the next pass starts there. Text of length 0 or 1 yields no
        // line.
        while (pos < textLength - 1)
        {
            if (text.charAt(pos) != ' ')
            {
                slr = pos;
            }
            else
            {
                slr = pos + 1;
            }
            pos = TextRenderer.findWrapIndex(text, slr, boardWidth);

            TextRenderer item = new TextRenderer();
            item.renderText(text.substring(slr, pos));
            // applyLayout reads each line's screenX and screenY as the end of its entrance, so the
            // position set here is where the line settles.
            item.setMotion(answerX, start, answerX, 0, 0, 0);
            start += TextRenderer.font.getFrameHeight();
            items.addElement(item);
            lineCount++;
        }
        return lineCount;
    }

    /**
     * Wraps an answer like layoutText, but continuation lines are indented by this answer's entry
     * in TextRenderer.labelWidths; the returned line count goes into groupLen.
     */
    public int layoutAnswerText(String text, int start, int answerIndex)
    {
        int length = text.length();
        int lineCount = 0;
        int begin = 0;

        int end;
        for (end = 0; end < length - 1;)
        {
            if (text.charAt(end) != ' ')
            {
                begin = end;
            }
            else
            {
                begin = end + 1;
            }
            // lines after the first are indented
            if (lineCount < 1)
            {
                // The first line holds the number prefix and may use the whole boardWidth.
                end = TextRenderer.findWrapIndex(text, begin, boardWidth);
            }
            else
            {
                // Continuation lines are indented by labelWidths[answerIndex] and wrapped to a
                // width smaller by the same amount, so their right edge stays at boardWidth.
                end = TextRenderer.findWrapIndex(text, begin, boardWidth - TextRenderer.labelWidths[answerIndex]);
            }

            TextRenderer textrenderer = new TextRenderer();
            textrenderer.renderText(text.substring(begin, end));
            if (lineCount < 1)
            {
                textrenderer.setMotion(answerX, start, answerX, 0, 0, 0);
            }
            else
            {
                textrenderer.setMotion(answerX + TextRenderer.labelWidths[answerIndex], start, answerX, 0, 0, 0);
            }
            start += TextRenderer.font.getFrameHeight();
            items.addElement(textrenderer);
            lineCount++;
        }
        return lineCount;
    }

    /**
     * Gives every item an entrance motion toward its current place and returns the delay after the
     * last line. A random variant sets the pacing: 0 has no stagger at full speed, 1 staggers by
     * moveSpeed / 2, and 2 also halves the speed, so with moveSpeed 8 under variant 2 each line
     * starts 4 after the one before at speed 4.
     */
    public int applyLayout(int style)
    {
        int variant = ResourceLoader.random(3);
        int stagger = 0;
        int speed = this.moveSpeed;
        if (variant == 1)
        {
            stagger = this.moveSpeed / 2;
        }
        else if (variant == 2)
        {
            stagger = this.moveSpeed / 2;
            speed = this.moveSpeed / 2;
        }
        int delay = 0;
        // With a shared buffer the question lines are snapped in place, so the delay starts
        // negative to give the first answer line delay 0: 3 question lines with stagger 4 start at
        // -12.
        if (sharedBoard)
        {
            delay = -stagger * groupStart[0];
        }
        int right = answerX + boardWidth;
        int bottom = boardY + boardHeight;
        // style 1 picks one of the other entrance animations at random
        if (style == 1)
        {
            // random(14) + 2 becomes the style; a value outside 2 to 15 falls to the default and
            // only the snapping below happens.
            style = ResourceLoader.random(14) + 2;
        }
        TextRenderer item;
        switch (style)
        {
            // In from the board's bottom edge, straight up.
            case 2:
                for (int k = 0; k < items.size(); k++, delay += stagger)
                {
                    item = (TextRenderer)items.elementAt(k);
                    item.setMotion(item.screenX, bottom, item.screenX, item.screenY, speed, delay);
                }
                break;
            // In from one line height above the top, straight down.
            case 3:
                for (int k = 0; k < items.size(); k++, delay += stagger)
                {
                    item = (TextRenderer)items.elementAt(k);
                    item.setMotion(item.screenX, -TextRenderer.lineHeight, item.screenX, item.screenY, speed, delay);
                }
                break;
            // In from the board's right edge.
            case 4:
                for (int k = 0; k < items.size(); k++, delay += stagger)
                {
                    item = (TextRenderer)items.elementAt(k);
                    item.setMotion(right, item.screenY, item.screenX, item.screenY, speed, delay);
                }
                break;
            // In from minus that edge, off the left side.
            case 5:
                for (int k = 0; k < items.size(); k++, delay += stagger)
                {
                    item = (TextRenderer)items.elementAt(k);
                    item.setMotion(-right, item.screenY, item.screenX, item.screenY, speed, delay);
                }
                break;
            // Alternate lines from left and right.
            case 6:
                for (int k = 0; k < items.size(); k++, delay += stagger)
                {
                    item = (TextRenderer)items.elementAt(k);
                    if (k % 2 == 0)
                    {
                        item.setMotion(-right, item.screenY, item.screenX, item.screenY, speed, delay);
                    }
                    else
                    {
                        item.setMotion(right, item.screenY, item.screenX, item.screenY, speed, delay);
                    }
                }
                break;
            // Alternate lines from bottom and top.
            case 7:
                for (int k = 0; k < items.size(); k++, delay += stagger)
                {
                    item = (TextRenderer)items.elementAt(k);
                    if (k % 2 == 0)
                    {
                        item.setMotion(item.screenX, bottom, item.screenX, item.screenY, speed, delay);
                    }
                    else
                    {
                        item.setMotion(item.screenX, -TextRenderer.lineHeight, item.screenX, item.screenY, speed, delay);
                    }
                }
                break;
            // Lines cycle through top, right, bottom and left.
            case 8:
                for (int k = 0; k < items.size(); k++, delay += stagger)
                {
                    item = (TextRenderer)items.elementAt(k);
                    if (k % 4 == 0)
                    {
                        item.setMotion(item.screenX, -TextRenderer.lineHeight, item.screenX, item.screenY, speed, delay);
                    }
                    else if (k % 4 == 1)
                    {
                        item.setMotion(right, item.screenY, item.screenX, item.screenY, speed, delay);
                    }
                    else if (k % 4 == 2)
                    {
                        item.setMotion(item.screenX, bottom, item.screenX, item.screenY, speed, delay);
                    }
                    else
                    {
                        item.setMotion(-right, item.screenY, item.screenX, item.screenY, speed, delay);
                    }
                }
                break;
            // Diagonal from the upper left: the start y is the resting y less the right edge,
            // clamped at 0.
            case 9:
                for (int k = 0; k < items.size(); k++, delay += stagger)
                {
                    item = (TextRenderer)items.elementAt(k);
                    item.setMotion(-right, item.screenY - right < 0 ? 0 : item.screenY - right, item.screenX, item.screenY, speed, delay);
                }
                break;
            // The same diagonal from the upper right.
            case 10:
                for (int k = 0; k < items.size(); k++, delay += stagger)
                {
                    item = (TextRenderer)items.elementAt(k);
                    item.setMotion(right, item.screenY - right < 0 ? 0 : item.screenY - right, item.screenX, item.screenY, speed, delay);
                }
                break;
            // Diagonal from the lower left, with the start y clamped at bottom.
            case 11:
                for (int k = 0; k < items.size(); k++, delay += stagger)
                {
                    item = (TextRenderer)items.elementAt(k);
                    item.setMotion(-right, item.screenY + right > bottom ? bottom : item.screenY + right, item.screenX, item.screenY, speed, delay);
                }
                break;
            // The same diagonal from the lower right.
            case 12:
                for (int k = 0; k < items.size(); k++, delay += stagger)
                {
                    item = (TextRenderer)items.elementAt(k);
                    item.setMotion(right, item.screenY + right > bottom ? bottom : item.screenY + right, item.screenX, item.screenY, speed, delay);
                }
                break;
            // Alternate lower-left and lower-right diagonals.
            case 13:
                for (int k = 0; k < items.size(); k++, delay += stagger)
                {
                    item = (TextRenderer)items.elementAt(k);
                    if (k % 2 == 0)
                    {
                        item.setMotion(-right, item.screenY + right > bottom ? bottom : item.screenY + right, item.screenX, item.screenY, speed, delay);
                    }
                    else
                    {
                        item.setMotion(right, item.screenY + right > bottom ? bottom : item.screenY + right, item.screenX, item.screenY, speed, delay);
                    }
                }
                break;
            // The four diagonal corners in turn.
            case 14:
                for (int k = 0; k < items.size(); k++, delay += stagger)
                {
                    item = (TextRenderer)items.elementAt(k);
                    if (k % 4 == 0)
                    {
                        item.setMotion(-right, item.screenY - right < 0 ? 0 : item.screenY - right, item.screenX, item.screenY, speed, delay);
                    }
                    else if (k % 4 == 1)
                    {
                        item.setMotion(right, item.screenY - right < 0 ? 0 : item.screenY - right, item.screenX, item.screenY, speed, delay);
                    }
                    else if (k % 4 == 2)
                    {
                        item.setMotion(-right, item.screenY + right > bottom ? bottom : item.screenY + right, item.screenX, item.screenY, speed, delay);
                    }
                    else
                    {
                        item.setMotion(right, item.screenY + right > bottom ? bottom : item.screenY + right, item.screenX, item.screenY, speed, delay);
                    }
                }
                break;
            // Eight directions in turn; the straight ones use moveSpeed, not the variant's speed.
            case 15:
                for (int k = 0; k < items.size(); k++, delay += stagger)
                {
                    item = (TextRenderer)items.elementAt(k);
                    if (k % 8 == 0)
                    {
                        item.setMotion(item.screenX, bottom, item.screenX, item.screenY, this.moveSpeed, delay);
                    }
                    else if (k % 8 == 1)
                    {
                        item.setMotion(-right, item.screenY + right > bottom ? bottom : item.screenY + right, item.screenX, item.screenY, speed, delay);
                    }
                    else if (k % 8 == 2)
                    {
                        item.setMotion(-right, item.screenY, item.screenX, item.screenY, this.moveSpeed, delay);
                    }
                    else if (k % 8 == 3)
                    {
                        item.setMotion(-right, item.screenY - right < 0 ? 0 : item.screenY - right, item.screenX, item.screenY, speed, delay);
                    }
                    else if (k % 8 == 4)
                    {
                        item.setMotion(item.screenX, -TextRenderer.lineHeight, item.screenX, item.screenY, this.moveSpeed, delay);
                    }
                    else if (k % 8 == 5)
                    {
                        item.setMotion(right, item.screenY - right < 0 ? 0 : item.screenY - right, item.screenX, item.screenY, speed, delay);
                    }
                    else if (k % 8 == 6)
                    {
                        item.setMotion(right, item.screenY, item.screenX, item.screenY, this.moveSpeed, delay);
                    }
                    else
                    {
                        item.setMotion(right, item.screenY + right > bottom ? bottom : item.screenY + right, item.screenX, item.screenY, speed, delay);
                    }
                }
                break;
            default:
                break;
        }
        // the question lines appear without animation
        for (int k = 0; k < groupStart[0]; k++)
        {
            ((TextRenderer)items.elementAt(k)).snapToTarget();
        }
        // After the loop, delay is one stagger past the last line's, or its start value when there
        // is no stagger.
        return delay;
    }

    /**
     * Sends a line from where it is straight down to the bottom edge of the screen after the given
     * delay.
     */
    public void updateItem(TextRenderer textrenderer, int delay)
    {
        int screenH = this.getHeight();
        textrenderer.setMotion(textrenderer.screenX, textrenderer.screenY, textrenderer.screenX, screenH, moveSpeed, delay);
    }

    /**
     * Highlighting is the inverse of the flag.
     */
    public void setUnhighlighted(TextRenderer textrenderer, boolean unhighlighted)
    {
        textrenderer.highlighted = !unhighlighted;
    }

    /**
     * Removes two wrong answers by sending their lines down and marking them in solvedGroups, then
     * moves the highlight off a removed answer.
     */
    public void useLifeline()
    {
        // One lifeline per question, since loadQuestion resets lifelineUsed, for as long as
        // lifelinesLeft lasts. Each one left is drawn at slotX and slotY.
        if (lifelinesLeft >= 1 && !lifelineUsed)
        {
            updateImages();
            lifelinesLeft--;
            lifelineUsed = true;
            // drop two wrong answers
            int first = ResourceLoader.random(3);
            // A first draw that lands on the correct answer removes answer 3 instead.
            if (first != correctGroup)
            {
                for (int i = groupStart[first]; i < groupStart[first] + groupLen[first]; i++)
                {
                    updateItem((TextRenderer)items.elementAt(i), 0);
                }
                solvedGroups[first] = true;
            }
            else
            {
                for (int i = groupStart[3]; i < groupStart[3] + groupLen[3]; i++)
                {
                    updateItem((TextRenderer)items.elementAt(i), 0);
                }
                solvedGroups[3] = true;
            }
            // The second draw is tried first, then answer 2, then answer 3, taking the first that
            // is wrong and not yet removed; with correct answer 0 and draws 2 then 0, answers 2
            // and 3 go.
            int second = ResourceLoader.random(2);
            if (second != correctGroup && !solvedGroups[second])
            {
                for (int i = groupStart[second]; i < groupStart[second] + groupLen[second]; i++)
                {
                    updateItem((TextRenderer)items.elementAt(i), 0);
                }
                solvedGroups[second] = true;
            }
            else if (correctGroup != 2 && !solvedGroups[2])
            {
                for (int i = groupStart[2]; i < groupStart[2] + groupLen[2]; i++)
                {
                    updateItem((TextRenderer)items.elementAt(i), 0);
                }
                solvedGroups[2] = true;
            }
            else
            {
                for (int i = groupStart[3]; i < groupStart[3] + groupLen[3]; i++)
                {
                    updateItem((TextRenderer)items.elementAt(i), 0);
                }
                solvedGroups[3] = true;
            }
            phase = PHASE_ANIMATING;
            mode = MODE_LIFELINE;
            frameCounter = 0;
            // If the highlighted answer was removed, the first remaining of 0, 1 and 2 takes over,
            // snapped in place and highlighted at once.
            if (solvedGroups[selectedGroup])
            {
                if (solvedGroups[0])
                {
                    if (solvedGroups[1])
                    {
                        selectedGroup = 2;
                    }
                    else
                    {
                        selectedGroup = 1;
                    }
                }
                else
                {
                    selectedGroup = 0;
                }
                for (int i = groupStart[selectedGroup]; i < groupStart[selectedGroup] + groupLen[selectedGroup]; i++)
                {
                    TextRenderer textrenderer = (TextRenderer)items.elementAt(i);
                    textrenderer.snapToTarget();
                    setUnhighlighted(textrenderer, false);
                }
            }
            refreshItems();
        }
    }

    /**
     * Moves the highlight to the next answer when flag is true or the previous one when false,
     * skipping removed answers and wrapping round. With 4 answers, 1 and 2 removed and 0 selected,
     * forward reaches 3; from 3, forward wraps to 0.
     */
    public void cycleSelection(boolean flag)
    {
        for (int k = groupStart[selectedGroup];
             k < groupStart[selectedGroup] + groupLen[selectedGroup];
             k++)
        {
            setUnhighlighted((TextRenderer)items.elementAt(k), true);
        }

        if (flag)
        {
            selectedGroup++;
            while (selectedGroup < groupCount && solvedGroups[selectedGroup])
                selectedGroup++;
            if (selectedGroup >= groupCount)
                selectedGroup = 0;
            while (selectedGroup < groupCount && solvedGroups[selectedGroup])
                selectedGroup++;
        }
        else
        {
            selectedGroup--;
            while (selectedGroup >= 0 && solvedGroups[selectedGroup])
                selectedGroup--;
            if (selectedGroup < 0)
                selectedGroup = groupCount - 1;
            while (selectedGroup >= 0 && solvedGroups[selectedGroup])
                selectedGroup--;
        }
        for (int l = groupStart[selectedGroup];
             l < groupStart[selectedGroup] + groupLen[selectedGroup]; l++)
        {
            setUnhighlighted((TextRenderer)items.elementAt(l), false);
        }

    }

    /**
     * Repaints each board buffer with the part of boardImage behind it, wiping old text: the
     * question buffer from answerX and boardY, and each answer's pair from answerX and its offset.
     * Without board buffers nothing happens.
     */
    public void updateImages()
    {
        int i;
        if (!hasBoard)
            return;
        boardImages[0].getGraphics().drawImage(boardImage, -answerX, -boardY, Graphics.TOP | Graphics.LEFT);
        if (!sharedBoard)
        {
            for (i = 1; i <= 2 * groupCount; i += 2)
            {
                boardImages[i].getGraphics().drawImage(boardImage, -answerX, -groupOffsets[(i - 1) / 2], Graphics.TOP | Graphics.LEFT);
                boardImages[i + 1].getGraphics().drawImage(boardImage, -answerX, -groupOffsets[(i - 1) / 2], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the lines into the board buffers for the current mode; paintGame then draws the
     * buffers. With a shared buffer only the question lines go into it, and only while answers are
     * in play. In the result, end and category modes the first item's y decides where buffer 1 is
     * cut from boardImage, so the buffer follows the moving lines.
     */
    public void refreshItems()
    {
        TextRenderer textrenderer = null;

        if (!hasBoard)
            return;
        if (sharedBoard)
        {
            if (mode == MODE_CORRECT || mode == MODE_WRONG || mode == MODE_END || mode == MODE_CATEGORY)
                return;
            for (int l = 0; l < groupStart[0]; l++)
            {
                textrenderer = (TextRenderer)items.elementAt(l);
                textrenderer.drawToBuffer(false, 0, answerX, boardY);
            }

            return;
        }
        else
        if (mode == MODE_CORRECT || mode == MODE_WRONG)
        {
            // After animateIn only the picked answer's lines remain, drawn relative to the first
            // one's y.
            textrenderer = (TextRenderer)items.elementAt(0);
            int screenY = textrenderer.screenY;
            boardImages[1].getGraphics().drawImage(boardImage, -answerX, -screenY, Graphics.TOP | Graphics.LEFT);
            for (int idx = 0; idx < items.size(); idx++)
            {
                textrenderer = (TextRenderer)items.elementAt(idx);
                textrenderer.drawToBuffer(false, 1, answerX, screenY);
            }
            return;
        }
        else
        if (mode == MODE_END)
        {
            // Only the first item is drawn into buffer 1.
            textrenderer = (TextRenderer)items.elementAt(0);
            int screenY = textrenderer.screenY;
            boardImages[1].getGraphics().drawImage(boardImage, -answerX, -screenY, Graphics.TOP | Graphics.LEFT);

            textrenderer = (TextRenderer)items.elementAt(0);
            textrenderer.drawToBuffer(false, 1, answerX, screenY);
            return;
        }
        else
        if (mode != MODE_CATEGORY)
        {
            for (int j = 0; j < groupStart[0]; j++)
            {
                textrenderer = (TextRenderer)items.elementAt(j);
                textrenderer.drawToBuffer(false, 0, answerX, boardY);
            }

            // each answer is drawn into a normal and a highlighted buffer
            for (int group = 0; group < groupCount; group++)
            {
                for (int idx = groupStart[group]; idx < groupStart[group] + groupLen[group]; idx++)
                {
                    textrenderer = (TextRenderer)items.elementAt(idx);
                    textrenderer.drawToBuffer(false, group * 2 + 1, answerX, groupOffsets[group]);
                    textrenderer.drawToBuffer(true, group * 2 + 2, answerX, groupOffsets[group]);
                }

            }

            return;
        }
        else
        {
            textrenderer = (TextRenderer)items.elementAt(0);
            int screenY = textrenderer.screenY;
            boardImages[1].getGraphics().drawImage(boardImage, -answerX, -screenY, Graphics.TOP | Graphics.LEFT);

            textrenderer  = (TextRenderer)items.elementAt(0);
            textrenderer.drawToBuffer(false, 1, answerX, screenY);
            return;
        }
    }

    /**
     * Advances the game by timeDelta milliseconds, one call per frame from gameLoop; what happens
     * depends on phase and, within PHASE_ANIMATING, on mode until the lines stop moving.
     */
    public void updateGame(long timeDelta)
    {
        TextRenderer textrenderer = null;
        long keysPressed = getKeys();
        if (this.phase == PHASE_ANSWERING)
        {
            // The countdown runs only while answering and is clamped at zero; it feeds the score
            // bonus and the timer display.
            this.timeLeft -= timeDelta;
            for (int idx = 0; idx < items.size(); idx++)
            {
                textrenderer = (TextRenderer)items.elementAt(idx);
                textrenderer.advance();
            }

            if (timeLeft < 0)
                timeLeft = 0;

            // Only a key not held on the previous frame acts; a held key does nothing more.
            if (!wasHeld)
            {
                // Keys 1 to 4 pick answers 0 to 3 directly, and key 0 uses a lifeline.
                if ((keysPressed & FLAG_NUM1) > 0L)
                {
                    this.pickAnswer(0);
                }
                else if ((keysPressed & FLAG_NUM2) > 0L)
                {
                    this.pickAnswer(1);
                }
                else if ((keysPressed & FLAG_NUM3) > 0L)
                {
                    this.pickAnswer(2);
                }
                else if ((keysPressed & FLAG_NUM4) > 0L)
                {
                    this.pickAnswer(3);
                }
                else if ((keysPressed & FLAG_NUM0) > 0L)
                {
                    this.useLifeline();
                }
                else if (((keysPressed & FLAG_FIRE) > 0L) ||
                         (keysPressed & FLAG_NUM5) > 0L ||
                         (hasHint && (keysPressed & FLAG_SOFT_RIGHT) > 0L))
                {
                    // Fire, key 5, or the right soft key when hasHint is set, pick the highlighted
                    // answer.
                    this.pickAnswer(selectedGroup);
                }
                else if ((keysPressed & FLAG_DOWN) > 0L)
                {
                    // With altLayout on, down and up move the highlight.
                    this.cycleSelection(true);
                }
                else if ((keysPressed & FLAG_UP) > 0L)
                {
                    this.cycleSelection(false);
                }
            }
        }
        else if (phase == PHASE_ANIMATING)
        {
            // A new key press after the first two frames of the entrance ends it at once.
            if (this.mode == MODE_ENTRANCE && !wasHeld && (this.frameCounter > 1) && keysPressed != 0)
            {
                // a key skips the question's entrance animation
                for (int j = 0; j < this.items.size(); j++)
                {
                    textrenderer = (TextRenderer)this.items.elementAt(j);
                    textrenderer.snapToTarget();
                }
                updateImages();
                refreshItems();

                this.phase = PHASE_ANSWERING;
                // Same hand-over as when the motion ends: the timer restarts and answer 0, the
                // default selection, is highlighted.
                this.timeLeft = timeLimits[this.currentCategory];

                for (int k = 0; k < groupLen[0]; k++)
                {
                    textrenderer = ((TextRenderer)items.elementAt(groupStart[0] + k));
                    setUnhighlighted(textrenderer, false);
                }
            }
            else
            {
                // A sum of 0 from advance is taken as every line being at rest.
                int moving = 0;
                this.frameCounter++;

                for (int l = 0; l < this.items.size(); l++)
                {
                    textrenderer = (TextRenderer)this.items.elementAt(l);
                    moving += textrenderer.advance();
                }
                // The board buffers hold the lines where they were drawn, so they are redrawn
                // while the lines move.
                if (moving > 0)
                {
                    updateImages();
                    refreshItems();
                }

                if (moving == 0)
                {
                    if (this.mode == MODE_ENTRANCE)
                    {
                        this.timeLeft = timeLimits[this.currentCategory];
                        this.phase = PHASE_ANSWERING;

                        for (int i2 = 0; i2 < groupLen[0]; i2++)
                        {
                            textrenderer = ((TextRenderer)items.elementAt(groupStart[0] + i2));
                            setUnhighlighted(textrenderer, false);
                        }
                    }
                    else if (this.mode == MODE_LIFELINE)
                    {
                        this.phase = PHASE_ANSWERING;
                    }
                    else if (this.mode == MODE_CORRECT || this.mode == MODE_WRONG)
                    {
                        if (this.animDir == 1)
                        {
                            // Moves on after a new key once the image has fully grown, at
                            // animCounter 2 * moveSpeed in paintGame, or when animHold is -1 after
                            // the image has stayed up more than moveSpeed paints.
                            if ((keysPressed > 0 && !wasHeld && this.animCounter >= this.moveSpeed * 2) ||
                                this.animHold == -1)
                            {
                                this.animHold = 0;
                                if (this.answerCorrect)
                                {
                                    // A correct answer scores the category base plus timeLeft
                                    // times the category number over 5: base 100 with 5000 ms left
                                    // in category 1 gives 100 + 5000 * 2 / 5 = 2100.
                                    this.score +=
                                            bonusBase[currentCategory] + timeLeft * (currentCategory + 1) / 5;
                                }

                                // paintGame now counts animCounter down, shrinking the image from
                                // full size; PHASE_BETWEEN waits for it to fall below 2.
                                this.animCounter = this.moveSpeed * 2 - 1;
                                this.animDir = -1;
                                if (this.answerCorrect)
                                {
                                    this.playSoundIfEnabled(162);
                                }
                                else
                                {
                                    this.strikes++;
                                    this.playSoundIfEnabled(161);
                                }

                                // All remaining lines fall off the bottom before the next step.
                                for (int j = 0; j < this.items.size(); j++)
                                {
                                    this.updateItem((TextRenderer) this.items.elementAt(j), 0);
                                }

                                // After categoryTargets[g] answers the game moves to the next
                                // category; after the third category the game ends.
                                if (this.answeredInCategory >= this.categoryTargets[this.currentCategory])
                                {
                                    if (this.currentCategory < 2)
                                    {
                                        this.selectCategory(this.currentCategory + 1);
                                    }
                                    else
                                    {
                                        this.gameOver = true;
                                    }
                                }
                            }
                        }
                        else if (this.animDir == -1)
                        {
                            // The image is shrinking and the lines are gone, so PHASE_BETWEEN
                            // takes over.
                            this.phase = PHASE_BETWEEN;
                        }
                    }
                    else if (this.mode == MODE_CATEGORY)
                    {
                        this.waitFrames++;
                        // The category label stays until a new key press or more than moveSpeed
                        // frames at rest.
                        if (keysPressed > 0 && !wasHeld || this.waitFrames > this.moveSpeed)
                            this.phase = PHASE_BETWEEN;
                    }
                    else if (keysPressed > 0 && !wasHeld)
                    {
                        loader.endGame();
                        return;
                    }
                }

                // A lifeline hands back control after moveSpeed frames even if its lines are still
                // falling.
                if (frameCounter >= this.moveSpeed && this.mode == MODE_LIFELINE)
                    this.phase = PHASE_ANSWERING;
            }
        }
        else if (phase == PHASE_BETWEEN)
        {
            // Waits for paintGame to shrink the result image below 2, then loads the next
            // question, or with gameOver builds the end screen, or after too many strikes builds
            // the titlePrefix screen.
            if (strikes <= roundLimit)
            {
                if (animCounter < 2)
                {
                    if (!gameOver)
                    {
                        loadQuestion();
                    }
                    else
                    {
                        nextQuestion(false);
                    }
                }
            }
            else
            {
                if (animCounter < 2)
                {
                    nextQuestion(true);
                }
            }

            // Holds the timer at zero between questions.
            this.timeLeft = 0L;
        }

        // Recorded every frame whatever the phase, so the next frame only acts on a newly pressed
        // key.
        if (keysPressed > 0)
        {
            wasHeld = true;
        }
        else
        {
            wasHeld = false;
        }

    }

    /**
     * Draws the game to the canvas
     */
    public void paintGame(Graphics graphics)
    {
        // Any screen other than 2 goes to paintLoading, which itself draws only on screen 7.
        if (model.currentScreen != 2)
        {
            paintLoading(graphics);
            return;
        }

        if (phase == PHASE_ANSWERING || phase == PHASE_ANIMATING || phase == PHASE_BETWEEN)
        {
            // The full background first; buffers, sprites and text go over it.
            graphics.drawImage(boardImage, 0, 0,
                               Graphics.TOP | Graphics.LEFT);
            TextRenderer textrenderer;
            if (this.hasBoard && !this.sharedBoard)
            {
                if (mode != MODE_CORRECT && mode != MODE_WRONG && mode != MODE_END &&
                    mode != MODE_CATEGORY)
                {
                    graphics.drawImage(this.boardImages[0], this.answerX,
                                       this.boardY,
                                       Graphics.TOP | Graphics.LEFT);
                    // Answer g uses buffer 2g+1, or 2g+2 when it is the selected one, at its own
                    // offset.
                    for (int l = 1; l <= 2 * groupCount; l += 2)
                    {
                        if (selectedGroup != (l - 1) / 2)
                            graphics.drawImage(boardImages[l],
                                               answerX, groupOffsets[(l - 1) / 2], Graphics.TOP | Graphics.LEFT);
                        else
                            graphics.drawImage(boardImages[l + 1],
                                               answerX, groupOffsets[(l - 1) / 2], Graphics.TOP | Graphics.LEFT);
                    }
                }
                else
                {
                    textrenderer = (TextRenderer)this.items.
                                   elementAt(0);
                    int j = textrenderer.screenY;
                    // In the result, end and category modes buffer 1 is drawn at the first line's
                    // current y, so it moves with the lines.
                    graphics.drawImage(this.boardImages[1], this.answerX, j,
                                       Graphics.TOP | Graphics.LEFT);
                }
            }
            else if (sharedBoard && mode != MODE_CORRECT && mode != MODE_WRONG &&
                     mode != MODE_END && mode != MODE_CATEGORY)
            {
                graphics.drawImage(this.
                                   boardImages[0], this.answerX,
                                   this.boardY,
                                   Graphics.TOP | Graphics.LEFT);
            }

            int i2;
            // One icon per lifeline left, in up to the 3 slots.
            for (i2 = 0; i2 < lifelinesLeft; i2++)
            {
                graphics.drawImage(lifeImage, slotX[i2], slotY[i2],
                                   Graphics.TOP |
                                   Graphics.LEFT);
            }

            // Strike counts 0 to 2 pick tiles 0 to 2; any higher count draws no tile.
            if (strikes == 0)
            {
                strikeSprite.setTile(0);
                strikeSprite.paintAt(graphics, strikeX, strikeY);
            }
            else if (strikes == 1)
            {
                strikeSprite.setTile(1);
                strikeSprite.paintAt(graphics, strikeX, strikeY);
            }
            else if (strikes == 2)
            {
                strikeSprite.setTile(2);
                strikeSprite.paintAt(graphics, strikeX, strikeY);
            }

            if (this.currentCategory == 0)
            {
                this.categorySprite.setTile(0);
                this.categorySprite.paintAt(graphics, this.categoryX, this.categoryY);
            }
            else if (this.currentCategory == 1)
            {
                this.categorySprite.setTile(1);
                this.categorySprite.paintAt(graphics, this.categoryX, this.categoryY);
            }
            else if (this.currentCategory == 2)
            {
                this.categorySprite.setTile(2);
                this.categorySprite.paintAt(graphics, this.categoryX, this.categoryY);
            }

            // In MODE_CATEGORY the previous answer's result image keeps playing, so a category
            // change does not cut it short.
            if (mode == MODE_CORRECT || (mode == MODE_CATEGORY && this.answerCorrect))
            {
                // animCounter below moveSpeed is a pause with no image, moveSpeed to 2 * moveSpeed
                // - 1 grows the image through a centred clip, and beyond that the whole image
                // shows while animHold counts. With moveSpeed 8 and a 64-pixel-wide image,
                // animCounter 12 clips to 4 * 8 = 32 pixels wide.
                if (this.animCounter < this.moveSpeed)
                {
                    this.animCounter += this.animDir;
                }
                else if (this.animCounter < this.moveSpeed * 2)
                {
                    int w = (this.animCounter - this.moveSpeed) *
                            (this.correctImage.getWidth() / this.moveSpeed);
                    int h = (this.animCounter - this.moveSpeed) *
                            (this.correctImage.getHeight() / this.moveSpeed);
                    this.animCounter += this.animDir;
                    graphics.setClip
                            ((this.getWidth() - w) / 2,
                             (this.getHeight() - h) / 2,
                             w, h);
                    graphics.drawImage(correctImage,
                                       this.getWidth() / 2,
                                       this.getHeight() / 2,
                                       Graphics.VCENTER |
                                       Graphics.HCENTER);
                }
                else
                {
                    graphics.drawImage(correctImage,
                                       this.getWidth() / 2,
                                       this.getHeight() / 2,
                                       Graphics.VCENTER |
                                       Graphics.HCENTER);
                    // Once the image has stayed up more than moveSpeed paints, -1 tells updateGame
                    // to move on without a key.
                    if (this.animHold > this.moveSpeed)
                    {
                        this.animHold = -1;
                    }
                    else
                    {
                        this.animHold++;
                    }
                }
            }
            else if (mode == MODE_WRONG || (mode == MODE_CATEGORY && !this.answerCorrect))
            {
                // Same timing as above, with wrongImage.
                if (this.animCounter < this.moveSpeed)
                {
                    this.animCounter += this.animDir;
                }
                else if (this.animCounter < this.moveSpeed * 2)
                {
                    int w = (this.animCounter - this.moveSpeed) *
                            (this.wrongImage.getWidth() / this.moveSpeed);
                    int h = (this.animCounter - this.moveSpeed) *
                            (this.wrongImage.getHeight() / this.moveSpeed);
                    this.animCounter += this.animDir;
                    graphics.setClip
                            ((this.getWidth() - w) / 2,
                             (this.getHeight() - h) / 2,
                             w, h);
                    graphics.drawImage(wrongImage,
                                       this.getWidth() / 2,
                                       this.getHeight() / 2,
                                       Graphics.VCENTER |
                                       Graphics.HCENTER);
                }
                else
                {
                    graphics.drawImage(wrongImage,
                                       this.getWidth() / 2,
                                       this.getHeight() / 2,
                                       Graphics.VCENTER |
                                       Graphics.HCENTER);
                    if (this.animHold > this.moveSpeed)
                    {
                        this.animHold = -1;
                    }
                    else
                    {
                        this.animHold++;
                    }
                }
            }

            // Resets the clip after the result image narrowed it.
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            // Five score digits from the sprite's tiles, each digitWidth plus 2 pixels apart: 2100
            // gives tiles 0, 2, 1, 0 and 0.
            this.scoreSprite.setTile(this.score / 10000);
            this.scoreSprite.paintAt(graphics, this.scoreX, this.scoreY);
            this.scoreSprite.setTile(this.score % 10000 / 1000);
            this.scoreSprite.paintAt(graphics,
                                     this.scoreX + this.digitWidth + 2,
                                     this.scoreY);
            this.scoreSprite.setTile(this.score % 1000 / 100);
            this.scoreSprite.paintAt(graphics,
                                     this.scoreX + 2 * this.digitWidth + 4,
                                     this.scoreY);
            this.scoreSprite.setTile(this.score % 100 / 10);
            this.scoreSprite.paintAt(graphics,
                                     this.scoreX + 3 * this.digitWidth + 6,
                                     this.scoreY);
            this.scoreSprite.setTile(this.score % 10);
            this.scoreSprite.paintAt(graphics,
                                     this.scoreX + 4 * this.digitWidth + 8,
                                     this.scoreY);

            // The timer shows whole seconds as two digits: 15000 ms gives tiles 1 and 5.
            int i = (int) this.timeLeft;
            this.scoreSprite.setTile(i / 10000);
            this.scoreSprite.paintAt(graphics, this.timerX, this.timerY);
            this.scoreSprite.setTile(i % 10000 / 1000);
            this.scoreSprite.paintAt(graphics,
                                     this.timerX + this.digitWidth + 2,
                                     this.timerY);

            TextRenderer item;
            // Text is limited to the board area; the end image sets its own clip.
            graphics.setClip(this.answerX, this.boardY, this.boardWidth,
                             this.boardHeight);
            if (this.mode == MODE_END && this.gameOver)
            {
                // endImage grows with animCounter from 0 to moveSpeed, then stays at full size.
                if (this.animCounter < this.moveSpeed)
                {
                    int w = this.animCounter *
                            (this.endImage.getWidth() / this.moveSpeed);
                    int h = this.animCounter *
                            (this.endImage.getHeight() / this.moveSpeed);
                    this.animCounter += this.animDir;
                    graphics.setClip
                            ((this.getWidth() - w) / 2,
                             (this.getHeight() - h) / 2,
                             w, h);
                    graphics.drawImage(endImage,
                                       this.getWidth() / 2,
                                       this.getHeight() / 2,
                                       Graphics.VCENTER |
                                       Graphics.HCENTER);
                }
                else
                {
                    graphics.drawImage(endImage,
                                       this.getWidth() / 2,
                                       this.getHeight() / 2,
                                       Graphics.VCENTER |
                                       Graphics.HCENTER);
                }
            }
            else if (!this.hasBoard && !this.sharedBoard)
            {
                // Without board buffers every line is painted directly.
                for (int i3 = 0; i3 < items.size(); i3++)
                {
                    item = (TextRenderer)items.elementAt(i3);
                    item.paint(graphics);
                }
            }
            else if (this.sharedBoard)
            {
                if (this.mode != MODE_END)
                {
                    // With a shared buffer the question is in the buffer and the answer lines are
                    // painted directly; in MODE_END only the first item is painted.
                    for (int j3 = this.groupStart[0]; j3 < this.items.size();
                         j3++)
                    {
                        item = (TextRenderer)items.elementAt(j3);
                        item.paint(graphics);
                    }
                }
                else
                {
                    item = (TextRenderer)this.items.elementAt(0);
                    item.paint(graphics);
                }
            }

            graphics.setClip(0, 0, this.getWidth(), this.getHeight());

        }

    }
}
