/*
 * One class serves several roles, each keeping its state in the untyped slots array under a layout
 * set by the constructor used. Animated sprites built by load pack part, frame, child and sequence
 * tables into the shared static frameData buffer at dataOffset. They keep a header of absolute
 * table offsets plus child image sprites, which drawFrame and drawFrameRotated draw after first
 * drawing any parent frame. Image sprites wrap one Image and draw clipped, optionally transformed
 * sub-regions. Font sprites point at an entry of the static registry filled by register, and
 * measure or draw text cell by cell. Other instances hold character frames with a cursor that
 * wraps or clamps, or a list read from a stream by readFrom.
 */
package unnamed;

import com.ixtatec.jewelquestsolitaire.GameMidlet;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

    /**
     * All per-instance state; the count and meaning of entries depend on the constructor, so each
     * accessor below only works on instances built with the matching layout.
     */
    public Object[] slots;
    /**
     * Shared table buffer for every sprite built by load; it must be allocated with enough room
     * before the first load, and each sprite's header holds absolute indexes into it.
     */
    public static short[] frameData;
    /**
     * Next free index in frameData; load writes from here and advances it, so successive sprites
     * are packed one after another.
     */
    private static int dataOffset;
    /**
     * Font entries added by register, each an Object[5]; the Vector is created on the first
     * register.
     */
    private static Vector registry;

    private Sprite(int n)
    {
        slots = new Object[n];
    }

    public final Object getSlot(int i)
    {
        return slots[i];
    }

    private void setSlot(int i, Object obj)
    {
        slots[i] = obj;
    }

    /**
     * For load-built sprites the header is [0] part table start, [1] part count, [2] frame table
     * start, [3] frame count, [4] sequence index start, [5] sequence count.
     */
    public final int[] getHeader()
    {
        return (int[])getSlot(0);
    }

    private Sprite[] getChildren()
    {
        return (Sprite[])getSlot(3);
    }

    private String[] getNames()
    {
        return (String[])getSlot(1);
    }

    private int getOffset(int i)
    {
        return getOffsets()[i];
    }

    /**
     * For load-built sprites slot 2 holds the per-image OR of the raw child values read in load,
     * or null when neither names nor deferral were kept.
     */
    private int[] getOffsets()
    {
        return (int[])getSlot(2);
    }

    // Returns 1 if a part was drawable, 2 if a part image was missing (or both).
    public final int drawFrame(Graphics g, int frameIdx, int key, int dx, int dy)
    {
        short data[] = frameData;
        int flags = 0;
        if (key == -1)
            key = frameIdx;
        int[] h = getHeader();
        // frame records are 7 shorts: ..., [4] parent frame, [5] child list start, [6] child count
        int ff = h[2] + frameIdx * 7;
        short parent;
        // The parent frame is drawn first, by recursion, so its parts lie beneath this frame's
        // parts; the chain stops at -1 and the same dx, dy apply at every level.
        if ((parent = data[ff + 4]) != -1)
            flags |= drawFrame(g, parent, key, dx, dy);
        short childStart = data[ff + 5];
        short childCount = data[ff + 6];
        Sprite children[] = getChildren();
        String names[] = getNames();
        int hRef = h[0];
        for (int clIndex = 0; clIndex < childCount; clIndex++)
        {
            // child entries are 4 shorts: part index, x, y, transform
            int entry = childStart + clIndex * 4;
            short transform = data[entry + 3];
            // part records are 5 shorts: image index, source x, source y, width, height
            int part = hRef + data[entry + 0] * 5;
            short grabX = data[part + 1];
            short grabY = data[part + 2];
            short width = data[part + 3];
            short height = data[part + 4];
            short imageIdx = data[part + 0];
            Sprite child;
            // Images not loaded by load are loaded here on first use and cached in children; a
            // failed load leaves the entry null so it is tried again on the next draw, and without
            // names nothing is loaded.
            if ((child = children[imageIdx]) == null && names != null)
            {
                int o = getOffset(imageIdx);
                try
                {
                    child = (children[imageIdx] = new Sprite(names[imageIdx], o));
                }
                catch(Exception exception) { }
            }
            // Bit 1 records that some part had an image and bit 2 that some part had none; a frame
            // with no children returns only what its parent set.
            flags |= child == null ? 2 : 1;
            int x = data[entry + 1] + dx;
            int y = data[entry + 2] + dy;
            // With g null the walk still loads images and returns flags, so a caller can preload
            // or check a frame without drawing.
            if(g != null && child != null)
                child.drawTransformed(g, grabX, grabY, width, height, transform, x, y);
        }
        return flags;
    }

    /**
     * Same walk as drawFrame, except each child's offset is multiplied by rotation, used as a
     * fixed-point factor, and shifted by how much the part's size grows under that factor; the
     * image region itself is drawn at its unscaled size.
     */
    public final int drawFrameRotated(Graphics g, int frameIdx, int key, int dx, int dy, int rotation)
    {
        short data[] = frameData;
        int flags = 0;
        if (key == -1)
            key = frameIdx;
        int[] h = getHeader();
        int ff = h[2] + frameIdx * 7;
        short parent;
        if ((parent = data[ff + 4]) != -1)
            flags |= drawFrameRotated(g, parent, key, dx, dy, rotation);
        short childStart = data[ff + 5];
        short childCount = data[ff + 6];
        Sprite children[] = getChildren();
        String names[] = getNames();
        int hRef = h[0];
        for (int clIndex = 0; clIndex < childCount; clIndex++)
        {
            int entry = childStart + clIndex * 4;
            short transform = data[entry + 3];
            int part = hRef + data[entry + 0] * 5;
            short grabX = data[part + 1];
            short grabY = data[part + 2];
            short width = data[part + 3];
            short height = data[part + 4];
            short imageIdx = data[part + 0];
            Sprite child;
            if ((child = children[imageIdx]) == null && names != null)
            {
                int o = getOffset(imageIdx);
                try
                {
                    child = (children[imageIdx] = new Sprite(names[imageIdx], o));
                }
                catch(Exception exception) { }
            }
            flags |= child == null ? 2 : 1;
            short offX = data[entry + 1];
            short offY = data[entry + 2];
            // scale the position in fixed point and keep the part centred on its scaled size
            int fixedW = GameMidlet.intToFixed(width);
            int fixedH = GameMidlet.intToFixed(height);
            int scaledW = GameMidlet.fixedMul(fixedW, rotation);
            int scaledH = GameMidlet.fixedMul(fixedH, rotation);
            // Example: if fixedMul with this factor doubles a value, a 10-wide part at offX 5
            // gives scaledW worth 20, growX 10 and x = 10 + 10 + dx.
            int growX = GameMidlet.fixedToInt(scaledW - fixedW);
            int growY = GameMidlet.fixedToInt(scaledH - fixedH);
            int x = GameMidlet.fixedToInt(GameMidlet.fixedMul(GameMidlet.intToFixed(offX), rotation)) + growX;
            int y = GameMidlet.fixedToInt(GameMidlet.fixedMul(GameMidlet.intToFixed(offY), rotation)) + growY;
            x += dx;
            y += dy;
            if(g != null && child != null)
                child.drawTransformed(g, grabX, grabY, width, height, transform, x, y);
        }
        return flags;
    }

    public static int getDataOffset()
    {
        return dataOffset;
    }

    /**
     * Setting this back to an earlier value makes the next load overwrite tables from that point,
     * so any sprite whose header points there would read the new data.
     */
    public static void setDataOffset(int i)
    {
        dataOffset = i;
    }

    /**
     * resource names the frame data resource and imageNames a comma-separated list of part image
     * names; deferImages defers image loading to draw time and either flag keeps the names. Returns
     * null if anything fails.
     */
    public static Sprite load(String resource, String imageNames, int ai[], int ai1[], boolean deferImages, boolean keepNames)
    {
        Sprite sprite = null;
        try
        {
            int imageCount = 0;
            // The image count is one plus the number of commas (44 is ','), so "a.png,b.png" gives
            // 2 and a null or empty list gives 0.
            if(imageNames != null && imageNames.length() != 0)
            {
                imageCount = 1;
                int comma = -1;
                while((comma = imageNames.indexOf(44, comma + 1)) != -1)
                    imageCount++;
            }
            Sprite children[] = imageCount != 0 ? new Sprite[imageCount] : null;
            // Names are needed when images are deferred, since drawFrame loads them by name later.
            String names[] = deferImages | keepNames ? new String[imageCount] : null;
            int nameStart = 0;
            for (int off = 0; off < imageCount; off++)
            {
                int nameEnd;
                // Each name runs to the next comma or the string end and is trimmed, so " b.png"
                // becomes "b.png".
                if((nameEnd = imageNames.indexOf(44, nameStart)) == -1)
                    nameEnd = imageNames.length();
                String name = imageNames.substring(nameStart, nameEnd).trim();
                nameStart = nameEnd + 1;
                if(names != null)
                    names[off] = name;
                if(!deferImages)
                {
                    try
                    {
                        System.gc();
                        // A failed eager load leaves this child null, which drawFrame then reports
                        // with bit 2.
                        children[off] = new Sprite(name, 255);
                    }
                    catch(Exception exception) { }
                }
            }
            DataInputStream stream = GameMidlet.openResource(resource);
            try
            {
                // The first stored number is the size bitfield; the second is read and discarded.
                short bitfield = GameMidlet.readNumber(stream, 1);
                GameMidlet.readNumber(stream, 0);
                int[] flags = imageCount != 0 ? new int[imageCount] : null;
                // the bitfield holds the stored sizes of the following numbers, two bits each
                int partIndexSize = bitfield >>> 0 & 3;
                short partCount = GameMidlet.readNumber(stream, partIndexSize);
                // Bitfield layout, two bits each: 0–1 part index, 2–3 part position, 4–5 part
                // size, 6–7 frame index, 8–9 frame offset, 10–11 frame size, 12–13 child count,
                // 14–15 child coordinate.
                int frameIndexSize = bitfield >>> 6 & 3;
                short frameCount = GameMidlet.readNumber(stream, frameIndexSize);
                // The sequence count is always a plain unsigned short, independent of the
                // bitfield.
                int sequenceCount = stream.readUnsignedShort();
                int off0 = dataOffset;
                int posSize = bitfield >>> 2 & 3;
                int dimSize = bitfield >>> 4 & 3;
                short dst[] = frameData;
                int off = dataOffset;
                // Part table: five shorts per part, starting at the old dataOffset.
                for (int index = 0; index < partCount; index++)
                {
                    dst[off++] = GameMidlet.readNumber(stream, 0);
                    dst[off++] = GameMidlet.readNumber(stream, posSize);
                    dst[off++] = GameMidlet.readNumber(stream, posSize);
                    dst[off++] = GameMidlet.readNumber(stream, dimSize);
                    dst[off++] = GameMidlet.readNumber(stream, dimSize);
                }
                int countSize = bitfield >>> 12 & 3;
                int frameOffSize = bitfield >>> 8 & 3;
                int frameDimSize = bitfield >>> 10 & 3;
                int coordSize = bitfield >>> 14 & 3;
                int frameStart = off;
                int frameOff = off;
                // Child entries go right after the frame table; e.g. if parts end at 50 and three
                // frames take 21 shorts, the first child entry is at 71.
                int hEntry = off + 7 * frameCount;
                for (int frame = 0; frame < frameCount; frame++)
                {
                    short childCount = GameMidlet.readNumber(stream, countSize);
                    dst[frameOff++] = GameMidlet.readNumber(stream, frameOffSize);
                    dst[frameOff++] = GameMidlet.readNumber(stream, frameOffSize);
                    dst[frameOff++] = GameMidlet.readNumber(stream, frameDimSize);
                    dst[frameOff++] = GameMidlet.readNumber(stream, frameDimSize);
                    dst[frameOff++] = GameMidlet.readNumber(stream, frameIndexSize);
                    // The child list start is stored as a short, so absolute offsets into
                    // frameData must stay within the short range for drawFrame to read them back.
                    dst[frameOff++] = (short)hEntry;
                    dst[frameOff++] = childCount;
                    for (short k = 0; k < childCount; k++)
                    {
                        short part = GameMidlet.readNumber(stream, partIndexSize);
                        dst[hEntry++] = part;
                        dst[hEntry++] = GameMidlet.readNumber(stream, coordSize);
                        dst[hEntry++] = GameMidlet.readNumber(stream, coordSize);
                        short p = GameMidlet.readNumber(stream, 0);
                        // The image index is taken from the part table already written above, and
                        // the raw value p is ORed into that image's flags before it is turned into
                        // a transform code.
                        short imageIdx = dst[off0 + part * 5 + 0];
                        if(flags != null)
                            flags[imageIdx] |= p;
                        short orientation = (short)GameMidlet.orientationCode(p);
                        dst[hEntry++] = orientation;
                    }
                }
                // Sequence index: two shorts per sequence (data start, step count), followed by
                // steps of three shorts: frame index, a one-size number and a transform code.
                int sequenceOff = hEntry;
                int sequenceData = hEntry + 2 * sequenceCount;
                for (int sequence = 0; sequence < sequenceCount; sequence++)
                {
                    short stepCount = GameMidlet.readNumber(stream, 1);
                    dst[sequenceOff++] = (short)sequenceData;
                    dst[sequenceOff++] = stepCount;
                    for (short k = 0; k < stepCount; k++)
                    {
                        dst[sequenceData++] = GameMidlet.readNumber(stream, frameIndexSize);
                        dst[sequenceData++] = GameMidlet.readNumber(stream, 1);
                        dst[sequenceData++] = (short)GameMidlet.orientationCode(GameMidlet.readNumber(stream, 0));
                    }
                }
                // The per-image flags are kept only when names or deferral were requested.
                if(!keepNames && !deferImages)
                    flags = null;
                sprite = new Sprite(new int[] {
                    off0, partCount, frameStart, frameCount, hEntry, sequenceCount
                }, names, flags, children);
                // The cursor moves only after every table was read, so a load that throws leaves
                // it where it was.
                dataOffset = sequenceData;
            }
            finally
            {
                stream.close();
            }
        }
        catch(Exception exception1) { }
        // Any exception, including writing past the end of frameData, is swallowed and yields
        // null.
        return sprite;
    }

    /**
     * This does not reset dataOffset; to pack from the start of the new buffer, setDataOffset(0)
     * is needed too.
     */
    public static void allocateFrameData(int n)
    {
        frameData = new short[n];
    }

    private Sprite(int[] h, String names[], int flags[], Sprite children[])
    {
        this(4);
        setSlot(0, h);
        setSlot(1, names);
        setSlot(2, flags);
        setSlot(3, children);
    }

    /**
     * For no-argument sprites: makes n empty character frames, n offset values and n child indexes
     * preset to -1.
     */
    public final void allocate(int n)
    {
        setSlot(1, new char[n][0][0]);
        setSlot(2, new int[n]);
        int childIndexes[] = new int[n];
        for (int i = 0; i < n; i++)
            childIndexes[i] = -1;
        setSlot(3, childIndexes);
    }

    public final void setChildIndex(int idx, int value)
    {
        ((int[])getSlot(3))[idx] = value;
    }

    /**
     * Stores one frame's characters and its matching value at the same index.
     */
    public final void setFrame(int index, char bounds[][], int off)
    {
        ((char[][][])getSlot(1))[index] = bounds;
        ((int[])getSlot(2))[index] = off;
    }

    public final void setChars(char characters[][])
    {
        setSlot(6, characters);
    }

    public final char[][] getChars()
    {
        return (char[][])getSlot(6);
    }

    /**
     * Header [3] with slot 4 form one label/target pair and header [4] with slot 5 the other;
     * findRef looks them up by identity.
     */
    public final void setFirstRef(Object label, int target)
    {
        ((int[])getSlot(0))[3] = target;
        setSlot(4, label);
    }

    public final void setSecondRef(Object label, int target)
    {
        ((int[])getSlot(0))[4] = target;
        setSlot(5, label);
    }

    public final int findRef(Object obj)
    {
        int header[] = (int[])getSlot(0);
        Object leftRef = getSlot(4);
        Object rightRef = getSlot(5);
        int target = -1;
        // If obj is the same object as both labels the first pair wins; no match returns -1.
        if(leftRef == obj)
            target = header[3];
        else if(rightRef == obj)
            target = header[4];
        return target;
    }

    public final void setLimit(int n)
    {
        ((int[])getSlot(0))[5] = n;
    }

    public final void setBase(int n)
    {
        ((int[])getSlot(0))[6] = n;
    }

    public final void setState(int n)
    {
        ((int[])getSlot(0))[1] = n;
    }

    public final int getState()
    {
        return ((int[])getSlot(0))[1];
    }

    public final int getIndex()
    {
        return ((int[])getSlot(0))[2];
    }

    public final void setIndex(int index)
    {
        int h[] = (int[])getSlot(0);
        h[2] = index;
        // In mode -3 the running position h[7] is left unchanged; otherwise it becomes the total
        // length of all frames before the new index.
        if(h[1] != -3)
            h[7] = sumLengths(h[2]);
    }

    public final int getCurrentValue()
    {
        return ((int[])getSlot(2))[getIndex()];
    }

    public final char[][][] getFrames()
    {
        return (char[][][])getSlot(1);
    }

    public final Object getExtra()
    {
        return getSlot(7);
    }

    public final void setExtra(Object obj)
    {
        setSlot(7, obj);
    }

    public final int getOffsetAt(int idx)
    {
        return ((int[])getSlot(2))[idx];
    }

    public final int getFrameIndex()
    {
        return ((int[])getSlot(0))[7];
    }

    /**
     * The sum of every frame's length, for example 3 + 4 + 2 = 9.
     */
    public final int getTotalLength()
    {
        return sumLengths(getFrames().length);
    }

    /**
     * Sums frame lengths for indexes 0 to endIdx - 1; e.g. lengths 3, 4, 2 and endIdx 2 give 7.
     */
    private int sumLengths(int endIdx)
    {
        char chars[][][] = getFrames();
        int total = 0;
        for (int i = 0; i < endIdx; i++)
            total += chars[i].length;
        return total;
    }

    public final void nextFrame()
    {
        char chars[][][] = getFrames();
        int h[] = (int[])getSlot(0);
        int current = h[2];
        // Outside mode -3 the index wraps: with 3 frames, index 2 goes to 0 and h[7] to 0. In mode
        // -3 h[2] is unchanged and h[7] becomes h[2] + 1, capped at the total length minus one.
        if(h[1] != -3)
        {
            h[2] = current + 1 >= chars.length ? 0 : current + 1;
            h[7] = sumLengths(h[2]);
        }
        else
            h[7] = Math.min(getTotalLength() - 1, current + 1);
    }

    public final void previousFrame()
    {
        char chars[][][] = getFrames();
        int h[] = (int[])getSlot(0);
        int current = h[2];
        if(h[1] != -3)
        {
            // Wraps backwards: with 3 frames and lengths 3, 4, 2, index 0 goes to 2 and h[7] to 7.
            // In mode -3 h[7] becomes h[2] - 1, floored at 0.
            h[2] = (current - 1 < 0 ? chars.length : current) - 1;
            h[7] = sumLengths(h[2]);
        }
        else
            h[7] = Math.max(0, current - 1);
    }

    public final void reset()
    {
        ((int[])getSlot(0))[2] = 0;
        ((int[])getSlot(0))[7] = 0;
    }

    /**
     * The header values are copied into a new array, so cursor changes stay separate; every other
     * slot is shared with the source, so setFrame or setChildIndex on either instance shows in
     * both.
     */
    public final Sprite copy()
    {
        Sprite sprite = new Sprite();
        int src[] = (int[])getSlot(0);
        int header[] = (int[])sprite.getSlot(0);
        // Runs over the new header's 10 entries, so the source header must have at least 10, as
        // one from the no-argument constructor has.
        for(int i = 0; i < header.length; i++)
            header[i] = src[i];
        sprite.setSlot(1, getSlot(1));
        sprite.setSlot(2, getSlot(2));
        sprite.setSlot(3, getSlot(3));
        sprite.setSlot(4, getSlot(4));
        sprite.setSlot(5, getSlot(5));
        sprite.setSlot(6, getSlot(6));
        sprite.setSlot(7, getSlot(7));
        return sprite;
    }

    /**
     * Eight slots with a 10-int header, the layout the character-frame methods expect.
     */
    public Sprite()
    {
        this(8);
        setSlot(0, new int[10]);
    }

    // Returns the number of entries read, or -1 on a read error; the stream is always closed.
    public final int readFrom(DataInputStream dIn)
    {
        // Slot 1 gets the leading string, and the header is replaced by {second int, third int,
        // first int, count}. Entry fields go to slots 4, 2, 3 and 5 in that order.
        int c = 0;
        try
        {
            setSlot(1, dIn.readUTF());
            int value = dIn.readInt();
            int item = dIn.readInt();
            int total = dIn.readInt();
            c = dIn.readInt();
            int[] values = (int[])getSlot(4);
            int[] sizes = (int[])getSlot(3);
            String labels[] = (String[])getSlot(2);
            String texts[] = (String[])getSlot(5);
            // Arrays are made only when the count exceeds the old h[3]; otherwise the arrays of the
            // last read are reused.
            if(c > ((int[])getSlot(0))[3])
            {
                values = new int[c];
                labels = new String[c];
                sizes = new int[c];
                texts = new String[c];
            }
            int count = c;
            setSlot(0, new int[] {
                item, total, value, count
            });
            for (int j = 0; j < count; j++)
            {
                values[j] = dIn.readInt();
                labels[j] = dIn.readUTF();
                sizes[j] = dIn.readInt();
                // The text is cleared before reading, so a failed read leaves null rather than the
                // previous read's text.
                texts[j] = null;
                texts[j] = dIn.readUTF();
            }
            // The arrays are stored back only after the loop, so if a read fails midway newly made
            // arrays are dropped while the header already holds the new count.
            setSlot(4, values);
            setSlot(2, labels);
            setSlot(3, sizes);
            setSlot(5, texts);
        }
        catch (IOException e)
        {
            c = -1;
        }
        finally
        {
            try
            {
                dIn.close();
            }
            catch (IOException e) { }
        }
        return c;
    }

    /**
     * For readFrom sprites; initHeader makes it 0, so the first read of any entries makes new
     * arrays.
     */
    public final int getCount()
    {
        return ((int[])getSlot(0))[3];
    }

    public final int getFlags()
    {
        return ((int[])getSlot(0))[0];
    }

    public final String[] getLabels()
    {
        return (String[])getSlot(2);
    }

    public final int[] getSizes()
    {
        return (int[])getSlot(3);
    }

    private void initHeader()
    {
        setSlot(0, new int[4]);
    }

    /**
     * Six slots and a 4-int header, the layout readFrom expects.
     */
    public Sprite(Object obj)
    {
        this(6);
        initHeader();
    }

    private int getImageWidth()
    {
        return ((Image)getSlot(0)).getWidth();
    }

    /**
     * Narrows the clip to the destination rectangle, then draws the whole image offset so that
     * only the wanted region shows. Anchor 20 is TOP|LEFT, and the caller's clip is restored
     * afterwards.
     */
    private void drawTransformed(Graphics g, int srcX, int srcY, int w, int h, int transform, int destX, int destY)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        Image img = (Image)getSlot(0);
        if(transform != 0)
        {
            // source position in the transformed image: x in the high word, y in the low word
            long l = GameMidlet.packOrientation(transform, srcX, srcY);
            int oX = (int)(l >>> 32);
            int oY = (int)l;
            // For these transform codes the origin is shifted by the image extent minus the region
            // size, so the region still lands at the destination after the image is flipped or
            // turned.
            if(transform == 24576 || transform == 16384)
                oY += img.getHeight() - h;
            else if(transform == 90 || transform == 8282)
                oY += img.getWidth() - w;
            if(transform == 8192 || transform == 24576)
                oX += img.getWidth() - w;
            else if(transform == 24666 || transform == 8282)
                oX += img.getHeight() - h;
            // swap dimensions since rotation is involved
            if(transform == 24666 || transform == 8282 || transform == 16474 || transform == 90)
            {
                int w1 = w;
                w = h;
                h = w1;
            }
            g.clipRect(destX, destY, w, h);
            DirectUtils.getDirectGraphics(g).drawImage(img, destX - oX, destY - oY, 20, transform);
        }
        else
        {
            g.clipRect(destX, destY, w, h);
            // Example: srcX 30 and destX 100 draw the image at x 70, so source column 30 falls on
            // column 100 inside the clip.
            g.drawImage(img, destX - srcX, destY - srcY, 20);
        }
        // restore clipping
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Exceptions from loading the image propagate; every caller here catches them.
     */
    private Sprite(String s, int i)
        throws Exception
    {
        this(GameMidlet.loadImage(s));
    }

    private Sprite(Image img)
    {
        this(1);
        setSlot(0, img);
    }

    /**
     * If loadResources fails, the null it returns is used directly. Since selectEntry takes the
     * first match, an id already registered keeps its earlier font.
     */
    public static void register(int fontIds[], String fontName)
    {
        if(registry == null)
            registry = new Vector();
        Object font[] = loadResources(fontName);
        font[3] = fontIds;
        registry.addElement(font);
    }

    /**
     * Removes the entry this font sprite points at, returning false if it is not present; Vector
     * compares with equals, which for arrays means identity.
     */
    public static boolean unregister(Sprite sprite)
    {
        return registry.removeElement(sprite.getSlot(0));
    }

    /**
     * Reads "<name>.font" for metrics, a character string and one width byte per character, then
     * loads "<name>.png" as the glyph sheet. Returns null on any failure.
     */
    private static Object[] loadResources(String fontName)
    {
        String fileName = (new StringBuffer()).append(fontName).append(".font").toString();
        String imageName = (new StringBuffer()).append(fontName).append(".png").toString();
        Object resources[] = null;
        try
        {
            DataInputStream dIn = GameMidlet.openResource(fileName);
            int width;
            int height;
            int baseline;
            int spaceWidth;
            byte tracking;
            String characters;
            byte[] widths;
            try
            {
                width = dIn.readUnsignedByte();
                height = dIn.readUnsignedByte();
                baseline = dIn.readUnsignedByte();
                spaceWidth = dIn.readUnsignedByte();
                tracking = dIn.readByte();
                characters = dIn.readUTF();
                widths = new byte[characters.length()];
                dIn.readFully(widths);
            }
            finally
            {
                dIn.close();
            }
            resources = new Object[5];
            // Metrics order is {first byte, second byte, third byte, tracking, space width};
            // drawText uses the first two as cell width and height.
            resources[0] = new int[] {
                width, height, baseline, tracking, spaceWidth
            };
            resources[1] = characters;
            resources[2] = widths;
            // forces garbage collection before creating the font's image
            System.gc();
            resources[4] = new Sprite(imageName, 255);
        }
        catch(Exception exception) { }
        return resources;
    }

    /**
     * Returns metrics[1], the value drawText uses as the cell height.
     */
    public final int getCellWidth()
    {
        return ((int[])((Object[])slots[0])[0])[1];
    }

    /**
     * With g null, drawText skips all drawing and clip handling and only sums advances.
     */
    public final int measureText(char chars[], int stringStart, int stringLen)
    {
        return drawText(null, chars, stringStart, stringLen, 0, 0, 0);
    }

    /**
     * Returns metrics[2], the third byte of the .font file, which drawText subtracts for a
     * BASELINE (64) anchor.
     */
    public final int getCellHeight()
    {
        return ((int[])((Object[])slots[0])[0])[2];
    }

    // Draws the text when g is not null and returns its width in either case.
    public final int drawText(Graphics g, char chars[], int stringStart, int stringLen, int dstX, int dstY,
        int flags)
    {
        // Bits 0x80 (underline) and 0x100 (underline shadow) are removed from flags; the rest is a
        // Graphics anchor.
        boolean underline = (flags & 0x80) != 0;
        boolean underlineShadow = (flags & 0x100) != 0;
        int anchor = flags & ~0x180;
        Object font[] = (Object[])slots[0];
        int metrics[] = (int[])font[0];
        int tracking = metrics[3];
        int spaceWidth = metrics[4];
        String characters = (String)font[1];
        byte widths[] = (byte[])font[2];
        Sprite image = (Sprite)font[4];
        int columns = 0;
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        int cellW = 0;
        int cellH = 0;
        int x = 0;
        if(g != null)
        {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            cellW = metrics[0];
            cellH = metrics[1];
            // Glyphs sit in a grid whose column count is the sheet width divided by the cell
            // width.
            columns = image.getImageWidth() / cellW;
            // BOTTOM (32) raises the text by the cell height and BASELINE (64) by getCellHeight;
            // TOP or no vertical anchor keeps dstY.
            switch(anchor & 0x70)
            {
                case 32:
                    dstY -= cellH;
                    break;
                case 64:
                    dstY -= getCellHeight();
                    break;
                default:
                    break;
            }
            // HCENTER (1) shifts left by half the measured width, e.g. 40 gives 20; RIGHT (8)
            // shifts by the full width, since 2 * w / 2 is w.
            switch(anchor & 0xd)
            {
                case 1:
                    dstX -= drawText(null, chars, stringStart, stringLen, dstX, dstY, anchor) / 2;
                    break;
                case 8:
                    dstX -= 2 * drawText(null, chars, stringStart, stringLen, dstX, dstY, anchor) / 2;
                    break;
                default:
                    break;
            }
        }
        int end = stringStart + stringLen;
        for(int i = stringStart; i < end; i++)
        {
            int advance;
            // characters above this code are symbols drawn by the game, not by the font
            if(chars[i] > '\u2568')
            {
                if(g != null)
                    GameMidlet.getGame().drawSymbol(g, chars[i], dstX + x, dstY);
                advance = Symbols.getWidth();
            }
            else
            {
                int charWidth = 0;
                int indexOf;
                // Example: with 10 columns, character index 23 is drawn from column 3, row 2 of
                // the sheet.
                if((indexOf = characters.indexOf(chars[i], 0)) >= 0)
                    charWidth = widths[indexOf] & 0xff;
                // A character missing from the font, or one stored with width 0, advances by the
                // space width and draws nothing.
                if(charWidth == 0)
                    charWidth = spaceWidth;
                else if(g != null)
                    image.drawTransformed(g, indexOf % columns * cellW, indexOf / columns * cellH, charWidth, cellH, 0, dstX + x, dstY);
                advance = charWidth;
            }
            // Tracking is added after every character, the last included: widths 5 and 6 with
            // tracking 1 give 13.
            x += advance + tracking;
        }
        if(g != null)
        {
            g.setClip(clipX, clipY, clipW, clipH);
            if(underline)
            {
                int color = g.getColor();
                // The shadow line is drawn first, one pixel right and down in the inverted colour,
                // so the main line lies over it.
                if(underlineShadow)
                {
                    g.setColor(color ^ 0xffffff);
                    g.fillRect(dstX + 1, dstY + cellH + 1, x, 1);
                    g.setColor(color);
                }
                g.fillRect(dstX, dstY + cellH, x, 1);
            }
        }
        // The returned width includes the trailing tracking.
        return x;
    }

    /**
     * Points this sprite at the first registered font whose id list contains fontId, or at null if
     * none does.
     */
    private void selectEntry(int fontId)
    {
        int size = registry.size();
        Object entry[] = null;
        search:
        for(int i = 0; i < size; i++)
        {
            // Each entry's id list sits at index 3, as register stores it.
            Object font[] = (Object[])registry.elementAt(i);
            int fontIds[] = (int[])font[3];
            for(int j = 0; j < fontIds.length; j++)
            {
                if(fontIds[j] == fontId)
                {
                    entry = font;
                    break search;
                }
            }
        }
        setSlot(0, entry);
    }

    /**
     * A one-slot font sprite; slot 0 holds the matching registry entry, or null if no registered
     * font has fontId.
     */
    public Sprite(int fontId, Object something)
    {
        this(1);
        selectEntry(fontId);
    }

}
