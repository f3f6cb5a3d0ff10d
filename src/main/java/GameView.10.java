import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameView extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public final void renderScene(Graphics g) {
        int nLeftPtr = 0;
        int nRemaining = 0;
        int nVisible = 0;
        int nRightPtr = 0;
        int screenX0 = 0;
        int screenY0 = 0;
        int screenX1 = 0;
        int screenY1 = 0;
        int screenX2 = 0;
        drawSprites(g);
        int segDepth = 0;

        // z counts rows. The do-while draws rows 1 to 17, so with the row projected first all 18
        // ring rows are used.
        int z = 0x0001;
        int camX = cameraX;
        int camY = cameraY;
        int camZ = cameraZ;
        int leftIdx;
        // A ring row is 12 vertices of 4 ints (0x30), and 0x360 holds 18 rows. Stepping back a row
        // and wrapping keeps every start row-aligned.
        leftIdx = cameraAngle - 0x30;
        if (leftIdx < 0) {
            leftIdx += 0x0360;
        }
        int rightIdx;
        rightIdx = leftIdx - 0x30;
        if (rightIdx < 0) {
            rightIdx += 0x0360;
        }
        // Both ring indices restart at 0 each frame, so each row's projected entries sit 48 ints
        // after the previous row's.
        writeIndex = 0;
        readIndex = 0;
        projectedCount = 0;
        int visGateDepth = cameraBase / 9;
        int si = leftIdx;
        for (int k = 0; k < 12; k++) {
            int flags = vertexBuffer[si++];
            int tx = vertexBuffer[si++];
            int ty = vertexBuffer[si++];
            int tz = vertexBuffer[si++];
            projectVertex(tx - camX, ty - camY, tz - camZ, flags);
        }
        int lightLevel = fogDensity + 96;
        int absZ = cameraBase / 9 + 16;
        int satiety = 0;
        do {
            int fogShade = 0;
            if (focusRow >= 0) {
                int zDelta;
                zDelta = absZ - focusRow;
                // Near focusRow the shade ramps up: a zDelta of 3 gives 16 and 9 gives 112, capped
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
            for (int k = 0; k < 12; k++) {
                int flags = vertexBuffer[pi++];
                int tx = vertexBuffer[pi++];
                int ty = vertexBuffer[pi++];
                int tz = vertexBuffer[pi++];
                projectVertex(tx - camX, ty - camY, tz - camZ, flags);
            }
            int seg;
            for (seg = 0; seg < 7; seg++) {
                int oa = readIndex;
                int ob = readIndex + 4;
                int oc = readIndex + 48;
                if (oc >= projectedBuffer.length) {
                    oc -= projectedBuffer.length;
                }
                int od = oc + 4;
                // The addition binds tighter than >>, so depths 0x200 and 0x400 give 0x600 >> 9 =
                // 3, which is their average divided by 256.
                int segAvg1 = projectedBuffer[oa + 2] + projectedBuffer[ob + 2] >> 9;
                int sx0, sy0, sx1, sy1, sx2, sy2, sx3, sy3;
                sx0 = projectedBuffer[oa + 0];
                sy0 = projectedBuffer[oa + 1];
                sx1 = projectedBuffer[ob + 0];
                sy1 = projectedBuffer[ob + 1];
                // Corners are taken in the order a, b, d, c so that they run around the quad's
                // edge, as fillQuad needs.
                sx2 = projectedBuffer[od + 0];
                sy2 = projectedBuffer[od + 1];
                sx3 = projectedBuffer[oc + 0];
                sy3 = projectedBuffer[oc + 1];
                int colorSrc = projectedBuffer[oa + 3];
                int fogPacked;
                // Alternate rows get 13 more shade by the parity of visGateDepth, which starts at
                // cameraBase / 9 and rises by one per row.
                if ((visGateDepth & 0x0001) == 0) {
                    fogPacked = fadeColor(colorSrc, fogShade + 0x000d);
                } else {
                    fogPacked = fadeColor(colorSrc, fogShade);
                }
                int segAvg2 = projectedBuffer[oa + 2] + projectedBuffer[ob + 2] >> 9;
                if (segAvg2 >= -256) {
                    fillQuad(g, sx0, sy0, sx1, sy1, sx2, sy2, sx3, sy3, fogPacked);
                }
                // draw the objects that lie behind this segment
                while (nLeftPtr < drawOrder.length) {
                    boolean drawn = false;
                    int objIdx = drawOrder[nLeftPtr];
                    int objZ = cameraState[objIdx + 11];
                    if (objZ - 0x0040 >= segAvg1) {
                        if (cameraState[objIdx + 8] != 0
                                && cameraState[objIdx + 11] <= 0x0c00) {
                            // Anchor 0x21 is HCENTER | BOTTOM, so the sprite stands on its screen
                            // point.
                            g.drawImage(spriteImages[cameraState[objIdx + 6]][cameraState[objIdx + 12]],
                                    cameraState[objIdx + 9], cameraState[objIdx + 10], 0x21);
                        }
                        nLeftPtr++;
                        drawn = true;
                    }
                    // drawOrder must list deeper objects first, because the scan stops at the
                    // first object that is not deep enough and resumes there after the next quad.
                    // Objects with a zero at index 8, or deeper than 0xc00, are still used up
                    // without being drawn.
                    if (nLeftPtr >= drawOrder.length || !drawn) {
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
            // The seg loop leaves seg at 7, and the skip above covers entry 7, so this loop runs
            // entries 8 to 11. With the 7 quads and that skip, readIndex moves exactly 12 entries
            // (one row of 48 ints) per row.
            for (seg++; seg < 12; seg++) {
                int flags = projectedBuffer[readIndex + 3];
                if ((flags & 0x08000000) != 0) {
                    if ((flags & 0x10000000) == 0) {
                        int sx0 = projectedBuffer[readIndex + 0];
                        int sy0 = projectedBuffer[readIndex + 1];
                        int sz = projectedBuffer[readIndex + 2];
                        int mark = flags & 0x000f;
                        if (sz > 0 && activeObjects != null) {
                            int scaleDenom = 0xff00 + sz;
                            if (scaleDenom == 0) {
                                scaleDenom = 1;
                            }
                            // A sz of 0xff00 gives 0x1000000 / 0x1fe00 = 128, so with varA 8,
                            // scaledDim is 4 and frame 3 is drawn. Smaller sz values clamp to 255
                            // and pick frame 0.
                            int scaleFactor = 0x01000000 / scaleDenom;
                            if (scaleFactor > 0) {
                                int savedSi = activeObjects[mark];
                                int varA = levelData[savedSi + 6];
                                int scaledDim = scaleFactor;
                                if (scaledDim > 0xff) {
                                    scaledDim = 0xff;
                                }
                                scaledDim = (varA * scaledDim) >> 8;
                                if (savedSi >= 0) {
                                    g.drawImage(spriteImages[levelData[savedSi + 7]][varA - scaledDim - 1], sx0,
                                            sy0, 0x21);
                                }
                            }
                        }
                    } else {
                        // With flag 0x10000000 set, this entry is drawn as a wall: a quad from
                        // this point to the one a row later, raised at each end by depthScale of
                        // that end's depth.
                        int oa = readIndex;
                        int ob = readIndex + 48;
                        if (ob >= projectedBuffer.length) {
                            ob -= projectedBuffer.length;
                        }
                        int colorSrc2 = projectedBuffer[oa + 3];
                        int fogPacked = fadeColor(colorSrc2, fogShade);
                        int segDepth2 = projectedBuffer[oa + 2] + projectedBuffer[ob + 2] >> 9;
                        if (segDepth2 >= 0) {
                            fillQuad(g, projectedBuffer[oa + 0], projectedBuffer[oa + 1], projectedBuffer[ob + 0],
                                    projectedBuffer[ob + 1], projectedBuffer[ob + 0],
                                    projectedBuffer[ob + 1] - depthScale(0x0100,
                                            projectedBuffer[ob + 2]),
                                    projectedBuffer[oa + 0], projectedBuffer[oa + 1] - depthScale(0x0100,
                                            projectedBuffer[oa + 2]),
                                    fogPacked);
                        }
                    }
                }
                readIndex += 4;
                if (readIndex >= projectedBuffer.length) {
                    readIndex -= projectedBuffer.length;
                }
            }
            visGateDepth++;
            // lightLevel stops dropping once it is at or below zero, so it can end up to 7 below
            // zero.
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
        // segDepth stays 0 here, so this draws the remaining objects with depth 0 or more and
        // stops at the first one below.
        while (nLeftPtr < drawOrder.length) {
            boolean drawn = false;
            int objIdx = drawOrder[nLeftPtr];
            int objZZ = cameraState[objIdx + 11];
            if (objZZ >= segDepth) {
                if (cameraState[objIdx + 8] != 0
                        && cameraState[objIdx + 11] <= 0x0c00) {
                    g.drawImage(spriteImages[cameraState[objIdx + 6]][cameraState[objIdx + 12]],
                            cameraState[objIdx + 9], cameraState[objIdx + 10], 0x21);
                }
                nLeftPtr++;
                drawn = true;
            }
            if (nLeftPtr >= drawOrder.length || !drawn) {
                break;
            }
        }
    }

    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;

    public static int centerX;
    public static int centerY;

    // Rotates a camera-relative point by yaw and pitch, projects it to the screen
    // and appends x, y, depth and flags to the projected ring buffer.
    public static final boolean projectVertex(int x, int y, int z, int flags) {
        if ((flags & 0x08000000) != 0) {
            // Yaw turns in the x-z plane and pitch in the y-z plane. Sines and cosines are scaled
            // by 256, hence each >> 8.
            int rx = z * yawCos - x * yawSin >> 8;
            int rz = z * yawSin + x * yawCos >> 8;
            int tx = rx * 0x2e;
            int ty = (y * pitchCos - rz * pitchSin >> 8) * 0x2e;
            int dz = (y * pitchSin + rz * pitchCos >> 8) * 0x2e;
            int projDen = 0xff00 + dz;
            int projScale;
            // A projDen of zero or less becomes 0x10000 - projDen, so the divisor is never zero. A
            // dz of 0x100 gives projScale 256, so the screen offset is tx / 256.
            if (projDen <= 0) {
                projScale = 0x01000000 / (0x00010000 - projDen);
            } else {
                projScale = 0x01000000 / projDen;
            }
            tx >>= 4;
            ty >>= 4;
            projectedBuffer[writeIndex++] = centerX - (tx * projScale >> 12);
            projectedBuffer[writeIndex++] = centerY - (ty * projScale >> 12);
            projectedBuffer[writeIndex++] = dz;
            projectedBuffer[writeIndex++] = flags;
            // The wrap check runs only after all four writes, so the buffer length must be a
            // multiple of 4.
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
        // vertexBuffer.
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

    /**
     * Scales a length by depth using the same divisor as projectVertex. For scale 0x100 at depth
     * 0x100: 256 * 0x100 >> 8 = 256, times 0x2ee is 192000, and >> 12 gives 46.
     */
    public static final int depthScale(int scale, int depth) {
        int projDen = 0xff00;
        projDen += depth;
        if (projDen <= 0) {
            projDen = 0x00010000 - projDen;
        }
        int projScale = (scale * (0x01000000 / projDen)) >> 8;
        projScale *= 0x02ee;
        return projScale >> 12;
    }

    /**
     * Splits the quad along the diagonal from corner 0 to corner 2. Corners must come in order
     * around the edge, or the triangles overlap and leave a gap.
     */
    public final void fillQuad(Graphics g, int sx0, int sy0, int sx1, int sy1, int sx2, int sy2, int sx3, int sy3,
            int color) {
        g.setColor(color);
        g.fillTriangle(sx0, sy0, sx1, sy1, sx2, sy2);
        g.fillTriangle(sx0, sy0, sx2, sy2, sx3, sy3);
    }

    int mode;

    public int scrollY;

    short[] heightMap;

    public static int[] levelData;

    public static Image[][] spriteImages;

    static String[] texts;

    public static int cameraBase;
    public static int[] activeObjects;
    public static int[] cameraState;
    public static int[] drawOrder;
    public static int fogDensity;
    public static int pitchSin;
    public static int yawCos;
    public static int pitchCos;
    public static int yawSin;

    public static int[] vertexBuffer;
    public static int cameraAngle;
    public static int projectedCount;
    public static int[] projectedBuffer;

    public static int writeIndex;
    public static int readIndex;
    public static int bufferWidth;
    public static int bufferHeight;
    public static boolean colorsLoaded;
    public static byte[] byteBlobA;
    public static byte[] paletteData;
    public static int[] decodeBuffer;

    // image to draw into
    public Image backBuffer;

    public static int decodeIndex;

    public int focusRow;

    // Converts palette-indexed pixels to RGB, up to 2048 per call; once all are done,
    // draws them into the back buffer.
    final void decodeChunk() {
        byte[] blob = byteBlobA;
        int[] buffer = decodeBuffer;
        byte[] palette = paletteData;
        int idx = decodeIndex;
        int count = 0;
        int colorIdx;
        // Converting at most 2048 pixels per call spreads the work over calls, with decodeIndex
        // carrying the position between them.
        while (idx < decodeBuffer.length && count < 2048) {
            // Pixels start 4 bytes into the blob, and each palette entry takes 3 bytes.
            colorIdx = blob[4 + idx] & 0xff;
            // Channels are masked to 5, 6 and 5 bits, and alpha is fully opaque.
            buffer[idx] = 0xff000000 | (palette[colorIdx * 3] & 0xf8) << 16 |
                    (palette[colorIdx * 3 + 1] & 0xfc) << 8 | palette[colorIdx * 3 + 2] & 0xf8;
            idx++;
            count++;
        }
        if (idx >= decodeBuffer.length) {
            // decodeBuffer must hold at least bufferWidth * bufferHeight pixels, or drawRGB
            // throws.
            backBuffer.getGraphics().drawRGB(buffer, 0, GameView.bufferWidth, 0, 0, GameView.bufferWidth,
                    GameView.bufferHeight, false);
            decodeIndex = 0;
            colorsLoaded = false;
            return;
        }
        decodeIndex = idx;
    }

}
