import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameView extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
    int mode;

    public int scrollX;
    public int scrollY;
    int cameraX2;
    int cameraY2;

    private long lastTime;

    protected long elapsedTime;

    public int inputFlags;
    int cursorX;

    boolean dirty;

    static final String[] MIME_TYPES = {
            "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};

    Player[] players;
    InputStream[] streams;
    int[] intBuffers;
    short[] resourceIds;
    boolean[] flagMask;

    int channel;
    int distance;
    int gear;

    boolean ready;

    public int offsetX;
    public int depth;

    private static Font[] fonts;
    private static int fontCount;
    private static String[] FONT_NAMES;
    private static int stringCount;
    public static int[] levelData;
    public static Image[][] spriteImages;
    public static int[][] frameOffsets;
    static String[] stringTable;
    static int errorCount;

    public static final void drawText(int id, Graphics g, String s, int x, int y, int anchor)
    {
        // An id of 0 or less draws with whatever font g already has.
        if(id <= 0)
        {
            g.drawString(s, x, y, anchor);
            return;
        }
        if((levelData[id + 3] & 0x100) == 0)
        {
            g.setFont(fonts[levelData[id + 1]]);
            g.drawString(s, x, y + 0, anchor);
            return;
        }
        int useSprite = levelData[id + 8];
        int dir = levelData[id + 3];
        int gap = levelData[id + 5] & 0xffff;
        // Half the low 16 bits of +7 is the space advance; the high 16 bits are the line height.
        int spaceX = (levelData[id + 7] & 0xffff) >> 1;
        Image[] imgs = spriteImages[useSprite];
        int[] frameData = frameOffsets[useSprite];
        String fontChars = FONT_NAMES[levelData[id + 6]];
        // Only the horizontal anchor bits apply: 1 centres, 8 right-aligns. Glyphs are drawn
        // top-left (20) at y plus each glyph's stored y offset.
        if((anchor & 1) != 0)
            x -= measureText(id, s) >> 1;
        if((anchor & 8) != 0)
            x -= measureText(id, s);
        for(int i = 0; i < s.length(); i++)
        {
            char c;
            int w;
            if((c = s.charAt(i)) != ' ')
            {
                // fontChars must contain every non-space character of s, since indexOf returns -1
                // otherwise and imgs[-1] throws.
                int ci = fontChars.indexOf(s.charAt(i));
                g.drawImage(imgs[ci], x, y + frameData[(ci << 1) + 1], 20);
                w = imgs[ci].getWidth();
            } else
            {
                w = spaceX;
            }
            if((dir & 0x80) != 0)
                x += w - 2;
            else
                x += gap;
        }

    }

    public static final int measureText(int id, String s)
    {
        if((levelData[id + 3] & 0x100) == 0)
        {
            Font f;
            return (f = fonts[levelData[id + 1]]).stringWidth(s);
        }
        int w = 0;
        int useSprite = levelData[id + 8];
        int dir = levelData[id + 3];
        int gap = levelData[id + 5] & 0xffff;
        int spaceX = (levelData[id + 7] & 0xffff) >> 1;
        Image[] imgs = spriteImages[useSprite];
        String fontChars = FONT_NAMES[levelData[id + 6]];
        for(int i = 0; i < s.length(); i++)
        {
            char c;
            int g;
            if((c = s.charAt(i)) != ' ')
                g = imgs[fontChars.indexOf(s.charAt(i))].getWidth();
            else
                g = spaceX;
            if((dir & 0x80) != 0)
                w += g - 2;
            else
                w += gap;
        }

        // With bit 0x80 each glyph advances by its width minus 2 and one pixel is added at the
        // end: glyphs 6 and 7 wide give 4 + 5 + 1 = 10.
        if((dir & 0x80) != 0)
            w++;
        return w;
    }

    public static final int getFontHeight(int id)
    {
        if((levelData[id + 3] & 0x100) == 0)
        {
            int h;
            // A negative height in the upper half of +7 means the font's own height is used.
            if((h = levelData[id + 7] >> 16) < 0)
            {
                Font f;
                h = (f = fonts[levelData[id + 1]]).getHeight();
            }
            return h;
        } else
        {
            return levelData[id + 7] >> 16;
        }
    }

    public static final int createFont(int description)
    {
        // The masks split one int into the MIDP face (0, 32, 64), style bits (bold 1, italic 2,
        // underlined 4) and size (small 8, medium 0, large 16). fonts needs room for fontCount + 1
        // entries.
        fonts[fontCount] = Font.getFont(description & 0x60, description & 7, description & 0x18);
        return fontCount++;
    }

    public final void loadString(int id, int dir)
    {
        if(id < 0)
            return;
        int d = levelData[id + 1];
        if(((dir = levelData[id + 3] | dir) & 0x100) != 0)
        {
            int useSprite = loadImages(d, levelData[id + 2], 1, dir);
            levelData[id + 8] = useSprite;
            DataInputStream dis = ResourceLoader.openStream(d - 1);
            try
            {
                FONT_NAMES[stringCount] = dis.readUTF();
                levelData[id + 6] = stringCount++;
                dis.close();
            }
            catch(Exception e) { }
        } else
        {
            // levelData[id + 1] is replaced by the index into fonts, so it no longer holds the
            // font description; the loaded bit set below keeps it from being converted twice.
            levelData[id + 1] = createFont(d);
        }
        levelData[id + 3] |= 1;
    }

    public final void init()
    {
        allocateSlots(70);
        levelData = ResourceLoader.loadInts(225);
    }

    public static final void allocateSlots(int maxSprites)
    {
        frameOffsets = new int[maxSprites][];
        spriteImages = new Image[maxSprites][];
    }

    public static final int findFreeSlot()
    {
        // Returns -1 when every slot holds images.
        for(int i = 0; i < spriteImages.length; i++)
            if(spriteImages[i] == null)
                return i;

        return -1;
    }

    public final void load(ResourceLoader lz)
    {
        applyResources(lz);
    }

    public final void ensureLoaded(int id, int flags)
    {
        if(id < 0)
            return;
        int type = levelData[id];
        int d = levelData[id + 1];
        int dir = levelData[id + 3] | flags;
        // The reference count rises on every call, even when the resource is already loaded, so
        // each call needs a matching release.
        levelData[id + 9]++;
        // Bit 1 marks the resource as loaded; passing it in flags also skips loading while still
        // counting the reference.
        if((dir & 1) != 0)
            return;
        switch(type)
        {
        case 655872:
            int useSprite = loadImages(d, levelData[id + 2], levelData[id + 6], dir);
            levelData[id + 3] |= 1;
            levelData[id + 7] = useSprite;
            levelData[id + 8] = useSprite;
            break;

        case 655873:
            loadString(id, flags);
            break;
        }
        System.gc();
    }

    public static final void release(int id, boolean force)
    {
        // Ids of 0 or less are ignored here, while ensureLoaded accepts 0.
        if(id <= 0)
            return;
        int type = levelData[id];
        int dir = levelData[id + 3];
        if(levelData[id + 9] < 1)
            return;
        if(--levelData[id + 9] < 1)
            levelData[id + 9] = 0;
        if(force)
            levelData[id + 9] = 0;
        // Memory is freed only when the count reaches zero, the resource is loaded and bit 4 is
        // clear, and only type 655872 frees anything.
        if(levelData[id + 9] > 0 || (dir & 1) == 0 || (dir & 4) != 0)
            return;
        switch(type)
        {
        case 655872:
            int useSprite;
            if((useSprite = levelData[id + 7]) >= 0)
            {
                Image[] imgs = spriteImages[useSprite];
                for(int i = 0; i < imgs.length; i++)
                    imgs[i] = null;

                spriteImages[useSprite] = null;
                frameOffsets[useSprite] = null;
            }
            levelData[id + 7] = 0;
            levelData[id + 8] = 0;
            // Clearing the loaded bit lets the next ensureLoaded load it again.
            levelData[id + 3] &= 0xfffffffe;
            break;
        }
    }

    public final Image getImage(int id, int imageId)
    {
        // Each call adds a reference through ensureLoaded.
        ensureLoaded(id, 0);
        int useSprite = levelData[id + 7];
        return spriteImages[useSprite][imageId];
    }

    public final void setImage(int id, int imageId, Image img)
    {
        ensureLoaded(id, 0);
        int useSprite = levelData[id + 7];
        spriteImages[useSprite][imageId] = img;
    }

    /**
     * The group is a list of levelData ids read from the resource; returns its length.
     */
    public final int preloadGroup(int type)
    {
        int[] ids = ResourceLoader.loadInts(type);
        for(int i = 0; i < ids.length; i++)
            ensureLoaded(ids[i], 0);

        System.gc();
        return ids.length;
    }

    public final int releaseGroup(int type, boolean force)
    {
        int[] ids = ResourceLoader.loadInts(type);
        for(int i = 0; i < ids.length; i++)
            release(ids[i], force);

        System.gc();
        return ids.length;
    }

    public final byte[] readFrameData(int id, int frameIndex)
    {
        return readFrame(id, frameIndex, null, 0, null);
    }

    /**
     * The header is 13 bytes: 2 skipped, width and height as big-endian shorts, encoding, 1
     * skipped, frame count, 4 skipped. Each frame record is 8 bytes (left, top, right trim, bottom
     * trim, 2 skipped, 16-bit data size), followed by that many bytes of data.
     */
    public final byte[] readFrame(int id, int frameIndex, byte[] out, int outOffset, int[] bounds)
    {
        int ctrl;
        int mode = ctrl = 0;
        byte[] result = null;
        if(id < 0)
            return null;
        int d = levelData[id + 1];
        DataInputStream dis = new DataInputStream(ResourceLoader.openStream(d));
        try
        {
            dis.read();
            dis.read();
            int i = 0;
            int frameWidth = dis.read() << 8 | dis.read();
            int frameHeight = dis.read() << 8 | dis.read();
            int encoding = dis.read();
            dis.read();
            i = 0;
            int frameCount = dis.read();
            dis.read();
            dis.read();
            int count = 0;
            dis.read();
            i = 0;
            dis.read();
            for(i = 0; i < frameCount; i++)
            {
                int left = dis.read();
                int top = dis.read();
                int right = frameWidth - dis.read();
                int bottom = frameHeight - dis.read();
                dis.read();
                dis.read();
                int size = dis.read() << 8 | dis.read();
                // bounds is overwritten for each frame walked, so it ends with the requested
                // frame's left and top, or the last frame's when frameIndex is past the count.
                if(bounds != null)
                {
                    bounds[0] = left;
                    bounds[1] = top;
                }
                if(i == frameIndex)
                {
                    // For a 32x32 frame with trims 4 and 2, the new buffer is 28 * 30 + 4 = 844
                    // bytes. A caller-supplied out gets no header and is written from outOffset.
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
                        writeShort(result, 0, right);
                        writeShort(result, 2, bottom);
                    }
                    break;
                }
                ResourceLoader.skip(dis, size);
            }

        }
        catch(Exception e)
        {
            // Any read or decode error returns null.
            return null;
        }
        try
        {
            dis.close();
        }

        catch(Exception e) { }
        return result;
    }

    public final void reload(ResourceLoader lz)
    {
        load(lz);
    }

    final void resetCounter()
    {
        errorCount = 0;
    }

    // The entry size is held in the upper 16 bits of the type; nodes[0] is the next free slot.
    final int appendEntry(int[] nodes, int type)
    {
        int start;
        int offset = start = nodes[0];
        nodes[offset++] = type;
        // For type 917764 the size is 14, so the type and 13 zeros are written. There is no bounds
        // check; nodes must have room.
        for(int i = 0; i < (type >> 16) - 1; i++)
            nodes[offset++] = 0;

        nodes[0] = offset;
        return start;
    }

    /**
     * data[0] is the number of layout ids. Each record is id, type, x, y, parent id, the +4 value,
     * then type-specific fields. Returns a map from layout id to node offset; the do-while needs
     * at least one record.
     */
    public final int[] loadLayout(int[] nodes, int resourceType)
    {
        int offset = 0;
        int[] data = ResourceLoader.loadInts(resourceType);
        int i = 0;
        offset++;
        int[] layout = new int[data[0]];
        do
        {
            int id;
            if((id = data[offset++]) >= 0)
                layout[id] = nodes[0];
            int type = data[offset++];
            int x = appendEntry(nodes, type);
            nodes[x + 1] = data[offset++];
            nodes[x + 2] = data[offset++];
            if((id = data[offset++]) >= 0)
                nodes[x + 5] = layout[id];
            else
                nodes[x + 5] = 0;
            nodes[x + 4] = data[offset++];
            switch(type)
            {
            case 917761:
            case 917762:
                offset++;
                int img = data[offset++];
                ensureLoaded(img, 0);
                nodes[x + 6] = img;
                nodes[x + 9] = data[offset++];
                nodes[x + 7] = levelData[img + 4] & 0xffff;
                nodes[x + 8] = levelData[img + 4] >> 16;
                nodes[x + 12] = levelData[img + 5];
                nodes[x + 13] = levelData[img + 7];
                // Rotation 256 makes paint show exactly the stored frame index.
                nodes[x + 10] = 0x100;
                break;

            case 655618:
                nodes[x + 7] = data[offset++];
                nodes[x + 8] = data[offset++];
                nodes[x + 9] = data[offset++];
                break;

            case 590085:
                nodes[x + 7] = data[offset++];
                nodes[x + 8] = data[offset++];
                break;

            case 917764:
                nodes[x + 9] = data[offset++];
                nodes[x + 10] = data[offset++];
                ensureLoaded(nodes[x + 10], 0);
                // A text id of 0 or less gives empty text.
                if(data[offset] <= 0)
                    setNodeText(nodes, x, "");
                else
                    setNodeText(nodes, x, getText(data[offset]));
                offset++;
                nodes[x + 13] |= data[offset++];
                break;
            }
        } while(offset < data.length);

        return layout;
    }

    final int addImageNode(int[] nodes, int x, int y, int w, int h, int useSprite, int alpha, int hAlign)
    {
        int node = appendEntry(nodes, 655618);
        nodes[node + 1] = x;
        nodes[node + 2] = y;
        nodes[node + 5] = w;
        nodes[node + 7] = h;
        nodes[node + 8] = useSprite;
        nodes[node + 9] = alpha;
        nodes[node + 4] = hAlign;
        return node;
    }

    final int addSpriteNode(int[] nodes, int x, int y, int w, int h, int id, int alpha)
    {
        int node = appendEntry(nodes, 590085);
        nodes[node + 1] = x;
        nodes[node + 2] = y;
        nodes[node + 5] = w;
        nodes[node + 7] = h;
        nodes[node + 8] = id;
        nodes[node + 4] = alpha;
        return node;
    }

    final int addTextNode(int[] nodes, int x, int y, int alpha, String text, int fontId, int imgId, int color, int hAlign)
    {
        int colour = 0;
        int node = appendEntry(nodes, 917764);
        nodes[node + 1] = x;
        nodes[node + 2] = y;
        nodes[node + 5] = alpha;
        nodes[node + 9] = fontId;
        nodes[node + 10] = imgId;
        nodes[node + 13] = color;
        nodes[node + 4] = hAlign;
        ensureLoaded(imgId, 0);
        setNodeText(nodes, node, text);
        return node;
    }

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

        nodes[node + 7] = maxWidth;
        nodes[node + 8] = getFontHeight(id) * lines.length;
        // The old lines are freed before the new ones are stored, so their slots can be reused.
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

    /**
     * First fit: returns the start of the first run of free slots long enough for all lines.
     * Indexes stay valid after growth because old entries keep their positions. With no lines, the
     * first free slot is returned and nothing is stored.
     */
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
            for(j = 0; j < lines.length && i + j < max && stringTable[i + j] == null; j++) { }
            if(j == lines.length)
            {
                for(int k = 0; k < lines.length; k++)
                    stringTable[i + k] = lines[k];

                return i;
            }
            // Skips the free slots already checked; the loop's i++ then steps past the slot that
            // ended the run.
            i += j;
        }

        // no free run large enough: grow the table
        i = 0x10;
        // Growth is 16 slots, or 16 plus the line count when there are more than 16 lines: a full
        // 16-slot table given 3 lines grows to 32 and returns 16.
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
        switch(alignment & 7)
        {
        case 2:
            x = refX - w;
            break;

        case 4:
            x = refX - (w >> 1);
            break;
        }
        switch(alignment & 0x38)
        {
        case 32:
            // Centres vertically in a 220-pixel height as (220 - h) >> 1, so h 40 gives 90. Other
            // alignment values keep the stored position.
            y = 220 - h >> 1;
            break;

        case 16:
            y = refY - h;
            break;
        }
        nodes[node + 1] = x;
        nodes[node + 2] = y;
    }

    final int addFrameNode(int[] nodes, int frameIndex, int id, int type, int timer)
    {
        if(frameIndex < 0)
            return -1;
        // The reference taken here is released by freeNodes through +6.
        ensureLoaded(frameIndex, 0);
        int node = appendEntry(nodes, type);
        nodes[node + 6] = frameIndex;
        switch(type)
        {
        case 852256:
            nodes[node] = 852256;
            nodes[node + 4] = timer;
            nodes[node + 7] = levelData[frameIndex + 4] >> 16;
            nodes[node + 8] = levelData[frameIndex + 6] >> 16;
            nodes[node + 11] = levelData[frameIndex + 7];
            break;

        case 917761:
        case 917762:
            nodes[node] = type;
            nodes[node + 4] = timer;
            nodes[node + 7] = levelData[frameIndex + 4] & 0xffff;
            nodes[node + 8] = levelData[frameIndex + 4] >> 16;
            nodes[node + 12] = levelData[frameIndex + 5];
            nodes[node + 13] = levelData[frameIndex + 7];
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

    /**
     * Zeroes every entry from offset on, releasing their resources, and resets nodes[0] so
     * appending reuses the space; entries before offset are kept.
     */
    final void freeNodes(int[] nodes, int offset, boolean forceClear)
    {
        if(nodes == null)
            return;
        if(offset < 1)
            offset = 1;
        int i = offset;
        do
        {
            if(i >= nodes.length)
                break;
            int size;
            // A zero or negative size ends the walk.
            if((size = nodes[i] >> 16) <= 0)
                break;
            switch(nodes[i])
            {
            case 917761:
            case 917762:
            case 852256:
                release(nodes[i + 6], forceClear);
                break;

            case 917764:
                clearStrings(nodes[i + 11], nodes[i + 12]);
                release(nodes[i + 10], forceClear);
                break;

            case 327936:
                size = nodes[i + 9];
                break;
            }
            for(; size > 0; size--)
                nodes[i++] = 0;

        } while(true);
        nodes[0] = offset;
    }

    final void paintNodes(Graphics g, int[] nodes)
    {
        boolean loop = true;
        if(nodes != null)
        {
            int i = 1;
            int errors = 0;
            do
            {
                int type;
                // The walk ends at the first zero type, so the array needs a zero slot after the
                // last entry. Each case below must leave i at the start of the next entry, that is
                // +9 plus the fields it reads.
                if(!loop || (type = nodes[i++]) == 0)
                    break;
                int x = nodes[i++];
                int y = nodes[i++];
                int w = nodes[i++];
                int h = 0;
                int paintFlags = nodes[i++];
                int offset;
                // a parent entry offsets this node by its own position
                if((offset = nodes[i++] + 1) > 1)
                {
                    x += nodes[offset++];
                    y += nodes[offset];
                }
                i++;
                int width = nodes[i++];
                int height = nodes[i++];
                switch(type)
                {
                case 590080:
                    break;

                case 327936:
                    // A 327936 entry stores its own total length at +9, so this jumps to the next
                    // entry; freeNodes reads the same field.
                    i += nodes[i] - 9;
                    break;

                case 590085:
                    g.setClip(x, y, width, height);
                    break;

                case 590144:
                    if((paintFlags & 1) != 0)
                        render(g);
                    break;

                case 655618:
                {
                    int colour = nodes[i++];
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
                    // rotation is a fraction of 256. With 8 frames and frameIndex 0, rotation 64
                    // gives 0 + 8 - 2 = 6, rotation 256 gives 0, and rotation 0 gives 8, clamped
                    // to 7. Only the upper end is clamped.
                    if((subFrame = frameIndex + (frameCount - (rotation * frameCount >> 8))) >= frameCount)
                        subFrame = frameCount - 1;
                    int px = x >> quality;
                    int py = y >> quality;
                    if((paintFlags & 1) != 0)
                        g.drawImage(spriteImages[textureId][subFrame], px + frameOffsets[textureId][subFrame << 1], py + frameOffsets[textureId][(subFrame << 1) + 1], 20);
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
                            // tileX becomes -|px|; with px 10 and width 64, tiles are drawn at
                            // -10, 54 and 118. width must be positive or this loop never ends.
                            if((tileX = -px) > 0)
                                tileX = 0 - tileX;
                            do
                            {
                                g.drawImage(spriteImages[textureId][frameIndex], tileX + frameOffsets[textureId][frameIndex << 1], py + frameOffsets[textureId][(frameIndex << 1) + 1], 20);
                            } while((tileX += width) < 176);
                        } else
                        {
                            g.drawImage(spriteImages[textureId][frameIndex], px + frameOffsets[textureId][frameIndex << 1], py + frameOffsets[textureId][(frameIndex << 1) + 1], 20);
                        }
                    break;
                }

                case 917764:
                {
                    if((paintFlags & 1) == 0)
                    {
                        i += 5;
                        break;
                    }
                    int colour = nodes[i++];
                    int font = nodes[i++];
                    int lineIndex = nodes[i++];
                    int lineCount = nodes[i++];
                    int align = nodes[i++];
                    // The do-while paints the first line even when the count is 0.
                    do
                    {
                        String line = stringTable[lineIndex++];
                        g.setColor(colour);
                        drawText(font, g, line, x, y, align & 0x3f);
                        y += getFontHeight(font);
                    } while(--lineCount > 0);

                    break;
                }

                // An unknown type, including 852256, stops the walk, so nothing after it is
                // painted.
                default:
                    errorCount++;
                    loop = false;
                    break;
                }
            } while(true);
            errorCount++;
        }
    }

}
