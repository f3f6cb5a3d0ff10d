import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameView extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    int mode;
    public int viewWidth;
    public int viewHeight;
    int phase;
    private long lastTick;
    boolean paused;
    long startTime;
    int timer;
    short[] samples;
    int speed;
    int distance;
    int lap;
    int place;
    int stage;
    public static int[] eventsData;
    public static Image[][] spriteImages;
    static int frameCounter;
    public static int backLayerSprite;
    public static int midLayerSprite;
    public static int groundSprite;
    public static int playerSprite;
    public static int farLayerSprite;
    public static int threeFrameSprite;
    public static int fiveFrameSprite;
    static int initialPlayerFrame;
    static int playerFrame;
    public static int trackIndex;
    public static int lookaheadIndex;
    public static int[] waypoints;
    public static short[] segments;
    public static int[] loadedEvents;
    public static int[] laneOffsets;
    public static int[] laneColors;
    public static int[] props;
    public static int[] sceneSprites;
    public static int[] drawOrder;
    public static int visibleProps;
    public static int fogLevel;
    public static final int[] sinTable;
    public static final int[] cosTable;
    public static int pitchSin;
    public static int yawSin;
    public static int pitchCos;
    public static int yawCos;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int pitch;
    public static int yaw;
    public static int mapXOffset;
    public static int mapYOffset;
    static int backdropSprite;
    static int overlaySprite;
    public static int[] renderQueue;
    public static int queueHead;
    public static int queueLength;
    static boolean[] requiredSprites;
    public static int midXX;
    public static int midYY;
    public static int screenX;
    public static int screenY;
    public static int depth;
    public static int scale;
    static int lateralOffset;
    static int forwardDistance;
    public int animCounter;
    static final int[] board;
    public static int[] iconSizes;
    static int savedTrackEvent;
    static int eventHead;
    static int eventTail;
    static int[][] eventQueue;
    boolean isRaceFinished;
    boolean flipRows;
    boolean crashed;
    ResourceLoader modelOfScene;
    public static byte[] paletteData;
    public static byte[][] byteBlobs;

    public final int absValue(int a) {
        // For Integer.MIN_VALUE the negation overflows and the result stays negative.
        if (a < 0) {
            return 0 - a;
        }
        return a;
    }

    public final void loadTrack(ResourceLoader rl) {
        reload(rl);
    }

    final void initTrig(int resX, int resY) {
        int i = 0;
        int angle = 0;
        // 256 steps of 90 >> 4 sweep just short of a quarter turn (1440 sin units). >> 2 rescales
        // sin's 1024 to 256.
        while (i < 256) {
            sinTable[i] = sin(angle >> 4) >> 2;
            cosTable[i] = cos(angle >> 4) >> 2;
            i++;
            angle += 90;
        }
        // Index 256 is the exact quarter turn. It and index 0 are set directly so the folded
        // lookups give exact 0 and 256. Each table needs at least 257 entries.
        sinTable[256] = 256;
        cosTable[256] = 0;
        sinTable[0] = 0;
        cosTable[0] = 256;
        // The projection centre starts at mid-width, 64 px above the bottom.
        mapXOffset = resX >> 1;
        mapYOffset = resY - 64;
        backdropSprite = 0;
        overlaySprite = 0;
    }

    final void setCenter(int cx, int cy) {
        mapXOffset = cx;
        mapYOffset = cy;
    }

    final void addPlayerSprite(int startFrame, int frame) {
        initialPlayerFrame = startFrame;
        playerFrame = frame;
        playerSprite = appendEntry(props, 655618);
        props[playerSprite + 7] = 176;
        props[playerSprite + 8] = 220;
        props[playerSprite + 9] = initialPlayerFrame;
        props[playerSprite + 4] = 1;
    }

    final void setSpriteArray(int[] props2) {
        props = props2;
    }

    public final void loadObjects(int resNo) {
        loadedEvents = ResourceLoader.loadInts(resNo);
        for (int i = 0; i < loadedEvents.length; i++) {
            ensureLoaded(loadedEvents[i], 65536);
        }
    }

    public final void unloadObjects() {
        if (loadedEvents != null) {
            for (int i = 0; i < loadedEvents.length; i++) {
                release(loadedEvents[i], true);
            }
        }
        loadedEvents = null;
    }

    public final int addSprite(int idx, int x, int y, int z, int size) {
        // each scene sprite takes 14 ints
        if (visibleProps == 0) {
            // Room for 5 sprites. visibleProps counts ints, not sprites; the return value is the
            // slot number, so the third call returns 2.
            sceneSprites = new int[70];
            drawOrder = new int[sceneSprites.length / 14];
        }
        // requiredSprites is non-null only around this ensureLoaded call. Every iconSizes value
        // must be below 10.
        requiredSprites = new boolean[10];
        for (int i = 0; i < iconSizes.length; i++) {
            requiredSprites[iconSizes[i]] = true;
        }
        ensureLoaded(idx, 65536);
        requiredSprites = null;
        sceneSprites[visibleProps + 0] = x;
        sceneSprites[visibleProps + 1] = y;
        sceneSprites[visibleProps + 2] = z;
        sceneSprites[visibleProps + 6] = eventsData[idx + 7];
        sceneSprites[visibleProps + 4] = eventsData[idx + 4];
        sceneSprites[visibleProps + 5] = eventsData[idx + 4] >> 16;
        sceneSprites[visibleProps + 7] = idx;
        visibleProps += 14;
        return (visibleProps / 14) - 1;
    }

    final void releaseAll2() {
        release(overlaySprite, true);
        release(backdropSprite, true);
        if (sceneSprites != null) {
            for (int i = 0; i < visibleProps; i += 14) {
                release(sceneSprites[i + 7], true);
            }
        }
        // Zero, so the next addSprite allocates fresh arrays.
        visibleProps = 0;
        laneOffsets = null;
        laneColors = null;
        waypoints = null;
        segments = null;
        loadedEvents = null;
        laneOffsets = null;
        laneColors = null;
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
        // Empties the ring so the loop below refills it from trackIndex.
        resetCounters();
        int i = trackIndex;
        // 18 segments of 9 shorts fill exactly the 864-int ring. trackIndex must be a multiple of
        // 9 so i stays on segment starts.
        for (int n = 0; n < 18; n++) {
            buildRoadQuads(i, 0);
            i += 9;
            if (i >= segments.length) {
                i -= segments.length;
            }
        }
        // 162 = 18 * 9, the first segment not yet queued, wrapped past the track end.
        lookaheadIndex = trackIndex + 162;
        if (lookaheadIndex >= segments.length) {
            lookaheadIndex -= segments.length;
        }
    }

    // places the camera at the given point, pulled back along the view direction
    final void transformPoint(int x, int y, int z, int distance) {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
        // Only the horizontal share of the pull-back moves x and z. E.g. distance 1000 at level
        // pitch (pitchCos 256) backs off 1000 along yaw.
        int offset = (pitchCos * distance) >> 8;
        cameraX -= (yawSin * offset) >> 8;
        cameraY -= (pitchSin * offset) >> 8;
        cameraZ -= (yawCos * offset) >> 8;
    }

    public final void setFogLevel(int fog) {
        // Takes byte 1 of fog, inverted and scaled to 0..99: byte 0 gives 99, 255 gives 0.
        fogLevel = (100 * (255 - ((fog >> 8) & 255))) >> 8;
    }

    public final void computeViewAngles() {
        // The mask keeps 18 bits, so >> 8 gives 0..1023 with 256 per quarter turn. Each branch
        // folds the angle into the 0..256 table range and fixes the signs.
        int elevW = (yaw & 262143) >> 8;
        if (elevW >= 768) {
            int a = 256 + (768 - elevW);
            yawCos = cosTable[a];
            yawSin = -sinTable[a];
        } else if (elevW >= 512) {
            int a2 = -(512 - elevW);
            yawCos = -cosTable[a2];
            yawSin = -sinTable[a2];
        } else if (elevW >= 256) {
            int a3 = 256 + (256 - elevW);
            yawCos = -cosTable[a3];
            yawSin = sinTable[a3];
        } else {
            yawCos = cosTable[elevW];
            yawSin = sinTable[elevW];
        }
        int elevW2 = (pitch & 262143) >> 8;
        if (elevW2 >= 768) {
            int a4 = 256 + (768 - elevW2);
            pitchCos = cosTable[a4];
            pitchSin = -sinTable[a4];
        } else if (elevW2 >= 512) {
            int a5 = -(512 - elevW2);
            pitchCos = -cosTable[a5];
            pitchSin = -sinTable[a5];
        } else if (elevW2 >= 256) {
            int a6 = 256 + (256 - elevW2);
            pitchCos = -cosTable[a6];
            pitchSin = sinTable[a6];
        } else {
            pitchCos = cosTable[elevW2];
            pitchSin = sinTable[elevW2];
        }
    }

    public static final void computeYawDirection(int rotation) {
        // Same quadrant folding as computeViewAngles but without the mask: rotation must be in
        // 0..262143 or the table index goes out of range.
        int w = rotation >> 8;
        if (w >= 768) {
            int a = 256 + (768 - w);
            midXX = cosTable[a];
            midYY = -sinTable[a];
        } else if (w >= 512) {
            int a2 = -(512 - w);
            midXX = -cosTable[a2];
            midYY = -sinTable[a2];
        } else if (w >= 256) {
            int a3 = 256 + (256 - w);
            midXX = -cosTable[a3];
            midYY = sinTable[a3];
        } else {
            midXX = cosTable[w];
            midYY = sinTable[w];
        }
    }

    public static final int isqrt(int v) {
        int last;
        int x = v;
        if (v <= 0) {
            return x;
        }
        // Newton steps until x stops falling; the value that ended the descent is returned. 10
        // gives 3 (10, 5, 3, 3); 3 gives 2 (3, 2, 1, 2).
        do {
            last = x;
        } while ((x = (x + (v / last)) >> 1) < last && x > 0);
        return x;
    }

    // fixed-point sine, full circle is 5760 units, result scaled by 1024
    final int sin(int x) {
        while (x > 2880) {
            x -= 5760;
        }
        while (x < -2880) {
            x += 5760;
        }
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
        // 143/128 ≈ 1.117 turns 5760-per-turn units into radians times 1024; e.g. 720 (45 degrees)
        // gives 804. The series below runs only for |x| <= 720, since larger angles were folded
        // onto cos or sin above. For example, sin(1440) becomes cos(0) = 1024.
        int xx = (x * 143) >> 7;
        int acc = 0;
        int term1 = xx;
        int s = 0 + term1;
        int term3 = (term1 * xx >> 11) * xx / 3 >> 10;
        int diff = s - term3;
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
        // Same conversion as sin; the series terms are kept in the same 1024 scale.
        int xx = (x * 143) >> 7;
        int acc = 0;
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
            int prs = in.readShort();
            System.gc();
            segments = new short[prs * 9 / 1];
            int j = 0;
            for (; prs > 0; prs--) {
                // Positions are stored as deltas; summing in short wraps at 16 bits.
                origX = (short) (origX + in.readShort());
                origY = (short) (origY + in.readShort());
                origZ = (short) (origZ + in.readShort());
                segments[j++] = origX;
                segments[j++] = origY;
                segments[j++] = origZ;
                segments[j++] = in.readShort();
                segments[j++] = in.readShort();
                segments[j++] = in.readShort();
                segments[j++] = in.readShort();
                segments[j++] = in.readShort();
                segments[j++] = in.readShort();
            }
            int sps = in.readShort();
            waypoints = new int[sps * 4];
            int j2 = 0;
            // Waypoints read before a failure are kept, and the lane tables below are still
            // loaded.
            try {
                for (; sps > 0; sps--) {
                    // Each waypoint is 4 ints: x and negated y scaled by 32, then two raw values.
                    waypoints[j2++] = in.readShort() << 5;
                    waypoints[j2++] = (-in.readShort()) << 5;
                    waypoints[j2++] = in.readShort();
                    waypoints[j2++] = in.readShort();
                }
            } catch (Exception e) {
            }
        } catch (Exception e2) {
        }
        try {
            // in is null if opening failed; the resulting exception is swallowed here.
            in.close();
            System.gc();
        } catch (Exception e3) {
        }
        laneOffsets = ResourceLoader.loadInts(62);
        laneColors = ResourceLoader.loadInts(63);
    }

    public final void drawSprites(Graphics g) {
        int hidx = 0;
        int i = 0;
        int idx = 0;
        // Walks every slot of the 70-int array, and a slot is processed only when field 8 is
        // non-zero. Fields 9 to 12 receive screen x, screen y, depth and frame.
        while (i < sceneSprites.length) {
            int hsy = eventsData[sceneSprites[i + 7] + 6];
            if (sceneSprites[i + 8] != 0) {
                projectPoint(sceneSprites[i + 0], sceneSprites[i + 1], sceneSprites[i + 2]);
                int offsetX = 0;
                int dx = screenX - mapXOffset;
                int offsetY = 0;
                // frame column: 0 left, 1 centre, 2 right
                int f = 1;
                // More than 22 px either side of the projection centre picks a side column.
                if (dx > 22) {
                    f++;
                } else if (dx < -22) {
                    f--;
                }
                int spriteScale;
                if (depth > 0 && (spriteScale = scale) > 0) {
                    int base = f * hsy;
                    int fsc;
                    // The frame within a column falls as the sprite grows. With hsy 8, scale 64
                    // gives fsc 2 and frame 5; scale 256 gives 10, clamped to 7, so frame 0.
                    if ((fsc = hsy * ((spriteScale * 350) >> 8) >> 8) >= hsy) {
                        fsc = hsy - 1;
                    }
                    int index = base + (hsy - 1 - fsc);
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
        for (int i2 = 0; i2 < drawOrder.length - 1; i2++) {
            int a = drawOrder[i2];
            int b = drawOrder[i2 + 1];
            if (sceneSprites[a + 11] < sceneSprites[b + 11]) {
                drawOrder[i2] = drawOrder[i2 + 1];
                drawOrder[i2 + 1] = a;
                i2 = -1;
            }
        }
    }

    /**
     * Results go to the static screenX, screenY, depth and scale, so read them before the next
     * projection call.
     */
    public static final void projectPoint(int wX, int wY, int wZ) {
        int pX = wX - cameraX;
        int pY = wY - cameraY;
        int pZ = wZ - cameraZ;
        int rotX = (pZ * yawSin - pX * yawCos) >> 8;
        int rotZ = (pZ * yawCos + pX * yawSin) >> 8;
        int scaledX = rotX * 46;
        int scaledY = ((pY * pitchCos - rotZ * pitchSin) >> 8) * 46;
        int scaledZ = ((pY * pitchSin + rotZ * pitchCos) >> 8) * 46;
        int projY = scaledY;
        int divisor;
        // A point at or behind the projection plane makes the divisor zero or negative. Reflecting
        // it to 65536 - divisor keeps it positive, so the division never fails, though such points
        // still get a screen position.
        if ((divisor = 65280 + scaledZ) <= 0) {
            divisor = 65536 - divisor;
        }
        // 2^24 / divisor gives the scale in 8.8 fixed point: 257 at scaledZ 0, 128 at scaledZ
        // 65280 (half size).
        int fp = 16777216 / divisor;
        screenX = mapXOffset - ((scaledX * fp) >> 16);
        screenY = mapYOffset - ((projY * fp) >> 16);
        depth = scaledZ >> 8;
        scale = fp;
    }

    public static final int fadeColor(int c, int fader) {
        int steps = fader;
        if (steps <= 0) {
            return c;
        }
        // Each channel drops by fader and clamps at 0, and bits above 23 are dropped. 0x20FF10
        // with fader 0x20 gives 0x00DF00.
        int r = ((16711680 & c) >> 16) - steps;
        int r2 = r < 0 ? 0 : r;
        int g = ((c & 65280) >> 8) - steps;
        int g2 = g < 0 ? 0 : g;
        int b = ((c & 255) >> 0) - steps;
        int b2 = b < 0 ? 0 : b;
        return (r2 << 16) | (g2 << 8) | (b2 << 0);
    }

    final void updateSprites() {
        int ll = 0;
        int ll2 = 4096 * pitchSin;
        int hh = 0;
        // The horizon sits pitchSin * 241 / 1024 below mapYOffset; pitchSin 256 puts it 60 px
        // down.
        screenY = mapYOffset + ((ll2 * 241) >> 22);
        int y = screenY - props[backLayerSprite + 8];
        int x1 = props[backLayerSprite + 7] * (yaw >> 9);
        props[backLayerSprite + 1] = x1 >> 8;
        props[backLayerSprite + 2] = y;
        // The far layer uses yaw >> 10, half the rate of the other layers, for parallax.
        int x2 = props[farLayerSprite + 7] * (yaw >> 10);
        props[farLayerSprite + 1] = x2 >> 8;
        props[farLayerSprite + 2] = y - props[farLayerSprite + 8];
        props[groundSprite + 1] = 0;
        props[groundSprite + 2] = 0;
        props[groundSprite + 8] = y + (props[backLayerSprite + 8] >> 2);
        props[groundSprite + 4] = 1;
        int x3 = props[midLayerSprite + 7] * (yaw >> 9);
        int y2 = screenY - props[midLayerSprite + 8];
        props[midLayerSprite + 1] = x3 >> 8;
        props[midLayerSprite + 2] = y2;
        int x4 = 190 - (x3 >> 8);
        // Shifts by the mid layer's field 7 until the sprite is no further left than minus its own
        // field 7, so it repeats across the layer.
        while (x4 < (-props[threeFrameSprite + 7])) {
            x4 += props[midLayerSprite + 7];
        }
        props[threeFrameSprite + 1] = x4;
        props[threeFrameSprite + 2] = y2 + 0;
        props[threeFrameSprite + 4] = 1;
        int x5 = 222 - (x3 >> 8);
        while (x5 < (-props[fiveFrameSprite + 7])) {
            x5 += props[midLayerSprite + 7];
        }
        props[fiveFrameSprite + 1] = x5;
        props[fiveFrameSprite + 2] = y2 + 6;
        props[fiveFrameSprite + 4] = 1;
        // advance the animated sprites every fourth frame
        if ((frameCounter & 3) == 0) {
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
        int hy2 = screenY;
        props[playerSprite + 2] = hy2;
        props[playerSprite + 8] = 220 - hy2;
        props[playerSprite + 9] = playerFrame;
        props[playerSprite + 4] = 1;
    }

    public final int projectSprite(int worldX, int worldZ, int r) {
        int x = (segments[r + 0] << 5) - worldX;
        int y = (segments[r + 2] << 5) - worldZ;
        int rot = (segments[r + 4] & 65535) << 3;
        // Overwrites midXX and midYY.
        computeYawDirection(rot);
        int s = midXX;
        int c = midYY;
        lateralOffset = ((s * x) - (c * y)) >> 8;
        forwardDistance = ((c * x) + (s * y)) >> 8;
        return forwardDistance;
    }

    public final boolean segmentHit(int ex, int ez, int x1, int z1, int x2, int z2, int width) {
        int ex2 = x2 - ex;
        int ez2 = z2 - ez;
        int zr = ((ex2 * z1) - (ez2 * x1)) >> 8;
        int dst = ((ex2 * x1) + (ez2 * z1)) >> 8;
        // A hit needs the point in front (dst > 0) and strictly inside ±width. On a miss the
        // static results keep earlier values.
        if (dst <= 0 || zr <= (-width) || zr >= width) {
            return false;
        }
        forwardDistance = dst;
        lateralOffset = zr;
        return true;
    }

    // writes 48 ints (12 entries of command/x/y/z) for one track segment into the ring buffer
    public final void buildRoadQuads(int r, int direction) {
        int segmentNo = r / 9;
        int x0 = segments[r + 0] << 5;
        int y0 = segments[r + 1] << 5;
        int z0 = segments[r + 2] << 5;
        int rot = (segments[r + 4] & 65535) << 3;
        int shade = 0;
        int sty = 0;
        computeYawDirection(rot);
        int pos;
        if (direction == 0) {
            // Appending at the far end. The ring holds 864 ints (18 segments of 48), so once full
            // the length stays at 864 and the oldest block is overwritten.
            if (queueLength < 864) {
                queueLength += 48;
            }
            pos = queueHead;
            queueHead += 48;
            if (queueHead >= 864) {
                queueHead -= 864;
            }
        } else {
            // Otherwise the block goes just behind the oldest one, wrapped into 0..863. If the
            // ring is full, the head steps back 48 so the farthest block is the one dropped.
            for (pos = (queueHead - queueLength) - 48; pos < 0; pos += 864) {
            }
            if (queueLength >= 864) {
                queueHead -= 48;
                if (queueHead < 0) {
                    queueHead += 864;
                }
            }
        }
        // sty picks a row of 8 in the lane tables. Later tests override earlier ones, so segment
        // 26 uses row 8, and 366 and 732 use row 32. Both tables need at least 40 entries.
        if (segmentNo > 10 && segmentNo < 34) {
            sty = 16;
        }
        if (segmentNo == 26) {
            sty = 8;
        }
        if (segmentNo >= 186) {
            sty = 24;
        }
        if (segmentNo == 366 || segmentNo == 732) {
            sty = 32;
        }
        for (int w = 0; w < 8; w++) {
            renderQueue[pos++] = 0x8000000 | laneColors[sty + w];
            renderQueue[pos++] = x0 - ((laneOffsets[sty + w] * midXX) >> 8);
            renderQueue[pos++] = y0;
            renderQueue[pos++] = z0 + ((laneOffsets[sty + w] * midYY) >> 8);
        }
        int p = segments[r + 5] & 65535;
        if (p != 0) {
            short wFirst = segments[r + 6];
            renderQueue[pos++] = 0x48000000 | p;
            renderQueue[pos++] = x0 + ((wFirst * midXX) >> 8);
            renderQueue[pos++] = y0;
            renderQueue[pos++] = z0 - ((wFirst * midYY) >> 8);
        } else {
            // An empty prop slot is marked by a zero command word; its other three ints keep their
            // old values.
            renderQueue[pos] = 0;
            pos += 4;
        }
        int p2 = segments[r + 7] & 65535;
        if (p2 != 0) {
            short wSecond = segments[r + 8];
            renderQueue[pos++] = 0x48000000 | p2;
            renderQueue[pos++] = x0 + ((wSecond * midXX) >> 8);
            renderQueue[pos++] = y0;
            renderQueue[pos++] = z0 - ((wSecond * midYY) >> 8);
        } else {
            renderQueue[pos] = 0;
            pos += 4;
        }
        int rgb = 255;
        // Edge markers alternate blue and yellow per segment and turn grey after segment 186, one
        // segment later than the row-24 lane style starts.
        if ((segmentNo & 1) != 0) {
            rgb = 16776960;
        }
        if (segmentNo > 186) {
            rgb = 5592405;
        }
        renderQueue[pos++] = 0x18000000 | rgb;
        renderQueue[pos++] = x0 + ((2700 * midXX) >> 8);
        renderQueue[pos++] = y0;
        renderQueue[pos++] = z0 - ((2700 * midYY) >> 8);
        renderQueue[pos++] = 0x18000000 | rgb;
        renderQueue[pos++] = x0 + ((-2700 * midXX) >> 8);
        renderQueue[pos++] = y0;
        // Last of the 48 ints, so pos is not advanced.
        renderQueue[pos] = z0 - ((-2700 * midYY) >> 8);
    }

    public final void resetCounters() {
        queueHead = 0;
        queueLength = 0;
    }

    public final void attachModel(ResourceLoader model) throws IOException {
        loadTrack(model);
        this.modelOfScene = model;
        this.animCounter = 0;
    }

    public final boolean isAtEnd() {
        return board[4] > 0 && board[2] < 12;
    }

    final void loadPalettes(int a, int b) {
        byteBlobs = new byte[2][];
        int[] resNos = {a, b};
        for (int i = 0; i < resNos.length; i++) {
            System.gc();
            InputStream in = ResourceLoader.openStream(resNos[i]);
            try {
                // The first byte is the number of colours minus 1; 255 gives 768 bytes.
                int num = (in.read() + 1) * 3;
                byteBlobs[i] = new byte[num];
                in.read(byteBlobs[i], 0, num);
                in.close();
            } catch (Exception e) {
            }
        }
        paletteData = new byte[768];
        System.gc();
    }

    final void blendPalette(byte[] from, byte[] to, byte[] pal, int amount) {
        for (int i = 0; i < pal.length; i++) {
            int a1 = from[i] & 255;
            pal[i] = (byte) (a1 + ((((a1 - (to[i] & 255)) * amount) >> 8) * 255));
        }
    }

    public final void onTrackEvent(int curTS, int oldTS) {
        // Bits 12-15 hold the pattern and the low 12 bits the event.
        int curPat = curTS & 61440;
        int oldPat = oldTS & 61440;
        // A set isRaceFinished makes the next call only clear it, so one call after a finishing
        // event skips the else branch.
        if (curPat <= 4096 || oldPat == 12288 || isPaused() || this.isRaceFinished) {
            this.isRaceFinished = false;
        } else {
            int event = -1;
            if (oldPat == 8192) {
                event = oldTS & 4095;
            }
            // Events 64, 76 and 48 from pattern 8192 set the flag. Any other, including -1 from
            // other patterns, resets the event queue.
            boolean isDsq = event != 64 && event != 76 && event != 48;
            if (!isDsq) {
                this.isRaceFinished = true;
            } else {
                eventQueue = new int[4][5];
                this.flipRows = ResourceLoader.random(65536) > 32768;
                this.crashed = ResourceLoader.random(65536) > 32768;
                eventHead = 0;
                eventTail = 0;
            }
        }
        if (oldPat != curPat) {
            // Entering pattern 8192 restarts the race and returns, so savedTrackEvent is left
            // unchanged.
            if (curPat == 8192) {
                restoreScreen(true);
                setFlagAll(true);
                restartRace();
                return;
            }
            if (curPat == 12288) {
                savedTrackEvent = curTS;
            }
        }
    }
}
