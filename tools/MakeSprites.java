import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Makes the sprite packages (.uspac) read by Sprite.load, their placeholder pictures, the other
 * pictures and the sounds the game opens. Pictures are blank except where play needs things told
 * apart: card backgrounds, rank glyphs and suit marks, wild-card labels, gems, jewel cells, the
 * cursor, hint outline and menu selector get plain fills. Package format (big-endian, bitfield
 * 0xFFFF so every sized field is s16): u16 bitfield, u8 0, partCount, frameCount, u16 seqCount;
 * parts (u8 image, x, y, w, h); frames (childCount, x, y, w, h, parent, children (part, dx, dy,
 * u8 transform)); sequences (u16 steps, steps (frame, u16 ms, u8 transform)).
 * Run from the project directory: java -Djava.awt.headless=true tools/MakeSprites.java
 */
public class MakeSprites {
    static final String OUT = "src/main/resources/";
    static final int W = 176, H = 220;
    static final int CW = 20, CH = 28;          // card (WildCardElements frame 54)
    static final int BW = 24, BH = 34;          // enlarged selected card (CardElements frame 258)
    static final int CELL = 18;                 // jewel board cell (frame 211/213, part 54)
    static final int[] SUIT = {0xE02020, 0x2050E0, 0x20A030, 0xE0C000, 0x9030C0,
                               0xF07000, 0x00B0C0, 0xF060B0, 0x805020, 0x707070};
    /**
     * Suit index to mark shape, as switched in shape(); suits sharing a shape, such as 0 and 6,
     * differ only in colour.
     */
    static final int[] SHAPE = {0, 1, 2, 3, 4, 1, 0, 2, 3, 4};
    // frame offset in a suit block -> rank text (offset 0 = face 0, 1..12 = faces 12..1, 13..16 language letters)
    static final String[] RANK = {"A", "K", "Q", "J", "10", "9", "8", "7", "6", "5", "4", "3", "2", "R", "D", "V", "B"};
    // wild-card faces 13..22
    static final String[] WILD = {"W", "W1", "+3", "+5", "+7", "+P", "=", "UP", "KA", "X"};
    /**
     * Label fill per wild face, same index as WILD.
     */
    static final int[] WILDC = {0xFFFFFF, 0xC0C0C0, 0x80E080, 0x60D060, 0x40B040,
                                0x80C0FF, 0xFF9090, 0xFFE060, 0xE0A0FF, 0xFF6060};

    /** One package: parts, frames and sequences. */
    static class Pkg {
        List<int[]> parts = new ArrayList<>();       // image, x, y, w, h
        List<int[]> frames = new ArrayList<>();      // x, y, w, h, then (part, dx, dy) triples
        List<int[]> seqs = new ArrayList<>();        // (frame, ms) pairs

        /**
         * The returned index is the part number written to the file.
         */
        int part(int img, int x, int y, int w, int h) { parts.add(new int[] {img, x, y, w, h}); return parts.size() - 1; }

        /** A frame of the given box with children given as part, dx, dy triples. */
        int frameBox(int x, int y, int w, int h, int... children) {
            int[] f = new int[4 + children.length];
            f[0] = x; f[1] = y; f[2] = w; f[3] = h;
            System.arraycopy(children, 0, f, 4, children.length);
            frames.add(f);
            return frames.size() - 1;
        }

        /** A frame whose box is the bounding box of its children. */
        int frame(int... children) {
            // With no children the box stays 0, 0, 0, 0.
            int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
            for (int i = 0; i < children.length; i += 3) {
                int[] p = parts.get(children[i]);
                int x = children[i + 1], y = children[i + 2];
                // The first child seeds the bounds, so the box need not contain the origin; a 6 x
                // 6 part at (-6, -6) gives the box -6, -6, 6, 6.
                if (i == 0) { x0 = x; y0 = y; x1 = x + p[3]; y1 = y + p[4]; }
                x0 = Math.min(x0, x); y0 = Math.min(y0, y);
                x1 = Math.max(x1, x + p[3]); y1 = Math.max(y1, y + p[4]);
            }
            return frameBox(x0, y0, x1 - x0, y1 - y0, children);
        }

        /**
         * Pads with empty frames so the next frame gets index n; if frames already reach n it adds
         * nothing, so an overshoot is not caught and every later frame number shifts.
         */
        void until(int n, int w, int h) { while (frames.size() < n) frameBox(0, 0, w, h); }

        void seq(int... steps) { seqs.add(steps); }

        void write(String name) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            o.writeShort(0xFFFF);
            o.writeByte(0);
            o.writeShort(parts.size());
            o.writeShort(frames.size());
            o.writeShort(seqs.size());
            for (int[] p : parts) {
                o.writeByte(p[0]);
                for (int i = 1; i < 5; i++) o.writeShort(p[i]);
            }
            for (int[] f : frames) {
                // Children must come in whole triples; a partial triple makes the loop below read
                // past the array and throw.
                o.writeShort((f.length - 4) / 3);
                for (int i = 0; i < 4; i++) o.writeShort(f[i]);
                // Every frame is written with parent -1.
                o.writeShort(-1);
                for (int i = 4; i < f.length; i += 3) {
                    // The transform byte is always 0, here and in sequence steps.
                    o.writeShort(f[i]); o.writeShort(f[i + 1]); o.writeShort(f[i + 2]); o.writeByte(0);
                }
            }
            for (int[] s : seqs) {
                // Steps come in (frame, ms) pairs, so a sequence array needs an even length.
                o.writeShort(s.length / 2);
                for (int i = 0; i < s.length; i += 2) { o.writeShort(s[i]); o.writeShort(s[i + 1]); o.writeByte(0); }
            }
            // The whole package is built in memory first, so the file is opened only after every
            // field has been serialised.
            try (FileOutputStream f = new FileOutputStream(OUT + name + ".uspac")) { f.write(bytes.toByteArray()); }
        }
    }

    /**
     * ARGB images start fully transparent, so a picture saved without drawing is blank.
     */
    static BufferedImage image(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    static Graphics2D gfx(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        // Antialiasing off keeps fills and glyphs to hard pixel edges with no blended colours at
        // their borders.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    static void save(BufferedImage img, String name) throws Exception { ImageIO.write(img, "png", new File(OUT + name)); }

    static void plain(String name, int w, int h, int rgb) throws Exception {
        BufferedImage img = image(w, h);
        Graphics2D g = gfx(img);
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        save(img, name);
    }

    /** A filled box with a one-pixel border. */
    static void box(Graphics2D g, int x, int y, int w, int h, int fill, int edge) {
        g.setColor(new Color(fill));
        g.fillRect(x, y, w, h);
        g.setColor(new Color(edge));
        // drawRect covers one pixel more than its width and height, so w - 1 and h - 1 keep the
        // border on the box's own w x h pixels.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** An outline of the given thickness with a transparent inside. */
    static void outline(Graphics2D g, int x, int y, int w, int h, int t, int rgb) {
        g.setColor(new Color(rgb));
        // Each pass steps one pixel in on every side; t = 2 on a 20 x 28 box draws a ring covering
        // 20 x 28, then one covering 18 x 26.
        for (int i = 0; i < t; i++) g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
    }

    /** Suit mark: square, circle, diamond, triangle up or down, in the suit colour. */
    static void shape(Graphics2D g, int s, int x, int y, int n) {
        g.setColor(new Color(SUIT[s]));
        // m is the last pixel inside the n-pixel square; for n = 7 the diamond's points sit at
        // offsets 3 and 6.
        int m = n - 1;
        switch (SHAPE[s]) {
            case 0: g.fillRect(x, y, n, n); break;
            case 1: g.fillOval(x, y, n, n); break;
            case 2: g.fillPolygon(new Polygon(new int[] {x + m / 2, x + m, x + m / 2, x}, new int[] {y, y + m / 2, y + m, y + m / 2}, 4)); break;
            case 3: g.fillPolygon(new Polygon(new int[] {x + m / 2, x + m, x}, new int[] {y, y + m, y + m}, 3)); break;
            default: g.fillPolygon(new Polygon(new int[] {x, x + m, x + m / 2}, new int[] {y, y, y + m}, 3)); break;
        }
    }

    /** Text centred in a box, the font shrunk until it fits. */
    static void text(Graphics2D g, String s, int x, int y, int w, int h, int rgb) throws Exception {
        // The font is read from this fixed file on every call; createFont throws if it cannot be
        // read, which ends the whole run.
        Font base = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf"));
        // Sizes go down one point at a time from the box height; if none down to 5 fits, nothing
        // is drawn and no error is raised.
        for (float size = h; size > 4; size--) {
            Font f = base.deriveFont(size);
            FontMetrics fm = g.getFontMetrics(f);
            int tw = fm.stringWidth(s);
            // Ascent minus descent serves as the glyph height for fitting and centring; with h =
            // 12 and th = 8 the baseline lands at y + 10.
            int th = fm.getAscent() - fm.getDescent();
            if (th > h) continue;
            g.setFont(f);
            g.setColor(new Color(rgb));
            int baseY = y + (h + th) / 2;
            if (tw <= w) {
                g.drawString(s, x + (w - tw) / 2, baseY);
                return;
            }
            // Text at most 3 pixels too wide is set at a fixed step so the last character ends at
            // the right edge; for "10" in a 12-pixel box the step is 12 minus the width of "0".
            if (s.length() > 1 && tw <= w + 3) {              // two narrow characters set tight
                int step = (w - fm.charWidth(s.charAt(s.length() - 1))) / (s.length() - 1);
                for (int i = 0; i < s.length(); i++) g.drawString(s.substring(i, i + 1), x + i * step, baseY);
                return;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Every writer below assumes this directory exists.
        new File(OUT).mkdirs();
        titleAnim();
        parchment();
        menuSelector();
        menuElements();
        wildCardElements();
        storyPictures();
        pageTurn();
        hudElements();
        cardElements();
        // screens: logo, menu background, level-won picture, five play backgrounds
        plain("iplay.png", W, H, 0x000000);
        plain("splash.png", W, H, 0x203048);
        plain("iwin.png", W, H, 0x183860);
        int[] bg = {0x1E5A32, 0x1E3C5A, 0x4A2A4A, 0x2A4A4A, 0x4A3A1E};
        for (int i = 0; i < 5; i++) plain("bg_" + (i + 1) + ".png", W, H, bg[i]);
        sounds();
    }

    /** Frame 0 is the title, drawn centred on x; sequence 0 plays frames 1 and 0. */
    static void titleAnim() throws Exception {
        Pkg p = new Pkg();
        // Part 0 uses image 0 and part 1 image 1; the -64 offsets centre the 128-pixel width on x.
        int anim = p.part(0, 0, 0, 128, 32), title = p.part(1, 0, 0, 128, 32);
        p.frame(title, -64, 0);
        p.frame(title, -64, 0, anim, -64, 0);
        p.seq(1, 200, 0, 200);
        p.write("TitleAnim");
        save(image(128, 32), "TitleAnim.png");
        save(image(128, 32), "title.png");
    }

    /** Frames 0-3 are the corners of a text panel (TL, BR, TR, BL), frame 4 its tile. */
    static void parchment() throws Exception {
        Pkg p = new Pkg();
        int corner = p.part(0, 0, 0, 6, 6), tile = p.part(1, 0, 0, 16, 16);
        p.frame(corner, 0, 0);
        // Each corner is shifted so the anchor is the panel's own corner: BR at (-6, -6) puts the
        // 6-pixel piece inside it.
        p.frame(corner, -6, -6);
        p.frame(corner, -6, 0);
        p.frame(corner, 0, -6);
        p.frame(tile, 0, 0);
        p.write("Parchment");
        save(image(6, 6), "Parchment.png");
        plain("ParchmentTile.png", 16, 16, 0x9C7A50);
    }

    /** The marker beside the chosen menu item. */
    static void menuSelector() throws Exception {
        Pkg p = new Pkg();
        p.frame(p.part(0, 0, 0, 6, 6), 0, 0);
        p.seq(0, 500);
        p.write("Menu_selector");
        BufferedImage img = image(6, 6);
        box(gfx(img), 0, 0, 6, 6, 0xFFE040, 0x000000);
        save(img, "Menu_selector.png");
    }

    static void menuElements() throws Exception {
        Pkg p = new Pkg();
        // parts 0-31 only give margins (their size is read): 4 h, 8 w, 9 h, 10 w, 14 h, 30 h, 31 w
        for (int i = 0; i < 32; i++) p.part(0, 0, 0, 8, i == 9 ? 4 : i == 14 ? 10 : 8);
        int mini = p.part(0, 12, 0, 10, 14), miniLocked = p.part(0, 22, 0, 10, 14);
        int slot = p.part(0, 32, 0, 10, 14), slotLocked = p.part(0, 42, 0, 10, 14);
        int key = p.part(0, 0, 14, 40, 16), check = p.part(0, 40, 14, 8, 14);
        int piece = p.part(0, 0, 0, 8, 8), corner = p.part(0, 0, 0, 12, 12);
        int left = p.part(0, 48, 14, 8, 12), right = p.part(0, 56, 14, 8, 12);
        int down = p.part(0, 64, 14, 8, 8), up = p.part(0, 72, 14, 8, 8);
        // Image 1, with the 153 x 183 size of jewelBoardBack.png saved below.
        int back = p.part(1, 0, 0, 153, 183);
        p.frameBox(0, 0, 0, 0);                               // 0
        p.frame(mini, 0, 0);                                  // 1: quest-map card (its size is the cell size)
        p.frame(miniLocked, 0, 0);                            // 2
        p.frame(slot, 0, 0);                                  // 3
        p.frame(slotLocked, 0, 0);                            // 4
        p.frame(key, 0, 0);                                   // 5: soft key
        p.frame(check, 0, 0);                                 // 6: option mark
        // Pads frames 7 and 8.
        p.until(9, 0, 0);
        p.frame(piece, 0, 0);                                 // 9-12: panel corners TL, TR, BL, BR
        p.frame(piece, -8, 0);
        p.frame(piece, 0, -8);
        p.frame(piece, -8, -8);
        p.frame(piece, 0, 0);                                 // 13, 14: top and bottom edge
        p.frame(piece, 0, -8);
        p.frame(piece, 0, 0);                                 // 15, 16: left and right edge
        p.frame(piece, -8, 0);
        p.frame(corner, 0, 0);                                // 17-20: screen corners TL, BR, TR, BL
        p.frame(corner, -12, -12);
        p.frame(corner, -12, 0);
        p.frame(corner, 0, -12);
        p.frame(back, 0, 0);                                  // 21: jewel board back
        // Pads frame 22.
        p.until(23, 0, 0);
        p.frame(corner, -12, 0);                              // 23, 24: level page corners TR, BL
        p.frame(corner, 0, -12);
        // Pads frames 25-29.
        p.until(30, 0, 0);
        p.frame(left, 0, 0);                                  // 30-33: arrows left, right, down, up
        p.frame(right, 0, 0);
        p.frame(down, 0, 0);
        p.frame(up, 0, 0);
        p.frame(corner, 0, 0);                                // 34, 35: level page corners TL, BR
        p.frame(corner, -12, -12);
        p.write("MenuElements");
        BufferedImage img = image(80, 30);
        Graphics2D g = gfx(img);
        box(g, 12, 0, 10, 14, 0xFFFFFF, 0x000000);
        box(g, 22, 0, 10, 14, 0x909090, 0x404040);
        outline(g, 32, 0, 10, 14, 1, 0xFFFFFF);
        outline(g, 42, 0, 10, 14, 1, 0x808080);
        box(g, 0, 14, 40, 16, 0x302010, 0x000000);
        box(g, 40, 14, 8, 14, 0x40C040, 0x000000);
        g.setColor(Color.WHITE);
        g.fillPolygon(new Polygon(new int[] {55, 48, 55}, new int[] {14, 20, 25}, 3));
        g.fillPolygon(new Polygon(new int[] {56, 63, 56}, new int[] {14, 20, 25}, 3));
        g.fillPolygon(new Polygon(new int[] {64, 71, 67}, new int[] {14, 14, 21}, 3));
        g.fillPolygon(new Polygon(new int[] {72, 79, 75}, new int[] {21, 21, 14}, 3));
        save(img, "MenuElements.png");
        plain("jewelBoardBack.png", 153, 183, 0x202028);
    }

    /** Wild-card faces (1-10 and the language copies 21-30, 32-41, 43-52), HUD icons 14-17 and 55,
     *  the enlarged background 53 and the card background 54 (its size is the card size). */
    static void wildCardElements() throws Exception {
        Pkg p = new Pkg();
        int bg = p.part(0, 0, 0, CW, CH), big = p.part(0, CW, 0, BW, BH);
        int[] label = new int[10];
        // Labels sit in one row below the 34-pixel-high backgrounds; 10 x 16 = 160 pixels, the
        // image width.
        for (int i = 0; i < 10; i++) label[i] = p.part(0, i * 16, 34, 16, 12);
        int[] icon = new int[4];                              // value rule, deal face up, extra cards, suit rule
        // Icons take the next row at y 46, ending at 58, the image height.
        for (int i = 0; i < 4; i++) icon[i] = p.part(0, i * 12, 46, 12, 12);
        p.frameBox(0, 0, CW, CH);                             // 0
        // Each copy is padded up to its first index, then gets ten faces; the last copy ends at
        // 52, so 53 and 54 follow without padding.
        for (int copy : new int[] {1, 21, 32, 43}) {
            p.until(copy, CW, CH);
            for (int i = 0; i < 10; i++) p.frameBox(0, 0, CW, CH, label[i], 2, 8);
            if (copy == 1) {
                // Pads 11-13 so the icons land on 14-17; the next copy then pads 18-20.
                p.until(14, CW, CH);
                p.frame(icon[0], 0, 0);                       // 14 value rule
                p.frame(icon[1], 0, 0);                       // 15 deal face up
                p.frame(icon[2], 0, 0);                       // 16 extra cards
                p.frame(icon[3], 0, 0);                       // 17 suit rule
            }
        }
        p.frame(big, 0, 0);                                   // 53
        p.frame(bg, 0, 0);                                    // 54
        p.frame(icon[0], 0, 0);                               // 55 value rule (language 1)
        p.write("WildCardElements");
        BufferedImage img = image(160, 58);
        Graphics2D g = gfx(img);
        box(g, 0, 0, CW, CH, 0xFFF0B0, 0x000000);
        box(g, CW, 0, BW, BH, 0xFFF0B0, 0x000000);
        for (int i = 0; i < 10; i++) {
            box(g, i * 16, 34, 16, 12, WILDC[i], 0x000000);
            // The text box sits one pixel inside the label border.
            text(g, WILD[i], i * 16 + 1, 35, 14, 10, 0x000000);
        }
        String[] mark = {"V", "U", "+", "S"};
        int[] colour = {WILDC[8], WILDC[7], WILDC[2], WILDC[6]};
        for (int i = 0; i < 4; i++) {
            box(g, i * 12, 46, 12, 12, colour[i], 0x000000);
            text(g, mark[i], i * 12 + 1, 47, 10, 10, 0x000000);
        }
        save(img, "wildCardElements.png");
    }

    /** Ten pictures: loading-screen pictures 0-3 and page headers 0-9. */
    static void storyPictures() throws Exception {
        Pkg p = new Pkg();
        int pic = p.part(0, 0, 0, 48, 32);
        for (int i = 0; i < 10; i++) p.frame(pic, 0, 0);
        p.write("Story_pictures");
        save(image(48, 32), "Story_pictures.png");
    }

    /** Drawn at (0, screen height); a frame's x + w/2 is the seam between old and new screen.
     *  Sequence 0 moves the seam from the left edge to the right, sequence 1 back. */
    static void pageTurn() throws Exception {
        Pkg p = new Pkg();
        int edge = p.part(0, 0, 0, 4, H);
        // With W = 176 the edges sit at x -2, 42, 86, 130, 174, so x + w/2 gives seams at 0, 44,
        // 88, 132 and 176; y -H lifts the strip up from the drawing point at the screen bottom.
        for (int i = 0; i < 5; i++) p.frame(edge, i * W / 4 - 2, -H);
        p.seq(0, 60, 1, 60, 2, 60, 3, 60, 4, 60);
        p.seq(4, 60, 3, 60, 2, 60, 1, 60, 0, 60);
        p.write("pageTurn");
        save(image(4, H), "pageTurn.png");
    }

    /** Five HUD bar styles, frames 3k, 3k+1, 3k+2 = start, repeated middle, end. */
    static void hudElements() throws Exception {
        Pkg p = new Pkg();
        for (int k = 0; k < 5; k++) {
            // Start, middle and end are 4 + 8 + 4 = 16 pixels, one 16-pixel column per style.
            p.frame(p.part(0, k * 16, 0, 4, 16), 0, 0);
            p.frame(p.part(0, k * 16 + 4, 0, 8, 16), 0, 0);
            p.frame(p.part(0, k * 16 + 12, 0, 4, 16), 0, 0);
        }
        p.write("HudElements");
        BufferedImage img = image(80, 16);
        Graphics2D g = gfx(img);
        int[] c = {0x143C22, 0x14283C, 0x321C32, 0x1C3232, 0x32281C};
        for (int k = 0; k < 5; k++) {
            g.setColor(new Color(c[k]));
            g.fillRect(k * 16, 0, 16, 16);
        }
        save(img, "HudElements.png");
    }

    static void cardElements() throws Exception {
        Pkg p = new Pkg();
        // CardElements.png
        int bg = p.part(0, 0, 0, CW, CH), stroke = p.part(0, 20, 0, CW, CH);
        int hintA = p.part(0, 40, 0, CW, CH), hintB = p.part(0, 60, 0, CW, CH);
        int big = p.part(0, 80, 0, BW, BH), cursor = p.part(0, 104, 0, 10, 10);
        int score = p.part(0, 114, 0, 8, 8), effect = p.part(0, 122, 0, 14, 14);
        // Rows below the 34-pixel enlarged card: small marks at y 34, big marks at 42, gems at 56
        // and preview squares at 72, the last ending at 75 inside the 76-pixel image.
        int[] small = new int[10], mark = new int[10], gem = new int[10], tiny = new int[10];
        for (int s = 0; s < 10; s++) {
            small[s] = p.part(0, s * 8, 34, 7, 7);
            mark[s] = p.part(0, s * 13, 42, 12, 12);
            gem[s] = p.part(0, s * 15, 56, 14, 14);
            tiny[s] = p.part(0, s * 4, 72, 3, 3);
        }
        // These follow the ten 4-pixel preview gem slots, at x 40 and 44.
        int tinyCell = p.part(0, 40, 72, 3, 3), tinyGold = p.part(0, 44, 72, 3, 3);
        // cardFlip.png: the back and narrower backs for the turning card
        int back = p.part(1, 0, 0, CW, CH);
        // Widths 14, 8 and 2 sit side by side after the 20-pixel back, matching the boxes drawn
        // below.
        int[] flip = {p.part(1, 20, 0, 14, CH), p.part(1, 34, 0, 8, CH), p.part(1, 42, 0, 2, CH)};
        int cell = p.part(0, 136, 0, CELL, CELL);           // part 54: its size sets the jewel cell step
        // The game reads part 54's size as the jewel cell step, so a part added anywhere above
        // shifts this index and stops the run here instead of writing a wrong board.
        if (cell != 54) throw new IllegalStateException("cell part must be 54");
        int gold = p.part(0, 154, 0, CELL, CELL);
        // Cards.png: rank glyphs in frame-offset order
        int[] rank = new int[RANK.length];
        // Image 2 holds one 12 x 12 glyph per RANK entry, in frame-offset order.
        for (int i = 0; i < RANK.length; i++) rank[i] = p.part(2, i * 12, 0, 12, 12);

        p.frame(bg, 0, 0);                                    // 0: card background
        // Each suit takes 18 frames, one suit frame and 17 rank faces, so 10 suits fill frames
        // 1-180; suit 2, for example, is frame 37 with faces 38-54.
        for (int s = 0; s < 10; s++) {                        // 1-180: suit s at 18s+1, faces from 18s+2
            p.frameBox(0, 0, CW, CH, small[s], 13, 2);
            // Rank glyph at (1, 1), small mark at the top right (13 + 7 = CW) and big mark at (4,
            // 14), which ends at x 16 and y 26 inside the 20 x 28 card.
            for (int i = 0; i < RANK.length; i++)
                p.frameBox(0, 0, CW, CH, rank[i], 1, 1, small[s], 13, 2, mark[s], 4, 14);
        }
        p.frame(back, 0, 0);                                  // 181: card back
        p.frame(stroke, 0, 0);                                // 182: outline over the deck's top card
        // The box is CELL + 1 = 19 pixels square, larger than the 10 x 10 pointer part.
        p.frameBox(0, 0, CELL + 1, CELL + 1, cursor, 0, 0);   // 183: pointer; its box is the tutorial spotlight window
        for (int s = 0; s < 10; s++) p.frame(gem[s], 0, 0);   // 184-193: gems
        p.frame(tinyCell, 0, 0);                              // 194: preview cell
        // Frame 195, empty.
        p.frameBox(0, 0, 3, 3);
        p.frame(tinyGold, 0, 0);                              // 196: preview cell, marked
        // Frame 197, empty.
        p.frameBox(0, 0, 3, 3);
        for (int s = 0; s < 10; s++) p.frame(tiny[s], 0, 0);  // 198-207: preview gems
        // Frame 208, empty.
        p.frameBox(0, 0, 3, 3);
        p.frameBox(0, 0, CW, CH);                             // 209, 210: deck thickness (nothing drawn)
        p.frameBox(0, 0, CW, CH);
        p.frame(gold, 0, 0);                                  // 211: marked cell
        // Frame 212, empty.
        p.frameBox(0, 0, CELL, CELL);
        p.frame(cell, 0, 0);                                  // 213: cell
        p.frame(effect, 0, 0);                                // 214-216: gem effect
        p.frame(effect, 0, 0);
        p.frame(effect, 0, 0);
        // Pads 217 and 218.
        p.until(219, CW, CH);
        // Each narrower back is centred in the card width: (20 - 14) / 2 = 3, (20 - 8) / 2 = 6,
        // (20 - 2) / 2 = 9.
        p.frameBox(0, 0, CW, CH, flip[0], 3, 0);              // 219-221: turning card
        p.frameBox(0, 0, CW, CH, flip[1], 6, 0);
        p.frameBox(0, 0, CW, CH, flip[2], 9, 0);
        // Pads 222-224.
        p.until(225, CW, CH);
        p.frame(back, 0, 0);                                  // 225: turning card, full
        // Pads 226-239.
        p.until(240, CW, CH);
        p.frame(score, 0, 0);                                 // 240: HUD counter icon
        // Frame 241, empty.
        p.frameBox(0, 0, CW, CH);
        p.frame(hintA, 0, 0);                                 // 242, 244: hint / deck focus outline
        // Frame 243, empty.
        p.frameBox(0, 0, CW, CH);
        p.frame(hintB, 0, 0);
        // Pads 245-257.
        p.until(258, CW, CH);
        p.frame(big, 0, 0);                                   // 258: enlarged card background

        // Full back, narrowing to the thinnest edge and widening again: 7 steps of 40 ms, 280 ms
        // in all.
        int[] turn = {225, 40, 219, 40, 220, 40, 221, 40, 220, 40, 219, 40, 225, 40};
        p.seq(0, 100);                                        // 0
        p.seq(214, 80, 215, 80, 216, 80);                     // 1: gem effect
        p.seq(turn);                                          // 2: turning card, 7 steps
        p.seq(0, 100);                                        // 3
        p.seq(0, 100);                                        // 4
        p.seq(0, 100);                                        // 5
        p.seq(turn);                                          // 6: deal
        p.seq(183, 300);                                      // 7: pointer
        p.seq(0, 100);                                        // 8
        // Alternates the two outline colours, five steps of 250 ms.
        p.seq(242, 250, 244, 250, 242, 250, 244, 250, 242, 250); // 9: hint / deck focus
        p.write("CardElements");

        BufferedImage img = image(200, 76);
        Graphics2D g = gfx(img);
        box(g, 0, 0, CW, CH, 0xFFFFFF, 0x000000);
        outline(g, 20, 0, CW, CH, 1, 0x606060);
        outline(g, 40, 0, CW, CH, 2, 0xFFFF00);
        outline(g, 60, 0, CW, CH, 2, 0xFF8000);
        box(g, 80, 0, BW, BH, 0xFFFFFF, 0x000000);
        g.setColor(Color.BLACK);
        // A white triangle drawn over a larger black one leaves a black edge around the pointer.
        g.fillPolygon(new Polygon(new int[] {104, 114, 104}, new int[] {0, 5, 10}, 3));
        g.setColor(Color.WHITE);
        g.fillPolygon(new Polygon(new int[] {105, 111, 105}, new int[] {2, 5, 8}, 3));
        box(g, 114, 0, 8, 8, 0xFFD700, 0x000000);
        box(g, 136, 0, CELL, CELL, 0x404860, 0x202430);
        box(g, 154, 0, CELL, CELL, 0xD8D8C8, 0x808078);
        for (int s = 0; s < 10; s++) {
            shape(g, s, s * 8, 34, 7);
            shape(g, s, s * 13, 42, 12);
            shape(g, s, s * 15, 56, 14);
            g.setColor(new Color(SUIT[s]));
            g.fillRect(s * 4, 72, 3, 3);
        }
        g.setColor(new Color(0x404860));
        g.fillRect(40, 72, 3, 3);
        g.setColor(new Color(0xD8D8C8));
        g.fillRect(44, 72, 3, 3);
        save(img, "CardElements.png");

        img = image(44, CH);
        g = gfx(img);
        box(g, 0, 0, CW, CH, 0x2040A0, 0xFFFFFF);
        box(g, 20, 0, 14, CH, 0x2040A0, 0xFFFFFF);
        box(g, 34, 0, 8, CH, 0x2040A0, 0xFFFFFF);
        box(g, 42, 0, 2, CH, 0x2040A0, 0xFFFFFF);
        save(img, "cardFlip.png");

        img = image(RANK.length * 12, 12);
        g = gfx(img);
        for (int i = 0; i < RANK.length; i++) text(g, RANK[i], i * 12, 0, 12, 12, 0x000000);
        save(img, "Cards.png");
    }

    /** Standard MIDI files (format 0, one short note) and AMR-NB files (header and NO_DATA frames). */
    static void sounds() throws Exception {
        String[] midi = {"menu", "study", "win1", "losthand", "match2"};
        int[] note = {60, 64, 72, 48, 67};
        for (int i = 0; i < midi.length; i++) {
            // Note-on at velocity 0x40, note-off 0x60 = 96 ticks later, one quarter note at the
            // 96-tick division, then the end-of-track event.
            byte[] track = {0x00, (byte) 0x90, (byte) note[i], 0x40, 0x60, (byte) 0x80, (byte) note[i], 0x00,
                            0x00, (byte) 0xFF, 0x2F, 0x00};
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeBytes("MThd");
            // Header length 6, format 0, one track, 96 ticks per quarter note.
            o.writeInt(6);
            o.writeShort(0);
            o.writeShort(1);
            o.writeShort(96);
            o.writeBytes("MTrk");
            o.writeInt(track.length);
            o.write(track);
            try (FileOutputStream f = new FileOutputStream(OUT + midi[i] + ".mid")) { f.write(b.toByteArray()); }
        }
        for (String amr : new String[] {"moveback", "gemclick", "click_together"}) {
            try (FileOutputStream f = new FileOutputStream(OUT + amr + ".amr")) {
                f.write("#!AMR\n".getBytes("US-ASCII"));
                // Ten one-byte NO_DATA frames follow the magic line.
                for (int i = 0; i < 10; i++) f.write(0x7C);
            }
        }
    }
}
