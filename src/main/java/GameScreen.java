/*
 * Runs a 128x128 Nokia full-screen shooter from one class. A thread started by startThread
 * repeatedly calls updateState, repaints, and then waits out the rest of a 65 ms frame. The byte
 * state selects both the logic branch in updateState and the drawing branch in paint. It moves
 * through password entry, splash, intro, main menu, craft selection, level loading, play, pause
 * and the info screens. Key callbacks mostly set flags in keyStates and lastKeyCode, and the
 * update and paint branches consume them with clearKeys. Images are unpacked from a resource file
 * at construction, and settings persist as a six-byte record store entry.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas and game loop in one object. It implements Runnable so startThread can run it on its own
 * thread, and it keeps most game-wide state in static fields that the loop, paint and key
 * callbacks all share.
 */
public class GameScreen extends FullCanvas implements Runnable {

    /**
     * Handle of the loop thread; each startThread call replaces it with a new thread.
     */
    private volatile Thread thread = null;
    public synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }
    /**
     * Bonus level chosen from the code typed during STATE_PASSWORD: 0 none, 1 prefix match, 2 full
     * match. drawBackground uses it to pick the badge image.
     */
    static byte bonusTier = 0;
    /**
     * Loop flag for run; it is cleared only when the player confirms exit.
     */
    private static boolean running = true;
    private static int counter = 0;
    /**
     * Starting a game from the selection screen and restarting after game over both set this to 1
     * before loading.
     */
    public static int levelNumber = 6;
    /**
     * Logical screen size; the constructor fixes both dimensions at 128 instead of reading the
     * canvas size.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Current mode, one of the STATE_ constants or -1, which paint draws as a plain white screen.
     * The constructor sets it to STATE_PASSWORD.
     */
    static byte state = -1;
    static boolean bossDefeated = false;
    private final GameMIDlet midlet;

    /**
     * Pressed flags indexed by action: 0 up, 1 down, 2 left, 3 right (the KEY_ constants), 4 fire,
     * 5 left soft or select, 6 right soft. An entry is 1 once pressed and stays set until
     * clearKeys zeroes all of them.
     */
    static byte[] keyStates = new byte[8];
    /**
     * Action index of the latest press, or -50 when none is recorded.
     */
    static byte lastKeyIndex = -50;
    /**
     * Main menu cursor over MainMenuItems entries; index 1 is the sound toggle.
     */
    static int menuIndex = 0;
    static int pageOffset = 0;
    /**
     * 1 means on. It is stored as byte 5 of the settings record.
     */
    static byte soundOn = 1; //0 off
    /**
     * Number of text lines scrolled past in drawPagedMenu. It moves by five lines per page and
     * resets to 0 whenever a main menu choice opens a screen.
     */
    static int scrollOffset = 0;
    /**
     * Set by drawPagedMenu when the last line of the text fits in the window, which blocks further
     * paging down.
     */
    static boolean lastPage;
    /**
     * While true, keyPressed drops every press. It is set when the splash starts and cleared by
     * the intro, the menu's start item and the stage clear screen.
     */
    static boolean inputLocked = false;
    static final int keyFire = 6;
    /**
     * Raw code of the last press, with -50 meaning none pending. The password entry and the
     * back-key checks read it directly instead of keyStates.
     */
    static int lastKeyCode = -50;
    /**
     * Pause menu cursor. -1 means no pause menu is open, and the exit dialog and info screens use
     * this to decide whether going back leads to the main menu or the pause menu.
     */
    static int submenuIndex = -1;
    /**
     * Default font height in pixels, used as the line step for text.
     */
    static short rowHeight;
    static final int LEFT_LIMIT = 20;
    static final int STEP_SIZE = 24;
    static final int ROW_HEIGHT = 17;
    static String[] menuTexts;

    static long frameStart;
    static long frameEnd;
    /**
     * Frame budget in milliseconds used by run.
     */
    static long frameInterval = 65;
    Image[] bgImages;
    Player player;
    StageScene stage;
    Image[] menuImages;
    static final int PAGE_MENU_COUNT = 5;
    Image[] pauseMenuImages;
    Image soundOnImage;
    Image soundOffImage;
    Image pauseImage;
    /**
     * Digits typed on the first screen; STATE_PASSWORD builds it and nulls it once checked.
     */
    String passwordInput = "";
    /**
     * About-screen text; each '^' separates lines for drawPagedMenu.
     */
    static String gameInfoText = "游戏名:阿帕奇2008^"
            + "发行商:北辰互动^"
            + "网站:www.beichen.example^"
            + "客服:000-00000000^"
            + "Email:service@beichen.example^"
            + "内容提供: Kestrel Studio^"
            + "主页:www.kestrel.example";
    /**
     * Help-screen text in the same '^'-separated line format.
     */
    static final String storyText = "游戏介绍:^"
            + "邪恶的M国恐怖分子^"
            + "正在秘密研制3部危^"
            + "险的设备，企图对邻^"
            + "国N国实行恐怖军事^"
            + "行动。N国通过间谍^"
            + "卫星侦测到了他们的^"
            + "阴谋，决定采用秘密^"
            + "军事行动去破坏他们^"
            + "将要竣工的工程。身^"
            + "为空中特种部队的精^"
            + "英，你必须驾驶着蓝^"
            + "色的雷，冲破重重障^"
            + "碍，去执行这项危险^"
            + "的任务。^^"
            + "按键功能:^"
            + "选择确认: 左软键,^"
            + "中键,5^"
            + "向上移动: 2,上键^"
            + "向下移动: 8,下键^"
            + "向左移动: 4,左键^"
            + "向右移动: 6,右键^"
            + "暂 停: 左右软键^"
            + "必杀技: 5键";
    Graphics graphics;
    Image splashImage;
    //background music in Nokia tone format
    byte[] musicData = new byte[]{
        2, 74, 58, 64, 4, 1, -1, 32, -94, 44, 73, 24, 16, -127, 24, 16,
        -126, -120, -79, 36, 96, 66, 4, 96, 66, 10, 34, -60, -111, -127, 8, 40,
        -117, 16, 106, 4, 32, 114, 4, 32, -94, 44, 73, 24, 16, -127, 24, 16,
        -126, -120, -79, 36, 96, 66, 10, 34, -60, -111, -127, 8, 17, -127, 8, 40,
        -117, 18, 70, 4, 32, 70, 4, 32, -94, 44, 73, 24, 16, -126, -120, -79,
        6, -96, 66, 7, 32, 66, 10, 34, -60, -111, -127, 8, 17, -127, 8, 40,
        -117, 18, 70, 4, 32, -94, 44, 73, 24, 16, -127, 24, 16, -126, -120, -79,
        36, 96, 66, 4, 96, 66, 10, 34, -60, -111, -127, 8, 40, -117, 16, 106,
        4, 32, 114, 4, 32, -94, 44, 73, 24, 16, -127, 24, 16, -126, -120, -79,
        36, 96, 66, 10, 34, -60, -111, -127, 8, 17, -127, 8, 40, -117, 18, 70,
        4, 32, 70, 4, 32, -94, 44, 73, 24, 16, -126, -120, -79, 6, -96, 66,
        7, 32, 66, 10, 34, -60, -111, -127, 8, 17, -127, 8, 40, -117, 18, 70,
        4, 32, 69, -118, 40, -126, 108, 38, -62, -116, 38, -110, -56, 38, -62, 108,
        44, -62, 108, 73, -74, 17, 98, -118, 32, -101, 9, -80, -93, 9, -79, 38,
        -40, 69, -118, 44, -126, 108, 38, -62, -52, 38, -60, -101, 98, -119, -79, 36,
        -32, 66, 4, -32, 66, 10, 38, -60, -109, -127, 8, 40, -101, 18, 78,
        4, 32, -94, 108, 73, 56, 16, -127, 56, 16, -126, -119, -79, 36, -32,
        66, 10, 38, -60, -109, -127, 8, 40, -93, 18, 82, 4, 32, 82, 4,
        32, -94, -116, 73, 72, 16, -127, 72, 16, -126, -118, 49, 37, 32, 66,
        10, 40, -60, -108, -127, 8, 20, -127, 8, 40, -93, 18, 82, 4, 32,
        82, 4, 32, -94, -116, 72, 0
    };
    /**
     * Tone player built from musicData by playSound. Every play and stop call on it sits in a try
     * block whose exception is ignored.
     */
    Sound music;
    Image blueImage, crImage;

    InputStream stream = null;
    /**
     * Frame counter for the timed states; each of them counts its own span from this field.
     */
    int stateTimer = 0;
    //game state definitions
    static final byte STATE_PLAYING = 0;
    static final byte STATE_EXIT_DIALOG = 1;
    static final byte STATE_MAIN_MENU = 2;
    static final byte STATE_PAUSED = 3;
    static final byte STATE_LOADING = 4;
    static final byte STATE_STAGE_CLEAR = 5;
    static final byte STATE_INTRO = 6;
    static final byte STATE_LEVEL_START = 9;
    static final byte STATE_TRIAL_END = 10;
    static final byte STATE_HELP = 11;
    static final byte STATE_ABOUT = 12;
    static final byte STATE_SPLASH = 20;
    static final byte STATE_SCORE = 21;
    static final byte STATE_PREGAME = 22;
    static final byte STATE_ROAD = 23;
    static final byte STATE_PASSWORD = 24;
    //key event definitions
    static final int KEY_NUM8 = 1;
    static final int KEY_NUM4 = 2;
    static final int KEY_NUM2 = 0;
    static final int KEY_NUM6 = 3;
    /**
     * Action index computed by keyPressed and keyReleased; -50 means the key has no mapping.
     */
    static byte keyAction = 0;
    /**
     * Craft highlighted on the selection screen, 0 or 1, and passed to player.setMode.
     */
    static byte playerChoice = 0;
    /**
     * Best score, capped at 99999 so saveSettings can store it as five decimal digits.
     */
    static int highScore = 0;

    /**
     * Frame counter driving drawTextWithBlink.
     */
    static byte blinkPhase = 0;
    static byte textBlinkTick = 0;
    /**
     * Vertical offset of the tiled map, kept in [0, image height) by the modulo in drawBackground
     * and updatePregame.
     */
    int scrollY = 0;
    /**
     * Pixels the map moves per frame; painting the main menu forces it to 1.
     */
    int scrollSpeed = 2;
    Image bonusImage;

    static int animFrame = 0; //blink counter for the menu arrows
    /**
     * Toggled on every updatePregame frame so the rotor images alternate.
     */
    static boolean flipFrame;
    //===========pregame data section
    static boolean arrived = false;
    /**
     * Set when the chosen craft reaches x 60. After that, the left soft key leads to STATE_ROAD.
     */
    static boolean engaged = false;
    /**
     * Set when the right soft key cancels a pick, so the chosen craft slides back to its start.
     */
    static boolean returning = false;
    /**
     * Craft positions on the selection screen; loadGameImages resets them.
     */
    static int craft0X, craft1X;
    static int craft0Y, craft1Y;
    /**
     * Counts 0 to 11; the highlighted craft's name shows during the first 6 counts, which makes it
     * blink.
     */
    static int nameBlinkFrame;
    /**
     * Frames counted toward the next demo bomb on the selection screen. It starts at 120, so the
     * first bomb comes sooner than the later ones.
     */
    static int demoTimer = 120;
    /**
     * Craft being moved, or -1 when none. playerChoice, by contrast, is only the highlight.
     */
    static int selectedCraft = -1;

    public Image roadImage;
    public Image nameImage0;
    public Image nameImage1;

    static byte lastMode = 0;
    /**
     * Written by pauseMusic and resumeMusic from the platform callbacks and read by the loop
     * thread, hence volatile. While it is set, run skips all frame work.
     */
    static volatile boolean soundPaused = false;

    /**
     * Paces frames to frameInterval. Each turn sleeps 5 ms, updates, paints, and then waits for
     * the remainder of the budget; a turn that took 40 ms, for example, waits 25 ms. A turn that
     * overruns goes straight on to the next one.
     */
    public void run() {
        try {
            while (running) {
                // While the app is hidden, no updates or paints run until resumeMusic clears the
                // flag.
                if (soundPaused) {
                    continue;
                }
                frameStart = System.currentTimeMillis();
                Thread.sleep(5);
                updateState();
                repaint();
                // Blocks until the pending paint has run, so updateState and paint do not overlap
                // within one turn.
                serviceRepaints();
                frameEnd = System.currentTimeMillis();
                // frameStart is reused to hold how long this turn took.
                frameStart = frameEnd - frameStart;
                if (frameStart >= frameInterval) {
                    continue;
                }
                synchronized (this) {
                    // Object.wait must be called while holding this object's monitor, hence the
                    // synchronized block.
                    this.wait(frameInterval - frameStart);
                }
            }
        }
        catch (Exception e) {
            // Any exception in a turn, including interruption of the wait, ends the application.
            midlet.destroyApp(true);
        }
    }

    //=============methods
    public GameScreen( GameMIDlet midlet ) {

        //Preload Resources at the begining
        loadResourceFile("/logo/logo.nbp");
        // The images below are decoded with getImage, which needs the table from loadResourceFile;
        // that table is dropped by releaseResourceFile once they are all fetched.
        bgImages = new Image[4];
        bgImages[3] = getImage("ld.png");
        // Slot 1 of both menu arrays is left empty because drawMenu shows the sound on/off image
        // at index 1.
        menuImages = new Image[6];
        pauseMenuImages = new Image[5];
        menuImages[0] = getImage("start.png");
        menuImages[2] = getImage("high.png");
        menuImages[3] = getImage("help.png");
        menuImages[4] = getImage("about.png");
        menuImages[5] = getImage("exit.png");
        pauseMenuImages[0] = getImage("resume.png");
        // The pause menu reuses the main menu's score and exit images. Its order is resume, sound,
        // score, exit, back to menu, matching the cases in STATE_PAUSED.
        pauseMenuImages[2] = menuImages[2];
        pauseMenuImages[3] = menuImages[5];
        pauseMenuImages[4] = getImage("menu1.png");
        soundOnImage = getImage("on.png");
        soundOffImage = getImage("off.png");
        pauseImage = getImage("pause.png");
        bgImages[1] = getImage("leftPoint.png");
        bgImages[2] = getImage("rightPoint.png");

        releaseResourceFile();
        this.midlet = midlet;
        rowHeight = ( short ) Font.getDefaultFont().getHeight();
        // Layout arithmetic throughout this class assumes these 128x128 values.
        screenHeight = 128;
        screenWidth = 128;

        // Shown behind the password screen until STATE_PASSWORD replaces it with the splash image.
        splashImage = loadImage("/logo/china_mobile.png");
        // Startup then runs password, splash, intro and main menu in that order.
        state = STATE_PASSWORD;
        loadSettings();
    }

    /**
     * Builds the background images and the StageScene, returning false if either throws. It runs
     * in STATE_SPLASH, before initPlayer, which needs the stage.
     */
    boolean initStage()
    {
        try
        {
            prepareBackground();
            stage   =   new StageScene( this );
            return true;
        }
        catch ( Exception e ) { return false; }
    }

    /**
     * Creates the music and the Player, then links player and stage to each other. The stage must
     * already exist from initStage, or the link throws and this returns false.
     */
    boolean initPlayer()
    {
        try
        {
            playSound();
            player = new Player( this );
            player.stage = stage;
            stage.player    =   player;
            // Reclaims memory after the large object creations above.
            System.gc();
            Thread.yield();
            return true;
        }
        catch ( Exception e ) { return false; }
    }

    void restartPlayer() { player.resetPosition(); }

    /**
     * Loads the map for levelNumber into the stage. Failures are ignored, and the state machine
     * still moves on to STATE_LEVEL_START.
     */
    void loadLevel() {
        try
        {
            //loads world data for current level
            stage.loadLevel( levelNumber );
        }
        catch ( Exception e ) { }

    }
    /**
     * Rebuilds the tone player from musicData and starts it only when sound is on; errors are
     * ignored.
     */
    void playSound()
    {
        try
        {
            music = new Sound( musicData, Sound.FORMAT_TONE );
            if ( soundOn == 1 )
                music.play( 0 );
        }
        catch ( Exception e ) { }
    }

    /**
     * Uses the stage's own background when a stage with one exists. Otherwise it loads a map
     * picked by MathUtil.randomInt(2, 3). The title overlay images are reloaded either way, and
     * painting the main menu calls this whenever loading has freed bgImages[0].
     */
    void prepareBackground()
    {
        if ( stage != null && stage.background != null )
            bgImages[0] = stage.background;
        else
        {
            bgImages[0] = loadImage( "/map/Level" + MathUtil.randomInt( 2, 3 ) + ".png" );
        }
        blueImage = loadImage( "/logo/blue.png" );
        crImage = loadImage( "/logo/cr.png" );
    }

    /**
     * Returns a blank 2x2 image instead of throwing, so callers always get an image to draw.
     */
    public Image loadImage( String path ) {
        try {
            return Image.createImage( path );
        } catch ( Exception e ) {
            return Image.createImage( 2, 2 );
        }
    }

    /**
     * Opens the pause menu with the cursor on resume (index 0), but only from play; in other
     * states nothing changes.
     */
    void pauseGame() {
        if ( state == STATE_PLAYING ) {
            submenuIndex = 0;
            state = STATE_PAUSED;
        } else if ( state == STATE_LOADING ) {
            Thread.yield();
        }
    }

    /**
     * One logic step for the current state, called once per loop turn from run. Most branches act
     * on keyStates and end with clearKeys, so a press is handled by one step and then discarded.
     */
    void updateState() {

        switch ( state ) {
        case STATE_PLAYING:
            // Fire and direction flags are left for stage.update; only the soft keys (indices 5
            // and 6) leave this branch.
            if ( keyStates[5] < 1 && keyStates[6] < 1 ) {
                stage.update();
                break;
            }
            //soft keys pause the game, or after game over restart or return to the menu
            if ( player.gameOver ) {
                // After game over, left soft restarts at level 1 with the current craft, and right
                // soft unloads the stage and shows the main menu.
                if ( keyStates[5] >= 1 ) {
                    state = STATE_LOADING;
                    levelNumber = 1;
                    player.resetPosition();
                    player.reset();
                    player.setMode( playerChoice );
                } else {
                    submenuIndex = -1;
                    stage.unloadStage();
                    state = STATE_MAIN_MENU;
                }
            } else {
                // Either soft key pauses a running game.
                pauseGame();
            }
            clearKeys();
            break;
        case STATE_EXIT_DIALOG:
            //dialog that asks if player wants to exit the game
            if ( keyStates[6] >= 1 ) {
                // submenuIndex below 0 means the dialog was opened from the main menu.
                state = ( submenuIndex < 0 ) ? STATE_MAIN_MENU : STATE_PAUSED;
            } else if ( keyStates[5] >= 1 ) {
                // Confirming exit destroys the app and clears the loop flag, so run stops after
                // this turn.
                midlet.destroyApp( true );
                running = false;
            }
            clearKeys();
            break;
        case STATE_MAIN_MENU:
            // Left soft or select runs the item under the cursor.
            if ( keyStates[5] >= 1 ) {
                switch ( menuIndex ) {
                case 0:
                    // Start resets the player, loads the selection screen images and goes to craft
                    // selection.
                    state = STATE_PREGAME;
                    bonusImage = null;
                    player.reset();
                    player.setMode( playerChoice );
                    loadGameImages();
                    inputLocked = false;
                    break;
                case 1:
                    // Toggles sound, starts or stops the music to match, and saves the new
                    // setting.
                    if ( soundOn == 1 ) {
                        soundOn = 0;
                    } else {
                        soundOn = 1;
                    }
                    if ( soundOn == 1 ) {
                        try {
                            music.play( 0 );
                        } catch ( Exception e2 ) {
                        }
                    }
                    if ( soundOn == 0 ) {
                        try {
                            music.stop();
                        } catch ( Exception e1 ) {
                        }
                    }
                    saveSettings();
                    break;
                case 2:
                    // The score screen first folds the last game's score into highScore, capped at
                    // 99999 to fit the five-digit record.
                    state = STATE_SCORE;
                    if ( player.score > highScore ) {
                        highScore = player.score;
                        if ( highScore > 99999 ) {
                            highScore = 99999;
                        }
                        saveSettings();
                    }
                    break;
                case 3:
                    state = STATE_HELP;
                    break;
                case 4:
                    state = STATE_ABOUT;
                    break;
                case 5:
                    state = STATE_EXIT_DIALOG;
                    break;
                }
                // Every screen opened from here starts its text at the top.
                scrollOffset = 0;
                clearKeys();
            } else if ( keyStates[KEY_NUM2] == 1 || keyStates[KEY_NUM4] == 1 ) {
                // Up or left steps back with wraparound: from 0, (0 + 6 - 1) % 6 gives 5, the exit
                // item.
                menuIndex = ( menuIndex + MainMenuItems - 1 ) % MainMenuItems;
            } else if ( keyStates[KEY_NUM8] == 1 || keyStates[KEY_NUM6] == 1 ) {
                // Down or right steps forward; from 5, 6 % 6 gives 0.
                menuIndex = ( menuIndex + 1 ) % MainMenuItems;
            }

            clearKeys();

            break;
        case STATE_PAUSED:
            // Right soft resumes play directly.
            if ( keyStates[6] >= 1 ) {
                submenuIndex = -1;
                clearKeys();
                state = STATE_PLAYING;
                break;
            }
            if ( keyStates[5] >= 1 ) {
                //pause menu actions
                switch ( submenuIndex ) {
                case 0:
                    submenuIndex = -1;
                    state = STATE_PLAYING;
                    break;
                case 1:
                    if ( soundOn == 1 ) {
                        soundOn = 0;
                    } else {
                        soundOn = 1;
                    }
                    if ( soundOn == 1 ) {
                        try {
                            music.play( 0 );
                        } catch ( Exception e3 ) {
                        }
                    }
                    if ( soundOn == 0 ) {
                        try {
                            music.stop();
                        } catch ( Exception e4 ) {
                        }
                    }
                    saveSettings();

                    break;
                case 2:
                    state = STATE_SCORE;
                    if ( player.score > highScore ) {
                        highScore = player.score;
                        if ( highScore > 99999 ) {
                            highScore = 99999;
                        }
                        saveSettings();
                    }
                    break;
                case 3:
                    state = STATE_EXIT_DIALOG;
                    break;
                case 4:
                    // Back to menu unloads the stage, and -1 records that no pause menu is open.
                    submenuIndex = -1;
                    stage.unloadStage();
                    state = STATE_MAIN_MENU;
                    break;
                }
            } else if ( keyStates[KEY_NUM2] == 1 || keyStates[KEY_NUM4] == 1 ) {
                // Same wraparound as the main menu, over the five pause items.
                submenuIndex = ( submenuIndex + PAGE_MENU_COUNT - 1 ) % PAGE_MENU_COUNT;
            } else if ( keyStates[KEY_NUM8] == 1 || keyStates[KEY_NUM6] == 1 ) {
                submenuIndex = ( submenuIndex + 1 ) % PAGE_MENU_COUNT;
            }

            clearKeys();
            break;
        case STATE_LOADING:
            //frees menu resources and loads the current level
            bgImages[0] = null;
            blueImage = null;
            crImage = null;
            releaseGameImages();
            System.gc();
            // The player is repositioned before the map loads, and the state moves on even if
            // loading failed.
            restartPlayer();
            loadLevel();
            clearKeys();
            System.gc();
            Thread.yield();
            state = STATE_LEVEL_START;
            break;
        case STATE_STAGE_CLEAR:
            if ( keyStates[5] >= 1 ) {
                //loads next level
                state = STATE_LOADING;
                // The next level is requested, but any level of 2 or more ends the trial instead.
                // From level 1 this always leads to STATE_TRIAL_END with the level reset to 1.
                levelNumber = levelNumber + 1;
                if ( player.score > highScore ) {
                    highScore = player.score;
                    if ( highScore > 99999 ) {
                        highScore = 99999;
                    }
                    saveSettings();
                }
                if ( levelNumber >= 2 ) {
                    state = STATE_TRIAL_END;
                    levelNumber = 1;
                    inputLocked = false;
                    player.reset();
                    stateTimer = 0;
                }
            }
            clearKeys();

            break;

        case STATE_INTRO:
            //initializes the player after a delay then shows the main menu
            if ( ( ++stateTimer ) > 10 ) {
                splashImage = null;
                System.gc();
                initPlayer();
                state = STATE_MAIN_MENU;
                try {
                    if ( soundOn == 1 ) {
                        music.play( 0 );
                    }
                } catch ( Exception e ) {
                }
                inputLocked = false;
            }
            break;
        case STATE_LEVEL_START:
            // One-frame bridge into play. It starts the level for the player, runs one stage
            // update so the first painted frame is ready, and frees the menu backgrounds.
            state = STATE_PLAYING;
            player.beginLevel();
            stage.update();
            bgImages[0] = null;
            blueImage = null;
            crImage = null;
            System.gc();
            Thread.yield();
            break;
        case STATE_TRIAL_END:
            // The notice cannot be dismissed during its first 50 frames.
            if ( ( ++stateTimer ) > 50 ) {
                if ( keyStates[5] >= 1 ) {
                    state = STATE_MAIN_MENU;
                    menuIndex = 0;
                    stateTimer = 0;
                    clearKeys();
                }
                // Right soft, read as raw code -7, leaves for the main menu or pause menu, again
                // chosen by submenuIndex.
                if ( lastKeyCode == -7 ) {
                    state = ( submenuIndex < 0 ) ? STATE_MAIN_MENU : STATE_PAUSED;
                    lastKeyCode = -1;
                    clearKeys();
                }
            }
            break;
        case STATE_HELP:
        case STATE_ABOUT:
        case STATE_SCORE:
            // These screens read only the raw right soft code to leave; their paging keys are
            // handled by drawPagedMenu during paint.
            if ( lastKeyCode == -7 ) {
                state = ( submenuIndex < 0 ) ? STATE_MAIN_MENU : STATE_PAUSED;
                lastKeyCode = -1;
                clearKeys();
            }
            break;
        case STATE_SPLASH:
            //initializes the stage scene after a delay
            if ( ( ++stateTimer ) > 10 ) {
                state = STATE_INTRO;
                stateTimer = 0;
                initStage();
            }
            break;
        case STATE_PREGAME:
            // Input is ignored until both crafts have risen into place.
            if ( arrived ) {
                if ( keyStates[5] >= 1 ) {
                    // The first left soft press picks the highlighted craft; once it has reached
                    // its spot, a second press takes off.
                    if ( selectedCraft > -1 && engaged ) {
                        state = STATE_ROAD;
                    } else {
                        selectedCraft = playerChoice;
                    }
                } else if ( keyStates[6] >= 1 ) {
                    // Right soft cancels a pick and sends the craft home, or goes back to the main
                    // menu when nothing is picked.
                    if ( selectedCraft > -1 ) {
                        engaged = false;
                        returning = true;
                    } else {
                        state = STATE_MAIN_MENU;
                    }
                }
                // The highlight moves only while nothing is picked, and setMode runs only when the
                // choice actually changes.
                if ( selectedCraft < 0 ) {
                    if ( keyStates[KEY_NUM4] == 1 ) {
                        if ( playerChoice != 0 ) {
                            player.setMode( 0 );
                        }
                        playerChoice = 0;
                    } else if ( keyStates[KEY_NUM6] == 1 ) {
                        if ( playerChoice != 1 ) {
                            player.setMode( 1 );
                        }
                        playerChoice = 1;
                    }
                }
            }
            clearKeys();
            break;
        case STATE_ROAD:
            // Take-off: the chosen craft climbs 6 pixels a frame. From y 67 it passes -30 after 17
            // frames, and then level 1 starts loading.
            player.posY -= 6;
            if ( player.posY < -30 ) {
                state = STATE_LOADING;
                levelNumber = 1;
                player.resetPosition();
                player.reset();
                player.setMode( playerChoice );
            }
            break;
        case STATE_PASSWORD:
            // Appends the most recent press since the last step; any non-digit key adds "N".
            if ( lastKeyCode != -50 ) {
                passwordInput += digitToString( lastKeyCode );
                lastKeyCode = -50;
            }
            // After 41 frames the code is judged, and the splash starts with input locked until
            // the intro ends.
            if ( ( ++stateTimer ) > 40 ) {
                splashImage = loadImage( "/logo/sp.png" );
                state = STATE_SPLASH;
                stateTimer = 0;
                inputLocked = true;
                // A full match of the fixed eight-character code gives tier 2, and a match of only
                // its first four characters gives tier 1.
                if ( passwordInput.equals( "20080808" ) ) {
                    bonusTier = 2;
                } else {
                    if ( passwordInput.startsWith( "2008" ) ) {
                        bonusTier = 1;
                    } else {
                        bonusTier = 0;
                    }
                }
                // The state has already moved on and input is locked, so nothing appends to this
                // afterwards.
                passwordInput = null;
            }

            clearKeys();
            break;
        default:
            //unrecognized state
            break;

        }

    }

    /**
     * Zeroes all eight action flags and the last index; the update branches call this to consume
     * input.
     */
    static void clearKeys()
    {
        for ( int i = 0; i < 8; i++ )
            keyStates[i] = 0;
        lastKeyIndex = -50;
    }

    /**
     * Maps codes 48 to 57, the character codes of '0' to '9' and the values of Canvas.KEY_NUM0 to
     * KEY_NUM9, to their digit. Every other code, including the negative ones, gives "N".
     */
    String digitToString( int code )
    {
        switch ( code )
        {
        case 48: return "0";
        case 49: return "1";
        case 50: return "2";
        case 51: return "3";
        case 52: return "4";
        case 53: return "5";
        case 54: return "6";
        case 55: return "7";
        case 56: return "8";
        case 57: return "9";
        default: return "N";
        }
    }

    /**
     * Turns a raw key code into an action index and sets its flag. While inputLocked is set
     * nothing is recorded at all, not even lastKeyCode.
     */
    protected void keyPressed( int keyCode ) {
        if ( inputLocked )
        {
            return;
        }
        keyAction = -50;
        lastKeyCode = keyCode;
        switch ( keyCode )
        {
        case -7:
            keyAction = 6;//right soft key
            break;
        case -6:
            keyAction = 5;//left soft key
            break;
        // The centre key means fire in play and select elsewhere, so menu code only has to check
        // index 5.
        case -5:
            lastKeyIndex = -50;
            if ( state == STATE_PLAYING )
            {
                keyAction = 4;//fire
                break;
            }
            keyAction = 5;//select
            break;
        // A direction key and its number key map to the same action, so 2/4/6/8 and the arrows
        // behave alike.
        case -4:case Canvas.KEY_NUM6:
            keyAction = KEY_NUM6;
            break;
        case -3:case Canvas.KEY_NUM4:
            keyAction = KEY_NUM4;
            break;
        case -2:case Canvas.KEY_NUM8:
            keyAction = KEY_NUM8;
            break;
        case -1:case Canvas.KEY_NUM2:
            keyAction = KEY_NUM2;
            break;
        case Canvas.KEY_NUM5:
            lastKeyIndex = -50;
            if ( state == STATE_PLAYING )
            {
                keyAction = 4;//fire
                // In play, key 5 also fires the special attack immediately, from the key event
                // thread.
                stage.useBomb();
                break;
            }
            keyAction = 5;//select
            break;

        }//switch

        // Keys with no mapping leave -50 here and change no flag.
        if ( keyAction > -50 )
        {
            keyStates[keyAction] = 1;
            lastKeyIndex = keyAction;
        }
    }

    /**
     * Releasing a direction clears its flag only in play, where directions are held for continuous
     * movement. In other states the flags stay until an update step calls clearKeys.
     */
    protected void keyReleased( int keyCode ) {
        keyAction = -50;
        switch ( keyCode )
        {
        // The centre key's release computes an action but changes no flag.
        case -5:
            lastKeyIndex = -50;
            if ( state == STATE_PLAYING )
            {
                keyAction = 4;
                break;
            }
            keyAction = 5;
            break;
        case -4:case Canvas.KEY_NUM6:
            keyAction = KEY_NUM6;
            if ( state == STATE_PLAYING ) keyStates[keyAction] = 0;
            break;
        case -3:case Canvas.KEY_NUM4:
            keyAction = KEY_NUM4;
            if ( state == STATE_PLAYING ) keyStates[keyAction] = 0;
            break;
        case -2:case Canvas.KEY_NUM8:
            keyAction = KEY_NUM8;
            if ( state == STATE_PLAYING ) keyStates[keyAction] = 0;
            break;
        case -1:case Canvas.KEY_NUM2:
            keyAction = KEY_NUM2;
            if ( state == STATE_PLAYING ) keyStates[keyAction] = 0;
            break;

        }//switch
    }

    //============paint methods
    public void paint( Graphics g ) {
        // The Graphics is kept in a field so the draw helpers and updatePregame can use it; it is
        // valid only during this paint call.
        graphics = g;


        switch ( state ) {
        case -1:
            drawBackground( -1 );
            break;
        case STATE_PLAYING:
            stage.render( g );
            break;
        case STATE_EXIT_DIALOG:
        case STATE_PAUSED:
        {
            if ( state == STATE_EXIT_DIALOG && submenuIndex < 0 ) drawBackground( 1 );
            else
            {
                stage.render( g );
            }
            if ( state == STATE_EXIT_DIALOG )
            {
                drawBackground( 0 );
                drawText( "退出游戏吗？", 0, 40, 0xffe45f, -1, Graphics.TOP | Graphics.HCENTER );
                drawText( "是       否", 0, 40 + rowHeight + 20, 0xffe45f, -1, Graphics.TOP | Graphics.HCENTER );
            }
            else
            {
                // The pause menu draws the frozen game frame with the pause title and the current
                // item on top.
                g.drawImage( pauseImage, ( screenWidth - pauseImage.getWidth() ) / 2, 45, Graphics.TOP | Graphics.LEFT );
                drawMenu( 65, submenuIndex, 0xfefefe );
            }
            break;
        }
        case STATE_MAIN_MENU:
        {
            scrollSpeed = 1;
            // Loading and level start free bgImages[0], so returning to the menu rebuilds it here.
            if ( bgImages[0] == null )
            {
                prepareBackground();
            }

            drawBackground( 2 );
            drawMenu( 65, menuIndex, 0xffe45f );
            break;
        }
        case STATE_LOADING:
            drawBackground( 0 );
            g.drawImage( bgImages[3], ( screenWidth - bgImages[3].getWidth() ) / 2, 112, Graphics.TOP | Graphics.LEFT );
            break;
        case STATE_STAGE_CLEAR:
        {
            drawBackground( 0 );
            inputLocked = false;
            // Stage clear summary: level number, score, and a blinking prompt whose wording
            // depends on whether levelNumber + 1 is below 7.
            drawText( "第 " + levelNumber + " 关", 10, 35, 0xffe45f, -1, Graphics.TOP | Graphics.HCENTER );
            drawText( "得分: " + player.score, 10, 50, 0xffe45f, -1, Graphics.TOP | Graphics.HCENTER );
            if ( levelNumber + 1 < 7 ) drawTextWithBlink( "开始下一关", 105, 0 );
            else drawTextWithBlink( "继续", 105, 0 );
            break;
        }
        case STATE_INTRO:
            drawBackground( -1 );
            g.setColor( 114, 9, 34 );
            g.drawString( "Kestrel Studio", ( screenWidth - Font.getDefaultFont().stringWidth( "Kestrel Studio" ) ) / 2, 55, Graphics.TOP | Graphics.LEFT );
            g.drawImage( bgImages[3], ( screenWidth - bgImages[3].getWidth() ) / 2, 112, Graphics.TOP | Graphics.LEFT );
            break;
        case STATE_HELP:
        {
            drawBackground( 0 );
            drawPagedMenu( storyText, 0xffe45f );
            break;
        }
        case STATE_ABOUT:
        {
            drawBackground( 0 );
            drawPagedMenu( gameInfoText, 0xffe45f );
            break;
        }
        case STATE_LEVEL_START:
        {
            drawBackground( 0 );
            break;
        }
        case STATE_SCORE:
        {
            drawBackground( 0 );
            drawPagedMenu( "最高分数:^" + highScore, 0xffe45f );

            break;
        }
        case STATE_TRIAL_END:
        {
            drawBackground( 0 );
            drawPagedMenu( "感谢您对Kestrel的^支持,此版为体验^版本，如果您想^继续游戏，请手机^登录移动梦网>下^载超市>射击游戏^栏目下载完整版本.", 0xffe45f );
            break;
        }
        case STATE_SPLASH:
        {
            drawBackground( -1 );
            g.drawImage( splashImage, ( screenWidth - splashImage.getWidth() ) / 2,
                         ( screenHeight - splashImage.getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );
            g.drawImage( bgImages[3], ( screenWidth - bgImages[3].getWidth() ) / 2, 112, Graphics.TOP | Graphics.LEFT );
            break;
        }

        case STATE_PASSWORD:
            drawBackground( -1 );
            g.drawImage( splashImage, ( screenWidth - splashImage.getWidth() ) / 2,
                         ( screenHeight - splashImage.getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );
            g.drawImage( bgImages[3], ( screenWidth - bgImages[3].getWidth() ) / 2, 112, Graphics.TOP | Graphics.LEFT );
            break;
        case STATE_PREGAME:
        {
            // The selection screen tiles the map three times around scrollY without moving it;
            // updatePregame advances scrollY and draws the crafts on top.
            graphics.drawImage( bgImages[0], 0, scrollY - bgImages[0].getHeight(), Graphics.TOP | Graphics.LEFT );
            graphics.drawImage( bgImages[0], 0, scrollY, Graphics.TOP | Graphics.LEFT );
            graphics.drawImage( bgImages[0], 0, scrollY + bgImages[0].getHeight(), Graphics.TOP | Graphics.LEFT );
            updatePregame();
            break;
        }
        case STATE_ROAD:
            g.drawImage( bgImages[0], 0, scrollY - bgImages[0].getHeight(), Graphics.TOP | Graphics.LEFT );
            g.drawImage( bgImages[0], 0, scrollY, Graphics.TOP | Graphics.LEFT );
            g.drawImage( bgImages[0], 0, scrollY + bgImages[0].getHeight(), Graphics.TOP | Graphics.LEFT );
            updatePregame();
            break;

        default:
            break;
        }
    }

    /**
     * Draws text centred, blinking when blinkState equals textBlinkTick. blinkPhase counts 0 to 7
     * on shown frames, then rises by 2 per hidden frame from 8 to 18 before wrapping to 0. The
     * text therefore shows for 8 frames and hides for 5.
     */
    void drawTextWithBlink( String text, int yPos, int blinkState ) {
        if ( textBlinkTick == blinkState ) {
            if ( blinkPhase++ < 8 ) {
                drawText( text, 0, yPos, 0xffe45f, -1, Graphics.TOP | Graphics.HCENTER );
            } else {
                if ( ( ++blinkPhase ) > 17 ) {
                    blinkPhase = 0;
                }
            }
        } else {
            drawText( text, 0, yPos, 0xffe45f, -1, Graphics.TOP | Graphics.HCENTER );
        }
    }

    /**
     * Walks the '^'-separated segments of text and draws segment pageIndex near the bottom edge.
     * It returns true only when pageIndex lies past the last segment.
     */
    boolean drawPagedText( String text, int pageIndex ) {
        boolean lastPage = true;
        int start = 0;
        int end = 0;
        int page = 0;

        while ( true ) {
            if ( ( end = text.indexOf( '^', start ) ) == -1 ) end = text.length();

            if ( page == pageIndex ) {
                drawText( text.substring( start, end ), screenWidth / 2, screenHeight - 7, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER );
                lastPage = false;
                break;
            }

            // start steps past the separator; once it goes beyond the length, the last segment has
            // been passed.
            if ( ( start = end + 1 ) > text.length() ) break;

            ++page;
        }
        return lastPage;
    }

    /**
     * Draws text in color with a top-left anchor. Any other anchor centres the text on the
     * 128-pixel width and ignores x; color1 is not used.
     */
    void drawText( String text, int x, int y, int color, int color1, int anchor ) {
        int stringWidth = Font.getDefaultFont().stringWidth( text );

        if ( anchor != ( Graphics.TOP | Graphics.LEFT ) ) {
            //center justify
            x = ( screenWidth - stringWidth ) / 2;
        }

        graphics.setColor( color );
        graphics.drawString( text, x, y, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * flags selects the fill: -1 white, 0 a black clear of the whole screen, 1 the scrolled map
     * with title overlays, 2 a black clear followed by the scrolled map.
     */
    private void drawBackground( int flags ) {
        if ( flags > 0 ) {
            if ( flags > 1 ) {
                drawBackground( 0 );
            }
            //scrolls and draws the background
            if ( bgImages[0] != null ) {
                // The map scrolls only inside the band from y 15 to 113.
                graphics.setClip( 0, 15, 128, 98 );
                scrollY += scrollSpeed;
                // Example with a 160-pixel map at speed 1: scrollY 159 becomes 160 and then 0. The
                // three copies at scrollY - h, scrollY and scrollY + h keep the band covered at
                // any offset.
                scrollY %= bgImages[0].getHeight();
                graphics.drawImage( bgImages[0], 0, scrollY - bgImages[0].getHeight(), Graphics.TOP | Graphics.LEFT );
                graphics.drawImage( bgImages[0], 0, scrollY, Graphics.TOP | Graphics.LEFT );
                graphics.drawImage( bgImages[0], 0, scrollY + bgImages[0].getHeight(), Graphics.TOP | Graphics.LEFT );
                graphics.drawImage( blueImage, ( screenWidth - blueImage.getWidth() ) / 2, ( screenHeight - blueImage.getHeight() ) / 2 - 15, Graphics.TOP | Graphics.LEFT );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                graphics.drawImage( crImage, ( screenWidth - crImage.getWidth() ) / 2, screenHeight - crImage.getHeight(), Graphics.TOP | Graphics.LEFT );
                // The badge image is loaded on first use and kept; starting a game nulls it so it
                // loads again.
                if ( bonusTier != 0 ) {
                    if ( bonusImage == null ) {
                        if ( bonusTier == 1 ) {
                            bonusImage = loadImage( "/logo/plus.png" );
                        }
                        if ( bonusTier == 2 ) {
                            bonusImage = loadImage( "/logo/super.png" );
                        }
                    }

                    graphics.drawImage( bonusImage, ( screenWidth - bonusImage.getWidth() ) / 2, screenHeight - 15 - bonusImage.getHeight(), Graphics.TOP | Graphics.LEFT );
                }
            }
        } else if ( flags == 0 ) {
            graphics.setClip( 0, 0, screenWidth, screenHeight );
            graphics.setColor( 0x0 );
            graphics.fillRect( 0, 0, screenWidth, screenHeight );
        } else if ( flags == -1 ) {
            graphics.setColor( 0xffffff );
            graphics.fillRect( 0, 0, screenWidth, screenHeight );
        }
    }

    /**
     * Draws only the item under the cursor, centred at y, from the main menu or pause menu set
     * depending on state; index 1 in either set shows the current sound image. The side arrows
     * show while animFrame is 0 to 8 and hide from 9 to 18, a 19-frame cycle.
     */
    private void drawMenu( int y, int index, int color ) {
        if ( state == STATE_MAIN_MENU ) {
            // Adding the count before the modulo keeps an index of -1 in range, mapping it to the
            // last item.
            index = ( index + MainMenuItems ) % MainMenuItems;
            Image currentMenu = menuImages[ index ];
            if ( index == 1 ) {
                currentMenu = soundOn != 0 ? soundOnImage : soundOffImage;
            }
            graphics.drawImage( currentMenu, ( screenWidth - currentMenu.getWidth() ) / 2, y, Graphics.TOP | Graphics.LEFT );
        } else {
            index = ( index + PAGE_MENU_COUNT ) % PAGE_MENU_COUNT;
            Image currentMenu = pauseMenuImages[ index ];
            if ( index == 1 ) {
                currentMenu = soundOn != 0 ? soundOnImage : soundOffImage;
            }
            graphics.drawImage( currentMenu, ( screenWidth - currentMenu.getWidth() ) / 2, y, Graphics.TOP | Graphics.LEFT );
        }

        if ( animFrame > -1 && animFrame < 9 ) {
            animFrame++;
            graphics.drawImage( bgImages[1], 31, y + 3, Graphics.TOP | Graphics.LEFT );
            graphics.drawImage( bgImages[2], screenWidth - 37, y + 3, Graphics.TOP | Graphics.LEFT );
        } else {
            animFrame++;
            if ( animFrame > 18 ) {
                animFrame = 0;
            }
        }
    }


    /**
     * Stops the tone player and clears the reference; errors are ignored.
     */
    public void stopMusic() {
        try {
            if ( music != null ) {
                music.stop();
                music = null;
            }
        } catch ( Exception e ) {
        }
    }

    /**
     * Draws up to five '^'-separated lines starting scrollOffset lines into the text, then handles
     * paging keys and the page hints. Lines before the window are walked with y below 10 and not
     * drawn. With rowHeight 12 the step is 14, so the window ends before y 80.
     */
    private void drawPagedMenu( String text, int color ) {
        int lineStart = 0;
        int linesPerPage = 5;
        int y = 10 - scrollOffset * ( rowHeight + 2 );
        lastPage = false;

        while ( y < 10 + ( rowHeight + 2 ) * linesPerPage ) {
            int lineEnd = text.indexOf( '^', lineStart );
            if ( lineEnd == -1 ) lineEnd = text.length();
            String line = text.substring( lineStart, lineEnd );
            if ( y >= 10 ) {
                drawText( line, screenWidth / 2, y, color, -1, Graphics.TOP | Graphics.HCENTER );
            }
            y += rowHeight + 2;
            // Running past the end of the text marks the last page, which stops paging down.
            if ( ( lineStart = lineEnd + 1 ) > text.length() ) {
                lastPage = true;
                break;
            }
        }

        if ( keyStates[KEY_NUM2] == 1 || keyStates[KEY_NUM4] == 1 )
        {
            // Up or left pages back five lines, never below 0. These keys are consumed here during
            // paint, not in updateState.
            scrollOffset -= linesPerPage;
            if ( scrollOffset < 0 ) scrollOffset = 0;
            clearKeys();
        }
        else if ( keyStates[KEY_NUM8] == 1 || keyStates[KEY_NUM6] == 1 )
        {
            if ( !lastPage )
            {
                scrollOffset += linesPerPage;
            }
            clearKeys();
        }
        String arrows = "";
        // The "previous" hint appears once scrolled at least one page, and "next" only while more
        // text follows; when both show they are joined with a slash.
        if ( scrollOffset >= linesPerPage ) {
            arrows = "上页" + arrows;
        }
        if ( !lastPage ) {
            if ( arrows.length() > 1 ) {
                arrows = arrows + "/下页";
            } else {
                arrows = arrows + "下页";
            }
        }
        // The hints are centred and the back label right-aligned on the bottom text row of the
        // 128-pixel screen.
        graphics.drawString( arrows, ( 128 - Font.getDefaultFont().stringWidth( arrows ) ) / 2, 128 - rowHeight, Graphics.TOP | Graphics.LEFT );

        String rs = "返回";
        graphics.drawString( rs, 128 - Font.getDefaultFont().stringWidth( rs ), 128 - rowHeight, Graphics.TOP | Graphics.LEFT );
    }

    static final byte MainMenuItems = 6;

    /**
     * Reads record 1 of the "userdata" store. Bytes 0 to 4 are the decimal digits of highScore,
     * most significant first, and byte 5 is soundOn. Any failure, including a store that does not
     * exist yet, sets highScore to 0.
     */
    public static void loadSettings() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore( "userdata", false );
            byte[] data = recordStore.getRecord( 1 );
            recordStore.closeRecordStore();

            // Example: bytes 1, 2, 3, 4, 5 give 12345.
            highScore = data[0]*10000+data[1]*1000+data[2]*100+data[3]*10+data[4];
            soundOn = data[5];
        } catch ( Exception error ) {
            highScore = 0;
        }
    }

    /**
     * Writes the same six-byte layout, so 12345 becomes 1, 2, 3, 4, 5 followed by soundOn. The
     * 99999 cap keeps the first byte a single digit.
     */
    public static void saveSettings() {
        byte[] data                     = new byte[6];
        int p = 0;
        data[p++] = (byte)(highScore/10000);
        data[p++] = (byte)((highScore/1000)%10);
        data[p++] = (byte)((highScore/100)%10);
        data[p++] = (byte)((highScore/10)%10);
        data[p++] = (byte)(highScore%10);
        data[p++] = soundOn;
        try {
            RecordStore recordStore         = RecordStore.openRecordStore( "userdata", false );
            // An empty store gets the record added, which makes it record 1; otherwise record 1 is
            // overwritten.
            if ( recordStore.getNumRecords() == 0 ) {
                recordStore.addRecord( data, 0, data.length );
            } else {
                recordStore.setRecord( 1, data, 0, data.length );
            }

            recordStore.closeRecordStore();
        } catch ( Exception error ) {
            // If the store could not be opened, it is created and the write is tried once more; a
            // second failure is ignored.
            try {
                RecordStore recordStore = RecordStore.openRecordStore( "userdata", true );
                if ( recordStore.getNumRecords() == 0 ) {
                    recordStore.addRecord( data, 0, data.length );
                } else {
                    recordStore.setRecord( 1, data, 0, data.length );
                }
                recordStore.closeRecordStore();
            } catch ( Exception error2 ) {
            }
        }
    }

    /**
     * Loads the selection screen images and places both crafts below the screen at y 140, the left
     * one at x 20 and the right one at x 96, with nothing picked.
     */
    void loadGameImages()
    {
        roadImage = loadImage( "/logo/road.png" );
        nameImage0 = loadImage( "/actor/name_0.png" );
        nameImage1 = loadImage( "/actor/name_1.png" );
        craft0X = 20;
        craft1X = 96;
        craft0Y = 140;
        craft1Y = 140;
        selectedCraft = -1;
        arrived = false;
        engaged = false;
        returning = false;
    }

    /**
     * Drops the selection screen images when a level loads.
     */
    void releaseGameImages()
    {
        roadImage = null;
        nameImage0 = null;
        nameImage1 = null;

    }

    /**
     * Animates and draws the selection screen on each paint. Both crafts rise 3 pixels a frame
     * from 140 and snap to 95 after 15 frames. A picked craft then slides toward x 60 while
     * climbing 2 pixels a frame: the left one takes 14 frames and ends at y 67, the right one 12
     * frames and ends at y 71. That end point is copied into the player position.
     */
    void updatePregame() {
        if ( !arrived ) {
            craft0Y -= 3;
            craft1Y -= 3;
            if ( craft0Y <= 95 ) {
                craft1Y = 95;
                craft0Y = 95;
                arrived = true;
            }
        }

        if ( selectedCraft > -1 ) {
            // Cancelling reverses the slide: the left craft goes from x 60 back to 20 and y 95 in
            // 14 frames, then the pick is cleared.
            if ( returning ) {
                if ( selectedCraft == 0 && craft0X > 20 ) {
                    craft0X -= 3;
                    craft0Y += 2;
                    if ( craft0X <= 20 ) {
                        craft0X = 20;
                        selectedCraft = -1;
                        returning = false;
                    }
                }
                if ( selectedCraft == 1 && craft1X < 96 ) {
                    craft1X += 3;
                    craft1Y += 2;
                    if ( craft1X >= 96 ) {
                        craft1X = 96;
                        selectedCraft = -1;
                        returning = false;
                    }
                }
            } else {
                if ( selectedCraft == 0 && craft0X < 60 ) {
                    craft0X += 3;
                    craft0Y -= 2;
                    if ( craft0X >= 60 ) {
                        craft0X = 60;
                        engaged = true;
                        player.posX = craft0X;
                        player.posY = craft0Y;
                    }
                }
                if ( selectedCraft == 1 && craft1X > 60 ) {
                    craft1X -= 3;
                    craft1Y -= 2;
                    if ( craft1X <= 60 ) {
                        craft1X = 60;
                        engaged = true;
                        player.posX = craft1X;
                        player.posY = craft1Y;
                    }
                }
            }
            // Once the craft has engaged, the stage draws over the map, and a demo bomb starts
            // each time the counter passes 140.
            demoTimer++;
            if ( engaged ) {
                if(demoTimer>140)
                {
                    demoTimer = 0;
                    stage.startBomb();
                }
                stage.renderFrame(graphics);
            }

        }
        // The scroll advances here because paint draws this screen without calling drawBackground.
        scrollY += scrollSpeed;
        scrollY %= bgImages[0].getHeight();
        nameBlinkFrame++;
        nameBlinkFrame %= 12;
        graphics.drawImage( roadImage, 10, 90, Graphics.TOP | Graphics.LEFT );
        graphics.drawImage( roadImage, 85, 90, Graphics.TOP | Graphics.LEFT );
        flipFrame = !flipFrame;
        // The engaged craft's selection sprite is skipped, leaving stage.renderFrame to draw it.
        if(!engaged||selectedCraft!=0)
        {
            graphics.drawImage( player.attackFrame0, craft0X , craft0Y, Graphics.TOP | Graphics.LEFT );
            // The rotor images alternate every frame, in opposite phase for the two crafts.
            if(flipFrame)
            {
                graphics.drawImage( player.rotorFrame0, craft0X-4, craft0Y-4, Graphics.TOP | Graphics.LEFT );
            }
            else
            {
                graphics.drawImage( player.rotorFrame1, craft0X-4, craft0Y-4, Graphics.TOP | Graphics.LEFT );
            }
        }

        if(!engaged||selectedCraft!=1)
        {
            graphics.drawImage( player.attackFrame1, craft1X, craft1Y, Graphics.TOP | Graphics.LEFT );
            if(flipFrame)
            {
                graphics.drawImage( player.rotorFrame1, craft1X-4, craft1Y-4, Graphics.TOP | Graphics.LEFT );
            }
            else
            {
                graphics.drawImage( player.rotorFrame0, craft1X-4, craft1Y-4, Graphics.TOP | Graphics.LEFT );
            }
        }

        if(arrived)
        {
            // The highlighted craft's name blinks while nothing is picked and stays on after a
            // pick.
            if(nameBlinkFrame<6||selectedCraft>-1)
            {
                if(playerChoice==0)
                {
                    graphics.drawImage( nameImage0, 5, 80, Graphics.TOP | Graphics.LEFT );
                }
                else
                {
                    graphics.drawImage( nameImage1, 82, 80, Graphics.TOP | Graphics.LEFT );
                }
            }
        }
    }

    protected void hideNotify() {
        //performed when underlying native window is hidden
        midlet.pauseApp();
    }

    protected void showNotify() {
        //performed when underlying native window regains focus
        midlet.resumeGame();
    }

    /**
     * Reverses pauseMusic. A game in play is first switched to the pause menu, music restarts if
     * sound is on, and the loop resumes its frame work.
     */
    void resumeMusic()
    {
        if ( state == STATE_PLAYING )
        {
            pauseGame();
        }
        if ( soundOn == 1 )
        {
            try
            {
                music.play( 0 );
            }
            catch ( Exception e )
            { }
        }
        soundPaused = false;
    }

    /**
     * Sets the flag that idles the loop first, then stops the music when sound is on.
     */
    void pauseMusic()
    {
        soundPaused = true;
        try
        {
            if (soundOn == 1)
                music.stop();
        }
        catch ( Exception e )
        { }
    }

    //frees the resource table loaded by loadResourceFile
    public void releaseResourceFile()
    {
        // Drops the entry table; imageData is not touched here.
        resourceEntries = null;
        imageCache = null;
        System.gc();
        Thread.yield();
    }
    /**
     * Name, offset and length of each packed image, filled by loadResourceFile.
     */
    ResourceEntry[] resourceEntries = null;
    byte[] imageCache;
    /**
     * Concatenated image bytes that follow the header; ResourceEntry offsets index into this
     * array.
     */
    byte[] imageData;

    /**
     * Reads a packed file laid out as a 4-byte count, then per entry a 1-byte name length, the
     * name padded to 19 bytes, a 4-byte offset from file start and a 4-byte length, then the image
     * data. Each header entry is 28 bytes, so offsets are shifted back by 28 × count + 4 to index
     * imageData. With 3 entries the header is 88 bytes, so a stored offset of 100 becomes 12.
     */
    public void loadResourceFile( String path ) {
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(path));

            int entryCount = readInt32( is );
            resourceEntries = new ResourceEntry[entryCount];

            int totalLength = 0;
            int headerLength = entryCount * 28 + 4;
            for ( int j = 0; j < entryCount; j++ ) {
                int nameLength = is.read();
                byte[] name = new byte[nameLength];
                is.readFully( name );
                // Skips the padding that fills the name field out to 19 bytes.
                is.skip( 19 - nameLength );
                resourceEntries[j]         = new ResourceEntry();
                resourceEntries[j].name    = new String( name );
                resourceEntries[j].offset  = readInt32( is );
                resourceEntries[j].offset  -= headerLength;
                resourceEntries[j].length  = readInt32( is );
                totalLength += resourceEntries[j].length;
            }
            imageData = new byte[totalLength];
            // Reads exactly the summed lengths of all entries as one block; any exception in this
            // method is ignored.
            is.readFully( imageData );
            is.close();
        } catch ( Exception _ex ) {
        }
    }

    /**
     * Finds the entry by a linear name search and decodes its bytes from imageData. On failure it
     * prints the path and stack trace and returns a 1x1 image.
     */
    public Image getImage( String path ) {
        Image image = null;
        try {
            int entry = 0;
            for ( int i = 0; i < resourceEntries.length; i++ ) {
                if ( path.equals( resourceEntries[i].name ) ) {
                    entry = i;
                    break;
                }
            }

            image = Image.createImage( imageData, resourceEntries[entry].offset, resourceEntries[entry].length );
            imageCache = null;
        } catch ( Exception e ) {
            System.out.println( "bad Image path " + path );
            e.printStackTrace();
            image = Image.createImage( 1, 1 );
        }
        return image;
    }

    /**
     * Combines four successive bytes into an int, most significant first.
     */
    public int readInt32( InputStream is ) throws IOException {
        return is.read() << 24 |
                is.read() << 16 |
                is.read() << 8 |
                is.read();
    }

    /**
     * One header entry of the packed resource file.
     */
    class ResourceEntry {

        String name;
        int offset;
        int length;

        ResourceEntry() {
        }
    }
}
