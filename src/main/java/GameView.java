import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas. Handles sound playback, script frame navigation,
 * image loading and font tables.
 *
 * It is driven by packed state ints (group, kind, code) that step through loading, menus, races
 * and a tile wipe, with frames paced at 40 ms.
 *
 * The driving state is mostly static. updatePhysics reads and writes it once per
 * call, and the HUD is written into shared int node buffers whose records are 10 ints apart.
 *
 * It draws the race screen and menus. Node buffers are int arrays whose [0] holds the end of the
 * used area, with entries recording their length in the upper 16 bits of their first int. Most
 * state is static and outlives a single instance.
 *
 * It moves the traffic car and the rival
 * ahead of the player along the track and saves and loads progress.
 */
public final class GameView extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    /**
     * Packed state word: the top nibble is the group, bits 12-15 the kind and the low 12 bits the
     * code. setState stores it with the group cleared, and updateState changes only the group.
     */
    int mode;
    /**
     * Supplies the sound, vibration and option settings, the texts and the record store.
     * attachHost sets it, and most of the sound, save and text code reads it.
     */
    public ResourceLoader host;
    /**
     * Graphics of the off-screen buffer, from getGraphics. flushFrame fetches it again if painting
     * throws.
     */
    private Graphics graphics;
    /**
     * Set to 176 by setupScreen through setViewport; setViewport keeps only the width and height.
     */
    public int viewportWidth;
    public int viewportHeight;
    int cameraX2;
    /**
     * The mode in force before the latest setState or updateState, passed to handleEvent as its
     * from argument.
     */
    int previousMode;
    /**
     * runLoop keeps going only while this equals the running thread, so stopThread's null ends the
     * loop after the current pass.
     */
    private Thread gameThread;
    private long lastTime;
    /**
     * Sum of frame deltas; the 0x10000 command and loader step -5 reset it to 0.
     */
    protected long elapsedTime;
    boolean paused;
    /**
     * Set by hideNotify when the screen is hidden during kind 0x3000. runLoop then calls
     * handleBack once the mode's upper 20 bits read 0x20003, and the loader thread clears it
     * before each step.
     */
    boolean backPending;
    /**
     * While true, runLoop skips updateFrame and flushFrame and playSound refuses to start a sound.
     */
    boolean hidden;
    /**
     * The loadState step for the loader thread, set by requestState and cleared once the step
     * returns.
     */
    private int startMode;
    /**
     * Entry i is 1 << i, so index i of keyCodes becomes bit i of the key masks.
     */
    private static final int[] keyBits = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    /**
     * Key code for each bit index of keyBits. Codes 42, 48, 35 and -11 appear twice, so one such
     * press sets two bits; 42 sets 1024 (index 10) and 4194304 (index 22).
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -11, -7, -6, -3, -4, -1, -2, -5, -8, 42, 48,
            35, -11};
    long heldKeys;
    long releasedKeys;
    long pressedKeys;
    /**
     * Recent keypad presses, one nibble each, newest in the low nibble; pressing 1 then 2 leaves
     * 0x12. Any key that is not a keypad digit, star or hash resets it to 0.
     */
    private int keyBuffer;
    /**
     * Values compared with keyBuffer after every press; a match at index i sets bit i of
     * inputFlags and clears keyBuffer.
     */
    private int[] codeSequence;
    private int codeCount;
    /**
     * Bits set by matched code sequences. handleEvent clears it on every state change, and update
     * reads bits 0x2 to 0x80 during a race; updateLogic reads bit 1 on menu 216.
     */
    public int inputFlags;
    /**
     * Index of a soft key action to run at the next processInput, or -1 for none.
     */
    int queuedIndex;
    /**
     * Gates the two soft keys in processInput; handleFlags and showSoftKeys change it.
     */
    boolean softKeysEnabled;
    // PNG signature and IHDR template, followed by the IEND chunk and a one-entry tRNS chunk
    static final byte[] PNG_HEADER = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8,
            3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40,
            102};
    // Sound system
    static final String[] SOUND_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
    static final String[] MIME_TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
    /**
     * Slot arrays, all indexed alike and grown together by growArrays: the player, its data
     * stream, its sound type, its resource id (0 for a free slot), how often it was started and
     * whether it is released after playing.
     */
    Player[] players;
    InputStream[] soundStreams;
    int[] soundTypes;
    short[] soundIds;
    short[] playCounts;
    boolean[] autoRelease;
    /**
     * Level from 0 to 100. playSound passes values below 100 to VolumeControl and plays nothing at
     * 0 or below.
     */
    int volume;
    /**
     * slotCapacity is the length of the slot arrays and slotCount how many leading slots are in
     * use; free slots inside that range hold id 0.
     */
    int slotCapacity;
    int slotCount;
    /**
     * Eviction limits for prefetchPlayer: at most maxPrefetched players prefetched or started, and
     * at most maxSoundBytes of sound data held in soundStreams.
     */
    int maxPrefetched;
    int prefetchedCount;
    int maxSoundBytes;
    /**
     * Bytes held by all soundStreams, added by loadPlayer and subtracted when a stream is dropped.
     */
    int soundBytes;
    /**
     * When true, eviction deallocates a player and keeps it; when false, or when soundBytes is
     * over budget, it closes and drops it.
     */
    boolean keepPlayers;
    /**
     * Loop count of the sound last started; playerUpdate counts it down on end events of
     * auto-release players, and -1 stands for endless play.
     */
    int loopsLeft;
    // Script interpreter state
    public int[] menuData;
    /**
     * scriptTable offset of the current frame, which is also the low 12 bits of the menu state.
     */
    public int menuId;
    /**
     * Index of the highlighted block in menuData; returnTo runs that block's action.
     */
    public int selection;
    /**
     * History of frame offsets, 8 deep; paramStack holds the selection saved for each of them by
     * returnTo.
     */
    public int[] frameStack;
    public int[] paramStack;
    public int stackSize;
    /**
     * Int table 224 loaded by startGame; frames are addressed by their offset in it.
     */
    public int[] scriptTable;
    /**
     * 12 ints: [2] counts added keys, [4..7] the side 2 soft key and [8..11] the side 1 key, each
     * as text id, side, unused, action.
     */
    public int[] commandQueue;
    /**
     * System fonts made by createFont, indexed by field 1 of a levelData font record.
     */
    private static Font[] fonts;
    private static int fontCount;
    /**
     * Character strings of the bitmap fonts read by loadString; glyph i of a font is the image for
     * character i of its string.
     */
    private static String[] FONT_NAMES;
    private static int stringCount;
    /**
     * Int table 225 of resource records. A record at offset id holds [0] type, [1] data resource,
     * [2] palette, [3] flags (bit 0 loaded, bit 2 kept, 0x100 bitmap font), [4] packed size, [6]
     * frames, [7] and [8] slot, [9] references.
     */
    public static int[] levelData;
    /**
     * Image arrays per slot, 70 slots from init; frameOffsets holds an x, y pair per frame of the
     * same slot.
     */
    public static Image[][] spriteImages;
    public static int[][] frameOffsets;
    /**
     * Shared pool of text lines for text nodes; null entries are free and addStrings hands out
     * runs of them.
     */
    static String[] stringTable;
    /**
     * Counted up by paintNodes and cleared by handleEvent and resetCounter. Its low bits pace
     * blinking and sprite animation.
     */
    static int paintTick;
    /**
     * Offsets into props of the stage layers, set by loadStage from the stage layout.
     */
    public static int backLayerSprite;
    public static int midLayerSprite;
    public static int groundSprite;
    /**
     * Offset of the full-screen rectangle added by addGroundFill; updateSprites moves it below the
     * horizon.
     */
    public static int groundFill;
    public static int farLayerSprite;
    public static int threeFrameSprite;
    public static int fiveFrameSprite;
    public static int offsetX;
    public static int offsetY;
    public static int bonusTimer;
    public static int bonusCount;
    static int initialGroundFillColor;
    static int groundFillColor;
    /**
     * trackData offset of the record where the camera is, a multiple of 9. update steps it as the
     * camera passes records.
     */
    public static int trackIndex;
    /**
     * trackIndex before this update's stepping, used to spot checkpoint crossings.
     */
    public static int lastTrackIndex;
    /**
     * trackData offset just past the last record in renderQueue, 162 (18 records) after
     * trackIndex, where the next segment is built.
     */
    public static int tailTrackIndex;
    public static int startIndex;
    public static int segmentCount;
    /**
     * Waypoints, 4 ints each: x and z scaled by 32 (z negated), speed and the step in ints to the
     * next waypoint.
     */
    public static int[] collisionData;
    /**
     * Track records of 9 shorts: x, y, z (summed from deltas in loadModels), pitch angle, heading,
     * first prop, its offset, second prop, its offset.
     */
    public static short[] trackData;
    /**
     * levelData ids of the roadside props, indexed by the mark in a prop's render flags;
     * loadObjects fills it from a table.
     */
    public static int[] propDescriptors;
    /**
     * Int tables 62 and 63, read in rows of 8: one lateral offset and one colour per road vertex.
     */
    public static int[] laneOffsets;
    public static int[] laneColors;
    /**
     * Node buffer that holds the stage layers; setupRace points it at raceScene.
     */
    public static int[] props;
    // Scene sprites, 14 ints each: [0..2] traffic car position, [14..16] rival position, [22] rival
    // visible.
    public static int[] sceneSprites;
    public static int[] drawOrder;
    public static int[] segmentData;
    /**
     * Number of ints used in sceneSprites, 14 per sprite, not a sprite count.
     */
    public static int visibleProps;
    /**
     * Shade from 0 to 99 added to the road fade; setFogLevel derives it from a colour's green
     * byte.
     */
    public static int fogDensity;
    /**
     * 257 entries cover a quarter turn, scaled so 256 stands for 1.0; initTrig fills them.
     */
    public static final int[] sinTable;
    public static final int[] cosTable;
    /**
     * Sine and cosine of pitchAngle and yawAngle on the 256 scale, set by computeViewAngles and
     * used by every projection.
     */
    public static int pitchSin;
    public static int yawSin;
    public static int pitchCos;
    public static int yawCos;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    /**
     * Angles on an 18-bit circle, 262144 per turn.
     */
    public static int pitchAngle;
    public static int yawAngle;
    /**
     * Screen point that projections centre on; initTrig and setCenter set it.
     */
    public static int mapXOffset;
    /**
     * When set, loadImages keeps only the frames whose entry is true; addSprite sets it around one
     * ensureLoaded call.
     */
    static boolean[] frameFilter;
    public static int mapYOffset;
    static int backdropSprite;
    static int overlaySprite;
    /**
     * Ring of 18 segments of 48 ints, one 12-vertex cross-section of the track each.
     */
    public static int[] renderQueue;
    /**
     * Next write offset in renderQueue; queueLength counts filled ints up to 864.
     */
    public static int queueHead;
    public static int queueLength;
    /**
     * Angle in degrees between heading and the track heading, and the steering sign that started
     * the slide, both kept by updatePhysics.
     */
    static int slideAngle;
    static int slideDirection;
    /**
     * Cosine and sine on the 256 scale, written by computeYawDirection; many callers read them
     * right after the call.
     */
    public static int dirCos;
    public static int dirSin;
    /**
     * Ring of projected vertices, 4 ints each: screen x, screen y, depth and flags, written by
     * projectVertex and read by renderScene.
     */
    public static int projectedCount;
    public static int[] projectedBuffer;
    public static int writeIndex;
    public static int readIndex;
    /**
     * Outputs of projectPoint: screen position, depth and scale.
     */
    public static int screenX;
    public static int screenY;
    public static int depth;
    public static int scale;
    /**
     * Outputs of projectSprite and segmentHit: lateral offset and depth.
     */
    static int resultX;
    static int resultDepth;
    static int pauseCount;
    public int animCounter;
    /**
     * Set by input flag 0x80 during a race; keys then cycle menuSelection through message ids.
     */
    static boolean inDialog;
    /**
     * Text id cycled by dialog keys, from 500 to 538 in a race and from 310 to 317 in handleInput.
     */
    static int menuSelection;
    /**
     * Set when the countdown runs out; it stops the countdown, silences hit sounds and ends the
     * run once the message has passed.
     */
    static boolean gameOver;
    static final String[] languageCodes;
    /**
     * Parallel to languageCodes; distance is shown times this divided by 65536.
     */
    static final int[] distanceScales;
    static int distanceScale;
    /**
     * Gap that clampSplits keeps between neighbouring opponents; its length also sets
     * opponentProgress's length.
     */
    static int[] opponentSpacing;
    /**
     * Progress of each opponent, as a cell count shifted left by 8; entry racePosition - 2 is the
     * rival just ahead.
     */
    static int[] opponentProgress;
    static int[] segmentTable;
    /**
     * Engine multiplier and base grip for each car, indexed by config[1].
     */
    static int[] carPower;
    static int[] carGrip;
    /**
     * Saved progress: [1] car, [2] stage, [3] stage mode, [4] to [11] the race values from
     * packStats, [12] race position, [13] unlock mask, [14] countdown.
     */
    static final int[] config;
    /**
     * Layout table ids picked by the low 3 bits of a stage mode.
     */
    public static int[] stageLayouts;
    public static int[] stagePalettes;
    /**
     * Stage mode for each stage number, copied into config[3] when a stage is chosen.
     */
    static int[] stageModes;
    static int firstUnlock;
    static int secondUnlock;
    /**
     * Bit masks compared with stageMasks to make the ticker lights of menu 204 blink.
     */
    static final int[] upperMasks;
    static final int[] lowerMasks;
    static int[] stageMasks;
    /**
     * Offset of the player car node in raceScene, or of the popup node in menu 320; -1 when there
     * is none.
     */
    static int activeSlot;
    /**
     * Node whose width shows loading progress; setLoadingProgress writes it when it is above 0.
     */
    static int progressNode;
    static int flareNode;
    static int glareNode;
    static int haloNode;
    /**
     * Set from the car node's frame minus 10 by updatePhysics, and -1 by setupRace.
     */
    static int shadowOffset;
    /**
     * Set to 0 on a gear change or damage shudder and to -1 in zone 1; update lifts the car by a
     * pixel while it is 2 or 3.
     */
    static int shiftTimer;
    static int shakeAccum;
    /**
     * -1 while idle, then counts frames of a lightning flash; past 40 it returns to -1.
     */
    static int lightningTimer;
    /**
     * Frames left for the countdown digits to blink; setupRace sets -1.
     */
    static int effectTimer;
    static int stageTimer;
    /**
     * Updates since the last throttled effect, raised by updateLogic and cleared by
     * playEffectThrottled.
     */
    static int framesSinceEffect;
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Clock milliseconds, raised by 40 per update; at 1000 a clock minute passes.
     */
    static int elapsedMs;
    static int hourTens;
    static int hourUnits;
    static int minuteTens;
    static int minuteUnits;
    /**
     * Tens and units of the race countdown; the pair is saved as one number in config[14].
     */
    static int countdownTens;
    static int countdownUnits;
    /**
     * Traffic car state: position, height, target waypoint offset (-1 when absent), direction on
     * the 256 scale, spawn delay, track cell, step count, gear, speed, acceleration and top speed.
     */
    static int trafficX;
    static int trafficHeight;
    static int trafficY;
    static int trafficTarget;
    static int trafficDirX;
    static int trafficDirY;
    static int trafficDelay;
    static int trafficCell;
    static int trafficStep;
    static int trafficGear;
    static int trafficSpeed;
    static int trafficAccel;
    static int trafficMaxSpeed;
    /**
     * Rival state, laid out as for the traffic car, plus the cells it has passed and the tick when
     * the count last changed.
     */
    static int aiX;
    static int aiHeight;
    static int aiY;
    static int aiTarget;
    static int aiDirX;
    static int aiDirY;
    static int aiCell;
    static int aiGear;
    static int aiSpeed;
    static int aiAccel;
    static int aiMaxSpeed;
    static int aiDistance;
    static int aiDistanceTick;
    /**
     * Offset of the first of 30 rain nodes in raceScene, or 0 without rain.
     */
    static int rainBase;
    static int selectedItem;
    static int carX;
    static int carAhead;
    static int dragX;
    static int dragY;
    static int scrollOffset;
    static int scrollLimit;
    static int listTop;
    static int listCount;
    static int listCursor;
    static int highlightedItem;
    static int messageX;
    static int messageY;
    static int popupWidth;
    static int popupHeight;
    static int popupX;
    static int popupY;
    static int popupState;
    static int popupTimer;
    /**
     * Colour of each rain drop kind; kinds 0 to 2 are used.
     */
    static int[] rainColors;
    static int[] rainLimits;
    static int[] rainSpeeds;
    static int[] rainTimers;
    /**
     * raceScene end mark when the pit layout was loaded; freeNodes from here removes it.
     */
    static int pitLayoutStart;
    /**
     * Pit layout nodes: the wear bar and the two wheels.
     */
    static int carIndex;
    static int leftWheelIndex;
    static int rightWheelIndex;
    /**
     * Index into pitWheelFrames, stepping in pairs; 14 is the reset value.
     */
    static int pitFrameIndex;
    static int animLoopStart;
    /**
     * tyreWear when the pit stop began; half of it is the first pitPhases threshold.
     */
    static int pitStartWear;
    /**
     * Set by action 1073745152 outside state 2; updatePhysics performs the stop on its next call.
     */
    static boolean pitRequested;
    /**
     * Short tables 125 and 126: frame pairs for the two wheels with -1 and -2 markers, and three
     * index thresholds.
     */
    static short[] pitWheelFrames;
    static short[] pitPhases;
    public static int[] carUnlocks;
    public static int[] rivalSpritesLow;
    public static int[] rivalSpritesHigh;
    public static int[] trafficSprites;
    public static int[] carSprites;
    public static int[] sceneCarSprites;
    /**
     * Car frames by lean index; 4 is the neutral index that laneIndex starts from.
     */
    public static int[] laneFrames;
    /**
     * Frame numbers kept when a scene car is loaded; each must be below 10 to fit frameFilter.
     */
    public static int[] sceneCarFrames;
    /**
     * Camera keys of 11 ints: x, y, z, pitch, yaw, track index, x, y and z step, then two more. A
     * key fires when aiCell reaches its track index.
     */
    public static int[] scriptData;
    static int scriptPos;
    /**
     * The 0x3000 state left for a menu; action 1073743360 returns to it.
     */
    static int returnState;
    /**
     * Set by setupRace and cleared by clearSession and loader step -5; while set, kind 0x3000 in
     * group 0 only calls clearInput.
     */
    static boolean transitionLocked;
    /**
     * Int tables 65, 66, 67 and 47: steering gain and return by steering magnitude, grip by speed
     * bucket and extra grip by drift.
     */
    static int[] steerResponse;
    static int[] steerReturn;
    static int[] gripTable;
    static int[] downforceTable;
    /**
     * From -256 to 256; positive means accelerating, negative means braking.
     */
    static int throttle;
    static int gear;
    /**
     * Int table 68 of engine force, 16 speed buckets per gear.
     */
    static int[] engineForces;
    /**
     * Ticker text id of menu 204, from 401 to 403.
     */
    static int tickerTextId;
    /**
     * raceScene offset of the intro anchor node; later entries sit below it.
     */
    static int introNode;
    /**
     * nodeStart and nodeEnd bracket the HUD nodes from layout 220; setNodesVisible walks them and
     * update runs the clock only when they differ.
     */
    static int nodeStart;
    static int nodeEnd;
    static int messageNode;
    /**
     * First node of the three-node message panel, 10 ints apart; messageNode is the text node that
     * slides in.
     */
    static int messageId;
    /**
     * One-shot flag so an intro or ending sound plays once per state entry.
     */
    static boolean introDone;
    /**
     * tyreWear and damage of the previous update, for threshold cues.
     */
    static int lastWear;
    static int lastDamage;
    /**
     * While true, updatePhysics moves the car along the track itself; setupRace enables it for 75
     * updates.
     */
    boolean autopilot;
    int curveDX;
    int curveDZ;
    int curveDH;
    /**
     * autoStep counts 0 to 3 between track records; autoTarget is the next record, autoLane the
     * lean the car eases toward.
     */
    int autoStep;
    int autoTarget;
    int autoLane;
    int targetLean;
    static int autoFrames;
    /**
     * Offsets of the loading layout's nodes in overlayScene.
     */
    int[] loadingNodes;
    int loadingBarNode;
    int loadingTimer;
    static int wipeStepTimer;
    static int wipeFrameTimer;
    /**
     * Written by the loader thread in setupRace and by the game thread in animateLoading: 0 idle,
     * 1 bar rising, 2 done.
     */
    volatile int loadingPhase;
    int spinnerNode;
    int dotsNode;
    /**
     * Next diagonal of the wipe to seed, stepping 0, 2, 4, 6, 8, 1, 3, 5, 7.
     */
    static int wipeDiagonal;
    /**
     * 0 while the wipe fills the grid, 1 while it empties it.
     */
    static int wipeDirection;
    static int translateX;
    static int translateY;
    /**
     * 4 columns by 5 rows of levels 0 to 5; null when no wipe runs.
     */
    static int[][] wipeGrid;
    /**
     * Flag shared by onTrackEvent, the pit stop and the ending: while set, the next state change
     * starts no wipe and clears it.
     */
    boolean finished;
    /**
     * Random choices that mirror the wipe's column or row order when it is painted.
     */
    boolean mirrorColumns;
    boolean mirrorRows;
    /**
     * update hides the message once when this is set and then clears it.
     */
    private static boolean soundLoaded;
    ResourceLoader menuLoader;
    /**
     * For kind 0x3000 codes: the loadState step requested by updateLogic, or -1 to only clear
     * input.
     */
    public static final int[] commandIds;
    /**
     * Node buffer painted by render; null paints nothing but a wipe.
     */
    static int[] currentScene;
    /**
     * End marks of activeBuffer: lastSlot before a menu's layout, scoreSlot after it;
     * restoreScreen frees back to one of them.
     */
    static int scoreSlot;
    static int lastSlot;
    static int cursorNode;
    static int menuDepth;
    /**
     * The buffer menus are built in: baseScene, or raceScene when paused.
     */
    static int[] activeBuffer;
    /**
     * Node buffers: baseScene for title and menus, raceScene for the race, overlayScene for
     * loading.
     */
    static int[] baseScene;
    static int[] raceScene;
    static int[] overlayScene;
    static int titleNode;
    /**
     * Alternates palette work in update: false blends one more step, true decodes the backdrop
     * through decodeChunk.
     */
    public static boolean colorsLoaded;
    static int titleProgressNode;
    static int readPos;
    /**
     * Target time of the next frame, advanced 40 ms each update.
     */
    static long nextFrameTime;
    static int skippedFrames;
    /**
     * Set when the highlight moves; menu code redraws labels and cursors once and clears it.
     */
    boolean selectionChanged;
    /**
     * Set when an update ends past its slot; render then skips up to two paints.
     */
    static boolean frameLate;
    /**
     * Updates since setupRace; used to time segment and rival progress.
     */
    static int frameTick;
    /**
     * Player car position, height and heading (18-bit).
     */
    static int posX;
    static int carY;
    static int posZ;
    static int heading;
    /**
     * Pitch the camera takes this update, copied from currentPitch.
     */
    static int pitchTarget;
    /**
     * Sideways push left by a collision, decayed by updatePhysics.
     */
    static int lateralForce;
    /**
     * 0 on the road, 1 off it, 2 within the first 30 track records.
     */
    static int zone;
    /**
     * From 0 to 512; reduces engine force by up to half.
     */
    static int damage;
    /**
     * From 0 to 65535; reduces grip by up to a third.
     */
    static int tyreWear;
    /**
     * trackData offset of the player's record.
     */
    static int trackPos;
    static int lastZone;
    /**
     * Records the player has passed, counted without wrapping.
     */
    static int distance;
    static int segmentTime;
    /**
     * From 1 to 12; 1 removes the rival.
     */
    static int racePosition;
    static int popupStep;
    /**
     * Speed from 0 to 131071; bits 13 and up pick the speed bucket.
     */
    static int velocity;
    /**
     * From -256 to 256.
     */
    static int steering;
    /**
     * Sideways slide speed and its limit and decay, recomputed each updatePhysics.
     */
    static int drift;
    static int driftVelocity;
    static int driftLimit;
    static int driftDecay;
    static int targetSlot;
    static boolean inPit;
    /**
     * -1 when no message shows, otherwise updates since it was shown.
     */
    static int messageTimer;
    /**
     * Step of the state 5 intro; 1 waits for action 1073744384.
     */
    static int introStep;
    static int deltaX;
    static int deltaY;
    static int deltaZ;
    /**
     * Pitch found by sampleHeight for the last point sampled.
     */
    static int currentPitch;
    /**
     * Layout ids to offsets for the current menu, from processEvent.
     */
    int[] menuNodes;
    /**
     * Layout 208 or 206 nodes; entries 1 and 2 are the soft key labels.
     */
    int[] softKeyNodes;
    static int carSprite;
    /**
     * Frame from readFrameData: a 4-byte size header, then palette indices.
     */
    public static byte[] backdropPixels;
    /**
     * 768 bytes of RGB; applyPalette reads colours 0, 22, 33 and 34.
     */
    public static byte[] paletteData;
    /**
     * The two palettes blended on a stage with bit 28; null when no blend runs.
     */
    public static byte[][] sourcePalettes;
    /**
     * ARGB pixels filled by decodeChunk, as many as backdropPixels minus its header.
     */
    public static int[] decodeBuffer;
    // image to draw into
    public Image backBuffer;
    /**
     * Layout ids to offsets for the HUD of the race.
     */
    static int[] hudNodes;
    /**
     * Blend amount, raised by 1 per update up to 256.
     */
    public static int blendStep;
    /**
     * Next pixel decodeChunk converts.
     */
    public static int decodeIndex;
    public int aiRow;

    static {
        tailTrackIndex = 0;
        startIndex = 0;
        segmentCount = 0;
        // Index 256 is a quarter turn, so table lookups go from 0 to 256 inclusive.
        sinTable = new int[257];
        cosTable = new int[257];
        // 864 ints hold 18 segments of 48.
        renderQueue = new int[864];
        queueHead = 0;
        queueLength = 0;
        slideAngle = 0;
        slideDirection = 0;
        frameFilter = null;
        projectedCount = 0;
        // Room for 864 vertices of 4 ints, four times the vertices renderQueue holds.
        projectedBuffer = new int[3456];
        writeIndex = 0;
        readIndex = 0;
        inDialog = false;
        // The first of the race message ids cycled by dialog keys.
        menuSelection = 500;
        gameOver = false;
        languageCodes = new String[]{"en", "fr", "it", "de", "es"};
        // Parallel to languageCodes: distance is shown times this / 65536, in that language's unit.
        distanceScales = new int[]{503, 814, 814, 814, 814};
        distanceScale = 503;
        config = new int[15];
        upperMasks = new int[]{262144, 65536, 1048576, 131072, 524288};
        lowerMasks = new int[]{2, 4, 8, 16, 32, 64, 128, 256, 512};
        selectedItem = -1;
        highlightedItem = -1;
        rainColors = new int[]{15200767, 11193336, 11193336, 10071495};
        pitFrameIndex = 14;
        pitStartWear = 0;
        pitRequested = false;
        returnState = -1;
        transitionLocked = false;
        introDone = false;
        wipeDiagonal = 0;
        wipeDirection = 0;
        wipeStepTimer = 0;
        wipeFrameTimer = 0;
        translateX = 0;
        translateY = 0;
        wipeGrid = null;
        colorsLoaded = false;
        soundLoaded = false;
        // Code 0 requests step 257, code 3 step 259, code 4 step 260 and code 5 step 262; codes 1,
        // 2, 6 and 7 clear input.
        commandIds = new int[]{257, -1, -1, 259, 260, 262, -1, -1};
        scoreSlot = 0;
        menuDepth = 1;
        overlayScene = new int[1024];
        nextFrameTime = 0L;
        skippedFrames = 0;
        frameLate = false;
        lateralForce = 0;
        zone = 0;
        damage = 0;
        tyreWear = 0;
        trackPos = 0;
        // -1 matches no zone, so the first update counts as a zone change.
        lastZone = -1;
        inPit = false;
        deltaZ = 0;
        blendStep = 0;
        decodeIndex = 0;
    }

    /**
     * Does nothing while a loop thread is set, so only one loop runs.
     */
    final void startThread() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.setPriority(Thread.MIN_PRIORITY);
            this.gameThread.start();
        }
    }

    /**
     * runLoop stops once it sees that gameThread is no longer itself.
     */
    public final void stopThread() {
        this.gameThread = null;
    }

    /**
     * The same Runnable serves two threads. The game thread runs the loop; any other thread, such
     * as the loader from requestState, switches to startMode and then sets the top nibble of mode to
     * 2.
     */
    public final void run() {
        if (Thread.currentThread() == this.gameThread) {
            this.runLoop();
        } else {
            this.backPending = false;
            try {
                // A failing step is swallowed, so the loader still reaches clearInput and moves to
                // group 2.
                this.loadState(this.startMode);
            } catch (IOException e) {
            }
            this.startMode = 0;
            this.clearInput();
        }
    }

    public final boolean processInput(int state, long pressed) {
        // A queued soft key action runs before this frame's keys are read.
        if (this.queuedIndex != -1) {
            this.executeQueued(this.queuedIndex);
            this.queuedIndex = -1;
        }

        // 16384 and 32768 are the bits of keyCodes indices 14 and 15 (codes -7 and -6). They act
        // only while softKeysEnabled.
        if ((pressed & 16384L) != 0L && this.softKeysEnabled) {
            return this.executeQueued(0);
        } else if ((pressed & 32768L) != 0L && this.softKeysEnabled) {
            return this.executeQueued(1);
        } else {
            // Bit 25 is keyCodes index 25, code -11.
            if ((pressed & 33554432L) != 0L) {
                // The mask ignores the code and bits 16 to 27: group 2 of kind 0x2000 pops the
                // menu history, and group 2 of kind 0x3000 runs processOpcode. A true result makes
                // runLoop skip the frame's update and paint.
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
        // Returns true, so runLoop starts the next pass at once.
        this.processOpcode();
        return true;
    }

    private void runLoop() {
        // The loop starts timing from now, so the first delta is near 0.
        this.lastTime = System.currentTimeMillis();

        while (this.gameThread == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            // delta is truncated to int, then compared below.
            long delta = (int) (now - this.lastTime);
            this.lastTime = now;
            this.elapsedTime += delta;
            // Drops keys released since the last frame from the held set, then forgets those
            // releases. keyPressed and keyReleased change these fields on the event thread, under
            // the same lock.
            synchronized (this) {
                this.heldKeys &= ~this.releasedKeys;
                this.releasedKeys = 0L;
            }
            // A back request from hideNotify is handled once the game is back in group 2 of kind
            // 0x3000.
            if ((this.mode & -4096) == 536883200 && this.backPending) {
                this.backPending = false;
                if (this.handleBack()) {
                    continue;
                }
            }

            // A delta outside 0 to 9998 ms skips the update but still paints.
            if (delta >= 0L && delta < 9999L) {
                try {
                    // Read outside the lock; pressedKeys is taken and cleared under it, so presses
                    // during the update go to the next frame.
                    long held = this.heldKeys;

                    long pressed;
                    synchronized (this) {
                        pressed = this.pressedKeys;
                        this.pressedKeys = 0L;
                    }
                    // When processInput handles the keys, the pass ends without update, paint or
                    // sleep.
                    if (this.processInput(this.mode, pressed)) {
                        continue;
                    }
                    if (!this.hidden) {
                        this.updateFrame(delta, this.mode, held, pressed);
                    }
                } catch (Exception e) {
                    // An exception ends the pass without paint or sleep.
                    continue;
                }
            }

            if (!this.hidden) {
                this.flushFrame();
            }

            // A 5 ms nap on top of updateFrame's pacing.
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

    public final void handleFlags(int from, int to) {
        // Only the top nibble counts: 2 enables the soft keys, any other nonzero value disables
        // them, and 0 leaves them unchanged.
        if ((to & -268435456) != 0) {
            this.setSoftKeysEnabled((to & -268435456) == 536870912);
        }

    }

    public final int getState() {
        return this.mode;
    }

    /**
     * clearSoftKeys and onTrackEvent see the old mode first. The stored mode has its top four bits
     * cleared, and handleEvent gets old and new.
     */
    public final void setState(int state) {
        this.clearSoftKeys();
        this.onTrackEvent(this.mode, state);
        this.previousMode = this.mode;
        // 268435455 keeps the low 28 bits, so the group becomes 0.
        this.mode = state & 268435455;
        this.handleEvent(this.previousMode, this.mode);
    }

    public final void setStateBits(int bits) {
        // Replaces only the 12-bit code; setState then clears the group, so 0x20003001 with bits 2
        // becomes 0x3002.
        this.setState(this.mode & -4096 | bits);
    }

    /**
     * Keeps the low 28 bits and ORs in bits, so bits should use only the top nibble. Unlike
     * setState, it skips clearSoftKeys and onTrackEvent.
     */
    private void updateState(int bits) {
        this.previousMode = this.mode;
        this.mode = this.mode & 268435455 | bits;
        this.handleEvent(this.previousMode, this.mode);

    }

    public final void clearInput() {
        this.releasedKeys = 0L;
        this.pressedKeys = 0L;
        this.heldKeys = 0L;
        // 536870912 sets group 2, which marks the loaded screen ready for input.
        this.updateState(536870912);

    }

    public final int getHeight() {
        // The canvas always reports 220, matching the fixed layout.
        return 220;
    }

    protected final void setupScreen() {
        this.setFullScreenMode(true);
        // Fixed 176 by 220 area that every layout assumes.
        this.setViewport(0, 0, 176, 220);
        this.graphics = this.getGraphics();
    }

    public final void setFullScreenMode(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    public final void flushFrame() {
        try {
            this.render(this.graphics, this.mode);
            this.flushGraphics();
        } catch (Exception e) {
            // A fresh Graphics is fetched so the next frame can paint.
            this.graphics = this.getGraphics();
        }

    }

    public final void setViewport(int x, int y, int width, int height) {
        this.viewportWidth = width;
        this.viewportHeight = height;
    }

    public final void vibrate(long duration) {
        try {
            if (this.host.vibrationEnabled) {
                // vibrationEnabled gates every vibration; failures are ignored.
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
        // Resource group 1 loads first.
        ResourceLoader.loadResources(1);
        this.codeCount = 0;
        // Eight entries of the ten are set; keyPressed compares only the first codeCount.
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

    final int keyMask(int keyCode) {
        int mask = 0;
        int[] codes = this.keyCodes;
        int[] bits = keyBits;

        // Scans every entry so a code listed twice yields both bits.
        for (int index = codes.length - 1; index >= 0; --index) {
            if (keyCode == codes[index]) {
                mask |= bits[index];
            }
        }

        return mask;
    }

    public final synchronized void keyPressed(int keyCode) {
        int digit = 0;
        // Keypad codes map to nibble values 0 to 9, star to 10 and hash to 11.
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
                // Other keys leave digit at 0, so the shift below leaves keyBuffer 0.
                this.keyBuffer = 0;
                break;
        }

        // Keypad presses are collected as nibbles and compared with the code sequences
        this.keyBuffer = this.keyBuffer << 4 | digit;
        int sequence = this.keyBuffer;
        // The first matching entry wins; its index becomes the flag bit.
        for (int index = 0; index < this.codeCount; ++index) {
            if (this.codeSequence[index] == sequence) {
                this.inputFlags |= 1 << index;
                this.keyBuffer = 0;
                break;
            }
        }

        int mask = this.keyMask(keyCode);
        // heldKeys holds keys down, pressedKeys keys pressed since the last frame, and releasedKeys
        // keys released. Clearing the release bit keeps a key held if it is pressed again before
        // the loop drops released keys.
        this.heldKeys |= mask;
        this.pressedKeys |= mask;
        this.releasedKeys &= ~mask;
    }

    protected final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public final synchronized void keyReleased(int keyCode) {
        int mask = this.keyMask(keyCode);
        // The key stays in heldKeys until runLoop removes released bits at the next frame, so a
        // press shorter than one frame is still seen.
        this.releasedKeys |= mask;

    }

    public final void shutdown() {
        // Clears pause first.
        this.paused = false;
        // The soft keys are disabled before the host is destroyed.
        this.setSoftKeysEnabled(false);
        this.host.destroyApp(true);

    }

    /**
     * hidden false lets runLoop update and paint again.
     */
    public final void showNotify() {
        this.hidden = false;
    }

    public final void hideNotify() {
        // Repeated calls do nothing, so sounds stop and back is flagged once.
        if (this.hidden) {
            return;
        }
        this.hidden = true;
        this.stopAllSounds();
        // 61440 masks the kind; 12288 is kind 0x3000.
        if ((this.mode & 61440) == 12288) {
            this.backPending = true;
        }
    }

    public final void requestState(int startMode) {
        this.startMode = startMode;
        // 268435456 sets group 1, so updateLogic runs animateLoading while the loader thread
        // works.
        this.updateState(268435456);
        Thread loader = new Thread(this);
        // The loader runs at normal priority, above the minimum-priority loop.
        loader.setPriority(Thread.NORM_PRIORITY);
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
        // createImage with a size gives a mutable image.
        Image copy = Image.createImage(source.getWidth(), source.getHeight());
        // The copy is a mutable image of the same size.
        copy.getGraphics().drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
        return copy;
    }

    // Builds an indexed-color PNG in memory: bit 1 of options means the pixel data is already
    // compressed, bit 2 makes palette entry 0 transparent.
    public static final Image createPng(int width, int height, int bitDepth, byte[] pixels, int pixelLength, byte[] palette, int alpha, int options) {
        // Bytes per row rounded up; width 10 at 4 bits gives (40 + 7) >> 3 = 5.
        int rowBytes = width * bitDepth + 7 >> 3;
        // Unpacked rows get one extra byte each for the PNG filter type.
        int dataLength = (options & 1) != 0 ? pixelLength : (rowBytes + 1) * height;
        int colorCount = palette.length / 3;
        // 80 covers the signature, header and end chunk, the 12-byte frames of the palette and
        // data chunks, and the 11 zlib bytes of the stored path.
        int size = 80 + dataLength + palette.length;
        // A transparency chunk adds 12 bytes of frame plus one alpha byte per colour, or a single
        // byte when only colour 0 is clear.
        if ((options & 4) != 0 || alpha < 255) {
            size += 12;
            if (alpha < 255) {
                size += colorCount;
            } else {
                ++size;
            }
        }

        byte[] png = new byte[size];

        // The first 29 template bytes are copied, then width, height and bit depth are patched at
        // offsets 18, 22 and 24.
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
        // The CRC covers the chunk type and the palette, hence length plus 4.
        int position = writeInt(png, paletteEnd, crc32(png, paletteEnd, palette.length + 4));
        if (alpha < 255) {
            // "tRNS" chunk
            int alphaPosition = writeInt(png, writeInt(png, position, colorCount), 1951551059);
            // Option 4 makes entry 0 fully clear; the rest get alpha.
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
            // With full alpha, option 4 reuses the template's 13-byte chunk, matching the 13 bytes
            // counted above.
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
            // Two zlib header bytes, then one stored deflate block marked final, with LEN and its
            // one's complement little-endian. LEN has 16 bits, so (rowBytes + 1) * height must not
            // exceed 65535.
            png[dataPosition++] = 120;
            png[dataPosition++] = -38;
            png[dataPosition++] = 1;
            png[dataPosition++] = (byte) dataLength;
            png[dataPosition++] = (byte) (dataLength >> 8);
            png[dataPosition++] = (byte) ~dataLength;
            png[dataPosition++] = (byte) (~dataLength >> 8);

            for (int row = 0; row < height; ++row) {
                // Filter type 0 keeps each row's bytes as they are.
                png[dataPosition++] = 0;
                System.arraycopy(pixels, row * rowBytes, png, dataPosition, rowBytes);
                dataPosition += rowBytes;
            }

            // Adler-32 of the stored data ends the zlib stream; the chunk CRC then covers 4 type
            // bytes, 7 header bytes, the data and 4 checksum bytes.
            int checksumEnd = writeInt(png, dataPosition, adler32(png, dataPosition, dataLength));
            endPosition = writeInt(png, checksumEnd, crc32(png, checksumEnd, 15 + dataLength));
        }

        // The last 12 template bytes from offset 29 close the file.
        System.arraycopy(PNG_HEADER, 29, png, endPosition, 12);

        return Image.createImage(png, 0, png.length);
    }

    /**
     * Sums the length bytes that end at end, modulo 65521 as Adler-32 does, with sum2 in the high
     * half.
     */
    private static int adler32(byte[] data, int end, int length) {
        int sum1 = 1;
        int sum2 = 0;

        for (int index = end - length; index < end; ++index) {
            sum1 = (sum1 + (data[index] & 255)) % 65521;
            sum2 = (sum2 + sum1) % 65521;
        }

        return (sum2 << 16) + sum1;
    }

    /**
     * Bitwise CRC-32 as PNG chunks use it, over the length bytes ending at end; starts from all
     * ones and inverts the result.
     */
    private static int crc32(byte[] data, int end, int length) {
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
     * Writes value big-endian and returns the offset after it, so calls can be chained.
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
        // Five sound slots at first; allocateSlot grows them by five.
        this.growArrays(5);
        this.volume = 100;
        this.maxPrefetched = 16;
        this.keepPlayers = true;
        // 131072 bytes of sound data before eviction drops streams.
        this.maxSoundBytes = 131072;
    }

    public final void playOnce(int kind, int soundId) {
        // One loop, kept after it ends, at the volume set in attachHost (100).
        this.playLoops(kind, soundId, 1, false);
    }

    public final void playLoops(int kind, int soundId, int loops, boolean releaseWhenDone) {
        this.playSound(kind, soundId, loops, releaseWhenDone, this.volume);
    }

    public final void playSound(int kind, int soundId, int loops, boolean releaseWhenDone, int volume) {
        int i;
        // Music (kind 0) needs musicEnabled and effects (kind 1 and up) need effectsEnabled;
        // nothing plays while hidden or at volume 0 or less.
        if (!(kind==0 && !host.musicEnabled || kind>=1 && !host.effectsEnabled || !host.musicEnabled && !host.effectsEnabled || hidden || volume<=0)) {
            try {
                // Every player is stopped first, so a new sound cuts the one playing.
                stopAllSounds();
                i = loadPlayer(soundId);
                autoRelease[i] = releaseWhenDone;
                loopsLeft = loops;
                // A loop count of -1 plays until stopped.
                players[i].setLoopCount(loops);
                if (volume<100) {
                    try {
                        ((VolumeControl)players[i].getControl("VolumeControl")).setLevel(volume);
                    } catch (Exception e) {}
                }
                try {
                    // Rewinds a reused player; some players refuse, which is ignored.
                    players[i].setMediaTime(0L);
                } catch (Exception e) {}
                players[i].start();
                // Start counts steer eviction toward the least played sounds.
                playCounts[i]++;
                return;
            } catch (Exception e) {}
        }
    }

    public final void stopAll(int flag) {
        int i;
        // Resetting the loop count means the end events of stopped players count from 0.
        loopsLeft = 0;
        i = 0;
        while (i<slotCount) {
            if (players[i]!=null) {
                try {
                    players[i].stop();
                } catch (MediaException e) {}
            }
            i++;
        }
    }

    public final void stopAllSounds() {
        stopAll(0);
    }

    public final void setVolume(int volume) {
        this.volume = volume;
    }

    public final void playerUpdate(Player player, String event, Object data) {
        int i;

        // Only end, stop, device-loss and close events count.
        if (!(!event.equals("endOfMedia") && !event.equals("stopped") && !event.equals("deviceUnavailable") && !event.equals("closed"))) {
            i = 0;
            while (i<slotCount) {
                if (players[i]==player) {
                    break;
                }
                i++;
            }
            // Only slots marked auto-release react.
            if (i<slotCount && autoRelease[i]) {
                // A stop event from a player that playSound has started again belongs to the play
                // it stopped, not to the new one.
                if (event.equals("stopped") && player.getState()==Player.STARTED) {
                    // A stop while the player reports STARTED is ignored.
                    return;
                }
                // Endless play ignores end events.
                if (event.equals("endOfMedia") && loopsLeft==-1) {
                    return;
                }
                // Each event counts down; with loops 2 the first end leaves 1 and returns, and the
                // second releases the sound.
                if (--loopsLeft>0) {
                    return;
                }
                autoRelease[i] = false;
                releasePlayer(soundIds[i]);
            }
        }
    }

    public final int loadPlayer(int resourceId) throws MediaException, IOException {
        int slot;
        int soundType;
        int index;
        byte[] data;

        // A slot already holding this id is reused.
        slot = findPlayerIndex(resourceId);
        if (slot==-1) {
            slot = allocateSlot();
            soundIds[slot] = (short)resourceId;
            playCounts[slot] = 0;
        }
        if (soundStreams[slot]==null) {
            // The bare id is tried first and its type comes from the host's format; otherwise each
            // extension is tried and its index becomes the type.
            if ((data = ResourceLoader.loadResource(resourceId))!=null) {
                soundType = host.getSoundFormat()-3;
            } else {
                index = 0;
                while (index<SOUND_EXTENSIONS.length) {
                    if ((data = ResourceLoader.loadResource(ResourceLoader.findResource(resourceId, SOUND_EXTENSIONS[index])))!=null) {
                        break;
                    }
                    index++;
                }
                if (data==null) {
                    // No file found for any extension.
                    throw new IOException();
                }
                soundType = index;
            }
            soundBytes += data.length;
            soundStreams[slot] = new ByteArrayInputStream(data);
            soundTypes[slot] = soundType;
        }
        // Rewinds the stream so a new player reads from the start.
        soundStreams[slot].reset();
        if (players[slot]==null) {
            // Type 6 data is copied into a tone sequence for a tone player.
            if (soundTypes[slot]==6) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                while ((index = soundStreams[slot].read())!=-1) {
                    buf.write(index);
                }
                players[slot] = Manager.createPlayer("device://tone");
                players[slot].realize();
                ((ToneControl)players[slot].getControl("ToneControl")).setSequence(buf.toByteArray());
            } else {
                players[slot] = Manager.createPlayer(soundStreams[slot], MIME_TYPES[soundTypes[slot]]);
            }
            players[slot].addPlayerListener(this);
        }
        // Prefetching may evict other players first.
        prefetchPlayer(slot);
        // The load time is not counted in the next frame's delta.
        resetTimer();
        return slot;
    }

    public final void releasePlayer(int resourceId) {
        int index;

        if ((index = findPlayerIndex(resourceId))!=-1) {
            try {
                // Eviction may already have closed and dropped the player, leaving the slot.
                if (players[index]!=null) {
                    closePlayer(index, false);
                }
                if (soundStreams[index]!=null) {
                    soundStreams[index].reset();
                    // After reset, available gives the stream's full length.
                    soundBytes -= soundStreams[index].available();
                    soundStreams[index] = null;
                }
                // Id 0 marks the slot free for allocateSlot.
                soundIds[index] = 0;
                // Only a freed last slot shrinks slotCount.
                if (index==slotCount-1) {
                    slotCount--;
                }
            } catch (Exception e) {}
        }
    }

    public final void releaseAll() {
        int i;
        i = 0;
        // Walks every slot, not only the first slotCount.
        while (i<soundIds.length) {
            if (soundIds[i]!=0) {
                releasePlayer(soundIds[i]);
            }
            i++;
        }
    }

    private void growArrays(int size) {
        Player[] oldPlayers = players;
        boolean[] oldFlags = autoRelease;
        short[] oldIds = soundIds;
        short[] oldCounts = playCounts;
        InputStream[] oldStreams = soundStreams;
        int[] oldTypes = soundTypes;

        players = new Player[size];
        soundIds = new short[size];
        autoRelease = new boolean[size];
        playCounts = new short[size];
        soundStreams = new InputStream[size];
        soundTypes = new int[size];

        if (oldPlayers != null) {
            // Only the used slots are copied; new slots start empty.
            System.arraycopy(oldPlayers, 0, players, 0, slotCount);
            System.arraycopy(oldFlags, 0, autoRelease, 0, slotCount);
            System.arraycopy(oldIds, 0, soundIds, 0, slotCount);
            System.arraycopy(oldCounts, 0, playCounts, 0, slotCount);
            System.arraycopy(oldStreams, 0, soundStreams, 0, slotCount);
            System.arraycopy(oldTypes, 0, soundTypes, 0, slotCount);
        }

        slotCapacity = size;
    }

    private int findPlayerIndex(int resourceId) {
        int index;
        index = 0;
        while (index<slotCount) {
            if (soundIds[index]==resourceId) {
                break;
            }
            index++;
        }
        if (index<slotCount) {
            return index;
        }
        return -1;
    }

    private int allocateSlot() {
        int index = slotCount;
        for (int i = 0; i < slotCount; i++) {
            // The first slot with id 0 or less is reused.
            if (soundIds[i] <= 0) {
                index = i;
                break;
            }
        }
        if (index==slotCount) {
            // Grows by five slots when every slot is in use.
            if (slotCount==slotCapacity) {
                growArrays(slotCapacity+5);
            }
            slotCount++;
        }
        return index;
    }

    private void prefetchPlayer(int index) {
        int victim;
        int state;
        // A prefetched or started player needs no prefetch.
        if ((state = players[index].getState()) != Player.PREFETCHED && state != Player.STARTED) {
            // Evict the least used players until there is room to prefetch this one
            while(prefetchedCount >= maxPrefetched || soundBytes > maxSoundBytes) {
                victim = -1;
                int minCount = Integer.MAX_VALUE;

                for(int other = 0; other < slotCount; ++other) {
                    // A candidate is another slot with a player that is prefetched or started, or
                    // any player while bytes are over budget, and the lowest start count so far.
                    if (!(index != other && players[other] != null && ((state = players[other].getState()) == Player.PREFETCHED || state == Player.STARTED || soundBytes > maxSoundBytes) && playCounts[other] < minCount)) {
                        continue;
                    }

                    victim = other;
                    minCount = playCounts[other];
                }

                // With nothing to evict, the player is left unprefetched.
                if (victim == -1) {
                    return;
                }

                this.closePlayer(victim, this.keepPlayers);
            }

            try {
                players[index].prefetch();
                // Counted only when prefetch succeeds.
                ++prefetchedCount;
            } catch (Exception e) {
            }

        }
    }

    private void closePlayer(int index, boolean keep) {
        int state;
        if ((state = players[index].getState()) == Player.PREFETCHED || state == Player.STARTED) {
            // The count drops only for a player that held resources.
            --this.prefetchedCount;
        }

        if (this.soundBytes > this.maxSoundBytes) {
            // Over budget, a player is closed even if keep was asked for.
            keep = false;
        }

        if (keep) {
            try {
                players[index].stop();
                // deallocate returns the player to REALIZED, so it can be prefetched again.
                players[index].deallocate();
            } catch (Exception e) {
            }
        } else {
            players[index].close();
            players[index] = null;
        }

        // Over budget, the data is dropped too, so loadPlayer must read it again.
        if (this.soundBytes > this.maxSoundBytes && soundStreams[index] != null) {
            try {
                soundStreams[index].reset();
                this.soundBytes -= this.soundStreams[index].available();
                soundStreams[index] = null;
            } catch (Exception e) {
            }
        }

    }

    public final void setSoftKeysEnabled(boolean enabled) {
        softKeysEnabled = enabled;
    }

    public final void setResources(ResourceLoader resources) {
        attachHost(resources);
        // History and saved selections are 8 deep.
        frameStack = new int[8];
        paramStack = new int[8];
    }

    protected final void startGame() {
        initKeyCodes();
        // The frame script is int table 224.
        scriptTable = ResourceLoader.loadIntTable(224);
        clearSoftKeys();
        setSoftKeysEnabled(true);
    }

    /** keyCodes holds this device's key codes from the start, so there is nothing to set up. */
    protected final void initKeyCodes() {
    }

    public final void enqueueCommand(int cmd, int arg0, int arg1, int arg2) {
        int index = 4;
        // The first key goes to [4..7] unless that block is in use, then to [8..11].
        if (commandQueue[5] != 0) {
            index = 8;
        }
        commandQueue[index++] = cmd;
        commandQueue[index++] = arg0;
        commandQueue[index++] = arg1;
        commandQueue[index] = arg2;
        commandQueue[2]++;
        // A side 1 key at [4..7] or a side 2 key at [8..11] swaps the blocks, so side 2 ends in
        // [4..7] and side 1 in [8..11].
        if (commandQueue[5] == 1 || commandQueue[9] == 2) {
            int[] tmp = new int[4];
            System.arraycopy(commandQueue, 4, tmp, 0, 4);
            System.arraycopy(commandQueue, 8, commandQueue, 4, 4);
            System.arraycopy(tmp, 0, commandQueue, 8, 4);
        }
    }

    public final void clearQueue() {
        if (commandQueue == null) {
            commandQueue = new int[12];
        } else {
            for (int i = 0; i < commandQueue.length; i++) {
                commandQueue[i] = 0;
            }
        }
    }

    public final boolean executeQueued(int index) {
        // Soft keys act only in group 2.
        if ((mode & 0xf0000000) != 0x20000000) {
            return false;
        }
        int action;
        // Slot 0 is [4..7] and slot 1 is [8..11]; an action of 0 means no key there.
        if ((action = commandQueue[4 + index * 4 + 3]) == 0) {
            return false;
        }
        handleAction(action);
        return true;
    }

    // CommandListener implementation, unused
    public final void commandAction(Command command, Displayable displayable) {}

    /**
     * Navigates to a frame and sets the parameter offset.
     */
    public final int jumpTo(int frame, int savedSelection) {
        selectFrame(frame);
        // Set after selectFrame because selectFrame overwrites selection with the frame's
        // default.
        selection = savedSelection;
        return frame;
    }

    /**
     * Selects a frame. When flags have the popup bit (0x00001000),
     * the frame is not pushed on the return stack.
     */
    public final int selectFrame(int frame) {
        // Clears every key set, so a press that opened the frame does not act in it.
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeys = 0;
        // Entering from another kind resets history.
        if ((mode & 0xf000)!=0x2000) {
            resetHistory();
            // The new state has group 0; updateLogic then builds the frame with processEvent and
            // clearInput moves it to group 2. The frame offset must fit the 12-bit code.
            setState(0x2000|frame);
        } else {
            clearSoftKeys();
            setState(0x2000|frame);
        }
        menuId = frame;
        // Frame layout: [1] flags, [2] block count, [3] default parameter, then 4-int blocks from
        // 4, then two 4-int soft keys when the 0x200 layout is used.
        menuData = readFrame(frame);
        selection = menuData[3];
        int flags = menuData[1];
        int blockCount = menuData[2];
        // With 3 blocks the soft keys start at 16 and 20.
        int firstSoftKey = 4+blockCount*4;
        int secondSoftKey = firstSoftKey+4;

        // Store frame ID in history unless it's a popup
        if ((flags & 0x00001000)==0) {
            // History holds 8 frames, so nesting must stay under that.
            frameStack[stackSize++] = frame;
        }

        // Layout 0x100 builds its own keys: type 3 gets only a side 2 key with action 0x80000;
        // others get a side 1 key with action 0x100000 and, with history under it, a side 2 key
        // with 0x80000.
        if ((flags & 0x00000f00)==0x100) {
            switch (flags&0xff) {
                case 3:
                    addSoftKey(0xc, 0x2, 0, 0x80000);
                    break;

                default:
                    if (stackSize>1) {
                        addSoftKey(0x2c, 0x1, 0, 0x100000);
                        addSoftKey(0xc, 0x2, 0, 0x80000);
                    } else {
                        addSoftKey(0x2c, 0x1, 0, 0x100000);
                    }
                    break;
            }
        } else if ((flags & 0x00000f00)==0x200) {
            addSoftKey(menuData[firstSoftKey+0], menuData[firstSoftKey+1], menuData[firstSoftKey+2], menuData[firstSoftKey+3]);
            addSoftKey(menuData[secondSoftKey+0], menuData[secondSoftKey+1], menuData[secondSoftKey+2], menuData[secondSoftKey+3]);
        }
        if ((mode & 0xf0000000)==0x20000000) {
            setSoftKeysEnabled(true);
        }
        return frame;
    }

    /**
     * Returns to the previous frame on the return stack.
     */
    public final void popHistory() {
        if (stackSize>1) {
            // Two are removed because selectFrame pushes the target again; stack [a, b] goes to
            // size 0, then jumping to a leaves [a] and size 1.
            stackSize--;
            stackSize--;
            jumpTo(frameStack[stackSize], paramStack[stackSize]);
        }
    }

    /**
     * Resets the frame history/return stack.
     */
    public final void resetHistory() {
        stackSize = 0;
    }

    /**
     * Handles a command from the interpreter. Dispatches based on the high bits
     * of the command word.
     */
    public final void handleCommand(int cmd) {
        // The upper 16 bits pick the command, the low 16 carry its argument.
        switch (cmd & 0xffff0000) {
            case 0x10000:
                host.continueGame = (cmd & 0xff) == 1;
                elapsedTime = 0L;
                // 0x1002 is code 2 of kind 0x1000, which updateLogic turns into loader step -5.
                setState(0x1002);
                break;

            case 0x20000:
                setState(cmd&0xffff);
                break;

            // JUMP_FRAME
            case 0x40000: {
                selectFrame(cmd&0xffff);
                break;
            }

            // RETURN_FRAME
            case 0x80000:
                popHistory();
                break;

            // RETURN_ACTION
            case 0x100000:
                // A zero argument keeps the current selection.
                if ((cmd&0xffff)>0) {
                    selection = cmd&0xffff;
                }
                returnTo(selection);
                break;

            case 0x200000:
                cameraX2 = 0;
                // Code 0 of kind 0x3000, which updateLogic turns into step commandIds[0], 257.
                setState(0x3000);
                break;

            case 0x400000:
                setState(0x3000);
                break;

            case 0x800000:
                if (isPaused()) {
                    restartSession();
                    processOpcode();
                } else {
                    shutdown();
                }
                break;

            case 0x1000000:
                if (isAtEnd() || paused) {
                    // 0x40058 opens frame 88 through the jump command.
                    handleAction(0x40058);
                } else {
                    handleAction(0x200000);
                }
                break;

            case 0x2000000:
                if (paused) {
                    restartSession();
                }
                host.resetGame();
                resetHistory();
                processOpcode();
                break;

            // Updates a script variable: index in bits 8-15, value in the low byte
            case 0x4000000: {
                int varIdx = (cmd & 0x0000ff00) >> 8;
                int val = cmd & 0xff;
                host.setVariable(varIdx, host.adjustVariable(varIdx, val));
                break;
            }
        }
    }

    /**
     * Stores the action on the return stack (unless the frame is a popup)
     * and runs the action's handler.
     */
    public final void returnTo(int block) {
        if ((menuData[1]&0x1000)==0) {
            // Saves the chosen block in the top history entry so popHistory can restore it.
            paramStack[stackSize-1] = block;
        }
        // The action word is the block's fourth int.
        handleAction(menuData[4+block*4+3]);
    }

    /**
     * Reads a frame's data from the script table.
     * Returns a new int[] with just this frame's data.
     */
    public final int[] readFrame(int frame) {
        // frame is an offset into scriptTable; [frame + 2] is the block count.
        int blockCount = scriptTable[frame+2];
        int frameLength = 4+blockCount*4;

        // Frame flags bit 9 (0x200): 8 extra ints follow the blocks (two 4-int soft keys).
        if ((scriptTable[frame+1]&0x00000200)!=0) {
            // Two blocks plus the soft keys give 4 + 8 + 8 = 20 ints.
            frameLength += 8;
        }

        int[] frameData = new int[frameLength];
        // The copy stops at the table's end; missing ints stay 0.
        System.arraycopy(scriptTable, frame, frameData, 0, Math.min(frameLength, scriptTable.length-frame));
        return frameData;
    }

    public final void reloadResources(ResourceLoader resources) {
        setResources(resources);
    }

    public final void restoreResources(ResourceLoader resources) {
        reloadResources(resources);
    }

    /** Writes a 16-bit little-endian value to a byte buffer, returns new offset. */
    public static final int writeShort(byte[] buffer, int offset, int value) {
        // Little-endian, unlike writeInt.
        buffer[offset++] = (byte)(value);
        buffer[offset++] = (byte)(value>>8);
        return offset;
    }

    public final void refreshResources(ResourceLoader resources) {
        restoreResources(resources);
    }

    public final int loadImages(int imageId, int paletteId, int repeat, int flags) {
        byte[] palette = null;
        int[] offsets;
        Image[] images;
        int outIndex;
        DataInputStream input;
        byte[] compressed;
        byte[] decompressed;

        outIndex = 0;
        compressed = null;
        // The repeat count counts only with flag 0x10000.
        if ((flags&0x10000)==0) {
            repeat = 1;
        }
        if (imageId<0) {
            return -1;
        }
        if (paletteId>=0) {
            input = new DataInputStream(ResourceLoader.openStream(paletteId));
            try {
                // The palette file starts with the colour count minus one, then RGB triples.
                palette = new byte[(input.read()+1)*3];
                input.read(palette, 0, palette.length);
            } catch (Exception e) {}
            try {
                input.close();
            } catch (Exception e) {}
        }
        input = new DataInputStream(ResourceLoader.openStream(imageId));
        try {
            // A 13-byte header: flags, width, height, compression (method in the high nibble),
            // count, and shrink steps for x and y in 1/16 of a pixel.
            int imageFlags = input.read()<<8|input.read();
            int width = (input.read()<<8|input.read());
            int height = (input.read()<<8|input.read());
            int compression = input.read();
            int rowStride = compression&0xf;
            input.read();
            int count = input.read();
            input.read();
            int shrinkX = input.read()<<4;
            int shrinkY = input.read()<<4;
            input.read();

            // With a filter, only the marked frames get room, times repeat.
            if ((flags&0x10000)!=0 && frameFilter!=null) {
                int selected = 0;
                for (int index = 0; index<frameFilter.length; ++index) {
                    if (frameFilter[index]) {
                        ++selected;
                    }
                }
                images = new Image[selected*repeat];
            } else {
                images = new Image[count*repeat];
            }
            offsets = new int[images.length<<1];
            // One buffer of the full frame size is reused for every frame.
            decompressed = new byte[width*height];
            for (int index = 0; index<count; ++index) {
                switch (compression&0xf0) {
                    // Method 16: RLE frames, each with an 8-byte header of offsets, trims, stored
                    // index and data size.
                    case 16: {
                        int xOffset = input.read();
                        int yOffset = input.read();
                        int imageWidth = width-input.read();
                        int imageHeight = height-input.read();
                        int frameIndex = input.read();
                        input.read();
                        int compressedSize = input.read()<<8|input.read();
                        if (compressed==null || compressed.length<compressedSize) {
                            compressed = new byte[compressedSize];
                        }
                        input.read(compressed, 0, compressedSize);
                        decodeRle(decompressed, 0, compressed, rowStride);
                        if (repeat>1) {
                            // Unmarked frames are skipped when a scaled sequence is built.
                            if (frameFilter!=null && !frameFilter[index]) break;
                            outIndex = buildScaledImages(images, offsets, outIndex, width, height, shrinkX, shrinkY, repeat, decompressed, palette, imageFlags);
                            break;
                        }
                        offsets[outIndex<<1] = xOffset;
                        offsets[(outIndex<<1)+1] = yOffset;
                        // Only a frame whose stored index equals its position gets an image;
                        // others leave a null entry.
                        if (frameIndex==index) {
                            images[outIndex] = buildImage(imageWidth, imageHeight, 8, decompressed, imageWidth*imageHeight, palette, 255, imageFlags);
                        }
                        ++outIndex;
                        break;
                    }

                    // Method 32: each frame is a whole encoded image that Image.createImage
                    // decodes.
                    case 32: {
                        int compressedSize = input.readInt();
                        offsets[outIndex<<1] = 0;
                        offsets[(outIndex<<1)+1] = 0;
                        if (compressed==null || compressed.length<compressedSize) {
                            compressed = new byte[compressedSize];
                        }
                        input.read(compressed, 0, compressedSize);
                        images[outIndex] = Image.createImage(compressed, 0, compressedSize);
                        ++outIndex;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            try {
                input.close();
            } catch (Exception e2) {}
            // A read failure returns -1 and uses no slot.
            return -1;
        }
        try {
            input.close();
        } catch (Exception e) {}
        // A free slot among the 70 must exist.
        int slot = findFreeSlot();
        spriteImages[slot] = images;
        frameOffsets[slot] = offsets;
        return slot;
    }

    // ================== Scaled image sequences ==================

    public final int buildScaledImages(Image[] imageArray, int[] offsets, int outIndex, int width, int height, int shrinkX, int shrinkY, int count, byte[] inputData, byte[] palette, int flags) {
        int fade = 0;
        byte[] tempData = new byte[width * height];
        byte[] fadedPalette = new byte[palette.length];
        System.arraycopy(palette, 0, fadedPalette, 0, palette.length);
        // Sizes are kept in 8.8 fixed point; pixelSize is width times height times 256.
        int pixelSize = width * height << 8;
        int scaledWidth = width << 8;
        int scaledHeight = height << 8;
        // A zero shrink step spreads the sizes over count images; width 40 and count 4 give 2560,
        // 10 pixels per image.
        if (shrinkX <= 0) {
            shrinkX = (width << 8) / count;
        }
        if (shrinkY <= 0) {
            shrinkY = 1 + (height << 8) / count;
        }

        for (int imgIdx = 0; imgIdx < count; ++imgIdx) {
            // Fixed-point (8.8) nearest-neighbour scaling of the source image
            int stepX = (width << 16) / scaledWidth;
            int stepY = (height << 16) / scaledHeight;
            int rowH = 0;
            int rowW = 0;
            int indexIn = 0;
            int nextRowW = width << 8;

            do {
                // Adding half a step and 127 samples near each output pixel's centre.
                int colStart = rowW + (127 + (stepX >> 1));
                int pixelW = 0;

                while (pixelW < scaledWidth >> 8) {
                    tempData[indexIn++] = inputData[colStart >> 8];
                    colStart += stepX;
                    ++pixelW;
                }

                rowH += stepY;
                int heightBits = rowH - 256 & -256;
                int pIndex = nextRowW + width * heightBits;
                rowH &= 255;
                rowW = pIndex;
                nextRowW = pIndex + (width << 8);
            } while (rowW < pixelSize);

            // Flag 512 centres the smaller image horizontally and flag 1024 vertically; otherwise
            // it sits at the right or bottom.
            if ((flags & 512) != 0) {
                offsets[outIndex << 1] = width - (scaledWidth >> 8) >> 1;
            } else {
                offsets[outIndex << 1] = width - (scaledWidth >> 8);
            }

            if ((flags & 1024) != 0) {
                offsets[(outIndex << 1) + 1] = height - (scaledHeight >> 8) >> 1;
            } else {
                offsets[(outIndex << 1) + 1] = height - (scaledHeight >> 8);
            }

            imageArray[outIndex] = this.buildImage(scaledWidth >> 8, scaledHeight >> 8, 8, tempData, indexIn, fadedPalette, 255, flags);
            ++outIndex;
            // Flags 128 and 256 shrink width and height after each image.
            if ((flags & 128) != 0) {
                scaledWidth -= shrinkX;
            }

            if ((flags & 256) != 0) {
                scaledHeight -= shrinkY;
            }

            if (scaledWidth < 1) {
                scaledWidth = 1;
            }

            if (scaledHeight < 1) {
                scaledHeight = 1;
            }

            // The width is kept even.
            scaledWidth &= -2;
            // Fade the palette over the last three quarters of the sequence
            if (imgIdx > count >> 2) {
                int colorIndex = 0;

                do {
                    fadedPalette[colorIndex] = (byte)(((0xFF & palette[colorIndex]) * (256 - fade)) >> 8);
                    ++colorIndex;
                    fadedPalette[colorIndex] = (byte)(((0xFF & palette[colorIndex]) * (256 - fade)) >> 8);
                    ++colorIndex;
                    fadedPalette[colorIndex] = (byte)(((0xFF & palette[colorIndex]) * (256 - fade)) >> 8);
                    ++colorIndex;
                } while (colorIndex < palette.length);

                fade += 140 / (count - (count >> 2));
            }
        }

        return outIndex;
    }

    // ================== RLE image decoding ==================

    /**
     * Decodes RLE-compressed image data into an output byte array.
     * The data holds a run-type table, a run-length table and the pixel values.
     */
    public final void decodeRle(byte[] output, int outIndex, byte[] data, int rowStride) {
        int outPos = outIndex;
        // Bytes 0 and 1 give N, the run count including the final zero-length run: run types start
        // at byte 2, lengths at 2 + N and pixel values at 2 + 2N.
        int typeIndex = 2;
        int lengthIndex = 2 + ((0xFF & data[0]) << 8 | 0xFF & data[1]);
        int valueIndex = lengthIndex + ((0xFF & data[0]) << 8 | 0xFF & data[1]);

        while (true) {
            int rleType = 0xFF & data[typeIndex++];
            int runLength;
            // A zero length ends the data; types 1, 0 with lengths 3, 2 and values 7, 4, 5 give 7,
            // 7, 7, 4, 5.
            if ((runLength = 0xFF & data[lengthIndex++]) <= 0) {
                return;
            }

            switch (rleType) {
                // Type 0 copies runLength values; type 1 repeats one value.
                case 0:
                    for (int i = 0; i < runLength; ++i) {
                        output[outPos++] = data[valueIndex++];
                    }
                    break;

                case 1: {
                    int value = 0xFF & data[valueIndex++];

                    for (int i = 0; i < runLength; ++i) {
                        output[outPos++] = (byte)value;
                    }
                    break;
                }
            }
        }
    }

    // ================== Reset / lifecycle ==================

    public final void applyResources(ResourceLoader resources) {
        refreshResources(resources);
    }

    // ================== Font management ==================

    public static final void initFonts(int maxFonts) {
        // Room for maxFonts system fonts and font strings.
        fonts = new Font[maxFonts];
        FONT_NAMES = new String[maxFonts];
        fontCount = 0;
        stringCount = 0;
    }

    public static final void drawText(int id, Graphics g, String s, int x, int y, int anchor)
    {
        // Ids of 0 or less draw with the font already set.
        if(id <= 0)
        {
            g.drawString(s, x, y, anchor);
            return;
        }
        // Records without flag 0x100 use the system font at field 1.
        if((levelData[id + 3] & 0x100) == 0)
        {
            g.setFont(fonts[levelData[id + 1]]);
            g.drawString(s, x, y, anchor);
            return;
        }
        int slot = levelData[id + 8];
        int flags = levelData[id + 3];
        // Bitmap fonts: field 5 gives a fixed advance, half of field 7's low half is the space
        // width, and field 6 names the character string.
        int gap = levelData[id + 5] & 0xffff;
        int spaceX = (levelData[id + 7] & 0xffff) >> 1;
        Image[] imgs = spriteImages[slot];
        int[] frameData = frameOffsets[slot];
        String fontChars = FONT_NAMES[levelData[id + 6]];
        // Anchor bits 1 and 8 are Graphics.HCENTER and RIGHT, handled here by shifting x; glyphs
        // are then drawn top-left.
        if((anchor & 1) != 0)
            x -= measureText(id, s) >> 1;
        if((anchor & 8) != 0)
            x -= measureText(id, s);
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int w;
            if(c != ' ')
            {
                // Every character but space must be in the font string.
                int ci = fontChars.indexOf(c);
                // Each glyph sits at its frame's y offset.
                g.drawImage(imgs[ci], x, y + frameData[(ci << 1) + 1], Graphics.TOP | Graphics.LEFT);
                w = imgs[ci].getWidth();
            } else
            {
                w = spaceX;
            }
            // Flag 0x80 advances by glyph width minus 2; otherwise by the fixed gap.
            if((flags & 0x80) != 0)
                x += w - 2;
            else
                x += gap;
        }

    }

    public static final int measureText(int id, String s)
    {
        if((levelData[id + 3] & 0x100) == 0)
        {
            return fonts[levelData[id + 1]].stringWidth(s);
        }
        int w = 0;
        int slot = levelData[id + 8];
        int flags = levelData[id + 3];
        int gap = levelData[id + 5] & 0xffff;
        int spaceX = (levelData[id + 7] & 0xffff) >> 1;
        Image[] imgs = spriteImages[slot];
        String fontChars = FONT_NAMES[levelData[id + 6]];
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int glyphWidth;
            if(c != ' ')
                glyphWidth = imgs[fontChars.indexOf(c)].getWidth();
            else
                glyphWidth = spaceX;
            if((flags & 0x80) != 0)
                w += glyphWidth - 2;
            else
                w += gap;
        }

        // Proportional fonts add 1; glyphs 6 and 8 wide measure 4 + 6 + 1 = 11.
        if((flags & 0x80) != 0)
            w++;
        return w;
    }

    public static final int getFontHeight(int id)
    {
        if((levelData[id + 3] & 0x100) == 0)
        {
            int h;
            // The height is the high half of field 7; a negative value falls back to the system
            // font's height.
            if((h = levelData[id + 7] >> 16) < 0)
            {
                h = fonts[levelData[id + 1]].getHeight();
            }
            return h;
        } else
        {
            return levelData[id + 7] >> 16;
        }
    }

    public static final int createFont(int description)
    {
        // Bits 5-6 give the face, bits 0-2 the style and bits 3-4 the size, matching the MIDP Font
        // constants.
        fonts[fontCount] = Font.getFont(description & 0x60, description & 7, description & 0x18);
        return fontCount++;
    }

    public final void loadString(int id, int flags)
    {
        if(id < 0)
            return;
        int d = levelData[id + 1];
        // Caller flags merge with the record's flags.
        if(((flags = levelData[id + 3] | flags) & 0x100) != 0)
        {
            // A bitmap font loads its glyph images first.
            int slot = loadImages(d, levelData[id + 2], 1, flags);
            levelData[id + 8] = slot;
            // The character string is the resource just before the glyphs, read with readUTF.
            DataInputStream dis = ResourceLoader.openStream(d - 1);
            try
            {
                FONT_NAMES[stringCount] = dis.readUTF();
                levelData[id + 6] = stringCount++;
                dis.close();
            }
            catch(Exception e)
            {
                try
                {
                    dis.close();
                }
                catch(Exception e2) { }
            }
        } else
        {
            levelData[id + 1] = createFont(d);
        }
        // Bit 0 marks the record loaded.
        levelData[id + 3] |= 1;
    }

    public final void init()
    {
        // 70 image slots.
        allocateSlots(70);
        levelData = ResourceLoader.loadIntTable(225);
    }

    public static final void allocateSlots(int maxSprites)
    {
        frameOffsets = new int[maxSprites][];
        spriteImages = new Image[maxSprites][];
    }

    public static final int findFreeSlot()
    {
        for(int i = 0; i < spriteImages.length; i++)
            if(spriteImages[i] == null)
                return i;

        return -1;
    }

    public final void load(ResourceLoader resources)
    {
        applyResources(resources);
    }

    public final void ensureLoaded(int id, int flags)
    {
        if(id < 0)
            return;
        int type = levelData[id];
        int d = levelData[id + 1];
        int resFlags = levelData[id + 3] | flags;
        // Each call adds a reference, even when already loaded; release takes it back.
        levelData[id + 9]++;
        // Loaded records, or callers passing bit 0, skip loading.
        if((resFlags & 1) != 0)
            return;
        switch(type)
        {
        // Image records load with field 6 as the repeat count; the slot goes to fields 7 and 8.
        case 655872:
            int slot = loadImages(d, levelData[id + 2], levelData[id + 6], resFlags);
            levelData[id + 3] |= 1;
            levelData[id + 7] = slot;
            levelData[id + 8] = slot;
            break;

        case 655873:
            loadString(id, flags);
            break;
        }
        System.gc();
    }

    public static final void release(int id, boolean force)
    {
        if(id <= 0)
            return;
        int type = levelData[id];
        int flags = levelData[id + 3];
        // A record with no references is left alone.
        if(levelData[id + 9] < 1)
            return;
        if(--levelData[id + 9] < 1)
            levelData[id + 9] = 0;
        // force drops every reference at once.
        if(force)
            levelData[id + 9] = 0;
        // Frees only at zero references, when loaded and not kept by bit 2.
        if(levelData[id + 9] > 0 || (flags & 1) == 0 || (flags & 4) != 0)
            return;
        switch(type)
        {
        // Only image records are freed; their slot is emptied and the loaded bit cleared.
        case 655872:
            int slot;
            if((slot = levelData[id + 7]) >= 0)
            {
                Image[] imgs = spriteImages[slot];
                for(int i = 0; i < imgs.length; i++)
                    imgs[i] = null;

                spriteImages[slot] = null;
                frameOffsets[slot] = null;
            }
            levelData[id + 7] = 0;
            levelData[id + 8] = 0;
            levelData[id + 3] &= 0xfffffffe;
            break;
        }
    }

    public final Image getImage(int id, int imageId)
    {
        ensureLoaded(id, 0);
        // ensureLoaded adds a reference that getImage never releases.
        int slot = levelData[id + 7];
        return spriteImages[slot][imageId];
    }

    public final void setImage(int id, int imageId, Image img)
    {
        ensureLoaded(id, 0);
        int slot = levelData[id + 7];
        spriteImages[slot][imageId] = img;
    }

    public final int preloadGroup(int type)
    {
        // A group is an int table of levelData ids.
        int[] ids = ResourceLoader.loadIntTable(type);
        for(int i = 0; i < ids.length; i++)
            ensureLoaded(ids[i], 0);

        System.gc();
        return ids.length;
    }

    public final int releaseGroup(int type, boolean force)
    {
        int[] ids = ResourceLoader.loadIntTable(type);
        for(int i = 0; i < ids.length; i++)
            release(ids[i], force);

        System.gc();
        return ids.length;
    }

    public final byte[] readFrameData(int id, int frameIndex)
    {
        return readFrame(id, frameIndex, null, 0, null);
    }

    public final byte[] readFrame(int id, int frameIndex, byte[] out, int outOffset, int[] bounds)
    {
        byte[] result = null;
        if(id < 0)
            return null;
        int d = levelData[id + 1];
        DataInputStream dis = new DataInputStream(ResourceLoader.openStream(d));
        try
        {
            // Same 13-byte header as loadImages.
            dis.read();
            dis.read();
            int frameWidth = dis.read() << 8 | dis.read();
            int frameHeight = dis.read() << 8 | dis.read();
            int encoding = dis.read();
            dis.read();
            int frameCount = dis.read();
            dis.read();
            dis.read();
            dis.read();
            dis.read();
            for(int i = 0; i < frameCount; i++)
            {
                int left = dis.read();
                int top = dis.read();
                int right = frameWidth - dis.read();
                int bottom = frameHeight - dis.read();
                dis.read();
                dis.read();
                int size = dis.read() << 8 | dis.read();
                // bounds gets each frame's offsets up to the chosen one.
                if(bounds != null)
                {
                    bounds[0] = left;
                    bounds[1] = top;
                }
                if(i == frameIndex)
                {
                    if(out == null)
                    {
                        // 4-byte header holds the frame width and height
                        result = new byte[right * bottom + 4];
                        outOffset = 4;
                    } else
                    {
                        result = out;
                    }
                    byte[] compressed = new byte[size];
                    dis.read(compressed, 0, size);
                    decodeRle(result, outOffset, compressed, encoding);
                    if(out == null)
                    {
                        // Width then height, little-endian.
                        writeShort(result, 0, right);
                        writeShort(result, 2, bottom);
                    }
                    break;
                }
                // Other frames are skipped by their data size.
                ResourceLoader.skip(dis, size);
            }

        }
        catch(Exception e)
        {
            try
            {
                dis.close();
            }
            catch(Exception e2) { }
            return null;
        }
        try
        {
            dis.close();
        }

        catch(Exception e) { }
        return result;
    }

    public final void reload(ResourceLoader resources)
    {
        load(resources);
    }

    final void resetCounter()
    {
        paintTick = 0;
    }

    // The entry size is held in the upper 16 bits of the type; nodes[0] is the next free slot.
    final int appendEntry(int[] nodes, int type)
    {
        int start;
        int offset = start = nodes[0];
        nodes[offset++] = type;
        // Entry lengths: 0x90100 nodes take 9 ints, 0xA0102 10, 0xD0120 13 and 0xE0101 14.
        for(int i = 0; i < (type >> 16) - 1; i++)
            nodes[offset++] = 0;

        nodes[0] = offset;
        return start;
    }

    public final int[] loadLayout(int[] nodes, int resourceType)
    {
        int offset = 1;
        int[] data = ResourceLoader.loadIntTable(resourceType);
        // data[0] is the number of layout ids; each record gives id, type, x, y, parent id, paint
        // flags, then type fields.
        int[] layout = new int[data[0]];
        do
        {
            int id;
            // The id maps to the entry's offset before it is appended.
            if((id = data[offset++]) >= 0)
                layout[id] = nodes[0];
            int type = data[offset++];
            int node = appendEntry(nodes, type);
            nodes[node + 1] = data[offset++];
            nodes[node + 2] = data[offset++];
            // A parent id must come earlier in the layout, since it is read from layout.
            if((id = data[offset++]) >= 0)
                nodes[node + 5] = layout[id];
            else
                nodes[node + 5] = 0;
            nodes[node + 4] = data[offset++];
            switch(type)
            {
            // Sprite records: one skipped int, the image id, the frame, then size, frame count and
            // slot from the image's record.
            case 917761:
            case 917762:
                offset++;
                int img = data[offset++];
                ensureLoaded(img, 0);
                nodes[node + 6] = img;
                nodes[node + 9] = data[offset++];
                nodes[node + 7] = levelData[img + 4] & 0xffff;
                nodes[node + 8] = levelData[img + 4] >> 16;
                nodes[node + 12] = levelData[img + 5];
                nodes[node + 13] = levelData[img + 7];
                // 0x100 at field 10 makes paintNodes show the frame as given.
                nodes[node + 10] = 0x100;
                break;

            case 655618:
                nodes[node + 7] = data[offset++];
                nodes[node + 8] = data[offset++];
                nodes[node + 9] = data[offset++];
                break;

            case 590085:
                nodes[node + 7] = data[offset++];
                nodes[node + 8] = data[offset++];
                break;

            // Text records: colour, font id, a text id (0 or less for empty) and alignment bits
            // ORed in.
            case 917764:
                nodes[node + 9] = data[offset++];
                nodes[node + 10] = data[offset++];
                ensureLoaded(nodes[node + 10], 0);
                if(data[offset] <= 0)
                    setNodeText(nodes, node, "");
                else
                    setNodeText(nodes, node, getText(data[offset]));
                offset++;
                nodes[node + 13] |= data[offset++];
                break;
            }
        } while(offset < data.length);

        // layout maps layout ids to node offsets in nodes.
        return layout;
    }

    final int addRectNode(int[] nodes, int x, int y, int parent, int width, int height, int colour, int paintFlags)
    {
        int node = appendEntry(nodes, 655618);
        nodes[node + 1] = x;
        nodes[node + 2] = y;
        nodes[node + 5] = parent;
        nodes[node + 7] = width;
        nodes[node + 8] = height;
        nodes[node + 9] = colour;
        nodes[node + 4] = paintFlags;
        return node;
    }

    final int addClipNode(int[] nodes, int x, int y, int parent, int width, int height, int paintFlags)
    {
        int node = appendEntry(nodes, 590085);
        nodes[node + 1] = x;
        nodes[node + 2] = y;
        nodes[node + 5] = parent;
        nodes[node + 7] = width;
        nodes[node + 8] = height;
        nodes[node + 4] = paintFlags;
        return node;
    }

    final int addTextNode(int[] nodes, int x, int y, int parent, String text, int colour, int fontId, int align, int paintFlags)
    {
        int node = appendEntry(nodes, 917764);
        nodes[node + 1] = x;
        nodes[node + 2] = y;
        nodes[node + 5] = parent;
        nodes[node + 9] = colour;
        nodes[node + 10] = fontId;
        nodes[node + 13] = align;
        nodes[node + 4] = paintFlags;
        ensureLoaded(fontId, 0);
        setNodeText(nodes, node, text);
        return node;
    }

    /**
     * Synchronised like render, so a paint never meets half-changed lines.
     */
    final synchronized void setNodeText(int[] nodes, int node, String text)
    {
        int id = nodes[node + 10];
        String[] lines = ResourceLoader.splitLines(text);
        int maxWidth = 0;
        for(int i = 0; i < lines.length; i++)
        {
            int width;
            if((width = measureText(id, lines[i])) > maxWidth)
                maxWidth = width;
        }

        // Width of the widest line and height of the font times the line count.
        nodes[node + 7] = maxWidth;
        nodes[node + 8] = getFontHeight(id) * lines.length;
        // The old lines are freed before new ones are placed.
        clearStrings(nodes[node + 11], nodes[node + 12]);
        nodes[node + 11] = addStrings(lines);
        nodes[node + 12] = lines.length;
    }

    final void clearStrings(int first, int count)
    {
        if(count > 0)
        {
            for(int i = 0; i < count; i++)
                stringTable[first + i] = null;

        }
    }

    final int addStrings(String[] lines)
    {
        int base = 0;
        int max = 0;
        if(stringTable == null)
            max = 0;
        else
            max = stringTable.length;
        int i;
        for(i = base; i < max; i++)
        {
            if(stringTable[i] != null)
                continue;
            int j;
            // Counts free entries from i, up to the line count.
            for(j = 0; j < lines.length && i + j < max && stringTable[i + j] == null; j++) { }
            if(j == lines.length)
            {
                for(int k = 0; k < lines.length; k++)
                    stringTable[i + k] = lines[k];

                return i;
            }
            // Skips past the run just checked.
            i += j;
        }

        // no free run large enough: grow the table
        i = 0x10;
        if(lines.length > 0x10)
            i += lines.length;
        String[] newTable = new String[max + i];
        if(stringTable != null)
            System.arraycopy(stringTable, 0, newTable, 0, max);
        stringTable = newTable;
        for(int k = 0; k < lines.length; k++)
            stringTable[max + k] = lines[k];

        return max;
    }

    final int addNode(int[] nodes, int x, int y, int w)
    {
        // A 9-int node that paintNodes draws nothing for; other nodes can use it as their parent.
        int node = appendEntry(nodes, 590080);
        nodes[node + 1] = x;
        nodes[node + 2] = y;
        return node;
    }

    final void layoutNode(int[] nodes, int node, int refX, int refY, int alignment)
    {
        int x = nodes[node + 1];
        int y = nodes[node + 2];
        int w = nodes[node + 7];
        int h = nodes[node + 8];
        // Alignment bits: 2 puts the right edge on refX and 4 centres on it.
        switch(alignment & 7)
        {
        case 2:
            x = refX - w;
            break;

        case 4:
            x = refX - (w >> 1);
            break;
        }
        // 32 centres on the 220-pixel height and 16 puts the bottom on refY; callers pass 20 to
        // stand a sprite centred above a point.
        switch(alignment & 0x38)
        {
        case 32:
            y = 220 - h >> 1;
            break;

        case 16:
            y = refY - h;
            break;
        }
        nodes[node + 1] = x;
        nodes[node + 2] = y;
    }

    final int addFrameNode(int[] nodes, int resourceId, int id, int type, int paintFlags)
    {
        if(resourceId < 0)
            return -1;
        ensureLoaded(resourceId, 0);
        int node = appendEntry(nodes, type);
        nodes[node + 6] = resourceId;
        switch(type)
        {
        // Type 0xD0120 takes its sizes from fields 4 and 6 of the image record.
        case 852256:
            nodes[node] = 852256;
            nodes[node + 4] = paintFlags;
            nodes[node + 7] = levelData[resourceId + 4] >> 16;
            nodes[node + 8] = levelData[resourceId + 6] >> 16;
            nodes[node + 11] = levelData[resourceId + 7];
            break;

        case 917761:
        case 917762:
            nodes[node] = type;
            nodes[node + 4] = paintFlags;
            nodes[node + 7] = levelData[resourceId + 4] & 0xffff;
            nodes[node + 8] = levelData[resourceId + 4] >> 16;
            nodes[node + 12] = levelData[resourceId + 5];
            nodes[node + 13] = levelData[resourceId + 7];
            nodes[node + 10] = 0x100;
            break;
        }
        return node;
    }

    final int addIndexedNode(int[] nodes, int x, int y, int parent, int frame, int resourceId, int type, int flags)
    {
        int node = addFrameNode(nodes, resourceId, -1, type, flags);
        nodes[node + 1] = x;
        nodes[node + 2] = y;
        nodes[node + 9] = frame;
        nodes[node + 5] = parent;
        return node;
    }

    final void freeNodes(int[] nodes, int offset, boolean forceClear)
    {
        if(nodes == null)
            return;
        if(offset < 1)
            offset = 1;
        int i = offset;
        do
        {
            // Stops at the buffer end or at an entry with no length.
            if(i >= nodes.length)
                break;
            int size;
            if((size = nodes[i] >> 16) <= 0)
                break;
            switch(nodes[i])
            {
            case 917761:
            case 917762:
            case 852256:
                // Releases the image or font each node holds.
                release(nodes[i + 6], forceClear);
                break;

            case 917764:
                clearStrings(nodes[i + 11], nodes[i + 12]);
                release(nodes[i + 10], forceClear);
                break;

            case 327936:
                // This type keeps its length in field 9.
                size = nodes[i + 9];
                break;
            }
            for(; size > 0; size--)
                nodes[i++] = 0;

        } while(true);
        // The end mark moves back to offset, so later appends reuse the space.
        nodes[0] = offset;
    }

    final void paintNodes(Graphics g, int[] nodes)
    {
        boolean loop = true;
        if(nodes != null)
        {
            int i = 1;
            do
            {
                int type;
                if(!loop || (type = nodes[i++]) == 0)
                    break;
                int x = nodes[i++];
                int y = nodes[i++];
                int w = nodes[i++];
                int paintFlags = nodes[i++];
                int offset;
                // a parent entry offsets this node by its own position
                if((offset = nodes[i++] + 1) > 1)
                {
                    x += nodes[offset++];
                    y += nodes[offset];
                }
                // Field 6, the resource id, is not needed to paint.
                i++;
                int width = nodes[i++];
                int height = nodes[i++];
                switch(type)
                {
                case 590080:
                    break;

                case 327936:
                    // Skips the rest of a variable-length entry.
                    i += nodes[i] - 9;
                    break;

                case 590085:
                    // The clip stays for the nodes that follow.
                    g.setClip(x, y, width, height);
                    break;

                case 590144:
                    // The scene marker from setupRace draws the 3D view here, between the layers
                    // before and after it.
                    if((paintFlags & 1) != 0)
                        paintFrame(g);
                    break;

                case 655618:
                {
                    int colour = nodes[i++];
                    // Nothing is drawn when hidden or when colour plus width is not positive; flag
                    // 2 draws an outline instead of a fill.
                    if(colour + width <= 0 || (paintFlags & 1) == 0)
                        break;
                    g.setColor(colour);
                    if((paintFlags & 2) != 0)
                        g.drawRect(x, y, width, height);
                    else
                        g.fillRect(x, y, width, height);
                    break;
                }

                case 655619:
                {
                    int colour = nodes[i++];
                    if((paintFlags & 1) != 0)
                    {
                        g.setColor(colour);
                        g.drawLine(x, y, x + width, y + height);
                    }
                    break;
                }

                case 917761:
                {
                    int subFrame = 0;
                    int frameIndex = nodes[i++];
                    int rotation = nodes[i++];
                    int quality = nodes[i++];
                    int frameCount = nodes[i++];
                    int textureId = nodes[i++];
                    // With rotation 256 the offset is 0 and the frame is used as given.
                    if((subFrame = frameIndex + (frameCount - (rotation * frameCount >> 8))) >= frameCount)
                        subFrame = frameCount - 1;
                    // quality shifts the coordinates down.
                    int px = x >> quality;
                    int py = y >> quality;
                    if((paintFlags & 1) != 0)
                        g.drawImage(spriteImages[textureId][subFrame], px + frameOffsets[textureId][subFrame << 1], py + frameOffsets[textureId][(subFrame << 1) + 1], Graphics.TOP | Graphics.LEFT);
                    break;
                }

                case 917762:
                {
                    int frameIndex = nodes[i++];
                    i++;
                    int quality = nodes[i++];
                    i++;
                    int textureId = nodes[i++];
                    int px = x >> quality;
                    int py = y >> quality;
                    if((paintFlags & 1) != 0)
                        if((paintFlags & 0x20) != 0)
                        {
                            // tile horizontally across the 176-pixel-wide screen
                            int tileX;
                            // Starts at minus the absolute x and repeats every node width past
                            // 176; the width must be positive.
                            if((tileX = -px) > 0)
                                tileX = 0 - tileX;
                            do
                            {
                                g.drawImage(spriteImages[textureId][frameIndex], tileX + frameOffsets[textureId][frameIndex << 1], py + frameOffsets[textureId][(frameIndex << 1) + 1], Graphics.TOP | Graphics.LEFT);
                            } while((tileX += width) < 176);
                        } else
                        {
                            g.drawImage(spriteImages[textureId][frameIndex], px + frameOffsets[textureId][frameIndex << 1], py + frameOffsets[textureId][(frameIndex << 1) + 1], Graphics.TOP | Graphics.LEFT);
                        }
                    break;
                }

                case 917764:
                {
                    if((paintFlags & 1) == 0)
                    {
                        // Hidden text skips its five fields.
                        i += 5;
                        break;
                    }
                    int colour = nodes[i++];
                    int font = nodes[i++];
                    int lineIndex = nodes[i++];
                    int lineCount = nodes[i++];
                    int align = nodes[i++];
                    do
                    {
                        String line = stringTable[lineIndex++];
                        g.setColor(colour);
                        drawText(font, g, line, x, y, align & 0x3f);
                        y += getFontHeight(font);
                    } while(--lineCount > 0);

                    break;
                }

                // An unknown type ends the walk.
                default:
                    paintTick++;
                    loop = false;
                    break;
                }
            } while(true);
            paintTick++;
        }
    }

    public final int absValue(int a) {
        if (a < 0) {
            return 0 - a;
        }
        return a;
    }

    public final void loadTrack(ResourceLoader resources) {
        reload(resources);
    }

    final void initTrig(int resX, int resY) {
        int i = 0;
        int angle = 0;
        while (i < 256) {
            // Steps of 90 over 256 entries reach 1440 after the shift, a quarter of sin's
            // 5760-unit circle; >> 2 moves 1024 to 256.
            sinTable[i] = sin(angle >> 4) >> 2;
            cosTable[i] = cos(angle >> 4) >> 2;
            i++;
            angle += 90;
        }
        // The ends are set exactly.
        sinTable[256] = 256;
        cosTable[256] = 0;
        sinTable[0] = 0;
        cosTable[0] = 256;
        mapXOffset = resX >> 1;
        // The projection centre sits 64 pixels above the bottom.
        mapYOffset = resY - 64;
        backdropSprite = 0;
        overlaySprite = 0;
    }

    final void setCenter(int cx, int cy) {
        mapXOffset = cx;
        mapYOffset = cy;
    }

    final void addGroundFill(int initialColor, int color) {
        initialGroundFillColor = initialColor;
        groundFillColor = color;
        // A full-screen rectangle added before the layers, so it paints first.
        groundFill = appendEntry(props, 655618);
        props[groundFill + 7] = 176;
        props[groundFill + 8] = 220;
        props[groundFill + 9] = initialGroundFillColor;
        props[groundFill + 4] = 1;
    }

    final void setSpriteArray(int[] props2) {
        props = props2;
    }

    public final void loadObjects(int resNo) {
        propDescriptors = ResourceLoader.loadIntTable(resNo);
        for (int i = 0; i < propDescriptors.length; i++) {
            // Flag 0x10000 makes props load as scaled image sequences.
            ensureLoaded(propDescriptors[i], 65536);
        }
    }

    public final void unloadObjects() {
        if (propDescriptors != null) {
            for (int i = 0; i < propDescriptors.length; i++) {
                release(propDescriptors[i], true);
            }
        }
        propDescriptors = null;
    }

    public final int addSprite(int idx, int x, int y, int z, int size) {
        // each scene sprite takes 14 ints
        if (visibleProps == 0) {
            // 70 ints hold 5 sprites.
            sceneSprites = new int[70];
            drawOrder = new int[sceneSprites.length / 14];
        }
        // frameFilter is non-null only around this ensureLoaded call. Every sceneCarFrames value
        // must be below 10.
        frameFilter = new boolean[10];
        for (int i = 0; i < sceneCarFrames.length; i++) {
            frameFilter[sceneCarFrames[i]] = true;
        }
        ensureLoaded(idx, 65536);
        frameFilter = null;
        sceneSprites[visibleProps + 0] = x;
        sceneSprites[visibleProps + 1] = y;
        sceneSprites[visibleProps + 2] = z;
        // Field 6 is the slot, 4 and 5 the packed size and its height, 7 the record id.
        sceneSprites[visibleProps + 6] = levelData[idx + 7];
        sceneSprites[visibleProps + 4] = levelData[idx + 4];
        sceneSprites[visibleProps + 5] = levelData[idx + 4] >> 16;
        sceneSprites[visibleProps + 7] = idx;
        visibleProps += 14;
        // Returns the new sprite's index.
        return (visibleProps / 14) - 1;
    }

    final void releaseScene() {
        release(overlaySprite, true);
        release(backdropSprite, true);
        if (sceneSprites != null) {
            for (int i = 0; i < visibleProps; i += 14) {
                release(sceneSprites[i + 7], true);
            }
        }
        visibleProps = 0;
        laneOffsets = null;
        laneColors = null;
        collisionData = null;
        trackData = null;
        propDescriptors = null;
        props = null;
        sceneSprites = null;
        drawOrder = null;
    }

    public final void prepareScene() {
        if (sinTable == null) {
            return;
        }
        computeViewAngles();
        System.gc();
        resetCounters();
        int i = trackIndex;
        // Builds the 18 segments ahead of trackIndex, 9 shorts apart.
        for (int n = 0; n < 18; n++) {
            buildRoadQuads(i, 0);
            i += 9;
            if (i >= trackData.length) {
                i -= trackData.length;
            }
        }
        // The tail sits 162 shorts, 18 records, past trackIndex.
        tailTrackIndex = trackIndex + 162;
        if (tailTrackIndex >= trackData.length) {
            tailTrackIndex -= trackData.length;
        }
    }

    // places the camera at the given point, pulled back along the view direction
    final void placeCamera(int x, int y, int z, int distance) {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
        // With yaw 0 and pitch 0, cameraZ moves back by distance.
        int offset = (pitchCos * distance) >> 8;
        cameraX -= (yawSin * offset) >> 8;
        cameraY -= (pitchSin * offset) >> 8;
        cameraZ -= (yawCos * offset) >> 8;
    }

    public final void setFogLevel(int fog) {
        // Uses the green byte: green 128 gives 100 * 127 >> 8 = 49, and 255 gives 0.
        fogDensity = (100 * (255 - ((fog >> 8) & 255))) >> 8;
    }

    public final void computeViewAngles() {
        // 18-bit angle to an index from 0 to 1023; each 256 is a quarter turn folded onto the
        // tables.
        int yawIndex = (yawAngle & 262143) >> 8;
        if (yawIndex >= 768) {
            int a = 256 + (768 - yawIndex);
            yawCos = cosTable[a];
            yawSin = -sinTable[a];
        } else if (yawIndex >= 512) {
            int a = -(512 - yawIndex);
            yawCos = -cosTable[a];
            yawSin = -sinTable[a];
        } else if (yawIndex >= 256) {
            // A quarter turn (index 256) gives cosine 0 and sine 256.
            int a = 256 + (256 - yawIndex);
            yawCos = -cosTable[a];
            yawSin = sinTable[a];
        } else {
            yawCos = cosTable[yawIndex];
            yawSin = sinTable[yawIndex];
        }
        int pitchIndex = (pitchAngle & 262143) >> 8;
        if (pitchIndex >= 768) {
            int a = 256 + (768 - pitchIndex);
            pitchCos = cosTable[a];
            pitchSin = -sinTable[a];
        } else if (pitchIndex >= 512) {
            int a = -(512 - pitchIndex);
            pitchCos = -cosTable[a];
            pitchSin = -sinTable[a];
        } else if (pitchIndex >= 256) {
            int a = 256 + (256 - pitchIndex);
            pitchCos = -cosTable[a];
            pitchSin = sinTable[a];
        } else {
            pitchCos = cosTable[pitchIndex];
            pitchSin = sinTable[pitchIndex];
        }
    }

    public static final void computeYawDirection(int rotation) {
        // Same quadrant folding as computeViewAngles, with the same mask, so any rotation folds
        // onto one turn.
        int index = (rotation & 262143) >> 8;
        if (index >= 768) {
            int a = 256 + (768 - index);
            dirCos = cosTable[a];
            dirSin = -sinTable[a];
        } else if (index >= 512) {
            int a = -(512 - index);
            dirCos = -cosTable[a];
            dirSin = -sinTable[a];
        } else if (index >= 256) {
            int a = 256 + (256 - index);
            dirCos = -cosTable[a];
            dirSin = sinTable[a];
        } else {
            dirCos = cosTable[index];
            dirSin = sinTable[index];
        }
    }

    public static final int isqrt(int v) {
        int last;
        int x = v;
        if (v <= 0) {
            return x;
        }
        // Newton steps until x stops falling; the last value of the descent is returned. 10
        // gives 3 (10, 5, 3, 3); 3 gives 1 (3, 2, 1, 2).
        do {
            last = x;
        } while ((x = (x + (v / last)) >> 1) < last && x > 0);
        return last;
    }

    // fixed-point sine, full circle is 5760 units, result scaled by 1024
    final int sin(int x) {
        // Brings x within half a turn either way.
        while (x > 2880) {
            x -= 5760;
        }
        while (x < -2880) {
            x += 5760;
        }
        // Folds larger angles into ±720, an eighth of a turn.
        if (x > 2160) {
            return sin(2880 - x);
        }
        if (x > 720) {
            return cos(x - 1440);
        }
        if (x < -2160) {
            return -sin(x + 2880);
        }
        if (x < -720) {
            return -cos(x + 1440);
        }
        // 143 / 128 turns units into radians times 1024; 720 gives 804, close to 0.785 × 1024.
        // Series terms follow.
        int xx = (x * 143) >> 7;
        int term1 = xx;
        int term3 = (term1 * xx >> 11) * xx / 3 >> 10;
        int diff = term1 - term3;
        int term5 = (term3 * xx >> 12) * xx / 5 >> 10;
        return diff + term5 - ((term5 * xx / 6 >> 10) * xx / 7 >> 10);
    }

    // fixed-point cosine, same units as sin
    final int cos(int x) {
        while (x > 2880) {
            x -= 5760;
        }
        while (x < -2880) {
            x += 5760;
        }
        if (x > 2160) {
            return -cos(2880 - x);
        }
        if (x > 720) {
            return sin(1440 - x);
        }
        if (x < -2160) {
            return -cos(x + 2880);
        }
        if (x < -720) {
            return sin(1440 + x);
        }
        int xx = (x * 143) >> 7;
        int term2 = xx * xx >> 11;
        int c = 1024 - term2;
        int term4 = (term2 * xx / 3 >> 10) * xx >> 12;
        return c + term4 - ((term4 * xx / 5 >> 10) * xx / 6 >> 10);
    }

    public final void loadModels() {
        DataInputStream in = null;
        short origX = 0;
        short origY = 0;
        short origZ = 0;
        try {
            System.gc();
            in = ResourceLoader.openStream(115);
            // Resource 115 starts with the record count, then 9 shorts per record.
            int recordCount = in.readShort();
            System.gc();
            trackData = new short[recordCount * 9];
            int j = 0;
            for (; recordCount > 0; recordCount--) {
                // Positions are stored as deltas and summed here.
                origX = (short) (origX + in.readShort());
                origY = (short) (origY + in.readShort());
                origZ = (short) (origZ + in.readShort());
                trackData[j++] = origX;
                trackData[j++] = origY;
                trackData[j++] = origZ;
                trackData[j++] = in.readShort();
                trackData[j++] = in.readShort();
                trackData[j++] = in.readShort();
                trackData[j++] = in.readShort();
                trackData[j++] = in.readShort();
                trackData[j++] = in.readShort();
            }
            // Waypoint count, then 4 shorts each; x and negated z are scaled by 32.
            int waypointCount = in.readShort();
            collisionData = new int[waypointCount * 4];
            int k = 0;
            // A short waypoint part keeps the records read so far.
            try {
                for (; waypointCount > 0; waypointCount--) {
                    collisionData[k++] = in.readShort() << 5;
                    collisionData[k++] = (-in.readShort()) << 5;
                    collisionData[k++] = in.readShort();
                    collisionData[k++] = in.readShort();
                }
            } catch (Exception e) {
            }
        } catch (Exception e2) {
        }
        try {
            in.close();
            System.gc();
        } catch (Exception e3) {
        }
        // Lane offsets and colours, read in rows of 8.
        laneOffsets = ResourceLoader.loadIntTable(62);
        laneColors = ResourceLoader.loadIntTable(63);
    }

    public final void projectSprites(Graphics g) {
        int i = 0;
        int idx = 0;
        while (i < sceneSprites.length) {
            int framesPerColumn = levelData[sceneSprites[i + 7] + 6];
            // Field 8 marks a sprite as present; others keep their old screen data.
            if (sceneSprites[i + 8] != 0) {
                projectPoint(sceneSprites[i + 0], sceneSprites[i + 1], sceneSprites[i + 2]);
                int dx = screenX - mapXOffset;
                // frame column: 0 left, 1 centre, 2 right
                int column = 1;
                // More than 22 pixels from centre picks a side frame column.
                if (dx > 22) {
                    column++;
                } else if (dx < -22) {
                    column--;
                }
                // Only sprites in front with a positive scale get a frame.
                if (depth > 0 && scale > 0) {
                    int base = column * framesPerColumn;
                    int sizeStep;
                    // The frame within a column falls as the sprite grows. With framesPerColumn 8,
                    // scale 64 gives sizeStep 2 and frame 5; scale 256 gives 10, clamped to 7, so
                    // frame 0.
                    if ((sizeStep = framesPerColumn * ((scale * 350) >> 8) >> 8) >= framesPerColumn) {
                        sizeStep = framesPerColumn - 1;
                    }
                    int index = base + (framesPerColumn - 1 - sizeStep);
                    sceneSprites[i + 9] = screenX;
                    sceneSprites[i + 10] = screenY;
                    sceneSprites[i + 11] = depth;
                    sceneSprites[i + 12] = index;
                    drawOrder[idx] = i;
                }
            }
            i += 14;
            idx++;
        }
        // sort far to near by depth
        for (int j = 0; j < drawOrder.length - 1; j++) {
            int a = drawOrder[j];
            int b = drawOrder[j + 1];
            if (sceneSprites[a + 11] < sceneSprites[b + 11]) {
                drawOrder[j] = drawOrder[j + 1];
                drawOrder[j + 1] = a;
                j = -1;
            }
        }
    }

    public static final void projectPoint(int wX, int wY, int wZ) {
        int pX = wX - cameraX;
        int pY = wY - cameraY;
        int pZ = wZ - cameraZ;
        // Rotates by yaw, then pitch; the results are scaled by 46.
        int rotX = (pZ * yawSin - pX * yawCos) >> 8;
        int rotZ = (pZ * yawCos + pX * yawSin) >> 8;
        int scaledX = rotX * 46;
        int scaledY = ((pY * pitchCos - rotZ * pitchSin) >> 8) * 46;
        int scaledZ = ((pY * pitchSin + rotZ * pitchCos) >> 8) * 46;
        int divisor;
        // A point behind gets a mirrored divisor instead of a negative one.
        if ((divisor = 65280 + scaledZ) <= 0) {
            divisor = 65536 - divisor;
        }
        // At depth 0 the divisor is 65280 and the scale 257.
        int fp = 16777216 / divisor;
        screenX = mapXOffset - ((scaledX * fp) >> 16);
        screenY = mapYOffset - ((scaledY * fp) >> 16);
        depth = scaledZ >> 8;
        scale = fp;
    }

    public static final int fadeColor(int c, int fader) {
        if (fader <= 0) {
            return c;
        }
        // Takes fader off each channel, stopping at 0.
        int r = ((16711680 & c) >> 16) - fader;
        int r2 = r < 0 ? 0 : r;
        int g = ((c & 65280) >> 8) - fader;
        int g2 = g < 0 ? 0 : g;
        int b = (c & 255) - fader;
        int b2 = b < 0 ? 0 : b;
        return (r2 << 16) | (g2 << 8) | b2;
    }

    final void updateSprites() {
        // The horizon follows the pitch.
        screenY = mapYOffset + ((4096 * pitchSin * 241) >> 22);
        int y = screenY - props[backLayerSprite + 8];
        // The back layer shifts with yaw >> 9 and the far layer with yaw >> 10, at half the rate.
        int x1 = props[backLayerSprite + 7] * (yawAngle >> 9);
        props[backLayerSprite + 1] = x1 >> 8;
        props[backLayerSprite + 2] = y;
        int x2 = props[farLayerSprite + 7] * (yawAngle >> 10);
        props[farLayerSprite + 1] = x2 >> 8;
        props[farLayerSprite + 2] = y - props[farLayerSprite + 8];
        props[groundSprite + 1] = 0;
        props[groundSprite + 2] = 0;
        props[groundSprite + 8] = y + (props[backLayerSprite + 8] >> 2);
        props[groundSprite + 4] = 1;
        int x3 = props[midLayerSprite + 7] * (yawAngle >> 9);
        int y2 = screenY - props[midLayerSprite + 8];
        props[midLayerSprite + 1] = x3 >> 8;
        props[midLayerSprite + 2] = y2;
        int x4 = 190 - (x3 >> 8);
        // Moves the sprite right by whole layer widths until it is on screen.
        while (x4 < (-props[threeFrameSprite + 7])) {
            x4 += props[midLayerSprite + 7];
        }
        props[threeFrameSprite + 1] = x4;
        props[threeFrameSprite + 2] = y2;
        props[threeFrameSprite + 4] = 1;
        int x5 = 222 - (x3 >> 8);
        while (x5 < (-props[fiveFrameSprite + 7])) {
            x5 += props[midLayerSprite + 7];
        }
        props[fiveFrameSprite + 1] = x5;
        props[fiveFrameSprite + 2] = y2 + 6;
        props[fiveFrameSprite + 4] = 1;
        // advance the animated sprites every fourth frame
        if ((paintTick & 3) == 0) {
            int v = props[threeFrameSprite + 9] + 1;
            if (v >= 3) {
                v = 0;
            }
            props[threeFrameSprite + 9] = v;
            int v2 = props[fiveFrameSprite + 9] + 1;
            if (v2 >= 5) {
                v2 = 0;
            }
            props[fiveFrameSprite + 9] = v2;
        }
        // The fill starts at the horizon and runs to the bottom.
        props[groundFill + 2] = screenY;
        props[groundFill + 8] = 220 - screenY;
        props[groundFill + 9] = groundFillColor;
        props[groundFill + 4] = 1;
    }

    public final int projectSprite(int worldX, int worldZ, int r) {
        // Turns a world point into the record's frame; a depth below -1024 means the point has
        // passed the record.
        int x = (trackData[r + 0] << 5) - worldX;
        int y = (trackData[r + 2] << 5) - worldZ;
        int rot = (trackData[r + 4] & 65535) << 3;
        // Overwrites dirCos and dirSin.
        computeYawDirection(rot);
        resultX = ((dirCos * x) - (dirSin * y)) >> 8;
        resultDepth = ((dirSin * x) + (dirCos * y)) >> 8;
        return resultDepth;
    }

    public final boolean segmentHit(int ex, int ez, int x1, int z1, int x2, int z2, int width) {
        int dx = x2 - ex;
        int dz = z2 - ez;
        // Cross and dot products with a 256-scale direction give lateral offset and distance along
        // it.
        int lateral = ((dx * z1) - (dz * x1)) >> 8;
        int along = ((dx * x1) + (dz * z1)) >> 8;
        // A hit needs the point in front (along > 0) and strictly inside ±width. On a miss the
        // static results keep earlier values.
        if (along <= 0 || lateral <= (-width) || lateral >= width) {
            return false;
        }
        resultDepth = along;
        resultX = lateral;
        return true;
    }

    // writes 48 ints (12 entries of command/x/y/z) for one track segment into the ring buffer
    public final void buildRoadQuads(int r, int direction) {
        int segmentNo = r / 9;
        int x0 = trackData[r + 0] << 5;
        int y0 = trackData[r + 1] << 5;
        int z0 = trackData[r + 2] << 5;
        int rot = (trackData[r + 4] & 65535) << 3;
        int laneRow = 0;
        computeYawDirection(rot);
        int pos;
        // Direction 0 writes at the head and moves it on; when the ring is full the oldest segment
        // is overwritten.
        if (direction == 0) {
            if (queueLength < 864) {
                queueLength += 48;
            }
            pos = queueHead;
            queueHead += 48;
            if (queueHead >= 864) {
                queueHead -= 864;
            }
        } else {
            // Direction 1 writes just before the oldest segment.
            for (pos = (queueHead - queueLength) - 48; pos < 0; pos += 864) {
            }
            if (queueLength >= 864) {
                queueHead -= 48;
                if (queueHead < 0) {
                    queueHead += 864;
                }
            }
        }
        // laneRow picks a row of 8 in the lane tables. Later tests override earlier ones, so
        // segment 26 uses row 8, and 366 and 732 use row 32. Both tables need at least 40 entries.
        if (segmentNo > 10 && segmentNo < 34) {
            laneRow = 16;
        }
        if (segmentNo == 26) {
            laneRow = 8;
        }
        if (segmentNo >= 186) {
            laneRow = 24;
        }
        if (segmentNo == 366 || segmentNo == 732) {
            laneRow = 32;
        }
        for (int lane = 0; lane < 8; lane++) {
            // Flag 0x8000000 marks a projected road vertex; the low bits hold the colour.
            renderQueue[pos++] = 0x8000000 | laneColors[laneRow + lane];
            renderQueue[pos++] = x0 - ((laneOffsets[laneRow + lane] * dirCos) >> 8);
            renderQueue[pos++] = y0;
            renderQueue[pos++] = z0 + ((laneOffsets[laneRow + lane] * dirSin) >> 8);
        }
        int firstProp = trackData[r + 5] & 65535;
        if (firstProp != 0) {
            short wFirst = trackData[r + 6];
            // Flag 0x48000000 marks a prop; its mark must be below 16 since renderScene reads 4
            // bits.
            renderQueue[pos++] = 0x48000000 | firstProp;
            renderQueue[pos++] = x0 + ((wFirst * dirCos) >> 8);
            renderQueue[pos++] = y0;
            renderQueue[pos++] = z0 - ((wFirst * dirSin) >> 8);
        } else {
            // An empty prop slot is a zero flag word.
            renderQueue[pos] = 0;
            pos += 4;
        }
        int secondProp = trackData[r + 7] & 65535;
        if (secondProp != 0) {
            short wSecond = trackData[r + 8];
            renderQueue[pos++] = 0x48000000 | secondProp;
            renderQueue[pos++] = x0 + ((wSecond * dirCos) >> 8);
            renderQueue[pos++] = y0;
            renderQueue[pos++] = z0 - ((wSecond * dirSin) >> 8);
        } else {
            renderQueue[pos] = 0;
            pos += 4;
        }
        // Walls alternate colour by segment parity, with a third colour past 186.
        int rgb = 255;
        if ((segmentNo & 1) != 0) {
            rgb = 16776960;
        }
        if (segmentNo > 186) {
            rgb = 5592405;
        }
        // Flag 0x18000000 marks a wall vertex, 2700 units to each side.
        renderQueue[pos++] = 0x18000000 | rgb;
        renderQueue[pos++] = x0 + ((2700 * dirCos) >> 8);
        renderQueue[pos++] = y0;
        renderQueue[pos++] = z0 - ((2700 * dirSin) >> 8);
        renderQueue[pos++] = 0x18000000 | rgb;
        renderQueue[pos++] = x0 + ((-2700 * dirCos) >> 8);
        renderQueue[pos++] = y0;
        renderQueue[pos] = z0 - ((-2700 * dirSin) >> 8);
    }

    public final void resetCounters() {
        queueHead = 0;
        queueLength = 0;
    }

    public final void attachModel(ResourceLoader resources) throws IOException {
        // Ends in attachHost through the load chain, which sets up sounds and the menu stacks.
        loadTrack(resources);
        this.menuLoader = resources;
        this.animCounter = 0;
    }

    public final boolean isAtEnd() {
        // True when a saved race is under way: distance above 0 on a stage below 12.
        return config[4] > 0 && config[2] < 12;
    }

    final void loadPalettes(int a, int b) {
        sourcePalettes = new byte[2][];
        int[] resNos = {a, b};
        for (int i = 0; i < resNos.length; i++) {
            System.gc();
            InputStream in = ResourceLoader.openStream(resNos[i]);
            try {
                // First byte is the colour count minus one.
                int num = (in.read() + 1) * 3;
                sourcePalettes[i] = new byte[num];
                in.read(sourcePalettes[i], 0, num);
                in.close();
            } catch (Exception e) {
            }
        }
        // Room for 256 RGB colours.
        paletteData = new byte[768];
        System.gc();
    }

    final void blendPalette(byte[] from, byte[] to, byte[] pal, int amount) {
        for (int i = 0; i < pal.length; i++) {
            int a1 = from[i] & 255;
            pal[i] = (byte) (a1 + ((((a1 - (to[i] & 255)) * amount) >> 8) * 255));
        }
    }

    public final void onTrackEvent(int from, int to) {
        // Bits 12-15 hold the kind and the low 12 bits the code.
        int fromKind = from & 61440;
        int toKind = to & 61440;
        // A set finished makes the next call only clear it, so one call after a finishing
        // event skips the else branch.
        if (fromKind <= 4096 || toKind == 12288 || isPaused() || this.finished) {
            this.finished = false;
        } else {
            int event = -1;
            if (toKind == 8192) {
                event = to & 4095;
            }
            // Codes 64, 76 and 48 of kind 8192 set the flag. Any other, including -1 from
            // other kinds, starts the tile wipe.
            boolean startsWipe = event != 64 && event != 76 && event != 48;
            if (!startsWipe) {
                this.finished = true;
            } else {
                // Matches render's 4 columns and 5 rows of 44-pixel cells.
                wipeGrid = new int[4][5];
                this.mirrorColumns = ResourceLoader.nextRandom(65536) > 32768;
                this.mirrorRows = ResourceLoader.nextRandom(65536) > 32768;
                wipeStepTimer = 0;
                wipeFrameTimer = 0;
            }
        }
        if (toKind != fromKind) {
            // Leaving kind 8192 frees its menu nodes, shows the race nodes again and returns, so
            // returnState is left unchanged.
            if (fromKind == 8192) {
                restoreScreen(true);
                setNodesVisible(true);
                clearSoftKeys();
                return;
            }
            if (fromKind == 12288) {
                returnState = from;
            }
        }
    }

    public final void handleEvent(int from, int to) {
        // high nibble: state group, 0xf000: state kind, 0xfff: state code
        int group = to & 0xf0000000;
        int kind = to & 0xf000;
        int fromKind = from & 0xf000;
        // Every state change clears the code flags.
        inputFlags = 0;
        // Entering a 0x3000 state from a 0x2000 state calls stopPlayback before clearSoftKeys.
        // Codes 5, 3 and 6 skip the two queued events.
        if (kind == 12288) {
            if (fromKind == 8192) {
                stopPlayback();
            }
            clearSoftKeys();
            if ((to & 0xfff) != 5 && (to & 0xfff) != 3 && (to & 0xfff) != 6) {
                addSoftKey(43, 2, 0, 1073742848);
                addSoftKey(43, 1, 0, 1073742848);
            }
        } else if (group == 0 && kind == 8192 && fromKind != 8192) {
            // Menu 148 gets layout 209 in baseScene; scoreSlot marks its end.
            if ((to & 0xfff) == 148) {
                activeBuffer = baseScene;
                lastSlot = activeBuffer[0];
                loadLayout(baseScene, 209);
                scoreSlot = activeBuffer[0];
            } else {
                startLevel();
            }
        }
        if (group == 0) {
            progressNode = -1;
            currentScene = null;
            // Frame pacing restarts from now.
            nextFrameTime = System.currentTimeMillis();
            skippedFrames = 0;
        }
        if (to == 536883204) {
            preloadSound(-1);
        }
        // Cleared before handleFlags, so the callback sees tick 0 and no handled key.
        paintTick = 0;
        introDone = false;
        handleFlags(from, to);
    }

    public final void loadState(int step) throws IOException {
        switch (step) {
            // Step -5 rebuilds the title screen in baseScene.
            case -5:
                {
                    trafficTarget = -1;
                    aiTarget = -1;
                    pitFrameIndex = 14;
                    pitStartWear = 0;
                    returnState = -1;
                    transitionLocked = false;
                    raceScene = null;
                    skippedFrames = 0;
                    frameLate = false;
                    freeNodes(baseScene, 0, true);
                    int[] layout = loadLayout(baseScene, 205);
                    titleNode = layout[1];
                    titleProgressNode = progressNode = layout[4];
                    elapsedTime = 0L;
                    currentScene = baseScene;
                    setLoadingProgress(10);
                    freeNodes(overlayScene, 0, false);
                    return;
                }
            // Step -2 loads the car and stage tables in a fixed order and resets progress.
            case -2:
                {
                    setLoadingProgress(1);
                    preloadGroup(194);
                    ensureLoaded(41, 0);
                    carSprites = ResourceLoader.loadIntTable(109);
                    sceneCarSprites = ResourceLoader.loadIntTable(110);
                    carUnlocks = ResourceLoader.loadIntTable(114);
                    int[] data = ResourceLoader.loadIntTable(9);
                    readPos = 0;
                    // The eight tables are read one after another from int table 9.
                    opponentSpacing = readTable(data);
                    segmentTable = readTable(data);
                    carPower = readTable(data);
                    carGrip = readTable(data);
                    stageLayouts = readTable(data);
                    stagePalettes = readTable(data);
                    stageModes = readTable(data);
                    stageMasks = readTable(data);
                    resetState();
                    initTrig(176, 220);
                    setLoadingProgress(2);
                    break;
                }
            // Step -1 is the first boot step and sets up the display, fonts and a progress bar in
            // a new baseScene.
            case -1:
                {
                    initialize();
                    init();
                    startGame();
                    initFonts(5);
                    baseScene = new int[420];
                    baseScene[0] = 1;
                    addRectNode(baseScene, 0, 0, 0, 176, 220, 16777215, 1);
                    int progressFrame = addRectNode(baseScene, 56, 104, 0, 63, 11, 0, 3);
                    // A 29-pixel bar inside a 63-pixel frame; setLoadingProgress rescales it.
                    progressNode = addRectNode(baseScene, 2, 2, progressFrame, 29, 8, 16711680, 1);
                    currentScene = baseScene;
                    setLoadingProgress(33);
                    menuLoader.setOption(1, 1);
                    host.resetGame();
                    setLoadingProgress(66);
                    ensureLoaded(1, 0);
                    setLoadingProgress(100);
                    return;
                }
            // Step 257 starts a race with HUD, props and the player car.
            case 257:
                if (!isAtEnd()) {
                    resetState();
                }
                setupRace(true, true, true);
                currentScene = raceScene;
                freeNodes(overlayScene, 0, false);
                return;
            // Step 259 shows stage 14 with no HUD and no player car, the camera starting left.
            case 259:
                config[2] = 14;
                config[3] = stageModes[14];
                setupRace(false, true, false);
                cameraX = -2048;
                currentScene = raceScene;
                freeNodes(overlayScene, 0, false);
                prepareScene();
                return;
            case 260:
                return;
            // Step 262 sets up stage 15 for the state 5 intro.
            case 262:
                config[2] = 15;
                config[3] = 2;
                setupRace(false, false, false);
                cameraX = -1280;
                cameraY = 448;
                cameraZ = 0;
                scriptPos = 0;
                introNode = raceScene[0];
                hudNodes = loadLayout(raceScene, 205);
                currentScene = raceScene;
                freeNodes(baseScene, 0, true);
                prepareScene();
                racePosition = 12;
                // Sized from opponentSpacing, so step -2 must already have run.
                opponentProgress = new int[opponentSpacing.length];
                for (int index = 0; index < opponentProgress.length; index++) {
                    opponentProgress[index] = 0;
                }
                aiDistance = 0;
                aiDistanceTick = 0;
                startAiCar();
                // tick and introDone are cleared again after startAiCar, so the race begins from
                // tick 0.
                paintTick = 0;
                introDone = false;
                return;
            default:
                break;
        }
    }

    // reads a length-prefixed table from data, starting at readPos
    final int[] readTable(int[] data) {
        int count;
        // The first int is the count.
        int[] table = new int[count = data[readPos++]];
        for (int index = 0; index < count; index++) {
            table[index] = data[readPos];
            readPos++;
        }
        return table;
    }

    public final void paint(Graphics graphics) {
        // layer is not read by render.
        render(graphics, 0);
    }

    public final synchronized void render(Graphics graphics, int layer) {
        // A late frame skips at most two paints in a row.
        if (frameLate && skippedFrames < 2) {
            skippedFrames++;
            return;
        }
        Graphics target = graphics;
        skippedFrames = 0;
        // While the wipe empties, the scene shows under it.
        if (currentScene != null && (wipeGrid == null || wipeDirection == 1)) {
            paintNodes(target, currentScene);
        }
        // tile wipe transition over a 4x5 grid of 44px cells
        if (wipeGrid != null) {
            target.setClip(0, 0, 176, 220);
            for (int col = 0; col < 4; col++) {
                for (int row = 0; row < 5; row++) {
                    int level = wipeGrid[mirrorColumns ? 3 - col : col][mirrorRows ? 4 - row : row];
                    // Checker shades scaled by level / 6.
                    target.setColor(((col + row & 1) == 0 ? 98 : 68) * level / 6);
                    // Cells grow with level; level 5 fills the whole 44 pixels.
                    int width = 44 * level / 5;
                    int height = 44 * level / 5;
                    target.fillRect(col * 44 + (44 - width >> 1), row * 44 + (44 - height >> 1), width, height);
                }
            }
        }
    }

    public final void paintFrame(Graphics graphics) {
        renderScene(graphics);
        // Only the low two bits of animCounter survive a drawn frame.
        animCounter &= 3;
    }

    public final synchronized void updateFrame(long elapsed, int state, long held, long pressed) {
        updateLogic(elapsed, state, held, pressed);
        long currentTimeMillis = System.currentTimeMillis();
        // 40 ms per frame
        nextFrameTime += 40L;
        if (skippedFrames >= 2) {
            // After two skipped paints, pacing restarts from now.
            nextFrameTime = currentTimeMillis;
        }
        frameLate = false;
        if (currentTimeMillis > nextFrameTime - 5L) {
            frameLate = true;
            return;
        }
        if (currentTimeMillis < nextFrameTime - 5L) {
            try {
                Thread.sleep(nextFrameTime - currentTimeMillis - 5L);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public final synchronized void updateLogic(long elapsed, int state, long held, long pressed) {
        framesSinceEffect++;
        int group = state & 0xf0000000;
        int kind = state & 0xf000;
        int code = state & 0xfff;
        // Group 1 means a loader step is running.
        if (group == 268435456) {
            animateLoading(elapsed, state, held, pressed);
        }
        // For kind 0x3000, group 0 advances through commandIds[code], and a negative entry or
        // transitionLocked means clearInput. Group 0x20000000 runs the race. Either way, the code only
        // goes on below while a wipe is active, and the switch below has no 0x3000 case.
        if (kind == 12288) {
            switch (group) {
                case 0:
                    if (!transitionLocked) {
                        clearQueue();
                        int next;
                        if ((next = commandIds[code]) >= 0) {
                            if (code != 5) {
                                showLoadingScreen();
                            } else {
                                progressNode = titleProgressNode;
                                currentScene = baseScene;
                            }
                            requestState(next);
                            return;
                        }
                        clearInput();
                        return;
                    }
                    clearInput();
                    return;
                case 536870912:
                    update(elapsed, state, held, pressed);
                    if (wipeGrid == null) {
                        return;
                    }
                    break;
                default:
                    break;
            }
            if (wipeGrid == null) {
                return;
            }
        }
        switch (kind) {
            case 4096:
                // Group 0 codes request loader steps; group 2 codes move on once a step is done.
                switch (code | group) {
                    case 0:
                        requestState(-1);
                        return;
                    case 2:
                        requestState(-5);
                        return;
                    case 4:
                        requestState(-2);
                        return;
                    // Group 2 of code 0: language, then state 4098, step -5.
                    case 536870912:
                        {
                            int slot;
                            // With no saved language, menu 148 opens instead of moving to state 4098.
                            if ((slot = readLanguage()) < 0) {
                                selectFrame(148);
                                return;
                            }
                            selectLanguage(slot);
                            getText(308);
                            setState(4098);
                            return;
                        }
                    // After step -5, state 4100 requests step -2; after -2, state 0x3005 requests
                    // step 262.
                    case 536870914:
                        setState(4100);
                        return;
                    case 536870916:
                        setState(12293);
                        break;
                    default:
                        break;
                }
                return;
            case 8192:
                switch (group) {
                    case 0:
                        // While isAtEnd() is false, code 88 opens menu 216 instead of
                        // confirming.
                        if (code == 88 && !isAtEnd()) {
                            selectFrame(216);
                            return;
                        }
                        // Group 0 builds the new frame, then clearInput moves to group 2.
                        processEvent(menuId, menuData);
                        clearInput();
                        break;
                    case 536870912:
                        {
                            // Menu 104 saves the race and moves to menu 180.
                            if (menuId == 104) {
                                saveRecord(0);
                                selectFrame(180);
                                return;
                            }
                            if ((menuData[1] & 3) != 0) {
                                handleInput(elapsed, state, held, pressed);
                            }
                            // These bits confirm through the return command.
                            if ((pressed & 0x100020L) != 0L) {
                                handleAction(1048576);
                                return;
                            }
                            if (menuId == 216) {
                                if ((inputFlags & 1) != 0) {
                                    config[13] = 4095;
                                }
                                // grid of 4 columns: up/down moves by a row, left/right by one
                                if ((pressed & 0x40004L) != 0L) {
                                    selection -= 4;
                                    if (selection < 0) {
                                        selection += menuData[2];
                                    }
                                    selectionChanged = true;
                                } else if ((pressed & 0x80100L) != 0L) {
                                    selection += 4;
                                    if (selection >= menuData[2]) {
                                        selection -= menuData[2];
                                    }
                                    selectionChanged = true;
                                }
                                if ((pressed & 0x10010L) != 0L) {
                                    if (selection > 0) {
                                        selection--;
                                    } else {
                                        selection = menuData[2] - 1;
                                    }
                                    selectionChanged = true;
                                } else if ((pressed & 0x20040L) != 0L) {
                                    if (selection + 1 >= menuData[2]) {
                                        selection = 0;
                                    } else {
                                        selection++;
                                    }
                                    selectionChanged = true;
                                }
                                if (selectionChanged) {
                                    // The cursor takes the item's position.
                                    int cursor = menuNodes[7];
                                    int item = menuNodes[6] + selection * 14;
                                    currentScene[cursor + 1] = currentScene[item + 1];
                                    currentScene[cursor + 2] = currentScene[item + 2];
                                    // Each item owns three consecutive texts from 430. An item
                                    // whose bit in config[13] is clear shows the texts after
                                    // 466 instead. The two label nodes are 14 ints apart.
                                    int textId = 430 + selection * 3;
                                    if ((config[13] & 1 << selection) == 0) {
                                        textId = 466;
                                    }
                                    int label = menuNodes[8];
                                    setNodeText(activeBuffer, label, getText(textId + 1));
                                    label += 14;
                                    setNodeText(activeBuffer, label, getText(textId + 2));
                                }
                            } else if ((pressed & 0x40004L) != 0L) {
                                if (selection > 0) {
                                    selection--;
                                } else {
                                    selection = menuData[2] - 1;
                                }
                                selectionChanged = true;
                            } else if ((pressed & 0x80100L) != 0L) {
                                if (selection + 1 >= menuData[2]) {
                                    selection = 0;
                                } else {
                                    selection++;
                                }
                                selectionChanged = true;
                            }
                            // The popup takes at most two steps, one per frame while scoreSlot is
                            // visible. Step 0 shows firstUnlock's two name texts. Step 1 shows
                            // secondUnlock's three texts if secondUnlock is above 0, and otherwise
                            // hides the popup.
                            if (menuId == 320 && popupStep < 2 && updateMessage(activeBuffer, scoreSlot)) {
                                if (popupStep == 0) {
                                    int textId = 430 + firstUnlock * 3;
                                    setNodeText(activeBuffer, messageNode,
                                            new StringBuffer().append(getText(textId + 1)).append(" ").append(getText(textId + 2))
                                            .toString());
                                    activeBuffer[messageNode + 1] = 226;
                                    // Popup nodes start offscreen left and slide in via
                                    // updateMessage.
                                    activeBuffer[activeSlot + 9] = firstUnlock + 1;
                                    activeBuffer[activeSlot + 1] = -activeBuffer[activeSlot + 7] - 1;
                                    activeBuffer[activeSlot + 5] = messageNode;
                                    activeBuffer[activeSlot + 2] = -4;
                                    activeBuffer[activeSlot + 4] = 1;
                                } else if (popupStep == 1 && secondUnlock > 0) {
                                    int textId = 430 + secondUnlock * 3;
                                    setNodeText(activeBuffer, messageNode,
                                            new StringBuffer().append(getText(textId)).append(" ").append(getText(textId + 1))
                                            .append(" ").append(getText(textId + 2)).toString());
                                    activeBuffer[activeSlot + 9] = secondUnlock + 1;
                                    activeBuffer[activeSlot + 1] = -activeBuffer[activeSlot + 7] - 1;
                                    activeBuffer[activeSlot + 5] = messageId;
                                    activeBuffer[activeSlot + 2] = -4;
                                    activeBuffer[activeSlot + 4] = 1;
                                    activeBuffer[messageNode + 1] = 226;
                                } else {
                                    hideMessage(activeBuffer, scoreSlot);
                                }
                                popupStep++;
                            }
                            if (menuId == 204) {
                                // scrolling ticker text, wraps around to the first entry
                                int ticker = menuNodes[4];
                                // Scrolls 3 pixels left per update; once off the left edge the
                                // next text starts at 176.
                                currentScene[ticker + 1] -= 3;
                                if (currentScene[ticker + 1] + currentScene[ticker + 7] <= 0) {
                                    tickerTextId++;
                                    if (tickerTextId > 403) {
                                        tickerTextId = 401;
                                    }
                                    setNodeText(currentScene, ticker, getText(tickerTextId));
                                    currentScene[ticker + 1] = 176;
                                }
                                int upperIndex = 0;
                                int upperNode = menuNodes[1];
                                while (upperIndex < upperMasks.length) {
                                    // Lights whose mask matches the stage blink every 8 paints.
                                    if ((upperMasks[upperIndex] & stageMasks[tickerTextId - 401]) != 0 && (paintTick >> 3 & 1) == 1) {
                                        currentScene[upperNode + 9] = currentScene[upperNode + 9] | 1;
                                    } else {
                                        currentScene[upperNode + 9] = currentScene[upperNode + 9] & ~1;
                                    }
                                    upperIndex++;
                                    upperNode += 14;
                                }
                                int lowerIndex = 0;
                                int lowerNode = menuNodes[2];
                                while (lowerIndex < lowerMasks.length) {
                                    if ((lowerMasks[lowerIndex] & stageMasks[tickerTextId - 401]) != 0 && (paintTick >> 3 & 1) == 1) {
                                        currentScene[lowerNode + 9] = currentScene[lowerNode + 9] | 1;
                                    } else {
                                        currentScene[lowerNode + 9] = currentScene[lowerNode + 9] & ~1;
                                    }
                                    lowerIndex++;
                                    lowerNode += 14;
                                }
                            }
                            if (menuId == 180 || menuId == 276) {
                                // carousel: slide the selected entry to its place, neighbours beside it
                                int captionNode = menuNodes[menuData[2] * 2];
                                int labelNode = menuNodes[menuData[2] * 2 + 1];
                                int offset;
                                // The selected entry moves a quarter of its way to 16 each update,
                                // at least 1.
                                if ((offset = currentScene[menuNodes[selection] + 1] - 16) != 0) {
                                    int step;
                                    if (offset > 0) {
                                        step = 1 + (offset >> 2);
                                    } else {
                                        step = -1 + (offset >> 2);
                                    }
                                    for (int index = 0; index < menuData[2]; index++) {
                                        currentScene[menuNodes[index] + 4] = 0;
                                    }
                                    int current = menuNodes[selection];
                                    currentScene[current + 1] -= step;
                                    currentScene[current + 2] -= step;
                                    currentScene[captionNode + 4] = 0;
                                } else {
                                    currentScene[captionNode + 4] = 1;
                                    currentScene[labelNode + 4] = 1;
                                }
                                currentScene[menuNodes[selection] + 4] = 1;
                                int centerNode = menuNodes[selection];
                                int prevIndex;
                                if ((prevIndex = selection - 1) < 0) {
                                    prevIndex = menuData[2] - 1;
                                }
                                int prevNode = menuNodes[prevIndex];
                                // Neighbours sit 64 pixels up-left and down-right of it.
                                currentScene[prevNode + 1] = currentScene[centerNode + 1] - 64;
                                currentScene[prevNode + 2] = currentScene[centerNode + 2] - 64;
                                currentScene[prevNode + 4] = 1;
                                int nextIndex;
                                if ((nextIndex = selection + 1) >= menuData[2]) {
                                    nextIndex = 0;
                                }
                                int nextNode = menuNodes[nextIndex];
                                currentScene[nextNode + 1] = currentScene[centerNode + 1] + 64;
                                currentScene[nextNode + 2] = currentScene[centerNode + 2] + 64;
                                currentScene[nextNode + 4] = 1;
                                for (int index = 0; index < menuData[2]; index++) {
                                    // Each entry's second node copies its first node's visibility.
                                    currentScene[menuNodes[index + menuData[2]] + 4] = currentScene[menuNodes[index] + 4];
                                }
                                if (selectionChanged) {
                                    int entry = 4 + 4 * selection;
                                    currentScene[labelNode + 4] = 0;
                                    setNodeText(currentScene, labelNode, getText(menuData[entry + 0]));
                                    selectionChanged = false;
                                    // The label is centred on the caption.
                                    int middle = currentScene[captionNode + 2] + (currentScene[captionNode + 8] >> 1);
                                    currentScene[labelNode + 2] = middle - (currentScene[labelNode + 8] >> 1);
                                }
                            }
                            if (menuId != 48 && menuId != 148 && menuId != 24 || !selectionChanged && (pressed & 0x100020L) == 0L) {
                                break;
                            }
                            int cursor = cursorNode;
                            int item = menuData[4 + selection * 4 + 2];
                            // The cursor is centred on the item's text node.
                            int middle = activeBuffer[item + 2] + (activeBuffer[item + 8] >> 1);
                            activeBuffer[cursor + 2] = middle - (activeBuffer[cursor + 8] >> 1);
                            selectionChanged = false;
                            break;
                        }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Cells that have started grow by one level per update, or shrink while emptying.
        if (wipeGrid != null) {
            wipeFrameTimer++;
            wipeStepTimer++;
            if (wipeFrameTimer >= 1) {
                int total = 0;
                for (int col = 0; col < 4; col++) {
                    for (int row = 0; row < 5; row++) {
                        int level = wipeGrid[col][row];
                        total += level;
                        if (wipeDirection == 0) {
                            if (level > 0 && level < 5) {
                                wipeGrid[col][row]++;
                            }
                        } else if (level < 5 && level > 0) {
                            wipeGrid[col][row]--;
                        }
                    }
                }
                wipeFrameTimer = 0;
                // all 20 cells full: reverse; all empty: transition done
                if (total == 100 && wipeDirection == 0) {
                    wipeDirection = 1 - wipeDirection;
                    wipeDiagonal = 0;
                    wipeStepTimer = 0;
                } else if (total == 0 && wipeDirection == 1) {
                    wipeDirection = 0;
                    wipeGrid = null;
                }
            }
            // Seeds one diagonal (row plus column equal) every other update; diagonal 8 holds no
            // cell and returning to 0 stops seeding.
            if (wipeStepTimer == 1) {
                int row = wipeDiagonal;
                int col = 0;
                for (; row >= 0 && col < 4; row--, col++) {
                    if (row < 5) {
                        wipeGrid[col][row] = wipeDirection == 0 ? 1 : 4;
                    }
                }
                wipeDiagonal = (wipeDiagonal + 2) % 9;
                if (wipeDiagonal != 0) {
                    wipeStepTimer = 0;
                }
            }
        }
    }

    public final void showLoadingScreen() {
        loadingPhase = 0;
        freeNodes(overlayScene, 0, false);
        // Layout 217; progress and bar nodes come from it.
        loadingNodes = loadLayout(overlayScene, 217);
        progressNode = loadingNodes[3];
        loadingTimer = 0;
        loadingBarNode = loadingNodes[0];
        // A full-screen clip after the layout.
        addClipNode(overlayScene, 0, 0, 0, 176, 220, 1);
        currentScene = overlayScene;
    }

    public final synchronized void animateLoading(long elapsed, int state, long held, long pressed) {
        if (loadingPhase >= 1) {
            loadingTimer = (int) (loadingTimer + elapsed);
            if (loadingPhase == 1) {
                int top;
                // The bar rises 200 pixels per second from 146; it passes -20 after about 830 ms,
                // which frees the loader waiting in setupRace.
                if ((top = 146 - (loadingTimer * 3200 / 1000 >> 4)) < -20) {
                    loadingPhase = 2;
                    overlayScene[loadingBarNode + 4] = 0;
                    return;
                }
                overlayScene[loadingBarNode + 2] = top;
                overlayScene[loadingBarNode + 8] = 220 - top;
            }
            // Spinner and dots advance every fourth paint.
            if ((paintTick & 3) == 0) {
                int frame = overlayScene[spinnerNode + 9];
                if (++frame >= 3) {
                    frame = 0;
                }
                overlayScene[spinnerNode + 9] = frame;
                int dots = overlayScene[dotsNode + 9];
                if (++dots >= 5) {
                    dots = 0;
                }
                overlayScene[dotsNode + 9] = dots;
            }
        }
    }

    public final void updatePhysics(long elapsed, long held, long pressed) {
        int lane = 4;
        // Keeps velocity >> 13 within 0..15 (131071 >> 13 = 15), the column used in engineForces
        // rows of 16 and in gripTable.
        if (velocity >= 131072) {
            velocity = 131071;
        } else if (velocity < 0) {
            velocity = 0;
        }
        int engineForce;
        // Engine force scales with car power and falls by damage / 4 out of 256; damage 512 halves
        // it. No force below gear 5 shifts up.
        if ((engineForce = carPower[config[1]] * (engineForces[(gear << 4) + (velocity >> 13)] * (256 - (damage >> 2))) >> 16) == 0 && gear < 5) {
            gear++;
            shiftTimer = 0;
        } else {
            // Below speed bucket 10, a lower gear with at least as much force shifts down.
            if (gear > 0 && velocity >> 13 < 10
                    && (carPower[config[1]] * (engineForces[(gear - 1 << 4) + (velocity >> 13)] * (256 - (damage >> 2))) >> 16) >= engineForce) {
                gear--;
                shiftTimer = 0;
            }
        }
        // Bits of keyCodes entries -1 and 50 give full throttle.
        if ((held & 262148L) != 0L) {
            if (throttle <= 0) {
                shiftTimer = 0;
            }
            throttle = 256;
        }
        // Bits of entries -2, 55 and 57 brake: throttle drops 10 per update toward -256, and -256
        // takes 2900 off velocity.
        if ((held & 524928L) != 0L) {
            if (throttle > 0) {
                throttle = 0;
            } else if (throttle > -256) {
                throttle -= 10;
            }
            velocity += throttle * 2900 >> 8;
        } else if (throttle < 0) {
            throttle = 0;
        }
        if (throttle > 0) {
            velocity += engineForce;
        }
        // Drift costs speed.
        velocity -= absValue(drift) >> 5;
        if (velocity < 0) {
            velocity = 0;
        }
        int slipIdx;
        // Steering stays within [-256, 256], so this index runs 0..16 and steerResponse and
        // steerReturn need 17 entries.
        if ((slipIdx = steering >> 4) < 0) {
            slipIdx = -slipIdx;
        }
        int grip = gripTable[velocity >> 13];
        // Bits of entries -4 and 54 steer positive, and entries -3 and 52 negative.
        if ((held & 131136L) != 0L) {
            int drag = steerResponse[slipIdx] * grip >> 8;
            steering += drag;
            // Steering back across zero moves twice as fast.
            if (steering < 0) {
                steering += drag;
            }
            if (steering > 256) {
                steering = 256;
            }
        } else if ((held & 65552L) != 0L) {
            int drag = steerResponse[slipIdx] * grip >> 8;
            steering -= drag;
            if (steering > 0) {
                steering -= drag;
            }
            if (steering < -256) {
                steering = -256;
            }
        } else if (steering > 0) {
            int drag = steerReturn[slipIdx];
            steering -= drag;
            if (steering < 0) {
                steering = 0;
            }
        } else if (steering < 0) {
            int drag = steerReturn[slipIdx];
            steering += drag;
            if (steering > 0) {
                steering = 0;
            }
        }
        int slideRaw;
        // At top speed the speed term is 8720 (511 * 4369 >> 8), so full lock gives about ±8720
        // before the clamp.
        int slide = slideRaw = ((velocity >> 8) * 4369 >> 8) * steering >> 8;
        if (slide < -driftLimit) {
            slide = -driftLimit;
        } else if (slide > driftLimit) {
            slide = driftLimit;
        }
        int steer = slideRaw + drift;
        int downIdx;
        if ((downIdx = absValue(drift) >> 11) > 8) {
            downIdx = 8;
        }
        int baseGrip;
        // Limit is grip plus downforce by drift; decay is grip minus 220.
        driftLimit = (baseGrip = carGrip[config[1]]) + downforceTable[downIdx];
        driftDecay = baseGrip - 220;
        // Full wear takes 255 * 84 / 65536, about a third, off both.
        int fade = (tyreWear >> 8) * 84;
        driftLimit -= driftLimit * fade >> 16;
        driftDecay -= driftDecay * fade >> 16;
        // Off-road takes 450 more from each.
        if (zone == 1) {
            driftLimit -= 450;
            driftDecay -= 450;
        }
        int steerClamped;
        if (steer >= 0) {
            if (steer > driftLimit) {
                steer = driftLimit;
            }
            steerClamped = steer;
            // Steering past 511 either way leans the car one frame.
            if (steer >> 9 > 0) {
                lane--;
            }
        } else {
            if (steer < -driftLimit) {
                steer = -driftLimit;
            }
            steerClamped = steer;
            if (-steer >> 9 > 0) {
                lane++;
            }
        }
        int diffA;
        int diffB;
        int angleDiff;
        // Difference between track heading and car heading, folded to 0 to half a turn.
        if ((angleDiff = (diffB = (diffA = (trackData[trackPos + 4] << 3) - heading) < 0 ? diffA + 262144 : diffA) > 131072 ? diffB - 262144 : diffB) < 0) {
            angleDiff = -angleDiff;
        }
        int angleDeg;
        // Converted to degrees; 32768 gives 45. At 45 or more, steering the slide's way stops the
        // heading from turning.
        if ((angleDeg = 360 * angleDiff >> 18) >= 45 && steer * slideDirection >= 0) {
            if (slideAngle < 45 && steer != 0) {
                slideDirection = steer;
            }
        } else {
            heading = heading + steerClamped & 262143;
            if (angleDeg < 45) {
                slideDirection = 0;
            }
        }
        slideAngle = angleDeg;
        // Slide builds drift speed, which decays toward 0; any remaining drift adds wear.
        driftVelocity += slide;
        if (driftVelocity > 0) {
            driftVelocity -= driftDecay;
            if (driftVelocity < 0) {
                driftVelocity = 0;
            } else {
                tyreWear += 24;
            }
        } else if (driftVelocity < 0) {
            driftVelocity += driftDecay;
            if (driftVelocity > 0) {
                driftVelocity = 0;
            } else {
                tyreWear += 24;
            }
        }
        if (tyreWear >= 65536) {
            tyreWear = 65535;
        }
        drift = driftVelocity;
        // Lane starts at 4 and is offset by drift in steps of 2048. It is clamped to laneFrames's
        // range before use.
        int laneIndex = lane - (drift >> 11);
        if (drift >> 11 < -2 || drift >> 11 > 2) {
            playEffectThrottled(204, 50, 40);
        }
        computeYawDirection(heading);
        int headingCos = dirCos;
        int headingSin = dirSin;
        shadowOffset = raceScene[activeSlot + 9] - 10;
        if (activeSlot >= 0) {
            // With shiftTimer negative, damage above 384 plus a random 0 to 1023 resets it to 0.
            if (shiftTimer < 0 && 384 + ResourceLoader.nextRandom(1024) < damage) {
                shiftTimer = 0;
            }
            if (lateralForce != 0) {
                int latStep;
                if (lateralForce < 0) {
                    // A push of -100 moves 58 and leaves -42.
                    latStep = -8 + (lateralForce >> 1);
                    lateralForce -= latStep;
                    if (lateralForce > 0) {
                        lateralForce = 0;
                    }
                    laneIndex--;
                } else {
                    latStep = 8 + (lateralForce >> 1);
                    lateralForce -= latStep;
                    if (lateralForce < 0) {
                        lateralForce = 0;
                    }
                    laneIndex++;
                }
                posX += latStep * headingCos >> 8;
                posZ -= latStep * headingSin >> 8;
            }
            if (autopilot) {
                laneIndex = autoLane;
            }
            if (laneIndex < 0) {
                laneIndex = 0;
            } else if (laneIndex >= laneFrames.length) {
                laneIndex = laneFrames.length - 1;
            }
            raceScene[activeSlot + 9] = laneFrames[laneIndex];
        }
        int speedBar = hudNodes[5];
        // The speed bar is 44 pixels at full speed.
        raceScene[speedBar + 7] = 44 * velocity >> 17;
        int wearGauge = hudNodes[3];
        int level;
        // Wear gauge colour: green towards yellow, then yellow towards red
        if ((level = tyreWear >> 8) < 128) {
            raceScene[wearGauge + 9] = tyreWear >> 7 << 16 | 65280;
        } else {
            raceScene[wearGauge + 9] = 16711680 | 255 - (level - 128 << 1) << 8;
        }
        // Moves on one record for each the car has passed; autopilot also steps on to its target.
        while (projectSprite(posX, posZ, trackPos) < -1024 || autopilot && autoStep >= 3 && trackPos != autoTarget) {
            trackPos += 9;
            if (trackPos >= trackData.length) {
                trackPos -= trackData.length;
            }
            distance++;
            segmentTime = frameTick;
            // Overtaking: passing aiDistance, or tying it later in time, lowers racePosition, but
            // never below 1.
            if (distance <= aiDistance && (distance != aiDistance || segmentTime > aiDistanceTick) || racePosition <= 1) {
                continue;
            }
            racePosition--;
            startAiCar();
            // Texts 523 to 526.
            showTimedMessage(raceScene, 523 + (ResourceLoader.nextRandom(65536) >> 14));
            if (ResourceLoader.nextRandom(2) > 0) {
                playEffectThrottled(203, 55, 30);
                continue;
            }
            playEffectThrottled(203, 55, 30);
        }
        // Zone 2 covers the first 30 records; off-road needs more than 1024 units of lateral
        // offset.
        if (trackPos >= 0 && trackPos < 270) {
            zone = 2;
        } else if (absValue(resultX) > 1024 && (resultX >= -1024 || trackPos < 90 || trackPos > 306)) {
            zone = 1;
        } else {
            zone = 0;
        }
        // The direction came from computeYawDirection(heading) above; X moves by headingSin and Z
        // by headingCos.
        int speedHi = velocity >> 8;
        posX += headingSin * speedHi >> 8;
        carY = sampleHeight(posX, posZ, trackPos);
        posZ += headingCos * speedHi >> 8;
        pitchTarget = currentPitch;
        if (autopilot) {
            // Autopilot holds speed 87381 in gear 3 and moves the car a third of the way per
            // update between records.
            velocity = 87381;
            gear = 3;
            if (autoStep >= 3) {
                autoTarget = trackPos + 9;
                if (autoTarget >= trackData.length) {
                    autoTarget = 0;
                }
                autoStep = 0;
                curveDZ = trackData[autoTarget + 2] - trackData[trackPos + 2] << 5;
                curveDX = trackData[autoTarget + 0] - trackData[trackPos + 0] << 5;
                curveDH = (trackData[autoTarget + 4] << 3) - (trackData[trackPos + 4] << 3);
                if (curveDH >= 131072) {
                    curveDH -= 262144;
                }
                if (curveDH <= -131072) {
                    curveDH += 262144;
                }
            }
            posX = ((trackData[trackPos + 0] << 5) * 3 + (autoStep + 1) * curveDX) / 3;
            posZ = ((trackData[trackPos + 2] << 5) * 3 + (autoStep + 1) * curveDZ) / 3;
            heading = ((trackData[trackPos + 4] << 3) * 3 + (autoStep + 1) * curveDH) / 3 & 262143;
            autoStep++;
            autoFrames--;
            if (autoFrames <= 0) {
                autopilot = false;
                throttle = 256;
            }
            // Lean follows the heading change, one step per update.
            targetLean = 4 - curveDH / 1000;
            if (targetLean < autoLane) {
                autoLane--;
            }
            if (targetLean > autoLane) {
                autoLane++;
            }
        }
        int overshoot = 0;
        // Past the walls at ±2444 the car is pushed back along the record's side.
        if (resultX < -2444) {
            overshoot = resultX + 2444 - 16;
        } else if (resultX > 2444) {
            overshoot = resultX - 2444 + 16;
        }
        if (overshoot != 0 && velocity > 0) {
            if (!gameOver) {
                playEffectThrottled(202, 25, 20);
            }
            vibrate(1500L);
            computeYawDirection((trackData[trackPos + 4] & 65535) << 3);
            posX += overshoot * dirCos >> 8;
            posZ -= overshoot * dirSin >> 8;
            int yawA;
            if ((yawA = heading) > 131072) {
                yawA -= 262144;
            }
            int trackYaw;
            if ((trackYaw = (trackData[trackPos + 4] & 65535) << 3) > 131072) {
                trackYaw -= 262144;
            }
            int yawDiff;
            if ((yawDiff = yawA - trackYaw) < -131072) {
                yawDiff = 262144 + yawDiff;
            } else if (yawDiff > 131072) {
                yawDiff -= 262144;
            }
            int yawFix;
            // Turns half the angle toward the track.
            if ((yawFix = -(yawDiff >> 1)) < -65536) {
                yawFix = 65536;
            } else if (yawFix > 65536) {
                yawFix = 65536;
            }
            heading = heading + yawFix & 262143;
            int excess;
            // Speed above 8192 loses a quarter of the excess plus 256 and adds excess / 2048
            // damage; 40960 loses 8448 and adds 16.
            if ((excess = velocity - 8192) > 0) {
                velocity -= (excess >> 2) + 256;
                damage += excess >> 11;
                if (damage > 512) {
                    damage = 512;
                }
            }
        }
        // Overlap needs less than 384 sideways and between -64 and 512 ahead.
        if (trafficTarget >= 0 && absValue(posX - trafficX) < 384 && trafficY - posZ < 512 && trafficY - posZ > -64) {
            int assist;
            // At least 8192 speed moves from the player to the other car.
            if ((assist = velocity - trafficSpeed >> 2) < 8192) {
                assist = 8192;
            }
            lateralForce = (assist >> 8) * (trafficX - posX) >> 5;
            velocity -= assist;
            trafficSpeed += assist;
            if (!gameOver) {
                playEffectThrottled(202, 25, 20);
            }
            vibrate(1000L);
        }
        if (aiTarget >= 0 && absValue(posX - aiX) < 384 && aiY - posZ < 512 && aiY - posZ > -64) {
            int assist;
            if ((assist = velocity - aiSpeed >> 2) < 8192) {
                assist = 8192;
            }
            lateralForce = (assist >> 8) * (aiX - posX) >> 5;
            velocity -= assist;
            aiSpeed += assist;
            if (!gameOver) {
                playEffectThrottled(202, 25, 20);
            }
            vibrate(1000L);
        }
        // Entering zone 2 after 1000 records shows text 700.
        if (lastZone != zone && zone == 2 && distance > 1000) {
            hideMessage(raceScene, messageId);
            showTimedMessage(raceScene, 700);
        }
        lastZone = zone;
        // A pit stop requested by action 1073745152 starts here, once. The wipe runs only if the
        // race was not finished.
        if (pitRequested) {
            pitRequested = false;
            if (!finished) {
                wipeGrid = new int[4][5];
                mirrorColumns = ResourceLoader.nextRandom(65536) > 32768;
                mirrorRows = ResourceLoader.nextRandom(65536) > 32768;
                wipeStepTimer = 0;
                wipeFrameTimer = 0;
            }
            finished = false;
            // The pit stop places the car at a fixed spot on record 20, stopped.
            posX = 7602;
            posZ = 19224;
            distance += (180 - trackPos) / 9;
            trackPos = 180;
            heading = 14336;
            raceScene[activeSlot + 9] = laneFrames[4];
            velocity = 0;
            pitLayoutStart = raceScene[0];
            int[] layout;
            carIndex = (layout = loadLayout(raceScene, 218))[3];
            autopilot = false;
            if (tyreWear == 0) {
                tyreWear = 1024;
            }
            // The wear bar shows tyreWear as a share of the record's width.
            raceScene[carIndex + 7] = tyreWear * (levelData[675] & 65535) >> 16;
            pitWheelFrames = ResourceLoader.loadShorts(125);
            pitPhases = ResourceLoader.loadShorts(126);
            leftWheelIndex = layout[4];
            rightWheelIndex = layout[5];
            pitFrameIndex = 0;
            pitStartWear = tyreWear;
            // Wheels show only with wear to change.
            raceScene[leftWheelIndex + 4] = tyreWear > 0 ? 1 : 0;
            raceScene[rightWheelIndex + 4] = tyreWear > 0 ? 1 : 0;
            int baseH = raceScene[activeSlot + 8];
            raceScene[leftWheelIndex + 2] = raceScene[activeSlot + 2] + baseH - raceScene[leftWheelIndex + 8];
            raceScene[rightWheelIndex + 2] = raceScene[activeSlot + 2] + baseH - raceScene[rightWheelIndex + 8];
            raceScene[leftWheelIndex + 1] = 88 - raceScene[leftWheelIndex + 7] - 23;
            raceScene[rightWheelIndex + 1] = 111;
            int spriteId = carSprites[config[1]];
            int px = raceScene[activeSlot + 1];
            int py = raceScene[activeSlot + 2];
            addIndexedNode(raceScene, px, py, 0, laneFrames[4], spriteId, 917761, 1);
            damage = 0;
            hideMessage(raceScene, messageId);
            // Code 2 is the pit state in update.
            setStateBits(2);
            currentScene = raceScene;
        }
        // Traffic moves before the splits are clamped and the rival moves.
        stepTrafficCar();
        clampSplits();
        stepAiCar();
    }

    public final void handleInput(long elapsed, int state, long held, long pressed) {
        int base = menuNodes[3] + 9;
        int leftIdx = menuNodes[1];
        int rightIdx = menuNodes[2];
        // In a dialog, bit 0 cycles the text forward and bit 10 back, from 310 to 317.
        if (inDialog && (pressed & 1L) != 0L) {
            ++menuSelection;
            if (menuSelection < 310) {
                menuSelection = 317;
            }
            if (menuSelection > 317) {
                menuSelection = 310;
            }
            setNodeText(activeBuffer, base, getText(menuSelection));
            activeBuffer[base + 2] = 0;
        }
        if (inDialog && (pressed & 1024L) != 0L) {
            --menuSelection;
            if (menuSelection < 310) {
                menuSelection = 317;
            }
            if (menuSelection > 317) {
                menuSelection = 310;
            }
            setNodeText(activeBuffer, base, getText(menuSelection));
            activeBuffer[base + 2] = 0;
        }
        int height = activeBuffer[base + 8];
        int offset = activeBuffer[base + 2];
        // Held keys scroll the text 3 pixels.
        if ((held & 524288L) != 0L) {
            offset -= 3;
        }
        if ((held & 262144L) != 0L) {
            offset += 3;
        }
        if (height < 110) {
            offset = 0;
        } else {
            if (offset > 0) {
                offset = 0;
            }
            // Text up to 110 tall does not scroll; height 200 can move to -90.
            if (offset < -(height - 122 + 6 + 6)) {
                offset = -(height - 122 + 6 + 6);
            }
        }
        activeBuffer[base + 2] = offset;
        // Arrows show only where more text lies.
        if (offset >= 0) {
            activeBuffer[leftIdx + 4] = 0;
        } else {
            activeBuffer[leftIdx + 4] = 1;
        }
        if (height + offset > 110) {
            activeBuffer[rightIdx + 4] = 1;
        } else {
            activeBuffer[rightIdx + 4] = 0;
        }
        // paintTick & 15 >> 2 bobs both nodes by 0..3.
        activeBuffer[leftIdx + 2] = 31 + ((paintTick & 15) >> 2);
        activeBuffer[rightIdx + 2] = 153 + ((paintTick & 15) >> 2);
    }

    public final void showTimedMessage(int[] buf, int textId) {
        // Nothing happens while another message shows.
        if (messageTimer >= 0) {
            return;
        }
        messageTimer = 0;
        setNodeText(buf, messageNode, getText(textId));
        // Starts at the right edge; updateMessage slides it.
        buf[messageNode + 1] = 176;
        buf[messageNode + 4] = 1;
    }

    public final void showMessage(int[] buf, String text) {
        if (messageTimer >= 0) {
            return;
        }
        messageTimer = 0;
        setNodeText(buf, messageNode, text);
        buf[messageNode + 1] = 176;
        buf[messageNode + 4] = 1;
    }

    public final void hideMessage(int[] buf, int start) {
        messageTimer = -1;
        int pos = start;
        // The three panel nodes are 10 ints apart.
        buf[pos + 4] = 0;
        pos += 10;
        buf[pos + 4] = 0;
        pos += 10;
        buf[pos + 4] = 0;
        buf[messageNode + 4] = 0;
    }

    public final boolean updateMessage(int[] buf, int idx) {
        if (messageTimer < 0) {
            return true;
        }
        int cur = messageTimer;
        messageTimer = cur + 1;
        // The panel slides in 32 pixels per update, reaching 0 at the sixth; the text then scrolls
        // 3 pixels per update.
        int x = (cur << 5) - 176;
        int y = (cur << 4) - 176;
        if (x > 0) {
            x = 0;
            buf[messageNode + 1] = buf[messageNode + 1] - 3;
        }
        if (y >= 0) {
            y = 0;
        }
        int at = idx;
        buf[at + 1] = y;
        buf[at + 4] = 1;
        at += 10;
        buf[at + 1] = x;
        buf[at + 4] = 1;
        buf[at += 10 + 1] = y;
        buf[at + 3] = 1;
        buf[messageNode + 4] = 1;
        // True once the text has scrolled off the left.
        if (buf[messageNode + 1] + buf[messageNode + 7] < 0) {
            return true;
        }
        return false;
    }

    public final void update(long elapsed, int stateWord, long held, long pressed) {
        final int[] race = raceScene;
        final int state = stateWord & 0xFFF;
        ++frameTick;
        inPit = false;
        switch (state) {
            case 0:
            case 1: {
                // In zone 2, once distance passes 1000, the message advances twice per
                // update and is not hidden. Otherwise a finished message is hidden and, after game
                // over, ends the run.
                if (zone == 2 && distance > 1000) {
                    if ((pressed & 0x800L) != 0x0L) {
                        // Action 1073745152 requests a pit stop.
                        this.handleAction(1073745152);
                    }
                    if (race[messageNode + 1] > 2) {
                        this.updateMessage(race, messageId);
                        this.updateMessage(race, messageId);
                    }
                }
                else {
                    if (soundLoaded) {
                        this.hideMessage(race, messageId);
                        soundLoaded = false;
                    }
                    if (this.updateMessage(race, messageId)) {
                        this.hideMessage(race, messageId);
                        if (gameOver) {
                            this.restartSession();
                            this.selectFrame(180);
                            return;
                        }
                    }
                }
                this.updatePhysics(elapsed, held, pressed);
                if (inDialog && (pressed & 0x400L) != 0x0L) {
                    --menuSelection;
                    if (menuSelection < 500) {
                        menuSelection = 538;
                    }
                    this.hideMessage(race, messageId);
                    this.showTimedMessage(race, menuSelection);
                }
                if (inDialog && (pressed & 0x1L) != 0x0L) {
                    this.hideMessage(race, messageId);
                    this.showTimedMessage(race, menuSelection);
                    ++menuSelection;
                    if (menuSelection > 538) {
                        menuSelection = 500;
                    }
                }
                // Flags come from keypad code sequences.
                if (this.inputFlags != 0) {
                    if ((this.inputFlags & 0x80) != 0x0) {
                        this.inputFlags = 0;
                        inDialog = true;
                        menuSelection = 500;
                    }
                    if ((this.inputFlags & 0x40) != 0x0) {
                        this.inputFlags = 0;
                        this.hideMessage(race, messageId);
                        this.showMessage(race, "Used: "
                                + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
                                + "Free: " + Runtime.getRuntime().freeMemory());
                    }
                    if ((this.inputFlags & 0x2) != 0x0) {
                        ++pauseCount;
                        setNodesVisible(false);
                        int level;
                        // Advancing past stage 11 jumps to 14.
                        if ((level = config[2] + 1) >= 12) {
                            level = 14;
                        }
                        config[2] = level;
                        this.packStats();
                        this.selectFrame(292);
                        return;
                    }
                    if ((this.inputFlags & 0x8) != 0x0) {
                        this.inputFlags = 0;
                        racePosition = 1;
                    }
                    if ((this.inputFlags & 0x10) != 0x0) {
                        this.inputFlags = 0;
                        racePosition = 2;
                    }
                    if ((this.inputFlags & 0x20) != 0x0) {
                        this.inputFlags = 0;
                        racePosition = 3;
                    }
                    if ((this.inputFlags & 0x4) != 0x0) {
                        this.inputFlags = 0;
                        setNodesVisible(false);
                        this.packStats();
                        this.clearSession();
                        this.setState(12291);
                        return;
                    }
                }
                yawAngle = heading;
                pitchAngle = pitchTarget;
                this.computeViewAngles();
                // Camera 448 above the car and 512 back.
                this.placeCamera(posX, carY + 448, posZ, 512);
                race[activeSlot + 4] = 1;
                lastTrackIndex = trackIndex;
                // step along the track until the camera lies within the current segment
                while (true) {
                    this.projectSprite(cameraX, cameraZ, trackIndex);
                    if (resultDepth < -1024) {
                        // Moving forward rebuilds the road at the old tail before the tail
                        // advances. Moving back steps both indices first and rebuilds at the new
                        // head. Both wrap by the full race length, which keeps them on 9-short
                        // record boundaries only if that length is a multiple of 9.
                        trackIndex += 9;
                        this.buildRoadQuads(tailTrackIndex, 0);
                        tailTrackIndex += 9;
                        if (trackIndex >= trackData.length) {
                            trackIndex -= trackData.length;
                        }
                        if (tailTrackIndex >= trackData.length) {
                            tailTrackIndex -= trackData.length;
                        }
                    }
                    else if (resultDepth > 1024) {
                        trackIndex -= 9;
                        tailTrackIndex -= 9;
                        if (trackIndex < 0) {
                            trackIndex += trackData.length;
                        }
                        if (tailTrackIndex < 0) {
                            tailTrackIndex += trackData.length;
                        }
                        this.buildRoadQuads(trackIndex, 1);
                    }
                    else {
                        break;
                    }
                }
                boolean passedCheckpoint = false;
                // Checkpoints at records 26, 366 and 732.
                if (trackIndex >= 234 && lastTrackIndex < 234) {
                    passedCheckpoint = true;
                }
                if ((trackIndex >= 3294 && lastTrackIndex < 3294) || (trackIndex >= 6588 && lastTrackIndex < 6588)) {
                    passedCheckpoint = true;
                }
                if (passedCheckpoint) {
                    this.playEffectThrottled(-1, 60, 10);
                    int remaining;
                    // Adds 72 minus twice the stage to the countdown, at most 99; stage 3 adds 66.
                    if ((remaining = countdownTens * 10 + countdownUnits + 72 - 2 * config[2]) > 99) {
                        remaining = 99;
                    }
                    countdownUnits = remaining % 10;
                    countdownTens = remaining / 10;
                    this.showTimedMessage(race, 531 + ResourceLoader.nextRandom(4));
                    effectTimer = 50;
                }
                break;
            }
            case 2: {
                inPit = true;
                // While wipeGrid is set, this state only marks inPit, which holds the
                // countdown.
                if (wipeGrid != null) {
                    break;
                }
                final int pitNode = pitLayoutStart;
                // Pit nodes blink every paint.
                race[pitNode + 9] = paintTick & 0x1;
                race[pitNode + 14 + 4] = paintTick & 0x1;
                race[hudNodes[6] + 4] = 0;
                race[hudNodes[4] + 4] = 0;
                // The low 16 bits of levelData[675] scale tyreWear as a fraction of 65536.
                race[carIndex + 7] = tyreWear * (levelData[675] & 0xFFFF) >> 16;
                if ((pressed & 0x100020L) != 0x0L) {
                    tyreWear -= 1024;
                    if (tyreWear < 0) {
                        tyreWear = 0;
                    }
                }
                race[leftWheelIndex + 9] = pitWheelFrames[pitFrameIndex];
                race[rightWheelIndex + 9] = pitWheelFrames[pitFrameIndex + 1];
                if (frameTick % 5 == 0) {
                    // Every 5 updates the wheel frame pair advances by two entries. Low wear
                    // jumps ahead to pitPhases[0], and zero wear jumps from within that range
                    // to pitPhases[1].
                    if (tyreWear < pitStartWear >> 1 && pitFrameIndex < pitPhases[0]) {
                        pitFrameIndex = pitPhases[0];
                    }
                    if (tyreWear <= 0 && pitFrameIndex < pitPhases[1] && pitFrameIndex >= pitPhases[0]) {
                        pitFrameIndex = pitPhases[1];
                    }
                    pitFrameIndex += 2;
                    // In pitWheelFrames, -1 loops back to animLoopStart. -2 marks a loop start: the
                    // index steps past it and is remembered.
                    if (pitWheelFrames[pitFrameIndex] == -1) {
                        pitFrameIndex = animLoopStart;
                    }
                    if (pitWheelFrames[pitFrameIndex] == -2) {
                        pitFrameIndex += 2;
                        animLoopStart = pitFrameIndex;
                    }
                }
                // The state ends when the wear is spent and the frames are past pitPhases[2], or
                // on a 0x40004 bit in held.
                if ((tyreWear == 0 && pitFrameIndex > pitPhases[2]) || (held & 0x40004L) != 0x0L) {
                    this.freeNodes(race, pitLayoutStart, false);
                    this.setStateBits(1);
                    currentScene = race;
                    throttle = 256;
                    race[hudNodes[6] + 4] = 1;
                    race[hudNodes[4] + 4] = 1;
                }
                this.stepAiCar();
                break;
            }
            case 3: {
                // Plays 199 or 200 once, by race position.
                if (!introDone) {
                    if (config[12] <= 3) {
                        this.playEffect(199);
                    }
                    else {
                        this.playEffect(200);
                    }
                    introDone = true;
                }
                activeSlot = -1;
                // The camera glides right 8 per update, then the game pauses on menu 304.
                if (cameraX < 0) {
                    cameraX += 8;
                    cameraY = this.sampleHeight(cameraX, cameraZ, trackIndex) + 448;
                    this.computeViewAngles();
                    blendStep = 0;
                    break;
                }
                this.pauseGame();
                this.selectFrame(304);
                return;
            }
            case 4:
                // Code 4 goes to code 0 of kind 0x3000, which requests step 257.
                this.setState(12288);
                return;
            case 5:
                this.setFogLevel(6316128);
                velocity = 131072;
                switch (introStep) {
                    case 0: {
                        final int node = hudNodes[0];
                        // Step 0 slides node hudNodes[0] down by 8 while shrinking its height by
                        // 9 per update. At 0 it loads layout 206 and moves to step 1.
                        int height = race[node + 8];
                        height -= 9;
                        race[node + 2] += 8;
                        if (height <= 0) {
                            ++introStep;
                            height = 0;
                            hudNodes = this.loadLayout(race, 206);
                            this.softKeyNodes = hudNodes;
                            this.clearSoftKeys();
                            this.addSoftKey(222, 2, -1, 1073744384);
                            this.addSoftKey(221, 1, -1, 1073744385);
                            this.showSoftKeys(race);
                        }
                        race[node + 8] = height;
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        this.freeNodes(race, introNode, false);
                        this.clearSoftKeys();
                        this.addSoftKey(43, 2, 0, 1073744128);
                        this.addSoftKey(43, 1, 0, 1073744128);
                        ++introStep;
                        this.playEffect(-1);
                        stageTimer = 0;
                        hudNodes = this.loadLayout(race, 207);
                        race[introNode + 14 + 4] = 1;
                        break;
                    }
                    case 3: {
                        // After 3 seconds the intro's second node hides.
                        if (stageTimer >= 3000) {
                            race[introNode + 14 + 4] = 0;
                        }
                        stageTimer = (int)(stageTimer + elapsed);
                        if (cameraX < 0) {
                            cameraX += 4;
                            break;
                        }
                        introStep = 5;
                        aiSpeed = 102400;
                        this.playEffect(203);
                        race[introNode + 14 + 4] = 0;
                        stageTimer = 0;
                        break;
                    }
                    case 4: {
                        aiSpeed = 102400;
                        // Without camera keys played yet, the camera snaps to 0.
                        if (scriptPos <= 0) {
                            cameraX = 0;
                        }
                        ++introStep;
                        race[introNode + 4] = 1;
                        stageTimer = 1950;
                        race[introNode + 14 + 4] = 0;
                        break;
                    }
                    default: {
                        stageTimer = (int)(stageTimer + elapsed);
                        this.stepAiCar();
                        race[introNode + 14 + 14 + 4] = paintTick >> 3 & 0x1;
                        if (scriptPos < scriptData.length) {
                            final int keyTime = scriptData[scriptPos + 5];
                            if (aiCell >= keyTime) {
                                // next camera key: position, angles, track index and per-tick motion
                                cameraX = scriptData[scriptPos++];
                                cameraY = scriptData[scriptPos++];
                                cameraZ = scriptData[scriptPos++];
                                pitchAngle = scriptData[scriptPos++];
                                yawAngle = scriptData[scriptPos++];
                                trackIndex = scriptData[scriptPos++];
                                deltaX = scriptData[scriptPos++];
                                deltaY = scriptData[scriptPos++];
                                deltaZ = scriptData[scriptPos++];
                                ++scriptPos;
                                ++scriptPos;
                                this.prepareScene();
                                this.computeViewAngles();
                            }
                            else {
                                cameraX += deltaX;
                                cameraY += deltaY;
                                cameraZ += deltaZ;
                            }
                        }
                        if (stageTimer >= 1950 && !introDone) {
                            this.playEffect(196);
                            introDone = true;
                        }
                        if (stageTimer >= 20000) {
                            race[introNode + 4] = 1;
                        }
                        if (stageTimer >= 28000) {
                            this.restartSession();
                            this.loadRecord(0);
                            this.selectFrame(180);
                            return;
                        }
                        break;
                    }
                }
                break;
            case 6: {
                if (!introDone) {
                    this.stopAllSounds();
                    this.playEffect(197);
                    introDone = true;
                }
                activeSlot = -1;
                if (race[introNode + 2] + race[introNode + 8] > -5 && (held & 0xC000L) == 0x0L) {
                    // effectTimer keeps 4 fraction bits, and the node's word 2 is set to 220 minus
                    // its whole part. The state ends once word 2 plus word 8 is -5 or below, or a
                    // 0xC000 bit appears in held.
                    effectTimer += (race[introNode + 8] << 4) / 1125;
                    race[introNode + 2] = 220 - (effectTimer >> 4);
                    this.stepAiCar();
                    sceneSprites[8] = 0;
                    if (scriptPos < scriptData.length) {
                        final int keyTime = scriptData[scriptPos + 5];
                        if (aiCell >= keyTime) {
                            cameraX = scriptData[scriptPos++];
                            cameraY = scriptData[scriptPos++];
                            cameraZ = scriptData[scriptPos++];
                            pitchAngle = scriptData[scriptPos++];
                            yawAngle = scriptData[scriptPos++];
                            trackIndex = scriptData[scriptPos++];
                            deltaX = scriptData[scriptPos++];
                            deltaY = scriptData[scriptPos++];
                            deltaZ = scriptData[scriptPos++];
                            ++scriptPos;
                            ++scriptPos;
                            this.prepareScene();
                            this.computeViewAngles();
                        }
                    }
                    break;
                }
                this.finished = true;
                this.handleAction(1073742592);
                return;
            }
            default:
                break;
        }
        if (sourcePalettes != null) {
            // One blend step, then a full backdrop decode over several updates.
            if (!colorsLoaded) {
                ++blendStep;
                if (blendStep > 256) {
                    sourcePalettes = null;
                    blendStep = 0;
                }
                else {
                    this.blendPalette(sourcePalettes[0], sourcePalettes[1], paletteData, blendStep);
                    this.applyPalette();
                    colorsLoaded = true;
                }
            }
            else {
                this.decodeChunk();
            }
        }
        this.projectPoint(posX, carY, posZ);
        // Places the car node above its projected point.
        if (activeSlot >= 0) {
            switch (zone) {
                case 1: {
                    // shakeAccum >> 17 is the bump phase. Odd phases lift screenY by one, and
                    // phase 3 restarts the cycle. velocity fades by 512 per update until it
                    // falls below 32768, so from 131072 the phase changes every update at first.
                    shakeAccum += velocity;
                    shiftTimer = -1;
                    int phase;
                    if (((phase = shakeAccum >> 17) & 0x1) != 0x0) {
                        --screenY;
                    }
                    if (phase >= 3) {
                        shakeAccum = 0;
                    }
                    if (velocity >= 32768) {
                        velocity -= 512;
                    }
                    break;
                }
                default: {
                    shakeAccum = 0;
                    if (shiftTimer > 1 && shiftTimer < 4) {
                        --screenY;
                    }
                    break;
                }
            }
            this.layoutNode(race, activeSlot, screenX, screenY, 20);
        }
        if (nodeStart != nodeEnd) {
            // Each update counts as 40, whatever the elapsed argument, so the clock ticks once
            // every 25 updates. minuteUnits wraps after 9 and minuteTens after 5, then hourUnits
            // carries into hourTens.
            elapsedMs += 40;
            if (elapsedMs >= 1000) {
                elapsedMs = 0;
                if (minuteUnits >= 9) {
                    minuteUnits = 0;
                    if (minuteTens >= 5) {
                        minuteTens = 0;
                        if (hourUnits >= 9) {
                            ++hourTens;
                            hourUnits = 0;
                        }
                        else {
                            ++hourUnits;
                        }
                        // Precedence makes the limit (config[2] + 1) << 1. It is compared with
                        // hourUnits and hourTens read as one two-digit number, so with
                        // config[2] = 2 the run ends once that pair reaches 6. The test runs only
                        // when minuteTens carries, and it advances config[2] the same way the 0x2
                        // input does.
                        if (hourUnits + hourTens * 10 >= config[2] + 1 << 1) {
                            if ((state & 0xFFF) == 0x2) {
                                tyreWear -= 16384;
                                if (tyreWear < 0) {
                                    tyreWear = 0;
                                }
                            }
                            setNodesVisible(false);
                            int level;
                            if ((level = config[2] + 1) >= 12) {
                                level = 14;
                            }
                            config[2] = level;
                            this.packStats();
                            this.selectFrame(292);
                            return;
                        }
                    }
                    else {
                        ++minuteTens;
                    }
                }
                else {
                    ++minuteUnits;
                }
                // inPit is cleared at the top of every update and set only by state 2. The
                // countdown therefore stands still in that state, while a dialog is open and after
                // game over.
                if (!inPit && !gameOver && !inDialog) {
                    // countdownTens and countdownUnits are the two decimal digits of one countdown.
                    // It borrows from countdownTens, cues a message when it drops from 20 to 19,
                    // and at 00 ends the run and stays at 00.
                    if (countdownUnits <= 0) {
                        countdownUnits = 9;
                        if (countdownTens > 0) {
                            --countdownTens;
                            if (countdownTens == 1) {
                                this.showTimedMessage(race, 527 + ResourceLoader.nextRandom(4));
                                effectTimer = 500;
                            }
                        }
                        else {
                            this.hideMessage(race, messageId);
                            this.showTimedMessage(race, 535 + ResourceLoader.nextRandom(4));
                            gameOver = true;
                            this.clearQueue();
                            countdownUnits = 0;
                            countdownTens = 0;
                            this.playEffectThrottled(200, 1, 80);
                        }
                    }
                    else {
                        --countdownUnits;
                    }
                }
            }
            // Clock digit nodes are 14 ints apart, with one node skipped between hours and
            // minutes.
            int clockNode = hudNodes[7];
            race[clockNode + 9] = hourTens;
            clockNode += 14;
            race[clockNode + 9] = hourUnits;
            clockNode += 28;
            race[clockNode + 9] = minuteTens;
            clockNode += 14;
            race[clockNode + 9] = minuteUnits;
            int countdownNode = hudNodes[9];
            race[countdownNode + 9] = countdownUnits;
            countdownNode += 14;
            race[countdownNode + 9] = countdownTens;
            if (!inPit && effectTimer > 0) {
                // Blinks every four paints while effectTimer runs.
                race[countdownNode + 4] = paintTick >> 2 & 0x1;
                countdownNode -= 14;
                race[countdownNode + 4] = paintTick >> 2 & 0x1;
                --effectTimer;
            }
            else {
                race[countdownNode + 4] = 1;
                countdownNode -= 14;
                race[countdownNode + 4] = 1;
            }
            final int playerDot = hudNodes[1];
            // Position maps to the mini-map at 21/256 per 512 units, so posZ 65536 gives 17 - 10 =
            // 7.
            race[playerDot + 1] = 17 - ((posZ >> 9) * 21 >> 8);
            race[playerDot + 2] = 26 - ((posX >> 9) * 21 >> 8);
            final int rivalDot = hudNodes[2];
            race[rivalDot + 1] = 17 - ((aiY >> 9) * 21 >> 8);
            race[rivalDot + 2] = 26 - ((aiX >> 9) * 21 >> 8);
            if (racePosition <= 1) {
                race[rivalDot + 4] = 0;
            }
            int positionNode = hudNodes[10];
            // Two digits, then a suffix frame 10 plus position, at most 14.
            race[positionNode + 9] = racePosition / 10;
            positionNode += 14;
            race[positionNode + 9] = racePosition % 10;
            positionNode += 14;
            int suffixFrame;
            if ((suffixFrame = 10 + racePosition) > 14) {
                suffixFrame = 14;
            }
            race[positionNode + 9] = suffixFrame;
        }
        if (state != 6) {
            int weather;
            if (((weather = config[3]) & 0x20000000) != 0x0) {
                if (lightningTimer < 0) {
                    // About one update in eleven starts a flash.
                    if (ResourceLoader.nextRandom(100) > 90) {
                        lightningTimer = 0;
                        race[glareNode + 1] = ResourceLoader.nextRandom(176);
                        race[glareNode + 2] = race[backLayerSprite + 2] - 10 - (ResourceLoader.nextRandom(4) << 2);
                        race[glareNode + 9] = 0;
                        race[glareNode + 4] = 1;
                        race[haloNode + 4] = 1;
                        // A white fog level sets fogDensity 0 until applyPalette resets it.
                        this.setFogLevel(16777215);
                    }
                }
                else {
                    if (lightningTimer == 0) {
                        race[haloNode + 4] = 0;
                    }
                    ++lightningTimer;
                    if (lightningTimer < 12) {
                        race[glareNode + 9] = lightningTimer >> 2;
                    }
                    else {
                        this.applyPalette();
                        race[glareNode + 4] = 0;
                        if (lightningTimer > 40) {
                            lightningTimer = -1;
                        }
                    }
                }
            }
            else if ((weather & Integer.MIN_VALUE) != 0x0) {
                // The flare follows yaw; glare and halo sit at one and two times its distance from
                // centre.
                final int flareX = 176 - (race[backLayerSprite + 7] * (yawAngle >> 9) >> 8);
                race[flareNode + 1] = flareX;
                race[flareNode + 2] = race[backLayerSprite + 2];
                race[flareNode + 4] = 1;
                final int spacing = flareX - 88;
                race[glareNode + 1] = flareX + spacing;
                race[glareNode + 2] = race[backLayerSprite + 2];
                race[glareNode + 4] = 1;
                race[haloNode + 1] = flareX + (spacing << 1);
                race[haloNode + 2] = race[backLayerSprite + 2];
                race[haloNode + 4] = 1;
            }
            if ((weather & 0x40000000) != 0x0 && rainBase > 0) {
                int node = rainBase;
                // There are 30 nodes, 10 ints apart from rainBase. Each moves word 2 by its
                // speed. Once past its limit with its timer run out, it restarts at -16 with one
                // of three random sizes.
                for (int i = 0; i < 30; ++i) {
                    final int dropY = race[node + 2] + rainSpeeds[i];
                    --rainTimers[i];
                    if (dropY > rainLimits[i] && rainTimers[i] <= 0) {
                        final int kind = ResourceLoader.nextRandom(3);
                        rainTimers[i] = ResourceLoader.nextRandom(27);
                        // Kinds 0 to 2 fall at 15, 14 and 13 pixels per update.
                        rainSpeeds[i] = 12 + (3 - kind);
                        rainLimits[i] = kind << 3;
                        race[node + 9] = rainColors[kind];
                        race[node + 8] = 12 + (3 - kind << 1);
                        race[node + 2] = -16;
                    }
                    else {
                        race[node + 2] = dropY;
                    }
                    node += 10;
                }
            }
            // Each cue fires only on the update where a threshold is crossed upward (32768 and
            // 52428 of 65536). The else-if chains allow at most one wear cue and one damage cue
            // per update.
            if (lastWear < 32768 && tyreWear >= 32768) {
                this.showTimedMessage(race, 515 + ResourceLoader.nextRandom(4));
            }
            else if (lastWear < 52428 && tyreWear >= 52428) {
                this.showTimedMessage(race, 519 + ResourceLoader.nextRandom(4));
            }
            if (lastDamage < 51 && damage >= 51) {
                this.showTimedMessage(race, 503 + ResourceLoader.nextRandom(4));
            }
            else if (lastDamage < 256 && damage >= 256) {
                this.showTimedMessage(race, 507 + ResourceLoader.nextRandom(4));
            }
            else if (lastDamage < 409 && damage >= 409) {
                this.showTimedMessage(race, 511 + ResourceLoader.nextRandom(4));
            }
            // Race states 0 to 2 colour the wear gauge.
            if (state == 1 || state == 2 || state == 0) {
                final int wearGauge = hudNodes[3];
                int level;
                // Below half wear, red rises to 255 with green full. Above half, green falls:
                // Wear 49152 gives level 192 and 0xFF7F00.
                if ((level = tyreWear >> 8) < 128) {
                    race[wearGauge + 9] = tyreWear >> 7 << 16 | 0xFF00;
                }
                else {
                    race[wearGauge + 9] = 0xFF0000 | 255 - (level - 128 << 1) << 8;
                }
            }
            lastWear = tyreWear;
            lastDamage = damage;
        }
        this.updateSprites();
    }

    public static final void setNodesVisible(final boolean visible) {
        if (nodeStart == nodeEnd) {
            return;
        }
        if (raceScene == null) {
            return;
        }
        int node = nodeStart;
        int length;
        do {
            // Each entry's length is in its upper half.
            length = raceScene[node];
            if (visible) {
                raceScene[node + 4] |= 0x1;
            }
            else {
                raceScene[node + 4] &= ~1;
            }
        } while ((node += length >> 16) < nodeEnd);
    }

    final int sampleHeight(final int x, final int z, final int record) {
        int nextRecord = record + 9;
        if (nextRecord >= trackData.length) {
            nextRecord = 0;
        }
        this.projectSprite(x, z, nextRecord);
        // Blends height and pitch by distance to the next record: depth 512 gives weight 128,
        // halfway.
        final int heightDelta = trackData[nextRecord + 1] - trackData[record + 1] << 5;
        final int weight = 1024 - resultDepth >> 2;
        final int height = (trackData[record + 1] << 5) + (heightDelta * weight >> 8);
        final int angle = (trackData[record + 3] & 0xFFFF) << 3;
        final int nextAngle = (trackData[nextRecord + 3] & 0xFFFF) << 3;
        int angleDelta;
        // wrap the heading difference into a half turn either way
        if ((angleDelta = nextAngle - angle) < 0) {
            if (angleDelta <= -131072) {
                angleDelta += 262144;
            }
        }
        else if (angleDelta >= 131072) {
            angleDelta -= 262144;
        }
        currentPitch = angle + (angleDelta * weight >> 8) & 0x3FFFF;
        return height;
    }

    final void applyPalette() {
        // Colours 33, 0, 34 and 22 of the palette.
        raceScene[groundSprite + 9] = (paletteData[99] & 0xFF) << 16 | (paletteData[100] & 0xFF) << 8 | paletteData[101] & 0xFF;
        groundFillColor = (paletteData[0] & 0xFF) << 16 | (paletteData[1] & 0xFF) << 8 | paletteData[2] & 0xFF;
        initialGroundFillColor = (paletteData[102] & 0xFF) << 16 | (paletteData[103] & 0xFF) << 8 | paletteData[104] & 0xFF;
        this.setFogLevel((paletteData[66] & 0xFF) << 16 | (paletteData[67] & 0xFF) << 8 | paletteData[68] & 0xFF);
    }

    /**
     * baseScene is built once with its first free offset at 1, since index 0 holds the end mark.
     * lastSlot marks where layout 210 begins and scoreSlot where it ends, so restoreScreen can
     * free back to either. When paused, raceScene is reused as it stands.
     */
    public final void startLevel() {
        clearSoftKeys();
        if (!isPaused()) {
            // Frees group 153 and every sound, then loads group 195.
            releaseGroup(153, true);
            releaseAll();
            preloadGroup(195);
            if (baseScene == null) {
                baseScene = new int[768];
                baseScene[0] = 1;
            }
            activeBuffer = baseScene;
            lastSlot = activeBuffer[0];
            freeNodes(activeBuffer, 0, false);
            loadLayout(activeBuffer, 210);
            // Loops sound 198 forever.
            loopEffect(198, -1);
        } else {
            activeBuffer = raceScene;
            lastSlot = activeBuffer[0];
        }
        scoreSlot = activeBuffer[0];
    }

    public final void stopPlayback() {
        // Frees group 195 that startLevel loaded.
        releaseGroup(195, true);
    }

    public final void processEvent(int screenId, int[] eventData) {
        int flags;
        // Without flag 0x10000, the screen is rolled back before the new menu.
        if (((flags = eventData[1]) & 0x10000) == 0 && menuDepth > 0) {
            menuDepth = 1;
            restoreScreen(false);
        }
        menuDepth++;
        // Bit 30 loads the frame's layout.
        if ((flags & 0x40000000) != 0) {
            menuNodes = loadLayout(activeBuffer, eventData[0]);
        }
        if ((flags & 3) != 0) {
            int textIndex = eventData[4];
            // Menu 304 picks text by position: 2 adds 1, above 3 adds 3.
            if (menuId == 304) {
                if (config[12] > 3) {
                    textIndex += 3;
                } else {
                    textIndex += config[12] - 1;
                }
            }
            addTextNode(activeBuffer, 0, 0, menuNodes[3], getText(textIndex),
                    16777215, 1, 0, 1);
            addClipNode(activeBuffer, 0, 0, 0, 176, 220, 1);
        }
        if ((flags & 0x20000) != 0) {
            // A cursor bar one font height plus 2 tall.
            cursorNode = addRectNode(activeBuffer, 0, 0, menuNodes[3], 176,
                    getFontHeight(1) + 2, 2264063, 1);
            int row = 1;
            int index = 0;
            // menuData[2] is the item count, and items are 4 ints each from index 4: text id,
            // flags, node slot (filled here) and option key in the low nibble. Item 2 starts at
            // 12.
            for (int n = 0; n < menuData[2]; n++) {
                int base = 4 + n * 4;
                menuData[base + 2] = activeBuffer[0];
                int height = 20;
                int column = 1;
                // Flag 0x10000 indents to 66.
                if ((menuData[base + 1] & 0x10000) != 0) {
                    height = 17;
                    column = 66;
                }
                addTextNode(activeBuffer, column, row, menuNodes[3],
                        getText(menuData[base + 0]), 16777215, 1, height, 1);
                // Option items show a value text at 132.
                if ((menuData[base + 1] & 0x20000) != 0) {
                    addTextNode(activeBuffer, 132, row, menuNodes[3],
                            getText(602), 16777215, 1, 24, 1);
                    showOptionValue(n);
                }
                row += getFontHeight(1);
                row += 2;
            }
        }
        if ((flags & 0x10000) == 0 && menuDepth > 0) {
            softKeyNodes = loadLayout(activeBuffer, 208);
        }
        showSoftKeys(activeBuffer);
        tickerTextId = 401;
        selectionChanged = true;
        switch (screenId) {
            case 148:
                finished = true;
                break;
            case 216: {
                int row = menuNodes[6];
                for (int n = 0; n < 12; n++) {
                    // config[13] is a 12-bit mask; for each clear bit the item's node field 9 and
                    // its frame field 3 are zeroed. Node rows are 14 ints apart, the same stride
                    // showOptionValue uses.
                    if ((config[13] & 1 << n) == 0) {
                        activeBuffer[row + 9] = 0;
                        menuData[4 + 4 * n + 3] = 0;
                    }
                    row += 14;
                }
                break;
            }
            case 292:
                setNodeText(activeBuffer, menuNodes[0],
                        new StringBuffer().append(getText(411)).append(" ")
                                .append(Integer.toString(hourTens))
                                .append(Integer.toString(hourUnits))
                                .append(":")
                                .append(Integer.toString(minuteTens))
                                .append(Integer.toString(minuteUnits)).toString());
                setNodeText(activeBuffer, menuNodes[1],
                        new StringBuffer().append(getText(413)).append(racePosition)
                                .toString());
                // The product is taken first and then shifted, a 16.16 fixed-point multiply;
                // distance 10 with distanceScale 0x18000 (1.5) shows 15.
                setNodeText(activeBuffer, menuNodes[2],
                        new StringBuffer().append(distance * distanceScale >> 16).append(" ")
                                .append(getText(414)).toString());
                // distance*9 is trackPos before the wrap in setupRace, so dividing by the
                // track length counts completed wraps; 225 over a track of 90 shows 2. trackData
                // must not be empty here.
                setNodeText(activeBuffer, menuNodes[3],
                        new StringBuffer().append(distance * 9 / trackData.length).append(" ")
                                .append(getText(415)).toString());
                if (config[2] >= 12) {
                    clearSoftKeys();
                    addSoftKey(13, 1, 0, 1073742336);
                    showSoftKeys(activeBuffer);
                }
                break;
            case 320:
                // Menu 320 uses the panel at scoreSlot for its popup.
                messageId = scoreSlot;
                messageNode = menuNodes[3];
                playEffect(201);
                hideMessage(activeBuffer, scoreSlot);
                showTimedMessage(activeBuffer, 427);
                messageTimer = 0;
                // The popup sprite uses record 941.
                activeSlot = addIndexedNode(activeBuffer, 0, 0, 0, 0, 941,
                        917761, 0);
                break;
            default:
                break;
        }
        currentScene = activeBuffer;
        freeNodes(overlayScene, 0, false);
    }

    public final void restoreScreen(boolean useAlt) {
        if (useAlt) {
            // true frees to lastSlot, false to scoreSlot.
            freeNodes(activeBuffer, lastSlot, false);
        } else {
            freeNodes(activeBuffer, scoreSlot, false);
        }
        if (menuDepth < 1) {
            return;
        }
        menuDepth--;
    }

    /**
     * Rebuilds all race state for config[2]; the setLoadingProgress argument rises from 5 to 100
     * through the steps. baseScene is dropped so startLevel builds it again.
     */
    public final void setupRace(boolean withHud, boolean withProps, boolean withPlayerCar) {
        int level = config[2];
        baseScene = null;
        setLoadingProgress(5);
        menuLoader.collectGarbage();
        if (level < 12) {
            // For levels under 12 the stage mode may be replaced. Both values set bit 30, which
            // adds the rain drops below, and 0x60000004 also sets bit 29, which loadStage reads
            // for lightning.
            if (ResourceLoader.nextRandom(10) > 7) {
                if ((config[3] & 0xF) == 2) {
                    config[3] = 0x40000002;
                } else {
                    config[3] = 0x60000004;
                }
            }
        }
        carSprite = carSprites[config[1]];
        if (withPlayerCar) {
            ensureLoaded(carSprite, 0);
        }
        // Frees every sound.
        pauseRace();
        setLoadingProgress(9);
        laneFrames = ResourceLoader.loadIntTable(71);
        sceneCarFrames = ResourceLoader.loadIntTable(72);
        rivalSpritesHigh = ResourceLoader.loadIntTable(111);
        rivalSpritesLow = ResourceLoader.loadIntTable(112);
        trafficSprites = ResourceLoader.loadIntTable(113);
        ResourceLoader.closeResource(6);
        pitRequested = false;
        setLoadingProgress(10);
        loadModels();
        setLoadingProgress(15);
        scriptData = ResourceLoader.loadIntTable(116);
        gameOver = false;
        frameTick = 0;
        downforceTable = ResourceLoader.loadIntTable(47);
        steerResponse = ResourceLoader.loadIntTable(65);
        steerReturn = ResourceLoader.loadIntTable(66);
        gripTable = ResourceLoader.loadIntTable(67);
        engineForces = ResourceLoader.loadIntTable(68);
        steering = 0;
        throttle = 0;
        gear = 0;
        drift = 0;
        driftVelocity = 0;
        driftLimit = 0;
        driftDecay = 0;
        setLoadingProgress(18);
        // 2500 ints; freeNodes on the empty array sets its end mark to 1.
        raceScene = new int[2500];
        freeNodes(raceScene, 0, false);
        setLoadingProgress(19);
        setSpriteArray(raceScene);
        // The ground fill goes first so everything paints over it.
        addGroundFill(16777215, 0);
        setLoadingProgress(25);
        if (withProps) {
            if (config[2] == 14) {
                loadObjects(61);
            } else {
                loadObjects(60);
            }
        }
        setLoadingProgress(30);
        loadStage(config[3]);
        setLoadingProgress(40);
        if ((getState() & 0xFFF) != 5) {
            int left = props[midLayerSprite + 6];
            int spinnerSprite = props[threeFrameSprite + 6];
            int dotsSprite = props[fiveFrameSprite + 6];
            // The loading nodes go into overlayScene, and the layer sprite fills two widths.
            int node = addIndexedNode(overlayScene, -100, 108, 0, 0, left, 917761, 1);
            addIndexedNode(overlayScene, -100 + overlayScene[node + 7], 108, 0, 0, left, 917761,
                    1);
            spinnerNode = addIndexedNode(overlayScene, 190, 0, node, 0, spinnerSprite, 917761, 1);
            dotsNode = addIndexedNode(overlayScene, 222, 6, node, 0, dotsSprite, 917761, 1);
            // another thread clears the flag once it has handled the request
            loadingPhase = 1;
            // Runs only when the low 12 state bits are not 5; it yields until loadingPhase leaves 1.
            while (loadingPhase == 1) {
                Thread.yield();
            }
        }
        setLoadingProgress(45);
        // Stage 3 starts the clock at 06:00.
        int hours = config[2] * 2;
        hourTens = hours / 10;
        hourUnits = hours % 10;
        minuteTens = 0;
        minuteUnits = 0;
        elapsedMs = 0;
        int countdown = config[14];
        countdownTens = countdown / 10;
        countdownUnits = countdown % 10;
        setCenter(88, 139);
        setLoadingProgress(47);
        if (level < 12 && withPlayerCar) {
            damage = config[5];
            tyreWear = config[6];
            pitchTarget = 0;
            lastZone = -1;
            distance = config[4];
            segmentTime = 0;
            racePosition = config[12];
            velocity = config[7];
            gear = config[8];
            trackPos = distance * 9;
            // trackPos must land in 0..trackData.length-1, and distance*9 can be several
            // lengths over, so this loop subtracts until it fits; a track of 40 and distance
            // 25 gives 225, then 185, 145, 105, 65, 25. An empty trackData never ends the loop.
            while (trackPos >= trackData.length) {
                trackPos -= trackData.length;
            }
            posX = config[9];
            posZ = config[10];
            carY = sampleHeight(posX, posZ, trackPos);
            heading = config[11];
            trackIndex = trackPos;
            yawAngle = heading;
            pitchAngle = currentPitch;
            computeViewAngles();
            placeCamera(posX, carY + 448, posZ, 512);
        } else {
            trackIndex = 0;
            cameraX = 0;
            cameraY = 0;
            cameraZ = 0;
            pitchAngle = 0;
            yawAngle = 0;
            computeViewAngles();
        }
        setLoadingProgress(50);
        prepareScene();
        // The scene marker comes after the stage layers, so the road draws over them.
        int slot = appendEntry(raceScene, 590144);
        raceScene[slot + 4] = 1;
        setLoadingProgress(60);
        // activeSlot stays -1 without a car node, so the check before layoutNode below skips the
        // projection.
        if (withPlayerCar && (config[3] & 0x8000000) == 0) {
            // The car node follows the marker, so it draws over the road.
            activeSlot = addIndexedNode(raceScene, 0, 0, 0, 10, carSprite, 917761, 1);
        } else {
            activeSlot = -1;
        }
        setLoadingProgress(70);
        preloadGroup(127);
        setLoadingProgress(75);
        int stage;
        if ((stage = config[2]) < 12) {
            // Stages below 12 save before the race.
            saveRecord(0);
            if (config[1] >= 4) {
                // config[12] is used 1-based here and must be at least 1; config[1] of 4 or more
                // takes rivalSpritesHigh instead of rivalSpritesLow.
                addCarSprites(rivalSpritesHigh[config[12] - 1],
                        trafficSprites[config[12] - 1]);
            } else {
                addCarSprites(rivalSpritesLow[config[12] - 1],
                        trafficSprites[config[12] - 1]);
            }
        } else if (stage == 14) {
            addCarSprites(sceneCarSprites[config[1]],
                    sceneCarSprites[config[1]]);
        } else {
            addCarSprites(sceneCarSprites[ResourceLoader.nextRandom(8)],
                    sceneCarSprites[ResourceLoader.nextRandom(8)]);
        }
        setLoadingProgress(85);
        // Traffic starts at waypoint 3.
        trafficX = collisionData[12];
        trafficHeight = 0;
        trafficY = collisionData[13];
        startAiCar();
        setLoadingProgress(87);
        // nodeStart and nodeEnd bracket whatever layout 220 appends, and they are equal when
        // withHud is false.
        nodeStart = raceScene[0];
        if (withHud) {
            hudNodes = loadLayout(raceScene, 220);
        }
        nodeEnd = raceScene[0];
        setLoadingProgress(90);
        if ((config[3] & 0x40000000) != 0) {
            rainTimers = new int[30];
            rainLimits = new int[30];
            rainSpeeds = new int[30];
            for (int k = 0; k < 30; k++) {
                rainTimers[k] = ResourceLoader.nextRandom(20);
            }
            // Each rain node takes 10 ints.
            rainBase = raceScene[0];
            int lane = 17;
            // 30 rain drops share 10 lanes 17 apart: 17, 34, ..., 170, then 187 exceeds 176 and
            // wraps to 17, so each lane gets three.
            for (int k = 0; k < 30; k++) {
                int entry = appendEntry(raceScene, 655619);
                raceScene[entry + 7] = 0;
                raceScene[entry + 2] = 221;
                raceScene[entry + 1] = lane;
                raceScene[entry + 4] = 1;
                lane += 17;
                if (lane > 176) {
                    lane = 17;
                }
                rainLimits[k] = 220;
            }
        } else {
            rainBase = 0;
        }
        setLoadingProgress(95);
        preloadLevelSounds(level);
        setLoadingProgress(96);
        throttle = 0;
        steering = 0;
        shadowOffset = -1;
        shiftTimer = -1;
        shakeAccum = 0;
        targetSlot = -1;
        effectTimer = -1;
        framesSinceEffect = 0;
        setLoadingProgress(97);
        applyPalette();
        setLoadingProgress(98);
        messageId = raceScene[0];
        messageNode = loadLayout(raceScene, 213)[3];
        setLoadingProgress(100);
        updateSprites();
        transitionLocked = true;
        // 75 updates of autopilot.
        autoFrames = 75;
        autoStep = 3;
        autoTarget = trackPos + 9;
        autoLane = 4;
        autopilot = true;
        showTimedMessage(raceScene, 501);
        stepTrafficCar();
        if (activeSlot > 0) {
            // Frame 10 plus the neutral lean.
            raceScene[activeSlot + 9] = 10 + laneFrames[4];
            projectPoint(posX, carY, posZ);
            layoutNode(raceScene, activeSlot, screenX, screenY, 20);
        }
        freeNodes(overlayScene, 0, false);
        menuLoader.collectGarbage();
    }

    /**
     * The traffic car takes scene slot 0 and the rival slot 1.
     */
    public final void addCarSprites(int rivalSprite, int trafficSprite) {
        addSprite(trafficSprite, 0, 0, 0, 0);
        addSprite(rivalSprite, 0, 0, 0, 0);
    }

    /**
     * The low 3 bits of stageMode pick the seed and the high bits pick options: bit 26 sets track
     * size, bit 28 sets up the copied background and two palettes, bit 29 lightning, bit 31 the
     * sun flare.
     */
    final void loadStage(int stageMode) {
        int[] stageData;
        groundSprite = (stageData = loadLayout(props, stageLayouts[stageMode & 7]))[0];
        backLayerSprite = stageData[1];
        backdropSprite = props[backLayerSprite + 6];
        midLayerSprite = stageData[2];
        overlaySprite = props[midLayerSprite + 6];
        threeFrameSprite = stageData[3];
        fiveFrameSprite = stageData[4];
        farLayerSprite = stageData[5];
        setLoadingProgress(33);
        if ((stageMode & 0x4000000) != 0) {
            int size = 12;
            if (config[12] > 3) {
                size = 13;
            }
            // Fields 5 and 6 of the second record: its first prop and offset.
            trackData[14] = (short) size;
            trackData[15] = 0;
        }
        if ((stageMode & 0x10000000) != 0) {
            // Hides the far layer and every node after it.
            for (int p = stageData[5]; p < props[0];
                 p += props[p] >> 16) {
                props[p + 4] = 0;
            }
            // A mutable copy so decodeChunk can draw into it.
            backBuffer = copyImage(
                    getImage(props[backLayerSprite + 6], 0));
            setImage(props[backLayerSprite + 6], 0, backBuffer);
            backdropPixels = readFrameData(51, 0);
            // Pixels after the 4-byte header.
            decodeBuffer = new int[backdropPixels.length - 4];
            // levelData packs width in the low 16 bits and height in the high 16.
            bufferWidth = levelData[55] & 0xFFFF;
            bufferHeight = levelData[55] >> 16;
            System.gc();
            // (stageMode + 1) & 3; low bits 3 give palettes 3 and 0.
            loadPalettes(stagePalettes[stageMode & 3], stagePalettes[stageMode + 1 & 3]);
            decodeIndex = 0;
            blendStep = 0;
            colorsLoaded = false;
        } else {
            // This path indexes with the low 3 bits, so stagePalettes needs at least 8 entries,
            // while the branch above uses only 4.
            loadPalettes(stagePalettes[stageMode & 7], stagePalettes[stageMode & 7]);
            paletteData = sourcePalettes[0];
            sourcePalettes = null;
            if ((stageMode & 0x20000000) != 0) {
                glareNode = stageData[6];
                haloNode = stageData[7];
                lightningTimer = -1;
            }
            if ((stageMode & 0x80000000) != 0) {
                flareNode = stageData[6];
                glareNode = stageData[7];
                haloNode = stageData[8];
            }
        }
        // The shift binds after the subtraction.
        props[backLayerSprite + 2] = mapYOffset - props[backLayerSprite + 8] << 8;
        props[midLayerSprite + 2] = mapYOffset - props[midLayerSprite + 8] << 8;
    }

    final void preloadLevelSounds(int level) {
        if (level == 15) {
            preloadSound(-1);
            preloadSound(203);
            preloadSound(196);
        } else if (level == 14) {
            preloadSound(199);
            preloadSound(197);
            preloadSound(201);
        } else {
            preloadSound(203);
            preloadSound(203);
            preloadSound(204);
            preloadSound(202);
            preloadSound(-1);
        }
    }

    final void releaseResources() {
        backdropPixels = null;
        decodeBuffer = null;
        backBuffer = null;
        paletteData = null;
        sourcePalettes = null;
    }

    /**
     * Frees raceScene's nodes before raceScene is nulled, since freeNodes needs the array.
     */
    public final synchronized void clearSession() {
        hudNodes = null;
        menuNodes = null;
        release(carSprite, true);
        returnState = -1;
        currentScene = null;
        freeNodes(raceScene, 0, false);
        unloadObjects();
        pauseRace();
        scriptData = null;
        steerResponse = null;
        steerReturn = null;
        gripTable = null;
        engineForces = null;
        raceScene = null;
        releaseScene();
        scriptData = null;
        releaseResources();
        hudNodes = null;
        laneFrames = null;
        sceneCarFrames = null;
        rivalSpritesHigh = null;
        rivalSpritesLow = null;
        trafficSprites = null;
        pitWheelFrames = null;
        pitPhases = null;
        releaseGroup(127, true);
        transitionLocked = false;
    }

    public final void showOptionValue(int index) {
        int base = 4 + index * 4;
        // The value text is the node added right after the item's label, so it starts 14 ints past
        // the slot saved in menuData[base + 2]. Field 4 is cleared while the text changes and
        // set to 1 again afterwards.
        int row = menuData[base + 2];
        row += 14;
        activeBuffer[row + 4] = 0;
        setNodeText(activeBuffer, row,
                getText(
                        host.getOption(menuData[base + 3] & 0xF) == 0
                                ? 603 : 602));
        activeBuffer[row + 4] = 1;
    }

    public final void handleAction(int action) {
        // Actions are ignored during a wipe.
        if (wipeGrid != null) {
            return;
        }
        // Actions without bit 30 go to handleCommand; the switch then matches nothing for them.
        if ((action & 0x40000000) == 0) {
            handleCommand(action);
        }
        // The low byte is an argument.
        switch (action & -256) {
            case 1073742080:
                config[2] = selection;
                config[3] = stageModes[selection];
                // 262360 opens frame 216.
                handleCommand(262360);
                break;
            case 1073742336: {
                clearSession();
                int level = config[2];
                config[3] = stageModes[level];
                if (level == 14) {
                    // Code 3 requests step 259, code 0 step 257.
                    setState(12291);
                } else {
                    setState(12288);
                }
                break;
            }
            case 1073742592:
                packStats();
                restartSession();
                // Menu 104 saves and moves to 180.
                selectFrame(104);
                break;
            case 1073742848:
                processOpcode();
                break;
            case 1073743104:
                resetState();
                handleCommand(262360);
                break;
            case 1073743360:
                setState(returnState);
                currentScene = raceScene;
                break;
            case 1073743616:
                config[1] = selection;
                // 262348 opens frame 204.
                handleCommand(262348);
                break;
            case 1073743872:
                firstUnlock = carUnlocks[config[1]];
                secondUnlock = 0;
                // Shift binds tighter than &, so this tests bit firstUnlock of config[13]. An
                // unlocked bit drops back to 0, and a zero row falls through to the 1073744896
                // race case below.
                if ((config[13] & 1 << firstUnlock) != 0) {
                    firstUnlock = 0;
                }
                if ((config[13] & 1 << secondUnlock) != 0) {
                    secondUnlock = 0;
                }
                if (firstUnlock == 0) {
                    firstUnlock = secondUnlock;
                    secondUnlock = 0;
                }
                if (firstUnlock > 0 && config[12] <= 3) {
                    config[13] |= 1 << firstUnlock;
                    config[13] |= 1 << secondUnlock;
                    restoreScreen(false);
                    freeNodes(raceScene, scoreSlot, false);
                    selectFrame(320);
                    break;
                } else {
                    handleAction(1073744896);
                    break;
                }
            case 1073744128:
                if (raceScene[introNode + 4] > 0) {
                    restartSession();
                    loadRecord(0);
                    selectFrame(180);
                } else {
                    introStep = 4;
                }
                break;
            case 1073744384:
                if ((action & 0xFF) != 0) {
                    host.setOption(0, 1);
                } else {
                    host.setOption(0, 0);
                }
                introStep++;
                break;
            case 1073744640: {
                int key = action & 255;
                // Toggles the option, then gives feedback when it is on.
                if (host.getOption(key) > 0) {
                    host.setOption(key, 0);
                } else {
                    host.setOption(key, 1);
                }
                if (host.getOption(key) > 0) {
                    switch (key) {
                        case 0:
                            playEffect(203);
                            break;
                        case 2:
                            vibrate(800L);
                            break;
                    }
                }
                showOptionValue(selection);
                break;
            }
            case 1073744896: {
                setState(12294);
                int delta = 0;
                scriptPos = 0;
                int sum = 0;
                trackData[14] = 0;
                trackData[15] = 0;
                prepareScene();
                // The anchor at y 220.
                introNode = addNode(raceScene, 1, 220, 1);
                int cursor = raceScene[0];
                loadLayout(raceScene, 223);
                do {
                    // Each entry added by layout 223 gets introNode added to field 5 and is placed
                    // after the previous one: field 2 gains the running end, field 2 plus field 8.
                    // Widths 30 then 20 with offsets 0 and 4 end at 30 and 54, and the last end
                    // goes into introNode's field 8.
                    raceScene[cursor + 5] = raceScene[cursor + 5] + introNode;
                    raceScene[cursor + 2] = raceScene[cursor + 2] + delta;
                    delta = raceScene[cursor + 2] + raceScene[cursor + 8];
                    raceScene[cursor + 4] = 1;
                    // The upper 16 bits of an entry's first int are its length in ints, and
                    // raceScene[0] is the end of the used area. The do-while runs its body at least
                    // once, so layout 223 must add at least one entry.
                    cursor += raceScene[cursor] >> 16;
                } while (cursor < raceScene[0]);
                raceScene[introNode + 8] = delta;
                effectTimer = 0;
                racePosition = 12;
                opponentProgress = new int[opponentSpacing.length];
                for (int i = 0; i < opponentProgress.length; i++) {
                    opponentProgress[i] = 0;
                }
                aiDistance = 0;
                aiDistanceTick = 0;
                startAiCar();
                paintTick = 0;
                currentScene = raceScene;
                freeNodes(overlayScene, 0, false);
                break;
            }
            case 1073745152:
                if ((getState() & 0xFFF) != 2) {
                    pitRequested = true;
                }
                break;
            case 1073745408:
                selectLanguage(selection);
                if (menuId == 148) {
                    setState(4098);
                    return;
                }
                popHistory();
                break;
        }
    }

    public final synchronized void restartSession() {
        clearSession();
        resumeGame();
        if ((getState() & 0xF000) == 8192) {
            startLevel();
        }
    }

    /**
     * Once the spawn delay has run out, places the traffic car 16 track
     * cells ahead of the player and aims it at the nearest waypoint.
     */
    public final void spawnTrafficCar() {
        int bestDepth = Integer.MAX_VALUE;
        // Counts down by velocity >> 8 per call, so the car returns sooner when the player is
        // fast.
        if (trafficDelay > 0) {
            // The car returns sooner when the player is fast.
            trafficDelay -= velocity >> 8;
            return;
        }

        trafficStep = distance + 16;
        int cell;
        // Each cell is 9 shorts, so this is trafficStep * 9 modulo trackData.length, done by
        // subtraction for a non-negative index.
        for (cell = trafficStep * 9; cell >= trackData.length; cell -= trackData.length) ;
        trafficDelay = 0;
        trafficX = trackData[cell + 0] << 5;
        trafficY = trackData[cell + 2] << 5;
        trafficCell = cell;
        trafficDirX = 0;
        trafficDirY = 1;
        trafficGear = 0;
        trafficAccel = 0;
        trafficMaxSpeed = 0x0200;

        // Every waypoint step must be positive for this walk to end.
        for (int k = 0; k < collisionData.length; k += collisionData[k + 3]) {
            projectSprite(collisionData[k], collisionData[k + 1], cell);
            // Negated so waypoints ahead have positive depth.
            resultDepth = -resultDepth;
            // Waypoints must lie inside the walls.
            if (resultX > -2444 && resultX < 2444 && resultDepth > 0 && resultDepth < bestDepth) {
                trafficTarget = k;
                bestDepth = resultDepth;
            }
        }
        // trafficTarget is negative on entry, because stepTrafficCar only calls this then. If no
        // waypoint qualifies it stays negative, and the next stepTrafficCar call searches again
        // with trafficDelay already 0.
        if (trafficTarget < 0) {
            return;
        }

        int dx = collisionData[trafficTarget] - trafficX;
        int dy = collisionData[trafficTarget + 1] - trafficY;
        int len = isqrt(dx * dx + dy * dy);
        // The direction is scaled to length 256: dx 300 and dy 400 give len 500, trafficDirX 153,
        // trafficDirY 204.
        trafficDirX = (dx << 8) / len;
        trafficDirY = (dy << 8) / len;
        trafficMaxSpeed = collisionData[trafficTarget + 2] << 8;
        trafficSpeed = trafficMaxSpeed;

        // The traffic car starts below the player. The cap is velocity - 0x5000 but at least
        // 0x6000, so velocity 0x10000 gives 0xB000.
        int limit = velocity - 0x5000;
        if (limit < 0x6000) limit = 0x6000;
        if (trafficSpeed > limit) trafficSpeed = limit;
    }

    /**
     * Moves the traffic car toward its waypoint. Once it leaves the
     * 16-cell window ahead of the player it is removed and respawns
     * after a random delay.
     */
    public final void stepTrafficCar() {
        if (trafficTarget < 0) {
            spawnTrafficCar();
            return;
        }

        if (trafficSpeed < 0) {
            trafficSpeed = 0;
        } else if (trafficSpeed > 0x20000) {
            trafficSpeed = 0x20000;
        }

        // The car is dropped once it falls behind or gets more than 16 cells ahead.
        int phase = trafficStep - distance;
        if (phase < 0 || phase > 16) {
            trafficTarget = -1;
            // spawnTrafficCar subtracts velocity >> 8 from this delay per call. With config[2] 0,
            // random 0 and velocity 0x10000, that is 20480 / 256 = 80 calls.
            trafficDelay = ((80 - (config[2] << 1)) + ResourceLoader.nextRandom(80)) << 8;
            sceneSprites[8] = 0;
            return;
        }

        // With direction 256 and speed 65536 the car moves 256 units.
        trafficX += (trafficDirX * trafficSpeed) >> 16;
        trafficHeight = sampleHeight(trafficX, trafficY, trafficCell);
        trafficY += (trafficDirY * trafficSpeed) >> 16;
        computeYawDirection(heading);

        sceneSprites[0] = trafficX;
        sceneSprites[1] = trafficHeight;
        sceneSprites[2] = trafficY;
        sceneSprites[8] = 1;

        while (projectSprite(trafficX, trafficY, trafficCell) < -1024) {
            trafficCell += 9;
            // trafficStep counts cells without wrapping, unlike trafficCell, so it stays comparable
            // with distance.
            trafficStep++;
            if (trafficCell >= trackData.length) trafficCell -= trackData.length;
        }

        int dx = collisionData[trafficTarget] - trafficX;
        int dy = collisionData[trafficTarget + 1] - trafficY;
        // Within 256 of the waypoint, the next one is taken.
        if (absValue(dx) < 256 && absValue(dy) < 256) {
            trafficTarget += collisionData[trafficTarget + 3];
            if (trafficTarget >= collisionData.length) trafficTarget -= collisionData.length;
            dx = collisionData[trafficTarget] - trafficX;
            dy = collisionData[trafficTarget + 1] - trafficY;
            trafficMaxSpeed = collisionData[trafficTarget + 2] << 8;
            int len = isqrt(dx * dx + dy * dy);
            trafficDirX = (dx << 8) / len;
            trafficDirY = (dy << 8) / len;
        }

        int cap = velocity - 0x5000;
        if (cap < 0x6000) cap = 0x6000;
        if (trafficMaxSpeed >= trafficSpeed && trafficSpeed <= cap) {
            trafficAccel = 256;
        } else {
            // Leaving full throttle drops trafficAccel to 0 for one call, then by 10 per call. It
            // stops at -260, which takes 260 * 2048 >> 8 = 2080 off trafficSpeed each call.
            if (trafficAccel > 0) {
                trafficAccel = 0;
            } else if (trafficAccel > -256) {
                trafficAccel -= 10;
            }
            trafficSpeed += (trafficAccel * 2048) >> 8;
            if (trafficSpeed < 0) trafficSpeed = 0;
        }

        // 160 / 256 of the engine force.
        int gearLimit = (engineForces[(trafficGear << 4) + (trafficSpeed >> 13)] * 160) >> 8;
        if (trafficAccel > 0) {
            if (gearLimit == 0 && trafficGear < 5) {
                trafficGear++;
            }
        } else if (trafficAccel < 0 && trafficGear > 0) {
            int nextGear = engineForces[((trafficGear - 1) << 4) + (trafficSpeed >> 13)];
            if (nextGear >= gearLimit) {
                trafficGear--;
            }
        }
        if (trafficAccel > 0) {
            trafficSpeed += gearLimit;
        }
    }

    /**
     * Places the rival directly ahead of the player in the race order
     * on its track cell and aims it at the nearest waypoint.
     */
    public final void startAiCar() {
        int bestDepth = Integer.MAX_VALUE;
        if (racePosition <= 1) {
            aiTarget = -1;
            return;
        }

        int index = racePosition - 2;
        // The rival just ahead of the player.
        aiDistance = opponentProgress[index] >> 8;
        aiDistanceTick = frameTick;
        int cell;
        for (cell = aiDistance * 9; cell >= trackData.length; cell -= trackData.length) ;
        aiX = trackData[cell] << 5;
        aiY = trackData[cell + 2] << 5;
        aiCell = cell;
        aiDirX = 0;
        aiDirY = 1;
        aiGear = 0;
        aiSpeed = velocity;
        aiAccel = 0;
        aiMaxSpeed = 0x0200;

        for (int k = 0; k < collisionData.length; k += collisionData[k + 3]) {
            projectSprite(collisionData[k], collisionData[k + 1], cell);
            resultDepth = -resultDepth;
            // A wider band than traffic, ±4888.
            if (resultX > -4888 && resultX < 4888 && resultDepth > 0 && resultDepth < bestDepth) {
                aiTarget = k;
                bestDepth = resultDepth;
            }
        }
        if (aiTarget < 0) {
            return;
        }

        int dx = collisionData[aiTarget] - aiX;
        int dy = collisionData[aiTarget + 1] - aiY;
        int len = isqrt(dx * dx + dy * dy);
        aiDirX = (dx << 8) / len;
        aiDirY = (dy << 8) / len;
        aiMaxSpeed = collisionData[aiTarget + 2] << 8;
        aiSpeed = aiMaxSpeed;

        // The rival's cap is velocity minus 5000 + 2200 * racePosition, but at least 0x8000.
        // racePosition 3 and velocity 0x10000 give 53936.
        int offset = 5000 + 2200 * racePosition;
        if (offset < 0) offset = 0;
        int floor = velocity - offset;
        if (floor < 0x8000) floor = 0x8000;
        if (aiSpeed > floor) aiSpeed = floor;
        computeYawDirection(trackData[cell + 4]);
    }

    /**
     * Moves the rival, publishes its position in sceneSprites and lets it
     * switch waypoints or brake when the traffic car is in its way.
     */
    public final void stepAiCar() {
        if (racePosition < 2 || aiTarget < 0) {
            aiTarget = -1;
            sceneSprites[22] = 0;
            return;
        }

        projectSprite(aiX, aiY, trackIndex);
        resultDepth = -resultDepth;
        // sceneSprites[22] marks the rival visible only while its negated depth from trackIndex
        // lies between 0 and 0x4600.
        if (resultDepth < 0 || resultDepth > 0x4600) {
            sceneSprites[22] = 0;
        } else {
            sceneSprites[22] = 1;
        }

        aiX += (aiDirX * aiSpeed) >> 16;
        aiY += (aiDirY * aiSpeed) >> 16;
        aiHeight = sampleHeight(aiX, aiY, aiCell);
        while (projectSprite(aiX, aiY, aiCell) < -1024) {
            aiCell += 9;
            if (aiCell >= trackData.length) aiCell -= trackData.length;
            aiDistance++;
            aiDistanceTick = frameTick;
        }
        // opponentProgress holds each opponent's progress as a cell count shifted left by 8, the
        // form startAiCar reads back with >> 8.
        opponentProgress[racePosition - 2] = aiDistance << 8;
        aiRow = aiCell / 9;

        sceneSprites[14] = aiX;
        sceneSprites[15] = aiHeight;
        sceneSprites[16] = aiY;

        int dx = collisionData[aiTarget] - aiX;
        int dy = collisionData[aiTarget + 1] - aiY;
        if (absValue(dx) < 256 && absValue(dy) < 256) {
            aiTarget += collisionData[aiTarget + 3];
            if (aiTarget >= collisionData.length) aiTarget -= collisionData.length;
            dx = collisionData[aiTarget] - aiX;
            dy = collisionData[aiTarget + 1] - aiY;
            aiMaxSpeed = collisionData[aiTarget + 2] << 8;
            int len = isqrt(dx * dx + dy * dy);
            aiDirX = (dx << 8) / len;
            aiDirY = (dy << 8) / len;
        }

        boolean hit = false;
        // trafficTarget >= 0 means the traffic car is present.
        if (trafficTarget >= 0 && segmentHit(aiX, aiY, aiDirX, aiDirY, trafficX, trafficY, 0x0200)) {
            // Close traffic sends the rival one waypoint over.
            if (resultDepth < 5000 && collisionData[aiTarget + 3] > 4) {
                aiTarget += 4;
                dx = collisionData[aiTarget] - aiX;
                dy = collisionData[aiTarget + 1] - aiY;
                aiMaxSpeed = 0x20000;
                int len = isqrt(dx * dx + dy * dy);
                aiDirX = (dx << 8) / len;
                aiDirY = (dy << 8) / len;
            }
            // Braking distance grows with closing speed: aiSpeed 0x10000 against trafficSpeed
            // 0x8000 gives 0x2000 + 0x300 = 8960. hit forces the braking branch below.
            int brake = ((aiSpeed - trafficSpeed) >> 2) + 0x300;
            if (resultDepth < brake) hit = true;
        }

        int offset = 5000 + 2200 * racePosition;
        if (offset < 0) offset = 0;
        int floor = velocity - offset;
        if (floor < 0x8000) floor = 0x8000;
        // The rival speeds up only while not blocked, under its waypoint speed and below its cap.
        if (!hit && aiMaxSpeed >= aiSpeed && aiSpeed <= floor) {
            aiAccel = 256;
        } else {
            if (aiAccel > 0) {
                aiAccel = 0;
            } else if (aiAccel > -256) {
                aiAccel -= 10;
            }
            aiSpeed += (aiAccel * 2048) >> 8;
            if (aiSpeed < 0) aiSpeed = 0;
        }

        // 190 / 256 of the engine force.
        int gearLimit = (engineForces[(aiGear << 4) + (aiSpeed >> 13)] * 190) >> 8;
        if (aiAccel > 0) {
            if (gearLimit == 0 && aiGear < 5) {
                aiGear++;
            }
        } else if (aiAccel < 0 && aiGear > 0) {
            int nextGear = engineForces[((aiGear - 1) << 4) + (aiSpeed >> 13)];
            if (nextGear >= gearLimit) {
                aiGear--;
            }
        }
        if (aiAccel > 0) {
            aiSpeed += gearLimit;
        }
    }

    /**
     * Keeps every entry of opponentProgress at least opponentSpacing[index]
     * ahead of the next one; entries below 1 become -1.
     */
    public final void clampSplits() {
        // Runs from the last entry back, so a raised entry is final before the one ahead of it is
        // checked. Entries at 0 or below are not raised. For example, 100 then 90 with
        // opponentSpacing[0] 20 makes the first 110. opponentProgress must not be longer than
        // opponentSpacing.
        for (int index = opponentProgress.length - 1; index >= 0; index--) {
            if (index < opponentProgress.length - 1 && opponentProgress[index] > 0 &&
                    opponentProgress[index] - opponentProgress[index + 1] < opponentSpacing[index]) {
                opponentProgress[index] = opponentProgress[index + 1] + opponentSpacing[index];
            }
            if (opponentProgress[index] < 1) {
                opponentProgress[index] = -1;
            }
        }
    }

    public final void processOpcode() {
        // The upper 4 bits of getState select the kind, the lower 12 the code. 12288 is kind
        // 0x3000.
        int kind = getState() & 0xf000;
        int code = getState() & 0xfff;
        resetHistory();

        switch (kind) {
            case 12288: {
                if (code == 5) {
                    return;
                }
                if (code == 3 || code == 4 || code == 6) {
                    break;
                }
                // Pauses and opens menu 276.
                pauseGame();
                selectFrame(276);
                setNodesVisible(false);
                hideMessage(raceScene, messageId);
                break;
            }

            default: {
                // Other kinds go to menu 180.
                selectFrame(180);
                break;
            }
        }
    }

    public final void clearSoftKeys() {
        clearQueue();
    }

    public final void addSoftKey(int textId, int side, int unused, int action) {
        enqueueCommand(textId, side, unused, action);
    }

    public final void showSoftKeys(int[] nodes) {
        if (softKeyNodes != null && nodes[0] > 1) {
            if (commandQueue[7] != 0 && commandQueue[4] > 0) {
                // 24 right-aligns the side 2 label and 20 left-aligns the side 1 label.
                nodes[softKeyNodes[2] + 13] |= 24;
                nodes[softKeyNodes[2] + 4] = 1;
                setNodeText(nodes, softKeyNodes[2], getText(commandQueue[4]));
            } else {
                nodes[softKeyNodes[2] + 4] = 0;
            }

            if (commandQueue[11] != 0 && commandQueue[8] > 0) {
                nodes[softKeyNodes[1] + 13] |= 20;
                nodes[softKeyNodes[1] + 4] = 1;
                setNodeText(nodes, softKeyNodes[1], getText(commandQueue[8]));
            } else {
                nodes[softKeyNodes[1] + 4] = 0;
            }
        }
        setSoftKeysEnabled(true);
    }

    /**
     * Clears the saved race values in config and resets
     * opponentProgress to opponentSpacing.
     */
    public final void resetState() {
        config[2] = 0;
        config[3] = 0;
        config[4] = 0;
        config[5] = 0;
        config[6] = 0;
        config[7] = 0;
        config[8] = 0;
        config[9] = 0;
        config[10] = 0;
        config[11] = 0;
        // config[12] holds racePosition and config[14] holds countdownTens * 10 + countdownUnits
        // (see packStats), so the reset is position 12 with countdownTens 9, countdownUnits 0.
        config[12] = 12;
        config[14] = 90;
        if (config[13] < 3) {
            config[13] = 3;
        }
        opponentProgress = new int[opponentSpacing.length];
        for (int i = 0; i < opponentSpacing.length; i++) {
            opponentProgress[i] = opponentSpacing[i];
        }
    }

    /** Copies the current race values into config. */
    public final void packStats() {
        config[4] = distance;
        config[5] = damage;
        config[6] = tyreWear;
        config[7] = velocity;
        config[8] = gear;
        config[9] = posX;
        config[10] = posZ;
        config[11] = heading;
        config[12] = racePosition;
        // countdownTens 3 with countdownUnits 2 gives 32. countdownUnits must stay below 10 for the
        // pair to be recoverable.
        config[14] = countdownTens * 10 + countdownUnits;
    }

    /**
     * Writes version byte 17, config and opponentProgress to the given record.
     */
    final void saveRecord(int slot) {
        try {
            // One version byte, then 4 bytes per value.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(config.length * 4);
            DataOutputStream out = new DataOutputStream(buffer);

            try {
                out.write(17);
                for (int j = 0; j < config.length; j++) {
                    out.writeInt(config[j]);
                }
                // loadRecord reads exactly opponentSpacing.length values here, so opponentProgress
                // must keep that length. The record is 1 + 4 * (config.length +
                // opponentSpacing.length) bytes.
                for (int j = 0; j < opponentProgress.length; j++) {
                    out.writeInt(opponentProgress[j]);
                }
            } catch (Exception ignored) {
            }

            byte[] data = buffer.toByteArray();
            // The host writes the record.
            host.writeRecord(slot, data, true);

            try {
                out.close();
                buffer.close();
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads what saveRecord wrote; false on a wrong version byte or
     * incomplete data.
     */
    final boolean loadRecord(int slot) {
        ByteArrayInputStream input = null;
        DataInputStream dataIn = null;
        int count = 0;

        try {
            // A missing record throws and gives false.
            byte[] data = host.readRecord(slot);
            input = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(input);

            int version = dataIn.read();
            if (version != 17) {
                return false;
            }

            // config is overwritten in place as values are read, so a record cut short returns
            // false but can leave config partly changed and opponentProgress replaced.
            for (int k = 0; k < config.length; k++) {
                config[k] = dataIn.readInt();
                count++;
            }

            opponentProgress = new int[opponentSpacing.length];
            for (int m = 0; m < opponentProgress.length; m++) {
                opponentProgress[m] = dataIn.readInt();
                count++;
            }
        } catch (Exception ignored) {
        }

        try {
            dataIn.close();
            input.close();
        } catch (Exception ignored) {
        }

        // An exception while reading leaves count short of config.length plus
        // opponentSpacing.length, which is how incomplete data turns into false.
        if (count != config.length + opponentSpacing.length) {
            return false;
        }
        return true;
    }

    public final void setLoadingProgress(int percent) {
        if (progressNode > 0 && currentScene != null) {
            if (currentScene != overlayScene) {
                // 50 percent gives 29 outside overlayScene and 86 for overlayScene.
                currentScene[progressNode + 7] = (59 * percent) / 100;
            } else {
                currentScene[progressNode + 7] = (172 * percent) / 100;
            }
        }
    }

    public final void pauseRace() {
        releaseAll();
    }

    final void playEffectThrottled(int soundId, int time, int maxCount) {
        if (soundId < 0) {
            return;
        }
        if (framesSinceEffect >= maxCount || (framesSinceEffect >= 2 && time < time)) {
            // Plays once framesSinceEffect reaches maxCount, then restarts the count.
            playOnce(1, soundId);
            framesSinceEffect = 0;
        }
    }

    final void playEffect(int soundId) {
        if (soundId >= 0) {
            playOnce(1, soundId);
        }
    }

    final void loopEffect(int soundId, int loops) {
        if (soundId >= 0) {
            playLoops(1, soundId, loops, false);
        }
    }

    public final int preloadSound(int soundId) {
        if (soundId >= 0) {
            try {
                // Returns the slot, or -1 on failure.
                return loadPlayer(soundId);
            } catch (Exception e) {
            }
        }
        return -1;
    }

    /**
     * Applies entry index of languageCodes and distanceScales and stores the
     * index in record 4.
     */
    public final void selectLanguage(int index) {
        host.loadTexts(languageCodes[index]);
        distanceScale = distanceScales[index];

        byte[] data = new byte[1];
        // The index must fit a byte. readLanguage reads it back signed, so 128 and up come back
        // negative.
        data[0] = (byte) index;
        host.writeRecord(4, data, true);
    }

    /** The index stored by selectLanguage, or -1 if there is none. */
    public final int readLanguage() {
        byte[] data = host.readRecord(4);
        if (data == null) {
            return -1;
        }
        return data[0];
    }

    protected final void pointerPressed(int x, int y) {
    }

    public GameView(ResourceLoader parent) throws IOException {
        // false lets key events reach keyPressed.
        super(false);

        this.queuedIndex = -1;
        this.autopilot = false;
        this.curveDX = 0;
        this.curveDZ = 0;
        this.finished = false;
        this.selectionChanged = false;
        // aiRow stays -1 until stepAiCar sets it to the rival's track row.
        this.aiRow = -1;

        // Sets up the host, sounds and stacks through the load chain.
        attachModel(parent);
    }

    public final void renderScene(Graphics g) {
        int nextSprite = 0;
        projectSprites(g);
        int segDepth = 0;

        int z = 0x0001;
        int camX = cameraX;
        int camY = cameraY;
        int camZ = cameraZ;
        int leftIdx;
        // The newest segment, farthest away; rows are then drawn toward the camera.
        leftIdx = queueHead - 0x30;
        if (leftIdx < 0) {
            leftIdx += 0x0360;
        }
        int rightIdx;
        rightIdx = leftIdx - 0x30;
        if (rightIdx < 0) {
            rightIdx += 0x0360;
        }
        writeIndex = 0;
        readIndex = 0;
        projectedCount = 0;
        int visGateDepth = trackIndex / 9;
        int si = leftIdx;
        // Projects the far row's 12 vertices first.
        for (int k = 0; k < 12; k++) {
            int flags = renderQueue[si++];
            int tx = renderQueue[si++];
            int ty = renderQueue[si++];
            int tz = renderQueue[si++];
            projectVertex(tx - camX, ty - camY, tz - camZ, flags);
        }
        // Far rows are faded most; each nearer row fades 8 less.
        int lightLevel = fogDensity + 96;
        int absZ = trackIndex / 9 + 16;
        do {
            int fogShade = 0;
            if (aiRow >= 0) {
                int zDelta;
                zDelta = absZ - aiRow;
                // Near aiRow the shade ramps up: a zDelta of 3 gives 16 and 9 gives 112, capped
                // at lightLevel.
                if (zDelta > 0x0002 && zDelta < 0x000a) {
                    fogShade = (zDelta - 0x0002) * 0x10;
                    if (fogShade > lightLevel) {
                        fogShade = lightLevel;
                    }
                } else {
                    fogShade = lightLevel;
                }
            } else {
                fogShade = lightLevel;
            }
            int pi = rightIdx;
            // Projects the next nearer row.
            for (int k = 0; k < 12; k++) {
                int flags = renderQueue[pi++];
                int tx = renderQueue[pi++];
                int ty = renderQueue[pi++];
                int tz = renderQueue[pi++];
                projectVertex(tx - camX, ty - camY, tz - camZ, flags);
            }
            int seg;
            // 7 quads join the 8 road vertices of two rows.
            for (seg = 0; seg < 7; seg++) {
                int oa = readIndex;
                int ob = readIndex + 4;
                int oc = readIndex + 48;
                if (oc >= projectedBuffer.length) {
                    oc -= projectedBuffer.length;
                }
                int od = oc + 4;
                // Average depth of the pair, shifted to sprite depth units.
                int segAvg1 = projectedBuffer[oa + 2] + projectedBuffer[ob + 2] >> 9;
                int sx0, sy0, sx1, sy1, sx2, sy2, sx3, sy3;
                sx0 = projectedBuffer[oa + 0];
                sy0 = projectedBuffer[oa + 1];
                sx1 = projectedBuffer[ob + 0];
                sy1 = projectedBuffer[ob + 1];
                sx2 = projectedBuffer[od + 0];
                sy2 = projectedBuffer[od + 1];
                sx3 = projectedBuffer[oc + 0];
                sy3 = projectedBuffer[oc + 1];
                int colorSrc = projectedBuffer[oa + 3];
                int shadedColor;
                // Alternate rows get 13 more shade by the parity of visGateDepth, which starts at
                // trackIndex / 9 and rises by one per row.
                if ((visGateDepth & 0x0001) == 0) {
                    shadedColor = fadeColor(colorSrc, fogShade + 0x000d);
                } else {
                    shadedColor = fadeColor(colorSrc, fogShade);
                }
                // Only quads in front are filled.
                if (segAvg1 >= -256) {
                    fillQuad(g, sx0, sy0, sx1, sy1, sx2, sy2, sx3, sy3, shadedColor);
                }
                // draw the objects that lie behind this segment
                while (nextSprite < drawOrder.length) {
                    boolean drawn = false;
                    int objIdx = drawOrder[nextSprite];
                    int objZ = sceneSprites[objIdx + 11];
                    if (objZ - 0x0040 >= segAvg1) {
                        if (sceneSprites[objIdx + 8] != 0
                                && sceneSprites[objIdx + 11] <= 0x0c00) {
                            g.drawImage(spriteImages[sceneSprites[objIdx + 6]][sceneSprites[objIdx + 12]],
                                    sceneSprites[objIdx + 9], sceneSprites[objIdx + 10], Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        nextSprite++;
                        drawn = true;
                    }
                    if (nextSprite >= drawOrder.length || !drawn) {
                        break;
                    }
                }
                readIndex += 4;
                if (readIndex >= projectedBuffer.length) {
                    readIndex -= projectedBuffer.length;
                }
            }
            readIndex += 4;
            if (readIndex >= projectedBuffer.length) {
                readIndex -= projectedBuffer.length;
            }
            // Vertices 8 to 11 are props and walls.
            for (seg++; seg < 12; seg++) {
                int flags = projectedBuffer[readIndex + 3];
                if ((flags & 0x08000000) != 0) {
                    if ((flags & 0x10000000) == 0) {
                        int sx0 = projectedBuffer[readIndex + 0];
                        int sy0 = projectedBuffer[readIndex + 1];
                        int sz = projectedBuffer[readIndex + 2];
                        int mark = flags & 0x000f;
                        if (sz > 0 && propDescriptors != null) {
                            int scaleDenom = 0xff00 + sz;
                            if (scaleDenom == 0) {
                                scaleDenom = 1;
                            }
                            // A sz of 0xff00 gives 0x1000000 / 0x1fe00 = 128, so with frameCount 8,
                            // scaledDim is 4 and frame 3 is drawn. Smaller sz values clamp to 255
                            // and pick frame 0.
                            int scaleFactor = 0x01000000 / scaleDenom;
                            if (scaleFactor > 0) {
                                int propDescriptor = propDescriptors[mark];
                                int frameCount = levelData[propDescriptor + 6];
                                int scaledDim = scaleFactor;
                                if (scaledDim > 0xff) {
                                    scaledDim = 0xff;
                                }
                                scaledDim = (frameCount * scaledDim) >> 8;
                                // Props need a valid record.
                                if (propDescriptor >= 0) {
                                    g.drawImage(spriteImages[levelData[propDescriptor + 7]][frameCount - scaledDim - 1], sx0,
                                            sy0, Graphics.BOTTOM | Graphics.HCENTER);
                                }
                            }
                        }
                    } else {
                        int oa = readIndex;
                        int ob = readIndex + 48;
                        if (ob >= projectedBuffer.length) {
                            ob -= projectedBuffer.length;
                        }
                        int colorSrc = projectedBuffer[oa + 3];
                        int shadedColor = fadeColor(colorSrc, fogShade);
                        // A wall rises from road level by depthScale(256).
                        int wallDepth = projectedBuffer[oa + 2] + projectedBuffer[ob + 2] >> 9;
                        if (wallDepth >= 0) {
                            fillQuad(g, projectedBuffer[oa + 0], projectedBuffer[oa + 1], projectedBuffer[ob + 0],
                                    projectedBuffer[ob + 1], projectedBuffer[ob + 0],
                                    projectedBuffer[ob + 1] - depthScale(0x0100,
                                            projectedBuffer[ob + 2]),
                                    projectedBuffer[oa + 0], projectedBuffer[oa + 1] - depthScale(0x0100,
                                            projectedBuffer[oa + 2]),
                                    shadedColor);
                        }
                    }
                }
                readIndex += 4;
                if (readIndex >= projectedBuffer.length) {
                    readIndex -= projectedBuffer.length;
                }
            }
            visGateDepth++;
            if (lightLevel > 0) {
                lightLevel -= 8;
            }
            rightIdx -= 0x30;
            z++;
            absZ--;
            if (rightIdx < 0) {
                rightIdx += 0x0360;
            }
        } while (z < 18);
        // Any sprites left draw last, nearest.
        while (nextSprite < drawOrder.length) {
            boolean drawn = false;
            int objIdx = drawOrder[nextSprite];
            int objZ = sceneSprites[objIdx + 11];
            if (objZ >= segDepth) {
                if (sceneSprites[objIdx + 8] != 0
                        && sceneSprites[objIdx + 11] <= 0x0c00) {
                    g.drawImage(spriteImages[sceneSprites[objIdx + 6]][sceneSprites[objIdx + 12]],
                            sceneSprites[objIdx + 9], sceneSprites[objIdx + 10], Graphics.BOTTOM | Graphics.HCENTER);
                }
                nextSprite++;
                drawn = true;
            }
            if (nextSprite >= drawOrder.length || !drawn) {
                break;
            }
        }
    }

    // Rotates a camera-relative point by yaw and pitch, projects it to the screen
    // and appends x, y, depth and flags to the projected ring buffer.
    public static final boolean projectVertex(int x, int y, int z, int flags) {
        if ((flags & 0x08000000) != 0) {
            int rx = z * yawSin - x * yawCos >> 8;
            int rz = z * yawCos + x * yawSin >> 8;
            int tx = rx * 0x2e;
            int ty = (y * pitchCos - rz * pitchSin >> 8) * 0x2e;
            int dz = (y * pitchSin + rz * pitchCos >> 8) * 0x2e;
            int projDen = 0xff00 + dz;
            int projScale;
            if (projDen <= 0) {
                projScale = 0x01000000 / (0x00010000 - projDen);
            } else {
                projScale = 0x01000000 / projDen;
            }
            // The two shifts make 16 bits in all.
            tx >>= 4;
            ty >>= 4;
            projectedBuffer[writeIndex++] = mapXOffset - (tx * projScale >> 12);
            projectedBuffer[writeIndex++] = mapYOffset - (ty * projScale >> 12);
            projectedBuffer[writeIndex++] = dz;
            projectedBuffer[writeIndex++] = flags;
            if (writeIndex >= projectedBuffer.length) {
                writeIndex -= projectedBuffer.length;
            }
            projectedCount++;
            if (dz <= 0) {
                return false;
            }
            return true;
        }
        // Vertices that are not projected still take four zero ints, so slots stay in step with
        // renderQueue.
        projectedBuffer[writeIndex++] = 0;
        projectedBuffer[writeIndex++] = 0;
        projectedBuffer[writeIndex++] = 0;
        projectedBuffer[writeIndex++] = 0;
        if (writeIndex >= projectedBuffer.length) {
            writeIndex -= projectedBuffer.length;
        }
        projectedCount++;
        return false;
    }

    public static final int depthScale(int scale, int depth) {
        int projDen = 0xff00;
        projDen += depth;
        if (projDen <= 0) {
            projDen = 0x00010000 - projDen;
        }
        // A 256-unit wall at depth 0 is 47 pixels tall.
        int projScale = (scale * (0x01000000 / projDen)) >> 8;
        projScale *= 0x02ee;
        return projScale >> 12;
    }

    public final void fillQuad(Graphics g, int sx0, int sy0, int sx1, int sy1, int sx2, int sy2, int sx3, int sy3,
            int color) {
        g.setColor(color);
        // Two triangles share the 0 to 2 diagonal.
        g.fillTriangle(sx0, sy0, sx1, sy1, sx2, sy2);
        g.fillTriangle(sx0, sy0, sx2, sy2, sx3, sy3);
    }

    // Converts palette-indexed pixels to RGB, up to 2048 per call; once all are done,
    // draws them into the back buffer.
    final void decodeChunk() {
        byte[] blob = backdropPixels;
        int[] buffer = decodeBuffer;
        byte[] palette = paletteData;
        int idx = decodeIndex;
        int count = 0;
        int colorIdx;
        while (idx < decodeBuffer.length && count < 2048) {
            colorIdx = blob[4 + idx] & 0xff;
            // Colours are cut to 5, 6 and 5 bits.
            buffer[idx] = 0xff000000 | (palette[colorIdx * 3] & 0xf8) << 16 |
                    (palette[colorIdx * 3 + 1] & 0xfc) << 8 | palette[colorIdx * 3 + 2] & 0xf8;
            idx++;
            count++;
        }
        if (idx >= decodeBuffer.length) {
            // Drawn once every pixel is converted; colorsLoaded then allows the next blend.
            backBuffer.getGraphics().drawRGB(buffer, 0, bufferWidth, 0, 0, bufferWidth,
                    bufferHeight, false);
            decodeIndex = 0;
            colorsLoaded = false;
            return;
        }
        decodeIndex = idx;
    }
}
