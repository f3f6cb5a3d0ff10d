import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameView extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    int mode;
    public ResourceLoader host;
    private Graphics graphics;
    public int scrollX;
    public int scrollY;
    int cameraX2;
    int cameraY2;
    private Thread gameThread;
    private long lastTime;
    protected long elapsedTime;
    boolean paused;
    boolean backPending;
    boolean hidden;
    private int startMode;
    private static final int[] keyBits = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -11, -7, -6, -3, -4, -1, -2, -5, -8, 42, 48,
            35, -11};
    long startTime;
    long clockStamp;
    long frameTime;
    private int keyBuffer;
    private int[] codeSequence;
    private int codeCount;
    public int inputFlags;
    int cursorX;
    boolean dirty;
    // PNG signature and IHDR template, followed by the IEND chunk and a one-entry tRNS chunk
    static final byte[] PNG_HEADER = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8,
            3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40,
            102};
    static final String[] SOUND_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
    static final String[] SOUND_TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
    Player[] players;
    InputStream[] streams;
    int[] intBuffers;
    short[] resourceIds;
    short[] heightMap;
    boolean[] flagMask;
    int channel;
    int distance;
    int gear;
    int lives;
    int lapIndex;
    int soundBufferSize;
    int soundPriority;
    boolean ready;
    int soundCount;
    public int[] flags;
    public int flagCount;
    public int tableSize;
    public int[] tableData;
    public int[] tableIndex;
    public int tableCount;
    public int[] colorData;
    public int[] sizeData;
    private static Font[] fonts;
    private static int fontCount;
    private static String[] stringTable;
    private static int stringCount;
    public static int[] levelData;
    public static Image[][] spriteImages;
    public static int[][] frameOffsets;
    static String[] messages;
    static int carIndex2;
    public static int focusX;
    public static int focusY;
    public static int offsetY;
    public static int offsetX;
    public static int offsetZ;
    public static int bonusTimer;
    public static int bonusCount;
    static int cameraBase;
    static int mapPosA;
    public static int endIndex;
    public static int startIndex;
    public static int segmentCount;
    public static int[] collisionData;
    public static short[] activeObjects;
    public static int[] spokeX;
    public static int[] lapTimes;
    public static int[] colorTable;
    public static int[] cameraState;
    public static int[] drawOrder;
    public static int[] segmentData;
    public static int fixedMode;
    public static int fogDensity;
    public static final int[] sinTable;
    public static final int[] cosTable;
    public static int pitchSin;
    public static int highScore;
    public static int pitchCos;
    public static int penaltyTime;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int pitchAngle;
    public static int playerCol;
    public static int centerX;
    public static int centerY;
    static int leftSprite;
    static int rightSprite;
    public static int[] vertexBuffer;
    public static int cameraAngle;
    public static int stripeLimit;
    static int slideAngle;
    static int slideDirection;
    static boolean[] visibleFlags;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int projectedCount;
    public static int[] projectedBuffer;
    public static int writeIndex;
    public static int readIndex;
    public static int screenOffsetX;
    public static int screenOffsetY;
    public static int screenDepth;
    public static int screenScale;
    static int horizonY;
    static int horizonX;
    static int pauseCount;
    public int animFrame;
    static boolean inDialog;
    static int menuSelection;
    static boolean gameOver;
    static final String[] languages;
    static final int[] languageTextIds;
    static int lastCommand;
    static int[] seeds;
    static int[] offsets;
    static int[] modeTable;
    static int[] rowTable;
    static int[] columnTable;
    static final int[] stateBuffer;
    public static int[] scoreTable;
    public static int[] timeTable;
    static int[] bonusTable;
    static int cursorRow;
    static int cursorCol;
    static final int[] directionKeys;
    static final int[] digitKeys;
    static int[] dialogOptions;
    static int dialogMode;
    static int checkpointActive;
    static int dirX;
    static int dirY;
    static int startDelay;
    static int trackCell;
    static int trackStep;
    static int gearShift;
    static int carSpeed;
    static int accel;
    static int maxSpeed;
    static int aiX;
    public static int aiHeight;
    public static int aiY;
    static int aiTarget;
    static int aiDirX;
    static int aiDirY;
    static int aiCell;
    static int aiGear;
    static int aiSpeed;
    static int aiAccel;
    static int aiMaxSpeed;
    static int aiLap;
    static int aiLapFlag;
    static int enemyBase;
    static int selectedItem;
    static int carX;
    static int carY;
    static int carAhead;
    static int focusIndex;
    static int dragState;
    static int dragX;
    static int dragY;
    static int scrollOffset;
    static int scrollLimit;
    static int listTop;
    static int listCount;
    static int listCursor;
    static int highlightedItem;
    static int messageId;
    static int messageTimer;
    static int messageX;
    static int messageY;
    static int popupWidth;
    static int popupHeight;
    static int popupX;
    static int popupY;
    static int popupState;
    static int popupTimer;
    static int[] menuColors;
    static int[] enemyWidths;
    static int[] enemyLimits;
    static int[] enemySpeeds;
    static int textX;
    static int textY;
    static int gaugeSize;
    static int fogLevel;
    static int lineHeight;
    static int textWidth;
    static int textOffset;
    static boolean soundLoaded;
    static short[] textOffsets;
    static short[] textLengths;
    public static int[] fontWidths;
    public static int[] levelOffsets;
    public static int[] levelRanges;
    public static int[] levelSizes;
    public static int[] rpmTable;
    public static int[] stageSizes;
    public static int[] gearTable;
    public static int[] iconSizes;
    public static int[] scriptData;
    static int currentLevel;
    static int pendingLevel;
    static boolean introDone;
    static int[] enemyTimers;
    static int[] enemyStates;
    static int[] enemyPositions;
    static int[] enemyTargets;
    static int enemyCount;
    static int enemyIndex;
    static int[] spawnTable;
    static int spawnTimer;
    static int spawnIndex;
    static int spawnX;
    static int spawnY;
    static int spawnDelay;
    static int spawnCount;
    static boolean flushPending;
    boolean activeFlag;
    int frameCounter;
    int blinkTimer;
    int menuIndex;
    int menuTop;
    int menuCount;
    int menuWidth;
    int menuHeight;
    static int menuMode;
    int[] menuItems;
    int menuX;
    int menuY;
    int itemHeight;
    int titleId;
    int backId;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int translateX;
    static int translateY;
    static int[][] layerData;
    boolean needsRedraw;
    boolean menuVisible;
    boolean inputLocked;
    static boolean colorsLoaded;
    private static boolean screenLocked;
    ResourceLoader midlet;
    public static final int[] commandIds;
    static int[] activeBuffer;
    static int introLength;
    static int introEnd;
    static int readCursor;
    static int frameStep;
    static int[] sourceBuffer;
    static int[] targetBuffer;
    static int[] maskBuffer;
    static int[] decodeBuffer;
    static int decodeLength;
    public static boolean demoMode;
    static int skippedFrames;
    static int frameBudget;
    static long nextFrameTime;
    static int frameCount;
    boolean loading;
    static boolean loaded;
    static int prevCoinCount;
    static int prevCellCount;
    static int coinCount;
    static int cellCount;
    static int scoreValue;
    static int bestScore;
    static int bonusScore;
    static int comboCount;
    static int comboTimer;
    static int flashTimer;
    static int shakeTimer;
    static int shakeOffset;
    static int lastSoundId;
    static int soundDelay;
    static int effectX;
    static int effectY;
    static int effectTimer;
    static int effectType;
    static int particleCount;
    static int particleIndex;
    static int particleTimer;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static boolean hudVisible;
    static int hintId;
    static int hintTimer;
    static int hintX;
    static int hintY;
    static int hintState;
    int[] sortKeys;
    int[] sortOrder;
    static int sortCount;
    public static byte[] byteBlobA;
    public static byte[] paletteData;
    public static byte[][] byteBlobs;
    public static int[] blobOffsets;
    public Image backBuffer;
    static int[] tileMap;
    public static int totalScore;
    public static int totalTime;
    public int focusRow;

    static {
        byte[] pngStart = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0,
                0};
        byte[] pngEnd = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        byte[] pngTransparency = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        endIndex = 0;
        startIndex = 0;
        segmentCount = 0;
        sinTable = new int[257];
        cosTable = new int[257];
        vertexBuffer = new int[864];
        cameraAngle = 0;
        stripeLimit = 0;
        slideAngle = 0;
        slideDirection = 0;
        visibleFlags = null;
        projectedCount = 0;
        projectedBuffer = new int[3456];
        writeIndex = 0;
        readIndex = 0;
        inDialog = false;
        menuSelection = 500;
        gameOver = false;
        languages = new String[]{"en", "fr", "it", "de", "es"};
        // Parallel to languages, one text id per language code.
        languageTextIds = new int[]{503, 814, 814, 814, 814};
        lastCommand = 503;
        stateBuffer = new int[15];
        // Bits of keyCodes indices 18, 16, 20, 17 and 19 (codes -1, -3, -5, -4, -2).
        directionKeys = new int[]{262144, 65536, 1048576, 131072, 524288};
        // Bits 1 to 9, the keyCodes entries for digits 1 to 9.
        digitKeys = new int[]{2, 4, 8, 16, 32, 64, 128, 256, 512};
        selectedItem = -1;
        highlightedItem = -1;
        menuColors = new int[]{15200767, 11193336, 11193336, 10071495};
        lineHeight = 14;
        textOffset = 0;
        soundLoaded = false;
        pendingLevel = -1;
        introDone = false;
        flushPending = false;
        clipX = 0;
        clipY = 0;
        clipWidth = 0;
        clipHeight = 0;
        translateX = 0;
        translateY = 0;
        layerData = null;
        colorsLoaded = false;
        screenLocked = false;
        commandIds = new int[]{257, -1, -1, 259, 260, 262, -1, -1};
        introLength = 0;
        frameStep = 1;
        decodeBuffer = new int[1024];
        demoMode = false;
        nextFrameTime = 0L;
        frameCount = 0;
        loaded = false;
        prevCoinCount = 0;
        comboCount = 0;
        comboTimer = 0;
        flashTimer = 0;
        shakeTimer = 0;
        shakeOffset = 0;
        lastSoundId = -1;
        hudVisible = false;
        hintState = 0;
        totalScore = 0;
        totalTime = 0;
    }

    final void startThread() {
        // Starts a loop only when none is running.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.setPriority(1);
            this.gameThread.start();
        }
    }

    public final void stopThread() {
        // The loop exits at its next check of gameThread; the thread is not interrupted.
        this.gameThread = null;
    }

    /**
     * The same Runnable serves two threads. The game thread runs the loop; any other thread, such
     * as the loader from startGame, switches to startMode and then sets the top nibble of mode to
     * 2.
     */
    public final void run() {
        if (Thread.currentThread() == this.gameThread) {
            this.runLoop();
        } else {
            this.backPending = false;
            try {
                // An IOException is ignored here, and clearInput still runs.
                this.changeState(this.startMode);
            } catch (IOException e) {
            }
            this.startMode = 0;
            this.clearInput();
        }
    }

    /**
     * Returns true when it consumed this frame's input, which makes runLoop skip tick and draw.
     */
    public final boolean processInput(int state, long pressed) {
        // -1 means nothing is queued. A queued item runs once and the slot is cleared.
        if (this.cursorX != -1) {
            this.executeQueued(this.cursorX);
            this.cursorX = -1;
        }

        // 16384 and 32768 are the bits of keyCodes indices 14 and 15 (codes -7 and -6). They act
        // only while dirty.
        if ((pressed & 16384L) != 0L && this.dirty) {
            return this.executeQueued(0);
        } else if ((pressed & 32768L) != 0L && this.dirty) {
            return this.executeQueued(1);
        } else {
            // 33554432 is the bit of keyCodes index 25 (-11). The 0xf000f000 mask tests the top
            // nibble and bits 12-15: 0x20002000 and 0x20003000 respectively.
            if ((pressed & 33554432L) != 0L) {
                if ((state & 0xf000f000) == 536879104) {
                    this.popHistory();
                    return true;
                }

                if ((state & 0xf000f000) == 536883200) {
                    this.processOpcode();
                    return true;
                }
            }

            return false;
        }
    }

    public final boolean handleBack() {
        this.processOpcode();
        return true;
    }

    private void runLoop() {
        this.lastTime = System.currentTimeMillis();
        int frames = 0;
        int updates = 0;
        int draws = 0;

        while (this.gameThread != null) {
            long now = System.currentTimeMillis();
            long delta = (int) (now - this.lastTime);
            this.lastTime = now;
            this.elapsedTime += delta;
            // Drops keys released since the last frame from the held set, then forgets those
            // releases.
            this.startTime &= ~this.clockStamp;
            this.clockStamp = 0L;
            // Only a mode whose top 20 bits equal 0x20003 takes a pending back action, and only
            // once.
            if ((this.mode & -4096) == 536883200 && this.backPending) {
                this.backPending = false;
                if (this.handleBack()) {
                    // continue goes straight to the next pass, skipping input, tick, drawing and
                    // the 5 ms sleep.
                    continue;
                }
            }

            // A negative step, or one of 9999 ms or more, is not ticked, but the frame is still
            // drawn.
            if (delta >= 0L && delta < 9999L) {
                try {
                    // held is read before processInput. pressed is taken and cleared, so each
                    // press reaches only one tick.
                    long held = this.startTime;

                    long pressed = this.frameTime;
                    this.frameTime = 0L;
                    // When input is consumed, this pass neither ticks, draws nor sleeps.
                    if (this.processInput(this.mode, pressed)) {
                        continue;
                    }
                    if (!this.hidden) {
                        this.tick(delta, this.mode, held, pressed);
                    }
                } catch (Exception e) {
                    // An exception in input or tick abandons the pass the same way, without
                    // drawing.
                    continue;
                }
            }

            if (!this.hidden) {
                this.flushFrame();
            }

            this.sleep(5L);
        }
    }

    public final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }

    }

    public final void resetTimer() {
        this.lastTime = System.currentTimeMillis();
    }

    public final void handleFlags(int value, int flags) {
        // Only the top nibble counts: 2 turns sound on, any other nonzero value turns it off, and
        // 0 leaves it unchanged.
        if ((flags & -268435456) != 0) {
            this.setSoundEnabled((flags & -268435456) == 536870912);
        }

    }

    public final int getState2() {
        return this.mode;
    }

    /**
     * restartRace and onTrackEvent see the old mode first. The stored mode has its top four bits
     * cleared, and handleEvent gets old and new.
     */
    public final void setState(int state) {
        this.restartRace();
        this.onTrackEvent(this.mode, state);
        this.cameraY2 = this.mode;
        this.mode = state & 268435455;
        this.handleEvent(this.cameraY2, this.mode);
    }

    /**
     * Keeps the top 20 bits and replaces the low 12. E.g. mode 0x20003005 with bits 7 gives
     * 0x20003007, which setState stores as 0x00003007.
     */
    public final void setStateBits(int bits) {
        this.setState(this.mode & -4096 | bits);
    }

    /**
     * Keeps the low 28 bits and ORs in bits, so bits should use only the top nibble. Unlike
     * setState, it skips restartRace and onTrackEvent.
     */
    private void updateState(int bits) {
        this.cameraY2 = this.mode;
        this.mode = this.mode & 268435455 | bits;
        this.handleEvent(this.cameraY2, this.mode);

    }

    public final void clearInput() {
        // Forgets all held, pressed and released keys, then sets the top nibble to 2.
        this.clockStamp = 0L;
        this.frameTime = 0L;
        this.startTime = 0L;
        this.updateState(536870912);

    }

    public final int getHeight() {
        // A fixed height matching the 176 x 220 viewport, whatever the device reports.
        return 220;
    }

    protected final void setupScreen() {
        this.setFullScreenMode(true);
        this.setViewport(0, 0, 176, 220);
        this.graphics = this.getGraphics();
    }

    public final void setFullScreenMode(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    public final void flushFrame() {
        try {
            this.renderFrame(this.graphics, this.mode);
            this.flushGraphics();
        } catch (Exception e) {
            // Fetches a new Graphics for later frames; the failed frame is dropped.
            this.graphics = this.getGraphics();
        }

    }

    public final void setViewport(int x, int y, int width, int height) {
        // Only width and height are kept; x and y are ignored.
        this.scrollX = width;
        this.scrollY = height;
    }

    public final void vibrate2(long duration) {
        try {
            // Any exception is swallowed, and the duration is narrowed to int.
            if (this.host.vibrationEnabled) {
                Display.getDisplay(this.host).vibrate((int) duration);
            }
        } catch (Exception e) {
        }

    }

    public final Image buildImage(int width, int height, int bitDepth, byte[] pixels, int pixelLength, byte[] palette, int alpha, int options) {
        return createPng(width, height, bitDepth, pixels, pixelLength, palette, alpha, options);
    }

    protected final void initialize() {
        this.setupScreen();
        ResourceLoader.loadResources(1);
        this.codeCount = 0;
        // Ten slots, eight filled. codeCount bounds the match loop in keyPressed, and entry i sets
        // bit i of inputFlags.
        this.codeSequence = new int[10];
        this.codeSequence[this.codeCount++] = 176576037;
        this.codeSequence[this.codeCount++] = 680856;
        this.codeSequence[this.codeCount++] = 41827;
        this.codeSequence[this.codeCount++] = 10700664;
        this.codeSequence[this.codeCount++] = 175318627;
        this.codeSequence[this.codeCount++] = 11027571;
        this.codeSequence[this.codeCount++] = 1126646567;
        this.codeSequence[this.codeCount++] = 930383462;
    }

    /**
     * ORs the keyBits of every keyCodes entry equal to keyCode. An unknown code gives 0.
     */
    final int keyMask(int keyCode) {
        int mask = 0;
        int[] codes = this.keyCodes;
        int[] bits = keyBits;

        for (int index = codes.length - 1; index >= 0; --index) {
            if (keyCode == codes[index]) {
                mask |= bits[index];
            }
        }

        return mask;
    }

    public final void keyPressed(int keyCode) {
        // Non-digit keys take the default branch, which empties keyBuffer. Shifting in digit 0
        // afterwards leaves it at 0.
        int digit = 0;
        switch (keyCode) {
            case 35:
                digit = 11;
                break;
            case 42:
                digit = 10;
                break;
            case 48:
                digit = 0;
                break;
            case 49:
                digit = 1;
                break;
            case 50:
                digit = 2;
                break;
            case 51:
                digit = 3;
                break;
            case 52:
                digit = 4;
                break;
            case 53:
                digit = 5;
                break;
            case 54:
                digit = 6;
                break;
            case 55:
                digit = 7;
                break;
            case 56:
                digit = 8;
                break;
            case 57:
                digit = 9;
                break;
            default:
                this.keyBuffer = 0;
                break;
        }

        // Keypad presses are collected as nibbles and compared with the code sequences
        this.keyBuffer = this.keyBuffer << 4 | digit;
        // An int holds the last eight keys, one per hex digit; e.g. 1 then 2 gives 0x12. A match
        // with entry index sets bit index of inputFlags and starts the buffer over.
        int sequence = this.keyBuffer & ~0;
        for (int index = 0; index < this.codeCount; ++index) {
            if (this.codeSequence[index] == sequence) {
                this.inputFlags |= 1 << index;
                this.keyBuffer = 0;
                break;
            }
        }

        // One key can set two bits, because 42, 48, 35 and -11 each appear twice in keyCodes; e.g.
        // 42 gives 1024 | 4194304.
        int mask = this.keyMask(keyCode);
        // startTime holds keys down, frameTime keys pressed since the last frame, and clockStamp
        // keys released. Clearing the release bit keeps a key held if it is pressed again before
        // the loop drops released keys.
        this.startTime |= (long) mask;
        this.frameTime |= (long) mask;
        this.clockStamp &= (long) ~mask;
    }

    protected final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int mask = this.keyMask(keyCode);
        // The key stays in startTime until runLoop removes released bits at the next frame, so a
        // press shorter than one frame is still seen.
        this.clockStamp |= (long) mask;

    }

    public final void shutdown() {
        this.paused = false;
        // Sound is switched off before the host is destroyed.
        this.setSoundEnabled(false);
        this.host.destroyApp(true);

    }

    public final void showNotify() {
        this.hidden = false;
    }

    public final void hideNotify() {
        // Repeated calls do nothing until showNotify clears hidden.
        if (this.hidden) {
            return;
        }
        this.hidden = true;
        this.stopPlayback2();
        // In modes whose bits 12-15 equal 3, the loop later runs handleBack once.
        if ((this.mode & 61440) == 12288) {
            this.backPending = true;
        }
    }

    public final void startGame(int startMode) {
        this.startMode = startMode;
        // The top nibble of mode is 1 while the loader runs.
        this.updateState(268435456);
        Thread loader;
        (loader = new Thread(this)).setPriority(5);
        loader.start();
    }

    public final String getText(int id) {
        return this.host.getText(id);
    }

    public final void pauseGame() {
        this.paused = true;
    }

    public final void resumeGame() {
        this.paused = false;
    }

    public final boolean isPaused() {
        return this.paused;
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }


    public static final Image copyImage(Image source) {
        Image copy = Image.createImage(source.getWidth(), source.getHeight());
        // 20 is Graphics.TOP | Graphics.LEFT. The copy is a mutable image of the same size.
        copy.getGraphics().drawImage(source, 0, 0, 20);
        return copy;
    }

    // Builds an indexed-color PNG in memory: bit 1 of options means the pixel data is already
    // compressed, bit 2 makes palette entry 0 transparent.
    public static final Image createPng(int width, int height, int bitDepth, byte[] pixels, int pixelLength, byte[] palette, int alpha, int options) {
        // Bytes per row, rounded up to whole bytes; e.g. width 10 at 4 bits gives (40 + 7) >> 3 =
        // 5.
        int rowBytes = width * bitDepth + 7 >> 3;
        // Uncompressed data carries one filter byte before each row, so 5-byte rows at height 8
        // need 48 bytes.
        int dataLength = (options & 1) != 0 ? pixelLength : (rowBytes + 1) * height;
        int colorCount = palette.length / 3;
        // 80 covers the signature, IHDR, the fixed 12 bytes each of PLTE, IDAT and IEND, and the
        // 11 bytes of zlib header, stored-block header and Adler-32.
        int size = 80 + dataLength + palette.length;
        // A tRNS chunk adds 12 bytes of length, type and CRC. It then holds one alpha per palette
        // entry, or a single entry when only entry 0 is made transparent.
        if ((options & 4) != 0 || alpha < 255) {
            size += 12;
            if (alpha < 255) {
                size += colorCount;
            } else {
                ++size;
            }
        }

        byte[] png = new byte[size];

        // The first 29 bytes are the signature and IHDR up to its data. Only the low 16 bits of
        // width and height are written, so both must stay below 65536.
        System.arraycopy(PNG_HEADER, 0, png, 0, 29);
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        png[24] = (byte) bitDepth;
        // "PLTE" chunk
        int paletteStart = writeInt(png, writeInt(png, writeInt(png, 29, crc32(png, 29, 17)), palette.length), 1347179589);
        System.arraycopy(palette, 0, png, paletteStart, palette.length);
        int paletteEnd = paletteStart + palette.length;
        // Chunk CRCs cover type and data but not the length field, hence the length plus 4.
        int position = writeInt(png, paletteEnd, crc32(png, paletteEnd, palette.length + 4));
        if (alpha < 255) {
            // "tRNS" chunk
            int alphaPosition = writeInt(png, writeInt(png, position, colorCount), 1951551059);
            // With both options, palette entry 0 is fully transparent and every other entry gets
            // alpha.
            if ((options & 4) != 0) {
                png[alphaPosition++] = 0;
            } else {
                png[alphaPosition++] = (byte) alpha;
            }

            for (int index = 1; index < colorCount; ++index) {
                png[alphaPosition++] = (byte) alpha;
            }

            position = writeInt(png, alphaPosition, crc32(png, alphaPosition, colorCount + 4));
        } else if ((options & 4) != 0) {
            // Copies the prebuilt one-entry tRNS chunk, so only palette entry 0 becomes
            // transparent.
            System.arraycopy(PNG_HEADER, 41, png, position, 13);
            position += 13;
        }

        int endPosition;
        if ((options & 1) != 0) {
            // "IDAT" chunk with the given compressed data
            int dataPosition = writeInt(png, writeInt(png, position, pixelLength), 1229209940);
            System.arraycopy(pixels, 0, png, dataPosition, pixelLength);
            int dataEnd = dataPosition + pixelLength;
            endPosition = writeInt(png, dataEnd, crc32(png, dataEnd, 4 + dataLength));
        } else {
            // "IDAT" chunk holding a zlib stream with one stored block
            int dataPosition = writeInt(png, writeInt(png, position, dataLength + 11), 1229209940);
            png[dataPosition++] = 120;
            png[dataPosition++] = -38;
            // This is a single final stored block. Its length and one's complement follow
            // little-endian, so dataLength must not exceed 65535.
            png[dataPosition++] = 1;
            png[dataPosition++] = (byte) dataLength;
            png[dataPosition++] = (byte) (dataLength >> 8);
            png[dataPosition++] = (byte) ~dataLength;
            png[dataPosition++] = (byte) (~dataLength >> 8);

            for (int row = 0; row < height; ++row) {
                // Filter type 0 (none) goes before each row. Rows are read from pixels packed back
                // to back with no padding.
                png[dataPosition++] = 0;
                System.arraycopy(pixels, row * rowBytes, png, dataPosition, rowBytes);
                dataPosition += rowBytes;
            }

            // Adler-32 covers only the filtered row bytes. The chunk CRC covers type, zlib header,
            // data and checksum (4 + 11 + dataLength).
            int checksumEnd = writeInt(png, dataPosition, adler32(png, dataPosition, dataLength));
            endPosition = writeInt(png, checksumEnd, crc32(png, checksumEnd, 15 + dataLength));
        }

        // IEND closes the image. In the precompressed case the array is 11 bytes longer than the
        // chunks, and those zero bytes follow IEND.
        System.arraycopy(PNG_HEADER, 29, png, endPosition, 12);

        return Image.createImage(png, 0, png.length);
    }


    private static int adler32(byte[] data, int end, int length) {
        int sum1 = 1;
        int sum2 = 0;

        // Sums the length bytes that end just before end. Both sums are reduced mod 65521 at every
        // step, so neither can overflow.
        for (int index = end - length; index < end; ++index) {
            sum1 = (sum1 + (data[index] & 255)) % 65521;
            sum2 = (sum2 + sum1) % 65521;
        }

        // sum2 fills the high 16 bits and sum1 the low 16.
        return (sum2 << 16) + sum1;
    }

    private static int crc32(byte[] data, int end, int length) {
        // Bitwise CRC-32 with the reflected polynomial 0xEDB88320 (-306674912), started at all
        // ones and inverted at the end. It covers the length bytes ending before end.
        int crc = -1;

        for (int index = end - length; index < end; ++index) {
            int value = (crc ^ data[index]) & 255;

            for (int bit = 0; bit < 8; ++bit) {
                value = ((value & 1) == 1) ? (-306674912 ^ value >>> 1) : (value >>> 1);
            }

            crc = value ^ crc >>> 8;
        }

        return crc ^ -1;
    }

    /**
     * Writes value big-endian and returns the offset after it, so calls can nest.
     */
    public static final int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value >> 24);
        data[offset++] = (byte) (value >> 16);
        data[offset++] = (byte) (value >> 8);
        data[offset++] = (byte) value;
        return offset;
    }

    public final void attachHost(ResourceLoader host) {
        this.host = host;
        this.host = host;
        this.growArrays(5);
        this.channel = 100;
        this.lives = 16;
        this.ready = true;
        this.soundBufferSize = 131072;
    }

    public final void setTone(int sound, int loops) {
        // Priority 1, not forced, on the channel set in attachHost (100).
        this.setSoundFlags(sound, loops, 1, false);
    }

    public final void setSoundFlags(int sound, int loops, int priority, boolean force) {
        this.playSound(sound, loops, priority, force, this.channel);
    }
}
